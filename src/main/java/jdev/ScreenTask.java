package jdev;

final class ScreenTask
implements Runnable {
    private CrackDialog screen;

    ScreenTask(CrackDialog screen) {
        this.screen = screen;
    }

    public final void run() {
        CrackDialog.runScreen(4);
    }
}
