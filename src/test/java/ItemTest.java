/*
 * Logs in once as test and drives the bag screen with key presses. All the tests share one login
 * and one PlayerStats and run in name order, so each one starts from the hp, equipment and bag the
 * one before left. The tests cover potions and equipment first, then a shop and another player's
 * wares, then a delivery to that player which is cancelled again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Using items from the bag, and a delivery to another player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {

    /**
     * Read by every test, so a stat changed in one test is the starting value in the next.
     */
    static PlayerStats stats;

    @BeforeClass
    public static void logIn() throws Exception {
        Emulator.logIn("test", "123");
        stats = Emulator.stats();
        // Every server account starts with nine kinds of item, so this waits until the whole bag
        // has arrived.
        Emulator.waitFor(() -> Item.registry.size() == 9);
    }

    /** Opens the bag from the soft-key menu and presses FIRE on the item with that label. */
    static void use(String label) {
        Emulator.menu("物品");
        assertEquals(3, Game.screen.type);
        // Relies on Game.cursor indexing Item.registry, which means the bag screen lists the items
        // in registry order.
        while (!((ItemEntry) Item.registry.elementAt(Game.cursor)).item.label.equals(label)) {
            Emulator.press(Game.DOWN);
        }
        Emulator.press(Game.FIRE);
    }

    @Test
    public void aAPotionRaisesHpAndIsUsedUp() throws Exception {
        // The server's accounts start at 40 hp and the red potion carries 50 in its data. So the
        // first use gives 90, and the second (90 + 50 = 140) is capped at 100.
        assertEquals(40, stats.hp);
        use("红药水");
        ItemEntry potion = (ItemEntry) Item.registry.elementAt(Game.cursor);
        assertEquals(90, stats.hp);
        Emulator.waitFor(() -> potion.count == 4); // the stand-in's reply 46
        use("红药水");
        assertEquals(100, stats.hp);
        Emulator.waitFor(() -> potion.count == 3);
        // Accounts start with five red potions, and two uses leave 3 both on the client and in the
        // server's bag.
        assertEquals(3, (int) Emulator.server.accounts.get("test").bag.get(1001));
    }

    @Test
    public void bEquippingTakesTheOldEquipmentOff() {
        // The swap changes the stats by the difference of the two items' first two data values: 8
        // - 3 + 1 = 6 strength and 7 - 2 + 4 = 9 agility. So the first amulet's bonus is removed
        // before the second one's is added.
        use("护身符");
        assertEquals(8, stats.strength);
        assertEquals(7, stats.agility);
        use("玉佩");
        assertEquals(6, stats.strength);
        assertEquals(9, stats.agility);
        assertEquals("玉佩", Player.currentItem.label);
    }

    @Test
    public void bTheSecondWeaponOfASlotReplacesTheFirst() {
        // The iron sword carries 8 and 30 where the wooden one carries 5 and 20. Ending at +8 and
        // +30 means the wooden sword's bonus is gone, and using the iron sword again adds nothing.
        int strength = stats.strength, maxHp = stats.maxHp;
        use("木剑");
        use("铁剑");
        assertEquals(strength + 8, stats.strength);
        assertEquals(maxHp + 30, stats.maxHp);
        use("铁剑");
        assertEquals(strength + 8, stats.strength);
        assertEquals(maxHp + 30, stats.maxHp);
    }

    @Test
    public void cAShopAndAnotherPlayersShopShowTheirWares() throws Exception {
        // No screen is open, so talk's FIRE reaches the merchant's menu.
        Game.screen = null;
        QuestTest.talk(17, 7);
        Emulator.press(Game.FIRE);
        assertEquals(32, Game.screen.type);
        // The server's shop lists its wares starting with the red potion.
        assertEquals("红药水", ((ItemEntry) ((java.util.Vector) Game.screen.data).elementAt(0)).item.label);

        Emulator.logInOther("guest");
        int otherId = Emulator.server.accounts.get("guest").id;
        Game.screen = Game.openScreen(null, new Integer(otherId), 1602);
        Game.sendRequest(1602);
        // guest also starts with nine kinds of item, so the list is complete at nine.
        Emulator.waitFor(() -> Game.itemList.size() == 9);
    }

    @Test
    public void dTheFirstItemOfTheBagIsDeliveredAndTakenBackByCancelling() throws Exception {
        int otherId = Emulator.server.accounts.get("guest").id;
        ItemEntry first = (ItemEntry) Item.registry.elementAt(0);
        int count = first.count;
        // The id carried with screen 1607 names the receiver, and FIRE sends the first bag item to
        // it.
        Game.screen = Game.openScreen(null, new Integer(otherId), 1607);
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> Trade.completedList.size() == 1);
        assertEquals(-1, Item.registry.indexOf(first));
        assertSame(first.item, ((Trade) Trade.completedList.elementAt(0)).member.item);
        // A server delivery holds the count in field 4 and the receiver in field 2, so the whole
        // stack went to guest.
        assertEquals(count, (int) Emulator.server.deliveries.get(0)[4]);
        assertEquals(otherId, Emulator.server.deliveries.get(0)[2]);

        Emulator.menu("快递");
        assertEquals(6, Game.screen.type);
        // This lists the deliveries test sent, each labelled with its receiver, guest's character
        // 小红.
        Emulator.waitFor(() -> "小红".equals(((Trade) Trade.completedList.elementAt(0)).label));
        // Cancelling makes the server drop the delivery and add the count back to the sender's
        // bag, with a 46 push that puts the entry back in the registry.
        Emulator.press(Game.FIRE);
        Emulator.waitFor(() -> Trade.completedList.isEmpty() && Item.registry.contains(first));
        assertTrue(Emulator.server.deliveries.isEmpty());
    }
}
