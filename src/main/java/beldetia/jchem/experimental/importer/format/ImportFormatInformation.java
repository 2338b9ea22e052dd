/*
 * Records, for one analyzed input, a unique SQL column name for each molecule property key, plus
 * statistics on each key's values. extractAdditionalMappingInfo is called once per molecule. New
 * keys get column names in first-seen order, then every value of that molecule updates the
 * PropertiesStatistics. getAdditionalDataColumns and getFieldConnections read this state back, as
 * column descriptions or as text.
 */
package beldetia.jchem.experimental.importer.format;

import beldetia.jchem.experimental.importer.util.SQLUniqueNameGenerator;
import beldetia.jchem.experimental.importer.util.UniqueNameGenerator;
import beldetia.jchem.ws2common.experimental.importer.AdditionalDataColumn;
import beldetia.jchem.ws2common.experimental.importer.DbTableType;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFormatInformation {

    private static final Logger log = LoggerFactory.getLogger(ImportFormatInformation.class);

    /**
     * Insertion order is the order in which keys were first seen, and it fixes the column order in
     * every output.
     */
    private final Map<String, String> propertiesToColumnsMap;
    private final PropertiesStatistics propStat;

    private String fileFormat;

    {
        propertiesToColumnsMap = new LinkedHashMap<String, String>();
    }

    public DbTableType getTableType() {
        return DbTableType.ANY_STRUCTURES;
    }


    private static Map<String, String> REPLACEMENTS = ImmutableMap.of(
            "_ul", "_1ul",
            "_cr", "_1cr",
            "_md_", "_1md_");

    /**
     * Shared by all instances. The length and the replacement pairs are passed to
     * SQLUniqueNameGenerator as they stand.
     */
    public static UniqueNameGenerator JCHEM_SQL_UNIQUE_NAME_GENERATOR = new SQLUniqueNameGenerator(30, REPLACEMENTS);

    public ImportFormatInformation(PropertiesStatistics.TypeResolver typeResolver) {
        this.propStat = new PropertiesStatistics(typeResolver);
    }

    public void extractAdditionalMappingInfo(MoleculeProperties prop) throws Exception {
        Set<String> propKeys = prop.getAttributeKeys();
        // A molecule's keys are all mapped before any of its values is counted, so a failing
        // update still leaves those keys mapped.
        addToPropertiesToColumnMap(propKeys);
        for (String key : propKeys) {
            propStat.update(key, prop.getAttribute(key));
        }
    }

    private void addToPropertiesToColumnMap(Set<String> propKeys) throws Exception {
        Set<String> keys = new LinkedHashSet<String>();
        keys.addAll(propKeys);
        // Only keys not yet mapped get names, and those avoid the column names already given, so
        // mapped keys keep their columns and no two keys share one.
        keys.removeAll(propertiesToColumnsMap.keySet());
        if (!keys.isEmpty()) {
            Map<String, String> additionalMapping = JCHEM_SQL_UNIQUE_NAME_GENERATOR.createUniqueMapping(keys,
                    propertiesToColumnsMap.values());
            propertiesToColumnsMap.putAll(additionalMapping);
        }
    }

    public List<AdditionalDataColumn> getAdditionalDataColumns() {
        List<AdditionalDataColumn> result = new ArrayList<AdditionalDataColumn>();
        // Yields one column per mapped key, in first-seen order, typed by the statistics kept
        // under the same key.
        for (Map.Entry<String, String> entry : propertiesToColumnsMap.entrySet()) {
            AdditionalDataColumn column = new AdditionalDataColumn();
            String columnKey = entry.getKey();
            column.setLabel(columnKey);
            column.setDbColumnName(entry.getValue());
            column.setPropStat(this.propStat.getPropertyType(columnKey));
            result.add(column);
        }
        return result;
    }

    public String getFieldConnections() {
        StringBuilder sb = new StringBuilder();
        for (String key : propertiesToColumnsMap.keySet())
            sb.append(propertiesToColumnsMap.get(key) + "=" + key + ";");
        log.debug("columnMap [" + sb.toString() + "]");
        return sb.toString();
    }

    public void setFileFormat(String format) {
        this.fileFormat = format;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public Map<String, String> getPropertiesToColumnsMap() {
        // Returns the live map, so changes made through it alter later column output.
        return propertiesToColumnsMap;
    }

    public PropertiesStatistics getPropertiesStatistic() {
        return propStat;
    }

}
