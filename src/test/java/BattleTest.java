/*
 * JUnit tests that give each test a fresh emulated phone through Phone and check the game's fields
 * after each key. toMonster and toDragon are route helpers that assume the hero stands where the
 * earlier steps left him, so their key sequences depend on the map layouts. Every test starts from
 * newGame and chains the helpers in order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Event battles and random encounters, attack, magic, items, escape, victory and defeat. */
class BattleTest {

    /** From the hero's start: the field, then talking to its monster starts the event battle. */
    static void toMonster(Phone phone) {
        phone.toField();
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.finish();
        // Talking first opens a dialogue; the battle screen, state 2, comes only after finish, and
        // enemy 1 is the field's monster.
        phone.waitFor("the battle", () -> phone.num("screenState") == 2);
        assertEquals(1, phone.num("enemyId"));
    }

    /** From the partner's place in the field to the forest, and down to the dragon: its battle. */
    static void toDragon(Phone phone) {
        phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Four steps down lead from the field into scene 2, so the check fails early if the route
        // stops working.
        assertEquals(2, phone.num("sceneIndex"));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.finish();
        phone.waitFor("the battle", () -> phone.num("screenState") == 2);
        assertEquals(30, phone.num("enemyId"));
    }

    @Test
    void winningGivesExperienceALevelAndGoldThenTheWonBattleEventBuildsTheBridge() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            toMonster(phone);
            assertEquals(0, phone.fight());
            assertEquals(0, phone.at("stats", 22));
            assertEquals(22, phone.at("stats", 30));
            // A level-up is expected to refill HP: stats 2 equals stats 1, which has grown past
            // 50.
            assertEquals(2, phone.at("stats", 0));
            assertTrue(phone.at("stats", 1) > 50);
            assertEquals(phone.at("stats", 1), phone.at("stats", 2));
            assertEquals(202, phone.num("money"));
            // experience, level-up, gold, and the drop when there is one
            assertEquals(phone.num("resultCount") == 4 ? 2 : 1, phone.at("inventory", 20));
            // Closing the result screen starts the won-battle event 1, whose dialogue pages
            // through subIndex before the map changes.
            phone.key(Phone.FIRE);
            assertEquals(1, phone.num("activeEvent"));
            phone.key(Phone.FIRE);
            assertEquals(1, phone.num("subIndex"));
            phone.key(Phone.FIRE);
            // During the event, focus moves to x 6, tile (6,3) becomes the passable value 6 and
            // object 0 is hidden. Afterwards focus returns to 4 and the hero can walk to x 6 over
            // the new tile.
            assertEquals(6, phone.of("focusX"));
            assertEquals(6, phone.of("map", 3, 6));
            assertEquals(0, phone.of("objectStates", 0));
            phone.key(Phone.FIRE);
            assertEquals(-1, phone.num("activeEvent"));
            assertEquals(4, phone.of("focusX"));
            phone.keys(Phone.RIGHT, Phone.RIGHT);
            assertEquals(6, phone.num("heroX"));
        }
    }

    @Test
    void aSpellCostingMoreMpThanLeftShowsThePopupAndACastSpendsMp() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            toMonster(phone);
            // RIGHT then FIRE opens magic, phase 1; DOWN picks the second spell, which costs more
            // than the 40 MP the hero has.
            phone.keys(Phone.RIGHT, Phone.FIRE);
            assertEquals(1, phone.num("battlePhase"));
            phone.keys(Phone.DOWN, Phone.FIRE);
            assertEquals(1, phone.num("popupShown"));
            assertEquals(40, phone.at("stats", 4));
            phone.key(Phone.LEFT);
            assertEquals(0, phone.num("popupShown"));
            assertEquals(1, phone.num("battlePhase"));
            // Back to the first spell, whose cast brings MP from 40 to 30.
            phone.key(Phone.UP);
            phone.send(Phone.FIRE);
            phone.waitFor("the cast to cost 10 MP", () -> phone.at("stats", 4) == 30);
        }
    }

    @Test
    void itemsHealTheHeroAloneAndAskForATargetOnceThePartnerHasJoined() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // This route and talk leave the hero's HP at 30, which the item's heal must then
            // raise.
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
            phone.finish();
            assertEquals(30, phone.at("stats", 2));
            phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP);
            toMonster(phone);
            // With the hero alone, the item command, phase 2, uses the item on him directly, with
            // no target phase.
            phone.keys(Phone.DOWN, Phone.FIRE);
            assertEquals(2, phone.num("battlePhase"));
            phone.key(Phone.FIRE);
            assertEquals(0, phone.at("inventory", 20));
            assertTrue(phone.at("stats", 2) > 30);
            assertEquals(0, phone.num("battlePhase"));
            assertEquals(0, phone.fight());
            // Closes the result screen, then the won-battle event, then the partner's talk, so the
            // party has two members before the dragon.
            phone.key(Phone.FIRE);
            phone.finish();
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
            phone.finish();
            int medicine = phone.at("inventory", 20);
            toDragon(phone);
            // With the partner present, choosing an item opens target selection, phase 3; RIGHT
            // picks character 1, the partner.
            phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
            assertEquals(3, phone.num("battlePhase"));
            phone.keys(Phone.RIGHT, Phone.FIRE);
            assertEquals(medicine - 1, phone.at("inventory", 20));
            assertEquals(1, phone.num("targetChar"));
        }
    }

    @Test
    void theForestHasRandomEncountersThatCanBeEscapedAndTheVillageHasNone() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // Twelve steps in the village never leave screen state 1, the walk.
            for (int step = 0; step < 12; step++) {
                phone.key(step % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
                assertEquals(1, phone.num("screenState"));
            }
            phone.toPartner();
            phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            // Encounters are random, so the loop takes up to 40 forest steps and stops at the
            // first battle.
            for (int step = 0; step < 40 && phone.num("screenState") != 2; step++)
                phone.key(step % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
            int enemy = phone.num("enemyId");
            assertTrue(enemy == 1 || enemy == 2);
            int experience = phone.at("stats", 30);
            // DOWN, RIGHT and FIRE pick escape: the walk screen returns and experience stays the
            // same.
            phone.keys(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
            assertEquals(1, phone.num("screenState"));
            assertEquals(experience, phone.at("stats", 30));
        }
    }

    @Test
    void theDragonDodgesAnswersAndDefeatShowsItsMessageThenTheMainMenu() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            phone.toPartner();
            toDragon(phone);
            // One attack on the dragon. The fight must then end in defeat with HP at 0, followed
            // by the defeat message and the main menu, state 11.
            phone.key(Phone.FIRE);
            assertEquals(247, phone.at("stats", 22));
            assertEquals(1, phone.fight());
            assertEquals(0, phone.at("stats", 2));
            assertEquals(1, phone.num("messageShown"));
            phone.key(Phone.FIRE);
            assertEquals(11, phone.num("screenState"));
        }
    }
}
