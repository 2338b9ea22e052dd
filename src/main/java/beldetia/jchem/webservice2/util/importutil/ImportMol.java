/*
 * Runs a molecule-file import as two monitored tasks on a TaskManager and hands the
 * target-specific work to a GenericImportApi. Each importDataAsync overload wraps a stream,
 * ByteSource or molecule provider in an ImportSupplier, with a DefaultTypeResolver built from the
 * property mappings. It then submits the table-create task and blocks until that task returns. The
 * table-create task analyses the source, creates or fetches the target and returns an
 * ImportTableResult. That result's next task, once submitted, runs doImport and asks for an
 * optional post-process task. Both tasks share one mutable ImportRequest and one progress object.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.webservice2.util.importapi.GenericImportApi;
import beldetia.jchem.webservice2.util.importutil.importformat.AnalyzedImportSource;
import beldetia.jchem.webservice2.util.importutil.importformat.ByteSourceImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.ImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.InputStreamImportSupplier;
import beldetia.jchem.webservice2.util.importutil.importformat.MoleculeProviderImportSupplier;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.ImportResult;
import beldetia.jchem.ws2chapi.importer.ImportTableResult;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.io.ByteSource;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the generic pieces of the mol (and similar formats) import mechanism for both table and edit usecases.
 * @param <T_TargetRef>
 *     the target reference for the import to execute to, it can be a table
 *     or an edit session for the usecases respectively.
 * @param <T_ProgressState> the objects to hold progress state in the process of tasks
 */
public class ImportMol<
        T_TargetRef,
        T_ProgressState extends UpdatingPercentProgress<T_TargetRef>,
        T_ImportParameters extends CommonImportParameters> {

    private static final Logger LOG = LoggerFactory.getLogger(ImportMol.class);

    /**
     * Runs both tasks and is also handed to getPostProcessTask.
     */
    private final TaskManager taskManager;
    /**
     * Supplies the target-specific steps: target creation, record import, post-processing and the
     * post-process share of the work.
     */
    private final GenericImportApi<T_TargetRef, T_ProgressState, T_ImportParameters> importApi;

    public ImportMol(TaskManager taskManager, GenericImportApi<T_TargetRef, T_ProgressState, T_ImportParameters> importApi) {
        this.taskManager = taskManager;
        this.importApi = importApi;
    }

    /**
     * Synchronous import of a properly formatted molecule file (MOL, SDF, or the like) into a new table or into an existing table.
     *
     * @param in
     * @param contentLength
     * @param importParameters
     * @param currentProgress
     * @param createNew
     * @return the target of the import
     * @throws Exception
     */
    public T_TargetRef importDataFully(InputStream in, Long contentLength, T_ImportParameters importParameters, TaskProgress<? extends T_ProgressState> currentProgress, boolean createNew) throws Exception {
        // create the table or get Table by createNew flag
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(in, contentLength, importParameters, currentProgress, createNew);
        // wait for importing the records
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        // wait for the post process task
        importResult.waitForNextTask(null);
        // return the table just created or identified.
        return importTableResult.getTable();
    }

    /**
     * Same three-step chain as the InputStream variant, but reading from a ByteSource.
     */
    public T_TargetRef importDataFully(ByteSource in, Long contentLength, T_ImportParameters importParameters, TaskProgress<? extends T_ProgressState> currentProgress, boolean createNew) throws Exception {
        // create the table or get Table by createNew flag
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(in, contentLength, importParameters, currentProgress, createNew);
        // wait for importing the records
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        // wait for the post process task
        importResult.waitForNextTask(null);
        // return the table just created or identified.
        return importTableResult.getTable();
    }

    /**
     * Same chain for molecules taken from a provider, which needs no content length.
     */
    public T_TargetRef importDataFully(ImportMoleculeProvider provider, T_ImportParameters importParameters, TaskProgress<? extends T_ProgressState> currentProgress, boolean createNew) throws Exception {
        // create the table or get Table by createNew flag
        ImportTableResult<T_TargetRef, T_ProgressState> importTableResult = importDataAsync(provider, importParameters, currentProgress, createNew);
        // wait for importing the records
        ImportResult<T_ProgressState> importResult = importTableResult.waitForNextTask(null);
        // wait for the post process task
        importResult.waitForNextTask(null);
        // return the table just created or identified.
        return importTableResult.getTable();
    }

    /**
     *
     * @param in
     * @param contentLength
     * @param importParameters
     * @param progress
     * @param createNew
     * @return after initiating the import task the {@link ImportTableResult}, which can be used to wait for the results
     */
    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(InputStream in,
                                                                           Long contentLength,
                                                                           T_ImportParameters importParameters,
                                                                           TaskProgress<? extends T_ProgressState> progress,
                                                                           boolean createNew) throws Exception {
        // A new resolver is built for each import, so display-type overrides come only from this
        // request's property mappings.
        PropertiesStatistics.TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());

        // The look-ahead buffer size is passed only for streams; the ByteSource and provider
        // suppliers take none.
        ImportSupplier importSupplier = new InputStreamImportSupplier(
                in, contentLength, importParameters.getLookAheadBufferSize(), importParameters.getProvidedInputFormat(), typeResolver);

        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }

    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(ByteSource in,
                                                                   Long contentLength,
                                                                   T_ImportParameters importParameters,
                                                                   TaskProgress<? extends T_ProgressState> progress,
                                                                   boolean createNew) throws Exception {
        PropertiesStatistics.TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());

        ImportSupplier importSupplier = new ByteSourceImportSupplier(
                in, contentLength, importParameters.getProvidedInputFormat(), typeResolver);

        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }

    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(ImportMoleculeProvider provider,
                                                                           T_ImportParameters importParameters,
                                                                           TaskProgress<? extends T_ProgressState> progress,
                                                                           boolean createNew) throws Exception {
        PropertiesStatistics.TypeResolver typeResolver = new DefaultTypeResolver(importParameters.getPropertyMappings());

        ImportSupplier importSupplier = new MoleculeProviderImportSupplier(provider, typeResolver);

        return importDataAsync(importSupplier, importParameters, progress, createNew);
    }

    public ImportTableResult<T_TargetRef, T_ProgressState> importDataAsync(ImportSupplier importSupplier,
                                                                         T_ImportParameters importParameters,
                                                                         TaskProgress<? extends T_ProgressState> progress,
                                                                         boolean createNew) throws Exception {

        // Holds the state both tasks share. The analysed source, the table and waitFor stay unset
        // here and are filled in later by the tasks.
        ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters> input = new ImportRequest<>();
        input.setImportsupplier(importSupplier);
        input.setParameters(importParameters);
        input.setCreateNew(createNew);
        // Blocks until the table-create task returns, so the target exists when this method
        // returns. The record import is only queued through the result's next task. The same
        // monitor id is used again when that import task is submitted.
        return taskManager.submit(getTableCreateTask(), input, progress, importParameters.getMonitorId()).waitForResult();
    }

    /**
     * Builds the first task. It analyses the source, creates or fetches the target, records the
     * target in the progress state and returns a result whose next task starts the record import.
     */
    private MonitoredCallable<
            ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>,
            ImportTableResult<T_TargetRef, T_ProgressState>,
            T_ProgressState> getTableCreateTask() {

        return new MonitoredCallable<
                ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>,
                ImportTableResult<T_TargetRef, T_ProgressState>,
                T_ProgressState
                >() {

            @Override
            public TaskResult<ImportTableResult<T_TargetRef, T_ProgressState>, T_ProgressState> call(
                    final ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters> input,
                    final TaskProgress<? extends T_ProgressState> progress) throws Exception {
                ImportTableResult<T_TargetRef, T_ProgressState> result = new ImportTableResult<>();

                ImportSupplier importSupplier = input.getImportsupplier();
                // Analysis progress is written into the shared progress state, and the callback
                // reports the task's cancellation state to the supplier. The post-process percent
                // is the share of all import work that the API expects post-processing to take.
                AnalyzedImportSource analyzedImport = importSupplier.getImportSource(new ImportCallback() {
                    @Override
                    public void setProgress(double percent) {
                        progress.getData().setProgress(percent);
                    }

                    @Override
                    public boolean isCancelled() {
                        return progress.isCancelled();
                    }

                    // Successful-record counts are not tracked during analysis.
                    @Override
                    public void incSuccessful(int amount) {

                    }
                }, importApi.getPostProcessPercent());
                // Stored in the request so the import task can later read the source and its
                // format info.
                input.setAnalyzedImport(analyzedImport);

                // create table; without one the import task never runs, so the source is closed here
                try {
                    result.setTable(importApi.createOrGetTable(analyzedImport.getFormatInfo(), input.getParameters(), input.isCreateNew()));
                } catch (Exception e) {
                    try {
                        analyzedImport.getSource().close();
                    } catch (Exception ee) {
                    }
                    throw e;
                }
                // The target is copied into the request because the import task reads it from
                // there, not from the result.
                input.setTable(result.getTable());

                // set table for the target progress state.
                progress.getData().updateTarget(result.getTable());

                // prepare the parallel queued task
                result.setNextTask(
                        new ImportTask<ImportResult<T_ProgressState>, T_ProgressState>() {
                            // Submits the record import, run with the same progress object.
                            // waitFor is the task passed in by the caller; it is later handed to
                            // getPostProcessTask and to progress.finish.
                            @Override
                            public BackgroundTask<ImportResult<T_ProgressState>, T_ProgressState> submitParallel(
                                    BackgroundTask<?, T_ProgressState> waitFor) {
                                // Must be set before submitting, because the import task reads
                                // waitFor from the shared request.
                                input.setWaitFor(waitFor);
                                return taskManager.submit(getImportTask(), input, progress, input.getParameters().getMonitorId());
                            }
                        }
                );

                // The same progress object is returned with the result, so the later tasks keep
                // reporting into it.
                return new TaskResult(result, (TaskProgress) progress);
            }

        };
    }

    /**
     * Builds the second task. It imports the records into the target, checks the display types and
     * prepares the optional post-process step.
     */
    private MonitoredCallable<
            ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>,
            ImportResult<T_ProgressState>,
            T_ProgressState>
            getImportTask() {
        return new MonitoredCallable<
                ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters>,
                ImportResult<T_ProgressState>,
                T_ProgressState>() {

            @Override
            public TaskResult<ImportResult<T_ProgressState>, T_ProgressState> call(
                    final ImportRequest<T_TargetRef, T_ProgressState, T_ImportParameters> input,
                    final TaskProgress<? extends T_ProgressState> inputParseProgress) throws Exception {
                LOG.info("importData to {}", input.getTable());
                ImportSource importSource = input.getAnalyzedImport().getSource();
                try {
                    // Uses the source analysed by the first task together with the target that
                    // task created or fetched.
                    PropertiesStatistics fullPropertiesStatistics = importApi.doImport(input.getTable(), importSource, inputParseProgress, input.getAnalyzedImport().getFormatInfo(), input.getParameters());
                    // Display types are checked only when the import returns statistics. A null
                    // result skips the check and is passed on to getPostProcessTask unchanged.
                    if (fullPropertiesStatistics != null) {
                        fullPropertiesStatistics.validateDisplayTypes();
                    }
                    ImportResult<T_ProgressState> result = new ImportResult<>();
                    result.setNextTask(
                            importApi.getPostProcessTask(taskManager, fullPropertiesStatistics, input.getWaitFor(), inputParseProgress, input.getParameters())
                    );
                    // When a post-process task exists, the progress is left open; without one, it
                    // is finished here, passing waitFor.
                    if (result.getNextTask() == null) {
                        // no post process task, so the import is finished here
                        inputParseProgress.finish(input.getWaitFor());
                    }
                    return new TaskResult(result, (TaskProgress) inputParseProgress);
                } catch (Exception e) {
                    // On any failure, including one from the display-type check, the source is
                    // closed. Errors from closing are dropped, so the original exception is the
                    // one rethrown.
                    try {
                        importSource.close();
                    } catch (Exception ee) {
                    }
                    throw e;
                }
            }

        };
    }

}
