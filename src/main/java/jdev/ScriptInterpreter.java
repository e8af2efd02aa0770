/*
 * Decodes packed 32-bit script opcodes into game actions, and runs the per-frame behaviour of
 * monsters. runOpcodes scans an int array and keeps entries whose top four bits equal the
 * requested event type and whose optional filter matches the phase or map value. It dispatches
 * each kept entry on bits 20-23, and conditional entries call runOpcodes again on the same array
 * with event type 9, 10 or 11 to run their success, failure or menu branches. Blocking effects
 * such as camera pans, waits and fades loop advanceTick, which redraws one frame and pauses.
 * updateMonster is a state machine on attrs[29] that uses pickTarget, wanderTo, stepPath,
 * routeToward and setPathTarget to set tile targets in attrs[27]/attrs[28] and to queue attack
 * actions. goldChecked carries a passed gold check from an opcode of type 6 to a later opcode of
 * type 7.
 */
package jdev;

import java.util.Vector;

// 游戏脚本指令解释器
public final class ScriptInterpreter {

	// 游戏实例上下文引用
	private GameContext game;
	// 数据工具引用
	private DataUtil util;
	// 金币检查已通过的标志，供后续扣款使用，并抑制重复提示
	private boolean goldChecked = false;

	// 构造函数，传入游戏上下文
	public ScriptInterpreter(GameContext game) {
		// Keeps the reference that game.data holds at construction; if game.data is later
		// reassigned, this interpreter keeps the earlier object.
		this.game = game;
		this.util = game.data;
	}

	// 执行脚本操作码，返回是否处理成功
	final boolean runOpcodes(int[] opcodes, int eventType, int phase,
			int mapRef, String[] strings, BattleUnit actor) {
		// 空指令或阶段为7时不执行
		if (opcodes == null || phase == 7) {
			// Phase 7 suppresses a whole array. A nested menu branch reaches it when the sixth
			// choice (index 5) is picked, because case 12 passes chosenIndex + 2 as the phase.
			return false;
		}
		// Only the event-type-4 block sets this to true; case 1 returns true directly, and a
		// failed gold check returns false and skips the remaining opcodes.
		boolean handled = false;
		// 遍历所有操作码
		for (int i = 0; i < opcodes.length; i++) {
			// 匹配事件类型
			if ((opcodes[i] >> 28 & 15) == eventType) {
				// Bits 24-26 hold a filter from 0 to 7, and 0 means the entry always runs. When
				// bit 27 is set the filter is compared with mapRef, otherwise with phase. For
				// example, an entry with filter 3 and bit 27 clear runs only while phase is 3,
				// which in a case-12 branch means the second choice was picked.
				int filterMode;
				// 检查过滤条件
				if ((filterMode = opcodes[i] >> 24 & 7) != 0
						&& ((opcodes[i] >> 27 & 1) != 0 ? filterMode != mapRef
								: filterMode != phase)) {
					continue;
				}
				// 事件类型为4时的额外处理
				if (eventType == 4) {
					// 如果没有路径点，重置玩家动作
					if (this.game.player.waypoints.size() == 0
							&& this.game.player.attrs[10] != 2) {
						this.game.player.setAction(
								this.game.player.attrs[9],
								this.game.player.attrs[11], 0);
					}
					// For event type 4, each entry that passes the filter clears the util state
					// and marks the run handled before its own opcode is dispatched.
					this.util.clearState();
					handled = true;
				}
				// 根据主类型分发处理
				switch (opcodes[i] >> 20 & 15) {

				case 0: // 显示文本对话
					// Bits 14-19 index the strings array and bits 10-13 pick the display mode; the
					// text is split on newlines and the lines are handled one at a time.
					int textId = opcodes[i] >> 14 & 63;
					int textMode = opcodes[i] >> 10 & 15;
					int j;
					String[] lines = DataUtil.split(strings[textId], '\n');
					switch (textMode) {
					case 1: // 对话框，显示肖像
					case 2: // 对话框，所有者代词
					case 6: // 书本样式
						// Modes 1, 2 and 6 parse prefixes on each line. Mode 3 is handled below,
						// and any other mode shows nothing, but reset() still runs after the
						// switch.
						j = 0;
						while (j < lines.length) {
							short[] portraitData = null;
							// 检查列表分隔符
							char listCode = lines[j].charAt(0);
							int dialogUnit = 0;
							int encounterTier = 0;
							int encounterIndex = 0;
							// Only lines that begin with '@' or '^' reach showWithIcon below, and
							// that marker is removed first. Lines with any other first character
							// are passed over in these modes.
							if (listCode == '@' || listCode == '^') {
								lines[j] = lines[j].substring(1);
								// After '@' come a two-digit encounter index and a one-digit tier.
								// For example, "@031Guard:Halt" parses index 3 and tier 1 and
								// leaves "Guard:Halt". parseInt throws if those three characters
								// are not digits.
								if (listCode == '@') {
									// 获取遭遇索引
									encounterIndex = Integer
											.parseInt(lines[j].substring(0, 2));
									lines[j] = lines[j].substring(2);
									// 获取遭遇层级
									encounterTier = Integer.parseInt(lines[j]
											.substring(0, 1));
									lines[j] = lines[j].substring(1);
									// 查找类型为40的成员
									if (encounterTier > 0) {
										// A tier above 0 picks a portrait: the first idTable[1]
										// entry whose tableFlags bits 4-9 equal 40 is used, entry
										// 0 is used when none matches, and the frameTable row is
										// tier minus 1.
										int unitIdx = 0;
										for (int k = 0; k < this.game.idTable[1].length; k++) {
											if ((this.util.tableFlags[this.game.idTable[1][k]] >> 4 & 63) == 40) {
												unitIdx = k;
												break;
											}
										}
										portraitData = this.util.frameTable[this.game.idTable[1][unitIdx]][encounterTier - 1];
									}
								}
								// 小怪目标定位
								if (lines[j].charAt(0) == '$') {
									// After '$' comes a target number that the camera pans to
									// before the line is shown.
									lines[j] = lines[j].substring(1);
									String indexText = lines[j].substring(0, 2);
									byte monsterIdx;
									// 获取目标索引
									try {
										// Two digits are tried first. "$12..." gives 12, while
										// "$1B..." fails on "1B" and falls back to one digit,
										// giving 1. A line that starts with "$1" followed by a
										// digit is therefore read as a two-digit number.
										monsterIdx = (byte) Integer
												.parseInt(indexText);
										lines[j] = lines[j].substring(2);
									} catch (Exception before) {
										monsterIdx = (byte) Integer
												.parseInt(lines[j].substring(0,
														1));
										lines[j] = lines[j].substring(1);
									}
									// 不是玩家
									if (monsterIdx != 1) {
										// Target 1 pans to the player. Any other value pans to the
										// first monster whose attrs[13] equals it; with no match
										// there is no pan.
										for (int k = 0; k < this.game.monsters
												.size(); k++) {
											BattleUnit monster = (BattleUnit) this.game.monsters
													.elementAt(k);
											// A target of 0 matches no monster, so "$0" and "$00"
											// never move the camera.
											if (monsterIdx != 0
													&& monster.attrs[13] == monsterIdx) {
												// 定位到小怪
												moveCameraTo(this.game.posX,
														this.game.posY,
														monster.stats[0],
														monster.stats[1], 8);
												break;
											}
										}
									}
									// 玩家
									else {
										moveCameraTo(this.game.posX,
												this.game.posY,
												this.game.player.stats[0],
												this.game.player.stats[1], 8);
									}
								}
								// 所有者前缀
								for (int k = 0; k < lines[j].length(); k++) {
									// The text before the first ':' becomes the box title and the
									// rest becomes the body. A line without ':' leaves the title
									// as it was.
									char ownershipChar;
									if ((ownershipChar = lines[j].charAt(k)) != ':') {
										continue;
									}
									dialogUnit = 0;
									MessageBox.getInstance(this.game).title = lines[j]
											.substring(dialogUnit, k);
									lines[j] = lines[j].substring(k + 1);
									break;
								}
								// 显示对话文本
								MessageBox.getInstance(this.game).showWithIcon(
										lines[j], portraitData, textMode);
							}
							j++;
						}
						break;
					case 3: // 全屏消息
						j = 0;
						while (j < lines.length) {
							// Full-screen mode shows every line without a prefix check, using
							// display mode 4 and no portrait.
							MessageBox.getInstance(this.game).showWithIcon(
									lines[j], null, 4);
							j++;
						}
						break;
					}
					// 重置对话框状态
					MessageBox.getInstance(this.game).reset();
					break;

				case 1: // 移动到指定房间
					// Fields: room in bits 14-19, door in bits 8-13, map in bits 2-7 and direction
					// in bits 0-1. The return ends the whole array, so entries after this one are
					// not run.
					moveToRoom(opcodes[i] >> 14 & 63, opcodes[i] >> 8 & 63,
							opcodes[i] >> 2 & 63,
							opcodes[i] & 3);
					// 早期返回
					return true;

				case 2: // 设置脚本步骤
					// The low 20 bits give the step. When an actor is given, the step goes into
					// its stats[2] as a short, so values above 32767 wrap. Otherwise lookup mode 5
					// is used when this array is scripts[0] and mode 4 for any other array.
					int targetPhase = opcodes[i] & 1048575;
					if (actor != null) {
						actor.stats[2] = (short) targetPhase;
					} else if (opcodes == this.game.scripts[0]) {
						this.game.lookup(5, targetPhase, true);
					} else {
						this.game.lookup(4, targetPhase, true);
					}
					break;

				case 3: // 改变地图脚本阶段
					// Packs an 8-bit map id, an 8-bit script index and a 4-bit phase, for example
					// map 12, script 3, phase 2.
					int mapId = opcodes[i] >> 12 & 255;
					int scriptIndex = opcodes[i] >> 4 & 255;
					int newPhase = opcodes[i] & 15;
					this.game.scriptPhase(mapId, scriptIndex, newPhase, true);
					break;

				case 4: // 游戏事件
					// Shared layout for the event subtypes: subtype in bits 17-19, arg1 in bits
					// 12-16 (0-31), arg2 in bits 6-11 and arg3 in bits 0-5 (each 0-63).
					int subType = opcodes[i] >> 17 & 7;
					int arg1 = opcodes[i] >> 12 & 31;
					int arg2 = opcodes[i] >> 6 & 63;
					int arg3 = opcodes[i] & 63;
					switch (subType) {

					case 0: // 设置巡逻路径点
						String[] patrolPoints = DataUtil.split(strings[arg1],
								'\n');
						// Needs a non-null actor. Each text line must be one integer, and it is
						// stored as a byte. updateMonster reads the bytes as (x, y) tile pairs, so
						// "4\n7\n9\n7" gives the two points (4,7) and (9,7).
						actor.auxBytes = new byte[patrolPoints.length];
						for (int k = 0; k < actor.auxBytes.length; k++) {
							actor.auxBytes[k] = (byte) Integer.parseInt(patrolPoints[k]);
						}
						// Mode 1 sends updateMonster into its patrol branch and makes resetMonster
						// return the unit to patrol.
						actor.attrs[29] = 1;
						break;

					case 1: // 传送到房间
						// Only records the room and door and sets pendingMode 4; no layout is
						// loaded in this method.
						this.game.lookup(0, 11, true);
						this.game.roomIndex = (byte) arg2;
						this.game.doorIndex = (byte) arg1;
						this.game.choicePanels.removeAllElements();
						this.game.choicePanels.trimToSize();
						this.util.pendingMode = 4;
						break;

					case 2: // 选择目的地并传送
						// Label block 9 lists the destinations. selectedIndex is read after
						// openMenu, and a negative value means the menu was left without a choice.
						String[] saleLabels = DataUtil.split(
								this.util.labels[9], '\n');
						// 显示选择菜单
						this.util.openMenu(saleLabels, 0, -1, -1, true, true);
						byte saleSlot;
						// 获取选择
						if ((saleSlot = (byte) this.util.selectedIndex) < 0) {
							break;
						}
						// Column 3 of the player's menu row must be nonzero for a trip. Columns
						// 0-2 become the room, door and map arguments of moveToRoom, and the
						// player's current facing attrs[9] is kept.
						if (this.game.player.menuRows[saleSlot][3] != 0) {
							if (MessageBox.getInstance(this.game)
									.confirm(
											this.game.text[71]
													+ DataUtil
															.split(this.util.labels[9],
																	'\n')[saleSlot]
													+ "?", 0)) {
								boolean roomReady = true;
								// DataUtil.confirmed[0] remembers a passed condition check, so the
								// check runs until it first succeeds. While it fails, roomReady
								// stays false and the player does not move.
								if (DataUtil.confirmed[0] == 0) {
									if (roomReady = this.game.checkCondition(
											5, " IF6", 1, -1)) {
										DataUtil.confirmed[0] = 1;
									}
								}
								if (roomReady) {
									this.moveToRoom(
											this.game.player.menuRows[saleSlot][0],
											this.game.player.menuRows[saleSlot][1],
											this.game.player.menuRows[saleSlot][2],
											this.game.player.attrs[9]);
									// Queues a sprite at the player's position after moveToRoom
									// has placed them in the new room.
									this.game.actions.enqueueSprite(
											this.game.player.stats[0],
											this.game.player.stats[1], 0, 20,
											80, null);
								}
							}
						} else {
							MessageBox.getInstance(this.game).showWithIcon(
									this.game.text[92], null, 2);
						}
						break;

					case 3: // 更换职业
						// The three choices come from text entries 43-45, so the chosen index plus
						// 43 finds the class name again for the prompts.
						String[] classNames = new String[] {
								this.game.text[43], this.game.text[44],
								this.game.text[45] };
						// 打开职业选择菜单
						this.util.openMenu(classNames, 0, -1, -1, true, true);
						byte classChoice;
						if ((classChoice = (byte) this.util.selectedIndex) < 0) {
							break;
						}
						if (MessageBox.getInstance(this.game).confirm(
								this.game.text[73]
										+ this.game.text[classChoice + 43]
										+ "?", 0)) {
							// 重置属性
							if (this.game.player.classIndex != classChoice) {
								// The first loadStats call runs while classIndex still holds the
								// old class and the second after it is switched; swapping these
								// steps would change which class each call sees.
								byte previousSlot = this.game.player.attrs[5];
								this.game.player.loadStats(1,
										this.game.player.attrs[5] - 1, -1, true);
								this.game.player.classIndex = classChoice;
								this.game.player.loadStats(previousSlot,
										previousSlot - 1, 1, true);
								MessageBox.getInstance(this.game).showWithIcon(
										this.game.text[89]
												+ this.game.text[classChoice + 43],
										null, 2);
							}
							// 试图更换已选的同名职业
							else {
								MessageBox.getInstance(this.game).showWithIcon(
										this.game.text[74]
												+ this.game.text[classChoice + 43],
										null, 2);
							}
						}
						break;

					case 4: // 重置技能
						if (MessageBox.getInstance(this.game)
								.confirm(this.game.text[72], 0)
								&& this.game.checkCondition(6, " IF11", 1, -1)) {
							// 汇总技能点数
							int skillPoints = 0;
							for (int k = 0; k < this.game.player.skills.length; k++) {
								skillPoints += this.game.player.skills[k][1];
							}
							this.game.player.rank += skillPoints;
							// 释放所有装备
							for (int k = 0; k < 5; k++) {
								// Exactly five skill slots are released; each one is passed to
								// refreshPanels before it is set to -1.
								this.game.actions
										.refreshPanels(this.game.player.skillSlots[k]);
								this.game.player.skillSlots[k] = -1;
							}
							// 将技能点数归零
							for (int k = 0; k < this.game.player.skills.length; k++) {
								this.game.player.skills[k][1] = 0;
							}
							// 提示
							MessageBox.getInstance(this.game).showWithIcon(
									this.game.text[90], null, 2);
						}
						break;

					case 5: // 定位
						// arg2 and arg3 are tile coordinates, converted to world pixels for the
						// pan.
						short[] targetLoc = new short[2];
						// 获取目标位置
						this.game.toWorld(arg2, arg3, targetLoc);
						// While inputLocked is set, updateMonster stops every monster, and bit 0
						// of its hint makes them drop their paths.
						this.game.inputLocked = true;
						// 将视图定位到指定位置
						this.moveCameraTo(this.game.posX, this.game.posY,
								(short) targetLoc[0], (short) targetLoc[1], 8);
						this.game.inputLocked = false;
						break;

					case 6: // 淡入/淡出
						// arg1 2 is a plain wait of arg2 * 10 frames; for example, arg2 3 gives 30
						// ticks of at least 50 ms each.
						if (arg1 == 2) {
							for (int k = 0; k < arg2 * 10; k++) {
								this.advanceTick(true, true);
							}
						} else if (arg1 == 1) {
							// arg1 1 starts a fade out. When arg2 is nonzero it blocks until
							// fadeHeight reaches 40 or the camera turns inactive; with arg2 0 it
							// returns at once.
							this.game.camera.fadingOut = true;
							this.game.camera.fadeHeight = 0;
							this.game.camera.active = true;
							if (arg2 != 0) {
								while (this.game.camera.fadeHeight < 40
										&& this.game.camera.active == true) {
									this.advanceTick(true, true);
								}
							}
						} else {
							// Any other arg1 fades back in and, with a nonzero arg2, blocks until
							// fadeHeight drops to 0.
							this.game.camera.fadingOut = false;
							if (arg2 != 0) {
								while (this.game.camera.fadeHeight > 0) {
									this.advanceTick(true, true);
								}
							}
						}
						break;

					case 7: // 保存游戏
						if (MessageBox.getInstance(this.game).confirm(
								this.util.getLabel(4, 9), 0)) {
							// The SaveManager lives in util.banner only while its menu runs.
							this.util.banner = new SaveManager(this.game);
							this.util.banner.runMenu(true);
							this.util.banner = null;
						}
						// These copies and attrs[48] = 5 happen whether or not the save was
						// confirmed.
						this.game.player.stats[3] = this.game.player.stats[5];
						this.game.player.stats[4] = this.game.player.stats[6];
						this.game.player.attrs[48] = 5;
						break;
					}
					break;

				case 5: // 小怪定义
					if (actor != null) {
						// Needs an actor. Bits 14-19 go to attrs[13], which the '$' text prefix
						// later matches; bits 8-13 and 2-7 choose the stats to load, and bits 0-1
						// give the facing.
						int behaviorRef = opcodes[i] >> 14 & 63;
						int graphicsRef = opcodes[i] >> 8 & 63;
						int groupRef = opcodes[i] >> 2 & 63;
						int directionCode = opcodes[i] & 3;
						// 设置目标索引
						actor.attrs[13] = (byte) behaviorRef;
						// 读取小怪动作
						actor.loadStats(graphicsRef, groupRef, 0, false);
						// 设置小怪方向
						actor.setAction(directionCode, directionCode, 0);
					}
					break;

				case 6: // 修改属性
					// Target in bits 13-19, a 10-bit value in bits 3-12 with 500 subtracted (range
					// -500..523), and the mode in bits 0-2.
					int attrTarget = opcodes[i] >> 13 & 127;
					// 值（减去500的偏移）
					int modifierValue = (opcodes[i] >> 3 & 1023) - 500;
					int modType = opcodes[i] & 7;
					// 做为金币使用
					if (modType == 4) {
						// In mode 4 the target becomes the value times ten. For example, a raw
						// value of 480 gives -20, so attrTarget is -200 and the player needs at
						// least 200 gold.
						attrTarget = modifierValue * 10;
						if (modifierValue < 0) {
							// 金币不足
							if (this.game.player.gold < -attrTarget) {
								if (goldChecked == false) {
									MessageBox.getInstance(this.game)
											.showWithIcon(this.game.text[85],
													null, 2);
								}
								return false;
							}
							// Only a passed negative gold check sets this. Case 7 with target 2
							// applies its change only while the flag is set and then clears it;
							// the flag also hides the shortage message on later failures.
							goldChecked = true;
						}
					}
					if (modType == 2) {
						// Mode 2 counts the action before the reward is applied.
						this.game.player.actCount++;
					}
					// 应用修改
					if (this.game.player.applyReward(attrTarget, modType,
							modifierValue)) {
						// A reward that applyReward accepts runs the event-type-9 entries of the
						// same array with the same phase and map values.
						this.runOpcodes(opcodes, 9, phase, mapRef, strings,
								actor);
					}
					break;

				case 7: // 修改状态
					// Target in bits 14-19 and a 14-bit amount with 8000 subtracted (range
					// -8000..8383). For example, a raw 8100 adds 100.
					int stateTarget = opcodes[i] >> 14 & 63;
					int adjustment = (opcodes[i] & 16383) - 8000;
					if (stateTarget == 0) {
						this.game.player.addExperience(adjustment, false);
					} else if (stateTarget == 1) {
						this.game.player.rank += adjustment;
					} else if (stateTarget == 2) {
						// Target 2 is applied once after a passed gold check and then clears the
						// flag; target 3 is applied every time.
						if (goldChecked) {
							this.game.player.stats[7] += adjustment;
							goldChecked = false;
						}
					}
					else if (stateTarget == 3) {
						this.game.player.stats[7] += adjustment;
					}
					break;

				case 8: // 设置地图标记
					// lookup(2, 0, false) serves as the current map number when deciding whether
					// live monsters must be disabled.
					int currentMap = this.game.lookup(2, 0, false);
					int mapIndex = opcodes[i] >> 10 & 1023;
					int chestNumber = opcodes[i] & 31;
					int checkMode = opcodes[i] >> 5 & 31;
					if (this.game.scriptPhases[mapIndex] != null) {
						if (checkMode > 0) {
							// Slot fields: map in bits 10-19, slot in bits 0-4 and value in bits
							// 5-9. A value of 0 leaves the stored phase unchanged.
							this.game.scriptPhases[mapIndex][chestNumber] = (byte) checkMode;
						}
						// 禁用当前地图上对应的单位
						if (mapIndex == currentMap) {
							for (int k = 0; k < this.game.monsters.size(); k++) {
								BattleUnit monster = (BattleUnit) this.game.monsters
										.elementAt(k);
								// updateMonster returns at once for units with attrs[7] below 0,
								// so matching units on the current map stop acting.
								if (monster.attrs[8] == chestNumber) {
									monster.attrs[7] = -1;
								}
							}
						}
					}
					break;

				case 9: // 设置范围
					// Range id in bits 15-19, edge in bits 12-14 and a tile origin in bits 0-11,
					// passed straight to the action handler.
					int rangeId = opcodes[i] >> 15 & 31;
					int edge = opcodes[i] >> 12 & 7;
					int fromX = opcodes[i] >> 6 & 63;
					int fromY = opcodes[i] & 63;
					this.game.actions.dispatchCommand(rangeId, edge,
							(byte) fromX, (byte) fromY);
					break;

				case 10: // 特殊条件
					// Condition type in bits 16-19, state slot in bits 11-15, an 8-bit required
					// value in bits 3-10 and an item slot in bits 0-2. Types other than 2 and 4
					// are forwarded to actions.updateSlot.
					int conditionType = opcodes[i] >> 16 & 15;
					int stateSlot = opcodes[i] >> 11 & 31;
					int requiredValue = opcodes[i] >> 3 & 255;
					int itemSlot = opcodes[i] & 7;
					switch (conditionType) {

					case 2: // 状态
						// A required value of 1 accepts a state of 1 or 2; any other required
						// value must match exactly. Success runs branch 9 and failure runs branch
						// 10.
						if (requiredValue == 1) {
							if (this.game.stateTable[stateSlot][0] != requiredValue
									&& this.game.stateTable[stateSlot][0] != 2) {
								// 条件不满足
								this.runOpcodes(opcodes, 10, phase, mapRef,
										strings, actor);
								break;
							}
							this.game.interpreter.runOpcodes(opcodes, 9,
									phase, mapRef, strings, actor);
							break;
						}
						if (this.game.stateTable[stateSlot][0] == requiredValue) {
							this.game.interpreter.runOpcodes(opcodes, 9,
									phase, mapRef, strings, actor);
							break;
						}
						this.runOpcodes(opcodes, 10, phase, mapRef,
								strings, actor);
						break;

					case 4: // 物品
						// When stateTable column 1 is 1 or 3 the player's inventory is tested,
						// with column 3 as the quantity; otherwise progress in column 4 must reach
						// column 3.
						if (this.game.stateTable[stateSlot][1] == 1
								|| this.game.stateTable[stateSlot][1] == 3) {
							if (this.game.player.meetsRequirement(itemSlot,
									requiredValue,
									this.game.stateTable[stateSlot][3])) {
								// 条件满足
								this.runOpcodes(opcodes, 9, phase, mapRef,
										strings, actor);
							} else {
								this.runOpcodes(opcodes, 10, phase, mapRef,
										strings, actor);
							}
							break;
						}
						if (this.game.stateTable[stateSlot][4] >= this.game.stateTable[stateSlot][3]) {
							// 条件满足
							this.runOpcodes(opcodes, 9, phase, mapRef,
									strings, actor);
						} else {
							this.runOpcodes(opcodes, 10, phase, mapRef,
									strings, actor);
						}
						break;

					default:
						// 交由ActionHandler处理效果
						this.game.actions.updateSlot(actor, conditionType,
								stateSlot, requiredValue, itemSlot);
						break;
					}
					break;

				case 11: // 物品确认
					// Text id in bits 15-19, object type in bits 12-14, entry in bits 5-11 and
					// quantity in bits 0-4.
					int objectTextId = opcodes[i] >> 15 & 31;
					int objectType = opcodes[i] >> 12 & 7;
					int entryOrdinal = opcodes[i] >> 5 & 127;
					int quantity;
					// A quantity of 0 skips the item test and only asks for confirmation. When the
					// item test fails, no prompt is shown and branch 10 runs at once.
					if (!((quantity = opcodes[i] & 31) <= 0 || this.game.player
							.meetsRequirement(objectType, entryOrdinal, quantity))
							|| MessageBox.getInstance(this.game).confirm(
									strings[objectTextId], 0) == false) {
						// 条件不满足
						this.runOpcodes(opcodes, 10, phase, mapRef,
								strings, actor);
						break;
					}
					this.runOpcodes(opcodes, 9, phase, mapRef, strings,
							actor);
					break;

				case 12: // 选项菜单
					// Prompt text in bits 14-19; bits 8-13 and 0-7 form an optional reward check
					// that must pass before the menu opens.
					int selectPrompt = opcodes[i] >> 14 & 63;
					int selectValue = opcodes[i] >> 8 & 63;
					int maxSelections;
					if ((maxSelections = opcodes[i] & 255) > 0
							&& this.game.player.applyReward(selectValue, 0,
									maxSelections) == false) {
						break;
					}
					String[] splitText;
					// The first line is the question and each further line is a choice, so a text
					// with one line or none shows no menu.
					if ((splitText = DataUtil.split(strings[selectPrompt], '\n')).length <= 1) {
						break;
					}
					// 首行做为问题
					String promptText = splitText[0];
					String[] choices = new String[splitText.length - 1];
					// 除第一个外为选项
					int k = 0;
					while (k < choices.length) {
						choices[k] = splitText[k + 1];
						k++;
					}
					int chosenIndex;
					// The picked index is passed as phase + 2 and as mapRef. For example, choice 0
					// gives phase 2 and mapRef 0, so its branch entries use filter 2 with bit 27
					// clear.
					if ((chosenIndex = MessageBox.getInstance(this.game).choose(
							promptText, choices)) >= 0) {
						// 以选项索引执行分支
						this.runOpcodes(opcodes, 11, chosenIndex + 2,
								chosenIndex, strings, actor);
					}
					break;

				case 13: // 设置阻挡范围
					// Map id in bits 14-19, layer in bits 12-13 and a tile origin in bits 0-11,
					// handed to handleTileAction.
					int bgId = opcodes[i] >> 14 & 63;
					int layer = opcodes[i] >> 12 & 3;
					int originX = opcodes[i] >> 6 & 63;
					int originY = opcodes[i] & 63;
					this.game.actions.handleTileAction(bgId, layer,
							(byte) originX, (byte) originY);
					break;

				case 14: // 轨迹编随
					// Kind in bits 17-19, a 12-bit tile value in bits 5-16 and a 5-bit chance in
					// bits 0-4; every path needs a non-null actor.
					int behaviorId = opcodes[i] >> 17 & 7;
					int targetTileIdx = opcodes[i] >> 5 & 4095;
					int eventChance = opcodes[i] & 31;
					// 禁用该单位
					if (behaviorId == 7) {
						// Kind 7 disables the actor instead of starting the action.
						actor.attrs[7] = -1;
						break;
					}
					// 需要单位可用且确认
					if (actor.attrs[7] <= -1
							|| MessageBox.getInstance(this.game).confirm(
									this.game.text[80], 0) == false) {
						break;
					}
					// 计算方向
					byte[] followDirections = new byte[5];
					// The player turns toward the actor using element 0 of the direction result
					// and takes action mode 2.
					this.game.player.computeDirection(followDirections,
							actor.stats[0], actor.stats[1]);
					// 轨迹/斗技使用
					this.game.player.tierLevel = (byte) (this.game.randomInt(behaviorId + 1) + 3);
					this.game.player.filterBit = (short) targetTileIdx;
					this.game.player.eventChance = (byte) eventChance;
					this.game.player.setAction(followDirections[0],
							followDirections[0], 2);
					break;

				default:
					break;
				}
			}
		}
		return handled;
	}

	// 初始化回合，执行场景开始脚本
	public final void beginRound(int eventType, boolean isLoading) {
		// lookup(1, 0, false) supplies the map value used as mapRef, and also as the phase when
		// the loading path is not taken.
		int mapContext = this.game.lookup(1, 0, false);
		if (isLoading) {
			if (this.game.scripts != null) {
				this.runOpcodes(this.game.scripts[0], eventType,
						this.game.scriptPhase(-1, 0, 0, false), mapContext,
						this.game.scriptTexts[0], null);
			}
		} else {
			// Outside loading, the shared util opcodes run with their label strings and the same
			// lookup value for both phase and map.
			this.runOpcodes(this.util.opcodes, eventType, mapContext,
					mapContext, this.util.labels, null);
		}
	}

	// 由地图jump指令组调用
	final void moveToRoom(int destRoom, int doorIndex, int mapId, int direction) {
		// Event type 3 of the map scripts runs before the layout is replaced, while the old room's
		// scripts are still loaded.
		this.beginRound(3, true);
		this.game.setState(3, 0);
		// 加载中
		this.game.loading = true;
		// 加载地图数据
		this.game.applyLayout(destRoom, doorIndex, mapId, direction, false);
		short[] playerLocation = new short[2];
		// doorIndex and mapId act as tile column and row here, and the player is placed one step
		// along directions[attrs[9]] from that tile.
		this.game.toWorld(doorIndex
				+ GameContext.directions[this.game.player.attrs[9]][0], mapId
				+ GameContext.directions[this.game.player.attrs[9]][1],
				playerLocation);
		this.game.posX = (short) playerLocation[0];
		this.game.posY = (short) playerLocation[1];
		// 进入地图时将相机定位到玩家前方
		this.game.moveCamera(this.game.posX, this.game.posY, false, false);
		// 清除前地图效果
		this.game.units.removeAllElements();
		// The unit list is rebuilt with only the player; monsters are added again on the next
		// advanceTick.
		this.game.refreshUnit(this.game.player);
		// 127 sets the seven low flag bits.
		this.game.dirtyFlags = 127;
	}

	// 推进一帧：更新单位与相机并刷新画面
	final void advanceTick(boolean centerUpdated, boolean playerMoved) {
		// One blocking frame: the player is updated first, then the camera and the draw list, then
		// the frame is shown. Every caller in this file passes true for both flags.
		this.game.player.update(-1, 0);
		if (playerMoved == false) {
			// These two calls run only when playerMoved is false.
			this.game.setState(-1, 0);
			this.game.refresh();
		}
		if (centerUpdated) {
			// With centerUpdated the camera goes to posX/posY, which moveCameraTo sets each step;
			// otherwise it follows the player unless forceStop is set.
			this.game.moveCamera(this.game.posX, this.game.posY, false, false);
		} else {
			if (!this.game.forceStop) {
				this.game.camera.followTarget(this.game.player);
			}
		}
		// 清除地图效果
		this.game.units.removeAllElements();
		// The draw list is refilled in a fixed order: the player, then each monster in list order.
		this.game.refreshUnit(this.game.player);
		for (int reactorIdx = 0; reactorIdx < this.game.monsters.size(); reactorIdx++) {
			// 刷新遭遇战小怪
			this.game.refreshUnit((BattleUnit) this.game.monsters
					.elementAt(reactorIdx));
		}
		// counters[0] counts frames drawn through this method.
		this.game.counters[0]++;
		// 输出动画帧
		this.util.refresh();
		// 暂停50毫秒
		DataUtil.pause(50);
	}

	// 将视点从起点逐步移动到终点
	private void moveCameraTo(short x, short y, short dest_x, short dest_y,
			int speed) {
		// 每帧移动8像素
		int xIncr = 0;
		// Each axis moves by sign times 8 per frame. From x 100 to 124 the camera steps 108, 116,
		// 124 and stops, which takes three ticks.
		if (Math.abs(dest_x - x) > 0) {
			xIncr = (dest_x - x) / Math.abs(dest_x - x) << 3;
		}
		int yIncr = 0;
		if (Math.abs(dest_y - y) > 0) {
			yIncr = (dest_y - y) / Math.abs(dest_y - y) << 3;
		}
		int currentX = x;
		int currentY = y;
		// 渐进水平、竖直移动到终点
		while ((Math.abs(currentX - dest_x) >= Math.abs(xIncr) && xIncr != 0)
				|| (Math.abs(currentY - dest_y) >= Math.abs(yIncr) && yIncr != 0)) {
			// An axis that is less than 8 away snaps to its target while the other axis keeps the
			// loop running. From (100,0) to (113,40): x goes 108 then snaps to 113 while y goes 8,
			// 16, and so on.
			if (Math.abs(currentX - dest_x) >= Math.abs(xIncr)) {
				currentX += xIncr;
			} else {
				currentX = dest_x;
			}
			if (Math.abs(currentY - dest_y) >= Math.abs(yIncr)) {
				currentY += yIncr;
			} else {
				currentY = dest_y;
			}
			this.game.posX = (short) currentX;
			this.game.posY = (short) currentY;
			// posX/posY are written before each tick, since advanceTick centres the camera on
			// them.
			this.advanceTick(true, true);
		}
		// 输出动画帧
		this.util.refresh();
		// 暂停片刻
		DataUtil.pause(200);
	}

	// 每帧更新小怪
	public final void updateMonster(BattleUnit monster, int dispositionId,
			int directionHint, int playerAction) {
		// Units without frames, disabled units (attrs[7] below 0) and player action 50 skip all
		// behaviour.
		if (monster.frames == null || playerAction == 50
				|| monster.attrs[7] < 0) {
			return;
		}
		byte[] targetDirections = new byte[5];
		switch (playerAction) {
		case 0: // 停留
			// Player action 0 stops the monster, keeping its facing.
			monster.setAction(monster.attrs[9], monster.attrs[11], 0);
			return;
		default:
			break;
		}
		// While the player's attrs[10] is 5, every monster also stops.
		if (this.game.player.attrs[10] == 5) {
			monster.setAction(monster.attrs[9], monster.attrs[11], 0);
			return;
		}
		// 事件定位期间
		if (this.game.inputLocked) {
			// During script pans, bit 0 of the hint also drops the monster's target and path.
			if ((directionHint & 1) != 0) {
				// 刷新目的地点
				monster.attrs[27] = -1;
				monster.attrs[28] = -1;
				monster.waypoints.removeAllElements();
				// 停留
				monster.setAction(monster.attrs[9], monster.attrs[11], 0);
			}
			return;
		}
		// 不在视野内或受状态影响时不行动
		if (monster.inView == false || monster.statusTimers[9] > 0) {
			return;
		}
		// 距离玩家的距离
		int distanceToPlayer = Math
				.abs(Math.abs(monster.attrs[0] - this.game.player.attrs[0])
						+ Math.abs(monster.attrs[1] - this.game.player.attrs[1]));
		// Distance is Manhattan in tiles. For example, a monster at (5,3) and the player at (7,6)
		// are 5 apart. Player state 11 or a positive counter forces 50, so monsters act as if the
		// player were out of reach.
		if (this.game.player.attrs[10] == 11 || this.game.player.counter > 0) {
			distanceToPlayer = 50;
		}
		// 攻击延迟
		if (monster.attrs[38] > 0) {
			// attrs[38] is a delay counted down once per call; stepPath sets it from each action's
			// parameter.
			monster.attrs[38]--;
			// 延迟移动
			if (this.game.randomInt(10) >= 6) {
				// When the random roll is 6 or more, the monster only faces attrs[11] this call.
				monster.setAction(monster.attrs[11], monster.attrs[11], 0);
				return;
			}
			// 距离足够接近
			if (distanceToPlayer < monster.attrs[20] + 1) {
				// Otherwise, with the player within attrs[20] tiles, a move is chosen, with
				// wandering allowed.
				this.pickTarget(monster, distanceToPlayer, 0);
			}
			return;
		}
		switch (monster.attrs[29]) {

		case 0: // 常规行为
			// 进入攻击状态
			if (distanceToPlayer < monster.attrs[20]
					&& monster.attrs[39] >= 2) {
				// attrs[20] works as a sight range, and attrs[39] must be at least 2. With range
				// 4, distance 3 starts the attack state and distance 4 starts the approach state.
				monster.attrs[29] = 3;
				clearPath(monster);
				return;
			}
			// 足够近距离时转为接近状态
			else if (distanceToPlayer < monster.attrs[20] + 1
					&& monster.attrs[39] >= 2) {
				// Approach waits attrs[30] calls at the range edge before attacking, facing the
				// player meanwhile.
				monster.attrs[29] = 2;
				monster.attrs[4] = monster.attrs[30];
				monster.computeDirection(targetDirections,
						this.game.player.stats[0], this.game.player.stats[1]);
				monster.setAction(targetDirections[4], targetDirections[4], 4);
				clearPath(monster);
				return;
			}
			// 随机选择目标点
			else if (monster.attrs[4] < 1
					&& (dispositionId == 0 || dispositionId == 7)) {
				// Unless attrs[23] is 3, the watch offsets attrs[21]/[22] are reset to attrs[31]+1
				// and attrs[32]-1.
				if (monster.attrs[23] != 3) {
					monster.attrs[21] = (byte) (monster.attrs[31] + 1);
					monster.attrs[22] = (byte) (monster.attrs[32] - 1);
				}
				// A random target is picked in a square of half-width attrs[20] around the home
				// tile attrs[2]/attrs[3].
				monster.attrs[27] = (byte) (this.game.randomInt(monster.attrs[20] << 1)
						+ monster.attrs[2] - monster.attrs[20]);
				monster.attrs[28] = (byte) (this.game.randomInt(monster.attrs[20] << 1)
						+ monster.attrs[3] - monster.attrs[20]);
				// 目标点超出地图
				if (monster.attrs[27] < 0
						|| monster.attrs[27] >= this.game.tiles[0].length - 1
						|| monster.attrs[28] < 0
						|| monster.attrs[28] >= this.game.tiles.length - 1) {
					// A target off the map, or on its last row or column, makes the monster wait a
					// random 5 or more calls instead.
					monster.attrs[4] = (byte) (this.game.randomInt(5) + 5);
					monster.setAction(monster.attrs[9], monster.attrs[11], 0);
				} else {
					// 只保留水平或竖直方向
					if (Math.abs(monster.attrs[27] - monster.attrs[0]) > Math
							.abs(monster.attrs[28] - monster.attrs[1])) {
						// Only the longer axis is kept. For example, from (5,5) toward (8,6), dx 3
						// beats dy 1, so the target becomes (8,5).
						monster.attrs[28] = monster.attrs[1];
					} else {
						monster.attrs[27] = monster.attrs[0];
					}
					// 水平或竖直移动到目标点
					routeToward(monster, (byte) monster.attrs[27],
							(byte) monster.attrs[28]);
				}
				return;
			}
			// 常规移动
			else if (dispositionId == 0) {
				// 旋转方向 - 停留
				if (this.game.randomInt(10) <= 2 && monster.attrs[23] != 3) {
					// A random turn moves the facing one step either way, and -1 wraps to 3. For
					// example, 0 becomes 1, or 1 minus 2, which is -1 and so becomes 3. The stored
					// value is used modulo 4.
					monster.attrs[11]++;
					if (this.game.randomInt(10) >= 5) {
						monster.attrs[11] -= 2;
						if (monster.attrs[11] == -1) {
							monster.attrs[11] = 3;
						}
					}
					monster.setAction(monster.attrs[11] % 4,
							monster.attrs[11] % 4, 7);
					return;
				}
			}
			else if (dispositionId == 1 && (directionHint & 3) != 0) {
				// 刷新目的地点
				monster.attrs[27] = -1;
				monster.attrs[28] = -1;
				// 短暂停留
				monster.attrs[4] = (byte) (this.game.randomInt(10) + 5);
				monster.setAction(monster.attrs[11], monster.attrs[11], 0);
				return;
			}
			break;

		case 1: // 巡逻
			// 进入攻击状态
			if (distanceToPlayer < monster.attrs[20]
					&& monster.attrs[39] >= 2) {
				monster.attrs[29] = 3;
				clearPath(monster);
				return;
			}
			// 足够近距离时转为接近状态
			else if (distanceToPlayer < monster.attrs[20] + 1
					&& monster.attrs[39] >= 2) {
				monster.attrs[29] = 2;
				monster.attrs[4] = monster.attrs[30];
				monster.computeDirection(targetDirections,
						this.game.player.stats[0], this.game.player.stats[1]);
				monster.setAction(targetDirections[4], targetDirections[4], 4);
				clearPath(monster);
				return;
			}
			// 选择路径点起点
			else if (monster.attrs[4] < 1
					&& (dispositionId == 0 || dispositionId == 7)) {
				// A random point index is taken from the (x, y) pairs in auxBytes; with 6 bytes
				// there are 3 points, and index 1 reads auxBytes[2] and auxBytes[3].
				if (monster.auxBytes != null) {
					// 随机选择巡逻路径点
					monster.attrs[37] = (byte) this.game
							.randomInt(monster.auxBytes.length / 2);
					// 同步同组其它小怪的路径点
					if (monster.attrs[36] != 0) {
						// A nonzero group in attrs[36] copies the point index to every monster of
						// that group, this one included.
						for (int k = 0; k < this.game.monsters.size(); k++) {
							BattleUnit mob = (BattleUnit) this.game.monsters
									.elementAt(k);
							if (mob.attrs[36] == monster.attrs[36]) {
								mob.attrs[37] = monster.attrs[37];
							}
						}
					}
					// 移到路径点
					setPathTarget(monster, monster.auxBytes[monster.attrs[37] << 1],
							monster.auxBytes[(monster.attrs[37] << 1) + 1]);
				}
				return;
			}
			// 常规移动
			else if (dispositionId == 0) {
				// 旋转方向 - 停留
				if (this.game.randomInt(10) <= 2 && monster.attrs[23] != 3) {
					monster.attrs[11]++;
					if (this.game.randomInt(10) >= 5) {
						monster.attrs[11] -= 2;
						if (monster.attrs[11] == -1) {
							monster.attrs[11] = 3;
						}
					}
					monster.setAction(monster.attrs[11] % 4,
							monster.attrs[11] % 4, 7);
					return;
				}
			}
			else if (dispositionId == 1 && (directionHint & 3) != 0) {
				// 刷新目的地点
				monster.waypoints.removeAllElements();
				// 短暂停留
				monster.attrs[4] = (byte) (this.game.randomInt(10) + 5);
				// Patrol pauses clear only the waypoint list and keep attrs[27]/[28].
				monster.setAction(monster.attrs[9], monster.attrs[11], 0);
				return;
			}
			break;

		case 2: // 接近玩家
			// 重置监视位置
			monster.attrs[21] = (byte) monster.attrs[31];
			monster.attrs[22] = (byte) monster.attrs[32];
			// 靠近后锁定
			if (distanceToPlayer < monster.attrs[20]) {
				monster.attrs[29] = 3;
				clearPath(monster);
				return;
			} else if (distanceToPlayer < monster.attrs[20] + 1) {
				// At the exact range edge the countdown runs down. With attrs[30] = 3 it passes 2,
				// 1, 0 and -1, and the attack starts on the fourth call.
				monster.attrs[4]--;
				if (monster.attrs[4] < 0) {
					monster.attrs[29] = 3;
					clearPath(monster);
					return;
				}
			} else {
				// Leaving range returns the monster to its normal or patrol state.
				resetMonster(monster);
				return;
			}
			break;

		case 3: // 发动攻击
			// The head of the queued action list is run every call before a new attack is
			// considered.
			stepPath(monster);
			// 玩家在攻击范围内
			if (distanceToPlayer < monster.attrs[20] + 1) {
				if ((directionHint & 3) != 0) {
					// Hint bits 0-1 clear attrs[40], which lets the monster choose skills again.
					monster.attrs[40] = 0;
				}
				// 攻击玩家
				if (monster.events != null && monster.events.size() == 0) {
					// 玩家占用空间
					short[] playerBounds = new short[4];
					// Player box in world pixels, built from stats plus boundsOffset, used for the
					// overlap tests below.
					playerBounds[0] = (short) (this.game.player.stats[0] + this.game.player.boundsOffset[0]);
					playerBounds[1] = (short) (this.game.player.stats[1] + this.game.player.boundsOffset[1]);
					playerBounds[2] = (short) (this.game.player.stats[0] + this.game.player.boundsOffset[2]);
					playerBounds[3] = (short) (this.game.player.stats[1] + this.game.player.boundsOffset[3]);
					// 小怪攻击区域
					short[] monsterBounds = new short[4];
					int bestIndex = 0;
					int aiWeight = 0;
					int bestJ = -1;
					aiWeight = 0;
					// 随机值
					int randomValue = this.game.randomInt(10);
					// attrs[40] == 1 skips skill choice and only picks a move. stepPath at the top
					// may have just set attrs[38], which is why the delay is checked again here.
					if (monster.attrs[40] != 1) {
						// 冷却结束后才选择技击
						if (monster.attrs[38] <= 0) {
							// 技击选择
							for (int skillIdx = 0; skillIdx < monster.spawnData.length; skillIdx++) {
								// Column 0 of each spawnData row is a roll threshold and column 1
								// a skill kind. The weight is the row length plus a per-kind
								// bonus, and only a strictly higher weight replaces the best. For
								// example, a kind-2 row of length 5 scores 7 and beats a kind-3
								// row of length 5, which scores 6.
								switch (monster.spawnData[skillIdx][1]) {
								case 2:
									// Close kinds 2, 3 and 4 need distance at most 2, 3 or 3, bit
									// 1 from applyFrameData, and an overlap of the hit box with
									// the player.
									if (distanceToPlayer <= 2
											&& (monster.applyFrameData(20, 0, 1, 2) >> 1 & 1) == 1) {
										// 计算战斗区域
										monsterBounds[0] = (short) (monster.hitOffset[0] + monster.stats[0]);
										monsterBounds[1] = (short) (monster.hitOffset[1] + monster.stats[1]);
										monsterBounds[2] = (short) (monster.hitOffset[2] + monster.stats[0]);
										monsterBounds[3] = (short) (monster.hitOffset[3] + monster.stats[1]);
										// 在攻击区域内
										if (DataUtil
												.overlaps(playerBounds,
														monsterBounds)
												&& randomValue <= monster.spawnData[skillIdx][0]) {
											// 技击权重
											aiWeight = monster.spawnData[skillIdx].length + 2;
											// 找到更优技击
											if (aiWeight > bestIndex) {
												bestJ = skillIdx;
												bestIndex = aiWeight;
											}
										}
									}
									break;
								case 3:
									if (distanceToPlayer <= 3
											&& (monster.applyFrameData(12, 0, 1, 2) >> 1 & 1) == 1) {
										// 计算战斗区域
										monsterBounds[0] = (short) (monster.hitOffset[0] + monster.stats[0]);
										monsterBounds[1] = (short) (monster.hitOffset[1] + monster.stats[1]);
										monsterBounds[2] = (short) (monster.hitOffset[2] + monster.stats[0]);
										monsterBounds[3] = (short) (monster.hitOffset[3] + monster.stats[1]);
										// 在攻击区域内
										if (DataUtil
												.overlaps(playerBounds,
														monsterBounds)
												&& randomValue <= monster.spawnData[skillIdx][0]) {
											// 技击权重
											aiWeight = monster.spawnData[skillIdx].length + 1;
											// 找到更优技击
											if (aiWeight > bestIndex) {
												bestJ = skillIdx;
												bestIndex = aiWeight;
											}
										}
									}
									break;
								case 4:
									if (distanceToPlayer <= 3
											&& (monster.applyFrameData(16, 0, 1, 2) >> 1 & 1) == 1) {
										// 计算战斗区域
										monsterBounds[0] = (short) (monster.hitOffset[0] + monster.stats[0]);
										monsterBounds[1] = (short) (monster.hitOffset[1] + monster.stats[1]);
										monsterBounds[2] = (short) (monster.hitOffset[2] + monster.stats[0]);
										monsterBounds[3] = (short) (monster.hitOffset[3] + monster.stats[1]);
										// 在攻击区域内
										if (DataUtil
												.overlaps(playerBounds,
														monsterBounds)
												&& randomValue <= monster.spawnData[skillIdx][0]) {
											// 技击权重
											aiWeight = monster.spawnData[skillIdx].length + 2;
											// 找到更优技击
											if (aiWeight > bestIndex) {
												bestJ = skillIdx;
												bestIndex = aiWeight;
											}
										}
									}
									break;
								case 6:
									// 冷却完毕
									if (monster.skills[3][4] >= monster.skills[3][2]) {
										// The box is the sprite grown by 15 px on each side around
										// its middle. Width 20 and height 30 at (100,200) give
										// (75,170)-(125,215).
										int xReference = monster.stats[0];
										int yReference = monster.stats[1]
												- monster.spriteHeight / 2;
										int x1 = -(monster.spriteWidth / 2) - 15;
										int y1 = -monster.spriteHeight / 2 - 15;
										int x2 = monster.spriteWidth / 2 + 15;
										int y2 = monster.spriteHeight / 2 + 15;
										monsterBounds = new short[] {
												(short) (xReference + x1),
												(short) (yReference + y1),
												(short) (xReference + x2),
												(short) (yReference + y2) };
										// 在攻击范围内
										if (distanceToPlayer <= 2
												&& DataUtil.overlaps(
														playerBounds,
														monsterBounds)
												&& randomValue <= monster.spawnData[skillIdx][0]) {
											// 技击权重
											aiWeight = monster.spawnData[skillIdx].length + 4;
											// 找到更优技击
											if (aiWeight > bestIndex) {
												bestJ = skillIdx;
												bestIndex = aiWeight;
											}
										}
									}
									break;
								case 7:
									// 冷却计数
									if (monster.skills[1][4] < monster.skills[1][2]) {
										// Charges in skills[1][4] and skills[6][4] grow by one
										// each time such a row is checked, up to their limit in
										// column 2.
										monster.skills[1][4]++;
									}
									if (monster.skills[6][4] < monster.skills[6][2]) {
										monster.skills[6][4]++;
									}
									// 在可攻击范围
									if (((monster.spawnData[skillIdx][1] == 5 && monster.skills[1][4] >= monster.skills[1][2]) || (monster.spawnData[skillIdx][1] == 7 && monster.skills[6][4] >= monster.skills[6][2]))
											&& (Math.abs(monster.stats[0]
													- this.game.player.stats[0]) <= 20 || Math
													.abs(monster.stats[1]
															- this.game.player.stats[1]) <= 20)
											&& randomValue <= monster.spawnData[skillIdx][0]) {
										// 技击权重
										aiWeight = monster.spawnData[skillIdx].length + 3;
										// 找到更优技击
										if (aiWeight > bestIndex) {
											bestJ = skillIdx;
											bestIndex = aiWeight;
										}
									}
									break;
								case 8:
									// 冷却计数
									if (monster.skills[12][4] < monster.skills[12][2]) {
										monster.skills[12][4]++;
									}
									// 在可攻击范围
									if (monster.skills[12][4] >= monster.skills[12][2]
											&& (Math.abs(monster.stats[0]
													- this.game.player.stats[0]) <= 30 || Math
													.abs(monster.stats[1]
															- this.game.player.stats[1]) <= 30)
											&& distanceToPlayer > 2
											&& distanceToPlayer < 6
											&& randomValue <= monster.spawnData[skillIdx][0]) {
										// 技击权重
										aiWeight = monster.spawnData[skillIdx].length + 3;
										// 找到更优技击
										if (aiWeight > bestIndex) {
											bestJ = skillIdx;
											bestIndex = aiWeight;
										}
									}
									break;
								// Kind 9 needs a full charge in skills[14], a row or column within
								// 50 px, and distance 1-6; its charge is not increased here.
								case 9:
									// 在可攻击范围
									if (monster.skills[14][4] >= monster.skills[14][2]
											&& (Math.abs(monster.stats[0]
													- this.game.player.stats[0]) <= 50 || Math
													.abs(monster.stats[1]
															- this.game.player.stats[1]) <= 50)
											&& distanceToPlayer > 0
											&& distanceToPlayer < 7
											&& randomValue <= monster.spawnData[skillIdx][0]) {
										// 技击权重
										aiWeight = monster.spawnData[skillIdx].length + 4;
										// 找到更优技击
										if (aiWeight > bestIndex) {
											bestJ = skillIdx;
											bestIndex = aiWeight;
										}
									}
									break;
								}
							}
						}
						// 根据类型计算攻击几率
						int attackChance;
						// The roll must be at most this value. Disposition 8 also clears
						// attrs[40]. When attrs[25] is 2 and attrs[26] is not 1, disposition 8
						// uses the distance itself up to 2 tiles and 7 beyond, while other
						// dispositions use 3 within one tile and 8 beyond.
						switch (dispositionId) {
						case 8:
							attackChance = 9;
							monster.attrs[40] = 0;
							if (monster.attrs[25] == 2) {
								if (monster.attrs[26] == 1) {
									attackChance = 5;
								} else {
									if (distanceToPlayer <= 2) {
										attackChance = distanceToPlayer;
									} else {
										attackChance = 7;
									}
								}
							}
							break;
						default:
							attackChance = 9;
							if (monster.attrs[25] == 2) {
								if (monster.attrs[26] == 1) {
									attackChance = 9;
								} else {
									if (distanceToPlayer <= 1) {
										attackChance = 3;
									} else {
										attackChance = 8;
									}
								}
							}
							break;
						}
						// 根据攻击几率发动技击
						if (bestJ >= 0) {
							// The success branch runs the skill and the failure branch only moves,
							// without wandering; both end the call.
							if (this.game.randomInt(10) <= attackChance) {
								int j = bestJ;
								BattleUnit mob = monster;
								// 加入技击动作序列
								for (int m = 0; m < mob.spawnData[j].length / 2; m++) {
									// After column 0 a row is read as (kind, parameter) pairs,
									// pair m at indexes 2m+1 and 2m+2, so rows must have odd
									// length. For example, {5,2,10,0,8} queues (2,10) and then
									// (0,8).
									byte[] opts = new byte[2];
									opts[0] = mob.spawnData[j][(m << 1) + 1];
									opts[1] = mob.spawnData[j][(m << 1) + 1 + 1];
									mob.events.addElement(opts);
								}
								// The first queued action runs in the same call.
								this.stepPath(mob);
							} else {
								pickTarget(monster, distanceToPlayer, 1);
							}
							return;
						}
					}
					// Reached when attrs[40] is 1 or no skill qualified; wandering is allowed.
					this.pickTarget(monster, distanceToPlayer, 0);
					return;
				}
			}
			// 玩家不在范围内
			else {
				// The player left the range, so the attack ends and the queue is emptied.
				resetMonster(monster);
			}
			break;
		}
	}

	// 清除小怪路径数据
	private static void clearPath(BattleUnit monster) {
		// -1 in attrs[27]/attrs[28] marks a unit without a target tile.
		monster.waypoints.removeAllElements();
		monster.attrs[27] = -1;
		monster.attrs[28] = -1;
	}

	// 在攻击状态下选择移动目标
	private void pickTarget(BattleUnit monster, int distance,
			int allowWander) {
		// Sets a tile target in attrs[27]/attrs[28] and a move action; attrs[23] == 4 leaves the
		// unit untouched. The wander argument 0 allows random wandering and 1 forbids it.
		byte[] destinationDirection = new byte[5];
		// 状态为4时不动
		if (monster.attrs[23] == 4) {
			return;
		}
		if (monster.attrs[25] == 2) {
			// 远程单位
			if (monster.attrs[26] == 2) {
				if (monster.attrs[40] == 0) {
					if (distance <= 2 && this.game.randomInt(10) <= 8) {
						// When attrs[26] is 2 and the player is within 2 tiles, a high roll makes
						// the unit step away and sets attrs[40], which blocks further choices
						// until a reset.
						monster.attrs[40] = 1;
						// 向远离玩家的方向后退
						byte[] destinationDirections = new byte[5];
						monster.computeDirection(destinationDirections,
								this.game.player.stats[0],
								this.game.player.stats[1]);
						byte escapeDirection = destinationDirections[0];
						// Turns the direction index by two: 0 gives 2, 1 gives 3, 2 gives 0 and 3
						// gives 1. Each axis then moves 1 or 2 steps, chosen separately.
						escapeDirection = escapeDirection % 4 + 2 > 3 ? (byte) (escapeDirection % 4 - 2)
								: (byte) (escapeDirection % 4 + 2);
						monster.attrs[27] = (byte) (monster.attrs[0] + GameContext.directions[escapeDirection][0]
								* (this.game.randomInt(2) + 1));
						monster.attrs[28] = (byte) (monster.attrs[1] + GameContext.directions[escapeDirection][1]
								* (this.game.randomInt(2) + 1));
						// 限制随机坐标
						if (monster.attrs[27] < 0) {
							// Targets are clamped to the tile map, whose width is tiles[0].length
							// and height tiles.length.
							monster.attrs[27] = 0;
						} else if (monster.attrs[27] > this.game.tiles[0].length - 1) {
							monster.attrs[27] = (byte) (this.game.tiles[0].length - 1);
						}
						if (monster.attrs[28] < 0) {
							monster.attrs[28] = 0;
						} else if (monster.attrs[28] > this.game.tiles.length - 1) {
							monster.attrs[28] = (byte) (this.game.tiles.length - 1);
						}
						if (monster.attrs[10] != 1) {
							monster.setAction(escapeDirection, escapeDirection, 1);
						}
					} else if (allowWander == 0 && this.game.randomInt(10) < 3) {
						// Wandering keeps 2 tiles from the player for this unit type and 1 tile in
						// the melee branch below.
						monster.attrs[40] = 1;
						wanderTo(monster, ((byte) 2), true);
					} else if (distance >= 2 && this.game.randomInt(10) < 7) {
						// Chasing targets the player's tile and stores the direction plus 4 in
						// attrs[7].
						monster.attrs[27] = this.game.player.attrs[0];
						monster.attrs[28] = this.game.player.attrs[1];
						if (monster.attrs[10] != 1) {
							// 计算方向
							monster.computeDirection(destinationDirection,
									this.game.player.stats[0],
									this.game.player.stats[1]);
							// 移到玩家位置
							monster.setAction(destinationDirection[0],
									destinationDirection[4], 1);
							monster.attrs[7] = (byte) (destinationDirection[4] + 4);
						}
					}
				}
			}
			// 近身目标
			else {
				// Melee units choose only when they have no path and no pending commitment in
				// attrs[40].
				if (monster.waypoints.size() == 0 && monster.attrs[40] == 0) {
					if (allowWander == 0 && this.game.randomInt(10) < 2) {
						monster.attrs[40] = 1;
						wanderTo(monster, ((byte) 1), true);
					} else if (this.game.randomInt(10) < 7) {
						monster.attrs[27] = this.game.player.attrs[0];
						monster.attrs[28] = this.game.player.attrs[1];
						if (monster.attrs[10] != 1) {
							// 计算方向
							monster.computeDirection(destinationDirection,
									this.game.player.stats[0],
									this.game.player.stats[1]);
							// 移到玩家位置
							monster.setAction(destinationDirection[0],
									destinationDirection[4], 1);
							monster.attrs[7] = (byte) (destinationDirection[4] + 4);
						}
					}
				}
			}
		} else {
			// 属性3低于属性5的三分之一时切换模式
			if (monster.attrs[25] == 3
					&& monster.attrs[3] < monster.attrs[5] / 3) {
				// attrs[25] 3 turns into 2 once attrs[3] drops below a third of attrs[5], using
				// integer division; for example, attrs[5] 30 gives a threshold of 10.
				monster.attrs[25] = 2;
			}
			// 新目标
			monster.attrs[27] = this.game.player.attrs[0];
			monster.attrs[28] = this.game.player.attrs[1];
			if (monster.attrs[10] != 1) {
				// 计算方向
				monster.computeDirection(destinationDirection,
						this.game.player.stats[0], this.game.player.stats[1]);
				// 移到玩家位置
				monster.setAction(destinationDirection[0],
						destinationDirection[4], 1);
				monster.attrs[7] = (byte) (destinationDirection[4] + 4);
			}
		}
		// Every path past the attrs[23] check leaves attrs[10] at 1.
		if (monster.attrs[10] != 1) {
			monster.attrs[10] = ((byte) 1);
		}
	}

	// 在玩家附近选择随机目标点
	private void wanderTo(BattleUnit monster, int range, boolean rotate) {
		// A small random base gets 1-2 added to both axes, or 1-2 taken from both.
		byte destinationX = (byte) (this.game.randomInt(3) - 1);
		byte destinationY = (byte) (this.game.randomInt(3) - 1);
		byte x = 0;
		byte y = 0;
		if (this.game.randomInt(2) == 1) {
			x = (byte) (destinationX + (this.game.randomInt(2) + 1));
			y = (byte) (destinationY + (this.game.randomInt(2) + 1));
		} else {
			x = (byte) (destinationX - (this.game.randomInt(2) + 1));
			y = (byte) (destinationY - (this.game.randomInt(2) + 1));
		}
		// 根据朝向调整偏移的正负
		byte[] destinationDirections = new byte[5];
		monster.computeDirection(destinationDirections,
				this.game.player.stats[0], this.game.player.stats[1]);
		// The axis along element 0 of the direction to the player is forced to a set sign with a
		// size of range plus 0 or 1. For example, with direction 0 and y at 0 or above, y becomes
		// -(range + roll).
		if (destinationDirections[0] == 0) {
			if (y >= 0) {
				y = (byte) (-(this.game.randomInt(2) + range));
			}
		} else if (destinationDirections[0] == 1) {
			if (x >= 0) {
				x = (byte) (-(this.game.randomInt(2) + range));
			}
		} else if (destinationDirections[0] == 2) {
			if (y <= 0) {
				y = (byte) (this.game.randomInt(2) + range);
			}
		} else {
			// 3
			if (x <= 0) {
				x = (byte) (this.game.randomInt(2) + range);
			}
		}
		// The offset is applied to the player's tile and clamped to the map, so the point may
		// still be blocked.
		destinationX = (byte) (x + this.game.player.attrs[0]);
		destinationY = (byte) (y + this.game.player.attrs[1]);
		if (destinationX < 0) {
			destinationX = 0;
		} else if (destinationX > this.game.tiles[0].length - 1) {
			destinationX = (byte) (this.game.tiles[0].length - 1);
		}
		if (destinationY < 0) {
			destinationY = 0;
		} else if (destinationY > this.game.tiles.length - 1) {
			destinationY = (byte) (this.game.tiles.length - 1);
		}
		// 目标点(未必能够到达)
		monster.attrs[27] = destinationX;
		monster.attrs[28] = destinationY;
		if (monster.attrs[10] != 1) {
			monster.attrs[10] = 1;
		}
	}

	// 执行动作序列中的下一个动作
	private void stepPath(BattleUnit monster) {
		// Runs the head of the queue and then removes it, even when applyItem refuses, so a
		// refused skill is dropped. The parameter byte becomes the delay in attrs[38].
		if (monster.events != null && monster.events.size() > 0) {
			BattleUnit unit = this.game.player;
			byte[] action = (byte[]) monster.events.firstElement();
			byte[] followDirections = new byte[5];
			switch (action[0]) {
			// 等待
			case 0:
				monster.setAction(monster.attrs[9], monster.attrs[11], 0);
				monster.attrs[38] = action[1];
				break;
			// 战斗
			case 2:
			case 3:
			case 4:
				// 获得当前目标方向
				monster.computeDirection(followDirections, unit.stats[0],
						unit.stats[1]);
				// Kinds 2, 3 and 4 set attrs[12] to 2, 0 and 1 before starting action mode 3
				// toward the player.
				monster.attrs[12] = 0;
				if (action[0] == 4) {
					monster.attrs[12] = 1;
				} else if (action[0] == 2) {
					monster.attrs[12] = 2;
				}
				monster.setAction(followDirections[4], followDirections[4], 3);
				monster.attrs[38] = action[1];
				break;
			case 6:
				// 获得目标方向
				monster.computeDirection(followDirections, unit.stats[0],
						unit.stats[1]);
				// 尝试发动
				if (this.game.actions.applyItem(monster, monster.skills[3],
						followDirections[4])) {
					// 记录技能
					monster.attrs[44] = 3;
					// Kind 6 aims with direction element 4 and, unlike kinds 7-9, leaves the
					// charge of skills[3] unchanged.
					monster.attrs[38] = action[1];
				}
				break;
			// Kinds 7, 8 and 9 use skills 6, 12 and 14, aim with direction element 0, zero that
			// skill's charge on success and record the skill row in attrs[44].
			case 7:
				// 获得目标方向
				monster.computeDirection(followDirections, unit.stats[0],
						unit.stats[1]);
				// 尝试发动
				if (this.game.actions.applyItem(monster, monster.skills[6],
						followDirections[0])) {
					// 重新冷却
					monster.skills[6][4] = 0;
					// 记录技能
					monster.attrs[44] = 6;
					monster.attrs[38] = action[1];
				}
				break;
			case 8:
				// 获得目标方向
				monster.computeDirection(followDirections, unit.stats[0],
						unit.stats[1]);
				// 尝试发动
				if (this.game.actions.applyItem(monster, monster.skills[12],
						followDirections[0])) {
					// 重新冷却
					monster.skills[12][4] = 0;
					// 记录技能
					monster.attrs[44] = 12;
					monster.attrs[38] = action[1];
				}
				break;
			case 9:
				// 获得目标方向
				monster.computeDirection(followDirections, unit.stats[0],
						unit.stats[1]);
				// 尝试发动
				if (this.game.actions.applyItem(monster, monster.skills[14],
						followDirections[0])) {
					// 重新冷却
					monster.skills[14][4] = 0;
					// 记录技能
					monster.attrs[44] = 14;
					monster.attrs[38] = action[1];
				}
				break;
			default:
				break;
			}
			// 移除已执行的动作
			monster.events.removeElementAt(0);
		}
	}

	// 将小怪状态重置回常规
	private static void resetMonster(BattleUnit monster) {
		// Clears the delay, queue, path and commitment, and copies attrs[24] back into attrs[39],
		// which the attack checks require to be at least 2.
		monster.attrs[38] = 0;
		monster.events.removeAllElements();
		monster.waypoints.removeAllElements();
		monster.attrs[27] = -1;
		monster.attrs[28] = -1;
		monster.attrs[39] = monster.attrs[24];
		monster.attrs[40] = 0;
		// Units with patrol points go back to state 1; others go back to state 0, with the watch
		// offsets unless attrs[23] is 3.
		if (monster.auxBytes != null) {
			monster.attrs[29] = 1;
			// 重置监视位置
			monster.attrs[21] = (byte) monster.attrs[31];
			monster.attrs[22] = (byte) monster.attrs[32];
		} else {
			monster.attrs[29] = 0;
			// 重置监视位置
			if (monster.attrs[23] != 3) {
				monster.attrs[21] = (byte) (monster.attrs[31] + 1);
				monster.attrs[22] = (byte) (monster.attrs[32] - 1);
			}
		}
		monster.setAction(monster.attrs[11], monster.attrs[11], 0);
	}

	// 小怪卡住检查
	final void checkStuck(BattleUnit monster) {
		// 检查是否卡住
		if (monster.attrs[34] == monster.attrs[0]
				&& monster.attrs[35] == monster.attrs[1]) {
			// attrs[34]/[35] hold the tile seen on the previous call. Ten calls in a row on the
			// same tile reset the monster, and the current tile is saved afterwards for the next
			// comparison.
			monster.attrs[33]++;
		} else {
			monster.attrs[33] = 0;
		}
		if (monster.attrs[33] >= 10) {
			resetMonster(monster);
			monster.attrs[40] = 0;
			monster.attrs[33] = 0;
		}
		// 用来检查是否卡住
		monster.attrs[34] = monster.attrs[0];
		monster.attrs[35] = monster.attrs[1];
	}

	// 行动方法, 向目标点移动
	private void routeToward(BattleUnit monster, byte vectorX, byte vectorY) {
		// 状态为4时不动
		if (monster.attrs[23] == 4) {
			// attrs[23] == 4 blocks movement here, as in pickTarget.
			return;
		}
		byte[] destinationDirections = new byte[5];
		short[] locations = new short[2];
		this.game.toWorld(vectorX, vectorY, locations);
		// 计算方向
		monster.computeDirection(destinationDirections, locations[0],
				locations[1]);
		// 移到目标点
		monster.setAction(destinationDirections[0], destinationDirections[4], 1);
		// Moves toward the world point of the given tile and stores the direction plus 4 in
		// attrs[7], as the chase code does.
		monster.attrs[7] = (byte) (destinationDirections[4] + 4);
	}

	// 寻路到目标点
	final void setPathTarget(BattleUnit monster, byte targetX, byte targetY) {
		// Without altPathFinder nothing happens and the existing waypoints stay.
		if (this.game.altPathFinder != null) {
			if (monster == this.game.player) {
				// A path for the player treats every monster with frames as blocked; a path for a
				// monster treats the player's tile as blocked.
				for (int i = 0; i < this.game.monsters.size(); i++) {
					BattleUnit blockingMob = (BattleUnit) this.game.monsters
							.elementAt(i);
					if (blockingMob.frames != null) {
						this.game.altPathFinder.setBlocked(blockingMob.attrs[0],
								blockingMob.attrs[1]);
					}
				}
			} else {
				// 须避开玩家
				this.game.altPathFinder.setBlocked(
						this.game.player.attrs[0], this.game.player.attrs[1]);
			}
			this.game.altPathFinder.findPath(monster.attrs[0],
					monster.attrs[1], targetX, targetY,
					GameContext.directions);
			// The path is copied into a new Vector because the finder's own list is emptied right
			// after.
			monster.waypoints = new Vector();
			for (int i = 0; i < this.game.altPathFinder.path.size(); i++) {
				monster.waypoints.addElement(this.game.altPathFinder.path
						.elementAt(i));
			}
			// 清空寻路数据
			PathFinder pf = this.game.altPathFinder;
			pf.openList.removeAllElements();
			pf.openList.trimToSize();
			pf.closedList.removeAllElements();
			pf.closedList.trimToSize();
			pf.path.removeAllElements();
			pf.path.trimToSize();
			// The same tiles are unblocked again so the shared finder grid is left as it was
			// found.
			if (monster == this.game.player) {
				for (int i = 0; i < this.game.monsters.size(); i++) {
					BattleUnit blockingMob = (BattleUnit) this.game.monsters
							.elementAt(i);
					if (blockingMob.frames != null) {
						this.game.altPathFinder.clearBlocked(
								blockingMob.attrs[0], blockingMob.attrs[1]);
					}
				}
			} else {
				this.game.altPathFinder.clearBlocked(
						this.game.player.attrs[0], this.game.player.attrs[1]);
			}
			// Waypoints are byte[] tile pairs; the unit heads for the first one, or stands still
			// when no path was found.
			if (monster.waypoints.size() != 0) {
				// 向第一个路径点移动
				this.routeToward(monster, ((byte[]) monster.waypoints
						.firstElement())[0],
						((byte[]) monster.waypoints.firstElement())[1]);
			} else {
				monster.setAction(monster.attrs[9], monster.attrs[11], 0);
			}
		}
	}
}
