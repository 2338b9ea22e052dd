/*
 * Adapts an iterator of ChMolecule objects into an ImportSource, building one record per molecule
 * only when Guava's AbstractIterator asks for the next element. The record type comes from the
 * runtime class of the molecule's source object, and the record's getters simply cast that object,
 * so each record must be read through the getter that matches its type. Attributes come from the
 * molecule's additional data. Before a record is handed out, the format information gets a chance
 * to inspect it.
 */
package beldetia.jchem.experimental.importer.source;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.struc.Molecule;

import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public class ChMoleculeImportSource extends AbstractIterator<ImportSourceRecord>
    implements
      ImportSource {

  private final Iterator<ChMolecule> input;
  private final ImportFormatInformation formatInfo;

  public ChMoleculeImportSource(final Iterator<ChMolecule> input,
      final ImportFormatInformation formatInfo) {
    this.input = input;
    this.formatInfo = formatInfo;
  }

  @Override
  protected ImportSourceRecord computeNext() {
    if (!input.hasNext()) {
      return endOfData();
    }
    final ChMolecule molecule = input.next();
    final Object source = molecule.getSource();
    final RecordType type;
    // String maps to STRING, byte[] to BINARY and Molecule to MOLECULE; any other class is
    // rejected.
    if (source instanceof String) {
      type = RecordType.STRING;
    } else if (source instanceof byte[]) {
      type = RecordType.BINARY;
    } else if (source instanceof Molecule) {
      type = RecordType.MOLECULE;
    } else {
      throw new IllegalStateException("Unhandled structure source: "
          + source.getClass().getName());
    }
    ImportSourceRecord record = new ImportSourceRecord() {

      @Override
      public RecordType getType() {
        return type;
      }

      @Override
      public String getString() {
        // Calling a getter that does not match the type fails with ClassCastException.
        return (String) source;
      }

      @Override
      public byte[] getByteArray() {
        return (byte[]) source;
      }

      @Override
      public Molecule getMolecule() {
        return (Molecule) source;
      }

      @Override
      public Set<String> getAttributeKeys() {
        // Read from getAdditionalData() on each call rather than copied when the record is built.
        return molecule.getAdditionalData().keySet();
      }

      @Override
      public Object getAttribute(String key) {
        return molecule.getAdditionalData().get(key);
      }
    };
    try {
      formatInfo.extractAdditionalMappingInfo(record);
    } catch (Exception e) {
      // extraction failures are ignored
    }
    return record;
  }

  /**
   * Does not touch the wrapped iterator.
   */
  @Override
  public void close() throws IOException {
    // nothing to close here
  }
}
