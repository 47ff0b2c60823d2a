// Stand-in for the convoy pipeline framework's end-of-stream marker, written for this project; see README.md.
package com.beldetia.convoy;

public final class EndPacket implements Packet {

    private static final EndPacket INSTANCE = new EndPacket();

    private EndPacket() {
    }

    public static EndPacket getInstance() {
        return INSTANCE;
    }

    @Override
    public Object getData() {
        return null;
    }
}
