/*
 * Imports molecules from an input stream into a simple database as a monitored task.
 * importMolecules wraps the stream in a molecule provider, submits a callable to the task manager
 * and waits for its result. importData calls it with waiting enabled and pairs the resulting table
 * with this db config name. Whether a new table is created or an existing one is filled depends
 * only on getTargetTableName.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.ws2chapi.ChImportable;
import beldetia.jchem.ws2chapi.importer.DbAndTableInfo;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

import java.io.InputStream;

public abstract class ChImportableSimpleDb implements ChImportable, ImportAdapter {

    protected abstract SimpleDbHandler getDbHandler();

    protected abstract TaskManager getTaskManager();

    protected abstract String getDbConfigName();

    protected abstract String getTargetTableName();

    /**
     * contentLength and currentProgress pass through unchanged, while withBlobExtract is not used.
     */
    public ImportTableResult<DbAndTableInfo, UpdatingImportProgress> importData(InputStream in, Long contentLength,
                                                                                final ImportParameters importParameters,
                                                                                TaskProgress<? extends UpdatingImportProgress> currentProgress,
                                                                                boolean withBlobExtract) throws Exception {
        // Always asks importMolecules to wait for the input stream reading.
        final ImportResultResponse importTableResponse = importMolecules(importParameters, in, contentLength, currentProgress, true);
        final ImportTableResult<DbAndTableInfo, UpdatingImportProgress> result = new ImportTableResult<DbAndTableInfo, UpdatingImportProgress>();
        result.setTable(new DbAndTableInfo(getDbConfigName(), importTableResponse.getTable()));
        return result;
    }

    @Override
    public ImportResultResponse importMolecules(final ImportParameters importParameters, InputStream inputStream, Long contentLength,
                                                TaskProgress<? extends UpdatingImportProgress> currentProgress, boolean waitForInputStreamReading) throws Exception {
        // The provider is built here and handed to submit. The callable receives its provider as a
        // parameter, which shadows this local.
        final ImportMoleculeProvider molProvider = new MolImporterMoleculeProvider(inputStream, contentLength);

        // The import result is read from the TaskResult that get() returns for the submitted task,
        // so this method returns only after call has finished.
        return getTaskManager().submit(
                new MonitoredCallable<ImportMoleculeProvider, ImportResultResponse, UpdatingImportProgress>() {

                    @Override
                    public TaskResult<ImportResultResponse, UpdatingImportProgress> call(
                            ImportMoleculeProvider molProvider,
                            TaskProgress<? extends UpdatingImportProgress> progress) throws Exception {

                        // Progress is started before any data is read and finished at 100 only
                        // after the import returns.
                        progress.start();

                        ImportResultResponse result = null;

                        String tagetTableName = getTargetTableName();
                        // A null target name creates a new table. Otherwise the name is written
                        // into the caller's importParameters before filling the existing table.
                        if (tagetTableName == null) {
                            // The handler receives the negation of waitForInputStreamReading, so
                            // importData's true becomes false here.
                            result = getDbHandler().importDataToNewTable(molProvider, getDbConfigName(), importParameters, !waitForInputStreamReading);
                        } else {
                            importParameters.setTableName(tagetTableName);
                            result = getDbHandler().importDataToExistingTable(molProvider, getDbConfigName(), importParameters, !waitForInputStreamReading);
                        }

                        // The table and config name the handler reports are copied into the
                        // progress data, so watchers see the resulting table when the task
                        // finishes.
                        progress.getData().setDbConfigName(result.getDbConfigName());
                        progress.getData().setTable(result.getTable());
                        progress.getData().setProgress(100);
                        progress.finish(null);

                        return new TaskResult<ImportResultResponse, UpdatingImportProgress>(result, progress);
                    }
                }, molProvider, currentProgress, true).get().getReturnValue();
    }

    @Override
    public double getMaxUploadPercent() {
        return 100;
    }

    /**
     * Blob extraction is not offered, matching importData ignoring its withBlobExtract flag.
     */
    public boolean supportsBlobExtract() {
        return false;
    }
}
