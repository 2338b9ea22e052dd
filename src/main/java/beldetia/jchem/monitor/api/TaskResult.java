package beldetia.jchem.monitor.api;

/**
 * The value a monitored task returned, with the progress it reported into.
 */
public class TaskResult<R, P> {

    private final R returnValue;
    /**
     * Whatever progress the task passed in, possibly null; BackgroundTask reads only the return
     * value.
     */
    private final TaskProgress<? extends P> progress;

    public TaskResult(R returnValue, TaskProgress<? extends P> progress) {
        this.returnValue = returnValue;
        this.progress = progress;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public TaskProgress<? extends P> getProgress() {
        return progress;
    }
}
