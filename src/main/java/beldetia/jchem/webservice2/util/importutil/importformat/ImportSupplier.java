/*
 * Contract for building an analyzed import source; postProcessPercent is the share of progress
 * kept back for work done after reading.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.importer.util.ImportCallback;

import java.io.IOException;

public interface ImportSupplier {

    public AnalyzedImportSource getImportSource(final ImportCallback callback, final double postProcessPercent) throws IOException;
    
}
