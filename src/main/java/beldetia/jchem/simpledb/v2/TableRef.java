/*
 * Identifies a table by its database and table name.
 */
package beldetia.jchem.simpledb.v2;

public interface TableRef {

    String getDatabase();

    String getTableName();
}
