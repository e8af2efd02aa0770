package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The paid gates open the unlock screen, whose billing stand-in refuses unless a test pays. */
public class PaidGateTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    /** Touches a unit from above once the camera has caught up with the placed hero (he cannot walk off screen). */
    private static void touch(BattleUnit u) {
        placeHero(u.attrs[0], u.attrs[1] - 1, 0);
        waitUntil(() -> game.player.inView);
        hold(-2, 6);
    }

    @Test
    public void aRefusedGateLeavesRunModeLocked() {
        placeHero(5, 26, 0);
        press(48);
        CrackCanvas gate = gate(" IF11");
        int frame = game.counters[0];
        frames(3);
        // The same counter check confirms that play has stopped behind the unlock screen.
        assertEquals(frame, game.counters[0]); // the game waits for the answer
        tryToPay(gate);
        assertFalse(gate.success);
        // flagValues[4] stays 0 while run mode is locked.
        assertEquals(0, game.flagValues[4]);
        press(48); // still locked: key 0 asks again instead of running
        tryToPay(gate(" IF11"));
        frames(3);
        assertEquals(0, game.flagValues[4]);
        assertNotEquals(11, game.player.attrs[10]);
    }

    @Test
    public void theBagGateDoublesTheBagOnlyWhenPaid() {
        whilePaused(() -> game.interpreter.moveToRoom(4, 12, 19, 2));
        int items = game.player.items.size();
        // phase equal to gridSize; both must still read 10 after the refused payment.
        whilePaused(() -> game.player.phase = game.player.gridSize);
        BattleUnit chest = unitWithScript(3);
        touch(chest);
        CrackCanvas gate = gate(" IF3");
        tryToPay(gate);
        // The chest is removed even though payment was refused.
        waitUntil(() -> chest.attrs[7] < 0);
        assertEquals(10, game.player.gridSize);
        assertEquals(10, game.player.phase);
        assertEquals(items, game.player.items.size());

        // With Renderer.paid set, billing succeeds; the finally block resets it so later gates
        // refuse again.
        Renderer.paid = true;
        try {
            // The chest of script 6 in map 1 offers the same gate.
            whilePaused(() -> game.interpreter.moveToRoom(1, 16, 2, 0));
            touch(unitWithScript(6));
            tryToPay(gate(" IF3"));
        } finally {
            Renderer.paid = false;
        }
        // Paying adds the item and doubles the bag from 10 to 20.
        waitUntil(() -> game.player.items.size() == items + 1);
        assertEquals(20, game.player.gridSize);
        assertTrue(gate.success);
    }
}
