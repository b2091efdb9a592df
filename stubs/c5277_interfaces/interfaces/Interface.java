// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

// A link to a device; the pin calls default to a link that has no pins
public abstract class Interface {
    protected HashMap<Integer, String> params;
    private final long timeout;

    public Interface(EInterfaceType l_type, HashMap<Integer, String> l_params, long l_timeout) {
        params = l_params;
        timeout = l_timeout;
    }

    public HashMap<Integer, String> get_params() {
        return params;
    }

    public long get_timeout() {
        return timeout;
    }

    public abstract EProcResult connect(HashMap<Integer, String> l_params);

    public abstract Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent_mode);

    public abstract EProcResult disconnect();

    public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
        return EProcResult.UNSUPPORTED;
    }

    public void gpio_set(int l_num, boolean l_state) {
    }

    public boolean gpio_get(int l_num) {
        return false;
    }

    public EProcResult flush() {
        return EProcResult.UNSUPPORTED;
    }
}
