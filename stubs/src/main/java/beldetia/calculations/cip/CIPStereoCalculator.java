// Stand-in for the chemistry toolkit's stereo perception, written for this project; see README.md.
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the chirality stored on each atom (8 R, 16 S, 32 r, 64 s, 3 either) instead of perceiving
 * it from a geometry.
 */
public final class CIPStereoCalculator {

    private CIPStereoCalculator() {
    }

    /** One tetrahedral descriptor for each atom with a stored chirality; the flag is not read. */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule mol, boolean flag) {
        List<CIPStereoDescriptorIface> descriptors = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            TetrahedralStereoIUPACValue value = switch (mol.getChirality(i)) {
                case 8 -> TetrahedralStereoIUPACValue.R;
                case 16 -> TetrahedralStereoIUPACValue.S;
                case 32 -> TetrahedralStereoIUPACValue.r;
                case 64 -> TetrahedralStereoIUPACValue.s;
                case 3 -> TetrahedralStereoIUPACValue.WIGGLY;
                default -> null;
            };
            if (value != null) {
                MolAtom atom = mol.getAtom(i);
                CIPStereoDescriptorIface.StereoActivePart part = () -> atom;
                descriptors.add(new CIPStereoDescriptorIface() {
                    public CIPType getType() { return CIPType.TETRAHEDRAL; }
                    public CIPValue getStereoValue() { return value; }
                    public StereoActivePart[] getStereoActiveParts() { return new StereoActivePart[]{part}; }
                });
            }
        }
        return descriptors;
    }
}
