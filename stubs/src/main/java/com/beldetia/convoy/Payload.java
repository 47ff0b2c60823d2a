// Stand-in for the convoy pipeline framework's payload, written for this project; see README.md.
package com.beldetia.convoy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The packets that a node takes in or hands on through one port, first in first out.
 */
public class Payload {

    private final Deque<Packet> packets = new ArrayDeque<>();

    /** The id of the port the packets go through; it is not checked. */
    public Payload(String portId) {
    }

    public void push(Packet packet) {
        packets.add(packet);
    }

    public void push(List<Packet> list) {
        packets.addAll(list);
    }

    /** The next packet, or null when none is left. */
    public Packet pop() {
        return packets.poll();
    }
}
