import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop screen (RemoteCanvas) against the stand-in PC, reached as a user reaches it: one test per job. */
public class DesktopTest {
    /**
     * Direction codes as keyPressed receives them here; being negative, they stay apart from the
     * character codes the tests also send, such as '1' and '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final java.util.List<String> log = Phone.log;
    /**
     * The messages from open() up to the first view, as text; only the first test reads it.
     */
    static String first;
    /**
     * The canvas of the current session, taken from main.desktop after the Desktop command.
     */
    RemoteCanvas d;

    @BeforeClass
    public static void standIn() throws Exception {
        Phone.standIn("stubs");
    }

    @AfterClass
    public static void stop() {
        Phone.pc.destroy();
    }

    /** Address book, the demo entry, the session screen, then its Desktop command; waits for the first view. */
    @Before
    public void open() throws Exception {
        Phone.session();
        // The log position before the Desktop command, so that first holds only what opening the
        // desktop sent.
        Phone.seen = log.size();
        press(main.desktopLabel);
        d = main.desktop;
        // A lastZoomMode of -1 with no busy state and no pending frame marks the end of the first
        // view; checking any sooner would race the update.
        Phone.until("first view", () -> d.connected && d.lastZoomMode == -1 && !d.busy && !d.framePending);
        assertSame(d, Phone.current());
        // Takes the new messages and moves Phone.seen past them in one expression.
        first = log.subList(Phone.seen, Phone.seen = log.size()).toString();
    }

    static String L(String key) {
        return main.strings.get(key);
    }

    static void press(String key) throws Exception {
        Phone.press(L(key));
    }


    /** Little-endian 16-bit hex word, as the stand-in reads the button messages. */
    static String word(int n) {
        // Low byte first: 300 gives 2c01, the form in which button messages carry positions.
        return String.format("%02x%02x", n & 255, n >> 8 & 255);
    }

    int pixel(int x, int y) {
        int[] p = new int[1];
        // Reads one pixel of the canvas's back buffer; the mask drops alpha, so results compare
        // with 0xffffff or 0xff0000.
        d.backBuffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    void key(int... codes) throws Exception {
        for (int c : codes) {
            d.keyPressed(c);
        }
        // One pause after the whole batch lets the canvas finish handling the keys before
        // assertions run.
        Thread.sleep(100);
    }

    @Test
    public void firstViewShowsTheWholeDesktop() throws Exception {
        // The first view asks for a 2 x 2 area and then, after one D message, for the whole 640 x
        // 480 desktop.
        assertEquals("[< S 0 0 0 0 2 2 8, < D O 0, < S 0 0 0 0 640 480 8]", first);
        assertTrue(d.viewerMode && d.fitToScreen);
        assertEquals(640, d.remoteWidth);
        assertEquals(480, d.remoteHeight);
        // Passes for any colour whose channels all stay below 0x80.
        assertTrue(Integer.toHexString(pixel(88, 3)), (pixel(88, 3) & 0x808080) == 0); // the stand-in's dark title bar
        assertEquals(0xffffff, pixel(88, 150)); // its white folder window
    }

    @Test
    public void pointerMovesAndClicks() throws Exception {
        int x = d.cursorX, y = d.cursorY;
        key(RIGHT, RIGHT, DOWN);
        // Two RIGHT presses add 5 and one DOWN adds 1, so pointer steps are not all the same size.
        assertEquals(x + 5, d.cursorX);
        assertEquals(y + 1, d.cursorY);
        // Scales the pointer from the phone frame to the 640 x 480 desktop; with a frame 176 wide,
        // x = 88 maps to 320.
        int rx = d.cursorX * 640 / d.frameWidth, ry = d.cursorY * 480 / d.frameHeight;
        key('1');
        assertEquals("M C " + rx + " " + ry, Phone.got("M C"));
        key('2');
        // Key 2 sends a button message: a 0000 word, the position as two low-byte-first words,
        // then six more words.
        assertEquals("M B 0000" + word(rx) + word(ry) + "010002000100020001000200", Phone.got("M B"));
        key('3');
        assertEquals("M R " + rx + " " + ry, Phone.got("M R"));
        press(main.mouseLabel);
        assertEquals(4, ((List) Phone.current()).size());
        Phone.select(3);
        // The mouse menu's fourth row sends the same header with a single word after it, then
        // returns to the canvas.
        assertEquals("M B 0000" + word(rx) + word(ry) + "0100", Phone.got("M B"));
        assertSame(d, Phone.current());
    }

    @Test
    public void zoomSizesAndFit() throws Exception {
        press(main.zoomInLabel);
        // Zoom in leaves fit-to-screen, sets zoom 2 and maps the desktop to a scaled width of 352.
        assertEquals(2, d.zoom);
        assertFalse(d.fitToScreen);
        assertEquals(352, d.scaledWidth);
        key('7'); // the zoom frame, one step down
        // Key 7 switches to cursorState 0 with zoomTarget one step below the current zoom of 2.
        assertEquals(0, d.cursorState);
        assertEquals(1, d.zoomTarget);
        press(main.fullDeskLabel);
        assertTrue(d.fitToScreen);
        // Full desktop fits again, so the scaled width equals the desktop's 640.
        assertEquals(640, d.scaledWidth);
        press(main.magnifierLabel);
        List sizes = (List) Phone.current();
        assertEquals("1 x 2", sizes.getString(0));
        // Choosing the first magnifier size, 1 x 2, sets zoomTarget to 2, and key 8 then applies
        // it.
        Phone.select(0);
        assertEquals(0, d.cursorState);
        assertEquals(2, d.zoomTarget);
        key('8');
        assertEquals(2, d.zoom);
        assertEquals(352, d.scaledWidth);
        assertEquals(Phone.seen, log.size()); // all of it local: nothing asked of the PC
    }

    @Test
    public void scrollModeAndEdgeScrolling() throws Exception {
        press(main.zoomInLabel);
        int x = d.offsetX, y = d.offsetY;
        // Star followed by a direction enters scroll state 2 and shifts the view right at once.
        key('*', RIGHT);
        assertEquals(2, d.cursorState);
        assertTrue(d.offsetX > x);
        // Moving the view starts the overview timer at 4.
        assertEquals(4, d.thumbnailTimer); // the overview shows where the view went
        key('*', UP);
        // Star followed by UP gives state 1, where the view scrolls only once the pointer hits an
        // edge; the loop stops at the first scroll or after 30 presses.
        assertEquals(1, d.cursorState);
        for (int i = 0; i < 30 && d.offsetY == y; i++) {
            key(UP); // the pointer reaches the top edge, then the view scrolls up
        }
        assertTrue(d.offsetY < y);
    }

    @Test
    public void textScreen() throws Exception {
        press(main.keyboardLabel);
        TextBox box = (TextBox) Phone.current();
        // Each insertion is appended to the text: Enter adds #Enter, row 4 of the F-key list adds
        // #F05, and the Copy shortcut adds #Ctrlc.
        box.setString("hi");
        press(main.insertKeyLabel);
        Phone.select(5); // Enter
        press(main.insertKeyLabel);
        Phone.select(17); // F 1-12
        Phone.select(4);
        press("InsertSC");
        Phone.select(row("Copy"));
        assertEquals("hi#Enter#F05#Ctrlc", ((TextBox) Phone.current()).getString());
        press(main.sendLabel);
        // Send posts the whole box text after K and returns to the canvas.
        assertEquals("K hi#Enter#F05#Ctrlc", Phone.got("K"));
        assertSame(d, Phone.current());
        press(main.keyboardLabel);
        press(main.getClipLabel);
        // C G asks the PC for its clipboard; the reply arrives later, so the box is polled until
        // it ends with hi and a newline.
        Phone.got("C G");
        Phone.until("the PC clipboard", () -> ((TextBox) Phone.current()).getString().endsWith("hi\n"));
        ((TextBox) Phone.current()).setString("new");
        press(main.setClipLabel);
        assertEquals("C S new", Phone.got("C S"));
        press(main.keyboardLabel);
        ((TextBox) Phone.current()).setString("gone");
        press(main.clearLabel);
        // Clear empties the box; no message is checked for it.
        assertEquals("", ((TextBox) Phone.current()).getString());
    }

    @Test
    public void helperBarAndDirectTyping() throws Exception {
        key('#');
        // # opens the helper bar and 5 picks its selected item; each opening starts on the Direct
        // item, so the RIGHT counts below reach Ctrl, Alt and Tab from there.
        assertTrue(d.helperOpen);
        key('5'); // Direct ON
        // Direct typing is cursorState 3; each character then goes out in its own K message.
        assertEquals(3, d.cursorState);
        key('a');
        assertEquals("K a", Phone.got("K"));
        key('#', RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, '5'); // Ctrl, held
        key('#', RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, '5'); // and Alt
        key('#', RIGHT, RIGHT, '5'); // Tab
        // Ctrl and Alt are held and sent in one message together with Tab, then released, as the
        // plain K b shows.
        assertEquals("K #Ctrl#Alt#Tab", Phone.got("K"));
        key('b');
        assertEquals("K b", Phone.got("K"));
        key('#', '5'); // Direct OFF
        assertEquals(-1, d.cursorState);
    }

    @Test
    public void shortcutMenu() throws Exception {
        press("SendSC");
        Phone.select(row("Copy"));
        // A shortcut picked from SendSC is sent at once, as K followed by its keys.
        assertEquals("K #Ctrlc", Phone.got("K"));
        assertSame(d, Phone.current());
        press("SendSC");
        press("New");
        Phone.type(0, "Hello");
        Phone.type(1, "hello#Enter");
        press(main.saveLabel);
        int i = row("Hello");
        // A row shows the name, then the keys in parentheses with # removed, then a space.
        assertEquals("Hello (helloEnter) ", ((List) Phone.current()).getString(i));
        press(main.editLabel);
        Phone.type(1, "bye");
        press(main.saveLabel);
        // Next moves the selected shortcut one row down.
        press(main.nextLabel);
        assertEquals(i + 1, row("Hello (bye)"));
        ((List) Phone.current()).setSelectedIndex(row("Undo"), true);
        press(main.deleteLabel);
        press(main.yesLabel);
        assertEquals(-1, row("Undo"));
        Phone.select(row("Hello"));
        assertEquals("K bye", Phone.got("K"));
        // open() is called again to start another session; afterwards the list must still lack
        // Undo and show Hello (bye) at index i.
        open(); // a new session reads them back from the record store
        press("SendSC");
        assertEquals(-1, row("Undo"));
        assertEquals(i, row("Hello (bye)"));
    }

    @Test
    public void stylusPad() throws Exception {
        Stylus st = pad();
        // The pad's position is private, so it is read by reflection, and read again after each
        // layout change.
        int px = (Integer) field(st, "posX"), py = (Integer) field(st, "posY"), x = d.cursorX;
        tap(px + 1, py + 1); // the collapsed pad's background: the pointer stays
        assertEquals(x, d.cursorX);
        d.pointerPressed(px + 18, py + 8); // the top edge, blanked while the whole desktop shows
        assertEquals(-2, st.hitIndex); // is background too
        d.pointerReleased(px + 18, py + 8);
        d.pointerPressed(50, 60); // labels shown: a tap places the pointer, nothing is sent
        assertEquals(50, d.cursorX);
        assertEquals(60, d.cursorY);
        d.pointerReleased(50, 60);
        press(main.zoomInLabel);
        // Waits for the pad to take its zoomed layout before its position is read again.
        Thread.sleep(300);
        px = (Integer) field(st, "posX");
        py = (Integer) field(st, "posY");
        x = d.offsetX;
        int moves = 0;
        d.pointerPressed(px + 28, py + 19); // the pad's right edge, held
        // Counts offset changes in 100 ms steps over 1.2 s; two or more show that holding the edge
        // keeps scrolling.
        for (int i = 0; i < 12; i++, Thread.sleep(100)) {
            moves += d.offsetX != x ? 1 : 0;
            x = d.offsetX;
        }
        d.pointerReleased(px + 28, py + 19);
        assertTrue("scrolls while held: " + moves, moves >= 2);
        tap(px + 6, py + 30); // expand the key panel
        assertTrue(st.expanded);
        // Expanding moves the pad sideways, so only posX is read again before the key taps.
        px = (Integer) field(st, "posX");
        tap(px + 23, py + 6);
        // The key at this spot on the expanded panel is F1, sent as #F01.
        assertEquals("K #F01", Phone.got("K"));
        tap(px + 87, py + 24); // Shift down, held
        assertEquals("K #vd10", Phone.got("K"));
        // Shift toggles: the first tap sends vd10 and the second sends vu10.
        tap(px + 87, py + 24);
        assertEquals("K #vu10", Phone.got("K"));
        tap(px + 94, py + 32); // Ctrl down, released with the next key
        assertEquals("K #vd11", Phone.got("K"));
        tap(px + 23, py + 6);
        assertEquals("K #F01#vu11", Phone.got("K"));
        tap(px + 9, py + 28); // labels off: touches now drive the PC's pointer
        assertFalse(st.labelsShown);
        Phone.got("M C");
        // A touch maps through the zoomed view as offset plus position times scaledWidth over
        // frameWidth; with offset 100 and a scale of 352 over 176, x = 60 gives 220.
        int rx = d.offsetX + 60 * d.scaledWidth / d.frameWidth, ry = d.offsetY + 40 * d.scaledHeight / d.frameHeight;
        d.pointerPressed(60, 40);
        // A press sends the position followed by 0100; a drag sends the position alone.
        assertEquals("M B 0000" + word(rx) + word(ry) + "0100", Phone.got("M B"));
        d.pointerDragged(100, 80);
        rx = d.offsetX + 100 * d.scaledWidth / d.frameWidth;
        ry = d.offsetY + 80 * d.scaledHeight / d.frameHeight;
        assertEquals("M B 0000" + word(rx) + word(ry), Phone.got("M B"));
        d.pointerReleased(100, 80);
        assertEquals("M C " + rx + " " + ry, Phone.got("M C")); // a quick drag ends with a click where it was let go
    }

    @Test
    public void stylusPadOnAWiderScreen() throws Exception {
        Stylus st = pad();
        int px = (Integer) field(st, "posX"), py = (Integer) field(st, "posY");
        // Resizes the emulator display, both its whole and its paintable area, to 240 x 320, and
        // reports the change so that the canvas lays itself out again.
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle whole = screen.getDisplayRectangle(), paintable = screen.getDisplayPaintable();
        try {
            screen.setDisplayRectangle(new Rectangle(whole.x, whole.y, 240, 320));
            screen.setDisplayPaintable(new Rectangle(paintable.x, paintable.y, 240, 320));
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            d.repaint();
            // screenWidth2 reaching 240 shows that the canvas has taken the new size.
            Phone.until("the wider screen", () -> d.screenWidth2 == 240);
            tap(px + 6, py + 30); // expand: the large key panel
            px = (Integer) field(st, "posX");
            py = (Integer) field(st, "posY");
            // On the large panel F1 sits at a different spot than on the small one.
            tap(px + 30, py + 8);
            assertEquals("K #F01", Phone.got("K"));
        } finally {
            // Restores the original display size so later tests see the usual layout.
            screen.setDisplayRectangle(whole);
            screen.setDisplayPaintable(paintable);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
    }

    @Test
    public void viewerModeDrawsTheDesktopLocally() throws Exception {
        // Moves the pointer away from any earlier mark, so the check starts with no red.
        key(LEFT, LEFT, LEFT, UP, UP, UP);
        assertFalse(red());
        key('1'); // the stand-in marks the click; the next polled update shows it
        Phone.got("M C");
        Phone.until("the click drawn", () -> red() && !d.framePending);
        int[] before = new int[176 * 176], after = new int[176 * 176];
        press(main.zoomInLabel);
        // Waits until the overview copy has content, because the redraw below is made from it.
        Phone.until("the overview", () -> d.thumbnailPixels != null && d.thumbnailPixels[0] != 0);
        d.backBuffer.getRGB(before, 0, 176, 0, 0, 176, 176);
        // Scrolling down must change the top-left 176 x 176 pixels.
        key('*', DOWN);
        Thread.sleep(500);
        d.backBuffer.getRGB(after, 0, 176, 0, 0, 176, 176);
        assertFalse(java.util.Arrays.equals(before, after)); // drawn again from the copy, at the new offset
    }

    @Test
    public void manualRefreshAsksForOneUpdateAfterEachInput() throws Exception {
        // Refresh setting 0 means manual refresh; applyRefreshInterval makes the live connection
        // use it.
        main.settings.setInt(main.drfKey, 0);
        main.connection.applyRefreshInterval();
        try {
            key(LEFT, LEFT, LEFT, DOWN, DOWN, DOWN);
            assertFalse(red());
            key('1'); // the update asked for after the click shows the stand-in's mark
            Phone.got("M C");
            Phone.until("the click drawn", () -> red() && !d.framePending);
            // The pause lets any update caused by the click finish before trafficIn is sampled.
            Thread.sleep(1500);
            int in = main.trafficIn;
            key('#', '5', 'x'); // Direct ON, then a key
            Phone.got("K x");
            // More than 1000 further incoming bytes show that an update came back after the key.
            Phone.until("an update", () -> main.trafficIn > in + 1000);
            int after = main.trafficIn;
            Thread.sleep(1500);
            assertEquals(after, main.trafficIn); // nothing polled while idle
        } finally {
            // Puts refresh setting 1 back for later tests.
            main.settings.setInt(main.drfKey, 1);
        }
    }

    @Test
    public void filesAndBackOfferZoomInAgain() throws Exception {
        // Opens the file manager from the canvas and reads its first page through
        // FileManagerTest's helpers.
        FileManagerTest.page(FileManagerTest.press(main.fmLabel), null);
        assertTrue(main.document.content.contains("pcserver/"));
        press(main.backLabel);
        assertSame(d, Phone.current());
        assertEquals(main.SCREEN_NONE, main.instance.screenState);
        // After Back the canvas is current again with screenState SCREEN_NONE, and it offers Zoom
        // in.
        assertTrue(Phone.describe(d).contains("<" + L(main.zoomInLabel) + ">"));
    }

    /** The stand-in's red click mark just above and left of the pointer. */
    boolean red() {
        for (int i = 0; i < 9; i++) {
            // Checks the 3 x 3 block that ends at the pointer: i / 3 and i % 3 each run from 0 to
            // 2, leftward and upward.
            if (pixel(d.cursorX - i / 3, d.cursorY - i % 3) == 0xff0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void optionsAndBackToTheSession() throws Exception {
        press(main.setupLabel);
        assertEquals(main.SCREEN_SETTINGS, main.instance.screenState);
        press(main.backLabel);
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        // Back from setup lands on the session screen, not on the canvas; that screen still offers
        // the Desktop command.
        assertTrue(Phone.describe(Phone.current()).contains("<" + L(main.desktopLabel) + ">"));
    }

    @Test
    public void exitStoresTrafficAndReturnsToTheAddressBook() throws Exception {
        int in = main.settings.getInt(main.incomingKey), out = main.settings.getInt(main.outgoingKey);
        int sessionIn = main.trafficIn, sessionOut = main.trafficOut;
        // The desktop images must have come in, so the session has received more than 1000 bytes.
        assertTrue(sessionIn > 1000);
        press(main.exitLabel);
        Phone.got("Q");
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
        // Exit adds the session's traffic to the stored counters, sends Q and drops the
        // connection.
        assertTrue(main.settings.getInt(main.incomingKey) >= in + sessionIn);
        assertTrue(main.settings.getInt(main.outgoingKey) >= out + sessionOut);
        assertEquals(null, main.connection);
    }

    /** The stylus pad, brought up by the first touch. */
    Stylus pad() throws Exception {
        // A first tap may only create the pad or land in its first frame, so up to three taps at
        // 10, 10 are made.
        for (int i = 0; i < 3 && (field(d, "stylus") == null || ((Stylus) field(d, "stylus")).firstFrame); i++) {
            tap(10, 10);
        }
        return (Stylus) field(d, "stylus");
    }

    void tap(int x, int y) throws Exception {
        d.pointerPressed(x, y);
        d.pointerReleased(x, y);
        // 300 ms lets the pad redraw and send before the next check.
        Thread.sleep(300);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only the fields declared by the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The first row of the current list that starts with the text, -1 if none. */
    static int row(String text) {
        List l = (List) Phone.current();
        for (int i = 0; i < l.size(); i++) {
            // A prefix match, so rows with appended details are still found by their name.
            if (l.getString(i).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }
}
