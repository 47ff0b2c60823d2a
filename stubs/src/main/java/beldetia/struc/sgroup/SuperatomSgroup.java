// Stand-in for the chemistry toolkit's superatom S-group, written for this project; see README.md.
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

public class SuperatomSgroup extends Sgroup implements Expandable {
}
