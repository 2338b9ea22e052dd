/*
 * Views a molecule's container together with a fixed map of extra properties. The map wins for
 * keys found in both.
 */
package beldetia.jchem.experimental.importer.format;

import beldetia.struc.MPropertyContainer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class MoleculePropertiesMPropAndMap implements MoleculeProperties {

    private final MPropertyContainer delegate;
    private final Map<String, Object> additionalProperties;

    public MoleculePropertiesMPropAndMap(MPropertyContainer container, Map<String, Object> properties) {
        // Copied at construction, so later changes to the caller's map do not reach this view.
        additionalProperties = new LinkedHashMap<String, Object>(properties);
        delegate = container;
    }

    @Override
    public Set<String> getAttributeKeys() {
        // Keeps the map's keys, then the container's in file order, so new columns keep that order.
        Set<String> keys = new LinkedHashSet<String>(additionalProperties.keySet());
        for (String oldKey : delegate.getKeys()) {
            if (!keys.contains(oldKey)) {
                keys.add(oldKey);
            }
        }
        return keys;
    }

    @Override
    public Object getAttribute(String key) {
        // Uses containsKey instead of a null check, so a map entry with a null value still hides
        // the container's value.
        if (additionalProperties.containsKey(key)) {
            return additionalProperties.get(key);
        } else {
            return delegate.getObject(key);
        }
    }

}
