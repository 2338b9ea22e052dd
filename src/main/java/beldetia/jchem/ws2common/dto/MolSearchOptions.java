package beldetia.jchem.ws2common.dto;

/**
 * Structure search settings; similarity values are shown only for a real similarity search.
 */
public class MolSearchOptions {

    /**
     * Both flags start false, so a new options object asks neither for a similarity nor a real
     * search.
     */
    private boolean similaritySearch;
    private boolean realSearch;

    public boolean isSimilaritySearch() {
        return similaritySearch;
    }

    public void setSimilaritySearch(boolean similaritySearch) {
        this.similaritySearch = similaritySearch;
    }

    public boolean isRealSearch() {
        return realSearch;
    }

    public void setRealSearch(boolean realSearch) {
        this.realSearch = realSearch;
    }
}
