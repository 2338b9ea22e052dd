/*
 * Stand-in for the web error helper of the connect library, which no registry serves: an error
 * response with a JSON body and a status that fits the failure.
 */
package com.beldetia.connect.common.util;

import com.google.common.collect.ImmutableMap;

import java.io.FileNotFoundException;
import java.util.NoSuchElementException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebApplicationExceptionHandler {

    /**
     * 400 for a bad argument, 404 for what is not there, 500 else; the body names the error.
     */
    public static WebApplicationException asWebApplicationException(Exception e, MediaType mediaType) {
        Throwable cause = ExceptionHandler.unwrap(e);
        if (cause instanceof WebApplicationException) {
            return (WebApplicationException) cause;
        }
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        if (cause instanceof IllegalArgumentException) {
            status = Response.Status.BAD_REQUEST;
        } else if (cause instanceof NoSuchElementException || cause instanceof FileNotFoundException) {
            status = Response.Status.NOT_FOUND;
        }
        String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
        return new WebApplicationException(cause, Response.status(status)
                .entity(ImmutableMap.of("error", cause.getClass().getSimpleName(), "message", message))
                .type(mediaType).build());
    }
}
