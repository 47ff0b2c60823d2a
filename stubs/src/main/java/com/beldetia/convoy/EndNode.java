// Stand-in for the convoy pipeline framework's sink node, written for this project; see README.md.
package com.beldetia.convoy;

/**
 * Receives the results at the end of a pipeline. It needs no starting.
 */
public class EndNode extends AbstractNode {

    private final InputPort port;

    public EndNode(InputPort port) {
        super(null);
        this.port = port;
        addInputPort(port);
    }

    /** Pulls one packet through the chain: its data, or null for the end marker or when nothing comes. */
    public Object recieveData() {
        Packet packet = port.pull();
        return packet == null ? null : packet.getData();
    }

    @Override
    protected Payload processNode(Payload input) {
        return input;
    }
}
