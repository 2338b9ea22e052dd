/*
 * Adapts a task progress to the importer callback. It scales the importer's percentage into the
 * share of the whole task set by maxPercent. It also reports cancellation from either the task or
 * its progress data.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ImportProgressCallback implements ImportCallback {
    private final TaskProgress<? extends UpdatingImportProgress> progress;
    private final double maxPercent;

    public ImportProgressCallback(TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) {
        this.progress = progress;
        this.maxPercent = maxPercent;
    }

    public boolean isCancelled() {
        // Without a progress object there is nothing that can cancel, so the import runs on.
        return progress != null && (progress.isCancelled() || (progress.getData() != null && progress.getData().isCanceled()));
    }

    public void setProgress(double progressPercent) {
        if (progress != null && progress.getData() != null) {
            // Example: progressPercent 33.333 and maxPercent 80 give 26.6664, which rounds half up
            // to two places as 26.67.
            progress.getData().setProgress(new BigDecimal(progressPercent * maxPercent / 100d).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
    }

    public void incSuccessful(int successful) {
        if (progress != null) {
            progress.getData().incSuccessful(successful);
        }
    }
}
