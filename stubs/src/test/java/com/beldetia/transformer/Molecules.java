package com.beldetia.transformer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/** Builds test molecules by hand, for the tests of both parts. */
public final class Molecules {

    private Molecules() {
    }

    /** Atoms as {atno, implicit H, atom map, charge} (trailing entries may be left out), bonds as {i, j, type}. */
    public static Molecule mol(int[][] atoms, int[]... bonds) {
        Molecule mol = new Molecule();
        for (int[] a : atoms) {
            MolAtom atom = new MolAtom(a[0]);
            atom.setImplicitHcount(a[1]);
            atom.setAtomMap(a.length > 2 ? a[2] : 0);
            atom.setCharge(a.length > 3 ? a[3] : 0);
            mol.add(atom);
        }
        for (int[] b : bonds) {
            mol.add(new MolBond(mol.getAtom(b[0]), mol.getAtom(b[1]), b.length > 2 ? b[2] : 1));
        }
        return mol;
    }

    public static RxnMolecule rxn(Molecule reactant, Molecule product) {
        RxnMolecule reaction = new RxnMolecule();
        reaction.addComponent(reactant, RxnMolecule.REACTANTS);
        reaction.addComponent(product, RxnMolecule.PRODUCTS);
        return reaction;
    }

    /** [C:1]-[Cl:2] >> [C:1]-[OH:3] */
    public static RxnMolecule chlorideToAlcohol() {
        return rxn(mol(new int[][]{{6, 0, 1}, {17, 0, 2}}, new int[]{0, 1}),
                mol(new int[][]{{6, 0, 1}, {8, 1, 3}}, new int[]{0, 1}));
    }

    /** Atom numbers and implicit hydrogen counts, atom by atom. */
    public static String describe(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        for (MolAtom atom : mol.atoms()) {
            sb.append(atom.getAtno()).append('H').append(atom.getImplicitHcount());
            sb.append(atom.getCharge() > 0 ? "+ " : atom.getCharge() < 0 ? "- " : " ");
        }
        return sb.toString().trim();
    }
}
