// Stand-in for the host's plug-in API (the host program is not part of this project).
package c5277_interfaces;

public class Utils {
    // CRC-16/MODBUS (reflected poly 0xA001, init 0xFFFF), bytes in wire order: low byte first
    public static byte[] CRC16(byte[] l_data, int l_offset, int l_length) {
        int crc = 0xFFFF;
        for (int i = l_offset; i < l_offset + l_length; i++) {
            crc ^= l_data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (0 != (crc & 1) ? (crc >>> 1) ^ 0xA001 : crc >>> 1);
        }
        return new byte[] { (byte) (crc & 0x00FF), (byte) (crc >>> 8) };
    }

    public static String Short2Hex(int l_value) {
        return String.format("%04X", l_value & 0xFFFF);
    }

    public static String Byte2Hex(int l_value) {
        return String.format("%02X", l_value & 0xFF);
    }
}
