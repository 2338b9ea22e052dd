/*
 * Imports molecule data from a multipart HTTP upload or from an ImportData request, handing an
 * input stream and a progress handle to the subclass's import adapter. For uploads, form fields
 * are read in order into ImportParameters until the first file part. That part's stream is
 * imported directly while an upload listener writes byte progress into the task progress. For data
 * requests, the content comes either from a file under the server file folder or from a task built
 * by ImportUtil. Subclasses supply the task manager and the adapter.
 */
package beldetia.jchem.importer;

import beldetia.jchem.importer.util.ImportAdapter;
import beldetia.jchem.importer.util.ImportMonitorWrapper;
import beldetia.jchem.importer.util.ImportUtil;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.ws2chapi.importer.UpdatingImportProgress;
import beldetia.jchem.ws2common.dto.ImportData;
import beldetia.jchem.ws2common.dto.ImportParameters;
import beldetia.jchem.ws2common.dto.ImportResultResponse;
import beldetia.jchem.ws2common.services.ImportService;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImportService implements ImportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractImportService.class);

    /**
     * The system property naming the folder that server files are imported from; by default the
     * working directory.
     */
    public static final String SERVER_FILE_FOLDER_PROPERTY = "serverFileFolder";

    /**
     * Creates or resets the progress entry keyed by the monitor id for each import.
     */
    protected abstract TaskManager getTaskManager();

    /**
     * Queried anew at each use, both for the upload percent cap and for the import itself.
     */
    protected abstract ImportAdapter getInputstreamImportAdapter();

    /**
     * Imports the uploaded file given in the multipart HttpServletRequest object.
     * Form fields preceding the file set the import parameters; the file content is streamed
     * to the import adapter.
     *
     * @param request the http request
     * @return the result of the import
     * @throws Exception
     */
    @Override
    public ImportResultResponse importFile(HttpServletRequest request) throws Exception {
        Preconditions.checkArgument(ServletFileUpload.isMultipartContent(request), "Request does not contain multipart content!");
        log.info("uploading a new file...");
        // The streaming parser reads the body once, as the adapter consumes it.
        return importFileStreamed(request);
    }

    /**
     * Converts uploaded bytes into a percentage between 0 and maxPercent and writes it to the task
     * progress. It stays silent until a callback is set, so the parts before the file give no
     * progress.
     */
    private class UploadProgressListener implements ProgressListener {

        private TaskProgress<? extends UpdatingImportProgress> callback = null;
        private final double maxPercent;

        public UploadProgressListener(double maxPercent) {
            this.maxPercent = maxPercent;
        }

        public void setCallback(TaskProgress<? extends UpdatingImportProgress> callback) {
            this.callback = callback;
        }

        @Override
        public void update(long pBytesRead, long pContentLength, int pItems) {
            // An unknown content length (-1) gives no percentage.
            if (callback == null || callback.getData() == null || pContentLength <= 0) {
                return;
            }
            // For example, 1 of 3 bytes with maxPercent 40 gives 13.333..., which the next lines
            // round half-up to 13.33.
            double percent = ((double)pBytesRead / (double)pContentLength) * maxPercent;
            BigDecimal bd = new BigDecimal(percent);
            bd = bd.setScale(2, RoundingMode.HALF_UP);
            percent = bd.doubleValue();
            callback.getData().setProgress(percent);
        }
    };

    /**
     * The streaming iterator yields parts in request order, so the monitorId, tableName and
     * parameters fields must precede the file part. Only fields seen before it reach
     * importParameters; the first file part is imported and returned, and any later parts are
     * never read.
     */
    private ImportResultResponse importFileStreamed(HttpServletRequest request) throws Exception {

        UploadProgressListener uploadProgressListener = new UploadProgressListener(getInputstreamImportAdapter().getMaxUploadPercent());
        ServletFileUpload upload = new ServletFileUpload();
        upload.setProgressListener(uploadProgressListener);
        ImportParameters importParameters = new ImportParameters();
        FileItemIterator iter = upload.getItemIterator(request);
        while (iter.hasNext()) {
            FileItemStream item = iter.next();
            if(item.isFormField()) {
                // parseItem reads the field's content here, before the iterator moves on.
                parseItem(new GenericFieldItem(item), importParameters);
                continue;
            }

            // Headers can be null, so only the header names are joined for the log.
            String headers = item.getHeaders() == null ? "" : Iterators.toString(item.getHeaders().getHeaderNames());
            log.debug("processing uploaded file: {}({}), headers: {}", item.getName(), item.getContentType(), headers);
            // The monitor id is taken from the fields parsed before this part.
            TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(
                    ImportMonitorWrapper.class, importParameters.getMonitorId());
            // From here on, the listener reports the rest of the upload into this progress.
            uploadProgressListener.setCallback(progress);

            // The live request stream is passed with no known size, so the import reads the upload
            // as it arrives.
            return getInputstreamImportAdapter().importMolecules(importParameters, item.openStream(), null, progress, true);
        }
        // Reached when the request holds only form fields or no parts at all.
        throw new Exception("content not found!");
    }

    @SuppressWarnings("unused")
    private ImportResultResponse importWithTempFile(HttpServletRequest request) throws Exception {

        // Here parseRequest reads every part into FileItems through the disk factory before the
        // loop starts; the fields and the first file part are then handled as in the streamed
        // path.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        UploadProgressListener uploadProgressListener = new UploadProgressListener(getInputstreamImportAdapter().getMaxUploadPercent());
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setProgressListener(uploadProgressListener);
        ImportParameters importParameters = new ImportParameters();
        List<FileItem> items = upload.parseRequest(request);
        for (FileItem item : items) {
            if(item.isFormField()) {
                parseItem(new GenericFieldItem(item), importParameters);
                continue;
            }
            log.debug("processing uploaded file: {}({})", item.getName(), item.getContentType());
            TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(
                    ImportMonitorWrapper.class, importParameters.getMonitorId());
            uploadProgressListener.setCallback(progress);

            return getInputstreamImportAdapter().importMolecules(importParameters, item.getInputStream(), null, progress, false);
        }
        throw new Exception("content not found!");
    }

    private void parseItem(final GenericFieldItem item, final ImportParameters importParameters) throws IOException {
        // Later fields overwrite earlier ones; unknown field names are ignored.
        if("monitor".equals(item.getFieldName()) || "monitorId".equals(item.getFieldName())) {
            final String monitorId = item.getValue();
            importParameters.setMonitorId(monitorId);
            log.debug("monitorId found for upload task: {}", monitorId);
        } else if("tableName".equals(item.getFieldName())) {
            final String tableNameFromRequest = item.getValue();
            importParameters.setTableName(tableNameFromRequest);
            log.debug("name for new table found in request: {}", tableNameFromRequest);
        } else if("parameters".equals(item.getFieldName())) {
            // The parameters field holds JSON for ImportParameters; its seven copied values
            // replace any monitorId or tableName set by earlier fields with the JSON's values.
            ImportParameters parsed = WsGsonBuilder.getGson().fromJson(
                    new InputStreamReader(item.openStream()), ImportParameters.class);
            importParameters.setAdditionalBatchData(parsed.getAdditionalBatchData());
            importParameters.setColumnMappings(parsed.getColumnMappings());
            importParameters.setDuplicateFiltering(parsed.isDuplicateFiltering());
            importParameters.setInputFormat(parsed.getInputFormat());
            importParameters.setLookAheadBufferSize(parsed.getLookAheadBufferSize());
            importParameters.setMonitorId(parsed.getMonitorId());
            importParameters.setTableName(parsed.getTableName());
            log.debug("import parameters found with content type: {}", item.getContentType());
        } 
    }

    @Override
    public ImportResultResponse importJson(ImportData importData) throws Exception {
        // Null data is rejected with IllegalArgumentException before any progress entry is
        // created.
        Preconditions.checkArgument(importData != null, "no data provided for import!");
        TaskProgress<? extends UpdatingImportProgress> progress = getTaskManager().createOrResetProgress(
                ImportMonitorWrapper.class, importData.getMonitorId());
        ImportResultResponse response = null;
        if (importData.getServerFilePath() != null) {
            // The path is resolved against the server file folder and must stay inside it.
            File folder = new File(System.getProperty(SERVER_FILE_FOLDER_PROPERTY, ".")).getCanonicalFile();
            // Canonical paths resolve '..' and symbolic links, and resolve returns an absolute
            // argument unchanged. With folder /srv/in, "../etc/x" becomes /srv/etc/x and fails the
            // check below. Path.startsWith compares whole name elements, so /srv/input is not
            // inside /srv/in.
            File serverFile = folder.toPath().resolve(importData.getServerFilePath()).toFile().getCanonicalFile();
            Preconditions.checkArgument(serverFile.toPath().startsWith(folder.toPath()),
                    "The server file is outside the server file folder: %s", importData.getServerFilePath());
            // The file's length goes to the adapter as the known size; the other import paths pass
            // null.
            response = getInputstreamImportAdapter().importMolecules(importData, new FileInputStream(serverFile), serverFile.length(), progress, false);
        } else {
            // Otherwise the data comes from an ImportUtil task. The adapter reads the task's
            // stream first, and only afterwards does this call wait on the task's result.
            ImportUtil.ImportStream importStream = ImportUtil.getImportTask(getTaskManager(), importData, progress, 100).submit();
            response = getInputstreamImportAdapter().importMolecules(importData, importStream.getInputStream(), null, progress, false);
            importStream.getImportTask().waitForResult();
        }
        return response;
    }
}
