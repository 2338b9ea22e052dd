/*
 * Maps a format string to the molecule output provider that writes it. xls and xlsx give a plain
 * SMILES-based Excel table, the ":jchem" variants give JChem Excel output with MRV structures, tsv
 * and csv give delimited text, and any other string is passed on as a MolExporter format name.
 */
package beldetia.jchem.webservice2.util.exporter;

import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2chapi.exporter.MolExporterOutputStreamProvider;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;

import com.google.common.base.Preconditions;

public class MoleculeOutputStreamProvicerFactory {

    public static MoleculeOutputStreamProvider createProvider(final String format,
            final GlobalCache cache) throws Exception {
        // Null or empty formats are rejected with an IllegalArgumentException carrying this
        // message.
        Preconditions.checkArgument((format != null) && !"".equals(format), "missing argument: format");

        MoleculeOutputStreamProvider result = null;

        // Matching is exact and case-sensitive, so "XLS" falls through to the MolExporter branch.
        if (format.equals("xls")) {
            result = new ExcelOutputStreamProvider("smiles", ExcelOutputStreamProvider.WorkbookStyle.HSSF,
                    ExcelOutputStreamProvider.ExcelExportType.SIMPLE_TABLE,
                    cache);
        } else if (format.equals("xlsx")) {
            result = new ExcelOutputStreamProvider("smiles", ExcelOutputStreamProvider.WorkbookStyle.XSSF,
                    ExcelOutputStreamProvider.ExcelExportType.SIMPLE_TABLE,
                    cache);
        } else if (format.equals("xls:jchem")) {
            // Excel providers check their format and workbook arguments in their constructors, so
            // a bad combination fails here rather than during export.
            result = new ExcelOutputStreamProvider("mrv", ExcelOutputStreamProvider.WorkbookStyle.HSSF,
                    ExcelOutputStreamProvider.ExcelExportType.JCHEM4EXCEL,
                    cache);
        } else if (format.equals("xlsx:jchem")) {

            result = new ExcelOutputStreamProvider("mrv", ExcelOutputStreamProvider.WorkbookStyle.XSSF,
                    ExcelOutputStreamProvider.ExcelExportType.JCHEM4EXCEL,
                    cache);
        } else if (format.equals("tsv")) {
            result = new CsvOutputStreamProvider('\t');
        } else if (format.equals("csv")) {
            result = new CsvOutputStreamProvider(',');
        } else {
            // Unrecognised names go to MolExporterOutputStreamProvider unchanged, for example
            // "sdf" or "mrv".
            result = new MolExporterOutputStreamProvider(format);
        }
        return result;
    }

}
