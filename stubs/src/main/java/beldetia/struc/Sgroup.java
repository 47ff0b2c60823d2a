// Stand-in for the chemistry toolkit's S-group, written for this project; see README.md.
package beldetia.struc;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of atoms with an expansion state.
 */
public class Sgroup {

    public static final int XSTATE_C = 1;
    public static final int XSTATE_X = 2;

    private final Set<MolAtom> atoms = new HashSet<>();
    private int xState = XSTATE_C;

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public boolean contains(MolAtom atom) {
        return atoms.contains(atom);
    }

    public int getXState() {
        return xState;
    }

    public void setXState(int xState) {
        this.xState = xState;
    }
}
