/*
 * Declares the contract for working with molecule tables held in databases that are addressed by a
 * configuration name and a table name. It covers reading, importing, deleting and table-level
 * changes. DatabaseProviderWrapper implements it by forwarding each call to handlers supplied by a
 * provider.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;
import java.util.Map;

public interface SimpleDbHandler {

    CloseableIterator<List<ChMolecule>> exportData(String dbConfigName, String tableName, int pageSize) throws Exception;

    /**
     * offset and limit select the page, and the filter carries JSON conditions, simple conditions
     * and an optional comma-separated ordering.
     */
    PagedListResponse<ChMolecule> query(String dbConfigName, String tableName, int offset, int limit, DbFilter filter) throws Exception;

    int rowCount(String dbConfigName, String tableName) throws Exception;

    Map<String, HeaderInfo> listHeaderInfos(String dbConfigName, String tableName) throws Exception;

    ImportResultResponse importDataToNewTable(ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async) throws Exception;

    /**
     * The existing table is named inside importParams, not by a separate argument.
     */
    ImportResultResponse importDataToExistingTable(ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async) throws Exception;

    Map<String, TableInfo> listTables(String dbConfigName) throws Exception;

    void dropTable(String dbConfigName, String tableName) throws Exception;

    void deleteMolecule(String dbConfigName, String tableName, int id) throws Exception;

    void deleteMolecules(String dbConfigName, String tableName, DbFilter filter) throws Exception;

    /**
     * id is boxed, so null can be passed; the Integer result is whatever the backend reports for
     * the written row.
     */
    Integer setMolecule(String dbConfigName, String tableName, Integer id, String structure, Map<String, Object> additionalData) throws Exception;

    TableInfo update(String dbConfigName, String tableName, TableOperation operation);

}
