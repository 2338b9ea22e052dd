/*
 * Mutable request body for one row operation. Which of its fields matter depends on operationType,
 * and nothing here checks that the right ones are set.
 */
package beldetia.jchem.ws2common.dto;

import java.util.Map;

/**
 * One row operation on a table: insert, update, delete (by cd_id or by filter) or clear.
 */
public class DataOperation {

    private OperationType operationType;
    /**
     * Boxed, so "no row id" is null rather than 0. A delete names its row either here or through
     * filter.
     */
    private Integer cd_id;
    private String structure;
    /**
     * Column name to value; the values are untyped Objects.
     */
    private Map<String, Object> additionalData;
    private DbFilter filter;

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public Integer getCd_id() {
        return cd_id;
    }

    public void setCd_id(Integer cd_id) {
        this.cd_id = cd_id;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    public DbFilter getFilter() {
        return filter;
    }

    public void setFilter(DbFilter filter) {
        this.filter = filter;
    }

    /**
     * The four kinds of row operation.
     */
    public enum OperationType {
        INSERT, UPDATE, DELETE, CLEAR
    }
}
