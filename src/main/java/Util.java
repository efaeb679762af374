import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The app's helpers: text and number conversion, record fields, commands, resources and the error log. */
public class Util {
    /** Separates the fields of a record or the items of a queue; no text field can produce it. */
    static final char SEP = '\u0001';

    /** Creates a Command whose label is the localized text of the key, adds it to d (if any) and returns it. */
    static Command addCommand(Displayable d, String key, int type, int priority) {
        Command c = new Command(main.strings == null ? key : main.strings.get(key), type, priority);
        if (d != null) {
            d.addCommand(c);
        }
        return c;
    }

    static void setListener(Displayable d, CommandListener l) {
        d.setCommandListener(l);
    }

    /** Takes a command before its screen does (hot keys on every screen); none is registered, so none is taken. */
    static boolean handleHotKey(CommandListener l, Command c, Displayable d) {
        return false;
    }

    static String intToString(int n) {
        return Integer.toString(n);
    }

    /** Decimal value of the text (kept to its low 32 bits, as an installation id needs), 0 when it is empty or not a number. */
    static int parseInt(String s) {
        try {
            return (int) Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A 16-bit value as 4 hex digits, low byte first, as the button messages carry it. */
    static String toHex(int n) {
        String s = Integer.toHexString(0x10000 | (n & 0xff) << 8 | (n >> 8) & 0xff);
        return s.substring(1);
    }

    /** 4 bytes, big-endian. */
    static byte[] longToBytes(long n) {
        return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** 4 bytes, little-endian. */
    static byte[] tagBytes(long n) {
        return new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    static String fromBytes(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    /** The bytes of a password as they are hashed. */
    static byte[] encodeKey(String s) {
        return toBytes(s);
    }

    /** Percent-encodes what may not stand in a URL, keeping its delimiters. */
    static String encodeUrl(String s) {
        StringBuffer b = new StringBuffer();
        byte[] bytes = toBytes(s);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                b.append((char) c);
            } else {
                b.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            }
        }
        return b.toString();
    }

    /** Adds an item at the end of a record or queue. */
    static String appendLine(String item, String list) {
        return list + item + SEP;
    }

    /** The i-th item of a record, "" when it has fewer. */
    static String field(int i, String list) {
        int start = 0;
        for (; i > 0; i--) {
            start = list.indexOf(SEP, start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = list.indexOf(SEP, start);
        return end < 0 ? list.substring(start) : list.substring(start, end);
    }

    static String prefixOf(String list) {
        return field(0, list);
    }

    static String withoutPrefix(String list) {
        int end = list.indexOf(SEP);
        return end < 0 ? "" : list.substring(end + 1);
    }

    /** "user@host" of an address record; with proxyPart, the part on the online server. */
    static String formatName(String record, boolean proxyPart) {
        if (proxyPart) {
            return field(4, record) + "@" + field(5, record);
        }
        String user = field(0, record);
        int cut = user.indexOf(main.fieldSeparator);
        return (cut < 0 ? user : user.substring(0, cut)) + "@" + field(1, record);
    }

    static String formatBytes(int n) {
        return n < 10240 ? n + " B" : n / 1024 + " KB";
    }

    /** The time a log entry was made, as hh:mm:ss. */
    static String formatTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int[] parts = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            b.append(i > 0 ? ":" : "").append(parts[i] < 10 ? "0" : "").append(parts[i]);
        }
        return b.toString();
    }

    /** The text without any of the listed characters. */
    static String filterChars(String s, String chars) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) < 0) {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String replaceAll(String s, String from, String to) {
        if (from.length() == 0) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        int start = 0;
        for (int i; (i = s.indexOf(from, start)) >= 0; start = i + from.length()) {
            b.append(s.substring(start, i)).append(to);
        }
        return b.append(s.substring(start)).toString();
    }

    /** The text after the (n+1)-th open character up to the next close character, null if there is none. */
    static String segment(String s, int n, char open, char close) {
        int start = -1;
        for (int i = 0; i <= n; i++) {
            start = s.indexOf(open, start + 1);
            if (start < 0) {
                return null;
            }
        }
        int end = s.indexOf(close, start + 1);
        return end < 0 ? null : s.substring(start + 1, end);
    }

    /** The string key of a registration result. */
    static String errorText(int code) {
        return "E" + code;
    }

    /** The tag names of the registration server's reply. */
    static String keyName(int n) {
        return new String[] {"LicCode", "ExpDate", "Status", "Info", "Message", "BadResponse"}[n];
    }

    /** The display name of a phone key code. */
    static String keyCodeName(int keyCode) {
        return keyCode > 31 && keyCode < 127 ? String.valueOf((char) keyCode) : Integer.toString(keyCode);
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Icon n, turned for the desktop orientation (1 clockwise, 2 counter-clockwise); null if missing. */
    static Image loadImage(int n, int orientation) {
        Image image = loadImage("/r/" + n + ".png");
        if (image == null || orientation == 0) {
            return image;
        }
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270);
    }

    static Image iconImage(int n) {
        return loadImage(n, 0);
    }

    private static InputStream open(String name) {
        InputStream in = Util.class.getResourceAsStream(main.resourcePath + name + main.language);
        return in != null ? in : Util.class.getResourceAsStream(main.resourcePath + name);
    }

    /** Up to length bytes of a bundled resource, null if it is missing. */
    static byte[] loadKeyBytes(String name, int length) {
        try {
            InputStream in = open(name);
            byte[] b = new byte[length];
            int n = 0;
            for (int r; n < length && (r = in.read(b, n, length - n)) > 0; n += r) {
            }
            in.close();
            if (n < length) {
                byte[] shorter = new byte[n];
                System.arraycopy(b, 0, shorter, 0, n);
                return shorter;
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** A bundled text resource (UTF-8), in the chosen language where there is one; "" if missing. */
    static String lookup(String name) {
        byte[] b = loadKeyBytes(name, 65536);
        return b == null ? "" : fromBytes(b);
    }

    /** Keeps an error for the diagnostics that main.buildDiagnostics sends (setting "E"). */
    static void logError(String tag, Object where, Exception e) {
        try {
            String log = main.settings.getString("E") + tag + ":" + (e != null ? e.toString() : String.valueOf(where)) + ";";
            main.settings.setString("E", log.length() > 500 ? log.substring(log.length() - 500) : log);
        } catch (Exception ignored) {
        }
    }

    /** 1 when the JSR-75 file API is present, 2 for the Siemens one, -1 for none. */
    static int detectFileApi() {
        String[] apis = {"javax.microedition.io.file.FileConnection", "com.siemens.mp.io.File"};
        for (int i = 0; i < apis.length; i++) {
            try {
                Class.forName(apis[i]);
                return i + 1;
            } catch (Throwable t) {
            }
        }
        return -1;
    }
}
