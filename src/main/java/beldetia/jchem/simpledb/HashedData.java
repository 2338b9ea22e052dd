/*
 * Wraps a value for hash-based collections. Molecule and ChMolecule values become HashedMolecule,
 * so their hash and equality follow chemical structure rather than object identity.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.struc.Molecule;

class HashedData<V> {
    /**
     * Holds a HashedMolecule, the original value, or null.
     */
    protected final Object data;

    public HashedData(V data) {
        if (data instanceof Molecule) {
            this.data = new HashedMolecule((Molecule) data);
        } else if (data instanceof ChMolecule) {
            this.data = new HashedMolecule(((ChMolecule) data).getMolecule());
        } else {
            this.data = data;
        }
    }

    @Override
    public int hashCode() {
        if (data == null) {
            return 0;
        }
        return data.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (data == null) {
            return obj == null;
        }
        return data.equals(obj);
    }

    public Object getData() {
        return data;
    }
}
