// Stand-in for the convoy pipeline framework's input port, written for this project; see README.md.
package com.beldetia.convoy;

/**
 * A node's input, linked to at most one output port upstream.
 */
public class InputPort {

    final String id;
    OutputPort source;

    /** The type names what the port takes; it is not checked. */
    public InputPort(String id, Class<?> type) {
        this.id = id;
    }

    /** The next packet from upstream, or null when the port is not linked or nothing comes. */
    public Packet pull() {
        return source == null ? null : source.owner.pull();
    }
}
