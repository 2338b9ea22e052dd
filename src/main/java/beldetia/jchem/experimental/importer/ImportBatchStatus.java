/*
 * Records the outcome of each record in the current commit batch in fixed arrays of size
 * commitInterval, with index counting the slots used. A slot holding a non-negative id counts as
 * successful, one holding a negative id as a duplicate, and one from addFailed or with an attached
 * exception as failed. For example, with interval 3, addId(10), addId(-1), addFailed() gives 1
 * successful, 1 duplicate, 1 failed, and getImportedIds returns [10]. clear must be called once
 * isFull is true, because addId refuses to go past the last slot.
 */
package beldetia.jchem.experimental.importer;

import java.util.Arrays;

/**
 * 
 * Keeps the state of the records of the current commit batch
 * 
 *
 */
public class ImportBatchStatus {

	private int index= 0;
	private int commitInterval= 1;
	private int[] ids;
	private boolean[] inserted;
	private Exception[] exceptions;

	public ImportBatchStatus() {
		this(1);
	}
	public ImportBatchStatus(int commitInterval) {
		this.commitInterval= commitInterval;
		this.ids= new int[commitInterval];
		this.inserted= new boolean[commitInterval];
		Arrays.fill(this.inserted, false);
		this.exceptions= new Exception[commitInterval];
		Arrays.fill(this.exceptions, null);
	}
	
	public void clear() {
		this.index= 0;
		// ids is not reset: inserted=false alone makes a stale id count as neither successful nor
		// duplicate.
		Arrays.fill(this.inserted, false);
		Arrays.fill(this.exceptions, null);
	}
	
	public void addId(int id) {
		if (index >= this.commitInterval) {
			throw new IllegalStateException("You must clear status buffer before add more elements than commitInterval !!!"); 
		}
		this.ids[index]= id;
		this.inserted[index]= true;
		index++;
	}
	public void addFailed() {
		index++;
	}
	public int getSuccessfulCount() {
		int successful= 0;
		for (int i=0; i<index; i++) {
			if (isSuccessful(i)) {
				successful++;
			}
		}
		return successful;
	}
	private boolean isSuccessful(int i) {
		return inserted[i] && ids[i] >= 0 && exceptions[i] == null;
	}
	
	public int getDuplicateCount() {
		int duplicate= 0;
		for (int i=0; i<index; i++) {
			if (isDuplicate(i)) {
				duplicate++;
			}
		}
		return duplicate;
	}
	private boolean isDuplicate(int i) {
		return inserted[i] && ids[i] < 0 && exceptions[i] == null;		
	}

	public int getFailedCount() {
		int failed= 0;
		for (int i=0; i<index; i++) {
			if (!isSuccessful(i) && !isDuplicate(i)) {
				failed++;
			}
		}
		return failed;
	}
	public int[] getImportedIds() {
		int[] successfulIds= new int[this.getSuccessfulCount()];
		int targetIndex= 0;
		for (int i=0; i<index; i++) {
			if (isSuccessful(i)) {
				successfulIds[targetIndex]= ids[i];
				targetIndex++;
			}
		}
		return successfulIds;
	}
	
	/**
	 * ImportBatchStatus is full in case that index has been incremented to commitInterval
	 * @return
	 */
	public boolean isFull() {
		return index == commitInterval;
	}
	
	public void attachException(Exception e) {
		if (index==0) {
			throw new IllegalStateException("addId or addFailed was never called!!!");
		}
		// Always the most recently added slot, so the record is counted as failed even if addId
		// stored an id.
		this.exceptions[index-1]= e;
	}
	
	public boolean isEmpty() {
		return index == 0;
	}
	
	public Exception[] getExceptions() {
		// The whole array of length commitInterval is returned, with null in slots that had no
		// exception or are unused.
		return this.exceptions;
	}
	public int getIndex() {
		return index;
	}


}
