package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.iface.FieldCalculator;
import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes molecules in one output format: a header for the given columns, then one molecule per
 * write.
 */
public interface MoleculeOutputStreamProvider {

    /**
     * columnHeaders may be null; MolExporterOutputStreamProvider then writes all additional data
     * of each molecule.
     */
    MoleculeOutputStream getOutputStream(String tableName, Map<String, HeaderInfo> columnHeaders, OutputStream out)
            throws Exception;

    /**
     * Fields the format needs calculated before the molecules are written; may be null.
     */
    Map<String, ? extends FieldCalculator<?, ChMolecule>> getPreprocessors();
}
