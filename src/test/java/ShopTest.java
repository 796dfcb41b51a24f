/*
 * Tests the buy and sell flows of the two shops on map 6. talkTo places the hero on the tile below
 * a keeper and presses fire, then takes the StoryScreen's private shop panel. Each test walks the
 * panel with key presses and checks gold, bag stacks and toast lines. Gold starts at 200, as the
 * first assertions show.
 */
import org.junit.Assert;
import org.junit.Test;

/** The shops of level 6, opened by talking to their keepers. */
public class ShopTest extends PhoneTest {
    @Test
    public void itemShopSellsOnlyWhatTheGoldPaysForAndBuysBackAtHalfPrice() throws Exception {
        MenuPanel shop = talkTo(7);
        // The keeper at x 7 offers 16 entries.
        Assert.assertEquals(16, ((ObjectList) get(shop, "items")).size());
        press(FIRE);
        press(FIRE);
        press(DOWN); // 11 at 20 each: more than the 200 gold
        press(FIRE);
        Assert.assertEquals("\u91d1\u94b1\u4e0d\u8db3", MenuTest.toast());
        Assert.assertEquals(200, Inventory.instance.getGold());
        // This buy costs 20 gold, 200 down to 180, so one unit at 20 each; the first bag stack
        // then holds 7.
        press(FIRE);
        press(FIRE);
        Assert.assertEquals("\u8d2d\u4e70\u6210\u529f", MenuTest.toast());
        Assert.assertEquals(180, Inventory.instance.getGold());
        Item first = (Item) Inventory.instance.getSlot(0).get(0);
        Assert.assertEquals(7, first.getCount());
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE); // 出售
        draw();
        press(FIRE);
        press(RIGHT); // 2
        press(FIRE);
        // Selling 2 of the 7 leaves 5 and pays 20, half of 2 x 20, which brings gold from 180 back
        // to 200.
        Assert.assertEquals(200, Inventory.instance.getGold());
        Assert.assertEquals(5, first.getCount());
        Assert.assertEquals("\u5f97\u5230\u91d1\u94b120", MessageOverlay.toastLines.get(1));
    }

    @Test
    public void equipmentShopSellsAndBuysBackAndAnEmptyBagIsNoFault() throws Exception {
        MenuPanel shop = talkTo(14);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        Assert.assertEquals("\u8d2d\u4e70\u6210\u529f", MenuTest.toast());
        // One equipment buy takes 40 gold, 200 down to 160; selling it later pays 20, half that
        // price, back to 180.
        Assert.assertEquals(160, Inventory.instance.getGold());
        Assert.assertEquals("Equip1", ((Equipment) Inventory.instance.getSlot(1).get(0)).getName());
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE); // sells the whole stack
        MenuTest.toast();
        Assert.assertEquals(180, Inventory.instance.getGold());
        Assert.assertEquals(0, Inventory.instance.getSlot(1).size());
        // With the equipment bag empty, fire leaves the panel in state 1, and draw checks that
        // painting the empty list raises nothing.
        press(FIRE); // nothing left to sell
        Assert.assertEquals(1, ((Number) get(shop, "state")).intValue());
        draw();
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE); // 出售 with an empty bag
        Assert.assertEquals(1, ((Number) get(shop, "state")).intValue());
        // Opening sell on an empty bag keeps state 1 and selectedIndex at 0.
        Assert.assertEquals(0, ((Number) get(shop, "selectedIndex")).intValue());
        draw();
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE); // 没事
        Assert.assertFalse(shop.isVisible());
    }

    /** Free play on level 6 below the keeper at tile (x, 5), then the talk key. */
    private static MenuPanel talkTo(int x) throws Exception {
        // toField puts the hero at (x, 6), one row below the keeper at (x, 5); fire is the talk
        // key.
        StoryScreen field = MenuTest.toField(6, x, 6);
        press(FIRE);
        MenuPanel shop = (MenuPanel) get(field, "shop");
        Assert.assertTrue(shop.isVisible());
        return shop;
    }
}
