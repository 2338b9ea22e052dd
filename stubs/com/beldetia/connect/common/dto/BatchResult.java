/*
 * Stand-in for the batch result type of the connect library, which no registry serves: the value
 * or the failure of one item of a batch calculation.
 */
package com.beldetia.connect.common.dto;

public class BatchResult<T> {

    private final T result;
    private final Throwable error;

    private BatchResult(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> BatchResult<T> of(T result) {
        return new BatchResult<T>(result, null);
    }

    public static <T> BatchResult<T> failed(Throwable error) {
        return new BatchResult<T>(null, error);
    }

    public Throwable getError() {
        return error;
    }

    /**
     * The value, or the failure of the item thrown.
     */
    public T tryGetResult() throws Exception {
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error != null) {
            throw new IllegalStateException(error.getMessage(), error);
        }
        return result;
    }
}
