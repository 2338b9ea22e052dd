/*
 * Serves molecule tables kept in memory, grouped into named Database objects in the databases map.
 * The database with the null name is created at construction. Imports run as tasks on the
 * TaskManager: a MonitoredCallable streams molecules from the provider through
 * InMemoryTableOutputStream into a Table and reports progress through InMemoryImportCallback. It
 * then passes the collected property statistics to InMemoryDbSchemaManager, which supplies the
 * types, headers and value extraction that filtering uses. Queries, deletes and exports build
 * Guava predicates and orderings over each table's id-to-molecule entries.
 */
package beldetia.jchem.simpledb;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.predicate.PredicateCondition;
import beldetia.jchem.simpledb.conditions.predicate.PredicateField;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.ChProcessResultItem;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableMeta;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.beldetia.connect.common.dto.BatchResult;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleInMemoryDbHandler implements SimpleDbHandler {

    private static final Logger log = LoggerFactory.getLogger(SimpleInMemoryDbHandler.class);
    /**
     * Runs the import callables; the progress objects that monitors read are created or reset
     * through it by monitor id.
     */
    private final TaskManager taskManager;

    /**
     * Exports a table as pages. sortedIterator snapshots the rows in ascending id order at
     * construction, each row becomes a copy carrying its id, and Guava's partition groups the
     * copies into lists of pageSize, the last one possibly shorter. pageSize must be positive,
     * since partition rejects zero or less. With 25 rows and pageSize 10 the pages hold 10, 10 and
     * 5 molecules.
     */
    private static final class ChMoleculeListCloseableIterator implements CloseableIterator<List<ChMolecule>> {

        private boolean closed = false;
        private final Table<ChMolecule> table;
        private final Iterator<List<ChMolecule>> delegate;

        public ChMoleculeListCloseableIterator(final Table<ChMolecule> table, int pageSize) {
            this.table = table;
            delegate = Iterators.partition(
                    Iterators.transform(table.sortedIterator(),
                                        new Function<Map.Entry<Integer, ChMolecule>, ChMolecule>() {
                                            @Override
                                            public ChMolecule apply(Map.Entry<Integer, ChMolecule> entry) {
                                                ChProcessResultItem processResult = new ChProcessResultItem();
                                                processResult.setCd_id(entry.getKey());
                                                // The id goes both into the process result and into
                                                // the copy's additional data under cd_id; query sets
                                                // only the process result.
                                                ChMolecule resultMol = entry.getValue().cloneWith(processResult);
                                                resultMol.getAdditionalData().put("cd_id", entry.getKey());
                                                return resultMol;
                                            }
                                        }),
                    pageSize
            );
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public List<ChMolecule> next() {
            // Only next checks the flag; hasNext keeps answering from the delegate after close.
            if (closed) {
                throw new UnsupportedOperationException("Iterator is already closed.");
            }
            return delegate.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove is not allowed.");
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }

        /**
         * Counts every row in the table at call time, not the pages still to come, and pageSize
         * plays no part.
         */
        public int countAll() {
            return table.size();
        }
    }

    /**
     * Inserts each written molecule straight into the table, so flush and close have nothing to
     * write out.
     */
    private static class InMemoryTableOutputStream implements MoleculeOutputStream {

        private final Table<ChMolecule> table;
        private final ImportCallback callback;

        public InMemoryTableOutputStream(Table<ChMolecule> table, ImportCallback callback) {
            this.table = table;
            this.callback = callback;
        }

        @Override
        public void write(ChMolecule m, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
            // insert returns null when duplicate filtering rejects the molecule, so only accepted
            // rows raise the success count; rejected ones are dropped without an error.
            Integer id = table.insert(m);
            if (callback != null && id != null) {
                callback.incSuccessful(1);
            }
        }

        @Override
        public void flush() throws IOException {

        }

        @Override
        public void close() throws IOException {

        }

        public Table<ChMolecule> getData() {
            return table;
        }

    }

    /**
     * Bridges the importer's callback to the task's progress data, so the provider's progress and
     * success counts reach whoever monitors the task.
     */
    private static class InMemoryImportCallback implements ImportCallback {
        private final TaskProgress<? extends UpdatingImportProgress> taskProgress;

        public InMemoryImportCallback(TaskProgress<? extends UpdatingImportProgress> taskProgress) {
            this.taskProgress = taskProgress;
        }

        @Override
        public void setProgress(double progress) {
            taskProgress.getData().setProgress(progress);
        }

        @Override
        public boolean isCancelled() {
            // An import stops on either signal: the task cancelled through the manager, or the
            // progress data marked canceled.
            return taskProgress.isCancelled() || taskProgress.getData().isCanceled();
        }

        @Override
        public void incSuccessful(int amount) {
            taskProgress.getData().incSuccessful(amount);
        }
    }

    /**
     * Keyed by config name, and HashMap allows the null key used for the default database.
     * getOrCreateDatabase adds entries on demand, while listTables and dropTable only read.
     */
    Map<String, Database> databases = new HashMap<String, Database>();

    @Autowired
    public SimpleInMemoryDbHandler(TaskManager taskManager) {
        // The default database exists from the start, so calls with a null config name find it.
        getOrCreateDatabase(null);
        this.taskManager = taskManager;
    }

    /**
     * A fresh parser on each call, typed by InMemoryDbSchemaManager's view of this table's
     * columns.
     */
    private static ConditionsParser<PredicateCondition> getConditionsParser(Table<?> table) {
        return new ConditionsParser<PredicateCondition>(
                PredicateField.newFactory(InMemoryDbSchemaManager.getTypeProvider(table)));
    }

    /**
     * JSON conditions win when both kinds are set, and simple conditions are all joined with AND.
     * A null return means no restriction: query then keeps every row and deleteMolecules deletes
     * every row. The filter itself must not be null, since its getters are called at once.
     */
    private static Predicate<Map.Entry<Integer, ChMolecule>> getFilterPredicate(Table<?> table, DbFilter filter) {
        if (filter.getConditions() != null) {
            final PredicateCondition condition = getConditionsParser(table)
                    .parseJsonConditions(filter.getConditions());

            return condition == null ? null :
                    condition.getPredicate(InMemoryDbSchemaManager.getValueExtractor(table));
        } else {
            if (filter.getSimpleConditions() != null) {
                final List<PredicateCondition> conditions = getConditionsParser(table)
                        .parseSimpleConditions(filter.getSimpleConditions());

                return ConditionsParser.combine(conditions, Operator.and)
                        .getPredicate(InMemoryDbSchemaManager.getValueExtractor(table));
            }
        }
        return null;
    }

    @Override
    public CloseableIterator<List<ChMolecule>> exportData(String dbConfigName, String tableName, int pageSize)
            throws Exception {
        // An unknown table throws IllegalArgumentException here, before any iterator is built.
        return new ChMoleculeListCloseableIterator(getTableIfExists(dbConfigName, tableName), pageSize);
    }

    @Override
    public ImportResultResponse importDataToNewTable(
            ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async)
            throws Exception {

        final String tableName = importParams.getTableName();
        // The table keeps the duplicate-filtering flag given here for its whole life.
        final Table<ChMolecule> table = createTable(dbConfigName, tableName, importParams.isDuplicateFiltering());
        return doMonitoredImport(molProvider, dbConfigName, table, importParams.getMonitorId(), async);
    }

    /**
     * Used by both import entry points. The response is built right after submission, from the
     * table's meta as it stands then; in async mode the import may still be running, so the
     * returned table info may not yet reflect it.
     */
    private ImportResultResponse doMonitoredImport (
            final ImportMoleculeProvider molProvider, final String dbConfigName, final Table<ChMolecule> table,
            final String monitorId, boolean async) throws Exception {

        // Creating or resetting the progress by monitorId lets a caller poll it while the task
        // runs.
        final TaskProgress<? extends UpdatingImportProgress> progress =
                taskManager.createOrResetProgress(ImportMonitorWrapper.class, monitorId);

        BackgroundTask<Void,UpdatingImportProgress> submitResult =
                taskManager.submit(
                        new MonitoredCallable
                                <ImportMoleculeProvider, Void, UpdatingImportProgress>() {

                            public TaskResult<Void, UpdatingImportProgress> call(ImportMoleculeProvider molProvider,
                                                           final TaskProgress<? extends UpdatingImportProgress> taskProgress) throws Exception {
                                // insert also passes the collected statistics to the schema
                                // manager before progress is set to 100 and the task finished; an
                                // exception here skips both steps.
                                insert(table, molProvider, new InMemoryImportCallback(taskProgress));
                                taskProgress.getData().setProgress(100);
                                taskProgress.finish(null);
                                return new TaskResult<Void, UpdatingImportProgress>(
                                        null, taskProgress);
                            }
                        },
                        molProvider, progress, monitorId);

        log.info("import task submitted: {}", submitResult.getTaskId());

        ImportResultResponse response = generateResponse(dbConfigName, table.getName());

        // Attaches the table info to the progress, so a monitor polling by id can see which table
        // is being filled.
        progress.getData().setTable(response.getTable());
        if (!async) {
            // Synchronous callers block until the task ends; the response returned was still built
            // before the wait.
            submitResult.waitForResult();
        }

        return response;
    }

    private Table<ChMolecule> createTable(String dbConfigName, String tableName, boolean isDiplicateFiltered) {
        return getOrCreateDatabase(dbConfigName).createTable(tableName, isDiplicateFiltered);
    }

    /**
     * Statistics are applied once, after the provider has written every molecule, so headers gain
     * new properties only when writeMolecules completes without throwing.
     */
    private static void insert(Table<ChMolecule> table, ImportMoleculeProvider molProvider, ImportCallback callback) throws Exception {
        InMemoryTableOutputStream out = new InMemoryTableOutputStream(table, callback);
        PropertiesStatistics stats = molProvider.writeMolecules(out, callback);
        InMemoryDbSchemaManager.updateAll(out.getData(), stats);
    }


    private ImportResultResponse generateResponse(String dbConfigName, String tableName) {
        ImportResultResponse response = new ImportResultResponse();
        response.setDbConfigName(dbConfigName);
        response.setTable(getTableInfo(dbConfigName, tableName));
        return response;
    }

    private TableInfo getTableInfo(String dbConfigName, String tableName){
        // The TableMeta built here is replaced on the next line by the table's own meta, whose
        // name getMeta sets.
        TableInfo tableInfo = new TableInfo(tableName, new DbTableInfo(tableName), new TableMeta(tableName));
        tableInfo.setMeta(getTableIfExists(dbConfigName, tableName).getMeta());
        return tableInfo;
    }

    @Override
    public ImportResultResponse importDataToExistingTable(
            ImportMoleculeProvider molProvider, String dbConfigName, ImportParameters importParams, boolean async)
            throws Exception {

        final String tableName = importParams.getTableName();
        // Unlike importDataToNewTable, the table must already exist, and its duplicate-filtering
        // setting stays as it was created.
        final Table<ChMolecule> table = getTableIfExists(dbConfigName, tableName);
        return doMonitoredImport(molProvider, dbConfigName, table, importParams.getMonitorId(), async);
    }

    /**
     * Goes through getOrCreateDatabase, so a lookup under an unknown config name adds an empty
     * database before throwing.
     */
    private Table<ChMolecule> getTableIfExists(String dbConfigName, String tableName) {
        final Table<ChMolecule> table = getOrCreateDatabase(dbConfigName).getTable(tableName);
        if (table == null) {
            throw new IllegalArgumentException(
                    "Table " + tableName + " in " + dbConfigName + " database does not exist.");
        }
        return table;
    }

    @Override
    public Map<String, TableInfo> listTables(String dbConfigName) throws Exception {
        return createtableInfoMap(dbConfigName, getTableNames(dbConfigName));
    }

    /**
     * Unlike getTableIfExists this does not create the database, so an unknown name throws
     * IllegalStateException.
     */
    private Collection<String> getTableNames(String dbConfigName) {
        final Database database = databases.get(dbConfigName);
        if (database == null) {
            throw new IllegalStateException("No database found by name: " + dbConfigName);
        }
        return database.getTableNames();
    }

    private Map<String, TableInfo> createtableInfoMap(String dbConfigName, Collection<String> names) {
        Map<String, TableInfo> tableInfoMap = new HashMap<String, TableInfo>();
        for (String name: names) {
            tableInfoMap.put(name, getTableInfo(dbConfigName, name));
        }
        return tableInfoMap;
    }

    @Override
    public void dropTable(String dbConfigName, String tableName) throws Exception {
        // A missing database makes the drop a no-op. Schema statistics are invalidated first,
        // while the table can still be looked up.
        final Database database = databases.get(dbConfigName);
        if (database != null) {
            InMemoryDbSchemaManager.invalidate(database.getTable(tableName));
            database.dropTable(tableName);
        }
    }

    @Override
    public void deleteMolecule(String dbConfigName, String tableName, int cdId) {
        getTableIfExists(dbConfigName, tableName).delete(cdId);
    }

    @Override
    public Integer setMolecule(String dbConfigName, String tableName, Integer cdId, String mv,
                               Map<String, Object> additionalData) throws Exception {


        final Table<ChMolecule> table = getTableIfExists(dbConfigName, tableName);
        // A null cdId inserts a new row under the next sequence id; otherwise the row is replaced
        // and cd_id is written into the new molecule's additional data.
        if (cdId == null ) {
            return updateStatistics(table, table.insert(createChMolecule(mv, additionalData)), additionalData);
        }

        // update returns null for an unknown id, which becomes an exception here. It returns -1
        // when duplicate filtering rejects the new molecule, and that -1 is returned without
        // touching statistics.
        Integer index = table.update(cdId, createChMolecule(mv, additionalData, cdId));
        if (index == null) {
            throw new IllegalArgumentException("The requested id is not exists");
        } else {
            return updateStatistics(table, index, additionalData);
        }
    }

    /**
     * The properties of a row the table accepted reach its statistics, and so its headers and
     * filters.
     */
    private static Integer updateStatistics(Table<ChMolecule> table, Integer index, Map<String, Object> additionalData)
            throws Exception {
        // A null index (rejected insert) or -1 (rejected update) skips statistics. For example,
        // updating row 7 records each additionalData entry and returns 7.
        if (index != null && index >= 0 && additionalData != null) {
            for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                InMemoryDbSchemaManager.update(table, entry.getKey(), entry.getValue());
            }
        }
        return index;
    }

    private static ChMolecule createChMolecule(String mv, Map<String, Object> additionalData) throws MolFormatException {
        // mv is parsed by MolImporter.importMol, so unparsable text throws MolFormatException
        // before the table is touched.
        final ChMolecule chMolecule = new ChMolecule(MolImporter.importMol(mv));
        // Null or empty data leaves the molecule's own additional-data map in place.
        if (additionalData != null && !additionalData.isEmpty()) {
            chMolecule.setAdditionalData(additionalData);
        }
        return chMolecule;
    }

    private static ChMolecule createChMolecule(String mv, Map<String, Object> additionalData, int cdId) throws MolFormatException {
        final ChMolecule ret = createChMolecule(mv, additionalData);
        // The row id is stored under cd_id, the same key that exported rows carry.
        ret.getAdditionalData().put("cd_id", cdId);
        return ret;
    }

    private Database getOrCreateDatabase(final String name) {
        // The null name is a valid key; a new name gets an empty Database.
        if (!databases.containsKey(name)) {
            databases.put(name, new Database(name));
        }
        return databases.get(name);
    }

    @Override
    public void deleteMolecules(String dbConfigName, String tableName, DbFilter filter) {
        final Table<ChMolecule> table = getTableIfExists(dbConfigName, tableName);
        // Rows matching the predicate are removed through the table's own entry iterator, which
        // writes through to its map.
        final Predicate<Map.Entry<Integer, ChMolecule>> predicate = getFilterPredicate(table, filter);
        // A filter with no conditions, as CLEAR sends, deletes every row.
        Iterables.removeIf(table, predicate == null ? Predicates.<Map.Entry<Integer, ChMolecule>>alwaysTrue() : predicate);
    }

    @Override
    public Map<String, HeaderInfo> listHeaderInfos(String dbConfigName, String tableName) {

        // Headers come from the schema statistics gathered by imports and by setMolecule.
        return InMemoryDbSchemaManager.listHeaders(getTableIfExists(dbConfigName, tableName));
    }

    /**
     * Sorts by one field: cd_id uses the row key, any other name uses the additional-data value,
     * which must be Comparable; numbers sort by their decimal value. Nulls stay last in both
     * directions because nullsLast is applied after reverse.
     */
    private Ordering<Map.Entry<Integer, ChMolecule>> getFieldOrdering(final String field, boolean descending) {
        Ordering<Comparable<?>> baseOrdering = Ordering.natural();
        if (descending) {
            baseOrdering = baseOrdering.reverse();
        }

        return baseOrdering.nullsLast()
                .onResultOf(new Function<Map.Entry<Integer, ChMolecule>, Comparable<?>>() {
                    @Override
                    public Comparable<?> apply(Map.Entry<Integer, ChMolecule> entry) {
                        if ("cd_id".equals(field)) {
                            return entry.getKey();
                        }
                        // A row without the field yields null, which the nullsLast ordering puts
                        // at the end.
                        Object value = entry.getValue().getAdditionalData().get(field);
                        // Numbers compare by value, so integers sort among decimals.
                        return value instanceof Number ? ((Number) value).doubleValue() : (Comparable<?>) value;
                    }
                });
    }

    /**
     * Builds a compound ordering from a comma-separated list where a leading - means descending;
     * earlier fields decide first and later ones break ties. For "-logp,cd_id" rows sort by logp
     * high to low, then by ascending id. Names are not trimmed, so they must come without spaces.
     * A null orderBy gives null, and the table then sorts by id.
     */
    private Comparator<Map.Entry<Integer, ChMolecule>> getComparator(String orderBy) {
        Ordering<Map.Entry<Integer, ChMolecule>> comparator = null;
        if (orderBy != null) {
            final String[] orderbyElements = orderBy.split(",");
            for (int i = 0; i < orderbyElements.length; i ++) {
                boolean descending = false;
                String field = orderbyElements[i];
                if (field.startsWith("-")) {
                    descending = true;
                    field = field.substring(1);
                }

                Ordering<Map.Entry<Integer, ChMolecule>> fieldComparator = getFieldOrdering(field, descending);
                if (comparator == null) {
                    comparator = fieldComparator;
                } else {
                    comparator = comparator.compound(fieldComparator);
                }

            }
        }

        return comparator;
    }

    @Override
    public PagedListResponse<ChMolecule> query(String dbConfigName, String tableName, int offset, int limit, DbFilter filter) {
        final Table<ChMolecule> table = getTableIfExists(dbConfigName, tableName);
        Comparator<Map.Entry<Integer, ChMolecule>> comparator = null;
        if (filter != null) {
            comparator = getComparator(filter.getOrderBy());
        }

        // Sorting runs first, over a copy of every row, and filtering is applied to the sorted
        // stream.
        Iterator<Map.Entry<Integer, ChMolecule>> iterator = table.sortedIterator(comparator);
        final Predicate<Map.Entry<Integer, ChMolecule>> predicate =
                filter == null ? null : getFilterPredicate(table, filter);
        if (predicate != null) {
            iterator = Iterators.filter(
                    iterator,
                    predicate);
        }

        // advance returns how many rows it actually skipped, which is less than offset when fewer
        // rows match. offset and limit must not be negative, since Guava rejects negative counts.
        int currentOffset = Iterators.advance(iterator, offset);
        List<ChMolecule> content =
                Lists.newArrayList(
                        Iterators.transform(Iterators.limit(iterator, limit),
                                            new Function<Map.Entry<Integer, ChMolecule>, ChMolecule>() {
                                                @Override
                                                public ChMolecule apply(Map.Entry<Integer, ChMolecule> entry) {
                                                    ChProcessResultItem processResult = new ChProcessResultItem();
                                                    processResult.setCd_id(entry.getKey());
                                                    return entry.getValue().cloneWith(processResult);
                                                }
                                            }));

        // Checked before Iterators.size drains whatever is left of the iterator.
        boolean hasMore = iterator.hasNext();
        // With 25 matching rows, offset 10 and limit 10: 10 are skipped, 10 returned and 5 left,
        // so hasMore is true and total is 25. With offset 30 only 25 are skipped, the page is
        // empty and total is still 25.
        int total = currentOffset + content.size() + Iterators.size(iterator);

        final PagedListResponse<ChMolecule> page = new PagedListResponse<ChMolecule>();
        page.setPage(content);
        page.setCurrentOffset(currentOffset);
        page.setCurrentSize(content.size());
        page.setHasMore(hasMore);
        page.setTotal(total);

        return page;
    }

    @Override
    public int rowCount(String dbConfigName, String tableName) {
        return getTableIfExists(dbConfigName, tableName).size();
    }

    @Override
    public TableInfo update(final String dbConfigName, String tableName, final TableOperation operation) {

        try {
            // The operation changes the meta in place, and updateMetaData stores it back as the
            // table's meta.
            getTableIfExists(dbConfigName, tableName).
                    updateMetaData(new DBMetaDataProvider.ObjectUpdater<TableMeta>() {
                        @Override
                        public TableMeta update(TableMeta old) {
                            old.update(operation);
                            return old;
                        }
                    });
            // Rebuilds the info of every table in the database and returns this table's entry.
            return listTables(dbConfigName).get(tableName);
        } catch (Exception e) {
            // Any failure, including a missing table, is rethrown as the unchecked exception
            // ExceptionHandler.asIllegalArgument builds from it.
            throw ExceptionHandler.asIllegalArgument(e);
        }
    }
}
