package beldetia.jchem.ws2common.experimental.importer;

import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-property type statistics collected while reading records: the type resolver types each value
 * and the types seen so far are widened to fit them all.
 */
public class PropertiesStatistics {

    /**
     * Types one value of a property, given the type seen so far.
     */
    public interface TypeResolver {
        /**
         * old is never null: a property not seen yet gets an empty PropertyType whose db type is
         * null.
         */
        TypeResolverResult determineType(String propertyName, Object value, PropertyType old);
    }

    public static class TypeResolverResult {
        private final PropertyType type;
        private final Object value;

        public TypeResolverResult(PropertyType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public PropertyType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }

    private final TypeResolver typeResolver;
    /**
     * Linked map, so properties keep the order in which they were first recorded.
     */
    private final Map<String, PropertyType> types = Maps.newLinkedHashMap();

    /**
     * A null resolver falls back to {@link DefaultTypeResolver}.
     */
    public PropertiesStatistics(TypeResolver typeResolver) {
        this.typeResolver = typeResolver != null ? typeResolver : new DefaultTypeResolver();
    }

    /**
     * Records one value and returns the value to store, converted by the resolver. A property is
     * listed once a non-null value was seen.
     */
    public synchronized Object update(String key, Object value) {
        PropertyType old = types.get(key);
        // A new property gets an empty type, so resolvers need no null check.
        TypeResolverResult result = typeResolver.determineType(key, value, old != null ? old : new PropertyType());
        // A result with no db type leaves the stored type as it is; for a new property nothing is
        // recorded.
        PropertyType merged = merge(old, result.getType());
        if (merged != null) {
            types.put(key, merged);
        }
        // The converted value is returned even when no type was recorded.
        return result.getValue();
    }

    /**
     * Folds in another object's types as if its values had been seen here.
     */
    public synchronized void updateAll(PropertiesStatistics other) {
        for (String key : other.getPropertyList()) {
            PropertyType merged = merge(types.get(key), other.getPropertyType(key));
            if (merged != null) {
                types.put(key, merged);
            }
        }
    }

    /**
     * INT and DOUBLE widen to DOUBLE; any other two different types become STRING.
     */
    private static PropertyType merge(PropertyType old, PropertyType type) {
        // Null or untyped input never replaces a known type.
        if (type == null || type.getDbType() == null) {
            return old;
        }
        if (old == null || old.getDbType() == null) {
            // Copies, so later changes to the resolver's object, or validateDisplayTypes on ours,
            // do not carry over between them.
            return copy(type.getDbType(), type.getDisplayType(), type.getMaxLength());
        }
        // The longest length over all values is kept even when the type changes, e.g. 12 and 40
        // give 40.
        int maxLength = Math.max(old.getMaxLength(), type.getMaxLength());
        if (old.getDbType().equals(type.getDbType())) {
            // The same stored type keeps the first display type seen, not the newer one.
            return copy(old.getDbType(), old.getDisplayType(), maxLength);
        }
        if (isNumber(old.getDbType()) && isNumber(type.getDbType())) {
            // INT and DOUBLE in either order give DOUBLE shown as NUMBER, e.g. values 46 then
            // 78.11.
            return copy(PropertyDbType.DOUBLE, PropertyDisplayType.NUMBER, maxLength);
        }
        // Any other mix, e.g. INT and DATETIME, becomes STRING shown as TEXT.
        return copy(PropertyDbType.STRING, PropertyDisplayType.TEXT, maxLength);
    }

    private static boolean isNumber(PropertyDbType type) {
        return PropertyDbType.INT.equals(type) || PropertyDbType.DOUBLE.equals(type);
    }

    private static PropertyType copy(PropertyDbType dbType, PropertyDisplayType displayType, int maxLength) {
        PropertyType result = new PropertyType();
        result.setDbType(dbType);
        result.setDisplayType(displayType);
        result.setMaxLength(maxLength);
        return result;
    }

    /**
     * Null for a property never seen.
     */
    public synchronized PropertyType getPropertyType(String key) {
        return types.get(key);
    }

    /**
     * Property names in the order they were first seen.
     */
    public synchronized List<String> getPropertyList() {
        // A copy, so callers may iterate it while updates go on.
        return Lists.newArrayList(types.keySet());
    }

    /**
     * Resets the display types that need a storage type other than the stored one (a number shown
     * for text, say) to the plain display type of the stored type.
     */
    public synchronized void validateDisplayTypes() {
        // Changes the stored objects in place, so types already handed out by getPropertyType
        // change too.
        for (PropertyType type : types.values()) {
            PropertyDisplayType display = type.getDisplayType();
            PropertyDisplayType plain = defaultDisplayType(type.getDbType());
            // Display types outside this set, such as STRUCTURE or LINK, are kept whatever the
            // stored type; e.g. DOUBLE shown as DATETIME becomes NUMBER.
            if (display == null || (TYPED_DISPLAY_TYPES.contains(display) && display != plain)) {
                type.setDisplayType(plain);
            }
        }
    }

    private static final Set<PropertyDisplayType> TYPED_DISPLAY_TYPES = EnumSet.of(
            PropertyDisplayType.NUMBER, PropertyDisplayType.DATETIME, PropertyDisplayType.BOOLEAN,
            PropertyDisplayType.BASE64);

    private static PropertyDisplayType defaultDisplayType(PropertyDbType dbType) {
        // Stored types always have a db type, since merge stores only typed results, so no null
        // reaches this switch.
        switch (dbType) {
            case INT:
            case DOUBLE:
                return PropertyDisplayType.NUMBER;
            case DATETIME:
                return PropertyDisplayType.DATETIME;
            case BOOLEAN:
                return PropertyDisplayType.BOOLEAN;
            case BLOB:
                return PropertyDisplayType.BASE64;
            default:
                // STRING, and any db type not listed above, is shown as TEXT.
                return PropertyDisplayType.TEXT;
        }
    }
}
