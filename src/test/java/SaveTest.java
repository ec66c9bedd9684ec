/*
 * Drives the game through a Phone and checks the system menu's save entry, Continue from the main
 * menu, and a save that cannot be written. saved joins the game's saved fields into one string, so
 * a single assertEquals before and after shows every difference at once. A test that must outlive
 * one Phone passes the same --rms file --id pair to each instance. It then removes that directory
 * under ~/.microemulator in finally with delete.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The system menu's save, and Continue, also after the emulator is started again. */
class SaveTest {

    /** What a save keeps: place, party, money, stats, experience, items, skills, switches, quest, and every scene's changes. */
    static String saved(Phone phone) {
        StringBuilder s = new StringBuilder();
        for (String field : new String[] {"chapter", "sceneIndex", "heroX", "heroY", "heroFrame", "gameMode", "money", "questText"})
            s.append(field).append('=').append(phone.get(field)).append(' ');
        short[] stats = (short[]) phone.get("stats");
        // Only stats 0 to 19, 30 and 31 are compared, so a change to any other stat goes unnoticed
        // here.
        s.append(Arrays.toString(Arrays.copyOf(stats, 20))).append(stats[30]).append(',').append(stats[31]);
        // copyOfRange with 1 and 32 takes slots 1 to 31; slot 0 is left out.
        s.append(Arrays.toString(Arrays.copyOfRange((byte[]) phone.get("inventory"), 1, 32)));
        s.append(Arrays.toString((byte[]) phone.get("equipment"))).append(Arrays.toString((byte[]) phone.get("unlocked")));
        s.append(Arrays.toString((boolean[]) phone.get("switches")));
        Object scenes = phone.get("scenes");
        // The scenes are read with java.lang.reflect.Array because their element type is not named
        // here; each element is passed to get with one of the four EventScene field names.
        for (int i = 0; i < Array.getLength(scenes); i++)
            for (String field : new String[] {"map", "objectSprites", "objectStates", "eventModes"})
                s.append(Arrays.deepToString(new Object[] {phone.get("EventScene", field, Array.get(scenes, i))}));
        return s.toString();
    }

    @Test
    void theSystemMenuContinuesSavesAndGoesBackToTheMainMenuWhichThenOffersContinue() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // SOFT2 opens the system menu and FIRE on its first entry continues, which closes it
            // again, leaving menuState 0.
            phone.keys(Phone.SOFT2, Phone.FIRE);
            assertEquals(0, phone.num("menuState"));
            phone.keys(Phone.SOFT2, Phone.DOWN);
            // The cursor goes to -1 while writing and to -2 once the save completed, and the two
            // waits expect that order.
            phone.send(Phone.FIRE);
            phone.waitFor("saving", () -> phone.num("menuCursor") == -1);
            phone.waitFor("saved", () -> phone.num("menuCursor") == -2);
            phone.waitFor("the game", () -> phone.num("menuState") == 0 && phone.idle());
            // DOWN twice and FIRE lead to the main menu (screenState 11); one DOWN from entry 0
            // now lands on 1, which TitleTest shows is skipped while no save exists.
            phone.keys(Phone.SOFT2, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            assertEquals(11, phone.num("screenState"));
            phone.key(Phone.DOWN);
            assertEquals(1, phone.num("menuIndex"));
        }
    }

    @Test
    void continueRestoresTheGameAlsoAfterARestart() throws Exception {
        // nanoTime makes the record store id unique, so an earlier run leaves no save behind for
        // this one.
        String id = "save-test-" + System.nanoTime();
        String before;
        try {
            try (Phone phone = new Phone("--rms", "file", "--id", id)) {
                phone.newGame();
                // Opens the chest, then equips its weapon after the partner joins, so the save
                // holds a changed sprite, an item, equipment and a joined partner.
                phone.keys(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.FIRE);
                phone.finish();
                phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN);
                phone.toPartner();
                phone.keys(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.SOFT1, Phone.SOFT1);
                assertEquals(1, phone.at("equipment", 0));
                ((short[]) phone.get("stats"))[30] = 28000;
                before = saved(phone);
                // Saves, goes back to the main menu and picks Continue (entry 1) in the same run,
                // so the state must match even before any restart.
                phone.keys(Phone.SOFT2, Phone.DOWN, Phone.FIRE, Phone.SOFT2, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
                phone.waitFor("the game", () -> phone.num("screenState") == 1 && phone.idle());
                assertEquals(before, saved(phone));
            }
            try (Phone phone = new Phone("--rms", "file", "--id", id)) {
                // On a fresh Phone with the same id, FIRE leaves the splash, and DOWN reaches
                // Continue only because the file store holds the save.
                phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
                phone.waitFor("the game", () -> phone.num("screenState") == 1 && phone.idle());
                assertEquals(before, saved(phone));
            }
        } finally {
            delete(new File(System.getProperty("user.home"), ".microemulator/" + id));
        }
    }

    @Test
    void aSaveThatCannotBeWrittenIsNotReportedAsComplete() throws Exception {
        String id = "save-test-" + System.nanoTime();
        File config = new File(System.getProperty("user.home"), ".microemulator/" + id);
        try (Phone phone = new Phone("--rms", "file", "--id", id)) {
            phone.newGame();
            // Clears the path, makes sure the config directory exists, then puts an empty file at
            // suite-null so the save cannot be written there.
            delete(new File(config, "suite-null"));
            config.mkdirs();
            new File(config, "suite-null").createNewFile();
            phone.keys(Phone.SOFT2, Phone.DOWN);
            phone.send(Phone.FIRE);
            phone.waitFor("saving", () -> phone.num("menuCursor") == -1);
            // After the -1 saving state the cursor returns to 1 instead of -2, and the system menu
            // stays open.
            phone.waitFor("the system menu", () -> phone.num("menuCursor") == 1 && phone.idle());
            assertEquals(1, phone.num("menuState"));
        } finally {
            delete(config);
        }
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. listFiles
     * gives null for a plain file or a missing path, which ends the recursion. Failed deletes are
     * ignored.
     */
    static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }
}
