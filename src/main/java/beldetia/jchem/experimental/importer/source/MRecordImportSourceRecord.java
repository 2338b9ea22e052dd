/*
 * Exposes one record read by an MRecordReader as an ImportSourceRecord. The type set at
 * construction decides which accessor may be used: getByteArray works only for BINARY and
 * getString only for STRING, and the mismatched call throws IllegalStateException. Properties are
 * read from the record's property container, and a missing container yields no attributes.
 */
package beldetia.jchem.experimental.importer.source;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

class MRecordImportSourceRecord implements ImportSourceRecord {

  private final MRecord record;
  private final MRecordReader reader;
  /**
   * The constructor always overwrites this default.
   */
  private RecordType type = RecordType.BINARY;

  public MRecordImportSourceRecord(final MRecord record, final MRecordReader reader,
      final RecordType type) {
    this.record = record;
    this.reader = reader;
    this.type = type;
  }

  @Override
  public byte[] getByteArray() {
    if (record == null) {
      throw new IllegalStateException("No record available!");
    }
    if (!type.equals(RecordType.BINARY)) {
      throw new IllegalStateException("Use the getNextString() for string formats");
    }
    return record.getMolBytes();

  }

  @Override
  public String getString() {
    if (record == null) {
      throw new IllegalStateException("No record available!");
    }
    if (!type.equals(RecordType.STRING)) {
      throw new IllegalStateException("Use the getNextByteArray() for binary formats");
    }
    String s = record.getMolString();
    if (s == null || "".equals(s)) {
      // When the record's own mol string is null or empty, the text is rebuilt from the reader's
      // current header, the raw record string and the footer, skipping a null header or footer.
      s = fixedGetMolString(reader, record);
    }
    return s;
  }

  @Override
  public Molecule getMolecule() {
    // This record type offers no parsed molecule.
    return null;
  }

  @Override
  public Object getAttribute(String key) {
    if (record == null) {
      throw new IllegalStateException("No record available!");
    }
    MPropertyContainer props = record.getPropertyContainer();
    if (props == null) {
      return null;
    }
    return props.getObject(key);
  }

  private static String fixedGetMolString(MRecordReader reader, MRecord record) {
    String header = reader.getHeaderAsString();
    String footer = reader.getFooterAsString();
    StringBuilder src = new StringBuilder();
    if (header != null) {
      src.append(header);
    }
    src.append(record.getString());
    if (footer != null) {
      src.append(footer);
    }
    return src.toString();
  }

  @Override
  public Set<String> getAttributeKeys() {
    MPropertyContainer props = record.getPropertyContainer();
    // A LinkedHashSet keeps the container's key order, and no container gives an empty set.
    return Sets.newLinkedHashSet(Arrays.asList(props == null ? new String[0] : props.getKeys()));
  }

  @Override
  public RecordType getType() {
    return type;
  }
}
