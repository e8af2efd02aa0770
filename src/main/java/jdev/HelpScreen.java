/*
 * Shows a scrollable five-row list inside dialog 4. Row 2 shows one of two strings chosen by
 * screen.soundEnabled, and the other rows are taken from the newline-separated screen.labels[1].
 * The constructor sizes the rows from the dialog box. paint draws the window of rows that ends at
 * offset, with a bobbing marker on the selected row. handleKey moves offset, closes the screen, or
 * hands the selected row to screen.selectRow.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends SceneRenderer {
    public HelpScreen(GameContext ctx) {
        super(ctx);
        this.screen = ctx.data;
        int availableWidth = this.distanceBetween(4, 3, 4, 4, true) - 8;
        this.frame = 5;
        // Row height is the available span split over the five rows, but never under 26; a span of
        // 100 gives 20, which is raised to 26.
        this.tally[2] = (byte)(availableWidth / this.frame);
        if (this.tally[2] < 26) {
            this.tally[2] = 26;
        }
        // Visible rows are how many such rows fit, capped at five; a span of 100 with height 26
        // gives 3 rows.
        this.tally[1] = (byte)(availableWidth / this.tally[2]);
        if (this.tally[1] > this.frame) {
            this.tally[1] = (byte)this.frame;
        }
    }

    final void paint(Graphics g) {
        int i;
        this.drawDialog(g, 4, 0);
        short[] buttonBounds = this.screen.computeBox(null, this.screen.panel, DataUtil.width / 2, DataUtil.screenHeight / 2, 4, 3);
        short buttonY = buttonBounds[1];
        short[] textBounds = this.screen.computeBox(null, this.screen.panel, DataUtil.width / 2, DataUtil.screenHeight / 2, 4, 4);
        int textY = buttonY;
        int cursorX = -1;
        int cursorY = -1;
        byte textRows = this.tally[1];
        byte count = textRows;
        if (textRows > this.tally[1]) {
            count = this.tally[1];
        }
        // The window ends at the selected row so it stays on screen: offset 4 with 3 rows starts
        // at 2 and shows rows 2 to 4, while offset 1 gives -1, which is clamped to 0.
        int startIndex = this.offset - count + 1;
        if (startIndex < 0) {
            startIndex = 0;
        }
        textY = textY + 4;
        byte lineHeight = this.tally[2];
        i = 0;
        while (i < count) {
            // The modulo keeps the index within the five rows.
            int idx = (i + startIndex) % this.frame;
            this.screen.drawSprite(g, this.screen.border, DataUtil.width / 2, textY, 6, -1, null);
            // Row 2 ignores the label text and instead reflects the current soundEnabled setting.
            if (idx == 2) {
                if (this.screen.soundEnabled) {
                    DataUtil.drawText(this.game.strings[1], DataUtil.width / 2 - this.screen.font.stringWidth(this.game.strings[1]) / 2, textY + 3, g, 0xFFFF51, 0x383838);
                } else {
                    DataUtil.drawText(this.game.strings[2], DataUtil.width / 2 - this.screen.font.stringWidth(this.game.strings[2]) / 2, textY + 3, g, 0xFFFF51, 0x383838);
                }
            } else {
                String textLine = DataUtil.split(this.screen.labels[1], '\n')[idx];
                DataUtil.drawText(textLine, DataUtil.width / 2 - this.screen.font.stringWidth(textLine) / 2, textY + 3, g, 0xFFFF51, 0x383838);
            }
            if (idx == this.offset) {
                // The marker anchor sits to the right of the row's centre, at a fixed offset of 32
                // by 12 pixels.
                cursorX = DataUtil.width / 2 + 30 + 2;
                cursorY = textY + 10 + 2;
            }
            textY = textY + lineHeight;
            ++i;
        }
        if (cursorX != -1 && cursorY != -1) {
            // Cycles through 1, 2, 3, changing every two ticks, so the marker drifts diagonally.
            int bob = this.game.frameTicks[0] / 2 % 3 + 1;
            this.screen.drawSprite(g, this.screen.markers, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        // An up arrow shows while rows above the window are hidden.
        if (startIndex > 0) {
            this.screen.drawSprite(g, this.screen.arrowSheet, DataUtil.width / 2 - 4, buttonY, 1, 6, null);
        }
        // A down arrow shows while startIndex + count is below five, meaning rows remain below.
        if (startIndex + count < this.frame) {
            this.screen.drawSprite(g, this.screen.arrowSheet, DataUtil.width / 2 - 4, textBounds[1], 1, 5, null);
        }
        this.drawArrows(g, 4, 13, 3);
        this.drawSoftKeys(g, "\u7834\u89e3", "\u8fd4\u56de");
        // Zeroing dirtyFlags records that the frame is drawn; handleKey sets bit 0 again after
        // each handled key.
        this.game.dirtyFlags = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7: {
                // Key -7 returns at once, so selection and dirtyFlags are left untouched.
                this.reset();
                return;
            }
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: {
                // Direction keys and digits 2, 4, 6 and 8 all go through DataUtil.wrap, and the
                // result is narrowed back to a byte.
                this.offset = (byte)DataUtil.wrap(this.offset, 5, key, 6);
                this.screen.reset();
                break;
            }
            case 49: {
                this.dismiss(-3, 4);
                this.screen.reset();
                break;
            }
            case 51: {
                this.dismiss(-4, 4);
                this.screen.reset();
                break;
            }
            case -5: 
            case -6: 
            case 53: {
                this.screen.reset();
                // If selectRow accepts the row, the screen resets and returns without setting the
                // redraw flag; otherwise it stays open.
                if (this.screen.selectRow(this.offset, 0)) {
                    this.reset();
                    return;
                }
                this.screen.reset();
                break;
            }
        }
        // Every key that reaches this point marks the screen for repaint.
        this.selection = 6;
        this.game.dirtyFlags |= 1;
    }
}
