/*
 * Stand-in for the search error of the structure toolkit, which no registry serves.
 */
package beldetia.sss.search;

public class SearchException extends Exception {

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
