/*
 * Changes each Setup item through its screens as a user would, then checks that the app applied
 * the setting and, after Phone.restart, that it read the same value back. book runs before every
 * test and returns the app from registration, or from wherever a failed test stopped, to the
 * address book. open selects a Setup item, choice and field read its form, and key feeds key codes
 * to the two canvas types. Tests run in name order, so keysAssignRefuseAndClear sees the menu key
 * stored by fullScreenNeedsTheMenuKeyThenMeasures. The settings reset in the last test ends the
 * app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each Setup item as a user sets it, read back after a restart; the start password last (its reset ends the app). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
    /**
     * The Gate stored before this class ran, typed back in as the host in the connection test.
     */
    static String gate;

    @BeforeClass
    public static void standIn() throws Exception {
        Phone.standIn("stubs");
        gate = main.settings.getString(main.gateKey);
        // The stored Gate is cleared after its value is kept in gate.
        main.settings.setString(main.gateKey, "");
    }

    @AfterClass
    public static void stop() {
        Phone.pc.destroy();
    }

    @Before
    public void book() throws Exception {
        if (main.instance.screenState == main.SCREEN_REGISTER) {
            main.instance.navigate(1);
            // navigate returns before the screen changes, so the pause lets the reminder alert
            // appear before it is checked.
            Thread.sleep(300);
            if (main.instance.screenState == main.SCREEN_ALERT) {
                press(main.okLabel); // the reminder
            }
        }
        // A test that failed partway can leave any screen showing, so the address book is forced
        // back.
        if (main.instance.screenState != main.SCREEN_ADDRESS_LIST) { // after a failed test
            main.instance.showScreen(main.SCREEN_ADDRESS_LIST);
            Thread.sleep(300);
        }
    }

    /**
     * The same codes go to whichever canvas is showing, and the pause gives the app time to react
     * before the next check.
     */
    static void key(Object canvas, int code) throws Exception {
        if (canvas instanceof KeyBindingCanvas) {
            ((KeyBindingCanvas) canvas).keyPressed(code);
        } else {
            ((MenuCanvas) canvas).keyPressed(code);
        }
        Thread.sleep(200);
    }

    static void press(String key) throws Exception {
        Phone.press(main.strings.get(key));
    }

    /** Setup's item n, from the address book or the Setup list. */
    static Form open(int n) throws Exception {
        // Setup is pressed only from outside the Setup list, so open works from either place.
        if (main.instance.screenState != main.SCREEN_SETTINGS) {
            press(main.setupLabel);
        }
        Phone.select(n);
        // Items that open something other than a Form, such as the key list, give null, and
        // callers go on with Phone.current.
        return Phone.current() instanceof Form ? (Form) Phone.current() : null;
    }

    static ChoiceGroup choice(int item) {
        return (ChoiceGroup) ((Form) Phone.current()).get(item);
    }

    static String field(int item) {
        return ((TextField) ((Form) Phone.current()).get(item)).getString();
    }

    /**
     * After a restart the app shows registration again, so navigate(1) moves on past it.
     */
    static void restart() throws Exception {
        Phone.restart();
        Phone.waitFor("Reg");
        main.instance.navigate(1);
        Thread.sleep(300);
    }

    @Test
    public void coloursConnectionTypeAndHostReachTheServer() throws Exception {
        open(2);
        // Colours is Setup item 2.
        choice(0).setSelectedIndex(1, true); // 4 bits
        press(main.saveLabel);
        open(8);
        Phone.select(0);
        choice(1).setSelectedIndex(1, true); // HTTP
        press(main.saveLabel);
        Phone.select(1);
        Phone.type(0, gate);
        press(main.saveLabel);
        press(main.backLabel);
        press(main.backLabel);
        Phone.select(0);
        press(main.okLabel); // unregistered: connect anyway
        // connectionState 1 is what this test waits for as a live session before opening the
        // desktop.
        Phone.until("session", () -> main.instance.connectionState == 1);
        assertTrue(main.connection.http);
        int seen = Phone.log.size();
        press(main.desktopLabel);
        // The view request must end in 4, the colour depth just saved, which shows the setting
        // reached the server.
        Phone.until("a view in 4 bits", () -> Phone.log.subList(seen, Phone.log.size()).contains("< S 0 0 0 0 640 480 4"));
        // The test leaves the desktop only once it is idle with no frame pending.
        Phone.until("the desktop", () -> Phone.current() == main.desktop && !main.desktop.busy && !main.desktop.framePending);
        main.instance.showScreen(main.SCREEN_CONNECTIONS);
        Phone.until("session screen", () -> Phone.current() == main.activeDisplayable);
        press(main.disconnectLabel);
    }

    @Test
    public void fullScreenNeedsTheMenuKeyThenMeasures() throws Exception {
        open(1);
        choice(0).setSelectedIndex(0, true);
        press(main.saveLabel);
        // Without a menu key, full screen is refused with the PSKMENU alert and fsmKey stays 0.
        assertEquals(main.strings.get("PSKMENU"), Phone.alert());
        assertEquals(0, main.settings.getInt(main.fsmKey));
        press(main.backLabel);
        open(3);
        Phone.select(1);
        KeyBindingCanvas keys = (KeyBindingCanvas) Phone.current();
        key(keys, -1); // a direction key: refused
        assertSame(keys, Phone.current());
        // -6 is accepted and stored as the menu key.
        key(keys, -6);
        assertEquals(-6, main.settings.getInt(main.aMenuKey));
        assertTrue(((List) Phone.current()).getString(1).endsWith(main.strings.get(main.assLabel)));
        press(main.backLabel);
        open(1);
        choice(0).setSelectedIndex(0, true);
        press(main.saveLabel);
        // With a menu key set, saving full screen opens a measuring canvas, and repaint plus
        // serviceRepaints give it a size.
        MenuCanvas measure = (MenuCanvas) Phone.current();
        measure.repaint();
        measure.serviceRepaints();
        // Pressing 5 confirms, storing fsmKey as 1 and the canvas width and height under "x" and
        // "y" plus fsmKey.
        key(measure, '5');
        assertEquals(1, main.settings.getInt(main.fsmKey));
        assertEquals(measure.getWidth() + "x" + measure.getHeight(), main.settings.getInt("x" + main.fsmKey) + "x" + main.settings.getInt("y" + main.fsmKey));
        assertTrue(main.settings.getInt("x" + main.fsmKey) > 0);
        open(1);
        Phone.type(1, "10");
        press(main.saveLabel);
        open(1);
        Phone.type(1, "9999"); // not below the screen height: not taken
        press(main.saveLabel);
        // The 10 saved before is kept, so drawHeight is screenHeight - 10.
        assertEquals(10, main.settings.getInt(main.scrollOffsetKey));
        assertEquals(main.screenHeight - 10, main.drawHeight);
        press(main.backLabel);
        restart();
        assertTrue(open(1) != null && choice(0).isSelected(0) && field(1).equals("10"));
        press(main.backLabel);
        press(main.backLabel);
    }

    @Test
    public void keysAssignRefuseAndClear() throws Exception {
        open(3);
        Phone.select(0);
        KeyBindingCanvas keys = (KeyBindingCanvas) Phone.current();
        // This is the -6 stored as the menu key by fullScreenNeedsTheMenuKeyThenMeasures, which
        // runs first in name order.
        key(keys, main.settings.getInt(main.aMenuKey)); // the menu key's: refused
        assertSame(keys, Phone.current());
        key(keys, '0'); // cancel
        assertEquals(0, main.settings.getInt(main.aSelectKey));
        Phone.select(0);
        key(Phone.current(), '5');
        // The key is stored as its character code, 53 for '5'.
        assertEquals('5', main.settings.getInt(main.aSelectKey));
        ((List) Phone.current()).setSelectedIndex(0, true);
        press(main.clearLabel);
        assertEquals(0, main.settings.getInt(main.aSelectKey));
        assertTrue(((List) Phone.current()).getString(0).endsWith(main.strings.get(main.unassLabel)));
        press(main.backLabel);
        press(main.backLabel);
    }

    @Test
    public void languageRelabelsEveryScreenAndStays() throws Exception {
        String english = main.strings.get(main.setupLabel);
        open(9);
        // Index 2 is German, as the titles checked below show.
        choice(0).setSelectedIndex(2, true);
        press(main.saveLabel);
        assertEquals("Einstellungen", Phone.current().getTitle());
        assertFalse(english.equals(Phone.current().getTitle()));
        String rows = Phone.describe(Phone.current());
        // No row may still show a raw key of the form [O followed by a digit].
        assertFalse(rows, rows.matches(".*\\[O\\d\\].*"));
        Phone.select(8);
        assertEquals(main.appName + " Online-Server", ((List) Phone.current()).getString(1));
        press(main.backLabel);
        press(main.backLabel);
        assertEquals("Adressbuch", Phone.current().getTitle());
        Phone.select(0);
        String reminder = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        // The registration reminder is translated too, apart from the web address at its end.
        assertTrue(reminder, reminder.startsWith("Diese " + main.appName + "-Kopie") && reminder.endsWith("remote-desktop.example"));
        // The reminder is left before restarting so the check after restart sees the address book.
        main.instance.showScreen(main.SCREEN_ADDRESS_LIST);
        restart();
        assertEquals("Adressbuch", Phone.current().getTitle());
        assertTrue(open(9) != null && choice(0).isSelected(2));
        press(main.backLabel);
        press(main.backLabel);
    }

    @Test
    public void messagesFileAccessAndOrientationStay() throws Exception {
        open(4);
        Phone.type(0, "0");
        press(main.saveLabel);
        // 0 is refused with the PleaseSpec2 alert, and 40 is then accepted.
        assertEquals(main.strings.get("PleaseSpec2"), Phone.alert());
        Phone.type(0, "40");
        choice(1).setSelectedIndex(2, true); // text box
        press(main.saveLabel);
        open(6);
        choice(0).setSelectedIndex(0, true); // none
        press(main.saveLabel);
        open(7);
        choice(0).setSelectedIndex(2, true); // turned left
        press(main.saveLabel);
        press(main.backLabel);
        // With file access set to none, the address book loses the file manager command, and the
        // command stays gone after a restart.
        assertFalse(Phone.describe(Phone.current()).contains("<" + main.strings.get(main.fmLabel) + ">"));
        restart();
        assertFalse(Phone.describe(Phone.current()).contains("<" + main.strings.get(main.fmLabel) + ">"));
        open(4);
        assertEquals("40", field(0));
        assertTrue(choice(1).isSelected(2));
        press(main.backLabel);
        assertTrue(open(6) != null && choice(0).isSelected(0));
        press(main.backLabel);
        assertTrue(open(7) != null && choice(0).isSelected(2));
        press(main.backLabel);
        press(main.backLabel);
    }

    @Test
    public void refreshIntervalRangeChecked() throws Exception {
        open(0);
        choice(0).setSelectedIndex(3, true);
        // 2000000 is refused, and the interval keeps the 3000 it held before.
        Phone.type(1, "2000000");
        press(main.saveLabel);
        assertEquals(main.strings.get("PleaseSpec2"), Phone.alert());
        assertEquals(3000, main.settings.getInt(main.intervalRefreshKey));
        Phone.type(1, "2500");
        press(main.saveLabel);
        press(main.backLabel);
        restart();
        assertTrue(open(0) != null && choice(0).isSelected(3) && field(1).equals("2500"));
        press(main.backLabel);
        press(main.backLabel);
    }

    @Test
    public void startPasswordAskedThenResetKeepsOnlyTheId() throws Exception {
        open(5);
        Phone.type(0, "abc");
        Phone.type(1, "abd");
        press(main.saveLabel);
        assertEquals(main.strings.get("NotMatch"), Phone.alert());
        Phone.type(1, "abc");
        press(main.saveLabel);
        // The ID is read before the reset so the test can check it is the only value left
        // afterwards.
        String id = main.settings.getString("I");
        Phone.restart();
        // After restarting, the app opens on the start password screen, where a wrong entry gets
        // the BadPass alert.
        assertEquals(main.strings.get(main.o5Key), Phone.current().getTitle());
        Phone.type(1, "abd");
        press(main.okLabel);
        assertEquals(main.strings.get("BadPass"), Phone.alert());
        Phone.type(1, "abc");
        press(main.okLabel);
        Phone.waitFor("Reg");

        Phone.restart();
        // The reset starts from the start password screen and needs two Yes presses, the second
        // after the RS2 text.
        press(main.resetSettKey);
        press(main.yesLabel);
        assertEquals(main.strings.get("RS2"), ((StringItem) ((Form) Phone.current()).get(0)).getText());
        press(main.yesLabel);
        // A null instance shows the app ended.
        assertNull(main.instance);
        SettingsStore settings = new SettingsStore(main.setupLabel, 0);
        assertEquals("[I] " + id, settings.entries + " " + settings.getString("I"));
        assertEquals(0, new SettingsStore(main.addressBookLabel, 1000).entries.size());
    }
}
