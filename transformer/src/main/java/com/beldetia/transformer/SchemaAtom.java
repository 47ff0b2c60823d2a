/*
 * Holds one mapped atom of a reaction schema and turns it into edits on a target molecule. The
 * first constructor takes a snapshot of an atom's properties. The second merges a reactant
 * snapshot and a product snapshot with the same map into a difference: unchanged properties become
 * null, hydrogens become a count delta and a mirror-image chirality change becomes
 * INVERT_CHIRALITY. apply and createMolAtom copy the non-null properties onto an atom, while
 * setHydrogenCount and setChirality need the target molecule and the atom's original values, so
 * they are called separately. equals compares every field, but hashing and ordering use only the
 * atom map.
 */
package com.beldetia.transformer;

import beldetia.struc.AtomProperty;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Objects;
import java.util.Set;

/**
 * Atom related information of a reaction schema.
 * Properties that do not change between reactant and product are left unset.
 */
class SchemaAtom implements Comparable<SchemaAtom> {

    private final static int HYDROGEN_REMOVAL_FLAGS = 33841;

    /**
     * Sentinel stored by the difference constructor when reactant and product carry opposite
     * chirality codes; setChirality replaces it with the opposite of the target atom's own
     * chirality.
     */
    private static final int INVERT_CHIRALITY = -1;

    private final int atomMap;
    private final Integer atno;
    private final Integer charge;
    private final Integer massno;
    private final Integer radical;
    private final Integer hCount;
    private final Integer hybridization;
    private final Integer electronProp;
    private final Integer valenceProp;
    private final Integer stereoGroup;
    private final Boolean useIsotopeSymbol;
    private final Integer rGroupId;
    private final Integer attachmentPointOrder;
    private final String aliasStr;
    /**
     * Product hydrogen count minus reactant hydrogen count. Only the difference constructor sets
     * it, while hCount is set only by the snapshot constructor.
     */
    private final Integer hCountDiff;
    private final Integer chirality;

    SchemaAtom(MolAtom atom, CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue cipValue) {
        atomMap = atom.getAtomMap();
        atno = atom.getAtno();
        charge = atom.getCharge();
        massno = atom.getMassno();
        radical = atom.getRadicalValue().getIntValue();
        // Explicit and implicit hydrogens are summed, so the delta computed later compares total
        // hydrogen counts.
        hCount = atom.getExplicitHcount() + atom.getImplicitHcount();
        hybridization = atom.getHybridizationState();
        electronProp = atom.getElectronProp();
        valenceProp = atom.getValenceProp();
        // Stereo group type and number are packed into one int, so a single equality check detects
        // a change in either.
        stereoGroup = getStereoGroup(atom);
        useIsotopeSymbol = atom.isSpecIsotopeSymbolUsed();
        rGroupId = atom.getRgroup();
        attachmentPointOrder = atom.getRgroupAttachmentPointOrder();
        aliasStr = atom.getAliasstr();
        hCountDiff = null;
        chirality = convertToOldChiralityValue(cipValue);
    }

    /**
     * Maps a CIP descriptor to a chirality code: R gives 8, S 16, r 32, s 64, null 0, and WIGGLY
     * or any other value 3. getOppositeChirality swaps these codes in pairs.
     */
    private int convertToOldChiralityValue(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue cipValue) {
        if (cipValue == null) {
            return 0;
        }
        switch (cipValue) {
            case R:
                return 8;
            case S:
                return 16;
            case r:
                return 32;
            case s:
                return 64;
            case WIGGLY:
            default:
                return 3;
        }
    }

    /**
     * Builds the reactant-to-product difference for one mapped atom. The hydrogen delta reads both
     * arguments' hCount, so both must come from the snapshot constructor. A property is kept only
     * when the product value differs, so apply later changes only what the reaction changes.
     */
    SchemaAtom(SchemaAtom rAtom, SchemaAtom pAtom) {
        atomMap = pAtom.atomMap;
        atno = getProductPropertyIfDifferent(rAtom.atno, pAtom.atno);
        charge = getProductPropertyIfDifferent(rAtom.charge, pAtom.charge);
        massno = getProductPropertyIfDifferent(rAtom.massno, pAtom.massno);
        radical = getProductPropertyIfDifferent(rAtom.radical, pAtom.radical);
        hCount = null;
        hybridization = getProductPropertyIfDifferent(rAtom.hybridization, pAtom.hybridization);
        electronProp = getProductPropertyIfDifferent(rAtom.electronProp, pAtom.electronProp);
        valenceProp = getProductPropertyIfDifferent(rAtom.valenceProp, pAtom.valenceProp);
        stereoGroup = getProductPropertyIfDifferent(rAtom.stereoGroup, pAtom.stereoGroup);
        useIsotopeSymbol = getProductPropertyIfDifferent(rAtom.useIsotopeSymbol, pAtom.useIsotopeSymbol);
        rGroupId = getProductPropertyIfDifferent(rAtom.rGroupId, pAtom.rGroupId);
        attachmentPointOrder = getProductPropertyIfDifferent(rAtom.attachmentPointOrder, pAtom.attachmentPointOrder);
        aliasStr = getProductPropertyIfDifferent(rAtom.aliasStr, pAtom.aliasStr);
        // Example: a reactant atom with 3 hydrogens and a product atom with 2 give -1;
        // setHydrogenCount adds this to the target atom's own count.
        hCountDiff = pAtom.hCount - rAtom.hCount;
        // Reactant 8 (R) and product 16 (S) yield INVERT_CHIRALITY rather than 16, so a target
        // atom that is S becomes R. Any other change stores the product code directly.
        chirality = areOppositeChiralities(rAtom.chirality, pAtom.chirality) ? INVERT_CHIRALITY :
                getProductPropertyIfDifferent(rAtom.chirality, pAtom.chirality);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal objects always share the atom map.
        return atomMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SchemaAtom other = (SchemaAtom) obj;
        return atomMap == other.atomMap &&
                Objects.equals(atno, other.atno) &&
                Objects.equals(charge, other.charge) &&
                Objects.equals(massno, other.massno) &&
                Objects.equals(radical, other.radical) &&
                Objects.equals(hCount, other.hCount) &&
                Objects.equals(hybridization, other.hybridization) &&
                Objects.equals(electronProp, other.electronProp) &&
                Objects.equals(valenceProp, other.valenceProp) &&
                Objects.equals(stereoGroup, other.stereoGroup) &&
                Objects.equals(useIsotopeSymbol, other.useIsotopeSymbol) &&
                Objects.equals(rGroupId, other.rGroupId) &&
                Objects.equals(attachmentPointOrder, other.attachmentPointOrder) &&
                Objects.equals(aliasStr, other.aliasStr) &&
                Objects.equals(hCountDiff, other.hCountDiff) &&
                Objects.equals(chirality, other.chirality);
    }

    @Override
    public int compareTo(SchemaAtom other) {
        return atomMap - other.atomMap;
    }

    int getAtomMap() {
        return atomMap;
    }

    /**
     * Builds the atom from the stored atomic number, then lets apply set the map and the remaining
     * non-null properties.
     */
    MolAtom createMolAtom() {
        MolAtom atom = new MolAtom(atno);
        apply(atom);
        return atom;
    }

    /**
     * Always copies the atom map, and copies every other property only when it is non-null.
     * Hydrogen count and chirality are left to setHydrogenCount and setChirality, and valenceProp
     * is exposed only through its getter.
     */
    void apply(MolAtom atom) {
        atom.setAtomMap(atomMap);

        if (atno != null) {
            atom.setAtno(atno);
        }
        if (charge != null) {
            atom.setCharge(charge);
        }
        if (massno != null) {
            atom.setMassno(massno);
        }
        if (radical != null) {
            atom.setRadicalValue(AtomProperty.Radical.forIntValue(radical));
        }
        if (hybridization != null) {
            atom.setHybridizationState(hybridization);
        }
        if (electronProp != null) {
            atom.setElectronProp(electronProp);
        }
        if (stereoGroup != null) {
            setStereoGroup(atom, stereoGroup);
        }
        if (useIsotopeSymbol != null) {
            atom.setSpecIsotopeSymbolPreferred(useIsotopeSymbol);
        }
        if (rGroupId != null) {
            atom.setRgroup(rGroupId);
        }
        if (attachmentPointOrder != null) {
            atom.setRgroupAttachmentPointOrder(attachmentPointOrder);
        }
        if (aliasStr != null) {
            atom.setAliasstr(aliasStr);
        }
    }

    /**
     * A snapshot uses its absolute hCount; a difference uses origHCount plus hCountDiff. A
     * difference with no original count changes nothing. Surplus explicit hydrogens that pass
     * isImplicitizableH are deleted from the target and recorded in changed, and the remaining
     * shortfall is filled with implicit hydrogens.
     */
    void setHydrogenCount(Molecule target, MolAtom atom, Integer origHCount, Set<MolAtom> changed) {
        if (hCount != null || hCountDiff != null && origHCount != null) {
            int targetHCount = hCount != null ? hCount : origHCount + hCountDiff;

            int explicitHCount = atom.getExplicitHcount();
            // Walks the ligands from the last bond down, so deleting a hydrogen does not shift the
            // indices still to be visited. It stops as soon as explicit hydrogens no longer exceed
            // the target. Example: a target count of 1 with 3 explicit hydrogens removes at most
            // 2.
            for (int k = atom.getBondCount() - 1; k >= 0 && explicitHCount > targetHCount; k--) {
                MolAtom ligand = atom.getLigand(k);
                if (ligand.isImplicitizableH(HYDROGEN_REMOVAL_FLAGS)) {
                    target.removeAtom(target.indexOf(ligand));
                    changed.add(ligand);
                    explicitHCount--;
                }
            }

            // If explicit hydrogens still exceed the target because some could not be removed, the
            // implicit count is clamped at 0 instead of going negative.
            int implicitHCount = targetHCount > explicitHCount ? targetHCount - explicitHCount : 0;
            atom.setImplicitHcount(implicitHCount);
        }
    }

    void setChirality(Molecule target, MolAtom atom, Integer origChirality) {
        if (chirality != null) {
            int idx = target.indexOf(atom);
            // Example: INVERT_CHIRALITY with an original 32 sets 64; with a null original it sets
            // 0.
            int newChirality = chirality.equals(INVERT_CHIRALITY) ? getOppositeChirality(origChirality) : chirality;
            target.setChirality(idx, newChirality);
        }
    }

    Integer getValenceProp() {
        return valenceProp;
    }

    /**
     * apply reads null as "unchanged", so equal reactant and product values, including two nulls,
     * collapse to null.
     */
    private static <T> T getProductPropertyIfDifferent(T reactProperty, T prodProperty) {
        return Objects.equals(reactProperty, prodProperty) ? null : prodProperty;
    }

    private static int getStereoGroup(MolAtom atom) {
        // The type goes in the upper 16 bits and the number in the lower 16 bits: type 2 with
        // number 5 gives 131077, and setStereoGroup splits it back.
        return atom.getStereoGroupType() << 16 | atom.getStereoGroupNumber();
    }

    private static void setStereoGroup(MolAtom atom, int group) {
        atom.setStereoGroupType(group >> 16);
        atom.setStereoGroupNumber(group & 0xFFFF);
    }

    private static boolean areOppositeChiralities(Integer reactChirality, Integer productChirality) {
        // A product chirality of 0, or one equal to the reactant's, never counts as an inversion.
        return reactChirality != null && productChirality != null && productChirality != 0 &&
                !productChirality.equals(reactChirality) && productChirality.equals(getOppositeChirality(reactChirality));
    }

    /**
     * Swaps 8 with 16 and 32 with 64. Every other code, including 3 and 0, maps to itself, and
     * null gives 0.
     */
    static int getOppositeChirality(Integer chirality) {
        if (chirality == null) {
            return 0;
        }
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

}
