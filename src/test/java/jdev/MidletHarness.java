package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts jdev.CatMID headless in MicroEmulator (one MIDlet per test JVM) and drives its canvas with keys. */
abstract class MidletHarness {
    static DataUtil canvas;
    static GameContext game;

    interface Condition {
        boolean holds();
    }

    static void startMidlet() {
        // Only one MIDlet runs per JVM, so later test classes reuse the running one.
        if (canvas != null) {
            return;
        }
        // The in-memory record store starts every JVM with no saves; the device is 240x320.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "jdev.CatMID"});
        // Waits for both the MIDlet and its canvas before casting the current display.
        waitUntil(() -> CatMID.instance != null && Display.getDisplay(CatMID.instance).getCurrent() instanceof DataUtil);
        canvas = (DataUtil) Display.getDisplay(CatMID.instance).getCurrent();
        // menuState 100 is the title menu.
        waitUntil(() -> canvas.menuState == 100);
        game = canvas.game;
    }

    static void waitUntil(Condition c) {
        // Every wait fails after 15 s instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the game");
            }
            // Polls every 20 ms, well inside the 60 ms that frames() counts as one frame.
            DataUtil.sleep(20);
        }
    }

    static void frames(int n) {
        // This is a wall-clock wait at 60 ms per frame, not a count of game ticks.
        DataUtil.sleep(n * 60L);
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // Holding the key for two frames lets the game thread see it before the release.
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(3);
    }

    /** Closes message boxes until none is open. */
    static void dismissMessages() {
        // No more than 20 presses, so a box that keeps reopening cannot loop forever.
        for (int i = 0; i < 20 && MessageBox.lines != null; i++) {
            press(-5);
        }
    }

    /** From the title menu: new game, then waits for play with the map's entry script done. */
    static void newGame() {
        startMidlet();
        waitUntil(() -> canvas.menuState == 100);
        // Title item 0 is new game.
        while (canvas.titleItems()[canvas.titleCursor] != 0) {
            press(-1);
        }
        press(-5);
        // menuState 0 is play.
        waitUntil(() -> canvas.menuState == 0 && game.player != null);
        // the town's entry cutscene ends by switching the map script off (phase 7)
        waitUntil(() -> {
            dismissMessages();
            return game.scriptPhase(-1, 0, 0, false) == 7 && MessageBox.lines == null;
        });
        frames(3);
    }

    /** Runs a change to the world while the game thread stands still (the canvas hidden, as an incoming call does). */
    static void whilePaused(Runnable change) {
        // The two frames let a tick that is already running finish before the change.
        canvas.hideNotify();
        frames(2);
        change.run();
        canvas.showNotify();
    }

    /** Puts the hero on a cell of the current map, as a script's unit-setup opcode does. */
    static void placeHero(int x, int y, int dir) {
        whilePaused(() -> {
            game.actions.handleTileAction(1, 0, (byte) x, (byte) y);
            game.player.setAction(dir, dir, 0);
            // The camera follows the hero's new position; PaidGateTest notes he cannot walk off
            // screen.
            game.posX = game.player.stats[0];
            game.posY = game.player.stats[1];
            game.moveCamera(game.posX, game.posY, false, false);
        });
        frames(3);
    }

    /** The first unit of the current map whose script index is given. */
    static BattleUnit unitWithScript(int script) {
        for (int i = 0; i < game.monsters.size(); i++) {
            BattleUnit u = (BattleUnit) game.monsters.elementAt(i);
            if (u.attrs[8] == script) {
                return u;
            }
        }
        throw new AssertionError("no unit with script " + script);
    }

    /** Walks into the unit of script s from the cell above it (dy -1) or below it (dy 1). */
    static BattleUnit talk(int s, int dy) {
        BattleUnit u = unitWithScript(s);
        placeHero(u.attrs[0], u.attrs[1] + dy, dy < 0 ? 0 : 2);
        // Keys move the hero only once he is in view and the unit is among the drawn units.
        waitUntil(() -> game.player.inView && game.units.contains(u));
        // Down (-2) walks into the unit from above, up (-1) from below, for six frames.
        hold(dy < 0 ? -2 : -1, 6);
        return u;
    }

    static boolean shows(String text) {
        String[] l = MessageBox.lines;
        return l != null && String.join("", l).contains(text);
    }

    /** Answers the box showing text (again if the box, still opening, dropped the key). */
    static void answer(String text, int key) {
        waitUntil(() -> shows(text));
        String[] box = MessageBox.lines;
        waitUntil(() -> {
            press(key);
            // Compares by reference, so a new box with the same text still counts as answered.
            return MessageBox.lines != box;
        });
    }

    /** Waits for the unlock screen and checks which gate opened it. */
    static CrackCanvas gate(String code) {
        waitUntil(() -> Display.getDisplay(CatMID.instance).getCurrent() instanceof CrackCanvas);
        CrackCanvas gate = (CrackCanvas) Display.getDisplay(CatMID.instance).getCurrent();
        assertEquals(code, gate.detail);
        return gate;
    }

    /** Left soft key: the billing attempt runs and shows its result; any key goes back. */
    static void tryToPay(CrackCanvas gate) {
        gate.keyPressed(-6);
        // Renderer state 4 is the shown result of the billing attempt.
        waitUntil(() -> Renderer.state() == 4);
        leave(gate, -5);
        int frame = game.counters[0];
        // counters[0] stands still while the unlock screen waits, so a change shows that play has
        // resumed.
        waitUntil(() -> game.counters[0] != frame); // play goes on: keys reach the game again
    }

    /** One press of key on the unlock screen; waits for the game's canvas to be back. */
    static void leave(CrackCanvas gate, int key) {
        gate.keyPressed(key);
        waitUntil(() -> Display.getDisplay(CatMID.instance).getCurrent() == canvas);
    }
}
