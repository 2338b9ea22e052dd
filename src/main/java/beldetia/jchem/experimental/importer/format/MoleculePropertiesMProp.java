/*
 * Adapts an MPropertyContainer to MoleculeProperties, adding no properties of its own.
 */
package beldetia.jchem.experimental.importer.format;

import beldetia.struc.MPropertyContainer;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

class MoleculePropertiesMProp implements MoleculeProperties {

    private final MPropertyContainer delegate;

    public MoleculePropertiesMProp(MPropertyContainer container) {
        delegate = container;
    }

    @Override
    public Set<String> getAttributeKeys() {
        // Keeps the container's key order, and the LinkedHashSet drops any repeated key.
        return Sets.newLinkedHashSet(Arrays.asList(delegate.getKeys()));
    }

    @Override
    public Object getAttribute(String key) {
        return delegate.getObject(key);
    }

}
