// Stand-in for the convoy pipeline framework's pull strategy, written for this project; see README.md.
package com.beldetia.convoy.strategy;

import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;

import java.util.Deque;
import java.util.function.UnaryOperator;

/**
 * A synchronous pulled flow with no threads: asked for a packet, a node pulls one from upstream,
 * processes it, and hands on the result's packets one at a time.
 */
public class SimplePullStrategy {

    /** The next of the node's ready packets, refilled from one upstream packet when empty; or null. */
    public Packet next(Deque<Packet> ready, InputPort input, UnaryOperator<Payload> process) {
        if (ready.isEmpty()) {
            Packet packet = input.pull();
            if (packet == null) {
                return null;
            }
            Payload payload = new Payload(null);
            payload.push(packet);
            Payload result = process.apply(payload);
            for (Packet p = result == null ? null : result.pop(); p != null; p = result.pop()) {
                ready.add(p);
            }
        }
        return ready.poll();
    }
}
