// Stand-in for the chemistry toolkit's searcher factory, written for this project; see README.md.
package com.beldetia.search;

import beldetia.sss.search.MolSearchOptions;

public final class SimpleSearcherFactory {

    private SimpleSearcherFactory() {
    }

    /** A searcher that works on aromatized copies of its query and targets. */
    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method, MolSearchOptions options) {
        return new SimpleSearcher(method);
    }
}
