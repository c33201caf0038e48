/*
 * Stand-in for the outside CRC library the app calls (checksum.crc.lib.util.Crc16), which no
 * registry serves. It hands the work on to the served com.github.snksoft:crc package.
 */
package checksum.crc.lib.util;

import com.github.snksoft.crc.CRC;

public class Crc16 {
    /** Returns the 16-bit CRC (CCITT, initial value FFFF) of the bytes as an int. */
    public static int calculate(byte[] data) {
        return (int) CRC.calculateCRC(CRC.Parameters.CCITT, data);
    }
}
