/*
 * Tracks the player unit's progression and controls on top of BattleUnit: experience and
 * level-ups, gold, stocked items, a list of owned items, five hotkey skill slots with wall-clock
 * cooldowns, and a queue of floating messages. onTurnStart turns key codes into facing, movement
 * or skill use, and also scrolls messages and refreshes cooldowns and regeneration. onStepEnd
 * moves the unit, resolves collisions and triggers hits. render draws the gauge, the bars, the
 * skill icons with cooldown arcs, and the messages. reset creates skillSlots, so it must run
 * before onTurnStart, render or pauseTimers read that array.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActionScreen extends BattleUnit {
	/**
	 * One row per hotkey slot 0 to 4: [0] is the millisecond time the cooldown started, [1] is the
	 * elapsed time saved by pauseTimers(true).
	 */
	private long cooldownStarts[][] = new long[5][2];

	/**
	 * Six skill ids, where -1 means empty; slots 0 to 4 are fired by keys 49, 51, 55, 57 and 35,
	 * and slot 5 is not read by the key handling here.
	 */
	protected byte[] skillSlots;
	protected boolean pendingCycle;
	protected Vector items = new Vector();
	protected byte[][] equipSlots = new byte[6][4];
	/**
	 * Rows hold [id, 0, count, category]; applyReward indexes type-5 stock at id+18 and type-6
	 * stock at id-121 and refuses to push a count past 99.
	 */
	protected byte[][] itemStock = new byte[82][4];
	protected byte gridSize = 10;
	protected byte phase = 0;
	protected byte[] discovered = new byte[104];
	/**
	 * [0] is current experience and [1] is the threshold for the next level; the threshold starts
	 * at 100.
	 */
	protected int progress[] = new int[2];
	/**
	 * Stores pairs: a String at even index followed by its int[]{y, fade value} at the next odd
	 * index, so every removal must take both.
	 */
	private Vector floatingTexts = new Vector();
	protected int gold = 0;
	protected int actCount;
	protected short rank = 0;
	protected short[] baseStats;
	protected short[] gaugeValues;
	protected byte flashTimer = 0;
	protected byte lastAction = -1;
	protected byte classIndex = 0;
	protected byte selectedIndex = 0;
	protected byte[][] classGrowth = {{20, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
	protected byte tierLevel;
	protected short filterBit;
	protected byte eventChance;
	/**
	 * Rows are [a, b, c, marked]; die passes the first three entries of the selected row to
	 * moveToRoom, and selectRow sets the fourth entry to 1.
	 */
	protected byte[][] menuRows = new byte[][] {{1, 5, 28, 2}, {6, 22, 20, 2}, {14, 21, 14, 0}, {21, 27, 21, 0}, {29, 14, 18, 2}};
	private DataUtil renderer;
	/**
	 * While true, each skill use pays its cost from stats[4]; rollChance after each use decides
	 * this flag, and while it is false the next use skips both the cost check and the deduction.
	 */
	private boolean firstSkillFree = true;

	public ActionScreen(GameContext context) {
		super(context);
		progress[1] = 100;
		gold = 0;
		rank = 0;
		baseStats = new short[5];
		gaugeValues = new short[5];
		flashTimer = 0;
		lastAction = -1;
		classIndex = 0;
		selectedIndex = 0;
		classGrowth = new byte[][] {{20, 20, 3, 3, 3}, {6, 4, 3, 6, 1}, {2, 8, 2, 2, 6}};
		menuRows = new byte[][] {{1, 5, 28, 2}, {6, 22, 20, 2}, {14, 21, 14, 0}, {21, 27, 21, 0}, {29, 14, 18, 2}};
		renderer = context.renderer;
		allocateArrays(true);
	}

	/**
	 * When raw is false the amount is scaled by DataUtil.states[1]+1; e.g. 10 with states[1]=1
	 * adds 20. The loop allows several level-ups from one gain, and each level-up raises the
	 * threshold by attrs[5]*10+100, read before loadStats runs: with 250/100 and attrs[5]=2,
	 * experience becomes 150 and the threshold 220, so the loop stops.
	 */
	final void addExperience(int amount, boolean raw) {
		if (!raw) {
			progress[0] += amount * (DataUtil.states[1] + 1);
		} else {
			progress[0] += amount;
		}
		while (progress[0] >= progress[1]) {
			if (DataUtil.states[2] == 0 && attrs[5] >= 15 && game.flagValues[3] == 0 && game.flagValues[6] == 0) {
				game.flagValues[6] = 1;
			}
			progress[0] -= progress[1];
			progress[1] = progress[1] + attrs[5] * 10 + 100;
			// The states[2] bonus gives a step of 3 once and is then cleared, so later level-ups
			// in the same loop get the normal step of 1.
			if (DataUtil.states[2] == 1) {
				this.loadStats(attrs[5] + 3, 1, 3, true);
				game.player.rank += 3;
				DataUtil.states[2] = 0;
			} else {
				loadStats(attrs[5] + 1, 1, 1, true);
				game.player.rank++;
			}
			attrs[47] = 9;
			addMessage(String.valueOf(game.strings[99]) + attrs[5] + game.strings[100]);
		}
	}

	/**
	 * Slot 0 is given skill 0 and the other five slots are emptied with -1.
	 */
	final void reset() {
		skillSlots = new byte[6];
		gaugeValues = new short[5];
		attrs[13] = 1;
		loadStats(1, 0, 0, false);
		phase = 0;
		skillSlots[0] = 0;
		skillSlots[1] = -1;
		skillSlots[2] = -1;
		skillSlots[3] = -1;
		skillSlots[4] = -1;
		skillSlots[5] = -1;
		selectedIndex = 0;
	}

	/**
	 * Only the first row whose first entry matches is marked; if none match, selectedIndex and all
	 * marks stay as they were, and marks are never cleared here.
	 */
	final void selectRow(int rowId) {
		for (int i = 0; i < menuRows.length; i++) {
			if (rowId == menuRows[i][0]) {
				menuRows[i][3] = 1;
				selectedIndex = (byte)i;
				return;
			}
		}
	}

	/**
	 * Restores stats[3] and stats[4] to stats[5] and stats[6], clears status timers 8 to 13 and
	 * cooldowns, and then takes one of three respawn paths.
	 */
	final void die() {
		game.paused = false;
		this.cooldownStarts = new long[5][2];
		stats[3] = stats[5];
		stats[4] = stats[6];
		damageTexts.removeAllElements();
		for (int i = 0; i < 6; i++) {
			statusTimers[i + 8] = 0;
		}
		attrs[43] = 0;
		attrs[21] = attrs[31];
		attrs[22] = attrs[32];
		this.setAction(attrs[9], attrs[11], 0);
		if (game.lookup(2, 0, false) != 0 && game.checkCondition(0, " IF1", 1, -1)) {
			game.toWorld(attrs[2], attrs[3], stats);
			attrs[0] = attrs[2];
			attrs[1] = attrs[3];
			game.player.counter = 120;
			game.player.gold += 5000;
			return;
		} else {
			// Takes a random share of the level threshold; e.g. a threshold of 220 with randomInt
			// returning 2 gives 220*8/100 = 17 lost, and the result is clamped at zero.
			progress[0] -= progress[1] * (game.randomInt(5) + 6) / 100;
			if (progress[0] < 0) {
				progress[0] = 0;
			}
			if (game.lookup(2, 0, false) != 0) {
				game.interpreter.moveToRoom(menuRows[selectedIndex][0], menuRows[selectedIndex][1], menuRows[selectedIndex][2], game.player.attrs[9]);
				return;
			} else {
				attrs[0] = attrs[2];
				attrs[1] = attrs[3];
				game.toWorld(attrs[2], attrs[3], stats);
				return;
			}
		}
	}

	/**
	 * Type 4 adds id as gold, types 5 and 6 add count to itemStock, and any other type adds one
	 * entry to items. Returns false only when adjustCounter refuses; the over-99 branches show a
	 * message and still return true.
	 */
	final boolean applyReward(int id, int type, int count) {
		// One-element array filled in place by readValue with the looked-up name.
		String[] names = { "" };
		if (type == 4) {
			gold += id;
			addMessage(String.valueOf(game.strings[41]) + id);
		}
		else if (type == 5) {
			if (itemStock[id + 18][2] + count > 99) {
				addMessage(game.strings[39]);
			}
			else {
				if (game.actions.adjustCounter(id + 18, 11, count, false)) {
					itemStock[id + 18][0] = (byte)(id + 18);
					itemStock[id + 18][1] = 0;
					itemStock[id + 18][2] += (byte)count;
					itemStock[id + 18][3] = 11;
				}
				else {
					addMessage(game.strings[40]);
					return false;
				}
				DataUtil.readValue(game.renderer.nameTable, id, 0, 0, names, false);
				if (count < 0) {
					addMessage(String.valueOf(names[0]) + count);
				}
				else {
					// Only positive type-5 gains are passed to applyEvent to advance quests.
					applyEvent(id, count);
					addMessage(String.valueOf(names[0]) + "+" + count);
				}
			}
		}
		else if (type == 6) {
			if (itemStock[id - 121][2] + count > 99) {
				addMessage(game.strings[39]);
			}
			else {
				if (game.actions.adjustCounter(id - 121, 10, count, false)) {
					itemStock[id - 121][0] = (byte)(id - 121);
					itemStock[id - 121][1] = 0;
					itemStock[id - 121][2] += (byte)count;
					itemStock[id - 121][3] = 10;
				}
				else {
					addMessage(game.strings[40]);
					return false;
				}
				DataUtil.readValue(game.renderer.valueTable, id, 0, 0, names, false);
				if (count < 0) {
					addMessage(String.valueOf(names[0]) + count);
				}
				else {
					addMessage(String.valueOf(names[0]) + "+" + count);
				}
			}
		}
		else {
			if (game.actions.adjustCounter(id, 1, 1, false)) {
				DataUtil.readValue(game.renderer.valueTable, id, 0, 0, names, false);
				if (count < 0) {
					// A negative count removes only the first entry with the same id and type,
					// whatever the size of count.
					for (int i = 0; i < this.items.size(); i++) {
						byte[] entry = (byte[])this.items.elementAt(i);
						if (id == entry[0] && type == entry[1]) {
							this.items.removeElementAt(i);
							break;
						}
					}
					addMessage(String.valueOf(names[0]) + count);
					return true;
				}
				byte[] entry = new byte[4];
				entry[0] = (byte)id;
				entry[1] = (byte)type;
				entry[2] = 1;
				// Column 1 of valueTable for this id is kept in the entry's fourth byte.
				entry[3] = (byte)DataUtil.readValue(renderer.valueTable, id, 1, 0, null, false);
				// The bound check keeps writes inside the 104 entries of discovered.
				if (id < this.discovered.length) {
					this.discovered[id] = 1;
				}
				this.items.addElement(entry);
				addMessage(String.valueOf(names[0]) + "+" + count);
				return true;
			}
			addMessage(game.strings[39]);
			return false;
		}
		return true;
	}

	private void addMessage(String text) {
		// Index size-2 is the newest text, so once the strings[39] message is the newest entry,
		// further messages are dropped until it scrolls away.
		if (floatingTexts.size() > 1 && game.strings[39].equals(floatingTexts.elementAt(floatingTexts.size() - 2).toString())) {
			return;
		}
		int[] entry = new int[2];
		// Each new message starts one line lower than the last; e.g. screenHeight 320, two
		// messages queued and lineHeight 12 give y = 260 + 24 = 284. onTurnStart later overwrites
		// entry[1] with the fade value.
		entry[0] = DataUtil.screenHeight - 60 + floatingTexts.size() / 2 * renderer.lineHeight;
		entry[1] = 16777215;
		floatingTexts.addElement(text);
		floatingTexts.addElement(entry);
	}

	/**
	 * Reads column 3 of valueTable at itemId+121, the same offset that applyReward subtracts for
	 * type-6 stock, multiplies it by 10, and clamps the result at the maximum. Ids below 3 refill
	 * stats[3] and the rest refill stats[4].
	 */
	final void restoreVitals(int itemId) {
		byte amount = (byte)DataUtil.readValue(game.renderer.valueTable, itemId + 121, 3, 0, null, false);
		if (itemId < 3) {
			stats[3] += amount * 10;
			if (stats[3] > stats[5]) {
				stats[3] = stats[5];
				return;
			}
		} else {
			stats[4] += amount * 10;
			if (stats[4] > stats[6]) {
				stats[4] = stats[6];
			}
		}
	}

	/**
	 * Kind 0 compares gold with required*100, so required 5 needs 500. Kinds 1 and 2 compare skill
	 * levels with different lookup flags, and any other kind checks skill id+7.
	 */
	final boolean meetsRequirement(int kind, int id, int required) {
		if (kind == 0) {
			if (game.player.gold >= required * 100) {
				return true;
			}
		} else if (kind == 1) {
			if (game.getSkillLevel(id, true, true) >= required) {
				return true;
			}
		} else if (kind == 2) {
			if (game.getSkillLevel(id, false, false) >= required) {
				return true;
			}
		} else if (game.getSkillLevel(id + 7, false, false) >= required) {
			return true;
		}

		return false;
	}

	final void onTurnStart(int key, boolean resetAction) {
		if (flashTimer > 0) {
			flashTimer--;
			if (flashTimer <= 0) {
				game.eliteSeen = false;
			}
		}
		for (int i = 0; i < 5; i++) {
			// A slot becomes ready once skills[..][2] seconds of wall time have passed since its
			// start; e.g. [2]=5 is ready 5000 ms after use, when counter [4] is set to [2].
			if (skillSlots[i] >= 0 && skills[skillSlots[i]][4] < skills[skillSlots[i]][2] && System.currentTimeMillis() - this.cooldownStarts[i][0] >= skills[skillSlots[i]][2] * 1000) {
				skills[skillSlots[i]][4] = skills[skillSlots[i]][2];
			}
		}
		// scroll floating messages upward and fade them out
		int i = DataUtil.screenHeight - 60 - 30;
		for (int j = 0; j < floatingTexts.size() / 2; j++) {
			game.dirtyFlags |= 1;
			int[] entry;
			if ((entry = (int[])floatingTexts.elementAt((j << 1) + 1))[0] > i) {
				entry[0] -= 3;
				if (entry[0] < DataUtil.screenHeight - 60) {
					// Inside the band the fade value falls from about 395 at the bottom to 140 at
					// the top.
					entry[1] = 255 * (entry[0] - i) / 30 + 140;
				}
			} else {
				floatingTexts.removeElementAt(j << 1);
				// The post-decrement shifts the old j, so the second call removes the int[] that
				// moved into the same slot, and the loop then revisits index j.
				floatingTexts.removeElementAt(j-- << 1);
			}
		}
		// Every tenth tick regenerates a percentage of each maximum, taken from statusTimers[11]
		// and statusTimers[7], and clamps both values.
		if (game.counters[0] % 10 == 0) {
			stats[3] += stats[5] * statusTimers[11] / 100;
			stats[4] += stats[6] * statusTimers[7] / 100;
			if (stats[3] > stats[5]) {
				stats[3] = stats[5];
			}
			if (stats[4] > stats[6]) {
				stats[4] = stats[6];
			}
		}
		if (key == 0) {
			game.dirtyFlags |= 1;
			if (resetAction && attrs[10] != 0) {
				setAction(attrs[9], attrs[11], 0);
			}
			if (attrs[10] == 10 || attrs[10] == 11) {
				flagged = true;
				return;
			}
		} else {
			// In action states 8 and 5 every key is ignored.
			if (attrs[10] == 8 || attrs[10] == 5) {
				return;
			}
			i = -1;
			// Digit keys 48 to 57 and 35 are the standard MIDP key codes for 0 to 9 and #; keys 2,
			// 4, 6 and 8 and the matching negative codes select direction 2, 3, 1 or 0.
			switch (key) {
			case -5:
			case 53:
				if (getStanceFlag()) {
					switch (attrs[10]) {
					case 0:
					case 1:
						attrs[12] = 0;
						attrs[42] = 0;
						this.setAction(attrs[9], attrs[11], 3);
						break;
					case 3:
						// In state 3 the combo counter advances only when the animation is within
						// its last three frames and pendingCycle is set, and it wraps back to 0
						// after 2.
						if (attrs[6] > this.frames[attrs[7]].length - 4) {
							if (this.pendingCycle) {
								attrs[12]++;
								this.pendingCycle = false;
							}
							if (attrs[12] > 2) {
								attrs[12] = 0;
							}
						}
						break;
					}
					game.dirtyFlags |= 1;
				}
				renderer.updateDescription();
				break;
			case -4:
			case 54:
				if (isMenuKey(attrs[10])) {
					i = 1;
				}
				break;
			case -3:
			case 52:
				if (isMenuKey(attrs[10])) {
					i = 3;
				}
				break;
			case -2:
			case 56:
				if (isMenuKey(attrs[10])) {
					i = 0;
				}
				break;
			case -1:
			case 50:
				if (isMenuKey(attrs[10])) {
					i = 2;
				}
				break;
			case 35:
				// A skill fires only if its slot is filled, its ready counter is full, and either
				// stats[4] covers the cost or the cost is waived; the cooldown restarts only when
				// applyItem succeeds.
				if (skillSlots[4] >= 0 && skills[skillSlots[4]][4] >= skills[skillSlots[4]][2] && (stats[4] >= getCost(skillSlots[4]) || !this.firstSkillFree)) {
					if (game.actions.applyItem(this, skills[skillSlots[4]], attrs[9])) {
						attrs[44] = skillSlots[4];
						if (this.firstSkillFree) {
							stats[4] -= getCost(skillSlots[4]);
						}
						this.firstSkillFree = rollChance();
						cooldownStarts[4][0] = System.currentTimeMillis();
						skills[skillSlots[4]][4] = 0;
					}
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			case 48:
				// Key 0 repeats advanceTurn once flag 4 is set; before that, it sets the flag and
				// shows a message when condition 11 holds.
				if (game.flagValues[4] == 1) {
					game.actions.advanceTurn(attrs[9]);
				} else if (game.checkCondition(11, " IF11", 1, -1)) {
					game.flagValues[4] = 1;
					MessageBox.getInstance(game).showWithIcon(game.strings[104], null, 2);
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			case 49:
				if (skillSlots[0] >= 0 && skills[skillSlots[0]][4] >= skills[skillSlots[0]][2] && (stats[4] >= getCost(skillSlots[0]) || !this.firstSkillFree)) {
					if (game.actions.applyItem(this, skills[skillSlots[0]], attrs[9])) {
						attrs[44] = skillSlots[0];
						if (this.firstSkillFree) {
							stats[4] -= getCost(skillSlots[0]);
						}
						this.firstSkillFree = rollChance();
						cooldownStarts[0][0] = System.currentTimeMillis();
						skills[skillSlots[0]][4] = 0;
					}
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			case 51:
				if (skillSlots[1] >= 0 && skills[skillSlots[1]][4] >= skills[skillSlots[1]][2] && (stats[4] >= getCost(skillSlots[1]) || !this.firstSkillFree)) {
					if (game.actions.applyItem(this, skills[skillSlots[1]], attrs[9])) {
						attrs[44] = skillSlots[1];
						if (this.firstSkillFree) {
							stats[4] -= getCost(skillSlots[1]);
						}
						this.firstSkillFree = rollChance();
						cooldownStarts[1][0] = System.currentTimeMillis();
						skills[skillSlots[1]][4] = 0;
					}
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			case 55:
				if (skillSlots[2] >= 0 && skills[skillSlots[2]][4] >= skills[skillSlots[2]][2] && (stats[4] >= getCost(skillSlots[2]) || !this.firstSkillFree)) {
					if (game.actions.applyItem(this, skills[skillSlots[2]], attrs[9])) {
						attrs[44] = skillSlots[2];
						if (this.firstSkillFree) {
							stats[4] -= getCost(skillSlots[2]);
						}
						this.firstSkillFree = rollChance();
						cooldownStarts[2][0] = System.currentTimeMillis();
						skills[skillSlots[2]][4] = 0;
					}
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			case 57:
				if (skillSlots[3] >= 0 && skills[skillSlots[3]][4] >= skills[skillSlots[3]][2] && (stats[4] >= getCost(skillSlots[3]) || !this.firstSkillFree)) {
					if (game.actions.applyItem(this, skills[skillSlots[3]], attrs[9])) {
						attrs[44] = skillSlots[3];
						if (this.firstSkillFree) {
							stats[4] -= getCost(skillSlots[3]);
						}
						this.firstSkillFree = rollChance();
						cooldownStarts[3][0] = System.currentTimeMillis();
						skills[skillSlots[3]][4] = 0;
					}
				}
				game.dirtyFlags |= 1;
				renderer.updateDescription();
				break;
			}
			// In states 10 and 11 a direction key keeps the state and only resets speed attrs[22].
			// Elsewhere, a new direction only turns the unit, and pressing the direction already
			// faced starts state 1 at frame 1.
			if (i >= 0) {
				flagged = false;
				if (attrs[10] == 10 || attrs[10] == 11) {
					if (attrs[10] == 10) {
						attrs[22] = 2;
					} else {
						attrs[22] = attrs[32];
					}
					this.setAction(i, i, attrs[10]);
					game.dirtyFlags |= 1;
					return;
				}
				if (attrs[9] != i) {
					this.setAction(i, i, attrs[10]);
					return;
				}
				if (attrs[10] != 1) {
					this.setAction(i, i, 1);
					attrs[6] = 1;
					game.dirtyFlags |= 1;
				}
			}
		}
	}

	private boolean rollChance() {
		// Returns false when randomInt(100) is below twice skills[6][1]; e.g. a level of 5 gives
		// false for rolls below 10, which makes the next skill use free.
		if (game.randomInt(100) < game.player.skills[6][1] << 1) {
			return false;
		}
		return true;
	}

	private boolean isMenuKey(byte state) {
		// Direction keys count only while inView and in action states 0, 1, 2, 10 or 11.
		if (inView && (state == 0 || state == 1 || state == 10 || state == 11 || state == 2)) {
			return true;
		}
		return false;
	}

	private void applyEvent(int index, int value) {
		// Scans quest rows 11 to 15 and stops at the first active row (state 1) whose target [2]
		// matches index. It adds value to progress [4], and when progress reaches goal [3] it sets
		// state 2 and queues pendingEvent 9 unless another event is already pending.
		for (int i = 0; i < 5; i++) {
			if (game.questStates[i + 11][0] == 1 && index == game.questStates[i + 11][2]) {
				this.game.questStates[i + 11][4] += value;
				if (this.game.questStates[i + 11][4] >= this.game.questStates[i + 11][3]) {
					this.game.questStates[i + 11][0] = 2;
					if (this.game.pendingEvent == 0) {
						this.game.pendingEvent = 9;
					}
				}
				return;
			}
		}
	}

	final void onStepEnd(int step, byte action) {
		// Speed comes from attrs[22] but is zero while flagged, so the unit can still attack
		// without moving.
		byte speed = this.attrs[22];
		if (flagged) {
			speed = 0;
		}
		short[] moved = game.stepPosition((short)this.stats[0], (short)this.stats[1], speed, this.attrs[9]);
		short newX = moved[0];
		short newY = moved[1];
		BattleUnit collision;
		// Finding no unit, or only this unit, leaves the path free; in action 13, meeting itself
		// also ends the charge by switching to action 14.
		if ((collision = game.findUnit(newX, newY, this.flags >> 16 & 0xFF, this.flags >>> 24, this, true, null, 3)) == null || collision == this) {
			if (collision != null && action == 13) {
				game.camera.fadingOut = false;
				this.attrs[42] = 0;
				this.setAction(this.attrs[9], this.attrs[11], 14);
			}
		}
		else if (step == 1) {
			if (((BattleUnit)collision).frames != null && action == 13) {
				// On step 1 a blocking unit with frames is checked again with mode 2; if that
				// finds nothing, collision is cleared and the move goes ahead.
				if ((collision = game.findUnit(newX, newY, this.flags >> 16 & 0xFF, this.flags >>> 24, this, true, null, 2)) != null) {
					game.camera.fadingOut = false;
					this.attrs[42] = 0;
					this.setAction(this.attrs[9], this.attrs[11], 14);
				}
				else {
					collision = null;
				}
			}
		}
		// Attacks on this step only in actions 13 and 10, when bit 1 of the frame data is set; the
		// hit box is hitOffset moved to world coordinates.
		if ((action == 13 || action == 10) && (this.applyFrameData(this.attrs[7], this.attrs[6], 1, step) >> 1 & 0x1) == 1) {
			short[] hitBox;
			(hitBox = new short[4])[0] = (short)(this.hitOffset[0] + this.stats[0]);
			hitBox[1] = (short)(this.hitOffset[1] + this.stats[1]);
			hitBox[2] = (short)(this.hitOffset[2] + this.stats[0]);
			hitBox[3] = (short)(this.hitOffset[3] + this.stats[1]);
			this.attackTargets(hitBox, action, (byte)1);
		}
		// The position and tile coordinates change only when nothing blocks the new point, and
		// dirty bit 2 is set to record the move.
		if (collision == null) {
			this.stats[0] = newX;
			this.stats[1] = newY;
			short[] snapped = game.projectTile((short)this.stats[0], (short)this.stats[1], null, true);
			this.attrs[0] = (byte)snapped[0];
			this.attrs[1] = (byte)snapped[1];
			game.dirtyFlags |= 2;
		}
	}

	final void render(Graphics g) {
		if (this.frames == null) {
			return;
		}
		int i = 60;
		int j = 11;
		// While flashTimer runs, the gauge is 60 pixels wide using frames 11 and 12, or 96 wide
		// using 13 and 14 when gaugeValues[4] is 3. Its fill is width*[1]/[0], e.g. 60*30/120 =
		// 15, so gaugeValues[0] must be nonzero.
		if (flashTimer > 0) {
			if (gaugeValues[4] == 3) {
				i = 96;
				j = 13;
			}
			int fillWidth = i * gaugeValues[1] / gaugeValues[0];
			int barX = DataUtil.screenWidth / 2 - i / 2;
			int barY = (DataUtil.screenHeight - 65);
			short[] clip = {(short)barX, (short)barY, (short)(barX + fillWidth), (short)(barY + 13)};
			game.renderer.draw(g, game.renderer.frameImage, barX, barY, j, -1, clip);
			clip[0] = clip[2];
			clip[2] = (short)(DataUtil.screenWidth / 2 + i / 2);
			game.renderer.draw(g, game.renderer.frameImage, barX, barY, j + 1, -1, clip);
			g.setColor(16771328);
			g.drawLine(barX, barY - 1, barX + i, barY - 1);
			g.drawLine(barX, barY + 13, barX + i, barY + 13);
			game.renderer.drawText(g, barX + 25, barY + 2, new StringBuffer().append(gaugeValues[2]).toString(), false, 4, 7);
		}

		int fill = 0;
		renderer.draw(g, renderer.icons, DataUtil.screenWidth / 2, DataUtil.screenHeight / 2, 0, fill, null);
		g.setColor(1973790);
		// Dark bars cover the empty right part of each 56-pixel bar; e.g. 50 of 100 gives fill 28,
		// which covers the right 28 pixels.
		fill = 56 * (int)stats[3] / (int)stats[5];
		g.fillRect(fill + 95, DataUtil.screenHeight - 32, 56 - fill, 5);
		fill = 56 * (int)stats[4] / (int)stats[6];
		g.fillRect(fill + 152, DataUtil.screenHeight - 32, 56 - fill, 5);
		game.renderer.drawText(g, 110, 278, new StringBuffer().append(game.player.stats[3]).toString(), false, 6, 7);
		game.renderer.drawText(g, 170, 278, new StringBuffer().append(game.player.stats[4]).toString(), false, 6, 7);

		// experience bar
		g.setColor(3676431);
		g.fillRect(2, DataUtil.screenHeight - 6, DataUtil.screenWidth - 4, 4);
		g.setColor(16767544);
		g.fillRect(4, DataUtil.screenHeight - 5, DataUtil.screenWidth - 8, 2);
		g.setColor(4342338);
		// The experience bar uses the same method: the filled width is scaled by
		// progress[0]/progress[1], and the rest is painted over.
		i = (DataUtil.screenWidth - 8) * progress[0] / progress[1];
		g.fillRect(i + 4, DataUtil.screenHeight - 5, DataUtil.screenWidth - 8 - i, 2);

		// skill bar
		for (i = 0; i < 5; i++) {
			if (skillSlots[i] >= 0) {
				game.renderer.draw(g, game.renderer.icons, 104 + i * 24, DataUtil.screenHeight - 16, 1, skillSlots[i], null);

				// cooldown overlay
				if (skills[skillSlots[i]][4] < skills[skillSlots[i]][2]) {
					// Elapsed cooldown converted to degrees; e.g. 2.5 s of a 5 s cooldown gives
					// 180, so the dark arc shrinks to 180 degrees and vanishes as the slot becomes
					// ready.
					j = (int)(System.currentTimeMillis() - this.cooldownStarts[i][0]) * 360 / (skills[skillSlots[i]][2] * 1000);
					g.setClip(70 + i * 24 + 27, DataUtil.screenHeight - 23, 15, 15);
					g.setColor(1973790);
					g.fillArc(66 + i * 24 + 25, DataUtil.screenHeight - 27 - 5, 28, 28, 95, 360 - j);
					g.setClip(0, 0, DataUtil.screenWidth, DataUtil.screenHeight);
				}
			}
		}

		// The clip limits messages to the 30-pixel band, and entries still below its bottom edge
		// are not drawn until they scroll into it.
		i = DataUtil.screenHeight - 60 - 30;
		g.setClip(0, i, DataUtil.screenWidth, 30);
		for (j = 0; j < floatingTexts.size() / 2; j++) {
			int[] entry;
			if ((entry = (int[])floatingTexts.elementAt((j << 1) + 1))[0] <= DataUtil.screenHeight - 60) {
				DataUtil.drawText(floatingTexts.elementAt(j << 1).toString(), 3, entry[0], g, 14004161, 0);
			}
		}
		g.setClip(0, 0, DataUtil.screenWidth, DataUtil.screenHeight);
	}

	final boolean getStanceFlag() {
		int i;
		// Returns false when lookup gives 1, 2, 6, 14, 21 or 29, a set that includes every first
		// entry of menuRows.
		if ((i = game.lookup(2, 0, false)) != 1 && i != 2 && i != 6 && i != 14 && i != 21 && i != 29) {
			return true;
		}
		return false;
	}

	final void triggerRandomEvent() {
		Vector vector = new Vector();
		// Collects every nameTable row from 0 to size/2-2 whose column 4 has bit filterBit set.
		// One row is picked before the chance roll, and a roll below eventChance out of 10 grants
		// one unit of it as a type-5 reward.
		for (int i = 0; i <= renderer.nameTable.size() / 2 - 2; i++) {
			if ((DataUtil.readValue(renderer.nameTable, i, 4, 0, null, false) >> filterBit & 0x1) == 1) {
				vector.addElement(new StringBuffer(String.valueOf(i)).toString());
			}
		}
		if (vector.size() > 0) {
			byte pick = (byte)game.randomInt(vector.size());
			if (game.randomInt(10) < eventChance) {
				applyReward((byte)Integer.parseInt(vector.elementAt(pick).toString()), 5, 1);
			}
		}
	}

	private short getCost(int skillId) {
		// Skills 18 and 21 cost nothing when attrs[18] is 108; skills 4 and 9 have fixed costs.
		if ((skillId != 18 && skillId != 21) || attrs[18] != 108) {
			if (skillId == 4) {
				return 150;
			}
			if (skillId == 9) {
				return 120;
			}
			byte base = (byte)DataUtil.readValue(game.renderer.dataSource, skillId, 3, 0, null, false);
			byte growth = (byte)DataUtil.readValue(game.renderer.dataSource, skillId, 8, 0, null, false);
			// Cost grows with level: base 20, level 3 and growth 50 give 20 + 20*2*50/100 = 40.
			return (short)(base + base * (game.player.skills[skillId][1] - 1) * growth / 100);
		}
		return 0;
	}

	/**
	 * Calls must come in pairs, pausing first: pausing saves the elapsed time, and resuming moves
	 * the start time back by that amount so the cooldown continues where it stopped. Only slots
	 * still cooling are touched.
	 */
	final void pauseTimers(boolean pausing) {
		for (int i = 0; i < 5; i++) {
			if (skillSlots[i] >= 0 && skills[skillSlots[i]][4] < skills[skillSlots[i]][2]) {
				if (pausing) {
					this.cooldownStarts[i][1] = System.currentTimeMillis() - this.cooldownStarts[i][0];
					continue;
				}
				this.cooldownStarts[i][0] = System.currentTimeMillis() - this.cooldownStarts[i][1];
			}
		}
	}
}
