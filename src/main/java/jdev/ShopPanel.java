/*
 * Runs the shop screen: it lists entries for the current mode, shows details of one entry, and
 * then completes a trade on that entry. The constructor takes the mode from roomIndex and builds
 * the list. After that, handleKey drives the state in tab: tab 0 shows the list and tab 1 shows
 * details. A first confirm opens the details. A second confirm calls trade, rebuilds the list and
 * returns to tab 0. Every price shown or charged is getPrice divided by rate.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

// 商店/锻造（画面 11）。mode: 0 锻造, 1 购买, 2 出售
public final class ShopPanel extends SceneRenderer {
    public ShopPanel(GameContext ctx) {
        super(ctx);
        this.game.discoverBit = this.game.doorIndex;
        mode = this.game.roomIndex;
        this.contentHeight = (short)(this.distanceBetween(9, 0, 9, 1, true) - 20);
        // Rows are 26 pixels apart, the same step paint uses, so a contentHeight of 200 fits 7
        // rows.
        this.visibleCount = (byte)(this.contentHeight / 26);
        this.buildEntries(mode);
    }

    private int rate() {
        // Selling pays half, so a price of 151 sells for 75 after integer division.
        return mode == 2 ? 2 : 1;
    }

    private String nameOf(byte[] lot) {
        String[] name = new String[]{""};
        // Entries with a type above 10 take their name from nameTable at index minus 18. Type 10
        // entries are shifted by 121, the same shift trade uses.
        if (lot[3] > 10) {
            DataUtil.readField(this.screen.nameTable, lot[0] - 18, 0, 0, name, false);
        } else {
            DataUtil.readField(this.screen.dataTable, lot[3] == 10 ? 121 + lot[0] : lot[0], 0, 0, name, false);
        }
        return name[0];
    }

    final void paint(Graphics g) {
        if (this.tab == 1) {
            this.drawDialog(g, 9, 1);
            this.drawDetails(g, 9);
            return;
        }
        this.drawDialog(g, 9, 0);
        short[] top = this.screen.computeBox(null, this.screen.sprites, DataUtil.width / 2, DataUtil.height / 2, 9, 0);
        int y = top[1] + 10;
        // Keeps the selection on the last visible row once it passes the window: with 7 rows and
        // offset 9, rows 3 to 9 are drawn.
        int first = Math.max(0, this.offset - this.visibleCount + 1);
        for (int i = first; this.entries != null && i < this.entries.length && i < first + this.visibleCount; i++) {
            this.drawLabelPair(g, top[0] + 12, y, nameOf(this.entries[i]), String.valueOf(this.getPrice(this.entries[i], 0) / rate()), 0, 7);
            if (i == this.offset) {
                this.screen.drawSprite(g, this.screen.markers, top[0] + 4, y + 12, 5, 2, null);
            }
            y += 26;
        }
        this.drawArrows(g, 9, 13, 3);
        this.drawSoftKeys(g, "\u8bf4\u660e", "\u8fd4\u56de");
    }

    final void handleKey(int key) {
        switch (key) {
            case -7:
                if (this.tab == 1) {
                    this.tab = 0;
                } else {
                    // Closing returns before clearState, so that call runs only for keys that stay
                    // on this screen.
                    this.reset();
                    return;
                }
                break;
            case 49:
            case 51:
                if (this.tab == 0) {
                    // Cycles among the three modes. The selection is reset because the new list
                    // may be shorter.
                    mode = (byte)DataUtil.wrap(mode, 3, key == 49 ? -3 : -4, 5);
                    this.offset = 0;
                    this.buildEntries(mode);
                }
                break;
            case -1:
            case -2:
            case 50:
            case 56:
                if (this.tab == 0 && this.entries != null) {
                    this.offset = (short)DataUtil.wrap(this.offset, this.entries.length, key, 2);
                } else if (this.lines != null) {
                    // The upper bound stops scrolling once the last line is visible.
                    this.scrollTop = (byte)DataUtil.wrap(this.scrollTop, this.lines.length + 1 - this.visibleCount, key, 2);
                }
                break;
            case -5:
            case -6:
            case 53:
                // Ignores confirm when the list is empty or the selection is out of range.
                if (this.entries == null || this.offset >= this.entries.length) {
                    break;
                }
                if (this.tab == 0) {
                    this.buildLines(this.entries[this.offset], 0, rate());
                    this.iconType = (byte)(mode == 1 ? 5 : mode == 2 ? 6 : 7);
                    this.tab = 1;
                } else {
                    trade(this.entries[this.offset]);
                    this.buildEntries(mode);
                    // The list is rebuilt and the selection reset because the trade can change
                    // what the list holds.
                    this.offset = 0;
                    this.tab = 0;
                }
                break;
        }
        this.screen.clearState();
    }

    // 买入、卖出或锻造选中的条目
    private void trade(byte[] lot) {
        int price = this.getPrice(lot, 0) / rate();
        if (mode == 1) {
            if (this.game.player.gold < price) {
                MessageBox.getInstance(this.game).showWithIcon(this.game.texts[85], null, 2);
            } else if (this.game.player.applyReward(lot[3] == 10 ? 121 + lot[0] : lot[0], lot[3] == 10 ? 6 : lot[1], 1)) {
                this.game.player.gold -= price;
            }
        } else if (mode == 2) {
            this.game.player.gold += price;
            this.applyItem(lot[0], lot[3], -1, lot[1]);
        } else {
            byte[][] need = this.buildRequirements(lot[0], 0);
            // Row 0 is the base item, which must be present. Rows 1 and 2 are materials with index
            // plus 18 and a required count in their second byte. If any check fails, nothing is
            // consumed.
            if (this.game.getSkillLevel(need[0][0], true, false) < 1
                    || this.game.getSkillLevel(need[1][0] + 18, false, false) < need[1][1]
                    || this.game.getSkillLevel(need[2][0] + 18, false, false) < need[2][1]) {
                MessageBox.getInstance(this.game).showWithIcon(this.game.texts[38], null, 2);
                return;
            }
            this.applyItem(need[0][0], DataUtil.readField(this.screen.dataTable, need[0][0], 1, 0, null, false), -1, 0);
            this.applyItem(need[1][0] + 18, 11, -need[1][1], 0);
            this.applyItem(need[2][0] + 18, 11, -need[2][1], 0);
            this.game.player.applyReward(lot[0], 0, 1);
        }
    }
}
