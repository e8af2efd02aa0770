/*
 * Drives the pause menu with keys and checks the game state each action leaves behind. Every test
 * starts from play() in the town with an empty bag. A game still at the title, or none yet, gets a
 * new game; open panels are closed with the right soft key; and a hero left in the field walks
 * back through its door. openTab and useBagCell are the key paths into a tab and into a bag cell
 * that the item tests share. Most direct changes to the hero and quests are made inside
 * whilePaused.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Pause menu tabs, items (equip, potion, town scroll, discard), quest log, system menu. */
public class PauseMenuTest extends MidletHarness {
    @Before
    public void play() {
        // The system-menu test leaves the game at the title, and the first test finds none
        // started; either way a new game gives play (menu state 0) with a hero.
        if (canvas == null || canvas.menuState != 0 || game.player == null) {
            newGame();
        }
        // At most three rounds of closing boxes and pressing the right soft key clear whatever a
        // failed test left open, stopping as soon as the home screen shows.
        for (int i = 0; i < 3 && game.lookup(0, 0, false) != canvas.homeScreen; i++) {
            dismissMessages();
            press(-7);
        }
        // Map 4 is the field; its door next to (12,19), walked into with key -2, leads back to map
        // 1, the town the tests expect.
        if (game.lookup(2, 0, false) == 4) {
            door(12, 19, -2, 1);
        }
        // Emptying the bag makes cell 0 the item each test adds next.
        whilePaused(() -> game.player.items.removeAllElements());
    }

    /** Through the door next to (x,y) until the map changes. */
    private static void door(int x, int y, int key, int map) {
        // The hero faces the way the key walks (2 for key -1, 0 otherwise); the key stays held
        // until the map number changes, then is released.
        placeHero(x, y, key == -1 ? 2 : 0);
        canvas.keyPressed(key);
        waitUntil(() -> game.lookup(2, 0, false) == map);
        canvas.keyReleased(key);
        frames(3);
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * The first entry of choicePanels is what the tests treat as the open tab or dialog; null when
     * none is open.
     */
    private static Object panel() {
        return game.choicePanels.isEmpty() ? null : game.choicePanels.elementAt(0);
    }

    /** Left soft key, then key 3 up to the given tab. */
    private static SceneRenderer openTab(int screen) {
        // Key 3 steps through the five tabs in a cycle (items, skills, quest log, help, status),
        // as the first test checks, so the loop reaches any tab number starting from status.
        press(-6);
        waitUntil(() -> panel() instanceof StatusPanel);
        while (game.lookup(0, 0, false) != screen) {
            press(51);
        }
        waitUntil(() -> panel() != null);
        return (SceneRenderer) panel();
    }

    /** Item tab: down into the bag, right to a cell, fire twice (details, first action). */
    private static ItemScreen useBagCell(int cell) {
        ItemScreen items = (ItemScreen) openTab(7);
        // Three presses down move from the tab row into the bag, where SceneRenderer.mode reads 1.
        press(-2, 3);
        assertEquals(1, SceneRenderer.mode);
        press(-4, cell);
        // The first fire opens the item's details, and the second runs its first action (equip or
        // use).
        press(-5, 2);
        return items;
    }

    /** Equips the first bag item: its "equipped" notice (strings[102]) closes with fire. */
    private static void equipFirstItem() {
        useBagCell(0);
        // The equip notice begins with strings[102]; waiting for it shows the equip has run before
        // the box is closed.
        waitUntil(() -> MessageBox.lines != null && String.join("", MessageBox.lines).startsWith(game.strings[102]));
        dismissMessages();
    }

    @Test
    public void theSoftKeyOpensTheTabsAndPausesTheSkillTimers() {
        door(9, 3, -1, 4);
        // With skills[0][2] set to 1, key 1 uses the first skill and its slot 4 falls to 0; the
        // end of the test expects it back at 1 once play resumes.
        whilePaused(() -> game.player.skills[0][2] = 1);
        press(49);
        waitUntil(() -> game.player.skills[0][4] == 0);
        press(-6);
        waitUntil(() -> panel() instanceof StatusPanel);
        // counters[0] is the game's frame count, which must not move while the menu is open.
        int ticks = game.counters[0];
        Class<?>[] tabs = {ItemScreen.class, SkillPanel.class, ChoicePanel.class, HelpScreen.class, StatusPanel.class};
        for (int i = 0; i < 5; i++) {
            press(51);
            waitUntil(() -> panel() != null);
            assertEquals(tabs[i], panel().getClass());
        }
        // From the status tab, key 1 jumps straight to screen 10, the system tab.
        press(49);
        assertEquals(10, game.lookup(0, 0, false));
        frames(25);
        // After 25 frames (about 1.5 s) the frame count is unchanged: the game loop stands still
        // behind the menu.
        assertEquals(ticks, game.counters[0]);
        press(-7);
        assertTrue(game.choicePanels.isEmpty() && game.lookup(0, 0, false) == canvas.homeScreen);
        assertEquals("the cooldown waited while paused", 0, game.player.skills[0][4]);
        waitUntil(() -> game.player.skills[0][4] == 1);
    }

    @Test
    public void equippingTheLeatherSetChangesTheStatsAndTheSetAddsItsBonus() {
        whilePaused(() -> {
            // Rows 8 to 10 give the three leather pieces, one bag item each.
            for (int row = 8; row <= 10; row++) {
                game.player.applyReward(row, 0, 1);
            }
        });
        short hp = game.player.stats[5];
        short armour = game.player.stats[12];
        int regen = game.player.statusTimers[7];
        // dataTable has two entries per row; row 10, the boots, has its second entry at 2*(10+1)+1
        // = 23, whose slots 8 and 9 are a status bitmask and its amount.
        int[] boots = (int[]) game.screen.dataTable.elementAt(2 * (10 + 1) + 1);
        boots[8] = 0x80; // status bit 7 (MP regen) +8
        boots[9] = 8;
        try {
            for (int piece = 0; piece < 3; piece++) {
                equipFirstItem();
                // Each equip takes the piece out of the bag, so cell 0 next holds the next piece;
                // the right soft key closes the menu between pieces.
                press(-7);
            }
        } finally {
            // The table outlives this test, so the boots' bonus is removed even when equipping
            // fails.
            boots[8] = boots[9] = 0;
        }
        assertEquals("the boots' own 8 and 25% of it for the set", regen + 8 + 2, game.player.statusTimers[7]);
        assertEquals(11, game.player.attrs[17]);
        assertTrue(game.player.items.isEmpty());
        // 皮帽 +10 HP, 皮甲 +20 HP, armour 2+5+2, and 25% of each for the full set
        assertEquals(hp + 30 + 7, game.player.stats[5]);
        // Per piece the 25% is cut to an integer: 10 and 20 HP give 2 and 5, 7 in all; armour 2,
        // 5, 2 gives 0, 1, 0, so 1; regen 8 gives 2.
        assertEquals(armour + 9 + 1, game.player.stats[12]);
    }

    @Test
    public void aNewWeaponChangesDamageAndTheHerosLook() {
        whilePaused(() -> game.player.applyReward(1, 0, 1));
        short damage = game.player.stats[10];
        equipFirstItem();
        assertEquals(2, game.player.attrs[14]);
        // The old weapon's 6 damage is replaced by the new one's 12, frame set 10 is the hero's
        // new look, and the swapped-out weapon lands in bag cell 0.
        assertEquals(damage - 6 + 12, game.player.stats[10]);
        assertEquals(10, game.player.frameSetId);
        assertEquals(0, ((byte[]) game.player.items.elementAt(0))[0]);
        press(-7);
        whilePaused(() -> {
            game.player.items.removeAllElements();
            game.player.applyReward(1, 0, 1);
            ((byte[]) game.player.items.elementAt(0))[1] = 1; // forged once: +20%
        });
        equipFirstItem();
        // A forge level of 1 adds 20%: 12 * 1.2 = 14.4, kept as 14.
        assertEquals(damage - 6 + 14, game.player.stats[10]);
    }

    @Test
    public void aPotionRestoresHpAndDiscardAsksFirst() {
        whilePaused(() -> {
            // The row 3 reward goes into items at cell 0, so cell 1 is the potion; HP starts at
            // 10.
            game.player.applyReward(121, 6, 1);
            game.player.applyReward(3, 0, 1);
            game.player.stats[3] = 10;
        });
        ItemScreen items = useBagCell(1);
        // HP 10 plus the potion's 100 is capped at max HP, and the only potion's stock count falls
        // to 0.
        waitUntil(() -> game.player.stats[3] == Math.min(110, game.player.stats[5]));
        assertEquals(0, game.player.itemStock[0][2]);
        // Left back to cell 0's item, then the keys that reach its discard action, whose question
        // is strings[91].
        for (int key : new int[] {-3, -5, -4, -5}) {
            press(key);
        }
        waitUntil(() -> MessageBox.lines != null);
        assertEquals(game.strings[91], String.join("", MessageBox.lines));
        // The right soft key answers no, so the item stays.
        press(-7);
        assertEquals(1, game.player.items.size());
        // Fire asks again, and a second fire confirms the discard.
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        press(-5);
        waitUntil(() -> game.player.items.isEmpty());
        assertNull(items.entries);
    }

    @Test
    public void theTownScrollTakesTheHeroFromTheFieldToTheTown() {
        door(9, 3, -1, 4);
        whilePaused(() -> game.player.applyReward(127, 6, 1));
        useBagCell(0);
        waitUntil(() -> MessageBox.lines != null);
        assertTrue(String.join("", MessageBox.lines).startsWith(game.strings[70]));
        press(-5);
        waitUntil(() -> game.lookup(2, 0, false) == 1 && game.lookup(0, 0, false) == canvas.homeScreen);
        // The town arrival cell is (5,28), and the scroll's stock count falls to 0.
        assertEquals("5,28,0", game.player.attrs[0] + "," + game.player.attrs[1] + "," + game.player.itemStock[6][2]);
    }

    @Test
    public void theQuestLogShowsNoQuestsOrTheRunningQuestsProgress() {
        // inventory[0][0] is quest 0's state, 0 meaning not taken.
        whilePaused(() -> game.inventory[0][0] = 0);
        ChoicePanel log = (ChoicePanel) openTab(9);
        assertEquals(-1, SceneRenderer.mode);
        assertNull("strings[98] is drawn instead", log.lines);
        press(-7);
        whilePaused(() -> {
            game.inventory[0][0] = 1;
            // Quest taken with 2 kills; the last log line shows progress against the target of 5.
            game.inventory[0][4] = 2;
        });
        log = (ChoicePanel) openTab(9);
        assertTrue(log.lines[log.lines.length - 1].endsWith("2/5"));
    }

    @Test
    public void theSystemMenuTogglesSoundSavesAndGoesBackToTheTitle() throws Exception {
        openTab(10);
        boolean sound = canvas.soundEnabled;
        // Row 2 of the system tab toggles sound, which is written to the record store "game" at
        // once.
        press(-2, 2);
        press(-5);
        assertEquals(!sound, canvas.soundEnabled);
        // getNextRecordID() - 1 is the newest record id; its first byte is read as the sound flag.
        RecordStore rs = RecordStore.openRecordStore("game", false);
        assertEquals(!sound, rs.getRecord(rs.getNextRecordID() - 1)[0] != 0);
        rs.closeRecordStore();
        // Row 0 opens the slot chooser (menu state 5); the right soft key backs out to play.
        press(-1, 2);
        press(-5);
        waitUntil(() -> canvas.menuState == 5);
        press(-7);
        waitUntil(() -> canvas.menuState == 0 && game.lookup(0, 0, false) == canvas.homeScreen);
        openTab(10);
        // Row 3 returns to the title (menu state 100), so the next test's play() starts a new
        // game.
        press(-2, 3);
        press(-5);
        waitUntil(() -> canvas.menuState == 100);
    }
}
