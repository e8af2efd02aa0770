/*
 * Runs the game on a full-screen canvas. A background thread first loads tab-separated text tables
 * and one image atlas, then creates the GameContext and repeats step-then-paint about every 50 ms
 * until CatMID.instance is null. Key events latch one key, which step reads through readKey once
 * per frame. Each frame goes to the title menu, to the front panel in game.choicePanels, or to the
 * world update, chosen by menuState and GameContext register 0. The drawing helpers build every
 * on-screen frame from rectangles of the atlas, listed in modules.txt and frames.txt. The static
 * parsing helpers are shared with GameContext.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ChannelConfig;

// 游戏画布：读取资源，运行游戏线程，分发按键，绘制当前画面
public class DataUtil extends Canvas implements Runnable {
	/**
	 * GameContext copies width and screenHeight in its constructor, so these are set in the canvas
	 * constructor before the loop thread can create it.
	 */
	static short width, screenHeight, screenWidth, height;
	static int gridStep = 64;
	static byte[] extraA = new byte[4], extraB = new byte[4], extraC = new byte[4], extraD = new byte[4];
	static byte[] states = new byte[3], flags = new byte[2], counters = new byte[3], tierCounts = new byte[16], confirmed = new byte[1];

	GameContext game;
	Font font;
	byte lineHeight;
	Vector sprites, spriteSheet, iconSheet, frames, panel, arrowSheet, arrows, icons, markers, tagSheet, border, frameImage, critLabels, hitLabels;
	Vector dataTable, itemTable, valueTable, nameTable, dataSource, skillTable, unitTable, spawnTable;
	short[][][] frameTable, frameSets;
	int[] tableFlags;
	String[] labels;
	int[] opcodes;
	/**
	 * Pairs of (device code, game code): a press of -21 is stored as -6 and -22 as -7, so step
	 * only has to test -6 and -7 for the soft keys.
	 */
	int[] keyMap = {-21, -6, -22, -7};
	SaveManager banner;
	boolean soundEnabled = true, inMenu;
	/**
	 * homeScreen is the value register 0 holds while the world view is active; any other value
	 * selects a panel screen.
	 */
	byte menuState, state, mode, pendingMode, homeScreen = 1, difficulty, cursorCol, cursorRow;
	int frameCount, scrollMax, scrollPos, selectedIndex;

	private Image atlas;
	private short[][] modules, frameParts;
	private int[] frameInfo, rects;
	int titleCursor;
	private int key;
	private boolean keySeen, releasePending, hidden;

	/**
	 * Sizes are read once here and never refreshed; the thread starts last so the loop already
	 * sees the font and line height.
	 */
	public DataUtil() {
		setFullScreenMode(true);
		width = screenWidth = (short)getWidth();
		screenHeight = height = (short)getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = (byte)(font.getHeight() + 2);
		new Thread(this).start();
	}

	/**
	 * If loading fails the thread returns and game stays null, so paint only clears the screen to
	 * black. Frame pacing example: step plus refresh taking 35 ms gives a 15 ms sleep; taking 60
	 * ms still sleeps the 10 ms minimum.
	 */
	public void run() {
		try {
			loadResources();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// GameContext is created only after the tables load, because newGame reads unitTable and
		// frameTable through this canvas.
		game = new GameContext(this);
		SaveManager settings = new SaveManager(game);
		settings.resetNames();
		settings.load();
		// 100 marks the title menu; step and paint both test for it.
		menuState = 100;
		while (CatMID.instance != null) {
			long start = System.currentTimeMillis();
			step();
			refresh();
			sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
		}
	}

	/**
	 * Several fields are bound to the same Vector or array, so a change made through one name
	 * shows through the others.
	 */
	private void loadResources() throws IOException {
		labels = readText("/labels.txt");
		dataTable = itemTable = valueTable = readTable("/item.txt");
		nameTable = readTable("/mat.txt");
		skillTable = readTable("/recipe.txt");
		dataSource = readTable("/skill.txt");
		unitTable = readTable("/unit.txt");
		spawnTable = readTable("/ai.txt");
		atlas = Image.createImage(DataUtil.class.getResourceAsStream("/atlas.png"));
		String[][] cells = readCells("/modules.txt");
		modules = new short[cells.length][];
		for (int i = 0; i < cells.length; i++) {
			modules[i] = shorts(cells[i], 0);
		}
		cells = readCells("/frames.txt");
		frameParts = new short[cells.length][];
		frameInfo = new int[cells.length];
		for (int i = 0; i < cells.length; i++) {
			frameInfo[i] = parseNumber(cells[i][0]);
			frameParts[i] = shorts(cells[i], 1);
		}
		cells = readCells("/rects.txt");
		rects = new int[cells.length];
		// Row 0 is skipped and stays 0, which rectAt treats as "no rect". Each of four signed
		// cells is offset by 0x80 into one byte, first cell in the top byte: -2, 0, 10, 5 gives
		// 0x7E808A85.
		for (int i = 1; i < cells.length; i++) {
			for (int j = 0; j < 4; j++) {
				rects[i] = rects[i] << 8 | (parseNumber(cells[i][j]) + 0x80) & 0xFF;
			}
		}
		cells = readCells("/anims.txt");
		frameTable = frameSets = new short[cells.length][][];
		tableFlags = new int[cells.length];
		for (int k = 0; k < cells.length; k++) {
			// A cell like "=k" reuses row k's frame lists and flags; k must be an earlier row, or
			// a null list and 0 flags are copied.
			if (cells[k][0].startsWith("=")) {
				int same = parseNumber(cells[k][0].substring(1));
				frameTable[k] = frameTable[same];
				tableFlags[k] = tableFlags[same];
				continue;
			}
			tableFlags[k] = parseNumber(cells[k][0]);
			frameTable[k] = new short[cells[k].length - 1][];
			for (int a = 1; a < cells[k].length; a++) {
				// A blank cell yields an empty frame list; otherwise the cell holds
				// space-separated frame ids.
				frameTable[k][a - 1] = cells[k][a].trim().length() == 0 ? new short[0] : shorts(split(cells[k][a].trim(), ' '), 0);
			}
		}
		// Sheets 0 to 4 are the first five animation rows, turned into Vectors for the drawing
		// helpers.
		sprites = spriteSheet = iconSheet = frames = panel = sheet(0);
		arrowSheet = arrows = markers = tagSheet = border = frameImage = sheet(1);
		icons = sheet(2);
		hitLabels = sheet(3);
		critLabels = sheet(4);
	}

	/**
	 * Each element is the frame-id array of one column of animation row k; the arrays are shared,
	 * not copied.
	 */
	private Vector sheet(int k) {
		Vector v = new Vector();
		for (int i = 0; i < frameTable[k].length; i++) {
			v.addElement(frameTable[k][i]);
		}
		return v;
	}

	// ---- 资源读取：按行、按 TAB 分格，数字为十进制或 0x 十六进制 ----

	static String[][] readCells(String path) {
		// Returns null when the resource is missing or reading fails; callers that index the
		// result need the file present.
		InputStream in = DataUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = r.read()) != -1) {
				sb.append((char)c);
			}
			r.close();
		} catch (IOException e) {
			return null;
		}
		// Trailing blank lines are dropped, but blank lines in the middle stay and become rows
		// holding one empty cell.
		String[] lines = split(sb.toString(), '\n');
		int n = lines.length;
		while (n > 0 && lines[n - 1].trim().length() == 0) {
			n--;
		}
		String[][] cells = new String[n][];
		for (int i = 0; i < n; i++) {
			// Strips the carriage return left by CRLF files before splitting on tabs.
			String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
			cells[i] = split(line, '\t');
			for (int j = 0; j < cells[i].length; j++) {
				cells[i][j] = unescape(cells[i][j]);
			}
		}
		return cells;
	}

	/**
	 * Turns each two-character backslash-n sequence into a real newline; this is how one cell
	 * holds the several lines later read by textOf.
	 */
	private static String unescape(String s) {
		int i;
		while ((i = s.indexOf("\\n")) >= 0) {
			s = s.substring(0, i) + '\n' + s.substring(i + 2);
		}
		return s;
	}

	/**
	 * Keeps only the first cell of each line.
	 */
	static String[] readText(String path) {
		String[][] cells = readCells(path);
		String[] text = new String[cells.length];
		for (int i = 0; i < cells.length; i++) {
			text[i] = cells[i][0];
		}
		return text;
	}

	// 表：表头一对，之后每行一对（格子文本，格子数值）
	static Vector readTable(String path) {
		String[][] cells = readCells(path);
		Vector table = new Vector();
		for (int i = 0; i < cells.length; i++) {
			int[] values = new int[cells[i].length];
			for (int j = 0; j < values.length; j++) {
				values[j] = parseNumber(cells[i][j]);
			}
			table.addElement(cells[i]);
			table.addElement(values);
		}
		return table;
	}

	/**
	 * Examples: "0x1F" gives 31, "-0x10" gives -16, and "0xFFFFFFFF" parses as a long and wraps to
	 * -1 when cast. Any text that does not parse returns 0.
	 */
	static int parseNumber(String s) {
		try {
			s = s.trim();
			if (s.startsWith("0x") || s.startsWith("-0x")) {
				long v = Long.parseLong(s.startsWith("-") ? "-" + s.substring(3) : s.substring(2), 16);
				return (int)v;
			}
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A start index at or past the end gives an empty array rather than an error.
	 */
	static int[] ints(String[] cells, int from) {
		int[] v = new int[Math.max(0, cells.length - from)];
		for (int i = 0; i < v.length; i++) {
			v[i] = parseNumber(cells[from + i]);
		}
		return v;
	}

	/**
	 * Values outside the short range are cut to their low 16 bits.
	 */
	static short[] shorts(String[] cells, int from) {
		int[] v = ints(cells, from);
		short[] s = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			s[i] = (short)v[i];
		}
		return s;
	}

	/**
	 * Data row r is read from elements (r+1)<<1 and the next one, so row 0 uses elements 2 and 3
	 * and skips the header. A row out of range returns 0 and leaves out untouched; a missing
	 * column gives "" and 0.
	 */
	static int readField(Vector table, int row, int col, int zero, String[] out, boolean write) {
		int at = (row + 1) << 1;
		if (table == null || row < 0 || at + 1 >= table.size()) {
			return 0;
		}
		String[] cells = (String[])table.elementAt(at);
		int[] values = (int[])table.elementAt(at + 1);
		if (out != null) {
			out[0] = col < cells.length ? cells[col] : "";
		}
		return col < values.length ? values[col] : 0;
	}

	static int lookupValue(Vector table, int row, int col, int zero, String[] out, boolean write) {
		return readField(table, row, col, zero, out, write);
	}

	static int readValue(Vector table, int row, int col, int zero, String[] out, boolean write) {
		return readField(table, row, col, zero, out, write);
	}

	// 按键移动下标。mode: 1 左右, 2 上下, 加 4 为循环
	static int wrap(int value, int count, int keyCode, int mode) {
		int step = 0;
		if ((mode & 1) != 0) {
			step = keyCode == -3 || keyCode == 52 ? -1 : keyCode == -4 || keyCode == 54 ? 1 : 0;
		}
		if ((mode & 2) != 0) {
			step = keyCode == -1 || keyCode == 50 ? -1 : keyCode == -2 || keyCode == 56 ? 1 : step;
		}
		if (count <= 0) {
			return 0;
		}
		value += step;
		if ((mode & 4) != 0) {
			return (value + count) % count;
		}
		return Math.max(0, Math.min(count - 1, value));
	}

	static int adjustIndex(int value, int count, int keyCode, int mode) {
		return wrap(value, count, keyCode, mode);
	}

	/**
	 * Keeps empty pieces and always returns at least one element: "a,,b" gives three parts and ""
	 * gives one.
	 */
	static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int from = 0;
		int i;
		while ((i = s.indexOf(sep, from)) >= 0) {
			parts.addElement(s.substring(from, i));
			from = i + 1;
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * An index past the last line gives "".
	 */
	static String textOf(String list, int index) {
		String[] lines = split(list, '\n');
		return index < lines.length ? lines[index] : "";
	}

	/**
	 * An interrupt ends the sleep early and is ignored.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void pause(long ms) {
		sleep(ms);
	}

	/**
	 * Draws an outline by painting the text one pixel left, right, up and down in edgeColor, then
	 * the text itself on top; anchor 0 means top-left in MIDP.
	 */
	static void drawText(String s, int x, int y, Graphics g, int color, int edgeColor) {
		g.setColor(edgeColor);
		g.drawString(s, x + 1, y, 0);
		g.drawString(s, x - 1, y, 0);
		g.drawString(s, x, y + 1, 0);
		g.drawString(s, x, y - 1, 0);
		g.setColor(color);
		g.drawString(s, x, y, 0);
	}

	// alpha 0..255 由 rgb 渐变到白，负值由 rgb 渐变到黑
	static void setFadeColor(Graphics g, int rgb, int alpha) {
		// Example: red channel 32 with alpha 128 becomes 32 + 223*128/255 = 143; alpha -255 gives
		// black, alpha 255 gives white.
		int a = Math.min(255, Math.abs(alpha)), to = alpha < 0 ? 0 : 255, r = rgb >> 16 & 0xFF, gr = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		g.setColor(r + (to - r) * a / 255, gr + (to - gr) * a / 255, b + (to - b) * a / 255);
	}

	/**
	 * Boxes are {x1,y1,x2,y2}; the test is strict, so boxes that only touch edges do not overlap.
	 */
	static boolean overlaps(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/**
	 * Any negative length reads back as null, which pairs with the -1 writeArray writes for null.
	 * Type 1 means int elements and any other type means shorts, so reader and writer must pass
	 * the same type.
	 */
	static Object readArray(DataInputStream in, int zero, int type) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		if (type == 1) {
			int[] a = new int[n];
			for (int i = 0; i < n; i++) {
				a[i] = in.readInt();
			}
			return a;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else if (type == 1) {
			int[] a = (int[])array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i]);
			}
		} else {
			short[] a = (short[])array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeShort(a[i]);
			}
		}
	}

	// 外部链接打开后，暂停时不再通知画布
	static void markLinked(DataUtil canvas, boolean linked) {
		canvas.state = (byte)(linked ? 102 : 0);
	}

	// ---- 绘制 ----

	private void drawFrame(Graphics g, int id, int x, int y, short[] clip) {
		if (id < 0 || id >= frameParts.length) {
			return;
		}
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		short[] p = frameParts[id];
		for (int i = 0; i + 2 < p.length; i += 3) {
			if (p[i] >= 0) {
				short[] m = modules[p[i]];
				g.drawRegion(atlas, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, x + p[i + 1], y + p[i + 2], 0);
			}
		}
		if (clip != null) {
			g.setClip(0, 0, width, screenHeight);
		}
	}

	/**
	 * Element frame of the sheet lists frame ids drawn as layers in order; part -1 draws every
	 * layer, any other part draws only that index.
	 */
	void drawSprite(Graphics g, Vector sheet, int x, int y, int frame, int part, short[] clip) {
		if (sheet == null || frame < 0 || frame >= sheet.size()) {
			return;
		}
		short[] ids = (short[])sheet.elementAt(frame);
		for (int i = 0; i < ids.length; i++) {
			if (part < 0 || part == i) {
				drawFrame(g, ids[i], x, y, clip);
			}
		}
	}

	void draw(Graphics g, Vector sheet, int x, int y, int frame, int part, short[] clip) {
		drawSprite(g, sheet, x, y, frame, part, clip);
	}

	/**
	 * The counter is taken as absolute value modulo the list length, so it loops: frame 7 over
	 * three ids draws the id at index 1.
	 */
	void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int part, short[] clip) {
		if (anim != null && anim.length > 0) {
			drawFrame(g, anim[Math.abs(frame) % anim.length], x, y, clip);
		}
	}

	// 地图图块：模块居中画在环形缓冲区中
	void drawSprite(Graphics g, short module, int x, int y, short[] clip, int flags, int wrapW, int wrapH) {
		short[] m = modules[module];
		int left = x - m[2] / 2;
		int top = y - m[3] / 2;
		g.setClip(0, 0, wrapW, wrapH);
		g.drawRegion(atlas, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, (left + wrapW) % wrapW, (top + wrapH) % wrapH, 0);
	}

	// 图表中某帧某部件的位置 {x1,y1,x2,y2}
	short[] computeBox(short[] out, Vector sheet, int cx, int cy, int frame, int part) {
		if (out == null) {
			out = new short[4];
		}
		short[] ids = (short[])sheet.elementAt(frame);
		computeBounds(cx, cy, part < ids.length ? ids[part] : -1, out, -1);
		return out;
	}

	short[] spriteBounds(short[] out, Vector sheet, int cx, int cy, int frame, int part) {
		return computeBox(out, sheet, cx, cy, frame, part);
	}

	/**
	 * Starts as a zero-size box at x,y and grows to cover every triple; a negative module counts
	 * as a point. Example: one part (m, 2, 3) with a 10x8 module at x=100, y=50 gives
	 * {102,53,112,61}.
	 */
	void computeBounds(int x, int y, int frameId, short[] out, int flags) {
		out[0] = out[2] = (short)x;
		out[1] = out[3] = (short)y;
		if (frameId < 0 || frameId >= frameParts.length) {
			return;
		}
		short[] p = frameParts[frameId];
		for (int i = 0; i + 2 < p.length; i += 3) {
			int w = p[i] < 0 ? 0 : modules[p[i]][2];
			int h = p[i] < 0 ? 0 : modules[p[i]][3];
			out[0] = (short)(i == 0 ? x + p[1] : Math.min(out[0], x + p[i + 1]));
			out[1] = (short)(i == 0 ? y + p[2] : Math.min(out[1], y + p[i + 2]));
			out[2] = (short)(i == 0 ? x + p[1] + w : Math.max(out[2], x + p[i + 1] + w));
			out[3] = (short)(i == 0 ? y + p[2] + h : Math.max(out[3], y + p[i + 2] + h));
		}
	}

	/**
	 * Returns the first cell of the frames.txt row, or -1 for an id out of range.
	 */
	int decodeFrame(int frameId) {
		return frameId >= 0 && frameId < frameInfo.length ? frameInfo[frameId] : -1;
	}

	/**
	 * Index 0 and out-of-range indexes both give 0.
	 */
	int rectAt(int rect) {
		return rect > 0 && rect < rects.length ? rects[rect] : 0;
	}

	// 面板：a/b 圆角；c==1 时用杂项图表第 d 帧的图块铺满；e 边框样式（-1 无, 0 选中, 其他普通）
	void drawBox(Graphics g, int x, int y, int w, int h, int fillRgb, int a, int b, int c, int d, int e) {
		// The fill tile is the first module of the first frame id in border frame d, repeated from
		// a 3-pixel inset and clipped to it. The outline is drawn at w-1 and h-1 so it stays
		// inside the box.
		g.setClip(0, 0, width, screenHeight);
		g.setColor(fillRgb);
		g.fillRoundRect(x, y, w, h, a, b);
		short[] tile = c == 1 && d < border.size() && ((short[])border.elementAt(d)).length > 0 ? frameParts[((short[])border.elementAt(d))[0]] : null;
		if (tile != null && tile[0] >= 0) {
			short[] m = modules[tile[0]];
			g.clipRect(x + 3, y + 3, w - 6, h - 6);
			for (int ty = y + 3; ty < y + h - 3; ty += m[3]) {
				for (int tx = x + 3; tx < x + w - 3; tx += m[2]) {
					g.drawRegion(atlas, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, tx, ty, 0);
				}
			}
			g.setClip(0, 0, width, screenHeight);
		}
		if (e >= 0) {
			g.setColor(e == 0 ? 0xFFE161 : 0xFFFFFF);
			g.drawRoundRect(x, y, w - 1, h - 1, a, b);
		}
	}

	// 位图数字：图标表第 frame 帧，部件 = 数字，'%' 为部件 10
	void drawText(Graphics g, int x, int y, String digits, boolean alignRight, int frame, int spacing) {
		// Right alignment moves x back by the full string width. Characters other than digits and
		// '%' still take their slot. Example: "12%" at x=60 with spacing 6 starts at 42 and draws
		// parts 1, 2 and 10 at 42, 48 and 54.
		if (alignRight) {
			x -= digits.length() * spacing;
		}
		for (int i = 0; i < digits.length(); i++) {
			char c = digits.charAt(i);
			if (c >= '0' && c <= '9' || c == '%') {
				drawSprite(g, icons, x + i * spacing, y, frame, c == '%' ? 10 : c - '0', null);
			}
		}
	}

	// 伤害数字，居中于 x，frame 为上浮的步数
	void drawLabel(Graphics g, Vector digitSheet, int x, int y, int frame, String text, short[] clip) {
		// The rise step is clamped to the sheet's range, and each character takes a fixed 7
		// pixels, so the text is centred as length*7/2.
		frame = Math.max(0, Math.min(digitSheet.size() - 1, frame));
		x -= text.length() * 7 / 2;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				drawSprite(g, digitSheet, x + i * 7, y, frame, c - '0', clip);
			}
		}
	}

	/**
	 * '&' and the character after it count as zero width, as does '*'; a trailing '&' is measured
	 * like any other character.
	 */
	int markupWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&' && i + 1 < s.length()) {
				i++;
			} else if (c != '*') {
				w += font.charWidth(c);
			}
		}
		return w;
	}

	// 按像素宽度折行；vertical 为竖排（每列按行高计）
	String[] wrapText(String text, int maxWidth, boolean markup, int zero, boolean horizontal) {
		Vector out = new Vector();
		String[] paragraphs = split(text, '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			String line = paragraphs[p];
			int start = 0;
			for (int i = 1; i <= line.length(); i++) {
				String piece = line.substring(start, i);
				int w = horizontal ? (markup ? markupWidth(piece) : font.stringWidth(piece)) : piece.length() * lineHeight;
				if (w > maxWidth && i - 1 > start) {
					out.addElement(line.substring(start, i - 1));
					start = i - 1;
				}
			}
			out.addElement(line.substring(start));
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	// ---- 按键 ----

	// 机型按键码换成游戏键码（成对：原码, 游戏码）
	private int mapKey(int code) {
		for (int i = 0; i < keyMap.length; i += 2) {
			if (code == keyMap[i]) {
				return keyMap[i + 1];
			}
		}
		return code;
	}

	/**
	 * A new press replaces any key not yet read.
	 */
	protected void keyPressed(int code) {
		key = mapKey(code);
		keySeen = false;
		releasePending = false;
	}

	/**
	 * A release that comes before any step has read the key is deferred, so a quick tap still
	 * reaches one frame; a release of some other key is ignored.
	 */
	protected void keyReleased(int code) {
		if (mapKey(code) == key) {
			if (keySeen) {
				key = 0;
			} else {
				releasePending = true;
			}
		}
	}

	/**
	 * While the key is held it is returned every frame; a pending release clears it right after
	 * this one read.
	 */
	int readKey() {
		int k = key;
		keySeen = true;
		if (releasePending) {
			key = 0;
			releasePending = false;
		}
		return k;
	}

	/**
	 * Drops the current key so a held key is not seen again until pressed anew; handlers call this
	 * so one press acts only once.
	 */
	void clearState() {
		key = 0;
		releasePending = false;
	}

	void reset() {
		clearState();
	}

	void updateDescription() {
		clearState();
	}

	void clearKeys() {
		clearState();
	}

	/**
	 * serviceRepaints blocks until paint has run, which keeps drawing in step with the game loop
	 * thread.
	 */
	void refresh() {
		repaint();
		serviceRepaints();
	}

	// 存档画面每圈调用：推进计时并吃掉已处理的按键
	void tick() {
		game.counters[0]++;
		clearState();
		refresh();
	}

	String getLabel(int group, int index) {
		return textOf(labels[group], index);
	}

	void openMenu(String[] items, int a, int b, int c, boolean d, boolean e) {
		selectedIndex = MessageBox.getInstance(game).choose("", items);
	}

	void setCell(int layer, int value) {
		// Switches the player to animation row value of frameTable and records that row number.
		game.player.frames = frameTable[value];
		game.player.frameSetId = value;
	}

	void select(int col, int row) {
		cursorCol = (byte)col;
		cursorRow = (byte)row;
	}

	// 系统菜单：0 存档, 1 关于, 2 声音, 3 返回标题, 4 退出；返回 true 时关闭菜单
	boolean selectRow(int row, int zero) {
		switch (row) {
		case 0:
			game.lookup(0, homeScreen, true);
			banner = new SaveManager(game);
			banner.runMenu(true);
			banner = null;
			return true;
		case 1:
			MessageBox.getInstance(game).showWithIcon(ChannelConfig.about, null, 2);
			return false;
		case 2:
			soundEnabled = !soundEnabled;
			new SaveManager(game).save();
			return false;
		case 3:
			menuState = 100;
			return true;
		default:
			CatMID.exitApp();
			return true;
		}
	}

	/**
	 * Pauses the player's timers only when the world view is active; the hidden flag stops a
	 * second pause and makes step skip frames until showNotify.
	 */
	protected void hideNotify() {
		if (!hidden && playing()) {
			hidden = true;
			game.player.pauseTimers(true);
		}
	}

	protected void showNotify() {
		if (hidden) {
			hidden = false;
			game.player.pauseTimers(false);
		}
	}

	private boolean playing() {
		return game != null && game.player != null && menuState == 0 && game.lookup(0, 0, false) == homeScreen;
	}

	// ---- 每帧 ----

	private void step() {
		if (hidden) {
			return;
		}
		int k = readKey();
		if (menuState == 100) {
			titleStep(k);
			return;
		}
		if (game.player == null) {
			return;
		}
		int screen = game.lookup(0, 0, false);
		if (screen != homeScreen) {
			panelStep(screen, k);
			return;
		}
		// loading is set by newGame, so the interpreter's round starts on the first world frame
		// after a new game.
		if (game.loading) {
			game.loading = false;
			game.interpreter.beginRound(0, true);
		}
		// A pending event, or soft key -6 or -7, pauses timers and sets register 0 to that event
		// or 6; the next frame's panelStep then builds the matching panel (6 is StatusPanel).
		if (game.pendingEvent != 0 || k == -6 || k == -7) {
			clearState();
			game.player.pauseTimers(true);
			game.lookup(0, game.pendingEvent != 0 ? game.pendingEvent : 6, true);
			game.pendingEvent = 0;
			game.choicePanels.removeAllElements();
			return;
		}
		// Per-frame world order: counter, player input, monster updates, skill animations, pickup,
		// camera follow (skipped while forceStop), then the visible-unit list is rebuilt from
		// scratch.
		game.counters[0]++;
		game.player.update(-1, k);
		game.setState(-1, 0);
		game.refresh();
		pickUp();
		if (!game.forceStop) {
			game.camera.followTarget(game.player);
		}
		game.units.removeAllElements();
		game.refreshUnit(game.player);
		for (int i = 0; i < game.monsters.size(); i++) {
			game.refreshUnit((BattleUnit)game.monsters.elementAt(i));
		}
		if (game.camera.flashTime > 0) {
			game.camera.flashTime--;
		}
	}

	// 踩到掉落物时拾取
	private void pickUp() {
		// Each loot entry is {id, x, y, kind} in map pixels; an item is taken only when its cell
		// matches the player's cell in attrs[0..1] and applyReward accepts it. The i-- keeps the
		// loop from skipping the entry that shifts into the removed slot.
		Vector loot = game.actions.effects;
		for (int i = 0; i < loot.size(); i++) {
			short[] l = (short[])loot.elementAt(i);
			short[] cell = game.projectTile(l[1], l[2], null, true);
			if (cell[0] == game.player.attrs[0] && cell[1] == game.player.attrs[1]
					&& game.player.applyReward(l[0], l[3], 1)) {
				loot.removeElementAt(i--);
			}
		}
	}

	private void panelStep(int screen, int k) {
		// A panel is built only when the stack is empty; screens 6 to 10 have their own panels and
		// every other screen value gets a ShopPanel.
		if (game.choicePanels.isEmpty()) {
			SceneRenderer panel;
			switch (screen) {
			case 6:
				panel = new StatusPanel(game);
				break;
			case 7:
				panel = new ItemScreen(game);
				break;
			case 8:
				panel = new SkillPanel(game);
				break;
			case 9:
				game.lastAction = -1;
				panel = new ChoicePanel(game);
				break;
			case 10:
				panel = new HelpScreen(game);
				break;
			default:
				panel = new ShopPanel(game);
				break;
			}
			game.choicePanels.addElement(panel);
		}
		if (k == 0) {
			return;
		}
		Object p = game.choicePanels.elementAt(0);
		if (p instanceof StatusPanel) {
			((StatusPanel)p).handleInfoKey(k);
		} else if (p instanceof ItemScreen) {
			((ItemScreen)p).handleKey(k);
		} else if (p instanceof SkillPanel) {
			((SkillPanel)p).handleKey(k);
		} else if (p instanceof ChoicePanel) {
			((ChoicePanel)p).handleChoiceKey(k);
		} else if (p instanceof HelpScreen) {
			((HelpScreen)p).handleKey(k);
		} else {
			((ShopPanel)p).handleKey(k);
		}
		// The key is consumed after a panel handles it, so a held key acts only once.
		clearState();
	}

	// 标题菜单：0 新游戏, 1 继续, 2 更多游戏（有 wapUrl 时）, 3 关于, 4 退出
	int[] titleItems() {
		// Values are line indexes into label group 3; item 2 is listed only when CatMID.hasData is
		// set.
		return CatMID.hasData ? new int[] {0, 1, 2, 3, 4} : new int[] {0, 1, 3, 4};
	}

	private void titleStep(int k) {
		int[] items = titleItems();
		// The cursor moves with wrapping on up/down. Keys other than -5, -6 and 53 are consumed
		// after moving, so holding a direction moves one step per press.
		titleCursor = wrap(titleCursor, items.length, k, 6);
		if (k != -5 && k != -6 && k != 53) {
			if (k != 0) {
				clearState();
			}
			return;
		}
		clearState();
		switch (items[titleCursor]) {
		case 0:
			game.newGame();
			menuState = 0;
			break;
		case 1:
			banner = new SaveManager(game);
			// Continue enters the world only when the save menu returns 1.
			if (banner.runMenu(false) == 1) {
				menuState = 0;
			}
			banner = null;
			break;
		case 2:
			new Thread(new PlatformLinkTask(this)).start();
			break;
		case 3:
			MessageBox.getInstance(game).showWithIcon(ChannelConfig.about, null, 2);
			break;
		default:
			CatMID.exitApp();
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, width, screenHeight);
		g.setFont(font);
		if (game == null) {
			g.setColor(0);
			g.fillRect(0, 0, width, screenHeight);
			return;
		}
		// The save banner is drawn only while menuState is 5; the message box is drawn last so it
		// covers every other screen.
		if (menuState == 5 && banner != null) {
			banner.paint(g);
		} else if (menuState == 100 || game.player == null) {
			paintTitle(g);
		} else {
			paintWorld(g);
			if (!game.choicePanels.isEmpty()) {
				Object p = game.choicePanels.elementAt(0);
				if (p instanceof StatusPanel) {
					((StatusPanel)p).paintInfo(g);
				} else if (p instanceof ItemScreen) {
					((ItemScreen)p).paint(g);
				} else if (p instanceof SkillPanel) {
					((SkillPanel)p).paint(g);
				} else if (p instanceof ChoicePanel) {
					((ChoicePanel)p).paintChoices(g);
				} else if (p instanceof HelpScreen) {
					((HelpScreen)p).paint(g);
				} else {
					((ShopPanel)p).paint(g);
				}
			}
		}
		g.setClip(0, 0, width, screenHeight);
		if (MessageBox.lines != null) {
			MessageBox.getInstance(game).paint(g);
		}
	}

	private void paintWorld(Graphics g) {
		GameData c = game.camera;
		c.applyShake(g);
		if (!c.drawBlackout(g) && !c.drawFlash(g)) {
			c.paint(g);
			c.paintObjects(g);
			g.setClip(0, 0, width, screenHeight);
			Vector loot = game.actions.effects;
			for (int i = 0; i < loot.size(); i++) {
				short[] l = (short[])loot.elementAt(i);
				// viewport[6] and [7] are the negative camera offset, so this turns map pixels
				// into screen pixels, shifted by 7 to centre a 14-pixel icon. Kind 4 is a gold
				// circle; kinds 5 and 6 use icon frame 3 (part id+18 or id-121), others frame 2
				// with part id/8, e.g. kind 5 with id 2 draws part 20.
				int x = l[1] + game.viewport[6] - 7;
				int y = l[2] + game.viewport[7] - 7;
				if (l[3] == 4) {
					g.setColor(0xFFD700);
					g.fillArc(x + 2, y + 2, 10, 10, 0, 360);
				} else {
					drawSprite(g, icons, x, y, l[3] == 5 || l[3] == 6 ? 3 : 2, l[3] == 5 ? l[0] + 18 : l[3] == 6 ? l[0] - 121 : l[0] / 8, null);
				}
			}
		}
		// Cancels any translation left by the camera calls, so drawFade and the player's render
		// use plain screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, screenHeight);
		c.drawFade(g);
		game.player.render(g);
	}

	private void paintTitle(Graphics g) {
		g.setColor(0x10183A);
		g.fillRect(0, 0, width, screenHeight);
		String title = textOf(labels[0], 0);
		drawText(title, width / 2 - font.stringWidth(title) / 2, screenHeight / 4, g, 0xFFE161, 0x383838);
		int[] items = titleItems();
		for (int i = 0; i < items.length; i++) {
			String s = textOf(labels[3], items[i]);
			int y = screenHeight / 2 + i * (lineHeight + 8);
			if (i == titleCursor) {
				drawBox(g, width / 2 - 50, y - 3, 100, lineHeight + 4, 0x2A3F8F, 8, 8, 0, 0, 0);
			}
			drawText(s, width / 2 - font.stringWidth(s) / 2, y, g, 0xFFFFFF, 0x383838);
		}
	}
}
