package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

import java.util.concurrent.ExecutionException;

/**
 * Result of the record-import step, with the optional post-process step.
 */
public class ImportResult<P> {

    private ImportTask<Void, P> nextTask;

    public ImportTask<Void, P> getNextTask() {
        return nextTask;
    }

    public void setNextTask(ImportTask<Void, P> nextTask) {
        this.nextTask = nextTask;
    }

    /**
     * Starts the post-process step, if there is one, and waits for it.
     */
    public Void waitForNextTask(BackgroundTask<?, P> waitFor) throws InterruptedException, ExecutionException {
        // Without a post-process step this returns null at once.
        if (nextTask == null) {
            return null;
        }
        // submitParallel does not wait, so waitForResult is what blocks; a failed step surfaces as
        // ExecutionException.
        return nextTask.submitParallel(waitFor).waitForResult();
    }
}
