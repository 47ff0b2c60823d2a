/*
 * Holds one bond of a reaction schema, keyed by its two atom maps stored in ascending order, with
 * swapped recording that the real bond ran the other way. The snapshot constructor reads the bond
 * type, the wedge flags and the E/Z stereo value. The difference constructor keeps only what
 * changes from reactant to product, and apply writes those changes onto a target bond, clearing
 * stereo bits that the new type cannot carry. Hashing and ordering use only the map pair.
 */
package com.beldetia.transformer;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.Objects;

/**
 * Bond related information of a reaction schema.
 */
class SchemaBond implements Comparable<SchemaBond> {

    // bond flag constants
    private static final int TYPE_MASK = 0xf;
    private static final int STEREO_MASK = 0x30;
    private static final int STEREO_UP = 0x10;
    private static final int STEREO_DOWN = 0x20;
    private static final int EZ_STEREO_MASK = 0x1c0;
    private static final int STEREO_A_EITHER = 0x40;
    private static final int STEREO_B_EITHER = 0x80;

    private final int atomMap1;
    private final int atomMap2;
    /**
     * In a snapshot, true when the bond's first atom has the larger map; in a difference, true
     * when the target bond must be reversed.
     */
    private final boolean swapped;
    private final Integer type;
    private final Integer stereo1;
    private final Integer stereo2;

    SchemaBond(MolBond bond) {
        int atom1Map = bond.getAtom1().getAtomMap();
        int atom2Map = bond.getAtom2().getAtomMap();
        // Example: atoms mapped 7 and 3 give atomMap1 3, atomMap2 7 and swapped true.
        swapped = atom1Map > atom2Map;
        atomMap1 = swapped ? atom2Map : atom1Map;
        atomMap2 = swapped ? atom1Map : atom2Map;
        type = bond.getType();
        stereo1 = bond.getFlags() & STEREO_MASK;
        stereo2 = getEzStereo(bond);
    }

    SchemaBond(SchemaBond rBond, SchemaBond pBond) {
        atomMap1 = pBond.atomMap1;
        atomMap2 = pBond.atomMap2;
        // Exclusive or: reversal is needed only when the reactant and product orientations
        // disagree, for example reactant stored swapped and product not.
        swapped = rBond.swapped != pBond.swapped;
        // With an unchanged type, only stereo differences are kept. With a changed type, only the
        // product's up/down wedge and either-type E/Z flags carry over, because apply clears the
        // other stereo bits.
        if (pBond.type.equals(rBond.type)) {
            type = null;
            stereo1 = getProductPropertyIfDifferent(rBond.stereo1, pBond.stereo1);
            stereo2 = getProductPropertyIfDifferent(rBond.stereo2, pBond.stereo2);
        } else {
            type = pBond.type;
            stereo1 = (pBond.stereo1 == STEREO_UP || pBond.stereo1 == STEREO_DOWN) ? pBond.stereo1 : null;
            stereo2 = (pBond.stereo2 == STEREO_B_EITHER || pBond.stereo2 == STEREO_A_EITHER) ? pBond.stereo2 : null;
        }
    }

    @Override
    public int hashCode() {
        // Packs both maps into one int; maps 3 and 7 give 196615.
        return atomMap1 << 16 | atomMap2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SchemaBond other = (SchemaBond) obj;
        return atomMap1 == other.atomMap1 &&
                atomMap2 == other.atomMap2 &&
                Objects.equals(type, other.type) &&
                Objects.equals(stereo1, other.stereo1) &&
                Objects.equals(stereo2, other.stereo2);
    }

    @Override
    public int compareTo(SchemaBond other) {
        return atomMap1 != other.atomMap1 ? atomMap1 - other.atomMap1 : atomMap2 - other.atomMap2;
    }

    int getAtomMap1() {
        return atomMap1;
    }

    int getAtomMap2() {
        return atomMap2;
    }

    MolBond createMolBond(MolAtom atom1, MolAtom atom2) {
        MolBond bond = new MolBond(atom1, atom2, type);
        apply(bond);
        return bond;
    }

    /**
     * Order matters. The bond is swapped first, then a type change clears the wedge bits unless
     * the type is 1 and the E/Z bits unless the type is 2. Explicit stereo values are written last
     * so they override that clearing.
     */
    void apply(MolBond bond) {
        if (swapped) {
            bond.swap();
        }
        if (type != null) {
            bond.setFlags(type, TYPE_MASK);
            if (type != 1) {
                bond.setFlags(0, STEREO_MASK);
            }
            if (type != 2) {
                bond.setFlags(0, EZ_STEREO_MASK);
            }
        }
        if (stereo1 != null) {
            bond.setFlags(stereo1, STEREO_MASK);
        }
        if (stereo2 != null) {
            bond.setStereo2Flags(bond.getCTAtom1(), bond.getCTAtom4(), stereo2);
        }
    }

    private static <T> T getProductPropertyIfDifferent(T reactProperty, T prodProperty) {
        return Objects.equals(reactProperty, prodProperty) ? null : prodProperty;
    }

    private static int getEzStereo(MolBond bond) {
        return bond.getParent().getStereo2(bond);
    }

}
