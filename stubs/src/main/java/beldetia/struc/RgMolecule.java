// Stand-in for the chemistry toolkit's Markush structure, written for this project; see README.md.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Markush structure: a root molecule and the members of its R-groups.
 */
public class RgMolecule extends Molecule {

    private Molecule root;
    private final Map<Integer, List<Molecule>> rgroups = new TreeMap<>();

    public void setRoot(Molecule root) {
        this.root = root;
    }

    public Molecule getRoot() {
        return root;
    }

    public void addRgroup(int rgroupId, Molecule member) {
        rgroups.computeIfAbsent(rgroupId, id -> new ArrayList<>()).add(member);
    }

    /** Every R-group's members, by R-group id. */
    public List<Molecule> getRgroupMembers() {
        List<Molecule> members = new ArrayList<>();
        rgroups.values().forEach(members::addAll);
        return members;
    }
}
