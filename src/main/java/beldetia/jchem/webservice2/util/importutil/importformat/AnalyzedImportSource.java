/*
 * Immutable pairing of the format information chosen for an import with the source that reads
 * records in that format. Import suppliers return it.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ImportSource;

public class AnalyzedImportSource {

    private final ImportFormatInformation formatInfo;
    private final ImportSource source;
    
    public AnalyzedImportSource(ImportFormatInformation formatInfo,
            ImportSource source) {
        this.formatInfo = formatInfo;
        this.source = source;
    }
    
    public ImportFormatInformation getFormatInfo() {
        return formatInfo;
    }
    
    public ImportSource getSource() {
        return source;
    }
    
}
