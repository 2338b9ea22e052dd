/*
 * Imports the rows of an ImportSource into a table: a RowDataCalculator yields calculated row
 * data, one UpdateHandler borrowed from the pool inserts each row, and an ImportBatchStatus
 * collects outcomes until commitInterval records are done. Each full batch and the final partial
 * one is committed when no record in it failed, or rolled back otherwise, then reported to the
 * ImportMonitor and cleared. Set the monitor before run; until then a NullImportMonitor discards
 * every report.
 */
package beldetia.jchem.experimental.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.experimental.importer.rowdata.CalculatedRowData;
import beldetia.jchem.experimental.importer.rowdata.RowDataCalculator;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Importer {
	private static final Logger logger = LoggerFactory.getLogger(Importer.class);
	
	private final ConnectionHandler connHandler;
	private final ImportOptions options;
	
	private final ImportPropertyHelper propertyHelper;
	private final UpdateHandlerPool updateHandlerPool;
	private final RowDataCalculator rowDataProcesor;
	
	private ImportMonitor monitor = new NullImportMonitor();

	public Importer(ImportSource importSource, ConnectionHandler connHandler, String tableName, 
			ImportOptions opts, ExecutorService executor, ImportPropertyHelper propertyHelper) 
	throws SQLException
	{

		Preconditions.checkArgument(importSource != null, "Import Source must be non null");
		Preconditions.checkArgument(connHandler != null, "ConnectionHandler must be non null");
		Preconditions.checkArgument(opts != null, "ImportOptions must be non null");
		Preconditions.checkArgument(tableName != null && !"".equals(tableName), "Name of the table cannot null or empty string");
		// With autocommit each insert is committed at once, so a batch of more than one record
		// could not be rolled back together.
		Preconditions.checkArgument(!connHandler.getConnection().getAutoCommit() || opts.getCommitInterval() == 1, "In case of autocommit commit interval must be 1");
		if (propertyHelper == null) {
			this.propertyHelper = new NullImportPropertyHelper();
		} else {
			this.propertyHelper = propertyHelper;
		}
		this.connHandler = connHandler;
		this.options = opts;
		this.updateHandlerPool = new UpdateHandlerPool(connHandler, tableName, this.propertyHelper, this.options);
		this.rowDataProcesor = new RowDataCalculator(importSource, updateHandlerPool, executor);
	}

	public void run() throws Exception {
		Iterator<CalculatedRowData> rowDataIterator= this.rowDataProcesor.getRowDataIterator(true);
		this.monitor.beginTask("Molecule import", ImportProgressMonitor.UNKNOWN);
		boolean autoCommit= connHandler.getConnection().getAutoCommit();
		ImportBatchStatus status= new ImportBatchStatus(options.getCommitInterval());
		UpdateHandler insertHandler= updateHandlerPool.borrowObject();
		try {
			int importIndex = 0;
			// Counts down only while the monitor reports cancellation, so importing stops after
			// five more inserted records rather than at once.
			int cancelThreshold = 5;
			while (rowDataIterator.hasNext()) {
				try {
					CalculatedRowData calculatedRowData= rowDataIterator.next();
					insertHandler.setRowData(calculatedRowData.getRowData());
					this.propertyHelper.preExecution(insertHandler, calculatedRowData.getRec());
					int id;
					id = insertHandler.execute(true);
					this.propertyHelper.postExecution(insertHandler, calculatedRowData.getRec(), id);
					// Checked after postExecution; the InterruptedException passes through the
					// catch below untouched, so it is not counted as a failed record.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("Import process has been interrupted!");
					}
					status.addId(id);
					// after cancellation a few more records are inserted before stopping
					if (monitor.isCanceled()){
						cancelThreshold--;
					}
					if (cancelThreshold <= 0) {
						break;
					}
				} catch (InterruptedException interrupted) {
					throw interrupted;
				} catch (Exception e){
					// After cancellation a failing record is neither recorded nor reported, and
					// the batch checks and importIndex++ below are skipped.
					if (monitor.isCanceled()){
						continue;
					}
					status.addFailed();
					logger.error("Exception is occured during the insertion of a record", e);
					// Attaches to the slot addFailed just took, marking it failed.
					status.attachException(e);
					// A failure ends the batch early: without autocommit, the records already in
					// it are rolled back with it.
					finishTransaction(insertHandler, status, autoCommit);
					reportProgressAndClear(importIndex, status, autoCommit);
					if (this.options.isHaltOnError()) {
						// SQLException and IOException are rethrown as they are; any other
						// exception is wrapped, keeping its message and cause.
						if (e instanceof SQLException) {
							throw (SQLException)e;
						}
						if (e instanceof IOException) {
							throw (IOException)e;							
						}
						throw new IllegalStateException(e.getMessage(), e);
					}
				}
				if (status.isFull()) {
					finishTransaction(insertHandler, status, autoCommit);
					reportProgressAndClear(importIndex, status, autoCommit);
				}
				importIndex++;
			}
			// Flushes the last partial batch, including after a cancellation break.
			if (!status.isEmpty()) {
				finishTransaction(insertHandler, status, autoCommit);
				reportProgressAndClear(importIndex, status, autoCommit);
			}
		} finally {
			// The handler goes back to the pool and the pool is closed, even on error.
			updateHandlerPool.returnObject(insertHandler);
			updateHandlerPool.close();
		}
		// Reached only when the loop ends without an exception; otherwise the monitor never gets
		// finishTask.
		this.monitor.finishTask();
	}

	/**
	 * Depending on the status commit or rollback the transaction
	 * @param uh
	 * @param status
	 * @param autoCommit
	 * @throws SQLException
	 */
	private void finishTransaction(UpdateHandler uh, ImportBatchStatus status, boolean autoCommit) throws SQLException {
		// Update logs are saved only for a batch with no failures; with autocommit a failed batch
		// needs no rollback because each insert is already committed.
		if (status.getFailedCount() == 0) {
    		uh.saveUpdateLogs();
	    	if (!autoCommit) {
		    	connHandler.getConnection().commit();
	    	}
		} else if (!autoCommit) {
	    	connHandler.getConnection().rollback();
		}
	}
	
	/**
	 * Report all issues and import id to the monitor and clear the batch status
	 * @param currentIndex
	 * @param status
	 * @param autoCommit
	 */
	private void reportProgressAndClear(int currentIndex, ImportBatchStatus status, boolean autoCommit) {
		if (status.getFailedCount() == 0) {
			monitor.incSuccessful(status.getSuccessfulCount());
			monitor.incDuplicate(status.getDuplicateCount());
			monitor.importedIds(status.getImportedIds());
		} else {
			if (autoCommit) {
				// for the autocommit case we report the state of each records in the batch separately
				int index= currentIndex;
				monitor.incSuccessful(status.getSuccessfulCount());
				monitor.incDuplicate(status.getDuplicateCount());
				monitor.importedIds(status.getImportedIds());
				monitor.incFailed(status.getFailedCount());				
				for (Exception e: status.getExceptions()) {
					if (e != null) {
						monitor.addException(index, e);
					}
					index++;
				}
			} else {
				// in case of a rollback we report that all records in the batch failed
				int index= currentIndex;
				// For example, a rolled-back batch of 1 success, 1 duplicate and 1 failure reports
				// incFailed(3) and no imported ids.
				monitor.incFailed(status.getSuccessfulCount()+status.getDuplicateCount()+status.getFailedCount());
				for (Exception e: status.getExceptions()) {
					if (e != null) {
						monitor.addException(index, e);
					}
					index++;
				}				
			}
		}
	    // Needed before the next addId, which throws once the batch is full.
	    status.clear();
	}
	
	/**
	 * Sets the monitor which receives the progress of the import
	 * @param monitor
	 */
	public void setProgressMonitor(ImportMonitor monitor) {
		this.monitor = monitor;
	}

}
