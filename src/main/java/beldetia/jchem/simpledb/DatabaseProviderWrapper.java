/*
 * Implements SimpleDbHandler by forwarding each call to the database and table handlers that a
 * DatabaseProvider hands out for a configuration name. Every method first resolves the database,
 * and for table-level calls also the table, failing with IllegalStateException when either is
 * missing, then delegates. Query and bulk delete also turn a DbFilter into one SimpleCondition.
 * For this, field types come from the table's header infos, and the JSON and simple conditions are
 * parsed separately and then joined by AND.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.simpledb.v2.HeaderInfoTypeProvider;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class DatabaseProviderWrapper implements SimpleDbHandler {

    private final DatabaseProvider databaseProvider;

    public DatabaseProviderWrapper(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    /**
     * The handler is resolved again on every call, so a database that has left the provider fails
     * the next request.
     */
    private DatabaseHandler getDatabase(String dbConfigName) {
        DatabaseHandler database = databaseProvider.getDatabase(dbConfigName);
        if (database == null) {
            throw new IllegalStateException("No database found by name: " + dbConfigName);
        }
        return database;
    }

    /**
     * Goes through getDatabase, so a missing configuration fails first; this message joins both
     * names as db.table to tell the two cases apart.
     */
    private TableHandler getTable(String dbConfigName, String tableName) {
        TableHandler table = getDatabase(dbConfigName).getTable(tableName);
        if (table == null) {
            throw new IllegalStateException("No database table found by name: " + dbConfigName + "." + tableName);
        }
        return table;
    }

    @Override
    public CloseableIterator<List<ChMolecule>> exportData(String dbConfigName, String tableName, int pageSize) throws Exception {
        // The page size goes straight to the table handler, and the second argument is passed as
        // null.
        return getTable(dbConfigName, tableName).exportData(pageSize, null);
    }

    @Override
    public PagedListResponse<ChMolecule> query(String dbConfigName, String tableName, int offset, int limit, DbFilter filter) throws Exception {
        PagingRequest paging = new PagingRequest(offset, limit);
        // Field types used to parse the conditions are looked up in the table's current header
        // infos.
        TypeProvider typeProvider = new HeaderInfoTypeProvider(getTable(dbConfigName, tableName).listHeaderInfos());

        FieldFactory<SimpleCondition> fieldFactory = SimpleField.newFactory(typeProvider);

        ConditionsParser<SimpleCondition> parser = new ConditionsParser<SimpleCondition>(fieldFactory);

        SimpleCondition filterConditions = parser.parseJsonConditions(filter.getConditions());
        List<SimpleCondition> simpleFilterConditions = parser.parseSimpleConditions(filter.getSimpleConditions());
        // Conditions are combined only when simple conditions exist: the simple ones come first,
        // the JSON condition, if any, is appended last, and all are ANDed. With no simple
        // conditions, the JSON condition is used as is, even when it is null.
        if (simpleFilterConditions != null && !simpleFilterConditions.isEmpty()) {
            List<SimpleCondition> all = Lists.newArrayList();
            all.addAll(simpleFilterConditions);
            if (filterConditions != null) {
                all.add(filterConditions);
            }
            filterConditions = ConditionsParser.combine(all, Operator.and);
        }

        // The ordering is parsed and passed to the table query.
        Order[] orderBy = null;
        if (filter.getOrderBy() != null) {
            String[] orderbyElements = filter.getOrderBy().split(",");
            orderBy = new Order[orderbyElements.length];
            for (int i = 0; i < orderbyElements.length; i++) {
                Order.SortDirection sortDirection = Order.SortDirection.ASCENDING;
                // Example: "name,-mw" gives name ascending, then mw descending. A leading minus is
                // the only direction marker, and elements are not trimmed.
                String field = orderbyElements[i];
                if (field.startsWith("-")) {
                    sortDirection = Order.SortDirection.DESCENDING;
                    field = field.substring(1);
                }

                // Sort fields are built by name with type Object, not through the header-based
                // type provider used for the filter.
                orderBy[i] = Order.by(SimpleField.byName(field, Object.class), sortDirection);
            }
        }

        // The table is looked up a second time here, so a table dropped between the two lookups
        // fails with IllegalStateException.
        return getTable(dbConfigName, tableName).query(paging, filterConditions, orderBy);
    }

    @Override
    public int rowCount(String dbConfigName, String tableName) throws Exception {
        return getTable(dbConfigName, tableName).rowCount();
    }

    @Override
    public Map<String, HeaderInfo> listHeaderInfos(String dbConfigName, String tableName) throws Exception {
        return getTable(dbConfigName, tableName).listHeaderInfos();
    }

    @Override
    public ImportResultResponse importDataToNewTable(ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async) throws Exception {
        // Importing into a new table goes to the database handler, so only the configuration has
        // to exist; async is passed through.
        return getDatabase(dbConfigName).importData(molProvider, importParams, async);
    }

    @Override
    public ImportResultResponse importDataToExistingTable(ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async) throws Exception {
        // The target table is taken from importParams and must already exist, or the lookup throws
        // IllegalStateException.
        return getTable(dbConfigName, importParams.getTableName()).importData(molProvider, importParams, async);
    }

    @Override
    public Map<String, TableInfo> listTables(String dbConfigName) throws Exception {
        return getDatabase(dbConfigName).listTables();
    }

    @Override
    public void dropTable(String dbConfigName, String tableName) throws Exception {
        // Only the database is resolved, and the database handler decides how an unknown table
        // name is treated.
        getDatabase(dbConfigName).drop(tableName);
    }

    @Override
    public void deleteMolecule(String dbConfigName, String tableName, int id) throws Exception {
        getTable(dbConfigName, tableName).deleteRow(id);
    }

    @Override
    public void deleteMolecules(String dbConfigName, String tableName, DbFilter filter) throws Exception {
        // Builds the same header-typed parser as query.
        TypeProvider typeProvider = new HeaderInfoTypeProvider(getTable(dbConfigName, tableName).listHeaderInfos());
        ConditionsParser<SimpleCondition> parser = new ConditionsParser<SimpleCondition>(SimpleField.newFactory(typeProvider));

        // Simple conditions are joined with the JSON condition by AND, as in query; none at all
        // deletes every row.
        List<SimpleCondition> all = Lists.newArrayList(parser.parseSimpleConditions(filter.getSimpleConditions()));
        SimpleCondition filterConditions = parser.parseJsonConditions(filter.getConditions());
        if (filterConditions != null) {
            all.add(filterConditions);
        }
        getTable(dbConfigName, tableName).deleteRows(ConditionsParser.combine(all, Operator.and));

    }

    @Override
    public Integer setMolecule(String dbConfigName, String tableName, Integer id, String structure, Map<String, Object> additionalData) throws Exception {
        // id, structure and extra fields are passed on unchanged, and the table handler's Integer
        // is returned as is.
        return getTable(dbConfigName, tableName).insertOrUpdateRow(id, structure, additionalData);
    }

    @Override
    public TableInfo update(String dbConfigName, String tableName, TableOperation operation) {
        // Declares no checked exception, but lookup failures still surface as
        // IllegalStateException.
        return getTable(dbConfigName, tableName).update(operation);
    }

}
