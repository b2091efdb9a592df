// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

// Data of one exchange with its result
public class Packet {
    private EProcResult result;
    private final byte[] data;
    private final int length;

    public Packet(byte[] l_data) {
        this(EProcResult.OK, l_data, l_data.length);
    }

    public Packet(EProcResult l_result, byte[] l_data, int l_length) {
        result = l_result;
        data = l_data;
        length = l_length;
    }

    public byte[] get_data() {
        return data;
    }

    public int get_length() {
        return length;
    }

    public EProcResult get_result() {
        return result;
    }

    public void set_result(EProcResult l_result) {
        result = l_result;
    }
}
