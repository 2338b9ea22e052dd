package beldetia.jchem.experimental.importer;

/**
 * Callback contract the importer uses to report batch results and to poll for cancellation.
 */
public interface ImportMonitor {

	/**
	 * 
	 * name = the human readable name of the task. 
	 * totalWork = the total number of work units of the task. 
	 * Use -1 for the total work if the task cannot know how much work will be to do.
	 * 
	 * @param name
	 * @param totalWork
	 */
	public void beginTask(String name, int totalWork);	
	/**
	 * Report new successfully imported records
	 * @param successfulCount
	 */
	public void incSuccessful(int successfulCount);
	/**
	 * Report new errors
	 * @param failedCount
	 */
	public void incFailed(int failedCount);
	/**
	 * Report new duplicates
	 * @param duplicateCount
	 */
	public void incDuplicate(int duplicateCount);
	
	/**
	 * Report imported ids
	 * 
	 * @param importedId
	 */
	public void importedIds(int[] importedId);

	/*
	 * Attach an exception to a failed task
	 */
	public void addException(int index, Exception e);

	
	/**
	 * Tell the progresMonitor that the task has been cancelled.
	 */
	public void cancelTask();
	/**
	 * Tell that the task has finished.
	 */
	public void finishTask();

	/**
	 * Returns true if the task has been canceled.
	 */
	public boolean isCanceled();

}
