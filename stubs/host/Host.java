// Stand-in for the gateway host program (not part of this project): loads the plug-in on the board
// stand-in, runs one I2C exchange and the GPIO calls named on the command line.
package host;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.interfaces.Interface;
import root.x000cx0101_arduino_uno;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class Host {
    // args: via-packets delay, I2C bus address, I2C data in hex, then PIN:MODE or PIN=0|1 each
    public static void main(String[] l_args) {
        LogHandler log = (l_type, l_tag, l_text) -> System.out.println(l_type + " " + l_tag + ": " + l_text);
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.VIA_PACKETS_DELAY.get_id(), l_args[0]);
        Board link = new Board(params, 1000);
        x000cx0101_arduino_uno gateway = new x000cx0101_arduino_uno(log, 0);
        System.out.println("init: " + gateway.init(null, null, link, params));

        HashMap<Integer, String> i2c_params = new HashMap<>();
        i2c_params.put(EParamType.BUS_ADDR.get_id(), l_args[1]);
        Interface i2c = gateway.get_next_iface(null, EInterfaceType.I2C, 0, i2c_params);
        System.out.println("I2C connect: " + i2c.connect(null));
        byte[] data = new byte[l_args[2].length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(l_args[2].substring(2 * i, 2 * i + 2), 16);
        Packet reply = i2c.communicate(new Packet(data), data.length, i2c.get_timeout(), false);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < reply.get_length(); i++)
            hex.append(Utils.Byte2Hex(reply.get_data()[i]));
        System.out.println("I2C reply: " + reply.get_result() + " " + hex);

        Interface gpio = gateway.get_next_iface(null, EInterfaceType.TTL_GPIO, 0, new HashMap<>());
        System.out.println("GPIO connect: " + gpio.connect(null));
        LinkedHashSet<Integer> pins = new LinkedHashSet<>();
        for (int i = 3; i < l_args.length; i++) {
            String[] pin_value = l_args[i].split("[:=]");
            int pin = Integer.parseInt(pin_value[0]);
            pins.add(pin);
            if (l_args[i].contains(":"))
                gpio.gpio_open(pin, EGPIOMode.valueOf(pin_value[1]));
            else
                gpio.gpio_set(pin, "1".equals(pin_value[1]));
        }
        System.out.println("flush: " + gpio.flush());
        for (int pin : pins)
            System.out.println("GPIO " + pin + ":" + (gpio.gpio_get(pin) ? 1 : 0));

        i2c.disconnect();
        gpio.disconnect();
    }
}
