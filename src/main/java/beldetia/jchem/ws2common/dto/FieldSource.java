package beldetia.jchem.ws2common.dto;

/**
 * Where the values of a column come from.
 */
public enum FieldSource {
    DATABASE_JCHEM, DATABASE_USER, PROCESS
}
