package beldetia.jchem.experimental.importer.source;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.jchem.experimental.importer.format.ImportFormatAnalyzer;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import source based on the {@link MRecordReader} implementation. Works with
 * text based and binary based formats.
 * 
 */
public final class MRecordReaderImportSource implements ImportSource {

  /**
   * Reads records one ahead, so hasNext can answer without reading and read errors are reported
   * when the failing record is requested.
   */
  private static final Logger logger = LoggerFactory.getLogger(MRecordReaderImportSource.class);

  private MRecordReader reader;
  private MRecord nextRecord = null;
  private IOException fetchError = null;
  private RecordType type = RecordType.BINARY;

  public MRecordReaderImportSource(final InputStream inputStreamParam) throws IOException,
      InterruptedException {
    // Null look-ahead size means the analyzer's default size is used.
    this(inputStreamParam, (Integer) null);
  }
  
  /**
   * Creates an import source, detecting the format of the input.
   * 
   * @param inputStreamParam
   *          source input stream
   * @param lookAheadBufferSize
   *          look-ahead buffer size of the format analyzer; if null, the
   *          analyzer's own default is used; if 0, format detection is skipped
   * @throws IOException
   *           some exception
   * @throws InterruptedException
   *           some exception
   */
  public MRecordReaderImportSource(final InputStream inputStreamParam,
      final Integer lookAheadBufferSize) throws IOException, InterruptedException {
    final ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
    if (lookAheadBufferSize != null) {
      analyzer.setLookAheadBufferSize(lookAheadBufferSize);
    }
    // skip format detection if the buffer size is set to 0
    InputStream finalInput = (lookAheadBufferSize != null && lookAheadBufferSize == 0)
        ? inputStreamParam
        : analyzer.analyzeInput(inputStreamParam, null, null);
    init(finalInput, analyzer.getDataFormat() == null ? null : analyzer.getDataFormat().getFileFormat());
  }

  public MRecordReaderImportSource(final InputStream inputStream, final String specifiedFormat)
      throws IOException {
    if (specifiedFormat == null) {
      throw new InvalidParameterException("Format cannot be null");
    }
    init(inputStream, specifiedFormat);
  }

  /**
   * Must run before iteration: it creates the reader, picks the record type and prefetches the
   * first record. A null format, as when detection is skipped, is recognized by the reader.
   */
  private void init(InputStream inputStream, String specifiedFormat) throws IOException {
    logger.debug("specified format: " + specifiedFormat);
    if (inputStream == null) {
      throw new IllegalArgumentException("InputStream must be non null");
    }
    final MFileFormat format = MFileFormatUtil.getFormat(specifiedFormat);
    reader = createRecordReader(inputStream, format, specifiedFormat);
    final MFileFormat recognizedFormat = MFileFormatUtil.getFormat(reader.getRecognizedFormat());
    // Formats with flag 8 set and flag 32 clear are read as bytes; all others as strings.
    if (recognizedFormat.isFlagSet(8L)
        && !recognizedFormat.isFlagSet(32L)) {
      type = RecordType.BINARY;
    } else {
      type = RecordType.STRING;
    }
    fetchNextRecord();
  }

  private MRecordReader createRecordReader(InputStream inputStream, MFileFormat format,
      String providedFormat) throws IOException {
    // One byte is read and pushed back to detect empty input without consuming data.
    BufferedInputStream buffered = new BufferedInputStream(inputStream);
    buffered.mark(1);
    final int check = buffered.read();
    if (check < 0) {
      return new EmptyMRecordReader();
    }
    buffered.reset();
    try {
      MRecordReader recordReader =
          MFileFormatUtil.createRecordReader(buffered,
              format != null ? format.getName() : providedFormat);
      logger.debug("Recognized format: " + recordReader.getRecognizedFormat());
      // Formats with flag 128 set are unwrapped to their encapsulated reader.
      if (format != null && format.isFlagSet(128L)) {
        recordReader = recordReader.getEncapsulatedReader();
      }
      return recordReader;
    } catch (MolFormatException e) {
      throw new IOException("Exceprtion during instation of an MRecordReader", e);
    }
  }

  @Override
  public boolean hasNext() {
    // False after a read error, even if a record was read before it.
    return nextRecord != null && fetchError == null;
  }

  @Override
  public ImportSourceRecord next() {
    try {
      // A stored fetch error is thrown on the next call and again on every later call.
      if (fetchError != null) {
        throw fetchError;
      }
      if (nextRecord == null) {
        // Returns null rather than throwing NoSuchElementException when exhausted.
        return null;
      }
      ImportSourceRecord result = new MRecordImportSourceRecord(nextRecord, reader, type);
      // Prefetches the following record before returning, so the returned record comes from before
      // any later read error.
      fetchNextRecord();
      return result;
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private void fetchNextRecord() {
    try {
      nextRecord = reader.nextRecord();
    } catch (MRecordParseException e) {
      fetchError = new IOException("Error occured during reading the next record", e);
    } catch (IOException e) {
      fetchError = e;
    }
  }

  @Override
  public void remove() {
    throw new IllegalStateException("remove is not supported by this implementation");
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }
}
