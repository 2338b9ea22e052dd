/*
 * Works out a molecule stream's import format, plus a column mapping and statistics for each
 * property, either by reading the whole stream or by sampling its start. analyzeInputfully drives
 * MolImporter record by record. It feeds each molecule's properties into a new
 * ImportFormatInformation held in the format field, and can also pass each molecule to a callback.
 * analyzeAndImport collects the molecules that way. analyzeInput runs the same analysis on a
 * worker thread over a bounded prefix, then rewinds and pipes the whole stream back to the caller.
 * getDataFormat returns whatever the latest analysis built, so read it only after an analysis has
 * finished.
 */
package beldetia.jchem.experimental.importer.format;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.ws2base.util.UnitNormalizer;
import beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics;
import beldetia.struc.Molecule;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportFormatAnalyzer {

    private static Logger logger = LoggerFactory.getLogger(ImportFormatAnalyzer.class);
    /**
     * Replaced at the start of every analysis. In analyzeInput it is written on the worker thread,
     * and the semaphore release and acquire make that write visible to the caller.
     */
    private ImportFormatInformation format;

    /**
     * Used both as the buffer size and as the mark limit for the analyzed prefix.
     */
    private static final int DEFAULT_LOOK_AHEAD_BUFFER_SIZE = 1048576;
    private int lookAheadBufferSize = DEFAULT_LOOK_AHEAD_BUFFER_SIZE;

    public int getLookAheadBufferSize() {
        return lookAheadBufferSize;
    }


    /**
     * Sets the number of bytes looked ahead when analyzing the input.
     */
    public void setLookAheadBufferSize(int lookAheadBufferSize) {
        // Takes effect on the next analyzeInput call and is not range-checked. It must be
        // positive, or constructing the BufferedInputStream there throws.
        this.lookAheadBufferSize = lookAheadBufferSize;
    }

    /**
     * Formats a byte count into a human readable string for log messages.
     */
    public interface FileSizeFormatter {
        String formatSize(long size);
    }

    /**
     * Only shapes log text and has no effect on analysis.
     */
    private FileSizeFormatter fileSizeFormatter = new FileSizeFormatter() {
        @Override
        public String formatSize(long size) {
            return UnitNormalizer.FILE_SIZE_FORMATTER.getFormattedValue(size);
        }
    };

    public InputStream analyzeInput(InputStream in, PropertiesStatistics.TypeResolver typeResolver, String format)
            throws MolFormatException, IOException, InterruptedException {
        // Passes no additional property map, so only properties found in the molecules themselves
        // are analyzed.
        return analyzeInput(in, typeResolver, null, format);
    }

    /**
     * Each worker thread is named with a running count, which tells the forwarding threads apart.
     */
    private static final ThreadFactory ANALYZER_THREADFACTORY = new ThreadFactoryBuilder()
            .setNameFormat("InputAnalyzerThread-%s").build();

    /**
     * Blocks until analysis of the first lookAheadBufferSize bytes ends, not until forwarding
     * ends. It returns a stream with all the input's bytes. Analysis failures reach the caller
     * wrapped in IllegalStateException, while forwarding failures show up as an IOException when
     * the returned stream reaches its end.
     */
    private InputStream analyzeInput(final InputStream in, final PropertiesStatistics.TypeResolver typeResolver, final Map<String, Object> additionalProperties, final String format) throws MolFormatException, IOException, InterruptedException {

        final PipedInputStream result = new PipedInputStream();
        final Semaphore semaphore = new Semaphore(0);
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        final AtomicReference<IOException> forwardError = new AtomicReference<IOException>();
        // The buffer is as large as the look-ahead, so mark and reset can rewind over the whole
        // analyzed prefix.
        final BufferedInputStream buff = new BufferedInputStream(in, lookAheadBufferSize);

        // Empty input starts no thread: the format is recorded as unknown and the buffered stream
        // comes back as is.
        if (!isAvaliable(buff)) {
            this.format = new ImportFormatInformation(typeResolver);
            this.format.setFileFormat("unknown");
            return buff;
        }


        Runnable inputForwarder = new Runnable() {
            @Override
            public void run() {
                try {

                    // The pipe is connected here, before the semaphore is released, so it is
                    // already connected when the caller can first read it; reading an unconnected
                    // PipedInputStream fails.
                    OutputStream out = new PipedOutputStream(result);
                    try {
                        try {
                            logger.info("determineConfig based on first {}",
                                    fileSizeFormatter.formatSize(lookAheadBufferSize));
                            // The limit keeps analysis within the mark limit, so inner buffering
                            // cannot read past the mark and invalidate it. The reset in finally
                            // rewinds even when analysis throws.
                            buff.mark(lookAheadBufferSize);
                            try {
                                analyzeInputfully(ByteStreams.limit(buff, lookAheadBufferSize), typeResolver,
                                        additionalProperties, format);
                            } finally {
                                buff.reset();
                            }
                        } catch (Exception e) {
                            error.set(e);
                            // Rethrowing skips the copy. The finally blocks still close both ends,
                            // so the pipe reader sees end of stream.
                            throw e;
                        } finally {
                            // Released on success and on failure alike, so the caller blocked in
                            // acquire always wakes once. The error is set before the release, so
                            // the caller sees it.
                            semaphore.release();
                        }
                        long copiedBytes;
                        try {
                            // Copies from the rewound buffer, so the analyzed prefix is forwarded
                            // too. The call blocks whenever the pipe's buffer is full, until the
                            // caller reads.
                            copiedBytes = ByteStreams.copy(buff, out); // forward streams to import
                        } catch (IOException e) {
                            // Stored before the pipe is closed, so the reader fails at the end of
                            // the pipe instead of taking the truncated data as complete.
                            forwardError.set(e);
                            throw e;
                        }
                        logger.debug("{} data have been forwarded to import thread",
                                fileSizeFormatter.formatSize(copiedBytes));
                        out.flush();
                    } finally {
                        buff.close();
                        // Closing the writer is what lets the pipe reader see end of stream once
                        // every byte is forwarded.
                        out.close();
                    }
                } catch (final Exception e) {
                    // Analysis failures were already rethrown to the caller; failures during
                    // forwarding are logged here and thrown to the reader of the pipe.
                    if (error.get() == null) {
                        //only when the analysis did not already fail
                        logger.warn(e.getMessage()); // log error
                    }
                }
            }
        };
        ANALYZER_THREADFACTORY.newThread(inputForwarder).start();

        semaphore.acquire();
        Exception caught = error.get();
        if (caught != null) {
            // Any analysis failure, including MolFormatException, surfaces here unchecked, with
            // the original as its cause.
            throw new IllegalStateException(caught.getMessage(), caught);
        }
        // Turns a forwarding failure into an exception at end of stream, instead of a short read
        // that looks complete.
        return new FilterInputStream(result) {
            @Override
            public int read() throws IOException {
                return checkForwarded(super.read());
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return checkForwarded(super.read(b, off, len));
            }

            private int checkForwarded(int read) throws IOException {
                // Only end of stream is checked, since forwardError is set before the pipe is
                // closed and the reader gets -1.
                if (read < 0 && forwardError.get() != null) {
                    throw new IOException("reading the input failed: " + forwardError.get().getMessage(), forwardError.get());
                }
                return read;
            }
        };
    }

    /**
     * Peeks at one byte with mark, read and reset, so that byte stays in the stream. A reported
     * available count of zero counts as empty without trying a read.
     */
    private static boolean isAvaliable(BufferedInputStream buff) throws IOException {
        if (buff.available() < 1) {
            return false;
        }
        buff.mark(1);
        try {
            return buff.read() != -1;
        } finally {
            buff.reset();
        }
    }


    /**
     * see {@link #analyzeInputfully(java.io.InputStream, beldetia.jchem.ws2common.experimental.importer.PropertiesStatistics.TypeResolver, java.util.Map, String, MoleculeCallback)}
     */
    public int analyzeInputfully(InputStream input, PropertiesStatistics.TypeResolver typeResolver, Map<String, Object> additionalProperties, String format)
            throws MolFormatException, IOException {
        // Same analysis without a per-molecule callback.
        return analyzeInputfully(input, typeResolver, additionalProperties, format, null);
    }


    /**
     * <p/>
     * Returns number of Molecules in File by iteration through the input file.
     *
     * @param input      - the input java stream
     * @param format     - filetype definition for MolImporter
     * @param callback   - callback to notify about molecule
     * @return - number of molecules in the stream
     * @throws MolFormatException
     * @throws java.io.IOException
     */

    public int analyzeInputfully(InputStream input, final PropertiesStatistics.TypeResolver typeResolver, Map<String, Object> additionalProperties, String format,
                                 MoleculeCallback callback)
            throws MolFormatException, IOException {


        //------------------------------
        //
        //         VARIABLES
        //
        //------------------------------


        int molCounter = 0;
        // Kept in a local so that isAvaliable can check it after a failure for whether input
        // remains.
        BufferedInputStream buff = new BufferedInputStream(input);
        MolImporter importer = new MolImporter(buff, format);
        // Replaces any earlier result before reading starts, so the field reflects only this
        // stream.
        this.format = new ImportFormatInformation(typeResolver);
        this.format.setFileFormat(importer.getFormat());
        // The non-null placeholder makes the outer loop run at least once. The inner loops end
        // only on a null read, which also ends the outer loop.
        Molecule aMol = new Molecule();


        //-------------------------------
        //
        //      MAIN ANALYZE LOOP
        //
        //------------------------------


        while (aMol != null) {

            try {
                // The branch is chosen once per pass: with no map, only the molecule's own
                // properties are seen; otherwise the map's entries are merged into every molecule.
                if (additionalProperties == null)
                    // properties from molecules
                    while ((aMol = importer.read()) != null) {
                        // Properties are recorded before the callback sees the molecule and before
                        // it is counted.
                        this.format.extractAdditionalMappingInfo(new MoleculePropertiesMProp(aMol.properties()));
                        if (callback != null) {
                            callback.onMolecule(aMol);
                        }
                        molCounter++;
                    }
                else {

                    //properties from molecules and the additional map
                    while ((aMol = importer.read()) != null) {
                        this.format.extractAdditionalMappingInfo(new MoleculePropertiesMPropAndMap(aMol.properties(), additionalProperties));
                        if (callback != null) {
                            callback.onMolecule(aMol);
                        }
                        molCounter++;
                    }
                }
            } catch (Exception e) {
                // After a failure, reading resumes with the same importer while bytes remain; when
                // none are left, the loop ends and the count so far stands. For example, with five
                // records where the third throws and data remains, a warning is logged and reading
                // goes on, and only reads that did not throw raise molCounter.
                if (isAvaliable(buff)) {
                    logger.warn("determineConfig error: ({})", e.getMessage()); // log error
                } else {
                    break;
                }
            }
        }

        //------------------------------
        //
        //   DETERMINE DISPLAY TYPES
        //   AND RETURN NUMBER OF MOLS
        //
        //------------------------------


        //validating propertyType
        this.format.getPropertiesStatistic().validateDisplayTypes();
        // Display types are validated once, after the last record, so they reflect statistics from
        // the whole input.
        logger.info("determineConfig finished based on {} molecules", molCounter);
        return molCounter;
    }

    public List<Molecule> analyzeAndImport(InputStream in, PropertiesStatistics.TypeResolver typeResolver) throws Exception {
        return analyzeAndImport(in, typeResolver, null);
    }

    /**
     * Reads the whole stream, not a prefix, and passes a null format to MolImporter. Molecules
     * come back in read order, and the analysis stays available from getDataFormat.
     */
    public List<Molecule> analyzeAndImport(InputStream in, final PropertiesStatistics.TypeResolver typeResolver, Map<String, Object> additionalProperties) throws Exception {
        final List<Molecule> result = new ArrayList<Molecule>();
        analyzeInputfully(in, typeResolver, additionalProperties, null, new MoleculeCallback() {

            @Override
            public void onMolecule(Molecule mol) {
                result.add(mol);
            }
        });
        return result;
    }


    /**
     * Null until some analysis has started on this instance.
     */
    public ImportFormatInformation getDataFormat() {
        return this.format;
    }


    /**
     * Called once for each molecule read without failure, after its properties are recorded.
     */
    public static interface MoleculeCallback {
        void onMolecule(Molecule mol);
    }

}
