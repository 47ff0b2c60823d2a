/*
 * Tests ReactantSearcher's static helpers: enumerating hits of a two-atom query, turning negative
 * hit entries into real hydrogen atoms, and afterwards folding those hydrogens back into implicit
 * counts.
 */
package com.beldetia.transformer;

import static com.beldetia.transformer.Molecules.mol;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

class ReactantSearcherTest {

    private static final Molecule ETHANE_QUERY = mol(new int[][]{{6, 0}, {6, 0}}, new int[]{0, 1});

    @Test
    void everyLaterHitMustBringNewAtoms() {
        Molecule propane = mol(new int[][]{{6, 3}, {6, 2}, {6, 3}}, new int[]{0, 1}, new int[]{1, 2});
        Molecule butane = mol(new int[][]{{6, 3}, {6, 2}, {6, 2}, {6, 3}}, new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3});

        // In propane, every second hit would reuse an atom of the first, so only one hit is kept.
        // In butane, [0, 1] is followed by [2, 3], which shares no atom with it. A null target
        // must throw IllegalStateException.
        assertEquals(1, ReactantSearcher.findAllHits(ETHANE_QUERY, propane, null).size());
        List<int[]> hits = ReactantSearcher.findAllHits(ETHANE_QUERY, butane, null);
        assertArrayEquals(new int[]{0, 1}, hits.get(0));
        assertArrayEquals(new int[]{2, 3}, hits.get(1));
        assertEquals(2, hits.size());
        assertThrows(IllegalStateException.class, () -> ReactantSearcher.findAllHits(ETHANE_QUERY, null, null));
    }

    @Test
    void temporaryHydrogensGoBackUnlessTheyChanged() {
        Molecule methane = mol(new int[][]{{6, 4}});
        List<int[]> hits = new ArrayList<>();
        // -0 is plain 0, so only the two MIN_VALUE entries are negative. Each becomes a new
        // hydrogen on atom 0, at indices 1 and 2, and the implicit count falls from 4 to 2.
        hits.add(new int[]{0, Integer.MIN_VALUE, -0, Integer.MIN_VALUE});

        ReactantSearcher.explicitizeHitHydrogens(methane, hits);

        assertArrayEquals(new int[]{0, 1, 0, 2}, hits.get(0));
        assertEquals(2, methane.getAtom(0).getImplicitHcount());
        MolAtom charged = methane.getAtom(2);
        charged.setCharge(1);
        Set<MolAtom> changed = new HashSet<>(methane.atoms());

        // Hydrogen 1 is unchanged, so it is deleted, dropped from changed and returned to the
        // implicit count (2 to 3). The charged hydrogen stays as a real atom and loses its
        // TEMP_HYDROGEN mark.
        ReactantSearcher.removeTemporaryHydrogens(methane, changed);

        assertEquals(2, methane.getAtomCount());
        assertEquals(3, methane.getAtom(0).getImplicitHcount());
        assertFalse(charged.containsPropertyKey("TEMP_HYDROGEN"));
        assertEquals(Set.of(methane.getAtom(0), charged), changed);
    }
}
