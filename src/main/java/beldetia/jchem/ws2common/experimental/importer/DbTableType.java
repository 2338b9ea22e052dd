package beldetia.jchem.ws2common.experimental.importer;

/**
 * Kind of structure table an import creates.
 */
public enum DbTableType {
    /**
     * The only value, so every import creates this kind of table.
     */
    ANY_STRUCTURES
}
