package beldetia.jchem.ws2common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Which fields to show in results: only the included ones when include is not empty, never the
 * excluded ones, and the force-included ones always.
 */
public class DisplayOptions {

    /**
     * The lists start empty, so a fresh instance shows every field. The setters store the given
     * list itself, so later changes to it show through.
     */
    private List<String> include = new ArrayList<String>();
    private List<String> exclude = new ArrayList<String>();
    private List<String> forceInclude = new ArrayList<String>();

    public List<String> getInclude() {
        return include;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public List<String> getForceInclude() {
        return forceInclude;
    }

    public void setForceInclude(List<String> forceInclude) {
        this.forceInclude = forceInclude;
    }
}
