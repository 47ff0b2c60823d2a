// Stand-in for the convoy pipeline framework's source node, written for this project; see README.md.
package com.beldetia.convoy;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands on the data sent to it, in order, then the end marker. It needs no starting.
 */
public class StartNode extends AbstractNode {

    private final Deque<Packet> queue = new ArrayDeque<>();

    public StartNode(OutputPort port) {
        super(null);
        addOutputPort(port);
    }

    public void sendData(Object data) {
        queue.add(new DefaultPacket(data, Object.class));
    }

    @Override
    Packet pull() {
        return queue.isEmpty() ? EndPacket.getInstance() : queue.poll();
    }

    @Override
    protected Payload processNode(Payload input) {
        return input;
    }
}
