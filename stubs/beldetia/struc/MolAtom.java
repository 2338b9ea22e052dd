/*
 * Stand-in for the atom of the structure toolkit, which no registry serves; backed by a CDK atom.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

public class MolAtom {

    private final IAtom atom;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    /**
     * Atomic number.
     */
    public int getAtno() {
        Integer number = atom.getAtomicNumber();
        return number == null ? 0 : number;
    }
}
