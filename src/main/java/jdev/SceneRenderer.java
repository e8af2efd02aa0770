/*
 * Draws the game's menu dialogs and builds the rows they show. Layout points come from
 * screen.computeBox for a layout mode and element index. drawDialog frames a centred panel and
 * adds per-mode extras such as equipment slots and gold. buildLines turns one item record into the
 * parallel lines and values arrays, and drawDetails pages through them using scrollTop,
 * visibleCount and contentHeight, so buildLines must run before drawDetails. buildEntries fills
 * entries from the data tables and the player's inventory, and applyItem and applyBonuses write to
 * the player's stock and stats. The static selection and mode fields are shared by every instance.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class SceneRenderer {

    protected GameContext      game;
    protected DataUtil         screen;
    /**
     * Shared by all instances; reset sets it back to -1.
     */
    protected static byte         selection       =  -1;
    protected short         cursor          =  0;
    protected short         offset          =  0;
    protected short        rowCount        =  0;
    protected short         colCount        =  0;
    protected short         frame        =  0;
    /**
     * Static and public, so it is shared by all instances; each new renderer sets it to 0. Inside
     * drawDialog a parameter has the same name, so that method reaches this field only as
     * SceneRenderer.mode.
     */
    public static byte          mode            =  0;
    protected byte          tab             =  0;
    /**
     * One row of four bytes per list entry, rebuilt by buildEntries; it stays null when nothing
     * qualifies.
     */
    public byte[][]            entries;
    protected byte[]           tally;
    /**
     * Each label has its matching value in values at the same index. Only lines is cut to the real
     * row count, so a loop should use lines.length as its bound.
     */
    protected String[]         lines;
    protected String[]         values;
    /**
     * Number of 26-pixel rows drawDetails draws on one page.
     */
    protected byte       visibleCount;
    /**
     * Height in pixels that drawDetails centres the visible rows within.
     */
    protected short       contentHeight;
    /**
     * Index of the first line shown. buildLines sets it back to 0.
     */
    protected short          scrollTop;
    /**
     * Chooses which tag buttons drawDetails draws under the text, and how updateSubIndex moves
     * between them.
     */
    protected byte           iconType;
    /**
     * Which of up to two tags is marked: 0 is the left tag, 1 the right.
     */
    protected byte           subIndex;

    /**
     * Keeps game.screen as screen, so every drawing call goes through the same DataUtil instance
     * as the rest of the game.
     */
    public SceneRenderer(GameContext game) {
        this.game = game;
        this.screen = game.screen;
        this.offset = 0;
        this.cursor = 0;
        mode = 0;
        this.frame = 0;
        this.tally = new byte[3];
        this.lines = null;
        this.values = null;
        this.visibleCount = 0;
        this.contentHeight = 0;
        this.subIndex = 0;
        this.tab = 0;
        this.scrollTop = 0;
        this.iconType = 0;
    }

    /**
     * In this method the parameter mode is the layout mode passed to computeBox, and
     * SceneRenderer.mode is the static field. Element 0 of the layout gives the side margin width
     * (x) and the top height (y); the three boxes drawn next fill the top strip and the left and
     * right strips outside the panel.
     */
    final void drawDialog(Graphics g, int mode, int type) {
        short[] startPos = screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, 0);
        
        screen.drawBox(g, 0, 0, DataUtil.width, startPos[1],
                11044944, 18, 18, 1, 3, -1);
        screen.drawBox(g, 0, startPos[1],
                startPos[0], DataUtil.height - startPos[1], 11044944,
                18, 18, 1, 3, -1);
        screen.drawBox(g, DataUtil.width - startPos[0], startPos[1],
                startPos[0], DataUtil.height - startPos[1], 11044944,
                18, 18, 1, 3, -1);

        // Saved now because startPos is reused for element 1, which marks the bottom edge of the
        // panel.
        short dW = startPos[0];
        short dH = startPos[1];

        startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, 1);

        // Type 1 raises the bottom edge by 20 pixels, which leaves room under the panel.
        if (type == 1) {
            startPos[1] -= 20;
        }
        
        screen.drawBox(g, dW, startPos[1],
                DataUtil.width - (dW << 1), DataUtil.height - startPos[1],
                11044944, 18, 18, 1, 3, -1);
        // Fills the inner panel between the margins with a second colour and a different style.
        screen.drawBox(g, dW, dH, DataUtil.width - (dW << 1),
                startPos[1] - dH, 1248525, 18, 18, 1, 6, 0);
       
        // Any odd type (1, 3, ...) returns with only the frame drawn, and skips the title bar, the
        // layout sprite and the per-mode contents.
        if ((type & 1) != 0) {
            return;
        }
       
        // Layout modes 0 to 4, 6 and 9 get a 22-pixel bar that spans from element 11 to element
        // 12's x and ends 2 pixels below element 11's y.
        if (mode < 5 || mode == 6
                || mode == 9) {

                startPos = this.screen.computeBox(null, this.screen.sprites,
                        DataUtil.width / 2, DataUtil.height / 2, mode, 11);
                int barX = startPos[0];
                int barY = startPos[1];
                startPos = this.screen.computeBox(null, this.screen.sprites,
                        DataUtil.width / 2, DataUtil.height / 2, mode, 12);

                screen.drawBox(g, barX, barY - 20,
                        startPos[0] - barX, 22, 1248525, 18, 18, 1, 6, -1);
        }
        // Mode 9 centres an icon between elements 5 and 6. Its frame is 18 plus the static mode,
        // and static mode 3 nudges it right by one pixel. The player's gold is written beside
        // element 2.
        if (mode == 9) {
            startPos = this.screen.computeBox(null, this.screen.sprites,
                    DataUtil.width / 2, DataUtil.height / 2, mode, 5);
            int iconX = startPos[0];
            int iconY = startPos[1];
            startPos = this.screen.computeBox(null, this.screen.sprites,
                    DataUtil.width / 2, DataUtil.height / 2, mode, 6);

            screen.drawSprite(g, this.screen.sprites, iconX
                            + ((startPos[0] - iconX) / 2) - 17
                            + (SceneRenderer.mode == 3 ? 1 : 0),
                    (iconY + ((startPos[1] - iconY) / 2)) - 7, 5, 18 + SceneRenderer.mode, null);
            startPos = this.screen.computeBox(null, this.screen.sprites, (DataUtil.width / 2),
                    DataUtil.height / 2, mode, 2);
            this.game.screen.drawText(g, startPos[0] + 8, startPos[1] - 4, new StringBuffer(
                            String.valueOf(this.game.player.gold)).toString(), false, 4, 7);
        }
        
        screen.drawSprite(g, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, -1, null);

        // Only layout mode 1 has extra contents: six equipment slots, a portrait and the gold
        // value.
        switch (mode) {
            case 1: {
                // Gives 1, 2 or 3 and cycles every two ticks. For example animTicks[0] = 10 gives
                // 10/2 % 3 + 1 = 3. Markers are offset by it so they appear to bob.
                int bounce = this.game.animTicks[0] / 2 % 3 + 1;
                int markX = -1;
                int markY = -1;

                // Slot i sits at layout element 18 + i and its item id is attrs[14 + i]. A value
                // above zero means the slot is filled.
                for (int slot = 0; slot < 6; ++slot) {
                    startPos = this.screen.computeBox(null, this.screen.sprites,
                            DataUtil.width / 2, DataUtil.height / 2, mode, slot + 18);
                    screen.drawSprite(g, this.screen.sprites, startPos[0],
                            startPos[1], 7, 0, null);

                    if (this.game.player.attrs[slot + 14] > 0) {
                        int icon;
                        if (slot < 6) {
                            switch (slot) {
                                // The icon frame for slot 0 is (id - 1) / 8. For example id 17
                                // gives 16 / 8 = 2.
                                case 0: {
                                    icon = (this.game.player.attrs[14] - 1)
                                            / 8;
                                    screen.drawSprite(g, this.screen.icons,
                                            startPos[0] - 7, startPos[1] - 7, 2,
                                            icon, null);
                                    break;
                                }
                                // The icon frame for slot 4 is id - 1 - 96, so it indexes from the
                                // 97th id.
                                case 4: {
                                    icon = this.game.player.attrs[18] - 1;
                                    screen.drawSprite(g, this.screen.icons,
                                            startPos[0] - 7, startPos[1] - 7, 2,
                                            icon - 96, null);
                                    break;
                                }
                                default:
                                    screen.drawSprite(g, this.screen.icons,
                                            startPos[0] - 7, startPos[1] - 7, 2,
                                            slot + 3, null);
                                    break;
                            }
                        }
                    }

                    if (slot > 5) {
                        screen.drawSprite(g, this.screen.icons,
                                startPos[0] - 7, startPos[1] - 7, 2, slot + 3, null);
                    }

                    // Remembers where the cursor slot is. The marker is drawn after the loop so it
                    // stays on top of every slot icon.
                    if (slot == this.cursor) {
                        markX = startPos[0] - bounce + 6;
                        markY = startPos[1] - bounce + 6;
                    }
                }
                // The selection marker appears only while the static mode is 0.
                if (mode == 1 && markX != -1 && markY != -1 && SceneRenderer.mode == 0) {
                    screen.drawSprite(g, this.screen.markers, markX, markY,
                            5, 2, null);
                }

                // Elements 14 and 15 form the portrait box. The player sprite is centred
                // horizontally in it, 12 pixels above its bottom edge, and its frame follows
                // animTicks[0] / 2.
                startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                        DataUtil.height / 2, mode, 14);
                int nameX = startPos[0];
                int nameY = startPos[1];
                startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                        DataUtil.height / 2, mode, 15);

                screen.drawBox(g, nameX, nameY,
                        startPos[0] - nameX, startPos[1] - nameY, 1783892,
                        17, 17, 0, 0, 2);
                screen.drawSprite(g, this.game.player.frames[0], startPos[0]
                                - ((startPos[0] - nameX) / 2),
                        startPos[1] - 12, bounce
                                * 0
                                + this.game.animTicks[0] / 2, -1, this.game.spriteContext);

                startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                        DataUtil.height / 2, mode, 2);
                this.game.screen.drawText(g, startPos[0] + 8, startPos[1] - 4, new StringBuffer(
                        String.valueOf(this.game.player.gold)).toString(), false, 4,
                        7);
            }
        }
    }

    /**
     * Draws a left and a right marker either side of element 13. bounce pushes both outward
     * together, so the pair seems to pulse.
     */
    final void drawArrows(Graphics g, int mode, int y, int f) {
        short[] startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, 13);
        int bounce = this.game.animTicks[0] / 2 % 3 + 1;

        screen.drawSprite(g, this.screen.markers, startPos[0] - 30
                        - bounce,
                startPos[1] - 7, 5, 0, null);
        screen.drawSprite(g, this.screen.markers, startPos[0] + bounce + 15,
                startPos[1] - 7, 5, 1, null);
    }

    /**
     * Draws frame 4 of the arrow sheet at x = 1 and at x2, 18 pixels above y, and puts frames 1
     * and 2 just below them.
     */
    final void drawCorners(Graphics g, int x1, int x2, int x3, int y) {
        screen.drawSprite(g, this.screen.arrows, 1, y - 18, 1, 4, null);
        screen.drawSprite(g, this.screen.arrows, 13, y - 4, 1, 1, null);
        screen.drawSprite(g, this.screen.arrows, x2, y - 18, 1, 4, null);
        screen.drawSprite(g, this.screen.arrows, x2 + 12, y - 4, 1, 2, null);
    }

    /**
     * Anchor 36 is Graphics.BOTTOM | LEFT and 40 is BOTTOM | RIGHT. The two labels sit 12 pixels
     * in from each side edge and 2 pixels above the bottom.
     */
    static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(65535);
        int s = 36;

        g.drawString(left, 12, DataUtil.height - 2, s);
        g.drawString(right, DataUtil.width - 12, DataUtil.height - 2, s + 4);
    }

    /**
     * Same as drawSoftKeys, but with a caller-chosen colour and baseline. The right label mirrors
     * x from the right edge.
     */
    static void drawSoftKeysColored(Graphics g, String left, String right, int x, int y, int color) {
        g.setColor(color);
        int s = 36;

        g.drawString(left, x, y - 2, s);
        g.drawString(right, DataUtil.width - x, y - 2, s + 4);
    }

    /**
     * Returns y of (mode2, item2) minus y of (mode, item1), so it is negative when the second
     * element lies higher. The result is cut to a short.
     */
    final short distanceBetween(int mode, int item1, int mode2, int item2, boolean flag) {
        short[] pos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, item1);
        int s = pos[1];

        pos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2, DataUtil.height / 2,
                mode2, item2);

        return (short) (pos[1] - s);
    }

    /**
     * Steps current through five choices with the key, opens screen col + 6 and empties the choice
     * panels. trimToSize releases the Vector's spare capacity.
     */
    final void dismiss(int keyCode, int current) {
        int col = DataUtil.wrap(current, 5, keyCode, 5);

        this.game.lookup(0, col + 6, true);
        this.game.choicePanels.removeAllElements();
        this.game.choicePanels.trimToSize();
    }

    /**
     * Moves a cursor through a grid of cols columns that is filled row by row up to maxIndex, and
     * returns the new flat index. Row and column wrap separately through DataUtil.wrap.
     */
    static int moveCursor(int pos, int rows, int cols, int maxIndex,
            int key) {
        int col = pos % cols;
        int row = pos / cols;

        // -1, -2 and the digit keys 2 (50) and 8 (56) move vertically. -3, -4 and 4 (52) and 6
        // (54) move horizontally.
        switch (key) {
            case -2:
            case -1:
            case 50:
            case 56:
                if (col < maxIndex % cols + 1) {
                    row = DataUtil.wrap(row, rows, key, 6);
                } else {
                    row = DataUtil.wrap(row, rows, key, 6);
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // In the last row, left and right wrap only over the cells that exist. With cols 4
                // and maxIndex 9 that row has 9 % 4 + 1 = 2 columns.
                if (row + 1 < rows) {
                    col = DataUtil.wrap(col, cols, key, 5);
                } else {
                    col = DataUtil.wrap(col, maxIndex % cols + 1, key,
                            5);
                }
                break;
            default:
                switch (key) {
                    default:
                        break;
                    case 49:
                    case 51:
                        // keys 1 and 3 move like the left and right keys
                        int altKey = key == 49 ? -3 : -4;

                        if (row + 1 < rows) {
                            col = DataUtil.wrap(col, cols, altKey, 5);
                        } else {
                            col = DataUtil.wrap(col, maxIndex % cols + 1, altKey, 5);
                        }
                        break;
                }
        }

        // A vertical move can land past the last item; in that case the cursor clamps to maxIndex.
        // With cols 4 and maxIndex 9, moving down from 7 gives row 2, column 3, which is 11, so 9
        // is returned.
        if (row * cols + col > maxIndex) {
            return maxIndex;
        }

        return row * cols + col;
    }

    /**
     * Goes back to the home screen, clears the selection, the panels and the screen state, then
     * resumes the player's timers. The player may be null here, so they are resumed only when it
     * exists.
     */
    final void reset() {
        this.game.lookup(0, this.screen.homeScreen, true);

        selection = -1;

        this.game.choicePanels.removeAllElements();
        this.screen.clearState();

        if (this.game.player != null) {
            this.game.player.pauseTimers(false);
        }
    }

    /**
     * Each kind makes two passes: the first counts the rows that qualify, the second fills entries
     * sized to that count. The columns are id, level, count and type; when nothing qualifies,
     * entries stays null.
     */
    final void buildEntries(int kind) {
        int k = 0;
        this.entries = null;

        switch (kind) {
            // Kind 1 scans dataTable rows 0 to size()/2 - 2 and keeps those whose field 12 has the
            // game's discoverBit set.
            case 1:
                for (int l = 0; l <= this.game.screen.dataTable.size() / 2
                        - 2; ++l) {
                    int flags = DataUtil.readField(screen.dataTable, l, 12, 0, null, false);
                    if ((flags >> this.game.discoverBit & 1) != 1) {
                        continue;
                    }
                    ++k;
                }

                if (k > 0) {
                    this.entries = new byte[k][4];
                    int l = 0;
                    for (int row = 0; row <= this.game.screen.dataTable.size() / 2
                            - 2; ++row) {
                        k = DataUtil.readField(screen.dataTable, row, 12, 0, null, false);

                        if (((k >> this.game.discoverBit) & 1) != 1) {
                            continue;
                        }

                        k = DataUtil.readField(screen.dataTable, row, 1, 0, null, false);
                        // Rows from 121 up are stored relative to 121, with the same value put in
                        // the level column. Lower rows get level 0.
                        if (row >= 121) {
                            this.entries[l][0] = (byte) (row - 121);
                            this.entries[l][1] = this.entries[l][0];
                        } else {
                            this.entries[l][0] = (byte) row;
                            this.entries[l][1] = 0;
                        }

                        this.entries[l][2] = 1;
                        this.entries[l][3] = (byte) k;
                        ++l;
                    }
                }
                break;
            // Kind 2 lists the bag items first, each copied field by field, then every stock row
            // with a count above zero.
            case 2:
                for (int row = 0; row < this.game.player.itemStock.length; ++row) {
                    if (this.game.player.itemStock[row][2] <= 0) {
                        continue;
                    }
                    ++k;
                }

                k += this.game.player.items.size();
                if (k > 0) {
                    this.entries = new byte[k][4];
                    k = 0;
                    for (int row = 0; row < this.game.player.items.size(); ++row) {
                        byte[] pe = (byte[]) this.game.player.items.elementAt(row);
                        if (pe[2] <= 0) {
                            continue;
                        }

                        this.entries[k][0] = pe[0];
                        this.entries[k][1] = pe[1];
                        this.entries[k][2] = pe[2];
                        this.entries[k][3] = pe[3];
                        ++k;
                    }

                    for (int row = 0; row < this.game.player.itemStock.length; ++row) {
                        if (this.game.player.itemStock[row][2] <= 0) {
                            continue;
                        }

                        this.entries[k][0] = (byte) row;

                        // For stock of type 10 the level column holds the row itself. For other
                        // types it holds nameTable field 1 of row - 18, plus 18.
                        if (this.game.player.itemStock[row][3] == 10) {
                            this.entries[k][1] = (byte) row;
                        } else {
                            this.entries[k][1] = (byte) (DataUtil.readField(screen.nameTable,
                                            row - 18, 1, 0, null, false) + 18);
                        }
                        this.entries[k][2] = this.game.player.itemStock[row][2];
                        this.entries[k][3] = this.game.player.itemStock[row][3];
                        ++k;
                    }
                }
                break;
            // The default kind lists skills. A row counts when its skillTable field 0 (a base id)
            // is not -1 and either the row or its base is discovered.
            default:
                for (int row = 0; row < this.game.player.discovered.length; ++row) {
                    byte l = (byte) DataUtil.readField(screen.skillTable, row, 0, 0, null, false);

                    if (l == -1
                            || (this.game.player.discovered[row] != 1 && this.game.player.discovered[l] != 1)) {
                        continue;
                    }
                    ++k;
                }

                if (k > 0) {
                    this.entries = new byte[k][4];
                    int l = 0;
                    for (int row = 0; row < this.game.player.discovered.length; ++row) {
                        byte j = (byte) DataUtil.readField(screen.skillTable, row, 0, 0,
                                null, false);

                        if (j == -1
                                || (this.game.player.discovered[row] != 1 && this.game.player.discovered[j] != 1)) {
                            continue;
                        }

                        this.entries[l][0] = (byte) row;

                        // highest level held of the base item, in the bag or equipped
                        byte best = 0;

                        for (int n = 0; n < this.game.player.items.size(); ++n) {
                            byte[] pe = (byte[]) this.game.player.items.elementAt(n);

                            if (j != pe[0] || pe[1] <= best) {
                                continue;
                            }

                            best = pe[1];
                        }

                        // equipSlots store the id plus one, so 1 is subtracted before comparing it
                        // with the base id.
                        for (int n = 0; n < 6; ++n) {
                            if (j == this.game.player.equipSlots[n][0] - 1
                                    && this.game.player.equipSlots[n][1] > best) {
                                best = this.game.player.equipSlots[n][1];
                            }
                        }

                        this.entries[l][1] = best;
                        this.entries[l][2] = 1;
                        this.entries[l][3] = (byte) DataUtil.readField(screen.dataTable, row, 1, 0, null, false);
                        ++l;
                    }
                }
        }
    }

    /**
     * Draws the page of lines from scrollTop onward, then the tag buttons, the scroll arrows and
     * the soft keys. The first row starts 10 pixels below element 0 and is centred in
     * contentHeight. For example, contentHeight 130 and 4 visible rows add (130 - 104) / 2 = 13
     * pixels.
     */
    final void drawDetails(Graphics g, int mode) {
        String[] t = null;
        byte attributeIndex = 0;

        short[] startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, 0);
        int k = startPos[1];
        int l = startPos[0];

        int y = startPos[1] + 8 + 2
                + ((this.contentHeight - visibleCount * 26) / 2);

        for (int row = 0; row < this.visibleCount; ++row) {
            int skip = 0;
            int lineIdx = row + this.scrollTop;

            // The last page may be short; the loop stops at the final line.
            if (lineIdx > this.lines.length - 1) {
                break;
            }

            skip = 0;

            // "#<digit>" prefixes the line with its colour style
            if (this.lines[lineIdx].charAt(0) == '#') {
                // Only one digit is read, so the styles run from 0 to 9. The same style is used
                // for both the label and the value.
                attributeIndex = (byte) Integer.parseInt(this.lines[lineIdx].substring(
                        1, 2));
                skip = 2;
            }

            // A line starting with & is plain text in a fixed colour, drawn without boxes or a
            // value.
            if (this.lines[lineIdx].charAt(0) == '&') {
                g.setColor(16730624);

                g.drawString(this.lines[lineIdx].substring(1),
                        startPos[0] + 12, y, 0);
            } else if (lineIdx == 0) {
                t = DataUtil.split(
                        this.lines[lineIdx], '/');
                byte color = (byte) Integer.parseInt(t[0]);
                if (mode == 1) {
                    screen.drawSprite(g, this.screen.sprites,
                            startPos[0] + 12 + 2 + 7, y
                                    + 2 + 7, 7, 0, null);

                    // In layout mode 1, types 10 and up draw frame t[1] from set 3 and force
                    // colour 6. Type 8 draws t[1] - 96. Every other type draws frame type - 1.
                    if (Integer.parseInt(t[2]) >= 10) {
                        color = 6;
                        screen.drawSprite(g, this.screen.icons,
                                startPos[0] + 12 + 2, y + 2, 3,
                                Integer.parseInt(t[1]), null);
                    } else if (Integer.parseInt(t[2]) != 8) {
                        screen.drawSprite(g, this.screen.icons,
                                startPos[0] + 12 + 2, y + 2, 2,
                                Integer.parseInt(t[2]) - 1, null);
                    } else {
                        screen.drawSprite(g, this.screen.icons,
                                startPos[0] + 12 + 2, y + 2, 2,
                                Integer.parseInt(t[1]) - 96, null);
                    }
                } else if (mode == 2) {
                    screen.drawSprite(g, this.screen.sprites,
                            startPos[0] + 12 + 10, y + 10, 7, 0, null);
                    screen.drawSprite(g, this.screen.icons,
                            startPos[0] + 12 + 10, y + 10, 1,
                            Integer.parseInt(t[1]), null);
                }

                // The name starts 24 pixels further right to leave room for the icon.
                this.drawLabelPair(g, startPos[0] + 12 + 2
                        + 24, y, t[3], this.values[lineIdx], color, attributeIndex);
            } else {
                this.drawLabelPair(g, startPos[0] + 12,
                        y, this.lines[lineIdx].substring(skip), this.values[lineIdx], attributeIndex,
                        attributeIndex);
            }
            y += 26;
        }
        startPos = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2,
                DataUtil.height / 2, mode, 1);
        // The tags sit 6 pixels in from the panel's left edge and 20 pixels above element 1. A
        // second tag is placed 47 pixels (2 + 24 + 21) to the right.
        int tagX = l + 6;
        int tagY = startPos[1] - 20;
        switch (this.iconType) {
            case 1:
                this.drawTag(g, tagX, tagY, this.game.texts[49]);
                break;
            case 2:
                this.drawTag(g, tagX, tagY, this.game.texts[50]);
                this.drawTag(g, tagX + 2 + 24 + 21, tagY,
                        this.game.texts[49]);
                break;
            case 3:
                this.drawTag(g, tagX, tagY, this.game.texts[51]);
                this.drawTag(g, tagX + 2 + 24 + 21, tagY,
                        this.game.texts[49]);
                break;
            case 5:
                this.drawTag(g, tagX, tagY, this.game.texts[3]);
                break;
            case 6:
                this.drawTag(g, tagX, tagY, this.game.texts[4]);
                break;
            case 4:
                this.drawTag(g, tagX, tagY, this.game.texts[51]);
                this.drawTag(g, tagX + 2 + 24 + 21, tagY,
                        this.game.texts[49]);
                break;
            case 7:
                this.drawTag(g, tagX, tagY, this.game.texts[6]);
                break;
            case 8:
                this.drawTag(g, tagX, tagY, this.game.texts[54]);
                this.drawTag(g, tagX + 2 + 24 + 21, tagY,
                        this.game.texts[52]);
        }
        
        if (this.iconType > 0) {
            // The marker moves by 47 pixels per subIndex, so it lands on the same tag that
            // updateSubIndex selected.
            int markX = tagX + 2 + 24 + this.subIndex * 47;
            int markY = tagY + 12;
            int bounce = this.game.animTicks[0] / 2 % 3
                    + 1;

            screen.drawSprite(g, this.screen.markers, markX + bounce, markY + bounce,
                    5, 2, null);
        }
        
        // The up arrow shows only when lines are hidden above, and the down arrow only when lines
        // remain below.
        if (this.scrollTop > 0) {
            screen.drawSprite(g, this.screen.arrows, DataUtil.width / 2 - 4,
                    k + 2, 1, 6, null);
        }
       
        if (this.scrollTop + this.visibleCount < this.lines.length) {
            screen.drawSprite(g, this.screen.arrows, DataUtil.width / 2 - 4,
                    tagY - 8, 1, 5, null);
        }
       
        this.drawSoftKeys(g, "\u7834\u89e3", "\u8fd4\u56de");
    }

    /**
     * Maps styles 0 to 10 to colours. Any other value keeps the starting colour, which is the same
     * as style 0.
     */
    static void setRarityColor(Graphics g, int color) {
        int c = 16777215;
        switch (color) {
            case 0:
                c = 16777215;
                break;
            case 1:
                c = 38655;
                break;
            case 2:
                c = 16766976;
                break;
            case 3:
                c = 16759771;
                break;
            case 4:
                c = 65324;
                break;
            case 5:
                c = 16767101;
                break;
            case 6:
                c = 16730624;
                break;
            case 7:
                c = 15125827;
                break;
            case 8:
                c = 3932159;
                break;
            case 9:
                c = 2102371;
                break;
            case 10:
                c = 23039;
        }
        g.setColor(c);
    }

    /**
     * Types above 10 read field 3 of nameTable row id - 18. Type 10 reads field 11 of dataTable
     * row 121 + id. Other types read field 11 of row res + id and add 20% per level, truncating.
     * For example, base 50 at level 2 gives 50 + 50 * 2 * 20 / 100 = 70.
     */
    final short getPrice(byte[] lot, int res) {
        short g = 0;

        if (lot[3] > 10) {
            g = (short) DataUtil.readField(game.screen.nameTable, lot[0] - 18, 3, 0,
                    null, false);
        } else if (lot[3] == 10) {
            g = (short) DataUtil.readField(game.screen.dataTable, 121 + lot[0], 11, 0, null, false);
        } else {
            g = (short) DataUtil.readField(game.screen.dataTable, res + lot[0], 11, 0, null, false);
            g += g * lot[1] * 20 / 100;
        }

        return g;
    }

    /**
     * Fills lines and values from one entry (id, level, count, type), with res as the row base and
     * rate dividing the shown price. The old arrays and scroll position are cleared first, so a
     * null entry leaves lines null.
     */
    final void buildLines(byte[] lot, int res, int rate) {
        short[] st = null;

        this.lines = null;
        this.values = null;
        this.scrollTop = 0;

        if (lot != null) {
            int lineIndex = 0;
            byte tempType = 99;
            byte tempCount = 99;
            byte n = 99;
            byte e = 0;
            // The level's bonus as a percentage: 20 per level, applied to every stat read below.
            int var = lot[1] * 20;
            String[] cp = new String[20];

            this.values = new String[cp.length];
            // The header line; drawDetails splits it on '/'. The item name is added as the fourth
            // part in each branch.
            cp[0] = new StringBuffer(String.valueOf(lot[1])).append("/").append(res + lot[0]).append("/").append(lot[3]).toString();

            short pr = 0;

            String[] t2 = new String[] { "" };

            // Type 10 items take their name and data from row res + id + 121, and list the type,
            // the price and the count held.
            if (lot[3] == 10) {
                DataUtil.readField(game.screen.dataTable, res + lot[0] + 121, 0, 0, t2, false);
                String x = cp[0];
                cp[0] = new StringBuffer(String.valueOf(x)).append("/").append(t2[0]).toString();
                this.values[0] = "";
                cp[1] = new StringBuffer("#5").append(this.game.texts[26 + lot[3] - 1]).toString();
                this.values[1] = "";
                pr = getPrice(lot, res);
                cp[2] = new StringBuffer("#7").append(this.game.texts[69]).toString();
                this.values[2] = new StringBuffer().append(pr / rate).toString();
                cp[3] = new StringBuffer("#5").append(this.game.texts[47]).toString();
                this.values[3] = new StringBuffer().append(lot[2]).toString();
                lineIndex = 4;

                if (lot[0] == 6) {
                    cp[4] = new StringBuffer("&").append(this.game.texts[101]).toString();
                    this.values[4] = "";
                    ++lineIndex;
                } else {
                    tempType = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0] + 121, 2, 0, null, false);

                    // Bits 0 and 1 of field 2 select which restore lines appear. Their amounts are
                    // packed in order from field 3, so e counts the set bits seen so far, and the
                    // values are shown times 10.
                    for (int bit = 0; bit < 2; ++bit) {
                        if (((tempType >> (bit)) & 1) != 1) {
                            continue;
                        }

                        n = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0] + 121, 3 + e, 0, null, false);

                        if (lineIndex == tempCount) {
                            cp[lineIndex] = new StringBuffer("#5\u56de\u590d").append(this.game.texts[(10 + bit)]).toString();
                            this.values[lineIndex] = new StringBuffer().append(n * 10).toString();
                        } else {
                            cp[lineIndex] = new StringBuffer("#5\u56de\u590d").append(this.game.texts[(10 + bit)]).toString();

                            this.values[lineIndex] = new StringBuffer().append(n * 10).toString();
                        }

                        ++lineIndex;
                        ++e;
                    }
                }
            } else if (lot[3] != 11) {
                DataUtil.readField(game.screen.dataTable, res + lot[0], 0, 0, t2, false);
                String x = cp[0];
                cp[0] = new StringBuffer(String.valueOf(x)).append("/").append(t2[0]).toString();
                this.values[0] = "";
                cp[1] = new StringBuffer("#5").append(this.game.texts[26 + lot[3] - 1]).toString();
                this.values[1] = "";
                pr = getPrice(lot, res);
                // The price line's style is the level digit, so it takes the level's colour.
                cp[2] = new StringBuffer("#").append(lot[1]).append(this.game.texts[69]).toString();
                this.values[2] = new StringBuffer().append(pr / rate).toString();

                lineIndex = 3;

                // Types below 5 show two stats: field 6 scaled, and that amount plus the scaled
                // field 7. At level 1 (var 20), fields 10 and 5 give 12 and 12 + 6 = 18.
                if (lot[3] < 5) {
                    pr = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 6, 0, null, false);

                    pr += pr * var / 100;
                    cp[3] = new StringBuffer("#5").append(this.game.texts[15]).toString();
                    this.values[3] = new StringBuffer().append(pr).toString();

                    short extra = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 7, 0, null, false);

                    extra += extra * var / 100;
                    cp[4] = new StringBuffer("#5").append(this.game.texts[16]).toString();
                    this.values[4] = new StringBuffer().append(pr + extra).toString();

                    lineIndex = 5;
                } else if (lot[3] == 8) {
                    // Type 8 shows a description wrapped to the screen width less twice element
                    // 3's x in layout 6. Each wrapped piece becomes an & line.
                    st = this.screen.computeBox(null, this.screen.sprites,
                            DataUtil.width / 2, DataUtil.height / 2, 6, 3);

                    t2 = this.game.screen.wrapText(this.game.texts[lot[0] + res],
                            DataUtil.width - (st[0] << 1), false, 0, true);
                    for (int bit = 0; bit < t2.length; ++bit) {
                        cp[lineIndex] = new StringBuffer("&").append(t2[bit]).toString();

                        this.values[lineIndex] = "";
                        ++lineIndex;
                    }
                } else {
                    pr = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 7, 0, null, false);

                    pr += pr * var / 100;
                    cp[3] = new StringBuffer("#5").append(this.game.texts[17]).toString();
                    this.values[3] = new StringBuffer().append(pr).toString();
                    ++lineIndex;
                }

                e = (byte) lineIndex;
                // Bits 0 to 4 of field 2 mark which stats exist. Their values are packed from
                // field 3 with no gaps, so n (the count of set bits) picks the field, not bit.
                tempType = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 2, 0, null, false);
                n = 0;

                if (tempType > 0) {
                    for (int bit = 0; bit < 5; ++bit) {
                        if (((tempType >> (bit)) & 1) != 1) {
                            continue;
                        }

                        pr = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 3 + n, 0, null, false);

                        pr += pr * var / 100;

                        if (lineIndex == e) {
                            cp[lineIndex] = new StringBuffer("#5").append(this.game.texts[10 + bit]).toString();
                            this.values[lineIndex] = new StringBuffer().append(pr).toString();
                        } else {
                            cp[lineIndex] = new StringBuffer("#5").append(this.game.texts[10 + bit]).toString();
                            this.values[lineIndex] = new StringBuffer().append(pr).toString();
                        }
                        ++lineIndex;
                        ++n;
                    }
                }

                // Percent bonuses come from bits 0 to 7 of field 8. Their packed values start at
                // field 9, and lineIndex - e counts the lines already added in this loop.
                e = (byte) lineIndex;
                tempType = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 8, 0, null, false);

                for (int bit = 0; bit < 8; ++bit) {
                    if (((tempType >> (bit)) & 1) != 1) {
                        continue;
                    }
                    // The (byte) cast keeps only the low 8 bits of the table value.
                    pr = (byte) DataUtil.readField(game.screen.dataTable, res + lot[0], 9 + lineIndex - e, 0, null, false);

                    pr += pr * var / 100;
                    cp[lineIndex] = new StringBuffer("#6").append(this.game.texts[18 + bit]).toString();
                    this.values[lineIndex] = new StringBuffer(String.valueOf(pr)).append("%").toString();
                    ++lineIndex;
                }

                // Types below 8 also list requirements. Row 0 is a skill read from dataTable; the
                // other rows are read from nameTable, and for those the id plus 18 is passed to
                // getSkillLevel. Each value reads current/required.
                if (lot[3] < 8) {
                    byte[][] ua = this.buildRequirements(res + lot[0], 0);
                    if (ua != null) {
                        cp[lineIndex] = new StringBuffer("#7").append(this.game.texts[38]).toString();
                        this.values[lineIndex] = "";

                        ++lineIndex;
                        for (int r = 0; r < ua.length; ++r) {
                            if (r == 0) {
                                DataUtil.readField(game.screen.dataTable, ua[r][0],
                                        0, 0, t2, false);
                                cp[lineIndex] = new StringBuffer("#7").append(t2[0]).toString();
                                this.values[lineIndex] = new StringBuffer(String.valueOf(this.game.getSkillLevel(ua[r][0], true, true))).append("/").append(ua[r][1]).toString();
                            } else {
                                DataUtil.readField(game.screen.nameTable, ua[r][0], 0, 0, t2, false);
                                cp[lineIndex] = new StringBuffer("#7").append(t2[0]).toString();
                                this.values[lineIndex] = new StringBuffer(String.valueOf(this.game.getSkillLevel(ua[r][0] + 18, false, true))).append("/").append(ua[r][1]).toString();
                            }

                            ++lineIndex;
                        }
                    }
                }
            } else {
                // Type 11 takes its name from nameTable row res + id - 18 and lists the type, the
                // price and the count.
                DataUtil.readField(game.screen.nameTable, res + lot[0] - 18, 0, 0, t2, false);
                String x = cp[0];
                cp[0] = new StringBuffer(String.valueOf(x)).append("/").append(t2[0]).toString();
                this.values[0] = "";
                cp[1] = new StringBuffer("#5").append(this.game.texts[26 + lot[3] - 1]).toString();
                this.values[1] = "";
                pr = getPrice(lot, res);
                cp[2] = new StringBuffer("#7").append(this.game.texts[69]).toString();
                this.values[2] = new StringBuffer().append(pr / rate).toString();

                cp[3] = new StringBuffer("#5").append(this.game.texts[47]).toString();
                this.values[3] = new StringBuffer().append(lot[2]).toString();
                lineIndex = 4;
            }

            // Only the filled part of the scratch array is copied, so lines.length equals the row
            // count.
            this.lines = new String[lineIndex];

            for (int bit = 0; bit < this.lines.length; ++bit) {
                this.lines[bit] = cp[bit];
            }
        }
    }

    /**
     * Draws a boxed label 24 pixels high and as wide as its text plus 16, with the text centred
     * vertically. If right is not empty, a 6-pixel connector and a second box follow it.
     */
    final void drawLabelPair(Graphics g, int x, int y, String left, String right, int leftStyle, int rightStyle) {
        int k = this.screen.font.stringWidth(left) + 16;

        screen.drawBox(g, x, y, k, 24, 11044944, 0, 0, 1, 7, -1);

        setRarityColor(g, leftStyle);
        g.drawString(left, x + 8, y + 12
                - (this.screen.font.getHeight() / 2), 0);
        if (right.length() > 0) {
            g.setColor(6052956);

            g.drawLine(x + k, y + 12, x + k + 6, y + 12);
            screen.drawBox(g, x + k + 6, y, this.screen.font.stringWidth(right) + 16, 24, 11044944, 0, 0, 1, 7, -1);

            setRarityColor(g, rightStyle);
            g.drawString(right, x + k + 6 + 8, y + 12
                    - (this.screen.font.getHeight() / 2), 0);
        }
    }

    /**
     * Draws the tag sprite and centres the text on x + 23 horizontally and y + 11 vertically.
     */
    private void drawTag(Graphics g, int x, int y, String line) {
        screen.drawSprite(g, this.screen.tagSheet, x, y, 10, -1, null);
        DataUtil.drawText(line, x + 23 - this.screen.font.stringWidth(line) / 2, y + 11
                - (this.screen.font.getHeight() / 2), g, 16769377, 8522752);
    }

    /**
     * Tag types 1, 5, 6 and 7 have one tag, so the index stays 0. Types 2, 3, 4 and 8 wrap the
     * index between 0 and 1 with the key. Other types leave it unchanged.
     */
    final void updateSubIndex(int key) {

        switch (this.iconType) {
            case 1:
            case 5:
            case 6:
            case 7:
                this.subIndex = 0;
                break;
            case 2:
            case 4:
            case 8:
                this.subIndex = (byte) DataUtil.wrap(this.subIndex, 2, key, 5);
                break;
            case 3:
                this.subIndex = (byte) DataUtil.wrap(this.subIndex, 2, key,
                        5);
        }
    }

    /**
     * For an index up to 9 the bag list is searched, and the first entry whose id equals level and
     * whose level equals qty is removed after adjustCounter is told -1. At most one entry goes,
     * and no match changes nothing.
     */
    final void applyItem(int level, int index, int remove, int qty) {
        byte[] temp;
        if (index <= 9) {
            for (int n = 0; n < this.game.player.items.size(); ++n) {
                temp = (byte[]) this.game.player.items.elementAt(n);
                if (temp[0] == level && temp[1] == qty) {
                    this.game.actions.adjustCounter(level, index, -1, false);
                    this.game.player.items.removeElementAt(n);
                    return;
                }
            }
        } else {
            // An empty stock row ignores a negative remove, so no counter change is reported for
            // it.
            if (remove < 0) {
                if (this.game.player.itemStock[level][2] <= 0) {
                    return;
                }
            }

            // Above 9, the stock count changes by remove and is clamped at zero. For example,
            // count 1 with remove -3 reaches -2 and is stored as 0.
            this.game.actions.adjustCounter(level, index, remove, false);
            this.game.player.itemStock[level][2] += remove;

            if (this.game.player.itemStock[level][2] <= 0) {
                this.game.player.itemStock[level][2] = 0;
                return;
            }
        }
    }

    /**
     * Adds one item's stats to the player, each multiplied by duration. Calling again with the
     * same arguments and the opposite duration undoes the added amounts; the item 105, 109 and 108
     * cases below are not simple sums. actual times 20 gives the level's percent bonus. A negative
     * item changes nothing.
     */
    final void applyBonuses(int item, int index, int duration, int actual) {
        byte t = 20;
        int rate = actual * t;
        int setBonus = 0;
        short amount = 0;
        short base = 0;
        byte n = 0;

        if (item < 0) {
            return;
        }

        // matching ranks on slots 15 to 17 give a 25% set bonus
        if ((index > 4 && index < 8) && (this.game.player.attrs[15] != 0
                && this.game.gearKind(this.game.player.attrs[15]) > 0) && (this.game.gearKind(this.game.player.attrs[15]) == this.game.gearKind(this.game.player.attrs[16])) && (this.game.gearKind(this.game.player.attrs[15]) == this.game.gearKind(this.game.player.attrs[17]))) {
            setBonus = 25;
        }

        // For each of the three pieces in attrs[15..17], 25% of its level-scaled stats is added.
        // The quarter is truncated before duration multiplies it; for example, 10 gives 10 * 25 /
        // 100 = 2.
        if (setBonus > 0) {
            for (byte piece = 1; piece < 4; ++piece) {
                byte s = (byte) DataUtil.readField(game.screen.dataTable, (game.player.attrs[(piece + 14)] - 1), 2, 0, null, false);

                int setRate = this.game.player.equipSlots[piece][1] * t;
                amount = (byte) DataUtil.readField(game.screen.dataTable, (game.player.attrs[(piece + 14)] - 1), 7, 0, null, false);

                amount += amount * setRate / 100;
                this.game.player.stats[12] += amount * 25 / 100 * duration;
                n = 0;

                if (s > 0) {
                    // Stat values are packed from field 3 in set-bit order, so n, not bit, chooses
                    // the field.
                    for (byte bit = 0; bit < 5; ++bit) {
                        if (((s >> (bit)) & 1) != 1) {
                            continue;
                        }
                        amount = (byte) DataUtil.readField(game.screen.dataTable, (game.player.attrs[(piece + 14)] - 1), 3 + n, 0, null, false);

                        if (amount > 0) {
                            amount += amount * setRate / 100;
                        }

                        this.game.player.stats[5 + bit] += amount * 25 / 100 * duration;
                        ++n;
                    }
                }

                s = (byte) DataUtil.readField(game.screen.dataTable, (game.player.attrs[(piece + 14)] - 1), 8, 0, null, false);

                if (s != 0) {
                    n = 0;

                    for (byte bit = 0; bit < 8; ++bit) {
                        if (((s >> (bit)) & 1) != 1) {
                            continue;
                        }
                        amount = (byte) DataUtil.readField(game.screen.dataTable, (game.player.attrs[(piece + 14)] - 1), 9 + n, 0, null, false);

                        amount += amount * setRate / 100;
                        this.game.player.statusTimers[bit] += amount * 25 / 100 * duration;
                        ++n;
                    }
                }
            }
        }

        // Indexes below 5 add field 6 to stats[10] and field 7 to stats[11]. Higher indexes add
        // field 7 to stats[12].
        if (index < 5) {
            amount = (byte) DataUtil.readField(game.screen.dataTable, item, 6, 0, null, false);

            amount += amount * rate / 100;
            this.game.player.stats[10] += amount * duration;

            base = (byte) DataUtil.readField((game.screen.dataTable), item, 7, 0, null, false);

            base += base * rate / 100;
            this.game.player.stats[11] += base * duration;
        } else {
            base = (byte) DataUtil.readField(game.screen.dataTable, item, 7, 0, null, false);

            base += base * rate / 100;
            this.game.player.stats[12] += base * duration;
        }

        byte flags = (byte) DataUtil.readField(game.screen.dataTable, item, 2, 0, null, false);

        n = 0;

        if (flags > 0) {
            for (byte bit = 0; bit < 5; ++bit) {
                if (((flags >> (bit)) & 1) != 1) {
                    continue;
                }
                amount = (byte) DataUtil.readField(game.screen.dataTable, item, 3 + n, 0, null, false);

                amount += amount * rate / 100;
                this.game.player.stats[5 + bit] += amount * duration;
                ++n;
            }
        }

        // Only indexes below 10 add the field 8 bonuses to statusTimers.
        if (index < 10) {
            flags = (byte) DataUtil.readField(game.screen.dataTable, item, 8, 0, null, false);

            if (flags != 0) {
                n = 0;
                for (byte bit = 0; bit < 8; ++bit) {
                    if (((flags >> (bit)) & 1) != 1) {
                        continue;
                    }
                    amount = (byte) DataUtil.readField(game.screen.dataTable, item, 9 + n, 0, null, false);

                    amount += amount * rate / 100;
                    this.game.player.statusTimers[bit] += amount * duration;
                    ++n;
                }
            }
        }

        // Index 8 has special items: 105 raises stats[15..19] by 100 each; 109 raises stats[5] by
        // 1000 and lowers stats[3] to it if above; 108 rewrites fields 2 and 4 of skills 0 and 4.
        if (index == 8) {
            if (item == 105) {
                byte bit = 0;
                do {
                    if (bit >= 5) {
                        break;
                    }
                    this.game.player.stats[15 + bit] += duration * 100;
                    ++bit;
                } while (true);
            }

            if (item == 109) {
                this.game.player.stats[5] += duration * 1000;

                if (this.game.player.stats[3] > this.game.player.stats[5]) {
                    this.game.player.stats[3] = this.game.player.stats[5];
                }
            }

            if (item == 108) {
                // duration 1 clears those fields. Any other duration sets them to 25 minus twice
                // skills[1][1], and skill 4 copies the value only when its level field is above
                // zero.
                if (duration == 1) {
                    (this.game.player.skills[0])[4] = (this.game.player.skills[0])[2] = 0;
                    (this.game.player.skills[4])[4] = (this.game.player.skills[4])[2] = 0;
                } else {
                    (this.game.player.skills[0])[4] = (this.game.player.skills[0])[2] = (byte) (25 - ((this.game.player.skills[1])[1] << 1));

                    if ((this.game.player.skills[4])[1] > 0) {
                        (this.game.player.skills[4])[4] = (this.game.player.skills[4])[2] = (this.game.player.skills[0])[4];
                    }
                }
            }
        }
    }

    /**
     * Returns null when skillTable field 0 is -1. Otherwise it returns three rows of id, count,
     * name-table value and duration. Row 0 is the base from field 0 with count 1. Rows 1 and 2
     * take their id from fields 1 and 3 and their count from fields 2 and 4.
     */
    final byte[][] buildRequirements(int level, int duration) {
        byte[][] ra = null;

        if ((byte) DataUtil.readField(screen.skillTable, level, 0, 0, null, false) != -1) {
            ra = new byte[3][4];
            for (byte row = 0; row < ra.length; ++row) {
                if (row == 0) {
                    ra[row][0] =
                            (byte) DataUtil.readField(screen.skillTable, level, row, 0, null, false);

                    ra[row][1] = 1;
                    ra[row][2] = ra[row][0];
                    ra[row][3] = (byte) duration;
                } else {
                    int id = (byte) DataUtil.readField(screen.skillTable, level, 1 + ((row - 1) << 1), 0, null, false);
                    byte count = (byte) DataUtil.readField(screen.skillTable, level, row << 1, 0, null, false);

                    ra[row][0] = (byte) id;
                    ra[row][1] = count;
                    // Stores nameTable field 1 for the id. Only rows 1 and 2 get it; row 0 repeats
                    // its own id in this column.
                    ra[row][2] = (byte) DataUtil.readField(screen.nameTable, id, 1,
                            0, null, false);
                    ra[row][3] = (byte) duration;
                }
            }
        }
        return ra;
    }
}
