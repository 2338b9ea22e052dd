package beldetia.jchem.monitor.api;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs monitored tasks in the background and keeps their progress under monitor ids that clients
 * can poll. Tasks run on a cached thread pool, because imports wait for the tasks they start.
 */
public class TaskManager {

    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

    private final ExecutorService executor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("TaskManager-%d").setDaemon(true).build());
    /**
     * Monitor id to progress, polled by clients; this class never removes an entry.
     */
    private final ConcurrentMap<String, TaskProgress<?>> progresses = new ConcurrentHashMap<String, TaskProgress<?>>();
    /**
     * Task id to the progress given at submit, read when a task is made pollable later.
     */
    private final ConcurrentMap<String, TaskProgress<?>> taskProgresses = new ConcurrentHashMap<String, TaskProgress<?>>();

    /**
     * A new progress whose data is a new instance of the given class, kept under the monitor id;
     * a null id gets a generated one, and a known id is reset.
     */
    public <T> TaskProgress<T> createOrResetProgress(Class<T> progressType, String monitorId) {
        // A caller-given id replaces whatever progress was kept under it.
        String id = monitorId != null ? monitorId : UUID.randomUUID().toString();
        try {
            // The type needs an accessible no-argument constructor, or this ends in
            // IllegalArgumentException.
            TaskProgress<T> progress = new TaskProgress<T>(id, progressType.newInstance());
            progresses.put(id, progress);
            return progress;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create progress data of " + progressType, e);
        }
    }

    public <T> TaskProgress<T> createNewProgress(Class<T> progressType) {
        return createOrResetProgress(progressType, null);
    }

    public TaskProgress<?> getProgress(String monitorId) {
        return progresses.get(monitorId);
    }

    /**
     * Makes the progress of a submitted task pollable under a new monitor id.
     */
    public TaskProgress<?> createPollableMonitorForTask(String taskId) {
        TaskProgress<?> taskProgress = taskProgresses.get(taskId);
        if (taskProgress == null) {
            throw new IllegalArgumentException("unknown task: " + taskId);
        }
        // The new monitor shares the task's data object, so it sees the task's updates, but it has
        // its own started, finished and cancelled flags.
        TaskProgress<?> progress = new TaskProgress<Object>(UUID.randomUUID().toString(), taskProgress.getData());
        progresses.put(progress.getMonitorId(), progress);
        return progress;
    }

    public <I, R, P> BackgroundTask<R, P> submit(MonitoredCallable<I, R, P> callable, I input,
            TaskProgress<? extends P> progress) {
        return submit(callable, input, progress, null, false);
    }

    public <I, R, P> BackgroundTask<R, P> submit(MonitoredCallable<I, R, P> callable, I input,
            TaskProgress<? extends P> progress, String monitorId) {
        return submit(callable, input, progress, monitorId, false);
    }

    /**
     * With runInCallerThread the task runs to its end before this returns, in the calling thread.
     */
    public <I, R, P> BackgroundTask<R, P> submit(MonitoredCallable<I, R, P> callable, I input,
            TaskProgress<? extends P> progress, boolean runInCallerThread) {
        return submit(callable, input, progress, null, runInCallerThread);
    }

    private <I, R, P> BackgroundTask<R, P> submit(final MonitoredCallable<I, R, P> callable, final I input,
            final TaskProgress<? extends P> progress, String monitorId, boolean runInCallerThread) {
        // A fresh id for every submit, so ids of repeated submits never collide.
        final String taskId = UUID.randomUUID().toString();
        // Without a progress the task can never be made pollable, and the monitor id is ignored.
        if (progress != null) {
            taskProgresses.put(taskId, progress);
            if (monitorId != null) {
                progresses.put(monitorId, progress);
            }
        }
        FutureTask<TaskResult<R, P>> future = new FutureTask<TaskResult<R, P>>(new Callable<TaskResult<R, P>>() {
            @Override
            public TaskResult<R, P> call() throws Exception {
                try {
                    // The failure is logged with the task id and rethrown, so get() still gives it
                    // as the cause of ExecutionException.
                    return callable.call(input, progress);
                } catch (Exception e) {
                    log.warn("task {} failed: {}", taskId, e.getMessage());
                    throw e;
                }
            }
        });
        if (runInCallerThread) {
            // FutureTask.run keeps the exception, so even in the caller thread a failure shows
            // only through get().
            future.run();
        } else {
            executor.execute(future);
        }
        return new BackgroundTask<R, P>(taskId, future);
    }

    /**
     * Both accessors return the same pool.
     */
    public ExecutorService getExecutor1() {
        return executor;
    }

    public ExecutorService getExecutor3() {
        return executor;
    }
}
