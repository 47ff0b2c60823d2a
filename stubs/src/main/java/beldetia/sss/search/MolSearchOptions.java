// Stand-in for the chemistry toolkit's search options, written for this project; see README.md.
package beldetia.sss.search;

/**
 * Search settings. They are stored only: the stand-in searcher reports every substructure
 * embedding whatever they say.
 */
public class MolSearchOptions implements Cloneable {

    private final int searchType;
    private boolean orderSensitive;
    private int undefinedRAtom;

    public MolSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public void setOrderSensitiveSearch(boolean orderSensitive) {
        this.orderSensitive = orderSensitive;
    }

    public void setUndefinedRAtom(int undefinedRAtom) {
        this.undefinedRAtom = undefinedRAtom;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
