/*
 * A read-only view of one molecule's properties, as keys and values.
 */
package beldetia.jchem.experimental.importer.format;

import java.util.Set;

public interface MoleculeProperties {
    public Set<String> getAttributeKeys();
    public Object getAttribute(String key);
}
