/*
 * Shows the player's items as a paged grid of 20-pixel cells below a group of equipment slots,
 * plus a details view (tab 1) for the chosen entry. Focus is either on the slots (mode 0, position
 * in cursor) or on the grid (mode 1, position in offset). Select opens the details. A second
 * select then acts according to iconType and subIndex: it removes the whole stack after
 * confirmation, equips, restores vitals, or uses the item to move to a room. Equipping goes
 * through storeItem, which rewrites slot data and can rebuild entries.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class ItemScreen extends SceneRenderer {
    public ItemScreen(GameContext ctx) {
        super(ctx);
        this.screen = ctx.data;
        // Cell size is fixed at 20 pixels; tally[1] counts the rows that fit and tally[0] the
        // columns.
        this.tally[2] = 20;
        this.tally[1] = (byte)((this.distanceBetween(1, 3, 1, 4, true) - 8) / this.tally[2]);
        short[] buttonBounds = this.screen.computeBox(null, this.screen.panel, DataUtil.width / 2, DataUtil.screenHeight / 2, 1, 3);
        // Columns fit the width left after the side margins and 12 pixels of padding: a width of
        // 176 with a margin of 10 gives 144 / 20 = 7 columns.
        this.tally[0] = (byte)((DataUtil.width - (buttonBounds[0] << 1) - 12) / this.tally[2]);
        this.buildEntries(2);
        // frame holds the total number of grid cells, which can exceed the number of entries;
        // extra cells are drawn empty.
        this.frame = this.game.player.gridSize;
        this.contentHeight = (short)(this.distanceBetween(1, 0, 1, 1, true) - 20 - 20);
        // visibleCount is the number of 26-pixel detail lines that fit, and it bounds the
        // scrolling in the details view.
        this.visibleCount = (byte)(this.contentHeight / 26);
    }

    final void paint(Graphics g) {
        // The details view replaces the grid completely.
        if (this.tab == 1) {
            this.drawDialog(g, 1, 1);
            this.drawDetails(g, 1);
            this.game.dirtyFlags = 0;
            return;
        }
        this.drawDialog(g, 1, 0);
        short[] buttonBounds = this.screen.computeBox(null, this.screen.panel, DataUtil.width / 2, DataUtil.screenHeight / 2, 1, 3);
        short gridX = buttonBounds[0];
        short gridY = buttonBounds[1];
        short[] textBounds = this.screen.computeBox(null, this.screen.panel, DataUtil.width / 2, DataUtil.screenHeight / 2, 1, 4);
        this.screen.drawBox(g, gridX, gridY, DataUtil.width - (gridX << 1), textBounds[1] - gridY, 12767231, 17, 17, 0, 0, 2);
        int selectedX = -1;
        int selectedY = -1;
        byte itemHeight = this.tally[2];
        byte columns = this.tally[0];
        int cellX = 6;
        int cellY = 4;
        // The leftover width is split evenly on both sides to centre the grid; for 144 pixels the
        // remainder 4 adds 2.
        cellX += (DataUtil.width - (gridX << 1) - 12) % this.tally[2] / 2;
        cellY += (textBounds[1] - gridY - 8) % this.tally[2] / 2;
        // Ceiling division: 30 cells in 7 columns give 4 + (2 + 6) / 7 = 5 rows, and 28 cells give
        // exactly 4.
        int totalRows = this.frame / columns + ((this.frame % columns) + (columns - 1)) / columns;
        int visibleRows = totalRows;
        if (totalRows > this.tally[1]) {
            visibleRows = this.tally[1];
        }
        // Rounds offset down to the start of its page; with 3 rows of 7 columns, offset 25 gives a
        // page start of 21.
        int pageStart = this.offset / (visibleRows * columns) * (visibleRows * columns);
        cellX += gridX;
        cellY += gridY;
        int currentEntry = 0;
        int r = 0;
        while (r < visibleRows) {
            int c = 0;
            while (c < columns) {
                currentEntry = r * columns + c + pageStart;
                int drawX = cellX + c * 20;
                // Stops at the last cell, so a partial final row is drawn only up to frame; the
                // check after the inner loop also ends the outer loop.
                if (currentEntry >= this.frame) break;
                this.screen.drawSprite(g, this.screen.panel, drawX + 9, cellY + 9, 7, 0, null);
                if (this.entries != null && currentEntry < this.entries.length) {
                    // The icon sheet and frame depend on entry byte 3: values of 10 and above use
                    // set 3 indexed by the id, 8 uses set 2 at id - 96, and any other value uses
                    // set 2 at type - 1.
                    if (this.entries[currentEntry][3] >= 10) {
                        this.screen.drawSprite(g, this.screen.icons, drawX + 2, cellY + 2, 3, this.entries[currentEntry][0], null);
                    } else if (this.entries[currentEntry][3] != 8) {
                        this.screen.drawSprite(g, this.screen.icons, drawX + 2, cellY + 2, 2, this.entries[currentEntry][3] - 1, null);
                    } else {
                        this.screen.drawSprite(g, this.screen.icons, drawX + 2, cellY + 2, 2, this.entries[currentEntry][0] - 96, null);
                    }
                }
                if (currentEntry == this.offset) {
                    selectedX = drawX + 12;
                    selectedY = cellY + 12;
                }
                ++c;
            }
            if (currentEntry >= this.frame) break;
            cellY += itemHeight;
            ++r;
        }
        // The marker shows only while focus is in the grid.
        if (selectedX != -1 && selectedY != -1 && this.mode == 1) {
            this.screen.drawSprite(g, this.screen.markers, selectedX, selectedY, 5, 2, null);
        }
        // An up arrow appears once offset lies beyond the first page.
        if (this.offset >= visibleRows * columns) {
            this.screen.drawSprite(g, this.screen.arrowSheet, DataUtil.width / 2 - 4, gridY, 1, 6, null);
        }
        // A down arrow appears while offset is before the start of the last page; 30 cells with
        // pages of 21 put the last page at 21.
        if (this.offset < (this.frame - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.screen.drawSprite(g, this.screen.arrowSheet, DataUtil.width / 2 - 4, gridY + textBounds[1] - gridY - 8, 1, 5, null);
        }
        this.drawArrows(g, 1, 13, 3);
        this.drawSoftKeys(g, "\u8bf4\u660e", "\u8fd4\u56de");
        this.game.dirtyFlags = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7: {
                // On key -7 the details view goes back to the grid, and the grid view closes the
                // screen; each path returns directly.
                switch (this.tab) {
                    case 0: {
                        this.reset();
                        break;
                    }
                    case 1: {
                        this.tab = 0;
                        this.screen.reset();
                        this.selection = 3;
                        this.game.dirtyFlags |= 1;
                        break;
                    }
                    default: {
                        this.selection = 3;
                        this.game.dirtyFlags |= 1;
                    }
                }
                return;
            }
            case 49: {
                // Keys 1 and 3 dismiss only from the grid view, but screen.reset runs in either
                // tab.
                if (this.tab == 0) {
                    this.dismiss(-3, 1);
                }
                this.screen.reset();
                break;
            }
            case 51: {
                if (this.tab == 0) {
                    this.dismiss(-4, 1);
                }
                this.screen.reset();
                break;
            }
            case -5: 
            case -6: 
            case 53: {
                // In the grid view, select opens the details; subIndex and iconType restart at 0
                // each time.
                if (this.tab == 0) {
                    this.subIndex = 0;
                    this.iconType = 0;
                    if (this.mode == 0) {
                        // Slot byte 0 stores the id plus one, so a value of 0 or below means the
                        // slot is empty and nothing opens.
                        if (this.game.player.equipSlots[this.cursor][0] > 0) {
                            this.buildLines(this.game.player.equipSlots[this.cursor], -1, 2);
                            this.iconType = 0;
                            this.tab = 1;
                        } else {
                            this.tab = 0;
                        }
                    } else if (this.entries != null && this.offset < this.entries.length) {
                        this.buildLines(this.entries[this.offset], 0, 2);
                        // iconType follows entry byte 3: below 10 gives 2, exactly 10 gives 4 for
                        // id 6 and 3 otherwise, and above 10 gives 1.
                        if (this.entries[this.offset][3] < 10) {
                            this.iconType = 2;
                        } else if (this.entries[this.offset][3] == 10) {
                            if (this.entries[this.offset][0] == 6) {
                                this.iconType = 4;
                            } else {
                                this.iconType = 3;
                            }
                        } else {
                            this.iconType = 1;
                        }
                        this.tab = 1;
                    } else {
                        this.tab = 0;
                    }
                } else {
                    switch (this.iconType) {
                        case 1: {
                            if (MessageBox.getInstance(this.game).confirm(this.game.strings[91], 0)) {
                                // The negated count in byte 2 removes the whole stack, and entries
                                // are rebuilt before going back to the grid.
                                this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -this.entries[this.offset][2], this.entries[this.offset][1]);
                                this.buildEntries(2);
                                this.tab = 0;
                            }
                            break;
                        }
                        case 2: {
                            switch (this.subIndex) {
                                case 0: {
                                    String[] parts = new String[]{""};
                                    // Fetches the item's name from the item table into parts[0]
                                    // for the message.
                                    DataUtil.readField(this.game.data.itemTable, this.entries[this.offset][0], 0, 0, parts, false);
                                    MessageBox.getInstance(this.game).showWithIcon(this.game.strings[102] + parts[0], null, 2);
                                    // Types below 5 all share slot 0, while higher types map to
                                    // slot type - 4, so type 5 goes to slot 1 and type 9 to slot
                                    // 5.
                                    if (this.entries[this.offset][3] < 5) {
                                        // Order matters: the old slot's bonuses are removed first,
                                        // then the old item goes back to the list, then the new
                                        // one is stored and its bonuses added. Reversing the
                                        // stores would overwrite the old slot before it is
                                        // returned.
                                        this.applyBonuses(this.game.player.equipSlots[0][0] - 1, this.game.player.equipSlots[0][3], -1, this.game.player.equipSlots[0][1]);
                                        this.screen.setCell(9, this.entries[this.offset][0] + 9);
                                        this.storeItem(this.game.player.equipSlots[0], 1, 0);
                                        // storeItem with fromType 1 does not rebuild entries, so
                                        // entries[offset] still names the chosen item here.
                                        this.storeItem(this.entries[this.offset], 0, 0);
                                        this.applyBonuses(this.game.player.equipSlots[0][0] - 1, this.game.player.equipSlots[0][3], 1, this.game.player.equipSlots[0][1]);
                                    } else {
                                        // The slot is captured before storeItem with fromType 0
                                        // rebuilds entries, so the last applyBonuses reads the
                                        // slot just filled instead of the rebuilt list.
                                        int slot = this.entries[this.offset][3] - 4;
                                        this.applyBonuses(this.game.player.equipSlots[this.entries[this.offset][3] - 4][0] - 1, this.entries[this.offset][3], -1, this.game.player.equipSlots[this.entries[this.offset][3] - 4][1]);
                                        this.storeItem(this.game.player.equipSlots[this.entries[this.offset][3] - 4], 1, this.entries[this.offset][3] - 4);
                                        this.storeItem(this.entries[this.offset], 0, this.entries[this.offset][3] - 4);
                                        this.applyBonuses(this.game.player.equipSlots[slot][0] - 1, this.game.player.equipSlots[slot][3], 1, this.game.player.equipSlots[slot][1]);
                                    }
                                    this.tab = 0;
                                    break;
                                }
                                case 1: {
                                    if (MessageBox.getInstance(this.game).confirm(this.game.strings[91], 0)) {
                                        this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -this.entries[this.offset][2], this.entries[this.offset][1]);
                                        this.buildEntries(2);
                                        this.tab = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (this.subIndex) {
                                case 1: {
                                    if (MessageBox.getInstance(this.game).confirm(this.game.strings[91], 0)) {
                                        this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -this.entries[this.offset][2], this.entries[this.offset][1]);
                                        this.buildEntries(2);
                                        this.tab = 0;
                                    }
                                    break;
                                }
                                case 0: {
                                    this.game.player.restoreVitals(this.entries[this.offset][0]);
                                    // Consumes a single unit, unlike removal, which passes the
                                    // whole count.
                                    this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -1, this.entries[this.offset][1]);
                                    // a used-up item is cleared from the quick slots
                                    if (this.entries[this.offset][2] <= 0) {
                                        if (this.entries[this.offset][0] == this.game.player.skillSlots[4]) {
                                            this.game.player.skillSlots[4] = -1;
                                        }
                                        if (this.entries[this.offset][0] == this.game.player.skillSlots[5]) {
                                            this.game.player.skillSlots[5] = -1;
                                        }
                                    }
                                    this.buildEntries(2);
                                    this.tab = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            switch (this.subIndex) {
                                case 0: {
                                    // The confirmation names the destination from labels[9] at
                                    // player.selectedIndex, followed by a question mark.
                                    if (MessageBox.getInstance(this.game).confirm(this.game.strings[70] + DataUtil.split(this.screen.labels[9], '\n')[this.game.player.selectedIndex] + "?", 0)) {
                                        this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -1, this.entries[this.offset][1]);
                                        this.reset();
                                        // After one unit is used and the screen reset, the room
                                        // triple in menuRows[selectedIndex] is passed to
                                        // moveToRoom, and the method returns without requesting a
                                        // redraw.
                                        this.game.interpreter.moveToRoom(this.game.player.menuRows[this.game.player.selectedIndex][0], this.game.player.menuRows[this.game.player.selectedIndex][1], this.game.player.menuRows[this.game.player.selectedIndex][2], 0);
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (MessageBox.getInstance(this.game).confirm(this.game.strings[91], 0)) {
                                        this.applyItem(this.entries[this.offset][0], this.entries[this.offset][3], -this.entries[this.offset][2], this.entries[this.offset][1]);
                                        this.buildEntries(2);
                                        this.tab = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                this.screen.reset();
                break;
            }
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 50: 
            case 52: 
            case 54: 
            case 56: {
                if (this.tab == 0) {
                    switch (this.mode) {
                        case 0: {
                            // From cursor 4 or 5, pressing down (-2 or digit 8) moves focus into
                            // the grid at its first cell.
                            if (this.cursor >= 4 && (key == -2 || key == 56)) {
                                this.mode = 1;
                                this.cursor = 0;
                                this.offset = 0;
                            } else {
                                this.cursor = (short)this.moveCursor(this.cursor, 3, 2, 5, key);
                            }
                            break;
                        }
                        case 1: {
                            // Pressing up in the grid's top row returns to the slots: cells in the
                            // left half pick cursor 4 and the rest pick 5; with 7 columns, offsets
                            // 0 to 2 give 4.
                            if (this.offset < this.tally[0] && (key == -1 || key == 50)) {
                                this.mode = 0;
                                if (this.offset < this.tally[0] / 2) {
                                    this.cursor = 4;
                                } else {
                                    this.cursor = 5;
                                }
                                this.offset = 0;
                                break;
                            }
                            // Uses the same ceiling division as paint, so movement matches the
                            // drawn rows.
                            int totalRows = this.frame / this.tally[0] + ((this.frame % this.tally[0]) + (this.tally[0] - 1)) / this.tally[0];
                            this.offset = (short)this.moveCursor(this.offset, totalRows, this.tally[0], this.frame - 1, key);
                        }
                    }
                } else {
                    // In the details view, direction keys change the chosen action and scroll the
                    // lines, within lines.length + 1 - visibleCount.
                    this.updateSubIndex(key);
                    this.scrollTop = (byte)DataUtil.wrap(this.scrollTop, this.lines.length + 1 - this.visibleCount, key, 2);
                }
                this.screen.reset();
                break;
            }
        }
        // Every key that reaches this point marks the screen for repaint.
        this.selection = 3;
        this.game.dirtyFlags |= 1;
    }

    // fromType 0 puts the item into an equipment slot, 1 returns it to the inventory
    private void storeItem(byte[] itemData, int fromType, int slotIndex) {
        // fromType 0 writes into the slot; fromType 1 turns slot data back into a list item.
        switch (fromType) {
            case 0: {
                // Storing the id plus one keeps 0 free to mean empty, and attrs[slotIndex + 14]
                // mirrors that value.
                this.game.player.equipSlots[slotIndex][0] = (byte)(itemData[0] + 1);
                this.game.player.equipSlots[slotIndex][1] = itemData[1];
                this.game.player.equipSlots[slotIndex][2] = itemData[2];
                this.game.player.equipSlots[slotIndex][3] = itemData[3];
                this.game.player.attrs[slotIndex + 14] = (byte)(itemData[0] + 1);
                // Removes the full carried count from the list, then rebuilds entries, so callers
                // must not rely on entry positions afterwards.
                this.applyItem(itemData[0], itemData[3], -itemData[2], itemData[1]);
                this.buildEntries(2);
                break;
            }
            case 1: {
                // Converts back to the raw id with a quantity of 1; an empty slot gives -1 and
                // adds nothing.
                byte[] item = new byte[]{(byte)(itemData[0] - 1), itemData[1], 1, itemData[3]};
                if (item[0] >= 0) {
                    this.game.player.items.addElement(item);
                    this.game.actions.adjustCounter(item[0], item[3], item[2], true);
                }
            }
        }
    }
}
