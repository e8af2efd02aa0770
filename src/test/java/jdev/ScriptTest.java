/*
 * Drives NPC scripts in one shared game started by start(). Each test walks the hero into a unit
 * with talk, clears its lines with answer and then checks the inventory, gold, level and script
 * phases that change. The elder test refuses the quest offer, accepts it, kills a weakened wolf to
 * fill the counter and hands the quest in. The chest test opens a chest, saves at the save point,
 * reloads from the title menu and checks that the chest's state survives.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** NPC scripts (dialogue, choices, quests, rewards, chests) run as the hero walks into units and answers with keys. */
public class ScriptTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    private static void keys(int... keys) {
        for (int k : keys) {
            press(k);
        }
    }

    @Test
    public void elderQuestOfferKillProgressAndReward() {
        assertNotNull(unitWithScript(1).overlayFrames);
        // k takes only the values -7 and -5 (step 2), so the offer is refused first and accepted
        // second, and the quest counter inventory[0][0] reads 0 and then 1.
        for (int k = -7; k <= -5; k += 2) {
            talk(1, -1);
            answer("终于来了", -5);
            answer("北门外的野外", -5);
            answer("能帮我", -5);
            waitUntil(() -> game.lastAction == 0);
            press(k);
            answer(k == -7 ? "那算了" : "拜托了", -5);
            assertEquals(k == -7 ? 0 : 1, game.inventory[0][0]);
        }
        // Once the quest is accepted, script 1 must sit in phase 4 with the unit still carrying
        // its overlay frames.
        assertEquals(4, game.scriptPhase(1, 1, 0, false));
        assertNotNull(unitWithScript(1).overlayFrames);

        talk(8, 1);
        waitUntil(() -> game.lookup(2, 0, false) == 4 && game.player.attrs[1] == 19);
        BattleUnit wolf = unitWithScript(1);
        placeHero(wolf.attrs[0] - 1, wolf.attrs[1], 1);
        // The counter is set to 4 and the wolf's stats[3] to 1, so one kill should complete the
        // count that the log then shows as 5/5.
        whilePaused(() -> {
            game.inventory[0][4] = 4;
            wolf.stats[3] = 1;
        });
        waitUntil(() -> {
            press(-5);
            return wolf.attrs[7] < 0;
        });
        assertTrue(wolf.stats[2] > 700);
        assertEquals(2, game.inventory[0][0]);
        waitUntil(() -> game.lookup(0, 0, false) == 9 && !game.choicePanels.isEmpty());
        assertTrue(String.join("", ((ChoicePanel) game.choicePanels.elementAt(0)).lines).contains("5/5"));
        press(-7);

        // Key -1 from the field's door cell leads back to map 1 at row 2, where the script is in
        // phase 6 and the overlay is frame 2 of the unit's frame table.
        talk(5, -1);
        waitUntil(() -> game.lookup(2, 0, false) == 1 && game.player.attrs[1] == 2);
        assertEquals(6, game.scriptPhase(1, 1, 0, false));
        assertSame(canvas.frameTable[game.idTable[1][1]][2], unitWithScript(1).overlayFrames);
        int gold = game.player.gold, lv = game.player.attrs[5];
        talk(1, -1);
        answer("报酬", -5);
        waitUntil(() -> game.scriptPhase(1, 1, 0, false) == 5);
        assertEquals(gold + 300, game.player.gold);
        assertEquals(lv + 1, game.player.attrs[5]);
        assertNull(unitWithScript(1).overlayFrames);
        dismissMessages();
        talk(1, -1);
        answer("多谢", -5); // handed in: the elder thanks again, the log lists no quest
        press(-6);
        // Key 51 steps through the pause menu until screen 9, whose panel must have null lines
        // once the quest is handed in.
        while (game.lookup(0, 0, false) != 9) {
            press(51);
        }
        waitUntil(() -> !game.choicePanels.isEmpty());
        assertNull(((ChoicePanel) game.choicePanels.elementAt(0)).lines);
        press(-7);
    }

    @Test
    public void savedChestGivesOnceAndStaysHiddenAfterLoad() {
        // The chest must add exactly 100 gold, 2 to stock index 0 and one to item row 0, set phase
        // 7, and leave units two frames later.
        int gold = game.player.gold, potions = game.player.itemStock[0][2], swords = game.getSkillLevel(0, true, true);
        BattleUnit chest = talk(6, -1);
        waitUntil(() -> chest.attrs[7] == -1);
        assertEquals(gold + 100, game.player.gold);
        assertEquals(potions + 2, game.player.itemStock[0][2]);
        assertEquals(swords + 1, game.getSkillLevel(0, true, true));
        assertEquals(7, game.scriptPhase(1, 6, 0, false));
        frames(2);
        assertFalse(game.units.contains(chest));

        whilePaused(() -> game.player.stats[3] = 1); // the save point also heals
        talk(4, -1);
        answer("要保存游戏吗", -5);
        waitUntil(() -> canvas.menuState == 5);
        press(-5);
        waitUntil(() -> MessageBox.lines != null);
        // The overwrite prompt only appears when a slot is already in use, so it is confirmed only
        // if shown.
        if (shows("覆盖")) {
            press(-5);
        }
        answer("保存成功", -5);
        waitUntil(() -> canvas.menuState == 0);
        assertEquals(game.player.stats[5], game.player.stats[3]);

        keys(-7, 49);
        waitUntil(() -> game.lookup(0, 0, false) == 10);
        keys(-2, -2, -2, -5);
        waitUntil(() -> canvas.menuState == 100);
        while (canvas.titleItems()[canvas.titleCursor] != 1) {
            press(-2);
        }
        keys(-5, -5);
        answer("读取这个存档吗", -5);
        // After loading, phase 7 is read back and the chest unit is rebuilt with attrs[7] at -1.
        waitUntil(() -> canvas.menuState == 0 && game.monsters.size() > 0);
        assertEquals(7, game.scriptPhase(1, 6, 0, false));
        assertEquals(-1, unitWithScript(6).attrs[7]);
    }
}
