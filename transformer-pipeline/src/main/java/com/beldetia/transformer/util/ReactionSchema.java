/*
 * Works out the edits that turn a mapped reaction's reactant side into its product side, then
 * makes the same edits on another molecule. The constructor sorts the atoms of both sides by map
 * number and walks the two lists together to find removed, added and changed atoms. It then does
 * the same with bond summaries, sorted in descending order, to find removed, added and changed
 * bonds. apply only reads these lists, matching atoms by map number, so one schema can be applied
 * to many molecules.
 */
package com.beldetia.transformer.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ReactionSchema {

	/**
	 * Internal class for 'bond summary'.
	 * The instances of this class are simple objects for comparing bonds and
	 * checking equality between the bonds of different molecules.
	 */
	static class Bond {
		/**
		 * Endpoint map numbers are stored smaller first, so the summary is the same whichever atom
		 * the bond reports as atom 1.
		 */
		private final int atomMapLow, atomMapHigh;
		private final int bondType;
		private final int stereo;

		Bond(MolBond bond) {
			int atomMap1 = bond.getAtom1().getAtomMap();
			int atomMap2 = bond.getAtom2().getAtomMap();
			if (atomMap1 < atomMap2) {
				atomMapLow = atomMap1;
				atomMapHigh = atomMap2;
			} else {
				atomMapLow = atomMap2;
				atomMapHigh = atomMap1;
			}

			bondType = bond.getType();
			// Stereo is read from the molecule that owns the bond, which here is the fused
			// reactant or product side.
			stereo = bond.getParent().getStereo2(bond);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Bond) {
				Bond other = (Bond) o;
				return atomMapLow == other.atomMapLow && atomMapHigh == other.atomMapHigh
						&& bondType == other.bondType
						&& stereo == other.stereo;
			}
			return false;
		}

		/**
		 * With compareTypes false only the endpoints are compared; the constructor uses this to
		 * find a bond that persists but whose type or stereo changed.
		 */
		public boolean equals(Bond other, boolean compareTypes) {
			return atomMapLow == other.atomMapLow && atomMapHigh == other.atomMapHigh
					&& (!compareTypes || bondType == other.bondType)
					&& (!compareTypes || stereo == other.stereo);
		}

		@Override
		public int hashCode() {
			// Uses the same four fields as equals, so equal summaries get equal hashes.
			return atomMapLow * 31 + atomMapHigh * 13 + bondType * 7 + stereo;
		}

		/**
		 * Only the sign of the first difference is returned, ordering by low map, then high map,
		 * then type, then stereo.
		 */
		public static int compare(Bond b1, Bond b2) {
			// Example: (2,5,1,0) against (2,7,1,0) first differs at the high map, 5 - 7 = -2, so
			// -1 is returned.
			int r = b1.atomMapLow != b2.atomMapLow ? b1.atomMapLow - b2.atomMapLow
					: b1.atomMapHigh != b2.atomMapHigh ? b1.atomMapHigh - b2.atomMapHigh
					: b1.bondType != b2.bondType ? b1.bondType - b2.bondType
					: b1.stereo - b2.stereo;

			if (r > 0)
				return 1;
			else if (r < 0)
				return -1;
			else
				return 0;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(atomMapLow).append(',');
			sb.append(atomMapHigh).append(',');
			sb.append(bondType).append(',');
			sb.append(stereo);
			return sb.toString();
		}
	}

	private final List<MolAtom> removedAtoms = new ArrayList<>();
	private final List<MolAtom> addedAtoms = new ArrayList<>();
	private final List<MolAtom> changedAtoms = new ArrayList<>();
	/** The ids of the atoms are atom mappings. */
	private final List<Bond> addedBonds = new ArrayList<>();
	/**
	 * Map numbers of atoms found only on the reactant side; used to filter removed bonds and to
	 * find fragments to drop.
	 */
	private final Set<Integer> removedAtomMaps = new HashSet<>();
	/**
	 * Every map number in the reaction minus the removed ones, so it also includes maps that occur
	 * only among the products.
	 */
	private final Set<Integer> keptAtomMaps = new HashSet<>();
	/**
	 * Broken bonds, except bonds whose two endpoints are both removed atoms.
	 */
	final List<Bond> removedBonds = new ArrayList<>();
	private final List<Bond> changedBonds = new ArrayList<>();
	/**
	 * Reactant atoms with a nonzero reaction stereo value; apply acts only on those whose value is
	 * 1.
	 */
	private final List<MolAtom> stereoAtoms = new ArrayList<>();
	private final RxnMolecule reaction;

	public ReactionSchema(RxnMolecule reaction) {
		this.reaction = reaction;

		// Each side is fused into one molecule so that atoms from several reactants or products
		// can be compared in one sorted list.
		Molecule reactants = fuseReactants();
		Molecule products = fuseProducts();
		List<MolAtom> reactantAtoms = getOrderedAtomList(reactants);
		List<MolAtom> productAtoms = getOrderedAtomList(products);

		// Determine stereo atoms
		for (MolAtom atom : reactantAtoms)
			if (atom.getReactionStereo() != 0)
				stereoAtoms.add(atom);

		// Example: reactant maps [1,2,4] and product maps [1,3,4]. Map 1 pairs up. 2 < 3, so
		// reactant atom 2 is removed. 3 < 4, so product atom 3 is added. Map 4 pairs up. A pair is
		// recorded, as its product atom, only if atomsEqual finds a difference.
		while (!reactantAtoms.isEmpty() && !productAtoms.isEmpty()) {
			if (reactantAtoms.get(0).getAtomMap() < productAtoms.get(0).getAtomMap()) {
				removedAtoms.add(reactantAtoms.remove(0));
			} else if (reactantAtoms.get(0).getAtomMap() > productAtoms.get(0).getAtomMap()) {
				addedAtoms.add(productAtoms.remove(0));
			} else {
				if (atomsEqual(reactantAtoms.get(0), productAtoms.get(0))) {
					reactantAtoms.remove(0);
					productAtoms.remove(0);
				} else {
					changedAtoms.add(productAtoms.remove(0));
					reactantAtoms.remove(0);
				}
			}
		}

		// Whatever is left in either list has no partner on the other side.
		removedAtoms.addAll(reactantAtoms);
		addedAtoms.addAll(productAtoms);

		for (MolAtom atom : removedAtoms)
			removedAtomMaps.add(atom.getAtomMap());

		for (MolAtom atom : reaction.getAtomArray())
			keptAtomMaps.add(atom.getAtomMap());
		keptAtomMaps.removeAll(removedAtomMaps);

		// The sides are fused again, so the bond summaries come from new fused molecules.
		List<Bond> reactantBonds = getOrderedBondList(fuseReactants());
		List<Bond> productBonds = getOrderedBondList(fuseProducts());

		// Both lists are sorted in descending order, so a head that is larger than the other head
		// has no partner left in the other list.
		while (!reactantBonds.isEmpty() && !productBonds.isEmpty()) {
			Bond b1 = reactantBonds.get(0);
			Bond b2 = productBonds.get(0);
			if (b1.equals(b2)) {
				reactantBonds.remove(0);
				productBonds.remove(0);
			} else if (b1.equals(b2, false)) {
				// Changed bonds
				changedBonds.add(productBonds.remove(0));
				reactantBonds.remove(0);
			} else if (Bond.compare(b1, b2) > 0) {
				Bond removedBond = reactantBonds.remove(0);
				if (removedAtomMaps.contains(removedBond.atomMapLow) && removedAtomMaps.contains(removedBond.atomMapHigh)) {
					// A bond between two removed atoms goes away together with its atoms
				} else {
					removedBonds.add(removedBond);
				}
			} else {
				addedBonds.add(productBonds.remove(0));
			}
		}
		// Reactant bonds left after the walk had no partner and go through the same endpoint
		// filter.
		for (Bond removedBond : reactantBonds) {
			if (removedAtomMaps.contains(removedBond.atomMapLow)
					&& removedAtomMaps.contains(removedBond.atomMapHigh)) {
				// This bond is already taken into consideration
			} else {
				removedBonds.add(removedBond);
			}
		}
		addedBonds.addAll(productBonds);
	}

	/**
	 * Swaps 8 with 16 and 32 with 64 and returns any other value unchanged, so two calls restore
	 * the original value.
	 */
	private static int getOppositeChirality(int chirality) {
		switch (chirality) {
			case 8:
				return 16;
			case 16:
				return 8;

			case 32:
				return 64;
			case 64:
				return 32;
			default:
				return chirality;
		}
	}

	/**
	 * Makes the modifications defined by this schema on the given product molecule.
	 * The method adds the new atoms, modifies the old atoms, removes/adds/
	 * changes the bonds based on the schema. The changed atoms are stored
	 * in the "CHANGED_ATOMS" property of the molecule.
	 * 
	 * @param product
	 *            The product molecule.
	 */
	public void apply(Molecule product) {
		// This local set hides the field of the same name and collects every product atom that is
		// touched; the field is reached through this.
		Set<MolAtom> changedAtoms = new HashSet<>();

		// Marking stereo atoms and reverse their chirality
		for (MolAtom stereoAtom : stereoAtoms) {
			// Every product atom with a matching map number is inverted; stereo atoms with a value
			// other than 1 leave the product unchanged.
			for (int i = 0; i < product.getAtomCount(); i++) {
				if (product.getAtom(i).getAtomMap() == stereoAtom.getAtomMap()
						&& stereoAtom.getReactionStereo() == 1) {
					product.setChirality(i, getOppositeChirality(product.getChirality(i)));
					changedAtoms.add(product.getAtom(i));
				}
			}
		}

		// Clones keep their map numbers, so the index map built below includes them and later
		// bonds can attach to them.
		for (MolAtom atom : addedAtoms) {
			MolAtom clone = atom.clone();
			product.add(clone);
			changedAtoms.add(clone);
		}

		for (MolAtom atom : this.changedAtoms) {
			for (int i = 0; i < product.getAtomCount(); i++) {
				if (product.getAtom(i).getAtomMap() == atom.getAtomMap()) {
					copyAtom(atom, product.getAtom(i));
					changedAtoms.add(product.getAtom(i));
				}
			}
		}

		/*
		 * Mapping the atom map numbers to the atom indices of the product
		 */
		Map<Integer, Integer> atomMap = new HashMap<>();
		// Built after the clones are added. If a map number occurs more than once, the last index
		// wins: maps 7 at indices 0 and 3 give 7 -> 3.
		for (int i = 0; i < product.getAtomCount(); i++) {
			atomMap.put(product.getAtom(i).getAtomMap(), i);
		}

		for (Bond removedBond : removedBonds) {
			// A missing endpoint gives a null pair and a null bond, so nothing is removed.
			MolAtom[] atoms = getConnectedAtoms(product, removedBond, atomMap);
			MolBond bond = getConnectionBond(atoms[0], atoms[1]);

			if (bond != null) {
				product.removeBond(bond);
				changedAtoms.add(atoms[0]);
				changedAtoms.add(atoms[1]);
			}
		}

		for (Bond addedBond : addedBonds) {
			MolAtom[] atoms = getConnectedAtoms(product, addedBond, atomMap);
			// An existing bond between the two atoms is replaced, not retyped.
			MolBond oldBond = getConnectionBond(atoms[0], atoms[1]);

			// If the bond already exists, delete it first.
			if (oldBond != null) {
				product.removeBond(oldBond);
			}
			if (atoms[0] != null && atoms[1] != null) {
				MolBond b = new MolBond(atoms[0], atoms[1], addedBond.bondType);
				b.setStereo2Flags(b.getCTAtom1(), b.getCTAtom4(), addedBond.stereo);
				product.add(b);
				changedAtoms.add(atoms[0]);
				changedAtoms.add(atoms[1]);
			}
		}

		for (Bond changedBond : this.changedBonds) {
			MolAtom[] atoms = getConnectedAtoms(product, changedBond, atomMap);
			// If either endpoint is missing from the product, the bond is left alone.
			if (atoms[0] == null || atoms[1] == null)
				continue;
			MolBond bond = getConnectionBond(atoms[0], atoms[1]);

			// An existing bond gets the new type and stereo; otherwise the bond is created.
			if (bond != null) {
				bond.setType(changedBond.bondType);
				bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), changedBond.stereo);
			} else {
				MolBond b = new MolBond(atoms[0], atoms[1], changedBond.bondType);
				b.setStereo2Flags(b.getCTAtom1(), b.getCTAtom4(), changedBond.stereo);
				product.add(b);
			}
			changedAtoms.add(atoms[0]);
			changedAtoms.add(atoms[1]);
		}

		// Remove the unnecessary parts which were not mapped
		removeUnmappedFragments(product, changedAtoms);
		// The set also holds atoms removed by fragment pruning, which are no longer in the
		// molecule.
		product.setPropertyObject("CHANGED_ATOMS", changedAtoms);
	}

	private static MolBond getConnectionBond(MolAtom a, MolAtom b) {
		if (a != null && b != null)
			return a.getBondTo(b);
		return null;
	}

	/**
	 * Returns two nulls when either map number has no product atom, so callers need only a null
	 * test.
	 */
	private static MolAtom[] getConnectedAtoms(Molecule product, Bond bond, Map<Integer, Integer> atomMap) {
		Integer id1 = atomMap.get(bond.atomMapLow);
		Integer id2 = atomMap.get(bond.atomMapHigh);
		if (id1 == null || id2 == null)
			return new MolAtom[] { null, null };
		MolAtom a = product.getAtom(id1);
		MolAtom b = product.getAtom(id2);
		return new MolAtom[] { a, b };
	}

	/**
	 * Sorts in descending order by low map, then high map, then type; stereo is not part of this
	 * sort key.
	 */
	private static List<Bond> getOrderedBondList(Molecule mol) {
		List<Bond> result = new ArrayList<>();
		for (MolBond b : mol.getBondArray()) {
			result.add(new Bond(b));
		}

		Collections.sort(result, new Comparator<Bond>() {
			@Override
			public int compare(Bond b1, Bond b2) {
				if (b1.atomMapLow != b2.atomMapLow)
					return b2.atomMapLow - b1.atomMapLow;
				if (b1.atomMapHigh != b2.atomMapHigh)
					return b2.atomMapHigh - b1.atomMapHigh;
				return b2.bondType - b1.bondType;
			}
		});

		return result;
	}

	/**
	 * Sorts in ascending order of map number; Collections.sort is stable, so atoms with equal maps
	 * keep their fused order.
	 */
	private static List<MolAtom> getOrderedAtomList(Molecule mol) {
		List<MolAtom> result = new ArrayList<>();
		result.addAll(Arrays.asList(mol.getAtomArray()));

		Collections.sort(result, new Comparator<MolAtom>() {
			@Override
			public int compare(MolAtom o1, MolAtom o2) {
				return o1.getAtomMap() - o2.getAtomMap();
			}
		});

		return result;
	}

	/**
	 * Compares element, mass, implicit H count, valence property, flags and charge; a difference
	 * in any one marks the atom as changed.
	 */
	private boolean atomsEqual(MolAtom atom1, MolAtom atom2) {
		if (atom1.getAtno() != atom2.getAtno())
			return false;
		if (atom1.getMassno() != atom2.getMassno())
			return false;
		if (atom1.getImplicitHcount() != atom2.getImplicitHcount())
			return false;
		if (atom1.getValenceProp() != atom2.getValenceProp())
			return false;

		if (atom1.getFlags() != atom2.getFlags())
			return false;

		if (atom1.getCharge() != atom2.getCharge())
			return false;

		return true;
	}

	/**
	 * The target keeps its atomic number: it is saved first, everything else is copied, query
	 * aromaticity is cleared, and then the number is restored.
	 */
	private void copyAtom(MolAtom fromAtom, MolAtom toAtom) {
		int atno = toAtom.getAtno();
		toAtom.setMassno(fromAtom.getMassno());
		toAtom.set(fromAtom);
		toAtom.setQueryAromaticity(0);
		toAtom.setAtno(atno);
	}

	/**
	 * Builds a new molecule on each call; the constructor calls each fuse method twice.
	 */
	private Molecule fuseReactants() {
		Molecule fuser = new Molecule();
		for (Molecule mol : reaction.getReactants())
			fuser.fuse(mol);
		return fuser;
	}

	private Molecule fuseProducts() {
		Molecule fuser = new Molecule();
		for (Molecule mol : reaction.getProducts())
			fuser.fuse(mol);
		return fuser;
	}

	/**
	 * Pruned atoms are also added to the changed set, which apply stores on the molecule.
	 */
	private void removeUnmappedFragments(Molecule m, Set<MolAtom> changedAtoms) {
		for (MolAtom atom : findUnmappedFragments(m)) {
			m.removeAtom(atom);
			changedAtoms.add(atom);
		}
	}

	private List<MolAtom> findUnmappedFragments(Molecule m) {
		List<MolAtom> atomsToRemove = new ArrayList<>();
		BitSet visited = new BitSet(m.getAtomCount());
		Queue<MolAtom> queue = new LinkedList<>();
		int i;

		// nextClearBit(0) gives the lowest unvisited index; each pass does a breadth-first walk of
		// one connected fragment, and the loop ends once every atom is visited.
		while ((i = visited.nextClearBit(0)) < m.getAtomCount()) {
			queue.add(m.getAtom(i));
			visited.set(i);

			Set<MolAtom> currentFragment = new HashSet<>();
			currentFragment.add(m.getAtom(i));
			// Example: a fragment with maps 5 and 6, both removed, is dropped. A fragment with 5
			// and a kept map 2 stays, and so does one whose maps are in neither set.
			boolean containsRemoved = false, containsMapped = false;

			while (!queue.isEmpty()) {
				MolAtom atom = queue.poll();
				containsRemoved |= removedAtomMaps.contains(atom.getAtomMap());
				containsMapped |= keptAtomMaps.contains(atom.getAtomMap());

				for (MolAtom ligand : atom.getLigands()) {
					// Visited bits are indexed by the atom's position in m, matched to the index
					// used when each walk starts.
					int idx = m.indexOf(ligand);
					if (!visited.get(idx)) {
						queue.add(ligand);
						visited.set(idx);
						currentFragment.add(ligand);
					}
				}
			}

			// A fragment with removed atoms and no kept atoms is dropped
			if (containsRemoved && !containsMapped)
				atomsToRemove.addAll(currentFragment);
		}

		return atomsToRemove;
	}
}
