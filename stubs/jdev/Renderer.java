package jdev;

import javax.microedition.lcdui.Canvas;

/**
 * STAND-IN for the outside SMS billing service (not the real SDK). It never sends a message
 * and always answers unpaid: every paid feature stays locked. Only a test's own call
 * ({@code Renderer.paid = true}) may make it answer paid.
 *
 * States read by CrackCanvas: 0 offer page, 1-3 working, 4 result, 5 error.
 */
final class Renderer {
	static boolean paid = false;
	private static int state = 0;

	static Renderer create(Canvas owner, int mode) {
		return new Renderer();
	}

	// blocks while "sending", then leaves the result page up
	int attempt(String title, String detail) {
		state = 1;
		DataUtil.sleep(500);
		new ScreenTask(this).run();
		return paid ? 4 : 0;
	}

	static int state() {
		return state;
	}

	static void clearState() {
		state = 0;
	}

	static void runScreen(int s) {
		state = s;
	}
}
