/*
 * Accumulates a CRC-32 over one or more update calls; reset clears it and value reads it.
 */
package crypto;

/** CRC-32 as PNG uses it for its chunks. */
public class Checksum {
    private int crc;

    public void reset() {
        crc = 0;
    }

    public void update(byte[] data, int off, int len) {
        // Undoing the final inversion lets separate calls continue one running CRC.
        int c = ~crc;
        for (int i = off; i < off + len; i++) {
            c ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        crc = ~c;
    }

    public int value() {
        return crc;
    }
}
