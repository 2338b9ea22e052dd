/*
 * Imports molecules from a provider with the given parameters, synchronously or asynchronously,
 * and returns an ImportResultResponse describing the outcome.
 */
package beldetia.jchem.simpledb.v2;

import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;

public interface ImportCapable {
	ImportResultResponse importData(ImportMoleculeProvider molProvider, ImportParameters importParams, boolean async);
}
