/*
 * Exposes one configured simple database over REST under /simpledata/{dbConfigId}: the database
 * name, its tables, per-table sub-resources for table operations and record details, and molecule
 * import. Every method resolves the database from the dbConfigName path parameter through a
 * MultiDbHandler built from all injected SimpleDbHandler beans. importFile and importJson go to
 * importService, which calls back into importMolecules because this class is its ImportAdapter.
 * importMolecules then runs the import as a monitored task on taskManager and blocks until it
 * finishes.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.AbstractImportService;
import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.DatabaseProviderWrapper;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.v2.DatabaseProvider;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.content.structure.StructureLinkGeneratorProvider;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.restservices.AbstractDetailService;
import beldetia.jchem.ws2base.restservices.AbstractMoleculeProvider;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.services.DetailService;
import beldetia.jchem.ws2common.services.SimpleDatabaseService;
import beldetia.jchem.ws2common.services.SimpleTableService;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Request scope gives each HTTP request its own instance, so the injected dbConfigName field
 * belongs to that request alone.
 */
@Service
@Scope("request")
@Path("/simpledata/{dbConfigId}")
@Produces("application/json")
public class SpringDatabaseResource implements SimpleDatabaseService<String>, ImportAdapter {

    @Autowired
    private TaskManager taskManager;
    @Autowired
    private FieldMapper fieldMapper;
    @Autowired
    private GlobalCache globalCache;
    @Autowired
    private StructureLinkGeneratorProvider structureLinkGeneratorProvider;
    /**
     * Built once in the constructor from every SimpleDbHandler bean; all database lookups in this
     * class go through it.
     */
    private final MultiDbHandler dbHandler;
    /**
     * Filled from the URL path, e.g. /simpledata/mydb/... gives "mydb".
     */
    @PathParam("dbConfigId")
    private String dbConfigName;
    /**
     * Used both for routing table() and for building export links, so the two stay on the same
     * relative path.
     */
    private static final String TABLE_PATH = "/table/{tableName}";

    
    @Autowired
    public SpringDatabaseResource(List<SimpleDbHandler> dbHandlers) {
        this.dbHandler = new MultiDbHandler(dbHandlers);
    }
    
    @Override
    public String getDatabaseInfo() throws Exception {
        return dbHandler.getDatabase(dbConfigName).getDatabaseName();
    }

    @Override
    public Collection<TableInfo> getTables(String include, Set<String> matchingTags, Set<String> descriptionFilter) throws Exception {
    	// Returns the values of the map from listTables; their order follows that map.
    	Map<String, TableInfo> tables = dbHandler.getDatabase(dbConfigName).listTables();
    	return tables.values();
    }
    
    
    @Override
    @Path(TABLE_PATH)
    public SimpleTableService table(@PathParam("tableName") final String tableName) {
    	// The provider is wrapped in DatabaseProviderWrapper and handed to the sub-resource
    	// together with the shared injected services.
    	final DatabaseProvider dbProvider = dbHandler.getMatchingDbProvider(this.dbConfigName);
        return new SimpleTableResource(dbHandler.getDbConfigName(dbConfigName), tableName, new DatabaseProviderWrapper(dbProvider), taskManager, fieldMapper, globalCache) {

    		// Export links point back through this resource. The method puts both template values
    		// into the caller's parameters map, e.g. dbConfigId "mydb" and tableName "t1", and
    		// returns a builder for this class's path plus TABLE_PATH with the templates still
    		// unexpanded.
    		public UriBuilder prepareExportResourceUriBuilder(UriInfo uriInfo, Map<String, Object> parameters) {
    			parameters.put("dbConfigId", SpringDatabaseResource.this.dbConfigName);
    			parameters.put("tableName", tableName);
    			return uriInfo.getBaseUriBuilder().path(SpringDatabaseResource.class).path(TABLE_PATH);
    		}

    	};
    }

    
    /**
     * The lookahead lets tableName take everything up to a following /detail or /headers segment
     * without consuming it. For example, /table/a/b/detail gives tableName "a/b" and leaves
     * /detail to the DetailService.
     */
    @Path("/table/{tableName: .*(?=/(detail|headers))}")
    public DetailService detail(@PathParam("tableName") String tableName) {
        // Looked up once per request and captured by the anonymous classes below.
        final TableHandler table = dbHandler.getDatabase(dbConfigName).getTable(tableName);
        return new AbstractDetailService() {

            @Override
            protected AbstractMoleculeProvider getMolProvider() {
                return new AbstractMoleculeProvider() {

                    @Override
                    public ChMolecule getMoleculeByCd_id(int cd_id) throws Exception {
                        // Reads one row: a page at offset 0 with limit 1, filtered on cd_id equal
                        // to the argument. The result is null when the page is empty.
                        SimpleCondition filter = SimpleField.byName("cd_id", Integer.class).equal(cd_id);
                        List<ChMolecule> page  = table.query(new PagingRequest(0, 1), filter).getPage();
                        return page.size() > 0 ? page.get(0) : null;
                    }

                    @Override
                    public GlobalCache getGlobalCache() {
                        return SpringDatabaseResource.this.globalCache;
                    }

                    @Override
                    public StructureLinkGeneratorProvider getContentLinkGeneratorFactory() {
                        return SpringDatabaseResource.this.structureLinkGeneratorProvider;
                    }
                };
            }

            @Override
            protected FieldMapper getFieldMapper() {
                return SpringDatabaseResource.this.fieldMapper;
            }

			// The table's own column header infos serve as the extra headers.
			@Override
			protected Map<String, HeaderInfo> getAdditionalHeaders() throws Exception {
				return table.listHeaderInfos();
			}
        };
    }
    
    /**
     * Both hooks point back at this instance, so imports use the injected task manager and end up
     * in importMolecules.
     */
    private final AbstractImportService importService = new AbstractImportService() {
        @Override
        protected TaskManager getTaskManager() {
            return SpringDatabaseResource.this.taskManager;
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            return SpringDatabaseResource.this;
        }
    };

    @Override
    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        return importService.importFile(request);
    }

    @Override
    public ImportResultResponse importJson(ImportData data) throws Exception {
        return importService.importJson(data);
    }
    
	@Override
	public ImportResultResponse importMolecules(final ImportParameters parameters, InputStream inputStream, Long contentLength, TaskProgress<? extends UpdatingImportProgress> currentProgress, final boolean waitForInputStreamReading) throws Exception {
		// Wraps the raw upload stream and its declared length as the molecule source for the task
		// below.
		ImportMoleculeProvider molProvider = new MolImporterMoleculeProvider(inputStream, contentLength);
		
		// Submits the import as a monitored task with molProvider as input and currentProgress for
		// reporting. waitForResult then blocks, so the caller receives the finished
		// ImportResultResponse.
		return taskManager.<ImportMoleculeProvider, ImportResultResponse, UpdatingImportProgress>submit(new MonitoredCallable<ImportMoleculeProvider, ImportResultResponse, UpdatingImportProgress>() {

            @Override
            public TaskResult<ImportResultResponse, UpdatingImportProgress> call(final ImportMoleculeProvider molProvider, TaskProgress<? extends UpdatingImportProgress> progress) throws Exception {
                progress.start();
                // async is the inverse of waitForInputStreamReading: a caller that waits for
                // stream reading gets a synchronous import.
                ImportResultResponse result = dbHandler.getDatabase(dbConfigName).importData(molProvider, parameters, !waitForInputStreamReading);
                // Records where the data landed in the progress data, then marks it 100 percent
                // and finishes before returning the result with that progress.
                progress.getData().setDbConfigName(result.getDbConfigName());
                progress.getData().setTable(result.getTable());
                progress.getData().setProgress(100.0);
                progress.finish(null);
                return new TaskResult<>(result, progress);
            }

        }, molProvider, currentProgress, true).waitForResult();
	}

	/**
	 * The upload phase is allowed the full 100 percent of the reported progress.
	 */
	@Override
	public double getMaxUploadPercent() {
		return 100d;
	}

}
