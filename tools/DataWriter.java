import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data, maps, scripts and placeholder art into src/main/resources, in the
 * layouts the loaders read. Run from the project root: java tools/DataWriter.java
 */
public final class DataWriter {
	private static final String OUT = "src/main/resources";

	public static void main(String[] args) throws IOException {
		art();
		tables();
		maps();
		scripts();
	}

	// ---- art: plain single-colour placeholders ----

	private static void png(String path, int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		// Parent folders are made first, since ImageIO cannot write into a folder that does not
		// exist.
		File file = new File(OUT + path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}

	private static void art() throws IOException {
		png("/G+/mainlogo.png", 240, 320, 0x203040);
		png("/G+/splashImage0.png", 240, 320, 0x304050);
		for (int i = 1; i < 5; i++) {
			png("/G+/splashImage" + i + ".png", 120, 40, 0x506070);
		}
		png("/G+/exit1.png", 240, 320, 0x402020);
		png("/G+/exit2.png", 240, 320, 0x204020);
		png("/menu/fm01.png", 240, 320, 0x1a3a4a);
		String[] small = { "xing", "x", "jx5", "jx5x", "map_07", "map_08", "liuxing_Zuo", "liuxing_You", "Map_JianTou",
				"Map_Role", "mapB", "firemenujiantou", "numjiantou", "5key", "queDing", "fanHui", "hand" };
		for (int i = 0; i < small.length; i++) {
			png("/ui/" + small[i] + ".png", 12, 12, 0xe0c060);
		}
		png("/ui/shenTiao.png", 60, 6, 0x3060e0);
		png("/ui/jingTiao.png", 60, 6, 0xe03030);
		png("/ui/RoleYinYing.png", 16, 6, 0x202020);
		png("/ui/Digital.png", 13 * 7, 9, 0xffffff);
		String[] heads = { "bzl", "bzy", "zimaoqiu", "xianbeibing" };
		for (int i = 0; i < heads.length; i++) {
			png("/firehead/" + heads[i] + ".png", 20, 20, 0xa08060);
		}
		png("/box.png", 16, 16, 0x8b5a2b);
		png("/box1.png", 16, 16, 0xd2a060);
		String[] names = { "baizilong", "baiziying", "guaiwu", "NPC", "mxianbeibing", "jiantou0", "feixingqiu", "bing",
				"huo", "QTE" };
		int[] colours = { 0xffffff, 0xffc0e0, 0xc02020, 0x40a0ff, 0xa040a0, 0xffff00, 0xffa000, 0x80e0ff, 0xff6020,
				0x40ff40 };
		// part modes: 1 keeps the offsets at 0, 3 anchors the image at its bottom right, 4 at its
		// bottom left
		int[] modes = { 1, 1, 1, 1, 1, 1, 1, 4, 3, 1 };
		// names, colours and modes are read by the same index, so all three must stay ten long.
		for (int i = 0; i < names.length; i++) {
			ani("/ani/" + names[i] + ".ani", colours[i], modes[i]);
		}
	}

	/**
	 * One part with one plain 12x20 image; 90 sequences of two frames. The second frame has one
	 * hit entry in each of its two sub-frames, so every sequence the actors and effects index
	 * exists and reaches its hit frame.
	 */
	private static void ani(String path, int rgb, int mode) throws IOException {
		// Fixed layout for a single-colour placeholder; every count written below must match what
		// follows it.
		Out out = new Out(path);
		out.utf("CartoonEditV1.0.0");
		out.b(0);
		out.s(1);
		out.b(mode);
		out.b(0);
		out.b(0);
		out.b(0);
		out.s(0, 0, 12, 20);
		out.s(1);
		out.s(1);
		out.b(0);
		// -6 and -20 are minus half the width and minus the full height of the 12x20 image.
		out.s(0, -6, -20);
		// 90 must equal the loop count below, or the reader falls out of step.
		out.s(90);
		for (int i = 0; i < 90; i++) {
			out.s(2);
			out.s(0);
			out.b(1);
			out.s(2, 0, 0);
			out.s(0);
			out.b(1);
			out.s(2, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0);
		}
		// The 12 and 20 here must match the 12 * 20 pixel bytes written after them.
		out.i(1);
		out.i(12);
		out.i(20);
		out.b(2);
		out.i(1);
		// The alpha bits are forced on so the colour is fully opaque in ARGB.
		out.i(0xff000000 | rgb);
		// Every pixel byte is 0, so the whole image takes that one colour.
		for (int i = 0; i < 12 * 20; i++) {
			out.b(0);
		}
		out.close();
	}

	// ---- /roledata tables ----

	private static void shorts(String name, int[][] rows) throws IOException {
		// The header takes its column count from row 0, so every row must be as long; an empty
		// table writes 0, 0.
		Out out = new Out("/roledata/" + name + ".dat");
		out.s(rows.length, rows.length == 0 ? 0 : rows[0].length);
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				out.s(rows[i][j]);
			}
		}
		out.close();
	}

	private static void strings(String name, String[][] rows) throws IOException {
		Out out = new Out("/roledata/" + name + ".dat");
		// Unlike shorts, an empty table throws here because rows[0] is read.
		out.s(rows.length, rows[0].length);
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[i].length; j++) {
				out.utf(rows[i][j]);
			}
		}
		out.close();
	}

	/**
	 * mapIms flags must match the files maps() and scripts() write: map 3 gets all five, map 4
	 * gets exit_, juqing_ and NPC_ only. rolePro rows must all keep 22 cells.
	 */
	private static void tables() throws IOException {
		strings("mapRes", new String[][] { { "3", "3" }, { "4", "4" }, { "2", "2" }, { "6", "6" },
				{ "36", "36" }, { "11", "11" } });
		// id, -, -, name, then "1" where the map has exit_, juqing_, NPC_, enemy_, things_ files
		strings("mapIms", new String[][] { { "3", "", "", "青石村", "1", "1", "1", "1", "1" },
				{ "4", "", "", "后山", "1", "1", "1", "0", "0" }, { "2", "", "", "东海", "0", "0", "0", "0", "0" },
				{ "6", "", "", "西域", "0", "0", "0", "0", "0" }, { "36", "", "", "昆仑", "0", "0", "0", "0", "0" },
				{ "11", "", "", "异界", "0", "0", "0", "0", "0" } });
		// flag, minimum value, quest title, text
		strings("juqingIms", new String[][] { { "0", "0", "初入江湖：在村中四处看看。", "" },
				{ "1", "1", "醒来：已在青石村醒来。", "" }, { "2", "1", "路遇：回答了路人的问题。", "" },
				{ "3", "1", "宝箱：打开了村口的宝箱。", "" } });
		int[] stages = { 1501, 1502, 1503, 1504, 1505, 2401, 2402, 2403, 2404, 3301, 3302, 3303, 4501, 4502, 4503,
				4504, 4505, 5101 };
		int[][] xiayi = new int[stages.length][];
		String[][] xiayiText = new String[stages.length][];
		for (int i = 0; i < stages.length; i++) {
			// Worked rows: i = 0 gives stage 1501, level 1, monster 100, one to beat; i = 1 gives
			// 1502, level 2, monster 120, two to beat. The text repeats the same count and level.
			int level = 1 + i;
			xiayi[i] = new int[] { stages[i], level, i % 2 == 0 ? 100 : 120, 1 + i % 2, 7002 };
			xiayiText[i] = new String[] { "第" + (i + 1) + "关", "", "第" + (i + 1) + "关：击败" + (1 + i % 2) + "只妖怪，需等级" + level + "。" };
		}
		shorts("xiayiData", xiayi);
		strings("xiayiString", xiayiText);
		// 法具: id, defence, speed, luck, two immune status codes, shown value
		shorts("closeData", new int[][] { { 7001, 5, 2, 3, 4, -1, 0 }, { 7002, 8, 0, 5, 5, 6, 0 } });
		strings("closeString", new String[][] { { "布衣", "防毒的布衣。" }, { "铁甲", "防封、防定的铁甲。" } });
		shorts("lv", new int[][] { { 50, 1 }, { 90, 3 } });
		// id, atk/lv, atk, def/lv, def, spd, luck, hp/lv, hp, mp/lv, mp, power/lv, power, element,
		// exp/lv, exp, attack status, skill, skill, drop table, steal, steal
		shorts("rolePro", new int[][] { { 0, 5, 25, 3, 10, 30, 10, 20, 100, 5, 50, 2, 10, 0, 20, 30, -1, -1, -1, -1, -1, -1 },
				{ 1, 4, 22, 3, 9, 35, 15, 18, 90, 6, 60, 2, 12, 1, 20, 30, -1, -1, -1, -1, -1, -1 },
				{ 100, 2, 12, 1, 4, 45, 5, 10, 110, 0, 20, 1, 5, 2, 5, 40, -1, 103, -1, 1, -1, -1 },
				{ 120, 3, 14, 1, 5, 50, 5, 10, 120, 0, 20, 1, 5, 0, 6, 45, 4, -1, -1, 1, 9001, -1 } });
		// id, element, effect, rate, bonus, second effect, value, -, target, mp, animation, group
		shorts("skillData", new int[][] { { 101, 0, 1, 12, 10, -1, 0, 0, 3, 5, 1, 0 },
				{ 102, 0, 1, 10, 5, -1, 0, 0, 2, 10, 0, 1 }, { 103, 1, 1, 10, 5, 14, 0, 0, 3, 5, 0, 0 },
				{ 104, 1, 0, 10, 20, -1, 0, 0, 1, 8, 1, 0 }, { 105, 2, 1, 15, 15, 15, 0, 0, 3, 6, 1, 1 },
				{ 106, 1, 10, 10, 0, -1, 0, 0, 4, 4, 0, 0 } });
		strings("skillString", new String[][] { { "火符", "单体火伤", "向一名敌人掷出火符。" },
				{ "冰封", "全体冰伤", "寒冰袭向全体敌人。" }, { "毒雾", "单体中毒", "毒雾使敌人中毒。" },
				{ "回春", "单体回复", "回复一名同伴的精。" }, { "雷击", "单体雷伤", "雷击并封住敌人。" },
				{ "凝神", "自身武增", "提升自己的武力。" } });
		// 法宝: id (last digit = level), the skill gained at each level
		shorts("zhuwuqiData", new int[][] { { 5001, 101, 0, 0 }, { 5002, 101, 102, 0 }, { 5003, 101, 102, 106 },
				{ 5101, 104, 0, 0 }, { 5102, 104, 102, 0 }, { 5103, 104, 102, 106 } });
		strings("zhuwuqiString", new String[][] { { "紫金剑", "百紫隆的法宝。" }, { "紫金剑", "百紫隆的法宝。" },
				{ "紫金剑", "百紫隆的法宝。" }, { "碧玉环", "百紫英的法宝。" }, { "碧玉环", "百紫英的法宝。" },
				{ "碧玉环", "百紫英的法宝。" } });
		// 法器: id, skill, durability, souls when extracted, durability per use
		shorts("fuwuqiData", new int[][] { { 6001, 105, 20, 50, 5 }, { 6002, 103, 15, 40, 5 } });
		strings("fuwuqString", new String[][] { { "雷珠", "" }, { "毒葫芦", "" } });
		// recipes: product, material, count, material, count, souls
		shorts("hechengfaqiData", new int[][] { { 6002, 9001, 2, 9002, 1, 100 } });
		shorts("hechengcailiaoData", new int[][] { { 9002, 9001, 3, -1, 0, 50 } });
		shorts("bishaData", new int[0][]);
		shorts("daojuData", new int[][] { { 4001, 0 }, { 9001, 10 }, { 9002, 20 } });
		strings("daojuString", new String[][] { { "村长的信", "交给昆仑的信。" }, { "妖骨", "合成素材。" },
				{ "灵石", "合成素材。" } });
		// table id, souls min, max, then (item, chance) pairs
		shorts("diaobao", new int[][] { { 1, 20, 40, 9001, 60, 6001, 20 } });
	}

	// ---- maps and the files beside them ----

	private static void map(String name, int size, int[][] walls) throws IOException {
		Out out = new Out("/mapout/mapDat/" + name + ".map");
		out.utf(name);
		out.s(0, 0, 16, 16, 0, 0, 0, 3);
		// The border starts as wall; entries in walls then open or add tiles, so a later entry
		// overrides an earlier one. w[0] and the columns must lie below size.
		boolean[][] wall = new boolean[size][size];
		for (int i = 0; i < size; i++) {
			wall[0][i] = wall[size - 1][i] = wall[i][0] = wall[i][size - 1] = true;
		}
		for (int k = 0; k < walls.length; k++) {
			int[] w = walls[k];
			if (w.length == 2) {
				wall[w[0]][w[1]] = false;
			} else {
				for (int c = w[1]; c <= w[2]; c++) {
					wall[w[0]][c] = true;
				}
			}
		}
		// The tile layer writes 2 for a wall and 1 for open ground; the second layer writes 1 and
		// 0 for the same cells.
		out.b(0);
		out.s(size, size, 0, 0);
		for (int r = 0; r < size; r++) {
			for (int c = 0; c < size; c++) {
				out.s(wall[r][c] ? 2 : 1);
				out.b(0);
			}
		}
		out.b(1);
		out.s(0);
		out.b(2);
		out.s(size, size, 0, 0, 0, 0);
		for (int r = 0; r < size; r++) {
			for (int c = 0; c < size; c++) {
				out.s(wall[r][c] ? 1 : 0);
			}
		}
		out.close();
		// Two 16-pixel tiles side by side, green then brown.
		BufferedImage strip = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = strip.getGraphics();
		g.setColor(new Color(0x5a8a3a));
		g.fillRect(0, 0, 16, 16);
		g.setColor(new Color(0x6a5a4a));
		g.fillRect(16, 0, 16, 16);
		File file = new File(OUT + "/mapout/map_" + name + "/distimage/dist.png");
		file.getParentFile().mkdirs();
		ImageIO.write(strip, "png", file);
	}

	private static void records(String path, int[][] records) throws IOException {
		// Each record carries its own length, so records in one file may differ in size.
		Out out = new Out(path);
		out.s(records.length);
		for (int i = 0; i < records.length; i++) {
			out.s(records[i].length);
			out.s(records[i]);
		}
		out.close();
	}

	private static void maps() throws IOException {
		// walls: {row, from column, to column}; openings in the border: {row, column}
		map("3", 40, new int[][] { { 8, 3, 12 }, { 14, 39 } });
		map("4", 40, new int[][] { { 14, 0 } });
		String[] fields = { "2", "6", "36", "11" };
		for (int i = 0; i < fields.length; i++) {
			map(fields[i], 40, new int[0][]);
		}
		// three trigger tiles (row, col), target map, row, col, facing, cooldown, marker
		Out out = new Out("/exit_3.dat");
		// One exit of 12 values. Map 3's trigger at row 14, column 39 is the opening cut into its
		// right border; the arrival at 14, 1 sits one tile inside map 4's opening at 14, 0.
		out.s(1, 12);
		out.s(14, 39, 14, 39, 14, 39, 4, 14, 1, 1, 0, 1);
		out.close();
		out = new Out("/exit_4.dat");
		out.s(1, 12);
		// Map 4 sends the hero back to 14, 38, one tile inside map 3's opening, so he does not
		// land on its trigger.
		out.s(14, 0, 14, 0, 14, 0, 3, 14, 38, 3, 0, 0);
		out.close();
		// id, kind, then (lowest flag 0, highest, row, col, mode or patrol row, facing or patrol col)
		records("/NPC_3.dat", new int[][] { { 1, 4, 0, 50, 5, 10, 0, 3 }, { 2, 160, 0, 99, 12, 5, 12, 12 } });
		records("/NPC_4.dat", new int[][] { { 1, 4, -1, -1, 5, 5, 0, 2 }, { 2, 4, -1, -1, 5, 10, 0, 2 },
				{ 3, 4, -1, -1, 5, 15, 0, 2 }, { 4, 4, -1, -1, 5, 20, 0, 2 } });
		// kind, store index, row, col, then for a chest: 0 = item, item id, two extra items
		records("/things_3.dat", new int[][] { { 5, 0, 3, 20, 0, 9001, 4001, 0 }, { 2, 1, 3, 24, 0, 0, 0, 0 } });
		// monster pool; then index, monsters per fight, row, col, and two wander tiles
		out = new Out("/enemy_3.dat");
		// 100 and 120 are the monster rows in rolePro, whose drop table 1 is the one in diaobao.
		out.s(2, 100, 120);
		out.s(2, 8);
		out.s(0, 1, 20, 20, 18, 24, 24, 18);
		out.s(1, 2, 30, 8, 28, 12, 32, 6);
		out.close();
	}

	// ---- story scripts ----

	private static void event(Out out, int[][] rows, String[] names) throws IOException {
		records(out, rows);
		out.utf("names");
		out.s(names.length);
		for (int i = 0; i < names.length; i++) {
			out.utf(names[i]);
		}
	}

	private static void records(Out out, int[][] rows) throws IOException {
		out.s(rows.length);
		for (int i = 0; i < rows.length; i++) {
			out.s(rows[i].length);
			out.s(rows[i]);
		}
	}

	private static void scripts() throws IOException {
		Out out = new Out("/juqing_3.dat");
		// 5 must equal the number of event calls for this file; juqing_4 below writes 4 for its
		// four.
		out.s(5);
		// 0: on arrival, put the hero on the path; flag 1 becomes 1
		event(out, new int[][] { { 1, 0, 0 }, { 0 }, { -100 }, { -1, 10, 0, 0, 5, 5, 2, 1 }, { -1, 0, 0, 0, -1, 0, 1 },
				{ -100 }, { 1 } }, new String[] { "百紫隆", "这里是青石村。四处走走吧。" });
		// 1: walking onto rows 10-11, cols 14-15: talk, then a choice of an item or a fight
		event(out, new int[][] { { 2, 0, 1 }, { 1, 10, 14, 1, 1 }, { -100 }, { -1, 0, 0, 0, -1, 0, 1 },
				{ -2, 1, 0, 2, 3, 5, 4, 7 }, { -1, 15, 0, 0, 9002, 0, 0, 0 }, { -5, 21, 0, 0, 0, 0, 0, 8 },
				{ -1, 18, 0, 2, 1, 100, 120 }, { -100 }, { 1, 1 } },
				new String[] { "路人", "前方有妖怪出没，你要灵石还是去除妖？", "选择", "要灵石", "去除妖" });
		// 2: talking to the villager: he turns to the hero for three frames, the ground shakes
		// and he sends you up the hill
		event(out, new int[][] { { -1, 0, 0 }, { 1, 4, 9, 2, 2 }, { -100 }, { 3, 5, 4, 1, 0, 0 }, { -1, 0, 4, 1, -1, 0, 1 },
				{ -1, 7, 4, 4, 12 }, { -1, 14, 4, 14, 2, 1 }, { -100 } },
				new String[] { "村长", "地动了！快去后山看看！" });
		// 3: the chest, while its stored state is still shut
		event(out, new int[][] { { -1, 0, 0 }, { 1, 2, 19, 2, 2 }, { 1 }, { 2, 5, 0, 0, 0 }, { -100 },
				{ -1, 15, 1, 5, 0, 0, 0, 0 }, { -100 } }, new String[] { "" });
		// 4: the switch marker
		event(out, new int[][] { { -1, 0, 0 }, { 1, 2, 23, 2, 2 }, { -100 }, { -1, 12, 2, 1, 0, 0, 0 }, { -100 } },
				new String[] { "" });
		out.s(2);
		out.close();
		out = new Out("/juqing_4.dat");
		out.s(4);
		event(out, new int[][] { { -1, 0, 0 }, { 1, 4, 4, 2, 2 }, { -100 }, { -1, 29, 0 }, { -100 } }, new String[] { "" });
		event(out, new int[][] { { -1, 0, 0 }, { 1, 4, 9, 2, 2 }, { -100 }, { -1, 29, 1 }, { -100 } }, new String[] { "" });
		event(out, new int[][] { { -1, 0, 0 }, { 1, 4, 14, 2, 2 }, { -100 }, { -1, 41 }, { -100 } }, new String[] { "" });
		// 3: the hermit ends the story when asked: flag 0 becomes 100
		event(out, new int[][] { { 0, 0, 0 }, { 1, 4, 19, 2, 2 }, { -100 }, { -1, 0, 4, 4, -1, 0, 1 },
				{ -2, 1, 0, 2, 3, 5, 4, 5 }, { -100 }, { 100, 0 } },
				new String[] { "隐士", "你的修行已经圆满。", "结束旅程？", "是", "否" });
		out.s(0);
		out.close();
	}

	/** Big-endian output to one resource file. */
	private static final class Out {
		private final DataOutputStream data;

		Out(String path) throws IOException {
			File file = new File(OUT + path);
			file.getParentFile().mkdirs();
			data = new DataOutputStream(new FileOutputStream(file));
		}

		/**
		 * writeShort keeps only the low 16 bits, so values outside -32768 to 65535 wrap silently.
		 */
		void s(int... values) throws IOException {
			for (int i = 0; i < values.length; i++) {
				data.writeShort(values[i]);
			}
		}

		void b(int value) throws IOException {
			data.writeByte(value);
		}

		void i(int value) throws IOException {
			data.writeInt(value);
		}

		/**
		 * writeUTF throws once the encoded text passes 65535 bytes; each Chinese character takes
		 * three.
		 */
		void utf(String text) throws IOException {
			data.writeUTF(text);
		}

		void close() throws IOException {
			data.close();
		}
	}
}
