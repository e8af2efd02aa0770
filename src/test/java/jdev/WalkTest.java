/*
 * Checks a new game's start and the hero's movement: a held key moves him until it is released, a
 * wall holds his cell, and the door at (9,3) leads to the field (map 4) and back to the town (map
 * 1).
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game puts the hero in the town; held keys walk him, walls stop him, doors change the map. */
public class WalkTest extends MidletHarness {
    @BeforeClass
    public static void start() {
        newGame();
    }

    @Test
    public void newGameStartsInTheTownAtItsRespawnPoint() {
        assertEquals(1, game.lookup(2, 0, false));
        assertEquals(0, canvas.menuState);
        assertTrue(game.units.contains(game.player));
        assertEquals(1, game.player.attrs[5]);
    }

    @Test
    public void aHeldDirectionWalksAndReleaseStops() {
        placeHero(5, 28, 0);
        canvas.keyPressed(-1);
        // Key -1 lowers y from 28 to 26 or less. Four frames after release let the current step
        // finish; six more must leave y and attrs[10] (0) unchanged.
        waitUntil(() -> game.player.attrs[1] <= 26);
        canvas.keyReleased(-1);
        frames(4);
        int y = game.player.attrs[1];
        frames(6);
        assertEquals(y, game.player.attrs[1]);
        assertEquals(0, game.player.attrs[10]);
    }

    @Test
    public void aWallStopsTheHero() {
        // Key -3 held for 12 frames from (1,28) must leave both coordinates as they were.
        placeHero(1, 28, 3);
        hold(-3, 12);
        assertEquals(1, game.player.attrs[0]);
        assertEquals(28, game.player.attrs[1]);
    }

    @Test
    public void doorsLeadToTheFieldAndBack() {
        placeHero(9, 3, 2);
        canvas.keyPressed(-1);
        // The field is entered at (12,19), and key -2 from there returns to the town at (9,2).
        waitUntil(() -> game.lookup(2, 0, false) == 4 && game.player.attrs[1] == 19);
        canvas.keyReleased(-1);
        frames(4);
        assertEquals(12, game.player.attrs[0]);
        assertEquals(19, game.player.attrs[1]);
        canvas.keyPressed(-2);
        waitUntil(() -> game.lookup(2, 0, false) == 1 && game.player.attrs[1] == 2);
        canvas.keyReleased(-2);
        assertEquals(9, game.player.attrs[0]);
    }
}
