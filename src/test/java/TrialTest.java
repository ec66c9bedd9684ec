/*
 * Checks the purchase screen (screenState 127) that a new game reaches when autoPay is off.
 * unpaidAtThePurchaseScreen leaves an open Phone on that screen, and the caller must close it. The
 * paid case sets AuthClient.paid to true and uses a file record store under a unique id. A second
 * Phone then checks that the payment was remembered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The purchase screen after the trial time. */
class TrialTest {

    static Phone unpaidAtThePurchaseScreen(String... args) throws Exception {
        Phone phone = new Phone(args);
        phone.autoPay = false;
        phone.newGame();
        phone.waitFor("the purchase screen", () -> phone.num("screenState") == 127);
        // Returns only after scrollX reaches 10, so the screen is already running when the caller
        // presses keys.
        phone.waitFor("the notice to scroll", () -> phone.num("scrollX") >= 10);
        return phone;
    }

    @Test
    void unpaidConfirmStaysOnThePurchaseScreenAndCancelReturnsToTheMenu() throws Exception {
        try (Phone phone = unpaidAtThePurchaseScreen()) {
            // While unpaid, confirming counts no authorisation try and sends no message.
            phone.key(Phone.FIRE);
            assertEquals(127, phone.num("screenState"));
            assertEquals(0, phone.num("authTries"));
            assertEquals(0, phone.num("smsSent"));
            phone.key(Phone.SOFT1);
            assertEquals(11, phone.num("screenState"));
        }
    }

    @Test
    void paidTakesTwoMessagesResumesAndIsRememberedWhenTheGameStartsAgain() throws Exception {
        String id = "trial-test-" + System.nanoTime();
        try {
            try (Phone phone = unpaidAtThePurchaseScreen("--rms", "file", "--id", id)) {
                phone.set("AuthClient", "paid", true);
                // The first confirm makes one authorisation try and stays on the screen; the
                // second sends one message and resumes the game (screenState 1).
                phone.key(Phone.FIRE);
                assertEquals(1, phone.num("authTries"));
                assertEquals(127, phone.num("screenState"));
                phone.key(Phone.FIRE);
                assertEquals(1, phone.num("smsSent"));
                assertEquals(1, phone.num("screenState"));
            }
            try (Phone phone = new Phone("--rms", "file", "--id", id)) {
                phone.autoPay = false;
                phone.key(Phone.FIRE);
                // On the new Phone, smsSent is still 1 before any game starts, so it was read back
                // from the store.
                assertEquals(1, phone.num("smsSent"));
                assertNotNull(phone.get("zbImage"));
                phone.newGame();
                // Over 210 idle ticks pass in the game without the purchase screen appearing, so
                // the kept payment is honoured.
                phone.waitFor("the trial time to pass", () -> phone.num("idleTicks") > 210);
                assertEquals(1, phone.num("screenState"));
            }
        } finally {
            SaveTest.delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        }
    }
}
