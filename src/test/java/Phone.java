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
        Command c = (Command) call(l, List.class, "getSelectCommand");
        ((CommandListener) call(l, Displayable.class, "getCommandListener")).commandAction(c == null ? List.SELECT_COMMAND : c, l);
        Thread.sleep(200);
    }

    static void type(int item, String text) {
        ((TextField) ((Form) current()).get(item)).setString(text);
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
