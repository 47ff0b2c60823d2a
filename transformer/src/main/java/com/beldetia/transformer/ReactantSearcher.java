package com.beldetia.transformer;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that search the fused reactant in a target and manage temporary explicit
 * hydrogens. The class cannot be instantiated.
 */
final class ReactantSearcher {

    // This property is used for adding temporary H atoms during multiple search
    private static final String PROP_TEMP_HYDROGEN = "TEMP_HYDROGEN";

    private ReactantSearcher() {} // prevents instantiation

    /**
     * Returns all hits in the target for the query. Hit atoms found during the first search will not
     * be considered in the subsequent searches.
     * @param fusedReactant the query
     * @param target the target
     * @param searchOptions the search options
     * @return all hits of the fused reactant in the target that contain at least one atom not present in previous hits
     */
    static List<int[]> findAllHits(Molecule fusedReactant, Molecule target, MolSearchOptions searchOptions) {
        SimpleSearcher searcher = createSearcher(fusedReactant, target, searchOptions);
        List<int[]> hits = new ArrayList<>();
        // during the subsequent searches, we consider all atoms of the hits as part of the target
        // this way all atoms can be searched only once
        int[] allHitsInOne = new int[0];
        try {
            SearchHit hit;
            while ((hit = searcher.findNextHit()) != null) {
                int[] currentHit = hit.getSingleHit();
                // Negative hit entries stand for query H atoms with no target atom, and they never
                // count as new. A hit that only repeats earlier atoms is dropped.
                if (isValidNewHit(allHitsInOne, currentHit)) { // at least one atom of the current hit is new
                    int[] tmpHit = allHitsInOne.clone();
                    allHitsInOne = new int[tmpHit.length + currentHit.length];
                    System.arraycopy (tmpHit, 0, allHitsInOne, 0, tmpHit.length);
                    System.arraycopy (currentHit, 0, allHitsInOne, tmpHit.length, currentHit.length);
                    // Duplicates are kept, for example {2,5} plus {5,7} gives {2,5,5,7}. Binary
                    // search still works on that array.
                    Arrays.sort (allHitsInOne); // so that we can do binary search
                    // The sort must happen before the searcher is reset and before the next
                    // isValidNewHit call.
                    searcher.setTarget(target, allHitsInOne);
                    hits.add(hit.getSingleHit());
                }
            }
        }
        catch (SearchException se) {
            // A failure is passed on, so the caller does not take the target as unmatched.
            throw new IllegalStateException(se);
        }
        return hits;
    }

    /**
     * previousHitsInOne must be sorted ascending. An empty currentHit, or one with only negative
     * entries, returns false.
     */
    private static boolean isValidNewHit(int[] previousHitsInOne, int[] currentHit) {
        for (int x : currentHit) {
            if (x >= 0 && Arrays.binarySearch(previousHitsInOne, x) < 0) {
                return true;
            }
        }
        return false;
    }

    static SimpleSearcher createSearcher(Molecule query, Molecule target, MolSearchOptions searchOptions) {
        // Default options are used only when the caller passes null.
        MolSearchOptions options = searchOptions == null ? getDefaultSearchOptions() : searchOptions;
        SimpleSearcher searcher = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, options);
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher;
    }

    private static MolSearchOptions getDefaultSearchOptions() {
        MolSearchOptions searchOptions = new MolSearchOptions(2);
        searchOptions.setOrderSensitiveSearch(true);
        searchOptions.setUndefinedRAtom(0);
        return searchOptions;
    }

    /**
     * When searching without hydrogens, the search hit might contain atoms in the query that map to hydrogens. This
     * method adds an explicit atom to the target in these cases, and explicitizes the implicit hydrogen in the target.
     * The added atoms are marked to be removed later on.
     * @param target The reactant
     * @param searchHits The results of the search
     */
    static void explicitizeHitHydrogens(Molecule target, List<int[]> searchHits) {
        for (int[] hit : searchHits) {
            for (int i = 0; i < hit.length; i++) {
                // hit[i] can be Integer.MIN_VALUE or minus the atom index,
                // if it maps to a query H atom, which is not in the target
                if (hit[i] < 0) {
                    if (hit[i] == Integer.MIN_VALUE) {
                        // Atom index 0 cannot be written as a negative number, so
                        // Integer.MIN_VALUE stands for it. It is reset to 0 before negating,
                        // because -Integer.MIN_VALUE overflows.
                        hit[i] = 0;
                    }
                    MolAtom parentAtom = target.getAtom(-hit[i]);
                    int implHCount = parentAtom.getImplicitHcount();
                    MolAtom expH = new MolAtom(1);
                    target.add(expH);
                    target.add(new MolBond(parentAtom, expH));
                    // The implicit count is clamped at 0, so a parent with no implicit H still
                    // gets the explicit atom.
                    parentAtom.setImplicitHcount(Math.max(implHCount - 1, 0));
                    // The hit array in searchHits is changed in place to point at the new H atom.
                    hit[i] = target.indexOf(expH);
                    expH.putProperty(PROP_TEMP_HYDROGEN, true);
                }
            }
        }
    }

    static void removeTemporaryHydrogens(Molecule target, Set<MolAtom> changedAtoms) {
        // The loop runs backwards so that removing atom i does not shift the indices still to be
        // visited.
        for (int i = target.getGraphUnion().getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = target.getAtom(i);
            if (isTemporaryHydrogen(atom)) {
                // Only hydrogens that can go back to being implicit are removed. The others stay
                // as real atoms and lose the marker.
                if (atom.isImplicitizableH(0)) {
                    target.removeAtom(i);
                }
                else {
                    atom.removeProperty(PROP_TEMP_HYDROGEN);
                }
            }
        }
        // Kept hydrogens have already lost the marker, so only the removed ones are dropped from
        // changedAtoms.
        changedAtoms.removeIf(ReactantSearcher::isTemporaryHydrogen);
    }

    private static boolean isTemporaryHydrogen(MolAtom atom) {
        return atom.containsPropertyKey(PROP_TEMP_HYDROGEN);
    }
}
