/*
 * Checks insert, update, delete and clear operations and handler queries on the three-row drugs
 * table that setUp imports for each test. The same sequence of operations runs once against the
 * handler directly and once through SimpleDbHandlerWrapper and DatabaseProviderWrapper, while
 * results are read back from the handler itself, so both paths must change the same stored rows.
 */
package beldetia.jchem.simpledb.resources;

import static org.junit.Assert.assertEquals;

import beldetia.jchem.Structures;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.DatabaseProviderWrapper;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.SimpleInMemoryDbHandler;
import beldetia.jchem.simpledb.v2.SimpleDbHandlerWrapper;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.services.SimpleTableService;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TableOperationsTest {

    private final TaskManager taskManager = new TaskManager();
    private final SimpleInMemoryDbHandler handler = new SimpleInMemoryDbHandler(taskManager);

    @Before
    public void importDrugs() throws Exception {
        Structures.importDrugs(handler, taskManager);
    }

    /**
     * Builds a DataOperation; arguments an operation type does not need are passed as null.
     */
    private static DataOperation operation(DataOperation.OperationType type, Integer cdId, String structure,
            Map<String, Object> data, DbFilter filter) {
        DataOperation operation = new DataOperation();
        operation.setOperationType(type);
        operation.setCd_id(cdId);
        operation.setStructure(structure);
        operation.setAdditionalData(data);
        operation.setFilter(filter);
        return operation;
    }

    /**
     * Reads up to 100 rows from offset 0, more than the table holds here, and lists their names in
     * row order.
     */
    private List<Object> names() {
        List<Object> names = Lists.newArrayList();
        for (ChMolecule mol : handler.query(null, "drugs", 0, 100, null).getPage()) {
            names.add(mol.getAdditionalData().get("name"));
        }
        return names;
    }

    private void rowOperations(SimpleTableService table) throws Exception {
        // The insert gets the next id, 4, after the three imported rows; rings = 0 creates a new
        // INTEGER column.
        Integer id = table.doDataOperation(operation(DataOperation.OperationType.INSERT, null, "CCN",
                ImmutableMap.<String, Object>of("name", "ethylamine", "rings", 0), null)).getCd_id();
        assertEquals(Integer.valueOf(4), id);
        assertEquals(FieldType.INTEGER, handler.listHeaderInfos(null, "drugs").get("rings").getType());
        // The update keeps row 4 in its place and replaces its name; rings = 0.5 widens the column
        // from INTEGER to DOUBLE.
        table.doDataOperation(operation(DataOperation.OperationType.UPDATE, id, "CCCN",
                ImmutableMap.<String, Object>of("name", "propylamine", "rings", 0.5), null));
        assertEquals(FieldType.DOUBLE, handler.listHeaderInfos(null, "drugs").get("rings").getType());
        assertEquals(Lists.<Object>newArrayList("ethanol", "benzene", "acetone", "propylamine"), names());

        // Three deletes: by id 1, by a simple condition written as field;operator;value, and by a
        // JSON condition mw < 60; propylamine stays, its row having been given no mw value.
        table.doDataOperation(operation(DataOperation.OperationType.DELETE, 1, null, null, null));
        DbFilter bySimple = new DbFilter();
        bySimple.setSimpleConditions("name;eq;benzene");
        table.doDataOperation(operation(DataOperation.OperationType.DELETE, null, null, null, bySimple));
        DbFilter byJson = new DbFilter();
        byJson.setConditions(new JsonParser().parse("{\"mw\":{\"$lt\":60}}"));
        table.doDataOperation(operation(DataOperation.OperationType.DELETE, null, null, null, byJson));
        assertEquals(Lists.<Object>newArrayList("propylamine"), names());

        // CLEAR empties the table while it stays usable, so rowCount reports 0.
        table.doDataOperation(operation(DataOperation.OperationType.CLEAR, null, null, null, null));
        assertEquals(Integer.valueOf(0), table.rowCount());
    }

    @Test
    public void rowOperationsOnTheHandler() throws Exception {
        rowOperations(Structures.table(null, "drugs", handler, taskManager));
    }

    @Test
    public void rowOperationsThroughTheDatabaseProvider() throws Exception {
        SimpleDbHandler wrapper = new DatabaseProviderWrapper(new SimpleDbHandlerWrapper(handler));
        rowOperations(Structures.table(null, "drugs", wrapper, taskManager));
    }

    @Test
    public void queryFiltersPagesAndOrders() throws Exception {
        DbFilter filter = new DbFilter();
        filter.setConditions(new JsonParser().parse("{\"mw\":{\"$lt\":70}}"));
        // The total counts every match: ethanol and acetone are below 70.
        assertEquals(2, handler.query(null, "drugs", 0, 10, filter).getTotal());
        filter = new DbFilter();
        filter.setSimpleConditions("name;startsWith;ben");
        assertEquals("benzene", handler.query(null, "drugs", 0, 10, filter).getPage().get(0).getAdditionalData().get("name"));
        filter = new DbFilter();
        filter.setOrderBy("-mw");
        // Descending by mw with offset 1 and limit 1 skips benzene, the heaviest, and returns
        // acetone with id 3; the total still counts all three rows rather than the page.
        List<ChMolecule> page = handler.query(null, "drugs", 1, 1, filter).getPage();
        assertEquals("acetone", page.get(0).getAdditionalData().get("name"));
        assertEquals(Integer.valueOf(3), page.get(0).getProcessResult().getCd_id());
        assertEquals(3, handler.query(null, "drugs", 1, 1, filter).getTotal());
    }
}
