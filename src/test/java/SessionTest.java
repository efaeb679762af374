/*
 * Drives the phone app end to end against a PC server started by Phone.standIn in a temporary
 * folder holding hello.txt, with user demo and password secret. standIn first stores that server's
 * address as the Gate through the Setup screens. Each test then reaches the session screen through
 * connect, which uses book and a fresh address, and checks what the screen shows and what the PC's
 * log received. The shared Phone.log, Phone.seen and main.connection carry state between tests, so
 * end closes any connection left open. Tests that stop the server or switch to HTTP restore the
 * Gate or protocol in a finally block for the tests after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session screen against the stand-in PC (user demo, password secret), tried as a new user would: the Gate is
 * set in Setup, an address is added in the address book and connected; one test per job.
 */
public class SessionTest {
    /**
     * The PC's log lines, also read by Phone.got when checking what the app sent.
     */
    static final java.util.List<String> log = Phone.log;
    /**
     * Temporary folder the PC serves; its name appears in the dir answer.
     */
    static File dir;

    @BeforeClass
    public static void standIn() throws Exception {
        dir = Files.createTempDirectory("pc").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "Hello".getBytes());
        Phone.standIn(dir.getPath(), "secret");
        Phone.start();
        Phone.waitFor("Reg");
        // The Gate is entered from the registration screen, and the assert below checks it was
        // stored exactly as typed.
        setup(1, "localhost:" + Phone.port); // from the registration screen, as Setup stores it
        assertEquals("localhost:" + Phone.port, main.settings.getString(main.gateKey));
        // The two Back presses in setup leave Setup, so the registration screen must come back
        // before any test starts.
        Phone.waitFor("Reg");
    }

    @AfterClass
    public static void stop() {
        Phone.pc.destroy();
    }

    @After
    public void end() {
        // A session left open by a finished or failed test is closed and cleared, so the next
        // connect starts without a live connection.
        if (main.connection != null) {
            main.connection.close();
            main.connection = null;
        }
    }

    /**
     * Turns a string key from main into the text the app shows, which is what Phone.press and the
     * screen descriptions use.
     */
    static String L(String key) {
        return main.strings.get(key);
    }

    static void press(String key) throws Exception {
        Phone.press(L(key));
    }

    static String screen() throws Exception {
        return Phone.describe(Phone.current());
    }

    /** Setup, connection type, row 0 (protocol: the choice) or 1 (online server: the text); Save, Back, Back. */
    static void setup(int row, Object value) throws Exception {
        press(main.setupLabel);
        Phone.select(8);
        Phone.select(row);
        if (row == 1) {
            Phone.type(0, (String) value);
        } else {
            ((ChoiceGroup) ((Form) Phone.current()).get(1)).setSelectedIndex((Integer) value, true);
        }
        press(main.saveLabel);
        press(main.backLabel);
        press(main.backLabel);
    }

    /** From behind the gate to the address book. */
    static void book() throws Exception {
        main.instance.navigate(1);
        // navigate returns before the screen changes, so the wait is on main.activeDisplayable
        // becoming the current screen.
        Phone.until("address book", () -> Phone.current() == main.activeDisplayable);
        if (main.instance.screenState == main.SCREEN_ALERT) {
            press(main.okLabel); // the reminder
        }
    }

    /** Address book, New address (10-000-000, demo, the password), Save, connect it; waits for the answer. */
    static void connect(String password) throws Exception {
        book();
        press(main.newAddressLabel);
        Phone.type(0, "10-000-000");
        Phone.type(1, "demo");
        Phone.type(2, password);
        press(main.saveLabel);
        Phone.select(0);
        // Marks where this attempt begins in the PC's log, so the login line checked afterwards
        // belongs to it.
        Phone.seen = log.size();
        press(main.okLabel); // unregistered: connect anyway
        // Both outcomes end the wait: Disconnect appears on success and Reconnect on failure.
        Phone.until("answer", () -> screen().contains("<" + L(main.disconnectLabel) + ">") || screen().contains("<" + L(main.reconnectLabel) + ">"));
    }


    /** Waits for the session screen to show a row starting with this text. */
    static void row(String text) throws Exception {
        Phone.until("row " + text, () -> screen().contains("[" + text));
    }

    /** Run: types the command into the Run box and sends it. */
    static void run(String command) throws Exception {
        press(main.runLabel);
        ((TextBox) Phone.current()).setString(command);
        press(main.sendLabel);
        String sent = "E " + command;
        // For the traffic test's 1000-x echo, the sent line "E echo xxx…" is 1007 characters, and
        // only its first 70 are compared.
        assertEquals(sent.substring(0, Math.min(70, sent.length())), Phone.got("E ")); // as far as the stand-in logs it
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 32 characters in the form the
     * login line carries.
     */
    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            b.append(String.format("%02x", x & 255));
        }
        return b.toString();
    }

    @Test
    public void connectShowsLoggedInMessageAndSessionCommands() throws Exception {
        connect("secret");
        String s = screen();
        assertTrue(s, s.startsWith("javax.microedition.lcdui.List 'demo@10-000-000' [Connected to computer 10-000-000 as demo (desktop ...]"));
        assertTrue(s, s.contains("[" + L(main.connectToKey) + " localhost:" + Phone.port + "]"));
        for (String c : new String[] {main.desktopLabel, main.fmLabel, main.commandsLabel, main.runLabel, main.disconnectLabel, main.setupLabel}) {
            assertTrue(s, s.contains("<" + L(c) + ">"));
        }
        assertFalse(s, s.contains("<" + L(main.reconnectLabel) + ">"));
        // the hash of the password as the stand-in checks it; the gate code it issued is saved and sent again
        assertEquals("L|1|demo|" + md5("secret") + "|10-000-000|", Phone.got("L|"));
        // A second got returns the next login line, which now ends in the eight-digit hex gate
        // code.
        assertTrue(Phone.got("L|").matches("L\\|1\\|demo\\|" + md5("secret") + "\\|10-000-000\\|[0-9A-F]{8}"));
    }

    @Test
    public void wrongPasswordFailsWithReconnect() throws Exception {
        connect("wrong");
        String s = screen();
        assertTrue(s, s.contains("[Wrong user name or password]"));
        assertTrue(s, s.contains("<" + L(main.reconnectLabel) + ">") && s.contains("<" + L(main.cancelLabel) + ">"));
        assertFalse(s, s.contains("<" + L(main.desktopLabel) + ">"));
        // The log mark is moved past the failed login, so got returns the Reconnect attempt's
        // line.
        Phone.seen = log.size();
        press(main.reconnectLabel);
        assertEquals("L|1|demo|" + md5("wrong") + "|10-000-000|", Phone.got("L|"));
        // The retry counts as finished once connectionState reaches 2, and only then is Cancel
        // pressed.
        Phone.until("second failure", () -> main.instance.connectionState == 2);
        press(main.cancelLabel);
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
    }

    @Test
    public void runAnswersAndHistoryOffersItAgain() throws Exception {
        connect("secret");
        run("echo Hello PC");
        row("Hello PC");
        press(main.runLabel);
        press(main.historyLabel);
        assertEquals("echo Hello PC", ((List) Phone.current()).getString(0));
        Phone.select(0);
        assertEquals("E echo Hello PC", Phone.got("E "));
        // The same answer must appear twice in a row, once from the first run and once from the
        // history run.
        Phone.until("second answer", () -> screen().indexOf("[Hello PC] [Hello PC]") > 0);
    }

    @Test
    public void listMessageOpensAsListAndRowsInTheViewer() throws Exception {
        connect("secret");
        run("dir");
        row("Files " + dir.getName());
        Phone.select(0);
        // The regex keeps everything from the first '[' to the last ']', and with one file in the
        // folder this is "[hello.txt]".
        assertEquals("[hello.txt]", screen().replaceAll("^[^\\[]*(\\[.*\\]).*$", "$1"));
        Phone.select(0);
        Phone.until("viewer", () -> Phone.current() instanceof TextViewer);
        // The viewer's text is private, so it is read by reflection.
        java.lang.reflect.Field f = TextViewer.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(Phone.current());
        // Size:5 comes from the five bytes of "Hello" written in standIn.
        assertTrue(text, text.startsWith("hello.txt Size:5 bytes Modified:"));
    }

    @Test
    public void commandsOpensEmpty() throws Exception {
        connect("secret");
        press(main.commandsLabel);
        assertEquals(L(main.commandsLabel), Phone.current().getTitle());
        assertEquals(0, ((List) Phone.current()).size()); // the hidden table c is not shipped
        press(main.backLabel);
        assertEquals(main.SCREEN_CONNECTIONS, main.instance.screenState);
    }

    @Test
    public void editableTextIsEditedAndSentBack() throws Exception {
        connect("secret");
        run("edit");
        Phone.until("editable text", () -> ((LogEntry) main.instance.messages.lastElement()).code == 6 && ((List) Phone.current()).size() == 3);
        // The entry's own text is kept so the edit box's starting contents can be compared with
        // it.
        String pcText = ((LogEntry) main.instance.messages.lastElement()).text;
        Phone.select(0);
        TextBox box = (TextBox) Phone.current();
        assertEquals(pcText, box.getString());
        box.setString("Edited on the phone");
        press(main.sendLabel);
        assertEquals("P Edited on the phone", Phone.got("P "));
        // "Edited on the phone" has 19 characters.
        row("Text window updated: 19 characters");
        run("edit");
        // A second edit answers with the phone's text, which shows the PC kept what was sent back.
        Phone.until("edited text back", () -> ((LogEntry) main.instance.messages.lastElement()).text.equals("Edited on the phone"));
    }

    @Test
    public void aStoppedServerIsReportedAtOnce() throws Exception {
        connect("secret");
        // Killing the server process mid-session makes the app's next read fail.
        Phone.pc.destroy();
        try {
            Phone.until("failure", () -> screen().contains("<" + L(main.reconnectLabel) + ">"));
            assertTrue(screen(), screen().contains("[localhost:" + Phone.port + ": java.io.EOFException]"));
        } finally {
            // The server is started again and the Gate stored from the new Phone.port, so later
            // tests connect whether or not this test passed.
            Phone.standIn(dir.getPath(), "secret");
            main.settings.setString(main.gateKey, "localhost:" + Phone.port);
        }
    }

    @Test
    public void disconnectReturnsToAddressBook() throws Exception {
        connect("secret");
        // The connection is captured before Disconnect so the stop flag can be checked on the one
        // that was closed.
        PollingConnection c = main.connection;
        press(main.disconnectLabel);
        assertEquals(main.SCREEN_ADDRESS_LIST, main.instance.screenState);
        assertEquals(L(main.addressBookLabel), Phone.current().getTitle());
        assertEquals("Q", Phone.got("Q"));
        assertTrue(c.stopRequested);
    }

    @Test
    public void sameWorksOverHttp() throws Exception {
        book();
        // Protocol index 1 is HTTP, and the finally block sets it back to 0.
        setup(0, 1);
        try {
            connect("secret");
            assertTrue(main.connection.http);
            row("Connected to computer 10-000-000 as demo");
            run("echo over HTTP");
            row("over HTTP");
            press(main.disconnectLabel);
            assertEquals("Q", Phone.got("Q"));
        } finally {
            book();
            setup(0, 0);
        }
    }

    @Test
    public void trafficShowsTheBytesOfTheSession() throws Exception {
        // Stored lifetime totals are read before the session, so the growth can be compared with
        // this session's counters.
        int totalIn = main.settings.getInt(main.incomingKey), totalOut = main.settings.getInt(main.outgoingKey);
        connect("secret");
        run("echo " + new String(new char[1000]).replace('\0', 'x'));
        // The 1000-character echo answer pushes incoming traffic past 1000.
        Phone.until("long answer", () -> main.trafficIn > 1000);
        Phone.seen = log.size();
        press(main.disconnectLabel);
        Phone.got("Q");
        Thread.sleep(300); // the stand-in's answer to it
        press(main.trafficLabel);
        int in = main.trafficIn, out = main.trafficOut;
        // The stored totals must grow by exactly the session counters, with nothing dropped or
        // counted twice.
        assertEquals(totalIn + in, main.settings.getInt(main.incomingKey));
        assertEquals(totalOut + out, main.settings.getInt(main.outgoingKey));
        // "echo " plus 1000 x's is 1005 characters, so outgoing traffic must be above the command
        // alone.
        assertTrue(out + " sent", out > 1005);
        String text = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        // The traffic screen's text ends with the last session's lines, with byte counts matching
        // the counters.
        assertTrue(text, text.endsWith(L(main.lastSessKey) + ":\n" + L(main.incomingKey) + " - " + in + " B\n" + L(main.outgoingKey) + " - " + out + " B"));
    }
}
