/*
 * Turns the records of an ImportSource back into ChMolecule objects, one per record, created only
 * as the iterator is advanced. Every attribute of a record is passed through a
 * PropertiesStatistics instance, and the value that instance returns, not the raw one, is stored
 * in the molecule's additional data, so the statistics grow with each record consumed. The stream,
 * file and classpath constructors all end up reading through an MRecordReaderImportSource.
 */
package beldetia.jchem.experimental.importer.source;

import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.collect.AbstractIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChMoleculeIterator extends AbstractIterator<ChMolecule> {

  private final ImportSource importSource;

  /**
   * Covers only the records iterated so far; it describes the whole input only once iteration is
   * complete.
   */
  private final PropertiesStatistics propertiesStatistics = new PropertiesStatistics(new DefaultTypeResolver());

  public PropertiesStatistics getPropertiesStatistics() {
    return propertiesStatistics;
  }

  public ChMoleculeIterator(String classPathResource) throws IOException, InterruptedException {
    this(ChMoleculeIterator.class.getClassLoader().getResourceAsStream(classPathResource));
  }

  public ChMoleculeIterator(File file) throws IOException, InterruptedException {
    this(new FileInputStream(file));
  }

  public ChMoleculeIterator(InputStream inputStream) throws IOException, InterruptedException {
    // Format detection uses a look-ahead buffer of 10 * 1024 = 10240; the int literal boxes and
    // selects the Integer overload.
    this(new MRecordReaderImportSource(inputStream, 10 * 1024));
  }

  public ChMoleculeIterator(final ImportSource importSource) throws IOException {
    this.importSource = importSource;
  }

  @Override
  protected ChMolecule computeNext() {
    if (!importSource.hasNext()) {
      return endOfData();
    }
    try {
      final ImportSourceRecord record = importSource.next();
      final ChMolecule molecule;
      switch (record.getType()) {
        case BINARY:
          molecule = new ChMolecule(record.getByteArray(), null);
          break;
        case MOLECULE:
          molecule = new ChMolecule(record.getMolecule());
          break;
        case STRING:
          molecule = new ChMolecule(record.getString(), null);
          break;
        default:
          // TODO This should not happen at all
          molecule = null;
      }
      for (String attributeKey : record.getAttributeKeys()) {
        Object value = record.getAttribute(attributeKey);
        value = propertiesStatistics.update(attributeKey, value);
        molecule.getAdditionalData().put(attributeKey, value);
      }
      return molecule;
    } catch (Exception e) {
      // computeNext cannot throw checked exceptions, so any failure is rethrown unchecked with its
      // message and cause.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
