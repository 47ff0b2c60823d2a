// Stand-in for the chemistry toolkit's atom property types, written for this project; see README.md.
package beldetia.struc;

public final class AtomProperty {

    private AtomProperty() {
    }

    /** Radical states, numbered by their int value. */
    public enum Radical {
        NO_RADICAL, MONOVALENT, DIVALENT, TRIVALENT;

        public int getIntValue() {
            return ordinal();
        }

        public static Radical forIntValue(int value) {
            return values()[value];
        }
    }
}
