package beldetia.jchem.ws2chapi.exporter;

import beldetia.jchem.ws2base.dto.ChMolecule;

import com.beldetia.connect.common.dto.BatchResult;

import java.io.IOException;
import java.util.Map;

/**
 * Sink for molecules; closing it marks the end of the data.
 */
public interface MoleculeOutputStream {

    void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception;

    /**
     * Pushes buffered output without ending the data, so more writes may follow.
     */
    void flush() throws IOException;

    void close() throws IOException;
}
