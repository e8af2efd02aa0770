/*
 * Holds the world for one session: the current map's tiles and tile parameters read from map text
 * files, the monster list, the sorted list of visible units, the quest table, per-map script
 * phases and a small register file. newGame and applyLayout reset the lists, call loadMap and
 * spawn the map's units; the canvas then calls setState, refresh and refreshUnit every frame.
 * findUnit and blocked answer movement and hit questions from the same tile and unit data. Several
 * fields are aliases of one array, and syncAliases rebinds them whenever the array is replaced.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import unnamed.ChannelConfig;

// 游戏世界：地图、单位、任务表与各子系统的引用
public final class GameContext {
	/**
	 * Index 0 is +y, 1 is +x, 2 is -y, 3 is -x; stepPosition masks the direction with 3 so any int
	 * selects one of these.
	 */
	static byte[][] DIRS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
	static byte[][] directions = DIRS, DIRECTIONS = DIRS;

	DataUtil data, renderer, screen, dataUtil;
	ActionScreen player;
	ActionHandler actions;
	ScriptInterpreter interpreter;
	PathFinder altPathFinder;
	GameData camera;

	Vector monsters = new Vector(), spawned = monsters;
	Vector units = new Vector();
	Vector choicePanels = new Vector();

	String[] texts, strings, text;
	byte[][] inventory, slotStates, stateTable, questStates;
	/**
	 * One row per map number, created on a map's first load and kept afterwards, so script
	 * progress survives leaving and re-entering a map.
	 */
	byte[][] scriptPhases = new byte[34][];
	int[][] scripts;
	String[][] scriptTexts;
	short[][] idTable, effectIds;
	int[][] tiles, tileMap;
	byte[] tileParams, size;
	int[] masks;
	short[] tileFlags;
	int[] counters = new int[3], frameTicks, animTicks;
	/**
	 * viewport[6] and [7] hold the negative pixel scroll, and [2] to [5] the first and last
	 * visible cell columns and rows.
	 */
	short[] viewport = new short[8], bounds = viewport;
	short[] spriteContext;
	/**
	 * Pixels per cell; loadMap overwrites both from tileParams[10] and [11].
	 */
	byte[] stepSize = {16, 16};
	byte[] bonusValues = {30, 15, 30};
	byte[] mapData = new byte[0];
	byte[] flagValues = new byte[7];
	byte[] pendingFlags = new byte[1];

	byte dirtyFlags;
	boolean paused, inputLocked, forceStop, eliteSeen, critUsed, loading;
	byte lastAction = -1, level, pendingEvent, roomIndex, doorIndex;
	short posX, posY, screenWidth, screenHeight;
	long timer;
	int discoverBit;

	/**
	 * Read and written through lookup; slot 2 is never used because index 2 goes to level.
	 */
	private int[] registers = new int[6];
	/**
	 * Starts at -1 so the first moveCamera call made with fromSave true always loads a map.
	 */
	private int loadedMap = -1;
	private Random random = new Random();

	GameContext(DataUtil canvas) {
		data = renderer = screen = dataUtil = canvas;
		screenWidth = DataUtil.width;
		screenHeight = DataUtil.screenHeight;
		spriteContext = new short[] {0, 0, screenWidth, screenHeight};
		texts = strings = text = DataUtil.readText("/strings.txt");
		interpreter = new ScriptInterpreter(this);
		actions = new ActionHandler(this);
		camera = new GameData(this);
		syncAliases();
	}

	// 新游戏：任务表与地图状态重置，主角出生在第一个复活点（城镇）
	final void newGame() {
		// clearState runs first so no panel, unit or effect from an earlier session survives.
		clearState();
		scriptPhases = new byte[scriptPhases.length][];
		counters = new int[3];
		inventory = new byte[16][5];
		Vector quests = DataUtil.readTable("/quest.txt");
		// The quest table is 16 rows of 5 bytes, taken from rows 0 to 15 of quest.txt.
		for (int q = 0; q < inventory.length; q++) {
			for (int c = 0; c < 5; c++) {
				inventory[q][c] = (byte)DataUtil.readField(quests, q, c, 0, null, false);
			}
		}
		player = new ActionScreen(this);
		byte[] start = player.menuRows[0];
		// The player's animation row is 8 plus column 13 of unit row 0: a value of 3 selects row
		// 11.
		int key = 8 + DataUtil.readField(data.unitTable, 0, 13, 0, null, false);
		player.spawn(start[1], start[2], data.frameTable[key], data.tableFlags[key], 0, key);
		player.reset();
		applyLayout(start[0], start[1], start[2], 0, false);
		// loading makes the canvas start the interpreter's round on the next world frame.
		loading = true;
		posX = player.stats[0];
		posY = player.stats[1];
		moveCamera(posX, posY, false, false);
		lookup(0, data.homeScreen, true);
	}

	// 别名字段在读档后重新指向新数组
	private void syncAliases() {
		slotStates = stateTable = questStates = inventory;
		frameTicks = animTicks = counters;
	}

	/**
	 * Returns 0 for n of zero or less, otherwise a value from 0 to n-1.
	 */
	final int randomInt(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	final int roll(int n) {
		return randomInt(n);
	}

	// 0 当前画面, 1 地图脚本上下文, 2 当前地图, 4/5 脚本步骤
	final int lookup(int idx, int value, boolean set) {
		if (idx == 2) {
			if (set) {
				level = (byte)value;
			}
			return level;
		}
		if (set) {
			registers[idx] = value;
		}
		return registers[idx];
	}

	final byte scriptPhase(int map, int idx, int value, boolean set) {
		// Map -1 means the current level. A missing row or an index past the row returns 0 and
		// skips the write.
		byte[] row = scriptPhases[map < 0 ? level : map];
		if (row == null || idx >= row.length) {
			return 0;
		}
		if (set) {
			row[idx] = (byte)value;
		}
		return row[idx];
	}

	final short[] toWorld(int cx, int cy, short[] out) {
		if (out == null) {
			out = new short[2];
		}
		// Returns the pixel centre of a cell: with 16-pixel cells, cell 3 maps to 56.
		out[0] = (short)(cx * stepSize[0] + stepSize[0] / 2);
		out[1] = (short)(cy * stepSize[1] + stepSize[1] / 2);
		return out;
	}

	final short[] projectTile(int x, int y, short[] unused, boolean toCell) {
		if (toCell) {
			// Integer division truncates toward zero, so x = -5 maps to column 0 like x = 5.
			return new short[] {(short)(x / stepSize[0]), (short)(y / stepSize[1])};
		}
		return new short[] {(short)x, (short)y};
	}

	final short[] stepPosition(int x, int y, int dist, int dir) {
		return new short[] {(short)(x + DIRS[dir & 3][0] * dist), (short)(y + DIRS[dir & 3][1] * dist)};
	}

	// 阻挡检查：null 可通行，self 被地形挡住，其他单位则是被它挡住或命中它
	final BattleUnit findUnit(int x, int y, int m1, int m2, BattleUnit self, boolean b, SkillAnimation proj, int mode) {
		// Bit 1 checks terrain and returns self when the cell is blocked. Bit 2 tests an 8x8 box
		// around the point, or the mover's own bounds when no projectile is given, against the
		// visible units. It returns the first hit in list order and, for projectiles, only units
		// that have frames.
		if ((mode & 1) != 0 && blocked(x / stepSize[0], y / stepSize[1])) {
			return self;
		}
		if ((mode & 2) != 0) {
			short[] rect = {(short)(x - 4), (short)(y - 4), (short)(x + 4), (short)(y + 4)};
			if (self != null && proj == null) {
				rect = new short[] {(short)(x + self.boundsOffset[0]), (short)(y + self.boundsOffset[1]), (short)(x + self.boundsOffset[2]), (short)(y + self.boundsOffset[3])};
			}
			for (int i = 0; i < units.size(); i++) {
				BattleUnit u = (BattleUnit)units.elementAt(i);
				if (u != self && (proj == null || u.frames != null) && u.hitTest(rect)) {
					return u;
				}
			}
		}
		return null;
	}

	private boolean blocked(int cx, int cy) {
		// Positions outside the map count as blocked.
		if (tiles == null || cy < 0 || cx < 0 || cy >= tiles.length || cx >= tiles[0].length) {
			return true;
		}
		// The tile's field is shifted by tileParams[1], masked and doubled: field 3 gives t=6 and
		// reads tileFlags[5]. Field 0 (t<2) or a low nibble other than zero blocks the cell.
		int t = (tiles[cy][cx] >> tileParams[1] & masks[0]) << 1;
		return t < 2 || t > tileFlags.length || (tileFlags[t - 1] & 0xF) != 0;
	}

	final boolean moveCamera(int x, int y, boolean a, boolean fromSave) {
		// On the save path the map is loaded here, once the level is known.
		if (fromSave && loadedMap != level && !loadMap(level)) {
			return false;
		}
		if (tiles == null) {
			return false;
		}
		// Centres on x but keeps the view inside the map: with a 640-pixel-wide map and a
		// 240-pixel screen, x=100 gives left 0 and x=600 gives 400. A map narrower than the screen
		// gives 0.
		int left = Math.max(0, Math.min(x - screenWidth / 2, tiles[0].length * stepSize[0] - screenWidth));
		int top = Math.max(0, Math.min(y - screenHeight / 2, tiles.length * stepSize[1] - screenHeight));
		boolean moved = viewport[6] != -left || viewport[7] != -top;
		viewport[6] = (short)-left;
		viewport[7] = (short)-top;
		viewport[2] = (short)(left / stepSize[0]);
		viewport[3] = (short)(top / stepSize[1]);
		viewport[4] = (short)((left + screenWidth) / stepSize[0]);
		viewport[5] = (short)((top + screenHeight) / stepSize[1]);
		return moved;
	}

	final boolean checkCondition(int msg, String code, int attempts, int counterIdx) {
		// state is 102 only while the dialog is open. The prompt is line msg of label group 2 with
		// the formatted price and a yuan suffix.
		data.state = 102;
		boolean paid = CrackCanvas.getInstance(data, this).open(msg, ChannelConfig.instructionWord, code,
				DataUtil.textOf(data.labels[2], msg) + ChannelConfig.formatPrice(false) + "元", attempts, counterIdx);
		data.state = 0;
		return paid;
	}

	// 持有某物品的数量：装备按表行计数，否则按材料/药品栏位计数
	final byte getSkillLevel(int id, boolean equip, boolean inclEquipped) {
		int n = 0;
		if (!equip) {
			// For non-equipment the count is column 2 of the player's item stock, or 0 for an id
			// out of range.
			return id >= 0 && id < player.itemStock.length ? player.itemStock[id][2] : 0;
		}
		for (int i = 0; i < player.items.size(); i++) {
			if (((byte[])player.items.elementAt(i))[0] == id) {
				n++;
			}
		}
		// The six worn slots attrs[14..19] store id+1, hence the -1 before comparing.
		for (int i = 0; inclEquipped && i < 6; i++) {
			if (player.attrs[14 + i] - 1 == id) {
				n++;
			}
		}
		return (byte)n;
	}

	// 套装编号：同一档次（每 8 行）的装备属于同一套
	final byte gearKind(int itemId) {
		// Eight item ids per tier: ids 1 to 8 give 1, id 9 gives 2, and 0 or below gives 0.
		return (byte)(itemId <= 0 ? 0 : (itemId - 1) / 8 + 1);
	}

	// 进入地图；读档时地图号稍后读出，由 moveCamera(..., true) 再载入图块
	final boolean applyLayout(int map, int cx, int cy, int dir, boolean fromSave) {
		// On the save path the map is not loaded here and the unit lists are only cleared, since
		// the rest comes from the save.
		if (!fromSave && !loadMap(map)) {
			return false;
		}
		monsters.removeAllElements();
		units.removeAllElements();
		actions.pending.removeAllElements();
		actions.effects.removeAllElements();
		syncAliases();
		if (fromSave) {
			player.critBonus = (byte)DataUtil.readField(data.unitTable, 0, 30, 0, null, false); // 存档不含主角的暴击
			return true;
		}
		level = (byte)map;
		// Each unit line is {x, y, animation row, parameter}; a negative row spawns the unit with
		// no frames and flags 0.
		for (int i = 0; i < mapUnits.size(); i++) {
			short[] def = (short[])mapUnits.elementAt(i);
			BattleUnit u = new BattleUnit(this);
			short[][] frames = def[2] < 0 ? null : data.frameTable[def[2]];
			int flags = def[2] < 0 ? 0 : data.tableFlags[def[2]];
			// Units whose flag bits 4 to 9 equal 50 get a false allocation flag.
			u.allocateArrays(frames != null && (flags >> 4 & 63) != 50);
			u.spawn(def[0], def[1], frames, flags, def[3], def[2]);
			monsters.addElement(u);
		}
		for (int i = 0; i < monsters.size(); i++) {
			BattleUnit u = (BattleUnit)monsters.elementAt(i);
			u.update(1, 0);
			// Units tied to a script whose phase is already 7 get attrs[7] set to -1.
			if (u.attrs[8] > 0 && scriptPhase(-1, u.attrs[8], 0, false) == 7) {
				u.attrs[7] = -1;
			}
		}
		// A negative cx keeps the player where it is; otherwise both the cell and the pixel
		// position are set.
		if (cx >= 0) {
			player.attrs[0] = player.attrs[2] = (byte)cx;
			player.attrs[1] = player.attrs[3] = (byte)cy;
			toWorld(cx, cy, player.stats);
			player.setAction(dir, dir, 0);
		}
		player.selectRow(map);
		return true;
	}

	/**
	 * Filled by loadMap and read by applyLayout, so a map must be loaded before its units are
	 * spawned.
	 */
	private Vector mapUnits;

	// 读取地图文件：尺寸、图块、单位、脚本
	private boolean loadMap(int map) {
		// Lines are keyed by their first cell; unknown keys are ignored. The file needs a params
		// line with at least 12 values and at least one row line, because both are read after the
		// loop.
		String[][] lines = DataUtil.readCells("/map" + map + ".txt");
		if (lines == null) {
			return false;
		}
		Vector rows = new Vector(), scriptList = new Vector(), textList = new Vector();
		mapUnits = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] l = lines[i];
			String key = l[0];
			if (key.equals("row")) {
				rows.addElement(DataUtil.ints(l, 1));
			} else if (key.equals("params")) {
				int[] p = DataUtil.ints(l, 1);
				tileParams = size = new byte[p.length];
				for (int j = 0; j < p.length; j++) {
					tileParams[j] = (byte)p[j];
				}
			} else if (key.equals("masks")) {
				masks = DataUtil.ints(l, 1);
			} else if (key.equals("tiles")) {
				tileFlags = DataUtil.shorts(l, 1);
			} else if (key.equals("ids0") || key.equals("ids1")) {
				if (key.equals("ids0")) {
					idTable = effectIds = new short[2][];
				}
				idTable[key.charAt(3) - '0'] = DataUtil.shorts(l, 1);
			} else if (key.equals("unit")) {
				mapUnits.addElement(DataUtil.shorts(l, 1));
			} else if (key.equals("script")) {
				put(scriptList, DataUtil.parseNumber(l[1]), DataUtil.ints(l, 2));
			} else if (key.equals("text")) {
				String[] s = new String[l.length - 2];
				System.arraycopy(l, 2, s, 0, s.length);
				put(textList, DataUtil.parseNumber(l[1]), s);
			}
		}
		tiles = tileMap = new int[rows.size()][];
		rows.copyInto(tiles);
		scripts = new int[scriptList.size()][];
		scriptList.copyInto(scripts);
		scriptTexts = new String[scripts.length][];
		// Text lines with an index at or beyond the script count are dropped.
		for (int i = 0; i < textList.size() && i < scriptTexts.length; i++) {
			scriptTexts[i] = (String[])textList.elementAt(i);
		}
		stepSize[0] = tileParams[10];
		stepSize[1] = tileParams[11];
		if (scriptPhases[map] == null) {
			scriptPhases[map] = new byte[scripts.length];
		}
		camera.reset();
		// The path finder is rebuilt for every map so its size and obstacles match the new tiles.
		altPathFinder = new PathFinder(this, (byte)0, (byte)0, (byte)0, (byte)0, DIRS, tiles[0].length, tiles.length);
		altPathFinder.markObstacles(tiles);
		loadedMap = map;
		return true;
	}

	/**
	 * Pads with nulls up to the index, so numbered lines may come in any order and gaps stay null.
	 */
	private static void put(Vector v, int index, Object o) {
		while (v.size() <= index) {
			v.addElement(null);
		}
		v.setElementAt(o, index);
	}

	// 按格子顺序插入可见单位（绘制与命中列表）
	final boolean refreshUnit(BattleUnit u) {
		// Units outside the view are not added. The list is kept ordered by row, then column, and
		// a new unit goes after those already at the same cell.
		if (!u.updateInView(spriteContext)) {
			return false;
		}
		int i = 0;
		while (i < units.size()) {
			BattleUnit o = (BattleUnit)units.elementAt(i);
			if (o.attrs[1] > u.attrs[1] || (o.attrs[1] == u.attrs[1] && o.attrs[0] > u.attrs[0])) {
				break;
			}
			i++;
		}
		units.insertElementAt(u, i);
		return true;
	}

	final void setState(int mode, int arg) {
		for (int i = 0; i < monsters.size(); i++) {
			((BattleUnit)monsters.elementAt(i)).update(mode, arg);
		}
	}

	// 更新技能动画，移除已结束的
	final void refresh() {
		// The i-- keeps the loop from skipping the next animation after a removal; an animation is
		// removed once its _objState[3] is -1.
		for (int i = 0; i < actions.pending.size(); i++) {
			SkillAnimation sa = (SkillAnimation)actions.pending.elementAt(i);
			sa.update();
			if (sa._objState[3] == -1) {
				actions.pending.removeElementAt(i--);
			}
		}
	}

	final void refreshSlot(int q) {
		// Column 0 goes from 1 to 2 once column 4 reaches column 3; event 9 is raised only when no
		// other event is pending.
		if (inventory[q][0] == 1 && inventory[q][4] >= inventory[q][3]) {
			inventory[q][0] = 2;
			if (pendingEvent == 0) {
				pendingEvent = 9;
			}
		}
	}

	/**
	 * Empties every list and flag tied to the current map, but leaves tiles, level and the quest
	 * table as they are.
	 */
	final void clearState() {
		choicePanels.removeAllElements();
		monsters.removeAllElements();
		units.removeAllElements();
		actions.pending.removeAllElements();
		actions.effects.removeAllElements();
		paused = inputLocked = forceStop = eliteSeen = critUsed = false;
		pendingEvent = 0;
		lastAction = -1;
	}
}
