package beldetia.jchem.monitor.api;

/**
 * Told when a task progress changes.
 */
public interface ProgressListener<P> {

    /**
     * Called with the progress whose state changed; its data holds the details.
     */
    void onProgressChanged(TaskProgress<? extends P> taskProgress);
}
