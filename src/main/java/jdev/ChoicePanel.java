/*
 * Shows the text of one inventory entry in a scrolling dialog, in either a browse mode or a
 * single-entry prompt mode. The mode comes from game.lastAction, copied into the shared
 * SceneRenderer.mode, with -1 meaning browse. The constructor measures the text box and builds the
 * wrapped lines, and buildLines fills the lines field from a label. paintChoices draws the slice
 * of lines starting at offset. handleChoiceKey moves between entries or scrolls; in prompt mode it
 * writes the entry's state back to game.inventory before clearing lastAction and calling reset.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChoicePanel extends SceneRenderer {
    public ChoicePanel(GameContext gameContext) {
        super(gameContext);
        screen = gameContext.renderer;
        // Rows that fit in the box between sprite anchors 3,3 and 3,4 after 8 pixels of padding;
        // e.g. a 100-pixel gap with 12-pixel lines gives (100-8)/12 = 7 rows.
        contentHeight = (short) ((distanceBetween(3, 3, 3, 4, true) - 8) / screen.lineHeight);
        short[] topLeft = screen.spriteBounds(null, screen.spriteSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 3, 3);
        // Wrap width for buildLines is the screen width minus both side margins minus 10; e.g. 240
        // wide with a left edge of 20 gives 240-40-10 = 190.
        scrollTop = (short) (DataUtil.screenWidth - (topLeft[0] << 1) - 10);
        int idx = 0;

        // Only entries whose state column is 1 or 2 are browsable; their count bounds the cursor
        // in handleChoiceKey.
        for (int i = 0; i < game.inventory.length; i++) {
            if (game.inventory[i][0] == 1 || game.inventory[i][0] == 2) {
                visibleCount++;
            }
        }

        ChoicePanel panel = this;
        SceneRenderer.mode = game.lastAction;
        // Browse mode opens on the first browsable entry; if there is none, no lines are built
        // here, and paintChoices shows strings[98] while lines is null.
        if (SceneRenderer.mode == -1) {
            for (idx = 0; idx < panel.game.inventory.length; idx++) {
                if (panel.game.inventory[idx][0] == 1 || panel.game.inventory[idx][0] == 2) {
                    panel.frame = (short) idx;
                    panel.buildLines(panel.frame, panel.scrollTop);
                    return;
                }
            }
        } else {
            // Prompt mode shows the entry at index mode, with the wrap width measured from the
            // icon sheet anchor 9,2 instead of the sprite sheet.
            panel.contentHeight = (short) ((panel.distanceBetween(3, 3, 3, 4, true) - 8) / panel.screen.lineHeight);
            short[] pos;
            pos = panel.screen.spriteBounds(null, panel.screen.iconSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 9, 2);
            panel.scrollTop = (short) (DataUtil.screenWidth - (pos[0] << 1) - 10);
            panel.buildLines(SceneRenderer.mode, panel.scrollTop);
        }
    }

    final void paintChoices(Graphics graphics) {
        drawDialog(graphics, 3, 0);
        short[] boxTopLeft = screen.spriteBounds(null, screen.spriteSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 3, 3);
        short[] cursorPos;
        int left = boxTopLeft[0];
        int top = boxTopLeft[1];
        cursorPos = screen.spriteBounds(null, screen.spriteSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 3, 4);
        screen.drawBox(graphics, left, top, DataUtil.screenWidth - (left << 1), cursorPos[1] - top, 0xc2cfff, 17, 17, 0, 0, 2);

        int cy = 0;
        byte lineHeight = screen.lineHeight;
        short contentRows = contentHeight;
        cy = top + 4;
        // Draws at most contentRows lines starting at offset, skipping rows past the end of lines.
        if (lines != null) {
            for (int row = 0; row < contentRows; ++row) {
                if ((row + offset) < lines.length) {
                    graphics.setColor(0x201463);
                    graphics.drawString(lines[row + offset], left + 5, cy, 0);
                    cy += lineHeight;
                }
            }
        } else {
            graphics.setColor(0x201463);
            graphics.drawString(game.strings[98], DataUtil.screenWidth / 2 - screen.font.stringWidth(game.strings[98]) / 2, cy + (cursorPos[1] - top) / 2 - screen.font.getHeight() / 2, 0);
        }

        // Up arrow when scrolled down; down arrow while lines remain below the last visible row.
        if (offset > 0) {
            screen.drawSprite(graphics, screen.arrowSheet, DataUtil.screenWidth / 2 - 4, top - 7, 1, 6, null);
        }

        if (lines != null && offset + contentRows < lines.length) {
            screen.drawSprite(graphics, screen.arrowSheet, DataUtil.screenWidth / 2 - 4, cursorPos[1], 1, 5, null);
        }

        if (SceneRenderer.mode == -1) {
            // side arrows bounce with the tick counter
            int bounce = game.counters[0] / 2 % 3 + 1;
            // bounce runs from 1 to 3 and changes every two ticks; a counter of 4 gives 4/2%3+1 =
            // 3, which pushes each arrow 3 pixels outward.
            screen.drawSprite(graphics, screen.arrowSheet, left - bounce, DataUtil.screenHeight / 2 - 7, 4, 0, null);
            screen.drawSprite(graphics, screen.arrowSheet, DataUtil.screenWidth - left + bounce, DataUtil.screenHeight / 2 - 7, 4, 1, null);
            drawArrows(graphics, 3, 13, 3);
            SceneRenderer.drawSoftKeys(graphics, "", "返回");
        } else {
            // Prompt mode centres strings[78] and strings[79] on icons placed 23 pixels in from
            // each box edge, just below the box.
            screen.drawSprite(graphics, screen.iconSheet, left + 28 - 5, cursorPos[1] + 5, 7, -1, null);
            screen.drawSprite(graphics, screen.iconSheet, DataUtil.screenWidth - left - 28 + 5, cursorPos[1] + 5, 7, -1, null);
            DataUtil.drawText(game.strings[78], left + 28 - 5 - screen.font.stringWidth(game.strings[78]) / 2, cursorPos[1] + 5 + 13 - screen.font.getHeight() / 2, graphics, 0xffe161, 8522752);
            DataUtil.drawText(game.strings[79], DataUtil.screenWidth - left + 5 - 28 - screen.font.stringWidth(game.strings[79]) / 2, cursorPos[1] + 5 + 13 - screen.font.getHeight() / 2, graphics, 0xffe161, 8522752);
        }

        // Clears all dirty bits; handleChoiceKey sets bit 0 again after each key that does not
        // leave the panel.
        game.dirtyFlags = 0;
    }

    final void handleChoiceKey(int keyCode) {
        switch (keyCode) {
            // In prompt mode this key sets the entry's state to 0, and the confirm keys below set
            // it to 1. Both clear lastAction and call reset(), then return before the selection
            // and dirty bit at the end are set.
            case -7:
                if (SceneRenderer.mode != -1) {
                    game.inventory[SceneRenderer.mode][0] = 0;
                }

                game.lastAction = -1;
                reset();
                return;
            case -6:
            case -5:
            case 53:
                if (SceneRenderer.mode != -1) {
                    game.inventory[SceneRenderer.mode][0] = 1;
                    game.lastAction = -1;
                    reset();
                    return;
                } else {
                    screen.clearState();
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // In browse mode a left or right step restarts scrolling at the top. It maps the
                // cursor, a rank among browsable entries, back to an inventory index by counting
                // entries in state 1 or 2; e.g. states [0,1,0,2] with cursor 1 select index 3.
                if (SceneRenderer.mode == -1) {
                    byte page = 0;
                    offset = 0;
                    cursor = (byte) DataUtil.adjustIndex(cursor, visibleCount + 1, keyCode, 1);

                    for (int index = 0; index < game.inventory.length; index++) {
                        if (game.inventory[index][0] == 1 || game.inventory[index][0] == 2) {
                            if (page == cursor) {
                                frame = (short) index;
                                buildLines(frame, scrollTop);
                                break;
                            }
                            page++;
                        }
                    }
                }

                screen.clearState();
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                if (lines != null) {
                    // The scroll bound passed to adjustIndex is lines.length - contentHeight + 1;
                    // e.g. 10 lines in 7 rows gives 4.
                    offset = (byte) DataUtil.adjustIndex(offset, lines.length - contentHeight + 1, keyCode, 2);
                }

                screen.clearState();
                break;
            case 49:
                // Keys 49 and 51 call dismiss only in browse mode; in prompt mode they only clear
                // screen state.
                if (SceneRenderer.mode == -1) {
                    dismiss(-3, 3);
                }
                screen.clearState();
                break;
            case 51:
                if (SceneRenderer.mode == -1) {
                    dismiss(-4, 3);
                }
                screen.clearState();
        }

        SceneRenderer.selection = 5;
        game.dirtyFlags |= 1;
    }

    /**
     * Splits label itemIndex + 10 at newlines into the values field, wraps each piece to wrapWidth
     * and flattens the results into lines. Piece 2 gets a "current/target" suffix when column 1 is
     * nonzero. With column 1 = 1 the current value is getSkillLevel(column 2 + 7, false, false),
     * with 3 it is getSkillLevel(column 2, true, true), and otherwise it is column 4. The target
     * is column 3 in every case; e.g. row {1,2,0,10,4} appends "   4/10".
     */
    private void buildLines(int itemIndex, int wrapWidth) {
        Vector wrapped = new Vector();
        values = DataUtil.split(screen.labels[itemIndex + 10], '\n');

        for (int line = 0; line < values.length; line++) {
            if (line == 2 && game.inventory[itemIndex][1] != 0) {
                if (game.inventory[itemIndex][1] == 1) {
                    values[line] = values[line] + "   " + game.getSkillLevel(game.inventory[itemIndex][2] + 7, false, false) + "/" + game.inventory[itemIndex][3];
                } else if (game.inventory[itemIndex][1] == 3) {
                    values[line] = values[line] + "   " + game.getSkillLevel(game.inventory[itemIndex][2], true, true) + "/" + game.inventory[itemIndex][3];
                } else {
                    values[line] = values[line] + "   " + game.inventory[itemIndex][4] + "/" + game.inventory[itemIndex][3];
                }
            }

            String[] pieces = game.renderer.wrapText(values[line], wrapWidth, false, 0, true);

            for (int piece = 0; piece < pieces.length; piece++) {
                wrapped.addElement(pieces[piece]);
            }
        }

        lines = new String[wrapped.size()];

        for (int index = 0; index < wrapped.size(); index++) {
            lines[index] = (String) wrapped.elementAt(index);
        }

        wrapped.removeAllElements();
    }
}
