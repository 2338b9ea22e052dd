/*
 * Describes a table as the services return it: its name, the DbTableInfo and the TableMeta with
 * description and tags. The only constructor takes all three, and the setters can replace each one
 * later.
 */
package beldetia.jchem.ws2common.dto;

public class TableInfo {

    private String name;
    private DbTableInfo dbTableInfo;
    private TableMeta meta;

    public TableInfo(String name, DbTableInfo dbTableInfo, TableMeta meta) {
        this.name = name;
        this.dbTableInfo = dbTableInfo;
        this.meta = meta;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbTableInfo getDbTableInfo() {
        return dbTableInfo;
    }

    public void setDbTableInfo(DbTableInfo dbTableInfo) {
        this.dbTableInfo = dbTableInfo;
    }

    public TableMeta getMeta() {
        return meta;
    }

    public void setMeta(TableMeta meta) {
        this.meta = meta;
    }
}
