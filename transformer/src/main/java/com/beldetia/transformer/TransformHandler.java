/*
 * Applies a mapped reaction schema to a target molecule at every search hit while preserving the
 * target's own atom maps. transform saves positive maps into an atom property and zeroes them. For
 * each hit it writes the schema maps onto the hit atoms, numbers the remaining atoms above every
 * schema map, lets the schema apply its changes and zeroes the maps again. Finally it
 * re-aromatizes when aromatic bonds exist, restores the saved maps and returns the union of
 * changed atoms over all hits.
 */
package com.beldetia.transformer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TransformHandler {

    /**
     * COMPLETE style with keepMapping maps every atom while keeping the maps already drawn in the
     * schema; bond marking is off.
     */
    private static final AutoMapper.Options AUTOMAPPER_OPTIONS = new AutoMapper.Options()
            .setMappingStyle(Mapper.MappingStyle.COMPLETE)
            .setKeepMapping(true)
            .setMarkBonds(false);

    private static final String PROP_ORIG_MAPPING = "ORIG_MAP";

    private TransformHandler() {
        // empty
    }

    static RxnMolecule mapReactionSchema(RxnMolecule reactionSchema) {
        // The mapping is done on a clone, not on the reaction passed in.
        RxnMolecule schema = reactionSchema.clone();
        AutoMapper.mapReaction(AUTOMAPPER_OPTIONS, schema);
        return schema;
    }

    /**
     * Maps must be cleared before the first hit and after each one, because extendMapping treats
     * map 0 as unmatched and would otherwise skip atoms left mapped by an earlier hit.
     */
    static Set<MolAtom> transform(ReactionSchema schema, Molecule target, List<int[]> searchHits) {
        storeOriginalMapping(target);
        clearMapping(target);
        Set<MolAtom> changedAtoms = new HashSet<>();
        // The atom array is taken once, before any hit is applied, so hit indices keep pointing at
        // the original atoms after earlier hits add or remove atoms.
        MolAtom[] targetAtoms = target.getAtomArray();
        for (int[] hit : searchHits) {
            changedAtoms.addAll(transform(schema, target, hit, targetAtoms));
            clearMapping(target);
        }
        aromatizeIfNeeded(target, changedAtoms);
        restoreOriginalMapping(target);
        return changedAtoms;
    }

    private static Set<MolAtom> transform(ReactionSchema schema, Molecule target, int[] hit, MolAtom[] origTargetAtoms) {
        setMapping(schema, hit, origTargetAtoms);
        extendMapping(schema, target);
        return schema.apply(target);
    }

    /**
     * hit[i] is the index of the target atom matched to schema atom i. Negative or out-of-range
     * entries are skipped, which leaves that target atom unmapped.
     */
    private static void setMapping(ReactionSchema schema, int[] hit, MolAtom[] origTargetAtoms) {
        RxnMolecule schemaMol = schema.getSchemaMol();
        for (int i = 0; i < hit.length; i++) {
            int j = hit[i];
            if (j >= 0 && j < origTargetAtoms.length) {
                origTargetAtoms[j].setAtomMap(schemaMol.getAtom(i).getAtomMap());
            }
        }
    }

    private static void extendMapping(ReactionSchema schema, Molecule target) {
        // Example: if the largest schema map is 7, the unmatched target atoms get 8, 9 and so on,
        // so they never collide with a schema map.
        int maxMap = schema.getMaxAtomMap();
        for (MolAtom atom : schema.getSchemaMol().atoms()) {
            int map = atom.getAtomMap();
            if (map > maxMap) {
                maxMap = map;
            }
        }
        for (MolAtom atom : target.atoms()) {
            if (atom.getAtomMap() == 0) {
                atom.setAtomMap(++maxMap);
            }
        }
    }

    private static void storeOriginalMapping(Molecule target) {
        target.atoms().stream()
                .filter(atom -> atom.getAtomMap() > 0)
                .forEach(atom -> atom.putProperty(PROP_ORIG_MAPPING, atom.getAtomMap()));
    }

    /**
     * Atoms without the stored property, such as atoms added by the schema, keep the 0 left by the
     * last clearMapping.
     */
    private static void restoreOriginalMapping(Molecule target) {
        target.atoms().forEach(atom -> {
            Object origMap = atom.getProperty(PROP_ORIG_MAPPING);
            if (origMap != null) {
                atom.setAtomMap((Integer) origMap);
                atom.removeProperty(PROP_ORIG_MAPPING);
            }
        });
    }

    private static void clearMapping(Molecule target) {
        target.atoms().stream()
                .filter(atom -> atom.getAtomMap() > 0)
                .forEach(atom -> atom.setAtomMap(0));
    }

    private static void aromatizeIfNeeded(Molecule target, Set<MolAtom> changedAtoms) {
        // bond type 4 is aromatic
        if (target.bonds().stream().anyMatch(b -> b.getType() == 4)) {
            // Valence error flags of the changed atoms are reset so that valenceCheck recomputes
            // them after aromatization.
            changedAtoms.stream().forEach(atom -> atom.setValenceError(false));
            target.aromatize(2);
            target.valenceCheck();
        }
    }

}
