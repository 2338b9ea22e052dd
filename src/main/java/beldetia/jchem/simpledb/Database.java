/*
 * Keeps the tables of one named in-memory database in a cache keyed by table name, and a table
 * left unused for two hours drops out by itself. Each table is created under a unique name derived
 * from the requested one. It is then looked up, listed or removed by that final name, so callers
 * must use the name of the returned table rather than the one they asked for.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.experimental.importer.util.UniqueNameGenerator;
import beldetia.jchem.experimental.importer.util.UrlFriendlyUniqueNameGenerator;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class Database {

    private final String name;

    /**
     * Entries expire two hours after their last read or write, so getTable can return null for a
     * table that was created earlier.
     */
    private final Cache<String, Table<?>> tables = CacheBuilder.newBuilder().expireAfterAccess(2, TimeUnit.HOURS).build();

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized <V> Table<V> createTable(String name, boolean isDuplicateFiltered) {
        try {
            UniqueNameGenerator generator = new UrlFriendlyUniqueNameGenerator();
            Map<String, String> uniqueMapping = generator.createUniqueMapping(Sets.newHashSet(name), tables.asMap().keySet());

            String finalName = uniqueMapping.get(name);

            Table<V> table = new Table<V>(finalName, isDuplicateFiltered);
            tables.put(finalName, table);
            return table;
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    public synchronized boolean dropTable(String name) {
        return tables.asMap().remove(name) == null;
    }

    @SuppressWarnings("unchecked")
    public <V> Table<V> getTable(String name) {
        return (Table<V>) tables.getIfPresent(name);
    }

    public Collection<Table<?>> getTables() {
        return tables.asMap().values();
    }

    public Collection<String> getTableNames() {
        return tables.asMap().keySet();
    }

}
