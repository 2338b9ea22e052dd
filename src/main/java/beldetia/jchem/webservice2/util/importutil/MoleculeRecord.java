/*
 * Holds one imported record's attributes by name. The default map keeps insertion order, and the
 * setter stores the given map itself.
 */
package beldetia.jchem.webservice2.util.importutil;

import java.util.LinkedHashMap;
import java.util.Map;

public class MoleculeRecord {

    private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
