/*
 * Pairs a database configuration name with a table's info. It is the target type of
 * UpdatingImportProgress and the table type in ChImportable's result. Both fields are mutable, and
 * nothing rejects null.
 */
package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.TableInfo;

public class DbAndTableInfo {

    private String dbConfigName;
    private TableInfo tableInfo;

    public DbAndTableInfo(String dbConfigName, TableInfo tableInfo) {
        this.dbConfigName = dbConfigName;
        this.tableInfo = tableInfo;
    }

    public String getDbConfigName() {
        return dbConfigName;
    }

    public void setDbConfigName(String dbConfigName) {
        this.dbConfigName = dbConfigName;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }
}
