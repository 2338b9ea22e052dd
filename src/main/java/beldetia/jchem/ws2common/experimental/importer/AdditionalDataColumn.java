/*
 * Ties a display label to a database column name and the PropertyType found for that column. The
 * label has a setter but no getter; the other two fields are both read and written.
 */
package beldetia.jchem.ws2common.experimental.importer;

public class AdditionalDataColumn {

    private String label;
    private String dbColumnName;
    private PropertyType propStat;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public void setDbColumnName(String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }

    public PropertyType getPropStat() {
        return propStat;
    }

    public void setPropStat(PropertyType propStat) {
        this.propStat = propStat;
    }
}
