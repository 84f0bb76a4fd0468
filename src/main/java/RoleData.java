/*
 * Loads game tables from binary resources under /roledata into static arrays, answers lookups on
 * them by id, and keeps the player's inventory and stage progress as growable tables of short
 * rows. loadAllData must run before any lookup, because every getter scans a table that it fills.
 * Item ids are routed by id / 1000: 4 for tools, 5 for main weapons, 6 for sub weapons, 7 for
 * clothing and 9 for items, each group with its own data rows, name rows and count table. Name
 * tables are read alongside their data tables, so a match at row i of a data table is answered
 * with row i of the string table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RoleData {
	public static int money = 0;
	private static RoleData instance = null;
	private static String[][] xiayiStrings;
	private static short[][] xiayiData;
	private static String[][] juqingImages;
	private static String[][] mapImages;
	private static String[][] mapRes;
	/**
	 * Rows of {stage id, unlocked flag}. The table is null until the first addStage, and stages
	 * sharing id / 100 are kept next to each other.
	 */
	public static short[][] stageProgress;
	public static short[][] skillData;
	private static String[][] skillStrings;
	public static short[][] rolePro;
	private static short[][] mainWeaponData;
	private static String[][] mainWeaponStrings;
	private static short[][] subWeaponData;
	private static String[][] subWeaponStrings;
	private static short[][] closeData;
	public static short[][] levelData;
	private static String[][] closeStrings;
	private static short[][] itemData;
	private static String[][] itemStrings;
	/**
	 * Count tables hold rows of {item id, count}. Each is null while empty: the add methods create
	 * it, and the remove methods set it back to null when its last row goes.
	 */
	public static short[][] toolCounts;
	public static short[][] itemCounts;
	private static short[][] mainWeaponCounts;
	/**
	 * Holds one row per sub weapon piece, and column 1 comes from the piece's item data rather
	 * than a stack count.
	 */
	public static short[][] subWeaponCounts;
	public static short[][] clothingCounts;
	public static short[][] dropData;
	private static short[][] killSkillData;
	public static short[][] craftEquipData;
	public static short[][] craftMaterialData;

	/**
	 * Reads two big-endian shorts, the row count and then the column count, followed by rows ×
	 * columns shorts in row-major order. On an IOException the trace is printed and the method
	 * returns either null or the allocated table, with every cell not yet read left at 0.
	 */
	private static short[][] readShortTable(String path) {
		short[][] table = null;
		try {
			InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
			DataInputStream stream;
			short rowCount = (stream = new DataInputStream(resourceAsStream)).readShort();
			short colCount = stream.readShort();
			table = new short[rowCount][colCount];
			new StringBuffer().append("ExcleName===>").append(path).toString();
			new StringBuffer().append("row====>").append(rowCount).append("  col====>").append(colCount).toString();
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					table[row][col] = stream.readShort();
					new StringBuffer().append("**").append(table[row][col]).toString();
				}
			}
			stream.close();
		} catch (IOException e) {
			IOException ioError = e;
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Uses the same layout as readShortTable, but each cell is read with readUTF as a two-byte
	 * length followed by modified UTF-8 bytes.
	 */
	private static String[][] readStringTable(String path) {
		String[][] table = null;
		try {
			InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
			DataInputStream stream;
			short rowCount = (stream = new DataInputStream(resourceAsStream)).readShort();
			short colCount = stream.readShort();
			table = new String[rowCount][colCount];
			new StringBuffer().append("ExcleName===>").append(path).toString();
			new StringBuffer().append("row====>").append(rowCount).append("  col====>").append(colCount).toString();
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					table[row][col] = stream.readUTF();
				}
			}
			stream.close();
		} catch (IOException e) {
			IOException ioError = e;
			e.printStackTrace();
		}
		return table;
	}

	/**
	 * Column 0 holds the id as decimal text. The loop does not stop at a match, so among duplicate
	 * ids the last row wins, and the method returns null when no row matches. A non-numeric column
	 * 0 throws NumberFormatException.
	 */
	public static String[] getMapImages(int id) {
		String[] result = null;
		for (int index = 0; index < mapImages.length; index++) {
			if (Integer.parseInt(mapImages[index][0]) == id) {
				result = mapImages[index];
			}
		}
		return result;
	}

	/**
	 * Does the same last-match scan as getMapImages.
	 */
	public static String[] getMapRes(int id) {
		String[] result = null;
		for (int index = 0; index < mapRes.length; index++) {
			if (Integer.parseInt(mapRes[index][0]) == id) {
				result = mapRes[index];
			}
		}
		return result;
	}

	/**
	 * After the tables are read, the five addStage calls seed stageProgress with the first stage
	 * of each group, all locked. 1501 creates the table, and each later id is appended because no
	 * earlier row shares its group.
	 */
	public static void loadAllData() {
		mapRes = readStringTable("/roledata/mapRes.dat");
		mapImages = readStringTable("/roledata/mapIms.dat");
		juqingImages = readStringTable("/roledata/juqingIms.dat");
		xiayiStrings = readStringTable("/roledata/xiayiString.dat");
		xiayiData = readShortTable("/roledata/xiayiData.dat");
		closeStrings = readStringTable("/roledata/closeString.dat");
		closeData = readShortTable("/roledata/closeData.dat");
		levelData = readShortTable("/roledata/lv.dat");
		rolePro = readShortTable("/roledata/rolePro.dat");
		skillData = readShortTable("/roledata/skillData.dat");
		skillStrings = readStringTable("/roledata/skillString.dat");
		mainWeaponData = readShortTable("/roledata/zhuwuqiData.dat");
		mainWeaponStrings = readStringTable("/roledata/zhuwuqiString.dat");
		subWeaponData = readShortTable("/roledata/fuwuqiData.dat");
		craftMaterialData = readShortTable("/roledata/hechengcailiaoData.dat");
		craftEquipData = readShortTable("/roledata/hechengfaqiData.dat");
		subWeaponStrings = readStringTable("/roledata/fuwuqString.dat");
		killSkillData = readShortTable("/roledata/bishaData.dat");
		itemData = readShortTable("/roledata/daojuData.dat");
		itemStrings = readStringTable("/roledata/daojuString.dat");
		dropData = readShortTable("/roledata/diaobao.dat");
		addStage(1501);
		addStage(2401);
		addStage(3301);
		addStage(4501);
		addStage(5101);
	}

	/**
	 * Column 0 is the id and column 1 the lowest level at which a row applies, and the last row
	 * matching both wins. For example, with rows for id 3 at levels 1 and 5, level 4 returns
	 * columns 2 and 3 of the first row, level 6 those of the second, and level 0 returns null.
	 */
	public static String[] getJuqingText(int id, int level) {
		String[] result = null;
		for (int index = 0; index < juqingImages.length; index++) {
			if (id == Integer.parseInt(juqingImages[index][0]) && level >= Integer.parseInt(juqingImages[index][1])) {
				result = new String[] { juqingImages[index][2], juqingImages[index][3] };
			}
		}
		return result;
	}

	/**
	 * Stops at the first row whose column 0 equals id.
	 */
	public static short[] getXiayiData(int id) {
		short[] result = null;
		for (int index = 0; index < xiayiData.length; index++) {
			if (xiayiData[index][0] == id) {
				result = xiayiData[index];
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the string row at the same index as the matching xiayiData row. When no id matches,
	 * index stays 0 and the first string row is returned.
	 */
	public static String[] getXiayiString(int id) {
		int index = 0;
		for (int i = 0; i < xiayiData.length; i++) {
			if (xiayiData[i][0] == id) {
				index = i;
				break;
			}
		}
		String[] result;
		return result = xiayiStrings[index];
	}

	/**
	 * The scan keeps the last matching row, and an id not in the table falls back to row 0.
	 */
	public static void unlockStage(int id) {
		int index = 0;
		for (int i = 0; i < stageProgress.length; i++) {
			if (id == stageProgress[i][0]) {
				index = i;
			}
		}
		// Returning here keeps a repeated unlock from adding the next stage a second time.
		if (stageProgress[index][1] == 1) {
			return;
		}
		// the tens digit bounds the last digit: add the following stage while below it
		int district;
		// For 2401 the hundreds digit is 4 and the last digit is 1, so 2402 is added. Unlocking
		// 2402 and 2403 adds 2403 and 2404, and unlocking 2404 adds nothing, because 4 is not
		// above 4.
		if ((district = id / 100 % 10) > id % 10) {
			addStage(id + 1);
		}
		stageProgress[index][1] = 1;
	}

	private static void addStage(int id) {
		if (stageProgress == null) {
			(stageProgress = new short[1][2])[0][0] = (short) id;
			stageProgress[0][1] = 0;
			return;
		}
		// Default insert position is the end of the table, used when no row shares the group (for
		// example, 1502 / 100 = 15 joins 1501).
		int length = stageProgress.length;
		int group = id / 100;
		short[] entry = { (short) id, 0 };
		// insert right after the last stage of the same group
		for (int i = stageProgress.length - 1; i >= 0; i--) {
			if (stageProgress[i][0] / 100 == group) {
				length = i + 1;
				break;
			}
		}
		stageProgress = Util.insertRow(stageProgress, (short) length, entry);
	}

	/**
	 * Creates the single instance lazily; it is needed to call the instance method removeItem.
	 */
	public static RoleData getInstance() {
		if (instance == null) {
			instance = new RoleData();
		}
		return instance;
	}

	/**
	 * mainWeaponCounts is not cleared here.
	 */
	public static void resetCounts() {
		toolCounts = null;
		itemCounts = null;
		subWeaponCounts = null;
		clothingCounts = null;
	}

	/**
	 * Picks the tables by id / 1000, so 5012 gives 5, the main weapons, and ids 4xxx and 9xxx
	 * share the item tables. It returns null for other groups or unmatched ids.
	 */
	public static String[] getItemName(int id) {
		switch (id / 1000) {
		case 4:
		case 9:
			for (int index = 0; index < itemData.length; index++) {
				if (itemData[index][0] == id) {
					return itemStrings[index];
				}
			}
			break;
		case 5:
			for (int index = 0; index < mainWeaponData.length; index++) {
				if (mainWeaponData[index][0] == id) {
					return mainWeaponStrings[index];
				}
			}
			break;
		case 6:
			for (int index = 0; index < subWeaponData.length; index++) {
				if (subWeaponData[index][0] == id) {
					return subWeaponStrings[index];
				}
			}
			break;
		case 7:
			for (int index = 0; index < closeData.length; index++) {
				if (closeData[index][0] == id) {
					return closeStrings[index];
				}
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Uses the same routing as getItemName but returns the loaded row itself, so writes to the
	 * result change the table.
	 */
	public static short[] getItemData(short id) {
		switch (id / 1000) {
		case 4:
		case 9:
			for (int i = 0; i < itemData.length; i++) {
				if (itemData[i][0] == id) {
					return itemData[i];
				}
			}
			break;
		case 5:
			for (int i = 0; i < mainWeaponData.length; i++) {
				if (mainWeaponData[i][0] == id) {
					return mainWeaponData[i];
				}
			}
			break;
		case 6:
			for (int i = 0; i < subWeaponData.length; i++) {
				if (subWeaponData[i][0] == id) {
					return subWeaponData[i];
				}
			}
			break;
		case 7:
			for (int i = 0; i < closeData.length; i++) {
				if (closeData[i][0] == id) {
					return closeData[i];
				}
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Returns null for unrouted groups or for a count table that is still empty.
	 */
	private static short[][] getCountTable(short itemId) {
		short[][] table = null;
		switch (itemId / 1000) {
		case 4:
			table = toolCounts;
			break;
		case 5:
			table = mainWeaponCounts;
			break;
		case 6:
			table = subWeaponCounts;
			break;
		case 7:
			table = clothingCounts;
			break;
		case 9:
			table = itemCounts;
			break;
		default:
			break;
		}
		return table;
	}

	/**
	 * Sub weapons are added one piece per unit of count, each piece taking its value from its item
	 * data.
	 */
	public static void addItem(short itemId, short count) {
		switch (itemId / 1000) {
		case 4:
			addTool(itemId, count);
			break;
		case 5: {
			new StringBuffer().append("----添加了主武器-").append(itemId).append("**")
					.append(count).append("个").toString();
			addMainWeapon(itemId, count);
			break;
		}
		case 6: {
			new StringBuffer().append("----添加了副武器-").append(itemId).append("**")
					.append(count).append("个").toString();
			for (int i = 0; i < count; i++) {
				addSubWeapon(itemId, (short) -1);
			}
			break;
		}
		case 7: {
			new StringBuffer().append("----添加了衣服-").append(itemId).append("**").append(count)
					.append("个").toString();
			addClothing(itemId, count);
			break;
		}
		case 9: {
			new StringBuffer().append("----添加了道具-").append(itemId).append("**").append(count)
					.append("个").toString();
			addItemCount(itemId, count);
			break;
		}
		default:
			break;
		}
		for (int i = 0; getCountTable(itemId) != null && i < getCountTable(itemId).length; i++) {
			new StringBuffer().append("*").append(getCountTable(itemId)[i][0]).append("--").append(getCountTable(itemId)[i][1]).toString();
		}
	}

	/**
	 * Adds count to an existing row and caps the result at 99, so 95 plus 10 gives 99. A new id is
	 * appended holding count as given, without the cap.
	 */
	private static void addMainWeapon(short itemId, short count) {
		int found = 0;
		if (mainWeaponCounts == null) {
			(mainWeaponCounts = new short[1][2])[0][0] = itemId;
			mainWeaponCounts[0][1] = count;
			return;
		}
		int index = 0;
		while (index < mainWeaponCounts.length) {
			if (mainWeaponCounts[index][0] != itemId) {
				index++;
				continue;
			}
			mainWeaponCounts[index][1] += count;
			if (mainWeaponCounts[index][1] > 99) {
				mainWeaponCounts[index][1] = 99;
			}
			found = 1;
			break;
		}
		// Util.resizeRows is used here to add one row at the end, which is then filled.
		if (found == 0) {
			(mainWeaponCounts = Util.resizeRows(mainWeaponCounts, mainWeaponCounts.length, 1))[mainWeaponCounts.length - 1] = new short[]{itemId, count};
		}
	}

	/**
	 * Each call appends a row, even for an id already held, so each piece keeps its own value.
	 */
	public static void addSubWeapon(short itemId, short count) {
		// -1 takes the default value from the item data
		if (count == -1) {
			// Column 2 of the sub weapon's data row becomes the stored value.
			count = getItemData(itemId)[2];
		}
		if (subWeaponCounts == null) {
			(subWeaponCounts = new short[1][2])[0][0] = itemId;
			subWeaponCounts[0][1] = count;
			return;
		}
		(subWeaponCounts = Util.resizeRows(subWeaponCounts, subWeaponCounts.length, 1))[subWeaponCounts.length - 1] = new short[]{itemId, count};
	}

	/**
	 * Ignores item id 0, and otherwise stacks with the 99 cap like addMainWeapon.
	 */
	public static void addClothing(short itemId, short count) {
		if (itemId == 0) {
			return;
		}
		int found = 0;
		if (clothingCounts == null) {
			(clothingCounts = new short[1][2])[0][0] = itemId;
			clothingCounts[0][1] = count;
			return;
		}
		int index = 0;
		while (index < clothingCounts.length) {
			if (clothingCounts[index][0] != itemId) {
				index++;
				continue;
			}
			clothingCounts[index][1] += count;
			if (clothingCounts[index][1] > 99) {
				clothingCounts[index][1] = 99;
			}
			found = 1;
			break;
		}
		if (found == 0) {
			(clothingCounts = Util.resizeRows(clothingCounts, clothingCounts.length, 1))[clothingCounts.length - 1] = new short[]{itemId, count};
		}
	}

	/**
	 * Uses the same stacking rule and 99 cap as addMainWeapon, for 9xxx items.
	 */
	private static void addItemCount(short itemId, short count) {
		int found = 0;
		if (itemCounts == null) {
			(itemCounts = new short[1][2])[0][0] = itemId;
			itemCounts[0][1] = count;
			return;
		}
		int index = 0;
		while (index < itemCounts.length) {
			if (itemCounts[index][0] != itemId) {
				index++;
				continue;
			}
			itemCounts[index][1] += count;
			if (itemCounts[index][1] > 99) {
				itemCounts[index][1] = 99;
			}
			found = 1;
			break;
		}
		if (found == 0) {
			(itemCounts = Util.resizeRows(itemCounts, itemCounts.length, 1))[itemCounts.length - 1] = new short[]{itemId, count};
		}
	}

	/**
	 * Uses the same stacking rule and 99 cap, for 4xxx tools.
	 */
	private static void addTool(short itemId, short count) {
		int found = 0;
		if (toolCounts == null) {
			(toolCounts = new short[1][2])[0][0] = itemId;
			toolCounts[0][1] = count;
			return;
		}
		int index = 0;
		while (index < toolCounts.length) {
			if (toolCounts[index][0] != itemId) {
				index++;
				continue;
			}
			toolCounts[index][1] += count;
			if (toolCounts[index][1] > 99) {
				toolCounts[index][1] = 99;
			}
			found = 1;
			break;
		}
		if (found == 0) {
			(toolCounts = Util.resizeRows(toolCounts, toolCounts.length, 1))[toolCounts.length - 1] = new short[]{itemId, count};
		}
	}

	/**
	 * Is an instance method, reached through getInstance. Sub weapon ids (6xxx) fall to the
	 * default case, since removeSubWeaponAt removes sub weapons by position.
	 */
	public final void removeItem(short itemId, short count) {
		switch (itemId / 1000) {
		case 4: {
			new StringBuffer().append("----添加了道具器-").append(itemId).append("**")
					.append(count).append("个").toString();
			removeTool(itemId, count);
			break;
		}
		case 5: {
			new StringBuffer().append("----添加了主武器-").append(itemId).append("**")
					.append(count).append("个").toString();
			removeMainWeapon(itemId, count);
			break;
		}
		case 7: {
			new StringBuffer().append("----添加了衣服器-").append(itemId).append("**")
					.append(count).append("个").toString();
			removeClothing(itemId, count);
			break;
		}
		case 9: {
			new StringBuffer().append("----添加了道具器-").append(itemId).append("**")
					.append(count).append("个").toString();
			removeItemCount(itemId, count);
			break;
		}
		default:
			break;
		}
		if (getCountTable(itemId) != null) {
			for (int i = 0; i < getCountTable(itemId).length; i++) {
				new StringBuffer().append("*").append(getCountTable(itemId)[i][0]).append("--").append(getCountTable(itemId)[i][1]).toString();
			}
		}
	}

	/**
	 * Drops the row at the given position and sets the table to null once it is empty.
	 */
	public static void removeSubWeaponAt(short index) {
		if ((subWeaponCounts = Util.resizeRows(subWeaponCounts, index, -1)).length == 0) {
			subWeaponCounts = null;
		}
	}

	/**
	 * Subtracts count from the first row with the id and drops the row at zero or below, so 3
	 * minus 5 gives -2 and the row is removed. An id that is not held changes nothing, but the
	 * table must not be null.
	 */
	public static void removeClothing(short itemId, short count) {
		int removeAt = -1;
		int index = 0;
		while (index < clothingCounts.length) {
			if (clothingCounts[index][0] != itemId) {
				index++;
				continue;
			}
			clothingCounts[index][1] -= count;
			if (clothingCounts[index][1] <= 0) {
				removeAt = index;
			}
			break;
		}
		if (removeAt == -1) {
			return;
		}
		// An emptied table goes back to null, so the next add starts it fresh.
		if ((clothingCounts = Util.resizeRows(clothingCounts, removeAt, -1)).length == 0) {
			clothingCounts = null;
		}
	}

	/**
	 * Follows the same rule as removeClothing.
	 */
	private static void removeMainWeapon(short itemId, short count) {
		int removeAt = -1;
		int index = 0;
		while (index < mainWeaponCounts.length) {
			if (mainWeaponCounts[index][0] != itemId) {
				index++;
				continue;
			}
			mainWeaponCounts[index][1] -= count;
			if (mainWeaponCounts[index][1] <= 0) {
				removeAt = index;
			}
			break;
		}
		if (removeAt == -1) {
			return;
		}
		if ((mainWeaponCounts = Util.resizeRows(mainWeaponCounts, removeAt, -1)).length == 0) {
			mainWeaponCounts = null;
		}
	}

	/**
	 * Follows the same rule as removeClothing, for 9xxx items.
	 */
	public static void removeItemCount(short itemId, short count) {
		int removeAt = -1;
		int index = 0;
		while (index < itemCounts.length) {
			if (itemCounts[index][0] != itemId) {
				index++;
				continue;
			}
			itemCounts[index][1] -= count;
			if (itemCounts[index][1] <= 0) {
				removeAt = index;
			}
			break;
		}
		if (removeAt == -1) {
			return;
		}
		if ((itemCounts = Util.resizeRows(itemCounts, removeAt, -1)).length == 0) {
			itemCounts = null;
		}
	}

	private static void removeTool(short itemId, short count) {
		int removeAt = -1;
		int index = 0;
		while (index < toolCounts.length) {
			if (toolCounts[index][0] != itemId) {
				index++;
				continue;
			}
			toolCounts[index][1] -= count;
			if (toolCounts[index][1] <= 0) {
				removeAt = index;
			}
			break;
		}
		if (removeAt == -1) {
			return;
		}
		if ((toolCounts = Util.resizeRows(toolCounts, removeAt, -1)).length == 0) {
			toolCounts = null;
		}
	}

	/**
	 * Returns column 1 of the first row with the id, or 0. For 6xxx ids that column holds a
	 * piece's value rather than a quantity; getItemQuantity counts the pieces.
	 */
	public static short getCount(short itemId) {
		short[][] table = getCountTable(itemId);
		short id = itemId;
		if (table != null) {
			for (int i = 0; i < table.length; i++) {
				if (table[i][0] == id) {
					return table[i][1];
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the skillStrings row at the index of the first matching skillData row.
	 */
	public static String[] getSkillText(short id) {
		String[] result = null;
		for (int i = 0; i < skillData.length; i++) {
			if (skillData[i][0] == id) {
				result = skillStrings[i];
				break;
			}
		}
		return result;
	}

	/**
	 * Has no break, so the last matching row wins.
	 */
	public static short[] getSkillData(int id) {
		short[] result = null;
		for (int index = 0; index < skillData.length; index++) {
			if (skillData[index][0] == id) {
				result = skillData[index];
			}
		}
		return result;
	}

	public static short[] getKillSkillData(int id) {
		short[] result = null;
		for (int index = 0; index < killSkillData.length; index++) {
			if (killSkillData[index][0] == 71) {
				result = killSkillData[index];
			}
		}
		return result;
	}

	/**
	 * Uses a last-match scan and returns null when the id is absent.
	 */
	public static short[] getRoleProData(int id) {
		short[] result = null;
		for (int index = 0; index < rolePro.length; index++) {
			if (rolePro[index][0] == id) {
				result = rolePro[index];
			}
		}
		return result;
	}

	public static short[] getCloseData(int id) {
		short[] result = null;
		for (int index = 0; index < closeData.length; index++) {
			if (closeData[index][0] == id) {
				result = closeData[index];
			}
		}
		return result;
	}

	/**
	 * Only groups 6 and 9 are counted; any other id gives 0. Three rows of 6003 give 3, while
	 * items give the count stored in the last matching row.
	 */
	public static int getItemQuantity(short itemId) {
		int quantity = 0;
		switch (itemId / 1000) {
		case 6:
			if (subWeaponCounts == null) {
				quantity = 0;
				break;
			}
			for (int index = 0; index < subWeaponCounts.length; index++) {
				if (itemId == subWeaponCounts[index][0]) {
					quantity++;
				}
			}
			break;
		case 9:
			if (itemCounts == null) {
				quantity = 0;
				break;
			}
			for (int index = 0; index < itemCounts.length; index++) {
				if (itemId == itemCounts[index][0]) {
					quantity = itemCounts[index][1];
				}
			}
			break;
		default:
			break;
		}
		return quantity;
	}
}
