/*
 * Default ImportMonitor that discards every report; isCanceled always returns false, so the
 * importer never begins its cancellation countdown.
 */
package beldetia.jchem.experimental.importer;

class NullImportMonitor implements ImportMonitor {

	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void incSuccessful(int successfulCount) {
	}

	@Override
	public void incFailed(int failedCount) {
	}

	@Override
	public void addException(int index, Exception e) {
	}

	@Override
	public void incDuplicate(int duplicateCount) {
	}

	@Override
	public void importedIds(int[] importedId) {
	}

	@Override
	public void cancelTask() {
	}

	@Override
	public void finishTask() {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

}
