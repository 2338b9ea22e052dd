package beldetia.jchem.experimental.importer.source;

import beldetia.jchem.experimental.importer.format.MoleculeProperties;
import beldetia.struc.Molecule;

/**
 * One structure with its properties; getType tells which structure getter applies.
 */
public interface ImportSourceRecord extends MoleculeProperties {
  
  RecordType getType();
  
  String getString();

  byte[] getByteArray();

  /**
   * Returns the structure as a molecule object (only for sources that hold
   * already parsed molecules).
   */
  Molecule getMolecule();
}
