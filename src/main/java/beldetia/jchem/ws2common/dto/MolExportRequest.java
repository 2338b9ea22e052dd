package beldetia.jchem.ws2common.dto;

import javax.servlet.http.HttpServletRequest;

/**
 * Export request: a search request with the output format.
 */
public class MolExportRequest extends MolRequest {

    private String format;
    private Boolean excludeCalculatedColumns;

    public MolExportRequest() {
    }

    /**
     * Reads the query parameters of a search request, plus format and excludeCalculatedColumns.
     */
    public MolExportRequest(HttpServletRequest request) {
        super(request);
        format = request.getParameter("format");
        String exclude = request.getParameter("excludeCalculatedColumns");
        // An absent parameter stays null, so "not given" can be told from false; any value other
        // than "true" (case ignored) reads as false.
        excludeCalculatedColumns = exclude == null ? null : Boolean.valueOf(exclude);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Boolean getExcludeCalculatedColumns() {
        return excludeCalculatedColumns;
    }

    public void setExcludeCalculatedColumns(Boolean excludeCalculatedColumns) {
        this.excludeCalculatedColumns = excludeCalculatedColumns;
    }
}
