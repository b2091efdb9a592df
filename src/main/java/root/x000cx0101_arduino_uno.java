/*
 * Relays traffic from child interfaces over an Arduino UNO board and drives its pins through the
 * parent interface `iface`. get_next_iface returns a wrapper Interface whose communicate frames
 * each request as: interface type, interface number, optional address bytes, 16-bit send length,
 * expected reply length and timeout, payload, then CRC16. The reply is read as a result byte, data
 * and CRC16. Pins 2–13 are held in two shared bit fields: gpio_open and gpio_set change them only
 * in memory, and flush sends both to the board in one frame. gpio_get reads one pin from the board
 * directly.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

/**
 * Implementation of Arduino UNO Board
 */
public class x000cx0101_arduino_uno extends GatewayInstance {
    private static final int TIMEOUT = 50;
    
    /**
     * Direction bits for pins 2–13: bit (n-1) set means pin n is an input. Pin 13 uses bit 12, so
     * the value fits in the two bytes flush sends.
     */
    private int gpio_mask = 0;
    /**
     * Output level bits, using the same layout as gpio_mask: bit (n-1) set means pin n is driven
     * high.
     */
    private int gpio_state = 0;
    /**
     * Milliseconds to sleep after every exchange with the board; 0 turns the pause off.
     */
    private int via_packets_delay = 0;
    
    private GatewayHandler handler;
    
    public x000cx0101_arduino_uno(LogHandler l_log, long l_time_delta) {
        super(l_log, l_time_delta);
        
        version = "0.0.1";
    }
    
    @Override
    public EProcResult init(Instance l_parent_instance, GatewayHandler l_handler, Interface l_iface, HashMap<Integer, String> l_params) {
        super.init(l_parent_instance, l_handler, l_iface, l_params);
        
        //get via-packets delay needed
        String tmp = l_iface.get_params().get(EParamType.VIA_PACKETS_DELAY.get_id());
        // A missing or non-numeric VIA_PACKETS_DELAY leaves the delay at 0, because parseInt
        // throws on null or bad text and the exception is swallowed.
        try { via_packets_delay = Integer.parseInt(tmp); } catch (Exception ex) { }
        
        return EProcResult.OK;
    }
    
    @Override
    public void receiver_init() {
    }
    
    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
        return EProcResult.UNSUPPORTED;
    }
    
    @Override
    public EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_params) {
        return EProcResult.UNSUPPORTED;
    }
    
    @Override
    public boolean touch() {
        return false;
    }
    
    @Override
    public Interface get_next_iface(Integer l_parent_iface_num, EInterfaceType l_eit, Integer l_iface_num, HashMap<Integer, String> l_params) {
        // Each call builds a new wrapper that captures l_eit, l_iface_num and l_params and reuses
        // the parent's timeout. All of its traffic goes through the parent iface. The GPIO bits
        // live on the outer object, so every wrapper from one gateway shares them.
        return new Interface(l_eit, l_params, iface.get_timeout()) {
            // Copies this wrapper's own params and then the call's params into the parent's map,
            // so keys in l_params win on a clash. It then connects the parent with null params.
            @Override
            public EProcResult connect(HashMap<Integer, String> l_params) {
                //update already existing interface params
                if (null != params)
                    iface.get_params().putAll(params);
                
                //update current interface params
                if (null != l_params)
                    iface.get_params().putAll(l_params);
                
                //connect
                return iface.connect(null);
            }
            
            @Override
            public Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent_mode) {
                //fill iface addr data
                byte[] iface_params_data = null;
                // Only I2C adds address bytes: one byte holding BUS_ADDR. If BUS_ADDR is missing
                // or not a number, parseInt throws, and nothing here catches it.
                switch (l_eit)
                {
                    case I2C:
                        //bus_addr
                        iface_params_data = new byte[1];
                        iface_params_data[0] = (byte) Integer.parseInt(l_params.get(EParamType.BUS_ADDR.get_id()));
                        break;
                }
                
                //create packet for data request
                int send_len = (null == l_reqv_packet || null == l_reqv_packet.get_data() ? 0 : l_reqv_packet.get_data().length);
                // Frame size is type, number, address, three 2-byte fields, payload and CRC. For
                // example, I2C with 3 payload bytes gives 2 + 1 + 6 + 3 + 2 = 14.
                byte[] req_data = new byte[2 + (null == iface_params_data ? 0 : iface_params_data.length) + 2 + 2 + 2 + send_len + 2];
                int offset = 0;
                req_data[offset++] = (byte) l_eit.get_id();         //Interface type
                // A null interface number is sent as 0.
                req_data[offset++] = (byte) (null == l_iface_num ? 0 : l_iface_num); //Interface "number" (e.g. None - 0, 0 port - 1, 1 port - 2 etc.)
                if (null != iface_params_data) {
                    System.arraycopy(iface_params_data, 0, req_data, offset, iface_params_data.length); //Interface address
                    offset += iface_params_data.length;
                }
                // Lengths are written big-endian, most significant byte first. For example, a
                // send_len of 300 becomes 0x01, 0x2C.
                req_data[offset++] = (byte) (send_len / 256);       //send_len_msb
                req_data[offset++] = (byte) (send_len & 0x00FF);    //send_len_lsb
                req_data[offset++] = (byte) (l_expected_size / 256);     //rcv_len_msb
                req_data[offset++] = (byte) (l_expected_size & 0x00FF);  //rcv_len_lsb
                // The timeout is written with the same split, so 1000 becomes 0x03, 0xE8.
                req_data[offset++] = (byte) (l_timeout / 256);      //timeout_msb
                req_data[offset++] = (byte) (l_timeout & 0x00FF);   //timeout_lsb
                if (0 != send_len) {
                    System.arraycopy(l_reqv_packet.get_data(), 0, req_data, offset, send_len);    //data
                    offset += send_len;
                }
                // The CRC covers every byte except the last two, which receive the checksum bytes
                // in the order Utils.CRC16 returns them.
                byte[] crc16 = Utils.CRC16(req_data, 0, req_data.length - 2); //CRC16
                req_data[req_data.length - 2] = crc16[0];
                req_data[req_data.length - 1] = crc16[1];
                
                //send packet
                Packet resp_packet = iface.communicate(new Packet(req_data), 1 + l_expected_size + 2, (300 + l_timeout), l_silent_mode);
                // The pause follows every exchange, whether it succeeded or failed.
                if (0 != via_packets_delay) //response delay
                    try { Thread.sleep(via_packets_delay); } catch (Exception ex) { }
                
                //analyze response
                if (EProcResult.OK == resp_packet.get_result()) {
                    int result_code;

                    //CRC16 & result
                    crc16 = Utils.CRC16(resp_packet.get_data(), 0, resp_packet.get_data().length - 2);
                    // A CRC mismatch forces the result code to 0xFF, so a corrupt reply is handled
                    // the same way as an error reported by the board.
                    if (resp_packet.get_data()[resp_packet.get_data().length-2] == crc16[0] &&
                        resp_packet.get_data()[resp_packet.get_data().length-1] == crc16[1]) {
                        result_code = resp_packet.get_data()[0];
                    } else {
                        result_code = 0xFF;
                    }
                    // On any nonzero code the reply keeps its bytes but is marked INVALID_DATA.
                    if (0 != result_code) {
                        resp_packet.set_result(EProcResult.INVALID_DATA); //set error
                    } else {
                        //generate packet properly (strip result code and CRC16)
                        byte[] resp_data = new byte[resp_packet.get_length() - 3];
                        System.arraycopy(resp_packet.get_data(), 1, resp_data, 0, resp_data.length);
                        resp_packet = new Packet(EProcResult.OK, resp_data, resp_data.length);
                    }
                }
                
                // A non-OK result from the parent is returned unchanged.
                return resp_packet;
            }

            // Sends both pin bit fields in one fixed 14-byte frame: a 4-byte payload holding the
            // state and then the mask, with a 3-byte reply expected (result byte plus CRC). The
            // result starts as INVALID_DATA, takes the parent's result, becomes INVALID_DATA on a
            // bad CRC or nonzero code, and becomes FAULT if an exception is thrown.
            public EProcResult flush() {
                EProcResult result = EProcResult.INVALID_DATA;
                try {
                    //DEBUG
                    log(ELogType.DBG, "FLUSH", "0x" + Utils.Short2Hex(gpio_state) + "/0x" + Utils.Short2Hex(gpio_mask));

                    //create packet for data request
                    byte[] req_data = new byte[1 + 1 + 2 + 2 + 2 + 2 + 2 + 2]; //iface_addr(TTL_GPIO) + iface_num(ALL) + send_len(4) + rcv_len(0) + timeout_ms(0) + state + mask + crc16
                    int offset = 0;
                    req_data[offset++] = (byte) EInterfaceType.TTL_GPIO.get_id(); //Interface type

                    // 0xFF in the number field addresses all pins at once, unlike gpio_get, which
                    // sends a single pin number.
                    req_data[offset++] = (byte) 0xFF; //Interface "number" (e.g. None - 0, 0 port - 1, 1 port - 2 etc.)
                    req_data[offset++] = (byte) (4 / 256);              //send_len_msb
                    req_data[offset++] = (byte) (4 & 0x00FF);           //send_len_lsb
                    req_data[offset++] = (byte) (0 / 256);              //rcv_len_msb
                    req_data[offset++] = (byte) (0 & 0x00FF);           //rcv_len_lsb
                    req_data[offset++] = (byte) (0 / 256);              //timeout_msb
                    req_data[offset++] = (byte) (0 & 0x00FF);           //timeout_lsb

                    req_data[offset++] = (byte) (gpio_state / 256);     //state_msb
                    req_data[offset++] = (byte) (gpio_state & 0x00FF);  //state_lsb
                    req_data[offset++] = (byte) (gpio_mask / 256);      //mask_msb
                    req_data[offset++] = (byte) (gpio_mask & 0x00FF);   //mask_lsb

                    byte[] crc16 = Utils.CRC16(req_data, 0, req_data.length - 2); //CRC16
                    req_data[req_data.length - 2] = crc16[0];
                    req_data[req_data.length - 1] = crc16[1];

                    //send packet
                    Packet resp_packet = iface.communicate(new Packet(req_data), 1 + 2, 300, true);
                    if (0 != via_packets_delay) //response delay
                        try { Thread.sleep(via_packets_delay); } catch (Exception ex) { }
                    result = resp_packet.get_result();

                    //analyze response
                    if (EProcResult.OK == resp_packet.get_result()) {
                        int result_code;

                        //CRC16 & result
                        crc16 = Utils.CRC16(resp_packet.get_data(), 0, resp_packet.get_data().length - 2);
                        if (resp_packet.get_data()[resp_packet.get_data().length-2] == crc16[0] &&
                            resp_packet.get_data()[resp_packet.get_data().length-1] == crc16[1]) {
                            result_code = resp_packet.get_data()[0];
                        } else {
                            result_code = 0xFF;
                        }
                        if (0 != result_code)
                            result = EProcResult.INVALID_DATA; //set error
                    }
                } catch (Exception ex) {
                    log(ELogType.ERR, iface.toString(), ex);
                    result = EProcResult.FAULT;
                }
                
                //DEBUG
                log(ELogType.DBG, "FLUSH result", result.toString());
                
                return result;
            }

            // Records a pin's mode in memory only; flush must be called before the board sees it.
            // Pin numbers outside 2–13 are ignored, and OK is still returned. Pin n maps to bit
            // n-1, so pin 2 is 0x0002 and pin 13 is 0x1000.
            public EProcResult gpio_open(int l_num_2_13, EGPIOMode l_mode) {
                //check if not GPIO 0 or GPIO 1 (reserved for Serial)
                if (2 <= l_num_2_13 && 13 >= l_num_2_13) {
                    // IN_GND, IN_VCC and IN_FREE all set the direction bit; the pull-up or
                    // pull-down choice is not encoded.
                    int in = (EGPIOMode.IN_GND == l_mode ||
                              EGPIOMode.IN_VCC == l_mode ||
                              EGPIOMode.IN_FREE == l_mode ? 1 : 0);
                    // Only OUT_VCC starts the pin high; every other mode leaves its state bit at
                    // 0.
                    int state = (EGPIOMode.OUT_VCC == l_mode ? 1 : 0);

                    // Both bits are cleared first so that reopening a pin replaces its old mode
                    // instead of merging with it.
                    gpio_mask = gpio_mask & ~(1 << (l_num_2_13 - 1)); //direction
                    gpio_state = gpio_state & ~(1 << (l_num_2_13 - 1)); //state (default is LOW state)

                    gpio_mask = gpio_mask | (in << (l_num_2_13 - 1)); //direction
                    gpio_state = gpio_state | (state << (l_num_2_13 - 1)); //state
                }
                
                return EProcResult.OK;
            }
            
            // Changes only the level bit; direction is untouched and nothing is sent until flush.
            // Out-of-range pins are silently ignored.
            public void gpio_set(int l_num_2_13, boolean l_state) {
                //check if not GPIO 0 or GPIO 1 (reserved for Serial)
                if (2 <= l_num_2_13 && 13 >= l_num_2_13) {
                    gpio_state = gpio_state & ~(1 << (l_num_2_13 - 1)); //state (default is LOW state)
                    gpio_state = gpio_state | (l_state ? 1 : 0) << (l_num_2_13 - 1); //state
                }
            }

            // Reads the pin's level from the board rather than from gpio_state. It sends a 10-byte
            // frame whose number field is the pin itself and expects 4 bytes back: result, level
            // and CRC. Every failure returns false, the same as a low pin.
            public boolean gpio_get(int l_num_2_13) {
                //check if not GPIO 0 or GPIO 1 (reserved for Serial)
                if (2 <= l_num_2_13 && 13 >= l_num_2_13) {
                    try {
                        //DEBUG
                        log(ELogType.DBG, iface.toString(), "get GPIO[" + Utils.Short2Hex(l_num_2_13) + "]");

                        //create packet for data request
                        byte[] req_data = new byte[1 + 1 + 2 + 2 + 2 + 2]; //iface_addr(TTL_GPIO) + iface_num(GPIO) + send_len(0) + rcv_len(1) + timeout_ms(0) + crc16
                        int offset = 0;
                        req_data[offset++] = (byte) EInterfaceType.TTL_GPIO.get_id(); //Interface type

                        req_data[offset++] = (byte) l_num_2_13; //Interface "number" (e.g. None - 0, 0 port - 1, 1 port - 2 etc.)
                        req_data[offset++] = (byte) (0 / 256);              //send_len_msb
                        req_data[offset++] = (byte) (0 & 0x00FF);           //send_len_lsb
                        req_data[offset++] = (byte) (1 / 256);              //rcv_len_msb
                        req_data[offset++] = (byte) (1 & 0x00FF);           //rcv_len_lsb
                        req_data[offset++] = (byte) (0 / 256);              //timeout_msb
                        req_data[offset++] = (byte) (0 & 0x00FF);           //timeout_lsb

                        byte[] crc16 = Utils.CRC16(req_data, 0, req_data.length - 2); //CRC16
                        req_data[req_data.length - 2] = crc16[0];
                        req_data[req_data.length - 1] = crc16[1];

                        //send packet
                        Packet resp_packet = iface.communicate(new Packet(req_data), 1 + 1 + 2, 300, true);
                        if (0 != via_packets_delay) //response delay
                            try { Thread.sleep(via_packets_delay); } catch (Exception ex) { }

                        //analyze response
                        if (EProcResult.OK != resp_packet.get_result())
                            return false;
                        int result_code;

                        //CRC16 & result
                        crc16 = Utils.CRC16(resp_packet.get_data(), 0, resp_packet.get_data().length - 2);
                        if (resp_packet.get_data()[resp_packet.get_data().length-2] == crc16[0] &&
                            resp_packet.get_data()[resp_packet.get_data().length-1] == crc16[1]) {
                            result_code = resp_packet.get_data()[0];
                        } else {
                            result_code = 0xFF;
                        }
                        if (0 != result_code) {
                            //DEBUG
                            log(ELogType.DBG, iface.toString(), "got GPIO[" + Utils.Byte2Hex(l_num_2_13) + "]:ERR");

                            return false; //set error
                        }

                        //DEBUG
                        boolean state = (0 != resp_packet.get_data()[1]);
                        log(ELogType.DBG, iface.toString(), "got GPIO[" + Utils.Byte2Hex(l_num_2_13) + "]:" + (state ? "1" : "0"));

                        return state;
                    } catch (Exception ex) {
                        log(ELogType.ERR, iface.toString(), ex);
                        return false;
                    }
                }
                
                return false;
            }

            @Override
            public EProcResult disconnect() {
                // Closes the shared parent interface, which affects every wrapper that uses it.
                return iface.disconnect();
            }
        };
    }

    public byte[] get_init_data() {
        return null;
    }

    public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
