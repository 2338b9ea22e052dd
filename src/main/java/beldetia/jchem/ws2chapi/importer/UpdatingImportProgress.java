/*
 * Abstract progress for a table import. Subclasses supply the counters, imported-id recording,
 * error collection and the cancel and finish handling, while this class holds the target database
 * name and table. Each setter refreshes the last-update time through updateProgress, so pollers
 * can notice the change. These fields are separate from the inherited target, which only
 * updateTarget changes.
 */
package beldetia.jchem.ws2chapi.importer;

import beldetia.jchem.ws2common.dto.TableInfo;

/**
 * Progress state of a table import: the counts of the importer and the target database and table.
 */
public abstract class UpdatingImportProgress extends UpdatingPercentProgress<DbAndTableInfo> {

    /**
     * Volatile, so a value set on the import thread is visible to a polling thread without
     * locking.
     */
    private volatile String dbConfigName;
    private volatile TableInfo table;

    public abstract void beginTask(String name, int totalWork);

    public abstract void incSuccessful(int successfulCount);

    public abstract void incFailed(int failedCount);

    public abstract void incDuplicate(int duplicateCount);

    public abstract void importedIds(int[] importedIds);

    public abstract void addException(int index, Exception e);

    public abstract void cancelTask();

    public abstract void finishTask();

    public abstract boolean isCanceled();

    public String getDbConfigName() {
        return dbConfigName;
    }

    public void setDbConfigName(String dbConfigName) {
        this.dbConfigName = dbConfigName;
        // The timestamp is written after the value, so a poller that reads the new time and then
        // this field sees the new name.
        updateProgress();
    }

    public TableInfo getTable() {
        return table;
    }

    public void setTable(TableInfo table) {
        this.table = table;
        // Same ordering as for the database name: value first, then timestamp.
        updateProgress();
    }
}
