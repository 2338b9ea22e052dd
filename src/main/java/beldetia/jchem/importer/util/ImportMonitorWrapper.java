/*
 * Import progress object that forwards each monitor event to an ImportProgressMonitor it owns.
 * Except for cancelTask, each event then calls the inherited updateProgress so the published
 * progress follows the counts. The getters read the counts back from that same monitor.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.experimental.importer.ImportMonitor;
import beldetia.jchem.experimental.importer.ImportProgressMonitor;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

public class ImportMonitorWrapper extends UpdatingImportProgress implements ImportMonitor {
    /**
     * Holds all counts and ids; the wrapper keeps no copies of its own, so it and getCurrentState
     * always agree.
     */
    private ImportProgressMonitor importState = new ImportProgressMonitor();

    @Override
    public void beginTask(String name, int totalWork) {
        importState.beginTask(name, totalWork);
        updateProgress();
    }

    @Override
    public void incSuccessful(int successfulCount) {
        importState.incSuccessful(successfulCount);
        updateProgress();
    }

    @Override
    public void incFailed(int failedCount) {
        importState.incFailed(failedCount);
        updateProgress();
    }

    @Override
    public void addException(int moleculeindex, Exception exception) {
        importState.addException(moleculeindex, exception);
        updateProgress();
    }

    @Override
    public void incDuplicate(int duplicateCount) {
        importState.incDuplicate(duplicateCount);
        updateProgress();
    }
    @Override
    public void importedIds(int[] jchemids) {
        importState.importedIds(jchemids);
        updateProgress();
    }
    @Override
    public void cancelTask() {
        // Cancellation only sets the flag, without a progress update; isCanceled reads it from
        // here.
        importState.cancelTask();
    }
    @Override
    public void finishTask() {
        importState.finishTask();
        updateProgress();
    }
    /**
     * Returns the live monitor itself, so changes made through it skip updateProgress.
     */
    public ImportProgressMonitor getCurrentState() {
        return importState;
    }
    @Override
    public boolean isCanceled() {
        return importState.isCanceled();
    }
    public int getSuccessful() {
        return importState.getSuccessful();
    }
    protected int getDuplicate() {
        return importState.getDuplicate();
    }
    protected int getFailed() {
        return importState.getFailed();
    }
    protected int[] getImported() {
        return importState.getImported();
    }

}
