/*
 * Checks the counters of a fixed-capacity import batch. The test expects an id of -1 to count as a
 * duplicate, other ids as successful, and both addFailed and an exception attached to the latest
 * record to count as failures, with clear resetting every counter.
 */
package beldetia.jchem.experimental.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImportBatchStatusTest {

    @Test
    public void countsSuccessfulDuplicateAndFailedRecords() {
        ImportBatchStatus status = new ImportBatchStatus(4);
        status.addId(5);
        status.addId(-1);
        status.addFailed();
        status.attachException(new IllegalStateException("bad record"));
        assertFalse(status.isFull());
        status.addId(7);
        // Attaching to the record just added as 7 is expected to move it from successful to
        // failed, which is why only 5 remains among the imported ids. The earlier exception,
        // attached to the record already added through addFailed, adds no second failure.
        status.attachException(new IllegalStateException("failed after insert"));
        assertTrue(status.isFull());
        assertEquals(1, status.getSuccessfulCount());
        assertEquals(1, status.getDuplicateCount());
        assertEquals(2, status.getFailedCount());
        assertArrayEquals(new int[]{5}, status.getImportedIds());

        status.clear();
        assertTrue(status.isEmpty());
        assertEquals(0, status.getFailedCount());
    }

    @Test(expected = IllegalStateException.class)
    public void fullBatchTakesNoMoreIds() {
        ImportBatchStatus status = new ImportBatchStatus(1);
        status.addId(1);
        status.addId(2);
    }

    @Test(expected = IllegalStateException.class)
    public void exceptionNeedsARecord() {
        // With no record added yet, there is no record for the exception to attach to.
        new ImportBatchStatus(2).attachException(new Exception());
    }
}
