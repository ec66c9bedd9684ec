/*
 * Tests of the shop and the in-game menu. Each plays a fresh phone from newGame along fixed routes
 * and checks menuState, the cursors, the money, and the inventory and equipment arrays. The routes
 * rely on the village layout and on earlier purchases, so changing a map, a price or the starting
 * gold changes several asserts at once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The shop, and the in-game menu. */
class MenuTest {

    @Test
    void theShopBuysPerCategorySellsForHalfShowsDetailsAndLeavingGoesOn() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // The route reaches the shopkeeper, and two FIREs open the shop, state 9, with the
            // cursor at 3.
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
            assertEquals(9, phone.num("menuState"));
            assertEquals(3, phone.num("menuCursor"));
            // Buying item 20 leaves 130 gold; its resale for 10 below implies a price of 20.
            phone.key(Phone.FIRE);
            assertEquals(130, phone.num("money"));
            assertEquals(1, phone.at("inventory", 20));
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            assertEquals(130, phone.num("money"));
            assertEquals(0, phone.at("inventory", 23));
            // RIGHT opens the details of the row's item, state 10, with targetItem 23; FIRE
            // returns to the list.
            phone.key(Phone.RIGHT);
            assertEquals(10, phone.num("menuState"));
            assertEquals(23, phone.num("targetItem"));
            phone.key(Phone.FIRE);
            assertEquals(9, phone.num("menuState"));
            // SOFT1 returns the cursor to 0; the next category sells item 2 for 60, which takes
            // the gold from 130 to 70.
            phone.key(Phone.SOFT1);
            assertEquals(0, phone.num("menuCursor"));
            phone.keys(Phone.DOWN, Phone.FIRE);
            assertEquals(70, phone.num("money"));
            assertEquals(1, phone.at("inventory", 2));
            // SOFT1 now puts the cursor at 4, the selling side: item 20 sells for 10 and item 2
            // for 30, half of their prices of 20 and 60.
            phone.key(Phone.SOFT1);
            assertEquals(4, phone.num("menuCursor"));
            phone.keys(Phone.DOWN, Phone.FIRE);
            assertEquals(80, phone.num("money"));
            assertEquals(0, phone.at("inventory", 20));
            phone.key(Phone.FIRE);
            assertEquals(110, phone.num("money"));
            assertEquals(0, phone.at("inventory", 2));
            phone.key(Phone.RIGHT);
            assertEquals(9, phone.num("menuState"));
            // Leaving the shop closes the menu and runs event 6, which finish then ends.
            phone.key(Phone.SOFT1);
            assertEquals(0, phone.num("menuState"));
            assertEquals(6, phone.num("activeEvent"));
            phone.finish();
            assertEquals(-1, phone.num("activeEvent"));
        }
    }

    @Test
    void theMenuShowsBothCharactersEquipsUsesMedicineAndCastsAHealingSkill() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // The route buys gear, recruits the partner and ends on a talk that leaves HP 20 below
            // the maximum, so the healing below can be seen.
            phone.keys(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.FIRE);
            phone.finish();
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
            phone.keys(Phone.SOFT1, Phone.DOWN, Phone.FIRE, Phone.SOFT1, Phone.SOFT1);
            phone.finish();
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP);
            phone.toPartner();
            phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
            phone.keys(Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
            phone.finish();
            int max = phone.at("stats", 1);
            int hp = phone.at("stats", 2);
            assertEquals(max - 20, hp);

            // SOFT1 and FIRE open the status page, state 3, where RIGHT switches between the two
            // characters.
            phone.keys(Phone.SOFT1, Phone.FIRE);
            assertEquals(3, phone.num("menuState"));
            phone.key(Phone.RIGHT);
            assertEquals(1, phone.num("menuCursor"));
            phone.keys(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
            assertEquals(2, phone.num("menuCursor"));
            phone.key(Phone.RIGHT);
            assertEquals(3, phone.num("menuCursor"));
            phone.keys(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
            assertEquals(4, phone.num("menuState"));
            // Equipping swaps: the first pair of FIREs equips item 1 into slot 0, and the second
            // equips item 2 and returns item 1 to the inventory.
            phone.keys(Phone.FIRE, Phone.FIRE);
            assertEquals(1, phone.at("equipment", 0));
            assertEquals(0, phone.at("inventory", 1));
            phone.keys(Phone.FIRE, Phone.FIRE);
            assertEquals(2, phone.at("equipment", 0));
            assertEquals(1, phone.at("inventory", 1));
            assertEquals(0, phone.at("inventory", 2));

            // Medicine adds 10 HP; SOFT1 then backs out until menu state 2.
            phone.keys(Phone.LEFT, Phone.FIRE, Phone.FIRE);
            assertEquals(hp + 10, phone.at("stats", 2));
            while (phone.num("menuState") != 2)
                phone.key(Phone.SOFT1);
            int mp = phone.at("stats", 14);
            // The skill heals max/5, capped at max, for 5 MP from stats 14. With max 60, HP goes
            // from 40 to 50 with medicine, and the skill's 12 takes it to the cap of 60.
            phone.keys(Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
            assertEquals(7, phone.num("menuState"));
            phone.key(Phone.FIRE);
            assertEquals(Math.min(max, hp + 10 + max / 5), phone.at("stats", 2));
            assertEquals(mp - 5, phone.at("stats", 14));
        }
    }

    @Test
    void theItemMenuStartsEachTabAtItsFirstRow() throws Exception {
        try (Phone phone = new Phone()) {
            phone.newGame();
            // The purchases on this route give the item tab more than one row.
            phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.FIRE);
            phone.finish();
            phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
            phone.keys(Phone.SOFT1, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT1, Phone.SOFT1);
            phone.finish();
            // Moves down to row 1 on one tab, then LEFT to another tab, whose selection must be
            // item 20 at row 0 and not row 1 carried over.
            phone.keys(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN);
            assertEquals(1, phone.num("listIndex"));
            phone.keys(Phone.LEFT, Phone.FIRE);
            assertEquals(5, phone.num("menuState"));
            assertEquals(20, phone.num("selectedItem"));
            // SOFT1 from the item's actions returns to the list, state 4.
            phone.key(Phone.SOFT1);
            assertEquals(4, phone.num("menuState"));
        }
    }
}
