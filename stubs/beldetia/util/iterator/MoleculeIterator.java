/*
 * Stand-in for the molecule iterator of the structure toolkit, which no registry serves.
 */
package beldetia.util.iterator;

import beldetia.struc.Molecule;

public interface MoleculeIterator {

    boolean hasNext();

    Molecule next();
}
