/*
 * Tests the difference objects directly: a SchemaAtom built from a reactant and a product
 * SchemaAtom, and a SchemaBond built the same way. The atom tests check which properties apply
 * copies, how the hydrogen count moves from the original total, and how chirality is set or
 * flipped. The bond tests check the flags and the direction after apply.
 */
package com.beldetia.transformer;

import static com.beldetia.transformer.Molecules.mol;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

class SchemaRulesTest {

    private static SchemaAtom atomDifference(Molecule reactant, Molecule product) {
        // Both sides use atom 0 of a one-atom molecule with no CIP value, so chirality plays no
        // part in these differences.
        return new SchemaAtom(new SchemaAtom(reactant.getAtom(0), null), new SchemaAtom(product.getAtom(0), null));
    }

    @Test
    void atomDifferenceAppliesOnlyWhatChanges() {
        // [NH3:1] >> [NH4+:1]
        SchemaAtom difference = atomDifference(mol(new int[][]{{7, 3, 1}}), mol(new int[][]{{7, 4, 1, 1}}));
        Molecule target = mol(new int[][]{{7, 2}});
        MolAtom atom = target.getAtom(0);
        atom.setMassno(15);
        atom.setAliasstr("N*");

        difference.apply(atom);
        // The schema raises hydrogens from 3 to 4, and from the original count 2 passed here the
        // test expects 3 implicit hydrogens. Charge and atom map follow the product, while mass
        // number and alias, which the schema leaves alone, keep their values.
        difference.setHydrogenCount(target, atom, 2, new HashSet<>());

        assertEquals(1, atom.getCharge());
        assertEquals(15, atom.getMassno());
        assertEquals("N*", atom.getAliasstr());
        assertEquals(1, atom.getAtomMap());
        assertEquals(3, atom.getImplicitHcount());
    }

    @Test
    void loweredHydrogenCountTakesExplicitHydrogensFirst() {
        // [CH3:1] >> [CH:1] on a carbon with two explicit and one implicit hydrogen
        SchemaAtom difference = atomDifference(mol(new int[][]{{6, 3, 1}}), mol(new int[][]{{6, 1, 1}}));
        Molecule target = mol(new int[][]{{6, 1}, {1, 0}, {1, 0}}, new int[]{0, 1}, new int[]{0, 2});
        MolAtom hydrogen = target.getAtom(2);
        Set<MolAtom> changed = new HashSet<>();

        // Going from 3 to 1 removes two hydrogens. The explicit hydrogen at index 2 is deleted and
        // is the only entry in changed, the implicit count goes from 1 to 0, and one explicit
        // hydrogen is left.
        difference.setHydrogenCount(target, target.getAtom(0), 3, changed);

        assertEquals(2, target.getAtomCount());
        assertEquals(1, target.getAtom(0).getExplicitHcount());
        assertEquals(0, target.getAtom(0).getImplicitHcount());
        assertEquals(Set.of(hydrogen), changed);
    }

    @Test
    void chiralityIsInvertedWhenTheSchemaFlipsItAndSetWhenItGivesIt() {
        MolAtom atom = mol(new int[][]{{6, 1, 1}}).getAtom(0);
        Molecule target = mol(new int[][]{{6, 1}});

        // Three cases: an R to S flip turns 32 into 64, an R given only by the product sets 8 from
        // 64, and S on both sides leaves 8 as it is.
        new SchemaAtom(new SchemaAtom(atom, R), new SchemaAtom(atom, S)).setChirality(target, target.getAtom(0), 32);
        assertEquals(64, target.getChirality(0));
        new SchemaAtom(new SchemaAtom(atom, null), new SchemaAtom(atom, R)).setChirality(target, target.getAtom(0), 64);
        assertEquals(8, target.getChirality(0));
        new SchemaAtom(new SchemaAtom(atom, S), new SchemaAtom(atom, S)).setChirality(target, target.getAtom(0), 8);
        assertEquals(8, target.getChirality(0));
    }

    private static SchemaBond bondDifference(int reactantFlags, int productFlags, boolean productReversed) {
        Molecule reactant = mol(new int[][]{{6, 0, 1}, {6, 0, 2}}, new int[]{0, 1});
        Molecule product = mol(new int[][]{{6, 0, 1}, {6, 0, 2}}, productReversed ? new int[]{1, 0} : new int[]{0, 1});
        // The mask ~0 covers every flag bit, so each bond carries exactly the flags given.
        reactant.getBondArray()[0].setFlags(reactantFlags, ~0);
        product.getBondArray()[0].setFlags(productFlags, ~0);
        return new SchemaBond(new SchemaBond(reactant.getBondArray()[0]), new SchemaBond(product.getBondArray()[0]));
    }

    @Test
    void newBondTypeClearsStaleStereo() {
        MolBond bond = mol(new int[][]{{6, 0}, {6, 0}}, new int[]{0, 1}).getBondArray()[0];
        bond.setFlags(0x11, ~0);

        // Changing type 1 to type 2 replaces the target's 0x11 with exactly 2, so none of the
        // other old bits remain.
        bondDifference(1, 2, false).apply(bond);

        assertEquals(2, bond.getFlags());
    }

    @Test
    void sameBondTypeTakesTheNewWedgeAndDirection() {
        Molecule target = mol(new int[][]{{6, 0}, {6, 0}}, new int[]{0, 1});
        MolBond bond = target.getBondArray()[0];

        // The product bond is drawn from map 2 to map 1, so apply must copy its flags 0x21 and
        // make target atom 1 the bond's first atom.
        bondDifference(1, 0x21, true).apply(bond);

        assertEquals(0x21, bond.getFlags());
        assertSame(target.getAtom(1), bond.getAtom1());
    }
}
