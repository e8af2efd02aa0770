/*
 * Draws the player status screen in two tabs and handles its keys. Tab 1 shows a list of labelled
 * values scrolled by cursor. Any other tab paints a two-column grid of stat values with icons,
 * scrolled by offset. The constructor sizes both views: tally[2] holds the grid row height,
 * tally[1] the number of grid rows that fit, and visibleCount the number of list rows that fit.
 * handleInfoKey moves offset or cursor depending on the tab, and the back key steps from tab 1 to
 * tab 0 before it leaves through reset.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel extends SceneRenderer {
    public StatusPanel(GameContext gameContext) {
        super(gameContext);
        screen = gameContext.renderer;
        // Grid rows are 12 px; tally[1] counts such rows in the box between anchors 0,3 and 0,4
        // after 8 px of padding, e.g. a 110-pixel gap gives 102/12 = 8.
        tally[2] = 12;
        tally[1] = (byte) ((distanceBetween(0, 3, 0, 4, true) - 8) / tally[2]);
        contentHeight = (short) (distanceBetween(0, 0, 0, 1, true) - 20);
        // List rows are 26 px tall; e.g. a content height of 140 gives 5 rows.
        visibleCount = (byte) (contentHeight / 26);
    }

    final void paintInfo(Graphics graphics) {
        int top;
        int left;
        if (tab == 1) {
            drawDialog(graphics, 0, 1);
            left = 0;
            top = 0;
            Graphics graphics1 = graphics;
            StatusPanel statusPanel = this;
            short[] srcPos;
            top = (short) (srcPos = statusPanel.screen.spriteBounds(null, statusPanel.screen.iconSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 0))[1];
            left = srcPos[0];
            // The list starts 10 px below the anchor, lowered by half the unused height; 140 px of
            // content with 5 rows leaves 10 px, so the rows start 5 px lower.
            int statusTop = srcPos[1] + 10 + (statusPanel.contentHeight - statusPanel.visibleCount * 26) / 2;

            // Each row's list index is k = rowIdx + cursor: 0 is the class name, 1 is attrs[5], 2
            // is the progress percent, and 3 and 4 are current/maximum pairs. Rows 5 to 7 are
            // stats[7..9], 8 is stats[10], 9 is stats[10] + stats[11], 10 is stats[12], and 11
            // onward are statusTimers values with a percent sign.
            for (int rowIdx = 0; rowIdx < statusPanel.visibleCount; rowIdx++) {
                if ((rowIdx + statusPanel.cursor) == 0) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[42], statusPanel.game.strings[43 + statusPanel.game.player.classIndex], 4, 5);
                } else if ((rowIdx + statusPanel.cursor) == 1) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[46], String.valueOf(statusPanel.game.player.attrs[5]), 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 2) {
                    // Progress is a whole percent, truncated; 37 of 50 shows 74%.
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[23], String.valueOf(statusPanel.game.player.progress[0] * 100 / statusPanel.game.player.progress[1]) + "%", 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 3) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[10], String.valueOf(statusPanel.game.player.stats[3]) + "/" + statusPanel.game.player.stats[5], 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 4) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[11], String.valueOf(statusPanel.game.player.stats[4]) + "/" + statusPanel.game.player.stats[6], 5, 5);
                } else if ((rowIdx + statusPanel.cursor) < 8) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[12 + (rowIdx + statusPanel.cursor) - 5], String.valueOf(statusPanel.game.player.stats[7 + (rowIdx + statusPanel.cursor) - 5]), 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 8) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[15], String.valueOf(statusPanel.game.player.stats[10]), 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 9) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[16], String.valueOf(statusPanel.game.player.stats[10] + statusPanel.game.player.stats[11]), 5, 5);
                } else if ((rowIdx + statusPanel.cursor) == 10) {
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[17], String.valueOf(statusPanel.game.player.stats[12]), 5, 5);
                } else {
                    // From index 11 the row reads strings[18 + k - 11] and statusTimers[k - 11],
                    // so index 13 reads strings[20] and statusTimers[2].
                    statusPanel.drawLabelPair(graphics1, left + 12, statusTop, statusPanel.game.strings[18 + (rowIdx + statusPanel.cursor) - 11], String.valueOf(statusPanel.game.player.statusTimers[(rowIdx + statusPanel.cursor) - 11]) + "%", 5, 5);
                }

                statusTop += 26;
            }

            short[] rightPos = null;
            short[] markerBase = statusPanel.screen.spriteBounds(rightPos, statusPanel.screen.iconSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 1);
            if (statusPanel.cursor > 0) {
                statusPanel.screen.drawSprite(graphics1, statusPanel.screen.arrowSheet, DataUtil.screenWidth / 2 - 4, top - 8, 1, 6, null);
            }

            // The down arrow shows until cursor + visibleCount reaches 19; with 5 visible rows it
            // disappears once cursor is 14.
            if (statusPanel.cursor + statusPanel.visibleCount < 19) {
                statusPanel.screen.drawSprite(graphics1, statusPanel.screen.arrowSheet, DataUtil.screenWidth / 2 - 4, markerBase[1], 1, 5, null);
            }

            statusPanel.drawCorners(graphics1, 1, DataUtil.screenWidth - 16, 1, DataUtil.screenHeight);
        } else {
            drawDialog(graphics, 0, 0);
            short[] sheetPos;
            left = (short) (sheetPos = screen.spriteBounds(null, screen.spriteSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 3))[0];
            top = sheetPos[1];
            short[] cornerPos = screen.spriteBounds(null, screen.spriteSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 4);
            screen.drawBox(graphics, left, top, DataUtil.screenWidth - (left << 1), cornerPos[1] - top, 0xb0c1ff, 17, 17, 0, 0, 2);
            int valY;
            // The grid is shifted down by half the height left after the 8 px margin and whole
            // 12-px rows; a 100-pixel box leaves 92 % 12 = 8, so the shift is 4 px.
            int rowPadding = (cornerPos[1] - top - 8) % tally[2];
            rowPadding /= 2;
            byte visibleRows = tally[1];
            valY = top + 4;

            // Each grid row k = rowIndex + offset holds two cells, the left one at left and the
            // right one at anchor 0,4's x. Rows 5 and later put their text 62 px in instead of 40.
            for (int rowIndex = 0; rowIndex < visibleRows; rowIndex++) {
                if ((rowIndex + offset) == 0) {
                    drawTag(graphics, left + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[3]).toString());
                    drawTag(graphics, cornerPos[0] + 40, valY + rowPadding, new StringBuffer().append(game.player.attrs[5]).toString());
                } else if ((rowIndex + offset) == 1) {
                    drawTag(graphics, left + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[4]).toString());
                    drawTag(graphics, cornerPos[0] + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[10] + game.player.stats[11] / 2).toString());
                } else if ((rowIndex + offset) == 2) {
                    drawTag(graphics, left + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[7]).toString());
                    // The right cell of row 2 sums critBonus, stats[8]/20 and statusTimers[0] into
                    // one percent; e.g. 5 + 60/20 + 2 shows 10%.
                    drawTag(graphics, cornerPos[0] + 40, valY + rowPadding, new StringBuffer().append(game.player.critBonus + game.player.stats[8] / 20 + game.player.statusTimers[0]).append("%").toString());
                } else if ((rowIndex + offset) == 3) {
                    drawTag(graphics, left + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[8]).toString());
                    drawTag(graphics, cornerPos[0] + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[12]).toString());
                } else if ((rowIndex + offset) == 4) {
                    drawTag(graphics, left + 40, valY + rowPadding, new StringBuffer().append(game.player.stats[9]).toString());
                    drawTag(graphics, cornerPos[0] + 40, valY + rowPadding, new StringBuffer().append(game.player.progress[0] * 100 / game.player.progress[1]).append("%").toString());
                } else if ((rowIndex + offset) == 5) {
                    drawTag(graphics, left + 62, valY + rowPadding, new StringBuffer().append(game.player.stats[15]).toString());
                    drawTag(graphics, cornerPos[0] + 62, valY + rowPadding, new StringBuffer().append(game.player.stats[16]).toString());
                } else if ((rowIndex + offset) == 6) {
                    drawTag(graphics, left + 62, valY + rowPadding, new StringBuffer().append(game.player.stats[17]).toString());
                    drawTag(graphics, cornerPos[0] + 62, valY + rowPadding, new StringBuffer().append(game.player.stats[18]).toString());
                } else {
                    // Rows from 7 on draw only a left value, stats[19].
                    drawTag(graphics, left + 62, valY + rowPadding, new StringBuffer().append(game.player.stats[19]).toString());
                }

                // Icons come from sprite row 5, frame 2k for the left cell and 2k + 1 for the
                // right. A row index of 8 or more ends the loop before its icon; row 7 ends it
                // after its single left icon.
                if ((rowIndex + offset) >= 8) {
                    break;
                }

                screen.drawSprite(graphics, screen.spriteSheet, left + 6, valY + rowPadding - 2, 5, (rowIndex + offset) << 1, null);
                if ((rowIndex + offset) >= 7) {
                    break;
                }

                screen.drawSprite(graphics, screen.spriteSheet, cornerPos[0] + 6, valY + rowPadding - 2, 5, ((rowIndex + offset) << 1) + 1, null);
                // After row 4 the next row drops three row heights (36 px) instead of the usual
                // row height plus 6 (18 px).
                if ((rowIndex + offset) == 4) {
                    valY += tally[2] * 3;
                } else {
                    valY += tally[2] + 6;
                }
            }

            if (offset > 0) {
                screen.drawSprite(graphics, screen.arrowSheet, DataUtil.screenWidth / 2 - 4, top, 1, 6, null);
            }

            // The grid down arrow shows while offset + visibleRows is under 5.
            if (offset + visibleRows < 5) {
                screen.drawSprite(graphics, screen.arrowSheet, DataUtil.screenWidth / 2 - 4, cornerPos[1] - 8, 1, 5, null);
            }

            drawArrows(graphics, 0, 13, 3);
            SceneRenderer.drawSoftKeys(graphics, "", "返回");
        }

        game.dirtyFlags = 0;
    }

    /**
     * Draws one grid value with the renderer's text routine; every grid cell uses the style
     * arguments false, 4, 7.
     */
    private void drawTag(Graphics graphics, int x, int y, String text) {
        game.renderer.drawText(graphics, x, y, text, false, 4, 7);
    }

    /**
     * The back key (-7) returns early: from tab 0 it leaves through reset(), and from tab 1 it
     * goes back to the grid with the list cursor at 0. Other keys fall through to set selection 2
     * and bit 0 of dirtyFlags, which paintInfo clears after drawing.
     */
    final void handleInfoKey(int keyCode) {
        switch (keyCode) {
            case -7:
                switch (tab) {
                    case 0:
                        reset();
                        return;
                    case 1:
                        tab = 0;
                        cursor = 0;
                        screen.clearState();
                        SceneRenderer.selection = 2;
                        game.dirtyFlags |= 1;
                        return;
                    default:
                        SceneRenderer.selection = 2;
                        game.dirtyFlags |= 1;
                        return;
                }
            case -6:
            case -5:
            case 53:
                screen.clearState();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                switch (tab) {
                    case 0:
                        // The grid bound is 6 - tally[1] and the list bound is 20 - visibleCount;
                        // e.g. 4 grid rows give 2.
                        offset = (byte) DataUtil.adjustIndex(offset, 6 - tally[1], keyCode, 2);
                        break;
                    case 1:
                        cursor = (byte) DataUtil.adjustIndex(cursor, 20 - visibleCount, keyCode, 2);
                        break;
                    default:
                        break;
                }

                screen.clearState();
                break;
            case 49:
                // Keys 49 and 51 call dismiss with -3 and -4 and a second argument of 0, on any
                // tab.
                dismiss(-3, 0);
                screen.clearState();
                break;
            case 51:
                dismiss(-4, 0);
                screen.clearState();
                break;
            default:
                break;
        }

        SceneRenderer.selection = 2;
        game.dirtyFlags |= 1;
    }
}
