/*
 * JAX-RS root of a database: its info, a filtered table list, and a locator that hands each
 * /table/{tableName} path to a SimpleTableService. The import endpoints are inherited too.
 */
package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.TableInfo;

import java.util.Collection;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * A database of tables.
 */
public interface SimpleDatabaseService<T> extends ImportService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    T getDatabaseInfo() throws Exception;

    /**
     * tag and description may repeat in the query string and arrive as sets.
     */
    @GET
    @Path("/table")
    @Produces(MediaType.APPLICATION_JSON)
    Collection<TableInfo> getTables(@QueryParam("include") String include, @QueryParam("tag") Set<String> matchingTags,
            @QueryParam("description") Set<String> descriptionFilter) throws Exception;

    /**
     * With no HTTP method annotation this is a sub-resource locator: JAX-RS dispatches the rest of
     * the path to the returned object.
     */
    @Path("/table/{tableName}")
    SimpleTableService table(@PathParam("tableName") String tableName);
}
