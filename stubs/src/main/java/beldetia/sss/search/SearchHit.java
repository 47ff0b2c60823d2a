// Stand-in for the chemistry toolkit's search hit, written for this project; see README.md.
package beldetia.sss.search;

/**
 * One embedding of the query: entry i is the target atom index of query atom i. A query hydrogen
 * that took an implicit hydrogen of target atom t is -t, or Integer.MIN_VALUE when t is 0.
 */
public class SearchHit {

    private final int[] hit;

    public SearchHit(int[] hit) {
        this.hit = hit;
    }

    public int[] getSingleHit() {
        return hit;
    }
}
