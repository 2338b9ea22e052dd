/*
 * Form of a record's structure payload: text, bytes or parsed molecule.
 */
package beldetia.jchem.experimental.importer.source;

public enum RecordType {
  STRING, BINARY, MOLECULE
}
