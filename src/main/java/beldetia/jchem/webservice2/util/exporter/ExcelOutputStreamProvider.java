/*
 * Writes molecules into a single Excel worksheet, either as a plain table with a PNG picture and a
 * SMARTS text cell per structure or through the JChem Excel API, in xls or xlsx form. The
 * constructor stores the options and builds a PNG image processor, and getOutputStream creates an
 * ExcelOutputStream that builds the header row at once. Each write adds one row below it, and
 * close selects the sheet and finishes the output. Both the header layout and the column
 * arithmetic in write depend on the export type. SIMPLE_TABLE places data from column 2, while
 * JCHEM4EXCEL places it from column 1.
 */
package beldetia.jchem.webservice2.util.exporter;

import beldetia.formats.MolExporter;
import beldetia.formats.documents.jchemexcel.JChemExcelAPI;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2base.mapping.dto.MoleculeImage;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2common.calculator.dto.ImageParameters;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MolExportException;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelOutputStreamProvider implements MoleculeOutputStreamProvider {

    private static final Logger log = LoggerFactory.getLogger(ExcelOutputStreamProvider.class);

    public enum ExcelExportType {
        JCHEM4EXCEL, SIMPLE_TABLE
    }

    public enum WorkbookStyle {
        XSSF, HSSF
    }

    /**
     * Format name given to MolExporter for the early check and to the JChem Excel API for each
     * structure it adds.
     */
    private String targetFormat = null;// user argument! e.g. mol, smiles
    private ExcelOutputStreamProvider.WorkbookStyle style = null; // user argument! e.g. XSSF, HSSF
    private ExcelOutputStreamProvider.ExcelExportType exportType = null; // user argument! e.g. JCHEM4EXCEL, SIMPLE_TABLE

    private GlobalCache cache;
    /**
     * Renders structures to PNG bytes for SIMPLE_TABLE pictures; it is built once here and shared
     * by every stream this provider creates.
     */
    private ParallelProcessor.Processor<MoleculeImage, ChMolecule, FieldMapperContext> imageProcessor;

    public ExcelOutputStreamProvider(final String targetFormat, final WorkbookStyle style,
            final ExcelExportType exportType,
            final GlobalCache cache)
            throws MolExportException, IllegalArgumentException, IOException {  //standard HSSF(xls), XSSF(xlsx)
        this.targetFormat = targetFormat;
        this.style = style;
        this.exportType = exportType;
        this.cache = cache;
        ImageParameters imageParameters = new ImageParameters();
        imageParameters.setType("png");
        // The null second argument is passed as is to getProcessor.
        this.imageProcessor = cache.getBinaryImageCalculator().getProcessor(imageParameters, null);

        // exporters are created on a throwaway stream only to check the arguments early
        OutputStream out = new ByteArrayOutputStream();
        new MolExporter(out, targetFormat);
        // Only JCHEM4EXCEL has an API object to check; SIMPLE_TABLE needs nothing beyond the
        // MolExporter check above.
        switch (this.exportType) {
            case JCHEM4EXCEL:
                new JChemExcelAPI(getNewWorkbook(), out);
                break;
            case SIMPLE_TABLE:
                break;
        }
        out.close(); //dummy content
    }

    private Workbook getNewWorkbook() {
        // HSSF gives the binary .xls workbook; XSSF and any other value fall through to the .xlsx
        // workbook.
        switch (this.style) {
            case HSSF: // xls
                return new HSSFWorkbook();
            case XSSF: // xlsx
            default:
                return new XSSFWorkbook();
        }
    }

    /**
     * Holds the workbook, sheet and styles for one export. Rows are built in memory by write and
     * reach out only when close runs.
     */
    private class ExcelOutputStream implements MoleculeOutputStream {
        private OutputStream out = null;
        private Workbook wb = null;
        private Sheet sheet = null;
        private JChemExcelAPI excelApi = null;

        private CellStyle boldStyle = null;
        private CellStyle alignCenterStyle = null;
        private CellStyle alignCenterStyleWrap = null;
        private CellStyle dateStyle = null;

        /**
         * Row 0 holds the headers, so data rows start at 1; each write uses this index and then
         * increments it.
         */
        private int rowIndex = 1;// rows and extra columns are zero indexed
        private Map<String, HeaderInfo> columnHeaders = null;

        public ExcelOutputStream(String workSheetName, Map<String, HeaderInfo> columnHeaders, OutputStream out)
                throws FileNotFoundException, LicenseException {
            this.out = out;
            this.columnHeaders = columnHeaders;
            wb = getNewWorkbook();

            switch (exportType) {
                case JCHEM4EXCEL:
                    this.excelApi = new JChemExcelAPI(wb, out);
                    this.sheet = excelApi.getOrCreateWorksheet(workSheetName);
                    break;
                case SIMPLE_TABLE:
                    sheet = wb.createSheet(workSheetName);
                    break;
            }

            // create a new font and select arial 10 point font
            Font defaultFont = wb.createFont();
            defaultFont.setFontHeightInPoints((short)10);
            defaultFont.setFontName("Arial");
            defaultFont.setColor(IndexedColors.BLACK.getIndex());
            defaultFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
            defaultFont.setItalic(false);

            // Styles are created once per workbook and reused by every cell, since a workbook
            // holds only a limited number of cell styles.
            boldStyle = wb.createCellStyle();
            Font f = wb.createFont();
            f.setBoldweight(Font.BOLDWEIGHT_BOLD);
            boldStyle.setFont(f);

            alignCenterStyle = wb.createCellStyle();
            alignCenterStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

            alignCenterStyleWrap = wb.createCellStyle();
            alignCenterStyleWrap.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            alignCenterStyleWrap.setWrapText(true);

            dateStyle = wb.createCellStyle();
            dateStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            DataFormat df = wb.createDataFormat();
            // Date cells use this format; the value is still stored as a number, so it stays
            // sortable in Excel.
            dateStyle.setDataFormat(df.getFormat("dd-mm-yyyy"));

            // add headers
            Row headerRow = sheet.createRow(0); // first row
            Cell structureCell = headerRow.createCell(0, Cell.CELL_TYPE_STRING);
            structureCell.setCellStyle(boldStyle);
            structureCell.setCellValue("STRUCTURE");
            // Header cursor. SIMPLE_TABLE structures take two columns (picture and text), so
            // STRUCTURE is merged over columns 0 and 1 and the first data header lands at 2.
            // JCHEM4EXCEL puts the main structure in one column and starts at 1.
            int columnIndex = 2; // third column

            // just merge regions on SIMPLE TABLE
            switch (exportType) {
                case JCHEM4EXCEL: // next index will be 1
                    columnIndex = 1;
                    break;
                case SIMPLE_TABLE:
                    CellRangeAddress region = new CellRangeAddress(0, 0, 0, 1);
                    sheet.addMergedRegion(region);
                    columnIndex = 2;
                    break;
            }
            for (HeaderInfo column : this.columnHeaders.values()) {
                Cell headerCell = sheet.getRow(0).createCell(columnIndex, Cell.CELL_TYPE_STRING);
                headerCell.setCellStyle(boldStyle);
                headerCell.setCellValue(column.getLabel());
                // A structure-valued column gets two merged header cells, and the cursor skips an
                // extra column. For example, in SIMPLE_TABLE the headers Name, a structure column
                // and MW land at 2, at 3 merged with 4, and at 5. The same two-column step is
                // taken in write through extraColumnCounter.
                if (ChMolecule.isStructureColumn(column)) {
                    CellRangeAddress headerRegion = new CellRangeAddress(0, 0, columnIndex, columnIndex + 1);
                    columnIndex++;
                    sheet.addMergedRegion(headerRegion);
                }
                columnIndex++;
            }
        }

        /**
         * Places one structure at column columnIndex + startCol of the current row. That row must
         * already exist, so write creates it before any call here. A null molecule only sets the
         * column width.
         */
        private void drawStructure(final ChMolecule mol, int columnIndex, int startCol,
                Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
            // Widths are in 1/256 of a character, so this is about 20 characters.
            sheet.setColumnWidth(columnIndex + startCol, 256 * 20); // 256 * number of chars

            // draw images
            switch (exportType) {
                case JCHEM4EXCEL:
                    if (mol != null) {
                        ChMolecule displayMolecule = mol.getDisplayMolecule(false);
                        if (displayMolecule != null) {
                            this.excelApi
                                    .addStructure(this.sheet.getSheetName(), columnIndex + startCol, rowIndex, displayMolecule.getMolecule(),
                                            targetFormat);
                        }
                    }
                    break;
                case SIMPLE_TABLE:
                    if (mol != null) {
                        int pictureIndex = -1;
                        MoleculeImage molImage = imageProcessor.process(mol, null);
                        // The PNG bytes become a workbook picture, and the anchor spans exactly
                        // one cell. Its corner offsets run from 0,0 to 200,200 within that cell.
                        pictureIndex = wb.addPicture(molImage.getImage(), Workbook.PICTURE_TYPE_PNG);
                        if (pictureIndex > -1) {
                            Drawing drawing = sheet.createDrawingPatriarch();
                            drawing.createPicture(drawing.createAnchor(0, 0, 200, 200, columnIndex + startCol, rowIndex,
                                    columnIndex + startCol + 1, rowIndex + 1), pictureIndex);
                        }
                        Row currentRow = sheet.getRow(rowIndex);
                        // The text form goes in the column right after the picture, which is why
                        // structure columns are two wide.
                        Cell cell = currentRow.createCell(columnIndex + startCol + 1);
                        cell.setCellStyle(alignCenterStyleWrap);
                        cell.setCellType(Cell.CELL_TYPE_STRING);
                        try {
                            // SMARTS is tried first; if that export throws, the structure is
                            // written as MRV instead.
                            cell.setCellValue(mol.exportToFormat("smarts"));
                        } catch (Exception e) {
                            cell.setCellValue(mol.exportToFormat("mrv"));
                        }
                        sheet.setColumnWidth(columnIndex + startCol + 1, 256 * 17); // 256 * number of chars
                    }
                    break;
            }
        }

        @Override
        public void write(final ChMolecule mol, final Map<String, BatchResult<?>> preCalculatedFields)
                throws Exception {
            // The row is created before drawStructure because drawStructure looks it up with
            // getRow. The height of 100 points leaves room for the picture.
            final Row currentRow = sheet.createRow(rowIndex);
            currentRow.setHeightInPoints(100);
            drawStructure(mol, 0, 0, preCalculatedFields);

            Integer startCol_ = null;
            // Must match the header cursor start in the constructor, or data cells would shift
            // away from their headers.
            switch (exportType) {
                case JCHEM4EXCEL:
                    startCol_ = 1;
                    break;
                case SIMPLE_TABLE:
                    startCol_ = 2;
                    break;
            }

            final int startCol = startCol_;
            // The data callbacks share a cell address, columnIndex + startCol +
            // extraColumnCounter. extraColumnCounter counts the structure columns already seen in
            // this row, since each of them takes one more column than its index suggests.
            mol.processAdditionalData(columnHeaders, new ChMolecule.AdditionalDataProcessor() {
                private int extraColumnCounter = 0;
                private int lastExtraCol = -1;

                private void addExtraColumnAt(int columnIndex) {
                    // Counts each structure column once, even if it reports more than once, and
                    // only when it lies to the right of the last one counted. Later columns then
                    // shift by exactly one per structure column.
                    if (lastExtraCol >= columnIndex) {
                        return;
                    }
                    lastExtraCol = columnIndex;
                    extraColumnCounter++;
                }

                @Override
                public void onStringValue(int columnIndex, String key, String value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(alignCenterStyleWrap);
                    cell.setCellType(Cell.CELL_TYPE_STRING);
                    cell.setCellValue(value);
                }

                @Override
                public void onIntegerValue(int columnIndex, String key, Integer value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(alignCenterStyle);
                    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    cell.setCellValue(value);
                }

                @Override
                public void onDoubleValue(int columnIndex, String key, Double value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(alignCenterStyle);
                    cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                    cell.setCellValue(value);
                }

                @Override
                public void unhandledType(int columnIndex, String key, Object value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(alignCenterStyleWrap);
                    cell.setCellType(Cell.CELL_TYPE_STRING);
                    cell.setCellValue(value == null ? null : value.toString());
                }

                @Override
                public void onBinaryValue(int columnIndex, String key, byte[] value) {
                    /* skip */
                }

                @Override
                public void onDateValue(int columnIndex, String key, Date value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(dateStyle);
                    // A null date leaves a blank cell with the date style; otherwise the cell
                    // stores the date as a number shown through dateStyle.
                    cell.setCellType(value == null ? Cell.CELL_TYPE_BLANK : Cell.CELL_TYPE_NUMERIC);
                    if (value != null) {
                        cell.setCellValue(value);
                    }
                }

                @Override
                public void onStructureValue(int columnIndex, String key, ChMolecule value) {
                    try {
                        // Drawn before the counter is raised, so the picture uses this column's
                        // own offset, and only later columns shift by one. A drawing failure is
                        // logged and does not stop the row.
                        drawStructure(value, columnIndex, startCol + extraColumnCounter,
                                preCalculatedFields);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                    addExtraColumnAt(columnIndex);
                }

                @Override
                public void onBooleanValue(int columnIndex, String key, Boolean value) {
                    Cell cell = currentRow
                            .createCell(columnIndex + startCol + extraColumnCounter);
                    cell.setCellStyle(alignCenterStyleWrap);
                    cell.setCellType(value == null ? Cell.CELL_TYPE_BLANK : Cell.CELL_TYPE_BOOLEAN);
                    // A null value leaves the cell blank; unboxing it would throw.
                    if (value != null) {
                        cell.setCellValue(value);
                    }
                }

            });
            // Advanced only after all callbacks, so every cell of this molecule lands on the same
            // row.
            rowIndex++;
        }

        @Override
        public void close() throws IOException {
            // The written sheet becomes the selected tab when the file is opened.
            wb.setSelectedTab(wb.getSheetIndex(sheet.getSheetName()));
            switch (exportType) {
                case JCHEM4EXCEL:
                    // JCHEM4EXCEL hands completion to the API, which was built on out.
                    // SIMPLE_TABLE serializes the whole workbook here and then closes out.
                    excelApi.finish();
                    break;
                case SIMPLE_TABLE:
                    wb.write(out);
                    out.close();
                    break;
            }
        }

        @Override
        public void flush() throws IOException {
            // Flushes only the underlying stream. SIMPLE_TABLE rows stay in the workbook until
            // close writes them.
            out.flush();
        }
    }

    @Override
    public MoleculeOutputStream getOutputStream(final String tableName, final Map<String, HeaderInfo> columnHeaders,
            final OutputStream out) throws Exception {
        return new ExcelOutputStream(tableName, columnHeaders, out);
    }

    @Override
    public Map<String, ? extends FieldCalculator<?, ChMolecule>> getPreprocessors() {
        // Only SIMPLE_TABLE asks for images to be precalculated, under the key "image".
        // JCHEM4EXCEL returns null.
        switch (exportType) {
            case SIMPLE_TABLE:
                return ImmutableMap.<String, FieldCalculator<?, ChMolecule>> of(PRECALCULATED_IMAGE,
                        cache.getBinaryImageCalculator());
            default:
                return null;
        }
    }

    private final static String PRECALCULATED_IMAGE = "image";

}
