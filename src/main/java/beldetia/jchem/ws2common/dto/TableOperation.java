package beldetia.jchem.ws2common.dto;

import java.util.Set;

/**
 * Metadata change of a table; null members are left unchanged.
 */
public class TableOperation {

    private String description;
    /**
     * An empty set replaces the tags with none; null keeps the current tags.
     */
    private Set<String> tags;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
