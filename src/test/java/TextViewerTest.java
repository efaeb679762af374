import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text viewer (TextViewer mode 0) for a message, a list row and the desktop help. */
public class TextViewerTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static File dir;
    TextViewer v;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("tv").toFile();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            b.append("row ").append(i).append(i % 3 == 0 ? " is a long row that is much wider than the screen of the phone" : "").append('\n');
        }
        Files.write(new File(dir, "long.txt").toPath(), b.toString().getBytes());
        Phone.standIn(dir.getPath());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Phone.pc.destroy();
        new File(dir, "long.txt").delete();
        dir.delete();
    }

    @Before
    public void open() throws Exception {
        Phone.session();
    }

    static String L(String key) {
        return main.strings.get(key);
    }

    /** Runs the command on the PC and waits for its answer on top of the session screen. */
    static void run(String command, String answer) throws Exception {
        Phone.press(L(main.runLabel));
        ((TextBox) Phone.current()).setString(command);
        Phone.press(L(main.sendLabel));
        Phone.until(answer, () -> Phone.current() instanceof List && ((List) Phone.current()).getString(0).startsWith(answer));
    }

    TextViewer viewer() throws Exception {
        Phone.until("viewer", () -> Phone.current() instanceof TextViewer && Phone.current() != v);
        return v = (TextViewer) Phone.current();
    }

    int get(String name) throws Exception {
        java.lang.reflect.Field f = TextViewer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(v) instanceof Boolean ? ((Boolean) f.get(v) ? 1 : 0) : (Integer) f.get(v);
    }

    /** Presses keys slowly (a key within 500 ms of the last one moves faster). */
    void key(int... codes) throws Exception {
        for (int c : codes) {
            java.lang.reflect.Field f = TextViewer.class.getDeclaredField("lastKeyTime");
            f.setAccessible(true);
            f.setLong(v, 0);
            v.keyPressed(c);
        }
    }

    boolean has(String key) throws Exception {
        return Phone.describe(Phone.current()).contains("<" + L(key) + ">");
    }

    @Test
    public void message() throws Exception {
        run("type long.txt", "row 0");
        Phone.select(0);
        viewer();
        assertTrue(v.getLine(1).startsWith("row 0 is a long row"));
        int lines = 62, screen = get("visibleLines"); // title, 60 rows, the empty one after the last newline
        assertEquals(1, get("wrapped")); // the stored setting: wrapped on first start
        assertTrue(has(main.unwrapLabel) && get("lastLine") > lines);
        key('3');
        assertEquals(0, get("wrapped"));
        assertEquals(0, main.settings.getInt("gt"));
        assertTrue(has(main.wrapLabel));
        assertEquals(lines, get("lastLine"));
        key(RIGHT);
        assertTrue(get("scrollX") < 0);
        key(LEFT);
        assertEquals(0, get("scrollX"));
        key(DOWN, DOWN);
        assertEquals(2, get("topLine"));
        key(UP);
        assertEquals(1, get("topLine"));
        key('0');
        assertEquals(1 + screen, get("topLine"));
        key('8');
        assertEquals(1, get("topLine"));
        key('*');
        assertEquals(lines - screen, get("topLine"));
        key('2');
        assertEquals(0, get("topLine"));
        key('0');
        v.keyPressed('0'); // quickly after: two screens
        assertEquals(3 * screen, get("topLine"));
        TextViewer message = v;
        key('#');
        viewer();
        assertEquals("Viewer keys ", v.getLine(0));
        assertEquals(1, main.settings.getInt(main.guideLabel));
        key('#'); // no help on the help
        Thread.sleep(300);
        assertSame(v, Phone.current());
        Phone.press(L(main.backLabel));
        assertSame(message, Phone.current());
        Phone.press(L(main.backLabel));
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        Phone.select(0); // the next viewer opens unwrapped, as last left
        viewer();
        assertEquals(0, get("wrapped"));
        key('3');
        assertEquals(1, main.settings.getInt("gt"));
    }

    @Test
    public void listRow() throws Exception {
        run("dir", "Files " + dir.getName());
        Phone.select(0);
        assertEquals(main.SCREEN_LOG, main.instance.screenState);
        assertEquals("long.txt", ((List) Phone.current()).getString(0));
        main.rowCommands.addElement("Open"); // a row command, as the hidden table `c` would name one
        Phone.select(0);
        viewer();
        assertEquals("long.txt ", v.getLine(0)); // the row's first column is its title
        assertTrue(has(main.desktopLabel));
        assertTrue(Phone.describe(v).contains("<Open>"));
        Phone.press("Open"); // handed to the list's row command: back to the session screen
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        Phone.select(0);
        Phone.select(0);
        viewer();
        Phone.press(L(main.backLabel));
        assertEquals(main.SCREEN_LOG, main.instance.screenState);
        Phone.select(0);
        viewer();
        Phone.press(L(main.desktopLabel));
        assertSame(main.desktop, Phone.current());
    }

    @Test
    public void desktopHelp() throws Exception {
        Phone.press(L(main.desktopLabel));
        RemoteCanvas d = main.desktop;
        Phone.until("desktop", () -> d.connected && Phone.current() == d);
        Phone.press(L(main.helpLabel));
        viewer();
        assertEquals("Desktop keys ", v.getLine(0));
        key('#'); // the help of the desktop has no help of its own
        Thread.sleep(300);
        assertSame(v, Phone.current());
        Phone.press(L(main.backLabel));
        assertSame(d, Phone.current());
    }
}
