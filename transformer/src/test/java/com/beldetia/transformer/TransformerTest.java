/*
 * Tests how Transformer applies a reaction schema to a target: it rewrites every matched site in
 * place and returns the set of changed atoms. Targets can be a plain molecule, each molecule of a
 * reaction, or the root and R-group members of a Markush structure. The checks cover hydrogens,
 * stereo, S-groups and aromaticity. Each test builds its schema and target with the Molecules
 * helpers and then checks the result through describe, bonds, ligands and atom maps.
 */
package com.beldetia.transformer;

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
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import java.util.Set;

class TransformerTest {

    @Test
    void rewritesEverySiteOfAPlainMolecule() {
        // [C:1]=[C:2]-[Cl:3] >> [CH:1]-[CH:2]-[NH3+:4] on Cl-CH=CH-CH=CH-Cl
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {6, 0, 2}, {17, 0, 3}}, new int[]{0, 1, 2}, new int[]{1, 2}),
                mol(new int[][]{{6, 1, 1}, {6, 1, 2}, {7, 3, 4, 1}}, new int[]{0, 1}, new int[]{1, 2}));
        Molecule target = mol(new int[][]{{17, 0}, {6, 1}, {6, 1, 7}, {6, 1}, {6, 1}, {17, 0}},
                new int[]{0, 1}, new int[]{1, 2, 2}, new int[]{2, 3}, new int[]{3, 4, 2}, new int[]{4, 5});
        MolAtom[] carbons = {target.getAtom(1), target.getAtom(2), target.getAtom(3), target.getAtom(4)};

        Set<MolAtom> changed = new Transformer(schema).transform(target);

        assertEquals("6H2 6H2 6H2 6H2 7H3+ 7H3+", describe(target));
        assertTrue(target.bonds().stream().allMatch(b -> b.getType() == 1));
        assertEquals(5, target.bonds().size());
        // The chlorines are gone and the carbons now come first. The added nitrogens come last and
        // each is bonded to an end carbon.
        assertSame(carbons[0], target.getAtom(4).getLigand(0));
        assertSame(carbons[3], target.getAtom(5).getLigand(0));
        assertEquals(8, changed.size());
        assertTrue(changed.containsAll(Set.of(carbons)));
        // The target's own map 7 survives, and the map sum is still 7. So the schema's map numbers
        // are not left on any target atom.
        assertEquals(7, carbons[1].getAtomMap());
        assertEquals(7, target.atoms().stream().mapToInt(MolAtom::getAtomMap).sum());
    }

    @Test
    void leavesATargetWithNoHitUntouched() {
        Molecule ethane = mol(new int[][]{{6, 3, 5}, {6, 3}}, new int[]{0, 1});
        Transformer transformer = new Transformer(chlorideToAlcohol());

        // A target with no match comes back unchanged and with an empty set, and a null target
        // also gives an empty set rather than an exception.
        assertTrue(transformer.transform(ethane).isEmpty());
        assertEquals("6H3 6H3", describe(ethane));
        assertEquals(5, ethane.getAtom(0).getAtomMap());
        assertTrue(transformer.transform(null).isEmpty());
    }

    @Test
    void mapsTheUnmappedAtomsOfACopyOfTheSchema() {
        // The chlorine and oxygen carry no map in the schema, but the oxygen still replaces the
        // chlorine on the same carbon.
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {17, 0}}, new int[]{0, 1}),
                mol(new int[][]{{6, 0, 1}, {8, 1}}, new int[]{0, 1}));
        Molecule chloroethane = mol(new int[][]{{6, 3}, {6, 2}, {17, 0}}, new int[]{0, 1}, new int[]{1, 2});

        new Transformer(schema).transform(chloroethane);

        assertEquals("6H3 6H2 8H1", describe(chloroethane));
        assertSame(chloroethane.getAtom(1), chloroethane.getAtom(2).getLigand(0));
        // The schema keeps only its two C:1 maps, which sum to 2, so the unmapped atoms were
        // mapped on a copy and not on the schema itself.
        assertEquals(2, schema.atoms().stream().mapToInt(MolAtom::getAtomMap).sum());
    }

    @Test
    void replacesAnImplicitHydrogenDrawnInTheSchema() {
        // [C:1]-[H:2] >> [C:1]-[Cl:3] on methane
        RxnMolecule schema = rxn(mol(new int[][]{{6, 0, 1}, {1, 0, 2}}, new int[]{0, 1}),
                mol(new int[][]{{6, 0, 1}, {17, 0, 3}}, new int[]{0, 1}));
        Molecule methane = mol(new int[][]{{6, 4}});

        // The drawn hydrogen matches one of methane's four implicit hydrogens, leaving CH3Cl. No
        // hydrogen atom appears in the returned set.
        Set<MolAtom> changed = new Transformer(schema).transform(methane);

        assertEquals("6H3 17H0", describe(methane));
        assertTrue(changed.stream().noneMatch(a -> a.getAtno() == 1));
    }

    @Test
    void invertsOrSetsStereoCentres() {
        Molecule reactant = mol(new int[][]{{6, 0, 1}, {17, 0, 2}}, new int[]{0, 1});
        // The reaction stereo flag on the reactant carbon makes the transform change the target's
        // chirality from 8 to 16.
        reactant.getAtom(0).setReactionStereo(1);
        RxnMolecule inverting = rxn(reactant, mol(new int[][]{{6, 0, 1}, {8, 1, 3}}, new int[]{0, 1}));
        RxnMolecule setting = chlorideToAlcohol();
        // When the product carbon carries chirality 8, a target with chirality 0 takes that value.
        setting.getProducts()[0].setChirality(0, 8);

        Molecule target = chiralChloride(8);
        new Transformer(inverting).transform(target);
        assertEquals(16, target.getChirality(0));

        target = chiralChloride(0);
        new Transformer(setting).transform(target);
        assertEquals(8, target.getChirality(0));

        RxnMolecule labelling = chlorideToAlcohol();
        // The reactant and product carry the same chirality, and only the mass number changes, so
        // the target keeps its chirality of 8.
        labelling.getReactants()[0].setChirality(0, 3);
        labelling.getProducts()[0].setChirality(0, 3);
        labelling.getProducts()[0].getAtom(0).setMassno(13);
        target = chiralChloride(8);
        new Transformer(labelling).transform(target);
        assertEquals(8, target.getChirality(0));
    }

    private static Molecule chiralChloride(int chirality) {
        // The stereo centre is atom 0. It is bonded to Cl, a methyl and an NH2, and has one
        // implicit hydrogen.
        Molecule target = mol(new int[][]{{6, 1}, {17, 0}, {6, 3}, {7, 2}}, new int[]{0, 1}, new int[]{0, 2}, new int[]{0, 3});
        target.setChirality(0, chirality);
        return target;
    }

    @Test
    void ungroupsChangedGroupsAndRestoresTheOthers() {
        Molecule target = mol(new int[][]{{17, 0}, {6, 2}, {6, 2}, {8, 1}}, new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 3});
        Sgroup changedGroup = new SuperatomSgroup();
        changedGroup.add(target.getAtom(0));
        changedGroup.add(target.getAtom(1));
        Sgroup otherGroup = new SuperatomSgroup();
        otherGroup.add(target.getAtom(3));
        target.addSgroup(changedGroup);
        target.addSgroup(otherGroup);

        new Transformer(chlorideToAlcohol()).transform(target);

        // The group holding the replaced Cl and its carbon is removed. The untouched group over
        // the O stays, in state XSTATE_C.
        assertEquals(1, target.getSgroupCount());
        assertSame(otherGroup, target.getSgroup(0));
        assertEquals(Sgroup.XSTATE_C, otherGroup.getXState());
    }

    @Test
    void keepsAnAromaticTargetAromatic() {
        // a schema drawn with a Kekule ring matches the aromatic target
        RxnMolecule schema = rxn(phenyl(17, 0, 7, 2), phenyl(8, 1, 8, 2));
        Molecule chlorobenzene = phenyl(17, 0, 0, 4);

        Set<MolAtom> changed = new Transformer(schema).transform(chlorobenzene);

        assertEquals("6H0 6H1 6H1 6H1 6H1 6H1 8H1", describe(chlorobenzene));
        assertEquals(6, chlorobenzene.bonds().stream().filter(b -> b.getType() == 4).count());
        assertTrue(changed.stream().noneMatch(MolAtom::hasValenceError));
    }

    /** A benzene ring with one substituent; ring atoms are mapped 1 to 6 when the substituent is mapped. */
    private static Molecule phenyl(int atno, int implicitH, int map, int ringBondType) {
        Molecule phenyl = mol(new int[][]{{6, 0}, {6, 1}, {6, 1}, {6, 1}, {6, 1}, {6, 1}, {atno, implicitH, map}}, new int[]{0, 6});
        for (int i = 0; i < 6; i++) {
            // With Kekule types, 2 - i % 2 gives 2, 1, 2, 1, 2, 1 around the ring. With type 4,
            // every bond is aromatic.
            phenyl.add(new MolBond(phenyl.getAtom(i), phenyl.getAtom((i + 1) % 6), ringBondType == 4 ? 4 : 2 - i % 2));
            // A substituent map of 0 leaves the ring unmapped, as in a target, while any other
            // value maps the ring atoms 1 to 6.
            phenyl.getAtom(i).setAtomMap(map == 0 ? 0 : i + 1);
        }
        return phenyl;
    }

    @Test
    void transformsEachMoleculeOfAReaction() {
        RxnMolecule reaction = rxn(mol(new int[][]{{6, 3}, {17, 0}}, new int[]{0, 1}),
                mol(new int[][]{{17, 0}, {6, 2}, {6, 3}}, new int[]{0, 1}, new int[]{1, 2}));

        // The reactant and the product each hold one chloride, and together they yield 6 changed
        // atoms.
        assertEquals(6, new Transformer(chlorideToAlcohol()).transform(reaction).size());
        assertEquals("6H3 8H1", describe(reaction.getReactant(0)));
        assertEquals("6H2 6H3 8H1", describe(reaction.getProducts()[0]));
    }

    @Test
    void transformsTheRootAndEachMemberOfAMarkushStructure() {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol(new int[][]{{6, 3}, {17, 0}}, new int[]{0, 1}));
        markush.addRgroup(1, mol(new int[][]{{17, 0}, {6, 2}}, new int[]{0, 1}));
        markush.addRgroup(1, mol(new int[][]{{6, 2}, {6, 3}}, new int[]{0, 1}));

        new Transformer(chlorideToAlcohol()).transform(markush);

        assertEquals("6H3 8H1", describe(markush.getRoot()));
        assertEquals("6H2 8H1", describe(markush.getRgroupMembers().get(0)));
        // The second member has no chlorine, so it stays as it was. The root and the first member
        // are converted.
        assertEquals("6H2 6H3", describe(markush.getRgroupMembers().get(1)));
    }
}
