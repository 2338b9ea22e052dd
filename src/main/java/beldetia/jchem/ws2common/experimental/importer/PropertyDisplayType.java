package beldetia.jchem.ws2common.experimental.importer;

/**
 * How the values of a property are shown.
 */
public enum PropertyDisplayType {
    /**
     * NUMBER, DATETIME, BOOLEAN and BASE64 are reset to fit the db type; the others are kept.
     */
    TEXT, NUMBER, DATETIME, BOOLEAN, BASE64, STRUCTURE, MARKUSH, REACTION, CHART, IMAGE, LINK
}
