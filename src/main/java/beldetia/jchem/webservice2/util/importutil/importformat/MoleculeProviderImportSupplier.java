/*
 * Supplier for molecules that come from a provider instead of bytes, so no format detection or
 * stream reading takes place. One format information object, built from the type resolver at
 * construction, is shared by every source this supplier creates.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ChMoleculeImportSource;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.importer.util.ImportMoleculeIterator;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import java.io.IOException;

public class MoleculeProviderImportSupplier implements ImportSupplier {

    private final ImportMoleculeProvider molProvider;
    private final ImportFormatInformation formatInfo;
    
    public MoleculeProviderImportSupplier(
            final ImportMoleculeProvider molProvider,
            final PropertiesStatistics.TypeResolver typeResolver) {
        this.molProvider = molProvider;
        this.formatInfo = new ImportFormatInformation(typeResolver);
    }

    @Override
    public AnalyzedImportSource getImportSource(ImportCallback callback,
            double postProcessPercent) throws IOException {
        // Each call wraps the same provider and the callback in a new iterator; postProcessPercent
        // is not used.
        ImportSource source = new ChMoleculeImportSource(
                new ImportMoleculeIterator(molProvider, callback), formatInfo);
        return new AnalyzedImportSource(formatInfo, source);
    }

}
