// Stand-in for the chemistry toolkit's stereo descriptor, written for this project; see README.md.
package beldetia.struc;

/**
 * A stereo descriptor: its type, its value and the atoms it is about.
 */
public interface CIPStereoDescriptorIface {

    enum CIPType { TETRAHEDRAL }

    interface CIPValue {
        enum TetrahedralStereoIUPACValue implements CIPValue { R, S, r, s, WIGGLY }
    }

    interface StereoActivePart {
        MolAtom getStereoActiveRef();
    }

    CIPType getType();

    CIPValue getStereoValue();

    StereoActivePart[] getStereoActiveParts();
}
