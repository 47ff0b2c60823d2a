// Stand-in for the chemistry toolkit's mapper settings, written for this project; see README.md.
package com.beldetia.mapper;

public interface Mapper {

    enum MappingStyle { COMPLETE }
}
