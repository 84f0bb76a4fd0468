/*
 * Static helpers for drawing, random numbers, array resizing and the three save slots. Saving
 * takes two calls: saveProgress fills the slot's card in GameCanvas and serialises the whole game
 * into pendingRecord, then flushSaveData writes those bytes as record 1. readSlotHeader reads only
 * the two labels and eight summary shorts at the front of that record, and loadSave reads all of
 * it back in the same order. Every slot method takes its slot from GameCanvas.menuCursor, so that
 * must be set first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by every screen: drawing with transforms, text, random numbers, table
 * resizing, and the three save slots, each kept as one record in its own RecordStore.
 */
public final class Util {
	// Cartoon transform codes 1..7 as MIDP Sprite transforms.
	public static final int TRANSFORM_FLIP_X = 2;
	public static final int TRANSFORM_FLIP_Y = 1;
	public static final int TRANSFORM_FLIP_XY = 3;
	public static final int TRANSFORM_SWAP_FLIP_X = 5;
	public static final int TRANSFORM_SWAP = 4;
	public static final int TRANSFORM_SWAP_FLIP_XY = 7;
	public static final int TRANSFORM_SWAP_FLIP_Y = 6;
	// No transform: the hand cursor and the list arrows are drawn as they are.
	public static final int TRANSFORM_NONE = 0;
	/**
	 * Label of a slot with no record; hasSaveData treats a slot whose first label equals it as
	 * unused.
	 */
	private static final String EMPTY = "\u7a7a";
	private static Random random = new Random();
	// The record saveProgress builds and flushSaveData writes.
	private static byte[] pendingRecord;

	/**
	 * Regions with zero or negative width or height are skipped, so they draw nothing. The
	 * transform moves ahead of the destination to fit Graphics.drawRegion's argument order.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		if (w <= 0 || h <= 0) {
			return;
		}
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Left-aligned: the first digit is drawn at x.
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y) {
		// The digit strip holds 13 glyphs, and x is moved right by one glyph for each digit after
		// the first. With a 130-pixel strip and value 345, drawDigits gets x + 20.
		InventoryScreen.drawDigits(g, digits, value, x + (InventoryScreen.digitCount(value) - 1) * (digits.getWidth() / 13), y);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	/**
	 * The rectangle's top-left corner is (x, y).
	 */
	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		// The point is tested as a 1x1 rectangle overlapping the given one.
		return TileMap.rectsOverlap(px, py, 1, 1, x, y, w, h);
	}

	/**
	 * A count above 0 inserts that many null rows at pos; a count below 0 removes rows from pos.
	 */
	public static short[][] resizeRows(short[][] table, int pos, int count) {
		// Example: a length-5 table with pos 2 and count 2 gives length 7, where rows 2..4 move to
		// 4..6 and slots 2 and 3 are null. With pos 1 and count -2 the result has length 3, and
		// rows 3 and 4 move to 1 and 2.
		short[][] result = new short[table.length + count][];
		if (count > 0) {
			System.arraycopy(table, 0, result, 0, pos);
			System.arraycopy(table, pos, result, pos + count, table.length - pos);
		} else {
			System.arraycopy(table, 0, result, 0, pos);
			// Copies the rows after the removed block; pos - count must not pass table.length or
			// arraycopy throws.
			System.arraycopy(table, pos - count, result, pos, table.length - pos + count);
		}
		return result;
	}

	public static short[][] insertRow(short[][] table, short pos, short[] row) {
		short[][] result = resizeRows(table, pos, 1);
		result[pos] = row;
		return result;
	}

	/**
	 * Inserts hero at pos and shifts later entries up; pos equal to list.length appends.
	 */
	public static Hero[] appendElement(Hero[] list, short pos, Hero hero) {
		Hero[] result = new Hero[list.length + 1];
		System.arraycopy(list, 0, result, 0, pos);
		System.arraycopy(list, pos, result, pos + 1, list.length - pos);
		result[pos] = hero;
		return result;
	}

	/**
	 * Drops the entry at index; index must lie in 0..length-1.
	 */
	public static Hero[] removeElementAt(Hero[] list, short index) {
		Hero[] result = new Hero[list.length - 1];
		System.arraycopy(list, 0, result, 0, index);
		System.arraycopy(list, index + 1, result, index, list.length - index - 1);
		return result;
	}

	/**
	 * From 0 to n - 1.
	 */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * Never negative.
	 */
	public static int randomInt() {
		// The unsigned shift clears the sign bit, giving 0..Integer.MAX_VALUE.
		return random.nextInt() >>> 1;
	}

	/**
	 * Inclusive at both ends.
	 */
	public static int randomRange(int low, int high) {
		// randomRange(3, 5) calls nextInt(3), which gives 0..2, so the result is 3..5; high below
		// low gives a non-positive bound, which nextInt rejects.
		return low + random.nextInt(high - low + 1);
	}

	/**
	 * May be negative.
	 */
	public static int nextRandom() {
		return random.nextInt();
	}

	private static RecordStore openSlot(boolean create) throws Exception {
		// Stores are named save0, save1 and save2; with create false a missing store throws, and
		// each caller catches that.
		return RecordStore.openRecordStore("save" + GameCanvas.menuCursor, create);
	}

	/**
	 * Reads the label lines and summary of slot menuCursor; a slot never written reads as empty.
	 */
	public static void readSlotHeader() {
		int slot = GameCanvas.menuCursor;
		// Defaults are set before reading, so a missing store leaves an empty label and eight
		// zeros; a read that fails partway keeps the fields already read.
		GameCanvas.saveSlots[slot] = new String[] { EMPTY, "" };
		GameCanvas.slotData[slot] = new short[8];
		try {
			RecordStore store = openSlot(false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// getRecord has already returned the bytes, so the store can close before parsing.
			store.closeRecordStore();
			GameCanvas.saveSlots[slot][0] = in.readUTF();
			GameCanvas.saveSlots[slot][1] = in.readUTF();
			for (int i = 0; i < 8; i++) {
				GameCanvas.slotData[slot][i] = in.readShort();
			}
		} catch (Exception e) {
			// no store yet: the slot stays empty
		}
	}

	public static boolean hasSaveData() {
		// Assumes readSlotHeader has filled all three slots first.
		for (int i = 0; i < 3; i++) {
			if (!EMPTY.equals(GameCanvas.saveSlots[i][0])) {
				return true;
			}
		}
		return false;
	}

	private static void writeTable(DataOutputStream out, short[][] table) throws Exception {
		// Format: row count (-1 for null), then each row's length and values. {{1,2},{3}} becomes
		// 2, 2,1,2, 1,3. Rows must be non-null.
		out.writeShort(table == null ? -1 : table.length);
		for (int i = 0; table != null && i < table.length; i++) {
			out.writeShort(table[i].length);
			for (int j = 0; j < table[i].length; j++) {
				out.writeShort(table[i][j]);
			}
		}
	}

	private static short[][] readTable(DataInputStream in) throws Exception {
		// A negative count restores the null that writeTable marked.
		short rows = in.readShort();
		if (rows < 0) {
			return null;
		}
		short[][] table = new short[rows][];
		for (int i = 0; i < rows; i++) {
			table[i] = new short[in.readShort()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = in.readShort();
			}
		}
		return table;
	}

	/**
	 * Builds the record of the whole game for slot menuCursor and refreshes that slot's card.
	 */
	public static void saveProgress() {
		GameCanvas game = GameCanvas.instance;
		Hero lead = GameCanvas.allHeroes[0];
		int slot = GameCanvas.menuCursor;
		GameCanvas.saveSlots[slot] = new String[] { GameCanvas.getMapName(GameCanvas.mapIndex),
				"Lv" + lead.getLevel() + "  \u6cd5\u9b42" + Hero.souls };
		// Summary order: map, tile row, tile column, facing, level, flags[0], party size, 0.
		// loadSave uses entries 0..3.
		GameCanvas.slotData[slot] = new short[] { GameCanvas.mapIndex, (short) lead.tileY, (short) lead.tileX, lead.direction,
				lead.level, game.flags[0], GameCanvas.partySize, 0 };
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Every write from here must match loadSave's reads field for field; a new field has
			// to go in both at the same place.
			out.writeUTF(GameCanvas.saveSlots[slot][0]);
			out.writeUTF(GameCanvas.saveSlots[slot][1]);
			for (int i = 0; i < 8; i++) {
				out.writeShort(GameCanvas.slotData[slot][i]);
			}
			// Wrapping flags as a one-row table records its length; loadSave takes row 0.
			writeTable(out, new short[][] { game.flags });
			// The count is not stored, so bitFlags must have the same length when loading.
			for (int i = 0; i < game.bitFlags.length; i++) {
				out.writeLong(game.bitFlags[i]);
			}
			out.writeInt(Hero.souls);
			out.writeInt(RoleData.money);
			for (int i = 0; i < 4; i++) {
				Hero hero = GameCanvas.allHeroes[i];
				// One presence flag for each of the four hero slots; absent heroes load as null.
				out.writeBoolean(hero != null);
				if (hero != null) {
					out.writeShort(hero.level);
					out.writeInt(hero.hp);
					out.writeInt(hero.mp);
					out.writeInt(hero.experience);
					writeTable(out, hero.statusEffects);
				}
			}
			// Stores each member's type, which loadSave uses as an index into allHeroes.
			out.writeByte(GameCanvas.activeParty.length);
			for (int i = 0; i < GameCanvas.activeParty.length; i++) {
				out.writeShort(GameCanvas.activeParty[i].type);
			}
			writeTable(out, RoleData.toolCounts);
			writeTable(out, RoleData.itemCounts);
			writeTable(out, RoleData.subWeaponCounts);
			writeTable(out, RoleData.clothingCounts);
			writeTable(out, RoleData.stageProgress);
			// Nothing is stored yet; flushSaveData writes this. If an exception occurs,
			// pendingRecord keeps its earlier bytes.
			pendingRecord = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the record saveProgress built into slot menuCursor's store.
	 */
	public static void flushSaveData() {
		try {
			RecordStore store = openSlot(true);
			// The first save adds the record, which is id 1 in a new store; later saves overwrite
			// record 1, the one both readers fetch.
			if (store.getNumRecords() == 0) {
				store.addRecord(pendingRecord, 0, pendingRecord.length);
			} else {
				store.setRecord(1, pendingRecord, 0, pendingRecord.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the game saved in slot menuCursor: map, lead hero's tile and facing, party,
	 * souls, money, items, flags, the prop store and the challenge progress.
	 */
	public static void loadSave() {
		GameCanvas game = GameCanvas.instance;
		try {
			RecordStore store = openSlot(false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// The labels are skipped; only summary entries 0..3 are used.
			in.readUTF();
			in.readUTF();
			short[] summary = new short[8];
			for (int i = 0; i < 8; i++) {
				summary[i] = in.readShort();
			}
			GameCanvas.mapIndex = summary[0];
			game.flags = readTable(in)[0];
			for (int i = 0; i < game.bitFlags.length; i++) {
				game.bitFlags[i] = in.readLong();
			}
			Hero.souls = in.readInt();
			RoleData.money = in.readInt();
			GameCanvas.allHeroes = new Hero[4];
			for (int i = 0; i < 4; i++) {
				if (in.readBoolean()) {
					Hero hero = new Hero();
					// Every present hero takes the lead's saved tile and facing; the fourth
					// argument is its own stored level.
					hero.enterArea(i, summary[1], summary[2], in.readShort(), summary[3]);
					hero.hp = in.readInt();
					hero.mp = in.readInt();
					hero.experience = in.readInt();
					hero.statusEffects = readTable(in);
					hero.applyEquipment();
					GameCanvas.allHeroes[i] = hero;
				}
			}
			GameCanvas.activeParty = new Hero[in.readByte()];
			for (int i = 0; i < GameCanvas.activeParty.length; i++) {
				GameCanvas.activeParty[i] = GameCanvas.allHeroes[in.readShort()];
			}
			// Taken from the loaded party rather than from summary entry 6.
			GameCanvas.partySize = (byte) GameCanvas.activeParty.length;
			RoleData.toolCounts = readTable(in);
			RoleData.itemCounts = readTable(in);
			RoleData.subWeaponCounts = readTable(in);
			RoleData.clothingCounts = readTable(in);
			RoleData.stageProgress = readTable(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
