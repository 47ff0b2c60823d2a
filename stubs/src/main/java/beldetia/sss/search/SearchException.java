// Stand-in for the chemistry toolkit's search error, written for this project; see README.md.
package beldetia.sss.search;

public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
