/*
 * Carries a table search: filter, paging, include/exclude display lists, search options and opaque
 * clustering options. It is filled either by JSON binding through the no-argument constructor or
 * from a GET query string through the servlet constructor, which writes into the filter and
 * display objects that the field initialisers already created.
 */
package beldetia.jchem.ws2common.dto;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.gson.JsonParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Search request: filter, paging and the fields to show.
 */
public class MolRequest {

    private static final Splitter LIST_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

    private MolSearchOptions searchOptions = new MolSearchOptions();
    private DisplayOptions display = new DisplayOptions();
    private Object clusteringOptions;
    /**
     * Unlike the other options, paging starts null and stays null when neither offset nor limit is
     * given.
     */
    private PagingRequest paging;
    private DbFilter filter = new DbFilter();

    public MolRequest() {
    }

    /**
     * Reads the query parameters offset, limit, conditions (JSON), simpleConditions, orderBy,
     * include and exclude (comma-separated).
     */
    public MolRequest(HttpServletRequest request) {
        String offset = request.getParameter("offset");
        String limit = request.getParameter("limit");
        // A missing half keeps the PagingRequest default: ?limit=20 alone gives offset 0, limit
        // 20.
        if (offset != null || limit != null) {
            paging = new PagingRequest();
            if (offset != null) {
                // Integer.parseInt throws NumberFormatException for non-numeric text, so a bad
                // offset or limit fails construction.
                paging.setOffset(Integer.parseInt(offset));
            }
            if (limit != null) {
                paging.setLimit(Integer.parseInt(limit));
            }
        }
        String conditions = request.getParameter("conditions");
        if (conditions != null) {
            // Malformed JSON makes the Gson parser throw, which fails construction.
            filter.setConditions(new JsonParser().parse(conditions));
        }
        // Set even when absent, so a missing parameter stores null here.
        filter.setSimpleConditions(request.getParameter("simpleConditions"));
        filter.setOrderBy(request.getParameter("orderBy"));
        display.setInclude(getList(request, "include"));
        display.setExclude(getList(request, "exclude"));
    }

    /**
     * An absent parameter gives an empty mutable list, never null; "a, ,b," gives [a, b] because
     * LIST_SPLITTER trims and drops empty pieces.
     */
    private static List<String> getList(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? Lists.<String>newArrayList() : Lists.newArrayList(LIST_SPLITTER.split(value));
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public DisplayOptions getDisplay() {
        return display;
    }

    public void setDisplay(DisplayOptions display) {
        this.display = display;
    }

    public Object getClusteringOptions() {
        return clusteringOptions;
    }

    public void setClusteringOptions(Object clusteringOptions) {
        this.clusteringOptions = clusteringOptions;
    }

    public PagingRequest getPaging() {
        return paging;
    }

    public void setPaging(PagingRequest paging) {
        this.paging = paging;
    }

    public DbFilter getFilter() {
        return filter;
    }

    public void setFilter(DbFilter filter) {
        this.filter = filter;
    }
}
