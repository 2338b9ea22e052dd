package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

import java.util.concurrent.ExecutionException;

/**
 * Result of the step that creates or finds the import target; the record import is its next
 * step, not started yet.
 */
public class ImportTableResult<T, P> {

    /**
     * The target that was created or found.
     */
    private T table;
    private ImportTask<ImportResult<P>, P> nextTask;

    public T getTable() {
        return table;
    }

    public void setTable(T table) {
        this.table = table;
    }

    public ImportTask<ImportResult<P>, P> getNextTask() {
        return nextTask;
    }

    public void setNextTask(ImportTask<ImportResult<P>, P> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * Starts the record import and waits for it; null when there is no next step.
     */
    public ImportResult<P> waitForNextTask(BackgroundTask<?, P> waitFor) throws InterruptedException, ExecutionException {
        if (nextTask == null) {
            return null;
        }
        // Blocks until the record import ends. Its result may carry a post-process step of its
        // own, waited for through ImportResult.waitForNextTask.
        return nextTask.submitParallel(waitFor).waitForResult();
    }
}
