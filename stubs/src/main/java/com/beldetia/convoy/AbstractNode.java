// Stand-in for the convoy pipeline framework's node, written for this project; see README.md.
package com.beldetia.convoy;

import com.beldetia.convoy.strategy.SimplePullStrategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A pipeline node. Asked for a packet, a started node lets its strategy pull one through its input
 * and processNode; a stopped node hands nothing on. A port added to a second node, as a composite
 * node adds its inner nodes' ports, stays with the node that made it.
 */
public abstract class AbstractNode {

    private final SimplePullStrategy strategy;
    private final List<InputPort> inputPorts = new ArrayList<>();
    private final List<OutputPort> outputPorts = new ArrayList<>();
    private final Deque<Packet> ready = new ArrayDeque<>();
    private boolean started;

    protected AbstractNode(SimplePullStrategy strategy) {
        this.strategy = strategy;
    }

    protected abstract Payload processNode(Payload input);

    public void addInputPort(InputPort port) {
        inputPorts.add(port);
    }

    public void addOutputPort(OutputPort port) {
        if (port.owner == null) {
            port.owner = this;
        }
        outputPorts.add(port);
    }

    /**
     * Links this node's output port outId to the other node's input port inId, replacing the input
     * port's earlier link; false when either id is unknown.
     */
    public boolean connect(String outId, AbstractNode node, String inId) {
        OutputPort out = outputPorts.stream().filter(p -> p.id.equals(outId)).findFirst().orElse(null);
        InputPort in = node.inputPorts.stream().filter(p -> p.id.equals(inId)).findFirst().orElse(null);
        if (out == null || in == null) {
            return false;
        }
        in.source = out;
        return true;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** The next packet this node hands on, or null. */
    Packet pull() {
        return started ? strategy.next(ready, inputPorts.get(0), this::processNode) : null;
    }
}
