/*
 * Source of molecules that writes them into a given output stream under a callback and reports the
 * column headers that stream needs.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import java.util.Map;

public interface ImportMoleculeProvider {
    PropertiesStatistics writeMolecules(MoleculeOutputStream out, ImportCallback callback) throws Exception;
    Map<String, HeaderInfo> getColumnHeaders();
}
