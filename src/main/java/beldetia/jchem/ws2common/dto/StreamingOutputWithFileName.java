package beldetia.jchem.ws2common.dto;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.StreamingOutput;

/**
 * A deferred download: the file name is fixed up front and the data is written only when the
 * StreamingOutput runs.
 */
public abstract class StreamingOutputWithFileName {

    protected abstract StreamingOutput getStreamingOutput() throws Exception;

    protected abstract String getFileName();

    /**
     * Names the download file on the response, then returns the output that writes it.
     */
    public StreamingOutput getStreamingOutput(HttpServletResponse response) throws Exception {
        // A null response only skips the header; the output is still returned, just with no
        // download file name.
        if (response != null) {
            response.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName() + "\"");
        }
        // The file name is taken before any data is written, so it cannot depend on the output.
        return getStreamingOutput();
    }
}
