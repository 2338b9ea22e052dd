/*
 * Returned by ImportService's import calls: the name of the database configuration used, the
 * TableInfo of the target table, and two string ids for a post-processing task and its monitor. A
 * plain mutable bean; every field stays null until its setter runs.
 */
package beldetia.jchem.ws2common.dto;

public class ImportResultResponse {

    private String dbConfigName;
    private TableInfo table;
    private String postProcessTaskId;
    private String postProcessMonitorId;

    public String getDbConfigName() {
        return dbConfigName;
    }

    public void setDbConfigName(String dbConfigName) {
        this.dbConfigName = dbConfigName;
    }

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
    }

    public String getPostProcessTaskId() {
        return postProcessTaskId;
    }

    public void setPostProcessTaskId(String postProcessTaskId) {
        this.postProcessTaskId = postProcessTaskId;
    }

    public String getPostProcessMonitorId() {
        return postProcessMonitorId;
    }

    public void setPostProcessMonitorId(String postProcessMonitorId) {
        this.postProcessMonitorId = postProcessMonitorId;
    }
}
