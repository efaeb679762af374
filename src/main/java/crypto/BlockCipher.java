/*
 * Encrypts and decrypts byte arrays under a key set once by init. Both directions share the four
 * key words and the big-endian get/put word helpers, and output of transformBlocks is read back by
 * transform under the same key.
 */
package crypto;

/**
 * XTEA block cipher (8-byte blocks, 16-byte key) in CBC mode with a zero IV. transformBlocks pads
 * (PKCS#5) and encrypts; transform decrypts and removes the padding.
 */
public class BlockCipher {
    /**
     * XTEA's round constant: sum grows by it in each of the 32 rounds, so decryption starts from
     * DELTA * 32, which wraps in int arithmetic exactly as the encryption sum does.
     */
    private static final int DELTA = 0x9E3779B9;
    private int[] key = new int[4];

    public void init(byte[] k) {
        for (int i = 0; i < 16; i++) {
            // Packs the 16 key bytes big-endian into four words; four 8-bit shifts push out any
            // earlier key, so init may be called again.
            key[i >> 2] = (key[i >> 2] << 8) | (k[i] & 0xFF);
        }
    }

    public byte[] transformBlocks(byte[] data) {
        // Always adds 1 to 8 bytes: 13 bytes get 3 bytes of value 3, while 16 bytes get a whole
        // extra block of 8s.
        int pad = 8 - (data.length & 7);
        byte[] out = new byte[data.length + pad];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        int v0 = 0, v1 = 0;
        for (int i = 0; i < out.length; i += 8) {
            // v0/v1 still hold the previous ciphertext block, zero before the first, so XORing the
            // plaintext into them is the CBC chaining.
            v0 ^= get(out, i);
            v1 ^= get(out, i + 4);
            for (int r = 0, sum = 0; r < 32; r++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            }
            put(out, i, v0);
            put(out, i + 4, v1);
        }
        return out;
    }

    public byte[] transform(byte[] data, int off, int len) {
        byte[] out = new byte[len];
        int p0 = 0, p1 = 0;
        for (int i = 0; i < len; i += 8) {
            // The ciphertext words are kept in c0/c1 because the next block's output is XORed with
            // them.
            int c0 = get(data, off + i), c1 = get(data, off + i + 4), v0 = c0, v1 = c1;
            for (int r = 0, sum = DELTA * 32; r < 32; r++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            }
            put(out, i, v0 ^ p0);
            put(out, i + 4, v1 ^ p1);
            p0 = c0;
            p1 = c1;
        }
        // The last decrypted byte holds the pad count, so len must be a positive multiple of 8.
        byte[] plain = new byte[len - out[len - 1]];
        System.arraycopy(out, 0, plain, 0, plain.length);
        return plain;
    }

    private static int get(byte[] b, int i) {
        return (b[i] << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void put(byte[] b, int i, int v) {
        for (int k = 0; k < 4; k++) {
            b[i + k] = (byte) (v >>> (24 - 8 * k));
        }
    }
}
