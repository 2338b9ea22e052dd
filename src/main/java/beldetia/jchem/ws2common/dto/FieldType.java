package beldetia.jchem.ws2common.dto;

/**
 * Type of a column as shown to clients.
 */
public enum FieldType {
    ID, INTEGER, BIGINTEGER, DOUBLE, DOUBLE_FIXED, BOOLEAN, DATETIME, TEXT, COMPLEX, LINK, CHART, IMAGE, BINARY,
    B64_BINARY, MOLECULE, STRUCTURE, EXPLODED_MOLECULE, STRUCTUREDATA, UNKNOWN
}
