import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/** Test helper: starts the app in MicroEmulator in-process (headless, RMS in memory) and presses its commands. */
public class Phone {
    static String jad = "main.jad";

    /** Starts the app once per test JVM (each test class runs in a JVM of its own) and waits for its first screen. */
    static synchronized void start() throws Exception {
        if (main.instance == null) {
            // the emulator's own class loader answers these; with the system class loader the test sets them
            System.setProperty("microedition.profiles", "MIDP-2.0");
            System.setProperty("microedition.configuration", "CLDC-1.1");
            System.setProperty("microedition.locale", "en");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                    "--impl", "org.microemu.cldc.file.FileSystem", "main", "--propertiesjad", jad});
        }
        for (int i = 0; i < 100 && (main.instance == null || current() == null); i++) {
            Thread.sleep(100);
        }
    }

    static Displayable current() {
        return main.instance == null ? null : Display.getDisplay(main.instance).getCurrent();
    }

    /** Waits until the current screen's title (or class name) contains the text. */
    static Displayable waitFor(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable d = current();
            if (d != null && (String.valueOf(d.getTitle()).indexOf(text) >= 0 || d.getClass().getName().indexOf(text) >= 0)) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen '" + text + "', shown: " + describe(current()));
    }

    static Object call(Object o, Class c, String name) throws Exception {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Presses the command with this label on the current screen, as its listener gets it. */
    static void press(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
                Thread.sleep(200);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Selects row i of the current list and fires its select command. */
    static void select(int i) throws Exception {
        List l = (List) current();
        l.setSelectedIndex(i, true);
        java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        Command c = (Command) f.get(l);
        ((CommandListener) call(l, Displayable.class, "getCommandListener")).commandAction(c == null ? List.SELECT_COMMAND : c, l);
        Thread.sleep(200);
    }

    static Process pc;
    static final java.util.List<String> log = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    static int port, seen;

    /** Starts the app and the stand-in PC (user demo, no password, the demo entry's number) serving the folder. */
    static void standIn(String folder) throws Exception {
        standIn(folder, "");
        start();
        waitFor("Reg");
        main.settings.setString(main.gateKey, "localhost:" + port);
    }

    /** Starts the stand-in PC (user demo, this password, the demo entry's number) serving the folder. */
    static void standIn(String folder, String password) throws Exception {
        int lines = log.size();
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        pc = new ProcessBuilder("java", "stubs/pcserver/PcServer.java", "" + port, "demo", password, "10-000-000", folder)
                .redirectErrorStream(true).start();
        new Thread(() -> {
            try {
                java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(pc.getInputStream()));
                for (String l; (l = r.readLine()) != null; ) {
                    log.add(l);
                }
            } catch (Exception e) {
            }
        }).start();
        until("stand-in started", () -> log.size() > lines);
    }

    /** Waits for the stand-in to receive a message starting with m (after the last one taken). */
    static String got(String m) throws Exception {
        for (int i = 0; i < 50; i++) {
            synchronized (log) {
                for (int j = seen; j < log.size(); j++) {
                    if (log.get(j).startsWith("< " + m)) {
                        seen = j + 1;
                        return log.get(j).substring(2);
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("stand-in did not get '" + m + "': " + log.subList(Math.min(seen, log.size()), log.size()));
    }

    /** From behind the gate to the address book, then to the session screen of the demo entry. */
    static void session() throws Exception {
        main.instance.navigate(1);
        until("address book", () -> current() == main.activeDisplayable);
        if (current() instanceof Form) {
            press(main.strings.get(main.okLabel)); // the reminder
        }
        select(0);
        press(main.strings.get(main.okLabel)); // unregistered: connect anyway
        until("session screen", () -> describe(current()).contains("<" + main.strings.get(main.desktopLabel) + ">"));
    }

    static void until(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (c.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what + ", shown: " + describe(current()));
    }

    static void type(int item, String text) {
        ((TextField) ((Form) current()).get(item)).setString(text);
    }

    /** The text of the alert in front, which is then dismissed back to the screen behind it. */
    static String alert() throws Exception {
        until("alert", () -> current() instanceof javax.microedition.lcdui.Alert);
        javax.microedition.lcdui.Alert a = (javax.microedition.lcdui.Alert) current();
        Display.getDisplay(main.instance).setCurrent(main.activeDisplayable);
        until("screen behind the alert", () -> current() == main.activeDisplayable);
        return a.getString();
    }

    /** Starts the app again through main's own start: the stores are read back from the record stores. */
    static void restart() throws Exception {
        Displayable before = current();
        main.started = false;
        main.instance.startApp();
        for (int i = 0; i < 100 && (current() == before || current() instanceof LoadingCanvas); i++) {
            if (current() instanceof LoadingCanvas) {
                ((LoadingCanvas) current()).keyPressed('1'); // the splash: any key goes on
            }
            Thread.sleep(100);
        }
    }

    static String describe(Displayable d) throws Exception {
        if (d == null) {
            return "nothing";
        }
        StringBuffer b = new StringBuffer(d.getClass().getName()).append(" '").append(d.getTitle()).append("'");
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append(" [").append(((List) d).getString(i)).append("]");
            }
        }
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            b.append(" <").append(((Command) commands.elementAt(i)).getLabel()).append(">");
        }
        return b.toString();
    }
}
