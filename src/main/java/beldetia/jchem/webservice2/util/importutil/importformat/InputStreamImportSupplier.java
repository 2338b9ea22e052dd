/*
 * Supplier for a stream that can be read only once. The format analyzer looks ahead into it, and
 * the stream the analyzer returns is what gets read afterwards, instead of the original. Analysis
 * reports no progress, so the reading band starts at 0 percent, and an unknown length disables
 * progress reporting altogether.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.experimental.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamImportSupplier extends AbstractStreamImportSupplier {

    private final InputStream in;
    private final Long contentLength;
    private final int lookAheadBufferSize;
    private final String providedFormat;
    private final PropertiesStatistics.TypeResolver typeResolver;
    
    public InputStreamImportSupplier(final InputStream in,
            final Long contentLength, final int lookAheadBufferSize,
            final String providedFormat, final PropertiesStatistics.TypeResolver typeResolver) {
        Preconditions.checkArgument(in != null, "InputStream must be provided fro InputStreamImportFormatSupplier");
        this.in = in;
        this.contentLength = contentLength;
        this.lookAheadBufferSize = lookAheadBufferSize;
        this.providedFormat = providedFormat;
        this.typeResolver = typeResolver;
    }

    @Override
    protected AnalyzedData analyze(final ImportCallback callback)
            throws IOException {
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer();
        
        // When the whole content fits in the look-ahead buffer, the buffer is set to half the
        // length. For example, length 1000 with a configured 4096 gives 500. Otherwise the
        // configured size is used, which includes the case of an unknown length.
        if (contentLength != null && contentLength <= lookAheadBufferSize) {
            analyzer.setLookAheadBufferSize(
                    new Long(contentLength / 2).intValue());
        } else {
            analyzer.setLookAheadBufferSize(lookAheadBufferSize);
        }
        
        InputStream analyzed;
        try {
            // The stream returned here, not in, is passed on for reading records.
            analyzed = analyzer.analyzeInput(in, typeResolver, providedFormat);
        } catch (InterruptedException e) {
            // Rewrapped because analyze may only throw IOException.
            throw new IOException(e.getMessage(), e);
        }
        final ImportFormatInformation formatInfo = analyzer.getDataFormat();
        checkAndOverrideFormat(providedFormat, formatInfo);
        final double percentProcessed = 0D;
        return new AnalyzedData(analyzed, contentLength, formatInfo, percentProcessed);
    }

}
