// Stand-in for the Arduino UNO board on its serial link (the device is not part of this project):
// it answers the gateway's frames as the board would.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

public class Board extends Interface {
    private boolean connected = false;
    private int gpio_state = 0;
    private int gpio_mask = 0;

    public Board(HashMap<Integer, String> l_params, long l_timeout) {
        super(null, l_params, l_timeout); //a serial link: no bus type of its own
    }

    @Override
    public EProcResult connect(HashMap<Integer, String> l_params) {
        if (null != l_params)
            params.putAll(l_params);
        connected = true;
        return EProcResult.OK;
    }

    @Override
    public EProcResult disconnect() {
        connected = false;
        return EProcResult.OK;
    }

    // Frame: type(1) + number(1) + bus address(1, I2C only) + send_len(2) + rcv_len(2) +
    // timeout(2) + data + crc16(2); reply: result code(1) + data + crc16(2)
    @Override
    public Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent_mode) {
        if (!connected)
            return new Packet(EProcResult.FAULT, new byte[0], 0);
        byte[] req = l_reqv_packet.get_data();
        byte[] crc16 = Utils.CRC16(req, 0, req.length - 2);
        if (req[req.length - 2] != crc16[0] || req[req.length - 1] != crc16[1])
            return reply(new byte[] { 1 }); //error code 1
        int type = req[0] & 0xFF;
        int num = req[1] & 0xFF;
        int offset = (EInterfaceType.I2C.get_id() == type ? 3 : 2);
        int send_len = word(req, offset);
        int rcv_len = word(req, offset + 2);
        int data = offset + 6;
        if (EInterfaceType.TTL_GPIO.get_id() == type) {
            if (0xFF == num) { //all pins: state + mask
                gpio_state = word(req, data);
                gpio_mask = word(req, data + 2);
                return reply(new byte[] { 0 });
            }
            return reply(new byte[] { 0, (byte) ((gpio_state >> (num - 1)) & 1) }); //pin n is bit n-1
        }
        //the bus is wired back on itself
        byte[] resp = new byte[1 + rcv_len];
        System.arraycopy(req, data, resp, 1, Math.min(send_len, rcv_len));
        return reply(resp);
    }

    @Override
    public String toString() {
        return "board";
    }

    private static int word(byte[] l_data, int l_offset) {
        return ((l_data[l_offset] & 0xFF) << 8) | (l_data[l_offset + 1] & 0xFF);
    }

    private static Packet reply(byte[] l_body) {
        byte[] resp = Arrays.copyOf(l_body, l_body.length + 2);
        byte[] crc16 = Utils.CRC16(l_body, 0, l_body.length);
        resp[l_body.length] = crc16[0];
        resp[l_body.length + 1] = crc16[1];
        return new Packet(resp);
    }
}
