/*
 * JAX-RS contract for one table, reached through SimpleDatabaseService's locator. GET, PUT and
 * DELETE on the table path itself return its TableInfo, apply a TableOperation and drop the table;
 * subpaths give the row count, headers, search and data operations. Extending ImportService lets
 * imports be posted straight at the table.
 */
package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * One table: its rows, search and metadata.
 */
public interface SimpleTableService extends ImportService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo tableInfo() throws Exception;

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo update(TableOperation tableUpdate) throws Exception;

    /**
     * DELETE on the table path itself, with no subpath, still returns a TableInfo body.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    TableInfo drop() throws Exception;

    @GET
    @Path("/count")
    @Produces(MediaType.APPLICATION_JSON)
    Integer rowCount() throws Exception;

    /**
     * viewId is optional; when it is absent JAX-RS passes null.
     */
    @GET
    @Path("/headers")
    @Produces(MediaType.APPLICATION_JSON)
    List<HeaderInfo> listHeaderInfos(@QueryParam("viewId") String viewId) throws Exception;

    @POST
    @Path("/search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JsonResult search(MolRequest request, @Context UriInfo uriInfo) throws Exception;

    /**
     * GET form of search: there is no body, so the query inputs come from the servlet request.
     */
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    JsonResult simpleSearch(@Context HttpServletRequest httpRequest, @Context UriInfo uriInfo) throws Exception;

    @POST
    @Path("/data")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    DataOperationResult doDataOperation(DataOperation dataOperation) throws Exception;
}
