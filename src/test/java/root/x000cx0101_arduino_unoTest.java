package root;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import host.Board;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

// The gateway joined to the board stand-in as the host example joins it
public class x000cx0101_arduino_unoTest {
    private static final byte[] DATA = { 0x0A, 0x0B, 0x0C };

    private final HashMap<Integer, String> link_params = new HashMap<>();
    private byte[] last_request; //last frame that reached the link
    private int corrupt = 0; //1: spoil the request's CRC (board answers code 1), 2: spoil the reply's CRC

    /**
     * Copies the request before spoiling it, so last_request holds the frame as the gateway built
     * it; mode 1 then flips a bit in the caller's own array.
     */
    private final Board link = new Board(link_params, 100) {
        @Override
        public Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent_mode) {
            last_request = l_reqv_packet.get_data().clone();
            if (1 == corrupt)
                l_reqv_packet.get_data()[0] ^= 1;
            Packet reply = super.communicate(l_reqv_packet, l_expected_size, l_timeout, l_silent_mode);
            if (2 == corrupt)
                reply.get_data()[reply.get_length() - 1] ^= 1;
            return reply;
        }
    };

    /**
     * link_params is the same map the Board holds, so this delay, null meaning none, is what init
     * and later exchanges see.
     */
    private x000cx0101_arduino_uno gateway(String l_delay) {
        link_params.put(EParamType.VIA_PACKETS_DELAY.get_id(), l_delay);
        x000cx0101_arduino_uno gateway = new x000cx0101_arduino_uno((l_type, l_tag, l_text) -> { }, 0);
        assertEquals(EProcResult.OK, gateway.init(null, null, link, link_params));
        return gateway;
    }

    private static Interface connected(x000cx0101_arduino_uno l_gateway, EInterfaceType l_eit) {
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.BUS_ADDR.get_id(), "80");
        Interface result = l_gateway.get_next_iface(null, l_eit, 2, params);
        assertEquals(EProcResult.OK, result.connect(null));
        return result;
    }

    private static Packet exchange(Interface l_i2c) {
        return l_i2c.communicate(new Packet(DATA.clone()), DATA.length, 300, true);
    }

    @Test
    public void i2c_exchange_is_framed_and_comes_back() {
        Packet reply = exchange(connected(gateway("0"), EInterfaceType.I2C));
        assertEquals(EProcResult.OK, reply.get_result());
        assertArrayEquals(DATA, reply.get_data());

        byte[] crc16 = Utils.CRC16(last_request, 0, 12);
        // Type, number 2, address 80, send and receive lengths 3, timeout 300 as 1, 44 (1 * 256 +
        // 44), the data, then a CRC over the first 12 bytes, low byte first.
        assertArrayEquals(new byte[] { (byte) EInterfaceType.I2C.get_id(), 2, 80, 0, 3, 0, 3, 1, 44, 0x0A, 0x0B, 0x0C, crc16[0], crc16[1] }, last_request);
    }

    @Test
    public void gpio_levels_are_flushed_and_read_back() {
        Interface gpio = connected(gateway(null), EInterfaceType.TTL_GPIO);
        gpio.gpio_open(5, EGPIOMode.OUT_VCC);
        gpio.gpio_open(6, EGPIOMode.IN_VCC);
        gpio.gpio_open(7, EGPIOMode.OUT_VCC);
        gpio.gpio_set(7, false);
        gpio.gpio_set(8, true);
        gpio.gpio_open(1, EGPIOMode.OUT_VCC);
        gpio.gpio_set(14, true);
        assertEquals(EProcResult.OK, gpio.flush());
        // GPIO frames have no address byte, so data starts at offset 8. State 0x0090 sets bits 4
        // and 7, pins 5 and 8, since pin n is bit n-1; mask 0x0020 is bit 5, pin 6, the pin opened
        // as input; pins 1 and 14 leave no bit.
        assertArrayEquals(new byte[] { 0x00, (byte) 0x90, 0x00, 0x20 }, Arrays.copyOfRange(last_request, 8, 12)); //state, mask

        assertTrue(gpio.gpio_get(5));
        assertFalse(gpio.gpio_get(6));
        assertFalse(gpio.gpio_get(7));
        assertTrue(gpio.gpio_get(8));
        // Clearing it shows that reading pins 1 and 14 sends no frame.
        last_request = null;
        assertFalse(gpio.gpio_get(1));
        assertFalse(gpio.gpio_get(14));
        assertNull(last_request);
    }

    @Test
    public void connect_hands_params_to_the_link_and_disconnect_ends_exchanges() {
        Interface i2c = gateway(null).get_next_iface(null, EInterfaceType.I2C, 0, new HashMap<>(Map.of(EParamType.BUS_ADDR.get_id(), "80")));
        assertEquals(EProcResult.OK, i2c.connect(new HashMap<>(Map.of(100, "x"))));
        // Connect should copy both the interface's params and those given to connect into the
        // link's map.
        assertEquals("80", link_params.get(EParamType.BUS_ADDR.get_id()));
        assertEquals("x", link_params.get(100));

        assertEquals(EProcResult.OK, i2c.disconnect());
        assertNotEquals(EProcResult.OK, exchange(i2c).get_result());
    }

    @Test
    public void via_packets_delay_spaces_exchanges() {
        Interface i2c = connected(gateway("200"), EInterfaceType.I2C);
        long start = System.nanoTime();
        assertEquals(EProcResult.OK, exchange(i2c).get_result());
        // 200 ms is 200,000,000 ns.
        assertTrue(System.nanoTime() - start >= 200_000_000L);

        // A delay that is not a number must not stop the exchange.
        assertEquals(EProcResult.OK, exchange(connected(gateway("soon"), EInterfaceType.I2C)).get_result());
    }

    @Test
    public void bad_replies_give_invalid_data_and_a_failed_link_keeps_its_result() {
        x000cx0101_arduino_uno gateway = gateway(null);
        Interface i2c = connected(gateway, EInterfaceType.I2C);
        Interface gpio = connected(gateway, EInterfaceType.TTL_GPIO);
        gpio.gpio_open(5, EGPIOMode.OUT_VCC);
        assertEquals(EProcResult.OK, gpio.flush());
        // Mode 1 makes the board answer error code 1 with a valid CRC; mode 2 breaks the reply's
        // CRC. Either way pin 5 must read low, though the earlier flush set it.
        for (corrupt = 1; corrupt <= 2; corrupt++) { //an error code, then a bad CRC
            assertEquals(EProcResult.INVALID_DATA, exchange(i2c).get_result());
            assertEquals(EProcResult.INVALID_DATA, gpio.flush());
            assertFalse(gpio.gpio_get(5));
        }

        corrupt = 0;
        // A disconnected Board answers FAULT; both interfaces must pass that result on.
        link.disconnect();
        assertEquals(EProcResult.FAULT, exchange(i2c).get_result());
        assertEquals(EProcResult.FAULT, gpio.flush());
    }
}
