/*
 * Forwards every ImportMonitor report from the importer to an UpdatingImportProgress, so counts,
 * ids, exceptions and task state live in that one delegate. As a ProgressListener it also receives
 * progress changes and turns a cancelled TaskProgress into cancelTask, which the importer then
 * sees through isCanceled because both methods read and write the same delegate.
 */
package beldetia.jchem.experimental.importer;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

/**
 *
 * Progress monitor implementation which delegates the progress information to
 * asynchronous ImportProgress monitor.
 *
 */
public class DelegatingImportMonitor implements ImportMonitor, ProgressListener<UpdatingImportProgress> {

    /**
     * Receives every call; a null delegate would make each method throw NullPointerException.
     */
    private UpdatingImportProgress delegate;

    public DelegatingImportMonitor(UpdatingImportProgress delegate) {
        this.delegate = delegate;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        this.delegate.beginTask(name, totalWork);
    }

    @Override
    public void incSuccessful(int successfulCount) {
        this.delegate.incSuccessful(successfulCount);
    }

    @Override
    public void incFailed(int failedCount) {
        this.delegate.incFailed(failedCount);
    }

    @Override
    public void addException(int index, Exception e) {
        this.delegate.addException(index, e);
    }

    @Override
    public void incDuplicate(int duplicateCount) {
        this.delegate.incDuplicate(duplicateCount);
    }

    @Override
    public void importedIds(int[] importedId) {
        this.delegate.importedIds(importedId);
    }

    @Override
    public void cancelTask() {
        this.delegate.cancelTask();
    }

    @Override
    public void finishTask() {
        this.delegate.finishTask();
    }

    @Override
    public boolean isCanceled() {
        return this.delegate.isCanceled();
    }

    @Override
    public void onProgressChanged(TaskProgress<? extends UpdatingImportProgress> taskProgress) {
        // Only cancellation is acted on; other progress changes are ignored, and setting cancel on
        // the delegate is what makes the importer wind down.
        if (taskProgress.isCancelled()) {
            this.cancelTask();
        }
    }


}
