/*
 * Looks up the handler of one database by its configuration name.
 */
package beldetia.jchem.simpledb.v2;

public interface DatabaseProvider {

	DatabaseHandler getDatabase(String name);
}
