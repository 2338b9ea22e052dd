/*
 * Adapts a SimpleDbHandler, whose calls take the database config name and table name as arguments,
 * to the DatabaseProvider, DatabaseHandler and TableHandler interfaces. getDatabase returns a
 * handler that closes over the config name, and getTable returns one that also closes over the
 * table name. Each handler method thus becomes a single call on the wrapped SimpleDbHandler with
 * those names filled in. Checked exceptions from those calls are rethrown as IllegalStateException
 * through handle, while runtime exceptions pass through unchanged.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleDbHandlerWrapper implements DatabaseProvider {
	final SimpleDbHandler dbHandler;

	public SimpleDbHandlerWrapper(SimpleDbHandler dbHandler) {
		this.dbHandler = dbHandler;
	}
	
	/**
	 * A RuntimeException is thrown again as is; any other exception is returned wrapped in
	 * IllegalStateException, keeping its message and cause, for the caller to throw.
	 */
	RuntimeException handle(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException)e;
		}
		else {
			return new IllegalStateException(e.getMessage(), e);
		}
	}
	
	@Override
	public DatabaseHandler getDatabase(String dbConfigName) {
		try {
			// Acts only as a check, and its result is discarded: if listing fails, getDatabase
			// throws at once instead of returning a handler.
			dbHandler.listTables(dbConfigName);
		} catch (Exception e1) {
			throw ExceptionHandler.asIllegalState(e1);
		}
		return new DatabaseHandler() {
			
			@Override
			public ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async) {
				try {
					// Database-level import creates a new table; the table-level import below
					// targets an existing one.
					return dbHandler.importDataToNewTable(molProvider, dbConfigName, importParams, async);
				} catch (Exception e) {
					throw handle(e);
				}
			}
			
			@Override
			public Map<String, TableInfo> listTables() {
				try {
					return dbHandler.listTables(dbConfigName);
				} catch (Exception e) {
					throw handle(e);
				}
			}
			
			@Override
			public TableHandler getTable(final String tableName) {
				try {
					// The table list is fetched anew on each call. A name that isn't in it gives
					// null rather than an exception.
					Map<String, TableInfo> tables = dbHandler.listTables(dbConfigName);
					if (!tables.containsKey(tableName)) {
						return null;
					}
				} catch (Exception e1) {
					throw handle(e1);
				}
				return new TableHandler() {
					
					@Override
					public ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async) {
						try {
							// Overwrites tableName in the caller's importParams object, so the
							// import always targets this handler's table whatever the caller set.
							importParams.setTableName(tableName);
							return dbHandler.importDataToExistingTable(molProvider, dbConfigName, importParams, async);
						} catch (Exception e) {
							throw handle(e);
						}
					}
					
					@Override
					public int rowCount() {
						try {
							return dbHandler.rowCount(dbConfigName, tableName);
						} catch (Exception e) {
							throw handle(e);
						}
					}
					
					@Override
					public PagedListResponse<ChMolecule> query(PagingRequest paging, SimpleCondition filter, Order... orderBy) {
						try {
							// A null filter leaves the conditions unset. Several orders are joined
							// from their string forms with commas.
							DbFilter dbFilter = new DbFilter();
							if (filter != null) {
								dbFilter.setConditions(filter.asJsonCondition());
							}
							if (orderBy != null && orderBy.length > 0) {
								dbFilter.setOrderBy(Joiner.on(",").join(orderBy));
							}
							// Offset and limit are passed through unchanged from the paging
							// request.
							return dbHandler.query(dbConfigName, tableName, paging.getOffset(), paging.getLimit(), dbFilter);
						} catch (Exception e) {
							throw handle(e);
						}
					}
					
					@Override
					public Map<String, HeaderInfo> listHeaderInfos() {
						try {
							return dbHandler.listHeaderInfos(dbConfigName, tableName);
						} catch (Exception e) {
							throw handle(e);
						}
					}
	
					@Override
					public Integer insertOrUpdateRow(Integer id, String structure, Map<String, Object> additionalData) {
						try {
							return dbHandler.setMolecule(dbConfigName, tableName, id, structure, additionalData);
						} catch (Exception e) {
							throw handle(e);
						}
					}
	
	
	
					@Override
					public CloseableIterator<List<ChMolecule>> exportData(int pageSize, SimpleCondition filter, Order... orderBy) {
						try {
							// Without filter and ordering the whole table is exported in pages of
							// pageSize; with them, the query's result is.
							if (filter == null && (orderBy == null || orderBy.length == 0)) {
								return dbHandler.exportData(dbConfigName, tableName, pageSize);
							}
							// Reads every matching row with one query limited to Integer.MAX_VALUE
							// and cuts the list into pages of pageSize. For example, 25 rows with
							// pageSize 10 give pages of 10, 10 and 5.
							final Iterator<List<ChMolecule>> pages = Iterators.partition(
									query(new PagingRequest(0, Integer.MAX_VALUE), filter, orderBy).getPage().iterator(), pageSize);
							return new CloseableIterator<List<ChMolecule>>() {
								@Override
								public boolean hasNext() {
									return pages.hasNext();
								}

								@Override
								public List<ChMolecule> next() {
									return pages.next();
								}

								@Override
								public void close() {
									// nothing to release: the pages are in memory
								}
							};
						} catch (Exception e) {
							throw handle(e);
						}
					}

					@Override
					public void deleteRows(SimpleCondition filter) {
						try {
							DbFilter dbFilter = new DbFilter();
							// A null filter, as in query, means no conditions: every row.
							if (filter != null) {
								dbFilter.setConditions(filter.asJsonCondition());
							}
							dbHandler.deleteMolecules(dbConfigName, tableName, dbFilter);
						} catch (Exception e) {
							throw handle(e);
						}
					}

					@Override
					public void deleteRow(int id) {
						try {
							dbHandler.deleteMolecule(dbConfigName, tableName, id);
						} catch (Exception e) {
							throw handle(e);
						}
					}

					@Override
					public TableInfo update(TableOperation operation) {
						return dbHandler.update(dbConfigName, tableName, operation);
					}
				};
			}
			
			@Override
			public String getDatabaseName() {
				// The name is the config name passed to getDatabase, not one read from the
				// database.
				return dbConfigName;
			}
			
			@Override
			public void drop(String tableName) {
				try {
					// Drops the table within this handler's database.
					dbHandler.dropTable(dbConfigName, tableName);
				} catch (Exception e) {
					throw handle(e);
				}
			}
		};
	}
	
}
