package beldetia.jchem.importer.util;

public interface ImportCallback {
    /**
     * "Informs" the importer whether its work needs to be cancelled. If so, the importer should stop writing the exports
     */
    boolean isCancelled();

    /**
     * "Informs" the importer about the progress
     */
    void setProgress(double progressPercent);

    /**
     * Adds the given count to the number of molecules written successfully so far.
     */
    void incSuccessful(int successful);
}
