package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The merchant's screen 11 — buy, sell, forge, and back to the map. */
public class ShopTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    /**
     * Assumes the shop panel is the first choice panel.
     */
    private static ShopPanel shop() {
        return (ShopPanel) game.choicePanels.elementAt(0);
    }

    /** Talks to the merchant (his line, then screen 11 on the buy list) and switches with keys 1/3 to a mode. */
    private static void openShop(int mode) {
        BattleUnit merchant = unitWithScript(2);
        placeHero(merchant.attrs[0], merchant.attrs[1] - 1, 0);
        waitUntil(() -> game.units.contains(merchant));
        // The hero stands one cell above the merchant, so holding down walks him into the
        // merchant.
        hold(-2, 6);
        waitUntil(() -> {
            dismissMessages();
            return game.lookup(0, 0, false) == 11 && !game.choicePanels.isEmpty();
        });
        // The shop opens on buy (mode 1). Key 1 steps toward forge (0) and key 3 toward sell (2).
        assertEquals(1, SceneRenderer.mode);
        while (SceneRenderer.mode != mode) {
            press(mode == 0 ? 49 : 51);
        }
    }

    /** Moves the cursor to the entry of an item row (or stock index, for potions/materials), opens it, trades. */
    private static void trade(int id) {
        // This loop never ends if no row has this id.
        while (shop().entries[shop().offset][0] != id) {
            press(-2);
        }
        // The first fire opens the item's details (tab 1) and the second confirms. A completed
        // trade returns to tab 0.
        press(-5);
        assertEquals(1, shop().tab);
        assertNotNull(shop().lines);
        press(-5);
    }

    private static void close() {
        dismissMessages();
        press(-7);
        waitUntil(() -> game.lookup(0, 0, false) == 1 && game.choicePanels.isEmpty());
    }

    private static int count(int itemRow) {
        return game.getSkillLevel(itemRow, true, false);
    }

    @Test
    public void buyingSpendsGoldAndAddsTheItemAndFailsWithoutEnoughGold() {
        whilePaused(() -> game.player.gold = 100);
        int potions = game.player.itemStock[0][2];
        openShop(1);
        trade(0); // 红药水, stock index 0, 20 gold
        waitUntil(() -> shop().tab == 0);
        // 100 - 20 = 80.
        assertEquals(80, game.player.gold);
        assertEquals(potions + 1, game.player.itemStock[0][2]);

        // 150 gold is more than the 80 left, so the buy is refused with text 85 and nothing
        // changes.
        trade(2); // 长枪, 150 gold
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(game.texts[85], MessageBox.lines[0]);
        dismissMessages();
        assertEquals(80, game.player.gold);
        assertEquals(0, count(2));
        close();
    }

    @Test
    public void sellingTakesTheItemFromTheBagForHalfItsPrice() {
        whilePaused(() -> {
            game.player.gold = 0;
            game.player.applyReward(0, 0, 1); // a spare 木剑 (price 30)
        });
        int swords = count(0);
        openShop(2);
        trade(0);
        waitUntil(() -> shop().tab == 0);
        // Half of the price of 30 is 15.
        assertEquals(15, game.player.gold);
        assertEquals(swords - 1, count(0));
        close();
    }

    @Test
    public void forgingNeedsTheMaterialsAndTurnsThemAndTheBaseIntoTheItem() {
        whilePaused(() -> game.player.applyReward(0, 0, 1));
        openShop(0);
        trade(1); // 铁剑 = 木剑 + 铁矿石 x2 + 兽皮 x1: no ore yet
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(game.texts[38], MessageBox.lines[0]);
        dismissMessages();
        assertEquals(1, count(0));
        assertEquals(0, count(1));

        whilePaused(() -> {
            // Three ore and one hide. Forging takes two ore and the hide, leaving 3 - 2 = 1 ore
            // (stock 18) and 1 - 1 = 0 hide (stock 19).
            game.player.applyReward(0, 5, 3);
            game.player.applyReward(1, 5, 1);
        });
        trade(1);
        waitUntil(() -> shop().tab == 0);
        assertEquals(1, count(1));
        // The base sword is used up.
        assertEquals(0, count(0));
        assertEquals(1, game.player.itemStock[18][2]);
        assertEquals(0, game.player.itemStock[19][2]);
        close();
    }
}
