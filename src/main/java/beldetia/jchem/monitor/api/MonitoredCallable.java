package beldetia.jchem.monitor.api;

/**
 * Work that a {@link TaskManager} runs in the background, reporting into its progress.
 */
public interface MonitoredCallable<I, R, P> {

    /**
     * The progress is null when none was given at submit.
     */
    TaskResult<R, P> call(I input, TaskProgress<? extends P> progress) throws Exception;
}
