/*
 * Exports a table's molecules into a file format named by the request. The private export(request)
 * normalises the request and returns a lazy StreamingOutputWithFileName; fetching and writing
 * happen only when its stream is written. Callers either stream it at once or store it in a static
 * cache under a random id and get back a download URL, which exportFromResource later serves.
 * Subclasses supply the table name, column headers, field mapper and a paged molecule source.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.webservice2.util.exporter.ExportUrlAdapter;
import beldetia.jchem.webservice2.util.exporter.MoleculeOutputStreamProvicerFactory;
import beldetia.jchem.ws2base.GlobalCache;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.FieldMapper;
import beldetia.jchem.ws2base.mapping.dto.FieldCalculatorContext;
import beldetia.jchem.ws2base.mapping.dto.FieldMapperContext;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStream;
import beldetia.jchem.ws2chapi.exporter.MoleculeOutputStreamProvider;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.DisplayOptions;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.MolExportRequest;
import beldetia.jchem.ws2common.dto.StreamingOutputWithFileName;
import beldetia.jchem.ws2common.mapping.dto.BatchResultSet;
import beldetia.jchem.ws2common.mapping.dto.FieldMapperResult;
import beldetia.jchem.ws2common.services.ExportService;

import com.beldetia.connect.common.util.WebApplicationExceptionHandler;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExportService implements ExportService {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractExportService.class);

    /**
     * Page size passed to exportData; each page is written before the next one is fetched.
     */
    private static final int PAGE_SIZE_FOR_EXPORT = 600;

    // Prepared exports, kept for download by their resource id
    private static Cache<String, StreamingOutputWithFileName> DOWNLOAD_CACHE = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .build();

    protected abstract ExportUrlAdapter getUrlAdapter();

    protected abstract GlobalCache getGlobalCache();

    protected abstract FieldMapper getFieldMapper();

    protected abstract String getTableName();

    protected abstract Map<String, HeaderInfo> getColumnHeaders();

    /**
     * Pages of molecules to write; the export closes the iterator after the loop, even when
     * writing fails.
     */
    protected abstract CloseableIterator<List<ChMolecule>> exportData(MolExportRequest request, int pageSize);

    @Override
    public final StreamingOutput exportFromResource(String resourceId, final HttpServletResponse response) throws Exception {
        // An id that was never stored, or whose entry expired two minutes after its last access,
        // gives 404.
        StreamingOutputWithFileName output = DOWNLOAD_CACHE.getIfPresent(resourceId);
        if (output == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return output.getStreamingOutput(response);
    }

    @Override
    public final StreamingOutput export(HttpServletRequest httpRequest, final HttpServletResponse response) throws Exception {
        MolExportRequest request = new MolExportRequest(httpRequest);
        return export(request).getStreamingOutput(response);
    }

    @Override
    public final StreamingOutput export(MolExportRequest request, final HttpServletResponse response) throws Exception {
        return export(request).getStreamingOutput(response);
    }

    @Override
    public final String createExportResource(MolExportRequest request, UriInfo uriInfo) throws Exception {
        final String exportResourceId = UUID.randomUUID().toString();
        // The cache is static, so it is shared by all subclasses. Reading an entry does not remove
        // it, so the same id can be downloaded again until it expires. Only preparation happens
        // now; the data query runs when the download is written.
        DOWNLOAD_CACHE.put(exportResourceId, export(request));
        final Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("resourceId", exportResourceId);
        // The same parameter map feeds the adapter and then buildFromMap, which fills the
        // resourceId template in the path.
        final UriBuilder exportUriBuilder = getUrlAdapter().prepareExportResourceUriBuilder(uriInfo, parameters);
        // JAX-RS takes the path from the @Path of ExportService.exportFromResource.
        return exportUriBuilder.path(ExportService.class, "exportFromResource").buildFromMap(parameters).toString();
    }

    private StreamingOutputWithFileName export(final MolExportRequest request) throws Exception {
        Preconditions.checkArgument(request != null, "MolExportRequest must be provided!");

        // A missing format defaults to "mrv", written back into the caller's request object.
        if (request.getFormat() == null) {
            request.setFormat("mrv");
        }

        SimpleTableResource.preprocessSearchRequest(request);
        // Only the text before the first colon is used as the extension: "sdf:opt" gives "sdf" and
        // a file name "<table>.sdf". A colon at position 0 keeps the whole format string.
        int firstIndex = request.getFormat().indexOf(":");
        final String extension = firstIndex > 0 ? request.getFormat().substring(0, firstIndex) : request.getFormat();
        final String fileName = getTableName() + "." + extension;

        // The provider is built once, while preparing, and is reused by every write of the
        // returned output.
        final MoleculeOutputStreamProvider outputStreamProvider =
                MoleculeOutputStreamProvicerFactory.createProvider(request.getFormat(), getGlobalCache());


        return new StreamingOutputWithFileName() {
            @Override
            protected StreamingOutput getStreamingOutput() throws Exception {
                return new StreamingOutput() {

                    @Override
                    public void write(OutputStream output) throws IOException, WebApplicationException {
                        try {
                            // calculated column headers
                            Map<String, HeaderInfo> headers = getColumnHeaders();
                            // header info that is really displayed
                            Map<String, HeaderInfo> columnLabelMapping = Maps.newLinkedHashMap();

                            // Calculators are derived from the request's display options and the
                            // table's headers. Their header infos then replace the headers used
                            // for filtering.
                            final FieldCalculatorContext fieldCalcContext = getFieldMapper().getCalculators(
                                    request.getDisplay(), new FieldMapperContext((URI) null, headers));
                            headers = fieldCalcContext.getHeaderInfos(true);
                            // DATABASE_JCHEM columns are always left out. When
                            // excludeCalculatedColumns is true, only DATABASE_USER and PROCESS
                            // columns are kept. The linked map keeps the calculator's column
                            // order.
                            for (Map.Entry<String, HeaderInfo> entry : headers.entrySet()) {
                                if (FieldSource.DATABASE_JCHEM.equals(entry.getValue().getSource())) {
                                    continue;
                                }
                                EnumSet<FieldSource> allowedSources = EnumSet.of(FieldSource.DATABASE_USER, FieldSource.PROCESS);
                                if (request.getExcludeCalculatedColumns() != null && request.getExcludeCalculatedColumns() &&
                                        !allowedSources.contains(entry.getValue().getSource())) {
                                    continue;
                                }
                                columnLabelMapping.put(entry.getKey(), entry.getValue());
                            }

                            final MoleculeOutputStream out = outputStreamProvider.getOutputStream(getTableName(), columnLabelMapping, output);

                            CloseableIterator<List<ChMolecule>> searchMoleculeFeed = exportData(request, PAGE_SIZE_FOR_EXPORT);

                            // If the output format has preprocessors, they run as final
                            // calculators on each page with default display options. Otherwise
                            // finalCalculators stays null and nothing is calculated.
                            FieldCalculatorContext finalCalculators = null;
                            if (outputStreamProvider.getPreprocessors() != null && !outputStreamProvider.getPreprocessors().isEmpty()) {
                                finalCalculators = new FieldCalculatorContext();
                                finalCalculators.setDisplayOptions(new DisplayOptions());
                                finalCalculators.setContext(new FieldMapperContext((URI) null, headers));
                                finalCalculators.getFinalCalculators().putAll(outputStreamProvider.getPreprocessors());
                            }


                            try {
                                List<ChMolecule> molecules = null;
                                while (searchMoleculeFeed.hasNext()) {
                                    molecules = searchMoleculeFeed.next();

                                    FieldMapperResult fieldMapperResult = null;
                                    if (finalCalculators != null) {
                                        fieldMapperResult = getFieldMapper().calculateFields(molecules, finalCalculators, false);
                                    }

                                    // Calculated rows are matched to molecules by position i. Null
                                    // molecules are skipped, but the index still advances, so the
                                    // rows stay aligned.
                                    for (int i = 0; i < molecules.size(); i++) {
                                        ChMolecule mol = molecules.get(i);
                                        BatchResultSet set = fieldMapperResult == null ? null : fieldMapperResult.getData().get(i);
                                        if (mol != null) {
                                            out.write(mol, set);
                                        }
                                    }
                                }
                            } finally {
                                searchMoleculeFeed.close();
                            }

                            // Flushing and closing happen only after every page was written
                            // without error.
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            // Any failure while writing becomes a WebApplicationException with a
                            // JSON media type.
                            throw WebApplicationExceptionHandler.asWebApplicationException(e, MediaType.APPLICATION_JSON_TYPE);
                        }
                    }
                };
            }

            @Override
            protected String getFileName() {
                return fileName;
            }
        };
     }

}
