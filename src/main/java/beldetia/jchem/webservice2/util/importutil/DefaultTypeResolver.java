/*
 * Decides the storage type and display type of imported property values, one value at a time, as
 * the type resolver of PropertiesStatistics. Non-string values are classified by their Java class.
 * Strings are parsed with DataTypeUtils into a number, date or boolean, unless the property
 * already has a string storage type. A display type supplied per property name through the
 * constructors replaces the detected display type but never the storage type. The result also
 * carries the value to store, which is the parsed object when a string was converted.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.experimental.importer.PropertyDbType;
import beldetia.jchem.ws2common.experimental.importer.PropertyDisplayType;
import beldetia.jchem.ws2common.experimental.importer.PropertyType;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.Molecule;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Generates the property db (table field) types from values.
 */
public class DefaultTypeResolver implements PropertiesStatistics.TypeResolver {

    /**
     * Display-type overrides keyed by property name. An empty map means no overrides.
     */
    private Map<String, PropertyDisplayType> providedDisplayTypes = Maps.newLinkedHashMap();

    public DefaultTypeResolver() {
    }

    /**
     * Mappings without a type are skipped, so those properties keep the detected display type. For
     * a duplicate property name the later mapping wins, and a null list leaves no overrides.
     */
    public DefaultTypeResolver(List<PropertyMapping> propertyMappings) {
        if (propertyMappings != null) {
            for (PropertyMapping mapping : propertyMappings) {
                if (mapping.getType() == null) {
                    continue;
                }
                providedDisplayTypes.put(mapping.getPropertyName(), mapping.getType());
            }
        }
    }

    /**
     * A non-null map is kept by reference, not copied, so later changes to it change the
     * overrides. Null keeps the empty default map.
     */
    public DefaultTypeResolver(Map<String, PropertyDisplayType> providedDisplayTypes) {
        if (providedDisplayTypes != null) {
            this.providedDisplayTypes = providedDisplayTypes;
        }
    }

    /**
     * Returns a fresh PropertyType together with the value to store. A null value gives a type
     * with nothing set and a null value. For a string value, old must be non-null, because its
     * storage type decides whether parsing is tried.
     */
    @Override
    public PropertiesStatistics.TypeResolverResult determineType(String propertyName, Object value, PropertyType old) {
        PropertyType result = new PropertyType();
        if (value == null) {
            return new PropertiesStatistics.TypeResolverResult(result, null);
        }

        // These defaults describe a text column and are kept when a string is not converted.
        PropertyDbType valueType = PropertyDbType.STRING;
        PropertyDisplayType displayType = PropertyDisplayType.TEXT;
        Integer valueLength = null;
        Object finalValue = value;

        Class<?> type = value.getClass();
        if (String.class.isAssignableFrom(type)) {
            // we can only determine if we have a string
            String stringValue = (String) value;
            valueLength = stringValue.length();
            // Once a property has a string storage type, later values are not parsed again, so
            // such a column never narrows back to a number. Example: old is INT and the value is
            // "3.5". If DataTypeUtils reports a single Double, the result is DOUBLE/NUMBER, the
            // stored value is that Double and the max length is 3.
            if (!PropertyDbType.STRING.equals(old.getDbType())) {
                // don't need conversion if already string
                DataTypeUtils.TypeResult<?> typeResult = DataTypeUtils.getTypeResult(stringValue);
                // A string that parses to several values, or to none, stays a text column holding
                // the original string.
                if (typeResult.getValues().size() == 1) { // only single values are converted
                    finalValue = typeResult.getValues().get(0);
                    if (Integer.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.INT;
                        displayType = PropertyDisplayType.NUMBER;
                    } else if (Double.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.DOUBLE;
                        displayType = PropertyDisplayType.NUMBER;
                    } else if (Date.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.DATETIME;
                        displayType = PropertyDisplayType.DATETIME;
                    } else if (Boolean.class.isAssignableFrom(typeResult.getJavaType())) {
                        valueType = PropertyDbType.BOOLEAN;
                        displayType = PropertyDisplayType.BOOLEAN;
                    }
                }
            }
        } else if (byte[].class.isAssignableFrom(type)) {
            valueType = PropertyDbType.BLOB;
            displayType = PropertyDisplayType.BASE64;
        } else if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.INT;
            displayType = PropertyDisplayType.NUMBER;
        } else if (Double.class.isAssignableFrom(type) || double.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.DOUBLE;
            displayType = PropertyDisplayType.NUMBER;
        } else if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
            valueType = PropertyDbType.BOOLEAN;
            displayType = PropertyDisplayType.BOOLEAN;
        } else if (VolumetricData.class.isAssignableFrom(type)) {
            // Volumetric data is kept as a text column.
            valueType = PropertyDbType.STRING;
            displayType = PropertyDisplayType.TEXT;
        } else if (Molecule.class.isAssignableFrom(type)) {
            // Molecules are stored as blobs and displayed as structures.
            valueType = PropertyDbType.BLOB;
            displayType = PropertyDisplayType.STRUCTURE;
        } else {
            // Any other class is rejected. For an array the message names the component type, for
            // example int for an int[].
            String message = "unhandled value type: " + value.getClass().getName();
            if (value.getClass().isArray()) {
                message = "unhandled array type: " + value.getClass().getComponentType();
            }
            throw new IllegalStateException(message);
        }

        result.setDbType(valueType);
        result.setDisplayType(displayType);
        // Only the display type is overridden; the storage type stays as detected.
        PropertyDisplayType providedDisplayType = providedDisplayTypes.get(propertyName);
        if (providedDisplayType != null) {
            result.setDisplayType(providedDisplayType); // override the determined type
        }
        // The max length is set only for string input. It is the length of the raw string, even
        // when the string was converted.
        if (valueLength != null) {
            result.setMaxLength(valueLength);
        }
        return new PropertiesStatistics.TypeResolverResult(result, finalValue);
    }

}
