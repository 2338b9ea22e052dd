/*
 * Gives a molecule a hash from its atom composition and an equality from a structure search, so
 * that HashedData can place molecules in hash-based collections. The hash is computed once and
 * cached. The searcher is built on the first comparison with this molecule as the query and is
 * then reused, with each equals call setting the other molecule as the target.
 */
package beldetia.jchem.simpledb;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.HashMap;
import java.util.Map;

class HashedMolecule {

    private final Molecule molecule;
    private SimpleSearcher searcher;

    public HashedMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    private int hashCode = -1;

    // Hash built from the count of atoms per atomic number, computed lazily.
    @Override
    public int hashCode() {
        if (hashCode < 0) {
            Map<Integer, Integer> atoms = new HashMap<Integer, Integer>();
            for (MolAtom molAtom : molecule.getAtomArray()) {
                int atno = molAtom.getAtno();
                int count = atoms.containsKey(atno) ? atoms.get(atno) : 0;
                atoms.put(atno, count + 1);
            }

            hashCode = 0;
            for (Integer atno : atoms.keySet()) {
                // Each atomic number is weighted by 2^atno - 1, so water (two H, atno 1, and one
                // O, atno 8) hashes to 1*2 + 255*1 = 257, and the order of the atoms does not
                // matter.
                int multiplier = (int) Math.pow(2, atno) - 1;
                hashCode += multiplier * atoms.get(atno);
            }
        }

        return hashCode;
    }

    static int equal = 0;

    // Equality is decided by a structure match of this molecule against the other one.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HashedMolecule) {
            Molecule target = ((HashedMolecule) obj).molecule;
            // The shared searcher is retargeted in place, so every comparison overwrites the
            // target left by the previous one.
            getSearcher().setTarget(target);
            try {
                return getSearcher().isMatching();
            } catch (SearchException e) {
                // A failed search counts as not equal instead of propagating the error.
                return false;
            }
        }
        // Unwraps a HashedData argument and compares against its stored value.
        if (obj instanceof HashedData) {
            return equals(((HashedData<?>) obj).getData());
        }
        return false;
    }

    private SimpleSearcher getSearcher() {
        if (searcher == null) {
            searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL);
            searcher.setQuery(molecule);
        }
        return searcher;
    }

}
