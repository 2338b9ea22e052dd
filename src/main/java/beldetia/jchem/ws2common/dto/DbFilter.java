package beldetia.jchem.ws2common.dto;

import com.google.gson.JsonElement;

/**
 * Filter of a table query: JSON conditions, simple conditions ("field;op;value" entries separated
 * by commas) and a comma-separated order ("-" prefix for descending).
 */
public class DbFilter {

    /**
     * All three may be null; nothing here parses or checks them.
     */
    private JsonElement conditions;
    private String simpleConditions;
    /**
     * For example, "-weight,name" sorts by weight descending, then by name ascending.
     */
    private String orderBy;

    public JsonElement getConditions() {
        return conditions;
    }

    public void setConditions(JsonElement conditions) {
        this.conditions = conditions;
    }

    public String getSimpleConditions() {
        return simpleConditions;
    }

    public void setSimpleConditions(String simpleConditions) {
        this.simpleConditions = simpleConditions;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
