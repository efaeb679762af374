import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of Key=Value lines from the resource main.resourcePath + name + main.language. The hidden table of the
 * code (crypt) is not shipped, so it stays empty.
 */
public class StringTable {
    /** The keys, in the order of the file. */
    Vector entries = new Vector();
    private final Hashtable table = new Hashtable();

    public StringTable(String name, boolean crypt) {
        if (crypt) {
            return;
        }
        String text = Util.lookup(name);
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                set(line.substring(0, eq), Util.replaceAll(line.substring(eq + 1).trim(), "\\n", "\n"));
            }
        }
    }

    /** The text of the key, or the key itself when the table has none. */
    public String get(String key) {
        String v = lookup(key);
        return v == null ? key : v;
    }

    /** The text of the key, null when the table has none. */
    public String lookup(String key) {
        return key == null ? null : (String) table.get(key);
    }

    public void set(String key, String value) {
        if (table.put(key, value) == null) {
            entries.addElement(key);
        }
    }
}
