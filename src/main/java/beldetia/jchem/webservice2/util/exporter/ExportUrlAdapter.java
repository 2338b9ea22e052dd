package beldetia.jchem.webservice2.util.exporter;

import java.util.Map;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Calculates the export URL of a resource, including its path parameters, before the results are exported.
 */
public interface ExportUrlAdapter {
    /**
     * Returns a builder for the export URL, made from the request URI and the given path
     * parameters.
     */
    UriBuilder prepareExportResourceUriBuilder(UriInfo uriInfo, Map<String, Object> pathParameters);
}
