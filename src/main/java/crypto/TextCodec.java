package crypto;

/** Hex text form of cipher bytes, for storing them as record-store strings. */
public class TextCodec {
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }

    public static byte[] decode(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
