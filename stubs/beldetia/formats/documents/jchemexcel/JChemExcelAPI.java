/*
 * Stand-in for the licensed Excel document API of the structure toolkit, which no registry
 * serves. No licence for it is to be had here, so its constructor always refuses.
 */
package beldetia.formats.documents.jchemexcel;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class JChemExcelAPI {

    private final Workbook workbook;
    private final OutputStream out;

    public JChemExcelAPI(Workbook workbook, OutputStream out) {
        this.workbook = workbook;
        this.out = out;
        throw new LicenseException("No valid license found for the Excel document API.");
    }

    public Sheet getOrCreateWorksheet(String name) {
        Sheet sheet = workbook.getSheet(name);
        return sheet != null ? sheet : workbook.createSheet(name);
    }

    public void addStructure(String sheetName, int column, int row, Molecule mol, String format) {
        throw new LicenseException("No valid license found for the Excel document API.");
    }

    public void finish() throws IOException {
        workbook.write(out);
        out.close();
    }
}
