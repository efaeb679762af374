import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Settings (capacity 0: key/value) or a list of entries (capacity > 0: keyed by record id, most recent first),
 * kept in one RMS record store so that they survive a restart.
 */
public class SettingsStore {
    /** The keys, most recent first. */
    Vector entries = new Vector();
    /** Bytes the record store takes. */
    int storeSize;
    private final Hashtable values = new Hashtable();
    private final Hashtable ids = new Hashtable();
    private final String name;
    private final int capacity;
    private RecordStore store;

    public SettingsStore(String name, int capacity) {
        this.name = name;
        this.capacity = capacity;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                String key = in.readUTF();
                if (capacity > 0) {
                    key = Integer.toString(id);
                }
                values.put(key, in.readUTF());
                ids.put(key, new Integer(id));
                int i = 0;
                while (capacity > 0 && i < entries.size() && Integer.parseInt((String) entries.elementAt(i)) > id) {
                    i++;
                }
                entries.insertElementAt(key, i);
            }
            storeSize = store.getSize();
        } catch (Exception ex) {
            Util.logError("ss", this, ex);
        }
    }

    /** The value of the key, "" when there is none. */
    public String getString(String key) {
        String v = (String) values.get(key);
        return v == null ? "" : v;
    }

    public int getInt(String key) {
        return Util.parseInt(getString(key));
    }

    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    /**
     * Stores the value under the key and returns the key. With no key, adds a new entry; with no value, files the
     * entry again as the most recent; both return the entry's new key.
     */
    public String setString(String key, String value) {
        if (key != null && value == null) {
            value = getString(key);
            remove(key);
            key = null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key == null ? "" : key);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            Integer id = key == null ? null : (Integer) ids.get(key);
            if (id != null) {
                store.setRecord(id.intValue(), data, 0, data.length);
            } else {
                id = new Integer(store.addRecord(data, 0, data.length));
                if (key == null) {
                    key = id.toString();
                }
                ids.put(key, id);
                entries.insertElementAt(key, 0);
                if (capacity > 0 && entries.size() > capacity) {
                    remove((String) entries.lastElement());
                }
            }
            values.put(key, value);
            storeSize = store.getSize();
        } catch (Exception ex) {
            Util.logError("ss", this, ex);
        }
        return key;
    }

    /** Adds the value as the most recent entry, dropping an older equal one. */
    public void add(String value) {
        for (int i = 0; i < entries.size(); i++) {
            if (getString((String) entries.elementAt(i)).equals(value)) {
                remove((String) entries.elementAt(i));
                break;
            }
        }
        setString(null, value);
    }

    /** Fills the vectors with the keys and values, most recent first. */
    public void loadList(Vector keys, Vector list) {
        keys.removeAllElements();
        list.removeAllElements();
        for (int i = 0; i < entries.size(); i++) {
            keys.addElement(entries.elementAt(i));
            list.addElement(getString((String) entries.elementAt(i)));
        }
    }

    public void remove(String key) {
        Integer id = (Integer) ids.get(key);
        if (id != null) {
            try {
                store.deleteRecord(id.intValue());
                storeSize = store.getSize();
            } catch (Exception ex) {
                Util.logError("ss", this, ex);
            }
            ids.remove(key);
            values.remove(key);
            entries.removeElement(key);
        }
    }

    public void clear() {
        try {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
            storeSize = store.getSize();
        } catch (Exception ex) {
            Util.logError("ss", this, ex);
        }
        ids.clear();
        values.clear();
        entries.removeAllElements();
    }
}
