/*
 * Runnable whose run ignores the stored renderer and calls static Renderer.runScreen with 4.
 */
package jdev;

final class ScreenTask
implements Runnable {
    private Renderer screen;

    ScreenTask(Renderer screen) {
        this.screen = screen;
    }

    public final void run() {
        Renderer.runScreen(4);
    }
}
