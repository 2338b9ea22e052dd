/*
 * Mutable description of one column: its name, label, shown type, value source and sort and edit
 * flags. Both flags are false until set, and getLabel falls back to the name.
 */
package beldetia.jchem.ws2common.dto;

/**
 * Describes one column of a table or of a result.
 */
public class HeaderInfo {

    private String name;
    /**
     * Null means unset; read it through getLabel, which supplies the fallback.
     */
    private String label;
    private FieldType type;
    private FieldSource source;
    /**
     * A new header can neither sort nor edit until these flags are set.
     */
    private boolean canSort;
    private boolean canEdit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public FieldSource getSource() {
        return source;
    }

    public void setSource(FieldSource source) {
        this.source = source;
    }

    public boolean isCanSort() {
        return canSort;
    }

    public void setCanSort(boolean canSort) {
        this.canSort = canSort;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    /**
     * The label falls back to the name when none was set.
     */
    public String getLabel() {
        // For example, a header named "mw" with no label reports "mw", and setting the label back
        // to null restores the fallback.
        return label != null ? label : name;
    }
}
