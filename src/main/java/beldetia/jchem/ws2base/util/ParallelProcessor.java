package beldetia.jchem.ws2base.util;

/**
 * Processing of items that may run in parallel.
 */
public class ParallelProcessor {

    /**
     * Computes the result of one input item.
     */
    public interface Processor<R, I, C> {
        /**
         * Runs on executor threads, several items at once; a thrown exception becomes that item's
         * failure.
         */
        R process(I input, C context) throws Exception;
    }
}
