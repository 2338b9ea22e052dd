/*
 * Holds a table name, set by the constructor and changeable later; nothing rejects null.
 */
package beldetia.jchem.ws2common.dto;

public class DbTableInfo {

    private String tableName;

    public DbTableInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
