package beldetia.jchem.experimental.importer.util;

import java.util.Collection;
import java.util.Map;

/**
 * Makes names acceptable regarding URL and SQL
 */
public interface UniqueNameGenerator {

    /**
     * Conforms names and makes them unique on collection basis
     */
    public Map<String, String> createUniqueMapping(Collection<String> rawNames) throws Exception;

    /**
     * Conforms names and makes them unique on collection basis,
     * avoiding the given invalid names
     */
    public Map<String,String> createUniqueMapping(Collection<String> rawNames, Collection<String> invalidNames) throws Exception;

}
