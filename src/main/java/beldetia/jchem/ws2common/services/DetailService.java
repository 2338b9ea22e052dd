/*
 * JAX-RS contract for reading a single row by the integer cd_id path segment, plus the headers
 * that describe its columns.
 */
package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.JsonResult;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * One row of a table with its headers.
 */
public interface DetailService {

    /**
     * The single row comes back in the same JsonResult shape a search page uses.
     */
    @GET
    @Path("/detail/{cd_id}")
    @Produces(MediaType.APPLICATION_JSON)
    JsonResult getDetail(@PathParam("cd_id") int cdId) throws Exception;

    @GET
    @Path("/headers")
    @Produces(MediaType.APPLICATION_JSON)
    List<HeaderInfo> getHeaders() throws Exception;
}
