/*
 * Serves temporary databases as request-scoped JAX-RS resources whose path is "tempDb", optionally
 * followed by digits. The path segment picks the SimpleDbHandler from TempDbHandlerProvider, and
 * sub-resources under /table/{tableName} are SimpleTableResources on that handler. Imports loop
 * through an AbstractImportService back into this instance, as in SimpleTableResource.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.AbstractImportService;
import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.TempDbHandlerProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.services.ImportService;
import beldetia.jchem.ws2common.services.SimpleTableService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Request scope lets a fresh instance receive the path's tempDbName for each call, so one instance
 * never mixes databases.
 */
@Service
@Scope("request")
@Path("/{tempDbName: tempDb\\d*}")
public class SimpleTempDbResource extends ChImportableSimpleDb implements ImportAdapter, ImportService {

    @Autowired
    private TaskManager taskManager;

    @PathParam("tempDbName")
    private String tempDbName;

    @Autowired
    private FieldMapper fieldMapper;
    
    @Autowired
    private TempDbHandlerProvider tempDbProvider;

    @Autowired
    private GlobalCache globalCache;

    @Override
    protected String getDbConfigName() {
        // Null because the handler from tempDbProvider already points at the temporary database.
        return null;
    }

    @Override
    protected TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    protected SimpleDbHandler getDbHandler() {
        return getTempDbHandler();
    }
    
    private SimpleDbHandler getTempDbHandler() {
        // Looked up on every call instead of cached, so each use resolves the name from this
        // request's path.
        return tempDbProvider.getTempDb(tempDbName);        
    }


    private static final String TABLE_PATH = "/table/{tableName}";

    @Path(TABLE_PATH)
    public SimpleTableService getTable(@PathParam("tableName") final String tableName) {
        // A null dbConfigName is passed, matching getDbConfigName; the anonymous subclass supplies
        // the export URL this resource needs.
        return new SimpleTableResource(null, tableName, getTempDbHandler(), getTaskManager(), fieldMapper, globalCache) {
            @Override
            public UriBuilder prepareExportResourceUriBuilder(UriInfo uriInfo, Map<String, Object> parameters) {
                // These entries fill {tempDbName} and {tableName} in the class path and TABLE_PATH
                // when the builder is later expanded.
                parameters.put("tempDbName", tempDbName);
                parameters.put("tableName", tableName);
                return uriInfo.getBaseUriBuilder().path(SimpleTempDbResource.class).path(TABLE_PATH);
            }
        };
    }

    private AbstractImportService importService = new AbstractImportService() {

        @Override
        protected TaskManager getTaskManager() {
            // Goes through the overridable getter rather than the field, so a subclass that
            // changes getTaskManager is respected.
            return SimpleTempDbResource.this.getTaskManager();
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            // dirty loop
            return SimpleTempDbResource.this;
        }

    };

    @Override
    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        return importService.importFile(request);
    }
    
    @Override
    public ImportResultResponse importJson(ImportData importData) throws Exception {
        return importService.importJson(importData);
    }

    @Override
    protected String getTargetTableName() {
        return null;
    }
}
