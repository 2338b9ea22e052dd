package beldetia.jchem.experimental.importer;

/**
 * Plain option holder; the setters do not repeat the constructor's check on storeImportedId.
 */
public class ImportOptions {
    private boolean haltOnError = true;

    private boolean setChiralFlag = false;

    /*
     * allow import of records with empty structures (e.g. the name of a single
     * molecule)
     */
    private boolean emptyStructuresAllowed = true;

    private boolean storeImportedId = false;

    private String importedIdName = null;

    /**
     * Stored but never read by any shown code.
     */
    @SuppressWarnings("unused")
    private int numberOfRecordsToSkip = 0;

    /**
     * Batch size for commits; Importer requires 1 when the connection is in autocommit mode. It is
     * also the ImportBatchStatus buffer size, so it must be at least 1.
     */
    private int commitInterval = 1;

    /**
     * Constructs import options, use the setters to parameterize
     */
    public ImportOptions() {

    }

    /**
     * Constructs import option
     * 
     * @param haltOnError
     *            Halt the import on error
     * @param setChiralFlag
     *            Set chiral flag
     * @param emptyStructureAllowed
     *            Allow empty structure
     * @param storeImportedId
     *            If true, then id of the imported records is stored in the database
     * @param importedIdName
     *            Name under which the id of the imported records is stored
     * @param commitInterval
     *            commit interval
     */
    public ImportOptions(boolean haltOnError, boolean setChiralFlag, boolean emptyStructureAllowed,
            boolean storeImportedId, String importedIdName, int commitInterval) {
        // The id name is required only when ids are stored; otherwise importedIdName stays null
        // and storeImportedId false.
        if (storeImportedId) {
            if (importedIdName == null || "".equals(importedIdName)) {
                throw new IllegalArgumentException("If storeImportedId is set, import name must be specified");
            }
            this.storeImportedId = true;
            this.importedIdName = importedIdName;
        }
        this.emptyStructuresAllowed = emptyStructureAllowed;
        this.setChiralFlag = setChiralFlag;
        this.haltOnError = haltOnError;
        this.commitInterval = commitInterval;
    }

    /**
     * Returns true, if the import should stop in case of an error
     * 
     * @return
     */
    public boolean isHaltOnError() {
        return haltOnError;
    }

    /**
     * If true, the chiral flag has to be set on the imported molecules
     * @return
     */
    public boolean isSetChiralFlag() {
        return setChiralFlag;
    }

    /**
     * If true, empty structures are allowed
     * 
     * @return
     */
    public boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    /**
     * If true, if the import the id of the imported record is stored in the database
     * 
     * @return
     */
    public boolean isStoreImportedId() {
        return storeImportedId;
    }

    /**
     * Returns the name under which the id of the record will be stored if importedIdName option is set.
     * 
     * @return
     */
    public String getImportedIdName() {
        return importedIdName;
    }

    /**
     * Returns the commit interval.
     * @return the commitInterval
     */
    public int getCommitInterval() {
        return this.commitInterval;
    }

    /**
     * Sets the 'Halt-on-error' flag
     * 
     * @param haltOnError
     */
    public void setHaltOnError(boolean haltOnError) {
        this.haltOnError = haltOnError;
    }

    /**
     * Sets the 'Setchiral' flag
     * 
     * @param setChiralFlag
     */
    public void setSetChiralFlag(boolean setChiralFlag) {
        this.setChiralFlag = setChiralFlag;
    }

    /**
     * Sets the empty structure allow flag
     * 
     * @param emptyStructuresAllowed
     */
    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        this.emptyStructuresAllowed = emptyStructuresAllowed;
    }

    /**
     * Sets the commit interval
     * 
     * @param commitInterval
     */
    public void setCommitInterval(int commitInterval) {
        this.commitInterval = commitInterval;
    }


}
