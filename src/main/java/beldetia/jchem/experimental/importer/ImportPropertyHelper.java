package beldetia.jchem.experimental.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;

import java.sql.SQLException;

/**
 * Hooks that let extra columns be filled per record around each insert.
 */
public interface ImportPropertyHelper {

    /**
     * Returns a string consisting of the columns names of the additional
     * columns.
     * 
     * @return
     */
    public String getAdditionalColumnsString();

    /**
     * This function will be called before each molfile insert. The reason
     * behind is that you can store additional properties of the record in the
     * database. E.g. you can call the set...ColumnTo...Value of the
     * UpdateHandler object to set values of the additional columns.
     * 
     * @param uh
     * @param record
     * @throws SQLException
     */
    public void preExecution(UpdateHandler uh, ImportSourceRecord record) throws SQLException;

    /**
     * This function will be called after each molfile insert. The reason behind
     * is that you can setting the additional properties of the inserted record
     * based on key information.
     * 
     * @param updateHandler
     *            the update handler
     * @param rec
     *            the record that is being imported
     * @param id
     *            the inserted id
     * @throws SQLException
     */
	public void postExecution(UpdateHandler updateHandler, ImportSourceRecord rec, int id) throws SQLException;
}
