package beldetia.jchem.ws2base.mapping.dto;

import beldetia.jchem.ws2common.dto.HeaderInfo;

import java.net.URI;
import java.util.Map;

/**
 * What field calculation works in: the base URI of the request and the headers of the source.
 */
public class FieldMapperContext {

    /**
     * Both fields are kept as given, without copying; FieldCalculatorContext treats null headers
     * as none.
     */
    private final URI baseUri;
    private final Map<String, HeaderInfo> headers;

    public FieldMapperContext(URI baseUri, Map<String, HeaderInfo> headers) {
        this.baseUri = baseUri;
        this.headers = headers;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public Map<String, HeaderInfo> getHeaders() {
        return headers;
    }
}
