/*
 * Keeps import progress in memory for a caller that polls it: beginTask moves the state from
 * CREATED to STARTED and sets the task name and total, the inc methods add to running counters,
 * importedIds appends ids in the order reported, and finishTask or cancelTask set the final state.
 * getWork is the sum of all processed records, whatever their outcome.
 */
package beldetia.jchem.experimental.importer;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportProgressMonitor implements ImportMonitor {
	public enum ProgressState { CREATED, STARTED, FINISHED, CANCELED };
	/**
	 * Passed as total when the number of records is not known in advance.
	 */
	static final int UNKNOWN = -1;

	private ProgressState state = ProgressState.CREATED;
	/**
	 * Keyed by record index; a second exception for the same index replaces the first.
	 */
	private Map<Integer, Exception> exceptions = new HashMap<Integer, Exception>();
	private int total = UNKNOWN;
	private int successful = 0;
	private int failed = 0;
	private int duplicate = 0;
	private String taskName = null;
	private List<Integer> importIds = new ArrayList<Integer>();

	public ImportProgressMonitor() {
	}

	@Override
	public void beginTask(String name, int totalWork) {
		this.taskName = name;
		this.total = totalWork;
		this.state = ProgressState.STARTED;
	}

	@Override
	public void finishTask() {
		// Overwrites CANCELED too, after which isCanceled returns false.
		this.state = ProgressState.FINISHED;
	}

	@Override
	public boolean isCanceled() {
		if (this.state == ProgressState.CANCELED) {
			return true;
		}
		return false;
	}

	@Override
	public void cancelTask() {
		this.state = ProgressState.CANCELED;
	}

	public void setTaskName(String name) {
		this.taskName = name;
	}
	
	public void updateTotalWork(int work) {
		this.total = work;
	}
	
	@Override
	public void incSuccessful(int successfulCount) {
		this.successful += successfulCount;
	}

	@Override
	public void incFailed(int failedCount) {
		this.failed += failedCount;
	}

	@Override
	public void incDuplicate(int duplicateCount) {
		this.duplicate += duplicateCount;
	}
	
	@Override
	public void importedIds(int[] ids) {
		this.importIds.addAll(Ints.asList(ids));
	}
	
	public int getTotal() {
		return this.total;
	}
		
	public String getTaskName() {
		return this.taskName;
	}
	
	public int getWork() {
		// For example 7 successful, 2 failed and 1 duplicate give 10.
		return this.duplicate + this.failed + this.successful;
	}

	public int getFailed() {
		return this.failed;
	}

	public int getSuccessful() {
		return this.successful;
	}

	public int getDuplicate() {
		return this.duplicate;
	}
	public int[] getImported() {
		return Ints.toArray(this.importIds);
	}

	public ProgressState getState() {
		return this.state;
	}

	@Override
	public void addException(int index, Exception exception) {
		this.exceptions.put(index, exception);		
	}

	

}
