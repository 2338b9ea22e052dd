/*
 * Skeleton for import suppliers that read a byte stream. A subclass's analyze detects the format
 * and returns the stream to read records from, along with progress bookkeeping. getImportSource
 * wraps that stream so that reading reports progress, then builds a record reader source for the
 * detected format. Progress is split into three bands: the share analysis already used, the
 * reading share, and a tail kept for the caller's post-processing.
 */
package beldetia.jchem.webservice2.util.importutil.importformat;

import beldetia.jchem.experimental.importer.format.ImportFormatInformation;
import beldetia.jchem.experimental.importer.source.ImportSource;
import beldetia.jchem.experimental.importer.source.MRecordReaderImportSource;
import beldetia.jchem.importer.util.ImportCallback;
import beldetia.jchem.webservice2.util.importutil.ForwardingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractStreamImportSupplier implements ImportSupplier {

    /**
     * Result of analyze. It holds the record stream, the expected byte count (null disables
     * progress while reading), the detected format, and the percent of progress analysis has
     * already consumed.
     */
    protected static class AnalyzedData {
        private final InputStream in;
        private final Long contentLength;
        private final ImportFormatInformation formatInfo;
        private final double percentProcessed;
        
        public AnalyzedData(InputStream in, Long contentLength,
                ImportFormatInformation formatInfo, double percentProcessed) {
            this.in = in;
            this.contentLength = contentLength;
            this.formatInfo = formatInfo;
            this.percentProcessed = percentProcessed;
        }
        
        public InputStream getIn() {
            return in;
        }
        
        public Long getContentLength() {
            return contentLength;
        }
        
        public ImportFormatInformation getFormatInfo() {
            return formatInfo;
        }
        
        public double getPercentProcessed() {
            return percentProcessed;
        }
    }
    
    private final static Logger LOG = LoggerFactory.getLogger(
            AbstractStreamImportSupplier.class);
    
    protected abstract AnalyzedData analyze (final ImportCallback callback) throws IOException ;
    
    /**
     * A non-null supplied format always replaces the detected one. The prefix check only picks the
     * log level: detected "sdf" with supplied "sdf2" logs an info, while supplied "smiles" logs a
     * warning but still wins. A null supplied format leaves the detection untouched.
     */
    protected static void checkAndOverrideFormat(final String providedFormat,
            final ImportFormatInformation determinedFormat) {
        if (providedFormat != null) {
            if (!providedFormat.startsWith(determinedFormat.getFileFormat())) {
                LOG.warn(
                        "provided input format is not compatible with detected {} <> {}, problems may occur",
                        providedFormat, determinedFormat.getFileFormat());
            } else {
                LOG.info("overriding detected inputFormat: {} -> {}",
                        determinedFormat.getFileFormat(), providedFormat);
            }
            determinedFormat.setFileFormat(providedFormat);
        }
    }

    @Override
    public AnalyzedImportSource getImportSource(final ImportCallback callback,
            final double postProcessPercent) throws IOException {
        // Analysis must finish first, because the record source needs the detected format name.
        final AnalyzedData data = analyze(callback);
        InputStream fin = new ForwardingInputStream(data.getIn(),
                new ForwardingInputStream.ProgressCallback() {
                    
                    @Override
                    public void onProgressChange(long bytesRead) {
                        if (data.getContentLength() == null) {
                            return;
                        }
                        // For example, with 20 percent used by analysis and postProcessPercent 10,
                        // reading half the bytes reports 20 + 0.5 × 70 = 55. A full read reaches
                        // 90, which leaves 10 for the caller.
                        double percent = data.getPercentProcessed()
                                + ((double) bytesRead / (double) data.getContentLength())
                                        * (100 - data.getPercentProcessed()
                                                - postProcessPercent);
                        callback.setProgress(round(percent, 2));
                    }
                });
        // The source reads through the counting wrapper, so progress moves as records are
        // consumed.
        ImportSource source = new MRecordReaderImportSource(fin,
                data.getFormatInfo().getFileFormat());
        return new AnalyzedImportSource(data.getFormatInfo(), source);
    }
    
    /**
     * BigDecimal takes the exact binary value of the double before rounding half-up, so 55.125
     * (exact in binary) becomes 55.13.
     */
    protected static double round (double value, int precision) {
        return new BigDecimal(value).setScale(precision,
                RoundingMode.HALF_UP).doubleValue();
    }

}
