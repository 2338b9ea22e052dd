/*
 * Converts the records of an import source into row data for the database update handler,
 * producing one CalculatedRowData per record. Each conversion borrows an UpdateHandler from the
 * shared pool and gives it back when the conversion ends, even on failure. getRowDataIterator
 * either converts lazily on the calling thread or hands the work to the executor through a
 * buffered ordered processor. Both paths use the same processor object and consume the single
 * source, so a second iterator continues where the first stopped.
 */
package beldetia.jchem.experimental.importer.rowdata;

import beldetia.formats.MolExporter;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.UpdateHandlerException;
import beldetia.jchem.experimental.importer.UpdateHandlerPool;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;
import beldetia.jchem.ws2base.util.OrderedProcessor;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

public class RowDataCalculator {

  private final ImportSource source;
  private final UpdateHandlerPool updateHandlerPool;
  private final ExecutorService executor;

  public RowDataCalculator(final ImportSource source, final UpdateHandlerPool updateHandlerPool,
      final ExecutorService executor) {
    this.source = source;
    this.updateHandlerPool = updateHandlerPool;
    this.executor = executor;
  }

  /**
   * Used by both iteration paths; process ignores its String context argument.
   */
  private final ParallelProcessor.Processor<CalculatedRowData, ImportSourceRecord, String> rowDataProcessor = 
      new ParallelProcessor.Processor<CalculatedRowData, ImportSourceRecord, String>() {

        @Override
        public CalculatedRowData process(final ImportSourceRecord input, final String context) throws Exception {
          return new CalculatedRowData(input, createRowData(input));
        }
      };

  /**
   * With true, records are converted on the executor via OrderedProcessor's buffered processor;
   * with false, Iterators.transform converts each record only when next() is called, on the
   * caller's thread.
   */
  public Iterator<CalculatedRowData> getRowDataIterator(final boolean bufferedMultiThreaded) {
    if (bufferedMultiThreaded) {
      return OrderedProcessor.newProcesor(executor, rowDataProcessor)
          .createBufferedProcessor(source, null);
    }
    return Iterators.transform(source, new Function<ImportSourceRecord, CalculatedRowData>() {

      @Override
      public CalculatedRowData apply(ImportSourceRecord input) {
        try {
          return rowDataProcessor.process(input, null);
        } catch (Exception e) {
          // apply cannot throw checked exceptions, so failures surface as IllegalStateException
          // carrying the original message and cause.
          throw new IllegalStateException(e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Dispatches on the record type to the matching createRowData overload; a missing payload raises
   * UpdateHandlerException before the handler is used.
   */
  private UpdateHandler.RowData createRowData(ImportSourceRecord record) throws NoSuchElementException,
      IllegalStateException, Exception {
    UpdateHandler updateHandler = updateHandlerPool.borrowObject();
    try {
      UpdateHandler.RowData rowData = null;
      switch (record.getType()) {
        case BINARY:
          byte[] structureBytes = record.getByteArray();
          if (structureBytes == null) {
            throw new UpdateHandlerException("no binary structure found!");
          }
          rowData = updateHandler.createRowData(structureBytes);
          break;
        case MOLECULE:
          Molecule structure = record.getMolecule();
          if (structure == null) {
            throw new UpdateHandlerException("no structure found!");
          }
          // A parsed molecule has no overload of its own, so it is serialized to an MRV string and
          // converted like string input.
          rowData = updateHandler.createRowData(MolExporter.exportToFormat(structure, "mrv"));
          break;
        case STRING:
          String structureString = record.getString();
          // An empty string is rejected just like null.
          if (structureString == null || "".equals(structureString)) {
            throw new UpdateHandlerException("no string structure found!");
          }
          rowData = updateHandler.createRowData(structureString);
          break;
        default:
          // unsupported RecordType
          break;
      }
      return rowData;
    } finally {
      // Runs on success and on every exception, so the handler goes back to the pool even when
      // conversion throws.
      updateHandlerPool.returnObject(updateHandler);
    }
  }
}
