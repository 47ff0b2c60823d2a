// Stand-in for the chemistry toolkit's reaction mapper, written for this project; see README.md.
package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;
import java.util.List;

/**
 * A plain reaction mapper: it keeps the maps given, pairs an unmapped reactant atom with an unmapped
 * product atom of the same element that is bonded by the same bond type to an already paired atom,
 * and repeats while pairs are found. Every atom still unmapped then gets a number of its own.
 */
public final class AutoMapper {

    /** Mapping settings; COMPLETE is the only style and bonds are never marked. */
    public static final class Options {
        private boolean keepMapping;

        public Options setMappingStyle(Mapper.MappingStyle style) {
            return this;
        }

        public Options setKeepMapping(boolean keepMapping) {
            this.keepMapping = keepMapping;
            return this;
        }

        public Options setMarkBonds(boolean markBonds) {
            return this;
        }
    }

    private AutoMapper() {
    }

    public static void mapReaction(Options options, Molecule... reactions) {
        for (Molecule molecule : reactions) {
            RxnMolecule reaction = (RxnMolecule) molecule;
            if (!options.keepMapping) {
                unmap(reaction);
            }
            List<MolAtom> reactantAtoms = atomsOf(reaction.getReactants());
            List<MolAtom> productAtoms = atomsOf(reaction.getProducts());
            int maxMap = reaction.atoms().stream().mapToInt(MolAtom::getAtomMap).max().orElse(0);
            boolean paired = true;
            while (paired) {
                paired = false;
                for (MolAtom reactantAtom : reactantAtoms) {
                    MolAtom productAtom = reactantAtom.getAtomMap() == 0 ? findPartner(reactantAtom, productAtoms) : null;
                    if (productAtom != null) {
                        reactantAtom.setAtomMap(++maxMap);
                        productAtom.setAtomMap(maxMap);
                        paired = true;
                    }
                }
            }
            for (MolAtom atom : reaction.atoms()) {
                if (atom.getAtomMap() == 0) {
                    atom.setAtomMap(++maxMap);
                }
            }
        }
    }

    /** An unmapped product atom of the same element, bonded alike to the partner of a mapped ligand. */
    private static MolAtom findPartner(MolAtom reactantAtom, List<MolAtom> productAtoms) {
        for (int k = 0; k < reactantAtom.getBondCount(); k++) {
            MolAtom ligand = reactantAtom.getLigand(k);
            int type = reactantAtom.getBondTo(ligand).getType();
            for (MolAtom pairedAtom : productAtoms) {
                if (ligand.getAtomMap() == 0 || pairedAtom.getAtomMap() != ligand.getAtomMap()) {
                    continue;
                }
                for (MolAtom candidate : pairedAtom.getLigands()) {
                    MolBond bond = pairedAtom.getBondTo(candidate);
                    if (candidate.getAtomMap() == 0 && candidate.getAtno() == reactantAtom.getAtno() && bond.getType() == type) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static List<MolAtom> atomsOf(Molecule[] molecules) {
        return Arrays.stream(molecules).flatMap(m -> m.atoms().stream()).toList();
    }

    /** Sets every atom map of the molecule to 0. */
    public static void unmap(Molecule molecule) {
        molecule.atoms().forEach(atom -> atom.setAtomMap(0));
    }
}
