package beldetia.jchem.ws2common.experimental.importer;

/**
 * Type of one property: how it is stored, how it is shown and its longest text.
 */
public class PropertyType {

    /**
     * Null only before any typed value; types held by the statistics always have one.
     */
    private PropertyDbType dbType;
    private PropertyDisplayType displayType;
    /**
     * 0 until set; merging two types keeps the larger length.
     */
    private int maxLength;

    public PropertyDbType getDbType() {
        return dbType;
    }

    public void setDbType(PropertyDbType dbType) {
        this.dbType = dbType;
    }

    public PropertyDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(PropertyDisplayType displayType) {
        this.displayType = displayType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
