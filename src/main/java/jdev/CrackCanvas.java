/*
 * Shows a scrollable confirmation screen for an unlock request and drives the request to a result.
 * A caller thread blocks in open(), which wraps the message, shows this canvas and repaints until
 * run(), on a thread started by open(), clears active. run() reads keys that keyPressed hands over
 * through pendingKey, then scrolls or starts attempts. Each attempt starts a CrackTask and waits
 * on the shared running and success fields it sets. Renderer.state() picks which panel paint
 * draws.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class CrackCanvas extends Canvas implements Runnable {
    /**
     * Single shared canvas; getInstance creates it only once, so the parent and context passed on
     * later calls are ignored.
     */
    private static CrackCanvas instance;

    /**
     * Status text drawn by every panel except the wrapped-message one; CrackTask replaces it
     * before and after each attempt.
     */
    private String  message = " ";
    public String   title, detail;
    /**
     * Written by CrackTask on its own thread and polled by runCrack and paint.
     */
    public boolean  running, success;

    /**
     * Keeps open() looping; only run() clears it, on the back key or after the result is
     * dismissed.
     */
    private boolean active;
    private String[] lines;
    private int     linesPerPage, scrollOffset;
    /**
     * Number of attempts the start key makes, taken from maxAttempts in open().
     */
    private int     attemptCount;
    // tier slot + 1, or -1 when no tier counter is updated
    private int     selectedIndex = 0;
    private DataUtil  parent;
    private GameContext   data;
    private SaveManager   worker;
    Renderer        dialog;

    /**
     * Volatile because keyPressed writes it on the event thread while run() reads and clears it on
     * another thread.
     */
    private static volatile int pendingKey = 0;
    private static int currentKey = 0;

    private CrackCanvas(DataUtil canvas, GameContext gameData) {
        scrollOffset = 0;
        attemptCount = 0;
        title = null;
        detail = null;
        this.dialog = null;
        active = false;
        running = false;
        success = false;
        lines = null;
        linesPerPage = 0;
        data = gameData;
        parent = canvas;
        setFullScreenMode(true);
    }

    public static CrackCanvas getInstance(DataUtil parent, GameContext gcx) {
        if (instance == null) {
            instance = new CrackCanvas(parent, gcx);
        }

        return instance;
    }

    /**
     * Blocks the calling thread until the screen closes, then returns the success field.
     */
    public final boolean open(int tier, String title, String detail, String message, int maxAttempts,
                        int tierIndex) {
        this.title = title;
        this.detail = detail;

        if (tierIndex == -1) {
            attemptCount = maxAttempts;
            selectedIndex = -1;
        } else {
            // Remaining attempts for a tier: with maxAttempts 3 and tierCounts[1] at 1, tierIndex
            // 1 gives 2 attempts and selectedIndex 2.
            attemptCount = maxAttempts - DataUtil.tierCounts[tierIndex];
            selectedIndex = tierIndex + 1;
        }

        lines = parent.wrapText(message, DataUtil.screenWidth - 18, false, 0, true);
        // Page size fills the canvas less 30 pixels: a height of 320 and lineHeight 20 give 14
        // lines, then it is capped at the number of wrapped lines.
        linesPerPage = (getHeight() - 30) / parent.lineHeight;
        if (linesPerPage > lines.length) {
            linesPerPage = lines.length;
        }

        dialog = Renderer.create(this, 0);
        Display.getDisplay(CatMID.instance).setCurrent(this);
        // With no renderer the screen is only shown for 300 ms and the result is failure.
        if (dialog != null) {
            active = true;
            new Thread(this).start();
            // The calling thread only repaints here; keys and attempts are handled by run() on the
            // thread just started.
            while (active) {
                try {
                    repaint();
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException ignored) {
                    continue;
                }
            }
        } else {
            success = false;
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ignored) {
            }
        }

        // Clearing lines makes paint draw only the black background before the parent display
        // returns.
        reset();
        lines = null;
        repaint();
        Display.getDisplay(CatMID.instance).setCurrent(parent);
        return success;
    }

    /**
     * Also called before each attempt, so keys pressed earlier are dropped.
     */
    private void reset() {
        scrollOffset = 0;
        linesPerPage = 0;
        currentKey = 0;
        pendingKey = 0;
        Renderer.clearState();
    }

    /**
     * Polls every 100 ms until CrackTask clears running, then returns the success it stored.
     */
    private boolean runCrack() {
        running = true;
        success = false;
        new Thread(new CrackTask(this)).start();
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        running = false;
        return success;
    }

    public final void keyPressed(int key) {
        // keyMap holds pairs of raw code and replacement code; the first matching raw code is
        // translated.
        if (parent.keyMap != null) {
            for (int i = 0; i < parent.keyMap.length; i += 2) {
                if (key == parent.keyMap[i]) {
                    key = parent.keyMap[i + 1];
                    break;
                }
            }
        }

        // Only one pending key is kept; an unread earlier press is overwritten.
        if (pendingKey != key) {
            pendingKey = key;
        }
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    protected final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        // The bottom 30 pixels are kept out of the text area, the same margin open() uses for the
        // page size.
        int contentHeight = height - 30;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (lines == null) {
            return;
        }

        // Box height is the wrapped text height capped at the content area; the box is then
        // centred in that area.
        short textHeight = (short) Math.min(lines.length * parent.lineHeight, contentHeight);
        graphics.setFont(parent.font);
        switch (Renderer.state()) {
            case 0:
                if (linesPerPage == 0) {
                    return;
                }

                if (lines == null) {
                    return;
                }

                parent.drawBox(graphics, 0, contentHeight / 2 - textHeight / 2, width, textHeight + 6 + 20,
                        0xffea9f, 17, 17, 0, 0, 0x000000);
                int visibleLines;
                if ((visibleLines = lines.length) > linesPerPage) {
                    visibleLines = linesPerPage;
                }

                int y = 0;
                for (int visibleLine = 0; visibleLine < visibleLines && (visibleLine + scrollOffset) < lines.length; visibleLine++) {
                    graphics.setColor(0x00000);
                    graphics.drawString(lines[visibleLine + scrollOffset],
                            12, contentHeight / 2 - textHeight / 2 + 6 + y, 20);
                    y += parent.lineHeight;
                }

                int buttonY = contentHeight / 2 - textHeight / 2 + textHeight + 6 + 20;
                // A down arrow appears at the bottom while lines remain below the page, and an up
                // arrow at the top once scrolled.
                if (lines.length > linesPerPage + scrollOffset) {
                    parent.drawSprite(graphics, parent.arrowSheet, DataUtil.screenWidth / 2 - 4, DataUtil.screenHeight - 15, 1, 5, null);
                }

                if (scrollOffset > 0) {
                    parent.drawSprite(graphics, parent.arrowSheet, DataUtil.screenWidth / 2 - 4, 3, 1, 6, null);
                }

                SceneRenderer.drawSoftKeysColored(graphics, "破解", "返回", 12, buttonY, 0);
                break;
            // Single-line panel showing only the message.
            case 1:
            case 2:
            case 3:
                parent.drawBox(graphics, 0, height / 2 - parent.lineHeight, width, parent.lineHeight + 6, 0xffea9f,
                        17, 17, 0, 0, 0x000000);
                graphics.setColor(0x000000);
                graphics.drawString(message, width / 2 - parent.font.stringWidth(message) / 2, height / 2 - parent.lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                break;
            // Result panel: the message, two extra lines only on success, and the press-any-key
            // prompt on the fourth line.
            case 4:
                parent.drawBox(graphics, 0, height / 2 - parent.lineHeight * 3, width, (parent.lineHeight << 2) + 6, 0xffea9f,
                        17, 17, 0, 0, 0x000000);
                graphics.setColor(0x000000);
                graphics.drawString(message, width / 2 - parent.font.stringWidth(message) / 2 - 8, height / 2 - parent.lineHeight * 3 + 5, Graphics.TOP | Graphics.LEFT);
                if (success) {
                    graphics.drawString("功能已开启！",
                            width / 2 - parent.font.stringWidth("功能已开启！") / 2, height / 2 - parent.lineHeight * 3 + 5 + parent.lineHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("请务必及时保存！",
                            width / 2 - parent.font.stringWidth("请务必及时保存！") / 2, height / 2 - parent.lineHeight * 3 + 5 + (parent.lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                }

                graphics.drawString("按任意键返回！",
                        width / 2 - parent.font.stringWidth("按任意键返回！") / 2, height / 2 - parent.lineHeight * 3 + 5 + parent.lineHeight * 3, Graphics.TOP | Graphics.LEFT);
                break;
            // Two-line panel with the message and the press-any-key prompt.
            case 5:
                parent.drawBox(graphics, 0, height / 2 - parent.lineHeight, width, (parent.lineHeight << 1) + 6, 0xffea9f,
                        17, 17, 0, 0, 0x000000);
                graphics.setColor(0x000000);
                graphics.drawString(message, width / 2 - parent.font.stringWidth(message) / 2 - 8, height / 2 - parent.lineHeight + 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("按任意键返回！",
                        width / 2 - parent.font.stringWidth("按任意键返回！") / 2, height / 2 - parent.lineHeight + 5 + parent.lineHeight, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, width, height);
    }

    public final void run() {
        for (boolean loop = true; loop; ) {
            // Takes the pending key and clears it so each press is handled once.
            if ((currentKey = pendingKey) != 0) {
                pendingKey = 0;
            }
            CrackCanvas canvas = this;
            if (currentKey == -1 || currentKey == -2) {
                if (currentKey == -1 || currentKey == 50) {
                    canvas.scrollOffset--;
                } else if (currentKey == -2 || currentKey == 56) {
                    canvas.scrollOffset++;
                }

                // Keeps the offset within 0 to lines.length - linesPerPage; with 20 lines and 14
                // per page, that is 0 to 6.
                if (canvas.scrollOffset <= 0) {
                    canvas.scrollOffset = 0;
                } else if (canvas.scrollOffset >= canvas.lines.length - canvas.linesPerPage) {
                    canvas.scrollOffset = canvas.lines.length - canvas.linesPerPage;
                }
            }

            // Start key: ends the menu loop and runs up to attemptCount attempts, stopping at the
            // first failure; each success bumps the selected tier counter and saves through
            // SaveManager.
            if (currentKey == -6) {
                loop = false;
                for (int attempts = 0; attempts < attemptCount; attempts++) {
                    reset();
                    success = runCrack();
                    if (success) {
                        if (selectedIndex != -1) {
                            DataUtil.tierCounts[selectedIndex - 1]++;
                            worker = new SaveManager(data);
                            worker.onConfirm();
                            worker = null;
                        }
                    } else {
                        break;
                    }
                }
            } else if (currentKey == -7) {
                success = false;
                active = false;
                return;
            }

            currentKey = 0;
            repaint();
            DataUtil.sleep(20);
        }

        // result is shown until any key is pressed
        while (true) {
            // Any key after the result clears active, which ends this loop and releases open().
            if ((currentKey = pendingKey) != 0) {
                active = false;
            }


            currentKey = 0;
            DataUtil.sleep(20);
            if (!active) {
                break;
            }

            repaint();
        }
    }
}
