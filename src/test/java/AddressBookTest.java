/*
 * Drives the emulated phone through the Phone helper to check the address book: the screens before
 * it, entry checks and listing, editing, deleting, traffic counters, the about screen, the exit
 * prompt, and entries kept across Phone.restart. The @Before method brings each test to the
 * address list. The reminder text it records on its first pass is what a later test checks. Tests
 * share main's static state and build their expected text from main.strings keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The address book as a user meets it behind the registration screen, and its entries across a restart. */
public class AddressBookTest {
    static String reminder;

    @Before
    public void book() throws Exception {
        Phone.start();
        // An earlier test already left the app on the address list, so the way there is skipped.
        if (main.instance.screenState == main.SCREEN_ADDRESS_LIST) {
            return;
        }
        Phone.waitFor("Reg");
        main.settings.setString(main.gateKey, "127.0.0.1:1"); // nothing listens: a session ends at once
        main.instance.navigate(1);
        // Gives navigate time to show its next screen before screenState is read.
        Thread.sleep(300);
        if (main.instance.screenState == main.SCREEN_ALERT && main.instance.alertType == 2) {
            press(main.cancelLabel); // the question for the entry marked auto-connect
        }
        if (main.instance.screenState == main.SCREEN_ALERT) { // the reminder, shown once a run
            // Item 1 of the alert form holds the reminder; the check box at item 0 is ticked
            // before OK, which stores setting Reminding as 1.
            reminder = text(1);
            ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(0, true);
            press(main.okLabel);
        }
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
    }

    static void press(String key) throws Exception {
        Phone.press(main.strings.get(key));
    }

    /**
     * Throws ClassCastException when the current screen is not a Form or the item is not a
     * StringItem.
     */
    static String text(int item) {
        return ((StringItem) ((Form) Phone.current()).get(item)).getText();
    }

    static String rows() throws Exception {
        return Phone.describe(Phone.current());
    }

    @Test
    public void newEntryChecksLabelsAndAutoConnectAfterRestart() throws Exception {
        press(main.newAddressLabel);
        // An empty form is refused as a whole; after that, each alert names the first bad field:
        // first the number 12a, then the missing user name.
        press(main.saveLabel);
        assertEquals(main.strings.get("CanNotSave"), Phone.alert());
        Phone.type(0, "12a");
        press(main.saveLabel);
        assertEquals(main.strings.get(main.incorrectFieldKey) + " " + main.strings.get(main.compNumKey), Phone.alert());
        Phone.type(0, "10-200 300");
        press(main.saveLabel);
        assertEquals(main.strings.get(main.incorrectFieldKey) + " " + main.strings.get(main.usernameLabel), Phone.alert());
        Phone.type(1, "alice");
        Phone.type(2, "pw");
        Phone.type(3, "Office");
        ((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedIndex(1, true); // connect at start
        press(main.saveLabel);
        press(main.newAddressLabel);
        Phone.type(0, "5");
        Phone.type(1, "bob");
        press(main.saveLabel);
        // An entry without a label shows as user@number with the no-password note, and a labelled
        // one as its label with the number in parentheses; bob's row comes first.
        String list = "'" + main.strings.get(main.addressBookLabel) + "' [bob@5 " + main.strings.get(main.noPasswordKey)
                + "] [Office (10-200 300)]";
        assertTrue(rows(), rows().contains(list));

        ((List) Phone.current()).setSelectedIndex(1, true);
        press(main.editLabel);
        Form f = (Form) Phone.current();
        // The password field comes back as main.fieldSeparator, not as the typed pw, and both
        // check boxes come back selected.
        assertEquals("10-200 300 alice " + main.fieldSeparator + " Office", ((TextField) f.get(0)).getString() + " "
                + ((TextField) f.get(1)).getString() + " " + ((TextField) f.get(2)).getString() + " " + ((TextField) f.get(3)).getString());
        assertTrue(((ChoiceGroup) f.get(4)).isSelected(0) && ((ChoiceGroup) f.get(4)).isSelected(1));
        press(main.backLabel);

        Phone.restart();
        Phone.waitFor("Reg");
        main.instance.navigate(1);
        Thread.sleep(300);
        // The entry marked to connect at start makes the app ask by its label before the list is
        // shown.
        assertEquals(main.strings.get(main.connectToKey) + " Office?", text(0));
        press(main.cancelLabel);
        assertTrue(rows(), rows().contains(list));
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        press(main.newAddressLabel);
        Phone.type(0, "77");
        Phone.type(1, "gone");
        press(main.saveLabel);
        // n counts the new entry: Cancel must keep it, while Yes must drop one entry and the row
        // label read here.
        int n = main.addressStore.entries.size();
        String label = ((List) Phone.current()).getString(0);
        press(main.deleteLabel);
        assertEquals(main.strings.get(main.delAccountKey) + " gone@77 " + main.strings.get(main.noPasswordKey) + " \n"
                + main.strings.get(main.sureLabel), text(0));
        press(main.cancelLabel);
        assertEquals(n, main.addressStore.entries.size());
        press(main.deleteLabel);
        press(main.yesLabel);
        assertEquals(n - 1, main.addressStore.entries.size());
        assertFalse(rows(), rows().contains(label));
    }

    @Test
    public void remindersThenUnregisteredSelectConnects() throws Exception {
        // Relies on @Before having passed the reminder at least once in this run.
        assertEquals(main.strings.get("Reminding"), reminder);
        assertEquals(1, main.settings.getInt("Reminding")); // "do not remind" ticked
        Phone.select(0);
        assertEquals(main.strings.get(main.unregLabel), Phone.current().getTitle());
        assertFalse(text(0), text(0).contains("|") || text(0).contains("~"));
        press(main.okLabel);
        // OK opens a session to the gate set in @Before, where nothing listens; Cancel on the
        // session screen returns to the list.
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
        assertNotNull(main.connection);
        assertEquals(main.instance.userName + "@" + main.instance.hostName, Phone.current().getTitle());
        press(main.cancelLabel);
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
    }

    @Test
    public void trafficAboutAndExit() throws Exception {
        main.settings.setInt(main.incomingKey, 20480);
        main.trafficOut = 7;
        press(main.trafficLabel);
        String t = text(0);
        // 20480 bytes is at least 10240, so it shows as 20480 / 1024 = 20 KB, while 7 stays in
        // bytes.
        assertTrue(t, t.startsWith(main.strings.get(main.totalLabel) + ":\n" + main.strings.get(main.incomingKey) + " - 20 KB\n"));
        assertTrue(t, t.endsWith(main.strings.get(main.outgoingKey) + " - 7 B"));
        press(main.clearLabel);
        assertEquals(0, main.settings.getInt(main.incomingKey) + main.trafficOut);
        assertFalse(text(0), text(0).contains("KB") || text(0).contains("7 B"));
        press(main.backLabel);

        press(main.aboutLabel);
        LoadingCanvas about = (LoadingCanvas) Phone.current();
        // Key 5 leaves the about canvas; waitFor then blocks until the address-book title is
        // shown.
        about.keyPressed('5');
        Phone.waitFor(main.strings.get(main.addressBookLabel));

        List book = (List) Phone.current();
        press(main.exitLabel);
        assertEquals(main.strings.get(main.sureLabel), text(0));
        // No keeps the same List object on screen and main.instance alive.
        press(main.noLabel);
        assertSame(book, Phone.current());
        assertNotNull(main.instance);
    }
}
