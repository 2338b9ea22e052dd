/*
 * Wraps a MolExporter around the given stream. Each written molecule is copied through
 * cloneMolecule, its properties are replaced by its additional data as text, and the copy is
 * exported. The precalculated fields given to write are not used, and no preprocessors are
 * requested. flush and close pass straight to the exporter.
 */
package beldetia.jchem.ws2chapi.exporter;

import beldetia.formats.MolExporter;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes molecules in a structure file format, their additional data as properties: the given
 * columns, or all of it when no columns are given.
 */
public class MolExporterOutputStreamProvider implements MoleculeOutputStreamProvider {

    /**
     * Used by the no-argument constructor.
     */
    private static final String DEFAULT_FORMAT = "mrv";

    private final String format;

    public MolExporterOutputStreamProvider() {
        this(DEFAULT_FORMAT);
    }

    public MolExporterOutputStreamProvider(String format) {
        this.format = format;
    }

    @Override
    public MoleculeOutputStream getOutputStream(String tableName, final Map<String, HeaderInfo> columnHeaders,
            OutputStream out) throws Exception {
        // One exporter serves every write on this stream, so it is closed once, after the last
        // molecule.
        final MolExporter exporter = new MolExporter(out, format);
        return new MoleculeOutputStream() {
            @Override
            public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                final Molecule mol = molecule.getMolecule().cloneMolecule();
                // Clearing first means the exported record carries only the additional data set
                // below.
                mol.clearProperties();
                // With no column headers, the molecule's own label mapping is used, so all of its
                // additional data is written.
                molecule.processAdditionalData(
                        columnHeaders != null ? columnHeaders : molecule.getAdditionalDataLabelMapping(null),
                        new ChMolecule.TextAdditionalDataProcessor() {
                            @Override
                            protected void onProperty(int columnIndex, String key, String value) {
                                // Null values are skipped, so a column without a value gives no
                                // property at all rather than an empty one.
                                if (value != null) {
                                    mol.properties().set(key, value);
                                }
                            }
                        });
                exporter.write(mol);
            }

            @Override
            public void flush() throws IOException {
                exporter.flush();
            }

            @Override
            public void close() throws IOException {
                exporter.close();
            }
        };
    }

    @Override
    public Map<String, ? extends FieldCalculator<?, ChMolecule>> getPreprocessors() {
        // Null tells callers there is nothing to calculate before writing, which the interface
        // allows.
        return null;
    }
}
