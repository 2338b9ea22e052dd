/*
 * Import options for one table: the target table, duplicate filtering, input format, and untyped
 * extra batch data and column mappings. The monitor id, property mappings and look-ahead size come
 * from CommonImportParameters.
 */
package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2chapi.importer.CommonImportParameters;

/**
 * Parameters of an import into a table.
 */
public class ImportParameters extends CommonImportParameters {

    private String tableName;
    /**
     * False unless set.
     */
    private boolean duplicateFiltering;
    private String inputFormat;
    /**
     * Typed as Object, so its shape is decided by whatever reads it.
     */
    private Object additionalBatchData;
    /**
     * Also an untyped Object, left for the reader to interpret.
     */
    private Object columnMappings;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public Object getAdditionalBatchData() {
        return additionalBatchData;
    }

    public void setAdditionalBatchData(Object additionalBatchData) {
        this.additionalBatchData = additionalBatchData;
    }

    public Object getColumnMappings() {
        return columnMappings;
    }

    public void setColumnMappings(Object columnMappings) {
        this.columnMappings = columnMappings;
    }

    @Override
    public String getProvidedInputFormat() {
        // Returns the same field as getInputFormat, so leaving inputFormat null asks for the
        // format to be detected.
        return inputFormat;
    }
}
