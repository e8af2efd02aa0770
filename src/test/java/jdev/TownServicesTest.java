/*
 * Drives the town's NPCs in one shared game by walking into units, answering prompts and picking
 * menu rows, then checks cells, gold, class, rank and camera effects. The tests run in name order
 * because the waypoint test teleports the hero and must come last. pick chooses a row of a
 * prompt-less choice box, and cell packs a unit's cell into one number for short asserts.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town cutscenes, gathering, class change, skill reset and waypoints, driven by walking into units and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the waypoint test, last, reloads the town
public class TownServicesTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    /** Picks row n of a menu (a choice box with no prompt). */
    private static void pick(int n) {
        // A menu is recognised as a message box whose joined lines are empty. Three frames pass
        // before the n down presses and fire.
        waitUntil(() -> MessageBox.lines != null && String.join("", MessageBox.lines).isEmpty());
        frames(3);
        for (int i = 0; i < n; i++) {
            press(-2);
        }
        press(-5);
    }

    private static int cell(BattleUnit u) {
        // x*100+y, so 726 is x 7, y 26 and 1002 is x 10, y 2; the number is unique only while y
        // stays below 100.
        return u.attrs[0] * 100 + u.attrs[1];
    }

    @Test
    public void cutsceneOfTheTownSpawnsAndPlacesTheGuide() {
        // The guide must already be at 726 with attrs[13] at 5 and script 0 in phase 7, with no
        // fade running.
        BattleUnit guide = unitWithScript(9);
        assertEquals(726, cell(guide));
        assertEquals(5, guide.attrs[13]);
        assertEquals(7, game.scriptPhase(1, 0, 0, false));
        assertFalse(game.camera.fadingOut);
        talk(9, -1);
        waitUntil(() -> MessageBox.lines != null);
        assertEquals("向导", MessageBox.getInstance(game).title);
        answer("北门外就是野外", -5);
        // The call must return without leaving input locked.
        whilePaused(() -> game.actions.dispatchCommand(9, 1, (byte) 0, (byte) 0)); // no unit has tag 9
        assertFalse(game.inputLocked);
    }

    @Test
    public void sentryWantsGoldThenShowsTheGateInACutscene() {
        // At 50 gold the sentry stops at the 100-gold line. At 100 the cutscene runs, and gold is
        // still 100 at the end, so it is only checked, not taken.
        whilePaused(() -> game.player.gold = 50);
        talk(10, 1);
        answer("我是北门的哨兵", -5);
        answer("没有100金币", -5);
        whilePaused(() -> game.player.gold = 100);
        BattleUnit sentry = talk(10, 1);
        answer("我是北门的哨兵", -5);
        int y = game.posY;
        answer("要我带你去北门看看", -5);
        waitUntil(() -> game.posY != y);
        // The letterbox must be at least 40 high by the first camera move. The camera then stops
        // within 8 pixels of 20*16+8 = 328.
        assertTrue("the letterbox closed before the camera moved", game.camera.fadeHeight >= 40);
        waitUntil(() -> shows("传送石"));
        assertTrue(game.camera.fadingOut);
        assertTrue(Math.abs(20 * 16 + 8 - game.posY) < 8);
        answer("传送石", -5);
        boolean[] seen = new boolean[5];
        // Each flag latches once it is seen, because the black screen, the sentry at 1002, hero
        // action 2, queued actions and the shake happen at different moments and may be over by
        // the end.
        waitUntil(() -> {
            seen[0] |= game.camera.blackScreen;
            seen[1] |= cell(sentry) == 1002;
            seen[2] |= game.player.attrs[10] == 2;
            seen[3] |= !game.actions.pending.isEmpty();
            seen[4] |= game.camera.shakeTime > 0;
            return shows("这就是北门");
        });
        assertArrayEquals(new boolean[] {true, true, true, true, true}, seen);
        assertEquals(902, cell(game.player));
        answer("这就是北门", -5);
        waitUntil(() -> !game.camera.fadingOut && !game.inputLocked);
        assertEquals(1103, cell(sentry));
        assertEquals(100, game.player.gold);
    }

    @Test
    public void oreNodeAsksThenTheHeroMinesMaterials() {
        // Answering with -7 cancels and leaves the hero idle. Then up to four fire answers follow,
        // each waiting for action 2 to start and end; the test passes once stock rows 18 plus 21
        // rise, with tierLevel still 0.
        talk(7, -1);
        answer(game.text[80], -7);
        frames(4);
        assertEquals(0, game.player.attrs[10]);
        for (int i = 0; i < 4; i++) {
            int mats = game.player.itemStock[18][2] + game.player.itemStock[21][2];
            talk(7, -1);
            answer(game.text[80], -5);
            waitUntil(() -> game.player.attrs[10] == 2);
            waitUntil(() -> game.player.attrs[10] != 2);
            assertEquals(0, game.player.tierLevel);
            if (game.player.itemStock[18][2] + game.player.itemStock[21][2] > mats) {
                return;
            }
        }
        fail("no material mined");
    }

    @Test
    public void trainerChangesClassAndTheSkillResetGateIsRefused() {
        // Row 1 of the trainer's menu changes the class, confirmed by two texts built from
        // game.text entries, and classIndex becomes 1.
        talk(3, 1);
        answer("想要做什么", -5);
        pick(1);
        answer(game.text[73] + game.text[44], -5);
        answer(game.text[89] + game.text[44], -5);
        assertEquals(1, game.player.classIndex);
        int points = game.player.rank;
        talk(3, 1);
        waitUntil(() -> shows("想要做什么"));
        // Down before answering selects the reset row. game.text[72] leads to gate " IF11", whose
        // refusal leaves rank and slot 0 unchanged.
        press(-2);
        answer("想要做什么", -5);
        answer(game.text[72], -5);
        leave(gate(" IF11"), -7);
        frames(4);
        assertNull(MessageBox.lines);
        assertEquals(points, game.player.rank);
        assertEquals(0, game.player.skillSlots[0]);
    }

    @Test
    public void aChoiceTooLongForTheScreenScrollsWithItsSelection() {
        String[] texts = game.scriptTexts[3];
        String menu = texts[0];
        // rows ends at the first count that no longer fits, where (rows+3)*lh+3+lh/2 exceeds the
        // screen height less 24. With lh 20 and height 320, rows 11 gives 293 ≤ 296 and rows 12
        // gives 313, so rows ends at 12.
        int lh = canvas.lineHeight, rows = 1; // the prompt's rows that overflow the box by less than a row
        while ((rows + 3) * lh + 3 + lh / 2 <= DataUtil.screenHeight - 24) {
            rows++;
        }
        StringBuffer prompt = new StringBuffer(menu.substring(0, menu.indexOf('\n')));
        // The prompt line is padded one character at a time until it wraps to at least rows lines
        // at the screen width less 36. The menu rows after the first newline are kept.
        while (canvas.wrapText(prompt.toString(), DataUtil.width - 36, true, 0, true).length < rows) {
            prompt.append('做');
        }
        texts[0] = prompt + menu.substring(menu.indexOf('\n'));
        // The script texts are shared game data, so finally restores the original menu for later
        // tests.
        try {
            talk(3, 1);
            waitUntil(() -> shows("想要做什么") && canvas.scrollMax == 2);
            // scrollMax must be 2 once the tall prompt is shown. Across these six moves over the
            // three rows, scrollPos must stay below the maximum; two more downs bring it to 1 and
            // then 0.
            for (int k : new int[] {-1, -2, -2, -2, -2, -2}) { // 离开, 转职, 重置技能, 离开, 转职, 重置技能
                press(k);
                assertTrue(canvas.scrollPos < canvas.scrollMax);
            }
            press(-2);
            assertEquals(1, canvas.scrollPos);
            press(-2);
            assertEquals(0, canvas.scrollPos);
            press(-1);
            answer("想要做什么", -5);
            dismissMessages();
        } finally {
            texts[0] = menu;
        }
    }

    @Test
    public void waypointStoneRefusesLockedTownsAndTeleportsOncePaid() {
        // Row 2 answers with text 92. Row 0 leads to gate " IF6", whose refusal keeps the hero in
        // map 1 at row 19 with confirmed[0] still 0.
        talk(5, -1);
        pick(2);
        answer(game.text[92], -5);
        talk(5, -1);
        pick(0);
        answer(game.text[71], -5);
        leave(gate(" IF6"), -7);
        frames(4);
        assertEquals(0, DataUtil.confirmed[0]);
        assertEquals(1, game.lookup(2, 0, false));
        assertEquals(19, game.player.attrs[1]);
        // While Renderer.paid is set, the gate's attempt returns 4 instead of 0; finally clears it
        // again. After payment the hero reaches 528, and confirmed[0] at 1 lets the next use skip
        // the gate.
        Renderer.paid = true;
        try {
            talk(5, -1);
            pick(0);
            answer(game.text[71], -5);
            tryToPay(gate(" IF6"));
        } finally {
            Renderer.paid = false;
        }
        waitUntil(() -> cell(game.player) == 528);
        assertEquals(1, DataUtil.confirmed[0]);
        talk(5, -1);
        pick(0);
        answer(game.text[71], -5);
        waitUntil(() -> cell(game.player) == 528); // paid once: no gate this time
    }
}
