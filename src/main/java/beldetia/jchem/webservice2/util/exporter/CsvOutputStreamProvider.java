/*
 * Writes molecules as delimited text rows through opencsv. getOutputStream writes the header row
 * immediately and returns a stream whose write calls each add one row: the structure as text in
 * the first column, then the molecule's additional data. Reactions are exported as SMARTS and
 * other molecules as SMILES. The one CSVWriter is shared by the returned stream's write, flush and
 * close, so the header always comes before any data row.
 */
package beldetia.jchem.webservice2.util.exporter;

import au.com.bytecode.opencsv.CSVWriter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvOutputStreamProvider implements MoleculeOutputStreamProvider {
    final static Logger log = LoggerFactory.getLogger(CsvOutputStreamProvider.class);

    /**
     * Field delimiter handed to CSVWriter; the no-argument constructor uses a comma, and the
     * factory passes a tab for TSV.
     */
    private char separator;

    public CsvOutputStreamProvider() {
        this(',');
    }

    public CsvOutputStreamProvider(char separator) {
        this.separator = separator;
    }

    @Override
    public MoleculeOutputStream getOutputStream(final String tableName, final Map<String, HeaderInfo> columnHeaders,
            final OutputStream out)
            throws Exception {
        final CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(out), separator);
        // One slot more than there are headers because slot 0 is the STRUCTURE column; labels
        // follow the map's iteration order, e.g. headers labelled MW and Name give STRUCTURE, MW,
        // Name.
        String[] csvHeaders = new String[columnHeaders.size() + 1];
        csvHeaders[0] = "STRUCTURE";
        int i = 1;
        for (HeaderInfo header : columnHeaders.values()) {
            csvHeaders[i++] = header.getLabel();
        }
        csvWriter.writeNext(csvHeaders);

        return new MoleculeOutputStream() {
            final String exportStructure(ChMolecule structure) throws IOException {
                Molecule mol = structure.getMolecule();
                if (mol.isReaction()) {
                    return structure.exportToFormat("smarts");
                }
                return structure.exportToFormat("smiles");
            }

            @Override
            public void write(final ChMolecule mol, final Map<String, BatchResult<?>> preCalculatedFields)
                    throws Exception {
                // Same width as the header row; entries that no callback fills stay null.
                String[] line = new String[columnHeaders.size() + 1];
                line[0] = exportStructure(mol);

                mol.processAdditionalData(columnHeaders, new ChMolecule.TextAdditionalDataProcessor() {
                    @Override
                    protected void onProperty(int columnIndex, String key, String value) {
                        // Shifted by one because slot 0 holds this row's own structure.
                        line[columnIndex + 1] = value;
                    }

                    @Override
                    public void onStructureValue(int columnIndex, String key, ChMolecule value) {
                        try {
                            line[columnIndex + 1] = exportStructure(value);
                        } catch (IOException e) {
                            // A failed export is logged and leaves this entry unset, and the row
                            // is still written.
                            log.warn(e.getMessage(), e);
                        }
                    }
                });

                csvWriter.writeNext(line);
            }

            @Override
            public void flush() throws IOException {
                csvWriter.flush();
            }

            @Override
            public void close() throws IOException {
                csvWriter.close();
            }
        };
    }

    @Override
    public Map<String, FieldCalculator<?, ChMolecule>> getPreprocessors() {
        // Returns null, so no fields are precalculated for text output.
        return null;
    }

}
