/*
 * Checks how MultiDbHandler resolves database names across its providers: "temp" means the
 * internal database, a provider that throws is passed over in favour of the next one, and a name
 * no provider can serve, or an empty provider list, ends in IllegalStateException.
 */
package beldetia.jchem.simpledb.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.SimpleInMemoryDbHandler;
import beldetia.jchem.simpledb.v2.DatabaseHandler;
import beldetia.jchem.simpledb.v2.DatabaseProvider;

import org.junit.Test;

public class MultiDbHandlerTest {

    /**
     * Throws for every name, so any lookup that reaches it must move on to the next provider.
     */
    private static final DatabaseProvider FAILING = new DatabaseProvider() {
        @Override
        public DatabaseHandler getDatabase(String name) {
            throw new IllegalStateException("not here: " + name);
        }
    };

    @Test
    public void tempMeansTheInternalDatabase() {
        MultiDbHandler handler = new MultiDbHandler(new SimpleInMemoryDbHandler(new TaskManager()));
        // "temp" maps to a null config name, while other names pass through unchanged.
        assertNull(handler.getDbConfigName("temp"));
        assertEquals("other", handler.getDbConfigName("other"));
        assertEquals(0, handler.getDatabase("temp").listTables().size());
    }

    @Test
    public void fallsThroughToTheNextProvider() {
        MultiDbHandler handler = new MultiDbHandler();
        handler.add(FAILING);
        handler.add(new SimpleInMemoryDbHandler(new TaskManager()));
        assertEquals(0, handler.getDatabase("temp").listTables().size());
        handler = new MultiDbHandler();
        handler.add(FAILING);
        DatabaseProvider second = new MultiDbHandler(new SimpleInMemoryDbHandler(new TaskManager()));
        handler.add(second);
        // The matching provider is the added object itself, not a copy or a wrapper around it.
        assertSame(second, handler.getMatchingDbProvider("temp"));
    }

    @Test(expected = IllegalStateException.class)
    public void unknownDatabaseFailsEverywhere() {
        new MultiDbHandler(new SimpleInMemoryDbHandler(new TaskManager())).getDatabase("nowhere");
    }

    @Test(expected = IllegalStateException.class)
    public void noProviderFails() {
        new MultiDbHandler().getMatchingDbProvider("temp");
    }
}
