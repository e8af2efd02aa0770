/*
 * Exercises learning skills, binding them to hot keys and casting them, with p holding game.player
 * for every test. openSkill walks the pause menu to a skill's details, closePanel backs out to
 * screen 1, and monsterInFront puts the hero in the field with a full-HP wolf or slime on the cell
 * below him. Tests set rank points, skill levels and MP inside whilePaused, then press keys and
 * check skills[n][1] (level), skills[n][4] against skills[n][2] (cooldown counter against its full
 * value) and stats[4] (MP). All tests share one game, so each one resets the slots and levels it
 * changes.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The skills panel (learn, hot keys), casting with keys 1/3/7/9/#, pause and resume. */
public class SkillTest extends MidletHarness {
    /**
     * Set once after newGame, so every test and helper works on the same hero object.
     */
    static ActionScreen p;

    @BeforeClass
    public static void start() {
        newGame();
        p = game.player;
    }

    @Test
    public void learnBindToKey1AndCastOnAMonster() {
        // One point and skill 5 at level 0 make learning cost exactly that point: rank goes from 1
        // to 0 and the level from 0 to 1.
        whilePaused(() -> {
            p.rank = 1;
            p.skills[5][1] = 0;
        });
        openSkill(-2, 0); // branch 1, first node: 穿刺
        press(-5); // learn
        assertEquals(1, p.skills[5][1]);
        assertEquals(0, p.rank);
        // Key -4 moves to the hot-key choice, and the two fires bind skill 5 to slot 0, which key
        // 49 then casts.
        press(-4); // the hot-key choice
        press(-5);
        press(-5); // slot 0 = key 1
        assertEquals(5, p.skillSlots[0]);
        closePanel();
        BattleUnit mob = monsterInFront();
        // The cast must lower the monster's stats[3], cost 8 MP for skill 5 (skill 0 costs 5 in
        // castingCostsMpAndStartsTheCooldown) and drop skill 5's counter below its full value.
        int mp = p.stats[4], hp = mob.stats[3];
        press(49);
        waitUntil(() -> mob.stats[3] < hp);
        assertEquals(mp - 8, p.stats[4]);
        assertTrue(p.skills[5][4] < p.skills[5][2]);
        // Slot 0 goes back to skill 0 so that later tests cast the default skill with key 49.
        whilePaused(() -> p.skillSlots[0] = 0);
    }

    @Test
    public void learningSpendsPointsAndRespectsItsRequirements() {
        whilePaused(() -> {
            p.rank = 1;
            p.skills[5][1] = 0;
            p.skills[9][1] = 0;
        });
        // The hero is below level 16 here, so fire shows a message and skill 7 stays unlearned.
        openSkill(-2, -2); // 铁壁 needs hero level 16
        press(-5);
        assertNotNull(MessageBox.lines);
        dismissMessages();
        assertEquals(0, p.skills[7][1]);
        press(-7);
        press(-1);
        // With skill 5 at 0 the learn is refused and the point is kept; after skill 5 is set to 5,
        // the same fire learns skill 9 and spends the point.
        press(-3); // 连射 needs 穿刺 at level 5
        press(-5);
        press(-5);
        assertNotNull(MessageBox.lines);
        dismissMessages();
        assertEquals(0, p.skills[9][1]);
        assertEquals(1, p.rank);
        whilePaused(() -> p.skills[5][1] = 5);
        press(-5);
        assertEquals(1, p.skills[9][1]);
        assertEquals(0, p.rank);
        // no points left: the paid offer opens and is refused
        canvas.keyPressed(-5);
        CrackCanvas offer = gate(" IF5");
        canvas.keyReleased(-5);
        leave(offer, -7);
        dismissMessages();
        assertEquals(1, p.skills[9][1]);
        assertEquals(0, p.rank);
        closePanel();
    }

    @Test
    public void ironWallLearnedAtLevel16AddsItsArmour() {
        // Level and stats[12] are saved so the test can check a rise of exactly 10, then restore
        // the level and set skill 7 back to 0.
        int level = p.attrs[5], armour = p.stats[12];
        whilePaused(() -> {
            p.rank = 1;
            p.attrs[5] = 16;
        });
        openSkill(-2, -2); // 铁壁: 防御力提升
        press(-5);
        assertEquals(1, p.skills[7][1]);
        assertEquals(armour + 10, p.stats[12]);
        closePanel();
        whilePaused(() -> {
            p.attrs[5] = (byte) level;
            p.skills[7][1] = 0;
        });
    }

    @Test
    public void aCoolingHotKeyLeavesTheNextSlotsIconDrawn() {
        // Takes two 30x30 grabs at x 118, y 290 of a fresh 240x320 render, with skill 0's counter
        // at 0 and then at its full value. Equal pixels mean slot 1's icon is drawn the same in
        // both cases.
        int[][] hud = new int[2][30 * 30];
        whilePaused(() -> {
            p.skillSlots[1] = 5;
            for (int i = 0; i < 2; i++) {
                p.skills[0][4] = (byte) (i * p.skills[0][2]);
                Image shot = Image.createImage(240, 320);
                p.render(shot.getGraphics());
                shot.getRGB(hud[i], 0, 30, 118, 290, 30, 30); // slot 1, right of slot 0's cooldown arc
            }
            // Slot 1 is emptied inside the same pause, so the binding never reaches a live frame.
            p.skillSlots[1] = -1;
        });
        assertArrayEquals(hud[1], hud[0]);
    }

    @Test
    public void hotKeysTakeOnlyLearnedActiveSkills() {
        whilePaused(() -> p.skills[5][1] = 0);
        // Binding the unlearned skill 5 is refused with a message. Key -7 backs out and -4 moves
        // to the next node, whose binding is also refused, leaving the panel on tab 1 and slots 0
        // and 1 at 0 and -1.
        openSkill(-2, 0); // 穿刺, not learned
        press(-4);
        press(-5);
        assertNotNull(MessageBox.lines);
        dismissMessages();
        press(-7);
        press(-4); // 专注 is passive
        press(-5);
        press(-4);
        press(-5);
        assertNotNull(MessageBox.lines);
        dismissMessages();
        assertEquals(1, ((SkillPanel) game.choicePanels.elementAt(0)).tab);
        closePanel();
        assertEquals(0, p.skillSlots[0]);
        assertEquals(-1, p.skillSlots[1]);
    }

    @Test
    public void castingCostsMpAndStartsTheCooldown() {
        BattleUnit mob = monsterInFront();
        int mp = p.stats[4];
        // The first key 49 casts skill 0 for 5 MP and empties its counter. A second press while
        // the counter refills costs nothing. Once the counter is full, 4 MP is below the cost, so
        // the cast is refused and the counter stays full.
        press(49);
        assertEquals(mp - 5, p.stats[4]);
        assertEquals(0, p.skills[0][4]);
        press(49); // still cooling down
        assertEquals(mp - 5, p.stats[4]);
        waitUntil(() -> p.skills[0][4] == p.skills[0][2]);
        whilePaused(() -> p.stats[4] = 4);
        press(49); // too little MP
        assertEquals(4, p.stats[4]);
        assertEquals(p.skills[0][2], p.skills[0][4]);
        assertTrue(mob.stats[3] < mob.stats[5]);
    }

    @Test
    public void aCastInTownDoesNothing() {
        // If the hero is not in town, he is sent from field cell (12,19) down through the door
        // until map 1 loads.
        if (game.lookup(2, 0, false) != 1) {
            placeHero(12, 19, 0);
            canvas.keyPressed(-2);
            waitUntil(() -> game.lookup(2, 0, false) == 1);
            canvas.keyReleased(-2);
        }
        // With full MP, a cast in town must leave MP and the counter untouched and must not set
        // attrs[10] to 6.
        whilePaused(() -> p.stats[4] = p.stats[6]);
        press(49);
        assertEquals(p.stats[6], p.stats[4]);
        assertEquals(p.skills[0][2], p.skills[0][4]);
        assertTrue(p.attrs[10] != 6);
    }

    @Test
    public void pauseStopsTheSkillTimersAndResumeRestartsThem() {
        monsterInFront();
        press(49);
        assertEquals(0, p.skills[0][4]);
        // pauseApp must freeze counters[0] for skills[0][2] seconds plus 500 ms, longer than a
        // full cooldown, with the counter still at 0. Ticks resume only after startApp, and the
        // counter then refills.
        CatMID.instance.pauseApp();
        int ticks = game.counters[0];
        DataUtil.sleep(p.skills[0][2] * 1000 + 500);
        assertEquals(ticks, game.counters[0]);
        CatMID.instance.startApp();
        frames(3);
        assertTrue(game.counters[0] > ticks);
        assertEquals(0, p.skills[0][4]);
        waitUntil(() -> p.skills[0][4] == p.skills[0][2]);
    }

    @Test
    public void pauseAppLeavesTheGameRunningInState102() {
        // While the canvas is marked linked, pauseApp leaves the ticks running, so counters[0]
        // still rises over three frames; unmarking it restores normal pausing for later tests.
        DataUtil.markLinked(canvas, true);
        CatMID.instance.pauseApp();
        int ticks = game.counters[0];
        frames(3);
        DataUtil.markLinked(canvas, false);
        assertTrue(game.counters[0] > ticks);
    }

    /** Pause menu -> skills tab; a branch key, fire (grid), a node key, fire (details). */
    private static void openSkill(int branchKey, int nodeKey) {
        // Key -6 opens the pause menu and two presses of 51 must land on screen 8. The two
        // key-and-fire pairs then choose the branch and the node.
        press(-6);
        press(51);
        press(51);
        assertEquals(8, game.lookup(0, 0, false));
        press(branchKey);
        press(-5);
        press(nodeKey);
        press(-5);
    }

    private static void closePanel() {
        // Loops because several messages or panels may be stacked; it stops only when screen 1 is
        // back.
        while (game.lookup(0, 0, false) != 1) {
            dismissMessages();
            press(-7);
        }
    }

    /** In the field, the hero at (10,8) facing down, a monster at full HP on the cell below him. */
    private static BattleUnit monsterInFront() {
        // When not already in the field, the hero walks up through the door at (9,3) until map 4
        // loads.
        if (game.lookup(2, 0, false) != 4) {
            placeHero(9, 3, 2);
            canvas.keyPressed(-1);
            waitUntil(() -> game.lookup(2, 0, false) == 4);
            canvas.keyReleased(-1);
        }
        BattleUnit[] live = new BattleUnit[1];
        // Each poll scans every monster for attrs[8] equal to 1 or 2 with attrs[7] not negative. A
        // later match overwrites an earlier one, so the last such unit is used.
        waitUntil(() -> { // a living wolf or slime
            for (int i = 0; i < game.monsters.size(); i++) {
                BattleUnit u = (BattleUnit) game.monsters.elementAt(i);
                live[0] = (u.attrs[8] == 1 || u.attrs[8] == 2) && u.attrs[7] >= 0 ? u : live[0];
            }
            return live[0] != null;
        });
        BattleUnit m = live[0];
        whilePaused(() -> {
            // All positions are forced in one pause. The hero goes to (10,8), idle, at full HP and
            // MP. The monster goes to (10,9) at full HP, with both cell pairs (attrs 0/2 and 1/3)
            // and its pixel position from toWorld. The camera then follows the hero's pixel
            // position.
            game.actions.handleTileAction(1, 0, (byte) 10, (byte) 8);
            p.setAction(0, 0, 0);
            p.stats[3] = p.stats[5];
            p.stats[4] = p.stats[6];
            m.stats[3] = m.stats[5];
            m.attrs[0] = m.attrs[2] = 10;
            m.attrs[1] = m.attrs[3] = 9;
            m.attrs[22] = 0; // it stands still for the shot
            game.toWorld(10, 9, m.stats);
            game.moveCamera(game.posX = p.stats[0], game.posY = p.stats[1], false, false);
        });
        return m;
    }
}
