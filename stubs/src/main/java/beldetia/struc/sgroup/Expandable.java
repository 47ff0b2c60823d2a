// Stand-in for the chemistry toolkit's marker of S-groups that can be expanded; see README.md.
package beldetia.struc.sgroup;

public interface Expandable {
}
