/*
 * Stand-in for the PC and its online server, for trying the app on this machine. It is not the real service.
 * Start: java stubs/pcserver/PcServer.java <port> <user> <password> <computer-number> <folder>
 * then set Setup -> Connection type -> Online server to <this host>:<port> in the app (TCP/IP or HTTP).
 *
 * One port serves both of the app's transports: a connection starting with an HTTP request line is HTTP polling
 * (POST /s?id=<session>, body = the client's frames, answer = the server's frames), anything else is TCP.
 * Frames both ways: code (1 byte), length (4 bytes, big-endian), data. The client sends code 0 with a UTF-8 text
 * message; the first is the login "L\n1\nuser\nMD5 hex of the password\ncomputer number\ngate code".
 * The server answers with text events (main's codes: 0 info, 1 logged in, 2 failed/closed, 3 message or
 * //@List: list, 4 popup, 6 editable text, 8 notice, 20 progress, 30 clipboard), 5 screen messages, 9 a new
 * gate code and 40 file-manager replies ("L path\n" then "D name\n"/"F size name\n" lines, "G path offset total\n"
 * then the bytes, or "X path\n" then why).
 *
 * It keeps a virtual desktop that it draws itself (a text window with the keys and text it receives, the
 * clipboard, the commands it was asked to run, the pointer and the clicks where they land, the files of the
 * folder) and computes every answer from what it receives. Commands are shown and answered, never executed.
 */

import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.List;
import javax.imageio.*;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Shares one static desktop state (text, clipboard, pointer, marks, run log) among all
 * connections, and every message is handled while holding the PcServer class lock, so TCP threads
 * and HTTP requests never interleave. main starts one thread per accepted socket; serve reads the
 * first four bytes to choose between a looping TCP Session and http, which handles one POST per
 * connection and collects the replies in that Session's box. Only the newest logged-in Session
 * stays current; an older one is told so and ended. A client needs S before U or scrolling: update
 * and scroll send nothing until view has stored a first image in last to compare against.
 */
public class PcServer {
    static final int W = 640, H = 480;
    static String user, passHash, computer, gateCode;
    static File root;
    static StringBuilder text = new StringBuilder("Text window of the stand-in PC\n");
    static String clipboard = "", keys = "";
    static List<String> runs = new ArrayList<>();
    static List<int[]> marks = new ArrayList<>(); // x, y, kind (0 left, 1 right, 3 line to x2,y2)
    static int px = W / 2, py = H / 2;
    static boolean leftDown;
    static Session current;
    static Map<String, Session> httpSessions = new HashMap<>();

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 5) {
            System.out.println("usage: java stubs/pcserver/PcServer.java <port> <user> <password> <computer-number> <folder>");
            return;
        }
        user = a[1];
        passHash = md5(a[2]);
        computer = a[3].replaceAll("[^0-9]", "");
        root = new File(a[4]).getCanonicalFile();
        gateCode = md5(computer + "/" + user).substring(0, 8).toUpperCase();
        ServerSocket ss = new ServerSocket(Integer.parseInt(a[0]));
        System.out.println("PC stand-in: computer " + a[3] + ", user " + user + ", folder " + root + ", port " + a[0]);
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 255));
            }
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] frame(int code, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        try {
            d.writeByte(code);
            d.writeInt(data.length);
            d.write(data);
        } catch (IOException e) {
        }
        return o.toByteArray();
    }

    static void serve(Socket s) {
        try (Socket sock = s) {
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
            in.mark(8);
            String start = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
            in.reset();
            if (start.equals("POST")) {
                http(in, sock.getOutputStream());
                return;
            }
            Session ses = new Session(sock.getOutputStream());
            DataInputStream d = new DataInputStream(in);
            while (!ses.ended) {
                d.readUnsignedByte();
                byte[] data = new byte[d.readInt()];
                d.readFully(data);
                synchronized (PcServer.class) {
                    ses.handle(new String(data, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
        }
    }

    /** One HTTP exchange: the body's frames go to the session named by ?id=, the answer holds what it sent back. */
    static void http(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in), h;
        int length = 0;
        while ((h = readLine(in)).length() > 0) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(in.readNBytes(length)));
        String id = line.replaceAll("^\\S+ \\S*[?&]id=([^ &]*).*$", "$1");
        byte[] answer;
        synchronized (PcServer.class) {
            Session ses = httpSessions.get(id);
            while (d.available() > 0) {
                d.readUnsignedByte();
                byte[] data = new byte[d.readInt()];
                d.readFully(data);
                String msg = new String(data, StandardCharsets.UTF_8);
                if (ses == null && msg.startsWith("L\n")) {
                    httpSessions.put(id, ses = new Session(null));
                }
                if (ses == null) {
                    ses = new Session(null);
                    ses.end(2, "Session expired");
                }
                ses.handle(msg);
            }
            if (ses == null) {
                ses = new Session(null);
            }
            answer = ses.box.toByteArray();
            ses.box.reset();
            if (ses.ended) {
                httpSessions.remove(id);
            }
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static void note(String s) {
        runs.add(s.length() > 60 ? s.substring(0, 60) : s);
        if (runs.size() > 8) {
            runs.remove(0);
        }
    }

    static void mark(int x, int y, int kind, int x2, int y2) {
        marks.add(new int[]{x, y, kind, x2, y2});
        if (marks.size() > 300) {
            marks.remove(0);
        }
    }

    /** The whole virtual desktop as it is now. */
    static BufferedImage desktop() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2a6f8f));
        g.fillRect(0, 0, W, H);
        g.setColor(new Color(0x1b3a4b));
        g.fillRect(0, 0, W, 22);
        g.setColor(Color.white);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        g.drawString("Stand-in PC " + computer + "  user " + user + "  pointer " + px + "," + py, 8, 16);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        window(g, 12, 32, 400, 250, "Text (keys typed and text sent)");
        String[] lines = (text + "_").split("\n", -1);
        int y = 70;
        for (int i = Math.max(0, lines.length - 15); i < lines.length; i++) {
            String l = lines[i];
            while (l.length() > 54) {
                g.drawString(l.substring(0, 54), 18, y);
                l = l.substring(54);
                y += 14;
            }
            g.drawString(l, 18, y);
            y += 14;
        }
        window(g, 422, 32, 206, 250, "Clipboard, keys, run");
        y = 70;
        for (String l : (clipboard.replace('\n', ' ') + "\n" + keys + "\n" + String.join("\n", runs)).split("\n")) {
            g.drawString(l.length() > 26 ? l.substring(0, 26) : l, 428, y);
            y += 16;
        }
        window(g, 12, 292, 616, 176, "Folder " + root.getName());
        String[] names = root.list();
        Arrays.sort(names == null ? names = new String[0] : names);
        for (int i = 0; i < names.length && i < 27; i++) {
            g.drawString(names[i].length() > 24 ? names[i].substring(0, 24) : names[i], 18 + i / 9 * 204, 330 + i % 9 * 14);
        }
        for (int[] m : marks) {
            g.setColor(m[2] == 1 ? Color.blue : m[2] == 3 ? Color.green : Color.red);
            if (m[2] == 3) {
                g.setStroke(new BasicStroke(3));
                g.drawLine(m[0], m[1], m[3], m[4]);
            } else {
                g.fillOval(m[0] - 5, m[1] - 5, 11, 11);
            }
        }
        Polygon p = new Polygon(new int[]{px, px, px + 4, px + 7, px + 9, px + 6, px + 11}, new int[]{py, py + 16, py + 12, py + 19, py + 18, py + 11, py + 11}, 7);
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.white);
        g.fillPolygon(p);
        g.setColor(Color.black);
        g.drawPolygon(p);
        g.dispose();
        return img;
    }

    static void window(Graphics2D g, int x, int y, int w, int h, String title) {
        g.setColor(new Color(0x3c5a99));
        g.fillRect(x, y, w, 20);
        g.setColor(Color.white);
        g.drawString(title, x + 6, y + 14);
        g.fillRect(x, y + 20, w, h - 20);
        g.setColor(Color.black);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Files of the folder under a path relative to it; null when the path leaves it. */
    static File file(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        return f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    static class Session {
        OutputStream tcp;
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        boolean loggedIn, ended, partial;
        int bits = 8, rotation, jpeg = -1, offX, offY, viewW, viewH, fullW, fullH, scale = 1;
        BufferedImage last;

        Session(OutputStream tcp) {
            this.tcp = tcp;
        }

        void push(int code, byte[] data) {
            byte[] f = frame(code, data);
            try {
                if (tcp != null) {
                    tcp.write(f);
                    tcp.flush();
                } else {
                    box.write(f);
                }
            } catch (IOException e) {
                ended = true;
            }
        }

        void push(int code, String s) {
            push(code, s.getBytes(StandardCharsets.UTF_8));
        }

        void end(int code, String s) {
            push(code, s);
            ended = true;
            if (current == this) {
                current = null;
            }
        }

        void handle(String m) {
            if (!m.equals("U")) {
                System.out.println("< " + (m.length() > 70 ? m.substring(0, 70) : m).replace('\n', '|'));
            }
            if (ended) {
                return;
            }
            String[] f = m.split("\n", -1);
            if (!loggedIn) {
                if (!m.startsWith("L\n") || f.length < 6) {
                    end(2, "Please log in first");
                } else if (!f[4].replaceAll("[^0-9]", "").equals(computer)) {
                    end(2, "Computer " + f[4] + " is not online");
                } else if (!f[2].equals(user) || !f[3].equalsIgnoreCase(passHash)) {
                    end(2, "Wrong user name or password");
                } else {
                    if (!f[5].equals(gateCode)) {
                        push(9, gateCode);
                    }
                    if (current != null) {
                        current.push(8, "Another session has logged in to computer " + computer);
                        current.end(2, "Session closed by the PC");
                    }
                    current = this;
                    loggedIn = true;
                    note("logged in: " + user);
                    push(1, "Connected to computer " + f[4] + " as " + user + " (desktop " + W + "x" + H + ")");
                }
                return;
            }
            String arg = m.length() > 2 ? m.substring(2) : "";
            try {
                if (m.equals("Q")) {
                    end(0, "Bye");
                } else if (m.equals("U")) {
                    update();
                } else if (m.startsWith("S ")) {
                    String[] n = arg.trim().split(" +");
                    int[] v = new int[7];
                    for (int i = 0; i < 7 && i < n.length; i++) {
                        v[i] = Integer.parseInt(n[i]);
                    }
                    view(v);
                } else if (m.startsWith("D O ")) {
                    rotation = Integer.parseInt(m.substring(4).trim());
                } else if (m.startsWith("K ")) {
                    keys(arg);
                } else if (m.startsWith("M ")) {
                    mouse(arg);
                } else if (m.equals("C G")) {
                    push(30, clipboard);
                } else if (m.startsWith("C S ")) {
                    clipboard = m.substring(4);
                    push(0, "PC clipboard set: " + clipboard.length() + " characters");
                } else if (m.startsWith("C C JPG ")) {
                    jpeg = Math.min(100, Integer.parseInt(m.substring(8).trim()));
                } else if (m.startsWith("E ")) {
                    run(arg.trim());
                } else if (m.startsWith("P ")) {
                    text.setLength(0);
                    text.append(arg);
                    push(3, "Text window updated: " + arg.length() + " characters");
                } else if (m.startsWith("F ")) {
                    files(arg);
                } else {
                    push(3, "Unknown command: " + (m.length() > 40 ? m.substring(0, 40) : m));
                }
            } catch (RuntimeException e) {
                push(3, "Cannot read " + (m.length() > 40 ? m.substring(0, 40) : m) + ": " + e);
            }
        }

        /** S x y w h W H bits: scroll when W=H=0, the whole screen when w=h=0, else the rectangle x,y,w,h. */
        void view(int[] v) {
            if (v[4] == 0 && v[5] == 0) {
                if (last != null) {
                    offX = Math.max(0, Math.min(W - viewW, offX + v[0]));
                    offY = Math.max(0, Math.min(H - viewH, offY + v[1]));
                    BufferedImage img = render();
                    push(5, tile(2, img, 0, 0, fullW, fullH));
                    last = img;
                }
                return;
            }
            bits = v[6] == 1 || v[6] == 4 || v[6] == 8 ? v[6] : 24;
            if (v[2] == 0 && v[3] == 0) {
                offX = offY = 0;
                viewW = W;
                viewH = H;
                scale = 1;
                if (v[4] <= 2 && v[5] <= 2) {
                    fullW = v[4];
                    fullH = v[5];
                } else if ((long) v[4] * H <= (long) v[5] * W) {
                    fullW = Math.min(W, v[4]);
                    fullH = Math.min(H, (H * fullW + W - 1) / W);
                } else {
                    fullH = Math.min(H, v[5]);
                    fullW = Math.min(W, (W * fullH + H - 1) / H);
                }
            } else {
                scale = Math.max(1, v[2] / Math.max(1, v[4]));
                viewW = Math.min(W, v[2]);
                viewH = Math.min(H, v[3]);
                offX = Math.max(0, Math.min(W - viewW, v[0]));
                offY = Math.max(0, Math.min(H - viewH, v[1]));
                fullW = Math.max(1, viewW / scale);
                fullH = Math.max(1, viewH / scale);
            }
            partial = viewW != W && viewH != H;
            BufferedImage img = render();
            byte[] t = tile(1, img, 0, 0, fullW, fullH);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(1);
            for (int s : new int[]{offX, offY, viewW, viewH, W, H, fullW, fullH}) {
                o.write(s);
                o.write(s >> 8);
            }
            o.write(bits);
            o.write(t, 1, t.length - 1);
            push(5, o.toByteArray());
            last = img;
        }

        /** U: one tile (type 2) holding what changed in the view since the last screen message. */
        void update() {
            if (last == null) {
                return;
            }
            BufferedImage img = render();
            int x0 = fullW, y0 = fullH, x1 = -1, y1 = -1;
            for (int y = 0; y < fullH; y++) {
                for (int x = 0; x < fullW; x++) {
                    if (img.getRGB(x, y) != last.getRGB(x, y)) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                        y0 = Math.min(y0, y);
                        y1 = Math.max(y1, y);
                    }
                }
            }
            if (x1 >= 0) {
                push(5, tile(2, img, x0, y0, x1 - x0 + 1, y1 - y0 + 1));
                last = img;
            }
        }

        /** The view scaled to fullW x fullH, in remote orientation. */
        BufferedImage render() {
            BufferedImage img = new BufferedImage(fullW, fullH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(desktop(), 0, 0, fullW, fullH, offX, offY, offX + viewW, offY + viewH, null);
            g.dispose();
            return img;
        }

        /**
         * A tile message without its header: type, x, y, w, h (little-endian shorts), then a complete PNG (JPEG after
         * C C JPG at 24 bits) at the asked depth, turned as D O says (1 counter-clockwise, 2 clockwise).
         * x, y are remote pixels when part of the screen is shown, else pixels of the scaled view.
         */
        byte[] tile(int type, BufferedImage view, int x, int y, int w, int h) {
            BufferedImage src = view.getSubimage(x, y, w, h);
            if (rotation != 0) {
                BufferedImage r = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        r.setRGB(rotation == 2 ? h - 1 - j : j, rotation == 2 ? i : w - 1 - i, src.getRGB(i, j));
                    }
                }
                src = r;
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(type);
            int tx = partial ? offX + x * scale : x, ty = partial ? offY + y * scale : y;
            for (int s : new int[]{tx, ty, src.getWidth(), src.getHeight()}) {
                o.write(s);
                o.write(s >> 8);
            }
            try {
                if (bits == 24 && jpeg > 0) {
                    ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
                    ImageWriteParam p = wr.getDefaultWriteParam();
                    p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    p.setCompressionQuality(jpeg / 100f);
                    MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(o);
                    wr.setOutput(ios);
                    wr.write(null, new IIOImage(src, null, null), p);
                    ios.close();
                } else {
                    BufferedImage out = src;
                    if (bits < 24) {
                        int n = 1 << bits;
                        byte[] r = new byte[n], gr = new byte[n], b = new byte[n];
                        for (int i = 0; i < n; i++) {
                            int rgb = bits == 1 ? (i == 0 ? 0 : 0xffffff) : bits == 4 ? VGA[i]
                                    : i < 216 ? (i / 36 * 51) << 16 | (i / 6 % 6 * 51) << 8 | i % 6 * 51 : (i - 216) * 0x060606 + 0x080808;
                            r[i] = (byte) (rgb >> 16);
                            gr[i] = (byte) (rgb >> 8);
                            b[i] = (byte) rgb;
                        }
                        IndexColorModel cm = new IndexColorModel(bits, n, r, gr, b);
                        out = bits == 8 ? new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, cm)
                                : new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_BINARY, cm);
                        Graphics2D g = out.createGraphics();
                        g.drawImage(src, 0, 0, null);
                        g.dispose();
                    }
                    ImageIO.write(out, "png", o);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return o.toByteArray();
        }

        /** K text: plain characters are typed, #Token names a key, ## is '#'; Ctrl+C/Ctrl+V copy and paste the text. */
        void keys(String s) {
            String mods = "";
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                String key = null;
                if (ch == '#' && i + 1 < s.length() && s.charAt(i + 1) != '#') {
                    for (String t : TOKENS) {
                        if (s.regionMatches(true, i + 1, t, 0, t.length())) {
                            key = s.substring(i + 1, i + 1 + t.length());
                            break;
                        }
                    }
                    if (key == null && s.regionMatches(true, i + 1, "v", 0, 1) && i + 5 <= s.length()) {
                        key = s.substring(i + 1, i + 5);
                    }
                    if (key != null) {
                        i += key.length();
                        if (key.matches("(?i)Ctrl|Alt|Shift|Win")) {
                            mods += key + "+";
                            continue;
                        }
                    }
                } else if (ch == '#') {
                    i++;
                }
                String k = key == null ? String.valueOf(ch) : key;
                if (mods.length() > 0) {
                    keys += "[" + mods + k + "]";
                    if (mods.equalsIgnoreCase("Ctrl+") && k.equalsIgnoreCase("c")) {
                        clipboard = text.toString();
                    }
                    if (mods.equalsIgnoreCase("Ctrl+") && k.equalsIgnoreCase("v")) {
                        text.append(clipboard);
                    }
                    mods = "";
                } else if (key == null || key.equalsIgnoreCase("Enter") || key.equalsIgnoreCase("Sp") || key.equalsIgnoreCase("Tab")) {
                    char t = key == null ? ch : key.equalsIgnoreCase("Enter") ? '\n' : key.equalsIgnoreCase("Tab") ? '\t' : ' ';
                    if (t == 8) {
                        text.setLength(Math.max(0, text.length() - 1));
                    } else {
                        text.append(t);
                    }
                    keys += t < ' ' ? "[" + (int) t + "]" : String.valueOf(t);
                } else {
                    if (key.equalsIgnoreCase("vk08") || key.equalsIgnoreCase("Del")) {
                        text.setLength(Math.max(0, text.length() - 1));
                    }
                    keys += "[" + key + "]";
                }
            }
            keys = keys.length() > 26 ? keys.substring(keys.length() - 26) : keys;
        }

        /** M C|R x y: click or right click; M B hex: words (little-endian) 0, x, y, button events. */
        void mouse(String s) {
            String[] a = s.split(" ");
            if (a[0].equals("B")) {
                byte[] b = new byte[a[1].length() / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(a[1].substring(2 * i, 2 * i + 2), 16);
                }
                int[] w = new int[b.length / 2];
                for (int i = 0; i < w.length; i++) {
                    w[i] = (b[2 * i] & 255) | (b[2 * i + 1] & 255) << 8;
                }
                if (leftDown && (w[1] != px || w[2] != py)) {
                    mark(px, py, 3, w[1], w[2]);
                }
                px = w[1];
                py = w[2];
                for (int i = 3; i < w.length; i++) {
                    if (w[i] == 1 || w[i] == 3) {
                        mark(px, py, w[i] == 1 ? 0 : 1, 0, 0);
                    }
                    leftDown = w[i] == 1 || (leftDown && w[i] != 2);
                }
            } else {
                px = Integer.parseInt(a[1]);
                py = Integer.parseInt(a[2]);
                mark(px, py, a[0].equals("R") ? 1 : 0, 0, 0);
            }
        }

        /** E command: shown on the desktop and answered from what the stand-in holds; nothing is executed. */
        void run(String cmd) {
            note("run: " + cmd);
            String[] a = cmd.split(" ", 2);
            String verb = a[0].toLowerCase(), arg = a.length > 1 ? a[1].trim() : "";
            if (verb.equals("dir") || verb.equals("ls")) {
                push(3, list(arg));
            } else if (verb.equals("type") || verb.equals("cat")) {
                try {
                    File f = file(arg);
                    byte[] b = f == null ? null : java.nio.file.Files.readAllBytes(f.toPath());
                    push(3, b == null ? "Not in the folder: " + arg : new String(b, 0, Math.min(b.length, 4000), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    push(3, cmd + ": " + e.getMessage());
                }
            } else if (verb.equals("edit") || verb.equals("notepad")) {
                push(6, text.toString());
            } else if (verb.equals("echo")) {
                push(3, arg);
            } else if (verb.equals("msg")) {
                push(4, arg);
            } else if (verb.equals("shutdown") || verb.equals("logoff") || verb.equals("reboot")) {
                push(8, cmd + ": refused, this PC stays on");
            } else {
                push(3, cmd + "\nStarted (this stand-in shows commands; it does not run them)");
            }
        }

        /** The folder (or a folder under it) as a //@List: message, one row per entry. */
        String list(String path) {
            StringBuilder b = new StringBuilder("//@List:Files ").append(path.length() == 0 ? root.getName() : path).append(":1\n");
            try {
                File dir = file(path);
                File[] fs = dir == null ? null : dir.listFiles();
                if (fs == null) {
                    return "Not a folder: " + path;
                }
                Arrays.sort(fs);
                for (File f : fs) {
                    b.append("Name:").append(f.getName()).append(f.isDirectory() ? "/" : "").append("\tSize:").append(f.length())
                            .append(" bytes\tModified:").append(new Date(f.lastModified())).append("\t\n");
                }
            } catch (IOException e) {
                return e.toString();
            }
            return b.toString();
        }

        /** F L path (list a folder) or F G path offset length (read a page of a file), answered with code 40. */
        void files(String s) {
            String op = s.substring(0, 1), path = s.length() > 2 ? s.substring(2) : "";
            long[] num = new long[2];
            int count = op.equals("G") ? 2 : 0;
            for (int i = count - 1; i >= 0; i--) {
                int sp = path.lastIndexOf(' ');
                num[i] = Long.parseLong(path.substring(sp + 1));
                path = sp < 0 ? "" : path.substring(0, sp);
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try {
                File f = file(path);
                if (f == null) {
                    throw new IOException("outside the folder");
                }
                if (op.equals("L")) {
                    File[] fs = f.listFiles();
                    if (fs == null) {
                        throw new IOException("not a folder");
                    }
                    Arrays.sort(fs, Comparator.comparing((File x) -> !x.isDirectory()).thenComparing(File::getName));
                    o.write(("L " + path + "\n").getBytes(StandardCharsets.UTF_8));
                    for (File x : fs) {
                        o.write(((x.isDirectory() ? "D " : "F " + x.length() + " ") + x.getName() + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } else if (op.equals("G")) {
                    try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                        byte[] b = new byte[(int) Math.max(0, Math.min(Math.min(num[1], 65536), r.length() - num[0]))];
                        r.seek(num[0]);
                        r.readFully(b);
                        push(20, f.getName() + ": " + (num[0] + b.length) + " / " + r.length() + " bytes");
                        o.write(("G " + path + " " + num[0] + " " + r.length() + "\n").getBytes(StandardCharsets.UTF_8));
                        o.write(b);
                    }
                } else {
                    throw new IOException("unknown request " + op);
                }
            } catch (IOException | RuntimeException e) {
                o.reset();
                o.writeBytes(("X " + path + "\n" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
            push(40, o.toByteArray());
        }
    }

    static final String[] TOKENS = {"CtrlAltDel", "Enter", "Esc", "Tab", "Up", "Down", "Left", "Right", "PgUp", "PgDn",
            "Home", "End", "Sp", "Del", "Ins", "LWin", "RWin", "App", "F01", "F02", "F03", "F04", "F05", "F06", "F07",
            "F08", "F09", "F10", "F11", "F12", "Ctrl", "Alt", "Shift", "Win"};
    static final int[] VGA = {0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xc0c0c0,
            0x808080, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff, 0xffffff};
}
