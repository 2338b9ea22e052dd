/*
 * Stand-in for the exception helpers of the connect library, which no registry serves: wraps
 * checked exceptions into unchecked ones.
 */
package com.beldetia.connect.common.util;

import java.util.concurrent.ExecutionException;

public class ExceptionHandler {

    public static IllegalStateException asIllegalState(Exception e) {
        Throwable cause = unwrap(e);
        if (cause instanceof IllegalStateException) {
            return (IllegalStateException) cause;
        }
        return new IllegalStateException(cause.getMessage(), cause);
    }

    public static IllegalArgumentException asIllegalArgument(Exception e) {
        Throwable cause = unwrap(e);
        if (cause instanceof IllegalArgumentException) {
            return (IllegalArgumentException) cause;
        }
        return new IllegalArgumentException(cause.getMessage(), cause);
    }

    /**
     * The failure of a task, rather than the ExecutionException that carries it.
     */
    static Throwable unwrap(Throwable e) {
        while (e instanceof ExecutionException && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
