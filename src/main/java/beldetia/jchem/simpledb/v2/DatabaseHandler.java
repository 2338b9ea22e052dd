/*
 * Per-database operations: its name, table lookup and listing, dropping tables, and import
 * inherited from ImportCapable.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Map;

public interface DatabaseHandler extends ImportCapable {
    String getDatabaseName();

    TableHandler getTable(String table);

    Map<String, TableInfo> listTables();

    void drop(String tableName);

}
