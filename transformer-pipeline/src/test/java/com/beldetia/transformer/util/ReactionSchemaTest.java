/*
 * Tests ReactionSchema.apply on small hand-built schemas, one case per test: added, removed and
 * changed atoms and bonds, a kept bond, a changed bond whose endpoint is unmapped in the target,
 * dropped fragments and reaction-stereo inversion. Each test builds the schema and target with mol
 * and rxn, applies the schema in place, then checks the molecule and the changed-atom set.
 */
package com.beldetia.transformer.util;

import static com.beldetia.transformer.Molecules.chlorideToAlcohol;
import static com.beldetia.transformer.Molecules.describe;
import static com.beldetia.transformer.Molecules.mol;
import static com.beldetia.transformer.Molecules.rxn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.util.Set;

class ReactionSchemaTest {

    /**
     * The changed set is read from the target's CHANGED_ATOMS property rather than from apply's
     * return value, through an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static Set<MolAtom> changedAtoms(Molecule target) {
        return (Set<MolAtom>) target.getPropertyObject("CHANGED_ATOMS");
    }

    @Test
    void applyAddsRemovesAndChangesAtomsAndBonds() {
        // [C:1]=[C:2]-[Cl:3] >> [CH:1]-[CH:2]-[NH3+:4] on a mapped CH2=C(Cl)-CH3
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {6, 0, 2}, {17, 0, 3}}, new int[]{0, 1, 2}, new int[]{1, 2}),
                mol(new int[][]{{6, 1, 1}, {6, 1, 2}, {7, 3, 4, 1}}, new int[]{0, 1}, new int[]{1, 2}));
        // Trace: the map 3 chlorine is removed, and the nitrogen map 4 is appended at index 4,
        // then moves to index 3 once the chlorine goes. Bond 1-2 is changed, 2-3 is removed and
        // 2-4 is added, and the map 5 carbon is untouched. Changed holds both carbons, the
        // nitrogen and the removed chlorine, which gives 4.
        Molecule target = mol(new int[][]{{6, 2, 1}, {6, 0, 2}, {17, 0, 3}, {6, 3, 5}},
                new int[]{0, 1, 2}, new int[]{1, 2}, new int[]{1, 3});
        MolAtom[] kept = {target.getAtom(0), target.getAtom(1)};

        new ReactionSchema(schema).apply(target);

        assertEquals("6H1 6H1 6H3 7H3+", describe(target));
        assertEquals(1, kept[0].getBondTo(kept[1]).getType());
        assertEquals(kept[1], target.getAtom(3).getLigand(0));
        assertEquals(3, target.bonds().size());
        assertEquals(4, changedAtoms(target).size());
        assertTrue(changedAtoms(target).containsAll(Set.of(kept)));
    }

    @Test
    void aKeptBondBetweenFarApartMapsStaysAsItIs() {
        // [C:1]-[C:200].[C:2].[O:3] >> [C:1]-[C:200].[C:2]-[O:3]
        int[][] atoms = {{6, 0, 1}, {6, 0, 200}, {6, 0, 2}, {8, 0, 3}};
        RxnMolecule schema = rxn(mol(atoms, new int[]{0, 1}), mol(atoms, new int[]{0, 1}, new int[]{2, 3}));
        // Only the 2-3 bond differs between the sides, so the existing 1-200 bond object must
        // survive, and only maps 2 and 3 enter the changed set.
        Molecule target = mol(atoms, new int[]{0, 1});
        MolBond kept = target.getBondArray()[0];

        new ReactionSchema(schema).apply(target);

        assertSame(kept, target.getAtom(0).getBondTo(target.getAtom(1)));
        assertEquals(2, changedAtoms(target).size());
    }

    @Test
    void aChangedBondWithAnEndpointMissingFromTheTargetIsLeftOut() {
        // [C:1]-[C:2] >> [C:1]=[C:2] on an ethane whose second carbon is not mapped
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {6, 0, 2}}, new int[]{0, 1}),
                mol(new int[][]{{6, 0, 1}, {6, 0, 2}}, new int[]{0, 1, 2}));
        // Map 2 has no atom in the target, so getConnectedAtoms returns two nulls and changeBonds
        // skips the bond. The bond stays single and the changed set stays empty.
        Molecule target = mol(new int[][]{{6, 3, 1}, {6, 3, 5}}, new int[]{0, 1});

        new ReactionSchema(schema).apply(target);

        assertEquals(1, target.getBondArray()[0].getType());
        assertTrue(changedAtoms(target).isEmpty());
    }

    @Test
    void fragmentsWithRemovedAndNoKeptAtomsAreDropped() {
        // [C:1]-[O:2]-[C:3] >> [C:1]-[Cl:4] on a mapped ethyl methyl ether beside a water
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {8, 0, 2}, {6, 0, 3}}, new int[]{0, 1}, new int[]{1, 2}),
                mol(new int[][]{{6, 0, 1}, {17, 0, 4}}, new int[]{0, 1}));
        // The expected survivors are the map 1 carbon, the separate map 6 oxygen and the new
        // chlorine. The map 5 carbon, bonded only to the removed map 3, must go as well, and five
        // atoms count as changed.
        Molecule target = mol(new int[][]{{6, 3, 1}, {8, 0, 2}, {6, 2, 3}, {6, 3, 5}, {8, 2, 6}},
                new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3});

        new ReactionSchema(schema).apply(target);

        assertEquals("6H3 8H2 17H0", describe(target));
        assertEquals(1, target.bonds().size());
        assertEquals(5, changedAtoms(target).size());
    }

    @Test
    void reactionStereoInvertsTheMatchedCentre() {
        RxnMolecule schema = chlorideToAlcohol();
        schema.getReactant(0).getAtom(0).setReactionStereo(1);
        Molecule target = mol(new int[][]{{6, 1, 1}, {17, 0, 2}, {6, 3, 5}, {7, 2, 6}},
                new int[]{0, 1}, new int[]{0, 2}, new int[]{0, 3});
        // Reaction stereo 1 on reactant map 1 puts that map in the inversion set, so
        // setChiralities flips the stored value, and the test expects 16 to become 8.
        target.setChirality(0, 16);

        new ReactionSchema(schema).apply(target);

        assertEquals(8, target.getChirality(0));
        assertTrue(changedAtoms(target).contains(target.getAtom(0)));
    }
}
