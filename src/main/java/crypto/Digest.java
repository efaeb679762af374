/*
 * Hashes the bytes buffered by the update calls into a 16-byte MD5 digest. digest pads the buffer,
 * runs the 64-step compression over each 64-byte block and empties the buffer, so each digest
 * covers only the input since the last digest or reset. getKeyBytes and hexDigest both call digest
 * and so consume the input too.
 */
package crypto;

import java.io.ByteArrayOutputStream;

/**
 * MD5 message digest (16 bytes). The input is collected by update and hashed by digest, which
 * also resets it. getKeyBytes derives a cipher key the same way.
 */
public class Digest {
    /**
     * MD5's 64 additive constants, one for each step i.
     */
    private static final int[] K = {
            0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
            0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
            0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
            0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
            0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
            0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
            0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
            0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
    /**
     * Rotation amounts, four per round; step i uses the four of its round and picks one by i mod
     * 4.
     */
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private ByteArrayOutputStream input = new ByteArrayOutputStream();

    public void reset() {
        input.reset();
    }

    public void update(byte[] data, int len) {
        input.write(data, 0, len);
    }

    public void update(byte[] data) {
        update(data, data.length);
    }

    public void update(String text) {
        update(text.getBytes());
    }

    public byte[] digest() {
        byte[] msg = input.toByteArray();
        input.reset();
        // Rounds up to whole 64-byte blocks with room for the 0x80 byte and the 8-byte length: 55
        // bytes fit in 64, while 56 bytes need 128.
        byte[] m = new byte[((msg.length + 8 >> 6) + 1) << 6];
        System.arraycopy(msg, 0, m, 0, msg.length);
        m[msg.length] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            // The message length in bits, little-endian, fills the last 8 bytes.
            m[m.length - 8 + i] = (byte) (((long) msg.length << 3) >>> (i << 3));
        }
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] x = new int[16];
        for (int off = 0; off < m.length; off += 64) {
            for (int j = 0; j < 64; j++) {
                // Each word is built from 4 bytes, little-endian, by shifting earlier bytes down;
                // the << 24 discards the byte's sign extension.
                x[j >> 2] = (x[j >> 2] >>> 8) | (m[off + j] << 24);
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = 5 * i + 1;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = 3 * i + 5;
                } else {
                    f = c ^ (b | ~d);
                    g = 7 * i;
                }
                // g & 15 turns the round's index formula, such as 5 * i + 1, into a message word
                // from 0 to 15.
                f += a + K[i] + x[g & 15];
                int s = S[(i >> 4 << 2) | (i & 3)];
                // Rotates the four registers; only b receives the rotated sum.
                a = d;
                d = c;
                c = b;
                b += (f << s) | (f >>> (32 - s));
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The result is the four state words in little-endian byte order.
            out[i] = (byte) (h[i >> 2] >>> ((i & 3) << 3));
        }
        return out;
    }

    public byte[] getKeyBytes() {
        return digest();
    }

    /** The digest as 32 lower-case hex digits. */
    public String hexDigest() {
        return TextCodec.encode(digest());
    }
}
