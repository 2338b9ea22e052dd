/*
 * Exposes one table of a SimpleDbHandler as a web resource for import, search, data operations,
 * table updates and export, always addressing the table through the fixed pair of dbConfigName and
 * tableName. Imports go through an AbstractImportService that hands streams back to this object as
 * ImportAdapter; importMolecules then runs the table import as a monitored task and blocks until
 * it finishes. Search normalises the request's display options, queries one page and passes the
 * rows through the FieldMapper to build the JSON columns. Export is delegated to an
 * AbstractExportService fed from the same handler, while the URL for stored export resources comes
 * from the concrete subclass.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.importer.AbstractImportService;
import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMoleculeProvider;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.simpledb.SimpleDbHandler;
import beldetia.jchem.webservice2.util.exporter.ExportUrlAdapter;
import beldetia.jchem.webservice2.util.moleculeproviders.MolImporterMoleculeProvider;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DataOperation;
import beldetia.jchem.ws2common.dto.DataOperationResult;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.dto.JsonResult;
import beldetia.jchem.ws2common.dto.MolExportRequest;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.jchem.ws2common.dto.PagedListResponse;
import beldetia.jchem.ws2common.dto.PagingRequest;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.dto.TableOperation;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;
import beldetia.jchem.ws2common.services.ExportService;
import beldetia.jchem.ws2common.services.SimpleTableService;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table resource backed by a {@link SimpleDbHandler}.
 */
public abstract class SimpleTableResource implements SimpleTableService, ImportAdapter, ExportService, ExportUrlAdapter {

    /**
     * Used only by preprocessSearchRequest.
     */
    private static final Logger log = LoggerFactory.getLogger(SimpleTableResource.class);

    /**
     * May be null, as SimpleTempDbResource passes for its temporary databases; it is forwarded to
     * every handler call unchanged.
     */
    private final String dbConfigName;
    private final String tableName;
    private final SimpleDbHandler dbHandler;
    private final TaskManager taskManager;
    private final FieldMapper fieldMapper;
    private final GlobalCache globalCache;

    public SimpleTableResource(String dbConfigName, String tableName, SimpleDbHandler dbHandler, TaskManager taskManager,
                               FieldMapper fieldMapper, GlobalCache globalCache) {
        this.dbConfigName = dbConfigName;
        this.tableName = tableName;
        this.dbHandler = dbHandler;
        this.taskManager = taskManager;
        this.fieldMapper = fieldMapper;
        this.globalCache = globalCache;
    }

    /**
     * Needs the outer instance as its adapter, so the import path loops from this service back
     * into importMolecules below.
     */
    private final AbstractImportService importService = new AbstractImportService() {
        @Override
        protected TaskManager getTaskManager() {
            return taskManager;
        }

        @Override
        protected ImportAdapter getInputstreamImportAdapter() {
            // loop
            return SimpleTableResource.this;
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
    public ImportResultResponse importMolecules(final ImportParameters importParameters,
            InputStream inputStream, Long contentLength,
            TaskProgress<? extends UpdatingImportProgress> currentProgress, final boolean waitForInputStreamReading)
            throws Exception {
        // Overwrites whatever table the client named, so an import through this resource can only
        // target its own table.
        importParameters.setTableName(tableName);
        // Built before submission and handed to submit; the callable's parameter of the same name
        // shadows it, so the task reads the instance passed through the task manager.
        final ImportMoleculeProvider molProvider = new MolImporterMoleculeProvider(inputStream, contentLength);
        // waitForResult blocks the calling request thread until the task ends, so the response
        // carries the finished import result rather than a task handle.
        return taskManager.submit(new MonitoredCallable<ImportMoleculeProvider, ImportResultResponse, UpdatingImportProgress>() {
            @Override
            public TaskResult<ImportResultResponse, UpdatingImportProgress> call(ImportMoleculeProvider molProvider,
                    TaskProgress<? extends UpdatingImportProgress> progress) throws Exception {

                progress.start();
                // The opposite of waitForInputStreamReading is forwarded to the handler.
                ImportResultResponse result = dbHandler.importDataToExistingTable(molProvider, dbConfigName, importParameters, !waitForInputStreamReading);
                progress.getData().setDbConfigName(result.getDbConfigName());
                progress.getData().setTable(result.getTable());
                // Progress jumps straight to 100 only after the handler returns; no intermediate
                // values are set here.
                progress.getData().setProgress(100.0);
                progress.finish(null);
                return new TaskResult<ImportResultResponse, UpdatingImportProgress>(result, progress);
            }
        }, molProvider, currentProgress, true)
                .waitForResult();
    }
    
    @Override
    public double getMaxUploadPercent() {
        return 100.0; // entire upload goes to import
    }

    
    /**
     * The table is dropped in the handler, and null is returned because no table info remains to
     * report.
     */
    @Override
    public TableInfo drop() throws Exception {
        dbHandler.dropTable(dbConfigName, tableName);
        return null;
    }

    @Override
    public DataOperationResult doDataOperation(DataOperation dataOperation) throws Exception {
        // Binds the generic processor to this table: every executor call adds this resource's
        // dbConfigName and tableName.
        return DataOperationProcessor.process(dataOperation, new DataOperationProcessor.DataOperationExecutor() {
            
            public Integer setMolecule(Integer cd_id, String structure, Map<String, Object> additionalData) throws Exception {
                return dbHandler.setMolecule(dbConfigName, tableName, cd_id, structure, additionalData);
            }
            
            public void deleteMolecules(DbFilter dbFilter) throws Exception {
                dbHandler.deleteMolecules(dbConfigName, tableName, dbFilter);
            }
            
            public void deleteMolecule(Integer cd_id) throws Exception {
                dbHandler.deleteMolecule(dbConfigName, tableName, cd_id);
            }
        });
    }

    @Override
    public Integer rowCount() throws Exception {
        return dbHandler.rowCount(dbConfigName, tableName);
    }

    /**
     * Mutates the request in place and assumes search options and display are non-null. Example: a
     * real similarity search with include=[name] ends with include=[name, similarity]; with an
     * empty include nothing is added. Any other search puts similarity and dissimilarity into the
     * exclude list instead.
     */
    public static void preprocessSearchRequest(MolRequest request) {
        if (request.getSearchOptions().isSimilaritySearch() && request.getSearchOptions().isRealSearch()) {
            if (request.getDisplay().getInclude() != null && !request.getDisplay().getInclude().isEmpty()) {
                request.getDisplay().getInclude().add("similarity");
            }
        } else {
            // similarity search may be done internally, so result similarity should only be included in the result
            // set when similarity search is a real search (see above)
            log.info("not similarity search, disable similarity values");
            request.getDisplay().getExclude().add("similarity");
            request.getDisplay().getExclude().add("dissimilarity");
        }
        // clustering attributes are added in clustering
        request.getDisplay().getExclude().add("clusterId");
        request.getDisplay().getExclude().add("representant");
        if (request.getClusteringOptions() != null) {
            request.getDisplay().getForceInclude().add("clusterId");
            request.getDisplay().getForceInclude().add("representant");
        }
    }


    @Override
    public JsonResult search(MolRequest request, UriInfo uriInfo) throws Exception {
        preprocessSearchRequest(request);
        // A default PagingRequest supplies the offset and limit, so requests without paging still
        // get a bounded page.
        if (request.getPaging() == null) {
            // no paging specified 
            request.setPaging(new PagingRequest());
        }

        PagedListResponse<ChMolecule> page = dbHandler.query(dbConfigName, tableName,
                request.getPaging().getOffset(),
                request.getPaging().getLimit(),
                request.getFilter());

        JsonResult result = new JsonResult();
        // Paging metadata comes straight from the handler's page; only the rows are transformed
        // below.
        result.setTotal(page.getTotal());
        result.setHasMore(page.isHasMore());
        result.setCurrentSize(page.getCurrentSize());
        result.setCurrentOffset(page.getCurrentOffset());

        // The calculators depend on the request's display settings and on the table's current
        // column headers, so column changes show up in the next search without extra state.
        FieldCalculatorContext finalCalculators = fieldMapper.getCalculators(request.getDisplay(), new FieldMapperContext(uriInfo.getBaseUri(), dbHandler.listHeaderInfos(dbConfigName, tableName)));
        FieldMapperResult fieldMapperresult = fieldMapper.calculateFields(page.getPage(), finalCalculators, true);
        result.setData(fieldMapperresult.getData());
        result.setHeaders(fieldMapperresult.getHeaders());
        return result;
    }

    @Override
    public List<HeaderInfo> listHeaderInfos(String viewId) throws Exception {
        // note: viewId is ignored
        return Lists.newArrayList(dbHandler.listHeaderInfos(dbConfigName, tableName).values());
    }

    @Override
    public JsonResult simpleSearch(HttpServletRequest httpRequest, UriInfo uriInfo) throws Exception {
        // The request is rebuilt from HTTP parameters and then takes the full search path,
        // including preprocessing and default paging.
        MolRequest molRequest = new MolRequest(httpRequest);
        return search(molRequest, uriInfo);
    }

    @Override
    public TableInfo update(TableOperation tableUpdate) throws Exception {
        // Table changes are passed to the handler, and its returned TableInfo is what the caller
        // sees.
        return dbHandler.update(dbConfigName, tableName, tableUpdate);
    }


    @Override
    public TableInfo tableInfo() throws Exception {
        // Reads the whole table listing for the configuration and picks this table by name.
        return dbHandler.listTables(dbConfigName).get(tableName);
    }
    
    
    /**
     * The overrides below declare no checked exceptions, so handler failures are rethrown through
     * ExceptionHandler.asIllegalState.
     */
    private ExportService exportServiceDelegate = new AbstractExportService() {
        @Override
        protected String getTableName() {
            return tableName;
        }

        @Override
        protected GlobalCache getGlobalCache() {
            return globalCache;
        }

        @Override
        protected FieldMapper getFieldMapper() {
            return fieldMapper;
        }

        @Override
        protected Map<String, HeaderInfo> getColumnHeaders() {
            try {
                return dbHandler.listHeaderInfos(dbConfigName, tableName);
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        @Override
        protected CloseableIterator<List<ChMolecule>> exportData(MolExportRequest request, int batchSize ) {
            try {
                // The whole table is streamed in chunks of batchSize rows; only batchSize is taken
                // from the caller here.
                return dbHandler.exportData(dbConfigName, tableName, batchSize);
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        @Override
        protected ExportUrlAdapter getUrlAdapter() {
            // Export resource URLs come from prepareExportResourceUriBuilder, which a concrete
            // subclass must supply, as SimpleTempDbResource's anonymous subclass does.
            return SimpleTableResource.this;
        }

    };


    
    @Override
    public StreamingOutput export(HttpServletRequest httpRequest, HttpServletResponse response) throws Exception {
        // Each export method forwards directly to the delegate, which holds all export logic.
        return exportServiceDelegate.export(httpRequest, response);
    }

    @Override
    public StreamingOutput export(MolExportRequest request, HttpServletResponse response) throws Exception {
        return exportServiceDelegate.export(request, response);
    }


    @Override
    public String createExportResource(MolExportRequest request, UriInfo uriInfo) throws Exception {
        return exportServiceDelegate.createExportResource(request, uriInfo);
    }

    @Override
    public StreamingOutput exportFromResource(String resourceId, HttpServletResponse response) throws Exception {
        return exportServiceDelegate.exportFromResource(resourceId, response);
    }
}
