/*
 * Tests how PropertiesStatistics infers a column type for each property from the string values it
 * is given. A type only widens: int gives way to double, and double to string. updateAll merges
 * another statistics object by the same rule. validateDisplayTypes replaces a display type that
 * does not suit the db type.
 */
package beldetia.jchem.ws2common.experimental.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class PropertiesStatisticsTest {

    @Test
    public void typesWidenAsValuesArrive() {
        PropertiesStatistics stats = new PropertiesStatistics(null);
        // update returns the parsed value, so "12" comes back as the Integer 12 while the type is
        // still INT.
        assertEquals(12, stats.update("count", "12"));
        assertEquals(PropertyDbType.INT, stats.getPropertyType("count").getDbType());
        assertEquals(1.5, stats.update("count", "1.5"));
        assertEquals(PropertyDbType.DOUBLE, stats.getPropertyType("count").getDbType());
        stats.update("count", "many");
        assertEquals(PropertyDbType.STRING, stats.getPropertyType("count").getDbType());
        assertEquals(PropertyDisplayType.TEXT, stats.getPropertyType("count").getDisplayType());
        // Once the type has widened to STRING, a numeric text such as "7" is returned unparsed as
        // "7".
        assertEquals("7", stats.update("count", "7"));
        // The max length is the longest value seen so far: "12" is 2, "1.5" is 3, "many" is 4 and
        // "7" is 1, so it stays 4.
        assertEquals(4, stats.getPropertyType("count").getMaxLength());

        // A null value records no type for the property.
        stats.update("flag", null);
        assertNull(stats.getPropertyType("flag"));
        stats.update("flag", "true");
        assertEquals(PropertyDbType.BOOLEAN, stats.getPropertyType("flag").getDbType());
        assertEquals(ImmutableList.of("count", "flag"), stats.getPropertyList());
    }

    @Test
    public void mergingWidensTheSameWay() {
        PropertiesStatistics all = new PropertiesStatistics(null);
        all.update("mw", "46");
        all.update("name", "x");
        PropertiesStatistics more = new PropertiesStatistics(null);
        more.update("mw", "78.1");
        more.update("name", "3");
        more.update("new", "2020-01-02");
        // mw joins 46 (INT) with 78.1 (DOUBLE) to give DOUBLE. name stays STRING, because "x"
        // already outranks "3". new exists only in more and is taken over as DATETIME.
        all.updateAll(more);
        assertEquals(PropertyDbType.DOUBLE, all.getPropertyType("mw").getDbType());
        assertEquals(PropertyDbType.STRING, all.getPropertyType("name").getDbType());
        assertEquals(PropertyDbType.DATETIME, all.getPropertyType("new").getDbType());
    }

    @Test
    public void displayTypesThatDoNotFitAreReset() {
        PropertiesStatistics stats = new PropertiesStatistics(null);
        stats.update("n", "5");
        stats.getPropertyType("n").setDisplayType(PropertyDisplayType.BOOLEAN);
        stats.update("s", "text");
        stats.getPropertyType("s").setDisplayType(PropertyDisplayType.LINK);
        // n is INT, so its BOOLEAN display falls back to NUMBER. s keeps LINK, since LINK is
        // accepted for STRING.
        stats.validateDisplayTypes();
        assertEquals(PropertyDisplayType.NUMBER, stats.getPropertyType("n").getDisplayType());
        assertEquals(PropertyDisplayType.LINK, stats.getPropertyType("s").getDisplayType());
    }
}
