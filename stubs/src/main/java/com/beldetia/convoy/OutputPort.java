// Stand-in for the convoy pipeline framework's output port, written for this project; see README.md.
package com.beldetia.convoy;

/**
 * A node's output; it belongs to the node that made it.
 */
public class OutputPort {

    final String id;
    AbstractNode owner;

    /** The type names what the port hands on; it is not checked. */
    public OutputPort(String id, Class<?> type) {
        this.id = id;
    }
}
