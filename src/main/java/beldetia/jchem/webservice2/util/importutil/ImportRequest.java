/*
 * Mutable holder for one import, shared by ImportMol's table-create task and its record-import
 * task. The caller sets the supplier, the parameters and the createNew flag. The first task adds
 * the analysed source and the target, and waitFor is set just before the second task is submitted.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.webservice2.util.importutil.importformat.AnalyzedImportSource;
import beldetia.jchem.webservice2.util.importutil.importformat.ImportSupplier;
import beldetia.jchem.ws2chapi.importer.CommonImportParameters;
import beldetia.jchem.ws2chapi.importer.UpdatingPercentProgress;

class ImportRequest<T_TargetRef, T_ProgressState extends UpdatingPercentProgress<T_TargetRef>, T_ImportParameters extends CommonImportParameters> {
    /**
     * Source of the input; read only by the table-create task to analyse the data.
     */
    private ImportSupplier importsupplier;
    /**
     * Set by the table-create task; the import task reads its source and format info.
     */
    private AnalyzedImportSource analyzedImport;
    /**
     * Passed to createOrGetTable as the hint to create a new target.
     */
    private boolean createNew;
    private T_ImportParameters parameters;
    /**
     * Null until the table-create task has created or fetched the target.
     */
    private T_TargetRef table;
    /**
     * The task given to submitParallel; null until the record import is submitted.
     */
    private BackgroundTask<?, T_ProgressState> waitFor;

    public T_TargetRef getTable() {
        return table;
    }

    public void setTable(T_TargetRef table) {
        this.table = table;
    }

    public BackgroundTask<?, T_ProgressState> getWaitFor() {
        return waitFor;
    }

    public void setWaitFor(BackgroundTask<?, T_ProgressState> waitFor) {
        this.waitFor = waitFor;
    }

    public T_ImportParameters getParameters() {
        return parameters;
    }

    public void setParameters(T_ImportParameters parameters) {
        this.parameters = parameters;
    }

    public boolean isCreateNew() {
        return createNew;
    }

    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    public ImportSupplier getImportsupplier() {
        return importsupplier;
    }

    public void setImportsupplier(ImportSupplier importsupplier) {
        this.importsupplier = importsupplier;
    }

    public AnalyzedImportSource getAnalyzedImport() {
        return analyzedImport;
    }

    public void setAnalyzedImport(AnalyzedImportSource analyzedImport) {
        this.analyzedImport = analyzedImport;
    }
}
