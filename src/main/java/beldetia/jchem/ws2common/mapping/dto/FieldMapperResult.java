package beldetia.jchem.ws2common.mapping.dto;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.util.List;

/**
 * One result set per molecule, in the order of the molecules, with the headers of the columns.
 */
public class FieldMapperResult {

    /**
     * Both lists are kept as given, not copied, so later changes by the caller show through.
     */
    private final List<BatchResultSet> data;
    private final List<HeaderInfo> headers;

    public FieldMapperResult(List<BatchResultSet> data, List<HeaderInfo> headers) {
        this.data = data;
        this.headers = headers;
    }

    public List<BatchResultSet> getData() {
        return data;
    }

    public List<HeaderInfo> getHeaders() {
        return headers;
    }
}
