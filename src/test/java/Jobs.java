import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scenarios that play the running game with key presses. This class is loaded by the MIDlet's
 * class loader (see Harness), so GameCanvas and the rest are the game's own classes.
 */
public final class Jobs {
	/**
	 * Key codes passed unchanged to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Reads private fields by reflection. owner is null for static fields.
	 */
	static Object get(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int state() throws Exception {
		// state is a byte field, so the value comes back as a Byte. A change of its type breaks
		// this cast and the others like it.
		return ((Byte) get(GameCanvas.class, null, "state")).intValue();
	}

	static int battleState() throws Exception {
		return ((Byte) get(BattleScene.class, null, "state")).intValue();
	}

	static Hero hero() {
		return GameCanvas.allHeroes[0];
	}

	/** Holds the key until the hero stands on the tile, or 60 frames pass. */
	static void walk(int key, int row, int col) throws Exception {
		GameCanvas.instance.keyPressed(key);
		// The loop may stop short of the tile. The assertions after the release report where the
		// hero ended.
		for (int i = 0; i < 60 && (hero().tileY != row || hero().tileX != col); i++) {
			frames(1);
		}
		GameCanvas.instance.keyReleased(key);
		// Three more frames let the last step finish before the tile is checked.
		frames(3);
		assertEquals(row, hero().tileY);
		assertEquals(col, hero().tileX);
	}

	static void waitEvent(boolean running) throws Exception {
		for (int i = 0; i < 200 && GameCanvas.instance.eventRunning != running; i++) {
			frames(1);
		}
		assertEquals(running, GameCanvas.instance.eventRunning);
	}

	/** Holds the key until the exit has loaded the map. */
	static void waitMap(int key, int map) throws Exception {
		GameCanvas.instance.keyPressed(key);
		for (int i = 0; i < 60 && GameCanvas.mapIndex != map; i++) {
			frames(1);
		}
		GameCanvas.instance.keyReleased(key);
		waitMap(map);
	}

	static void waitMap(int map) throws Exception {
		// mapIndex can change before play resumes, so this also waits for state 7, in which the
		// pause menu's no leaves play running.
		for (int i = 0; i < 300 && (GameCanvas.mapIndex != map || state() != 7); i++) {
			frames(1);
		}
		assertEquals(map, GameCanvas.mapIndex);
		assertEquals(7, state());
	}

	/**
	 * Main menu, then 新的冒险: map 3 loads, the hero's six opening lines are turned one by one,
	 * and the map's first event places the hero and speaks.
	 */
	static void newGame() throws Exception {
		// 6 is the main menu's state, 29 the state of the opening lines.
		waitState(6, 400);
		frames(10);
		press(FIRE);
		waitState(29, 200);
		for (int line = 0; line < 6; line++) {
			assertEquals("the opening line " + line + " waits for confirm", 29, state());
			frames(20);
			press(FIRE);
		}
		waitState(7, 20);
		waitEvent(true);
		frames(20);
		press(FIRE);
		press(FIRE);
		waitEvent(false);
	}

	static void frames(int n) throws Exception {
		int end = GameCanvas.frameCounter + n;
		// Counts the game's own frames. Each frame gets up to 50 × 10 ms, so a stalled game
		// returns instead of hanging, and the caller's assertion reports it.
		for (int i = 0; i < n * 50 && GameCanvas.frameCounter < end; i++) {
			Thread.sleep(10);
		}
	}

	static void press(int key) throws Exception {
		GameCanvas.instance.keyPressed(key);
		// The key is held two frames and released for two, so press and release fall on different
		// frames.
		frames(2);
		GameCanvas.instance.keyReleased(key);
		frames(2);
	}

	static void waitState(int wanted, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && state() != wanted; i++) {
			frames(1);
		}
		assertEquals(wanted, state());
	}

	/** From the logo to the main menu, whose cursor moves with left and right. */
	public static void startUp() throws Exception {
		waitState(6, 400);
		frames(10);
		int first = GameCanvas.subCursor;
		press(RIGHT);
		assertTrue(GameCanvas.subCursor != first);
		press(LEFT);
		assertEquals(first, GameCanvas.subCursor);
	}

	/** From the start tile through the east exit to map 4. */
	static void toMap4() throws Exception {
		walk(DOWN, 7, 5);
		walk(RIGHT, 7, 16);
		walk(DOWN, 14, 16);
		waitMap(RIGHT, 4);
	}

	/** New game: map 3 is loaded and the hero is shown on its start tile. */
	public static void newGameShowsTheHero() throws Exception {
		newGame();
		assertEquals(3, GameCanvas.mapIndex);
		assertEquals(5, hero().tileY);
		assertEquals(5, hero().tileX);
		assertTrue(hero().moving);
		assertEquals(1, GameCanvas.instance.flags[1]);
		assertEquals("\u9752\u77f3\u6751", GameCanvas.getMapName(GameCanvas.mapIndex));
	}

	/** Arrows turn and move the hero, the view follows, walls and NPCs stop it. */
	public static void walking() throws Exception {
		newGame();
		press(LEFT);
		assertEquals(3, hero().direction);
		walk(DOWN, 7, 5);
		walk(RIGHT, 7, 15);
		assertTrue(TileMap.viewX > 0);
		walk(LEFT, 7, 8);
		GameCanvas.instance.keyPressed(DOWN);
		frames(20);
		GameCanvas.instance.keyReleased(DOWN);
		assertEquals("the wall on row 8 stops the hero", 7, hero().tileY);
		walk(UP, 5, 8);
		GameCanvas.instance.keyPressed(RIGHT);
		frames(20);
		GameCanvas.instance.keyReleased(RIGHT);
		assertEquals("the villager on (5,10) stops the hero", 9, hero().tileX);
		// the path round the wall on row 8 is the shortest: down column 2 and back
		walk(UP, 3, 9);
		walk(LEFT, 3, 3);
		assertEquals(9, hero().computePath(3, 9).length);
		assertEquals("a step all but straight down", -90, FixedMath.atan2(800, 1));
	}

	/** The exit on the east edge loads map 4 at its tile; the one on map 4 leads back. */
	public static void mapExits() throws Exception {
		newGame();
		toMap4();
		assertEquals(14, hero().tileY);
		assertEquals(1, hero().tileX);
		assertEquals(1, hero().direction);
		waitMap(LEFT, 3);
		assertEquals(38, hero().tileX);
		assertEquals(3, hero().direction);
	}

	/** NPCs show by story flag; the patrolling one walks its route. */
	public static void npcs() throws Exception {
		newGame();
		Walker villager = GameCanvas.instance.npcs[0];
		Walker patrol = GameCanvas.instance.npcs[1];
		assertTrue(villager.moving);
		int x = patrol.pixelX;
		frames(30);
		assertTrue("the patrol walks", patrol.pixelX != x);
		// Set before leaving, so the villager's flag test runs when map 3 loads again.
		GameCanvas.instance.flags[0] = 60;
		toMap4();
		waitMap(LEFT, 3);
		assertTrue("the villager is only there while flag 0 is 0 to 50", !GameCanvas.instance.npcs[0].moving);
		assertTrue(GameCanvas.instance.npcs[1].moving);
	}

	/** The role menu's tab, one right press a tab from 状态. */
	static void roleMenuTab(int tab) throws Exception {
		press(SOFT_RIGHT);
		assertTrue(InventoryScreen.infoOpen);
		for (int i = 0; i < tab; i++) {
			press(RIGHT);
		}
		assertEquals(tab, InventoryScreen.tabIndex);
	}

	static int mode() throws Exception {
		return ((Integer) get(InventoryScreen.class, null, "mode")).intValue();
	}

	/** From the start tile to the walk-in event's area at (10,14), where it starts. */
	static void walkIntoTheStranger() throws Exception {
		newGame();
		walk(DOWN, 7, 5);
		walk(RIGHT, 7, 14);
		GameCanvas.instance.keyPressed(DOWN);
		waitEvent(true);
		GameCanvas.instance.keyReleased(DOWN);
		frames(30);
		press(FIRE);
		frames(10);
	}

	/** A walk-in event: dialogue, a choice whose first branch gives an item, and its flag. */
	public static void storyEvents() throws Exception {
		walkIntoTheStranger();
		press(FIRE);
		frames(20);
		press(FIRE);
		waitEvent(false);
		assertEquals(1, RoleData.getCount((short) 9002));
		assertEquals("the event's flag is written", 1, GameCanvas.instance.flags[2]);
		walk(UP, 8, 14);
		walk(DOWN, 10, 14);
		frames(5);
		assertTrue("it does not start again", !GameCanvas.instance.eventRunning);
		// a talk event: confirm beside the villager shakes the view and moves the party to map 4
		walk(UP, 6, 14);
		walk(LEFT, 6, 10);
		walk(UP, 6, 10);
		press(FIRE);
		waitEvent(true);
		ScriptPlayer talk = GameCanvas.instance.currentEvent();
		frames(20);
		assertEquals("the villager turns to the hero", 2, GameCanvas.instance.npcs[0].getDirection());
		assertTrue("and then speaks", GameCanvas.instance.eventRunning && talk.script[talk.position][1] == 0);
		press(FIRE);
		press(FIRE);
		waitMap(4);
		assertEquals(14, hero().tileY);
		assertEquals(2, hero().tileX);
		// losing no listed item, and moving an actor that is not on the map, end at once
		EventCommand lost = new EventCommand();
		lost.start(new short[] { 0, 0, 1, 0, 0, 0, 0, 0 });
		new ScriptCommands().buildLostItemMessage(lost);
		assertEquals("", lost.options[0]);
		short[] moves = { 4, 36 };
		for (int i = 0; i < moves.length; i++) {
			EventCommand move = new EventCommand();
			move.start(new short[] { 0, moves[i], 4, 99, 0, 5, 5, 0 });
			move.update(false);
			assertTrue("command " + moves[i], move.finished);
		}
	}

	/** The chest gives its items once and stays open; the switch keeps its state. */
	public static void chestsAndSwitches() throws Exception {
		newGame();
		walk(DOWN, 7, 5);
		walk(RIGHT, 7, 20);
		walk(UP, 4, 20);
		press(FIRE);
		waitEvent(true);
		frames(20);
		press(FIRE);
		waitEvent(false);
		assertEquals(1, RoleData.getCount((short) 9001));
		assertEquals(1, RoleData.getCount((short) 4001));
		assertEquals(1, GameCanvas.instance.things[0].mode);
		press(FIRE);
		frames(5);
		assertTrue("an open chest gives nothing more", !GameCanvas.instance.eventRunning);
		walk(RIGHT, 4, 24);
		press(FIRE);
		waitEvent(true);
		waitEvent(false);
		assertEquals(1, BoxPusher.readStore(2, 1));
		walk(DOWN, 14, 24);
		waitMap(RIGHT, 4);
		waitMap(LEFT, 3);
		assertEquals(1, GameCanvas.instance.things[0].mode);
		assertEquals(1, GameCanvas.instance.things[1].mode);
		// store fields past the low word: one bit at 40, two bits at 15 and 16
		BoxPusher.writeStore(5, 40, 1);
		assertEquals(1, BoxPusher.readStore(5, 40));
		assertEquals("the chest's bit is kept", 1, BoxPusher.readStore(5, 0));
		BoxPusher.writeStore(6, 16, 2);
		BoxPusher.writeStore(6, 15, 1);
		assertEquals(2, BoxPusher.readStore(6, 16));
		assertEquals(1, BoxPusher.readStore(6, 15));
		// a platform that a script starts without waiting is triggered too
		BoxPusher platform = new BoxPusher();
		platform.load(new short[] { 0, 3, 2, 2, 2, 5 });
		assertTrue(platform.setMode((short) 1, (short) 0));
		assertEquals(1, platform.mode);
	}

	static int enemyHp() {
		int hp = 0;
		for (int i = 0; i < BattleScene.enemies.length; i++) {
			hp += BattleScene.enemies[i].hp;
		}
		return hp;
	}

	/**
	 * Presses confirm through the fight until it ends; true if the QTE's second hit came. With
	 * keepUp the living monsters are healed on each of the hero's turns until that hit has come,
	 * since each attack offers the QTE only by chance.
	 */
	static boolean fightToTheEnd(boolean keepUp) throws Exception {
		boolean secondHit = false;
		// Capped at 3000 iterations. The assertion below reports a fight that never ended.
		for (int i = 0; i < 3000 && GameCanvas.battleStep != 0; i++) {
			int battle = battleState();
			int step = ((Integer) get(BattleScene.class, null, "subState")).intValue();
			// Reaching sub-state 6 of state 6 counts as the second hit.
			secondHit |= battle == 6 && step == 6;
			if (battle == 6 && step == 5) {
				// Sub-state 5 of state 6 is the QTE. Fire is pressed only while shakeTime is 3 to
				// 10.
				if (BattleScene.shakeTime <= 10 && BattleScene.shakeTime > 2) {
					GameCanvas.instance.keyPressed(FIRE);
					frames(1);
					GameCanvas.instance.keyReleased(FIRE);
				}
			} else if (battle == 2) {
				// Refilling the living monsters gives more attacks, and so more chances of the
				// QTE. Once the hit has come it stops, so the fight can end.
				for (int e = 0; keepUp && !secondHit && e < BattleScene.enemies.length; e++) {
					if (BattleScene.enemies[e].hp > 0) {
						BattleScene.enemies[e].hp = BattleScene.enemies[e].getMaxHp();
					}
				}
				menu(0);
			} else if (battle == 4 || battle >= 14) {
				press(FIRE);
			}
			frames(1);
		}
		assertEquals(0, GameCanvas.battleStep);
		return secondHit;
	}

	/** The stranger's fight: attacks with the timed second hit, then victory, exp and souls. */
	public static void battle() throws Exception {
		walkIntoTheStranger();
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < 100 && battleState() != 2; i++) {
			frames(1);
		}
		assertEquals(2, battleState());
		Hero[] order = BattleScene.fighters;
		for (int i = 1; i < order.length; i++) {
			// fighters must be sorted by stepLength, smallest first.
			assertTrue("fighters act in gauge order", order[i - 1].stepLength <= order[i].stepLength);
		}
		int hp = enemyHp();
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 100 && enemyHp() == hp; i++) {
			frames(1);
		}
		assertTrue("the attack hurts", enemyHp() < hp);
		int souls = Hero.souls;
		assertTrue("the timed key gives a second hit", fightToTheEnd(true));
		assertEquals("the exp of two monsters raises a level", 2, hero().getLevel());
		assertTrue("souls are gained", Hero.souls > souls);
		waitEvent(false);
		assertEquals(1, GameCanvas.instance.flags[2]);
		// the next fight, whose monster has no drop table, brings no loot
		short[] kind = RoleData.getRoleProData(100);
		short table = kind[19];
		// The drop table index is cleared only around prepareBattle and put back at once, so
		// nothing later sees it cleared.
		kind[19] = -1;
		BattleScene.enemies = new Hero[] { new Hero() };
		BattleScene.enemies[0].type = 100;
		BattleScene.getInstance().prepareBattle();
		BattleScene.enemies = null;
		kind[19] = table;
		short[][] loot = (short[][]) get(BattleScene.class, BattleScene.getInstance(), "lootTable");
		assertEquals(1, loot.length);
		assertEquals(0, loot[0][1]);
		// a gain under 10 counts up to its end with no key
		Hero gainer = new Hero();
		gainer.restoreStats();
		gainer.hp = 1;
		gainer.pendingExp = 5;
		// 40 updates are enough for a gain of 5 to count up with no key.
		for (int i = 0; i < 40 && !gainer.finished; i++) {
			gainer.updateLevelUp();
		}
		assertTrue("the summary ends", gainer.finished);
		assertEquals(5, gainer.experience);
		// a fighter with no portrait is left out of the turn bar
		Method portrait = BattleScene.class.getDeclaredMethod("drawSprite", Graphics.class, short.class, int.class, int.class);
		portrait.setAccessible(true);
		// Type 3 has no portrait. The check is that this returns without throwing.
		portrait.invoke(null, Image.createImage(240, 320).getGraphics(), (short) 3, 0, 0);
	}

	static void waitBattleState(int wanted) throws Exception {
		// Also stops when the battle ends, so the assertion reports the state it ended in.
		for (int i = 0; i < 300 && battleState() != wanted && GameCanvas.battleStep != 0; i++) {
			frames(1);
		}
		assertEquals(wanted, battleState());
	}

	static void menu(int item) throws Exception {
		waitBattleState(2);
		// No cap: an item the cursor never reaches keeps pressing for ever.
		while (BattleScene.cursor != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** A map monster wanders and chases; touching it starts a battle, left by 法宝 and escape. */
	public static void mapMonsters() throws Exception {
		newGame();
		Hero monster = ((Hero[]) get(GameCanvas.class, GameCanvas.instance, "enemies"))[0];
		int x = monster.pixelX, y = monster.pixelY;
		for (int i = 0; i < 300 && monster.pixelX == x && monster.pixelY == y; i++) {
			frames(1);
		}
		assertTrue("the monster wanders", monster.pixelX != x || monster.pixelY != y);
		walk(DOWN, 7, 5);
		walk(RIGHT, 7, 16);
		walk(DOWN, 17, 16);
		// Set before the touch, so the monster's level is taken from it. 95 lies past every
		// threshold, hence level 3.
		GameCanvas.instance.flags[0] = 95;
		for (int i = 0; i < 100 && GameCanvas.battleStep == 0; i++) {
			int dx = monster.pixelX - hero().pixelX, dy = monster.pixelY - hero().pixelY;
			// Steps along the axis with the larger gap toward the monster, three frames at a time.
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
			GameCanvas.instance.keyPressed(key);
			frames(3);
			GameCanvas.instance.keyReleased(key);
		}
		assertTrue("touching the monster starts a battle", GameCanvas.battleStep != 0);
		assertEquals(0, GameCanvas.escapedIndex);
		int mp = hero().getMp();
		menu(1);
		assertEquals("flag 0 past every threshold gives the last level", 3, BattleScene.enemies[0].level);
		assertEquals(10, battleState());
		press(FIRE);
		press(FIRE);
		for (int i = 0; i < 100 && hero().getMp() == mp; i++) {
			frames(1);
		}
		assertEquals("法宝 costs its MP", mp - RoleData.getSkillData(101)[9], hero().getMp());
		boolean failed = false;
		// An escape can fail, so it is retried up to 20 times. A flash or a wait shows how each
		// try went.
		for (int i = 0; i < 20 && GameCanvas.battleStep != 0; i++) {
			menu(3);
			for (int j = 0; j < 20 && !BattleScene.flashing && !BattleScene.waiting; j++) {
				frames(1);
			}
			failed |= BattleScene.waiting;
			for (int j = 0; j < 40 && GameCanvas.battleStep != 0 && battleState() != 2; j++) {
				frames(1);
			}
		}
		assertEquals("the escape succeeds at last", 0, GameCanvas.battleStep);
		assertTrue("the monster stays on the map after an escape", monster.moving);
	}

	static void mainMenuItem(int item) throws Exception {
		waitState(6, 400);
		frames(8);
		for (int i = 0; i < 6 && GameCanvas.subCursor != item; i++) {
			press(RIGHT);
		}
		assertEquals(item, GameCanvas.subCursor);
		press(FIRE);
	}

	static boolean running() throws Exception {
		// A null thread field means the game loop has stopped.
		return get(GameCanvas.class, null, "thread") != null;
	}

	/** Help with its three tabs, and about; back returns to the main menu. */
	public static void helpAndAbout() throws Exception {
		mainMenuItem(3);
		waitState(11, 10);
		press(RIGHT);
		assertEquals(1, ((Number) get(GameCanvas.class, GameCanvas.instance, "topMenuIndex")).intValue());
		press(RIGHT);
		assertEquals(2, ((Number) get(GameCanvas.class, GameCanvas.instance, "topMenuIndex")).intValue());
		press(SOFT_RIGHT);
		waitState(6, 10);
		mainMenuItem(4);
		waitState(12, 10);
		press(SOFT_RIGHT);
		waitState(6, 10);
	}

	/** More games: no returns to the menu; yes opens the link and the game closes. */
	public static void moreGames() throws Exception {
		mainMenuItem(2);
		waitState(28, 10);
		press(SOFT_RIGHT);
		waitState(6, 10);
		mainMenuItem(2);
		waitState(28, 10);
		press(FIRE);
		frames(5);
		assertTrue("the game closes", !running());
	}

	/** Exit: the exit pages lead back to the menu, or close the game. */
	public static void exitPages() throws Exception {
		mainMenuItem(5);
		waitState(52, 10);
		press(SOFT_LEFT);
		waitState(6, 10);
		mainMenuItem(5);
		waitState(52, 10);
		press(SOFT_RIGHT);
		waitState(53, 10);
		press(SOFT_RIGHT);
		frames(5);
		assertTrue("the game closes", !running());
	}

	/** The pause menu: continue, help and back, and return to the main menu after a no. */
	public static void pauseMenu() throws Exception {
		newGame();
		press(SOFT_LEFT);
		assertTrue(GameCanvas.inPauseMenu);
		press(FIRE);
		assertTrue("continue", !GameCanvas.inPauseMenu);
		walk(DOWN, 7, 5);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		assertTrue("help", (Boolean) get(GameCanvas.class, null, "inSubMenu"));
		press(SOFT_RIGHT);
		assertTrue(!(Boolean) get(GameCanvas.class, null, "inSubMenu"));
		press(DOWN);
		press(FIRE);
		assertTrue((Boolean) get(GameCanvas.class, GameCanvas.instance, "confirmReturn"));
		press(SOFT_RIGHT);
		assertEquals("no stays in play", 7, state());
		press(FIRE);
		press(FIRE);
		waitState(6, 20);
	}

	/** The hermit on map 4 sets flag 0 to 100: ending text, credits, then the main menu. */
	public static void ending() throws Exception {
		talkOnMap4(20);
		waitEvent(true);
		frames(30);
		press(FIRE);
		frames(20);
		press(FIRE);
		waitState(14, 100);
		press(FIRE);
		press(FIRE);
		waitState(24, 100);
		// Fire is held through the credits, with up to 3000 frames for the menu to return.
		GameCanvas.instance.keyPressed(FIRE);
		waitState(6, 3000);
		GameCanvas.instance.keyReleased(FIRE);
	}

	/** Saves from the records tab and from the save point, then loads from the main menu. */
	public static void saveAndLoad() throws Exception {
		waitState(6, 400);
		assertEquals("\u7a7a", GameCanvas.saveSlots[0][0]);
		walkIntoTheStranger();
		press(FIRE);
		frames(20);
		press(FIRE);
		waitEvent(false);
		// Set before saving and cleared before loading, so the 150 checked after the load must
		// come from the record.
		Hero.souls = 150;
		roleMenuTab(4);
		press(FIRE);
		assertEquals(5, mode());
		press(FIRE);
		press(FIRE);
		assertEquals("saved", 52, mode());
		assertEquals("\u9752\u77f3\u6751", GameCanvas.saveSlots[0][0]);
		press(FIRE);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertTrue(!InventoryScreen.infoOpen);
		// the save point on map 4 refills and saves into the second slot
		walk(RIGHT, 10, 16);
		walk(DOWN, 14, 16);
		waitMap(RIGHT, 4);
		walk(UP, 6, 1);
		walk(RIGHT, 6, 15);
		walk(UP, 6, 15);
		// Set to 1 so the save point's refill shows in hp.
		hero().hp = 1;
		press(FIRE);
		frames(5);
		assertTrue(GameCanvas.saveDialog);
		press(FIRE);
		waitState(31, 20);
		assertEquals(hero().getMaxHp(), hero().hp);
		press(DOWN);
		press(FIRE);
		assertEquals("\u540e\u5c71", GameCanvas.saveSlots[1][0]);
		press(FIRE);
		press(SOFT_RIGHT);
		waitState(7, 20);
		waitEvent(false);
		// back to the main menu, where 读取记录 loads the first slot
		Hero.souls = 0;
		GameCanvas.instance.flags[2] = 0;
		press(SOFT_LEFT);
		press(UP);
		press(FIRE);
		press(FIRE);
		waitState(6, 20);
		frames(8);
		assertEquals(1, GameCanvas.subCursor);
		press(FIRE);
		waitState(23, 20);
		press(FIRE);
		waitMap(3);
		assertEquals(14, hero().tileX);
		assertEquals(150, Hero.souls);
		assertEquals(1, GameCanvas.instance.flags[2]);
		assertEquals(1, RoleData.getCount((short) 9002));
		assertTrue(hero().moving);
	}

	/** The role menu's tabs: restore, equipment, extraction, quests and synthesis. */
	public static void roleMenu() throws Exception {
		newGame();
		Hero.souls = 50;
		hero().hp = 1;
		roleMenuTab(0);
		Image screen = Image.createImage(240, 320);
		((InventoryScreen) get(GameCanvas.class, GameCanvas.instance, "gameView")).paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 30, 244, 1, 1);
		assertEquals("the restore hint shows below the hero boxes", 0x125656, pixel[0] & 0xffffff);
		press(FIRE);
		press(FIRE);
		assertEquals("法魂不足", 60, mode());
		frames(15);
		press(FIRE);
		Hero.souls = 150;
		// Backs out up to 10 times until the tab menu, mode 10, is shown.
		for (int i = 0; i < 10 && mode() != 10; i++) {
			press(SOFT_RIGHT);
		}
		press(FIRE);
		press(FIRE);
		assertEquals(hero().getMaxHp(), hero().hp);
		assertEquals(50, Hero.souls);
		// 装备: view the 法宝's skills, then upgrade it for souls
		press(RIGHT);
		press(FIRE);
		assertEquals(1, mode());
		press(FIRE);
		press(FIRE);
		assertEquals("查看", 110, mode());
		press(FIRE);
		Hero.souls = 1000;
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(5002, hero().statusEffects[0][0]);
		assertEquals(0, Hero.souls);
		frames(15);
		press(FIRE);
		// a 法器 is equipped, swapped and taken off
		RoleData.addItem((short) 6001, (short) 1);
		RoleData.addItem((short) 6002, (short) 1);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(120, mode());
		press(FIRE);
		assertEquals(6001, hero().statusEffects[1][0]);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals("swapped", 6002, hero().statusEffects[1][0]);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("taken off", 0, hero().statusEffects[1][0]);
		assertEquals(2, RoleData.subWeaponCounts.length);
		// a 法具 is worn and taken off, and its defence counts
		RoleData.addItem((short) 7001, (short) 1);
		int defence = hero().getDefense();
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		assertEquals(131, mode());
		press(FIRE);
		assertEquals(7001, hero().statusEffects[6][0]);
		assertEquals(defence + 5, hero().getDefense());
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals(0, hero().statusEffects[6][0]);
		assertEquals(defence, hero().getDefense());
		assertEquals(1, RoleData.getCount((short) 7001));
		press(SOFT_RIGHT);
		assertEquals(10, mode());
		// 道具: extracting a 法器 gives its souls
		press(RIGHT);
		press(FIRE);
		assertEquals(2, mode());
		press(FIRE);
		press(FIRE);
		assertEquals(50, Hero.souls);
		assertEquals(1, RoleData.subWeaponCounts.length);
		press(SOFT_RIGHT);
		// 任务: one row for flag 0 and one for each flag above 0
		press(RIGHT);
		Object view = get(GameCanvas.class, GameCanvas.instance, "gameView");
		assertEquals(2, ((short[][]) get(InventoryScreen.class, view, "itemCounts")).length);
		// 合成: two 妖骨, one 灵石 and 100 souls make a 毒葫芦
		RoleData.addItem((short) 9001, (short) 2);
		RoleData.addItem((short) 9002, (short) 1);
		Hero.souls = 100;
		press(RIGHT);
		press(RIGHT);
		assertEquals(5, InventoryScreen.tabIndex);
		press(FIRE);
		assertEquals(3, mode());
		press(FIRE);
		assertEquals(30, mode());
		press(FIRE);
		press(FIRE);
		assertEquals(0, Hero.souls);
		assertEquals(0, RoleData.getCount((short) 9001));
		assertEquals(6002, RoleData.subWeaponCounts[1][0]);
	}

	/** From a new game to beside the NPC at (5, col) on map 4, where confirm talks to it. */
	static void talkOnMap4(int col) throws Exception {
		newGame();
		toMap4();
		walk(UP, 6, 1);
		walk(RIGHT, 6, col);
		walk(UP, 6, col);
		press(FIRE);
	}

	/** The teleport stone: a closed destination says so, an open one is travelled to. */
	public static void teleport() throws Exception {
		talkOnMap4(5);
		waitState(26, 20);
		press(UP);
		press(FIRE);
		assertTrue("destination 4 is closed before flag 0 reaches 85", InventoryScreen.locked);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitMap(2);
		assertEquals(32, hero().tileY);
		assertEquals(5, hero().tileX);
		// the map as the screen shows it: the hero's white placeholder stands above his feet
		Image screen = Image.createImage(240, 320);
		TileMap.getInstance().draw(screen.getGraphics());
		int[] pixel = new int[1];
		// Samples the screen pixel 10 above the hero's feet, after taking off the view offset.
		screen.getRGB(pixel, 0, 1, hero().pixelX - TileMap.viewX, hero().pixelY - TileMap.viewY - 10, 1, 1);
		assertEquals("the hero is drawn on the destination map", 0xffffff, pixel[0] & 0xffffff);
	}

	/** The challenge ladder: too low a level is refused; a won stage is marked cleared. */
	public static void ladder() throws Exception {
		talkOnMap4(10);
		waitState(27, 20);
		press(DOWN);
		press(FIRE);
		assertTrue("level 6 is needed", InventoryScreen.spiritLacking);
		press(FIRE);
		press(UP);
		press(FIRE);
		assertTrue(InventoryScreen.confirming);
		press(LEFT);
		press(FIRE);
		frames(5);
		assertEquals(-2, GameCanvas.escapedIndex);
		fightToTheEnd(false);
		waitState(27, 100);
		assertEquals(1, RoleData.stageProgress[0][1]);
		assertEquals("the first-clear reward", 1, RoleData.getCount((short) 7002));
	}

	/**
	 * 法器 and 法宝 skills in battle: durability, a poison, and a buff on the caster that wears
	 * off after its turns. Both sides are kept alive while the buff's turns are counted.
	 */
	public static void battleSkills() throws Exception {
		walkIntoTheStranger();
		hero().statusEffects[0][0] = 5003;
		// Durability starts at 15. One use leaves 10, as asserted below.
		hero().statusEffects[1] = new short[] { 6002, 15 };
		press(DOWN);
		press(FIRE);
		menu(2);
		assertEquals(11, battleState());
		press(FIRE);
		press(FIRE);
		waitBattleState(2);
		assertEquals("法器 use costs durability", 10, hero().statusEffects[1][1]);
		// The poison may land on either monster.
		assertTrue("the poison takes hold", BattleScene.enemies[0].effectTimers[4][0] > 0 || BattleScene.enemies[1].effectTimers[4][0] > 0);
		menu(1);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitBattleState(2);
		assertTrue("凝神 on the caster takes hold", hero().effectTimers[0][0] > 0);
		boolean woreOff = false;
		for (int i = 0; i < 10 && GameCanvas.battleStep != 0 && !woreOff; i++) {
			// Both sides are refilled each turn, so neither falls before the buff runs out. Up to
			// 10 turns are tried.
			hero().hp = hero().getMaxHp();
			for (int k = 0; k < BattleScene.enemies.length; k++) {
				BattleScene.enemies[k].hp = BattleScene.enemies[k].getMaxHp();
			}
			menu(0);
			press(FIRE);
			waitBattleState(2);
			woreOff = hero().effectTimers[0][0] == 0;
		}
		assertTrue("the buff wears off", woreOff);
		// an effect that wears off from a full queue of four makes room, and the rest stay
		Hero target = new Hero();
		target.clearQueue();
		// Effects 4 to 7 fill the queue of four.
		for (byte effect = 4; effect < 8; effect++) {
			target.setEffect(effect, 3, (short) 1);
		}
		// Effect 4 has one turn left, so the tick ends it and frees a place. Effect 8 then fits
		// after 5, 6 and 7, in order.
		target.effectTimers[4][0] = 1;
		target.tickEffects();
		target.setEffect((byte) 8, 3, (short) 1);
		assertArrayEquals(new short[] { 5, 6, 7, 8 }, (short[]) get(PathMover.class, target, "effectQueue"));
	}

	/** A lost fight that is not a story fight leads to the main menu. */
	public static void defeat() throws Exception {
		walkIntoTheStranger();
		press(DOWN);
		press(FIRE);
		waitBattleState(2);
		// With 1 hp the hero falls to the first hit taken.
		hero().hp = 1;
		menu(0);
		press(FIRE);
		waitState(6, 1000);
	}
}
