// Stand-in for the chemistry toolkit's search options, written for this project; see README.md.
package beldetia.sss.search;

/**
 * Search settings. The stand-in searcher reports every substructure embedding whatever they say,
 * so the settings are not kept.
 */
public class MolSearchOptions implements Cloneable {

    public MolSearchOptions(int searchType) {
    }

    public void setOrderSensitiveSearch(boolean orderSensitive) {
    }

    public void setUndefinedRAtom(int undefinedRAtom) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
