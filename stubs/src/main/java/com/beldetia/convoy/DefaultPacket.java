// Stand-in for the convoy pipeline framework's data packet, written for this project; see README.md.
package com.beldetia.convoy;

public class DefaultPacket implements Packet {

    private final Object data;

    /** The type names what the data is; it is not checked. */
    public DefaultPacket(Object data, Class<?> type) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }
}
