/*
 * Models one unit on the battle map: its stat and attribute arrays, sprite animation, movement
 * along waypoints or toward a target cell, melee and skill damage against other units, death
 * handling and save-state serialization. allocateArrays must run before stats or attrs are used.
 * The elite flag picks large arrays with skills, status timers and text queues, or small arrays
 * without them, and many methods test attrs.length > 14 to tell the two apart. spawn places the
 * unit and reads its first frame bounds, loadStats fills stats from the unit table, and update
 * then runs each tick, advancing the animation and dispatching on the action code in attrs[10],
 * which setAction writes together with the animation row in attrs[7]. attackTargets writes damage
 * into a target's stats[13], subtracts it from stats[3] and switches the target to the hurt
 * action.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleUnit {
	
	/**
	 * Script opcodes run by update when the unit has no script of its own (attrs[8] not positive),
	 * with 1 passed as the phase argument.
	 */
	private static int[] defaultOpcodes = {
		273678753, 689963808, -1991245422
	};
	
	protected short stats[];//0,1=screen position,2=reset countdown,3=hp,4=mp,5=max hp,6=max mp,10=base damage,11=damage range,12=armor,13=damage taken,14=exp reward,15-19=resists
	protected byte attrs[];//0,1=map cell,2,3=spawn cell,5=level,6=frame,7=animation,8=spell script,9=direction,10=action,11=facing,14-19=equipment,21=animation delay,22=step size
	private byte projectileType = 0;//resist type used by attacks
	/**
	 * Counts update ticks since the last frame change; it is reset to 0 whenever a frame advances,
	 * so animTick == 0 marks the tick on which a new frame started.
	 */
	private byte animTick;
	protected GameContext game;
	private ScriptInterpreter ai;
	private ActionHandler effects;
	protected boolean inView;
	/**
	 * Animation rows indexed by attrs[7], each a list of encoded frame entries indexed by
	 * attrs[6]; null means the unit has no sprite, and several methods fall back to cell-based
	 * logic in that case.
	 */
	protected short frames[][];
	protected short overlayFrames[];//animation overlay frames
	protected int flags;//0-3=animation interval,4-9=unit type,16-31=unit lookup filters
	protected byte skills[][];//0=category,1=level,2,4=power,5=power growth
	/**
	 * One entry per spawn id from loadStats: byte 0 is a position value, followed by pairs of
	 * chance and monster type; writeState saves each entry with a one-byte length prefix.
	 */
	protected byte spawnData[][];
	protected Vector events;
	/**
	 * Queue of short[3] entries {damage, remaining ticks, chance multiplier}; update counts
	 * element 1 down and drops entries at zero, and draw uses element 2 to choose the label style.
	 */
	protected Vector damageTexts;
	protected byte auxBytes[];
	/**
	 * Queue of byte[2] map cells; the moving state steers toward the first one and drops it once
	 * within one step size.
	 */
	protected Vector waypoints;
	private byte attackSpeed;//animation delay multiplier
	protected byte hitOffset[];//attack rect relative to frame dimensions
	protected byte boundsOffset[];//on screen bounds relative to frame dimensions
	protected short spriteHeight;//height of current frame
	protected short spriteWidth;//width of current frame
	protected byte statusTimers[];//0-7=bonuses,8-13=status timers
	protected byte critBonus;//critical bonus rate
	protected boolean actedThisTurn;//whether unit has acted this turn
	protected boolean pendingAttack;//whether this unit is next to perform an attack
	protected boolean flagged;
	/**
	 * Index of the frame set, written to save data; spawn leaves it at -1 when no frames are
	 * given.
	 */
	protected int frameSetId;
	/**
	 * Recorded in spawn and written first by writeState, so readState can allocate arrays of the
	 * right size before reading into them.
	 */
	private boolean isElite;
	/**
	 * Counted down every second global frame in update; the player's value gates the HP and MP
	 * leech in attackTargets.
	 */
	protected byte cooldown = 0;
	/**
	 * The player's counter is counted down in each animating unit's update; while it is positive,
	 * only type-1 attackers can land hits.
	 */
	protected byte counter = 0;
	protected boolean active = false;//whether special state is active
	protected short extraDamage = 0;//temporary extra health buffer
	private boolean missedLast = false;//whether the previous attack missed
	private SaveManager saveManager;
	
	/**
	 * Caches the interpreter and action handler from the context; stats and attrs stay null until
	 * allocateArrays is called.
	 */
	public BattleUnit(GameContext game)
	{
		this.game = game;
		ai = game.interpreter;
		effects = game.actions;
		waypoints = new Vector();
		hitOffset = new byte[4];
		boundsOffset = new byte[4];
		attackSpeed = 1;
	}
	
	/**
	 * Elite units get 20 stats, 49 attributes, 22 skill rows, the event and text vectors and 14
	 * status timers; other units get only 3 stats and 14 attributes, so code reading higher
	 * indices must first check attrs.length > 14.
	 */
	final void allocateArrays(boolean elite)
	{
		if(elite)
		{
			skills = new byte[22][6];
			stats = new short[20];
			attrs = new byte[49];
			events = new Vector();
			damageTexts = new Vector();
			statusTimers = new byte[14];
		}
		else
		{
			stats = new short[3];
			attrs = new byte[14];
		}
		
		attrs[7] = -1;//no animation set yet
	}
	
	/**
	 * True when no animation row is set, when the action is dying (5), or, with disableAtMax, when
	 * the unit type in flags bits 4-9 is 15 or more; attackTargets uses that last test to skip
	 * such units as targets.
	 */
	final boolean isDisabled(boolean disableAtMax)
	{
		if(attrs[7] < 0)
			return true;
		
		if(attrs[10] == 5)//dead unit
			return true;
		
		if(disableAtMax)
		{
			if(((flags >> 4) & 0x3F) >= 15)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the unit's screen rectangle around its projected tile position and tests it against
	 * clip; enabled sprite units use the boundsOffset read from frame data.
	 */
	final boolean hitTest(short clip[])
	{
		int x1 = boundsOffset[0];
		int y1 = boundsOffset[1];
		int x2 = boundsOffset[2];
		int y2 = boundsOffset[3];
		// Sprite-less units use a box of half game.size[10] and game.size[11] plus 2 in each
		// direction; for example a size[10] of 16 gives x offsets -10..10.
		if(frames == null)
		{
			x1 = -((game.size[10]>>1)+2);
			y1 = -((game.size[11]>>1)+2);
			x2 = (game.size[10]>>1)+2;
			y2 = (game.size[11]>>1)+2;
		}
		else if(isDisabled(false))
			return false;
		
		short unitPos[] = game.projectTile(stats[0],stats[1],null,false);
		
		short rect[] = {
			(short)(unitPos[0]+x1),(short)(unitPos[1]+y1),(short)(unitPos[0]+x2),(short)(unitPos[1]+y2)
		};
		
		return DataUtil.overlaps(clip,rect);
	}
	
	/**
	 * Records the previous direction, new action and facing, then chooses the animation row in
	 * attrs[7] from the action and direction; most actions also rewind the frame index attrs[6] to
	 * 0.
	 */
	final void setAction(int oldDir, int dir, int act)
	{
		attrs[9] = (byte)oldDir;
		attrs[10] = (byte)act;
		attrs[11] = (byte)dir;
		// Clears the marker in attrs[41] that attackTargets sets to the attacker's attrs[13];
		// until this clear, attackers with that same attrs[13] value skip this unit.
		if(attrs.length > 14)
			attrs[41] = -1;
		// Resets the delay multiplier; applyFrameData may raise it again on the next frame.
		attackSpeed = 1;
		
		// Without frames there is no row to show, so attrs[7] = -1 keeps draw from drawing and
		// makes isDisabled return true.
		if(frames == null)
		{
			attrs[7] = -1;
			return;
		}
		
		switch(attrs[10])
		{
			case 0://idle
			case 7:
				attrs[12] = 0;
				attrs[6] = 0;
				attrs[7] = (byte)dir;
				return;
				
			case 1://moving
				attrs[6] = 0;
				// Moving rows are 4..7: action 1 shifted left by 2 adds 4, so direction 2 gives
				// row 6.
				attrs[7] = (byte)(dir+(attrs[10]<<2));
				return;
				
			case 2:
				attrs[6] = 0;
				attrs[7] = (byte)(dir+54);
				return;
				
			case 3://attacking
				attrs[6] = 0;
				// With attrs[13] == 1 the row is dir+20+4 per combo step attrs[12], otherwise
				// dir+12+4 per step; direction 1 at step 2 gives row 29 or 21.
				if((attrs[13] == 1))
				{
					game.player.pendingCycle = true;
					attrs[7] = (byte)(dir+20+(attrs[12]<<2));
				}
				else
					attrs[7] = (byte)(dir+12+(attrs[12]<<2));
				return;
				
			case 5://dying
				attrs[6] = 0;
				attrs[7] = (byte)(dir+8);
				return;
				
			case 6:
				attrs[6] = 0;
				if((attrs[13] == 1))
					attrs[7] = (byte)(dir+16);
				else
					attrs[7] = (byte)(dir+12);
				return;
				
			case 8://hurt
				attrs[6] = 0;
				attrs[7] = (byte)(dir+8);
				return;
				
			case 9:
				attrs[6] = 0;
				attrs[7] = (byte)(dir+12);
				return;
				
			// Action 10 uses the fixed row 40 regardless of direction, and neither it nor action
			// 11 rewinds the frame index.
			case 10:
				attrs[7] = 40;
				return;
				
			case 11:
				attrs[7] = (byte)(dir+41);
				return;
				
			case 12:
				attrs[6] = 0;
				attrs[7] = (byte)(dir+42);
				return;
				
			case 13:
				attrs[6] = 0;
				attrs[7] = (byte)(dir+46);
				return;
				
			case 14:
				attrs[6] = 0;
				attrs[7] = (byte)(dir+50);
				return;
				
			default:
				attrs[12] = 0;
				attrs[6] = 0;
				attrs[7] = (byte)dir;
				return;
		}
	}
	
	/**
	 * Fills stats and attributes from unit-table row unitNum, or with levelUp only applies growth;
	 * sprite-less units and unit type 50 are left unchanged.
	 */
	final void loadStats(int level, int unitNum, int mult, boolean levelUp)
	{
		if(frames == null || ((flags>>4)&63) == 50)
			return;
		
		int lvl;
		attrs[5] = (byte)level;
		
		// Level-up path: at a level above 99 the level is clamped and no growth is applied;
		// otherwise stats 5-9 grow by the player's class growth times mult times unitNum, HP and
		// MP are refilled, and each resist 15-19 gains 3 when mult is 3, else 1.
		if(levelUp)
		{
			if(attrs[5] > 99)
			{
				attrs[5] = 99;
				return;
			}

			for(lvl = 0; lvl < 5; lvl++)
				stats[lvl+5] += game.player.classGrowth[game.player.classIndex][lvl] * mult * unitNum;

			stats[3] = stats[5];
			stats[4] = stats[6];

			for(lvl = 0; lvl < 5; lvl++)
			{
				if(mult == 3)
					stats[lvl+15] += 3;
				else
					stats[lvl+15]++;
			}

			return;
		}

		if(attrs[5] <= 0)//level not set yet, derive it from the player's level
		{
			attrs[5] = game.player.attrs[5];
			// Adds roll(5)-1 to the player's level, then clamps the result into 1..99.
			attrs[5] += game.roll(5)-1;
			if(attrs[5] < 1)
				attrs[5] = 1;
			else if(attrs[5] > 99)
				attrs[5] = 99;
		}

		attrs[20] = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 10, 0, null, false);
		attrs[21] = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 11, 0, null, false);//animation delay
		// attrs[31] and attrs[32] keep the base delay and step size so status effects and special
		// actions can change attrs[21] and attrs[22] and later restore them.
		attrs[31] = attrs[21];
		attrs[22] = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 12, 0, null, false);//step size
		attrs[32] = attrs[22];
		attrs[30] = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 21, 0, null, false);
		for(lvl = 0; lvl < 6; lvl++)
			attrs[lvl+14] = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, lvl+13, 0, null, false);//equipped items

		//split the value into four decimal digits
		lvl = 0;
		int div = 1000;
		// Column 2 is stored one decimal digit per byte in attrs[23..26]; 1203 gives 1, 2, 0, 3.
		// computeDirection reads attrs[23] as a movement mode.
		short arrayNum = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 2, 0, null, false);
		for(int i = 0; i < 4; i++)
		{
			attrs[i+23] = (byte)(arrayNum/div);
			arrayNum -= attrs[i+23]*div;
			div /= 10;
		}

		// attrs[39] copies the second digit; attackTargets changes it from 1 to 2 when the unit is
		// hit.
		attrs[39] = attrs[24];
		// Column 20 holds two '%'-separated lists split on '/': spawn-table ids and matching
		// positions. Each id's spawn-table row gives '/'-lists of chances and monster types,
		// interleaved after the position byte; position 3 with chances 40/60 and types 5/6 becomes
		// {3,40,5,60,6}.
		String str[] = {""};
		DataUtil.lookupValue(game.data.unitTable, unitNum, 20, 0, str, false);
		if(!str[0].equals(""))
		{
			str = DataUtil.split(str[0], '%');
			String monsterIds[] = DataUtil.split(str[0], '/');
			String monsterPos[] = DataUtil.split(str[1], '/');
			String spawnChance[] = {""};
			String monsterTypes[] = {""};
			spawnData = new byte[monsterIds.length][];
			for(int i = 0; i < monsterIds.length; i++)
			{
				DataUtil.lookupValue(game.data.spawnTable, Integer.parseInt(monsterIds[i]), 0, 0, spawnChance, false);
				DataUtil.lookupValue(game.data.spawnTable, Integer.parseInt(monsterIds[i]), 1, 0, monsterTypes, false);
				spawnChance = DataUtil.split(spawnChance[0], '/');
				monsterTypes = DataUtil.split(monsterTypes[0], '/');

				spawnData[i] = new byte[1+(spawnChance.length<<1)];
				spawnData[i][0] = (byte)Integer.parseInt(monsterPos[i]);
				for(int j = 0; j < spawnChance.length; j++)
				{
					spawnData[i][1+(j<<1)] = (byte)Integer.parseInt(spawnChance[j]);
					spawnData[i][1+(j<<1)+1] = (byte)Integer.parseInt(monsterTypes[j]);
				}
			}
		}

		// Column 22 lists initial skills as ids '%' levels; ids 15 and 16 instead set the status
		// inflict chances in statusTimers[2] and statusTimers[6] that attackTargets rolls against.
		str[0] = "";
		DataUtil.lookupValue(game.data.unitTable, unitNum, 22, 0, str, false);//initial skills
		if(!str[0].equals(""))
		{
			str = DataUtil.split(str[0], '%');
			String spellIds[] = DataUtil.split(str[0], '/');
			String extra[] = DataUtil.split(str[1], '/');
			for(int i = 0; i < spellIds.length; i++)
			{
				byte eventId = (byte)Integer.parseInt(spellIds[i]);
				if(eventId == 15)//special value for the initial status inflict chance
					statusTimers[2] = (byte)Integer.parseInt(extra[i]);
				else if(eventId == 16)//special value for the initial status inflict chance
					statusTimers[6] = (byte)Integer.parseInt(extra[i]);
				else
				{
					skills[eventId][0] = ActionHandler.categoryOf(eventId);
					skills[eventId][1] = (byte)Integer.parseInt(extra[i]);
					skills[eventId][3] = (byte)DataUtil.lookupValue(game.data.dataSource, eventId, 1, 0, null, false);
					skills[eventId][5] = (byte)DataUtil.lookupValue(game.data.dataSource, eventId, 8, 0, null, false);
					byte power = (byte)DataUtil.lookupValue(game.data.dataSource, eventId, 4, 0, null, false);//base power
					// Power grows by half the growth percent per level above 1: power 20 at level
					// 3 with growth 10 gives 20 + (20*2*10/2)/100 = 22, stored in both slots 2 and
					// 4.
					skills[eventId][4] = skills[eventId][2] = (byte)(power+((((power*(skills[eventId][1]-1))*skills[eventId][5])/2)/100));
					effects.refreshPanels(eventId);
				}
			}
		}

		// Stats 5-9, base damage and armor are each raised by growth percent per level: base 50,
		// growth 2, level 10 gives 50 + 50*2*10/100 = 60.
		byte growth = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 23, 0, null, false);
		for(int i = 0; i < 5; i++)
		{
			stats[i+5] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, i+3, 0, null, false);
			stats[i+5] += stats[i+5]*growth*attrs[5]/100;
		}
		stats[10] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 8, 0, null, false);//base damage
		stats[10] += stats[10]*growth*attrs[5]/100;
		stats[12] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 9, 0, null, false);//base armor
		stats[12] += stats[12]*growth*attrs[5]/100;

		//equip items
		if(attrs[13] == 1)//stats come from the player's equipment
		{
			// Copies the player's equipment ids into equipSlots with rank 0 and the active flag,
			// and marks each equipped item discovered when its index fits the discovered array.
			for (lvl = 0; lvl < game.player.equipSlots.length; lvl++)
			{
				game.player.equipSlots[lvl][0] = game.player.attrs[lvl+14];
				game.player.equipSlots[lvl][1] = 0;//rank
				game.player.equipSlots[lvl][2] = 1;//active
				game.player.equipSlots[lvl][3] = (byte)DataUtil.lookupValue(game.data.itemTable, game.player.attrs[lvl+14]-1, 1, 0, null, false);
				if(game.player.attrs[lvl+14] > 0 && (game.player.attrs[lvl+14]-1) < game.player.discovered.length)
					game.player.discovered[game.player.attrs[lvl+14]-1] = 1;
			}

			// The 25 percent set bonus applies when slots 15, 16 and 17 share a positive gear
			// kind; it raises armor from every non-weapon slot and positive stat bonuses from
			// slots 1-3, and lets slots 1-3 apply their bonus properties.
			int bonus = 0;
			if(attrs[15] != 0 && game.gearKind(attrs[15])>0 && game.gearKind(attrs[15]) == game.gearKind(attrs[16]) && game.gearKind(attrs[15]) == game.gearKind(attrs[17]))
				bonus = 25;//bonus for equipping all items from same set

			for (lvl = 0; lvl < 6; lvl++)
			{
				if(attrs[lvl+14] == 0)
					continue;

				// Item rank raises each item value by 20 percent per rank: rank 2 turns 10 into
				// 14.
				int multi = game.player.equipSlots[lvl][1] * 20;
				byte propMask = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, 2, 0, null, false);//get property mask
				if(lvl != 0)
				{
					short arr = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, 7, 0, null, false);
					arr += (arr * multi)/100;
					stats[12] += arr + (arr * bonus)/100;//armor value
				}
				else//weapon
				{
					short arr = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, 6, 0, null, false);
					arr += (arr * multi)/100;
					stats[10] += arr;//base damage
					arr = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, 7, 0, null, false);
					arr += (arr * multi)/100;
					stats[11] = arr;//damage range
				}

				byte bonusId = 0;
				// Bits 0-4 of the property mask choose which of stats 5-9 get a bonus; the values
				// sit in consecutive item columns starting at 3, so the n-th set bit reads column
				// 3+n.
				if(propMask > 0)
				{
					for(int i = 0; i < 5; i++)
					{
						if(((propMask>>i)&0x1) == 1)
						{
							short arr = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, bonusId+3, 0, null, false);
							arr = (short)(arr+((arr*multi)/100));
							if((lvl > 0 && lvl < 4) && arr > 0)
								arr = (short)(arr+((arr * bonus)/100));
							stats[i+5] += arr;
							bonusId++;
						}
					}
				}

				// Bits 0-7 choose statusTimers entries 0-7, the bonus slots, reading consecutive
				// columns from 9; weapon and slots 4 and 5 always apply them.
				propMask = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, 8, 0, null, false);//get bonus properties
				if(propMask != 0 && (lvl == 0 || lvl == 4 || lvl == 5 || bonus > 0))
				{
					bonusId = 0;
					for(int i = 0; i < 8; i++)
					{
						if(((propMask>>i)&0x1) == 1)
						{
							short arr = (byte)DataUtil.lookupValue(game.data.itemTable, attrs[lvl+14]-1, bonusId+9, 0, null, false);
							statusTimers[i] += arr+((arr * multi)/100);
							bonusId++;
						}
					}
				}
			}
		}
		else//default damage range
			stats[11] = (short)((stats[10] * 20)/100);

		stats[14] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 19, 0, null, false);//exp reward
		critBonus = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 30, 0, null, false);
		projectileType = (byte)DataUtil.lookupValue(game.data.unitTable, unitNum, 29, 0, null, false);
		stats[15] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 24, 0, null, false);//resists
		stats[16] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 25, 0, null, false);
		stats[17] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 26, 0, null, false);
		stats[18] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 27, 0, null, false);
		stats[19] = (short)DataUtil.lookupValue(game.data.unitTable, unitNum, 28, 0, null, false);

		// HP and MP start full at the computed maxima.
		stats[3] = stats[5];
		stats[4] = stats[6];
	}

	/**
	 * Places the unit at map cell (mapX,mapY), also kept as its spawn cell, and converts it to
	 * world position in stats[0..1]; with a frame set it loads flags and frames, reads the
	 * on-screen bounds of row 0 frame 0, and measures the sprite size from that frame's computed
	 * bounds.
	 */
	final void spawn(int mapX, int mapY, short frmSet[][], int flg, int scriptId, int setId)
	{
		attrs[0] = attrs[2] = (byte)mapX;
		attrs[1] = attrs[3] = (byte)mapY;
		if(attrs.length > 14)
		{
			// No target cell yet; the moving state treats -1 in attrs[27] or attrs[28] as no
			// destination.
			attrs[27] = -1;
			attrs[28] = -1;
			isElite = true;
		}
		else
			isElite = false;
		inView = false;
		game.toWorld(attrs[2], attrs[3], stats);
		attrs[8] = (byte)scriptId;
		// attrs[7] = -1 keeps the unit undrawn and disabled until setAction picks an animation
		// row.
		attrs[7] = -1;
		this.frameSetId = -1;
		if(frmSet != null)
		{
			flags = flg;
			this.frames = frmSet;
			this.frameSetId = setId;
			applyFrameData(0, 0, 2, 2);
			short sprRect[] = new short[4];
			short frm[] = frames[0];
			game.data.computeBounds(mapX,mapY, frm[0], sprRect, -1);
			spriteWidth = (short)(sprRect[2]-sprRect[0]);
			spriteHeight = (short)(sprRect[3]-sprRect[1]);
		}
		stats[2] = 0;
		actedThisTurn = false;
		pendingAttack = false;
		flagged = false;
	}
	
	/**
	 * Below version 2 returns the world y; otherwise a value that rises with map row and falls
	 * with column: cell x 3, y 5 gives 5*100+100-3 = 597.
	 */
	final int getDelay(int version)
	{
		if(version < 2)
			return stats[1];
		else
			return ((attrs[1]*100)+100)-attrs[0];
	}

	/**
	 * Decides visibility, sets bit value 2 in game.dirtyFlags when it changed since the last call,
	 * and returns it.
	 */
	final boolean updateInView(short rect[])
	{
		boolean isInView;
		if(isInView = (attrs[7] >= 0 || frames == null))
		{
			// Sprite-less units are visible when their map cell lies inside game.bounds[2..5]
			// widened by one cell on each side; units with frames but no row are never visible.
			if(frames == null)
				isInView = attrs[0] >= game.bounds[2]-1 && attrs[0] < game.bounds[4]+1 && attrs[1] >= game.bounds[3]-1 && attrs[1] < game.bounds[5]+1;
			else
			{
				short sprRect[] = new short[4];//onscreen rect relative resolution
				int x = stats[0]+game.bounds[6];//cell screen x
				int y = stats[1]+game.bounds[7];//cell screen y
				short tempFrm[] = frames[this.attrs[7]];
				// Clamps the frame index to the row length because update lets attrs[6] run up to
				// overlayFrames' length when that is longer.
				int frm = Math.min(this.attrs[6], tempFrm.length-1);
				game.data.computeBounds(x,y,tempFrm[frm], sprRect, -1);
				isInView = DataUtil.overlaps(rect, sprRect);
			}
		}
		if(inView != isInView)
		{
			game.dirtyFlags |= 2;
			inView = isInView;
		}
		
		return isInView;
	}
	
	/**
	 * Draws the body frame, then on elite-size units the hit effect, damage labels and status
	 * effect sprites at the same screen position.
	 */
	final void draw(Graphics g, short clip[])
	{
		if(attrs[7] < 0)
			return;
		
		int x = stats[0]+game.bounds[6];//cell screen x
		int y = stats[1]+game.bounds[7];//cell screen y
		game.data.drawSprite(g, frames[this.attrs[7]], x,y, Math.min(this.attrs[6], frames[this.attrs[7]].length-1), -1, clip);
		if(attrs.length > 14)
		{
			// attrs[43] counts down the hit effect and attrs[45] picks its frame set; values 4 and
			// 5 switch to effect type 1 frames 0 and 1, and the drawn frame is the remaining count
			// taken from the end of the sequence.
			if(attrs[43] > 0)
			{
				int type = 0;
				byte frm = attrs[45];
				if(attrs[45] == 4)
				{
					type = 1;
					frm = 0;
				}
				else if(attrs[45] == 5)
				{
					type = 1;
					frm = 1;
				}
				game.data.drawSprite(g, game.data.frameSets[game.effectIds[0][type]][frm], x,y-5, game.data.frameSets[game.effectIds[0][type]][frm].length-attrs[43], -1, clip);
			}
			if(damageTexts != null)
			{
				for(int i = 0; i < damageTexts.size(); i++)
				{
					short txt[] = (short[])damageTexts.elementAt(i);
					// Entries whose multiplier exceeds 10, a critical hit in attackTargets, use
					// the critical label style; element 1 counts down, so 6 minus it steps through
					// the label frames.
					if(txt[2] > 10)
						game.data.drawLabel(g, game.data.critLabels, x, y-spriteHeight, 6-txt[1], ""+txt[0], clip);
					else
						game.data.drawLabel(g, game.data.hitLabels, x, y-spriteHeight, 6-txt[1], ""+txt[0], clip);
				}
			}
			// attrs[46] is the dying countdown set to 7 by the hurt state; 7 minus it selects the
			// frame of the effect drawn in the facing direction.
			if(attrs[46] > 0)
				game.data.drawSprite(g, game.data.frameSets[game.effectIds[0][2]][attrs[11]], x,y-(spriteHeight/3), 7-attrs[46], -1, clip);
			// attrs[47] counts down in update, and 9 minus it gives the effect frame.
			if(attrs[47] > 0)
				game.data.drawSprite(g, game.data.frameSets[game.effectIds[0][1]][2], x,y, 9-attrs[47], -1, clip);
			// Active statusTimers[9] and [12] show looping effects driven by the global frame
			// tick.
			if(statusTimers != null && statusTimers[9] > 0)
				game.data.drawSprite(g, game.data.frameSets[game.effectIds[1][1]][0], x,y, game.frameTicks[0], -1, clip);
			if(statusTimers != null && statusTimers[12] > 0)
				game.data.drawSprite(g, game.data.frameSets[game.effectIds[1][8]][0], x,y, game.frameTicks[0], -1, clip);
		}
	}

	/**
	 * Draws overlayFrames above the unit, raised by the sprite height and lowered by half the step
	 * size, in step with the body frame index.
	 */
	final void drawOverlay(Graphics g, short clip[])
	{
		if(overlayFrames != null)
			game.data.drawSprite(g, overlayFrames, stats[0]+game.bounds[6], stats[1]+game.bounds[7]-spriteHeight+(game.stepSize[1]/2), Math.min(attrs[6], overlayFrames.length-1), -1, clip);
	}

	//hooks for subclasses
	void onTurnStart(int version, boolean animEnded)
	{
	}
	
	/**
	 * Empty here; update calls it every tick while the action is 10, 11 or 13, passing the unit
	 * type from flags and the action code.
	 */
	void onStepEnd(int version, byte action)
	{
	}

	/**
	 * Runs the unit's script in mode 2 if it has one, resets it to idle in its facing, then hides
	 * it with attrs[7] = -1 so isDisabled now reports it disabled.
	 */
	void die() {
		if (attrs[8] > 0)//spell attack
			game.interpreter.runOpcodes(game.scripts[attrs[8]], 2, game.scriptPhase(-1,attrs[8],0,false),game.scriptPhase(-1,0,0,false),game.scriptTexts[attrs[8]],this);
		setAction(attrs[9], attrs[11], 0);
		attrs[7] = -1;
		// On game.level 3, for unit type 9: when the condition check passes and the global flag is
		// unset, the flag is set, 5000 gold is added and slot 2 is saved; otherwise, while the
		// flag is unset, the game is paused.
		if (game.level == 3 && ((flags >> 4)&63) == 9)
		{
			if (DataUtil.flags[1] != 1 && DataUtil.counters[2] < 2 && game.checkCondition(8, " IF12", 2, 2))
			{
				DataUtil.flags[1] = 1;
				game.player.gold = game.player.gold + 5000;
				saveManager = new SaveManager(game);
				saveManager.saveSlot(2);
				saveManager.save();
				saveManager = null;
			} else if (DataUtil.flags[1] != 1)
				game.paused = true;
		}
	}
	
	/**
	 * Kept below 127 so the byte animTick never overflows before the modulo.
	 */
	private static final int ANIM_TICK_THRESHOLD = 126;
	
	/**
	 * Reads what writeState wrote, in the same order: elite flag, stats and overlay arrays, attrs,
	 * both offset arrays, sprite size, frame set id and flags, then for elite-size units the
	 * status timers, skill rows and spawn entries.
	 */
	final void readState(DataInputStream dat) throws IOException
	{
		isElite = dat.readBoolean();
		// allocateArrays sizes attrs, the offsets and statusTimers for the read calls below; its
		// stats array is replaced by the one read next.
		allocateArrays(isElite);
		stats = (short[])DataUtil.readArray(dat, 0, 2);
		overlayFrames = (short[])DataUtil.readArray(dat, 0, 2);
		dat.read(attrs);
		dat.read(hitOffset);
		dat.read(boundsOffset);
		spriteHeight = dat.readShort();
		spriteWidth = dat.readShort();
		frameSetId = dat.readInt();
		flags = dat.readInt();
		if(attrs.length > 14)//unit has extra data
		{
			// Units whose attrs[13] is not 1 come back with full HP.
			if(attrs[13] != 1)
				stats[3] = stats[5];
			dat.read(statusTimers);
			int numMoves = dat.readInt();
			// The skill row count comes from the stream, so it can differ from the 22 rows
			// allocateArrays creates.
			skills = new byte[numMoves][6];
			for(int i = 0; i < numMoves; i++)
			{
				dat.read(skills[i]);
			}
			byte numEvents;
			// A zero count leaves spawnData as it was.
			if((numEvents = dat.readByte()) != 0)
			{
				spawnData = new byte[numEvents][];
				for(int i = 0; i < numEvents; i++)
				{
					byte eventLen = dat.readByte();
					spawnData[i] = new byte[eventLen];
					dat.read(spawnData[i]);
				}
			}
		}
	}
	
	/**
	 * Lengths of attrs, hitOffset, boundsOffset and statusTimers are not written; readState relies
	 * on allocateArrays recreating the same sizes from the elite flag.
	 */
	final void writeState(DataOutputStream dat) throws IOException
	{
		dat.writeBoolean(isElite);
		DataUtil.writeArray(dat, stats, 2);
		DataUtil.writeArray(dat, overlayFrames, 2);
		dat.write(attrs);
		dat.write(hitOffset);
		dat.write(boundsOffset);
		dat.writeShort(spriteHeight);
		dat.writeShort(spriteWidth);
		dat.writeInt(frameSetId);
		dat.writeInt(flags);
		if(attrs.length > 14)
		{
			dat.write(statusTimers);
			dat.writeInt(skills.length);
			for(int i = 0; i < skills.length; i++)
			{
				dat.write(skills[i]);
			}
			if(spawnData == null)
				dat.writeByte(0);
			else
			{
				dat.writeByte(spawnData.length);
				for(int i = 0; i < spawnData.length; i++)
				{
					dat.writeByte(spawnData[i].length);
					dat.write(spawnData[i]);
				}
			}
		}
	}
	
	/**
	 * Fills dirs with a direction order toward a world point: dirs[0] is the main direction,
	 * dirs[1] and dirs[2] the two perpendicular choices, dirs[3] the opposite, and dirs[4] the
	 * direction used for the animation row. 0 and 2 follow the sign of yDiff, 1 and 3 the sign of
	 * xDiff.
	 */
	final void computeDirection(byte dirs[], int destX, int destY)
	{
		short pos[];
		int x = stats[0];
		int y = stats[1];
		// The target is pushed ten times further along the same line before projecting to a map
		// cell, so short distances still give a cell offset; from x 100 toward 103 the probe x is
		// 130.
		x = (x+((destX-x)*10));
		y = (y+((destY-y)*10));
		int xDiff = (pos = game.projectTile(x, y, null, true))[0]-attrs[0];
		int yDiff = pos[1]-attrs[1];
		
		// The axis with the larger cell difference wins; ties go to the horizontal branch.
		if(Math.abs(yDiff) > Math.abs(xDiff))
		{
			if(yDiff > 0)
			{
				dirs[0] = 0;
				dirs[4] = 0;
				dirs[3] = 2;
			}
			else
			{
				dirs[0] = 2;
				dirs[4] = 2;
				dirs[3] = 0;
			}

			if(xDiff > 0)
			{
				dirs[1] = 1;
				dirs[2] = 3;
				
				// With movement mode attrs[23] 3, the animation direction dirs[4] becomes the
				// horizontal one when the main direction is 2 with x rising, or 0 with x not
				// rising.
				if(attrs[23] == 2)
					return;
				else if(attrs[23] == 3 && dirs[0] == 2)
					dirs[4] = 1;
			}
			else
			{
				dirs[1] = 3;
				dirs[2] = 1;
				
				if(attrs[23] == 2)
				{
					if(dirs[0] == 0)
						return;
				}
				else
				{
					if(attrs[23] == 3 && dirs[0] == 0)
						dirs[4] = 3;
				}
			}
		}
		else
		{
			if(xDiff > 0)
			{
				dirs[0] = 1;
				dirs[4] = 1;
				dirs[3] = 3;
			}
			else
			{
				dirs[0] = 3;
				dirs[4] = 3;
				dirs[3] = 1;
			}

			if(yDiff > 0)
			{
				dirs[1] = 0;
				dirs[2] = 2;
			}
			else
			{
				dirs[1] = 2;
				dirs[2] = 0;
			}
		}
	}
	
	/**
	 * Returns 1 for unit types 2-14 and 0 otherwise; attackTargets only lets units with different
	 * values hit each other.
	 */
	private int getStanceFlag()
	{
		int levelNum = (flags >> 4)&63;
		if(levelNum > 1 && levelNum < 15)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Mode 0 or above runs the unit's script, or defaultOpcodes, and returns the interpreter's
	 * result. A negative mode advances animation, timers and the action state machine by one tick
	 * and returns false, except that a blocked type-1 mover returns true. A paused game always
	 * returns false.
	 */
	final boolean update(int mode, int turnArg)
	{
		if(game.paused)
			return false;

		int levelNum = (flags >> 4)&63;
		if(mode >= 0)
		{
			// Scripts only run for unit types above 0 or for sprite-less units.
			if(levelNum > 0 || frames == null)
			{
				if(attrs[8] > 0)//spell attack
					return game.interpreter.runOpcodes(game.scripts[attrs[8]], mode, game.scriptPhase(-1,attrs[8],0,false),game.scriptPhase(-1,0,0,false),game.scriptTexts[attrs[8]],this);
				else
					return game.interpreter.runOpcodes(defaultOpcodes, mode, 1,game.scriptPhase(-1,0,0,false),game.scriptTexts[0],this);
			}
			else
				return false;
		}
		
		boolean didUpdate = false;
		boolean animEnded = false;
		if(attrs[7] >= 0 && frames != null)
		{
			animTick++;
			animTick %= ANIM_TICK_THRESHOLD;
			int ticks = flags&0xF;//get animation tick flag
			// Type 50 units skip the effect and timer countdowns and keep the flag-based frame
			// interval instead of attrs[21] times attackSpeed.
			if(levelNum != 50)
			{
				if(attrs[43] > 0)//hit sprite
				{
					attrs[43]--;
					if(attrs[45] == 4 && attrs[43] == 3)
					{
						game.camera.shakeTime = 3;
						game.camera.shakeFlags = 0;
						game.critUsed = false;
					}
				}
				if(attrs[47] > 0)
					attrs[47]--;
				if(attrs[48] > 0)
					attrs[48]--;
				// Status timers tick every second global frame; timer 8 halves the delay and timer
				// 10 doubles it while active, and both restore the base delay and step size when
				// they run out. A base delay of 4 gives 2 under timer 8 and 8 under timer 10.
				if(game.frameTicks[0]%2 == 0)//status timer
				{
					for(int i = 0; i < 3; i++)
					{
						if(statusTimers[i+8] > 0)
						{
							if(i == 0)
							{
								attrs[21] = (byte)(attrs[31]/2);
								attrs[22] = attrs[32];
							}
							else if(i == 2)
							{
								attrs[21] = (byte)(attrs[31]<<1);
								attrs[22] = attrs[32];
							}
							statusTimers[i+8]--;
							if(statusTimers[i+8] <= 0)//status timer end
							{
								attrs[21] = attrs[31];
								attrs[22] = attrs[32];
							}
						}
					}
					if(game.player.counter > 0)
					{
						game.player.counter--;
						if(game.player.counter <= 0)
							game.player.counter = 0;
					}
					if(cooldown > 0)
						cooldown--;
				}
				// Labels age in one pass and are removed in a second; removeElementAt(i--) keeps
				// the index on the element that slid into the freed slot.
				if(damageTexts != null && damageTexts.size() != 0)
				{
					for(int i = 0; i < damageTexts.size(); i++)
					{
						short txt[] = (short[])damageTexts.elementAt(i);
						if(txt[1] > 0)
							txt[1]--;
					}
					for(int i = 0; i < damageTexts.size(); i++)
					{
						short txt[] = (short[])damageTexts.elementAt(i);
						if(txt[1] <= 0)
							damageTexts.removeElementAt(i--);
					}
				}
				ticks = attrs[21]*attackSpeed;//animation delay
			}
			// With a delay of 2 or more, the frame only advances when animTick is a multiple of
			// it; 0 or 1 advances every tick. Delay 3 with attackSpeed 2 advances every 6th tick.
			if(ticks >= 2 && animTick%ticks != 0)//not time for the next frame yet
			{
			}
			else
			{
				animTick = 0;
				
				// The cycle length is the longer of the body row and overlayFrames, so both wrap
				// together; animEnded marks the wrap back to frame 0.
				int frameCount = frames[this.attrs[7]].length;
				if(overlayFrames != null && frameCount < overlayFrames.length)
					frameCount = overlayFrames.length;
				if(this.attrs[6]+1 < frameCount)
					this.attrs[6]++;//next frame
				else
				{
					this.attrs[6] = 0;//back to first frame
					animEnded = true;
				}
				
				// Frame data is applied only while the index is inside the body row; property 0
				// reads the per-frame delay multiplier.
				if(this.attrs[6] < frames[this.attrs[7]].length)
					applyFrameData(this.attrs[7], this.attrs[6], 0, levelNum);
				
				game.dirtyFlags |= 1;
				didUpdate = true;
			}
		}
		
		switch(attrs[10])//check action state and call action handler
		{
			case 0://idle
				// Counts attrs[4] down to zero; at each animation wrap, units of type above 1 let
				// the AI choose the next action.
				if(attrs[4] > 0)
					attrs[4]--;

				if(animEnded && levelNum > 1)
					ai.updateMonster(this, 0, 0, levelNum);
				
				break;
				
			case 1://moving
				if(frames != null)
				{
					// Waypoints take priority; otherwise units of type above 1 head for the cell
					// in attrs[27] and attrs[28]. The next world position is one step of attrs[22]
					// in direction attrs[9].
					byte moveState = 0;
					byte move[] = new byte[5];
					short destPos[] = new short[2];
					boolean aiNotified = false;
					
					if(waypoints != null && waypoints.size() > 0)//unit has a destination in its list
					{
						byte pointCoords[] = (byte[])waypoints.firstElement();
						game.toWorld(pointCoords[0], pointCoords[1], destPos);
						// A waypoint counts as reached when both world coordinates are within one
						// step size; with step 3 at (40,20), a waypoint at (42,18) is reached.
						if(Math.abs(stats[0]-destPos[0]) <= this.attrs[22] && Math.abs(stats[1]-destPos[1]) <= this.attrs[22])//waypoint reached, remove it
							waypoints.removeElement(pointCoords);
						else
						{
							computeDirection(move, destPos[0],destPos[1]);
							this.attrs[9] = move[0];//get dir
							// Moving rows are 4..7, so move[4]+4 picks the row and the row mod 4
							// gives the facing.
							this.attrs[7] = (byte)(move[4]+4);
							this.attrs[11] = (byte)(this.attrs[7] % 4);//get dir
							game.interpreter.checkStuck(this);
						}
						// After the last waypoint a type-1 unit goes idle, and moveState bit value
						// 1 tells the AI the destination was reached.
						if(waypoints.size() == 0)//reached end of path
						{
							if(levelNum == 1)
								setAction(attrs[9] % 4, attrs[11], 0);
							moveState = 1;
							attrs[40] = 0;
						}
					}
					else if(levelNum > 1)
					{
						// With no destination the unit idles and asks the AI for a new order,
						// returning at once without stepping.
						if(attrs[27] == -1 || attrs[28] == -1)//no destination set
						{
							setAction(attrs[9] % 4, attrs[11], 0);
							ai.updateMonster(this,1,1,levelNum);
							game.dirtyFlags |= 2;
							return false;
						}
						game.toWorld(attrs[27], attrs[28], destPos);
						if(Math.abs(stats[0]-destPos[0]) <= this.attrs[22] && Math.abs(stats[1]-destPos[1]) <= this.attrs[22])//destination reached
						{
							if(levelNum > 1)
							{
								attrs[27] = -1;
								attrs[28] = -1;
								moveState = 1;
								attrs[40] = 0;
							}
						}
						else
						{
							computeDirection(move, destPos[0],destPos[1]);
							this.attrs[9] = move[0];//get dir
							this.attrs[7] = (byte)(move[4]+4);
							this.attrs[11] = (byte)(this.attrs[7] % 4);//get dir
							game.interpreter.checkStuck(this);
						}
					}
					short destCoord[] = game.stepPosition(stats[0], stats[1], this.attrs[22], this.attrs[9]);
					short gridX = destCoord[0];
					short gridY = destCoord[1];
						
					BattleUnit unit;
					// findUnit checks the next position with the lookup filters in flags bits
					// 16-23 and 24-31.
					if((unit = game.findUnit(gridX, gridY, (flags >> 16)&0xFF, (flags >>>24), this, true, null, 3)) != null && unit != this)//another unit blocks the step
					{
						// A type-1 unit stops this tick on a sprite-less unit, or when that unit's
						// mode-4 script run returns true; other types report bit value 2 to the
						// AI.
						if(levelNum == 1)
						{
							if(unit.frames == null)
								return true;
							if(unit.update(4, 0))
								return true;
						}
						else if(unit.frames != null)
						{
							moveState |= 2;
							aiNotified = true;
							ai.updateMonster(this,1,moveState,levelNum);
						}
						// Sprite-less units do not block, so the step still happens below.
						if(unit.frames == null)
							unit = null;
					}
					else if(unit != null)
					{
						// Reached when findUnit returns this unit: types above 1 report a block to
						// the AI, a type-1 unit nudges half a step in the player's last action
						// direction and clears it, and the normal step is skipped.
						if(levelNum > 1)
						{
							moveState |= 2;
							aiNotified = true;
							ai.updateMonster(this,1,moveState,levelNum);
						}
						else if(game.player.lastAction >= 0)
						{
							moveToward(this.attrs[22]/2, game.player.lastAction);
							game.player.lastAction = -1;
						}
					}
					
					//----update unit position data
					if(unit == null)
					{
						// Only an unblocked step moves the unit and recomputes its map cell from
						// the new world position.
						stats[0] = gridX;
						stats[1] = gridY;
						short rect[] = game.projectTile(stats[0], stats[1], null, true);
						attrs[0] = (byte)rect[0];
						attrs[1] = (byte)rect[1];
						game.dirtyFlags |= 2;
					}
					if(levelNum > 1)
					{
						if(pendingAttack && game.forceStop)//unit has a pending attack
							game.camera.followTarget(this);
						// On even frames the AI is updated unless it was already told of a block
						// this tick.
						if(this.attrs[6]%2 == 0 && !aiNotified)
							ai.updateMonster(this,1,moveState,levelNum);
					}
				}
				break;
				
			case 2:
				didUpdate = false;
				// At each wrap, while the player's tierLevel is positive it is decremented, a
				// random event fires and the action repeats; at zero the unit goes idle.
				if(animEnded)
				{
					if (game.player.tierLevel > 0)
					{
						game.player.tierLevel--;
						game.player.triggerRandomEvent();
						setAction(this.attrs[9], this.attrs[11], 2);
					}
					else
						setAction(this.attrs[9], this.attrs[11], 0);
				}
				break;
				
			case 3://attacking
				didUpdate = false;
				// From frame 1 on, frames with an attack rect (bit value 2 from applyFrameData)
				// move the unit forward 1 on the tick the frame starts and hit each unit
				// overlapping the rect placed at the world position.
				if(this.attrs[6] != 0)
				{
					int frameResult = applyFrameData(this.attrs[7], this.attrs[6], 1, levelNum);
					if((frameResult>>1 & 0x1) == 1)//frame has an attack rect
					{
						short rect[] = new short[4];
						if(animTick == 0)//move characters forward to hit targets
							moveToward(1,this.attrs[9]);
						rect[0] = (short)(hitOffset[0]+stats[0]);
						rect[1] = (short)(hitOffset[1]+stats[1]);
						rect[2] = (short)(hitOffset[2]+stats[0]);
						rect[3] = (short)(hitOffset[3]+stats[1]);
						attackTargets(rect, 3, projectileType);
					}
				}
				if(animEnded)
				{
					if(levelNum > 1)
					{
						ai.updateMonster(this,3,0,levelNum);
					}
					else
					{
						// Rows 32-35 clear pendingCycle and set the step attrs[12] to 4; the unit
						// then idles when the step is 0 or pendingCycle is set, otherwise
						// setAction starts the attack row for the current step.
						if(attrs[7] >= 32 && attrs[7] <= 35)
						{
							game.player.pendingCycle = false;
							attrs[12] = 4;
						}
						if(attrs[12] == 0 || game.player.pendingCycle)
							setAction(attrs[9], attrs[11],0);
						else
							setAction(attrs[9], attrs[11], 3);
					}
					actedThisTurn = true;
				}
				break;
				
			case 4:
				if(animEnded)
				{
					if(levelNum > 1)
						ai.updateMonster(this, 4, 0, levelNum);
				}
				break;
				
			case 5://dying
				// On frame 1 the unit is knocked back 4 opposite its facing; the branch computes
				// (facing+2) mod 4, so facing 3 gives 1.
				if(this.attrs[6] == 1)
					moveToward(4, (this.attrs[11] % 4)+2 > 3?(byte)((this.attrs[11] % 4)-2):(byte)((this.attrs[11] % 4)+2));
				didUpdate = false;
				// attrs[46] drops each tick from 7; at zero die() runs, and units whose attrs[13]
				// is not 1 spawn encounters and grant stats[14] experience raised by the player's
				// skill 11 level percent: 100 with level 10 gives 110.
				this.attrs[46]--;
				if(this.attrs[46] <= 0)
				{
					statusTimers[9] = 0;
					die();
					if (attrs[13] != 1 && !game.paused)
					{
						effects.spawnEncounters(this);
						int exp = (stats[14]+(stats[14]*game.player.skills[11][1])/100);
						game.player.addExperience(exp, false);
					}
				}
				actedThisTurn = true;
				break;
				
			case 6:
				didUpdate = false;
				// At the wrap the skill in attrs[44] is launched through enqueueSprite; the unit
				// then holds action 9 while attrs[42] is positive, or idles.
				if(animEnded)
				{
					effects.enqueueSprite(stats[0],stats[1], this.attrs[9], skills[this.attrs[44]][3], this.attrs[44], this);
					if(this.attrs[42] > 0)
						setAction(this.attrs[9], this.attrs[11], 9);
					else
						setAction(this.attrs[9], this.attrs[11], 0);
				}
				break;

			case 7:
				if(this.attrs[4] > 0)
					this.attrs[4]--;
				if(animEnded && levelNum > 1)
					ai.updateMonster(this, 7, 0, levelNum);
				
				break;
				
			case 8://hurt
				didUpdate = false;
				// On ticks where a new frame starts, the unit is pushed away from its facing: 2 on
				// frame 1 and 1 on later frames.
				if(this.attrs[6] != 0 && !animEnded && animTick == 0)
				{
					byte dir = ((this.attrs[11] % 4)+2) > 3?(byte)((this.attrs[11] % 4)-2):(byte)((this.attrs[11] % 4)+2);//opposite direction
					if(this.attrs[6] == 1)
						moveToward(2, dir);
					else
						moveToward(1, dir);
				}
				if(animEnded)
				{
					this.attrs[43] = 0;//clear hit sprite animation
					this.attrs[45] = 0;
					// At the end a unit with no HP gets the 7-tick dying countdown; one with
					// active statusTimers[9] idles without consulting the AI.
					if(stats[3] <= 0)
					{
						this.attrs[46] = 7;
						setAction(this.attrs[9], this.attrs[11], 5);
					}
					else if(statusTimers[9] <= 0)
					{
						setAction(this.attrs[9], this.attrs[11], 0);
						if(levelNum > 1)
							ai.updateMonster(this, 8, 0, levelNum);
					}
					else
						setAction(this.attrs[9], this.attrs[11], 0);
					actedThisTurn = true;
				}
				break;
				
			case 9:
				didUpdate = false;
				if(animEnded && this.attrs[42] <= 0)
				{
					setAction(this.attrs[9], this.attrs[11], 0);
				}
				break;
				
			case 10:
				didUpdate = false;
				// Holds for attrs[42] more animation cycles, then idles and restores the base
				// delay and step size.
				if(animEnded)
				{
					if(this.attrs[42] <= 0)
					{
						setAction(this.attrs[9], this.attrs[11], 0);
						this.attrs[21] = this.attrs[31];
						this.attrs[22] = this.attrs[32];
					}
					else
						this.attrs[42]--;
				}
				onStepEnd(levelNum, this.attrs[10]);
				break;
				
			case 11:
				didUpdate = false;
				onStepEnd(levelNum, this.attrs[10]);
				break;
				
			case 12:
				didUpdate = false;
				// At the wrap the delay becomes 0 so frames advance every tick; the skill is
				// launched and the camera starts fading out before action 13.
				if (animEnded)
				{
					this.attrs[21] = 0;
					effects.enqueueSprite(stats[0], stats[1], attrs[9], skills[this.attrs[44]][3], this.attrs[44], this);
					game.camera.fadingOut = true;
					setAction(this.attrs[9], this.attrs[11], 13);
				}
				break;
				
			case 13:
				didUpdate = false;
				// Counts attrs[42] down each tick while the step size grows by 2 per tick; at zero
				// the fade stops and action 14 begins.
				if(this.attrs[42] <= 0)
				{
					setAction(this.attrs[9], this.attrs[11], 14);
					game.camera.fadingOut = false;
				}
				else
					this.attrs[42]--;
				this.attrs[22] +=2;
				onStepEnd(levelNum, this.attrs[10]);
				break;
				
			case 14:
				// Restores the base delay and step size, takes one step through moveStep and
				// idles.
				if (animEnded)
				{
					this.attrs[42] = 0;
					this.attrs[21] = this.attrs[31];
					this.attrs[22] = this.attrs[32];
					effects.moveStep(this, this.attrs[9]);
					setAction(this.attrs[9], this.attrs[11], 0);
					game.dirtyFlags |= 1;
				}
				break;
		}
		
		// Units with attrs[13] == 1 get the onTurnStart hook each tick unless paused or held by
		// statusTimers[9]; it receives whether the frame advanced, which most action states clear.
		if(attrs[13] == 1 && !game.paused && statusTimers[9] <= 0)
			onTurnStart(turnArg, didUpdate);
		
		// stats[2] counts ticks until the unit resets; at zero the player's world position is
		// refreshed before the comparison.
		if(stats[2] > 0)//countdown until the unit is reset
		{
			stats[2]--;
			if(stats[2] <= 0)
			{
				game.toWorld(game.player.attrs[0], game.player.attrs[1], game.player.stats);
				if(stats[0] != game.player.attrs[0] && stats[1] != game.player.attrs[1])
					reset();
			}
		}
		
		return false;
	}
	
	/**
	 * Maps a resist value to a damage reduction percent with diminishing returns: up to 50
	 * unchanged, 51-175 adds one per 5 above 50, higher adds one per 20 above 175, capped at 90.
	 * 100 gives 60, 275 gives 80, 500 gives 90.
	 */
	static byte scaleChance(short chance)
	{
		if(chance <= 50)
			chance = chance;
		else if(chance <= 175)
			chance = (short)(50+((chance-50)/5));
		else
			chance = (short) (75+((chance-175)/20));
		
		if(chance > 90)
			chance = 90;
		
		return (byte)chance;
	}
	
	/**
	 * Applies one hit from this unit to each unit in game.units that overlaps rect and passes the
	 * filters; weaponNum 3 uses the weapon formula alone, other values scale by the skill in
	 * attrs[44], and propFlag picks which target resist reduces the damage.
	 */
	final void attackTargets(short rect[], int weaponNum, byte propFlag)
	{
		byte dirs[] = new byte[5];
		int i;
		for(i = 0; i < game.units.size(); i++)
		{
			BattleUnit other;
			int levelNum = (flags >> 4)&63;
			// Targets must be enabled and of the other stance, must not carry this attacker's
			// attrs[13] in attrs[41], and for attackers not of type 1 the player's counter must be
			// 0 or less.
			if(!(other = (BattleUnit)game.units.elementAt(i)).isDisabled(true) && getStanceFlag() != other.getStanceFlag() && (levelNum == 1 || game.player.counter <= 0) && other.attrs[41] != this.attrs[13] && other.hitTest(rect))
			{
				short chance = 0;
				int hitChance;
				// Hit chance is the percent ratio of the two stat 8 values minus the target's
				// statusTimers[1], at least 50: 60 against 80 with 5 gives 75-5 = 70.
				if((hitChance = ((stats[8]*100)/other.stats[8])-other.statusTimers[1]) < 50)//minimum hit chance
					hitChance = 50;
				int rng;
				// An active statusTimers[9] on the target forces a hit and is cleared. A hit sets
				// chance to 10, a multiplier of 1.0; a roll at or under critBonus plus stat 8 over
				// 20 plus statusTimers[0] uses game.bonusValues[1] plus 3 per skill 13 level
				// instead.
				if((rng = game.roll(100)) <= hitChance || other.statusTimers[9] > 0)//hit
				{
					chance = 10;
					other.statusTimers[9] = 0;
					if(rng <= (critBonus+(stats[8]/20)+statusTimers[0]))//critical hit chance
						chance = (short)(game.bonusValues[1]+(skills[13][1]*3));
				}
				
				if(weaponNum == 3)
				{
					// A miss sets missedLast, and the next weapon attack then only shows hit
					// effect 5 and clears it; neither deals damage.
					if(chance == 0 || missedLast)//treat missed attacks as displays only
					{
						other.attrs[43] = 5;
						other.attrs[45] = 5;
						if(missedLast)
						{
							missedLast = false;
							continue;
						}
						else
						{
							missedLast = true;
							continue;
						}
					}
					// Stat 7 plus twice the base damage and a roll over the damage range, minus
					// armor, raised 10 percent per combo step, then scaled by chance/10: 5 +
					// 2*(20+3) - 11 = 40, step 2 gives 48, chance 15 gives 72.
					other.stats[13] = (short)(stats[7]+((stats[10]+game.roll(stats[11]+1))<<1) - other.stats[12]);
					other.stats[13] += (other.stats[13]*this.attrs[12]*10)/100;
					other.stats[13] = (short)((other.stats[13]*chance)/10);
					if(other.stats[13] < 0)
						other.stats[13] = 0;
					// statusTimers[4] heals the attacker by that percent of the damage, capped at
					// max HP.
					if(statusTimers[4] > 0)//absorb damage
					{
						stats[3] += (other.stats[13]*statusTimers[4])/100;
						if(stats[3] > stats[5])
							stats[3] = stats[5];
					}
				}
				else
				{
					other.stats[13] = (short)(stats[7]+((stats[10]+game.roll(stats[11]+1))<<1) - other.stats[12]);
					other.stats[13] += (other.stats[13]*this.attrs[12]*10)/100;
					other.stats[13] = (short)((other.stats[13]*chance)/10);
					if(other.stats[13] < 0)
						other.stats[13] = 0;
					// Skill category 2 bases damage on stats 7 plus 8, category 3 on stat 9,
					// others on the weapon result; it is raised by level/500 and scaled by the
					// skill's power percent. 50 damage at level 10 with power 120 at skill level 1
					// gives (50+1)*120/100 = 61.
					short dmg;
					if(skills[this.attrs[44]][0] == 2)
						dmg = (short)(stats[7]+stats[8]);
					else if(skills[this.attrs[44]][0] == 3)
						dmg = stats[9];
					else
						dmg = other.stats[13];
					byte power = (byte)DataUtil.lookupValue(game.data.dataSource, this.attrs[44], 2, 0, null, false);//base power
					int scale = power+((((power*(skills[this.attrs[44]][1]-1))*skills[this.attrs[44]][5]))/100);
					other.stats[13] = (short)(((dmg+((dmg * this.attrs[5])/500))*scale)/100);
				}
				byte eva = 0;
				// propFlag 1-5 selects resists 15-19; 0 or other values leave the damage
				// unreduced.
				switch(propFlag)
				{
					case 1:
						eva = scaleChance(other.stats[15]);
						break;
						
					case 2:
						eva = scaleChance(other.stats[16]);
						break;
						
					case 3:
						eva = scaleChance(other.stats[17]);
						break;
						
					case 4:
						eva = scaleChance(other.stats[18]);
						break;
						
					case 5:
						eva = scaleChance(other.stats[19]);
						break;
				}
				other.stats[13] = (short)((other.stats[13]*(100-eva))/100);
				// The player's extra buffer absorbs damage first; when the buffer is used up, the
				// rest goes through, and the special state and its overlay end.
				if(other == game.player && game.player.active && game.player.extraDamage > 0)
				{
					if(game.player.stats[13] < game.player.extraDamage)
					{
						game.player.extraDamage -= game.player.stats[13];
						game.player.stats[13] = 0;
					}
					else
					{
						game.player.stats[13] -= game.player.extraDamage;
						game.player.extraDamage = 0;
						game.player.active = false;
						game.player.overlayFrames = null;
					}
				}
				// While the player's cooldown is positive, hits with propFlag 0 on units other
				// than the player return (skill 14 level + 4) percent as HP and skill 15 level
				// percent as MP to the player, doubled when equipment slot 18 holds 107, each
				// capped at its maximum.
				if(other != game.player && game.player.cooldown > 0 && propFlag == 0)//steal HP/MP
				{
					short leech = (short)((other.stats[13]*(game.player.skills[14][1]+4))/100);
					short manaLeech = (short)((other.stats[13]*game.player.skills[15][1])/100);
					if(game.player.attrs[18] == 107)
					{
						leech*=2;
						manaLeech*=2;
					}
					game.player.stats[3]+=leech;
					game.player.stats[4]+=manaLeech;
					if(game.player.stats[3] > game.player.stats[5])
						game.player.stats[3] = game.player.stats[5];
					if(game.player.stats[4] > game.player.stats[6])
						game.player.stats[4] = game.player.stats[6];
				}
				if(other.stats[13] < 0)
					other.stats[13] = 0;
				if(other.attrs[39] == 1)
					other.attrs[39] = 2;
				
				// Unless the target is in action 10, 11 or 13, it turns toward the attacker in the
				// hurt action, may receive status timers 9 and 10 from the attacker's inflict
				// chances, and loses its hold count in attrs[42].
				if(other.attrs[10] != 10 && other.attrs[10] != 11 && other.attrs[10] != 13)
				{
					other.computeDirection(dirs, stats[0], stats[1]);
					other.setAction(dirs[4], dirs[4], 8);
					if(statusTimers[2] > 0 && game.roll(100) < statusTimers[2])
						other.statusTimers[9] = game.bonusValues[2];
					if(statusTimers[6] > 0 && game.roll(100) < statusTimers[6])
						other.statusTimers[10] = game.bonusValues[0];
					other.attrs[42] = 0;
				}
				// Reflection costs the attacker the target's statusTimers[3] percent of the
				// damage; at 0 HP the attacker enters the hurt action, whose end starts dying.
				if(other.statusTimers[3] > 0)//reflect damage to the attacker
				{
					stats[3] -= (other.stats[13]*other.statusTimers[3])/100;
					if(stats[3] <= 0)
					{
						stats[3] = 0;
						this.attrs[42] = 0;
						setAction(this.attrs[9], this.attrs[9], 8);
					}
				}
				// At 0 HP the target is put in the hurt action, whose end in update starts the
				// dying countdown.
				other.stats[3] -= other.stats[13];
				if(other.stats[3] <= 0)
				{
					other.stats[3] = 0;
					other.attrs[42] = 0;
					other.setAction(dirs[4], dirs[4], 8);
				}
				
				// Targets with attrs[13] above 1 feed the player's gauge: the first such hit
				// stores max HP, HP, level, attrs[13] and attrs[24], and later hits on the same
				// attrs[13] only refresh HP. Each flashes the gauge for 30 ticks.
				if(other.attrs[13] > 1)
				{
					if(!game.eliteSeen)
					{
						game.eliteSeen = true;
						game.player.flashTimer = 30;
						game.player.gaugeValues[0] = other.stats[5];
						game.player.gaugeValues[1] = other.stats[3];
						game.player.gaugeValues[2] = other.attrs[5];
						game.player.gaugeValues[3] = other.attrs[13];
						game.player.gaugeValues[4] = other.attrs[24];
					}
					else if(other.attrs[13] == game.player.gaugeValues[3])
					{
						game.player.flashTimer = 30;
						game.player.gaugeValues[1] = other.stats[3];
					}
				}
				// Marks the target so attackers with the same attrs[13] skip it until its next
				// setAction.
				other.attrs[41] = this.attrs[13];
				// The label's lifetime is the length of the second hit label entry.
				short txt[] = {
					other.stats[13],(short)((short[])game.data.hitLabels.elementAt(1)).length,chance
				};
				other.damageTexts.addElement(txt);//displays the damage dealt by the unit
				// For weapons 3 and 10, the first critical since critUsed was cleared shows effect
				// 4 for 5 ticks, and update uses it to shake the camera and clear critUsed; other
				// hits show a random effect for 4 ticks. Weapon 10 also shakes the camera at once.
				if(weaponNum == 3)
				{
					if(!game.critUsed && chance > 10)
					{
						game.critUsed = true;
						other.attrs[43] = 5;
						other.attrs[45] = 4;
					}
					else
					{
						other.attrs[43] = 4;
						other.attrs[45] = (byte)game.roll(4);
					}
				}
				else if(weaponNum == 10)
				{
					if(!game.critUsed && chance > 10)
					{
						game.critUsed = true;
						other.attrs[43] = 5;
						other.attrs[45] = 4;
					}
					else
					{
						other.attrs[43] = 4;
						other.attrs[45] = (byte)game.roll(4);
					}
					game.camera.shakeTime = 3;
					game.camera.shakeFlags = 0;
				}
				else if(weaponNum == 13)
				{
					other.attrs[43] = 4;
					other.attrs[45] = (byte)game.roll(4);
				}
				// Attackers with attrs[13] == 1 add one tick to the effect.
				if(this.attrs[13] == 1)
					other.attrs[43]++;
			}
		}
	}
	
	/**
	 * Decodes frames[dir][frm] and, by property, sets the delay multiplier (0), the attack rect
	 * hitOffset (1) or the on-screen boundsOffset (2), returning 1, 2 or 4 when applied and 0
	 * otherwise. hitOffset and attackSpeed are cleared first, so a frame without an attack rect
	 * leaves none behind.
	 */
	final int applyFrameData(int dir, int frm, int property, int levelNum)
	{
		hitOffset[0] = hitOffset[1] = hitOffset[2] = hitOffset[3] = 0;
		attackSpeed = 1;
		int frameInfo;
		if((frameInfo = game.data.decodeFrame(frames[dir][frm])) != -1)
		{
			int val = 0;
			switch(property)
			{
				case 0://animation delay multiplier
					// Bits 26-29 give the multiplier; type-1 units keep 1.
					if(levelNum != 1)
						attackSpeed = (byte)((frameInfo>>26)&0xF);
					val = 1;
					break;
				
				case 1://attack rect
					// Bits 13-25 index the attack rect and bits 0-12 the bounds rect; each packed
					// rect holds four bytes biased by 0x80, so 0x7C decodes to -4 and 0x84 to 4.
					int rect = game.data.rectAt((frameInfo>>13)&0x1FFF);
					if(rect != 0)
					{
						hitOffset[0] = (byte)((byte)(rect>>>24)-0x80);
						hitOffset[1] = (byte)((byte)(rect>>16)-0x80);
						hitOffset[2] = (byte)((byte)(rect>>8)-0x80);
						hitOffset[3] = (byte)((byte)rect-0x80);
						val = 2;
					}
					break;
				
				case 2://onscreen rect
					rect = game.data.rectAt(frameInfo&0x1FFF);
					if(rect != 0)
					{
						boundsOffset[0] = (byte)((byte)(rect>>>24)-0x80);
						boundsOffset[1] = (byte)((byte)(rect>>16)-0x80);
						boundsOffset[2] = (byte)((byte)(rect>>8)-0x80);
						boundsOffset[3] = (byte)((byte)rect-0x80);
						val = 4;
					}
					break;
			}
			return val;
		}
		return 0;
	}
	
	/**
	 * Steps moveRange world units in direction dir only when findUnit reports the position free,
	 * then recomputes the map cell; unlike the moving state, it does not set game.dirtyFlags.
	 */
	private void moveToward(int moveRange, int dir)
	{
		short pos[] = game.stepPosition(stats[0], stats[1], moveRange, dir);
		short gridX = pos[0];
		short gridY = pos[1];
		BattleUnit unit = game.findUnit(gridX, gridY, (flags >> 16)&0xFF, (flags >>>24), this, true, null, 3);
		if(unit == null)//target cell is free
		{
			stats[0] = gridX;
			stats[1] = gridY;
			short rect[] = game.projectTile(stats[0], stats[1], null, true);
			attrs[0] = (byte)rect[0];
			attrs[1] = (byte)rect[1];
		}
	}
	
	/**
	 * Needs elite-size arrays, since it clears events, damageTexts and statusTimers 8-13 and
	 * writes attrs[43]; the unit returns to idle in its current direction.
	 */
	void reset()//restore health and clear movement and status state
	{
		stats[3] = stats[5];
		stats[4] = stats[6];
		pendingAttack = false;
		waypoints.removeAllElements();
		events.removeAllElements();
		damageTexts.removeAllElements();
		for(int i = 0; i < 6; i++)
			statusTimers[i+8] = 0;
		attrs[43] = 0;
		attrs[21] = attrs[31];
		attrs[22] = attrs[32];
		setAction(attrs[9], attrs[11],0);
		game.dirtyFlags |= 2;
	}
}
