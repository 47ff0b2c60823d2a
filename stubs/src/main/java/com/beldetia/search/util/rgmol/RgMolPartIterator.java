// Stand-in for the chemistry toolkit's Markush part iterator, written for this project; see README.md.
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the parts of a Markush structure: the root, then each R-group member.
 */
public class RgMolPartIterator {

    /** One part of the structure. */
    public static final class Part {
        private final Molecule mol;

        Part(Molecule mol) {
            this.mol = mol;
        }

        public Molecule getMol() {
            return mol;
        }
    }

    private final Iterator<Molecule> parts;

    public RgMolPartIterator(RgMolecule markush) {
        List<Molecule> molecules = new ArrayList<>();
        molecules.add(markush.getRoot());
        molecules.addAll(markush.getRgroupMembers());
        parts = molecules.iterator();
    }

    public boolean hasNext() {
        return parts.hasNext();
    }

    public Part next() {
        return new Part(parts.next());
    }
}
