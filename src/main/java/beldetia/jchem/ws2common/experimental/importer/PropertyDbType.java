package beldetia.jchem.ws2common.experimental.importer;

/**
 * How the values of a property are stored.
 */
public enum PropertyDbType {
    /**
     * Only INT and DOUBLE merge into a shared type; any other differing pair becomes STRING.
     */
    STRING, INT, DOUBLE, DATETIME, BOOLEAN, BLOB
}
