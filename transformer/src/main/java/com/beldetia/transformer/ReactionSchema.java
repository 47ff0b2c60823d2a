/*
 * Works out, from a reaction schema, which atoms and bonds the reaction adds, changes or removes,
 * keyed by atom map numbers, and then repeats those edits on a target molecule. The constructor
 * does all the comparing: it fuses each side into one molecule, computes tetrahedral CIP values
 * for both, and merges the sorted atom and bond lists of the two sides. apply then changes a
 * target whose atom maps match the schema's in a fixed order. It saves hydrogen counts and
 * chiralities, edits atoms and bonds, removes atoms, restores hydrogens and stereo, ungroups
 * touched expandable Sgroups and checks valence, and it returns every atom it touched.
 */
package com.beldetia.transformer;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ReactionSchema {

    private final RxnMolecule schema;
    private final Molecule fusedReactant;
    private final Molecule fusedProduct;

    /**
     * Product-side atoms with no reactant partner, created fresh in the target by addAtoms.
     */
    private final List<SchemaAtom> addedAtoms = new ArrayList<>();
    /**
     * Each entry is built from a reactant atom and a product atom that compare as equal in order
     * but are not equal.
     */
    private final List<SchemaAtom> changedAtoms = new ArrayList<>();
    /**
     * Only atom maps are kept, because removeAtoms matches target atoms by map rather than by
     * schema atom.
     */
    private final Set<Integer> removedAtomMaps = new HashSet<>();
    /**
     * Lookup by atom map over the added and changed atoms, used by the hydrogen, chirality and
     * valence steps after the structure has been edited.
     */
    private final Map<Integer, SchemaAtom> allChangedAtoms = new HashMap<>();
    /**
     * Maps of reactant atoms whose reaction stereo flag is 1; setChiralities flips the target
     * chirality of these atoms.
     */
    private final Set<Integer> chiralityInvAtomMaps = new HashSet<>();

    private final List<SchemaBond> addedBonds = new ArrayList<>();
    private final List<SchemaBond> changedBonds = new ArrayList<>();
    private final List<SchemaBond> removedBonds = new ArrayList<>();

    /**
     * Set from the map of the last element of each sorted atom list, and used as an upper bound so
     * that target atoms with larger maps are skipped when changing atoms and saving original
     * values.
     */
    private int maxAtomMap;
    
    /**
     * Holds entries for the atoms of both fused sides, keyed by the atom object.
     */
    private final Map<MolAtom, CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue> chiralityStore;

    ReactionSchema(RxnMolecule schema) {
        this.schema = schema;
        // Fusing each side lets one sorted merge compare all reactants against all products at
        // once; an empty side gives an empty molecule.
        fusedReactant = fuseMolecules(schema.getReactants());
        fusedProduct = fuseMolecules(schema.getProducts());

        // Must run before collectAtomInfo, because getOrderedAtomList reads this store to attach
        // CIP values to each SchemaAtom.
        this.chiralityStore = createChiralityStore(fusedReactant);
        this.chiralityStore.putAll(createChiralityStore(fusedProduct));
        collectAtomInfo();
        collectBondInfo();
    }

    private static Molecule fuseMolecules(Molecule[] molecules) {
        Molecule result = new Molecule();
        for (Molecule m : molecules) {
            result.fuse(m);
        }
        return result;
    }
    
    private Map<MolAtom, CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue> createChiralityStore(Molecule molecule) {
        Collection<CIPStereoDescriptorIface> descriptors = CIPStereoCalculator.calculateCIPStereoDescriptors(molecule, true);
        List<CIPStereoDescriptorIface> tetrahedralDescriptors = descriptors.stream()
            .filter(d -> d.getType() == CIPStereoDescriptorIface.CIPType.TETRAHEDRAL)
            .collect(Collectors.toList());

        Map<MolAtom, CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue> tetrahedralStereoMap = new HashMap<>();
        // Every stereo-active part of a tetrahedral descriptor maps its reference atom to that
        // descriptor's value; a later descriptor naming the same atom overwrites the earlier
        // entry.
        tetrahedralDescriptors.forEach(descriptor -> Arrays.stream(descriptor.getStereoActiveParts())
                .forEach(part -> tetrahedralStereoMap.put(part.getStereoActiveRef(),
                        (CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue) descriptor.getStereoValue())));

        return tetrahedralStereoMap;
    }

    /**
     * Builds the atom lists from a sorted merge: the head that sorts first has no partner and is
     * removed or added, while heads that compare equal are paired. If atom map order drives
     * compareTo, reactant maps 1,2 against product maps 2,3 remove map 1, compare the two map-2
     * atoms, and then leave map 3 to be added.
     */
    private void collectAtomInfo() {
        Deque<SchemaAtom> reactantAtoms = getOrderedAtomList(fusedReactant);
        Deque<SchemaAtom> productAtoms = getOrderedAtomList(fusedProduct);
        maxAtomMap = 0;
        if (!reactantAtoms.isEmpty()) {
            maxAtomMap = Math.max(maxAtomMap, reactantAtoms.getLast().getAtomMap());
        }
        if (!productAtoms.isEmpty()) {
            maxAtomMap = Math.max(maxAtomMap, productAtoms.getLast().getAtomMap());
        }
        // The loop stops once either side runs out, so any leftovers are handled after it.
        while (!reactantAtoms.isEmpty() && !productAtoms.isEmpty()) {
            SchemaAtom reactAtom = reactantAtoms.getFirst();
            SchemaAtom prodAtom = productAtoms.getFirst();
            // compareTo only decides whether the atoms are partners; equals then decides whether a
            // matched pair actually differs.
            if (reactAtom.compareTo(prodAtom) < 0) {
                // The current reactant atom will be removed
                removedAtomMaps.add(reactAtom.getAtomMap());
                reactantAtoms.removeFirst();
            }
            else if (reactAtom.compareTo(prodAtom) > 0) {
                // The current product atom will be added
                addedAtoms.add(prodAtom);
                productAtoms.removeFirst();
            }
            else if (!reactAtom.equals(prodAtom)) {
                // The current atom was changed
                changedAtoms.add(new SchemaAtom(reactAtom, prodAtom));
                reactantAtoms.removeFirst();
                productAtoms.removeFirst();
            }
            else {
                // No change in the atom
                reactantAtoms.removeFirst();
                productAtoms.removeFirst();
            }
        }
        // Product atoms left over sort after every reactant atom and so are new; reactant atoms
        // left over are removed.
        addedAtoms.addAll(productAtoms);
        reactantAtoms.forEach(reactAtom -> removedAtomMaps.add(reactAtom.getAtomMap()));

        // Map the atom maps of changed atoms to the corresponding SchemaAtom
        Stream.concat(addedAtoms.stream(), changedAtoms.stream())
                .forEach(atom -> allChangedAtoms.put(atom.getAtomMap(), atom));

        // We obtain a list of atom maps where the chirality direction (rule) is inverted in the reaction
        fusedReactant.atoms().stream()
                .filter(a -> a.getReactionStereo() == 1)
                .map(MolAtom::getAtomMap)
                .forEach(chiralityInvAtomMaps::add);
    }
    
    /**
     * Same merge as for atoms: a bond unmatched on the reactant side is removed, one unmatched on
     * the product side is added, and matched bonds that are not equal are changed.
     */
    private void collectBondInfo() {
        Deque<SchemaBond> reactantBonds = getOrderedBondList(fusedReactant);
        Deque<SchemaBond> productBonds = getOrderedBondList(fusedProduct);
        while (!reactantBonds.isEmpty() && !productBonds.isEmpty()) {
            SchemaBond reactBond = reactantBonds.getFirst();
            SchemaBond prodBond = productBonds.getFirst();
            if (reactBond.compareTo(prodBond) < 0) {
                // The bond will be removed
                removedBonds.add(reactBond);
                reactantBonds.removeFirst();
            }
            else if (reactBond.compareTo(prodBond) > 0) {
                // The bond will be added
                addedBonds.add(prodBond);
                productBonds.removeFirst();
            }
            else if (!reactBond.equals(prodBond)) {
                // The bond was changed
                changedBonds.add(new SchemaBond(reactBond, prodBond));
                reactantBonds.removeFirst();
                productBonds.removeFirst();
            }
            else {
                // No change in the bond
                reactantBonds.removeFirst();
                productBonds.removeFirst();
            }
        }
        // Whatever is left in either deque after the loop has no partner on the other side.
        removedBonds.addAll(reactantBonds);
        addedBonds.addAll(productBonds);
    }

    /**
     * Each SchemaAtom carries the atom's tetrahedral CIP value from chiralityStore, or null when
     * the atom has none, before the list is sorted.
     */
    private Deque<SchemaAtom> getOrderedAtomList(Molecule molecule) {
        List<SchemaAtom> atomList = molecule.atoms().stream()
            .map(atom -> {
                CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue cipValue = chiralityStore.get(atom);
                return new SchemaAtom(atom, cipValue);
            })
            .sorted()
            .collect(Collectors.toList());

        return new ArrayDeque<>(atomList);
    }

    private static Deque<SchemaBond> getOrderedBondList(Molecule molecule) {
        List<SchemaBond> bondList = molecule.bonds().stream()
                .map(SchemaBond::new)
                .sorted()
                .collect(Collectors.toList());
        return new ArrayDeque<>(bondList);
    }

    RxnMolecule getSchemaMol() {
        return schema;
    }

    Molecule getFusedReactant() {
        return fusedReactant;
    }

    Molecule getFusedProduct() {
        return fusedProduct;
    }

    int getMaxAtomMap() {
        return maxAtomMap;
    }

    /**
     * Applies the schema to the target
     * @param target the target
     * @return a Set of atoms that have been changed
     */
    Set<MolAtom> apply(Molecule target) {
        // Collects every target atom touched by any step, including removed atoms that are no
        // longer in the target.
        Set<MolAtom> changed = new HashSet<>();
        // Storing the original hydrogen counts (explicit and implicit)
        Map<Integer, Integer> hCountMap = storeOriginalHydrogenCounts(target);
        // Creating a map, that stores chirality codes (important if chirality is inverted in the corresponding rule)
        Map<Integer, Integer> chiralityMap = storeOriginalChiralities(target);
        // Atoms are added before the map-to-index table is built, so bonds to new atoms can find
        // their ends.
        addAtoms(target, changed);
        changeAtoms(target, changed);
        // Built after additions and before removals; atoms are removed only at the end, so these
        // indices stay valid throughout the bond edits.
        Map<Integer, Integer> indexMapping = getAtomMapToIndexMapping(target);
        changeBonds(target, changed, indexMapping);
        removeBonds(target, changed, indexMapping);
        addBonds(target, changed, indexMapping);
        removeAtoms(target, changed);
        // Runs after bonds change, using the counts saved before any edit, so each changed atom's
        // hydrogens can be set from its original total.
        setHydrogenCounts(target, changed, hCountMap);
        setChiralities(target, changed, chiralityMap);
        ungroupChangedExpandableSgroups(target, changed);
        // Valence properties and the valence check are skipped when the schema changed nothing in
        // the target.
        if (!changed.isEmpty()) {
            setValenceProperties(target, changed);
            target.valenceCheck();
        }
        return changed;
    }

    private void addAtoms(Molecule target, Set<MolAtom> changed) {
        for (SchemaAtom schemaAtom : addedAtoms) {
            MolAtom newAtom = schemaAtom.createMolAtom();
            target.add(newAtom);
            changed.add(newAtom);
        }
    }

    private void changeAtoms(Molecule target, Set<MolAtom> changed) {
        // Each target atom within the map bound is checked against every changed schema atom, so
        // several target atoms that share a map are all changed.
        for (int i = 0; i < target.getAtomCount(); i++) {
            int atomMap = target.getAtom(i).getAtomMap();
            if (atomMap <= maxAtomMap) {
                for (SchemaAtom atom : changedAtoms) {
                    if (atomMap == atom.getAtomMap()) {
                        MolAtom changedAtom = target.getAtom(i);
                        atom.apply(changedAtom);
                        changed.add(changedAtom);
                    }
                }
            }
        }
    }
    
    /**
     * When atom maps repeat, the highest index wins, because later puts overwrite earlier ones.
     */
    private static Map<Integer, Integer> getAtomMapToIndexMapping(Molecule target) {
        Map<Integer, Integer> indexMapping = new HashMap<>();
        for (int i = 0; i < target.getAtomCount(); i++) {
            indexMapping.put(target.getAtom(i).getAtomMap(), i);
        }
        return indexMapping;
    }

    /**
     * Bonds absent from the target give null and are skipped, so they add nothing to changed.
     */
    private void changeBonds(Molecule target, Set<MolAtom> changed, Map<Integer, Integer> indexMapping) {
        for (SchemaBond bond : changedBonds) {
            MolAtom[] connectedAtoms = getConnectedAtoms(target, bond, indexMapping);
            MolBond b = getConnectionBond(connectedAtoms[0], connectedAtoms[1]);
            if (b != null) {
                bond.apply(b);
                changed.add(connectedAtoms[0]);
                changed.add(connectedAtoms[1]);
            }
        }
    }

    private void removeBonds(Molecule target, Set<MolAtom> changed, Map<Integer, Integer> indexMapping) {
        for (SchemaBond bond : removedBonds) {
            MolAtom[] connectedAtoms = getConnectedAtoms(target, bond, indexMapping);
            MolBond b = getConnectionBond(connectedAtoms[0], connectedAtoms[1]);
            if (b != null) {
                target.removeBond(b);
                changed.add(connectedAtoms[0]);
                changed.add(connectedAtoms[1]);
            }
        }
    }

    private void addBonds(Molecule target, Set<MolAtom> changed, Map<Integer, Integer> indexMapping) {
        for (SchemaBond bond : addedBonds) {
            MolAtom[] connectedAtoms = getConnectedAtoms(target, bond, indexMapping);
            MolBond b = getConnectionBond(connectedAtoms[0], connectedAtoms[1]);
            // Removing any existing bond first means the new bond replaces it instead of adding a
            // second bond between the same pair.
            if (b != null) { // This bond already exists for some reason, we need to remove it
                target.removeBond(b);
            }
            if (connectedAtoms[0] != null && connectedAtoms[1] != null) {
                MolBond newBond = bond.createMolBond(connectedAtoms[0], connectedAtoms[1]);
                target.add(newBond);
                changed.add(connectedAtoms[0]);
                changed.add(connectedAtoms[1]);
            }
        }
    }

    /**
     * Saves explicit plus implicit hydrogens per atom map; atoms beyond maxAtomMap are left out.
     */
    private Map<Integer, Integer> storeOriginalHydrogenCounts(Molecule target) {
        Map<Integer, Integer> hCountMap = new HashMap<>();
        for (MolAtom atom : target.atoms()) {
            int atomMap = atom.getAtomMap();
            if (atomMap > maxAtomMap) {
                continue;
            }
            int hc = atom.getExplicitHcount() + atom.getImplicitHcount();
            hCountMap.put(atomMap, hc);
        }
        return hCountMap;
    }

    private void setHydrogenCounts(Molecule target, Set<MolAtom> changed, Map<Integer, Integer> hCountMap) {
        MolAtom[] origAtoms = target.getAtomArray();
        for (MolAtom atom : origAtoms) {
            // Hydrogen atoms themselves are skipped. Atoms added during this apply were not there
            // when counts were saved, so their lookup passes null.
            if (atom.getAtno() != 1) {
                SchemaAtom schemaAtom = allChangedAtoms.get(atom.getAtomMap());
                if (schemaAtom != null) {
                    schemaAtom.setHydrogenCount(target, atom, hCountMap.get(atom.getAtomMap()), changed);
                }
            }
        }
    }

    /**
     * Only nonzero chiralities are saved, so atoms without one pass null to setChirality.
     */
    private Map<Integer, Integer> storeOriginalChiralities(Molecule target) {
        Map<Integer, Integer> chiralityMap = new HashMap<>();
        for (int i = 0; i < target.getAtomCount(); i++) {
            int atomMap = target.getAtom(i).getAtomMap();
            if (atomMap <= maxAtomMap) {
                int ch = target.getChirality(i);
                if (ch != 0) {
                    chiralityMap.put(atomMap, ch);
                }
            }
        }
        return chiralityMap;
    }

    private void setChiralities(Molecule target, Set<MolAtom> changed, Map<Integer, Integer> chiralityMap) {
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom atom = target.getAtom(i);
            int atomMap = atom.getAtomMap();

            SchemaAtom schemaAtom = allChangedAtoms.get(atomMap);
            if (schemaAtom != null) {
                schemaAtom.setChirality(target, atom, chiralityMap.get(atomMap));
            }
            // Inversion runs after setChirality, so it flips whatever value that step left on the
            // atom.
            if (chiralityInvAtomMaps.contains(atomMap)) { // if chirality is inverted
                target.setChirality(i, SchemaAtom.getOppositeChirality(target.getChirality(i)));
                changed.add(atom);
            }
        }
    }

    private void setValenceProperties(Molecule target, Set<MolAtom> changed) {
        for (MolAtom atom : changed) {
            SchemaAtom schemaAtom = allChangedAtoms.get(atom.getAtomMap());
            // Falls back to -1 when the atom has no schema atom or that schema atom has no valence
            // property.
            int valenceProp = (schemaAtom == null || schemaAtom.getValenceProp() == null) ?
                    -1 : schemaAtom.getValenceProp();
            atom.setValenceProp(valenceProp);
        }
    }

    private static MolBond getConnectionBond(MolAtom atom1, MolAtom atom2) {
        return (atom1 == null || atom2 == null) ? null : atom1.getBondTo(atom2);
    }

    private static MolAtom[] getConnectedAtoms(Molecule molecule, SchemaBond bond, Map<Integer, Integer> indexMapping) {
        Integer index1 = indexMapping.get(bond.getAtomMap1());
        Integer index2 = indexMapping.get(bond.getAtomMap2());
        // If either map is missing, both ends are null, so every caller skips the bond.
        if (index1 == null || index2 == null) {
            return new MolAtom[]{null, null};
        }
        else {
            return new MolAtom[]{molecule.getAtom(index1), molecule.getAtom(index2)};
        }
    }

    private void removeAtoms(Molecule molecule, Set<MolAtom> changed) {
        // Matching atoms are collected first and removed afterwards, rather than during the
        // atoms() stream.
        List<MolAtom> atomsToRemove = molecule.atoms().stream()
                .filter(atom -> removedAtomMaps.contains(atom.getAtomMap()))
                .collect(Collectors.toList());
        for (MolAtom molAtom : atomsToRemove) {
            molecule.removeAtom(molAtom);
            changed.add(molAtom);
        }
    }

    private static void ungroupChangedExpandableSgroups(Molecule target, Set<MolAtom> changed) {
        // Sgroups are collected in a first pass and ungrouped in a second, because ungrouping
        // while looping by index would shift the Sgroup count and indices.
        List<Sgroup> toUngroup = new ArrayList<>();
        for (int i = 0; i < target.getSgroupCount(); i++) {
            Sgroup sg = target.getSgroup(i);
            // Only expandable Sgroups that contain at least one changed atom are ungrouped; others
            // stay as they are.
            if (hasChangingAtom(sg, changed) && sg instanceof Expandable) {
                toUngroup.add(sg);
            }
        }
        for (Sgroup sgroup : toUngroup) {
            target.ungroupSgroup(sgroup);
        }
    }

    private static boolean hasChangingAtom(Sgroup group, Set<MolAtom> changed) {
        return changed.stream().anyMatch(group::contains);
    }

}
