/*
 * Starts imports in which a provider writes molecules through a molecule output stream into a pipe
 * on a task manager thread. The caller gets the pipe's reading end together with the background
 * task. Wrappers turn ImportData items into a provider. The getImportResponse and importFully
 * methods then chain the table result's later tasks: reading the stream and post-processing. They
 * fill an ImportResultResponse with the database config, the table and, when a post-process task
 * was started, its task and monitor ids.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.util.moleculeproviders.MolListProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MolExporterOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportUtil {
    private static final Logger log = LoggerFactory.getLogger(ImportUtil.class);

    public interface ImportStreamProgressCallback {
        void reportProgress(double progressPercent);
    }

    /**
     * Pairs the pipe end that yields the exported data with the background task writing into it;
     * the caller must read the stream while the task runs.
     */
    public static class ImportStream {
        private BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask;
        private InputStream inputStream;

        public InputStream getInputStream() {
            return inputStream;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public BackgroundTask<PropertiesStatistics, UpdatingImportProgress> getImportTask() {
            return importTask;
        }

        public void setImportTask(BackgroundTask<PropertiesStatistics, UpdatingImportProgress> importTask) {
            this.importTask = importTask;
        }
    }

    public interface ImportTask {
        ImportStream submit() throws Exception;
    }

    /**
     * Exports through the default MolExporterOutputStreamProvider.
     */
    public static ImportTask getImportTask(final TaskManager taskManager, final ImportMoleculeProvider moleculeProvider, final TaskProgress<? extends UpdatingImportProgress> progress, final double maxPercent) throws Exception {
        return getImportTask(taskManager, moleculeProvider, new MolExporterOutputStreamProvider(), progress, maxPercent);
    }

    private static ImportTask getImportTask(final TaskManager taskManager, final ImportMoleculeProvider moleculeProvider, final MoleculeOutputStreamProvider moleculeOutputStreamProvider, final TaskProgress<? extends UpdatingImportProgress> progress, final double maxPercent) throws Exception {
        return new ImportTask() {
            // These fields are set when the ImportTask is created, not on submit, so
            // getColumnHeaders runs and the pipe is connected before any task starts.
            private PipedInputStream in = new PipedInputStream();
            private MoleculeOutputStream out = moleculeOutputStreamProvider.getOutputStream("tableName", moleculeProvider.getColumnHeaders(), new PipedOutputStream(in));

            @Override
            public ImportStream submit() throws Exception {
                // When no progress is given, a fresh one backed by ImportMonitorWrapper is
                // created, so the callback always has progress data to update.
                final TaskProgress<? extends UpdatingImportProgress> actualProgress = progress != null ? progress : taskManager.createNewProgress(ImportMonitorWrapper.class);

                ImportUtil.ImportStream result = new ImportUtil.ImportStream();
                result.setInputStream(in);

                BackgroundTask<PropertiesStatistics, UpdatingImportProgress> task =
                        taskManager.submit(new MonitoredCallable<String, PropertiesStatistics, UpdatingImportProgress>() {
                            @Override
                            public TaskResult<PropertiesStatistics, UpdatingImportProgress> call(String input, TaskProgress<? extends UpdatingImportProgress> progress) throws Exception {
                                try {
                                    // A piped stream blocks once its buffer is full, so this write
                                    // only goes on while someone reads the ImportStream's input
                                    // stream.
                                    PropertiesStatistics propStats = moleculeProvider.writeMolecules(out, new ImportProgressCallback(actualProgress, maxPercent));
                                    // The result carries the progress handed to call by the task
                                    // manager, which may differ from actualProgress.
                                    return new TaskResult(propStats, (TaskProgress) progress);
                                } finally {
                                    // Closing in finally lets the reader reach end of stream even
                                    // when writeMolecules throws.
                                    out.close();
                                }
                            }
                        }, null, actualProgress);
                result.setImportTask(task);
                return result;
            }
        };
    }

    public static ImportTask getImportTask(TaskManager taskManager, final ImportData data, final TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) throws Exception {
        return getImportTask(taskManager, data, new MolExporterOutputStreamProvider(), progress, maxPercent);
    }

    public static ImportTask getImportTask(TaskManager taskManager, final ImportData data, final MoleculeOutputStreamProvider moleculeOutputStreamProvider, final TaskProgress<? extends UpdatingImportProgress> progress, double maxPercent) throws Exception {
        // Lists.transform gives a lazy view, so each item becomes a ChMolecule only as the
        // provider reaches it, and conversion runs again on every pass.
        ImportMoleculeProvider provider = new MolListProvider(Lists.transform(data.getData(), new Function<ImportData.ImportItem, ChMolecule>() {
            @Override
            public ChMolecule apply(final ImportData.ImportItem input) {
                ChMolecule molecule = new ChMolecule(input.getStructure(), input.getInputFormat());
                molecule.setAdditionalData(input.getAdditionalData());
                return molecule;
            }
        }));

        return getImportTask(taskManager, provider, moleculeOutputStreamProvider, progress, maxPercent);
    }

    /**
     * Fills the table fields and, if the import result has a next task, starts it in parallel
     * without waiting. It reports the task id and reuses the given monitorId, or creates a
     * pollable monitor for that task when monitorId is null.
     */
    public static ImportResultResponse getImportResponse(final TaskManager taskManager, ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult, final ImportResult<UpdatingImportProgress> importResult, String monitorId) throws InterruptedException, ExecutionException {
        ImportResultResponse response = new ImportResultResponse();
        response.setDbConfigName(importTableResult.getTable().getDbConfigName());
        response.setTable(importTableResult.getTable().getTableInfo());

        if (importResult != null && importResult.getNextTask() != null) {
            BackgroundTask<Void, UpdatingImportProgress> postProcessTask = importResult.getNextTask().submitParallel(null);
            response.setPostProcessTaskId(postProcessTask.getTaskId());

            String postProcessMonitorId = monitorId;
            if (postProcessMonitorId == null) {
                postProcessMonitorId = taskManager.createPollableMonitorForTask(postProcessTask.getTaskId()).getMonitorId();
            }
            response.setPostProcessMonitorId(postProcessMonitorId);
        }
        return response;
    }
    /**
     * When waiting, this blocks until the stream is read, and the returned result lets
     * getImportResponse start post-processing. When not waiting, importResult stays null, so the
     * response carries no post-process ids, and the chain goes on in the background.
     */
    public static ImportResultResponse getImportResponse(final TaskManager taskManager, ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult, boolean waitForInputStreamReading, String monitorId) throws InterruptedException, ExecutionException {
        ImportResult<UpdatingImportProgress> importResult = null;
        if (waitForInputStreamReading) { // wait for the InputStream to be read completely
            importResult = importTableResult.waitForNextTask(null);
        } else if (importTableResult.getNextTask() != null) { // start the task, but donʼt wait for it to finish
            final BackgroundTask<ImportResult<UpdatingImportProgress>, UpdatingImportProgress> inputStreamReaderTask = importTableResult.getNextTask().submitParallel(null);
            // This job waits for the reader task off the caller's thread, then starts
            // post-processing without waiting for it.
            taskManager.getExecutor1().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImportResult<UpdatingImportProgress> importResult = inputStreamReaderTask.waitForResult();
                        if (importResult.getNextTask() != null) {
                            importResult.getNextTask().submitParallel(null); // dont wait for the result
                        }
                    } catch (Exception e) {
                        // Nobody reads this executor job's result, so the failure is logged.
                        log.error("import failed: " + e.getMessage(), e);
                    }
                }
            });
        }

        return getImportResponse(taskManager, importTableResult, importResult, monitorId);
    }

    /**
     * Blocks through both reading and post-processing, then passes null so the response holds only
     * the database and table fields.
     */
    public static ImportResultResponse importFully(TaskManager taskManager, ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importTableResult, String monitorId) throws InterruptedException, ExecutionException {
        ImportResult<UpdatingImportProgress> importResult = importTableResult.waitForNextTask(null);
        if (importResult.getNextTask() != null) {
            importResult.getNextTask().submitParallel(null).waitForResult();
        }
        return getImportResponse(taskManager, importTableResult, null, monitorId);
    }
}
