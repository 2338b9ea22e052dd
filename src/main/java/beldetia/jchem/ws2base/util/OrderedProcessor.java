/*
 * Runs a Processor over input items on the given executor, keeping up to 16 items submitted ahead
 * of the reader and returning results in input order through a first-in-first-out queue of
 * futures. process is the shared lazy iterator. createBufferedProcessor unwraps each BatchResult
 * and throws on a failed one, while createBufferedProcessorBatch hands out the BatchResults
 * themselves. The batch form starts processing over again on each iterator() call.
 */
package beldetia.jchem.ws2base.util;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Processes items in parallel on an executor, a bounded number ahead of the reader, and yields the
 * results in input order.
 */
public class OrderedProcessor<R, I, C> {

    /**
     * Caps the submitted but unread futures, which limits both the memory held and how far work
     * runs ahead of the reader.
     */
    private static final int BUFFER_SIZE = 16;

    private final ExecutorService executor;
    private final ParallelProcessor.Processor<R, I, C> processor;

    /**
     * Private, so instances come from newProcesor.
     */
    private OrderedProcessor(ExecutorService executor, ParallelProcessor.Processor<R, I, C> processor) {
        this.executor = executor;
        this.processor = processor;
    }

    public static <R, I, C> OrderedProcessor<R, I, C> newProcesor(ExecutorService executor,
            ParallelProcessor.Processor<R, I, C> processor) {
        return new OrderedProcessor<R, I, C>(executor, processor);
    }

    /**
     * A failed item ends in an IllegalStateException, with the failure as cause, from the next()
     * that reaches it.
     */
    public Iterator<R> createBufferedProcessor(Iterator<I> input, C context) {
        // Nothing is submitted yet; the AbstractIterator submits work only when hasNext or next is
        // first called.
        final Iterator<BatchResult<R>> results = process(input, context);
        return new UnmodifiableIterator<R>() {
            @Override
            public boolean hasNext() {
                // This can block, because it makes the AbstractIterator compute the next element,
                // which waits on the oldest future.
                return results.hasNext();
            }

            @Override
            public R next() {
                try {
                    // The failed BatchResult has already left the buffer, so a caller that catches
                    // the exception and calls next() again moves on to the following item.
                    return results.next().tryGetResult();
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Each element holds the result or the failure of one item.
     */
    public Iterable<BatchResult<R>> createBufferedProcessorBatch(final Iterable<I> input, final C context) {
        return new Iterable<BatchResult<R>>() {
            @Override
            public Iterator<BatchResult<R>> iterator() {
                // Each iterator() call re-reads input.iterator() with a fresh buffer, so iterating
                // twice runs every item through the processor twice.
                return process(input.iterator(), context);
            }
        };
    }

    private Iterator<BatchResult<R>> process(final Iterator<I> input, final C context) {
        // Each iterator has its own queue. Polling the head, the oldest submission, keeps input
        // order even when later items finish first.
        final Deque<Future<R>> buffer = new ArrayDeque<Future<R>>();
        return new AbstractIterator<BatchResult<R>>() {
            @Override
            protected BatchResult<R> computeNext() {
                // Tops the queue up before waiting. With 20 inputs, the first call submits 16 and
                // returns item 1, the next submits item 17 and returns item 2, and so on.
                while (buffer.size() < BUFFER_SIZE && input.hasNext()) {
                    final I item = input.next();
                    // The final local captures this item, so each task works on its own element.
                    buffer.add(executor.submit(new Callable<R>() {
                        @Override
                        public R call() throws Exception {
                            return processor.process(item, context);
                        }
                    }));
                }
                // Empty only when the input is used up and every future has been handed out.
                if (buffer.isEmpty()) {
                    return endOfData();
                }
                try {
                    // Blocks until the oldest task finishes.
                    return BatchResult.of(buffer.poll().get());
                } catch (ExecutionException e) {
                    // Unwraps the executor's wrapper so the BatchResult carries the processor's
                    // own exception.
                    return BatchResult.failed(e.getCause());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. The polled item is reported as
                    // failed, and iteration can continue with the next future.
                    Thread.currentThread().interrupt();
                    return BatchResult.failed(e);
                }
            }
        };
    }
}
