// Stand-in for the convoy pipeline framework's packet, written for this project; see README.md.
package com.beldetia.convoy;

public interface Packet {

    Object getData();
}
