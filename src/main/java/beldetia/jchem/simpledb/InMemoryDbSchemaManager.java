/*
 * Tracks, for each in-memory table, statistics about the values stored in its extra fields. From
 * these it derives the Java types used to parse filter values, the values used when filtering
 * rows, and the header list shown for a table. The statistics live in one static cache that
 * creates them empty on first access to a table and that update and updateAll then feed. Calling
 * invalidate discards them, so the next access starts again from nothing, and type lookups read
 * whatever has been recorded at call time.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.simpledb.conditions.predicate.ValueExtractor;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.experimental.importer.PropertyType;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class InMemoryDbSchemaManager {

    /**
     * Weak keys let an entry disappear once its table is no longer referenced elsewhere. Guava
     * compares weak keys by identity, so two distinct tables never share statistics.
     */
    private static LoadingCache<Table<?>, PropertiesStatistics> stats = CacheBuilder.newBuilder().weakKeys().build(new CacheLoader<Table<?>, PropertiesStatistics>() {
        @Override
        public PropertiesStatistics load(Table<?> table) throws Exception {
            return new PropertiesStatistics(new DefaultTypeResolver());
        }
    });

    public static TypeProvider getTypeProvider(final Table<?> table) {
        return new TypeProvider() {

            @Override
            public Class<?> getType(String fieldName) {
                // cd_id is the row id and is typed Integer without consulting statistics, so it
                // works even for a table with no recorded fields.
                if ("cd_id".equals(fieldName)) {
                    return Integer.class;
                }

                try {
                    PropertyType propertyType = stats.get(table).getPropertyType(fieldName);
                    // A field never recorded in the statistics has no type and is rejected, as is
                    // a DB type outside the five handled below.
                    if (propertyType == null) {
                        throw new IllegalArgumentException("cannot determine type for: " + fieldName);
                    }

                    switch (propertyType.getDbType()) {
                        case BOOLEAN:
                            return Boolean.class;
                        case DATETIME:
                            return Date.class;
                        case DOUBLE:
                            return Double.class;
                        case INT:
                            return Integer.class;
                        case STRING:
                            return String.class;
                        default:
                            throw new IllegalArgumentException("cannot determine type for: " + fieldName);
                    }
                } catch (ExecutionException e) {
                    throw ExceptionHandler.asIllegalState(e);
                }
            }
        };
    }

    public static ValueExtractor<Map.Entry<Integer, ChMolecule>> getValueExtractor(final Table<?> table) {
        return new ValueExtractor<Map.Entry<Integer, ChMolecule>>() {

            @Override
            public Comparable<?> extract(Map.Entry<Integer, ChMolecule> entry, String key) {
                if ("cd_id".equals(key)) {
                    // The entry key is the row id, so cd_id yields the map key rather than a
                    // stored field.
                    return entry.getKey();
                }

                ChMolecule mol = entry.getValue();
                // A field absent from the row yields null instead of failing, while a present
                // value that ends up null or not Comparable is rejected.
                if (mol.getAdditionalData().containsKey(key)) {
                    Object value = mol.getAdditionalData().get(key);
                    // String and number values are parsed to the field's typed form so numbers
                    // and dates compare by value, not as text, and integers with decimals.
                    if (value instanceof String || value instanceof Number) {
                        // A fresh type provider is made for each value, so the field's type is
                        // taken from the statistics as they stand at that moment.
                        value = DataTypeUtils.getValue(String.valueOf(value), getTypeProvider(table).getType(key));
                    }
                    if (value != null && value instanceof Comparable<?>) {
                        return (Comparable<?>) value;
                    }
                    throw new IllegalArgumentException("cannot filter on field: " + key);
                }
                return null;
            }
        };
    }

    public static void invalidate(Table<?> table) throws ExecutionException {
        if (table == null) {
            return;
        }
        // A null table is ignored; otherwise the next get reloads empty statistics for the table.
        stats.invalidate(table);
    }

    public static void update(Table<?> table, String key, Object value) throws ExecutionException {
        // Loads empty statistics first if the table has none, then records the value under the
        // key.
        stats.get(table).update(key, value);
    }

    public static void updateAll(Table<?> table, PropertiesStatistics stats) throws ExecutionException {
        InMemoryDbSchemaManager.stats.get(table).updateAll(stats);
    }

    public static PropertiesStatistics getStatistics(Table<?> table) throws ExecutionException {
        return stats.get(table);
    }

    public static Map<String, HeaderInfo> listHeaders(Table<?> table) {
        Map<String, HeaderInfo> result = Maps.newLinkedHashMap();

        // The two built-in columns appear only when the table holds rows, so an empty table lists
        // just the headers derived from statistics.
        if (table.size() > 0) {
            HeaderInfo cdId = new HeaderInfo();
            cdId.setName("cd_id");
            cdId.setCanSort(true);
            cdId.setCanEdit(false);
            cdId.setType(FieldType.ID);
            cdId.setSource(FieldSource.DATABASE_JCHEM);
            result.put("cd_id", cdId);

            HeaderInfo structure = new HeaderInfo();
            structure.setName("cd_structure");
            structure.setCanSort(false);
            structure.setCanEdit(true);
            structure.setType(FieldType.MOLECULE);
            structure.setSource(FieldSource.DATABASE_JCHEM);
            result.put("cd_structure", structure);
        }

        try {
            PropertiesStatistics stats = getStatistics(table);
            // Statistic headers are added after the built-ins, so a statistic named cd_id or
            // cd_structure would replace them while keeping its slot in the linked map.
            result.putAll(PropertyStatistics2HeaderInfo.getHeaders(stats));
        } catch (ExecutionException e) {
            throw ExceptionHandler.asIllegalState(e);
        }

        // The caller gets an immutable copy that keeps the insertion order.
        return ImmutableMap.copyOf(result);
    }
}
