// Stand-in for the chemistry toolkit's substructure searcher, written for this project; see README.md.
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Substructure search by backtracking on aromatized copies of the query and the target, which keep
 * the atom order. Atoms match on element, and on charge and mass number where the query sets them;
 * bonds match on type. A query hydrogen with one heavy neighbour takes an explicit hydrogen of the
 * neighbour's target atom t, else one of t's implicit hydrogens, reported as -t (Integer.MIN_VALUE
 * for atom 0). Every embedding is reported.
 */
public class SimpleSearcher {

    private final AromatizationMethod method;
    private Molecule query;
    private Molecule target;
    private boolean[] free;
    private Iterator<int[]> hits;

    SimpleSearcher(AromatizationMethod method) {
        this.method = method;
    }

    public void setQuery(Molecule query) {
        this.query = aromatizedCopy(query);
        hits = null;
    }

    public void setTarget(Molecule target) {
        setTarget(target, new int[0]);
    }

    /** Restarts the search with the listed target atoms out of reach; negative entries are ignored. */
    public void setTarget(Molecule target, int[] excluded) {
        this.target = aromatizedCopy(target);
        if (target != null) {
            free = new boolean[target.getAtomCount()];
            Arrays.fill(free, true);
            Arrays.stream(excluded).filter(i -> i >= 0 && i < free.length).forEach(i -> free[i] = false);
        }
        hits = null;
    }

    public SearchHit findNextHit() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException("The query or the target is missing");
        }
        if (hits == null) {
            // heavy atoms first, so that a hydrogen's neighbour is matched before the hydrogen
            int[] order = query.atoms().stream()
                    .sorted((a, b) -> Boolean.compare(isHydrogenOfHeavyAtom(a), isHydrogenOfHeavyAtom(b)))
                    .mapToInt(query::indexOf).toArray();
            int[] implicitLeft = target.atoms().stream().mapToInt(MolAtom::getImplicitHcount).toArray();
            List<int[]> found = new ArrayList<>();
            search(order, 0, new int[order.length], implicitLeft, found);
            hits = found.iterator();
        }
        return hits.hasNext() ? new SearchHit(hits.next()) : null;
    }

    private void search(int[] order, int k, int[] hit, int[] implicitLeft, List<int[]> found) {
        if (k == order.length) {
            found.add(hit.clone());
            return;
        }
        int q = order[k];
        MolAtom queryAtom = query.getAtom(q);
        boolean matched = false;
        for (int t = 0; t < target.getAtomCount(); t++) {
            if (free[t] && matches(queryAtom, target.getAtom(t), order, k, hit)) {
                matched = true;
                free[t] = false;
                hit[q] = t;
                search(order, k + 1, hit, implicitLeft, found);
                free[t] = true;
            }
        }
        if (!matched && isHydrogenOfHeavyAtom(queryAtom)) {
            int t = hit[query.indexOf(queryAtom.getLigand(0))];
            if (implicitLeft[t] > 0) {
                implicitLeft[t]--;
                hit[q] = t == 0 ? Integer.MIN_VALUE : -t;
                search(order, k + 1, hit, implicitLeft, found);
                implicitLeft[t]++;
            }
        }
    }

    private boolean matches(MolAtom queryAtom, MolAtom targetAtom, int[] order, int k, int[] hit) {
        if (queryAtom.getAtno() != targetAtom.getAtno()
                || queryAtom.getCharge() != 0 && queryAtom.getCharge() != targetAtom.getCharge()
                || queryAtom.getMassno() != 0 && queryAtom.getMassno() != targetAtom.getMassno()) {
            return false;
        }
        // every bond to a query atom matched earlier needs a target bond of the same type
        for (int j = 0; j < k; j++) {
            MolBond queryBond = queryAtom.getBondTo(query.getAtom(order[j]));
            if (queryBond != null) {
                MolBond targetBond = hit[order[j]] < 0 ? null : targetAtom.getBondTo(target.getAtom(hit[order[j]]));
                if (targetBond == null || targetBond.getType() != queryBond.getType()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isHydrogenOfHeavyAtom(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getBondCount() == 1 && atom.getLigand(0).getAtno() != 1;
    }

    private Molecule aromatizedCopy(Molecule molecule) {
        if (molecule == null) {
            return null;
        }
        Molecule copy = molecule.clone();
        copy.aromatize(method.ordinal());
        return copy;
    }
}
