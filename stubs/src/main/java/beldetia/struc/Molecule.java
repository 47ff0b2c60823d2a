// Stand-in for the chemistry toolkit's molecule, written for this project; see README.md.
package beldetia.struc;

import beldetia.struc.sgroup.Expandable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered atoms and bonds, S-groups and a property map.
 */
public class Molecule {

    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolBond> bonds = new ArrayList<>();
    private final List<Sgroup> sgroups = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    public List<MolAtom> atoms() {
        return Collections.unmodifiableList(atoms);
    }

    public List<MolBond> bonds() {
        return Collections.unmodifiableList(bonds);
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    /** Links the bond to both of its atoms. */
    public void add(MolBond bond) {
        bonds.add(bond);
        bond.parent = this;
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    public void removeBond(MolBond bond) {
        bonds.remove(bond);
        bond.getAtom1().bonds.remove(bond);
        bond.getAtom2().bonds.remove(bond);
    }

    public void removeAtom(int index) {
        removeAtom(getAtom(index));
    }

    /**
     * Removes the atom with its bonds. A hydrogen bonded to exactly one atom gives that atom one
     * implicit hydrogen back.
     */
    public void removeAtom(MolAtom atom) {
        if (atom.getAtno() == 1 && atom.getBondCount() == 1) {
            MolAtom parent = atom.getLigand(0);
            parent.setImplicitHcount(parent.getImplicitHcount() + 1);
        }
        for (MolBond bond : atom.bonds.toArray(new MolBond[0])) {
            removeBond(bond);
        }
        atoms.remove(atom);
    }

    public int indexOf(MolAtom atom) {
        return atoms().indexOf(atom);
    }

    public MolAtom getAtom(int index) {
        return atoms().get(index);
    }

    public int getAtomCount() {
        return atoms().size();
    }

    public MolAtom[] getAtomArray() {
        return atoms().toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds().toArray(new MolBond[0]);
    }

    /** Appends copies of the other molecule's atoms and bonds, in their order. */
    public void fuse(Molecule other) {
        Map<MolAtom, MolAtom> copies = new HashMap<>();
        for (MolAtom atom : other.atoms()) {
            MolAtom copy = atom.clone();
            copies.put(atom, copy);
            add(copy);
        }
        for (MolBond bond : other.bonds()) {
            MolBond copy = new MolBond(copies.get(bond.getAtom1()), copies.get(bond.getAtom2()));
            copy.setFlags(bond.getFlags(), ~0);
            add(copy);
        }
    }

    /** A deep copy with the same atom order; S-groups and properties are not copied. */
    @Override
    public Molecule clone() {
        Molecule copy = new Molecule();
        copy.fuse(this);
        return copy;
    }

    /** 8 R, 16 S, 32 r, 64 s, 3 either, 0 none. */
    public int getChirality(int index) {
        return getAtom(index).chirality;
    }

    public void setChirality(int index, int chirality) {
        getAtom(index).chirality = chirality;
    }

    /** The double-bond stereo bits of the bond. */
    public int getStereo2(MolBond bond) {
        return bond.getFlags() & 0x1c0;
    }

    public Molecule getGraphUnion() {
        return this;
    }

    public void setPropertyObject(String key, Object value) {
        properties.put(key, value);
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int index) {
        return sgroups.get(index);
    }

    public void addSgroup(Sgroup sgroup) {
        sgroups.add(sgroup);
    }

    public void expandSgroups() {
        sgroups.stream().filter(sg -> sg instanceof Expandable).forEach(sg -> sg.setXState(Sgroup.XSTATE_X));
    }

    /** Drops the group and keeps its atoms. */
    public void ungroupSgroup(Sgroup sgroup) {
        sgroups.remove(sgroup);
    }

    /**
     * Sets each atom's valence error when its bonds (an aromatic one counting one and a half) and
     * implicit hydrogens pass its usual valence. Hydrogen counts are not changed.
     */
    public void valenceCheck() {
        for (MolAtom atom : atoms()) {
            int charge = atom.getCharge();
            int usual = switch (atom.getAtno()) {
                case 1, 9, 17, 35, 53 -> 1;
                case 8 -> 2;
                case 5, 7 -> 3;
                case 6, 14 -> 4;
                case 15 -> 5;
                case 16 -> 6;
                default -> -1;
            };
            int allowed = switch (atom.getAtno()) {
                case 1, 6, 14 -> usual - Math.abs(charge);
                case 5 -> usual - charge;
                default -> usual + charge;
            };
            // twice the bond order sum, so that an aromatic bond counts 3
            int doubled = 2 * atom.getImplicitHcount();
            for (MolBond bond : atom.bonds) {
                doubled += bond.getType() == 4 ? 3 : 2 * bond.getType();
            }
            atom.setValenceError(usual > 0 && doubled > 2 * allowed);
        }
    }

    /**
     * Turns every 6-membered ring of alternating single and double bonds aromatic (type 4). The
     * method is not read: all methods share this rule.
     */
    public void aromatize(int method) {
        for (MolAtom atom : atoms()) {
            List<MolAtom> path = new ArrayList<>();
            path.add(atom);
            aromatizeRings(path);
        }
    }

    private static void aromatizeRings(List<MolAtom> path) {
        for (MolAtom next : path.get(path.size() - 1).getLigands()) {
            if (path.size() == 6 && next == path.get(0)) {
                MolBond[] ring = new MolBond[6];
                boolean alternating = true;
                for (int i = 0; i < 6; i++) {
                    ring[i] = path.get(i).getBondTo(path.get((i + 1) % 6));
                    alternating &= i == 0 || ring[i].getType() * ring[i - 1].getType() == 2;
                }
                if (alternating && ring[0].getType() * ring[5].getType() == 2) {
                    for (MolBond bond : ring) {
                        bond.setType(4);
                    }
                }
            }
            else if (path.size() < 6 && !path.contains(next)) {
                path.add(next);
                aromatizeRings(path);
                path.remove(path.size() - 1);
            }
        }
    }
}
