package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Melee combat on the field, monster AI, kills, EXP, loot, level-up, respawn, hero death. */
public class CombatTest extends MidletHarness {
    /**
     * All test methods share one game started here, so each test sets up the map, HP and units it
     * relies on.
     */
    @BeforeClass
    public static void start() {
        newGame();
    }

    /** Reloads the field (fresh monsters) with the hero at its door and full HP. */
    private static void enterField() {
        waitUntil(() -> !game.critUsed); // a pending crit shake plays out before its monster is dropped
        // The room change and the HP refill happen while the game thread is stopped, so no frame
        // sees the hero half set up.
        whilePaused(() -> {
            // Reloading the room recreates its monsters, so kills and changes from earlier tests
            // do not carry over.
            game.interpreter.moveToRoom(4, 12, 19, 2);
            // stats[5] is the maximum that stats[3] is filled to; other tests compare the two to
            // mean "no damage taken".
            game.player.stats[3] = game.player.stats[5];
        });
        // A few frames for the game to settle in the new room before the test reads its units.
        frames(3);
    }

    /** A slime with the given HP, held still, and the hero on the cell above it facing it. */
    private static BattleUnit slimeInFront(int hp) {
        // After enterField this is the first slime of the freshly loaded field.
        BattleUnit s = unitWithScript(2);
        whilePaused(() -> {
            s.stats[3] = (short) hp;
            s.setAction(0, 0, 0);
            s.attrs[4] = 100;
            // Puts the hero (unit type 1) on the cell directly above the slime.
            game.actions.handleTileAction(1, 0, s.attrs[0], (byte) (s.attrs[1] - 1));
            // Direction 0 faces down, onto the slime below.
            game.player.setAction(0, 0, 0);
        });
        return s;
    }

    /** Presses 5 (fire) until the condition holds. */
    private static void swingUntil(Condition c) {
        // The key is pressed again on every poll because one press can fall between frames or be
        // used up by a combo.
        waitUntil(() -> {
            canvas.keyPressed(53);
            return c.holds();
        });
        canvas.keyReleased(53);
    }

    private static BattleUnit killSlime() {
        // With 1 HP the first hit that lands kills it.
        BattleUnit s = slimeInFront(1);
        // attrs[7] below zero marks a removed unit; the respawn check waits for it to be zero or
        // more again.
        swingUntil(() -> s.attrs[7] < 0);
        return s;
    }

    @Test
    public void aComboOfHitsLowersAMonstersHpAndShowsTheDamage() {
        enterField();
        // 1000 HP keeps the slime alive through a whole combo.
        BattleUnit s = slimeInFront(1000);
        swingUntil(() -> !s.damageTexts.isEmpty());
        short[] shown = (short[]) s.damageTexts.elementAt(0);
        assertTrue(shown[0] > 0);
        // The first damage text carries exactly the amount taken off the HP.
        assertEquals(1000 - shown[0], s.stats[3]);
        // Swings on to the combo's second hit, which must lower the HP further.
        swingUntil(() -> game.player.attrs[12] == 2);
        waitUntil(() -> s.stats[3] < 1000 - shown[0]);
    }

    @Test
    public void armourStopsDamageAndACriticalHitShakesTheScreen() {
        enterField();
        BattleUnit s = slimeInFront(1000);
        // Armour of 1000 is more than any hit, so the hit shows 0 damage.
        whilePaused(() -> s.stats[12] = 1000);
        swingUntil(() -> !s.damageTexts.isEmpty());
        assertEquals(0, ((short[]) s.damageTexts.elementAt(0))[0]);
        assertEquals(1000, s.stats[3]);
        whilePaused(() -> {
            s.stats[12] = 0;
            game.player.statusTimers[0] = 100; // every hit is critical
        });
        // The zero-damage text must clear and any earlier crit shake must end first, or the next
        // check would read the old text.
        waitUntil(() -> s.damageTexts.isEmpty() && !game.critUsed);
        swingUntil(() -> !s.damageTexts.isEmpty());
        short[] shown = (short[]) s.damageTexts.elementAt(0);
        // A value above 10 in shown[2] is what marks the critical hit here. With the armour gone,
        // the damage must also be above zero.
        assertTrue(shown[2] > 10 && shown[0] > 0);
        waitUntil(() -> game.camera.shakeTime > 0);
        // Reset so later tests on the shared game do not crit on every hit.
        whilePaused(() -> game.player.statusTimers[0] = 0);
    }

    @Test
    public void aResistCutsTheWolfsElementalBite() {
        enterField();
        BattleUnit wolf = unitWithScript(1);
        whilePaused(() -> game.player.stats[15] = 1000); // resist to element 1, the wolf's
        // Two cells above the wolf, so the wolf bites without the hero swinging.
        placeHero(wolf.attrs[0], wolf.attrs[1] - 2, 0);
        waitUntil(() -> !game.player.damageTexts.isEmpty());
        assertEquals(0, ((short[]) game.player.damageTexts.elementAt(0))[0]);
        // A fully resisted bite leaves HP at the maximum that enterField set.
        assertEquals(game.player.stats[5], game.player.stats[3]);
        whilePaused(() -> game.player.stats[15] = 0);
    }

    @Test
    public void slimesPatrolAndIgnoreTheHeroUntilHitThenFightBack() {
        enterField();
        assertEquals(0, unitWithScript(1).attrs[29]); // wolves wander
        BattleUnit s = unitWithScript(2);
        waitUntil(() -> s.waypoints.size() > 1); // a path to one of the slimes' patrol points
        byte[] end = (byte[]) s.waypoints.lastElement();
        // auxBytes holds patrol points as x,y pairs, so index attrs[37]*2 is the x of the point
        // the slime is heading to.
        assertTrue(end[0] == s.auxBytes[s.attrs[37] * 2] && end[1] == s.auxBytes[s.attrs[37] * 2 + 1]);
        slimeInFront(1000);
        // Twenty frames beside the hero without being hit: the slime must stay in state 1 and not
        // bite.
        frames(20);
        assertEquals(1, s.attrs[29]);
        assertEquals(game.player.stats[5], game.player.stats[3]);
        swingUntil(() -> s.stats[3] < 1000);
        waitUntil(() -> {
            if (s.attrs[29] != 3) { // a miss, or its bite cut short by the combo, and the slime standing still gives up: hit it again
                swingUntil(() -> s.attrs[29] == 3);
            }
            // Done once a bite has cost the hero HP.
            return game.player.stats[3] < game.player.stats[5];
        });
        assertEquals(3, s.attrs[29]);
    }

    @Test
    public void aKillGivesExpAndLootThatPickupTakesAndTheMonsterComesBack() {
        enterField();
        int exp = game.player.progress[0];
        BattleUnit s = unitWithScript(2);
        whilePaused(() -> s.attrs[24] = 3); // an elite drops six times, so the kill always leaves loot
        killSlime();
        waitUntil(() -> game.player.progress[0] > exp);
        // The kill pays exactly the monster's stats[14] in EXP.
        assertEquals(exp + s.stats[14], game.player.progress[0]);
        assertFalse(game.actions.effects.isEmpty());
        short[] loot = (short[]) game.actions.effects.elementAt(0);
        int before = haul();
        // Loot is placed in pixels with 16 per cell, e.g. (80,160) is cell (5,10); the hero stands
        // one cell above it.
        placeHero(loot[1] / 16, loot[2] / 16 - 1, 0);
        // The down key stays held until the loot has been picked up.
        canvas.keyPressed(-2);
        waitUntil(() -> !game.actions.effects.contains(loot));
        canvas.keyReleased(-2);
        assertTrue(haul() > before);
        assertTrue(s.stats[2] > 600 && s.stats[2] <= 800); // the unit script's respawn countdown
        // 600 frames at about 60 ms would be 36 s, past waitUntil's 15 s limit, so the countdown
        // is cut short.
        whilePaused(() -> s.stats[2] = 3);
        waitUntil(() -> s.attrs[7] >= 0);
        // The slime respawns at full HP, not at the 1 HP it died with.
        assertEquals(s.stats[5], s.stats[3]);
    }

    private static int haul() { // gold plus everything in the bag
        int n = game.player.gold + game.player.items.size();
        for (int i = 0; i < game.player.itemStock.length; i++) {
            n += game.player.itemStock[i][2];
        }
        return n;
    }

    @Test
    public void enoughExpLevelsTheHeroUp() {
        enterField();
        int level = game.player.attrs[5];
        int points = game.player.rank;
        int maxHp = game.player.stats[5];
        // One EXP short of the next level, so the slime's EXP is sure to cross it.
        whilePaused(() -> game.player.progress[0] = game.player.progress[1] - 1);
        killSlime();
        waitUntil(() -> game.player.attrs[5] == level + 1);
        // Each level adds one point to rank.
        assertEquals(points + 1, game.player.rank);
        assertTrue(game.player.stats[5] > maxHp);
        assertTrue(game.player.attrs[47] > 0);
    }

    @Test
    public void aDeadHeroRefusesTheReviveOfferAndWakesInTownWithLessExp() {
        enterField();
        BattleUnit wolf = unitWithScript(1);
        whilePaused(() -> {
            // 1 HP so the wolf's first bite kills; 50 EXP leaves the death penalty something to
            // take.
            game.player.stats[3] = 1;
            game.player.progress[0] = 50;
        });
        placeHero(wolf.attrs[0], wolf.attrs[1] - 4, 0);
        tryToPay(gate(" IF1")); // the revive offer
        // Map 1 is the town.
        waitUntil(() -> game.lookup(2, 0, false) == 1);
        assertEquals(5, game.player.attrs[0]);
        assertEquals(28, game.player.attrs[1]);
        int next = game.player.progress[1]; // loses 6-10% of a level's EXP
        // E.g. with 200 EXP to the next level the hero keeps 30 to 38 (50-20 to 50-12).
        assertTrue(game.player.progress[0] >= 50 - next / 10 && game.player.progress[0] <= 50 - next * 6 / 100);
        assertEquals(game.player.stats[5], game.player.stats[3]);
    }
}
