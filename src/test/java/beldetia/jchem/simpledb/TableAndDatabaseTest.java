/*
 * Unit tests for the in-memory Table and Database. They check that ids rise and are never reused
 * after a delete, that update and delete return null for unknown ids, that a metadata update
 * cannot rename a table, and that the database makes table names unique and URL-friendly. The ids
 * helper walks a table through its iterator of id-to-row entries to show which ids remain and in
 * what order.
 */
package beldetia.jchem.simpledb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.ws2common.dbmeta.DBMetaDataProvider;
import beldetia.jchem.ws2common.dto.TableMeta;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TableAndDatabaseTest {

    private static List<Integer> ids(Table<String> table) {
        List<Integer> ids = Lists.newArrayList();
        for (Map.Entry<Integer, String> entry : table) {
            ids.add(entry.getKey());
        }
        return ids;
    }

    @Test
    public void idsAreNeverReused() {
        Table<String> table = new Table<String>("t");
        assertEquals(Integer.valueOf(1), table.insert("a"));
        assertEquals(Integer.valueOf(2), table.insert("b"));
        assertEquals("b", table.delete(2));
        // Id 2 was deleted, yet the next insert gets 3 rather than reusing 2.
        assertEquals(Integer.valueOf(3), table.insert("c"));
        assertEquals(Lists.newArrayList(1, 3), ids(table));
    }

    @Test
    public void updateAndDeleteRows() {
        Table<String> table = new Table<String>("t");
        table.insert("a");
        // update returns the id it changed. For an unknown id both update and delete return null
        // and change nothing, as the size check below confirms.
        assertEquals(Integer.valueOf(1), table.update(1, "z"));
        assertEquals("z", table.get(1));
        assertNull(table.update(9, "y"));
        assertNull(table.delete(9));
        assertEquals(1, table.size());
    }

    @Test
    public void metaDataKeepsTheTableName() {
        Table<String> table = new Table<String>("t");
        table.updateMetaData(new DBMetaDataProvider.ObjectUpdater<TableMeta>() {
            @Override
            public TableMeta update(TableMeta old) {
                TableMeta meta = new TableMeta("other");
                meta.setDescription("d");
                return meta;
            }
        });
        assertEquals("t", table.getMeta().getName());
        assertEquals("d", table.getMeta().getDescription());
    }

    @Test
    public void databaseKeepsTableNamesUniqueAndDrops() {
        Database database = new Database("db");
        // The space becomes a hyphen, and the second create with the same name gets the suffix
        // "-2".
        assertEquals("my-table", database.createTable("my table", false).getName());
        assertEquals("my-table-2", database.createTable("my table", false).getName());
        assertEquals(ImmutableSet.of("my-table", "my-table-2"), ImmutableSet.copyOf(database.getTableNames()));
        assertFalse(database.dropTable("my-table"));
        assertTrue(database.dropTable("my-table"));
        assertNull(database.getTable("my-table"));
    }
}
