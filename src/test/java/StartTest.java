import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fresh start shows the registration screen: the gate is in force. */
public class StartTest {
    @Test
    public void freshStartShowsRegistration() throws Exception {
        Phone.start();
        Phone.waitFor("Reg");
        assertEquals(main.SCREEN_REGISTER, main.instance.screenState);
        String screen = Phone.describe(Phone.current());
        for (String label : new String[] {"Register", "Trial", "Setup", "Info", "Exit"}) {
            assertTrue(screen, screen.indexOf("<" + label + ">") >= 0);
        }
    }
}
