package com.beldetia.transformer.util;

import beldetia.struc.Molecule;

import java.util.List;

/**
 * The class collects the hits of a search in a target molecule.
 */
public class SearchHit {

    /**
     * The molecule where the search was performed.
     */
    private final Molecule target;

    /**
     * The list of hits. Each hit is stored in an int array, where the position of an int
     * corresponds to the idx of the corresponding atom after the search.
     */
    private final List<int[]> hits;

    /**
     * The list is stored as given, not copied, so changes made by the caller or through getHits
     * stay visible.
     */
    public SearchHit(Molecule target, List<int[]> hits) {
        this.target = target;
        this.hits = hits;
    }

    public Molecule getTarget() {
        return target;
    }

    public List<int[]> getHits() {
        return hits;
    }
}
