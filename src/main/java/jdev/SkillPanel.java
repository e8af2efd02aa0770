/*
 * Draws and drives a skill menu with four views chosen by the inherited `tab` field: a page
 * selector (0), a grid of the skills on the chosen page (3), a scrollable details view (1) and a
 * five-slot hot-key picker (2). The fire keys step 0→3→1, and from the details they either learn
 * the skill or open the slot picker. Key -7 steps back one view. After every key except "back" on
 * the page selector, handleKey recomputes `offset` from `rowCount` (page) and `colCount` (grid
 * column); painting, learning and updateDescription all use that value as the skill index.
 * Neighbour tables for navigation come from '/'-separated fields in screen.dataSource, and skill
 * numbers come from rows of game.renderer.dataSource indexed by skill; paint clears
 * game.dirtyFlags and handleKey sets bit value 1.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

// Skill panel.
//   tab 0 = skill page selector, tab 1 = skill details (learn / hot key),
//   tab 2 = hot-key slot picker, tab 3 = skill grid of the selected page.
public final class SkillPanel extends SceneRenderer {
    public SkillPanel(GameContext g) {
        super(g);
        screen = g.renderer;
        // The usable height is distanceBetween's result less two 20-pixel margins, and
        // visibleCount is how many 26-pixel rows fit. For example, a distance of 200 gives
        // contentHeight 160 and visibleCount 6, which later bounds the details scroll.
        contentHeight = (short)(distanceBetween(2, 0, 2, 1, true) - 20 - 20);
        visibleCount = (byte)(contentHeight / 26);
    }

    /**
     * Only one view is drawn per call, picked by `tab`. The last branch handles tab 3 and any
     * other value.
     */
    final void paint(Graphics g) {
        if (tab == 1) {
            drawDialog(g, 2, 1);
            drawDetails(g, 2);
        } else if (tab == 2) {
            int dstX = 0;
            int dstY = 0;
            // Background box for the hot-key picker, 150 by 82 pixels, with its left edge at
            // width/2 - 75 and centred vertically around screenHeight/2.
            screen.drawBox(g, DataUtil.width / 2 - 70 - 5, DataUtil.screenHeight / 2 - 36, 150, 82, 1248525, 18, 18, 1, 6, 0);
            for (int i = 0; i < 5; i++) {
                // Slot centres are 28 pixels apart starting at width/2 - 56. With a 240-pixel-wide
                // screen that gives x = 64, 92, 120, 148 and 176.
                dstX = (short)(DataUtil.width / 2 - 70 + 14 + 28 * i);
                dstY = (short)(DataUtil.screenHeight / 2 - 36 + 8 + 10);
                screen.drawSprite(g, screen.frames, (short)dstX, (short)dstY, 5, 15 + i, null);
                // A slot value of -1 means empty. Any other value is a skill index, used directly
                // as the icon frame.
                if (game.player.skillSlots[i] != -1) {
                    game.renderer.drawSprite(g, game.renderer.icons, (short)dstX, (short)dstY, 1, game.player.skillSlots[i], null);
                }
                g.setColor(0);
                // The first four slots take their labels from strings 55 to 58, and the fifth slot
                // uses the literal label instead.
                if (i != 4) {
                    g.drawString(game.strings[55 + i], dstX - screen.font.stringWidth(game.strings[55 + i]) / 2, dstY + 15, 0);
                } else {
                    g.drawString("#键", dstX - screen.font.stringWidth("#键") / 2, dstY + 15, 0);
                }
                if (i == cursor) {
                    // The marker offset cycles 1, 2, 3 and changes every two ticks. Ticks 0–1 give
                    // 1, 2–3 give 2, 4–5 give 3 and tick 6 gives 1 again, so the cursor bobs
                    // diagonally.
                    int delta = game.frameTicks[0] / 2 % 3 + 1;
                    screen.drawSprite(g, screen.markers, dstX + delta, dstY + delta, 5, 2, null);
                }
            }
            // The clip is reset to the whole screen so the soft-key labels are not cut off by a
            // clip left over from sprite drawing.
            g.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
            drawSoftKeysColored(g, "\u7834\u89e3", "\u8fd4\u56de", DataUtil.width / 2 - 70 + 10, DataUtil.screenHeight / 2 + 36 + 3, 0);
        } else if (tab == 0) {
            drawDialog(g, 2, 0);
            String[] text = null;
            // Only the y coordinate of frame 2's anchor is used: it places the line with
            // strings[0] and the player's remaining points.
            short[] points = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 2, 2);
            // The text is right-aligned with a 15-pixel margin: its x is the screen width minus 15
            // minus the string's pixel width.
            DataUtil.drawText(game.strings[0] + game.player.rank, DataUtil.width - 15 - screen.font.stringWidth(game.strings[0] + game.player.rank), points[1] - screen.lineHeight / 2 + 2, g, 16776960, 3684408);
            short dstX = -1;
            short dstY = -1;
            // The loop visits the five page anchors (frames 15–19) and keeps the one for the
            // current page. If rowCount is outside 0..4, dstX stays -1 and no marker is drawn.
            for (int i = 0; i < 5; i++) {
                short[] anchor = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 2, 15 + i);
                if (i == rowCount) {
                    dstX = anchor[0];
                    dstY = anchor[1];
                }
            }
            if (dstX != -1 && dstY != -1) {
                int delta = game.frameTicks[0] / 2 % 3 + 1;
                screen.drawSprite(g, screen.markers, dstX + 2 + delta, dstY + 2 + delta, 5, 2, null);
            }
            text = new String[]{""};
            // The caption for the selected page comes from data row rowCount + 22, field 0.
            DataUtil.readField(screen.dataSource, rowCount + 22, 0, 0, text, false);
            g.setColor(16776960);
            // Anchor 33 is HCENTER | BOTTOM, so the caption is centred horizontally and sits 2
            // pixels above the bottom edge.
            g.drawString(text[0], DataUtil.width / 2, DataUtil.screenHeight - 2, 33);
            g.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
            drawArrows(g, 2, 13, 3);
            SceneRenderer.drawSoftKeys(g, "\u7834\u89e3", "\u8fd4\u56de");
        } else {
            // Grid view of one page. The connector lines are drawn first, then the skill icons,
            // then the cursor.
            drawDialog(g, 6, 0);
            String[] text = null;
            short dstX = -1;
            short dstY = -1;
            short[] anchor = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 2, 2);
            DataUtil.drawText(game.strings[0] + game.player.rank, DataUtil.width - 15 - screen.font.stringWidth(game.strings[0] + game.player.rank), anchor[1] - screen.lineHeight / 2 + 2, g, 16776960, 3684408);
            // The anchors of layout 6, frames 14–18, are the grid cells. dstW and dstH are reused
            // below as plain x/y coordinates for the connector lines, not as a width and height.
            short[] limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 14);
            short dstW = limit[1];
            limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 18);
            g.setColor(16754176);
            g.drawLine(limit[0], limit[1], limit[0], dstW);
            short dstH = limit[0];
            dstW = limit[1];
            limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 16);
            // On page 1, the vertical segment plus its horizontal foot is replaced by a single
            // horizontal line shifted 51 pixels to the left.
            if (rowCount != 1) {
                g.drawLine(limit[0], limit[1], limit[0], dstW);
                g.drawLine(limit[0], dstW, dstH, dstW);
            } else {
                g.drawLine(limit[0] - 51, dstW, dstH, dstW);
            }
            limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 17);
            dstW = limit[1];
            limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 15);
            g.drawLine(limit[0], limit[1], limit[0], dstW);
            dstH = limit[0];
            limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 14);
            // The extra horizontal connector is drawn only on pages 1, 2 and 3.
            if (rowCount > 0 && rowCount < 4) {
                g.drawLine(limit[0], limit[1], dstH, limit[1]);
            }
            // Pages 0 and 1 hold five skills (indices 0–4 and 5–9). Later pages hold four skills
            // at (rowCount << 2) + i + 2, so page 2 shows 10–13, page 3 shows 14–17 and page 4
            // shows 18–21. This matches the offset formula at the end of handleKey.
            if (rowCount < 2) {
                for (int i = 0; i < 5; i++) {
                    limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 14 + i);
                    screen.drawSprite(g, screen.frames, limit[0], limit[1], 7, 2, null);
                    screen.drawSprite(g, screen.icons, limit[0], limit[1], 1, rowCount == 0 ? i + 0 : i + 5, null);
                    // The level badge is the sprite frame equal to the skill's current level
                    // (column 1), drawn 17 pixels left of and 10 pixels above the icon.
                    screen.drawSprite(g, screen.icons, limit[0] - 17, limit[1] - 10, 6, game.player.skills[rowCount == 0 ? i + 0 : i + 5][1], null);
                    if (i == colCount) {
                        dstX = limit[0];
                        dstY = limit[1];
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    limit = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 14 + i);
                    screen.drawSprite(g, screen.frames, limit[0], limit[1], 7, 2, null);
                    screen.drawSprite(g, screen.icons, limit[0], limit[1], 1, (rowCount << 2) + i + 2, null);
                    screen.drawSprite(g, screen.icons, limit[0] - 17, limit[1] - 10, 6, game.player.skills[(rowCount << 2) + i + 2][1], null);
                    if (i == colCount) {
                        dstX = limit[0];
                        dstY = limit[1];
                    }
                }
            }
            if (dstX != -1 && dstY != -1) {
                int delta = game.frameTicks[0] / 2 % 3 + 1;
                screen.drawSprite(g, screen.markers, dstX + 2 + delta, dstY + 2 + delta, 5, 2, null);
            }
            text = new String[]{""};
            // The footer shows the name of the selected skill, read from field 0 of the data row
            // at `offset`.
            DataUtil.readField(screen.dataSource, offset, 0, 0, text, false);
            g.setColor(16776960);
            g.drawString(text[0], DataUtil.width / 2, DataUtil.screenHeight - 2, 33);
            g.setClip(0, 0, DataUtil.width, DataUtil.screenHeight);
            SceneRenderer.drawSoftKeys(g, "\u7834\u89e3", "\u8fd4\u56de");
        }
        // Clearing the dirty flags tells the caller the frame is current until handleKey marks it
        // dirty again.
        game.dirtyFlags = 0;
    }

    final void handleKey(int code) {
        switch (code) {
            // Codes 49 and 51 are the 1 and 3 keys. Only the page selector reacts to them, by
            // calling dismiss; in every other view they just repaint.
            case 49: {
                if (tab == 0) {
                    dismiss(-3, 2);
                }
                screen.refresh();
                break;
            }
            case 51: {
                if (tab == 0) {
                    dismiss(-4, 2);
                }
                screen.refresh();
                break;
            }
            // Direction keys: move the page selector (tab 0), the skill grid
            // cursor (tab 3), the hot-key slot (tab 2) or scroll the details.
            case -4:
            // Codes -1 to -4 are the usual device arrow codes, and 50, 52, 54 and 56 are the 2, 4,
            // 6 and 8 keys, so both sets move the selection.
            case -3:
            case -2:
            case -1:
            case 50: case 52: case 54: case 56: {
                if (tab == 0) {
                    String[] temp = {""};
                    // Field 6 of row rowCount + 22 holds four '/'-separated neighbour pages. An
                    // empty field leaves the page unchanged. A field with non-numeric parts makes
                    // parseInt throw, and one with fewer than four parts makes the array index
                    // throw.
                    DataUtil.readField(screen.dataSource, rowCount + 22, 6, 0, temp, false);
                    if (!temp[0].equals("")) {
                        String[] cols = DataUtil.split(temp[0], '/');
                        // Up (-1 or 2) takes part 2, down (-2 or 8) takes part 0, right (-4 or 6)
                        // takes part 1, and left (-3 or 4) falls to the default and takes part 3.
                        // For example, "3/1/0/2" sends up to page 0 and left to page 2.
                        switch (code) {
                            case -1:
                            case 50: {
                                rowCount = (short)Integer.parseInt(cols[2]);
                                break;
                            }
                            case -2:
                            case 56: {
                                rowCount = (short)Integer.parseInt(cols[0]);
                                break;
                            }
                            case -4:
                            case 54: {
                                rowCount = (short)Integer.parseInt(cols[1]);
                                break;
                            }
                            default: {
                                rowCount = (short)Integer.parseInt(cols[3]);
                            }
                        }
                    }
                } else if (tab == 3) {
                    String[] temp = {""};
                    // The grid uses separate neighbour tables: rows 31 + column on pages 0 and 1,
                    // and rows 27 + column on the other pages. Both are read in the same four-part
                    // format as the page table.
                    if (rowCount < 2) {
                        DataUtil.readField(screen.dataSource, colCount + 31, 6, 0, temp, false);
                    } else {
                        DataUtil.readField(screen.dataSource, colCount + 27, 6, 0, temp, false);
                    }
                    if (!temp[0].equals("")) {
                        String[] cols = DataUtil.split(temp[0], '/');
                        switch (code) {
                            case -1:
                            case 50: {
                                colCount = (short)Integer.parseInt(cols[2]);
                                break;
                            }
                            case -2:
                            case 56: {
                                colCount = (short)Integer.parseInt(cols[0]);
                                break;
                            }
                            case -4:
                            case 54: {
                                colCount = (short)Integer.parseInt(cols[1]);
                                break;
                            }
                            default: {
                                colCount = (short)Integer.parseInt(cols[3]);
                            }
                        }
                    }
                } else if (tab == 2) {
                    // The slot cursor moves within the five hot-key slots, using the key code and
                    // step 1.
                    cursor = (byte)DataUtil.wrap(cursor, 5, code, 1);
                } else {
                    updateSubIndex(code);
                    // The scroll range argument is the line count plus one minus the visible rows.
                    // For example, 10 description lines with visibleCount 6 pass 5.
                    scrollTop = (byte)DataUtil.wrap(scrollTop, lines.length + 1 - visibleCount, code, 2);
                }
                screen.refresh();
                break;
            }
            // Fire / soft keys: open the grid, open the details, learn the
            // skill or pick a hot key, or store the chosen hot-key slot.
            case -6:
            case -5:
            case 53: {
                // Entering the grid always starts at column 0, so a short page never keeps a
                // column left over from a longer one.
                if (tab == 0) {
                    tab = 3;
                    colCount = 0;
                } else if (tab == 3) {
                    iconType = 8;
                    subIndex = 0;
                    // The details view starts on sub-option 0 (learn). updateDescription reads
                    // `offset`, which was last recomputed for the current grid cell.
                    tab = 1;
                    updateDescription();
                } else if (tab == 1) {
                    switch (subIndex) {
                        case 0: {
                            // Field 5 of the skill's row is its prerequisite skill, and 0 means
                            // none. Because of that, skill 0 itself can never be a prerequisite.
                            byte prerequisite = (byte)DataUtil.readField(game.renderer.dataSource, offset, 5, 0, null, false);
                            // Skills 3, 7, 8, 13, 17 and 21 skip the prerequisite check and are
                            // gated by the branch totals in the else branch below.
                            if (offset != 13 && offset != 17 && offset != 21 && offset != 3 && offset != 8 && offset != 7) {
                                // A prerequisite counts as met only at level 5. Otherwise the
                                // message names the prerequisite using field 0 of its row.
                                if (prerequisite != 0 && game.player.skills[prerequisite][1] < 5) {
                                    String[] temp = {""};
                                    DataUtil.readField(game.renderer.dataSource, prerequisite, 0, 0, temp, false);
                                    MessageBox.getInstance(game).showWithIcon(game.strings[95] + temp[0], null, 2);
                                } else if (game.player.skills[offset][1] < 5) {
                                    // With no points left and counters[2] at 0, checkCondition(4,
                                    // " IF5", 1, -1) is consulted. If it returns true, the player
                                    // gains 5 points and 5000 gold before the point check below.
                                    if (game.player.rank < 1 && game.counters[2] == 0) {
                                        game.counters[2] = 0;
                                        if (game.checkCondition(4, " IF5", 1, -1)) {
                                            game.player.rank += 5;
                                            game.player.gold += 5000;
                                        }
                                    }
                                    // Each level costs one point from `rank`, and levels stop at 5
                                    // because of the check above.
                                    if (game.player.rank >= 1) {
                                        // refreshPanels is called for the first hot-key slot
                                        // holding this skill both before and after the level
                                        // changes. The break means only that first slot is
                                        // refreshed.
                                        for (int i = 0; i < 5; ++i) {
                                            if (offset == game.player.skillSlots[i]) {
                                                game.actions.refreshPanels(game.player.skillSlots[i]);
                                                break;
                                            }
                                        }
                                        game.player.skills[offset][1]++;
                                        for (int i = 0; i < 5; ++i) {
                                            if (offset == game.player.skillSlots[i]) {
                                                game.actions.refreshPanels(game.player.skillSlots[i]);
                                                break;
                                            }
                                        }
                                        game.player.rank--;
                                        // Columns 2 and 4 are set from field 4 of the skill's row.
                                        // Skill 4 instead copies skill 0's column 2, so the two
                                        // stay equal, including after skill 1's reduction below.
                                        byte maxValue = (byte)DataUtil.readField(game.renderer.dataSource, offset, 4, 0, null, false);
                                        if (offset != 4) {
                                            byte[] row = game.player.skills[offset];
                                            game.player.skills[offset][2] = maxValue;
                                            row[4] = maxValue;
                                        } else {
                                            game.player.skills[offset][4] = game.player.skills[offset][2] = game.player.skills[0][2];
                                        }
                                        // Column 3 comes from field 1 and column 5 from field 8,
                                        // the growth percentage also used by updateDescription.
                                        game.player.skills[offset][3] = (byte)DataUtil.readField(game.renderer.dataSource, offset, 1, 0, null, false);
                                        game.player.skills[offset][5] = (byte)DataUtil.readField(game.renderer.dataSource, offset, 8, 0, null, false);
                                        // Some skills add fixed bonuses at each level: skill 12
                                        // adds 2 to statusTimers[0], skill 16 adds 2 to stats 7–9,
                                        // and skill 20 adds 5 to stats 15–19.
                                        if (offset == 12) {
                                            game.player.statusTimers[0] += 2;
                                        }
                                        if (offset == 16) {
                                            for (int i = 0; i < 3; ++i) {
                                                game.player.stats[i + 7] += 2;
                                            }
                                        }
                                        if (offset == 20) {
                                            for (int i = 0; i < 5; ++i) {
                                                game.player.stats[i + 15] += 5;
                                            }
                                        }
                                        if (offset == 7) {
                                            game.player.stats[12] += 10;
                                        }
                                        // Each level of skill 1 lowers skill 0's columns 2 and 4
                                        // by 2, and copies the result to skill 4 if skill 4 has
                                        // been learned. This matches the cost shown for skills 0
                                        // and 4 in updateDescription.
                                        if (offset == 1) {
                                            game.player.skills[0][4] = game.player.skills[0][2] = (byte)(game.player.skills[0][2] - 2);
                                            if (game.player.skills[4][1] > 0) {
                                                game.player.skills[4][4] = game.player.skills[4][2] = game.player.skills[0][4];
                                            }
                                        }
                                        // The description is rebuilt so the new level and effect
                                        // appear right away.
                                        updateDescription();
                                    } else {
                                        MessageBox.getInstance(game).showWithIcon(game.strings[93] + 1, null, 2);
                                    }
                                } else {
                                    MessageBox.getInstance(game).showWithIcon(game.strings[94], null, 2);
                                }
                            } else {
                                // Tree skills unlock once enough points are spent in their branch.
                                boolean unlocked = false;
                                // The gated skills unlock from branch totals. Skill 3 needs 15
                                // levels across skills 0, 1, 2 and 4, and skill 8 needs 15 across
                                // skills 5, 6, 7 and 9. For example, levels 5, 5, 4 and 1 are
                                // enough. Each sum is also stored in baseStats.
                                switch (offset) {
                                    case 3: {
                                        game.player.baseStats[3] = (short)(game.player.skills[0][1] + game.player.skills[1][1] + game.player.skills[2][1] + game.player.skills[4][1]);
                                        unlocked = game.player.baseStats[3] >= 15;
                                        break;
                                    }
                                    case 7: {
                                        // Skill 7 depends on attrs[5] reaching 16, not on a branch
                                        // total.
                                        unlocked = game.player.attrs[5] >= 16;
                                        break;
                                    }
                                    case 8: {
                                        game.player.baseStats[4] = (short)(game.player.skills[5][1] + game.player.skills[6][1] + game.player.skills[7][1] + game.player.skills[9][1]);
                                        unlocked = game.player.baseStats[4] >= 15;
                                        break;
                                    }
                                    // Skills 13, 17 and 21 sum three skills each. With the 5-level
                                    // cap, they unlock only when all three skills in the branch
                                    // are at level 5.
                                    case 13: {
                                        game.player.baseStats[0] = (short)(game.player.skills[10][1] + game.player.skills[11][1] + game.player.skills[12][1]);
                                        unlocked = game.player.baseStats[0] >= 15;
                                        break;
                                    }
                                    case 17: {
                                        game.player.baseStats[1] = (short)(game.player.skills[14][1] + game.player.skills[15][1] + game.player.skills[16][1]);
                                        unlocked = game.player.baseStats[1] >= 15;
                                        break;
                                    }
                                    case 21: {
                                        game.player.baseStats[2] = (short)(game.player.skills[18][1] + game.player.skills[19][1] + game.player.skills[20][1]);
                                        unlocked = game.player.baseStats[2] >= 15;
                                        break;
                                    }
                                }
                                if (unlocked) {
                                    // The learning steps match the ungated branch: level cap 5,
                                    // the checkCondition grant, one point per level, and refreshes
                                    // before and after. The only extra bonus here is skill 7's +10
                                    // to stats[12].
                                    if (game.player.skills[offset][1] < 5) {
                                        if (game.player.rank < 1 && game.counters[2] == 0) {
                                            game.counters[2] = 0;
                                            if (game.checkCondition(4, " IF5", 1, -1)) {
                                                game.player.rank += 5;
                                                game.player.gold += 5000;
                                            }
                                        }
                                        if (game.player.rank >= 1) {
                                            for (int i = 0; i < 5; ++i) {
                                                if (offset == game.player.skillSlots[i]) {
                                                    game.actions.refreshPanels(game.player.skillSlots[i]);
                                                    break;
                                                }
                                            }
                                            game.player.skills[offset][1]++;
                                            for (int i = 0; i < 5; ++i) {
                                                if (offset == game.player.skillSlots[i]) {
                                                    game.actions.refreshPanels(game.player.skillSlots[i]);
                                                    break;
                                                }
                                            }
                                            game.player.rank--;
                                            byte maxValue = (byte)DataUtil.readField(game.renderer.dataSource, offset, 4, 0, null, false);
                                            byte[] row = game.player.skills[offset];
                                            game.player.skills[offset][2] = maxValue;
                                            row[4] = maxValue;
                                            game.player.skills[offset][3] = (byte)DataUtil.readField(game.renderer.dataSource, offset, 1, 0, null, false);
                                            game.player.skills[offset][5] = (byte)DataUtil.readField(game.renderer.dataSource, offset, 8, 0, null, false);
                                            if (offset == 7) {
                                                game.player.stats[12] += 10;
                                            }
                                            updateDescription();
                                        } else {
                                            MessageBox.getInstance(game).showWithIcon(game.strings[93] + 1, null, 2);
                                        }
                                    } else {
                                        MessageBox.getInstance(game).showWithIcon(game.strings[94], null, 2);
                                    }
                                } else if (offset == 7) {
                                    String[] temp = {""};
                                    DataUtil.readField(game.renderer.dataSource, prerequisite, 0, 0, temp, false);
                                    MessageBox.getInstance(game).showWithIcon("\u9700\u8981\u5148\u5347\u523016\u7ea7", null, 2);
                                } else {
                                    String[] temp = {""};
                                    DataUtil.readField(game.renderer.dataSource, prerequisite, 0, 0, temp, false);
                                    MessageBox.getInstance(game).showWithIcon("\u9700\u8981\u5148\u5728\u8be5\u7cfb\u52a0\u6ee115\u70b9", null, 2);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Skills in category 5 cannot be put on a hot key. Unlearned skills
                            // (level 0) show strings[96]. Any other skill opens the slot picker.
                            if (ActionHandler.categoryOf((byte)offset) == 5) {
                                MessageBox.getInstance(game).showWithIcon("\u88ab\u52a8\u6280\u80fd\u4e0d\u80fd\u8bbe\u7f6e\u5feb\u6377", null, 2);
                            } else if (game.player.skills[offset][1] > 0) {
                                tab = 2;
                            } else {
                                MessageBox.getInstance(game).showWithIcon(game.strings[96], null, 2);
                            }
                            break;
                        }
                    }
                } else {
                    // Put the skill into the chosen slot and clear it from any other slot.
                    game.actions.refreshPanels(game.player.skillSlots[cursor]);
                    game.player.skillSlots[cursor] = (byte)offset;
                    game.actions.refreshPanels(game.player.skillSlots[cursor]);
                    // Any other slot holding the same skill is refreshed and set to -1, so a skill
                    // sits in at most one slot. For example, assigning skill 6 to slot 0 while
                    // slot 3 holds it empties slot 3.
                    for (int i = 0; i < 5; i++) {
                        if (i != cursor && offset == game.player.skillSlots[i]) {
                            game.actions.refreshPanels(game.player.skillSlots[i]);
                            game.player.skillSlots[i] = -1;
                        }
                    }
                }
                screen.refresh();
                break;
            }
            case -7: {
                switch (tab) {
                    case 0: {
                        // Going back from the page selector resets the panel and returns early, so
                        // offset, selection and the dirty flag are not updated.
                        reset();
                        return;
                    }
                    case 1: {
                        tab = 3;
                        break;
                    }
                    case 2: {
                        tab = 1;
                        // Leaving the slot picker puts its cursor back on slot 0 for the next
                        // visit.
                        cursor = 0;
                        break;
                    }
                    case 3: {
                        tab = 0;
                        break;
                    }
                }
                screen.refresh();
                break;
            }
        }
        // Selected skill index from the grid position.
        if (rowCount < 3) {
            // Pages 0–2 have five columns each, so index = page * 5 + column. Pages 3 and up have
            // four columns after skill 13, so page 4, column 2 gives 14 + 4 + 2 = 20.
            offset = (short)(rowCount * 5 + colCount);
        } else {
            offset = (short)(14 + (rowCount - 3 << 2) + colCount);
        }
        selection = 4;
        // Marks the panel for repainting. paint clears this flag.
        game.dirtyFlags |= 1;
    }

    /**
     * Rebuilds `lines` and `values` for the details view of skill `offset` and resets the scroll
     * to the top. `lines` is trimmed to the rows actually filled.
     */
    private void updateDescription() {
        lines = null;
        values = null;
        scrollTop = 0;
        byte category = ActionHandler.categoryOf((byte)offset);
        byte skillLevel;
        // An unlearned skill is previewed at level 1, while the displayed level (values[2]) keeps
        // the real value 0.
        if ((skillLevel = game.player.skills[offset][1]) <= 0) {
            skillLevel = 1;
        }
        String[] rows = new String[20];
        values = new String[20];
        // Row 0 is a '/'-separated header: "0", the skill index, "0", then the skill name from
        // field 0.
        rows[0] = "0/" + offset + "/" + 0;
        String[] temp = new String[]{""};
        DataUtil.readField(game.renderer.dataSource, offset, 0, 0, temp, false);
        rows[0] = rows[0] + "/" + temp[0];
        values[0] = "";
        // Row 1 uses strings[65] for skills not in category 5 and strings[66] for category 5
        // skills.
        if (ActionHandler.categoryOf((byte)offset) != 5) {
            rows[1] = "#5" + game.strings[65];
        } else {
            rows[1] = "#5" + game.strings[66];
        }
        values[1] = "";
        rows[2] = "#5" + game.strings[46];
        values[2] = "" + game.player.skills[offset][1];
        byte rowIndex = 3;
        byte data = (byte)DataUtil.readField(game.renderer.dataSource, offset, 2, 0, null, false);
        byte growth = (byte)DataUtil.readField(game.renderer.dataSource, offset, 8, 0, null, false);
        // The effect grows linearly with integer division. With base 10, growth 20 and level 3,
        // current = 10 + 10*2*20/100 = 14 and step = 10*20/100 = 2. With base 7 and growth 15,
        // step truncates to 1.
        short current = (short)(data + data * (skillLevel - 1) * growth / 100);
        short step = (short)(data * growth / 100);
        // Only skills in categories below 5 get the power and cost rows, which moves the
        // description start from row 3 to row 5.
        if (category < 5) {
            byte power = (byte)DataUtil.readField(game.renderer.dataSource, offset, 3, 0, null, false);
            rows[3] = "#5" + game.strings[64];
            // Skills 4 and 9 show fixed power values. The others use the same growth formula as
            // the effect, with field 3 as the base.
            if (offset == 4) {
                values[3] = "150";
            } else if (offset == 9) {
                values[3] = "120";
            } else {
                values[3] = "" + (power + power * (skillLevel - 1) * growth / 100);
            }
            byte cost = (byte)DataUtil.readField(game.renderer.dataSource, offset, 4, 0, null, false);
            rows[4] = "#5" + game.strings[67];
            // The cost shown for skills 0 and 4 is field 4 less twice skill 1's level, matching
            // the reduction applied when skill 1 is learned.
            if (offset != 0 && offset != 4) {
                values[4] = "" + cost;
            } else {
                values[4] = "" + (cost - (game.player.skills[1][1] << 1));
            }
            rowIndex = 5;
        }
        DataUtil.readField(game.renderer.dataSource, offset, 7, 0, temp, false);
        byte base = (byte)DataUtil.readField(game.renderer.dataSource, offset, 2, 0, null, false);
        // Until the skill is learned, the effect value in the text is 0, while the level-1 base
        // and the per-level step are still shown.
        int effect = game.player.skills[offset][1] > 0 ? current : 0;
        // The description (field 7) gets the effect, base and step appended with one of four unit
        // wordings, chosen by skill index. The last wording, a percent sign, covers every skill
        // not listed.
        temp[0] = offset == 19 || offset == 1 ? temp[0] + effect + "\u79d2\u3002\uff081\u7ea7\u4e3a" + base + "\u79d2\uff0c\u6bcf\u7ea7\u589e\u52a0" + step + "\u79d2\uff09" : (offset == 16 || offset == 20 || offset == 7 ? temp[0] + effect + "\u70b9\u3002\uff081\u7ea7\u4e3a" + base + "\u70b9\uff0c\u6bcf\u7ea7\u589e\u52a0" + step + "\u70b9\uff09" : (offset == 17 || offset == 8 ? temp[0] + effect + "\u500d\u3002\uff081\u7ea7\u4e3a" + base + "\u500d\uff0c\u6bcf\u7ea7\u589e\u52a0" + step + "\u500d\uff09" : temp[0] + effect + "%\u3002\uff081\u7ea7\u4e3a" + base + "%\uff0c\u6bcf\u7ea7\u589e\u52a0" + step + "%\uff09"));
        short[] anchor = screen.computeBox(null, screen.frames, DataUtil.width / 2, DataUtil.screenHeight / 2, 6, 3);
        // The wrap width is the screen width minus twice the x of layout 6's frame 3 anchor, which
        // gives equal side margins.
        String[] wrapped = game.renderer.wrapText(temp[0], DataUtil.width - (anchor[0] << 1), false, 0, true);
        for (int i = 0; i < wrapped.length; ++i) {
            // Description lines are prefixed "&" while label rows use "#5". rows and values hold
            // 20 entries, so the header rows plus wrapped lines must not exceed 20, or the array
            // index throws.
            rows[rowIndex] = "&" + wrapped[i];
            values[rowIndex] = "";
            rowIndex++;
        }
        // Only the filled rows are copied. The scroll range in handleKey depends on this exact
        // length.
        lines = new String[rowIndex];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = rows[i];
        }
    }
}
