// Stand-in for the convoy pipeline framework's one-in one-out node, written for this project; see README.md.
package com.beldetia.convoy;

import com.beldetia.convoy.strategy.SimplePullStrategy;

/**
 * A node with one input port taking I and one output port handing on O.
 */
public abstract class LinearNode<I, O> extends AbstractNode {

    private final InputPort inputPort;
    private final OutputPort outputPort;

    protected LinearNode(InputPort inputPort, OutputPort outputPort, SimplePullStrategy strategy) {
        super(strategy);
        this.inputPort = inputPort;
        this.outputPort = outputPort;
        addInputPort(inputPort);
        addOutputPort(outputPort);
    }

    public InputPort getInputPort() {
        return inputPort;
    }

    public OutputPort getOutputPort() {
        return outputPort;
    }

    /** Links this node's output to the next node's input. */
    public void connect(LinearNode<O, ?> next) {
        connect(outputPort.id, next, next.inputPort.id);
    }
}
