/*
 * Combines several DatabaseProviders into one and tries them in insertion order until one can
 * serve a given configuration name. Plain SimpleDbHandlers are wrapped into providers on the way
 * in, either at construction or through add. Before any provider is asked, the name "temp" is
 * turned into null. A provider that throws is silently skipped, and only when every provider fails
 * does the lookup throw IllegalStateException.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.simpledb.v2.SimpleDbHandlerWrapper;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;

public class MultiDbHandler implements DatabaseProvider {
	
	/**
	 * Order matters: the first provider that answers wins, so earlier entries shadow later ones
	 * for the same name.
	 */
	private final Collection<DatabaseProvider> dbProviders = new ArrayList<DatabaseProvider>();
	
	private static Function<SimpleDbHandler, DatabaseProvider> TRANSFORMER = new Function<SimpleDbHandler, DatabaseProvider>() {

		public DatabaseProvider apply(SimpleDbHandler dbHandler) {
			return new SimpleDbHandlerWrapper(dbHandler);
		}
	};
	
	public MultiDbHandler() {}
	
	public MultiDbHandler(SimpleDbHandler... dbHandlers) {
		this(Lists.newArrayList(dbHandlers));
	}
	
	public MultiDbHandler(Collection<SimpleDbHandler> dbHandlers) {
		// Collections2.transform gives a lazy view, but addAll copies it, so each handler is
		// wrapped once here and later changes to the caller's collection are not seen.
		dbProviders.addAll(Collections2.transform(dbHandlers, TRANSFORMER));
	}
	
	public void add(SimpleDbHandler dbHandler) {
		add(TRANSFORMER.apply(dbHandler));
	}
	
	public void add(DatabaseProvider dbProvider) {
		dbProviders.add(dbProvider);
	}
	
	public String getDbConfigName(String dbConfigName) {
		// The caller's name is left untouched; only the value passed to providers changes, so
		// error messages still show "temp".
		if ("temp".equals(dbConfigName)) return null; //internal dbConfigName
		return dbConfigName;
	}
	
	/**
	 * Success here only means getDatabase returned without throwing; unlike getMatchingDbProvider,
	 * the handler is not probed further.
	 */
	public DatabaseHandler getDatabase(String dbConfigName) {
		for (DatabaseProvider dbProvider : dbProviders) {
			try {
				return dbProvider.getDatabase(getDbConfigName(dbConfigName));
			} catch (Exception ex) {
				// try the next one
			}
		}
		// Also reached immediately when no providers were added.
		throw new IllegalStateException("No database found by name: " + dbConfigName);
	}
	
	public DatabaseProvider getMatchingDbProvider(String dbConfigName) {
		for (DatabaseProvider dbProvider : dbProviders) {
			try {
				// listTables is a probe: a provider that hands back a handler which then fails on
				// real access is skipped too.
				dbProvider.getDatabase(getDbConfigName(dbConfigName)).listTables();
				return dbProvider;
			} catch (Exception ex) {
				// try the next one
			}
		}
		throw new IllegalStateException("No database found by name: " + dbConfigName);
	}
	
	
}
