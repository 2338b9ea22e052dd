/*
 * Pairs an import record with the row data computed from it, so later steps keep the record's
 * attributes alongside the result; both are fixed at construction.
 */
package beldetia.jchem.experimental.importer.rowdata;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.experimental.importer.source.ImportSourceRecord;

public class CalculatedRowData {

  private final ImportSourceRecord rec;
  private final UpdateHandler.RowData rowData;

  public CalculatedRowData(ImportSourceRecord rec, UpdateHandler.RowData rowData) {
    this.rec = rec;
    this.rowData = rowData;
  }

  public ImportSourceRecord getRec() {
    return rec;
  }

  public UpdateHandler.RowData getRowData() {
    return rowData;
  }
}
