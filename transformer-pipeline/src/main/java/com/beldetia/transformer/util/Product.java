package com.beldetia.transformer.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Set;

/**
 * This class wraps a molecule and the set of changed atoms after transformation.
 * 
 */

public class Product {

    private final Molecule molecule;
    private final Set<MolAtom> changedAtoms;

    /**
     * The set is stored as given, not copied. An empty set means nothing changed, and the molecule
     * is null when TransformNode.transform got a null target.
     */
    public Product(Molecule molecule, Set<MolAtom> changedAtoms) {
        this.molecule = molecule;
        this.changedAtoms = changedAtoms;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Set<MolAtom> getChangedAtoms() {
        return changedAtoms;
    }
}
