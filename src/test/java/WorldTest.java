/*
 * Walks the hero through chapter 0 by key presses and checks position, facing, scene, the running
 * event and the state each event changes. at compares x, y and frame as one string, so a failure
 * shows all three. command looks up the type of the command that activeEvent and eventStep point
 * at. '4', '2', '6' and '8' act as LEFT, UP, RIGHT and DOWN. The frames seen are 0 after left, 2
 * after up, 4 after right and 6 after down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Chapter 0's world, walking, events and dialogue, and the chapter's end. */
class WorldTest {

    static void at(Phone phone, int x, int y, int frame) {
        assertEquals(x + "," + y + " facing " + frame, phone.num("heroX") + "," + phone.num("heroY") + " facing " + phone.num("heroFrame"));
    }

    /** The type of the command the running event stands at. */
    static int command(Phone phone) {
        return phone.of("commandTypes", phone.of("eventCommands", phone.num("activeEvent"), phone.num("eventStep")));
    }

    @Test
    void newGameLoadsChapterZeroAndRunsTheFirstStepDialogueOverTwoPages() throws Exception {
        try (Phone phone = new Phone()) {
            // FIRE leaves the splash and FIRE on entry 0 starts a new game, showing the loading
            // screen (14) for chapter 0.
            phone.keys(Phone.FIRE, Phone.FIRE);
            assertEquals(14, phone.num("screenState"));
            assertEquals(0, phone.num("chapter"));
            phone.waitFor("the progress bar", () -> phone.num("loadProgress") > 20);
            // Event 0 starts by itself as the first scene opens, before any key.
            phone.waitFor("the first scene", () -> phone.num("screenState") == 1 && phone.num("activeEvent") == 0);
            at(phone, 3, 3, 0);
            assertEquals(6, command(phone));
            assertEquals(0, phone.num("subIndex"));
            // The first FIRE turns the dialogue page, subIndex 0 to 1, within the same command.
            // The second ends the event, leaving activeEvent -1 and the hero facing 6.
            phone.key(Phone.FIRE);
            assertEquals(1, phone.num("subIndex"));
            assertEquals(6, command(phone));
            phone.key(Phone.FIRE);
            assertEquals(-1, phone.num("activeEvent"));
            at(phone, 3, 3, 6);
            assertEquals("去找村長問問", phone.get("questText"));
        }
    }

    @Test
    void walkingMovesOneTileTurnsAndIsStoppedByTreesAndPeople() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            phone.key(Phone.UP);
            // From 3,3, UP moves one tile and faces 2, and the view focus follows the hero to 3,2.
            at(phone, 3, 2, 2);
            assertEquals(3, phone.of("focusX"));
            assertEquals(2, phone.of("focusY"));
            phone.key('4');
            at(phone, 2, 2, 0);
            // UP moves to 2,1; '2' then only turns, since the tile above is blocked.
            phone.keys(Phone.UP, '2');
            at(phone, 2, 1, 2);
            // '6' and two RIGHTs move three tiles to 5,1. '8' only turns to face 6 because the way
            // down is blocked, and the focus stays at 5.
            phone.keys('6', Phone.RIGHT, Phone.RIGHT);
            at(phone, 5, 1, 4);
            phone.key('8');
            at(phone, 5, 1, 6);
            assertEquals(5, phone.of("focusX"));
        }
    }

    @Test
    void theElderGivesAndSetsTheSwitchTheGuardWaitsOnAndTheEastRegionChangesTheScene() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // DOWN and four RIGHTs reach 7,4; the fifth RIGHT is blocked and only faces the hero
            // right, toward the person FIRE then talks to (event 3).
            phone.keys(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
            at(phone, 7, 4, 4);
            phone.key(Phone.FIRE);
            assertEquals(3, phone.num("activeEvent"));
            phone.finish();
            phone.keys(Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.FIRE);
            assertEquals(1, phone.num("activeEvent"));
            phone.finish();
            // Event 1 gives item 20, 200 money and stat 30 of 18. It also unlocks entry 3, sets
            // switch 0 and changes the quest text.
            assertEquals(1, phone.at("inventory", 20));
            assertEquals(200, phone.num("money"));
            assertEquals(18, phone.at("stats", 30));
            assertEquals(1, phone.at("unlocked", 3));
            assertTrue(((boolean[]) phone.get("switches"))[0]);
            assertEquals("到東邊的原野去", phone.get("questText"));
            // FIRE again right after event 1 now starts event 2.
            phone.key(Phone.FIRE);
            assertEquals(2, phone.num("activeEvent"));
            phone.finish();
            // Stepping DOWN and RIGHT starts event 4 without FIRE and moves the focus to 8 while
            // it runs. When it ends, object 1 is in state 0, object 2 in state 1, and the focus is
            // back at 6.
            phone.keys(Phone.DOWN, Phone.RIGHT);
            assertEquals(4, phone.num("activeEvent"));
            assertEquals(8, phone.of("focusX"));
            phone.finish();
            assertEquals(0, phone.of("objectStates", 1));
            assertEquals(1, phone.of("objectStates", 2));
            assertEquals(6, phone.of("focusX"));
            // Walking east off the map enters scene 1 at 1,3. Walking west from there returns to
            // scene 0 at 8,4, facing left.
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
            assertEquals(1, phone.num("sceneIndex"));
            at(phone, 1, 3, 4);
            phone.key(Phone.LEFT);
            assertEquals(0, phone.num("sceneIndex"));
            at(phone, 8, 4, 0);
        }
    }

    @Test
    void theChestChangesItsSpriteAndGivesAWeaponOnce() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // Opening the chest sets object 3's sprite to 12 and gives one of item 1. A second
            // FIRE there starts no event, and the count stays 1.
            phone.keys(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.FIRE);
            phone.finish();
            assertEquals(12, phone.of("objectSprites", 3));
            assertEquals(1, phone.at("inventory", 1));
            phone.key(Phone.FIRE);
            assertEquals(-1, phone.num("activeEvent"));
            assertEquals(1, phone.at("inventory", 1));
        }
    }

    @Test
    void thePartnerJoinsAndTheChapterEndWalksTheHeroThenReturnsToTheMenu() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            phone.toPartner();
            // After toPartner the mode is 2 and object 1 is in state 0. Stats 0 and 10 are 2, stat
            // 31 is 21, and entry 10 is unlocked.
            assertEquals(2, phone.num("gameMode"));
            assertEquals(0, phone.of("objectStates", 1));
            assertEquals(2, phone.at("stats", 0));
            assertEquals(2, phone.at("stats", 10));
            assertEquals(21, phone.at("stats", 31));
            assertEquals(1, phone.at("unlocked", 10));
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
            at(phone, 10, 1, 2);
            // Reaching 10,1 facing up and pressing FIRE leaves the event at a type 8 command; one
            // more FIRE ends the chapter on the main menu.
            assertEquals(8, command(phone));
            phone.key(Phone.FIRE);
            assertEquals(11, phone.num("screenState"));
        }
    }

    @Test
    void theCaveHaltsTheGame() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            phone.toPartner();
            phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            // RIGHT and then four DOWNs lead into scene 2.
            assertEquals(2, phone.num("sceneIndex"));
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
            assertEquals(15, command(phone));
            // At the type 15 command, LEFT neither moves nor turns the hero and SOFT1 opens no
            // menu. The event stays at that command.
            phone.keys(Phone.LEFT, Phone.SOFT1);
            at(phone, 6, 1, 4);
            assertEquals(0, phone.num("menuState"));
            assertEquals(15, command(phone));
        }
    }
}
