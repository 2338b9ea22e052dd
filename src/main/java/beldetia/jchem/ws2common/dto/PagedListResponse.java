/*
 * Generic page of typed items with the same paging counters JsonResult uses for rows. The producer
 * sets every field on its own; page may be null, and nothing checks that currentSize matches its
 * length or that hasMore agrees with total and currentOffset.
 */
package beldetia.jchem.ws2common.dto;

import java.util.List;

public class PagedListResponse<T> {

    private List<T> page;
    private int total;
    private boolean hasMore;
    private int currentSize;
    private int currentOffset;

    public List<T> getPage() {
        return page;
    }

    public void setPage(List<T> page) {
        this.page = page;
    }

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
}
