/*
 * Mutable bean that DetailService and SimpleTableService's search methods return as JSON: a page
 * of rows plus paging counters and column headers. The counters are independent fields; nothing
 * here derives currentSize from data or hasMore from total.
 */
package beldetia.jchem.ws2common.dto;

import beldetia.jchem.ws2common.mapping.dto.BatchResultSet;
import java.util.List;

/**
 * One page of search results with the headers of the shown columns.
 */
public class JsonResult {

    private int total;
    private boolean hasMore;
    private int currentSize;
    private int currentOffset;
    /**
     * Each row is a LinkedHashMap from column name to value, so columns keep their insertion
     * order.
     */
    private List<BatchResultSet> data;
    /**
     * Typed as Object, so any header structure can be stored and is serialised as given.
     */
    private Object headers;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public List<BatchResultSet> getData() {
        return data;
    }

    public void setData(List<BatchResultSet> data) {
        this.data = data;
    }

    public Object getHeaders() {
        return headers;
    }

    public void setHeaders(Object headers) {
        this.headers = headers;
    }
}
