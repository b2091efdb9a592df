// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.enums;

// Keys of the params maps
public enum EParamType {
    VIA_PACKETS_DELAY(1), BUS_ADDR(2);

    private final int id;

    EParamType(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }
}
