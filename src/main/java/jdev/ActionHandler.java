/*
 * Manages unit actions against a shared GameContext. It queues skill animations into pending,
 * which stays ordered by _objValue[1], and applies item codes to units. It also shifts units to
 * free tiles, creates short[4] records in effects around a unit, and runs scripted commands. Table
 * data comes from the context's DataUtil, held in tables, and unit state is changed in place
 * through each unit's attrs array. Several command handlers call advanceTick, refresh and pause in
 * a loop until a unit or queue condition clears, so they return only after that.
 */
package jdev;

import java.util.Vector;

public final class ActionHandler{
    private DataUtil tables;
    private GameContext game;
    /**
     * Holds SkillAnimation entries. insertSorted keeps them ascending by _objValue[1]. An entry
     * whose _objState[3] is negative counts as finished and can be reused by enqueueSprite.
     * dispatchCommand case 2 keeps ticking until this list is empty.
     */
    protected Vector pending = new Vector();
    /**
     * Holds short[4] records added by spawnEncounters: [0] a value taken from owner attributes,
     * [1] and [2] world x/y, and [3] a kind code.
     */
    protected Vector effects = new Vector();
    /**
     * Indexed by how many records spawnEncounters has already added. The first record goes on the
     * owner's own tile, the next ones on the four neighbouring tiles. Its five rows match
     * maxSlots.
     */
    private byte[][] dirOffsets = {
        {0, 0},
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0}
    };
    /**
     * Static, so it is shared by every instance. advanceTurn flips it only on calls that are not
     * skipped.
     */
    static boolean altTurn = false;

    public ActionHandler(GameContext ctx) {
        game = ctx;
        tables = game.dataUtil;
    }

    protected final void enqueueSprite(int startX, int startY, int state, int typeId, int slot, BattleUnit owner) {
        // The search takes the first idTable[1] index whose flags bits 4–9 equal typeId; with no
        // match typeIdx stays 0 and entry 0's frames are used. For example, flags 0xA3 gives (0xA3
        // >> 4) & 0x3f = 10, which matches typeId 10.
        int typeIdx = 0;
        for (int i = 0; i < game.idTable[1].length; i++) {
            short key = game.idTable[1][i];
            int flags = tables.tableFlags[key];
            int gfxType = (flags >> 4) & 0x3f;
            if (gfxType == typeId) {
                typeIdx = i;
                break;
            }
        }
        boolean reused = false;
        // reuse the first finished animation, if any
        for (int i = 0; i < pending.size(); i++) {
            SkillAnimation sa = (SkillAnimation) pending.elementAt(i);
            // An animation with _objState[3] >= 0 is still running and is left in place.
            if (sa._objState[3] >= 0) continue;
            // The entry is removed first so that insertSorted can place it again by its new key
            // after start; the old index i is passed to start.
            pending.removeElementAt(i);
            reused = true;
            short[][] frames = null;
            int flags = 0;
            short key = game.idTable[1][typeIdx];
            frames = tables.frameTable[key];
            flags = tables.tableFlags[key];
            sa.start(startX, startY, frames, flags, typeId, state, slot, owner, i);
            // insertSorted adds it back only if start left _objState[3] non-negative.
            insertSorted(sa, true);
            break;
        }
        if (!reused) {
            SkillAnimation sa = new SkillAnimation(game);
            short[][] frames = null;
            int flags = 0;
            short key = game.idTable[1][typeIdx];
            frames = tables.frameTable[key];
            flags = tables.tableFlags[key];
            // A new animation gets pending.size() + 1 as its index argument.
            sa.start(startX, startY, frames, flags, typeId, state, slot, owner, pending.size() + 1);
            insertSorted(sa, true);
        }
    }

    public final void advanceTurn(byte slot) {
        int val;
        // The lookup runs once and is kept in val for every comparison. When it yields 1, 6, 13,
        // 14, 21, 29 or 33, or the player's attrs[10] is 10, 6 or 9, the method returns without
        // touching altTurn.
        if ((val = game.lookup(2, 0, false)) == 1 || val == 6 || val == 13 || val == 14 ||
                val == 21 || val == 29 || val == 33 || game.player.attrs[10] == 10 ||
                game.player.attrs[10] == 6 || game.player.attrs[10] == 9) {
            return;
        } else {
            game.player.attrs[6] = 0;
            // Accepted calls alternate: with altTurn false the player gets action 11 and altTurn
            // becomes true, then the next accepted call gives action 0.
            if (!altTurn) {
                game.player.setAction(slot, slot, 11);
            } else {
                game.player.setAction(slot, slot, 0);
            }
        }
        altTurn = !altTurn;
    }

    public final boolean applyItem(BattleUnit um, byte[] attrs, byte wait) {
        // Returns false with no change when the player's stance flag is off, when um's attrs[10]
        // is not 0, 1, 4, 7 or 8, or when it is 8 and the item code attrs[3] is outside 14–16.
        // Otherwise it returns true, even for codes that match no case.
        if (!game.player.getStanceFlag()) {
            return false;
        }
        if (um.attrs[10] != 0 && um.attrs[10] != 1 && 
                um.attrs[10] != 4 && um.attrs[10] != 7 && 
                um.attrs[10] != 8) {
            return false;
        }
        if (um.attrs[10] == 8 && attrs[3] != 14 && attrs[3] != 15 && attrs[3] != 16) {
            return false;
        }
        if (um.attrs[10] == 11) {
            um.attrs[42] = 0;
        }
        switch (attrs[3]) {
            case 10:
            case 11:
            case 12: {
                um.setAction(wait, wait, 6);
                break;
            }
            case 13: {
                // Cases 13, 14 and 18 set um.attrs[42] to 4, 3 and 5 respectively before setting
                // the action.
                um.attrs[42] = 4;
                um.setAction(wait, wait, 6);
                break;
            }
            case 14: {
                // Case 14 also zeroes attrs 21, 22 and 6 and uses action 10 instead of 6.
                um.attrs[21] = 0;
                um.attrs[22] = 0;
                um.attrs[42] = 3;
                um.attrs[6] = 0;
                um.setAction(wait, wait, 10);
                break;
            }
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21: {
                um.setAction(wait, wait, 6);
                break;
            }
            case 18: {
                um.attrs[42] = 5;
                um.setAction(wait, wait, 6);
                break;
            }
            case 22: {
                // Case 22 changes only the player, not um. The overlay is frame 0 of table entry
                // idTable[1][9]. extraDamage is skills[8][1] * stats[12] cast to short, so 12 * 50
                // gives 600, and products above 32767 wrap.
                game.player.overlayFrames = game.dataUtil.frameTable[game.idTable[1][9]][0];
                game.player.active = true;
                game.player.extraDamage = (short)(game.player.skills[8][1] * game.player.stats[12]);
                break;
            }
            case 23: {
                // Case 23 sets the player's cooldown to 100 and still gives um action 6.
                game.player.cooldown = 100;
                um.setAction(wait, wait, 6);
            }
        }
        return true;
    }

    // binary insertion keeping pending ordered by values[1]
    private boolean insertSorted(SkillAnimation sa, boolean append) {
        // Only animations with _objState[3] >= 0 are inserted; any other returns false and pending
        // is unchanged.
        if (sa._objState[3] >= 0) {
            int lo = 0;
            int hi = pending.size() - 1;
            short key = sa._objValue[1];
            if (pending.size() == 0) {
                pending.addElement(sa);
            } else {
                int mid = (lo + hi) / 2;
                // A key at or below the first element's key goes to the front, so a tie with the
                // first element lands before it.
                if (key <= ((SkillAnimation)pending.elementAt(lo))._objValue[1]) {
                    pending.insertElementAt(sa, lo);
                } else if (key < ((SkillAnimation)pending.elementAt(hi))._objValue[1]) {
                    // For a key strictly between the first and last keys, lo and hi narrow until
                    // they are adjacent, and the entry goes right after lo. With keys [2,5,9] and
                    // key 6: mid is 1, 6 > 5 so lo becomes 1, the loop stops, and the entry is
                    // inserted at 2, giving [2,5,6,9].
                    while (hi - lo > 1) {
                        short scan = ((SkillAnimation)pending.elementAt(mid))._objValue[1];
                        // An equal key ends the search, and the new entry goes right after the
                        // matching element.
                        if (key == scan) {
                            lo = mid;
                            break;
                        } else if (key > scan) {
                            lo = mid;
                            mid = (lo + hi) / 2;
                            continue;
                        }
                        hi = mid;
                        mid = (lo + hi) / 2;
                    }
                    pending.insertElementAt(sa, lo + 1);
                } else {
                    // A key at or above the last element's key is appended at the end.
                    hi = pending.size() - 1;
                    pending.insertElementAt(sa, hi + 1);
                }
            }
            return true;
        }
        return false;
    }

    final void moveStep(BattleUnit am, byte dir) {
        boolean flipped = false;
        // Tries offsets k = 0 to gridStep/stepSize[0] - 1 along DIRECTIONS[dir]. At k = 0 the
        // offset is zero, so the unit's own tile is tested first. The first position that
        // canPlaceAt accepts is stored, and its world position is written into am.stats. If none
        // is accepted, the unit stays where it is.
        for (int k = 0; k < DataUtil.gridStep / game.stepSize[0]; k++) {
            byte x2;
            byte y2;
            if (!flipped) {
                x2 = (byte)(am.attrs[0] + GameContext.DIRECTIONS[dir][0] * k);
                y2 = (byte)(am.attrs[1] + GameContext.DIRECTIONS[dir][1] * k);
                if (!canPlaceAt(x2, y2, am)) {
                    // After the first forward position fails, flipped makes this and every later k
                    // use the opposite direction only.
                    flipped = true;
                    x2 = (byte)(am.attrs[0] - GameContext.DIRECTIONS[dir][0] * k);
                    y2 = (byte)(am.attrs[1] - GameContext.DIRECTIONS[dir][1] * k);
                }
            } else {
                x2 = (byte)(am.attrs[0] - GameContext.DIRECTIONS[dir][0] * k);
                y2 = (byte)(am.attrs[1] - GameContext.DIRECTIONS[dir][1] * k);
            }
            if (!canPlaceAt(x2, y2, am)) continue;
            am.attrs[0] = x2;
            am.attrs[1] = y2;
            game.toWorld(am.attrs[0], am.attrs[1], am.stats);
            break;
        }
    }

    private boolean canPlaceAt(byte x, byte y, BattleUnit um) {
        // Rejects tiles outside tileMap, whose rows are y and columns are x.
        if (x < 0 || x >= game.tileMap[0].length || y < 0 || y >= game.tileMap.length) {
            return false;
        }
        int tileValue;
        // The field at shift tileParams[1] with mask masks[0] is doubled, so tileFlags is read at
        // 2*field - 1. A field of 0 gives 0 and is rejected, as is any tile whose flags have a
        // nonzero low nibble.
        if ((tileValue = (game.tileMap[y][x] >> game.tileParams[1] & 
                game.masks[0]) << 1) < 2 || (game.tileFlags[tileValue - 1] & 0xf) != 0) {
            return false;
        }
        short[] hitbox = new short[2];
        game.toWorld(x, y, hitbox);
        // boundsOffset[0..1] are added to the tile's world origin for one corner and [2..3] for
        // the other. The resulting box is hit-tested against every other in-view unit that has
        // frames.
        short[] outerbox = new short[] {(short)(hitbox[0] + um.boundsOffset[0]), 
                                         (short)(hitbox[1] + um.boundsOffset[1]),
                                         (short)(hitbox[0] + um.boundsOffset[2]),
                                         (short)(hitbox[1] + um.boundsOffset[3])};
        for (int i = 0; i < game.units.size(); i++) {
            BattleUnit current = (BattleUnit)game.units.elementAt(i);
            if(current.inView && current != um && current.hitTest(outerbox) && current.frames != null) {
                return false;
            }
        }
        return true;
    }

    static byte categoryOf(byte kind) {
        // Every code from 0 to 21 maps to exactly one group from 1 to 5; any other value,
        // including negatives, falls through to 0.
        switch (kind) {
            case 0:
            case 4:
            case 10:
            case 21: {
                return 1;
            }
            case 5:
            case 9: {
                return 2;
            }
            case 18: {
                return 3;
            }
            case 8:
            case 14:
            case 17: {
                return 4;
            }
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 19:
            case 20: {
                return 5;
            }
        }
        return 0;
    }

    final void spawnEncounters(BattleUnit owner) {
        final int maxSlots = 5;
        short[] tmp = new short[2];
        int attempts = 0;
        byte spawned = 0;
        int roll = 0;
        // Six attempts are made when owner.attrs[24] is 3 or when randomInt(50) returns 2 or less;
        // otherwise only one. At most maxSlots records are added either way.
        if (owner.attrs[24] == 3) {
            attempts = 6;
        } else if (game.randomInt(50) <= 2) {
            attempts = 6;
        } else {
            attempts = 1;
        }
        for (int i = 0; i < attempts && spawned < maxSlots; i++) {
            // Rolls up to 25 use attrs[14], up to 40 attrs[15], up to 45 attrs[16], up to 85
            // attrs[17], up to 95 attrs[18], and above that attrs[19]. A zero or negative
            // attribute skips the attempt.
            roll = game.randomInt(100);
            int tx;
            int ty;
            // The tile is chosen by dirOffsets[spawned], so a skipped attempt retries the same
            // tile with a fresh roll. Off-map tiles are skipped.
            if ((tx = (short)owner.attrs[0] + dirOffsets[spawned][0]) < 0 || tx >= game.tileMap[0].length || (ty = (short)owner.attrs[1] + dirOffsets[spawned][1]) < 0 || 
                    ty >= game.tileMap.length) continue;
            int tileValue;
            int tile = game.tileMap[ty][tx] >> game.tileParams[1] & game.masks[0];
            if ((tile = (tile << 1)) < 2) continue;
            int guest = 0;
            // A tile whose second field (shift tileParams[2], mask masks[1]) refers to an
            // idTable[0] entry with flags type 10 is skipped. So is a tile with field 0 or
            // blocking tileFlags, as in canPlaceAt.
            if ((guest = (game.tileMap[ty][tx] >> game.tileParams[2] & game.masks[1])) > 0 && (tables.tableFlags[game.idTable[0][guest - 1]] >> 4 & 0x3f) == 10) {
                continue;
            }
            if ((game.tileFlags[tile - 1] & 0xf) != 0) continue;
            short[] data = new short[4];
            if (roll <= 25) {
                data[3] = 4;
                // Kind 4 scales with the roll. For example, attrs[14] = 3 and roll 20 gives
                // 3*10*20/12 + 1 = 51.
                data[0] = (short)(owner.attrs[14] * 10 * roll / 12 + 1);
            } else if (roll <= 40) {
                if (owner.attrs[15] <= 0) continue;
                // Below 122, a second roll picks kind 3 (up to 2), 2 (up to 8), 1 (up to 30), or
                // else 0. From 122 up, the choice between kind 7 and kind 6 depends on attrs[16].
                if (owner.attrs[15] < 122) {
                    if ((tileValue = game.randomInt(100)) <= 2) {
                        data[3] = 3;
                    } else if (tileValue <= 8) {
                        data[3] = 2;
                    } else if (tileValue <= 30) {
                        data[3] = 1;
                    } else {
                        data[3] = 0;
                    }
                } else if (owner.attrs[16] >= 128 && owner.attrs[16] != 139) {
                    data[3] = 7;
                } else {
                    data[3] = 6;
                }
                // The stored value is the attribute minus one, so an attribute of 1 stores 0.
                data[0] = (short)(owner.attrs[15] - 1);
            } else if (roll <= 45) {
                if (owner.attrs[16] <= 0) continue;
                if (owner.attrs[16] < 122) {
                    if ((tileValue = game.randomInt(100)) <= 2) {
                        data[3] = 3;
                    } else if (tileValue <= 8) {
                        data[3] = 2;
                    } else if (tileValue <= 30) {
                        data[3] = 1;
                    } else {
                        data[3] = 0;
                    }
                } else if (owner.attrs[16] >= 128 && owner.attrs[16] != 139) {
                    data[3] = 7;
                } else {
                    data[3] = 6;
                }
                data[0] = (short)(owner.attrs[16] - 1);
            } else if (roll <= 85) {
                if (owner.attrs[17] <= 0) continue;
                data[3] = 5;
                data[0] = (short)(owner.attrs[17] - 1);
            } else if (roll <= 95) {
                if (owner.attrs[18] <= 0) continue;
                data[3] = 5;
                data[0] = (short)(owner.attrs[18] - 1);
            } else {
                if (owner.attrs[19] <= 0) continue;
                data[3] = 5;
                data[0] = (short)(owner.attrs[19] - 1);
            }
            // spawned counts only records actually added, which also advances the dirOffsets row
            // used for the next tile.
            ++spawned;
            // tmp is reused for every attempt, so its values are copied into data[1] and data[2]
            // right away.
            game.toWorld(tx, ty, tmp);
            data[1] = tmp[0];
            data[2] = tmp[1];
            effects.addElement(data);
        }
    }

    final boolean adjustCounter(int target, int type, int dir, boolean ignoreLimit) {
        counterCheck : {
            // For type > 9, phase changes only when item stock [target][2] crosses zero. It rises
            // if the stock is at most 0 before an increase, and falls if stock + dir would reach 0
            // or less. For other types phase rises when dir > 0 and falls otherwise, including
            // when dir is 0.
            if (type > 9) {
                if (dir > 0) {
                    if (game.player.itemStock[target][2] <= 0) {
                        ++game.player.phase;
                    }
                } else if (dir < 0 && game.player.itemStock[target][2] + dir <= 0) {
                    --game.player.phase;
                }
            } else if (dir > 0) {
                ++game.player.phase;
            } else {
                --game.player.phase;
            }
            // Past the limit, gridSize can double when pendingFlags[0] is 0, gridSize is below 40
            // and checkCondition accepts. For example, gridSize 10 and phase 11 become gridSize 20
            // and return true. Otherwise phase is clamped to gridSize and false is returned.
            if (game.player.phase > game.player.gridSize && !ignoreLimit) {
                if (game.pendingFlags[0] == 0 && game.player.gridSize < 40) {
                    game.pendingFlags[0] = 0;
                    if (game.checkCondition(2, " IF3", 1, -1)) {
                        game.player.gridSize <<= 1;
                        // The labeled break skips the clamp and falls through to return true.
                        break counterCheck;
                    }
                }
                game.player.phase = game.player.gridSize;
                return false;
            }
        }
        return true;
    }

    final void refreshPanels(int which) {
        // Only which == 2 has any effect; it reads field 8 and then field 2 from dataSource, in
        // that order.
        if (which == 2) {
            DataUtil.readField(game.dataUtil.dataSource, which, 8, 0, null, false);
            DataUtil.readField(game.dataUtil.dataSource, which, 2, 0, null, false);
        }
    }

    final void handleTileAction(int tableIdx, int attrIdx, byte byte1, byte byte2) {
        BattleUnit targetUnit = null;
        // The target is the first spawned unit with frames whose attrs[13] equals tableIdx.
        // tableIdx 1 means the player, and 0 or negative leaves it null. Case 0 moves the player
        // whatever the target.
        if (tableIdx > 1) {
            for (int i = 0; i < game.spawned.size(); i++) {
                if (((BattleUnit)game.spawned.elementAt(i)).frames == null || ((BattleUnit)game.spawned.elementAt(i)).attrs[13] != tableIdx) continue;
                targetUnit = (BattleUnit)game.spawned.elementAt(i);
                break;
            }
        } else if (tableIdx == 1) {
            targetUnit = game.player;
        }
        switch (attrIdx) {
            case 0: {
                game.player.attrs[0] = byte1;
                game.player.attrs[1] = byte2;
                game.toWorld(byte1, byte2, game.player.stats);
                break;
            }
            case 1: {
                BattleUnit bu = new BattleUnit(game);
                short[][] frames = null;
                short entry = game.idTable[1][tableIdx];
                int flag = tables.tableFlags[entry];
                frames = tables.frameTable[entry];
                // Entries with no frames, or with flags type 50, get allocateArrays(false); others
                // get true.
                if (frames == null || (flag >> 4 & 0x3f) == 50) {
                    bu.allocateArrays(false);
                } else {
                    bu.allocateArrays(true);
                }
                bu.spawn(0, 0, frames, flag, 0, entry);
                game.spawned.addElement(bu);
                // attrs[13] is the id that later lookups in this class compare with tableIdx;
                // attrs[8] is the value updateSlot case 0 matches.
                bu.attrs[8] = byte2;
                bu.attrs[13] = byte1;
                break;
            }
            case 2: {
                if (targetUnit == null) break;
                BattleUnit battleUnit = targetUnit;
                // Case 2 writes the same tile into both attrs[2]/[3] and attrs[0]/[1], then
                // recomputes the world position.
                battleUnit.attrs[2] = byte1;
                battleUnit.attrs[0] = byte1;
                battleUnit = targetUnit;
                battleUnit.attrs[3] = byte2;
                battleUnit.attrs[1] = byte2;
                game.toWorld(byte1, byte2, targetUnit.stats);
                break;
            }
            case 3: {
                if (targetUnit == null) break;
                // Case 3 loads stats from the two bytes and then resets the unit to action 0.
                targetUnit.loadStats(byte1, byte2, 0, false);
                targetUnit.setAction(0, 0, 0);
            }
        }
    }

    final void dispatchCommand(int tableIdx, int attrIdx, byte byte1, byte byte2) {
        BattleUnit targetUnit = null;
        // The target is resolved the same way as in handleTileAction.
        if (tableIdx > 1) {
            for (int i = 0; i < game.spawned.size(); i++) {
                if (((BattleUnit)game.spawned.elementAt(i)).frames == null || ((BattleUnit)game.spawned.elementAt(i)).attrs[13] != tableIdx) continue;
                targetUnit = (BattleUnit)game.spawned.elementAt(i);
                break;
            }
        } else if (tableIdx == 1) {
            targetUnit = game.player;
        }
        switch (attrIdx) {
            case 0: {
                game.inputLocked = true;
                // Case 0 locks input and hands the target and tile to the interpreter; it does not
                // unlock input itself.
                game.interpreter.setPathTarget(targetUnit, byte1, byte2);
                break;
            }
            case 1: {
                game.inputLocked = true;
                if (tableIdx > 1 && targetUnit != null) {
                    // For a spawned target, forceStop and pendingAttack are set before the turn
                    // loop starts.
                    game.forceStop = true;
                    targetUnit.pendingAttack = true;
                }
                // run turns until no unit has moves or actions left
                do {
                    int[] counter = game.counters;
                    counter[0] = counter[0] + 1;
                    boolean doRun = false;
                    for (int i = 0; i < game.spawned.size(); i++) {
                        // A spawned unit with frames keeps the loop running while it has waypoints
                        // or its attrs[10] is 1; the player is checked the same way.
                        if (((BattleUnit)game.spawned.elementAt(i)).frames == null || ((BattleUnit)game.spawned.elementAt(i)).waypoints.size() == 0 && ((BattleUnit)game.spawned.elementAt(i)).attrs[10] != 1) continue;
                        doRun = true;
                        break;
                    }
                    if (game.player.waypoints.size() != 0 || game.player.attrs[10] == 1) {
                        doRun = true;
                    }
                    if (!doRun) {
                        // The return below is the only exit from this loop. It clears
                        // pendingAttack on all units, sets dirtyFlags bit 1, pauses 50, refreshes,
                        // and releases forceStop and inputLocked.
                        for (int i = 0; i < game.spawned.size(); i++) {
                            if (((BattleUnit)game.spawned.elementAt(i)).frames == null) continue;
                            ((BattleUnit)game.spawned.elementAt(i)).pendingAttack = false;
                        }
                        game.player.pendingAttack = false;
                        game.dirtyFlags |= 2;
                        DataUtil.pause(50);
                        tables.refresh();
                        game.forceStop = false;
                        game.inputLocked = false;
                        return;
                    }
                    game.interpreter.advanceTick(false, false);
                } while (true);
            }
            case 2: {
                if (targetUnit != null) {
                    // Case 2 saves the target's attrs[9] and action, runs the requested action,
                    // and then restores both.
                    byte savedDir = targetUnit.attrs[9];
                    byte savedAction = targetUnit.attrs[10];
                    game.inputLocked = true;
                    targetUnit.actedThisTurn = false;
                    targetUnit.setAction(byte1, byte1, byte2);
                    // By precedence, ticking continues while the unit still holds action byte2 and
                    // has not acted, or while pending is not empty.
                    while (targetUnit.attrs[10] == byte2 && !targetUnit.actedThisTurn || pending.size() != 0) {
                        game.interpreter.advanceTick(true, false);
                    }
                    game.inputLocked = false;
                    targetUnit.actedThisTurn = false;
                    targetUnit.setAction(savedDir, savedDir, savedAction);
                    DataUtil.pause(20);
                    tables.refresh();
                }
                break;
            }
            case 3: {
                short[] tmp = new short[2];
                game.toWorld(byte1, byte2, tmp);
                // Case 3 queues a sprite at the tile's world position with typeId tableIdx, state
                // 0, slot 80 and no owner.
                enqueueSprite(tmp[0], tmp[1], 0, tableIdx, 80, null);
                break;
            }
            case 4: {
                if (targetUnit == null) break;
                targetUnit.setAction(byte1, byte1, byte2);
                targetUnit.actedThisTurn = false;
                // After setting the action, an attrs[10] of 5 also sets attrs[46] to 7.
                if (targetUnit.attrs[10] == 5) {
                    targetUnit.attrs[46] = 7;
                }
                break;
            }
            case 5: {
                game.camera.shakeTime = byte1;
                game.camera.shakeFlags = byte2;
                break;
            }
            case 6: {
                if (byte2 == 1) {
                    game.camera.blackScreen = true;
                    break;
                }
                game.camera.blackScreen = false;
                break;
            }
            case 7: {
                // The two bytes are 1-based and are converted to 0-based before select.
                tables.select(byte1 - 1, byte2 - 1);
                System.out.println(new StringBuffer("show me the ppp = ").append(byte1 - 1).toString());
            }
        }
    }

    final void updateSlot(BattleUnit owner, int target, int attrIdx, int key, int interval) {
        switch (target) {
            case 0: {
                BattleUnit bu;
                // Target 0 puts frame key of entry idTable[1][1] on the first spawned unit with
                // frames whose attrs[8] equals attrIdx. A key of 3 or more clears the overlay
                // instead.
                for (int i = 0; i < game.spawned.size(); i++) {
                    bu = (BattleUnit)game.spawned.elementAt(i);
                    if (bu.frames == null || bu.attrs[8] != attrIdx) continue;
                    if (key >= 3) {
                        bu.overlayFrames = null;
                        return;
                    }
                    bu.overlayFrames = game.dataUtil.frameTable[game.idTable[1][1]][key];
                    return;
                }
                break;
            }
            case 1: {
                // Only key 1 opens the choice loop; any other key is stored as the slot state in
                // slotStates[attrIdx][0].
                if (key == 1) {
                    game.lastAction = (byte)attrIdx;
                    tables.mode = 4;
                    // A ChoicePanel is created only when none exists, and the loop always sends
                    // keys to element 0.
                    if (game.choicePanels.size() == 0) {
                        ChoicePanel cp = new ChoicePanel(game);
                        game.choicePanels.addElement(cp);
                    }
                    // Blocks until lastAction becomes -1. Each pass reads one key, passes it to
                    // the panel, refreshes and pauses 50.
                    while (game.lastAction != -1) {
                        int[] counter = game.counters;
                        counter[0] = counter[0] + 1;
                        int code = tables.readKey();
                        ((ChoicePanel)game.choicePanels.elementAt(0)).handleChoiceKey(code);
                        tables.refresh();
                        DataUtil.pause(50);
                    }
                    // For slot state 1, level [4] is recomputed from subtype [1]. Subtype 1 reads
                    // skill [2] + 7 with false, false; subtype 3 reads [2] with true, true; any
                    // other subtype sets 0.
                    if (game.slotStates[attrIdx][0] == 1) {
                        if (game.slotStates[attrIdx][1] == 1) {
                            game.slotStates[attrIdx][4] = game.getSkillLevel(game.slotStates[attrIdx][2] + 7, false, false);
                            game.refreshSlot(attrIdx);
                        } else if (game.slotStates[attrIdx][1] == 3) {
                            game.slotStates[attrIdx][4] = game.getSkillLevel(game.slotStates[attrIdx][2], true, true);
                            game.refreshSlot(attrIdx);
                        } else {
                            game.slotStates[attrIdx][4] = 0;
                        }
                    }
                    // The owner's overlay is the frame given by the slot state; an interval of 1
                    // clears it again right away.
                    owner.overlayFrames = game.dataUtil.frameTable[game.idTable[1][1]][game.slotStates[attrIdx][0]];
                    if (interval != 1) break;
                    owner.overlayFrames = null;
                    break;
                }
                game.slotStates[attrIdx][0] = (byte)key;
                break;
            }
            case 3: {
                if (game.slotStates[attrIdx][0] != 1 && game.slotStates[attrIdx][0] != 2) break;
                // Target 3 adds key to the level only when the slot state is 1 or 2, then
                // refreshes the slot.
                game.slotStates[attrIdx][4] += key;
                game.refreshSlot(attrIdx);
                break;
            }
            case 5: {
                if (game.slotStates[attrIdx][0] != 1 && game.slotStates[attrIdx][0] != 2) break;
                // For subtypes other than 1 and 3 the overlay follows the slot state. For those
                // two, frame 2 shows if meetsRequirement passes and frame 1 if not.
                if (game.slotStates[attrIdx][1] != 1 && game.slotStates[attrIdx][1] != 3) {
                    owner.overlayFrames = game.dataUtil.frameTable[game.idTable[1][1]][game.slotStates[attrIdx][0]];
                    break;
                }
                if (game.player.meetsRequirement(interval, key, game.slotStates[attrIdx][3])) {
                    owner.overlayFrames = game.dataUtil.frameTable[game.idTable[1][1]][2];
                    break;
                }
                owner.overlayFrames = game.dataUtil.frameTable[game.idTable[1][1]][1];
                break;
            }
            case 6: {
                if (key == 1) {
                    game.slotStates[attrIdx][0] = 1;
                    break;
                }
                game.slotStates[attrIdx][0] = (byte)key;
            }
        }
    }
}
