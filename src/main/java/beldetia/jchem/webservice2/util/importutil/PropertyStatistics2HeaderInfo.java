/*
 * Builds an immutable map from property name to column header, with one entry per property that
 * the import statistics list, in list order. Every header is editable. Its field type and whether
 * it can be sorted come from the property's display type, and numeric columns are split further by
 * their database type.
 */
package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.experimental.importer.PropertyDbType;
import beldetia.jchem.ws2common.experimental.importer.PropertyType;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class PropertyStatistics2HeaderInfo {

    /**
     * A property whose type lookup returns null makes the switch throw a NullPointerException. A
     * name repeated in the property list makes the Guava builder throw IllegalArgumentException at
     * build().
     */
    public static Map<String, HeaderInfo> getHeaders(PropertiesStatistics stats) {
        ImmutableMap.Builder<String, HeaderInfo> b = ImmutableMap.builder();
        for (String propName : stats.getPropertyList()) {
            HeaderInfo hi = new HeaderInfo();
            hi.setName(propName);
            hi.setCanEdit(true);
            PropertyType stat = stats.getPropertyType(propName);
            switch (stat.getDisplayType()) {
            case BASE64:
                hi.setType(FieldType.B64_BINARY);
                break;
            case BOOLEAN:
                hi.setType(FieldType.BOOLEAN);
                hi.setCanSort(true);
                break;
            case CHART:
                hi.setType(FieldType.CHART);
                break;
            case DATETIME:
                hi.setType(FieldType.DATETIME);
                hi.setCanSort(true);
                break;
            case IMAGE:
                hi.setType(FieldType.IMAGE);
                break;
            case LINK:
                hi.setType(FieldType.LINK);
                break;
            case NUMBER:
                // A NUMBER property whose database type is neither DOUBLE nor INT gets no field
                // type set, but it is still marked sortable.
                if (PropertyDbType.DOUBLE.equals(stat.getDbType())) {
                    hi.setType(FieldType.DOUBLE);
                } else if (PropertyDbType.INT.equals(stat.getDbType())) {
                    hi.setType(FieldType.INTEGER);
                }
                hi.setCanSort(true);
                break;
            case TEXT:
                hi.setType(FieldType.TEXT);
                hi.setCanSort(true);
                break;
            // Markush, reaction and structure values all share the molecule field type, and like
            // binary, chart, image and link columns they are left unsortable.
            case MARKUSH:
            case REACTION:
            case STRUCTURE:
                hi.setType(FieldType.MOLECULE);
                break;
            // Any other display type maps to UNKNOWN and is not made sortable.
            default:
                hi.setType(FieldType.UNKNOWN);
                break;
            }
            b.put(propName, hi);
        }
        return b.build();
    }
}
