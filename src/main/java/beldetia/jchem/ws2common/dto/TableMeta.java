/*
 * Holds a table's name, description and tag set, and merges a TableOperation into them in place
 * through update.
 */
package beldetia.jchem.ws2common.dto;

import java.util.Set;

public class TableMeta {

    private String name;
    private String description;
    private Set<String> tags;

    public TableMeta(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    /**
     * Applies the given changes in place; what the operation leaves null stays as it was.
     */
    public void update(TableOperation operation) {
        // Only null means unchanged: an empty description or empty tag set from the operation
        // still replaces the current value. The name is never touched.
        if (operation.getDescription() != null) {
            description = operation.getDescription();
        }
        if (operation.getTags() != null) {
            // The operation's set object itself is kept, not a copy.
            tags = operation.getTags();
        }
    }
}
