/*
 * Exercises the registration screen against a licence URL on a loopback port. pointAtLoopback
 * rewrites the Registration-URL line in a temporary copy of main.jad and starts the app with it
 * once. Each test begins from the Reg1 screen: register types a key and presses Register, text
 * waits out SCREEN_REG_WAIT and reads the reply, and detailsThenBack opens Details and returns.
 * Tests vary what listens on the port (nothing, a LicenceServer process, or a ServerSocket that
 * never answers), and each leaves the app on the registration screen for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The registration screen, as a new user tries it against the licence stand-in (which always refuses). */
public class RegistrationTest {
    static int port;

    @BeforeClass
    public static void pointAtLoopback() throws Exception {
        // Opening and closing a socket on port 0 finds a port that is free at that moment. Nothing
        // listens on it until a test binds it, which noServerShowsTheConnectionError relies on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File jad = File.createTempFile("reg", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // replaceAll swaps only the rest of the Registration-URL line, since .* stops at the
            // line end.
            w.write(new String(Files.readAllBytes(Paths.get("main.jad")), "UTF-8").replaceAll("Registration-URL: .*",
                    "Registration-URL: http://localhost:" + port + "/regServer/registration"));
        }
        // Phone.jad must be set before Phone.start, which starts the app only once per JVM.
        Phone.jad = jad.getPath();
        Phone.start();
        Phone.waitFor(main.strings.get("Reg1"));
    }

    /** A well-formed key: 15 characters whose characters 1-3 are the checksum of the others. */
    static final String KEY = "a285abcdefghijk";

    static void register(String key) throws Exception {
        Phone.waitFor(main.strings.get("Reg1"));
        assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
        // Item 2 of the registration form is the key field.
        Phone.type(2, key);
        Phone.press(main.strings.get(main.registerLabel));
    }

    static String text() throws Exception {
        // Polls for up to about 10 s for the request to end. The reply is then either an Alert or
        // the first StringItem of an error Form.
        for (int i = 0; i < 100 && main.instance.screenState == main.SCREEN_REG_WAIT; i++) {
            Thread.sleep(100);
        }
        Object d = Phone.current();
        return d instanceof Alert ? ((Alert) d).getString() : ((StringItem) ((Form) d).get(0)).getText();
    }

    /** Shows the error screen's Details, then goes back with Ok: the app is on the registration screen, unlicensed. */
    static String detailsThenBack() throws Exception {
        Phone.press(main.strings.get(main.detailsLabel));
        String details = ((Alert) Phone.current()).getString();
        Phone.press("OK");
        Phone.press(main.strings.get(main.okLabel));
        Phone.waitFor(main.strings.get("Reg1"));
        // An empty L2 setting after returning shows that no licence was stored.
        assertEquals("", main.settings.getString("L2"));
        return details;
    }

    @Test
    public void malformedKeysAreRefusedOnTheScreen() throws Exception {
        // Keys of 3 characters, of 15 with the last character changed, and of 16 characters. Each
        // must be refused on the phone with the Reg3 text.
        for (String bad : new String[] {"abc", KEY.substring(0, 14) + "l", KEY + "x"}) {
            register(bad);
            assertEquals(bad, main.strings.get("Reg3"), text());
            Phone.press("OK");
            assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
        }
    }

    @Test
    public void wellFormedKeyGetsTheStandInsRefusal() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/licence/LicenceServer.java",
                "" + port).redirectErrorStream(true).redirectOutput(new File("target/licence-stand-in.log")).start();
        try {
            // Polls for up to 15 s until the server process accepts a connection, so the request
            // cannot meet a port that is still closed.
            for (int i = 0; i < 150; i++) {
                try (Socket s = new Socket("localhost", port)) {
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            register(KEY);
            assertEquals(main.strings.get(Util.errorText(2)), text());
            assertEquals(main.strings.get("NoDetail"), detailsThenBack());
        } finally {
            // Waiting for the process to end frees the port for later tests that bind it or expect
            // nothing on it.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void noServerShowsTheConnectionError() throws Exception {
        register(KEY);
        assertEquals(main.strings.get("ErrConRegSer"), text());
        assertTrue(detailsThenBack().indexOf("Connect") >= 0);
    }

    @Test
    public void trialSendsNothingWithoutADeviceId() throws Exception {
        try (ServerSocket listening = new ServerSocket(port)) {
            Phone.waitFor(main.strings.get("Reg1"));
            Phone.press(main.strings.get(main.trialLabel));
            // Any connection within 1.5 s fails the test, so the timeout exception is the pass.
            listening.setSoTimeout(1500);
            try {
                listening.accept();
                fail("a trial request was sent");
            } catch (SocketTimeoutException expected) {
            }
            assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
        }
    }

    @Test
    public void infoShowsTheVersionAndTheDeviceId() throws Exception {
        Phone.waitFor(main.strings.get("Reg1"));
        Phone.press(main.strings.get(main.infoLabel));
        Form info = (Form) Phone.current();
        assertEquals(main.appName + " ver. " + main.appVersion, ((StringItem) info.get(0)).getText());
        assertTrue(((StringItem) info.get(1)).getText().startsWith(main.strings.get("deviceID") + " "));
        Phone.press(main.strings.get(main.okLabel));
        assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
    }

    @Test
    public void cancelAbortsTheRequest() throws Exception {
        try (ServerSocket silent = new ServerSocket(port)) {
            register(KEY);
            assertEquals(main.SCREEN_REG_WAIT, main.instance.screenState);
            // Accepting without ever answering holds the app in SCREEN_REG_WAIT while Cancel is
            // pressed.
            Socket request = silent.accept();
            Phone.press(main.strings.get(main.cancelLabel));
            request.close(); // the aborted request now ends (a retry finds no server): its error must not be shown
            silent.close();
            // Gives any late error from the aborted request time to appear before the screen is
            // checked.
            Thread.sleep(1500);
            assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
            assertTrue(Phone.current() instanceof Form);
        }
    }
}
