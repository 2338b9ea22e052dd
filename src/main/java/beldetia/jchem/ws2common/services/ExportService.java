/*
 * JAX-RS contract that streams a table export as an octet stream. A client exports at once, from
 * query parameters or a JSON MolExportRequest, or in two steps: POST the request to
 * /export/resource, get a URI back as text, then GET it.
 */
package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.MolExportRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

/**
 * Exports a table in a chosen format, directly or through a short-lived download resource.
 */
public interface ExportService {

    /**
     * Takes the raw servlet request rather than a bound body, leaving parameter reading to the
     * implementation.
     */
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    StreamingOutput export(@Context HttpServletRequest httpRequest, @Context HttpServletResponse response)
            throws Exception;

    /**
     * The servlet response is handed in so headers can be set before the returned StreamingOutput
     * writes any data.
     */
    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    StreamingOutput export(MolExportRequest request, @Context HttpServletResponse response) throws Exception;

    /**
     * Returns the URI of the prepared download.
     */
    @POST
    @Path("/export/resource")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    String createExportResource(MolExportRequest request, @Context UriInfo uriInfo) throws Exception;

    /**
     * Second step of the two-step export; resourceId is the last segment of the path.
     */
    @GET
    @Path("/export/resource/{resourceId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    StreamingOutput exportFromResource(@PathParam("resourceId") String resourceId,
            @Context HttpServletResponse response) throws Exception;
}
