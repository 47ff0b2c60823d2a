// Stand-in for the chemistry toolkit's atom, written for this project; see README.md.
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom: stored properties, its bonds and a property map. The implicit hydrogen count is stored,
 * never derived.
 */
public class MolAtom {

    final List<MolBond> bonds = new ArrayList<>();
    /** Chirality belongs to the molecule's view of the atom; set() does not copy it. */
    int chirality;

    private int atno;
    private int charge;
    private int massno;
    private int atomMap;
    private int implicitHcount;
    private int radical;
    private int hybridizationState;
    private int electronProp;
    private int valenceProp;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private boolean specIsotopeSymbol;
    private int rgroup;
    private int rgroupAttachmentPointOrder;
    private String aliasstr;
    private int reactionStereo;
    private int queryAromaticity;
    private int flags;
    private boolean valenceError;
    private Map<String, Object> properties = new HashMap<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Copies every property of the other atom; bonds and chirality stay as they are. */
    public void set(MolAtom other) {
        atno = other.atno;
        charge = other.charge;
        massno = other.massno;
        atomMap = other.atomMap;
        implicitHcount = other.implicitHcount;
        radical = other.radical;
        hybridizationState = other.hybridizationState;
        electronProp = other.electronProp;
        valenceProp = other.valenceProp;
        stereoGroupType = other.stereoGroupType;
        stereoGroupNumber = other.stereoGroupNumber;
        specIsotopeSymbol = other.specIsotopeSymbol;
        rgroup = other.rgroup;
        rgroupAttachmentPointOrder = other.rgroupAttachmentPointOrder;
        aliasstr = other.aliasstr;
        reactionStereo = other.reactionStereo;
        queryAromaticity = other.queryAromaticity;
        flags = other.flags;
        valenceError = other.valenceError;
        properties = new HashMap<>(other.properties);
    }

    /** A copy with no bonds. */
    @Override
    public MolAtom clone() {
        MolAtom copy = new MolAtom(atno);
        copy.set(this);
        copy.chirality = chirality;
        return copy;
    }

    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; }
    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    public int getMassno() { return massno; }
    public void setMassno(int massno) { this.massno = massno; }
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int atomMap) { this.atomMap = atomMap; }
    public int getImplicitHcount() { return implicitHcount; }
    public void setImplicitHcount(int count) { implicitHcount = count; }
    public AtomProperty.Radical getRadicalValue() { return AtomProperty.Radical.forIntValue(radical); }
    public void setRadicalValue(AtomProperty.Radical radical) { this.radical = radical.getIntValue(); }
    public int getHybridizationState() { return hybridizationState; }
    public void setHybridizationState(int state) { hybridizationState = state; }
    public int getElectronProp() { return electronProp; }
    public void setElectronProp(int prop) { electronProp = prop; }
    public int getValenceProp() { return valenceProp; }
    public void setValenceProp(int prop) { valenceProp = prop; }
    public int getStereoGroupType() { return stereoGroupType; }
    public void setStereoGroupType(int type) { stereoGroupType = type; }
    public int getStereoGroupNumber() { return stereoGroupNumber; }
    public void setStereoGroupNumber(int number) { stereoGroupNumber = number; }
    public boolean isSpecIsotopeSymbolUsed() { return specIsotopeSymbol; }
    public void setSpecIsotopeSymbolPreferred(boolean preferred) { specIsotopeSymbol = preferred; }
    public int getRgroup() { return rgroup; }
    public void setRgroup(int rgroup) { this.rgroup = rgroup; }
    public int getRgroupAttachmentPointOrder() { return rgroupAttachmentPointOrder; }
    public void setRgroupAttachmentPointOrder(int order) { rgroupAttachmentPointOrder = order; }
    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String alias) { aliasstr = alias; }
    /** 1 means the reaction inverts this centre. */
    public int getReactionStereo() { return reactionStereo; }
    public void setReactionStereo(int stereo) { reactionStereo = stereo; }
    public void setQueryAromaticity(int aromaticity) { queryAromaticity = aromaticity; }
    public int getFlags() { return flags; }
    public boolean hasValenceError() { return valenceError; }
    public void setValenceError(boolean error) { valenceError = error; }

    public void putProperty(String key, Object value) { properties.put(key, value); }
    public Object getProperty(String key) { return properties.get(key); }
    public void removeProperty(String key) { properties.remove(key); }
    public boolean containsPropertyKey(String key) { return properties.containsKey(key); }

    public int getBondCount() {
        return bonds.size();
    }

    /** The atom at the other end of bond k. */
    public MolAtom getLigand(int k) {
        return bonds.get(k).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        return bonds.stream().map(b -> b.getOtherAtom(this)).toArray(MolAtom[]::new);
    }

    public MolBond getBondTo(MolAtom other) {
        return bonds.stream().filter(b -> b.getOtherAtom(this) == other).findFirst().orElse(null);
    }

    /** The number of hydrogen atoms bonded to this atom. */
    public int getExplicitHcount() {
        return (int) bonds.stream().filter(b -> b.getOtherAtom(this).atno == 1).count();
    }

    /**
     * True for an uncharged, non-isotopic, non-radical hydrogen with one single bond to a heavy atom.
     * The flags are not read.
     */
    public boolean isImplicitizableH(int flags) {
        return atno == 1 && charge == 0 && massno == 0 && radical == 0 && bonds.size() == 1
                && bonds.get(0).getType() == 1 && getLigand(0).atno != 1;
    }
}
