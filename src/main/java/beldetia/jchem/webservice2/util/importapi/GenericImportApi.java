package beldetia.jchem.webservice2.util.importapi;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.ImportTask;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

/**
 * Generic interface for import purposes which provides abstraction for handling of the specific import targets
 * (for example a table or an edit session).
 * <p>
 * This interface is to separate the reusable import logic from the usecase specific logic.
 */
public interface GenericImportApi<
        T_TargetRef,
        T_ProgressState extends UpdatingPercentProgress<T_TargetRef>,
        T_ImportParameters> {

    /**
     * The target object for which the data will be imported. This is a table or an edit session in
     * the two usecases (table import vs edit import) respectively.
     * @param importFormatInfo
     *      the format of the data to import as returned from the import source
     * @param importParameters
     *      the import parameters provided by the caller
     * @param createNew
     *      hint for the creation of a new table or use an existing one,
     *      it might be ignored - for example for a new edit session
     * @return
     *      reference to the target object (table or edit session)
     * @throws Exception
     *      if the target could not be created or found
     */
    T_TargetRef createOrGetTable(ImportFormatInformation importFormatInfo, T_ImportParameters importParameters, boolean createNew)
            throws Exception;

    /**
     * Does the import to the target representation (table or edit session) according to the import format
     * specification.
     * @param targetTable
     *      the target object reference to import the records to. (The object must already exist as {@link #createOrGetTable}
     *      already executed.)
     * @param importSource
     *      the source of the records to import
     * @param inputParseProgress
     *      the progress monitor of the import
     * @param importFormatInfo
     *      the specification of the format of the data to import
     * @param importParameters
     *      the import parameters provided by the caller
     * @return
     *      the generated property types for the imported data.
     * @throws Exception
     *      if any error occurred
     */
    PropertiesStatistics doImport(
            T_TargetRef targetTable,
            ImportSource importSource,
            TaskProgress<?extends T_ProgressState> inputParseProgress,
            ImportFormatInformation importFormatInfo,
            T_ImportParameters importParameters)
            throws Exception;

    /**
     * Creates an optional post process task which might be needed to execute after the data is imported.
     * Implementations might return <tt>null</tt> if there is no post process task to execute after the import.
     *
     * @param taskManager - the task manager to wrap the post process execution also in a task monitor
     * @param propertiesStatistics - the properties statistics produced by the import
     * @param createTableTask - the task to wait for
     * @param progress - the progress monitor of the import
     * @param importParameters - the import parameters provided by the caller
     * @return the post process task or <tt>null</tt>
     */
    ImportTask<Void, T_ProgressState> getPostProcessTask(TaskManager taskManager, PropertiesStatistics propertiesStatistics, BackgroundTask<?, T_ProgressState> createTableTask, TaskProgress<?extends T_ProgressState> progress, T_ImportParameters importParameters);

    /**
     * @return the expected ratio in percent which the post-process task takes of all the work done for import
     */
    double getPostProcessPercent();

}
