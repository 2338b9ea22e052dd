/*
 * Exercises the task manager from two sides. First, an exception thrown by a submitted callable
 * must come back from waitForResult as the cause of an ExecutionException. Second, a progress
 * object registered under a key must, once cancelled, stop a molecule provider before it writes
 * anything. The same progress instance is shared by the manager, which returns it by key, and by
 * the import callback handed to the provider.
 */
package beldetia.jchem.monitor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import beldetia.jchem.Structures;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportProgressCallback;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;

import com.beldetia.connect.common.dto.BatchResult;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskManagerTest {

    private final TaskManager taskManager = new TaskManager();

    @Test
    public void taskFailureReachesWaitForResult() throws Exception {
        final IllegalArgumentException failure = new IllegalArgumentException("bad input");
        BackgroundTask<String, Object> task = taskManager.submit(new MonitoredCallable<String, String, Object>() {
            @Override
            public TaskResult<String, Object> call(String input, TaskProgress<? extends Object> progress) {
                throw failure;
            }
        }, "x", taskManager.createNewProgress(Object.class), "failing");
        try {
            task.waitForResult();
            throw new AssertionError("no failure");
        } catch (ExecutionException e) {
            // assertSame requires the very exception object the callable threw, not an equal copy.
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void cancelledImportWritesNothing() throws Exception {
        // Looking up the key must return the same instance, so cancelling it here is seen by the
        // callback built on it below.
        TaskProgress<ImportMonitorWrapper> progress = taskManager.createOrResetProgress(ImportMonitorWrapper.class, "m");
        assertSame(progress, taskManager.getProgress("m"));
        progress.cancel();
        final AtomicInteger written = new AtomicInteger();
        new MolImporterMoleculeProvider(Structures.stream(Structures.SDF), null).writeMolecules(new MoleculeOutputStream() {
            @Override
            public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) {
                written.incrementAndGet();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        }, new ImportProgressCallback(progress, 100));
        assertEquals(0, written.get());
        assertEquals(100.0, progress.getData().getProgress(), 0);
    }
}
