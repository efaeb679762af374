import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file manager. show(0) browses the PC's files through the session ("F L path" lists a
 * folder, "F G path offset length" reads a page of a file; the PC answers through receive),
 * show(1) the phone's files through JSR-75. main.document shows what comes back; while it is on
 * its way main's progress alert (alertType 6) waits.
 */
public class FileBrowser implements Runnable {
    /** Label key of the online-server address field in Setup. */
    static String hostFieldKey = main.onSerAddrKey;
    main owner;
    /** Set on exit and on Back: a request still under way is dropped. */
    boolean cancelled;
    /** The folder browsing starts in ("" is the top); it follows the folders opened. */
    String folder = "";
    private boolean local;
    private String want;
    private int from;

    public FileBrowser(main owner) {
        this.owner = owner;
    }

    /** On connect and disconnect the next browse starts at the top. */
    void refresh() {
        folder = "";
    }

    /** 0 browses the PC, 1 the phone. Back leads to the screen it was opened from. */
    void show(int mode) {
        local = mode == 1;
        main.document = new Document(this, local ? main.SCREEN_ADDRESS_LIST : main.currentDisplayable == main.desktop ? main.SCREEN_NONE : main.SCREEN_CONNECTIONS);
        fetch(folder, -1);
    }

    /** Asks for a folder's listing (offset -1) or a page of a file, behind the progress alert. */
    void fetch(String path, int offset) {
        owner.alertType = 6;
        owner.dialogTitle = main.fmLabel;
        owner.dialogText = main.strings.get(main.pleaseWaitKey);
        owner.showScreen(main.SCREEN_ALERT);
        want = path;
        from = offset;
        cancelled = false;
        if (local) {
            new Thread(this).start();
        } else if (main.connection != null) {
            main.connection.enqueue(offset < 0 ? "F L " + path : "F G " + path + " " + offset + " " + Document.PAGE);
        }
    }

    /** Reads the phone's files for the last fetch. */
    public void run() {
        String path = want;
        int offset = from;
        try {
            Enumeration names = FileSystemRegistry.listRoots();
            if (path.length() > 0) {
                FileConnection file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                try {
                    if (offset >= 0) {
                        InputStream in = file.openInputStream();
                        in.skip(offset);
                        byte[] data = new byte[Document.PAGE];
                        int length = 0, n;
                        while (length < data.length && (n = in.read(data, length, data.length - length)) > 0) {
                            length += n;
                        }
                        in.close();
                        deliver(path, offset, (int) file.fileSize(), new String(data, 0, length), length, null);
                        return;
                    }
                    names = file.list();
                } finally {
                    file.close();
                }
            }
            Vector entries = new Vector();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                entries.addElement(entry(name, path + name));
            }
            deliver(path, 0, 0, null, 0, entries);
        } catch (Exception e) {
            deliver(path, 0, 0, e.toString(), -1, null);
        }
    }

    /** A reply from the PC: "L path" and its entries, "G path offset total" and the bytes, or "X path" and why not. */
    void receive(byte[] reply) {
        try {
            int n = 0;
            while (reply[n] != '\n') {
                n++;
            }
            String head = new String(reply, 0, n, "UTF-8"), path = head.substring(2);
            int length = reply.length - ++n;
            if (head.charAt(0) == 'G') {
                int end = head.lastIndexOf(' '), start = head.lastIndexOf(' ', end - 1);
                deliver(head.substring(2, start), Util.parseInt(head.substring(start + 1, end)), Util.parseInt(head.substring(end + 1)), new String(reply, n, length), length, null);
                return;
            }
            String text = new String(reply, n, length, "UTF-8");
            if (head.charAt(0) == 'X') {
                deliver(path, 0, 0, text, -1, null);
                return;
            }
            Vector entries = new Vector();
            for (int i = 0, next; (next = text.indexOf('\n', i)) != -1; i = next + 1) {
                // "D name" is a folder, "F size name" a file.
                String name = text.substring(text.charAt(i) == 'D' ? i + 2 : text.indexOf(' ', i + 2) + 1, next);
                entries.addElement(text.charAt(i) == 'D' ? entry(name + "/", path + name + "/") : entry(name, path + name));
            }
            deliver(path, 0, 0, null, 0, entries);
        } catch (Exception e) {
            Util.logError("fr", this, e);
        }
    }

    private static MenuEntry entry(String label, String code) {
        MenuEntry entry = new MenuEntry();
        entry.label = label;
        entry.code = code;
        return entry;
    }

    /**
     * Hands what came for the waited-for path (for a page, also the offset) to main.document: a listing (entries), a page of a
     * file (text, length bytes from offset of total), or an error (length -1, text says why).
     */
    private void deliver(String path, int offset, int total, String text, int length, Vector entries) {
        synchronized (owner) {
            Document document = main.document;
            if (cancelled || document == null || !path.equals(want) || text != null && length >= 0 && offset != from || owner.screenState != main.SCREEN_ALERT || owner.alertType != 6) {
                return;
            }
            if (length < 0) {
                document.close(document.returnScreen);
                main.showAlert(main.strings.get(main.errorLabel), text, main.currentDisplayable);
            } else if (entries != null) {
                if (path.length() > 0) {
                    entries.insertElementAt(entry("../", path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1)), 0);
                }
                document.path = folder = path;
                document.entries = entries;
                document.request(3, "t");
            } else {
                document.pageStart = offset;
                document.pageLength = length;
                document.totalLength = total;
                document.content = text;
                document.show();
            }
        }
    }
}
