// Stand-in for the chemistry toolkit's bond, written for this project; see README.md.
package beldetia.struc;

/**
 * A bond between two atoms. Its flags hold the type in the low 4 bits (4 is aromatic), the wedges
 * in 0x30 and the double-bond stereo in 0x1c0.
 */
public class MolBond {

    private MolAtom atom1;
    private MolAtom atom2;
    private int flags;
    Molecule parent;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, 1);
    }

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = type & 0xf;
    }

    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }
    public int getType() { return flags & 0xf; }
    public void setType(int type) { setFlags(type, 0xf); }
    public int getFlags() { return flags; }
    public Molecule getParent() { return parent; }

    public void setFlags(int value, int mask) {
        flags = flags & ~mask | value & mask;
    }

    /** Stores the double-bond stereo bits; the reference atoms are those of getCTAtom1 and 4. */
    public void setStereo2Flags(MolAtom ctAtom1, MolAtom ctAtom4, int stereo) {
        setFlags(stereo, 0x1c0);
    }

    public void swap() {
        MolAtom first = atom1;
        atom1 = atom2;
        atom2 = first;
    }

    /** A ligand of atom1 other than atom2, or null. */
    public MolAtom getCTAtom1() {
        return otherLigand(atom1, atom2);
    }

    /** A ligand of atom2 other than atom1, or null. */
    public MolAtom getCTAtom4() {
        return otherLigand(atom2, atom1);
    }

    private static MolAtom otherLigand(MolAtom atom, MolAtom excluded) {
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand != excluded) {
                return ligand;
            }
        }
        return null;
    }

    MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }
}
