/*
 * Supplier for byte content that can be opened more than once. The first stream is read through
 * the analyzer to detect the format and type statistics, and that pass reports the first 20
 * percent of progress. A second stream opened from the same source is then handed to the base
 * class for the actual import, so the source must yield the same bytes each time it is opened.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.experimental.importer.format.ImportFormatAnalyzer;
import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;

public class ByteSourceImportSupplier extends AbstractStreamImportSupplier {

    private final ByteSource source;
    private final Long contentLength;
    private final String providedFormat;
    private final PropertiesStatistics.TypeResolver typeResolver;
    
    public ByteSourceImportSupplier(final ByteSource source,
            final Long contentLength, final String providedFormat,
            final PropertiesStatistics.TypeResolver typeResolver) {
        Preconditions.checkArgument(source != null, "ByteSource must be provided from ByteSourceImportFormatSupplier");
        this.source = source;
        this.contentLength = contentLength;
        this.providedFormat = providedFormat;
        this.typeResolver = typeResolver;
    }

    @Override
    protected AnalyzedData analyze(final ImportCallback callback)
            throws IOException {
        // Analysis covers 0 to 20 percent. The base class scales reading over the rest, minus the
        // post-processing share.
        final double percentProcessed = 20D;
        ImportFormatAnalyzer analyzer = new ImportFormatAnalyzer ();
        ForwardingInputStream fin = new ForwardingInputStream(source.openStream(),
                new ForwardingInputStream.ProgressCallback() {
                    
                    @Override
                    public void onProgressChange(long bytesRead) {
                        if (contentLength == null) {
                            return;
                        }
                        // For example, 500 of 1000 bytes read reports 500 / 1000 × 20 = 10.0. With
                        // no length given, analysis reports no progress.
                        double percent = (double) bytesRead / contentLength * percentProcessed;
                        callback.setProgress(round(percent, 2));
                    }
                });
        try {
            analyzer.analyzeInputfully(fin, typeResolver, null, providedFormat);
        } finally {
            // Closed in finally so the first stream is released even when analysis throws.
            fin.close();
        }
        final ImportFormatInformation formatInfo = analyzer.getDataFormat();
        checkAndOverrideFormat(providedFormat, formatInfo);
        // The byte count measured during analysis, not the constructor's length, becomes the total
        // for reading progress. The fresh stream starts again at the beginning.
        return new AnalyzedData(source.openStream(), fin.getBytesRead(),
                formatInfo, percentProcessed);
    }

}
