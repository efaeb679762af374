import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** With a start password set, the address book is stored encrypted under it. */
public class AddressCryptoTest {
    @BeforeClass
    public static void toAddressBook() throws Exception {
        Phone.start();
        toBook();
    }

    /** From the registration screen to the address book, past the reminder. */
    static void toBook() throws Exception {
        at(main.SCREEN_REGISTER);
        main.instance.navigate(1);
        at(main.instance.screenState);
        if (main.instance.screenState == main.SCREEN_ALERT) {
            Phone.press(main.strings.get(main.okLabel));
        }
        at(main.SCREEN_ADDRESS_LIST);
    }

    static void at(int screen) throws Exception {
        for (int i = 0; i < 50 && (main.instance.screenState != screen || Phone.current() != main.activeDisplayable); i++) {
            Thread.sleep(100);
        }
        assertEquals(Phone.describe(Phone.current()), screen, main.instance.screenState);
    }

    /** Setup, item O5: the start password, typed twice, saved; back to the address book. */
    static void setStartPassword(String password) throws Exception {
        Phone.press(main.strings.get(main.setupLabel));
        Phone.select(5);
        Phone.type(0, password);
        Phone.type(1, password);
        Phone.press(main.strings.get(main.saveLabel));
        Phone.press(main.strings.get(main.backLabel));
        at(main.SCREEN_ADDRESS_LIST);
    }

    /** Forgets main's derived key, as a restart does. */
    static void forgetKey() throws Exception {
        Field f = main.class.getDeclaredField("keyBytes");
        f.setAccessible(true);
        f.set(main.instance, null);
    }

    /** The stored records (as a restart reads them), and main's decryption of them with this password. */
    static String[] book(String password) throws Exception {
        Vector keys = new Vector(), records = new Vector();
        new SettingsStore(main.addressBookLabel, 1000).loadList(keys, records);
        StringBuffer raw = new StringBuffer(), plain = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            forgetKey();
            raw.append(records.elementAt(i)).append('\n');
            plain.append(main.instance.transformText((String) records.elementAt(i), password, false)).append('\n');
        }
        forgetKey();
        return new String[] {raw.toString(), plain.toString()};
    }

    @Test
    public void savedAddressIsEncryptedAndReadsBackOnlyWithThePassword() throws Exception {
        setStartPassword("pw1");
        Phone.press(main.strings.get(main.newAddressLabel));
        at(main.SCREEN_EDIT_ADDRESS);
        String[] fields = {"12-345-678", "alice", "secret", "Office"};
        for (int i = 0; i < 4; i++) {
            Phone.type(i, fields[i]);
        }
        Phone.press(main.strings.get(main.saveLabel));
        at(main.SCREEN_ADDRESS_LIST);
        String[] book = book("pw1");
        for (String field : fields) {
            assertTrue(field, book[0].indexOf(field) < 0);
        }
        assertTrue(book[1], book[1].indexOf("alice") >= 0 && book[1].indexOf("Office") >= 0);
        assertTrue(book("pw2")[1].indexOf("alice") < 0);

        // a restart (a new run knows neither): the password given at the start prompt opens the book
        main.instance.keyPhrase = "";
        forgetKey();
        Phone.restart();
        at(main.SCREEN_ALERT);
        Phone.type(1, "pw1");
        Phone.press(main.strings.get(main.okLabel));
        toBook();
        assertTrue(Phone.describe(Phone.current()), Phone.describe(Phone.current()).indexOf("Office") >= 0);
    }

    @Test
    public void changingTheStartPasswordReencryptsTheBook() throws Exception {
        setStartPassword("old");
        assertTrue(book("old")[1].indexOf("10-000-000") >= 0);
        setStartPassword("new");
        assertTrue(book("old")[1].indexOf("10-000-000") < 0);
        assertTrue(book("new")[1].indexOf("10-000-000") >= 0);
    }
}
