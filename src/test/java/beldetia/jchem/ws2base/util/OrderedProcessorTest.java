/*
 * Checks that OrderedProcessor, running work on a four-thread pool, hands back results in input
 * order although later inputs finish first, and that a failing item shows up at its own position:
 * as a failed BatchResult in batch mode, or as an IllegalStateException from next() on the plain
 * iterator.
 */
package beldetia.jchem.ws2base.util;

import static org.junit.Assert.assertEquals;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class OrderedProcessorTest {

    /**
     * Four threads, so several items run at once and can finish out of order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /**
     * Later items finish first; 13 fails.
     */
    private final OrderedProcessor<Integer, Integer, String> processor = OrderedProcessor.newProcesor(executor,
            new ParallelProcessor.Processor<Integer, Integer, String>() {
                @Override
                public Integer process(Integer input, String context) throws Exception {
                    // Input 0 sleeps 40 ms and input 39 only 1 ms, so later items finish first and
                    // any ordering in the output comes from the processor.
                    Thread.sleep(40 - input);
                    if (input == 13) {
                        throw new IllegalArgumentException("unlucky");
                    }
                    return input * 2;
                }
            });

    @Test
    public void resultsComeInInputOrder() {
        List<Integer> input = Lists.newArrayList(ContiguousSet.create(Range.closed(0, 39), DiscreteDomain.integers()));
        // 13 is taken out because it throws; the other 39 values are expected back doubled, in the
        // same order.
        input.remove(Integer.valueOf(13));
        List<Integer> expected = Lists.newArrayList();
        for (Integer i : input) {
            expected.add(i * 2);
        }
        assertEquals(expected, Lists.newArrayList(processor.createBufferedProcessor(input.iterator(), null)));
    }

    @Test
    public void failuresStayWithTheirItem() throws Exception {
        List<Object> results = Lists.newArrayList();
        // One BatchResult per input, in input order; tryGetResult rethrows the
        // IllegalArgumentException raised for 13.
        for (BatchResult<Integer> result : processor.createBufferedProcessorBatch(ImmutableList.of(12, 13, 14), null)) {
            try {
                results.add(result.tryGetResult());
            } catch (IllegalArgumentException e) {
                results.add(e.getMessage());
            }
        }
        assertEquals(ImmutableList.<Object>of(24, "unlucky", 28), results);
        Iterator<Integer> iterator = processor.createBufferedProcessor(ImmutableList.of(12, 13).iterator(), null);
        assertEquals(Integer.valueOf(24), iterator.next());
        try {
            // The plain iterator reports the failure as an IllegalStateException whose cause is
            // the original exception.
            iterator.next();
            throw new AssertionError("failure not reported");
        } catch (IllegalStateException e) {
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }
}
