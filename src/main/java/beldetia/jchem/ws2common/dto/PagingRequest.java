/*
 * Offset and limit of one page; a no-argument instance starts at offset 0 and limit DEFAULT_LIMIT,
 * 100.
 */
package beldetia.jchem.ws2common.dto;

public class PagingRequest {

    private int offset;
    private int limit = DEFAULT_LIMIT;

    public static final int DEFAULT_LIMIT = 100;

    public PagingRequest() {
    }

    /**
     * Values are stored unchecked, so zero or negative numbers pass through.
     */
    public PagingRequest(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
