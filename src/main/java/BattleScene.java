/*
 * Runs a turn-based battle as a singleton whose state lives mostly in static fields: update
 * advances it once per frame and paint draws it. The paint pass also reads input while the command
 * menu is open. The fighters array holds both sides, ordered by stepLength (lowest first, ties
 * broken by the lower unitId). The first unit in that order not in mode 13 acts once countdown
 * runs out: type below 4 opens the player menu (state 2), any other type runs the enemy AI (state
 * 3). setState does the setup for each state, and the sub-state machines in update play the
 * attacks, skills, steals and escapes. advanceTurn then starts the next turn or switches to
 * victory (14) or defeat (15). prepareBattle must run first to roll the loot and set battleReady;
 * reset clears the battle afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景：行动条排序、指令菜单、技能演出与战斗结算。
 */
public final class BattleScene {

	/**
	 * Outcome code set by advanceTurn: 0 when the battle continues, 1 when the party is wiped out,
	 * and -1 on victory or on defeat while InventoryScreen.actionPending is set.
	 */
	public static int nextMode = 0;
	/**
	 * Index into fighters of the unit whose turn it is; stays -1 until the first turn is chosen in
	 * update state 1.
	 */
	public static short activeIndex = -1;
	/**
	 * Holds different kinds of index depending on the phase: an enemies or activeParty index while
	 * a target is being chosen, then a fighters index once confirmed. It can also hold -100 or
	 * 100, the sentinels applyEffect and playEffect treat as whole-side targets.
	 */
	public static int targetIndex = 0;
	private static BattleScene instance = null;
	/**
	 * Every unit of both sides in turn order. Entries of activeParty and enemies are found in it
	 * by matching unitId, which is how their indices are turned into fighters indices.
	 */
	public static Hero[] fighters = null;
	public static Hero[] enemies;
	/**
	 * Number of turn-strip slots paint draws without the slide offset. updateLeader sets it to the
	 * slot the acting unit moves into; the other paths set it from living fighters.
	 */
	public static int frontCount = 0;
	/**
	 * prevState lets state 12 return to the menu it came from (10 or 11), and tells it whether to
	 * charge item durability.
	 */
	private static byte state = 0;
	private static byte prevState = 0;
	/**
	 * Sign or style passed to every fighter's damage delta in paint: -1 for none, 0 on damage
	 * paths, 1 when chooseTarget adds its crit bonus, and 2 on heal paths.
	 */
	public static byte effectType = -1;
	private static boolean notEnoughSpirit = false; // "神"不足提示
	public static boolean hasNextStage = false;

	// ========== Sprite 图片 ==========
	public static Image bzlImage = null;
	public static Image bzyImage = null;
	private static Image zimaoqiuImage = null;
	private static Image xianbeibingImage = null;

	/**
	 * Turn countdown that update state 1 lowers by 4 each frame, so the default 24 lasts 6 frames.
	 * paint subtracts it from the strip's right edge, so the strip slides right as the countdown
	 * runs down.
	 */
	public int countdown = 24;          // 距离行动的计时器
	private int menuY = 10;
	private int rowHeight = 24;
	/**
	 * Grows by 2 per frame up to slideMax (24), so a full slide takes 12 frames. Strip slots from
	 * frontCount onward shift left by this amount.
	 */
	public static int slideOffset = 0;
	private static int slideMax = 24;
	public byte defaultTimer = 24;
	private static int selectedIndex = 0;
	/**
	 * Idle delay for a skipped turn in states 8 and 9; reset to 10 after each use.
	 */
	private static short turnTimer = 10;
	/**
	 * Step counter shared by every animation sequence. Each sequence must set it back to 0 when it
	 * ends, because the next one starts at case 0.
	 */
	private static int subState = 0;
	private int slidingIndex = -1;
	private static int menuIndex = 0;
	private static short currentSkillId = -1;
	/**
	 * Targeting code taken from skill data column 8. In the player path 0 targets 100, 2 targets
	 * -100, 4 targets the caster, and 1 and 3 let the player pick from activeParty or enemies. The
	 * enemy path swaps the meanings of 0 and 2.
	 */
	private static int actionType = -1;
	/**
	 * Skills offered in state 10: the positive entries from columns 1 onward of the item data for
	 * the actor's first status slot.
	 */
	private static short[] itemList = null;
	/**
	 * Step of playEffect; it resets to 0 once the effect ends.
	 */
	private static int animStep = 0;
	/**
	 * Skill data row that the skill animation and applyEffect read; setState(13) loads it.
	 */
	private static short[] currentEffect;
	private static CartoonPlayer effectAnim;
	private static CartoonPlayer[] animations = null;
	/**
	 * Effect index the enemy AI queues from role data column 16 (AI rolls 2 and 3); state 7
	 * applies it to the target on the hit frame. -1 means none.
	 */
	private byte pendingSkill = -1;
	/**
	 * While above 0, paint shows the steal result box; the steal sequence sets it to 20 and counts
	 * it down.
	 */
	private short delayTimer = 0;
	private boolean stealSuccess = false;
	private int counter2 = 0;
	/**
	 * Frame counter behind checkTimeout. Callers zero it each time a result phase advances, so
	 * each wait starts fresh.
	 */
	private static int cycleCount = 0;
	private String[] defeatMessages = { "战斗失败,请重新来过" };
	private int spareCounter = 0;
	public static int cursor = 0;
	/**
	 * Six values that initSpeedTable fills in an order chosen by cursor.
	 */
	private static short[] speedTable = new short[] {50, 80, 110, 140, 170, 200};
	/**
	 * savedX/savedY hold the attacker's start position, and targetX/targetY the spot beside the
	 * target. Melee moves cover half the gap per step, two steps each way.
	 */
	private int savedX = 0;
	private int savedY = 0;
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Set when the timed press lands. applyAttack then adds 10 damage, and only while it is set
	 * can hitCheck(false) succeed.
	 */
	public static boolean counterattack = false;
	private static boolean dodging = false;
	public static boolean stealing = false;
	private static boolean flag = false;
	private int timerTick = 0;
	/**
	 * Step of the counter-strike that runs in enemy melee state 7 while stealing is set.
	 */
	private static byte stealPhase = 0;
	private byte stealTries = 0;
	private static CartoonPlayer walkAnim = null;
	/**
	 * Timing-window counter. It starts at shakeMax (16) and drops 2 per frame through 14, 12, 10 …
	 * 0. A press at 14 or 12 cancels; a press at 10, 8, 6, 4 or 2 succeeds.
	 */
	public static int shakeTime = 16;
	private static int shakeMax = 16;
	private static short pendingDamage = 0;
	private byte idleTimer = 0;
	public static boolean waiting;
	public static boolean flashing;
	public static boolean escapeRefused;
	private byte phaseCounter = 0;
	private int panelX = 0;
	private int panelY = 0;
	private int panelW = 0;
	private int panelH = 0;
	private String[] menuItems = new String[] {"攻击", "法宝", "法器", "逃跑"}; // 菜单项
	private static int lootPhase = 0; // 战利品阶段
	private static int rewardTotal = 0; // 经验
	/**
	 * Counted in victory phase 0 and used as the divisor for the experience split; only reset
	 * clears it.
	 */
	private static byte deadCount = 0; // 死亡人数
	private int howWide = 0;
	private int digit = 0;
	/**
	 * Set by prepareBattle; update opens the pause menu only while it is true.
	 */
	public static boolean battleReady = false; // 战斗准备就绪
	/**
	 * Rows after row 0 are {itemId, count} pairs; row 0 holds the soul total in column 1.
	 */
	private short[][] lootTable = null; // 第0行为掉落的法魂
	/**
	 * spinAngle is recomputed for each of the four marker pieces. spinBase drops by 30 every frame
	 * the marker is drawn, which makes the pieces rotate.
	 */
	private int spinAngle = 10;  // 旋转角度
	private int spinBase = 30;   // 旋转起始角度

	public BattleScene() {
		int[] offsets = {-200, 20, 240};
	}

	/**
	 * Loads each sprite image only if it is still null. GameCanvas.ready is cleared during the
	 * loads and restored to its earlier value afterwards.
	 */
	public static void loadImages() {
		boolean saved = GameCanvas.ready;
		GameCanvas.ready = false;
		if (bzlImage == null) bzlImage = GameCanvas.loadImage("/firehead/bzl.png");
		if (bzyImage == null) bzyImage = GameCanvas.loadImage("/firehead/bzy.png");
		if (zimaoqiuImage == null) zimaoqiuImage = GameCanvas.loadImage("/firehead/zimaoqiu.png");
		if (xianbeibingImage == null) xianbeibingImage = GameCanvas.loadImage("/firehead/xianbeibing.png");
		GameCanvas.ready = saved;
	}

	/**
	 * Lazily creates the single instance; most battle state is static, so the instance carries
	 * only per-scene counters and panel geometry.
	 */
	public static BattleScene getInstance() {
		if (instance == null) {
			instance = new BattleScene();
		}
		return instance;
	}

	/** 根据 heroId 选择对应的 Sprite 图片绘制到指定坐标 */
	private static void drawSprite(Graphics g, short heroId, int drawX, int drawY) {
		// Hero ids that match no case leave img null, and nothing is drawn.
		Image img = null;
		switch (heroId) {
			case 0: img = bzlImage; break;
			case 1: img = bzyImage; break;
			case 100: img = zimaoqiuImage; break;
			case 103: case 111: img = zimaoqiuImage; break;
			case 120: case 121: case 122: case 123: case 124: case 125:
			case 131: case 132: case 133: case 134:
			case 151: case 152: case 153: case 154: case 155: case 156: case 157:
				img = xianbeibingImage; break;
			default:
				break;
		}
		if (img != null) {
			g.drawImage(img, drawX, drawY, 0);
		}
	}

	/**
	 * Draws one frame in layers: background, turn strip (except on result states 14 and 15),
	 * units, state panels, effect animation, steal result, party bar, defeat screen and damage
	 * deltas. In state 2 it also reads menu input and can change state.
	 */
	public final void paint(Graphics g) {
		g.setColor(10398668);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (state != 14 && state != 15) {
			// Strip slot i sits at rightEdge - i * 24. With a 240-wide screen and countdown 24,
			// rightEdge is 186 and slot 2 is at 138.
			int rightEdge = GameCanvas.screenWidth - 30 - countdown;
			for (int i = 0; i < frontCount; i++) {
				if (fighters[i].getHp() > 0) {
					drawSprite(g, fighters[i].type, rightEdge - i * rowHeight, menuY);
				}
			}
			for (int i = frontCount; i < fighters.length; i++) {
				if (fighters[i].getHp() > 0) {
					drawSprite(g, fighters[i].type, rightEdge - i * rowHeight - slideOffset, menuY);
				}
			}
			// The unit that just acted drops into slot frontCount from 24 pixels above: y = menuY
			// - 24 + slideOffset, which reaches menuY when the slide finishes.
			if (slidingIndex != -1 && slideOffset != 0) {
				drawSprite(g, fighters[slidingIndex].type, rightEdge - frontCount * rowHeight, menuY - slideMax + slideOffset);
			}
			for (int i = 0; i < fighters.length; i++) {
				// The spinning marker is shown only while an enemy is being picked (state 4, or
				// state 12 with actionType other than 1).
				if (i == selectedIndex && (state == 4 || state == 12) && actionType != 1) {
					int cx = rightEdge - i * rowHeight + 5;
					// 选中标记：四片星形图块沿半圆旋转
					for (int p = 0; p < 4; p++) {
						// Pieces sit 45 degrees apart starting at spinBase. The degree value is
						// scaled into the units FixedMath takes, and the result is divided by
						// 4096, which gives points on a radius-10 arc around cx.
						spinAngle = p * 180 / 4 + spinBase;
						int drawX = cx + 10 * FixedMath.cos(spinAngle * 25736 / 360) / 4096;
						int drawY = 15 - 10 * FixedMath.sin(spinAngle * 25736 / 360) / 4096;
						// Each piece is one quarter of xingImage. Clipping to a piece-sized box
						// and shifting the image left by sx shows only piece p; the clip is then
						// restored from (0, 0).
						int sx = p * (InventoryScreen.xingImage.getWidth() / 4);
						int pw = InventoryScreen.xingImage.getWidth() / 4;
						int ph = InventoryScreen.xingImage.getHeight();
						int oldClipW = g.getClipWidth();
						int oldClipH = g.getClipHeight();
						g.setClip(drawX, drawY, pw, ph);
						g.drawImage(InventoryScreen.xingImage, drawX - sx, drawY, 0);
						g.setClip(0, 0, oldClipW, oldClipH);
					}
					spinBase -= 30;
				}
			}
			g.setColor(2263193);
			g.drawRect(GameCanvas.screenWidth - 23 - 10, 7, 23, 22);
		}

		// Units drawn later appear on top, so state 7 draws the party over the enemies and every
		// other state draws the enemies over the party.
		if (state == 7) {
			for (int j = 0; j < GameCanvas.activeParty.length; j++) {
				GameCanvas.activeParty[j].drawCharacter(g);
			}
			for (int j = 0; j < enemies.length; j++) {
				enemies[j].drawCharacter(g);
			}
		} else {
			for (int j = 0; j < enemies.length; j++) {
				enemies[j].drawCharacter(g);
			}
			for (int j = 0; j < GameCanvas.activeParty.length; j++) {
				GameCanvas.activeParty[j].drawCharacter(g);
			}
		}

		switch (state) {
			case 2:
			case 8:
			case 9:
				// The command menu is centred horizontally, and each of the four rows is
				// fontLineHeight + 2 pixels tall.
				panelX = GameCanvas.screenWidth - 50 >> 1;
				panelY = (GameCanvas.screenHeight - 100 >> 1) + 30;
				panelW = 50;
				panelH = GameCanvas.fontLineHeight + 2;
				for (int k = 0; k < menuItems.length; k++) {
					drawBox(g, panelX, panelY + panelH * k, panelW, panelH, 1201750);
					g.setColor(-1);
					if (k == cursor) {
						g.setColor(15216696);
					}
					g.drawString(menuItems[k], panelX + 7, panelY + panelH * k + 1, 0);
				}
				if (state == 2) {
					// Actions 11 or 2 move the cursor up and 13 or 8 move it down, both wrapping
					// around. Nothing below runs unless 14 or 5 confirms this frame.
					if ((GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) && --cursor < 0) {
						cursor = menuItems.length - 1;
					}
					if ((GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) && ++cursor > menuItems.length - 1) {
						cursor = 0;
					}
					if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
						break;
					}
					switch (cursor) {
						case 0:
							// Attack is allowed only when effect timer 6 is not running.
							// stepOffset saves the gauge so that cancelling in state 4 can undo
							// the turn cost. The cost is 100 - speed: speed 30 adds 70.
							if (fighters[activeIndex].effectTimers[6][0] <= 0) {
								fighters[activeIndex].stepOffset = fighters[activeIndex].stepLength;
								fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
								updateLeader(fighters);
								setState((byte) 4);
							}
							break;
						case 1:
							// Builds itemList in two passes, first counting and then copying the
							// positive entries of the item data. Item data {id, 12, 0, 15} gives
							// {12, 15}.
							if (fighters[activeIndex].effectTimers[5][0] <= 0) {
								fighters[activeIndex].stepOffset = fighters[activeIndex].stepLength;
								fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
								updateLeader(fighters);
								int count = 0;
								short id = fighters[activeIndex].statusEffects[0][0];
								for (int k = 1; k < RoleData.getItemData(id).length; k++) {
									if (RoleData.getItemData(id)[k] > 0) {
										count++;
									}
								}
								itemList = new short[count];
								int pos = 0;
								for (int k = 1; k < RoleData.getItemData(id).length; k++) {
									if (RoleData.getItemData(id)[k] > 0) {
										itemList[pos] = RoleData.getItemData(id)[k];
										pos++;
									}
								}
								setState((byte) 10);
							}
							break;
						case 2:
							if (fighters[activeIndex].effectTimers[5][0] <= 0) {
								fighters[activeIndex].stepOffset = fighters[activeIndex].stepLength;
								fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
								updateLeader(fighters);
								setState((byte) 11);
							}
							break;
						case 3:
							// Escape is offered only while GameCanvas.escapedIndex is
							// non-negative; otherwise escapeRefused is set and the menu stays
							// open.
							if (GameCanvas.escapedIndex >= 0) {
								setState((byte) 17);
								break;
							}
							escapeRefused = true;
							break;
						default:
							break;
					}
				}
				break;
			case 6:
				if (walkAnim != null) {
					walkAnim.draw(g, GameCanvas.inPauseMenu);
				}
				break;
			case 10: {
				drawFrame(g, 2, 40, GameCanvas.screenWidth - 4, 170);
				g.drawImage(InventoryScreen.confirmImage, 2, 206, 0);
				g.drawImage(InventoryScreen.backImage, 2 + GameCanvas.screenWidth - 4 - InventoryScreen.backImage.getWidth(), 206, 0);
				short itemId = fighters[activeIndex].statusEffects[0][0];
				Util.setColor(g, 16698179);
				Util.drawText(g, "法宝：", 8, 50, 0);
				Util.setColor(g, -1);
				Util.drawText(g, RoleData.getItemName(itemId)[0], 21 + (GameCanvas.charWidth << 1), 50, 0);
				Util.setColor(g, 16698179);
				Util.drawText(g, "等级：", 167, 50, 0);
				Util.setColor(g, -1);
				// The level shown is simply the number of skills in itemList.
				byte level = (byte) itemList.length;
				Util.drawText(g, new StringBuffer().append("").append(level).toString(), 217, 50, 0);
				Util.setColor(g, 16698179);
				for (int k = 0; k < itemList.length; k++) {
					if (k == menuIndex) {
						Util.setColor(g, -1);
					} else {
						Util.setColor(g, 9013127);
					}
					Util.drawText(g, RoleData.getSkillText(itemList[k])[0], 11, 80 + k * 20, 0);
					Util.drawText(g, RoleData.getSkillText(itemList[k])[1], 103, 80 + k * 20, 0);
				}
				// The description is wrapped at width 108 only to count its lines, which pushes
				// the spirit-cost row below it.
				String[] lines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(itemList[menuIndex])[1], 108, 0);
				Util.setColor(g, 16698179);
				Util.drawText(g, "消耗神", 87, 127 + GameCanvas.charHeight * lines.length, 0);
				Util.setColor(g, -1);
				Util.drawText(g, new StringBuffer().append("").append(RoleData.getSkillData(itemList[menuIndex])[9]).toString(), 147,
						127 + GameCanvas.charHeight * lines.length, 0);
				// Popup text alternates between white and red, turning red on every third frame.
				if (notEnoughSpirit) {
					InventoryScreen.drawPlainPanel(g, (GameCanvas.screenWidth - 100 >> 1) - 10, 100, 120, 50);
					if (GameCanvas.frameCounter % 3 != 0) {
						Util.setColor(g, -1);
					} else {
						Util.setColor(g, 16711680);
					}
					Util.drawText(g, "“神”不足。", GameCanvas.screenWidth >> 1, 118, 17);
					g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, 140 - GameCanvas.frameCounter % 2, 17);
				}
				break;
			}
			case 11:
				drawItemPanel(g);
				break;
			case 13:
				if (currentSkillId != 55 && currentSkillId != 21) {
				}
				break;
			case 14:
				switch (lootPhase) {
					case 2:
						drawResult(g, 0);
						break;
					case 3: {
						if (phaseCounter < 5) {
							phaseCounter++;
						}
						int boxX = GameCanvas.screenWidth - 150 >> 1;
						int boxY = GameCanvas.screenHeight - 80 >> 1;
						int exp = rewardTotal;
						InventoryScreen.drawPlainPanel(g, boxX, boxY, 150, 80);
						Util.setColor(g, -1);
						Util.drawText(g, "获得经验值", GameCanvas.screenWidth >> 1, boxY + 20, 17);
						Util.drawText(g, new StringBuffer().append("").append(exp).toString(), GameCanvas.screenWidth >> 1, boxY + 40, 17);
						g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, boxY + 80 - GameCanvas.frameCounter % 2, 17);
						break;
					}
					case 4:
						drawLoot(g, GameCanvas.screenWidth - 150 >> 1, GameCanvas.screenHeight >> 1, 150);
						break;
					case 5:
						drawAllies(g);
						break;
					case 6:
						drawAllies(g);
						break;
					default:
						break;
				}
				break;
			case 23: {
				int w = GameCanvas.fontCharWidth * 7 + 10;
				int h = GameCanvas.screenHeight - 50 >> 1;
				InventoryScreen.drawPlainPanel(g, GameCanvas.screenWidth - w >> 1, h, w, 50);
				Util.setColor(g, -1);
				Util.drawText(g, "未装备任何法器", GameCanvas.screenWidth >> 1, h + 10, 17);
				g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, h + 55 - GameCanvas.frameCounter % 2, 17);
				break;
			}
			default:
				break;
		}
		if (effectAnim != null) {
			effectAnim.draw(g, GameCanvas.inPauseMenu);
		}
		// Steal popup. The box width comes from the name of the first or second drop (the second
		// name wins when both exist). Drop ids come from columns 20 and 21 of the target's role
		// row.
		if (delayTimer > 0) {
			// 偷窃结果提示
			int centerX = GameCanvas.screenWidth >> 1;
			int centerY = GameCanvas.screenHeight >> 1;
			int boxW = 120;
			short itemA = RoleData.rolePro[findRoleIndex(fighters[targetIndex].type)][20];
			short itemB = RoleData.rolePro[findRoleIndex(fighters[targetIndex].type)][21];
			String nameA = "";
			String nameB = "";
			int tipX = GameCanvas.screenWidth >> 1;
			if (itemA > 0) {
				nameA = RoleData.getItemName(itemA)[0];
				boxW = nameA.length() * GameCanvas.fontCharWidth + 48;
			}
			if (itemB > 0) {
				nameB = RoleData.getItemName(itemB)[0];
				boxW = nameB.length() * GameCanvas.fontCharWidth + 48;
			}
			int boxX = centerX - (boxW >> 1);
			int boxY = centerY - 25;
			InventoryScreen.drawPlainPanel(g, boxX, boxY, boxW, 50);
			// Both drop ids negative means the target carries nothing to steal.
			if (itemA < 0 && itemB < 0) {
				Util.drawText(g, "偷窃失败", tipX, centerY - 10, 17);
			} else {
				Util.setColor(g, -1);
				if (stealSuccess) {
					// pendingState counts successful steals: 1 names the first item, 2 the second,
					// 3 shows the failure text.
					switch (fighters[targetIndex].pendingState) {
						case 1:
							Util.drawText(g, new StringBuffer().append("获得").append(nameA).toString(), tipX, boxY + GameCanvas.fontLineHeight - 4, 17);
							break;
						case 2:
							Util.drawText(g, new StringBuffer().append("获得").append(nameB).toString(), tipX, boxY + GameCanvas.fontLineHeight - 4, 17);
							break;
						case 3:
							Util.drawText(g, "偷窃失败", tipX, boxY + GameCanvas.fontLineHeight - 4, 17);
							break;
						default:
							break;
					}
				} else {
					Util.drawText(g, "偷窃失败", tipX, boxY + GameCanvas.fontLineHeight - 4, 17);
				}
			}
		}
		// The party bar is hidden behind the full-screen panels of states 10, 11 and 14.
		if (state != 10 && state != 11 && state != 14) {
			drawPartyBar(g);
		}
		if (state == 15) {
			switch (lootPhase) {
				case 1:
					drawResult(g, 1);
					break;
				// Defeat phase 99 paints a black screen with a message chosen by
				// InventoryScreen.actionPending, and clears keys every frame.
				case 99:
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					defeatMessages[0] = "战斗失败,请重新来过";
					if (InventoryScreen.actionPending) {
						defeatMessages[0] = "大侠勤修练武后再来挑战！";
					}
					GameCanvas.instance.setStoryText(defeatMessages[0]);
					GameCanvas.instance.drawTypewriterText(defeatMessages[0], g, (GameCanvas.screenWidth - defeatMessages[0].length() * GameCanvas.charWidth) / 2,
							(GameCanvas.screenHeight - GameCanvas.charHeight) / 2 - GameCanvas.charHeight, 16767884);
					GameCanvas.resetKeys();
					break;
				default:
					break;
			}
		}
		// Every fighter's floating delta is drawn with the current effectType, so the whole frame
		// shares one sign.
		for (int j = 0; j < fighters.length; j++) {
			Hero fighter = fighters[j];
			int dx = fighters[j].dashTimer;
			int dy = fighters[j].counter;
			fighters[j].setDeltaSign(effectType);
			fighter.drawDelta(g, dx, dy, effectType);
		}
	}

	/**
	 * For 0 through 999999 it returns the number of decimal digits, e.g. 4521 gives 4; negative
	 * numbers give 0.
	 */
	public static int digitCount(int number) {
		if (number < 0) {
			return 0;
		}
		if (number < 10) {
			return 1;
		}
		if (number < 100) {
			return 2;
		}
		if (number < 1000) {
			return 3;
		}
		if (number < 10000) {
			return 4;
		}
		if (number < 100000) {
			return 5;
		}
		if (number < 1000000) {
			return 6;
		}
		return 1;
	}

	/**
	 * 状态切换
	 */
	public static void setState(byte newState) {
		// The loop lets a case redirect to another state with continue: state 11 becomes 23 when
		// the actor has no status effect. prevState is recorded again on each pass. Cases that end
		// in break or return do no further setup.
		while (true) {
			prevState = state;
			state = newState;
			switch (newState) {
				case 1:
					// New turn countdown: clear dash timers and the delta style, and rebuild
					// speedTable with cursor reset to 0.
					for (int i = 0; i < fighters.length; i++) {
						fighters[i].dashTimer = 0;
					}
					effectType = -1;
					cursor = 0;
					initSpeedTable();
					GameCanvas.resetKeys();
					return;
				case 2: {
					targetIndex = 0;
					// Rebases the gauges on the front unit: living units not in mode 13 lose
					// fighters[0]'s stepLength, so {40, 55, 70} becomes {0, 15, 30}.
					short baseGauge = fighters[0].stepLength;
					for (short i = 0; i < fighters.length; i++) {
						if (fighters[i].getMode() != 13 && fighters[i].hp > 0) {
							fighters[i].stepLength -= baseGauge;
						}
						fighters[i].setSelected(false);
					}
					// With effect timer 7 or 11 running, the player's turn is skipped. The turn
					// cost is paid and state is set straight to 8, without running any setup for
					// 8.
					if (fighters[activeIndex].effectTimers[7][0] > 0 || fighters[activeIndex].effectTimers[11][0] > 0) {
						fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
						updateLeader(fighters);
						state = 8;
					}
					return;
				}
				case 3: {
					// Enemy turn: rebase only the living units, pay the turn cost at once, and
					// skip to state 9 under timer 7 or 11.
					short baseGauge = fighters[0].stepLength;
					for (short i = 0; i < fighters.length; i++) {
						if (fighters[i].hp > 0) {
							fighters[i].stepLength -= baseGauge;
						}
					}
					fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
					updateLeader(fighters);
					if (fighters[activeIndex].effectTimers[7][0] > 0 || fighters[activeIndex].effectTimers[11][0] > 0) {
						state = 9;
					}
					return;
				}
				case 4:
					// Leaves targetIndex on the lowest enabled enemy above index 0, or unchanged
					// if none is enabled. selectedIndex then maps that enemy to its strip slot for
					// the marker.
					for (int i = enemies.length - 1; i > 0; i--) {
						if (enemies[i].enabled) {
							targetIndex = i;
						}
					}
					for (int i = 0; i < fighters.length; i++) {
						if (enemies[targetIndex].unitId == fighters[i].unitId) {
							selectedIndex = i;
						}
					}
					enemies[targetIndex].setSelected(true);
					return;
				case 11:
					if (!fighters[activeIndex].hasStatusEffect()) {
						newState = 23;
						continue;
					}
					pendingDamage = 0;
					// Start on the first slot from 1 onward that holds a positive item id.
					menuIndex = 1;
					while (menuIndex <= fighters[activeIndex].statusEffects.length - 1
							&& fighters[activeIndex].statusEffects[menuIndex][0] <= 0) {
						menuIndex++;
					}
					break;
				case 12:
					switch (actionType) {
						case 3:
							for (int i = enemies.length - 1; i > 0; i--) {
								if (enemies[i].enabled) {
									targetIndex = i;
								}
							}
							for (int i = 0; i < fighters.length; i++) {
								if (enemies[targetIndex].unitId == fighters[i].unitId) {
									selectedIndex = i;
								}
							}
							enemies[targetIndex].setSelected(true);
							break;
						default:
							break;
					}
					return;
				case 13:
					// The skill row is loaded here so playEffect has it on its first frame.
					currentEffect = RoleData.getSkillData(currentSkillId);
					break;
				default:
					break;
			}
			return;
		}
	}

	public static byte getState() {
		return state;
	}

	public final void update() {
		// The pause menu can open only after prepareBattle has set battleReady.
		if (GameCanvas.consumeAction(17) && battleReady) {
			GameCanvas.subCursor = 0;
			GameCanvas.inPauseMenu = true;
			GameCanvas.resetKeys();
			return;
		}
		int i;
		switch (getState()) {
			case 0:
				setState((byte) 1);
				return;

			case 1:
				if (countdown <= 0) {
					// fighters is kept sorted, so the first unit not in mode 13 has the lowest
					// gauge and acts next.
					for (short k = 0; k < fighters.length; k++) {
						if (fighters[k].getMode() != 13) {
							slidingIndex = k;
							activeIndex = k;
							break;
						}
					}
					fighters[slidingIndex].startDash();
					// Types below 4 get the player menu (state 2); every other type runs the AI
					// (state 3).
					if (fighters[slidingIndex].type < 4) {
						fighters[slidingIndex].tickEffects();
						setState((byte) 2);
					} else {
						fighters[slidingIndex].tickEffects();
						setState((byte) 3);
					}
				} else {
					countdown -= 4;
				}
				subState = 0;
				return;

			case 2:
				// A unit under effect timer 4 with no hp left is set to mode 13. Once its dash has
				// ended, its gauge becomes 101 and the turn passes.
				if (fighters[activeIndex].effectTimers[4][0] > 0 && fighters[activeIndex].hp <= 0) {
					fighters[activeIndex].hp = 0;
					fighters[activeIndex].setMode((byte) 13);
					if (fighters[activeIndex].dashTimer <= 0) {
						fighters[activeIndex].stepLength = 101;
						advanceTurn();
					}
				}
				// The inactive flag set by state 16 lasts until this unit's next turn, when mode 4
				// is restored.
				if (fighters[activeIndex].inactive) {
					fighters[activeIndex].setMode((byte) 4);
					fighters[activeIndex].inactive = false;
					return;
				}
				break;

			case 3:
				// The AI decides only once the strip slide has finished.
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				if (slideMax == slideOffset) {
					// Roll 0–9. Rolls 0 and 1 try a skill from role columns 17 or 18, chosen by
					// frame parity, if it is defined and timer 5 is clear. Rolls 2 and 3 queue
					// pendingSkill from column 16 before a normal attack. Every other roll is a
					// plain attack.
					int roll = Util.randomInt(10);
					short[] roleData = RoleData.getRoleProData(fighters[activeIndex].type);
					int pick = GameCanvas.frameCounter % 2;
					pendingSkill = -1;
					switch (roll) {
						case 0:
						case 1:
							if (roleData[pick + 17] != -1 && fighters[activeIndex].effectTimers[5][0] <= 0) {
								actionType = RoleData.getSkillData(roleData[pick + 17])[8];
								currentSkillId = roleData[pick + 17];
								animStep = 0;
								switch (actionType) {
									case 0:
										targetIndex = -100;
										break;
									case 1:
										targetIndex = Util.randomInt(enemies.length);
										// Walks downward from a random start, wrapping, until it
										// finds a living entry; at least one must be alive. The
										// match is then turned into a fighters index through
										// unitId.
										while (enemies[targetIndex].getHp() <= 0) {
											if (--targetIndex < 0) {
												targetIndex = enemies.length - 1;
											}
										}
										for (int k = 0; k < fighters.length; k++) {
											if (fighters[k].unitId == enemies[targetIndex].unitId) {
												targetIndex = k;
												break;
											}
										}
										break;
									case 2:
										targetIndex = 100;
										break;
									case 3:
										targetIndex = Util.randomInt(GameCanvas.activeParty.length);
										while (GameCanvas.activeParty[targetIndex].getHp() <= 0) {
											if (--targetIndex < 0) {
												targetIndex = GameCanvas.activeParty.length - 1;
											}
										}
										for (int k = 0; k < fighters.length; k++) {
											if (fighters[k].unitId == GameCanvas.activeParty[targetIndex].unitId) {
												targetIndex = k;
												break;
											}
										}
										break;
									case 4:
										targetIndex = activeIndex;
										break;
									default:
										break;
								}
								setState((byte) 13);
								return;
							}
							chooseTarget();
							return;
						case 2:
						case 3:
							pendingSkill = (byte) RoleData.getRoleProData(fighters[activeIndex].type)[16];
							break;
						default:
							break;
					}
					chooseTarget();
					return;
				}
				break;

			// Player target choice. Left and right skip disabled enemies, so at least one must be
			// enabled. Confirm stores the damage with applyAttack and starts the attack in state
			// 6.
			case 4:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
					do {
						if (--targetIndex < 0) {
							targetIndex = enemies.length - 1;
						}
					} while (!enemies[targetIndex].enabled);
					enemies[targetIndex].setSelected(true);
					for (i = 0; i < fighters.length; i++) {
						if (fighters[i].unitId == enemies[targetIndex].unitId) {
							selectedIndex = i;
						}
					}
				}
				if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
					do {
						if (++targetIndex >= enemies.length) {
							targetIndex = 0;
						}
					} while (!enemies[targetIndex].enabled);
					enemies[targetIndex].setSelected(true);
					for (i = 0; i < fighters.length; i++) {
						if (fighters[i].unitId == enemies[targetIndex].unitId) {
							selectedIndex = i;
						}
					}
				}
				if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
					for (i = 0; i < fighters.length; i++) {
						if (fighters[i].unitId == enemies[targetIndex].unitId) {
							targetIndex = i;
							break;
						}
					}
					applyAttack(fighters[targetIndex], true, -1);
					setState((byte) 6);
				}
				if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) {
					break;
				}
				// Cancel puts the gauge back from stepOffset, undoing the cost paid in paint.
				// frontCount ends on the lowest index above 0 with hp left.
				for (i = fighters.length - 1; i > 0; i--) {
					if (fighters[i].hp > 0) {
						frontCount = i;
					}
				}
				fighters[activeIndex].stepLength = fighters[activeIndex].stepOffset;
				slideOffset = 0;
				fighters[targetIndex].blocked = false;
				targetIndex = 0;
				setState((byte) 2);
				return;

			case 6:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				switch (fighters[activeIndex].type) {
					case 0:
						switch (subState) {
							case 0:
								counterattack = false;
								dodging = false;
								// The attacker stops 30 pixels to the right of the target. With
								// savedX 180 and target x 60, targetX is 90, and the two half
								// steps move 180 to 135 to 90.
								savedX = fighters[activeIndex].pixelOffsetX;
								savedY = fighters[activeIndex].pixelOffsetY;
								targetX = fighters[targetIndex].pixelOffsetX + 30;
								targetY = fighters[targetIndex].pixelOffsetY;
								subState = 1;
								break;
							case 1:
								fighters[activeIndex].pixelOffsetX -= (savedX - targetX) / 2;
								fighters[activeIndex].pixelOffsetY -= (savedY - targetY) / 2;
								subState = 2;
								break;
							case 2:
								fighters[activeIndex].pixelOffsetX -= (savedX - targetX) / 2;
								fighters[activeIndex].pixelOffsetY -= (savedY - targetY) / 2;
								subState = 3;
								break;
							case 3:
								fighters[activeIndex].setMode((byte) 5);
								subState = 4;
								break;
							case 4:
								// Damage is applied when the attack animation reports a part at
								// offset 0, which is the hit frame.
								if (fighters[activeIndex].getFrameOffset(0) > 0) {
									fighters[targetIndex].takeDamage(fighters[targetIndex].pendingDamage);
									fighters[targetIndex].setMode((byte) 7);
								}
								if (fighters[activeIndex].done) {
									fighters[activeIndex].setMode((byte) 4);
									// After the swing, a living target triggers the timing prompt
									// when hitCheck passes (roll at most 80 out of
									// randomInt(100)).
									if (fighters[targetIndex].hp > 0 && hitCheck(true)) {
										if (fighters[activeIndex].statusIcon == null) {
											fighters[activeIndex].statusIcon = new CartoonPlayer(GameCanvas.qteAnim);
										}
										shakeTime = shakeMax;
										fighters[activeIndex].statusIcon.setGroup(0);
										GameCanvas.resetKeys();
										subState = 5;
										break;
									}
									fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
									fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
									subState = 7;
								}
								break;
							case 5:
								// 连击判定：计时器降到 10 以下时按键才算成功
								if (shakeTime > 0) {
									shakeTime -= 2;
								}
								if (shakeTime > 10) {
									if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
										shakeTime = shakeMax;
										fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
										fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
										fighters[activeIndex].statusIcon = null;
										subState = 7;
									}
								} else if (shakeTime != 0 && (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5))) {
									shakeTime = 0;
									counterattack = true;
									fighters[activeIndex].statusIcon.setGroup(1);
									applyAttack(fighters[targetIndex], true, -1);
								}
								// The prompt ends once its icon animation finishes and either the
								// window has run out or the press landed.
								if (fighters[activeIndex].statusIcon != null && fighters[activeIndex].statusIcon.animationEnded
										&& (shakeTime <= 0 || counterattack)) {
									fighters[activeIndex].statusIcon = null;
									// A successful press switches to mode 16 for the second
									// strike, which applies damage on its own hit frame in case 6.
									if (counterattack) {
										fighters[activeIndex].setMode((byte) 16);
										subState = 6;
										break;
									}
									fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
									fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
									subState = 7;
								}
								break;
							case 6:
								if (fighters[activeIndex].getFrameOffset(0) > 0) {
									fighters[targetIndex].takeDamage(fighters[targetIndex].pendingDamage);
									fighters[targetIndex].setMode((byte) 7);
								}
								if (fighters[activeIndex].done) {
									fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
									fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
									fighters[activeIndex].setMode((byte) 4);
									subState = 7;
								}
								break;
							case 7:
								// Snaps back to the exact start, because the two halved steps can
								// be off by a pixel from integer division.
								fighters[activeIndex].pixelOffsetX = savedX;
								fighters[activeIndex].pixelOffsetY = savedY;
								fighters[activeIndex].setMode((byte) 4);
								subState = 8;
								break;
							case 8:
								if (fighters[activeIndex].done) {
									fighters[activeIndex].setMode((byte) 4);
									// A follow-up after the second strike is possible only when
									// counterattack is set and the roll is at most 10.
									if (fighters[targetIndex].hp > 0 && hitCheck(false)) {
										shakeTime = shakeMax;
										GameCanvas.resetKeys();
										subState = 9;
										break;
									}
									counterattack = false;
									dodging = false;
									effectAnim = null;
									// A defeated target's animation must finish before the turn
									// passes.
									if (fighters[targetIndex].hp <= 0) {
										if (fighters[targetIndex].isDone()) {
											advanceTurn();
											subState = 0;
										}
										break;
									}
									advanceTurn();
									subState = 0;
								}
								break;
							case 9:
								phaseCounter = 0;
								shakeTime = shakeMax;
								fighters[activeIndex].setMode((byte) 4);
								subState = 99;
								break;
							case 99:
								effectAnim = null;
								// phaseCounter starts at 0, so the turn passes on the tenth frame
								// of this step.
								if (phaseCounter++ > 8) {
									phaseCounter = 0;
									counterattack = false;
									dodging = false;
									advanceTurn();
									subState = 0;
								}
								break;
							default:
								break;
						}
						// Keys are cleared every frame of the attack, so presses outside the
						// timing window are dropped.
						GameCanvas.resetKeys();
						return;
					case 1:
						playRangedAttack();
						break;
					default:
						break;
				}
				return;

			// Enemy melee runs 0, 1, 22, 2, 33, 3, 4, 99: teleport 35 pixels left of the target,
			// swing, push the target back, hit, wait, return, restore the target, finish.
			case 7:
				switch (subState) {
					case 0:
						fighters[activeIndex].lastX = fighters[activeIndex].pixelOffsetX;
						fighters[activeIndex].lastY = fighters[activeIndex].pixelOffsetY;
						fighters[activeIndex].pixelOffsetX = fighters[targetIndex].pixelOffsetX - 35;
						fighters[activeIndex].pixelOffsetY = fighters[targetIndex].pixelOffsetY;
						fighters[activeIndex].setMode((byte) 4);
						fighters[activeIndex].updateAnimation();
						shakeTime = 0;
						subState = 1;
						break;
					case 1:
						fighters[activeIndex].setMode((byte) 5);
						fighters[activeIndex].updateAnimation();
						shakeTime = shakeMax;
						fighters[targetIndex].statusIcon = null;
						subState = 22;
						break;
					case 2:
						if (fighters[activeIndex].getFrameOffset(0) > 0) {
							// An inactive target skips its hit reaction and gains 5 mp instead.
							if (!fighters[targetIndex].inactive) {
								fighters[targetIndex].setMode((byte) 7);
								fighters[targetIndex].updateAnimation();
							} else {
								fighters[targetIndex].changeMp(5);
							}
							fighters[targetIndex].takeDamage(fighters[targetIndex].pendingDamage);
							byte id;
							// The queued effect lasts 3 turns (5 for effect 4). It is applied only
							// when the target's timer for it is not negative.
							if ((id = pendingSkill) >= 0 && fighters[targetIndex].effectTimers[id][0] >= 0) {
								int turns = 3;
								if (id == 4) {
									turns = 5;
								}
								fighters[targetIndex].setEffect(id, turns, (short) 0);
							}
							subState = 33;
						}
						break;
					case 3:
						// While stealing is set, a party target of type 0 or 3 strikes back before
						// the enemy leaves.
						if (stealing && fighters[targetIndex].hp > 0) {
							if (fighters[targetIndex].type != 0 && fighters[targetIndex].type != 3) {
								break;
							}
							fighters[targetIndex].dashTimer = 0;
							Hero defender = fighters[targetIndex];
							Hero attacker = fighters[activeIndex];
							switch (stealPhase) {
								case 0:
									// The defender waits until stealTries reaches 3, its fourth
									// frame, then steps 20 pixels toward the enemy and swings.
									if (stealTries++ > 2) {
										defender.pixelOffsetX -= 20;
										defender.setMode((byte) 5);
										defender.updateAnimation();
										stealTries = 0;
										stealPhase = 1;
									}
									break;
								case 1:
									if (defender.getFrameOffset(0) > 0) {
										attacker.setMode((byte) 7);
										attacker.updateAnimation();
									}
									if (defender.isDone()) {
										defender.setMode((byte) 4);
										defender.updateAnimation();
										stealPhase = 2;
									}
									break;
								case 2:
									attacker.pixelOffsetX = attacker.lastX;
									attacker.pixelOffsetY = attacker.lastY;
									stealPhase = 3;
									break;
								case 3: {
									effectType = 0;
									int attack = defender.getAttack();
									int defense = attacker.getDefense();
									int ratio = getDefenseRatio(defender.getSkillType(), attacker.getSkillType());
									int variance = Util.randomInt(6);
									int mult;
									if (defender.effectTimers[9][0] > 0) {
										mult = 200;
									} else if (defender.effectTimers[8][0] > 0) {
										mult = 50;
									} else {
										mult = 100;
									}
									// Example: defender attack 50, attacker defense 20, ratio 110,
									// multiplier 100, variance 3 gives 30 × 110 / 100 = 33, then
									// 33 + 3 = 36.
									attacker.takeDamage((attack - defense) * ratio / 100 * mult / 100 + variance);
									stealPhase = 4;
									break;
								}
								case 4:
									if (attacker.isDone()) {
										// An enemy killed by the counter-strike gets mode 13 and
										// gauge 101 and is re-sorted before the turn passes.
										if (attacker.hp <= 0) {
											attacker.setMode((byte) 13);
											attacker.updateAnimation();
											attacker.stepLength = 101;
											sortFighters(fighters);
											defender.active = false;
											flag = false;
											stealing = false;
											advanceTurn();
											stealPhase = 0;
										} else {
											stealPhase = 5;
										}
									}
									break;
								case 5:
									defender.active = false;
									flag = false;
									stealing = false;
									if (attacker.dashTimer <= 0) {
										advanceTurn();
									}
									stealPhase = 0;
									GameCanvas.resetKeys();
									break;
								default:
									break;
							}
							break;
						}
						fighters[activeIndex].pixelOffsetX = fighters[activeIndex].lastX;
						fighters[activeIndex].pixelOffsetY = fighters[activeIndex].lastY;
						subState = 4;
						break;
					case 4:
						if (fighters[targetIndex].active) {
							fighters[targetIndex].pixelOffsetX -= 20;
							fighters[targetIndex].setMode((byte) 4);
							fighters[targetIndex].updateAnimation();
						}
						subState = 99;
						break;
					case 22:
						if (fighters[targetIndex].active) {
							fighters[targetIndex].pixelOffsetX += 20;
						}
						subState = 2;
						break;
					case 33:
						if (fighters[activeIndex].isDone()) {
							fighters[activeIndex].setMode((byte) 4);
							fighters[activeIndex].updateAnimation();
							subState = 3;
						}
						break;
					case 99:
						// A defeated target gets mode 13 and gauge 101 and is re-sorted. This step
						// repeats each frame until the target's dash timer runs out.
						if (fighters[targetIndex].hp <= 0) {
							fighters[targetIndex].hp = 0;
							fighters[targetIndex].setMode((byte) 13);
							fighters[targetIndex].stepLength = 101;
							sortFighters(fighters);
						}
						fighters[targetIndex].active = false;
						shakeTime = shakeMax;
						if (fighters[targetIndex].dashTimer <= 0) {
							advanceTurn();
							subState = 0;
						}
						fighters[targetIndex].critHit = false;
						flag = false;
						break;
					default:
						break;
				}
				GameCanvas.resetKeys();
				return;

			case 8:
			case 9:
				switch (subState) {
					case 0:
						// turnTimer-- < 0 first holds when the timer reads -1, so from 10 the
						// delay lasts 12 frames.
						if (turnTimer-- < 0) {
							subState = 1;
							return;
						}
						break;
					case 1:
						if (slideOffset < slideMax) {
							slideOffset += 2;
						}
						// After the slide, re-sort, expire effects and reset the strip before the
						// next countdown.
						if (slideOffset == slideMax) {
							sortFighters(fighters);
							for (i = fighters.length - 1; i > 0; i--) {
								if (fighters[i].hp > 0) {
									frontCount = i;
								}
								fighters[i].removeExpiredEffects();
							}
							countdown = defaultTimer;
							slidingIndex = -1;
							slideOffset = 0;
							turnTimer = 10;
							subState = 0;
							setState((byte) 1);
							return;
						}
						break;
					default:
						return;
				}
				break;

			case 10:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
					// While the "not enough spirit" popup is up, navigation is ignored and confirm
					// only closes the popup.
					if (notEnoughSpirit) {
						return;
					}
					if (--menuIndex < 0) {
						menuIndex = itemList.length - 1;
					}
				}
				if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
					if (notEnoughSpirit) {
						return;
					}
					if (++menuIndex > itemList.length - 1) {
						menuIndex = 0;
					}
				}
				if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
					if (notEnoughSpirit) {
						notEnoughSpirit = false;
						return;
					}
					currentSkillId = itemList[menuIndex];
					// The mp cost is skill data column 9.
					if (fighters[activeIndex].getMp() < RoleData.getSkillData(currentSkillId)[9]) {
						notEnoughSpirit = true;
						return;
					}
					switch (actionType = RoleData.getSkillData(currentSkillId)[8]) {
						case 1:
							// Uses the actor's unitId as its activeParty index, which requires
							// unitId to equal that member's slot.
							targetIndex = fighters[activeIndex].unitId;
							GameCanvas.activeParty[targetIndex].setSelected(true);
							break;
						case 3:
							for (i = enemies.length - 1; i > 0; i--) {
								if (enemies[i].enabled) {
									targetIndex = i;
								}
							}
							enemies[targetIndex].setSelected(true);
							break;
						default:
							break;
					}
					GameCanvas.resetKeys();
					// menuIndex is reset here; from state 10 the durability charge in state 12
					// never reads it.
					menuIndex = 0;
					setState((byte) 12);
				}
				if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) {
					break;
				}
				if (notEnoughSpirit) {
					notEnoughSpirit = false;
				}
				for (i = fighters.length - 1; i > 0; i--) {
					if (fighters[i].hp > 0) {
						frontCount = i;
					}
				}
				fighters[activeIndex].stepLength = fighters[activeIndex].stepOffset;
				slideOffset = 0;
				menuIndex = 0;
				setState((byte) 2);
				return;

			case 11:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				// The equipped-item menu (the actor's status slots). Slots 1 to length-2 are
				// browsed, skipping id 0.
				if (fighters[activeIndex].hasStatusEffect()) {
					if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
						if (notEnoughSpirit) {
							return;
						}
						for (i = fighters.length - 1; i > 0; i--) {
							if (fighters[i].hp > 0) {
								frontCount = i;
							}
						}
						fighters[activeIndex].stepLength = fighters[activeIndex].stepOffset;
						slideOffset = 0;
						menuIndex = 0;
						setState((byte) 2);
					}
					if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
						if (notEnoughSpirit) {
							return;
						}
						do {
							if (--menuIndex < 1) {
								menuIndex = fighters[activeIndex].statusEffects.length - 2;
							}
						} while (fighters[activeIndex].statusEffects[menuIndex][0] == 0);
					}
					if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
						if (notEnoughSpirit) {
							return;
						}
						do {
							if (++menuIndex > fighters[activeIndex].statusEffects.length - 2) {
								menuIndex = 1;
							}
						} while (fighters[activeIndex].statusEffects[menuIndex][0] == 0);
					}
					if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
						break;
					}
					// The skill is item data column 1. Its use needs durability of at least item
					// column 4 and mp of at least skill column 9. Otherwise the popup opens, and
					// drawItemPanel picks its text by durability.
					currentSkillId = RoleData.getItemData(fighters[activeIndex].statusEffects[menuIndex][0])[1];
					short durability = fighters[activeIndex].statusEffects[menuIndex][1];
					if (notEnoughSpirit) {
						notEnoughSpirit = false;
						return;
					}
					if (durability >= RoleData.getItemData(fighters[activeIndex].statusEffects[menuIndex][0])[4]
							&& fighters[activeIndex].getMp() >= RoleData.getSkillData(currentSkillId)[9]) {
						switch (actionType = RoleData.getSkillData(currentSkillId)[8]) {
							case 1:
								targetIndex = fighters[activeIndex].unitId;
								GameCanvas.activeParty[targetIndex].setSelected(true);
								break;
							case 3:
								targetIndex = 0;
								enemies[targetIndex].setSelected(true);
								break;
							default:
								break;
						}
						setState((byte) 12);
						return;
					}
					notEnoughSpirit = true;
					return;
				}
				break;

			// Confirms the target. Codes 0, 2 and 4 go straight to the skill; codes 1 and 3 wait
			// for a choice. Cancel returns to prevState, whose setup runs again.
			case 12:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				switch (actionType) {
					case 0:
						targetIndex = 100;
						fighters[activeIndex].setSelected(false);
						if (prevState == 11) {
							// Durability is charged before menuIndex is cleared, because
							// consumeDurability reads the slot at menuIndex.
							consumeDurability(fighters[activeIndex].statusEffects[menuIndex][0]);
							menuIndex = 0;
						}
						fighters[activeIndex].consumeMp(RoleData.getSkillData(currentSkillId)[9]);
						setState((byte) 13);
						return;
					case 1:
						if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
							if (--targetIndex < 0) {
								targetIndex = (short) (GameCanvas.activeParty.length - 1);
							}
							GameCanvas.activeParty[targetIndex].setSelected(true);
						}
						if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
							if (++targetIndex >= GameCanvas.activeParty.length) {
								targetIndex = 0;
							}
							GameCanvas.activeParty[targetIndex].setSelected(true);
						}
						if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
							for (i = 0; i < fighters.length; i++) {
								if (fighters[i].unitId == GameCanvas.activeParty[targetIndex].unitId) {
									targetIndex = i;
									break;
								}
							}
							if (prevState == 11) {
								consumeDurability(fighters[activeIndex].statusEffects[menuIndex][0]);
								menuIndex = 0;
							}
							fighters[activeIndex].consumeMp(RoleData.getSkillData(currentSkillId)[9]);
							setState((byte) 13);
						}
						if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) {
							break;
						}
						fighters[targetIndex].setSelected(false);
						targetIndex = 0;
						setState(prevState);
						return;
					case 2:
						targetIndex = -100;
						fighters[activeIndex].setSelected(false);
						if (prevState == 11) {
							consumeDurability(fighters[activeIndex].statusEffects[menuIndex][0]);
							menuIndex = 0;
						}
						fighters[activeIndex].consumeMp(RoleData.getSkillData(currentSkillId)[9]);
						setState((byte) 13);
						return;
					case 3:
						if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
							do {
								if (--targetIndex < 0) {
									targetIndex = enemies.length - 1;
								}
							} while (!enemies[targetIndex].enabled);
							for (i = 0; i < fighters.length; i++) {
								if (fighters[i].unitId == enemies[targetIndex].unitId) {
									selectedIndex = i;
								}
							}
							enemies[targetIndex].setSelected(true);
						}
						if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
							do {
								if (++targetIndex >= enemies.length) {
									targetIndex = 0;
								}
							} while (!enemies[targetIndex].enabled);
							for (i = 0; i < fighters.length; i++) {
								if (fighters[i].unitId == enemies[targetIndex].unitId) {
									selectedIndex = i;
								}
							}
							enemies[targetIndex].setSelected(true);
						}
						if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
							for (i = 0; i < fighters.length; i++) {
								if (fighters[i].unitId == enemies[targetIndex].unitId) {
									targetIndex = i;
									break;
								}
							}
							if (prevState == 11) {
								consumeDurability(fighters[activeIndex].statusEffects[menuIndex][0]);
								menuIndex = 0;
							}
							if (currentSkillId == 58) {
								// 偷窃：第一次得到第一件物品，第二次得到第二件
								short itemA = RoleData.rolePro[findRoleIndex(fighters[targetIndex].type)][20];
								short itemB = RoleData.rolePro[findRoleIndex(fighters[targetIndex].type)][21];
								// A steal needs both drop ids non-negative; a roll of at most 80
								// succeeds. pendingState stops at 3, so a third success adds
								// nothing and shows the failure text. The mp cost is paid either
								// way.
								if (itemA >= 0 && itemB >= 0) {
									if (Util.randomInt(100) <= 80) {
										stealSuccess = true;
										if (fighters[targetIndex].pendingState < 3) {
											fighters[targetIndex].pendingState++;
										} else {
											fighters[targetIndex].pendingState = 3;
										}
										switch (fighters[targetIndex].pendingState) {
											case 1:
												RoleData.addItem(itemA, (short) 1);
												break;
											case 2:
												RoleData.addItem(itemB, (short) 1);
												break;
											default:
												break;
										}
									} else {
										stealSuccess = false;
									}
								}
							}
							fighters[activeIndex].consumeMp(RoleData.getSkillData(currentSkillId)[9]);
							setState((byte) 13);
						}
						if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) {
							break;
						}
						fighters[targetIndex].setSelected(false);
						targetIndex = 0;
						setState(prevState);
						return;
					case 4:
						targetIndex = activeIndex;
						if (prevState == 11) {
							consumeDurability(fighters[activeIndex].statusEffects[menuIndex][0]);
							menuIndex = 0;
						}
						fighters[activeIndex].consumeMp(RoleData.getSkillData(currentSkillId)[9]);
						setState((byte) 13);
						return;
					default:
						return;
				}
				break;

			case 13:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				// Skills 20 and 25 heal one target, 21 and 55 heal the whole party, 58 plays the
				// steal approach, and all others go through playEffect.
				switch (currentSkillId) {
					case 20:
						effectType = 2;
						playSupportSkill((byte) 0, (byte) 20);
						return;
					case 21:
					case 55:
						effectType = 2;
						switch (subState) {
							case 0:
								fighters[activeIndex].setMode((byte) 6);
								subState = 1;
								return;
							case 1:
								if (fighters[activeIndex].isDone()) {
									fighters[activeIndex].setMode((byte) 4);
									subState = 2;
									return;
								}
								break;
							case 2:
								// Every living party member is healed by computeDamage's result,
								// which here serves as the heal amount.
								for (i = 0; i < GameCanvas.activeParty.length; i++) {
									if (GameCanvas.activeParty[i].hp > 0) {
										if (currentSkillId == 55) {
											currentEffect = RoleData.getSkillData(55);
										} else {
											currentEffect = RoleData.getSkillData(21);
										}
										int amount = computeDamage(currentEffect, GameCanvas.activeParty[i], fighters[activeIndex]);
										GameCanvas.activeParty[i].heal(amount);
									}
									subState = 99;
								}
								return;
							case 99:
								if (phaseCounter++ > 8) {
									phaseCounter = 0;
									animations = null;
									advanceTurn();
									subState = 0;
								}
								break;
							default:
								break;
						}
						return;
					case 25:
						effectType = 2;
						playSupportSkill((byte) 0, (byte) 25);
						return;
					case 58:
						// Steal animation: two half steps in, a hit reaction with no damage, two
						// half steps back (clamped so as not to pass the start), then the result
						// popup.
						switch (subState) {
							case 0:
								savedX = fighters[activeIndex].pixelOffsetX;
								savedY = fighters[activeIndex].pixelOffsetY;
								targetX = fighters[targetIndex].pixelOffsetX + 30;
								targetY = fighters[targetIndex].pixelOffsetY;
								subState = 1;
								break;
							case 1:
								if (fighters[activeIndex].done) {
									fighters[activeIndex].pixelOffsetX -= (savedX - targetX) / 2;
									fighters[activeIndex].pixelOffsetY -= (savedY - targetY) / 2;
									subState = 2;
								}
								break;
							case 2:
								fighters[activeIndex].pixelOffsetX -= (savedX - targetX) / 2;
								fighters[activeIndex].pixelOffsetY -= (savedY - targetY) / 2;
								if (fighters[activeIndex].done) {
									subState = 3;
								}
								break;
							case 3:
								if (fighters[activeIndex].done) {
									subState = 4;
								}
								break;
							case 4:
								if (fighters[activeIndex].getFrameOffset(0) > 0) {
									fighters[targetIndex].setMode((byte) 7);
									subState = 5;
								}
								break;
							case 5:
								if (fighters[activeIndex].done) {
									fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
									fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
									subState = 6;
								}
								break;
							case 6:
								fighters[activeIndex].pixelOffsetX += (savedX - targetX) / 2;
								fighters[activeIndex].pixelOffsetY += (savedY - targetY) / 2;
								if (fighters[activeIndex].pixelOffsetX > savedX) {
									fighters[activeIndex].pixelOffsetX = savedX;
								}
								if (fighters[activeIndex].pixelOffsetY > savedY) {
									fighters[activeIndex].pixelOffsetY = savedY;
								}
								if (fighters[activeIndex].done) {
									fighters[activeIndex].pixelOffsetX = savedX;
									fighters[activeIndex].pixelOffsetY = savedY;
									subState = 7;
								}
								break;
							case 7:
								if (fighters[activeIndex].done) {
									fighters[activeIndex].setMode((byte) 4);
									subState = 8;
								}
								break;
							case 8:
								// delayTimer-- <= 0 first holds at 0, so the popup stays up for 21
								// frames before the turn passes.
								delayTimer = 20;
								subState = 99;
								break;
							case 99:
								if (delayTimer-- <= 0) {
									delayTimer = 0;
									advanceTurn();
									subState = 0;
								}
								break;
							default:
								break;
						}
						GameCanvas.resetKeys();
						return;
					default:
						playEffect(activeIndex, targetIndex, currentEffect);
						break;
				}
				break;

			// Victory: wait, split experience, show the exp box, show loot, then show level-ups.
			// Phases 3, 4 and 6 wait for action 5 or confirm.
			case 14:
				switch (lootPhase) {
					case 0:
						for (i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0 && GameCanvas.activeParty[i].isDone()) {
								GameCanvas.activeParty[i].setMode((byte) 4);
								GameCanvas.activeParty[i].updateAnimation();
							}
						}
						// checkTimeout(8) first returns true on its ninth call. Experience is the
						// sum of each enemy's getExpToNextLevel.
						if (checkTimeout(8)) {
							int total = 0;
							for (int k = 0; k < enemies.length; k++) {
								total += enemies[k].getExpToNextLevel();
							}
							rewardTotal = total;
							for (int k = 0; k < GameCanvas.activeParty.length; k++) {
								if (GameCanvas.activeParty[k].hp <= 0) {
									deadCount++;
								}
							}
							cycleCount = 0;
							lootPhase = 1;
						}
						break;
					case 1:
						for (i = 0; i < GameCanvas.activeParty.length; i++) {
							// Each member, fallen ones included, is given rewardTotal divided by
							// the number of survivors: 90 exp, three members and one fallen gives
							// 45 each.
							GameCanvas.activeParty[i].pendingExp = rewardTotal / (GameCanvas.activeParty.length - deadCount);
							GameCanvas.activeParty[i].addExp(GameCanvas.activeParty[i].pendingExp);
							lootPhase = 2;
						}
						break;
					case 2:
						if (checkTimeout(15)) {
							cycleCount = 0;
							lootPhase = 3;
							GameCanvas.resetKeys();
						}
						break;
					case 3:
						if (!GameCanvas.consumeAction(5) && !GameCanvas.isConfirmPressed()) {
							break;
						}
						lootPhase = 4;
						break;
					case 4:
						if (!GameCanvas.consumeAction(5) && !GameCanvas.isConfirmPressed()) {
							break;
						}
						// Souls come from row 0, and items from later rows with a positive count.
						if (lootTable != null) {
							Hero.souls += lootTable[0][1];
							for (int k = 1; k < lootTable.length; k++) {
								if (lootTable[k][1] > 0) {
									RoleData.addItem(lootTable[k][0], lootTable[k][1]);
								}
							}
						}
						lootPhase = 5;
						break;
					case 5:
						for (i = 0; i < GameCanvas.activeParty.length; i++) {
							GameCanvas.activeParty[i].updateLevelUp();
						}
						if (allPartyFinished()) {
							lootPhase = 6;
						}
						break;
					case 6:
						if (!GameCanvas.consumeAction(5) && !GameCanvas.isConfirmPressed()) {
							break;
						}
						for (i = 0; i < GameCanvas.activeParty.length; i++) {
							GameCanvas.activeParty[i].animPhase = 0;
						}
						if (InventoryScreen.actionPending) {
							if (GameCanvas.selectedIndex > 0) {
								RoleData.addItem(GameCanvas.selectedIndex, (short) 1);
							}
							RoleData.addItem((short) 0, (short) 1);
						}
						lootPhase = 99;
						break;
					case 99:
						// battleStep 6 hands control back to GameCanvas, and lootPhase is cleared
						// for the next battle.
						GameCanvas.battleStep = 6;
						lootPhase = 0;
						break;
					default:
						break;
				}
				return;

			case 15:
				// Defeat: a 6-frame wait, then 16 frames each of the result text and a second
				// wait. After that it exits with battleStep 7 if hasNextStage is set, or shows the
				// black message for 51 frames.
				switch (lootPhase) {
					case 0:
						if (checkTimeout(5)) {
							cycleCount = 0;
							lootPhase = 1;
						}
						break;
					case 1:
						if (checkTimeout(15)) {
							cycleCount = 0;
							lootPhase = 2;
						}
						break;
					case 2:
						if (checkTimeout(15)) {
							if (hasNextStage) {
								GameCanvas.battleStep = 7;
								lootPhase = 0;
								break;
							}
							lootPhase = 99;
						}
						break;
					case 99:
						if (checkTimeout(50)) {
							GameCanvas.battleStep = 7;
							lootPhase = 0;
						}
						break;
					default:
						break;
				}
				return;

			case 16:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				switch (subState) {
					// Mode 18 with +10 mp; the inactive flag makes later hits give 5 mp instead of
					// a hit reaction, until this unit's next turn.
					case 0:
						fighters[activeIndex].setMode((byte) 18);
						fighters[activeIndex].changeMp(10);
						fighters[activeIndex].inactive = true;
						subState = 1;
						break;
					case 1:
						if (fighters[activeIndex].isDone()) {
							subState = 2;
						}
						break;
					case 2:
						if (slideOffset >= slideMax) {
							advanceTurn();
							subState = 0;
						}
						break;
					default:
						break;
				}
				GameCanvas.resetKeys();
				return;

			case 17:
				switch (subState) {
					case 0: {
						// Escape chance is 60 plus 10 per level the actor has over enemies[0]:
						// level 8 against 10 gives 40, and success needs a roll of at most 40.
						int chance = 60 + (fighters[activeIndex].level - enemies[0].level) * 10;
						if (Util.randomInt(100) <= chance) {
							subState = 1;
							return;
						}
						subState = 2;
						return;
					}
					case 1:
						flashing = true;
						// idleTimer++ > 10 holds on the twelfth frame. Until then flashing is set;
						// then control leaves with battleStep 7 and the state resets to 0.
						if (idleTimer++ > 10) {
							GameCanvas.battleStep = 7;
							idleTimer = 0;
							subState = 0;
							setState((byte) 0);
							flashing = false;
						}
						break;
					case 2:
						waiting = true;
						if (idleTimer++ > 5) {
							idleTimer = 0;
							subState = 3;
							waiting = false;
						}
						break;
					case 3:
						// A failed escape still pays the turn cost and goes through state 18's
						// slide before the turn passes.
						fighters[activeIndex].stepOffset = fighters[activeIndex].stepLength;
						fighters[activeIndex].stepLength += 100 - fighters[activeIndex].getSpeed();
						updateLeader(fighters);
						subState = 0;
						setState((byte) 18);
						break;
					default:
						break;
				}
				return;

			case 18:
				if (slideOffset < slideMax) {
					slideOffset += 2;
				}
				if (slideOffset == slideMax) {
					advanceTurn();
				}
				return;

			case 23:
				// The "no item equipped" notice waits for confirm, then undoes the turn cost and
				// reopens the menu.
				if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
					break;
				}
				for (i = fighters.length - 1; i > 0; i--) {
					if (fighters[i].hp > 0) {
						frontCount = i;
					}
				}
				fighters[activeIndex].stepLength = fighters[activeIndex].stepOffset;
				slideOffset = 0;
				menuIndex = 0;
				setState((byte) 2);
				return;

			default:
				break;
		}
	}

	/**
	 * Single-target heal: casting animation, heal by computeDamage's result if the target lives,
	 * then a 10-frame pause before the turn passes. The mode argument is not read.
	 */
	private void playSupportSkill(byte mode, byte skillId) {
		switch (subState) {
			case 0:
				fighters[activeIndex].setMode((byte) 6);
				subState = 1;
				return;
			case 1:
				if (fighters[activeIndex].isDone()) {
					fighters[activeIndex].setMode((byte) 4);
					subState = 2;
					return;
				}
				break;
			case 2:
				if (fighters[targetIndex].hp > 0) {
					currentEffect = RoleData.getSkillData(skillId);
					int value = computeDamage(currentEffect, fighters[targetIndex], fighters[activeIndex]);
					fighters[targetIndex].heal(value);
				} else {
					fighters[targetIndex].heal(0);
				}
				subState = 99;
				return;
			case 99:
				if (phaseCounter++ > 8) {
					phaseCounter = 0;
					animations = null;
					advanceTurn();
					subState = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Result = ((attack + bonus - defense) × eff[3] / 10 + eff[4]) scaled by two element factors,
	 * doubled under timer 9 or halved under timer 8, plus 0–5 variance. Example: attack 40, bonus
	 * 2 × 5 + 3 = 13, defense 20, eff[3] 15, eff[4] 5: 33 × 15 / 10 = 49, + 5 = 54, × 110 / 100 =
	 * 59, × 90 / 100 = 53.
	 */
	private int computeDamage(short[] eff, Hero target, Hero attacker) {
		int attack = attacker.getAttack();
		short level = attacker.getLevel();
		int def = target.getDefense();
		short rate = eff[3];
		short flat = eff[4];
		int bonus = RoleData.getRoleProData(attacker.type)[11] * level + RoleData.getRoleProData(attacker.type)[12];
		// Both factors use the element in column 1 of currentSkillId's row, not of eff, so the two
		// rows must belong to the same skill.
		int attackerRatio = getHitRatio(attacker.getSkillType(), RoleData.getSkillData(currentSkillId)[1]);
		int targetRatio = getHitRatio(target.getSkillType(), RoleData.getSkillData(currentSkillId)[1]);
		int variance = Util.randomInt(6);
		int dmg = ((attack + bonus - def) * rate / 10 + flat) * attackerRatio / 100 * targetRatio / 100;
		if (attacker.effectTimers[9][0] > 0) {
			dmg <<= 1;
		} else if (attacker.effectTimers[8][0] > 0) {
			dmg >>= 1;
		}
		return dmg + variance;
	}

	/**
	 * 应用效果：targetType 为 -100（敌方全体）、100（我方全体）或 fighters 下标
	 */
	private void applyEffect(int targetType, int column, short[] skill) {
		// skill[column] picks the kind of effect (playEffect calls with columns 2 and 5). Codes
		// 10–18 and 31 set status effects 0–8 and 9 for 5 turns, with skill[column + 1] as their
		// value. Code -1 means none.
		switch (skill[column]) {
			case -1:
				return;
			case 0: {
				// Flat heal of skill[3] × level + skill[4]; a level-10 caster with 4 and 20 heals
				// 60.
				int amount = skill[3] * fighters[activeIndex].getLevel() + skill[4];
				effectType = 2;
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].heal(amount);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].heal(amount);
							}
						}
						return;
					default:
						if (fighters[targetIndex].hp > 0) {
							fighters[targetIndex].heal(amount);
							return;
						}
						return;
				}
			}
			case 1:
				effectType = 0;
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								int eff = computeDamage(skill, enemies[i], fighters[activeIndex]);
								enemies[i].takeDamage(Math.abs(eff));
								enemies[i].setMode((byte) 7);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								int eff = computeDamage(skill, GameCanvas.activeParty[i], fighters[activeIndex]);
								GameCanvas.activeParty[i].takeDamage(Math.abs(eff));
								if (!GameCanvas.activeParty[i].inactive) {
									GameCanvas.activeParty[i].setMode((byte) 7);
								}
								if (GameCanvas.activeParty[i].inactive) {
									GameCanvas.activeParty[i].changeMp(5);
								}
							}
						}
						return;
					default: {
						// targetType equals targetIndex here, because playEffect passes
						// targetIndex through. Math.abs makes a negative formula result still
						// count as damage.
						int eff = computeDamage(skill, fighters[targetType], fighters[activeIndex]);
						fighters[targetIndex].takeDamage(Math.abs(eff));
						if (!fighters[targetIndex].inactive) {
							fighters[targetIndex].setMode((byte) 7);
							return;
						}
						fighters[targetIndex].changeMp(5);
						return;
					}
				}
			case 10:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 0, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 0, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 0, 5, skill[column + 1]);
						return;
				}
			case 11:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 1, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 1, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 1, 5, skill[column + 1]);
						return;
				}
			case 12:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 2, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 2, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 2, 5, skill[column + 1]);
						return;
				}
			case 13:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 3, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 3, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 3, 5, skill[column + 1]);
						return;
				}
			case 14:
				effectType = 0;
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 4, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 4, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 4, 5, skill[column + 1]);
						return;
				}
			case 15:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 5, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 5, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 5, 5, skill[column + 1]);
						return;
				}
			case 16:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 6, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 6, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 6, 5, skill[column + 1]);
						return;
				}
			case 17:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 7, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 7, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 7, 5, skill[column + 1]);
						return;
				}
			case 18:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 8, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 8, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 8, 5, skill[column + 1]);
						return;
				}
			case 31:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].setEffect((byte) 9, 5, skill[column + 1]);
							}
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							if (GameCanvas.activeParty[i].hp > 0) {
								GameCanvas.activeParty[i].setEffect((byte) 9, 5, skill[column + 1]);
							}
						}
						return;
					default:
						fighters[targetIndex].setEffect((byte) 9, 5, skill[column + 1]);
						return;
				}
			// Heals the single target by the fixed amount in the next column, whatever the target
			// code.
			case 32:
				effectType = 2;
				fighters[targetIndex].heal(skill[column + 1]);
				return;
			case 33:
				switch (targetType) {
					case -100:
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].clearMidEffects();
						}
						return;
					case 100:
						for (int i = 0; i < GameCanvas.activeParty.length; i++) {
							GameCanvas.activeParty[i].clearMidEffects();
						}
						return;
					default:
						fighters[targetIndex].clearMidEffects();
						return;
				}
			case 34: {
				// 30% 几率一击扣光剩余生命
				effectType = 0;
				int damage = 0;
				// Targets for which isLocked is true never take the instant kill; otherwise damage
				// is 0.
				if (Util.randomInt(100) < 30 && !fighters[targetIndex].isLocked()) {
					damage = fighters[targetIndex].hp;
				}
				fighters[targetIndex].takeDamage(damage);
				fighters[targetIndex].setMode((byte) 7);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Linear scan where the last match wins; an id with no match falls back to row 0.
	 */
	private static int findRoleIndex(int heroId) {
		int index = 0;
		for (int i = 0; i < RoleData.rolePro.length; i++) {
			if (RoleData.rolePro[i][0] == heroId) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Steps: casting pose, create the effect animation, hit reactions, apply both effect columns,
	 * wait for the animation, wait for the enemies, a short pause, then pass the turn.
	 */
	private void playEffect(int actor, int target, short[] eff) {
		switch (animStep) {
			case 0:
				fighters[actor].setMode((byte) 6);
				fighters[actor].updateAnimation();
				animStep = 1;
				return;
			case 1:
				if (fighters[actor].done) {
					fighters[actor].setMode((byte) 4);
					// The animation comes from skill data column 10 (through getEffectCartoon) and
					// its group from column 11. Whole-side targets play it near the screen centre,
					// single targets at the target's position.
					effectAnim = new CartoonPlayer(getEffectCartoon(RoleData.skillData[findSkillIndex(currentSkillId)][10]));
					effectAnim.setGroup(RoleData.skillData[findSkillIndex(currentSkillId)][11]);
					switch (target) {
						case -100:
							effectAnim.flipMode = fighters[actor].fillColor;
							effectAnim.posX = (GameCanvas.screenWidth >> 1) + 20;
							effectAnim.posY = (GameCanvas.screenHeight >> 1) + 15;
							break;
						case 100:
							effectAnim.flipMode = fighters[actor].fillColor;
							effectAnim.posX = (GameCanvas.screenWidth >> 1) + 20;
							effectAnim.posY = (GameCanvas.screenHeight >> 1) + 15;
							break;
						default:
							effectAnim.flipMode = fighters[actor].fillColor;
							effectAnim.posX = fighters[target].pixelOffsetX;
							effectAnim.posY = fighters[target].pixelOffsetY;
							break;
					}
					animStep = 2;
					return;
				}
				break;
			case 2:
				// A part on layer 1 triggers hit reactions (when eff[2] is 1); a part on layer 0
				// triggers the actual effect, applied once before moving on.
				if (effectAnim.getPartCount(1) > 0) {
					fighters[actor].setMode((byte) 4);
					if (eff[2] == 1) {
						switch (target) {
							case -100:
								for (int k = 0; k < enemies.length; k++) {
									if (enemies[k].hp > 0) {
										enemies[k].setMode((byte) 7);
									}
								}
								break;
							case 100:
								for (int k = 0; k < GameCanvas.activeParty.length; k++) {
									if (GameCanvas.activeParty[k].hp > 0) {
										GameCanvas.activeParty[k].setMode((byte) 7);
									}
								}
								break;
							default:
								fighters[targetIndex].setMode((byte) 7);
								break;
						}
					}
				}
				if (effectAnim.getPartCount(0) > 0) {
					applyEffect(target, 2, eff);
					applyEffect(target, 5, eff);
					animStep = 3;
					return;
				}
				break;
			case 3:
				if (effectAnim.animationEnded) {
					effectAnim = null;
					animStep = 4;
					return;
				}
				break;
			case 4:
				// Any enemy reporting isDone is enough to move on.
				for (int k = 0; k < enemies.length; k++) {
					if (enemies[k].isDone()) {
						animStep = 5;
					}
				}
				return;
			case 5:
				// counter2++ > 5 holds on the seventh frame.
				if (counter2++ > 5) {
					counter2 = 0;
					animStep = 0;
					advanceTurn();
				}
				break;
			default:
				break;
		}
	}

	/** 准备战斗：有敌人没有掉落表时不生成战利品 */
	public final void prepareBattle() {
		// If any enemy's role column 19 is negative, the loop breaks and lootTable stays {{0, 0}}.
		// Otherwise each enemy adds souls in the range of drop columns 1–2 and rolls item pairs
		// (id, percent chance) from column 3 on. Duplicate ids add to the existing row's count,
		// and a drop pair of {7, 30} has a 30-in-100 chance of adding one item 7.
		timerTick = 0;
		lootTable = new short[1][2];
		short n = 0;
		while (true) {
			if (n >= enemies.length) {
				lootTable = new short[1][2];
				for (short e = 0; e < enemies.length; e++) {
					int index = findRoleIndex(enemies[e].type);
					short dropId = RoleData.rolePro[index][19];
					int dropIndex = findDropIndex(dropId);
					lootTable[0][1] += (short) Util.randomRange(RoleData.dropData[dropIndex][1], RoleData.dropData[dropIndex][2]);
					for (short j = 3; j < RoleData.dropData[dropIndex].length; j += 2) {
						if (RoleData.dropData[dropIndex][j] != -1 && RoleData.dropData[dropIndex][j + 1] != -1
								&& Util.randomInt(100) < RoleData.dropData[dropIndex][j + 1]) {
							short itemId = RoleData.dropData[dropIndex][j];
							short k = 0;
							while (true) {
								if (k >= lootTable.length) {
									short[] lootRow = {itemId, 1};
									lootTable = Util.insertRow(lootTable, (short) lootTable.length, lootRow);
									break;
								}
								if (lootTable[k][0] == itemId) {
									lootTable[k][1]++;
									break;
								}
								k++;
							}
						}
					}
				}
				break;
			}
			int index = findRoleIndex(enemies[n].type);
			if (RoleData.rolePro[index][19] < 0) {
				break;
			}
			n++;
		}
		initSpeedTable();
		battleReady = true;
	}

	/** 重置 */
	public final void reset() {
		// Dead party members come back with 1 hp, and fighters and enemies are dropped. When
		// InventoryScreen.actionPending is set, GameCanvas moves to state 27.
		if (fighters != null) {
			for (int i = 0; i < fighters.length; i++) {
				fighters[i].resetBattleState();
			}
		}
		turnTimer = 10;
		fighters = null;
		enemies = null;
		for (int i = 0; i < GameCanvas.activeParty.length; i++) {
			if (GameCanvas.activeParty[i].hp <= 0) {
				GameCanvas.activeParty[i].hp = 1;
			}
			GameCanvas.activeParty[i].resetBattleState();
		}
		deadCount = 0;
		phaseCounter = 0;
		cursor = 0;
		cycleCount = 0;
		GameCanvas.selectedIndex = -1;
		timerTick = 0;
		if (InventoryScreen.actionPending) {
			GameCanvas.setState((byte) 27);
			GameCanvas.resetKeys();
		}
	}

	/**
	 * Returns true on the call after limit earlier calls, and on every later call until the caller
	 * zeroes cycleCount.
	 */
	private static boolean checkTimeout(int limit) {
		if (cycleCount++ >= limit) {
			return true;
		}
		return false;
	}

	/**
	 * Any non-zero defeated shows the loss text.
	 */
	private static void drawResult(Graphics canvas, int defeated) {
		String text = "战斗胜利";
		if (defeated != 0) {
			text = "战斗失败";
		}
		canvas.setColor(16711680);
		canvas.drawString(text, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
	}

	/**
	 * frontCount becomes the slot after the last unit whose gauge is below fighters[0]'s, or equal
	 * to it with a lower unitId. For {70, 15, 30, 90} it is 3, where the acting unit will land
	 * after re-sorting.
	 */
	private static void updateLeader(PathMover[] units) {
		short key = units[0].stepLength;
		frontCount = 0;
		for (short i = 0; i < units.length; i++) {
			if (key > units[i].stepLength) {
				frontCount = i + 1;
			}
			if (key == units[i].stepLength && units[0].unitId > units[i].unitId) {
				frontCount = i + 1;
			}
		}
	}

	/**
	 * In-place exchange sort by stepLength, then unitId. {30, 10, 30} with unitIds {2, 5, 1}
	 * becomes gauges {10, 30, 30} with unitIds {5, 1, 2}.
	 */
	public static void sortFighters(PathMover[] units) {
		for (int i = 0; i < units.length; i++) {
			for (int j = i + 1; j < units.length; j++) {
				if (units[j].stepLength < units[i].stepLength) {
					PathMover temp = units[j];
					units[j] = units[i];
					units[i] = temp;
				}
				if (units[j].stepLength == units[i].stepLength && units[j].unitId < units[i].unitId) {
					PathMover temp = units[j];
					units[j] = units[i];
					units[i] = temp;
				}
			}
		}
	}

	/**
	 * Cursor 0 gives 50 to 200 rising. Cursors 1 to 5 give 20 to 170 rotated right by cursor - 1
	 * places: cursor 3 gives {140, 170, 20, 50, 80, 110}.
	 */
	private static void initSpeedTable() {
		switch (cursor) {
			case 0:
				speedTable[0] = 50;
				speedTable[1] = 80;
				speedTable[2] = 110;
				speedTable[3] = 140;
				speedTable[4] = 170;
				speedTable[5] = 200;
				break;
			case 1:
				speedTable[0] = 20;
				speedTable[1] = 50;
				speedTable[2] = 80;
				speedTable[3] = 110;
				speedTable[4] = 140;
				speedTable[5] = 170;
				return;
			case 2:
				speedTable[0] = 170;
				speedTable[1] = 20;
				speedTable[2] = 50;
				speedTable[3] = 80;
				speedTable[4] = 110;
				speedTable[5] = 140;
				return;
			case 3:
				speedTable[0] = 140;
				speedTable[1] = 170;
				speedTable[2] = 20;
				speedTable[3] = 50;
				speedTable[4] = 80;
				speedTable[5] = 110;
				return;
			case 4:
				speedTable[0] = 110;
				speedTable[1] = 140;
				speedTable[2] = 170;
				speedTable[3] = 20;
				speedTable[4] = 50;
				speedTable[5] = 80;
				return;
			case 5:
				speedTable[0] = 80;
				speedTable[1] = 110;
				speedTable[2] = 140;
				speedTable[3] = 170;
				speedTable[4] = 20;
				speedTable[5] = 50;
				return;
			default:
				break;
		}
	}

	/**
	 * Stores the hit in target.pendingDamage; the attack animation applies it later. Example:
	 * attack 50, defense 30, ratio 100, multiplier 100, variance 2 gives 22, +10 = 32, and 42 with
	 * counterattack set. A lucky roll with hit true adds (attack - defense) × ratio / 100 once
	 * more.
	 */
	private void applyAttack(Hero target, boolean hit, int counterType) {
		target.dashTimer = 0;
		int attack = fighters[activeIndex].getAttack();
		int defense = target.getDefense();
		int ratio = getDefenseRatio(fighters[activeIndex].getSkillType(), target.getSkillType());
		int variance = Util.randomInt(6);
		int mult;
		if (fighters[activeIndex].effectTimers[9][0] > 0) {
			mult = 200;
		} else if (fighters[activeIndex].effectTimers[8][0] > 0) {
			mult = 50;
		} else {
			mult = 100;
		}
		target.pendingDamage = (attack - defense) * ratio / 100 * mult / 100 + variance;
		if (fighters[activeIndex].rollLuck() && hit) {
			target.pendingDamage += (attack - defense) * ratio / 100;
		}
		target.pendingDamage += 10;
		if (counterattack) {
			target.pendingDamage += 10;
		}
		// counterType 1 halves the total and sets effectType 0; 0 and -1 leave it unchanged.
		switch (counterType) {
			case 0:
				return;
			case 1:
				effectType = 0;
				target.pendingDamage >>= 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Element factor for computeDamage. Type 0 against element 1, 1 against 2, and 2 against 0
	 * give 110; the reverse pairs give 90. Type 3 and unknown codes give 100.
	 */
	private static int getHitRatio(int critRate, int camp) {
		int result = 100;
		switch (critRate) {
			case 0:
				switch (camp) {
					case 0:
						result = 100;
						break;
					case 1:
						result = 110;
						break;
					case 2:
						result = 90;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (camp) {
					case 0:
						result = 90;
						break;
					case 1:
						result = 100;
						break;
					case 2:
						result = 110;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (camp) {
					case 0:
						result = 110;
						break;
					case 1:
						result = 90;
						break;
					case 2:
						result = 100;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 3:
				result = 100;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Factor for plain attacks. Attacker 0 against 2, 1 against 0, and 2 against 1 give 110; the
	 * reverse pairs give 90; the rest give 100.
	 */
	private static int getDefenseRatio(int critRate, int camp) {
		int result = 100;
		switch (critRate) {
			case 0:
				switch (camp) {
					case 0:
						result = 100;
						break;
					case 1:
						result = 90;
						break;
					case 2:
						result = 110;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 1:
				switch (camp) {
					case 0:
						result = 110;
						break;
					case 1:
						result = 100;
						break;
					case 2:
						result = 90;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 2:
				switch (camp) {
					case 0:
						result = 90;
						break;
					case 1:
						result = 110;
						break;
					case 2:
						result = 100;
						break;
					case 3:
						result = 100;
						break;
					default:
						break;
				}
				break;
			case 3:
				result = 100;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Enemy plain attack. It finds a living party member (at least one must live) and converts it
	 * to a fighters index. It stores the damage with a possible crit bonus and starts state 7 from
	 * sub-step 0. critHit stays set until state 7 finishes.
	 */
	private void chooseTarget() {
		subState = 0;
		targetIndex = Util.randomInt(GameCanvas.activeParty.length);
		while (GameCanvas.activeParty[targetIndex].getHp() <= 0) {
			if (--targetIndex < 0) {
				targetIndex = GameCanvas.activeParty.length - 1;
			}
		}
		for (int i = 0; i < fighters.length; i++) {
			if (fighters[i].unitId == GameCanvas.activeParty[targetIndex].unitId) {
				targetIndex = i;
				break;
			}
		}
		Util.randomInt(100);
		if (Util.randomInt(100) <= fighters[activeIndex].getLuck()) {
			fighters[targetIndex].critHit = true;
		}
		int attack = fighters[activeIndex].getAttack();
		int defense = fighters[targetIndex].getDefense();
		int ratio = getDefenseRatio(fighters[activeIndex].getSkillType(), fighters[targetIndex].getSkillType());
		int variance = Util.randomInt(6);
		int mult;
		if (fighters[activeIndex].effectTimers[9][0] > 0) {
			mult = 200;
		} else if (fighters[activeIndex].effectTimers[8][0] > 0) {
			mult = 50;
		} else {
			mult = 100;
		}
		fighters[targetIndex].pendingDamage = (attack - defense) * ratio / 100 * mult / 100 + variance;
		effectType = 0;
		// The crit bonus and delta style 1 apply only to a target that is neither inactive nor
		// active.
		if (!fighters[targetIndex].inactive && !fighters[targetIndex].active && fighters[targetIndex].critHit) {
			effectType = 1;
			fighters[targetIndex].pendingDamage += (attack - defense) * ratio / 100;
		}
		setState((byte) 7);
	}

	/**
	 * Ranged attack for type-1 attackers: a projectile hops start, midpoint, target, waiting for
	 * each animation to end, and the damage lands on arrival. A timed press can launch a second
	 * projectile through sub-steps 6, 77, 78 and 7.
	 */
	private void playRangedAttack() {
		switch (subState) {
			case 0:
				counterattack = false;
				dodging = false;
				savedX = fighters[activeIndex].pixelOffsetX;
				// Both positions sit 30 pixels up so the projectile flies at body height.
				savedY = fighters[activeIndex].pixelOffsetY - 30;
				targetX = fighters[targetIndex].pixelOffsetX + 30;
				targetY = fighters[targetIndex].pixelOffsetY - 30;
				fighters[activeIndex].setMode((byte) 5);
				subState = 1;
				break;
			case 1:
				// timerTick++ > 12 holds on the fourteenth frame of the wind-up.
				if (timerTick++ > 12) {
					timerTick = 0;
					(walkAnim = new CartoonPlayer(GameCanvas.flyingBallAnim)).setGroup(0);
					walkAnim.posX = savedX;
					walkAnim.posY = savedY;
					subState = 2;
				}
				break;
			case 2:
				if (walkAnim.animationEnded) {
					// Since savedX is the actor's x, this is the midpoint: from 60 toward 180 it
					// lands at 60 - (-120 / 2) = 120.
					walkAnim.posX = fighters[activeIndex].pixelOffsetX - (savedX - targetX) / 2;
					walkAnim.posY = fighters[activeIndex].pixelOffsetY - 30 - (savedY - targetY) / 2;
					subState = 3;
				}
				break;
			case 3:
				if (walkAnim.animationEnded) {
					walkAnim.posX = targetX;
					walkAnim.posY = targetY;
					fighters[targetIndex].takeDamage(fighters[targetIndex].pendingDamage);
					fighters[targetIndex].setMode((byte) 7);
					subState = 4;
				}
				break;
			case 4:
				if (fighters[activeIndex].isDone()) {
					fighters[activeIndex].setMode((byte) 4);
				}
				if (walkAnim.animationEnded) {
					walkAnim = null;
					if (fighters[targetIndex].hp > 0 && hitCheck(true)) {
						if (fighters[activeIndex].statusIcon == null) {
							fighters[activeIndex].statusIcon = new CartoonPlayer(GameCanvas.qteAnim);
						}
						shakeTime = shakeMax;
						fighters[activeIndex].statusIcon.setGroup(0);
						GameCanvas.resetKeys();
						subState = 5;
						break;
					}
					fighters[activeIndex].setMode((byte) 4);
					subState = 99;
				}
				break;
			// Same timing window as melee: presses at 14 or 12 cancel, presses from 10 to 2 fire a
			// second shot with the counterattack bonus.
			case 5:
				if (shakeTime > 0) {
					shakeTime -= 2;
				}
				if (shakeTime > 10) {
					if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5)) {
						shakeTime = shakeMax;
						fighters[activeIndex].setMode((byte) 4);
						fighters[activeIndex].statusIcon = null;
						subState = 99;
					}
				} else if (shakeTime != 0 && (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5))) {
					shakeTime = 0;
					fighters[activeIndex].statusIcon.setGroup(1);
					fighters[activeIndex].setMode((byte) 5);
					counterattack = true;
					applyAttack(fighters[targetIndex], true, -1);
				}
				if (fighters[activeIndex].statusIcon != null && fighters[activeIndex].statusIcon.animationEnded
						&& (shakeTime <= 0 || counterattack)) {
					fighters[activeIndex].statusIcon = null;
					shakeTime = shakeMax;
					if (counterattack) {
						subState = 6;
						break;
					}
					fighters[activeIndex].setMode((byte) 4);
					subState = 99;
				}
				break;
			case 6:
				if (timerTick++ > 12) {
					timerTick = 0;
					(walkAnim = new CartoonPlayer(GameCanvas.flyingBallAnim)).setGroup(0);
					walkAnim.posX = savedX;
					walkAnim.posY = savedY;
					subState = 77;
				}
				break;
			case 7:
				if (walkAnim.animationEnded) {
					walkAnim = null;
					if (fighters[targetIndex].hp > 0 && hitCheck(false)) {
						shakeTime = shakeMax;
						GameCanvas.resetKeys();
						subState = 8;
						break;
					}
					fighters[activeIndex].setMode((byte) 4);
					subState = 99;
				}
				break;
			case 8:
				shakeTime = 0;
				dodging = false;
				if (shakeTime > 0) {
					shakeTime--;
				}
				if (shakeTime == 0) {
					shakeTime = shakeMax;
					phaseCounter = 0;
					shakeTime = shakeMax;
					fighters[activeIndex].setMode((byte) 4);
					subState = 99;
				}
				break;
			case 9:
				if (timerTick++ > 12) {
					timerTick = 0;
					if (effectAnim == null) {
						(effectAnim = new CartoonPlayer(GameCanvas.iceAnim)).setGroup(1);
						effectAnim.posX = GameCanvas.screenWidth >> 1;
						effectAnim.posY = GameCanvas.screenHeight >> 1;
					}
					subState = 10;
				}
				break;
			case 10:
				for (int i = 0; i < enemies.length; i++) {
					if (effectAnim.getPartCount(0) > 0 && enemies[i].hp > 0) {
						currentEffect = RoleData.getKillSkillData(71);
						applyAttack(enemies[i], false, 1);
						enemies[i].takeDamage(enemies[i].pendingDamage);
						enemies[i].setMode((byte) 7);
					}
				}
				if (effectAnim.animationEnded) {
					fighters[activeIndex].setMode((byte) 4);
					effectAnim = null;
					subState = 11;
				}
				break;
			case 11:
				if (fighters[targetIndex].done) {
					phaseCounter = 0;
					shakeTime = shakeMax;
					subState = 99;
				}
				break;
			case 77:
				if (walkAnim.animationEnded) {
					walkAnim.posX = fighters[activeIndex].pixelOffsetX - (savedX - targetX) / 2;
					walkAnim.posY = fighters[activeIndex].pixelOffsetY - 30 - (savedY - targetY) / 2;
					subState = 78;
				}
				break;
			case 78:
				if (walkAnim.animationEnded) {
					walkAnim.posX = targetX;
					walkAnim.posY = targetY;
					fighters[targetIndex].takeDamage(fighters[targetIndex].pendingDamage);
					fighters[activeIndex].setMode((byte) 4);
					fighters[targetIndex].setMode((byte) 7);
					subState = 7;
				}
				break;
			case 99:
				// The turn passes only after the target's reaction animation has finished.
				if (fighters[targetIndex].isDone()) {
					fighters[activeIndex].statusIcon = null;
					advanceTurn();
					animations = null;
					counterattack = false;
					dodging = false;
					subState = 0;
				}
				break;
			default:
				break;
		}
		GameCanvas.resetKeys();
	}

	/**
	 * Checks for a wiped-out side. Equal flags start the next turn: re-sort, reset the strip and
	 * countdown, state 1. A wiped-out party leads to state 15, and wiped-out enemies to state 14,
	 * unlocking a stage when InventoryScreen.actionPending is set.
	 */
	private void advanceTurn() {
		boolean teamADefeated = true;
		boolean teamBDefeated = true;
		for (int i = 0; i < GameCanvas.activeParty.length; i++) {
			if (GameCanvas.activeParty[i].hp > 0) {
				fighters[i].setSelected(false);
				teamADefeated = false;
				break;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].hp > 0) {
				fighters[i].setSelected(false);
				teamBDefeated = false;
			}
		}
		if (teamADefeated == teamBDefeated) {
			nextMode = 0;
			sortFighters(fighters);
			for (int i = fighters.length - 1; i > 0; i--) {
				if (fighters[i].hp > 0) {
					frontCount = i;
				}
			}
			countdown = defaultTimer;
			slidingIndex = -1;
			slideOffset = 0;
			setState((byte) 1);
			return;
		}
		if (teamADefeated) {
			nextMode = 1;
			effectType = -1;
			if (InventoryScreen.actionPending) {
				nextMode = -1;
			}
			setState((byte) 15);
			return;
		}
		if (teamBDefeated) {
			if (InventoryScreen.actionPending) {
				RoleData.unlockStage(RoleData.stageProgress[InventoryScreen.selectedIndex][0]);
			}
			nextMode = -1;
			effectType = -1;
			setState((byte) 14);
			return;
		}
	}

	/**
	 * Type 0 gives the ice animation, types 3–6 give null, and every other type gives the fire
	 * animation.
	 */
	public static Cartoon getEffectCartoon(int type) {
		Cartoon result = null;
		switch (type) {
			case 0:
				result = GameCanvas.iceAnim;
				break;
			case 1:
				result = GameCanvas.fireAnim;
				break;
			case 2:
				result = GameCanvas.fireAnim;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				break;
			default:
				result = GameCanvas.fireAnim;
				break;
		}
		return result;
	}

	/**
	 * Linear scan where the last match wins; an unknown id gives row 0.
	 */
	private static short findSkillIndex(short skillId) {
		short index = 0;
		for (short i = 0; i < RoleData.skillData.length; i++) {
			if (RoleData.skillData[i][0] == skillId) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Lists status slots 1 to length-2 in 20-pixel rows, writing 未装备 where the item data is null.
	 * The popup text matches update state 11's test: durability below item column 4 shows the
	 * "cannot use" text, anything else the spirit text.
	 */
	private static void drawItemPanel(Graphics canvas) {
		int itemY = (GameCanvas.screenHeight - 150 >> 1) - 40;
		drawFrame(canvas, 2, itemY, GameCanvas.screenWidth - 4, 170);
		canvas.drawImage(InventoryScreen.confirmImage, 2, itemY + 160 + 1, 0);
		canvas.drawImage(InventoryScreen.backImage, 2 + GameCanvas.screenWidth - 4 - InventoryScreen.backImage.getWidth(), itemY + 160 + 1, 0);
		short attribId = fighters[activeIndex].statusEffects[menuIndex][0];
		short consumeSpirit = RoleData.getItemData(attribId)[1];
		byte durability = (byte) fighters[activeIndex].statusEffects[menuIndex][1];
		Util.setColor(canvas, 16698179);
		Util.drawText(canvas, "法器：", 10, itemY + 10, 0);
		Util.setColor(canvas, -1);
		Util.drawText(canvas, RoleData.getItemName(attribId)[0], 27 + (GameCanvas.fontCharWidth << 1), itemY + 10, 0);
		Util.setColor(canvas, 16698179);
		Util.drawText(canvas, "耐久：", 172, itemY + 10, 0);
		Util.setColor(canvas, -1);
		Util.drawText(canvas, new StringBuffer().append("").append(durability).toString(), 222, itemY + 10, 0);
		Util.setColor(canvas, 16698179);
		for (int i = 1; i < fighters[activeIndex].statusEffects.length - 1; i++) {
			if (i == menuIndex) {
				Util.setColor(canvas, -1);
			} else {
				Util.setColor(canvas, 9013127);
			}
			if (RoleData.getItemData(fighters[activeIndex].statusEffects[i][0]) != null) {
				Util.drawText(canvas, RoleData.getSkillText(RoleData.getItemData(fighters[activeIndex].statusEffects[i][0])[1])[0],
						14, itemY + 10 + i * 20, 0);
				Util.drawText(canvas, RoleData.getSkillText(RoleData.getItemData(fighters[activeIndex].statusEffects[i][0])[1])[1],
						105, itemY + 10 + i * 20, 0);
			} else if (RoleData.getItemData(fighters[activeIndex].statusEffects[i][0]) == null) {
				Util.drawText(canvas, "未装备", 14, itemY + 10 + i * 20, 0);
			}
		}
		Util.setColor(canvas, 16698179);
		Util.drawText(canvas, "消耗神", 87, itemY + 52 + 90, 0);
		Util.setColor(canvas, -1);
		Util.drawText(canvas, new StringBuffer().append("").append(RoleData.getSkillData(consumeSpirit)[9]).toString(), 147, itemY + 52 + 90, 0);
		if (notEnoughSpirit) {
			InventoryScreen.drawPlainPanel(canvas, (GameCanvas.screenWidth - 100 >> 1) - 10, 100, 120, 50);
			if (GameCanvas.frameCounter % 3 != 0) {
				Util.setColor(canvas, -1);
			} else {
				Util.setColor(canvas, 16711680);
			}
			if (durability < RoleData.getItemData(attribId)[4]) {
				Util.drawText(canvas, "无法使用", (GameCanvas.screenWidth - 100 >> 1) + 12, 118, 0);
			} else {
				Util.drawText(canvas, "“神”不足。", (GameCanvas.screenWidth - 100 >> 1) + 8, 118, 0);
			}
			canvas.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, 140 - GameCanvas.frameCounter % 2, 17);
		}
	}

	/** 扣除当前法器的耐久 */
	private static void consumeDurability(short index) {
		// The argument is an item id. Its column 4 is subtracted from the durability in the
		// actor's slot at menuIndex, so callers must run this before clearing menuIndex.
		short cost = RoleData.getItemData(index)[4];
		fighters[activeIndex].statusEffects[menuIndex][1] -= cost;
	}

	/**
	 * The attacker side passes on a roll of at most 80. The follow-up side needs counterattack set
	 * and a roll of at most 10.
	 */
	private static boolean hitCheck(boolean isAttacker) {
		boolean over = false;
		int roll = Util.randomInt(100);
		if (isAttacker) {
			if (roll <= 80) {
				over = true;
			}
		} else {
			if (!counterattack) {
				return false;
			}
			if (roll <= 10) {
				over = true;
			}
		}
		return over;
	}

	/**
	 * Fills the box inset by 4 pixels and draws three 1-pixel rings in three colours going inward,
	 * leaving the outermost pixel undrawn; drawFrame fills the whole rectangle instead.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h, int fill) {
		g.setColor(fill);
		g.fillRect(x + 4, y + 4, w - 8, h - 8);
		g.setColor(1431786);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.setColor(31407);
		g.drawLine(x + 2, y + 2, x + w - 4, y + 2);
		g.drawLine(x + 2, y + h - 3, x + w - 4, y + h - 3);
		g.drawLine(x + 2, y + 2, x + 2, y + h - 4);
		g.drawLine(x + w - 3, y + 2, x + w - 3, y + h - 3);
		g.setColor(347253);
		g.drawLine(x + 3, y + 3, x + w - 5, y + 3);
		g.drawLine(x + 3, y + h - 4, x + w - 5, y + h - 4);
		g.drawLine(x + 3, y + 3, x + 3, y + h - 5);
		g.drawLine(x + w - 4, y + 3, x + w - 4, y + h - 4);
	}

	/**
	 * A 60-pixel bar at the bottom with one 85-pixel column per member; portraits exist only for
	 * types 0 and 1. The hp and mp rows use fixed y positions from 284 to 305, not panelY, and
	 * read each hero through findHero.
	 */
	private void drawPartyBar(Graphics g) {
		panelX = 0;
		panelY = GameCanvas.screenHeight - 60;
		panelW = 240;
		panelH = 60;
		drawBox(g, panelX, panelY + 1, panelW, panelH, 1201750);
		for (int i = 0; i < GameCanvas.activeParty.length; i++) {
			int top = panelY;
			short heroId = GameCanvas.activeParty[i].type;
			int left = 7 + i * 85;
			g.setColor(16777215);
			if (heroId == 0) {
				g.drawImage(bzlImage, left + 20, top + 10, 0);
			}
			if (heroId == 1) {
				g.drawImage(bzyImage, left + 20, top + 10, 0);
			}
			InventoryScreen.drawWideNumber(g, InventoryScreen.digitsImage, left + 60, 284, GameCanvas.findHero(heroId).getHp(), GameCanvas.findHero(heroId).getMaxHp());
			InventoryScreen.drawImageShadow(g, InventoryScreen.barImage, left + 43, 291, GameCanvas.findHero(heroId).getHp(), GameCanvas.findHero(heroId).getMaxHp());
			InventoryScreen.drawWideNumber(g, InventoryScreen.digitsImage, left + 60, 298, GameCanvas.findHero(heroId).getMp(), GameCanvas.findHero(heroId).getMaxMp());
			InventoryScreen.drawImageShadow(g, InventoryScreen.longBarImage, left + 43, 305, GameCanvas.findHero(heroId).getMp(), GameCanvas.findHero(heroId).getMaxMp());
		}
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(1201750);
		g.fillRect(x, y, w, h);
		g.setColor(1431786);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.setColor(31407);
		g.drawLine(x + 2, y + 2, x + w - 4, y + 2);
		g.drawLine(x + 2, y + h - 3, x + w - 4, y + h - 3);
		g.drawLine(x + 2, y + 2, x + 2, y + h - 4);
		g.drawLine(x + w - 3, y + 2, x + w - 3, y + h - 3);
		g.setColor(347253);
		g.drawLine(x + 3, y + 3, x + w - 5, y + 3);
		g.drawLine(x + 3, y + h - 4, x + w - 5, y + h - 4);
		g.drawLine(x + 3, y + 3, x + 3, y + h - 5);
		g.drawLine(x + w - 4, y + 3, x + w - 4, y + h - 4);
	}

	/**
	 * Clears keys while any member is still busy, so presses made during the level-up display are
	 * dropped.
	 */
	private static boolean allPartyFinished() {
		for (int i = 0; i < GameCanvas.activeParty.length; i++) {
			if (!GameCanvas.activeParty[i].finished) {
				GameCanvas.resetKeys();
				return false;
			}
		}
		return true;
	}

	/**
	 * Box height grows with the number of loot rows. A table holding only row 0 shows the "no
	 * items" text with the soul count. Listing stops at the first row whose id is -1.
	 */
	private void drawLoot(Graphics canvas, int left, int centerY, int boxW) {
		int boxY = centerY - (GameCanvas.charHeight * lootTable.length + 40 >> 1);
		InventoryScreen.drawPlainPanel(canvas, left - 20, boxY - 2, 190, GameCanvas.charHeight * lootTable.length + 50 + 4);
		Util.setColor(canvas, 16767884);
		int textW = GameCanvas.charWidth * 11;
		int headerX = GameCanvas.screenWidth - textW >> 1;
		if (lootTable.length == 1) {
			Util.drawText(canvas, "没有获得物品", GameCanvas.screenWidth >> 1, boxY + 2, 17);
			Util.drawText(canvas, "获得法魂  X  " + lootTable[0][1], GameCanvas.screenWidth >> 1, boxY + 2 + GameCanvas.charHeight, 17);
		} else {
			Util.drawText(canvas, "获得物品", GameCanvas.screenWidth >> 1, boxY + 2, 17);
			Util.setColor(canvas, -1);
			Util.drawText(canvas, "法魂  X  " + lootTable[0][1], GameCanvas.screenWidth >> 1, boxY + 3 + GameCanvas.charHeight, 17);
			for (int i = 1; i < lootTable.length && lootTable[i][0] != -1; i++) {
				short lootId = lootTable[i][0];
				int colorVal = -1;
				// 按物品编号的千位区分颜色
				switch (lootId / 1000) {
					case 4:
						colorVal = 16767884;
						break;
					case 5:
						colorVal = 9296613;
						break;
					case 6:
						colorVal = 15368180;
						break;
					case 7:
						colorVal = 9296613;
						break;
					case 9:
						colorVal = 11133353;
						break;
					default:
						break;
				}
				Util.setColor(canvas, colorVal);
				Util.drawText(canvas, RoleData.getItemName(lootTable[i][0])[0], headerX + GameCanvas.charWidth,
						boxY + 40 + 10 + (i - 1) * (5 + GameCanvas.charHeight), 0);
				Util.drawText(canvas, "  X  " + lootTable[i][1], headerX - GameCanvas.charWidth + textW,
						boxY + 10 + 40 + (i - 1) * (5 + GameCanvas.charHeight), 24);
			}
		}
		canvas.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1,
				boxY + GameCanvas.charHeight * lootTable.length + 40 + 10 - GameCanvas.frameCounter % 2, 17);
	}

	/**
	 * One status panel per member, stacked. The continue prompt appears only when all are
	 * finished, no item is selected, and InventoryScreen.actionPending is clear.
	 */
	private void drawAllies(Graphics canvas) {
		short panelWidth = GameCanvas.screenWidth;
		int panelHeight = GameCanvas.fontLineHeight * 3 + 6;
		for (int i = 0; i < GameCanvas.activeParty.length; i++) {
			GameCanvas.activeParty[i].drawStatusPanel(canvas, 0, 5 + (panelHeight + 2) * i, panelWidth, panelHeight);
		}
		if (allPartyFinished() && GameCanvas.selectedIndex < 0 && !InventoryScreen.actionPending) {
			canvas.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1,
					5 + (panelHeight + 2) * GameCanvas.activeParty.length - GameCanvas.frameCounter % 2, 17);
		}
	}

	/**
	 * Linear scan where the last match wins; it returns -1 when no drop row has this id.
	 */
	private static int findDropIndex(int monsterId) {
		int index = -1;
		for (int i = 0; i < RoleData.dropData.length; i++) {
			if (RoleData.dropData[i][0] == monsterId) {
				index = i;
			}
		}
		return index;
	}

}
