// Stand-in for the chemistry toolkit's aromatization methods, written for this project; see README.md.
package com.beldetia.search;

public enum AromatizationMethod {
    GENERAL, BASIC
}
