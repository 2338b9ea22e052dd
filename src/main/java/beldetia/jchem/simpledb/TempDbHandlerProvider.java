/*
 * Picks the SimpleDbHandler for a temp database name from the Spring context. A null name or
 * tempDb prefers a bean named inMemoryTempDb, falls back to the optional tempDbHandler bean, and
 * throws IllegalStateException if neither exists; any other name is looked up as a bean name.
 */
package beldetia.jchem.simpledb;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class TempDbHandlerProvider {

    private static final String DEFAULT_TEMP_DB = "tempDb";
    private static final String IN_MEMORY_TEMP_DB = "inMemoryTempDb";

    @Autowired
    private ApplicationContext appContext;

    @Autowired(required = false)
    @Qualifier("tempDbHandler")
    private SimpleDbHandler defaultTempDbHandler;

    public SimpleDbHandler getTempDb(String tempDbName) {
        if (tempDbName == null || tempDbName.equals(DEFAULT_TEMP_DB)) {
            if (appContext.containsBean(IN_MEMORY_TEMP_DB)) {
                return appContext.getBean(IN_MEMORY_TEMP_DB, SimpleDbHandler.class);
            }
            if (defaultTempDbHandler == null) {
                throw new IllegalStateException("Default temp database not found on application context!");
            }
            return defaultTempDbHandler;
        } else {
            // getBean throws when no bean of that name and type exists.
            return appContext.getBean(tempDbName, SimpleDbHandler.class);
        }
    }
}
