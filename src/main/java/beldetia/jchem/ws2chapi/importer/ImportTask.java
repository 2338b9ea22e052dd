package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.monitor.api.BackgroundTask;

/**
 * One step of an import that can be started in the background.
 */
public interface ImportTask<R, P> {

    /**
     * Submits the step and returns without waiting; waitFor is a task the step should wait for.
     */
    BackgroundTask<R, P> submitParallel(BackgroundTask<?, P> waitFor);
}
