/*
 * Checks the title flow, with a fresh Phone for each case. It covers the splash (screenState 12)
 * timing out or being skipped by a key, and the main menu (11) cursor with no save present. It
 * also covers the three-tab help screen (13) and Exit ending the MIDlet. Each Phone is closed by
 * try-with-resources before the next one starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The splash, the main menu, help and exit. */
class TitleTest {

    @Test
    void splashGoesToTheMenuAfterAboutThreeSecondsOrAtOnceOnAKey() throws Exception {
        // start is taken before the Phone is built, so the 2500 ms bound also counts start-up
        // time.
        long start = System.currentTimeMillis();
        try (Phone phone = new Phone()) {
            assertEquals(12, phone.num("screenState"));
            phone.waitFor("the second splash image", () -> phone.num("startupTicks") > 10);
            assertEquals(12, phone.num("screenState"));
            phone.waitFor("the menu", () -> phone.num("screenState") == 11);
            assertTrue(System.currentTimeMillis() - start >= 2500);
        }
        try (Phone phone = new Phone()) {
            // A key leaves the splash at once, well before startupTicks reaches the point where
            // the splash would end by itself.
            phone.key(Phone.FIRE);
            assertEquals(11, phone.num("screenState"));
            assertTrue(phone.num("startupTicks") < 30);
        }
    }

    @Test
    void menuCursorWrapsAndSkipsContinueWithoutASave() throws Exception {
        try (Phone phone = new Phone()) {
            phone.key(Phone.FIRE);
            assertEquals(0, phone.num("menuIndex"));
            // With no save, entry 1 is skipped. DOWN goes 0 to 2 to 3 and wraps to 0, and UP from
            // 0 wraps to 3. '2' moves up, 3 to 2 and then 2 to 0 past 1, and '8' moves down, 0 to
            // 2.
            int[] down = {2, 3, 0};
            for (int expected : down) {
                phone.key(Phone.DOWN);
                assertEquals(expected, phone.num("menuIndex"));
            }
            phone.key(Phone.UP);
            assertEquals(3, phone.num("menuIndex"));
            phone.key('2');
            assertEquals(2, phone.num("menuIndex"));
            phone.key('2');
            assertEquals(0, phone.num("menuIndex"));
            phone.key('8');
            assertEquals(2, phone.num("menuIndex"));
        }
    }

    @Test
    void helpHasThreeTabsThatScrollAndLeftSoftGoesBack() throws Exception {
        try (Phone phone = new Phone()) {
            // FIRE leaves the splash, and DOWN from 0 reaches entry 2, help, because Continue is
            // skipped.
            phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
            assertEquals(13, phone.num("screenState"));
            assertEquals(0, phone.get("Menu", "selected"));
            String[] intro = (String[]) phone.get("textLines");
            assertTrue(intro.length > 5);
            // DOWN and UP scroll the text one line, moving listIndex from 0 to 1 and back, without
            // changing tab.
            phone.key(Phone.DOWN);
            assertEquals(1, phone.num("listIndex"));
            phone.key(Phone.UP);
            assertEquals(0, phone.num("listIndex"));
            phone.key(Phone.RIGHT);
            assertEquals(1, phone.get("Menu", "selected"));
            assertNotEquals(intro[0], ((String[]) phone.get("textLines"))[0]);
            // Tabs wrap both ways: RIGHT twice from 1 gives 2 and then 0, and LEFT from 0 gives 2.
            phone.keys(Phone.RIGHT, Phone.RIGHT);
            assertEquals(0, phone.get("Menu", "selected"));
            phone.key(Phone.LEFT);
            assertEquals(2, phone.get("Menu", "selected"));
            phone.key(Phone.SOFT1);
            assertEquals(11, phone.num("screenState"));
        }
    }

    @Test
    void exitEndsTheMidlet() throws Exception {
        try (Phone phone = new Phone()) {
            phone.keys(Phone.FIRE, Phone.UP);
            phone.send(Phone.FIRE);
            // The current MIDlet's class name is polled through MIDletBridge until it is no longer
            // AppMidlet.
            phone.waitFor("the MIDlet to end", () -> !phone.call(phone.type("org.microemu.MIDletBridge"), "getCurrentMIDlet")
                    .getClass().getName().equals("AppMidlet"));
        }
    }
}
