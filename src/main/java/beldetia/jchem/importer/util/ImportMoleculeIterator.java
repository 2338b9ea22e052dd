/*
 * Turns a provider that pushes molecules into an output stream into a pull-style iterator. The
 * constructor starts a named background thread that runs the provider and feeds a bounded queue.
 * computeNext takes molecules from that queue on the consumer's thread. An identity-compared end
 * marker ends the iteration, and if the provider failed, computeNext rethrows that failure instead
 * of ending normally.
 */
package beldetia.jchem.importer.util;

import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportMoleculeIterator extends AbstractIterator<ChMolecule> {
    private static final Logger log = LoggerFactory.getLogger(ImportMoleculeIterator.class);
    private static final ThreadFactory FORWARDER_THREADFACTORY = new ThreadFactoryBuilder().setNameFormat("ImportIteratorThread-%s").build();
    /**
     * Capacity 40 limits memory: once 40 molecules wait unread, put blocks the provider thread
     * until the consumer takes one.
     */
    private BlockingQueue<ChMolecule> buffer = new LinkedBlockingQueue<>(40);
    /**
     * Compared by reference at computeNext, so a real molecule with the same content is never
     * mistaken for the end.
     */
    private static ChMolecule END_OF_DATA = new ChMolecule("cn", null);
    /**
     * The provider's failure, thrown to the consumer when it reaches the end marker.
     */
    private volatile Exception failure = null;

    /**
     * The producer thread starts here, so reading begins before the first hasNext call and runs
     * while the caller iterates.
     */
    public ImportMoleculeIterator(final ImportMoleculeProvider importProvider, final ImportCallback callback) {
        FORWARDER_THREADFACTORY.newThread(new Runnable() {
            public void run() {
                try {
                    importProvider.writeMolecules(new MoleculeOutputStream() {
                        public void write(ChMolecule molecule, Map<String, BatchResult<?>> preCalculatedFields) throws Exception {
                            buffer.put(molecule);
                        }

                        public void flush() throws IOException {
                        }

                        public void close() throws IOException {
                            try {
                                // The marker can arrive both from close and after writeMolecules
                                // returns; the consumer stops at the first, since AbstractIterator
                                // does not call computeNext again after endOfData.
                                buffer.put(END_OF_DATA);
                            } catch (InterruptedException e) {
                                throw new IllegalStateException(e.getMessage(), e);
                            }
                        }
                    }, callback);
                    buffer.put(END_OF_DATA);
                } catch (Exception e) {
                    // On failure the marker still ends the consumer's wait, and computeNext then
                    // throws the failure.
                    log.error(e.getMessage(), e);
                    failure = e;
                    Uninterruptibles.putUninterruptibly(buffer, END_OF_DATA);
                }

            }
        }).start();
    }

    protected ChMolecule computeNext() {
        try {
            ChMolecule result = buffer.take();
            // A molecule is returned as is; only the marker leads to the failure check below.
            if (result != END_OF_DATA) {
                return result;
            } else if (failure != null) {
                throw new IllegalStateException(failure.getMessage(), failure);
            } else {
                return endOfData();
            }
        } catch (InterruptedException e) {
            // An interrupted consumer is reported as an unchecked exception because computeNext
            // cannot throw checked ones.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
