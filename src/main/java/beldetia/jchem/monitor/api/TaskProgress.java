package beldetia.jchem.monitor.api;

import java.util.concurrent.ExecutionException;

/**
 * Progress of a task, kept by the {@link TaskManager} under its monitor id: the progress-state
 * object, and whether the task was started, finished or cancelled.
 */
public class TaskProgress<P> {

    private final String monitorId;
    private final P data;
    /**
     * Volatile so that a poller in another thread sees flag changes without locking.
     */
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean cancelled;

    public TaskProgress(String monitorId, P data) {
        this.monitorId = monitorId;
        this.data = data;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public P getData() {
        return data;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Marks the task finished, once the given task (if any) has ended.
     */
    public void finish(BackgroundTask<?, ?> waitFor) {
        // With a task, finished is set only after it ends; if it fails, the failure is rethrown
        // and the flag stays false.
        if (waitFor != null) {
            try {
                waitFor.waitForResult();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e.getMessage(), e);
            } catch (ExecutionException e) {
                // Passes on the task's own failure as the cause, not the wrapper.
                throw new IllegalStateException(e.getMessage(), e.getCause());
            }
        }
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Asks the task to stop; importers poll {@link #isCancelled()}.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
