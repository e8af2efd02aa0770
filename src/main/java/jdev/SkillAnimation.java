/*
 * Runs one skill effect in battle. start places it relative to the casting unit, picks its
 * starting action and precomputes its damage from the caster's stats and skill level. update then
 * advances the frame animation each tick, either moving the effect step by step until it meets a
 * unit or reaches its distance, or holding it in place while testing each frame's hit box against
 * the units in view. Hits pass through applyHit, which picks a damage type by skill kind, and
 * applyDamage, which rolls a critical, applies resistance and lowers the target's stats[3]. An
 * action index of -1 in _objState[3] marks the effect finished, and start must run before update
 * or render.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class SkillAnimation
{
    /**
     * Packed byte state: [0],[1] tile from projectTile, [2] step speed from the flags, [3] current
     * action (-1 means finished), [4] skill kind, [5] current frame, [7] end-on-last-action flag,
     * [8] direction, [10] skill level, [12] owner side (1 or 0), [13] per-cast id used to hit each
     * unit once, [14] hit detection on (1) or off (0).
     */
    protected byte[]                _objState;
    /**
     * Index [4] holds the damage precomputed in start, which applyDamage uses for every damage
     * type except 0.
     */
    protected short[]               _objValue; // tx, ty, dis, move_dis
    /**
     * Frame data per action: the first index is the action in _objState[3], the second the frame
     * in _objState[5].
     */
    private short[][]               _objFrm;
    /**
     * Packed flags from start: bits 0-3 ticks per frame, bits 10-15 step speed, bits 16-23 and
     * 24-31 passed to findUnit.
     */
    private int                     _objPz;
    private GameContext             engine;
    private BattleUnit              _owner;
    /**
     * Hit box offsets (left, top, right, bottom) read by readFrameData with category 1, added to
     * the effect's position.
     */
    private byte[]                  _objSize;
    /**
     * Offsets read from the first frame in start with category 2; zeroed in start before that
     * read.
     */
    protected byte[]                _objStims;
    /**
     * Frame delay multiplier read from the frame data with category 0; readFrameData resets it to
     * 1 on each call.
     */
    private byte                    _sliceDly;
    /**
     * Tick counter toward the next frame, reset to 0 on each frame advance.
     */
    private byte                    _sliceCnt;

    /**
     * Action -1 keeps a fresh instance inert: update drops the owner and returns, and render draws
     * nothing until start runs.
     */
    public SkillAnimation(GameContext v)
    {
        this.engine = v;
        this._objState = new byte[15];
        this._objState[3] = -1;
        this._sliceDly = 1;
        this._objSize = new byte[4];
        this._objStims = new byte[4];
        this._objValue = new short[5];
    }

    /**
     * Resets all per-cast state, then sets position, action, hit detection and the damage value by
     * skill kind. id 80 forces kind 80 whatever typeId is. own may be null only for kinds that
     * never read it, since most cases use _owner's stats and sprite size.
     */
    final void start(int x, int y, short[][] frames, int flags, int typeId, int type, int id,
                     BattleUnit own, int localID)
    {
        this._objPz = flags;
        this._objFrm = frames;
        this._owner = own;
        this._objValue[3] = 0;
        this._objValue[0] = (short)x;
        this._objValue[1] = (short)y;
        // Skill level of this skill for the owner, used as the level in the damage formulas below.
        if (this._owner != null) this._objState[10] = this._owner.skills[id][1];
        // Step speed comes from bits 10-15 of flags, so it ranges 0 to 63.
        this._objState[2] = (byte)(this._objPz >> 10 & 0x3F);
        // type is both the direction used with GameContext.DIRS and the starting action; several
        // cases below overwrite the action.
        this._objState[8] = this._objState[3] = (byte)type;
        if (id == 80)
        {
            this._objState[4] = 80;
        }
        else
        {
            this._objState[4] = (byte)typeId;
        }

        this._objState[5] = 0;
        this._objState[6] = 0;
        this._objState[9] = 1;
        this._objState[7] = 0;
        this._objState[11] = 0;
        this._objState[12] = 0;
        this._sliceCnt = 0;
        this._sliceDly = 1;
        this._objStims[0] = 0;
        this._objStims[1] = 0;
        this._objStims[2] = 0;
        this._objStims[3] = 0;
        this._objState[13] = (byte)localID;
        this._objState[14] = 1;
        this._objValue[4] = 0;
        // Reads the first frame of action 0 with category 2, which fills _objStims and leaves the
        // hit box zeroed.
        readFrameData(0, 0, 2);
        // An owner whose attrs[13] is 1 puts the effect on side 1, so the hit scan in update skips
        // units with that same flag.
        if (this._owner != null && this._owner.attrs[13] == 1)
        {
            this._objState[12] = 1;
        }
        int t_exp = 0;
        int t_speed = 0;
        // Base value of the skill read from the data table as a byte, so it ranges -128 to 127.
        int t_base = (byte)DataUtil.readField(engine.data.dataSource, id, 2, 0, null, false);
        switch (this._objState[4])
        {
            case 10:
                // Damage is base scaled by level, times the sum of one attack stat and
                // 2*stats[10]+stats[11], over 10. Example: base 20, level 3, skills[id][5]=50
                // gives 20+20*2*50/100=40; with the stat 30, stats[10]=5, stats[11]=4 the sum is
                // 44, so 40*44/10=176. The short cast wraps results above 32767.
                this._objValue[4] =
                        (short)((t_base + t_base * (this._objState[10] - 1) * this._owner.skills[id][5] / 100) *
                                (this._owner.stats[7 + this._owner.skills[id][0] - 1] +
                                        ((this._owner.stats[10] << 1) + this._owner.stats[11])) / 10);
                this._objValue[2] = 72;
                this._objState[7] = 0;
                // Odd directions raise the start point by a third of the owner's height before the
                // half-size offset below.
                if (this._objState[8] % 2 != 0) this._objValue[1] -= this._owner.spriteHeight / 3;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                // The vertical half-height offset is skipped for direction 0, which only gets the
                // horizontal offset.
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[3] = 0;
                this._objState[11] = 1;
                break;
            case 11:
                this._objValue[4] =
                        (short)((t_base + t_base * (this._objState[10] - 1) * this._owner.skills[id][5] / 100) *
                                (this._owner.stats[7 + this._owner.skills[id][0] - 1] +
                                        ((this._owner.stats[10] << 1) + this._owner.stats[11])) / 10);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[11] = 1;
                break;
            case 12:
                this._objValue[4] =
                        (short)((t_base + t_base * (this._objState[10] - 1) * this._owner.skills[id][5] / 100) *
                                (this._owner.stats[7 + this._owner.skills[id][0] - 1] +
                                        ((this._owner.stats[10] << 1) + this._owner.stats[11])) / 10);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                // Kinds 12 and 13 start 60 pixels out along the direction, plus half the owner's
                // size.
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * 60;
                this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * 60;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                // Directions 0 and 1 use action 0, all others action 1, since _objState[3] still
                // holds the direction here.
                if (this._objState[3] < 2)
                {
                    this._objState[3] = 0;
                }
                else
                {
                    this._objState[3] = 1;
                }
                this._objState[11] = 0;
                break;
            case 13:
                this._objValue[4] =
                        (short)((t_base + t_base * (this._objState[10] - 1) * this._owner.skills[id][5] / 100) *
                                (this._owner.stats[7 + this._owner.skills[id][0] - 1] +
                                        ((this._owner.stats[10] << 1) + this._owner.stats[11])) / 10);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * 60;
                this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * 60;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                if (this._objState[3] < 2)
                {
                    this._objState[3] = 0;
                }
                else
                {
                    this._objState[3] = 1;
                }
                this._objState[11] = 0;
                break;
            case 15:
                // The attack value is the owner's stats[9], scaled by the skill level and then by
                // base over 100.
                t_exp = this._owner.stats[9];
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[3] = 0;
                this._objState[11] = 0;
                // attrs[5] adds one fifth of a percent per point: 50 raises 100 to 110. With a
                // scaled base of 40, 110*40/100 gives 44.
                t_exp += t_exp * this._owner.attrs[5] / 500;
                this._objValue[4] = (short)(t_exp * (t_base + t_base * (this._objState[10] - 1) *
                        this._owner.skills[id][5] / 100) / 100);
                break;
            case 16:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[3] = 0;
                this._objState[11] = 0;
                break;
            case 17:
                // Uses the player's stats, not the owner's: stats[7] plus twice (stats[10] plus a
                // random roll from randomInt(stats[11]+1)).
                t_exp = (short)(engine.player.stats[7] + (engine.player.stats[10] + engine.randomInt(
                        engine.player.stats[11] + 1) << 1));
                t_exp = (short)(t_exp + t_exp * engine.player.attrs[12] * 10 / 100);
                if (t_exp < 0) t_exp = 0;
                t_exp += t_exp * this._owner.attrs[5] / 500;
                t_exp = (short)(t_exp * (t_base + t_base * (this._objState[10] - 1) *
                        this._owner.skills[id][5] / 100) / 100);
                // Each level of the player's skill 2 adds 2 percent: 100 damage at level 3 becomes
                // 100+(300<<1)/100=106.
                this._objValue[4] = (short)(t_exp + (t_exp * engine.player.skills[2][1] << 1) / 100);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[11] = 1;
                break;
            case 18:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[3] = 0;
                this._objState[11] = 0;
                t_exp = (short)(engine.player.stats[7] + (engine.player.stats[10] + engine.randomInt(
                        engine.player.stats[11] + 1) << 1));
                t_exp = (short)(t_exp + t_exp * engine.player.attrs[12] * 10 / 100);
                if (t_exp < 0) t_exp = 0;
                t_exp += t_exp * this._owner.attrs[5] / 500;
                // Kind 18 skips the base value: the value is scaled to 150 percent, then raised by
                // a further level percent of that. Example: 100 at level 4 gives 150+6=156.
                t_speed += t_exp * 150 / 100 * this._objState[10] / 100;
                t_exp = (short)(t_exp * 150 / 100 + t_speed);
                this._objValue[4] = (short)(t_exp + (t_exp * engine.player.skills[2][1] << 1) / 100);
                break;
            case 19:
                // Kinds 19 and 20 start from the owner's stats[7]+stats[8] instead of the player's
                // stats.
                t_exp = (short)(this._owner.stats[7] + this._owner.stats[8]);
                t_exp += t_exp * this._owner.attrs[5] / 500;
                this._objValue[4] = (short)(t_exp * (t_base + t_base * (this._objState[10] - 1) *
                        this._owner.skills[id][5] / 100) / 100);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[11] = 1;
                break;
            case 20:
                t_exp = (short)(this._owner.stats[7] + this._owner.stats[8]);
                t_exp += t_exp * this._owner.attrs[5] / 500;
                t_speed += t_exp * 150 / 100 * this._objState[10] / 100;
                this._objValue[4] = (short)(t_exp * 150 / 100 + t_speed);
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[11] = 1;
                break;
            case 21:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[14] = 0;
                this._objState[3] = 0;
                // Heals the player at once, without any hit: stats[9] times the level of skill 17
                // times 2, so 10 at level 3 gives 60.
                t_exp = (short)(this.engine.player.stats[9] * this.engine.player.skills[17][1] << 1);
                // When attrs[18] equals 107 the heal doubles; the result is then capped at
                // stats[5].
                if (this.engine.player.attrs[18] == 107) t_exp = (short)(t_exp << 1);
                this.engine.player.stats[3] += t_exp;
                if (this.engine.player.stats[3] > this.engine.player.stats[5])
                    this.engine.player.stats[3] = this.engine.player.stats[5];
                break;
            case 22:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[14] = 0;
                this._objValue[0] += GameContext.DIRS[this._objState[8]][0] * this._owner.spriteWidth / 2;
                if (this._objState[8] != 0)
                    this._objValue[1] += GameContext.DIRS[this._objState[8]][1] * this._owner.spriteHeight / 2;
                this._objState[11] = 1;
                break;
            case 23:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[14] = 0;
                this._objState[3] = 0;
                break;
            case 80:
                this._objValue[2] = 0;
                this._objState[7] = 0;
                this._objState[3] = 0;
                this._objState[14] = 0;
                break;
        }
        // Caches the tile under the final start point in _objState[0] and [1].
        short[] t_pt = engine.projectTile(this._objValue[0], this._objValue[1], null, true);
        this._objState[0] = (byte)t_pt[0];
        this._objState[1] = (byte)t_pt[1];
    }

    /**
     * One tick: a finished effect releases its owner; otherwise the frame advances on its own
     * timer and the effect then moves, ends or tests for hits.
     */
    final void update()
    {
        // Bit 2 of dirtyFlags is raised whenever an effect ends or moves, so the caller redraws
        // it.
        if (this._objState[3] == -1)
        {
            this._owner = null;
            engine.dirtyFlags |= 2;
            return;
        }
        boolean t_one = false;
        if (this._objState[3] >= 0 && this._objFrm != null)
        {
            // The counter wraps at 126 so the byte cannot overflow between frame advances.
            ++this._sliceCnt;
            this._sliceCnt = (byte)(this._sliceCnt % 126);
            int t_frm = this._objPz & 0xF;
            // A rate below 2 advances a frame every tick; otherwise every rate*_sliceDly ticks.
            // Rate 3 with delay 2 advances on each sixth tick.
            if (t_frm < 2 || this._sliceCnt % (t_frm * this._sliceDly) == 0)
            {
                this._sliceCnt = 0;
                final int t_cnt = this._objFrm[this._objState[3]].length;
                // Past the last frame the animation loops back to frame 0, and t_one marks that a
                // full cycle just ended.
                if (this._objState[5] + 1 < t_cnt)
                {
                    ++this._objState[5];
                }
                else
                {
                    this._objState[5] = 0;
                    t_one = true;
                }
                // Category 0 reloads the delay for the new frame; bit 1 of dirtyFlags asks for a
                // redraw.
                this.readFrameData(this._objState[3], this._objState[5], 0);
                engine.dirtyFlags |= 1;
            }
        }
        // On the last action with _objState[7] set, the effect ends only when that action
        // completes a full cycle.
        if (this._objState[3] == this._objFrm.length - 1 && this._objState[7] == 1)
        {
            if (t_one)
            {
                engine.dirtyFlags |= 2;
                this._objState[3] = -1;
            }
        }
        else
        {
            // A non-zero travel distance makes this a moving effect; zero makes it stay put and
            // use frame hit boxes.
            if (this._objValue[2] != 0)
            {
                if (this._objValue[3] >= this._objValue[2])
                {
                    this._objState[3] = -1;
                    return;
                }
                // The next point is computed first and the effect moves there only when no unit
                // stands on it.
                short[] t_pt = engine.stepPosition(this._objValue[0],
                              this._objValue[1], this._objState[2], this._objState[8]);
                short t_x = t_pt[0];
                short t_y = t_pt[1];
                BattleUnit t_p =
                        engine.findUnit(t_x, t_y, this._objPz >> 16 & 0xFF, this._objPz >>> 24,
                                       this._owner, true, this, 3);
                // Hitting another unit applies the hit and leaves the position unchanged; meeting
                // the owner itself just ends the effect.
                if (t_p != null && t_p != this._owner)
                {
                    applyHit(t_p);
                }
                else if (t_p != null)
                {
                    this._objState[3] = -1;
                }
                // With nothing in the way, the effect moves one step and its tile is reprojected.
                if (t_p == null)
                {
                    this._objValue[0] = t_x;
                    this._objValue[1] = t_y;
                    short[] t_pz = engine.projectTile(this._objValue[0], this._objValue[1], null, true);
                    this._objState[0] = (byte)t_pz[0];
                    this._objState[1] = (byte)t_pz[1];
                    engine.dirtyFlags |= 2;
                }
            }
            else
            {
                // A stationary effect ends after one full animation cycle, and the camera is
                // released.
                if (t_one)
                {
                    // While the owner's attrs[42] count is above zero, one is spent to queue
                    // another sprite at the owner's position, so the effect can chain.
                    if (this._owner != null && this._owner.attrs[42] > 0)
                    {
                        this._owner.attrs[42]--;
                        System.out.println("show me the 33333");
                        engine.actions
                                .enqueueSprite(this._owner.stats[0], this._owner.stats[1], this._owner.attrs[9],
                                       this._owner.skills[this._owner.attrs[44]][3], 1, this._owner);
                    }
                    engine.dirtyFlags |= 2;
                    this._objState[3] = -1;
                    engine.camera.active = false;
                    return;
                }
                // Shakes the camera on a fixed frame of kinds 13 and 11.
                if (this._objState[4] == 13 && this._objState[5] == 7)
                {
                    engine.camera.shakeTime = 1;
                    engine.camera.shakeFlags = 4;
                }
                else if (this._objState[4] == 11 && this._objState[5] == 1)
                {
                    engine.camera.shakeTime = 1;
                    engine.camera.shakeFlags = 6;
                }
                // Kind 80 and the kinds that set _objState[14] to 0 in start never test frame hit
                // boxes.
                if (this._objState[4] != 80 && this._objState[14] == 1)
                {
                    int t_status = this.readFrameData(this._objState[3], this._objState[5], 1);
                    // Bit 1 of the result (value 2) means the current frame has a non-zero hit
                    // box.
                    if ((t_status >> 1 & 1) == 1)
                    {
                        // Absolute hit rectangle as left, top, right, bottom, built from the frame
                        // offsets plus the effect's position.
                        short[] t_info = {(short)(this._objSize[0] + this._objValue[0]),
                                         (short)(this._objSize[1] + this._objValue[1]),
                                         (short)(this._objSize[2] + this._objValue[0]),
                                         (short)(this._objSize[3] + this._objValue[1])};
                        for (int t_i = 0; t_i < engine.units.size(); ++t_i)
                        {
                            BattleUnit t_p = (BattleUnit)engine.units.elementAt(t_i);
                            if (t_p.inView && !t_p.isDisabled(true))
                            {
                                byte t_flag = t_p.attrs[13];
                                // Folds attrs[13] into 1 or 0 for the side test, so values above 1
                                // count as side 0.
                                if (t_flag == 1)
                                {
                                    t_flag = 1;
                                }
                                else
                                {
                                    t_flag = 0;
                                }
                                // A unit is hit only if it is on the other side, was not yet hit
                                // by this cast (attrs[41]), overlaps the box and has frames.
                                if (t_flag != this._objState[12] &&
                                    t_p.attrs[41] != this._objState[13] && t_p.hitTest(t_info) &&
                                    t_p.frames != null)
                                {
                                    this.applyHit(t_p);
                                    // Must follow applyHit, since applyDamage writes the owner's
                                    // attrs[13] into attrs[41]; this marks the unit with the cast
                                    // id so later frames skip it.
                                    t_p.attrs[41] = this._objState[13];
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the damage type from the skill kind and passes it to applyDamage with the direction
     * from the owner to the target; kinds 21 to 23 have no case and do nothing.
     */
    private void applyHit(BattleUnit _aim)
    {
        if (_aim != null)
        {
            byte t_direction = 0;
            byte[] t_xy = new byte[5];
            // computeDirection fills five bytes, and only the last, the direction, is used.
            _aim.computeDirection(t_xy, this._owner.attrs[0], this._owner.attrs[1]);
            t_direction = t_xy[4];
            switch (this._objState[4])
            {
                // Kind 10 ends the effect and then falls through to share the damage call of kinds
                // 11 to 13.
                case 10:
                    this._objState[3] = -1; // the bolt ends on the unit it hits
                case 11:
                case 12:
                case 13:
                    // Kinds 10 to 13 take their damage type from the owner's current skill,
                    // skills[attrs[44]][0].
                    applyDamage(_aim, t_direction, (short)0, this._owner.skills[this._owner.attrs[44]][0]);
                    break;
                case 15:
                    applyDamage(_aim, t_direction, (short)0, (byte)3);
                    // This must follow applyDamage, which clears statusTimers[9]; a target with
                    // attrs[10] of 8 then gets 10 ticks per level of player skill 19.
                    if (_aim.attrs[10] == 8)
                    {
                        _aim.statusTimers[9] = (byte)(10 * engine.player.skills[19][1]);
                    }
                    break;
                case 16:
                    applyDamage(_aim, t_direction, (short)0, (byte)0);
                    break;
                case 17:
                case 18:
                    applyDamage(_aim, t_direction, (short)0, (byte)4);
                    break;
                case 19:
                case 20:
                    applyDamage(_aim, t_direction, (short)0, (byte)5);
                    break;
                // Kind 80 ends the effect without damage.
                case 80:
                    this._objState[3] = -1;
                    break;
            }
        }
    }

    /**
     * Draws nothing once the effect has ended; the frame index is clamped to the last frame of the
     * current action.
     */
    final void render(Graphics v, short[] clip)
    {
        if (this._objState[3] < 0) return;
        // viewport[6] and [7] shift the effect's position into screen space.
        int x = this._objValue[0] + engine.viewport[6];
        int y = this._objValue[1] + engine.viewport[7];
        engine.data.drawSprite(v, this._objFrm[this._objState[3]], x, y,
                                Math.min(this._objState[5], this._objFrm[this._objState[3]].length -
                                        1), -1, clip);
    }

    /**
     * Decodes one frame and extracts a part chosen by cat: 0 the delay (returns 1), 1 the hit box
     * (returns 2), 2 the _objStims box (returns 4). It returns 0 when the frame does not decode or
     * the box is 0.
     */
    private int readFrameData(int act, int frm, int cat)
    {
        // Every call, whatever cat is, first zeroes the hit box and sets the delay back to 1.
        this._objSize[3] = this._objSize[2] = this._objSize[1] = this._objSize[0] = 0;
        this._sliceDly = 1;
        int t_size = 0;
        if ((t_size = this.engine.data.decodeFrame(this._objFrm[act][frm])) != -1)
        {
            int t_short = 0;
            switch (cat)
            {
                case 0:
                    // The delay sits in bits 26 to 29 of the decoded frame, giving 0 to 15.
                    this._sliceDly = (byte)(t_size >> 26 & 0xF);
                    t_short = 1;
                    break;
                case 1:
                    // Bits 13 to 25 index the packed hit box; bits 0 to 12 index the box read by
                    // category 2.
                    int t_hit = engine.data.rectAt((t_size >> 13) & 0x1FFF);
                    if (t_hit != 0)
                    {
                        // Each of the four bytes is stored as the unsigned offset plus 128: 0x90
                        // gives 16, 0x70 gives -16.
                        this._objSize[0] = (byte)((byte)(t_hit >>> 24) - 128);
                        this._objSize[1] = (byte)((byte)(t_hit >> 16) - 128);
                        this._objSize[2] = (byte)((byte)(t_hit >> 8) - 128);
                        this._objSize[3] = (byte)((byte)t_hit - 128);
                        t_short = 2;
                    }
                    break;
                case 2:
                    int t_sys = engine.data.rectAt(t_size & 0x1FFF);
                    if (t_sys != 0)
                    {
                        this._objStims[0] = (byte)((byte)(t_sys >>> 24) - 128);
                        this._objStims[1] = (byte)((byte)(t_sys >> 16) - 128);
                        this._objStims[2] = (byte)((byte)(t_sys >> 8) - 128);
                        this._objStims[3] = (byte)((byte)t_sys - 128);
                        t_short = 4;
                    }
                    break;
            }
            return t_short;
        }
        return 0;
    }

    /**
     * Rolls a critical, scales the damage and applies the target's resistance, then lowers the
     * target's stats[3] and updates reaction, critical and elite displays.
     */
    private void applyDamage(BattleUnit _aim, byte k, short chance, byte typ)
    {
        // Marks the target with the owner's side flag; the hit scan in update overwrites this with
        // the cast id afterwards.
        _aim.attrs[41] = _owner.attrs[13];
        short t_rand = 10;
        // The multiplier t_rand is in tenths: 10 means no change. A roll within the player's
        // critical chance replaces it with bonusValues[1] plus 3 per level of skill 13.
        int t_value = engine.randomInt(100);
        if (typ == 0)
        {
            t_rand = 10;
        }
        else if (typ == 4)
        {
            // Type 4 adds 10 to the critical chance per level of player skill 3; type 0 never
            // crits.
            if (t_value <=
                engine.player.critBonus + engine.player.stats[8] / 20 + engine.player.statusTimers[0] +
                        engine.player.skills[3][1] * 10)
            {
                t_rand = (short)(engine.bonusValues[1] + engine.player.skills[13][1] * 3);
            }
        }
        else if (t_value <= engine.player.critBonus + engine.player.stats[8] / 20 +
                engine.player.statusTimers[0])
        {
            t_rand = (short)(engine.bonusValues[1] + engine.player.skills[13][1] * 3);
        }
        // Clears the target's statusTimers[9] on every hit, before any re-arm in applyHit.
        _aim.statusTimers[9] = 0;
        if (typ != 0)
        {
            _aim.stats[13] = (short)this._objValue[4];
        }
        else
        {
            // Type 0 deals a percentage of the target's current stats[3]: 5 plus 5 per level of
            // skill 21. 200 at level 2 gives 200*15/100=30.
            _aim.stats[13] = (short)(_aim.stats[3] * (5 + engine.player.skills[21][1] * 5) / 100);
        }
        // A critical multiplier of 15 turns 30 into 45.
        _aim.stats[13] = (short)(_aim.stats[13] * t_rand / 10);
        t_value = 0;
        // Types 1 to 5 pick resistance stats[15] to stats[19]; type 0 has no resistance.
        switch (typ)
        {
            case 1:
                t_value = BattleUnit.scaleChance(_aim.stats[15]);
                break;
            case 2:
                t_value = BattleUnit.scaleChance(_aim.stats[16]);
                break;
            case 3:
                t_value = BattleUnit.scaleChance(_aim.stats[17]);
                break;
            case 4:
                t_value = BattleUnit.scaleChance(_aim.stats[18]);
                break;
            case 5:
                t_value = BattleUnit.scaleChance(_aim.stats[19]);
                break;
        }
        // A scaled resistance of 20 leaves 80 percent: 45 becomes 36.
        _aim.stats[13] = (short)(_aim.stats[13] * (100 - t_value) / 100);
        // Damage text entry: the amount, the length of hitLabels entry 1, and 1.
        short[] t_info =
                {_aim.stats[13], (short)((short[])engine.data.hitLabels.elementAt(1)).length, 1};
        _aim.damageTexts.addElement(t_info);
        if (_aim.attrs[10] == 11)
        {
            _aim.attrs[21] = _aim.attrs[31];
            _aim.attrs[22] = _aim.attrs[32];
        }
        // Units with attrs[10] of 10 or 13 skip the reaction action unless the hit brings stats[3]
        // to zero.
        if (_aim.attrs[10] != 10 && _aim.attrs[10] != 13)
        {
            _aim.setAction(k, k, 8);
            _aim.attrs[42] = 0;
        }
        // An attrs[39] of 1 moves to 2 on any hit.
        if (_aim.attrs[39] == 1) _aim.attrs[39] = 2;
        _aim.stats[3] -= _aim.stats[13];
        // stats[3] is clamped at zero, and the reaction action is forced even for units that
        // skipped it above.
        if (_aim.stats[3] <= 0)
        {
            _aim.stats[3] = 0;
            _aim.attrs[42] = 0;
            _aim.setAction(k, k, 8);
        }
        // Only the first critical hit while critUsed is false sets the markers attrs[43] and
        // attrs[45].
        if (!engine.critUsed && t_rand > 10)
        {
            engine.critUsed = true;
            _aim.attrs[43] = 5;
            _aim.attrs[45] = 4;
        }
        // Targets with attrs[13] above 1 feed the player's gauge: the first one fills all five
        // values, and later hits refresh only the current value when attrs[13] matches the
        // recorded one.
        if (_aim.attrs[13] > 1)
        {
            if (!engine.eliteSeen)
            {
                engine.eliteSeen = true;
                engine.player.flashTimer = 30;
                engine.player.gaugeValues[0] = _aim.stats[5];
                engine.player.gaugeValues[1] = _aim.stats[3];
                engine.player.gaugeValues[2] = _aim.attrs[5];
                engine.player.gaugeValues[3] = _aim.attrs[13];
                engine.player.gaugeValues[4] = _aim.attrs[24];
            }
            else if (_aim.attrs[13] == engine.player.gaugeValues[3])
            {
                engine.player.flashTimer = 30;
                engine.player.gaugeValues[1] = _aim.stats[3];
            }
        }
    }
}
