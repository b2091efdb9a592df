// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.enums;

// The id is the byte that opens each frame
public enum EInterfaceType {
    I2C(1), TTL_GPIO(2);

    private final int id;

    EInterfaceType(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }
}
