package com.beldetia.transformer;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import com.beldetia.search.util.rgmol.RgMolPartIterator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transform target molecules by a reaction schema.
 */
public final class Transformer {

    /**
     * Built once from an auto-mapped copy of the schema and reused for every target.
     */
    private final ReactionSchema schema;
    private final MolSearchOptions searchOptions;

    /**
     * Creates a transformer which uses the specified reaction schema to transform molecules.
     *
     * @param reactionSchema the schema to use for transformations, cannot be {@code null}
     */
    public Transformer(RxnMolecule reactionSchema) {
        this(reactionSchema, null);
    }

    /**
     * Creates a transformer which uses the specified reaction schema to transform molecules.
     *
     * @param reactionSchema the schema to use for transformations, cannot be {@code null}
     * @param searchOptions  the search settings to use during finding reactants in the targets (may be {@code null}).
     */
    public Transformer(RxnMolecule reactionSchema, MolSearchOptions searchOptions) {
        RxnMolecule schemaMol = TransformHandler.mapReactionSchema(reactionSchema);
        this.schema = new ReactionSchema(schemaMol);
        this.searchOptions = searchOptions;
    }

    /**
     * Transforms the specified target molecule with the reaction schema.
     *
     * @param target the target molecule to transform; if {@code null}, empty set is returned
     * @return changed and added atoms
     */
    public Set<MolAtom> transform(Molecule target) throws IllegalStateException, IllegalArgumentException {
        // A null target gives an empty set and nothing is changed.
        if (target == null) {
            return Collections.emptySet();
        }
        // Reactions are transformed fragment by fragment and Markush structures part by part. Each
        // piece goes through this method again, so it gets the s-group handling below.
        if (target instanceof RxnMolecule) {
            return transformReaction((RxnMolecule) target);
        }
        if (target instanceof RgMolecule) {
            return transformMarkush((RgMolecule) target);
        }
        // temporarily expands all s-groups for the transformation
        Map<Sgroup, Integer> origStates = expandSgroups(target);
        Set<MolAtom> changedAtoms = transformMol(target);
        // Only the s-groups recorded before expansion get their state back; any others keep their
        // current state.
        revertSgroups(target, changedAtoms, origStates);
        return changedAtoms;
    }

    private Set<MolAtom> transformMol(Molecule target) {
        // With no hit the target is not modified at all.
        List<int[]> searchHits = ReactantSearcher.findAllHits(schema.getFusedReactant(), target, searchOptions);
        if (searchHits.isEmpty()) {
            return Collections.emptySet();
        }
        // Hydrogens in the hits are made explicit so the schema can map and remove them. The
        // temporary ones are taken away afterwards, with the changed set passed along.
        ReactantSearcher.explicitizeHitHydrogens(target, searchHits);
        Set<MolAtom> changedAtoms = TransformHandler.transform(schema, target, searchHits);
        ReactantSearcher.removeTemporaryHydrogens(target, changedAtoms);
        return changedAtoms;
    }

    private Set<MolAtom> transformReaction(RxnMolecule reaction) {
        Set<MolAtom> result = new HashSet<>();
        for (Molecule fragment : reaction.getAllFragments()) {
            result.addAll(transform(fragment));
        }
        return result;
    }

    private Set<MolAtom> transformMarkush(RgMolecule markush) {
        Set<MolAtom> result = new HashSet<>();
        RgMolPartIterator it = new RgMolPartIterator(markush);
        while (it.hasNext()) {
            result.addAll(transform(it.next().getMol()));
        }
        return result;
    }

    /**
     * The state of each s-group is recorded before expansion so that revertSgroups can restore it.
     */
    private static Map<Sgroup, Integer> expandSgroups(Molecule target) {
        Map<Sgroup, Integer> origStates = new HashMap<>();
        for (int i = 0; i < target.getSgroupCount(); i++) {
            Sgroup sg = target.getSgroup(i);
            origStates.put(sg, sg.getXState());
        }
        target.expandSgroups();
        return origStates;
    }

    private static Map<Sgroup, Integer> revertSgroups(Molecule target, Set<MolAtom> changedAtoms, Map<Sgroup, Integer> origStates) {
        for (int i = 0; i < target.getSgroupCount(); i++) {
            Sgroup sg = target.getSgroup(i);
            Integer origState = origStates.get(sg);
            if (origState != null) {
                sg.setXState(origState);
            }
        }
        return origStates;
    }

}
