/*
 * Checks how a single data operation is routed to an executor. Insert and update go to
 * setMolecule, delete with a filter goes to deleteMolecules, delete by id goes to deleteMolecule,
 * and clear goes to deleteMolecules. The executor stub records each call as a string in a shared
 * list, so the first test compares the whole call sequence. The argument-error test asserts that
 * rejected operations made no call at all.
 */
package beldetia.jchem.simpledb.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataOperationProcessorTest {

    /**
     * A fresh list for every test, since JUnit creates a new instance of the class for each test
     * method.
     */
    private final List<String> calls = Lists.newArrayList();

    private final DataOperationProcessor.DataOperationExecutor executor =
            new DataOperationProcessor.DataOperationExecutor() {
                @Override
                public void deleteMolecules(DbFilter dbFilter) {
                    calls.add("deleteMolecules " + dbFilter.getSimpleConditions());
                }

                @Override
                public void deleteMolecule(Integer cd_id) {
                    calls.add("deleteMolecule " + cd_id);
                }

                @Override
                public Integer setMolecule(Integer cd_id, String structure, Map<String, Object> additionalData) {
                    calls.add("setMolecule " + cd_id + " " + structure + " " + additionalData);
                    // Returns 42 when no id is passed and echoes the passed id otherwise, so the
                    // result shows which id the processor used.
                    return cd_id == null ? 42 : cd_id;
                }
            };

    private static DataOperation operation(DataOperation.OperationType type, Integer cdId, String structure,
            DbFilter filter) {
        DataOperation operation = new DataOperation();
        operation.setOperationType(type);
        operation.setCd_id(cdId);
        operation.setStructure(structure);
        operation.setFilter(filter);
        // Every operation carries the same additional data, which is why each setMolecule entry
        // logs {name=x}.
        operation.setAdditionalData(ImmutableMap.<String, Object>of("name", "x"));
        return operation;
    }

    @Test
    public void eachOperationCallsTheExecutor() throws Exception {
        DbFilter filter = new DbFilter();
        filter.setSimpleConditions("cd_id;eq;1");

        DataOperationResult inserted = DataOperationProcessor.process(
                operation(DataOperation.OperationType.INSERT, null, "CCO", null), executor);
        assertEquals(Integer.valueOf(42), inserted.getCd_id());
        assertEquals(Integer.valueOf(3), DataOperationProcessor.process(
                operation(DataOperation.OperationType.UPDATE, 3, null, null), executor).getCd_id());
        // A delete with both an id and a filter goes by the filter: the log shows deleteMolecules
        // with its conditions, not deleteMolecule 3.
        DataOperationProcessor.process(operation(DataOperation.OperationType.DELETE, 3, null, filter), executor);
        DataOperationProcessor.process(operation(DataOperation.OperationType.DELETE, 4, null, null), executor);
        // Clear reaches deleteMolecules with a filter whose simple conditions are null, logged as
        // "deleteMolecules null", and the result carries no id.
        DataOperationResult cleared = DataOperationProcessor.process(
                operation(DataOperation.OperationType.CLEAR, null, null, null), executor);
        assertNull(cleared.getCd_id());
        assertEquals(Lists.newArrayList("setMolecule null CCO {name=x}", "setMolecule 3 null {name=x}",
                "deleteMolecules cd_id;eq;1", "deleteMolecule 4", "deleteMolecules null"), calls);
    }

    @Test
    public void argumentErrors() throws Exception {
        // The rejected cases are insert without a structure, update without an id, delete with
        // neither id nor filter, and delete with an id plus a filter that has no conditions.
        Object[][] bad = {
                {DataOperation.OperationType.INSERT, null, null, null},
                {DataOperation.OperationType.UPDATE, null, "CCO", null},
                {DataOperation.OperationType.DELETE, null, null, null},
                {DataOperation.OperationType.DELETE, 1, null, new DbFilter()}};
        for (Object[] args : bad) {
            try {
                DataOperationProcessor.process(operation((DataOperation.OperationType) args[0], (Integer) args[1],
                        (String) args[2], (DbFilter) args[3]), executor);
                throw new AssertionError("accepted " + args[0]);
            } catch (IllegalArgumentException expected) {
                // rejected as it should be
            }
        }
        // Each bad operation must be refused before any executor call, so nothing was logged.
        assertEquals(0, calls.size());
    }
}
