import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The session with the PC through the online server named by the Gate setting (host[:port], port 5555 if none),
 * over TCP or, with Setup Protocol 1, by HTTP polling (one POST per exchange to /s?id=session).
 * Frames both ways: code (1 byte), length (4 bytes, big-endian), data. The client sends code 0 with a UTF-8 text
 * message; the first is the login "L\n1\nuser\nhashed password\ncomputer number\ngate code". The server sends
 * 5 = screen message (to payload and the desktop), 9 = new gate code, 40 = file-manager reply, and any other code
 * as a text event with main's codes. Every message is sent as soon as it is queued; while the desktop is shown the
 * screen is polled with "U" as Setup's desktop refresh says.
 */
public class PollingConnection implements Runnable {
    public volatile boolean stopRequested, graphicsFlag, fastPolling;
    public volatile int flags;
    public boolean orientationSent, jpegCheckPending = true;
    public byte[] payload;
    boolean retry, http;
    Vector queue = new Vector();
    StreamConnection socket;
    InputStream in;
    OutputStream out;
    int refreshInterval;
    long nextPoll;
    Thread reader;
    String gate;

    public PollingConnection(boolean retry) {
        this.retry = retry;
        gate = main.settings.getString(main.gateKey);
        applyRefreshInterval();
        new Thread(this).start();
    }

    public void enqueue(String message) {
        enqueue(message, false, null);
    }

    /** Queue a message; every message goes out at once, so urgent and extra change nothing. */
    public void enqueue(String message, boolean urgent, Object extra) {
        synchronized (queue) {
            queue.addElement(message);
            queue.notify();
        }
    }

    /** Re-read Setup's desktop refresh: 0 manual, 1 every second, 2 every 2 s, 3 the interval in ms (0 = manual). */
    public void applyRefreshInterval() {
        int mode = main.settings.getInt(main.drfKey);
        refreshInterval = mode == 1 ? 1000 : mode == 2 ? 2000 : mode == 3 ? main.settings.getInt(main.intervalRefreshKey) : 0;
        nextPoll = 0;
    }

    public void close() {
        stopRequested = true;
        try {
            if (socket != null) {
                socket.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    boolean live() {
        return !stopRequested && main.connection == this;
    }

    boolean post(int code, String text) {
        if (!live()) {
            return false;
        }
        main.postEvent(code, text);
        return code != 2;
    }

    static void frame(DataOutputStream d, int code, byte[] data) throws IOException {
        d.writeByte(code);
        d.writeInt(data.length);
        d.write(data);
    }

    /** Read the frames in the stream (TCP: until the session ends) and act on them; false once the session has ended. */
    boolean receive(DataInputStream d) throws IOException {
        while (http ? d.available() > 0 : live()) {
            int code = d.readUnsignedByte();
            byte[] data = new byte[d.readInt()];
            d.readFully(data);
            if (!live()) {
                return false;
            }
            main.trafficIn += data.length + 5;
            if (code == 5) {
                payload = data;
            }
            if (code == 9) {
                if (!retry && live()) {
                    main.getInstance().saveGateCode(Util.fromBytes(data));
                }
            } else if (code == 40) {
                if (main.fileBrowser != null && live()) {
                    main.fileBrowser.receive(data);
                }
            } else if (!post(code, code == 5 ? "" : Util.fromBytes(data))) {
                return false;
            }
        }
        return live();
    }

    /** Send the frames (TCP: at once; HTTP: as one POST whose answer holds the server's frames); only a live session counts them. */
    boolean send(byte[] up, String url) throws IOException {
        if (live()) {
            main.trafficOut += up.length;
        }
        if (!http) {
            if (up.length > 0) {
                out.write(up);
                out.flush();
            }
            return live();
        }
        HttpConnection h = (HttpConnection) Connector.open(url);
        try {
            h.setRequestMethod(HttpConnection.POST);
            h.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream o = h.openOutputStream();
            o.write(up);
            o.close();
            if (h.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(new StringBuffer().append("HTTP ").append(h.getResponseCode()).toString());
            }
            InputStream i = h.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = i.read(b)) > 0) {
                body.write(b, 0, n);
            }
            i.close();
            return receive(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
        } finally {
            h.close();
        }
    }

    public void run() {
        try {
            if (Thread.currentThread() == reader) {
                receive(new DataInputStream(in));
                return;
            }
            for (int i = 0; i < 100 && (main.connection != this || main.desktop == null); i++) {
                Thread.sleep(50);
            }
            if (gate.indexOf(':') == -1) {
                gate = new StringBuffer().append(gate).append(":5555").toString();
            }
            http = main.settings.getInt(main.protocolKey) == 1;
            if (!retry && !post(0, new StringBuffer().append(main.strings.get(main.connectToKey)).append(' ').append(gate).toString())) {
                return;
            }
            main app = main.getInstance();
            String url = new StringBuffer().append("http://").append(gate).append("/s?id=").append(System.currentTimeMillis()).toString();
            if (!http) {
                socket = (StreamConnection) Connector.open(new StringBuffer().append("socket://").append(gate).toString());
                in = socket.openInputStream();
                out = socket.openOutputStream();
                // TCP frames are read as they come by a second thread, so a closed session is seen at once.
                reader = new Thread(this);
                reader.start();
            }
            queue.insertElementAt(new StringBuffer().append("L\n1\n").append(app.userName).append('\n').append(app.hashedPassword).append('\n').append(app.hostName).append('\n').append(app.gateCode).toString(), 0);
            long idle = 0;
            while (live()) {
                ByteArrayOutputStream up = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(up);
                long now = System.currentTimeMillis();
                synchronized (queue) {
                    while (queue.size() > 0) {
                        frame(d, 0, Util.toBytes((String) queue.elementAt(0)));
                        queue.removeElementAt(0);
                    }
                }
                if (flags == 1 || (fastPolling && graphicsFlag && refreshInterval > 0 && now >= nextPoll)) {
                    flags = 0;
                    nextPoll = now + refreshInterval;
                    frame(d, 0, "U".getBytes());
                }
                if ((up.size() > 0 || !http || now >= idle) && !send(up.toByteArray(), url)) {
                    break;
                }
                if (up.size() > 0 || now >= idle) {
                    idle = now + 1000;
                }
                synchronized (queue) {
                    if (queue.size() == 0 && live()) {
                        queue.wait(http ? 100 : 20);
                    }
                }
            }
            if (!live()) {
                ByteArrayOutputStream up = new ByteArrayOutputStream();
                frame(new DataOutputStream(up), 0, "Q".getBytes());
                send(up.toByteArray(), url);
            }
        } catch (Throwable e) {
            post(2, new StringBuffer().append(gate).append(": ").append(e.toString()).toString());
        } finally {
            close();
        }
    }
}
