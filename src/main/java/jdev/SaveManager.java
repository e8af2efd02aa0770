/*
 * Persists game data in MIDP record stores and runs a two-slot save and load menu. One store,
 * named by storeName, holds settings: the sound flag, both slot labels and two DataUtil byte
 * arrays. save writes that store and load reads it back. Each game slot has its own store, named
 * storeName followed by the slot number, which saveSlot fills and loadSlot restores; the read
 * order in loadSlot must mirror the write order in saveSlot field for field. runMenu polls keys,
 * moves cursor between the two slots, calls saveSlot or loadSlot, and after a successful slot save
 * updates the static names array and calls save. paint draws the same cursor and names.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {
    private DataUtil core;
    private GameContext data;
    /**
     * Base store name. save uses it as is, and slot stores add the slot number, so slot 1 is
     * "game1".
     */
    private String storeName = "game";
    /**
     * Labels for slot 1 and slot 2, indexed by cursor. The string texts[81] marks an empty slot,
     * and runMenu and paint compare against it with equals. The array is static, so every instance
     * shares it.
     */
    protected static String[] names = new String[2];
    /**
     * Selected slot, 0 or 1. runMenu passes cursor + 1 as the slot number, and paint reads cursor
     * to pick the highlighted box.
     */
    private int cursor;
    /**
     * Inset in pixels used by drawSeparator. paint shows the hint line only while this is 0.
     */
    protected byte lineOffset;

    public SaveManager(GameContext context) {
        this.data = context;
        this.core = context.data;
        this.lineOffset = 0;
        this.cursor = 0;
    }

    protected final void resetNames() {
        // Marks both slots empty. The value must be the exact texts[81] string, because other
        // methods test emptiness against it.
        names[0] = this.data.texts[81];
        names[1] = this.data.texts[81];
    }

    final boolean save() {
        // Reports true only after the record has been added and the store closed. Any exception in
        // the outer block leaves it false.
        boolean saved = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            try {
                // Field order here must match load: boolean, two UTF strings, then two arrays,
                // each preceded by a one-byte length. readByte is signed, so an array longer than
                // 127 bytes would read back as a negative size.
                stream.writeBoolean(this.core.soundEnabled);
                stream.writeUTF(names[0]);
                stream.writeUTF(names[1]);
                stream.writeByte(DataUtil.extraA.length);
                stream.write(DataUtil.extraA);
                stream.writeByte(DataUtil.extraC.length);
                stream.write(DataUtil.extraC);
                // The old store is deleted so the recreated store holds a single record. On a
                // first run there is no store to delete, and the inner catch lets the write go
                // ahead.
                RecordStore.deleteRecordStore(this.storeName);
            } catch (Exception e) {
            }
            stream.close();
            // The buffer is taken after close, so its contents are final.
            byte[] bytes = buffer.toByteArray();
            // openRecordStore with create set to true recreates the store that was just deleted,
            // and the whole settings blob becomes one record.
            RecordStore store;
            (store = RecordStore.openRecordStore(this.storeName, true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    final void load() {
        try {
            // The store is created if it is missing, so a first run finds no records and leaves
            // the fields unchanged.
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // Walks every record ID below getNextRecordID. Each non-empty record overwrites the
            // same fields, so the last one read wins.
            for (int i = 1; i < store.getNextRecordID(); i++) {
                byte[] bytes;
                if (store.getRecordSize(i) > 0 && (bytes = store.getRecord(i)) != null) {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length));
                    // If a read fails partway, the fields assigned before the failure keep their
                    // new values.
                    try {
                        this.core.soundEnabled = stream.readBoolean();
                        names[0] = stream.readUTF();
                        names[1] = stream.readUTF();
                        DataUtil.extraA = new byte[stream.readByte()];
                        stream.read(DataUtil.extraA);
                        DataUtil.extraC = new byte[stream.readByte()];
                        stream.read(DataUtil.extraC);
                    } catch (Exception e) {
                    }
                    stream.close();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    final void onConfirm() {
        // Saves the current game into slot 2. Only on success does it set that slot's label to
        // texts[83] and persist the labels. The refresh runs either way.
        if (this.saveSlot(2))
        {
            names[1] = this.data.texts[83];
            this.save();
        }
       
        this.core.refresh();
    }

    // saveMode: true saves into the selected slot, false loads from it
    final byte runMenu(boolean saveMode) {
    	  // Saved so every normal exit can restore the caller's menu state. Value 100 also decides
    	  // how a failed load is handled below.
    	  byte menuState = this.core.menuState;
          int idx = 0;
          
          // While this loop runs, the menu is shown as state 5.
          this.core.menuState = 5;
          this.core.refresh();
          while (true) {
              int keyCode;
              // readKey returning 0 means no key was pressed. The loop then only ticks and sleeps
              // 50 ms, which sets the polling rate.
              if ((keyCode = this.core.readKey()) != 0) {
                  switch (keyCode) {
                  default:
                     
                          break;
                      case -2:
                      case -1:
                      // 50 and 56 are the character codes of the '2' and '8' keys. Together with
                      // -1 and -2 they pass the cursor, the slot count 2 and the key code to
                      // DataUtil.wrap.
                      case 50:
                      case 56:
                          this.cursor = DataUtil.wrap(this.cursor, 2,  keyCode, 2);
                          this.core.refresh();
                          break;
                      // Cancel path. It resets the cursor, restores the menu state and returns 0.
                      case -7:
                          this.cursor = 0;
                          this.core.menuState = menuState;
                          this.core.refresh();
                          // 127 sets all seven low bits, so every flag in dirtyFlags is raised.
                          this.data.dirtyFlags = 127;
                          return 0;
                      case -6:
                      case -5:
                      // 53 is the '5' key. This case shares the confirm branch with -5 and -6.
                      case 53:
                          if (saveMode) {
                              // An occupied slot needs the overwrite prompt. If the prompt is
                              // declined, the break keeps the menu open.
                              if (!names[this.cursor].equals(this.data.texts[81]) && 
                                  !MessageBox.getInstance(this.data).confirm(this.core.getLabel(4, 6), 3)) {
                                  break;
                              }

                              // The slot number is cursor + 1. For example, cursor 1 writes store
                              // "game2".
                              if (this.saveSlot(this.cursor + 1)) {
                                  MessageBox.getInstance(this.data).showWithIcon(DataUtil.textOf(this.core.labels[4], 4), null, 3);
                                  // The label becomes texts[82] or texts[83], matching the slot.
                                  // save then writes the labels to the settings store.
                                  names[this.cursor] = this.data.texts[82 + this.cursor];
                                  this.save();
                              } else {
                                  MessageBox.getInstance(this.data).showWithIcon(this.core.getLabel(4, 5), null, 3);
                              }

                              this.core.menuState = menuState;
                              this.core.refresh();
                              this.data.dirtyFlags = 127;
                              this.cursor = 0;
                              // Save mode returns 2 whether or not the write succeeded. Only the
                              // message differs.
                              return 2;
                          }

                          // An empty slot shows a message and breaks, which leaves the menu open.
                          if (names[this.cursor].equals(this.data.texts[81])) {
                              MessageBox.getInstance(this.data).showWithIcon(DataUtil.textOf(this.core.labels[4], 10), null, 3);
                          } else if (MessageBox.getInstance(this.data).confirm(this.core.getLabel(4, 8), 3)) {
                              // inMenu stays true for the whole loadSlot call.
                              this.core.inMenu = true;
                              byte result;
                              if (this.loadSlot(this.cursor + 1)) {
                                  result = 1;
                              } else {
                                  // If the load fails while the saved state is not 100, the method
                                  // sets paused and returns 1, the same value a successful load
                                  // returns. The restore steps below are not run on this path.
                                  if (menuState != 100) {
                                      this.data.paused = true;
                                      return 1;
                                  }

                                  MessageBox.getInstance(this.data).showWithIcon(DataUtil.textOf(this.core.labels[4], 2), null, 3);
                                  result = 2;
                              }

                              this.core.inMenu = false;
                              this.core.menuState = menuState;
                              this.core.refresh();
                              this.data.dirtyFlags = 127;
                              this.cursor = 0;
                              // Returns 1 after a successful load, or 2 after a failed load from
                              // state 100.
                              return result;
                          }
                          break;
                  }
              }

              this.core.tick();
              DataUtil.sleep(50);
          }
    }

    protected final void paint(Graphics gc) {
        short screenWidth = DataUtil.screenWidth;
        short screenHeight = DataUtil.screenHeight;
       
        gc.setColor(8565229);
        gc.fillRect(0, 0, screenWidth, screenHeight);
        // Both slot boxes are positioned by computeBox around the screen centre, using entries 0
        // and 1 of arrowSheet.
        short[] pos = this.core.computeBox(null, this.core.arrowSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 0);
        short firstX = pos[0];
        short firstY = pos[1];
        short secondX = (pos = this.core.computeBox(null, this.core.arrowSheet, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, 1))[0];
        short secondY = pos[1];
        

        // The final argument 2 draws the selected box. With cursor 0 it goes to the first box and
        // 0 to the second; with cursor 1 the values swap.
        if (this.cursor == 0) {
            this.core.drawBox(gc, secondX - 2, secondY - 2, 92, 54, 1783892, 17, 17, 0, 0, 2);
            this.core.drawBox(gc, firstX - 2, firstY - 2, 92, 54, 1783892, 17, 17, 0, 0, 0);
        } else {
            this.core.drawBox(gc, secondX - 2, secondY - 2, 92, 54, 1783892, 17, 17, 0, 0, 0);
            this.core.drawBox(gc, firstX - 2, firstY - 2, 92, 54, 1783892, 17, 17, 0, 0, 2);
        }
        
        // Text is centred in the 92 by 54 box drawn at firstX - 2. Its centre is firstX - 2 + 46 =
        // firstX + 44 across and firstY - 2 + 27 = firstY + 25 down.
        if (!names[0].equals(this.data.texts[81])) {
        
            DataUtil.drawText(this.data.texts[82], firstX + 44 - this.core.font.stringWidth(this.data.texts[82]) / 2, firstY + 25 - this.core.font.getHeight() / 2, gc, 16768355, 0);
        }
        else
        	{
        	
        	 DataUtil.drawText(this.data.texts[81], firstX + 44 - this.core.font.stringWidth(this.data.texts[81]) / 2, firstY + 25 - this.core.font.getHeight() / 2, gc, 16768355, 0);
        }
        
        // A used slot shows texts[82] or texts[83] rather than the stored name, so the label comes
        // from texts, not from names.
        if (!names[1].equals(this.data.texts[81])) 
        {
        	
            DataUtil.drawText(this.data.texts[83], secondX + 44 - this.core.font.stringWidth(this.data.texts[83]) / 2, secondY + 25 - this.core.font.getHeight() / 2, gc, 16768355, 0);
        }else
        {
        	 DataUtil.drawText(this.data.texts[81], secondX + 44 - this.core.font.stringWidth(this.data.texts[81]) / 2, secondY + 25 - this.core.font.getHeight() / 2, gc, 16768355, 0);
        }
        
        // The hint under the boxes is drawn only when no message box lines are present and
        // lineOffset is 0. It sits at three quarters of the screen height.
        if (MessageBox.lines == null && this.lineOffset == 0) {
            gc.setColor(16776960);
            gc.drawString(this.data.texts[82 + this.cursor], screenWidth / 2 - this.core.font.stringWidth(this.data.texts[82 + this.cursor]) / 2, DataUtil.screenHeight - DataUtil.screenHeight / 4, 0);
        }
        
        SceneRenderer.drawSoftKeysColored(gc, "\u7834\u89e3", "\u8fd4\u56de", 12, DataUtil.screenHeight, 65535);
    }

    final void drawSeparator(Graphics g, int x1, int y, int x2) {
        // Two horizontal lines, lineHeight apart and centred on the font's middle, each pulled
        // inward by lineOffset. For example, y 10 with font height 16 gives midY 18; with
        // lineHeight 12 and offset 2 the lines fall at 18 - 6 + 2 = 14 and 18 + 6 - 2 = 22.
        int midY = y + this.core.font.getHeight() / 2;
        g.setColor(65535);
        g.drawLine(x1, midY - this.core.lineHeight / 2 + (this.lineOffset), x2, midY - this.core.lineHeight / 2 + this.lineOffset);
        g.drawLine(x1, midY + this.core.lineHeight / 2 - this.lineOffset, x2, midY + this.core.lineHeight / 2 - this.lineOffset);
    }

    final boolean saveSlot(int slot) {
        boolean saved = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
     
        try {
            try {
                // Everything written from here on must be read back by loadSlot in exactly this
                // order and with these widths.
                DataUtil.writeArray(out, this.data.counters, 1);

                // No count is written for scriptPhases, so the loader relies on the array already
                // having the same length. A null entry is written as length 0 and comes back as
                // null.
                for (int i = 0; i < this.data.scriptPhases.length; i++) {
                    if (this.data.scriptPhases[i] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(this.data.scriptPhases[i].length);
                        out.write(this.data.scriptPhases[i]);
                    }
                }

                // The row count is written but not each row's width. loadSlot reads every row as 5
                // bytes.
                out.writeByte(this.data.inventory.length);

                for (int i = 0; i < this.data.inventory.length; i++) {
                    out.write(this.data.inventory[i]);
                }

                this.data.player.writeState(out);
                // Monster count is written as a short, unlike the byte counts elsewhere.
                out.writeShort(this.data.monsters.size());

                for (int i = 0; i < this.data.monsters.size(); i++) {
                    ((BattleUnit)this.data.monsters.elementAt(i)).writeState(out);
                }

                // skillSlots has no length prefix, and loadSlot reads exactly 6 bytes. equipSlots,
                // item entries, itemStock and menuRows are each read back as 4-byte rows.
                out.write(this.data.player.skillSlots);
                out.writeByte(this.data.player.equipSlots.length);

                for (int i = 0; i < this.data.player.equipSlots.length; i++) {
                    out.write(this.data.player.equipSlots[i]);
                }

                out.writeByte(this.data.player.items.size());

                for (int i = 0; i < this.data.player.items.size(); i++) {
                    out.write((byte[])this.data.player.items.elementAt(i));
                }

                out.writeByte(this.data.player.itemStock.length);

                for (int i = 0; i < this.data.player.itemStock.length; i++) {
                    out.write(this.data.player.itemStock[i]);
                }

                out.writeByte(this.data.player.discovered.length);
                out.write(this.data.player.discovered);
                DataUtil.writeArray(out, this.data.player.progress, 1);
                out.writeShort(this.data.player.rank);
                out.writeByte(this.data.player.gridSize);
                out.writeByte(this.data.player.phase);
                out.writeInt(this.data.player.gold);
                out.writeByte(this.data.player.classIndex);
                out.writeByte(this.data.level);
                out.writeByte(this.data.player.menuRows.length);

                for (int i = 0; i < this.data.player.menuRows.length; i++) {
                    out.write(this.data.player.menuRows[i]);
                }

                out.writeByte(this.data.player.selectedIndex);
                // cursorCol is stored plus one. loadSlot puts that value in cursorCol and then
                // calls select with it minus one, so select receives the original column.
                out.writeByte(this.core.cursorCol + 1);
                out.writeByte(this.core.cursorRow);
                out.writeByte(this.data.mapData.length);
                out.write(this.data.mapData);
                // The int from lookup(0, 0, false) is stored here. loadSlot passes it back through
                // lookup(0, value, true) after the units are rebuilt.
                out.writeInt(this.data.lookup(0, 0, false));
                out.writeByte(this.core.difficulty);
                out.writeByte(DataUtil.extraB.length);
                out.write(DataUtil.extraB);
                out.writeByte(DataUtil.extraC.length);
                out.write(DataUtil.extraC);
                out.writeByte(DataUtil.extraD.length);
                out.write(DataUtil.extraD);
               
                // The slot's old store is deleted so the new one holds only this snapshot. A
                // missing store is absorbed by the inner catch.
                RecordStore.deleteRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString());
            } catch (Exception e) {
            }

            out.close();
            byte[] bytes = buffer.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString(), true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
        }

        return saved;
    }

    private boolean loadSlot(int slot) {
        // State is cleared before reading, so a failed load still leaves the game reset.
        this.data.clearState();
        boolean loaded = false;

        try {
            this.data.loading = true;
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(this.storeName)).append(slot).toString(), true);
            int recordId = 1;

            while (true) {
                // The loop reads only the first non-empty record and then breaks after it.
                if (recordId >= store.getNextRecordID()) {
                    break;
                }

                byte[] record;
                if (store.getRecordSize(recordId) > 0 && (record = store.getRecord(recordId)) != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));

                    try {
                        this.data.counters = (int[])DataUtil.readArray(in, 0, 1);

                        for (int i = 0; i < this.data.scriptPhases.length; ++i) {
                            byte length;
                            if ((length = in.readByte()) == 0) {
                                this.data.scriptPhases[i] = null;
                            } else {
                                this.data.scriptPhases[i] = new byte[length];
                                in.read(this.data.scriptPhases[i]);
                            }
                        }

                        // readByte is signed, so a count above 127 would give a negative size and
                        // end the load through the exception.
                        int inventoryCount = in.readByte();
                        this.data.inventory = new byte[inventoryCount][5];

                        for (int i = 0; i < inventoryCount; ++i) {
                            in.read(this.data.inventory[i]);
                        }

                        this.data.paused = false;
                        this.data.player = new ActionScreen(this.data);
                        this.data.player.readState(in);
                        // If applyLayout fails, reading stops after the player, the remaining
                        // fields are skipped, and loaded stays false.
                        if (this.data.applyLayout(this.data.lookup(2, 0, false), -1, -1, 0, true)) {
                            int monsterCount;
                            if ((monsterCount = in.readShort()) > 0) {
                                for (int i = 0; i < monsterCount; ++i) {
                                    BattleUnit unit = new BattleUnit(this.data);
                                    this.data.monsters.addElement(unit);
                                    ((BattleUnit)this.data.monsters.elementAt(i)).readState(in);
                                    // A unit gets frames from the shared frameSets only when its
                                    // frameSetId is 0 or more.
                                    if (((BattleUnit)this.data.monsters.elementAt(i)).frameSetId >= 0) {
                                        ((BattleUnit)this.data.monsters.elementAt(i)).frames = this.core.frameSets[((BattleUnit)this.data.monsters.elementAt(i)).frameSetId];
                                    }
                                }
                            }

                            this.data.player.skillSlots = new byte[6];
                            in.read(this.data.player.skillSlots);
                            int value = in.readByte();
                            this.data.player.equipSlots = new byte[value][4];

                            for (int i = 0; i < this.data.player.equipSlots.length; ++i) {
                                in.read(this.data.player.equipSlots[i]);
                            }

                            // Uses the first equipment row, so the save must contain at least one.
                            this.core.setCell(9, this.data.player.equipSlots[0][0] - 1 + 9);
                            value = in.readByte();
                            this.data.player.items = new Vector(value);

                            for (int i = 0; i < value; ++i) {
                                byte[] item = new byte[4];
                                in.read(item);
                                this.data.player.items.addElement(item);
                            }

                            value = in.readByte();
                            this.data.player.itemStock = new byte[value][4];

                            for (int i = 0; i < this.data.player.itemStock.length; ++i) {
                                in.read(this.data.player.itemStock[i]);
                            }

                            value = in.readByte();
                            this.data.player.discovered = new byte[value];
                            in.read(this.data.player.discovered);
                            this.data.player.progress = (int[])DataUtil.readArray(in, 0, 1);
                            this.data.player.rank = in.readShort();
                            this.data.player.gridSize = in.readByte();
                            this.data.player.phase = in.readByte();
                            this.data.player.gold = in.readInt();
                            this.data.player.classIndex = in.readByte();
                            this.data.level = in.readByte();
                            value = in.readByte();
                            this.data.player.menuRows = new byte[value][4];

                            for (int i = 0; i < this.data.player.menuRows.length; ++i) {
                                in.read(this.data.player.menuRows[i]);
                            }

                            this.data.player.selectedIndex = in.readByte();
                            this.core.cursorCol = in.readByte();
                            this.core.cursorRow = in.readByte();
                            this.core.select(this.core.cursorCol - 1, this.core.cursorRow);
                            value = in.readByte();
                            this.data.mapData = new byte[value];
                            in.read(this.data.mapData);
                            value = in.readInt();
                            short[] position = new short[2];
                            // The camera position is the player's cell from attrs 0 and 1, stepped
                            // one cell in the direction indexed by attrs[9], then converted to
                            // world coordinates.
                            this.data.toWorld(this.data.player.attrs[0] + GameContext.directions[this.data.player.attrs[9]][0], this.data.player.attrs[1] + GameContext.directions[this.data.player.attrs[9]][1], position);
                            this.data.posX = position[0];
                            this.data.posY = position[1];
                            this.data.moveCamera(this.data.posX, this.data.posY, false, true);
                            // units is rebuilt with the player first and then every monster, in
                            // list order.
                            this.data.units.removeAllElements();
                            this.data.refreshUnit(this.data.player);

                            for (int i = 0; i < this.data.monsters.size(); ++i) {
                                this.data.refreshUnit((BattleUnit)this.data.monsters.elementAt(i));
                            }

                            // Applied only after the units exist. The order between these steps
                            // matters.
                            this.data.lookup(0, value, true);
                            this.core.difficulty = in.readByte();
                            DataUtil.extraB = new byte[value = in.readByte()];
                            in.read(DataUtil.extraB);
                            DataUtil.extraC = new byte[value = in.readByte()];
                            in.read(DataUtil.extraC);
                            DataUtil.extraD = new byte[value = in.readByte()];
                            in.read(DataUtil.extraD);
                            // Set only after the last field is read. An exception anywhere above
                            // leaves it false, with fields partly replaced.
                            loaded = true;
                        }
                    } catch (Exception e) {
                    }

                    in.close();
                    break;
                }

                ++recordId;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return loaded;
    }
}
