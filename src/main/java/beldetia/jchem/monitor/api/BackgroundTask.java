package beldetia.jchem.monitor.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Handle of a task submitted to the {@link TaskManager}.
 */
public class BackgroundTask<R, P> {

    /**
     * Key of this task's progress in the TaskManager, present only when a progress was given at
     * submit.
     */
    private final String taskId;
    private final Future<TaskResult<R, P>> future;

    public BackgroundTask(String taskId, Future<TaskResult<R, P>> future) {
        this.taskId = taskId;
        this.future = future;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Blocks until the task ends; its failure is the cause of the ExecutionException.
     */
    public TaskResult<R, P> get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public R waitForResult() throws InterruptedException, ExecutionException {
        TaskResult<R, P> result = get();
        // A task that returned a null result gives null here instead of failing.
        return result == null ? null : result.getReturnValue();
    }
}
