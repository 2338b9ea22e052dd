/*
 * Serves as the reader that MRecordReaderImportSource creates when the first byte read from its
 * input already hits end of stream. Its nextRecord returns null at once, so the source reports no
 * records, and its sdf format name feeds the choice of record type.
 */
package beldetia.jchem.experimental.importer.source;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;

/**
 * {@link MRecordReader} implementation that has no record and considered to be
 * an empty file of sdf kind.
 * 
 */
class EmptyMRecordReader implements MRecordReader {

  @Override
  public void close() throws IOException {
    // nothing to close
  }

  public LongVector detectRecordPositions(IntVector arg0) throws MolFormatException {
    return null;
  }

  @Override
  public MRecordReader getEncapsulatedReader() {
    return this;
  }

  public long getFilePointer() {
    return 0;
  }

  @Override
  public String getFooterAsString() {
    return null;
  }

  @Override
  public String getHeaderAsString() {
    return null;
  }

  public int getLineCount() {
    return 0;
  }

  public MolInputStream getMolInputStream() {
    return null;
  }

  public String getOptions() {
    return null;
  }

  /**
   * MRecordReaderImportSource looks this name up to choose between string and binary records.
   */
  @Override
  public String getRecognizedFormat() {
    return "sdf";
  }

  public boolean isPropertyRecord() {
    return false;
  }

  public boolean isSeekable() {
    return false;
  }

  /**
   * Null signals that no record follows, so the import source reports no records from the start.
   */
  @Override
  public MRecord nextRecord() throws MRecordParseException, IOException {
    return null;
  }

  public void seek(long arg0, int arg1, int arg2) throws IOException {
    // NOOP
  }

  public void setProgressMonitor(MProgressMonitor arg0) {
    // NOOP
  }

  public MRecord skipRecord() throws MRecordParseException, IOException {
    return null;
  }

}
