/*
 * Saves into slot 1, goes back to the title and loads it again, comparing the hero, bag, quests
 * and map before and after. Tests run in name order: a_ leaves slot 1 filled, so b_ meets the
 * overwrite question, and c_ picks slot 2, which stays empty. The record store is kept in memory
 * for the JVM, so a save outlives the trips to the title and the new games between them.
 * systemRow, toTitle and continueSlot1 are the menu key paths the tests share.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save into a slot (save crystal, system menu), restart, continue from the title; an empty slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    /** Pause menu, system tab (key 1 from the status tab), then one of its rows. */
    private static void systemRow(int row) {
        // The right soft key opens the pause menu on screen 6, the status tab; key 1 jumps to
        // screen 10, whose rows count down from 0 (0 saves, 3 goes to the title).
        press(-7);
        waitUntil(() -> game.lookup(0, 0, false) == 6);
        press(49);
        waitUntil(() -> game.lookup(0, 0, false) == 10);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    private static void toTitle() {
        systemRow(3);
        waitUntil(() -> canvas.menuState == 100);
    }

    /** Title menu, continue, slot 1, yes: waits for play. */
    private static void continueSlot1() {
        waitUntil(() -> canvas.menuState == 100);
        // Down until the cursor rests on title item 1, continue.
        while (canvas.titleItems()[canvas.titleCursor] != 1) {
            press(-2);
        }
        press(-5);
        waitUntil(() -> canvas.menuState == 5);
        // Fire picks the first slot; its load question is label (4,8), and another fire answers
        // yes.
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(canvas.getLabel(4, 8), MessageBox.lines[0]);
        press(-5);
        waitUntil(() -> canvas.menuState == 0);
        frames(5);
    }

    /**
     * Each bag entry's bytes and every stock count in one string, so a whole bag compares in one
     * assertion.
     */
    private static String bag() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < game.player.items.size(); i++) {
            s.append(Arrays.toString((byte[]) game.player.items.elementAt(i)));
        }
        for (int i = 0; i < game.player.itemStock.length; i++) {
            s.append(game.player.itemStock[i][2]).append(',');
        }
        return s.toString();
    }

    @Test
    public void a_savedAtTheCrystalTheGameContinuesAfterARestart() {
        talk(6, -1); // the chest: a sword, two potions, 100 gold, then hidden
        waitUntil(() -> game.player.gold == 100);
        whilePaused(() -> {
            // 100 EXP takes the new hero to level 2, checked below, so the level must survive the
            // load.
            game.player.addExperience(100, true);
            game.inventory[0][0] = 1; // quest 0 taken, 3 of 5 kills
            game.inventory[0][4] = 3;
        });
        // Unit 4 is the save crystal: its box is label (4,9), and fire opens the slot chooser.
        talk(4, -1);
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(canvas.getLabel(4, 9), MessageBox.lines[0]);
        press(-5);
        waitUntil(() -> canvas.menuState == 5);
        press(-5); // slot 1 is empty: no overwrite question
        waitUntil(() -> MessageBox.lines != null);
        // Label (4,4) confirms the save.
        assertEquals(canvas.getLabel(4, 4), MessageBox.lines[0]);
        dismissMessages();
        waitUntil(() -> canvas.menuState == 0);
        int[] cell = {game.player.attrs[0], game.player.attrs[1]};
        String bag = bag();
        String quests = Arrays.deepToString(game.inventory);
        assertEquals(2, game.player.attrs[5]);
        int crit = game.player.critBonus;

        toTitle();
        // The new game shows the world fresh (no gold, chest unit back with attrs[7] 0), so what
        // the load restores cannot be left over from this run.
        newGame();
        assertEquals(0, game.player.gold);
        assertEquals(0, unitWithScript(6).attrs[7]);
        // what the canvas reads at start-up: sound and slot names from the settings record
        whilePaused(() -> {
            SaveManager settings = new SaveManager(game);
            settings.resetNames();
            settings.load();
        });
        toTitle();
        continueSlot1();
        assertEquals(1, game.lookup(2, 0, false));
        assertArrayEquals(cell, new int[] {game.player.attrs[0], game.player.attrs[1]});
        assertEquals(2, game.player.attrs[5]);
        assertEquals(100, game.player.gold);
        assertEquals(crit, game.player.critBonus);
        assertEquals(bag, bag());
        assertEquals(quests, Arrays.deepToString(game.inventory));
        // attrs[7] of -1 marks the opened chest as gone, as saved.
        assertEquals(-1, unitWithScript(6).attrs[7]);
        assertTrue(game.units.contains(game.player));
    }

    @Test
    public void b_theSystemMenuOverwritesSlot1AfterAskingAndTheFieldIsRebuilt() {
        // Facing up from (9,3), key -1 is held through the door to map 4, the field.
        placeHero(9, 3, 2);
        canvas.keyPressed(-1);
        waitUntil(() -> game.lookup(2, 0, false) == 4);
        canvas.keyReleased(-1);
        frames(4);
        systemRow(0);
        waitUntil(() -> canvas.menuState == 5);
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        // Slot 1 already holds the save from a_, so label (4,6) asks before overwriting.
        assertEquals(canvas.getLabel(4, 6), MessageBox.lines[0]);
        press(-5);
        waitUntil(() -> {
            dismissMessages();
            return canvas.menuState == 0;
        });
        int[] cell = {game.player.attrs[0], game.player.attrs[1]};
        int monsters = game.monsters.size();

        canvas.keyPressed(-2); // back through the door to the town
        waitUntil(() -> game.lookup(2, 0, false) == 1);
        canvas.keyReleased(-2);
        toTitle();
        continueSlot1();
        // The hero was in town, so the load must rebuild the field: map 4, 24 entries in tiles[0],
        // the saved cell and as many monsters.
        assertEquals(4, game.lookup(2, 0, false));
        assertEquals(24, game.tiles[0].length);
        assertArrayEquals(cell, new int[] {game.player.attrs[0], game.player.attrs[1]});
        assertEquals(monsters, game.monsters.size());
        canvas.keyPressed(-2); // play goes on: the field's door still leads home
        waitUntil(() -> game.lookup(2, 0, false) == 1);
        canvas.keyReleased(-2);
    }

    @Test
    public void c_anEmptySlotSaysSoAndTheTitleStays() {
        toTitle();
        while (canvas.titleItems()[canvas.titleCursor] != 1) {
            press(-2);
        }
        press(-5);
        waitUntil(() -> canvas.menuState == 5);
        // Down to slot 2, which no test saves into; label (4,10) says it is empty, and the slot
        // chooser stays open until the right soft key leaves it.
        press(-2);
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(canvas.getLabel(4, 10), MessageBox.lines[0]);
        dismissMessages();
        assertEquals(5, canvas.menuState);
        press(-7);
        waitUntil(() -> canvas.menuState == 100);
    }
}
