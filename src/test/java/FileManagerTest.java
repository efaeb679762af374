/*
 * Drives the app's file manager end to end. setUp writes a 180-line text file and a subfolder into
 * a temporary folder, starts the PC server process on that folder through Phone.standIn, and
 * points the app at it. Each test reaches a screen that offers the file-manager command. It then
 * walks listings and file parts with page, choose and cursor, which press commands or send keys to
 * main.document.viewer and wait for a new TextViewer with the expected content. Listings compare
 * as newline-joined rows, with folders ending in "/" and "../" leading each subfolder, and file
 * parts are 4000-character slices of the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager (FileBrowser, Document, TextViewer mode 2) on the stand-in PC's folder and the phone's files. */
public class FileManagerTest {
    /**
     * Negative key codes passed straight to the viewer's keyPressed: cursor steps the line cursor
     * one row with DOWN, and UP from a part's top line opens the part before.
     */
    static final int UP = -1, DOWN = -2;
    /**
     * phone stays null unless phoneFiles runs, and tearDown skips null folders.
     */
    static File dir, phone;
    static String text;

    @BeforeClass
    public static void setUp() throws Exception {
        dir = Files.createTempDirectory("fm").toFile();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 180; i++) {
            // Each line is 48 bytes because %03d pads the number to three digits, so 180 lines
            // make 8640 bytes, paged as 4000, 4000 and 640.
            b.append(String.format("line %03d of a file longer than one page of 4000\n", i));
        }
        text = b.toString();
        fill(dir);
        Phone.standIn(dir.getPath());
    }

    /** A folder "docs" holding "inner.txt", and "long.txt" of 8640 bytes (three parts). */
    static void fill(File d) throws Exception {
        new File(d, "docs").mkdirs();
        Files.write(new File(d, "docs/inner.txt").toPath(), "inner\n".getBytes());
        Files.write(new File(d, "long.txt").toPath(), text.getBytes());
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The server is killed before deleting. Sorting paths in reverse puts each folder's
        // contents ahead of the folder itself, so each folder is empty when its turn comes.
        Phone.pc.destroyForcibly();
        for (File d : new File[] {dir, phone}) {
            if (d != null) {
                Files.walk(d.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String L(String key) {
        return main.strings.get(key);
    }

    /** Runs the action and waits for the next file-manager page, the listing or file part with this text. */
    static TextViewer page(Runnable action, String content) throws Exception {
        Displayable before = Phone.current();
        action.run();
        // The screen must be a new TextViewer and also the document's viewer, so a page that
        // reused the same screen object would time out in Phone.until after about 10 s. A null
        // content accepts any text.
        Phone.until("page", () -> Phone.current() instanceof TextViewer && Phone.current() != before
                && (content == null || main.document.content.equals(content)) && Phone.current() == main.document.viewer);
        return main.document.viewer;
    }

    static void key(int code) {
        main.document.viewer.keyPressed(code);
    }

    static Runnable press(String key) {
        return () -> {
            try {
                Phone.press(L(key));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /** Puts the line cursor on the listing's row with this label (keys 2 and Down) and chooses it (View). */
    static TextViewer choose(String label, String content) throws Exception {
        cursor(label);
        return page(press(main.viewLabel), content);
    }

    static void cursor(String label) throws Exception {
        // If the screen offers the command that turns the text cursor on, it is pressed first. Key
        // 2 then puts the cursor on row 0, and each Down moves one row, with i tracking the entry.
        // A label missing from the listing runs i past the end, and elementAt throws.
        if (Phone.describe(Phone.current()).contains("<" + L(main.textCurOnLabel) + ">")) {
            Phone.press(L(main.textCurOnLabel));
        }
        key('2');
        for (int i = 0; !row(i).equals(label); i++) {
            key(DOWN);
        }
    }

    static String row(int i) {
        return ((MenuEntry) main.document.entries.elementAt(i)).label;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the runtime class, so the named field must be declared by
        // that class itself, not inherited.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Displayable next() throws Exception {
        // Reads the Alert class's static nextDisplayable, the screen an alert leads to when
        // dismissed.
        java.lang.reflect.Field f = Alert.class.getDeclaredField("nextDisplayable");
        f.setAccessible(true);
        return (Displayable) f.get(null);
    }

    static void assertCommands(boolean top, boolean bottom) throws Exception {
        String s = Phone.describe(Phone.current());
        // Top should be offered only away from the first part, and Bottom only away from the last,
        // found as "<label>" in describe's command list.
        assertEquals(s, top, s.contains("<" + L(main.topLabel) + ">"));
        assertEquals(s, bottom, s.contains("<" + L(main.bottomLabel) + ">"));
    }

    @Test
    public void pcFolderSubfolderAndPaging() throws Exception {
        Phone.session();
        page(press(main.fmLabel), "docs/\nlong.txt");
        choose("docs/", "../\ninner.txt");
        choose("../", "docs/\nlong.txt");
        choose("long.txt", text.substring(0, 4000));
        assertCommands(false, true);
        // Key 9 moves to the next part, which starts exactly where the previous 4000 characters
        // ended.
        page(() -> key('9'), text.substring(4000, 8000));
        assertCommands(true, true);
        TextViewer last = page(() -> key('9'), text.substring(8000));
        assertCommands(true, false);
        key('9'); // nothing after the end
        // The pause gives a wrongly sent request time to bring up a new page before assertSame.
        Thread.sleep(300);
        assertSame(last, Phone.current());
        key('2');
        TextViewer v = page(() -> key(UP), text.substring(4000, 8000)); // up from the top: the part before, at its end
        // topLine above 0 shows the earlier part opened scrolled down toward its end rather than
        // at its top.
        assertTrue((Integer) field(v, "topLine") > 0);
        page(press(main.topLabel), text.substring(0, 4000));
        // Bottom anchors at the file's end: end = 8640 - 4000 = 4640, so the part shown is
        // 4640..8640. Key 6 then steps back a whole page to 640..4640, off the 4000-byte grid used
        // from the top.
        int end = text.length() - 4000;
        page(press(main.bottomLabel), text.substring(end)); // the last 4000 bytes
        page(() -> key('6'), text.substring(end - 4000, end));
        page(press(main.backLabel), "docs/\nlong.txt");
        Phone.press(L(main.backLabel));
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        // The server's output must contain the request line naming long.txt with 8000 and 4000,
        // the third part's start and length.
        assertTrue(Phone.log.toString().contains("< F G long.txt 8000 4000"));
    }

    @Test
    public void phoneFiles() throws Exception {
        // A uniquely named folder inside the emulator's file system under root c, so the app finds
        // it among the phone's own files.
        phone = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/fmtest" + System.nanoTime());
        fill(phone);
        String name = phone.getName() + "/";
        // Opening from the address book rather than a session means Back from the top listing ends
        // on SCREEN_ADDRESS_LIST.
        main.instance.navigate(1);
        Phone.until("address book", () -> Phone.current() == main.activeDisplayable);
        if (Phone.current() instanceof Form) {
            Phone.press(L(main.okLabel)); // the reminder
        }
        page(press(main.fmLabel), null); // the roots
        // Wrapping in newlines makes this a whole-row match, so a root such as "abc/" does not
        // count as "c/".
        assertTrue(main.document.content, ("\n" + main.document.content + "\n").contains("\nc/\n"));
        choose("c/", null);
        assertTrue(main.document.content.contains(name));
        choose(name, null);
        // the phone lists in its own order; the manager adds only "../"
        assertEquals("../", row(0));
        // Three rows: "../", "docs/" and "long.txt".
        assertEquals(3, main.document.entries.size());
        choose("docs/", "../\ninner.txt");
        choose("../", null);
        choose("long.txt", text.substring(0, 4000));
        page(() -> key('9'), text.substring(4000, 8000));
        page(press(main.backLabel), null);
        // Back from a file part returns to the listing of the folder it was chosen in, whose path
        // joins the root and folder names.
        assertEquals("c/" + name, main.document.path);
        Phone.press(L(main.backLabel));
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
    }

    /** Cancel while waiting; an error or a notice met in the file manager leads on, also after a popup. */
    @Test
    public void waitErrorAndNotice() throws Exception {
        Phone.session();
        Phone.press(L(main.runLabel));
        ((TextBox) Phone.current()).setString("msg hello"); // a popup on the session screen
        Phone.press(L(main.sendLabel));
        // The popup has arrived once the active list's first row reads hello. An Alert may come in
        // front of it and is dismissed with OK.
        Phone.until("popup", () -> ((List) main.activeDisplayable).getString(0).equals("hello"));
        Thread.sleep(300);
        if (Phone.current() instanceof Alert) {
            Phone.press("OK");
        }
        int n = Phone.log.size();
        // SIGSTOP freezes the server process, so the listing request goes unanswered and the
        // waiting form stays up. SIGCONT lets it answer only after Back has cancelled.
        new ProcessBuilder("kill", "-STOP", "" + Phone.pc.pid()).start().waitFor();
        Phone.press(L(main.fmLabel));
        assertEquals(L(main.pleaseWaitKey), ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.press(L(main.backLabel)); // cancels
        new ProcessBuilder("kill", "-CONT", "" + Phone.pc.pid()).start().waitFor();
        // Waits for the server's log, from index n onward, to show the listing request, so the
        // late answer can reach the app before the screen is checked.
        Phone.until("late listing", () -> Phone.log.subList(n, Phone.log.size()).toString().contains("< F L"));
        Thread.sleep(300);
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        assertTrue(Phone.current() instanceof List); // the late listing is dropped
        // The folder is present for the listing and removed before View, so opening it fails on
        // the server.
        new File(dir, "gone").mkdir();
        TextViewer list = page(press(main.fmLabel), "docs/\ngone/\nlong.txt");
        new File(dir, "gone").delete();
        cursor("gone/");
        Phone.press(L(main.viewLabel));
        // the error alert leads back to the listing, not to the waiting form
        Phone.until("error", () -> Phone.current() instanceof Alert && next() == list);
        assertEquals(L(main.errorLabel), Phone.current().getTitle());
        Phone.press("OK");
        // A posted event with code 8 and a text takes the screen away from the listing, and its OK
        // ends on the connections screen.
        main.postEvent(8, "Note from the PC");
        Phone.until("notice", () -> Phone.current() != list);
        Phone.press(L(main.okLabel));
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
    }
}
