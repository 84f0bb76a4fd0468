/*
 * Runs a full-screen MIDP game on one canvas. A loop thread ticks about every 80 ms: it updates
 * the current screen and then paints it synchronously, and some screens also read keys inside
 * paint. A static state byte picks the screen, and four overlay flags are drawn over it and take
 * input first. Key events set bits that consumeAction and its helpers read and clear. Boot loading
 * creates shared objects one step per frame, and map loading reads per-map data files. The map
 * screen then moves actors, scans event triggers and exits, and hands fights to BattleScene
 * through battleStep.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores the single canvas in instance, so static helpers such as findThing, and
 * other classes, can reach its map data. Most fields are static and keep their values across a
 * return to the main menu unless one of the reset paths in run clears them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Cleared when the main menu starts a new adventure.
     */
    public static boolean ready = false;
    public static short selectedIndex = -1;
    private static MIDlet midlet = null;
    public static GameCanvas instance = null;
    /**
     * Milliseconds the last tick took. run sleeps for 80 minus this value, so a 30 ms tick sleeps
     * 50 ms and a tick of 80 ms or more does not sleep.
     */
    private long frameTime = 0L;
    private static Thread thread = null;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static Font font = null;
    /**
     * charWidth and charHeight are copies of fontCharWidth and fontLineHeight made in the
     * constructor. Layout code multiplies them by character counts, so every character is treated
     * as one fixed width.
     */
    public static byte charWidth = 0;
    public static byte charHeight = 0;
    public static byte fontCharWidth = 0;
    public static byte fontLineHeight = 0;
    /**
     * Kept apart from activeParty.length. The map loader sets it to 1 when it builds a new hero,
     * and removeHero lowers it by one.
     */
    public static byte partySize = 0;
    private InventoryScreen gameView = null;
    private boolean menuOpen = false;
    /**
     * Screen code that both paint and run switch on. Change it through setState, which also loads
     * or frees resources when entering states 6 and 9.
     */
    private static byte state = 0;
    /**
     * One bit per key that is down. keyPressed sets bits and keyReleased clears them. The bit
     * layout is given on consumeAction.
     */
    private static int heldKeys = 0;
    /**
     * Copy of heldKeys taken on every key press. keyReleased does not touch it, so a key pressed
     * and released between two frames is still seen once when a reader consumes its bit.
     */
    private static int pressedKeys = 0;
    /**
     * Map the loader in state 9 builds. A new game sets 3, an exit sets its target map, the
     * credits end sets 3, and a battle that ends the game sets 0.
     */
    public static short mapIndex = 0;
    /**
     * Draw list made by buildSpriteList: things, map enemies and NPCs, then the leading hero.
     * sortSprites puts it in order.
     */
    public PathMover[] actors = null;
    public BoxPusher[] things = null;
    private Hero[] enemies = null;
    public Walker[] npcs = null;
    public static Hero[] activeParty = null;
    public static Hero[] allHeroes = new Hero[4];
    /**
     * thingCount, enemyCount and npcCount say how many entries of things, enemies and npcs are
     * live. The loaders set them from the data file headers, and the map tick loops run over these
     * counts, not over the array lengths.
     */
    private short thingCount = 0;
    private short enemyCount = 0;
    /**
     * Values read from the head of the map's enemy file. Each one goes through byte on the way in,
     * so it lies in -128..127.
     */
    public static short[] enemyStats;
    public short npcCount = 0;
    /**
     * One ScriptPlayer per event of the current map, read by loadEvents. eventStart splits them
     * into two scan ranges in run.
     */
    private ScriptPlayer[] events = null;
    /**
     * Ten story counters, created in boot step 5. Event triggers test them. flags[0] also picks
     * the battle enemy level in drawBattle, and reaching 100 starts the closing text in
     * drawGameScreen.
     */
    public short[] flags = null;
    /**
     * Index into events of the script being run, set when a trigger fires. drawGameScreen and
     * currentEvent use it.
     */
    public short eventIndex = 0;
    /**
     * Events below this index are scanned on every map tick. Those at or above it are scanned only
     * on a tick with eventJump set. It is read from the last short of the event file.
     */
    private short eventStart = 0;
    /**
     * While true, the map tick skips actor updates and trigger scans, and drawGameScreen runs the
     * event script once per paint.
     */
    public boolean eventRunning = false;
    /**
     * Makes the next map tick scan the upper event range instead of the lower one and skip the
     * exit check. run clears it at the end of that tick.
     */
    public boolean eventJump = false;
    /**
     * Size of the black bars drawGameScreen paints at the top and bottom of the screen, 3 pixels
     * per unit. Each map load turns -1 into 10 and any other value into 0.
     */
    public byte shakeAmount = 0;
    /**
     * When true, the map view is painted solid black over the map and HUD. It is cleared when
     * returning to the menu or starting a new game.
     */
    public boolean screenCleared = false;
    /**
     * EventCommand objects that are updated on each painted frame while an event runs. The list is
     * created in boot step 5, so boot loading must reach that step before any map load empties it.
     */
    public Vector messages = null;
    public ScriptCommands battleState = null;
    /**
     * Each row holds three entry tiles as (row, column) pairs in columns 0..5, the target map in
     * 6, the target row and column in 7 and 8, and the facing in 9. Column 10 is a cooldown: while
     * it is positive the exit is skipped and the value drops by one each map tick. Event condition
     * kind 3 also reads it.
     */
    public short[][] exitZones = null;
    public Graphics currentGraphics = null;
    /**
     * Battle stage. 0 is on the map, 1 means a map enemy started a fight, 2 to 5 set up and run
     * BattleScene, and 6, 7 and 99 wind the fight down back to 0.
     */
    public static short battleStep = 0;
    /**
     * Pause overlay flag. paint draws the pause box, and run routes keys to it before the current
     * screen.
     */
    public static boolean inPauseMenu = false;
    /**
     * Save-prompt overlay. Confirming heals the party and opens the save slot screen, state 31.
     */
    public static boolean saveDialog = false;
    private static boolean dirty = false;
    /**
     * Fifteen 64-bit words of packed 1-bit or 2-bit fields, reached through setBitField and
     * getBitField. All are zeroed when a new game starts.
     */
    public long[] bitFlags = { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
    public static Image cachedImage = null;
    public static Cartoon qteAnim = null;
    public static Cartoon fireAnim = null;
    public static Cartoon iceAnim = null;
    public static Cartoon flyingBallAnim = null;
    private int boxWidth = 160;
    private int boxHeight = 196;
    /**
     * Instance initializers run before the constructor body sets screenWidth and screenHeight, so
     * for the first instance both are still 0 here. That gives boxY = (0 - 196) >> 1 = -98,
     * boxTopY = -98 + 142 + 30 + 30 + 15 = 119, and boxX = ((0 - 142) >> 1) + 50 + 50 - 12 = 17.
     * The shift binds after the subtraction.
     */
    private int boxY = GameCanvas.screenHeight - boxHeight >> 1;
    private int innerBoxHeight = 45;
    private int innerBoxWidth = 142;
    private int boxTopY = boxY + 142 + 30 + 30 + 15;
    private int boxX = (GameCanvas.screenWidth - innerBoxWidth >> 1) + 50 + 50 - 12;
    public static boolean openWapSite;
    /**
     * Counts ticks and wraps to 0 at 10000. frameCounter % 3 gives the 0..2 pixel bob of menu
     * arrows, and paint calls System.gc on every frame where frameCounter % 100 is 0.
     */
    public static int frameCounter = 0;
    /**
     * Runs 0 to 7 and restarts, advanced at the end of each tick.
     */
    private static int frameTick = 0;
    /**
     * When false, drawGameScreen skips the tile map and the map-name panel. captureSnapshot clears
     * it and step 0 of each map load sets it again.
     */
    private static boolean showHud = true;
    private String introText;
    public static boolean hideButton = false;
    /**
     * Index into enemies of the map enemy whose update moved battleStep to 1, or -1. drawBattle
     * uses it to set battle enemy levels and, at step 6, to stop that map enemy.
     */
    public static int escapedIndex = -1;
    private String[] mainMenuItems;
    /**
     * Save slot index 0..2 on the load screen (state 23) and the save screen (state 31). The save
     * branch of the map loader reads the slot it points at.
     */
    public static int menuCursor = 0;
    /**
     * Two header strings per save slot, shown on the slot cards. Its length of 3 bounds
     * menuCursor, and state 23 tests entry 0 before loading.
     */
    public static String[][] saveSlots = new String[3][2];
    public static short[][] slotData = new short[3][8];
    /**
     * Cursor shared by the main menu (items 0..5 in state 6) and the pause menu (items 0..2). Each
     * entry into either one resets it.
     */
    static byte subCursor = 0;
    /**
     * Step number for the boot loader (state 15) and the map loader (state 9). Each paint runs one
     * step, and drawProgressBar shows the number as a percent of 100.
     */
    private static short loadStep = 0;
    /**
     * 0 makes the map loader build the map from mapIndex. 1, set by the load screen, makes it
     * restore a save first, and that path sets it back to 0 when done.
     */
    public byte nextState;
    /**
     * Hint strings. setState picks one at random whenever a map load begins.
     */
    private static String[] tips = { "\u4e16\u4e0a\u5b58\u5728<\u706b>\u3001<\u51b0>\u3001<\u96f7>\u4e09\u79cd\u5c5e\u6027\uff0c\u8fd9\u4e09\u79cd\u5c5e\u6027\u76f8\u4e92\u514b\u5236\u3002\u76f8\u514b\u65f6\u6548\u679c\u63d0\u5347\uff0c\u88ab\u514b\u65f6\u6548\u679c\u524a\u5f31\u3002\u65e0\u5c5e\u6027\u5219\u4e0d\u53d7\u5c5e\u6027\u5f71\u54cd\u3002", "\u5728\u72b6\u6001\u83dc\u5355\u4e2d\u53ef\u4ee5\u4f7f\u7528\u6cd5\u9b42\u56de\u590d\u5168\u90e8\u961f\u53cb\u7684\u7cbe\u3002", "\u6cd5\u9b42\u80fd\u901a\u8fc7\u6253\u5230\u654c\u4eba\u83b7\u5f97\uff0c\u4e5f\u80fd\u4ece\u6cd5\u5668\u3001\u7d20\u6750\u4e2d\u62bd\u51fa\u3002", "\u6cd5\u5b9d\u53ef\u4ee5\u901a\u8fc7\u6ce8\u5165\u6cd5\u9b42\u6765\u6210\u957f\u5347\u7ea7\uff0c\u5347\u7ea7\u540e\u4f1a\u589e\u52a0\u65b0\u7684\u4ed9\u672f\u3002", "\u6cd5\u5668\u6218\u6597\u4e2d\u4f1a\u6d88\u8017\u5176\u8010\u4e45\u8010\u4e45\u6d88\u8017\u5b8c\u540e\u6cd5\u5668\u4f9d\u7136\u5b58\u5728\uff0c\u53ef\u4ee5\u4f5c\u4e3a\u5408\u6210\u7d20\u6750\u4f7f\u7528\u3002", "\u6bd2\uff1a\u6bcf\u56de\u5408\u51cf\u4e00\u5b9a\u8840\u91cf\u3002", "\u5c01\uff1a\u4e09\u56de\u5408\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd\u4e0e\u4ed9\u672f\u3002 ", "\u5b9a\uff1a\u4e09\u56de\u5408\u4e0d\u80fd\u4f7f\u7528\u653b\u51fb\u4e0e\u5fc5\u6740\u3002", "\u7720\uff1a\u4e09\u56de\u5408\u4e0d\u80fd\u884c\u52a8\uff0c\u53d7\u653b\u51fb\u89e3\u9664\u3002", "\u6655\uff1a\u4e0d\u80fd\u884c\u52a8\uff0c\u65e0\u6cd5\u53bb\u9664\u548c\u514d\u75ab\u3002", "\u6b66\u589e\uff1a\u4e94\u56de\u5408\u5185\uff0c\u589e\u52a0\u6b66\u529b\u6570\u503c\u3002", "\u9632\u589e\uff1a\u4e94\u56de\u5408\u5185\uff0c\u589e\u52a0\u9632\u5fa1\u6570\u503c\u3002", "\u901f\u589e\uff1a\u4e94\u56de\u5408\u5185\uff0c\u589e\u52a0\u901f\u5ea6\u6570\u503c\u3002", "\u6b66\u589e\uff1a\u4e94\u56de\u5408\u5185\uff0c\u589e\u52a0\u8fd0\u6c14\u6570\u503c\u3002", "\u6b66\u51cf\uff1a\u4e94\u56de\u5408\u5185\uff0c\u964d\u4f4e\u6b66\u529b\u6570\u503c\u3002", "\u9632\u51cf\uff1a\u4e94\u56de\u5408\u5185\uff0c\u964d\u4f4e\u9632\u5fa1\u6570\u503c\u3002", "\u901f\u51cf\uff1a\u4e94\u56de\u5408\u5185\uff0c\u964d\u4f4e\u901f\u5ea6\u6570\u503c\u3002", "\u6b66\u51cf\uff1a\u4e94\u56de\u5408\u5185\uff0c\u964d\u4f4e\u8fd0\u6c14\u6570\u503c\u3002", "\u5f53\u5c4f\u5e55\u4e2d\u51fa\u73b0\u6309\u952e\u7684\u63d0\u793a\u65f6\uff0c\u53ca\u65f6\u6309\u4e0b\u6309\u952e\uff0c\u5c06\u4f1a\u53d1\u52a8\u4e8c\u6b21\u653b\u51fb\u3001\u53cd\u51fb\u548c\u4e00\u5b9a\u7684\u51e0\u7387\u51fa\u73b0\u5fc5\u6740\u3002" };
    public int posX;
    public int posY;
    public static Cartoon arrowAnim;
    public static Cartoon monsterAnim;
    /**
     * Counts painted frames while the escape-refused message is shown, which is cleared after 6
     * frames.
     */
    private int escapeTimer;
    int[] tempTable;
    /**
     * Main-menu entrance countdown from 6 to 0, one per tick. While it is positive the menu throws
     * keys away, and the side arrows move apart as it drops.
     */
    private int slideOffset;
    private String[] aboutLines;
    /**
     * First visible row, shared by the about screen and the help tabs. Both reset it when they
     * open, switch tab or close.
     */
    private int scrollOffset;
    /**
     * Rows the about screen shows at once. Its 17 lines exceed 11, so it scrolls.
     */
    private int visibleLines;
    private String[] controlsLines;
    private String[] wrappedText;
    private String[] creditLines;
    /**
     * typeIndex is the line being revealed by drawDialogLines and typeTimer the tick within that
     * line, from 0 to 10.
     */
    private int typeIndex;
    private int typeTimer;
    /**
     * Top y of the credit roll. It starts at 300, near the bottom of the 20-pixel-high clip band,
     * and moves up.
     */
    private int scrollY;
    private Image logoImage;
    private int logoIndex;
    /**
     * Single-element holder for the time the current logo appeared. 0 means no logo yet, which
     * makes the first timing check in state 3 pass at once.
     */
    private long[] logoTime;
    private String[] storyLines;
    /**
     * storyLength is the last character index of the current monologue line, storyPos the last
     * revealed index, and storyPage the index into storyLines. textStyles holds one animation
     * stage per character.
     */
    private int storyLength;
    private byte[] textStyles;
    private int storyPos;
    private int storyPage;
    /**
     * Set by the map loader when it builds a new hero, so the load ends in the monologue (state
     * 29) instead of the map.
     */
    private boolean storyFlag;
    /**
     * Return-to-menu confirmation overlay, opened from the pause menu. It takes priority over the
     * pause overlay in both paint and run.
     */
    private boolean confirmReturn;
    private static boolean enableLog = false;
    /**
     * Help overlay opened from the pause menu. While it is set, paint draws only the help screen
     * over the current state and run feeds it keys.
     */
    private static boolean inSubMenu = false;
    private String[] pauseItems;
    /**
     * Rows the help screen shows before it switches to scrolling with arrows.
     */
    private int maxVisibleRows;
    private String[] topMenuItems;
    private int topMenuIndex;
    private String title;
    private String helpText;
    private String synopsis;
    private String[] controlsText;
    private String[] displayLines;
    /**
     * Battle placements: row 0 for one hero, row 1 for two heroes as x, y pairs, row 2 for one
     * enemy and row 3 for two. drawBattle adds 30 to each coordinate.
     */
    private short[][] spawnPositions;
    public static Cartoon whiteDragonAnim = null;
    public static Cartoon whiteSpiritAnim = null;
    public static Cartoon npcAnim = null;
    public static Cartoon mxianAnim = null;
    /**
     * ARGB pixels of one rendered map frame, screenWidth * screenHeight ints, so 76800 at 240x320.
     */
    public int[] snapshotPixels;
    /**
     * Amplitude in pixels for drawRippleImage. Boot step 1 sets it to 60, and each main-menu intro
     * tick lowers it by 4.
     */
    public static int shakeRange = 60;
    private static int introFrame = 0;
    /**
     * Main-menu background image. It is loaded when state 6 is entered without one, and released
     * when a map load starts or the exit item is chosen, so it is not held while a map is in
     * memory.
     */
    private static Image menuBackground = null;

    /**
     * Fixes the screen at 240x320 and measures the font before any layout code runs. It then reads
     * the header of each save slot, loads shared images and role data, and enters the splash logo,
     * state 51. The game loop is started separately through startThread.
     */
    public GameCanvas(final MIDlet dlet) {
        final String[] prologueLines = { "\u524d\u60c5\u63d0\u8981", "", "", "\u6c5f\u6e56\u8c6a\u6770\u4e89\u593a\u7684\u7384\u94c1\u4ee4", "\u4e0d\u6599\u843d\u5728\u5c0f\u4e5e\u624b\u4e2d", "\u673a\u7f18\u5de7\u5408\u6253\u901a\u9634\u9633\u4e8c\u8109", "\u5374\u88ab\u8bef\u8ba4\u96ea\u5c71\u7684\u81f3\u6101\u4e4b\u4eba", "\u4e01\u5bb6\u4f17\u4eba\u76f8\u52a9\u5316\u9669\u4e3a\u5937", "\u540e\u9762\u7684\u9053\u8def\u66f4\u52a0\u8270\u9669", "\u2026\u2026" };
        this.introText = "\u6606\u4ed1\u5947\u4fa0\u4f20\u5916\u4f20\u4e0a\u5bbf\u547d\u7bc7\u5b8c\uff0c\u5c3d\u8bf7\u671f\u5f85\u4e0b\u90e8\u3002";
        this.mainMenuItems = new String[] { "\u65b0\u7684\u5192\u9669", "\u8bfb\u53d6\u8bb0\u5f55", "\u66f4\u591a\u6e38\u620f ", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        final short[] highIdSpawns = { 200, 6, 4, 200, 19, 2, 201, 23, 3, 201, 9, 17, 202, 0, 25, 202, 20, 25 };
        final short[] lowIdSpawns = { 100, 12, 3, 100, 19, 8, 101, 9, 10, 101, 5, 29, 102, 9, 23, 102, 13, 26 };
        final short[] startSpawns = { 0, 13, 6, 1, 13, 6, 2, 13, 6 };
        this.nextState = 0;
        this.posX = 0;
        this.posY = 0;
        this.tempTable = null;
        this.slideOffset = 6;
        this.aboutLines = new String[] { "\u6606\u4ed1\u5947\u4fa0\u4f20\u5916\u4f20", "\u5bbf\u547d\u7bc7", "1.0.0", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709\uff0c", "\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u662f\u793a\u4f8b\u516c\u53f8\u65d7", "\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002", "", "\u793a\u4f8b\u516c\u53f8", "(Nasdaq: EXMP)", "\u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b", "\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5", "G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546", "\nwap.games.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234", "service@games.example" };
        this.scrollOffset = 0;
        this.visibleLines = 11;
        final String[] storyBlurb = { "\u8bb2\u8ff0\u4e86\u7ea0\u7ed3\u5728\u6606\u4ed1\u4ed9", "\u5883\u4e0e\u5996\u754c\u4e4b\u95f4\uff0c\u8d2f\u7a7f", "\u51e1\u4eba\u4e0e\u5996\u602a\u4e24\u4ee3\u6069\u6028", "\u60c5\u4ec7\u7684\u6545\u4e8b\u3002" };
        final String[] goalBlurb = { "\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u6218", "\u5996\u9b54\uff0c\u95ef\u8ff7\u5bab\uff0c\u62ef\u6551", "\u6606\u4ed1\uff0c\u63a2\u6c42\u4e3b\u89d2\u8eab\u4e16", "\u4e4b\u8c1c\u3002" };
        this.controlsLines = new String[] { "\u7cfb\u7edf\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a", "\u5411\u4e0a\u9009\u62e9", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a", "\u5411\u4e0b\u9009\u62e9", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a", "\u5411\u5de6\u9009\u62e9", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a", "\u5411\u53f3\u9009\u62e9", "\u5de6\u8f6f\u952e/\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684", "\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "", "\u6e38\u620f\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a", "\u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a", "\u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a", "\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a", "\u5411\u53f3\u79fb\u52a8", "\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684\u786e\u8ba4\u952e", "/\u6570\u5b57\u952e5 \uff1a", "\u89e6\u53d1\u673a\u5173\u6216\u5f00\u542f\u5bf9\u8bdd", "#\u952e\uff1a\u5f00\u542f/\u5173\u95ed\u5730\u56fe", "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e2d\u65ad\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355", "" };
        this.wrappedText = null;
        this.creditLines = new String[] { "\u6e38\u620f\u8bbe\u8ba1", "Alex", "Blake", "", "\u7a0b\u5e8f\u8bbe\u8ba1", "Casey", "Drew", "", "\u7f8e\u672f\u8bbe\u8ba1", "Emery", "Finley", "Gray", "Harper", "", "\u6e38\u620f\u6d4b\u8bd5", "Indy", "Jordan", "", "\u5de5\u5177", "Kai", "", "\u76d1\u5236", "Logan", "", "\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "Morgan", "", "\u5236\u4f5c\u4eba", "Kai" };
        this.typeIndex = 0;
        this.typeTimer = 0;
        this.scrollY = 300;
        this.logoImage = null;
        this.logoIndex = 0;
        this.logoTime = new long[1];
        this.storyLines = new String[] { "\u5495\u5495\u2026\u2026", "\u597d\u997f\u554a", "\u79bb\u5f00\u5bb6\u5df2\u7ecf\u4e0d\u77e5\u9053\u662f\u51e0\u5929\u4e86", "\u5988\u5988\u548c\u963f\u9ec4\u5728\u54ea\u91cc\u554a", "\u53bb\u627e\u70b9\u5403\u7684\u5427", "\u4e5f\u8bb8\u4ed6\u4eec\u5c31\u5728\u9644\u8fd1\u2026\u2026" };
        this.storyLength = 0;
        this.storyPos = 0;
        this.storyPage = 0;
        this.storyFlag = false;
        this.confirmReturn = false;
        this.pauseItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
        this.maxVisibleRows = 10;
        this.topMenuItems = new String[] { "\u7b80\u4ecb", "\u89c4\u5219", "\u8bf4\u660e" };
        this.topMenuIndex = 0;
        this.helpText = "\u672c\u4f5c\u53d1\u751f\u5728\u4e0a\u4ee3\u5267\u60c5\u7ed3\u675f\u540e\u7684150\u5e74\u540e\uff0c\u6b64\u65f6\u4e2d\u539f\u5728\u80e1\u4eba\u7684\u7edf\u6cbb\u4e0b\u6c49\u4eba\u6c11\u4e0d\u804a\u751f\u3002";
        this.synopsis = "\u63a7\u5236\u4e3b\u89d2\u5e26\u9886\u961f\u53cb\u4e3a\u5174\u590d\u6c49\u5ba4\uff0c\u5bfb\u627e\u524d\u671d\u5b9d\u85cf\u8fdb\u884c\u5192\u9669\u65c5\u7a0b\uff0c\u95ef\u8361\u5996\u754c\u3002";
        this.controlsText = new String[] { "\u7cfb\u7edf\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a", "\u5411\u4e0a\u9009\u62e9", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a", "\u5411\u4e0b\u9009\u62e9", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a", "\u5411\u5de6\u9009\u62e9", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a", "\u5411\u53f3\u9009\u62e9", "\u5de6\u8f6f\u952e/\u56db\u5411\u952e\u7684\u4e2d\u95f4\u786e", "\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "", "\u6e38\u620f\u754c\u9762", "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \uff1a", "\u5411\u4e0a\u79fb\u52a8", "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \uff1a", "\u5411\u4e0b\u79fb\u52a8", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \uff1a", "\u5411\u5de6\u79fb\u52a8", "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \uff1a", "\u5411\u53f3\u79fb\u52a8", "\u56db\u5411\u952e\u7684\u4e2d\u95f4\u786e\u8ba4\u952e", "/\u6570\u5b57\u952e5 \uff1a", "\u89e6\u53d1\u673a\u5173\u6216\u5f00\u542f\u5bf9\u8bdd", "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e2d\u65ad\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u89d2\u8272\u83dc\u5355", "", "" };
        this.spawnPositions = new short[][] { { 156, 134 }, { 156, 114, 156, 155 }, { 44, 144 }, { 44, 114, 44, 155 } };
        this.snapshotPixels = null;
        final String[] historyLines = { "\u664b\u60e0\u5e1d\u672b\u5e74", "\u5404\u5317\u65b9\u80e1\u4eba\u9010\u9e7f\u4e2d\u539f", "\u5728\u80e1\u4eba\u7684\u7edf\u6cbb\u4e0b\u6c49\u4eba\u6c11\u4e0d\u804a\u751f", "\u53f2\u79f0\u201c\u4e94\u80e1\u4e71\u534e\u201d\u65f6\u671f" };
        this.setFullScreenMode(true);
        instance = this;
        midlet = dlet;
        screenWidth = 240;
        screenHeight = 320;
        int i = 1;
        // Measures one wide CJK glyph of the small system font. Menus and text boxes size
        // themselves as character counts times this width.
        GameCanvas.fontCharWidth = (byte)(GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('\u56fd');
        GameCanvas.fontLineHeight = (byte)GameCanvas.font.getHeight();
        GameCanvas.charWidth = GameCanvas.fontCharWidth;
        GameCanvas.charHeight = GameCanvas.fontLineHeight;
        GameCanvas.subCursor = 0;
        // Util.readSlotHeader is called once for each menuCursor value 0, 1 and 2. The cursor then
        // stays at 2 until a menu resets it.
        GameCanvas.menuCursor = 0;
        Util.readSlotHeader();
        GameCanvas.menuCursor = 1;
        Util.readSlotHeader();
        GameCanvas.menuCursor = 2;
        Util.readSlotHeader();
        // The inventory and status screen gets the screen size, which is already set above, so it
        // must be created after the two assignments.
        this.gameView = new InventoryScreen(GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.loadImages();
        BattleScene.loadImages();
        RoleData.loadAllData();
        setState((byte)51);
    }
    
    /**
     * Fills and outlines a box 40 pixels narrower than innerBoxWidth, so 102 by 45, at (boxX + 50,
     * boxTopY + 50). With the first-instance field values that is (67, 169). drawBattle writes the
     * escape messages inside it.
     */
    private void drawSelectionBox(final Graphics graphics) {
        graphics.setColor(13415578);
        graphics.fillRect(this.boxX + 20 + 30, this.boxTopY + 50, this.innerBoxWidth - 40, this.innerBoxHeight);
        graphics.setColor(4932410);
        graphics.drawRect(this.boxX + 20 + 30, this.boxTopY + 50, this.innerBoxWidth - 40 - 1, this.innerBoxHeight - 1);
    }
    
    /**
     * Draws text one character at a time and starts a new line, one font height lower, once the x
     * offset passes maxWidth minus the width of the character just drawn. There is no word
     * breaking, which suits CJK text.
     */
    private static void drawWrappedText(final Graphics g, final String text, final int x, final int y, final int maxWidth) {
        int ox = 0;
        int line = 0;
        for (int i = 0; i < text.length(); ++i) {
            g.drawChar(text.charAt(i), x + ox, y + line * GameCanvas.font.getHeight(), 0);
            ox += GameCanvas.font.charWidth(text.charAt(i));
            // Example with maxWidth 100 and 12-pixel characters: after the 8th character ox is 96,
            // which is more than 100 - 12 = 88, so each line holds 8 characters.
            if (ox > maxWidth - GameCanvas.font.charWidth(text.charAt(i))) {
                ox = 0;
                ++line;
            }
        }
    }
    
    /**
     * Draws the current state. Several states also read keys here, so their input is taken once
     * per repaint. Afterwards at most one overlay is drawn, in the order help sub-menu, return
     * confirmation, pause menu, save dialog, each returning early so later ones and the final clip
     * reset are skipped.
     */
    protected final void paint(final Graphics g) {
        this.currentGraphics = g;
        g.setFont(GameCanvas.font);
        // Blacks out the whole screen and resets the clip, so each state draws onto a clean frame.
        clearScreen(g);
        switch (GameCanvas.state) {
            case 3: {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.logoImage != null) {
                    g.drawImage(this.logoImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                }
                // Logo index 0 or 1 waits 1000 ms and any higher index 3000 ms. Only indices 0 and
                // 1 occur here.
                int wait = (this.logoIndex == 0) ? 1000 : ((this.logoIndex != 1) ? 3000 : 1000);
                // When the wait has run out, logoTime resets and wait stays nonzero. Otherwise
                // wait becomes 0, so the branch below moves on either on time-out or on any key.
                if (this.logoTime[0] + wait <= System.currentTimeMillis()) {
                    this.logoTime[0] = 0L;
                }
                else {
                    wait = 0;
                }
                if (wait != 0 || consumeAnyKey()) {
                    // The first advance loads logo_0 and starts its timer. The next advance, once
                    // logoIndex is 1, drops the image and enters the boot loader, state 15.
                    if (this.logoIndex < 1) {
                        this.logoTime[0] = System.currentTimeMillis();
                        this.logoImage = GameCanvas.loadImage("/logo_" + this.logoIndex + ".png");
                        ++this.logoIndex;
                        if (this.logoIndex == 1) {}
                    }
                    else {
                        this.logoImage = null;
                        this.logoIndex = 0;
                        setState((byte)15);
                    }
                    break;
                }
                break;
            }
            // State 5 shows nothing and forwards to state 30 on its first paint.
            case 5: {
                setState((byte)30);
                break;
            }
            case 6: {
                // Main menu. The background is drawn on every paint, and the arrows and label
                // appear once introFrame reaches 15.
                g.drawImage(GameCanvas.menuBackground, 0, 0, 0);
                if (GameCanvas.introFrame == 15) {
                    final int num = GameCanvas.screenHeight - 40;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    Util.setColor(g, 16772982);
                    // The left arrow sits (charWidth*2)/6 * (9 - slideOffset) pixels left of
                    // center, minus a 0..2 pixel bob. With 12-pixel characters that is 4 * 3 = 12
                    // pixels at slideOffset 6 and 4 * 9 = 36 at 0. The flipped right arrow mirrors
                    // it.
                    g.drawImage(InventoryScreen.fireArrowImage, (GameCanvas.screenWidth >> 1) - (GameCanvas.charWidth << 1) / 6 * (6 - this.slideOffset + 3) - GameCanvas.frameCounter % 3, num + 8 - 3 + 7 - 1, 10);
                    Util.drawRegion(g, InventoryScreen.fireArrowImage, 0, 0, InventoryScreen.fireArrowImage.getWidth(), InventoryScreen.fireArrowImage.getHeight(), (GameCanvas.screenWidth >> 1) + (GameCanvas.charWidth << 1) / 6 * (6 - this.slideOffset + 3) + GameCanvas.frameCounter % 3, num + (17 - GameCanvas.charHeight >> 1) + 7 - 1, Util.TRANSFORM_FLIP_X);
                    if (this.slideOffset == 0) {
                        if (GameCanvas.subCursor == 2) {
                            Util.setColor(g, 16711680);
                        }
                        // Only the selected item's label is shown, drawn twice one pixel apart to
                        // make it bold. Item 2 is drawn in red.
                        Util.drawText(g, this.mainMenuItems[GameCanvas.subCursor], GameCanvas.screenWidth >> 1, num + 8 - 12 + 7, 17);
                        Util.drawText(g, this.mainMenuItems[GameCanvas.subCursor], (GameCanvas.screenWidth >> 1) + 1, num + 8 - 12 + 7, 17);
                    }
                }
                break;
            }
            // battleStep 1 paints one more map frame and moves to 2, so drawBattle sets up the
            // fight on the next paint.
            case 7: {
                switch (GameCanvas.battleStep) {
                    case 0: {
                        this.drawGameScreen(g);
                        break;
                    }
                    case 1: {
                        this.drawGameScreen(g);
                        GameCanvas.battleStep = 2;
                        break;
                    }
                    default: {
                        this.drawBattle(g);
                        break;
                    }
                }
                break;
            }
            case 9: {
                try {
                    clearScreen(g);
                    Util.setColor(g, 358557);
                    Util.drawText(g, "\u8bfb\u53d6\u4e2d......", GameCanvas.screenWidth - 170 >> 1, GameCanvas.screenHeight - 40 - 2, 36);
                    // loadStep doubles as the bar percent, so each branch ends at 100.
                    drawProgressBar(g, GameCanvas.screenWidth - 170 >> 1, GameCanvas.screenHeight - 40, GameCanvas.loadStep);
                    // new game: build the map step by step
                    if (this.nextState == 0) {
                        switch (GameCanvas.loadStep) {
                            case 0: {
                                GameCanvas.showHud = true;
                                GameCanvas.loadStep = 1;
                                break;
                            }
                            case 1: {
                                // Resets event indexes and shake bars before any new event data is
                                // read.
                                this.resetEventState();
                                GameCanvas.loadStep = 10;
                                break;
                            }
                            case 10: {
                                this.events = null;
                                GameCanvas.loadStep = 20;
                                break;
                            }
                            case 20: {
                                this.enemies = null;
                                this.npcs = null;
                                this.exitZones = null;
                                System.out.println(new StringBuffer().append("mapInd = ").append(GameCanvas.mapIndex).toString());
                                // In the new-game branch exits are read before tiles and events.
                                // The save branch below reads tiles first.
                                loadExits(GameCanvas.mapIndex);
                                GameCanvas.loadStep = 30;
                                break;
                            }
                            case 30: {
                                this.loadEventsFor(GameCanvas.mapIndex);
                                GameCanvas.loadStep = 40;
                                break;
                            }
                            case 40: {
                                loadMapTiles(GameCanvas.mapIndex);
                                GameCanvas.loadStep = 50;
                                break;
                            }
                            case 50: {
                                this.enemyCount = 0;
                                this.loadEnemiesFor(GameCanvas.mapIndex);
                                GameCanvas.loadStep = 60;
                                break;
                            }
                            case 60: {
                                this.npcCount = 0;
                                this.npcs = null;
                                this.loadNpcsFor(GameCanvas.mapIndex);
                                this.things = null;
                                this.thingCount = 0;
                                this.loadThingsFor(GameCanvas.mapIndex);
                                GameCanvas.loadStep = 70;
                                break;
                            }
                            case 70: {
                                // allHeroes is null only after the main menu's new-game choice, so
                                // a map change through an exit keeps the party.
                                if (GameCanvas.allHeroes == null) {
                                    GameCanvas.allHeroes = new Hero[4];
                                    GameCanvas.activeParty = new Hero[1];
                                    GameCanvas.partySize = 1;
                                    GameCanvas.allHeroes[0] = new Hero();
                                    GameCanvas.allHeroes[0].id = 0;
                                    GameCanvas.allHeroes[0].enterArea(0, 0, 0, 1, 3);
                                    GameCanvas.allHeroes[0].moving = true;
                                    GameCanvas.activeParty[0] = GameCanvas.allHeroes[0];
                                    // A new game opens with the hero's monologue (state 29).
                                    this.setStoryText(this.storyLines[0]);
                                    this.storyFlag = true;
                                }
                                GameCanvas.loadStep = 80;
                                break;
                            }
                            case 80: {
                                this.things = null;
                                this.thingCount = 0;
                                // buildSpriteList sizes the draw list from thingCount, enemyCount
                                // and npcCount, so it must come after all three loaders.
                                this.loadThingsFor(GameCanvas.mapIndex);
                                this.buildSpriteList();
                                // messages comes from boot step 5. Emptying it here drops commands
                                // left over from the previous map.
                                this.messages.removeAllElements();
                                GameCanvas.loadStep = 90;
                                break;
                            }
                            case 90: {
                                // Puts the camera point on the leading hero, so the first map
                                // frame is centered on them.
                                this.posX = GameCanvas.allHeroes[0].pixelX;
                                this.posY = GameCanvas.allHeroes[0].pixelY;
                                GameCanvas.allHeroes[0].alignToTile();
                                this.centerCamera();
                                GameCanvas.loadStep = 100;
                                break;
                            }
                            case 100: {
                                System.gc();
                                GameCanvas.allHeroes[0].pathing = false;
                                GameCanvas.allHeroes[0].blocked2 = false;
                                resetKeys();
                                // A new game goes to the monologue (state 29) instead of the map.
                                // storyFlag is cleared so later map changes go straight to state
                                // 7.
                                setState(this.storyFlag ? (byte)29 : (byte)7);
                                this.storyFlag = false;
                                GameCanvas.loadStep = 0;
                                resetKeys();
                                break;
                            }
                        }
                        break;
                    }
                    // loading a saved game
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            GameCanvas.battleStep = 0;
                            GameCanvas.showHud = true;
                            GameCanvas.loadStep = 1;
                            break;
                        }
                        case 1: {
                            // menuCursor still holds the slot chosen on the load screen, state 23,
                            // so the header and save data come from that slot.
                            Util.readSlotHeader();
                            Util.loadSave();
                            this.resetEventState();
                            GameCanvas.loadStep = 10;
                            break;
                        }
                        case 10: {
                            this.events = null;
                            this.loadEventsFor(GameCanvas.mapIndex);
                            GameCanvas.loadStep = 20;
                            break;
                        }
                        case 20: {
                            this.enemies = null;
                            this.npcs = null;
                            loadMapTiles(GameCanvas.mapIndex);
                            this.exitZones = null;
                            // Steps 30 to 50 and 70 do nothing on this path, and only advance the
                            // bar.
                            loadExits(GameCanvas.mapIndex);
                            GameCanvas.loadStep = 30;
                            break;
                        }
                        case 30: {
                            GameCanvas.loadStep = 40;
                            break;
                        }
                        case 40: {
                            GameCanvas.loadStep = 50;
                            break;
                        }
                        case 50: {
                            GameCanvas.loadStep = 60;
                            break;
                        }
                        case 60: {
                            this.npcCount = 0;
                            this.npcs = null;
                            this.enemyCount = 0;
                            this.loadEnemiesFor(GameCanvas.mapIndex);
                            this.loadNpcsFor(GameCanvas.mapIndex);
                            this.things = null;
                            this.thingCount = 0;
                            this.loadThingsFor(GameCanvas.mapIndex);
                            GameCanvas.loadStep = 70;
                            break;
                        }
                        case 70: {
                            GameCanvas.loadStep = 80;
                            break;
                        }
                        case 80: {
                            this.buildSpriteList();
                            this.messages.removeAllElements();
                            GameCanvas.loadStep = 90;
                            break;
                        }
                        case 90: {
                            this.posX = GameCanvas.allHeroes[0].pixelX;
                            this.posY = GameCanvas.allHeroes[0].pixelY;
                            GameCanvas.allHeroes[0].alignToTile();
                            this.centerCamera();
                            GameCanvas.loadStep = 100;
                            break;
                        }
                        case 100: {
                            System.gc();
                            GameCanvas.allHeroes[0].pathing = false;
                            GameCanvas.allHeroes[0].blocked2 = false;
                            // Cleared after a restore so no message from before the load is shown.
                            InventoryScreen.spiritLacking = false;
                            resetKeys();
                            setState((byte)7);
                            GameCanvas.loadStep = 0;
                            // Returns the loader to its map-build mode for later exits.
                            this.nextState = 0;
                            resetKeys();
                            break;
                        }
                    }
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Help screen from the main menu. Its input is read here and again inside drawTopMenu.
            case 11: {
                this.drawTopMenu(g);
                this.updateTopMenu();
                break;
            }
            case 12: {
                this.drawAboutScreen(g);
                this.updateAbout();
                break;
            }
            // Closing text. It is rewrapped to ten characters each paint and revealed by
            // drawDialogLines, which moves on to the credits, state 24.
            case 14: {
                this.wrappedText = ScriptCommands.wrapTextSmall(this.introText, GameCanvas.fontCharWidth * 10, 0);
                this.drawDialogLines(g, this.wrappedText, 60, 10, (byte)24);
                break;
            }
            // Boot loader, reached after the logo. It loads animations and creates shared objects,
            // one small step per paint.
            case 15: {
                try {
                    clearScreen(g);
                    Util.setColor(g, 358557);
                    Util.drawText(g, "\u52a0\u8f7d\u4e2d......", GameCanvas.screenWidth - 170 >> 1, GameCanvas.screenHeight - 40 - 2, 36);
                    drawProgressBar(g, GameCanvas.screenWidth - 170 >> 1, GameCanvas.screenHeight - 40, GameCanvas.loadStep);
                    switch (GameCanvas.loadStep) {
                        case 0: {
                            // Arrow animation used by other screens. Later steps load fire, ice
                            // and other effect animations into static fields.
                            GameCanvas.arrowAnim = Cartoon.load("/ani/jiantou0.ani");
                            GameCanvas.loadStep = 1;
                            break;
                        }
                        case 1: {
                            ++GameCanvas.loadStep;
                            this.slideOffset = 6;
                            GameCanvas.shakeRange = 60;
                            GameCanvas.introFrame = 0;
                            // Only loaded when absent, so a return from another screen does not
                            // load the image twice.
                            if (GameCanvas.menuBackground == null) {
                                GameCanvas.menuBackground = GameCanvas.loadImage("/menu/fm01.png");
                                break;
                            }
                            break;
                        }
                        case 2: {
                            GameCanvas.flyingBallAnim = Cartoon.load("/ani/feixingqiu.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 3: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 4: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 5: {
                            // flags, messages and battleState are created here. The map loader and
                            // map screen use them, so no map may load before boot loading gets
                            // this far.
                            this.flags = new short[10];
                            this.messages = new Vector();
                            this.battleState = new ScriptCommands();
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 6: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 7: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 8: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 9: {
                            GameCanvas.mxianAnim = Cartoon.load("/ani/mxianbeibing.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 10: {
                            GameCanvas.npcAnim = Cartoon.load("/ani/NPC.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 11: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 12: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 13: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 14: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 15: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 16: {
                            // Some step numbers are jumped over (16 to 20, 22 to 28 and so on).
                            // The bar leaps forward while each frame still does at most one load.
                            GameCanvas.loadStep = 20;
                            break;
                        }
                        case 20: {
                            GameCanvas.iceAnim = Cartoon.load("/ani/bing.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 21: {
                            GameCanvas.fireAnim = Cartoon.load("/ani/huo.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 22: {
                            GameCanvas.loadStep = 28;
                            break;
                        }
                        case 28: {
                            GameCanvas.loadStep = 30;
                            break;
                        }
                        case 30: {
                            GameCanvas.loadStep = 32;
                            break;
                        }
                        case 32: {
                            GameCanvas.loadStep = 36;
                            break;
                        }
                        case 36: {
                            GameCanvas.loadStep = 38;
                            break;
                        }
                        case 38: {
                            GameCanvas.whiteDragonAnim = Cartoon.load("/ani/baizilong.ani");
                            GameCanvas.loadStep = 40;
                            break;
                        }
                        case 40: {
                            GameCanvas.loadStep = 42;
                            break;
                        }
                        case 42: {
                            GameCanvas.whiteSpiritAnim = Cartoon.load("/ani/baiziying.ani");
                            GameCanvas.loadStep = 44;
                            break;
                        }
                        case 44: {
                            GameCanvas.loadStep = 48;
                            break;
                        }
                        case 48: {
                            GameCanvas.loadStep = 52;
                            break;
                        }
                        case 52: {
                            GameCanvas.loadStep = 56;
                            break;
                        }
                        case 56: {
                            GameCanvas.monsterAnim = Cartoon.load("/ani/guaiwu.ani");
                            GameCanvas.loadStep = 60;
                            break;
                        }
                        case 60: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 61: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 62: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 63: {
                            GameCanvas.loadStep = 70;
                            break;
                        }
                        case 70: {
                            GameCanvas.qteAnim = Cartoon.load("/ani/QTE.ani");
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 71: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 72: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 73: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 74: {
                            GameCanvas.loadStep = 75;
                            break;
                        }
                        case 75: {
                            GameCanvas.loadStep = 76;
                            break;
                        }
                        case 76: {
                            GameCanvas.loadStep = 77;
                            break;
                        }
                        case 77: {
                            GameCanvas.loadStep = 78;
                            break;
                        }
                        case 78: {
                            GameCanvas.loadStep = 79;
                            break;
                        }
                        case 79: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 80: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 81: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 82: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 83: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 84: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 85: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 86: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 87: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 88: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 89: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 90: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 91: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 92: {
                            GameCanvas.loadStep = 95;
                            break;
                        }
                        case 95: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 96: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 97: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 98: {
                            ++GameCanvas.loadStep;
                            break;
                        }
                        case 99: {
                            // Throws away any key pressed during loading before the menu opens.
                            consumeAnyKey();
                            GameCanvas.loadStep = 100;
                            break;
                        }
                    }
                    // Reaching 100 resets the counter so the map loader starts from 0, clears
                    // keys, and opens the main menu on its first item.
                    if (GameCanvas.loadStep == 100) {
                        System.gc();
                        GameCanvas.loadStep = 0;
                        resetKeys();
                        GameCanvas.subCursor = 0;
                        setState((byte)6);
                    }
                    break;
                }
                catch (Exception e) {
                    new StringBuffer().append("*").append(GameCanvas.loadStep).append("*").append(e.toString()).toString();
                    e.printStackTrace();
                    break;
                }
            }
            // Load-game slot picker. Up (bit 11 or digit 2) and down (bit 13 or digit 8) wrap over
            // the three slots. Confirm starts the save loader, and back returns to the menu.
            case 23: {
                this.drawMainMenu(g);
                if (consumeAction(11) || consumeAction(2)) {
                    --GameCanvas.menuCursor;
                    if (GameCanvas.menuCursor < 0) {
                        GameCanvas.menuCursor = GameCanvas.saveSlots.length - 1;
                    }
                }
                if (consumeAction(13) || consumeAction(8)) {
                    ++GameCanvas.menuCursor;
                    if (GameCanvas.menuCursor >= GameCanvas.saveSlots.length) {
                        GameCanvas.menuCursor = 0;
                    }
                }
                if (isConfirmPressed() || consumeAction(17)) {
                    // Confirm does nothing for a slot whose first header string equals this
                    // literal.
                    if (GameCanvas.saveSlots[GameCanvas.menuCursor][0].equals("\u7a7a")) {
                        break;
                    }
                    // nextState 1 makes the map loader take its save-restore branch.
                    GameCanvas.instance.nextState = 1;
                    setState((byte)9);
                }
                if (consumeAction(18) || consumeAction(19)) {
                    GameCanvas.menuCursor = 0;
                    setState((byte)6);
                    break;
                }
                break;
            }
            case 24: {
                this.drawScrollingText(g, this.creditLines, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight - 40, (byte)6);
                break;
            }
            // Map selection screen, with a message box while InventoryScreen.locked is set. run
            // handles its keys through handleMapSelect.
            case 26: {
                InventoryScreen.drawMapSelect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (InventoryScreen.locked) {
                    InventoryScreen.drawMessageBox(g, GameCanvas.screenWidth - 160 >> 1, 100, 160, 60, (byte)1);
                    break;
                }
                break;
            }
            // Stage list, with a message box and a yes/no dialog drawn over it when their flags
            // are set. run reads its keys through handleCraftMenu.
            case 27: {
                InventoryScreen.drawStageList(g);
                if (InventoryScreen.spiritLacking) {
                    InventoryScreen.drawMessageBox(g, GameCanvas.screenWidth - 160 >> 1, GameCanvas.screenHeight >> 1, 160, 60, (byte)0);
                }
                if (InventoryScreen.confirming) {
                    InventoryScreen.drawYesNoDialog(g, GameCanvas.screenWidth - 160 >> 1, GameCanvas.screenHeight >> 1, 160, 80, (byte)2);
                    break;
                }
                break;
            }
            // Network prompt. With first-instance values the box is 172 by 55 at (37, 159).
            // Confirm sets openWapSite, which run handles at the start of the next tick by asking
            // the platform to open a URL and then exiting. Back returns to the menu.
            case 28: {
                g.setColor(13415578);
                g.fillRect(this.boxX + 20, this.boxTopY + 40, this.innerBoxWidth + 30, this.innerBoxHeight + 10);
                g.setColor(4932410);
                g.drawRect(this.boxX + 20, this.boxTopY + 40, this.innerBoxWidth + 30 - 1, this.innerBoxHeight + 10 - 1);
                final String text2 = "\u8bbf\u95ee\u7f51\u7edc\u4f1a\u9000\u51fa\u6e38\u620f\uff0c\u662f\u5426\u7ee7\u7eed\uff1f";
                g.setColor(0);
                drawWrappedText(g, text2, this.boxX + 2 + 20, this.boxTopY + 42, this.innerBoxWidth + 28);
                g.drawImage(InventoryScreen.confirmImage, 2, GameCanvas.screenHeight - 2, 36);
                g.drawImage(InventoryScreen.backImage, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
                if (consumeAction(17) || isConfirmPressed()) {
                    GameCanvas.openWapSite = true;
                }
                if (consumeAction(18)) {
                    setState((byte)6);
                }
                break;
            }
            case 29: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The line is centered using length times charWidth, one line above the screen's
                // vertical middle. drawTypewriterText reveals it and turns the page.
                this.drawTypewriterText(this.storyLines[this.storyPage], g, (GameCanvas.screenWidth - this.storyLines[this.storyPage].length() * GameCanvas.charWidth) / 2, (GameCanvas.screenHeight - GameCanvas.charHeight) / 2 - GameCanvas.charHeight, 16767884);
                break;
            }
            // Save slot screen reached from the save dialog, with 50-pixel cards. run handles its
            // keys.
            case 31: {
                g.setColor(347253);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                InventoryScreen.drawPanel(g, 5, 40, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 40, 5292491);
                InventoryScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                InventoryScreen.drawSeparator(g, 0, 35, GameCanvas.screenWidth);
                InventoryScreen.drawDarkPanel(g, GameCanvas.screenWidth - 120 >> 1, 4, 120, 30);
                Util.setColor(g, 16777215);
                Util.drawText(g, "\u4fdd\u5b58\u8bb0\u5f55", GameCanvas.screenWidth >> 1, 4 + (30 - GameCanvas.charHeight >> 1), 17);
                for (int j = 0; j < 3; ++j) {
                    InventoryScreen.drawRecordCard(g, 10, 50 + j * 50, GameCanvas.screenWidth - 20, 50, j, false);
                    if (GameCanvas.menuCursor == j) {
                        InventoryScreen.drawRecordCard(g, 10, 50 + j * 50, GameCanvas.screenWidth - 20, 50, j, true);
                        Util.drawRegion(g, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), 20 - InventoryScreen.handCursorImage.getWidth(), 50 + j * 50 + 20, Util.TRANSFORM_NONE);
                    }
                }
                g.drawImage(InventoryScreen.confirmImage, 0, GameCanvas.screenHeight - InventoryScreen.meteorLeftImage.getHeight(), 0);
                g.drawImage(InventoryScreen.backImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                // menuOpen is set after a save and shows the success box until confirm is pressed
                // again.
                if (this.menuOpen) {
                    InventoryScreen.drawSaveSuccess(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.charWidth * 7, GameCanvas.charHeight * 5);
                    break;
                }
                break;
            }
            // States 50 to 53 hand painting to SplashScreen.
            case 50: {
                SplashScreen.getInstance().paint(g);
                break;
            }
            case 51: {
                SplashScreen.getInstance().paintLogo(g);
                break;
            }
            case 52: {
                SplashScreen.getInstance().paintExitPrompt(g);
                break;
            }
            case 53: {
                SplashScreen.getInstance().paintExitSelected(g);
                break;
            }
        }
        if (GameCanvas.inSubMenu) {
            this.drawTopMenu(g);
            return;
        }
        if (this.confirmReturn) {
            InventoryScreen.drawBox(g, GameCanvas.screenWidth - GameCanvas.charWidth * 10 >> 1, 100, GameCanvas.charWidth * 10, GameCanvas.charHeight << 2);
            Util.setColor(g, 16777215);
            Util.drawText(g, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355", GameCanvas.screenWidth >> 1, 100 + GameCanvas.charHeight, 17);
            g.drawImage(InventoryScreen.confirmImage, GameCanvas.screenWidth - GameCanvas.charWidth * 10 >> 1, 100 + (GameCanvas.charHeight << 2), 36);
            g.drawImage(InventoryScreen.backImage, (GameCanvas.screenWidth - GameCanvas.charWidth * 10 >> 1) + GameCanvas.charWidth * 10, 100 + (GameCanvas.charHeight << 2), 40);
            return;
        }
        if (GameCanvas.inPauseMenu) {
            this.drawPauseMenu(g);
            return;
        }
        // Save prompt box 13 characters wide and 6 lines tall, centered. The yes/no images sit in
        // its bottom corners.
        if (GameCanvas.saveDialog) {
            final int centerX = GameCanvas.screenWidth >> 1;
            final int centerY = GameCanvas.screenHeight >> 1;
            final int boxW = GameCanvas.charWidth * 13;
            final int boxH = GameCanvas.charHeight * 6;
            InventoryScreen.drawPlainPanel(g, centerX - (boxW >> 1), centerY - (boxH >> 1), boxW, boxH);
            Util.setColor(g, -1);
            Util.drawText(g, "\u6062\u590d\u5168\u4f53\u7cbe\uff0c\u5e76\u4fdd\u5b58\u8bb0\u5f55\uff1f", GameCanvas.screenWidth >> 1, centerY - (boxH >> 1) + 20, 17);
            Util.drawText(g, "\u662f    \u5426", GameCanvas.screenWidth >> 1, centerY - (boxH >> 1) + 50, 17);
            g.drawImage(InventoryScreen.confirmImage, centerX - (boxW >> 1) + 8, centerY - (boxH >> 1) + boxH - InventoryScreen.confirmImage.getHeight() - 3, 0);
            g.drawImage(InventoryScreen.backImage, centerX - (boxW >> 1) + boxW - 23, centerY - (boxH >> 1) + boxH - InventoryScreen.confirmImage.getHeight() - 3, 0);
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Collects garbage about every 100 painted frames, roughly every 8 seconds at 80 ms per
        // tick.
        if (GameCanvas.frameCounter % 100 == 0) {
            System.gc();
        }
    }
    
    /**
     * Game loop on the thread made by startThread. Each pass handles input for the top overlay in
     * paint's priority order, or else for the current state, then repaints. serviceRepaints makes
     * paint run inside the tick, so changes made in paint are seen by the next update.
     */
    public final void run() {
        // stopThread nulls the field, so the loop ends after the current pass.
        while (GameCanvas.thread == Thread.currentThread()) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (++GameCanvas.frameCounter >= 10000) {
                GameCanvas.frameCounter = 0;
            }
            // A failed platformRequest is ignored, and the game exits in either case.
            if (GameCanvas.openWapSite) {
                try {
                    MainMidlet.instance.platformRequest("http://wap.games.example/?from=game\n");
                }
                catch (ConnectionNotFoundException ex) {}
                exitGame();
                GameCanvas.openWapSite = false;
            }
            // Keys pressed while the boot loader runs are dropped on every tick.
            if (GameCanvas.state == 15) {
                resetKeys();
            }
            // The help overlay's keys are also read in paint through drawTopMenu.
            if (GameCanvas.inSubMenu) {
                this.updateTopMenu();
            }
            else if (this.confirmReturn) {
                // Confirming leaves the game: the battle resets, flags clear, the party is dropped
                // and the main menu opens. The cursor starts on item 1 when a save exists.
                if (consumeAction(17) || isConfirmPressed()) {
                    BattleScene.getInstance().reset();
                    this.confirmReturn = false;
                    GameCanvas.inPauseMenu = false;
                    GameCanvas.subCursor = 0;
                    if (Util.hasSaveData()) {
                        GameCanvas.subCursor = 1;
                    }
                    for (short i = 0; i < this.flags.length; ++i) {
                        this.flags[i] = 0;
                    }
                    this.screenCleared = false;
                    if (GameCanvas.menuBackground == null) {
                        GameCanvas.menuBackground = GameCanvas.loadImage("/menu/fm01.png");
                    }
                    setState((byte)6);
                    // Only the slots are cleared, so allHeroes stays non-null. The next map load
                    // builds a new hero only after the new-game choice nulls the array.
                    for (int k = 0; k < GameCanvas.allHeroes.length; ++k) {
                        GameCanvas.allHeroes[k] = null;
                    }
                    GameCanvas.activeParty = null;
                }
                if (consumeAction(18) || consumeAction(19)) {
                    this.confirmReturn = false;
                }
            }
            else if (GameCanvas.inPauseMenu) {
                if (consumeAction(17) || isConfirmPressed()) {
                    this.handlePauseChoice();
                }
                else if (consumeAction(18) || consumeAction(19)) {
                    // Back acts like choosing item 0, which resumes play.
                    GameCanvas.subCursor = 0;
                    this.handlePauseChoice();
                }
                else if (consumeAction(11) || consumeAction(2)) {
                    // Up from item 0 wraps to the last item, 2.
                    --GameCanvas.subCursor;
                    if (GameCanvas.subCursor < 0) {
                        GameCanvas.subCursor = (byte)(this.pauseItems.length - 1);
                    }
                }
                else if (consumeAction(13) || consumeAction(8)) {
                    ++GameCanvas.subCursor;
                    if (GameCanvas.subCursor >= this.pauseItems.length) {
                        GameCanvas.subCursor = 0;
                    }
                }
            }
            else if (GameCanvas.saveDialog) {
                // Confirming the save dialog refills every party member, with hp set to
                // maxHp() and mp set to maxMp(). It then opens the save-slot screen.
                if (consumeAction(14) || consumeAction(5) || consumeAction(17)) {
                    for (int l = 0; l < GameCanvas.activeParty.length; ++l) {
                        GameCanvas.activeParty[l].hp = GameCanvas.activeParty[l].getMaxHp();
                        GameCanvas.activeParty[l].mp = GameCanvas.activeParty[l].getMaxMp();
                    }
                    GameCanvas.menuCursor = 0;
                    GameCanvas.saveDialog = false;
                    setState((byte)31);
                }
                else if (consumeAction(18) || consumeAction(19)) {
                    GameCanvas.saveDialog = false;
                }
            }
            else {
                switch (GameCanvas.state) {
                    // introFrame is set to 15 right after the increment, so only slideOffset paces
                    // the menu entrance.
                    case 6: {
                        if (GameCanvas.introFrame < 15) {
                            ++GameCanvas.introFrame;
                            GameCanvas.shakeRange -= 4;
                        }
                        GameCanvas.introFrame = 15;
                        if (GameCanvas.introFrame == 15) {
                            if (this.slideOffset != 0) {
                                --this.slideOffset;
                                resetKeys();
                                break;
                            }
                            if (consumeAction(17) || isConfirmPressed()) {
                                resetKeys();
                                switch (GameCanvas.subCursor) {
                                    // A new game resets the battle, party, souls, bit flags, role
                                    // counts and money, then loads map 3 with flags[0] at 0.
                                    case 0: {
                                        BattleScene.setState((byte)0);
                                        this.storyPage = 0;
                                        this.storyPos = 0;
                                        GameCanvas.activeParty = null;
                                        GameCanvas.allHeroes = null;
                                        Hero.souls = 0;
                                        this.screenCleared = false;
                                        GameCanvas.ready = false;
                                        InventoryScreen.spiritLacking = false;
                                        BattleScene.battleReady = true;
                                        GameCanvas.battleStep = 0;
                                        for (int n = 0; n < this.bitFlags.length; ++n) {
                                            this.bitFlags[n] = 0L;
                                        }
                                        RoleData.resetCounts();
                                        RoleData.money = 0;
                                        System.gc();
                                        GameCanvas.mapIndex = 3;
                                        this.flags[0] = 0;
                                        setState((byte)9);
                                        break;
                                    }
                                    // Opens the load slot picker with the cursor on slot 0.
                                    case 1: {
                                        this.screenCleared = false;
                                        InventoryScreen.scrollOffset = 0;
                                        InventoryScreen.cursorInView = 0;
                                        GameCanvas.menuCursor = 0;
                                        this.title = this.mainMenuItems[GameCanvas.subCursor];
                                        BattleScene.battleReady = true;
                                        setState((byte)23);
                                        break;
                                    }
                                    case 2: {
                                        setState((byte)28);
                                        break;
                                    }
                                    // Opens the help screen on its first tab, with helpText
                                    // wrapped to nine characters per line.
                                    case 3: {
                                        this.title = this.mainMenuItems[GameCanvas.subCursor];
                                        setState((byte)11);
                                        this.displayLines = ScriptCommands.wrapTextSmall(this.helpText, GameCanvas.fontCharWidth * 9, 0);
                                        this.topMenuIndex = 0;
                                        break;
                                    }
                                    case 4: {
                                        this.title = this.mainMenuItems[GameCanvas.subCursor];
                                        setState((byte)12);
                                        break;
                                    }
                                    // Drops the menu image before showing the exit prompt, state
                                    // 52.
                                    case 5: {
                                        GameCanvas.menuBackground = null;
                                        System.gc();
                                        setState((byte)52);
                                        break;
                                    }
                                }
                                break;
                            }
                            // the "load" entry is skipped when there is no save
                            if (consumeAction(10) || consumeAction(4)) {
                                resetKeys();
                                --GameCanvas.subCursor;
                                if (GameCanvas.subCursor == 1 && !Util.hasSaveData()) {
                                    --GameCanvas.subCursor;
                                }
                                if (GameCanvas.subCursor < 0) {
                                    GameCanvas.subCursor = (byte)(this.mainMenuItems.length - 1);
                                }
                                break;
                            }
                            // Right moves forward, with the same skip over item 1 when there is no
                            // save, and wraps from 5 to 0.
                            if (consumeAction(12) || consumeAction(6)) {
                                resetKeys();
                                if (++GameCanvas.subCursor == 1 & !Util.hasSaveData()) {
                                    ++GameCanvas.subCursor;
                                }
                                if (GameCanvas.subCursor > this.mainMenuItems.length - 1) {
                                    GameCanvas.subCursor = 0;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // During a fight the map is frozen. Only at battleStep 5 do the units and
                        // BattleScene advance each tick.
                        if (GameCanvas.battleStep > 0) {
                            InventoryScreen.infoOpen = false;
                            switch (GameCanvas.battleStep) {
                                case 5: {
                                    for (int j = 0; j < GameCanvas.activeParty.length; ++j) {
                                        GameCanvas.activeParty[j].updateState();
                                    }
                                    for (int n2 = 0; n2 < BattleScene.enemies.length; ++n2) {
                                        BattleScene.enemies[n2].updateState();
                                    }
                                    BattleScene.getInstance().update();
                                    break;
                                }
                            }
                            break;
                        }
                        // Key -7 (bit 18) opens the status screen, but only when no action is
                        // pending, no overlay or event is active and no fight is running.
                        if (!InventoryScreen.actionPending && !GameCanvas.inSubMenu && !InventoryScreen.infoOpen && !InventoryScreen.sceneChanged && !this.eventRunning && GameCanvas.battleStep == 0 && consumeAction(18)) {
                            InventoryScreen.tabIndex = 0;
                            InventoryScreen.infoOpen = true;
                            this.gameView.setMode(10);
                            break;
                        }
                        // Key -6 (bit 17) opens the pause menu on item 0 and clears keys, so the
                        // same press is not read again by the menu.
                        if (!InventoryScreen.sceneChanged && !InventoryScreen.infoOpen && consumeAction(17)) {
                            GameCanvas.subCursor = 0;
                            GameCanvas.inPauseMenu = true;
                            resetKeys();
                            break;
                        }
                        if (InventoryScreen.infoOpen) {
                            this.gameView.handleInput();
                            break;
                        }
                        // Event scripts run in drawGameScreen during paint, so here only the draw
                        // order is kept current.
                        if (this.eventRunning) {
                            this.sortSprites();
                            break;
                        }
                        if (this.enemyCount > 0) {
                            // Enemies update from the last index down. An update that starts a
                            // fight sets battleStep to 1, its index is recorded and the enemies
                            // before it are skipped this tick.
                            for (int j = this.enemyCount - 1; j >= 0; --j) {
                                this.enemies[j].update();
                                if (GameCanvas.battleStep == 1) {
                                    GameCanvas.escapedIndex = j;
                                    break;
                                }
                            }
                        }
                        if (this.npcCount > 0) {
                            for (int j = this.npcCount - 1; j >= 0; --j) {
                                this.npcs[j].update();
                            }
                        }
                        for (int j = GameCanvas.activeParty.length - 1; j >= 0; --j) {
                            if (GameCanvas.activeParty[j] != null) {
                                GameCanvas.activeParty[j].update();
                            }
                        }
                        // The camera point follows the leading hero after the party has moved.
                        this.posX = GameCanvas.allHeroes[0].pixelX;
                        this.posY = GameCanvas.allHeroes[0].pixelY;
                        if (this.thingCount > 0) {
                            for (int j = this.thingCount - 1; j >= 0; --j) {
                                this.things[j].update();
                            }
                        }
                        // scan the event scripts for one whose trigger area and conditions are met
                        if (this.events != null && !this.eventRunning) {
                            // Example with 8 events and eventStart 5: a normal tick scans events 4
                            // to 0, and an eventJump tick scans 7 to 5. The highest index whose
                            // trigger passes wins.
                            int from = this.eventStart - 1;
                            short to = 0;
                            if (this.eventJump) {
                                from = this.events.length - 1;
                                to = this.eventStart;
                            }
                            for (int idx = from; idx >= to; --idx) {
                                // Row 0 gates the event: if column 0 is negative there is no gate,
                                // otherwise flags[column 0] must equal column 1.
                                if (this.events[idx].script[0][0] < 0 || this.flags[this.events[idx].script[0][0]] == this.events[idx].script[0][1]) {
                                    this.events[idx].reset();
                                    final ScriptPlayer player = this.events[idx];
                                    boolean triggered;
                                    // A value of 2 in column 2 skips the area and condition rows
                                    // and fires at once.
                                    switch (player.script[player.position][2]) {
                                        case 2: {
                                            player.position += 2;
                                            triggered = true;
                                            break;
                                        }
                                        default: {
                                            ++player.position;
                                            boolean inArea;
                                            checkArea: {
                                                // The area row's column 0 picks the shape: 0
                                                // anywhere, 1 tile rectangles, 2 a pixel circle, 3
                                                // exact tiles, 4 pixel rectangles.
                                                switch (player.script[player.position][0]) {
                                                    case 0: {
                                                        inArea = true;
                                                        break checkArea;
                                                    }
                                                    case 1: {
                                                        for (int k = player.script[player.position].length - 1; k >= 2; k -= 4) {
                                                            // Tile rectangles come in groups of four (row,
                                                            // column, height, width) starting at index 1, and
                                                            // the bounds are inclusive. A group 5, 3, 2, 4
                                                            // matches rows 5 to 7 and columns 3 to 7.
                                                            if (GameCanvas.allHeroes[0].tileY >= player.script[player.position][k - 3] && GameCanvas.allHeroes[0].tileY <= player.script[player.position][k - 3] + player.script[player.position][k - 1] && GameCanvas.allHeroes[0].tileX >= player.script[player.position][k - 2] && GameCanvas.allHeroes[0].tileX <= player.script[player.position][k - 2] + player.script[player.position][k]) {
                                                                inArea = true;
                                                                break checkArea;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        // Circle with center in columns 1 and 2 and radius
                                                        // in column 3. A hero at (130, 100) with center
                                                        // (100, 60) is at distance sqrt(30*30 + 40*40) = 50,
                                                        // so a radius of 50 matches.
                                                        if ((int)FixedMath.isqrt((GameCanvas.allHeroes[0].pixelX - player.script[player.position][1]) * (GameCanvas.allHeroes[0].pixelX - player.script[player.position][1]) + (GameCanvas.allHeroes[0].pixelY - player.script[player.position][2]) * (GameCanvas.allHeroes[0].pixelY - player.script[player.position][2])) <= player.script[player.position][3]) {
                                                            inArea = true;
                                                            break checkArea;
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        for (int k = player.script[player.position].length - 1; k >= 2; k -= 2) {
                                                            // Exact tiles come as (row, column) pairs starting
                                                            // at index 1.
                                                            if (GameCanvas.allHeroes[0].tileY == player.script[player.position][k - 1] && GameCanvas.allHeroes[0].tileX == player.script[player.position][k]) {
                                                                inArea = true;
                                                                break checkArea;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    case 4: {
                                                        for (int k = player.script[player.position].length - 1; k >= 2; k -= 4) {
                                                            // Pixel rectangles come in groups of four (x, y,
                                                            // width, height), inclusive like the tile form.
                                                            if (GameCanvas.allHeroes[0].pixelX >= player.script[player.position][k - 3] && GameCanvas.allHeroes[0].pixelX <= player.script[player.position][k - 3] + player.script[player.position][k - 1] && GameCanvas.allHeroes[0].pixelY >= player.script[player.position][k - 2] && GameCanvas.allHeroes[0].pixelY <= player.script[player.position][k - 2] + player.script[player.position][k]) {
                                                                inArea = true;
                                                                break checkArea;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                                inArea = false;
                                            }
                                            if (inArea) {
                                                ++player.position;
                                                // A -100 row means no conditions, so the event fires
                                                // at once.
                                                if (player.script[player.position][0] == -100) {
                                                    ++player.position;
                                                    triggered = true;
                                                    break;
                                                }
                                                // Otherwise this row gives how many condition rows
                                                // follow, and every one must pass.
                                                final short count = player.script[player.position][0];
                                                ++player.position;
                                                boolean passed = true;
                                                checkConditions:
                                                for (int c = 0; c < count; ++c) {
                                                    switch (player.script[player.position][0]) {
                                                        // Kind 1 passes when flags[column 1] lies in any
                                                        // inclusive [low, high] pair from column 2 on. For
                                                        // pairs 0, 2, 5, 9, the values 1 and 7 pass and 3
                                                        // fails.
                                                        case 1: {
                                                            final short value = GameCanvas.instance.flags[player.script[player.position][1]];
                                                            boolean inRange = false;
                                                            for (int k = 2; k < player.script[player.position].length; k += 2) {
                                                                if (value >= player.script[player.position][k] && value <= player.script[player.position][k + 1]) {
                                                                    inRange = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!inRange) {
                                                                passed = false;
                                                                break checkConditions;
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            // Kind 2 compares a value from
                                                            // BoxPusher.readStore(type, id) with column 3.
                                                            // Types 0, 4 and 6 skip that compare and only
                                                            // require the matching thing to report isDone().
                                                            // Types 1 and 9 require both when column 4 is 1.
                                                            // Type 7 uses column 4 to choose between the compare
                                                            // and the done check.
                                                            boolean mustBeDone = false;
                                                            switch (player.script[player.position][1]) {
                                                                case 0:
                                                                case 4:
                                                                case 6: {
                                                                    mustBeDone = true;
                                                                    break;
                                                                }
                                                                case 1:
                                                                case 9: {
                                                                    if (BoxPusher.readStore(player.script[player.position][1], player.script[player.position][2]) != player.script[player.position][3]) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    if (player.script[player.position][4] == 1) {
                                                                        mustBeDone = true;
                                                                    }
                                                                    break;
                                                                }
                                                                case 7: {
                                                                    if (player.script[player.position][4] == 0) {
                                                                        if (BoxPusher.readStore(player.script[player.position][1], player.script[player.position][2]) != player.script[player.position][3]) {
                                                                            passed = false;
                                                                            break checkConditions;
                                                                        }
                                                                        break;
                                                                    }
                                                                    mustBeDone = true;
                                                                    break;
                                                                }
                                                                default: {
                                                                    if (BoxPusher.readStore(player.script[player.position][1], player.script[player.position][2]) != player.script[player.position][3]) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            if (mustBeDone) {
                                                                // Only the first thing found with matching type and
                                                                // id is checked. If none matches, the condition
                                                                // passes.
                                                                for (int k = GameCanvas.instance.things.length - 1; k >= 0; --k) {
                                                                    if (GameCanvas.instance.things[k].type == player.script[player.position][1] && GameCanvas.instance.things[k].id == player.script[player.position][2]) {
                                                                        if (!GameCanvas.instance.things[k].isActionDone()) {
                                                                            passed = false;
                                                                            break checkConditions;
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            // Kind 3 passes only while the exit at index column
                                                            // 1 has no cooldown left.
                                                            if (GameCanvas.instance.exitZones[player.script[player.position][1]][10] > 0) {
                                                                passed = false;
                                                                break checkConditions;
                                                            }
                                                            break;
                                                        }
                                                        case 4: {
                                                            switch (player.script[player.position][1]) {
                                                                case 0: {
                                                                    // Kind 4, sub 0 needs RoleData.getCount(column 2) to
                                                                    // be at least column 3. Sub 1 needs Hero.souls to
                                                                    // be at least column 2.
                                                                    if (player.script[player.position][3] > RoleData.getCount(player.script[player.position][2])) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    if (player.script[player.position][2] > Hero.souls) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 5: {
                                                            // Kind 5 looks up an actor by (type, id).
                                                            // Column 3 set to -99 requires it hidden, and 99
                                                            // requires it visible. (0, 0) is the leading hero,
                                                            // and any other pair must match an NPC, because
                                                            // findThing returns null otherwise.
                                                            final PathMover thing = findThing(player.script[player.position][1], player.script[player.position][2]);
                                                            switch (player.script[player.position][3]) {
                                                                case -99: {
                                                                    if (thing.moving) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    break;
                                                                }
                                                                case 99: {
                                                                    if (!thing.moving) {
                                                                        passed = false;
                                                                        break checkConditions;
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 6: {
                                                            // Kind 6 requires the leading hero's type to equal
                                                            // column 1.
                                                            if (player.script[player.position][1] != GameCanvas.allHeroes[0].type) {
                                                                passed = false;
                                                                break checkConditions;
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            // Kind 7 is the reverse of kind 1: the flag must lie
                                                            // outside every pair.
                                                            final short value = GameCanvas.instance.flags[player.script[player.position][1]];
                                                            boolean outside = true;
                                                            for (int k = 2; k < player.script[player.position].length; k += 2) {
                                                                if (value >= player.script[player.position][k] && value <= player.script[player.position][k + 1]) {
                                                                    outside = false;
                                                                    break;
                                                                }
                                                            }
                                                            if (!outside) {
                                                                passed = false;
                                                                break checkConditions;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    ++player.position;
                                                }
                                                // One more row is skipped after the conditions, so
                                                // the script starts past the trigger header.
                                                if (passed) {
                                                    ++player.position;
                                                    triggered = true;
                                                    break;
                                                }
                                            }
                                            triggered = false;
                                            break;
                                        }
                                    }
                                    // Firing stops the hero's path so the event does not start
                                    // mid-walk.
                                    if (triggered) {
                                        this.eventRunning = true;
                                        this.eventIndex = (short)idx;
                                        GameCanvas.allHeroes[0].pathing = false;
                                        GameCanvas.allHeroes[0].blocked2 = false;
                                        break;
                                    }
                                }
                            }
                        }
                        // exits: stepping on one of the three entry tiles warps to another map
                        if (!this.eventRunning && !this.eventJump && this.exitZones != null) {
                            for (int i = this.exitZones.length - 1; i >= 0; --i) {
                                // An exit with cooldown left only counts down this tick and is not
                                // checked.
                                if (this.exitZones[i][10] > 0) {
                                    --this.exitZones[i][10];
                                }
                                else {
                                    boolean onExit = false;
                                    if (GameCanvas.allHeroes[0].tileY == this.exitZones[i][0] && GameCanvas.allHeroes[0].tileX == this.exitZones[i][1]) {
                                        onExit = true;
                                    }
                                    else if (GameCanvas.allHeroes[0].tileY == this.exitZones[i][2] && GameCanvas.allHeroes[0].tileX == this.exitZones[i][3]) {
                                        onExit = true;
                                    }
                                    else if (GameCanvas.allHeroes[0].tileY == this.exitZones[i][4] && GameCanvas.allHeroes[0].tileX == this.exitZones[i][5]) {
                                        onExit = true;
                                    }
                                    if (onExit) {
                                        // The loader reads mapIndex only when it reaches step 20
                                        // on a later paint, so setting it after setState in this
                                        // tick still takes effect.
                                        setState((byte)9);
                                        GameCanvas.allHeroes[0].tileY = this.exitZones[i][7];
                                        GameCanvas.allHeroes[0].tileX = this.exitZones[i][8];
                                        GameCanvas.allHeroes[0].setMode((byte)0);
                                        GameCanvas.allHeroes[0].setDirection((byte)this.exitZones[i][9]);
                                        GameCanvas.allHeroes[0].updateAnimation();
                                        GameCanvas.allHeroes[0].setPosition(GameCanvas.allHeroes[0].tileY, GameCanvas.allHeroes[0].tileX);
                                        GameCanvas.mapIndex = this.exitZones[i][6];
                                        break;
                                    }
                                }
                            }
                        }
                        // eventJump lasts for one tick only.
                        this.eventJump = false;
                        this.centerCamera();
                        this.sortSprites();
                        break;
                    }
                    case 26: {
                        InventoryScreen.handleMapSelect();
                        break;
                    }
                    case 27: {
                        InventoryScreen.handleCraftMenu();
                        break;
                    }
                    // While menuOpen is false, up and down wrap over the slots, confirm saves into
                    // the selected slot and shows the success box, and back returns to the map.
                    // While it is true, only confirm is read, and it closes the box.
                    case 31: {
                        if (!this.menuOpen) {
                            if (consumeAction(11) || consumeAction(2)) {
                                --GameCanvas.menuCursor;
                                if (GameCanvas.menuCursor < 0) {
                                    GameCanvas.menuCursor = GameCanvas.saveSlots.length - 1;
                                }
                            }
                            if (consumeAction(13) || consumeAction(8)) {
                                ++GameCanvas.menuCursor;
                                if (GameCanvas.menuCursor >= GameCanvas.saveSlots.length) {
                                    GameCanvas.menuCursor = 0;
                                }
                            }
                            if (isConfirmPressed() || consumeAction(17)) {
                                Util.saveProgress();
                                Util.flushSaveData();
                                this.menuOpen = true;
                            }
                            if (consumeAction(18) || consumeAction(19)) {
                                GameCanvas.menuCursor = 0;
                                setState((byte)7);
                            }
                            break;
                        }
                        if (isConfirmPressed() || consumeAction(17)) {
                            this.menuOpen = false;
                            break;
                        }
                        break;
                    }
                }
            }
            // repaint and then serviceRepaints run paint before the frame timer stops.
            this.repaint();
            this.serviceRepaints();
            this.frameTime = System.currentTimeMillis() - currentTimeMillis;
            try {
                // Keeps ticks at least 80 ms apart, about 12.5 per second.
                if (this.frameTime < 80L) {
                    Thread.sleep(80L - this.frameTime);
                }
                // frameTick++ gives the old value v and stores v + 1. The assignment then writes 0
                // if v > 6, and v + 1 otherwise, so the value runs 0, 1, ..., 7, 0.
                GameCanvas.frameTick = ((GameCanvas.frameTick++ > 6) ? 0 : GameCanvas.frameTick);
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Sets the bit for the key code, and a game-action bit for keys outside the exclusion list,
     * then copies all held bits into pressedKeys. Any key still held therefore counts as newly
     * pressed again.
     */
    protected final void keyPressed(final int keyCode) {
        // Key code -10 is ignored on press and on release.
        if (keyCode == -10) {
            return;
        }
        switch (keyCode) {
            case -11: {
                GameCanvas.heldKeys |= 0x80000;
                break;
            }
            case -8: {
                GameCanvas.heldKeys |= 0x100000;
                break;
            }
            case -7: {
                GameCanvas.heldKeys |= 0x40000;
                break;
            }
            case -6: {
                GameCanvas.heldKeys |= 0x20000;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.heldKeys |= 0x10000;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.heldKeys |= 0x8000;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.heldKeys |= 0x1;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.heldKeys |= 0x2;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.heldKeys |= 0x4;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.heldKeys |= 0x8;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.heldKeys |= 0x10;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.heldKeys |= 0x20;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.heldKeys |= 0x40;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.heldKeys |= 0x80;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.heldKeys |= 0x100;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.heldKeys |= 0x200;
                break;
            }
        }
        // Keys -6 and -7 and digits 2, 4, 5, 6 and 8 set only their own bits. Readers test those
        // digit bits next to the direction and FIRE bits, so a device mapping of such a key to a
        // game action would otherwise set two bits for one press.
        if (keyCode != -6 && keyCode != -7 && keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8 && keyCode != Canvas.KEY_NUM5) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    GameCanvas.heldKeys |= 0x800;
                    break;
                }
                case Canvas.LEFT: {
                    GameCanvas.heldKeys |= 0x400;
                    break;
                }
                case Canvas.RIGHT: {
                    GameCanvas.heldKeys |= 0x1000;
                    break;
                }
                case Canvas.DOWN: {
                    GameCanvas.heldKeys |= 0x2000;
                    break;
                }
                case Canvas.FIRE: {
                    GameCanvas.heldKeys |= 0x4000;
                    break;
                }
            }
        }
        GameCanvas.pressedKeys = GameCanvas.heldKeys;
    }
    
    /**
     * Clears only heldKeys. A pending press in pressedKeys stays until a reader consumes it or
     * resetKeys runs.
     */
    protected final void keyReleased(final int keyCode) {
        if (keyCode == -10) {
            return;
        }
        switch (keyCode) {
            case -11: {
                GameCanvas.heldKeys &= 0xFFF7FFFF;
                break;
            }
            case -8: {
                GameCanvas.heldKeys &= 0xFFEFFFFF;
                break;
            }
            case -7: {
                GameCanvas.heldKeys &= 0xFFFBFFFF;
                break;
            }
            case -6: {
                GameCanvas.heldKeys &= 0xFFFDFFFF;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.heldKeys &= 0xFFFEFFFF;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.heldKeys &= 0xFFFF7FFF;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.heldKeys &= 0xFFFFFFFE;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.heldKeys &= 0xFFFFFFFD;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.heldKeys &= 0xFFFFFFFB;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.heldKeys &= 0xFFFFFFF7;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.heldKeys &= 0xFFFFFFEF;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.heldKeys &= 0xFFFFFFDF;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.heldKeys &= 0xFFFFFFBF;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.heldKeys &= 0xFFFFFF7F;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.heldKeys &= 0xFFFFFEFF;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.heldKeys &= 0xFFFFFDFF;
                break;
            }
        }
        // Game-action bits are cleared for any released key, with no exclusion list like the one
        // in keyPressed.
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                GameCanvas.heldKeys &= 0xFFFFF7FF;
                break;
            }
            case Canvas.LEFT: {
                GameCanvas.heldKeys &= 0xFFFFFBFF;
                break;
            }
            case Canvas.RIGHT: {
                GameCanvas.heldKeys &= 0xFFFFEFFF;
                break;
            }
            case Canvas.DOWN: {
                GameCanvas.heldKeys &= 0xFFFFDFFF;
                break;
            }
            case Canvas.FIRE: {
                GameCanvas.heldKeys &= 0xFFFFBFFF;
                break;
            }
        }
    }
    
    /**
     * Starts the loop only when no thread is recorded, so a second call while it runs does
     * nothing.
     */
    public final void startThread() {
        if (GameCanvas.thread == null) {
            (GameCanvas.thread = new Thread(this)).start();
        }
    }
    
    public static synchronized void stopThread() {
        GameCanvas.thread = null;
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Stores the new state and loads or frees what that state needs. Entering 6 loads the menu
     * image if it is missing. Entering 9 frees the menu image and the tile map's cache and
     * instance before the map loader runs.
     */
    public static void setState(final byte current) {
        GameCanvas.state = current;
        switch (current) {
            case 6: {
                if (GameCanvas.menuBackground == null) {
                    GameCanvas.menuBackground = GameCanvas.loadImage("/menu/fm01.png");
                    return;
                }
                break;
            }
            case 7: {
                return;
            }
            case 9: {
                GameCanvas.menuBackground = null;
                TileMap.getInstance().imageCache = null;
                TileMap.instance = null;
                // randomRange is given 0 and the last tip index.
                final int tip = Util.randomRange(0, GameCanvas.tips.length - 1);
                ScriptCommands.wrapTextSmall(GameCanvas.tips[tip], GameCanvas.screenWidth - (GameCanvas.charWidth << 1), 0);
                break;
            }
            case 29: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Stops the loop, then tells the platform the MIDlet is finished.
     */
    public static void exitGame() {
        stopThread();
        GameCanvas.midlet.notifyDestroyed();
    }
    
    /**
     * Drops every held and pending key. State changes and overlays call it so one press is not
     * read by two screens.
     */
    public static void resetKeys() {
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
    }
    
    /**
     * Tests the bit the same way as consumeAction but never clears heldKeys, so the result stays
     * true on every frame while the key is down. Scrolling text uses this to speed up while a key
     * is held. A pending press is still cleared once, when it is read.
     */
    public static boolean isActionHeld(final int bit) {
        if ((GameCanvas.pressedKeys >>> bit & 0x1) == 0x1) {
            GameCanvas.pressedKeys &= ~(1 << bit);
            return true;
        }
        return (GameCanvas.heldKeys >>> bit & 0x1) == 0x1;
    }
    
    /**
     * The bit is the key layout set up in keyPressed. Digits '0' to '9' use bits 0 to 9, LEFT is 10,
     * UP 11, RIGHT 12, DOWN 13 and FIRE 14. '*' is 15, '#' 16, key -6 is 17, key -7 is 18, key -11
     * is 19 and key -8 is 20. On success this clears every key, so only one action is taken per
     * frame. In "a || b" the second test is skipped once the first one succeeds.
     */
    public static boolean consumeAction(final int bit) {
        if ((GameCanvas.pressedKeys >>> bit & 0x1) == 0x1) {
            GameCanvas.pressedKeys &= ~(1 << bit);
            resetKeys();
            return true;
        }
        if ((GameCanvas.heldKeys >>> bit & 0x1) == 0x1) {
            resetKeys();
            return true;
        }
        return false;
    }
    
    /**
     * True when any key is held or pending, and then it clears them all. It is used to skip a logo
     * and to flush keys at the end of boot loading.
     */
    private static boolean consumeAnyKey() {
        if (GameCanvas.pressedKeys == 0 && GameCanvas.heldKeys == 0) {
            return false;
        }
        resetKeys();
        return true;
    }
    
    /**
     * FIRE (bit 14) or digit 5 (bit 5). On success all keys are cleared, as in consumeAction.
     */
    public static boolean isConfirmPressed() {
        return consumeAction(14) || consumeAction(5);
    }
    
    /**
     * Draws the map frame: tiles and map name when showHud is set, shake bars, corner buttons and
     * optional black-out. While an event runs outside a fight, it also steps the event's commands
     * and script once per paint. With the status screen open it draws that screen instead.
     */
    private void drawGameScreen(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!InventoryScreen.infoOpen) {
            if (GameCanvas.showHud) {
                TileMap.getInstance().draw(graphics);
                // The name panel is as wide as the name's character count times fontCharWidth plus
                // 6 pixels.
                InventoryScreen.drawDarkPanel(graphics, 0, GameCanvas.fontLineHeight - 16, getMapName(GameCanvas.mapIndex).length() * GameCanvas.fontCharWidth + 6, GameCanvas.fontLineHeight + 4);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "" + getMapName(GameCanvas.mapIndex), 3, GameCanvas.fontLineHeight + 2 - 16, 0);
            }
            // With shakeAmount 10, black bars 30 pixels tall cover the top and bottom edges.
            if (this.shakeAmount > 0) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, this.shakeAmount * 3);
                graphics.fillRect(0, GameCanvas.screenHeight - this.shakeAmount * 3, GameCanvas.screenWidth, this.shakeAmount * 3);
            }
            if (!GameCanvas.saveDialog) {
                graphics.drawImage(InventoryScreen.meteorLeftImage, 0, GameCanvas.screenHeight - InventoryScreen.meteorLeftImage.getHeight(), 0);
                if (!this.eventRunning && !GameCanvas.hideButton) {
                    graphics.drawImage(InventoryScreen.meteorRightImage, GameCanvas.screenWidth - InventoryScreen.meteorRightImage.getWidth(), GameCanvas.screenHeight - InventoryScreen.meteorRightImage.getHeight(), 0);
                }
            }
            if (this.screenCleared) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (this.eventRunning && GameCanvas.battleStep == 0) {
                // Commands update from the end so removing a finished one does not shift those
                // still to be visited.
                for (int i = this.messages.size() - 1; i >= 0; --i) {
                    final EventCommand eventCommand;
                    (eventCommand = (EventCommand)this.messages.elementAt(i)).update(GameCanvas.inPauseMenu);
                    if (eventCommand.finished) {
                        this.messages.removeElementAt(i);
                    }
                }
                if (!GameCanvas.inPauseMenu) {
                    // The script step is skipped while paused, so pausing freezes the event
                    // without losing its place.
                    this.events[this.eventIndex].run();
                    if (!this.eventRunning) {
                        this.messages.removeAllElements();
                    }
                    // Keys are cleared after each script step, so a press used by the event is not
                    // read by the map tick as well.
                    resetKeys();
                }
                return;
            }
            // flags[0] reaching 100 hands over to the closing text, state 14, unless the game is
            // paused.
            if (this.flags[0] == 100) {
                if (!GameCanvas.inPauseMenu) {
                    this.wrappedText = ScriptCommands.wrapTextSmall(this.introText, GameCanvas.fontCharWidth * 9, 0);
                    setState((byte)14);
                }
            }
            return;
        }
        this.gameView.paint(graphics);
    }
    
    /**
     * Ordering pass over actors. For each slot i from the end down to 1, it swaps in any earlier
     * actor with a smaller pixelY, or an equal pixelY and a smaller pixelX. Slot i therefore ends
     * with the smallest key among slots 0..i, and index 0 ends with the largest.
     */
    private void sortSprites() {
        for (int i = this.actors.length - 1; i > 0; --i) {
            PathMover pathMover;
            // The last slot is null when buildSpriteList found no leading hero, and it is skipped
            // here.
            if ((pathMover = this.actors[i]) != null) {
                for (int j = i - 1; j >= 0; --j) {
                    if (pathMover.pixelY > this.actors[j].pixelY || (pathMover.pixelY == this.actors[j].pixelY && pathMover.pixelX > this.actors[j].pixelX)) {
                        pathMover = this.actors[j];
                        this.actors[j] = this.actors[i];
                        this.actors[i] = pathMover;
                    }
                }
            }
        }
    }
    
    public final ScriptPlayer currentEvent() {
        return this.events[this.eventIndex];
    }
    
    /**
     * percent is a share of the 170-pixel bar. For example, 50 fills (50*170)/100 = 85 pixels. The
     * fill is drawn with height 9, inside a 10-pixel outline.
     */
    private static void drawProgressBar(final Graphics graphics, final int x, final int y, final int percent) {
        graphics.setColor(-1);
        graphics.drawRect(x, y, 170, 10);
        graphics.setColor(5541072);
        graphics.fillRect(x + 1, y + 1, percent * 170 / 100, 9);
    }
    
    /**
     * Rebuilds actors from the live entries of things, enemies and npcs, plus allHeroes[0], then
     * sorts it. It must run again whenever one of those counts changes.
     */
    public final void buildSpriteList() {
        short n = 0;
        // The extra slot is for the leading hero. Other party members are not in the draw list.
        this.actors = new PathMover[this.thingCount + this.enemyCount + this.npcCount + 1];
        if (this.thingCount > 0) {
            for (int i = 0; i < this.thingCount; ++i) {
                this.actors[n] = this.things[i];
                ++n;
            }
        }
        if (this.enemyCount > 0) {
            for (int j = 0; j < this.enemyCount; ++j) {
                this.actors[n] = this.enemies[j];
                ++n;
            }
        }
        if (this.npcCount > 0) {
            for (int k = 0; k < this.npcCount; ++k) {
                this.actors[n] = this.npcs[k];
                ++n;
            }
        }
        if (GameCanvas.allHeroes[0] != null) {
            this.actors[n] = GameCanvas.allHeroes[0];
        }
        this.sortSprites();
    }
    
    /**
     * Reads the NPC file: a short count, then for each NPC a short length followed by that many
     * shorts, which Walker.load receives. All records are read before any Walker is built.
     */
    private void loadNpcs(final String path) {
        try {
            // The path is taken from the jar root, for example /NPC_3.dat for map 3.
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.npcCount = dataInputStream.readShort();
            final short[][] array = new short[this.npcCount][];
            for (int i = 0; i < this.npcCount; ++i) {
                array[i] = new short[dataInputStream.readShort()];
                for (int j = 0; j < array[i].length; ++j) {
                    array[i][j] = dataInputStream.readShort();
                }
            }
            this.npcs = new Walker[this.npcCount];
            for (int k = 0; k < this.npcCount; ++k) {
                this.npcs[k] = new Walker();
                this.npcs[k].load(array[k]);
            }
            dataInputStream.close();
            resourceAsStream.close();
            System.gc();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the enemy file: a stats count and that many stats, then the enemy count, then one
     * record length shared by all enemies, then each record.
     */
    private void loadEnemies(final String path) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            GameCanvas.enemyStats = new short[dataInputStream.readShort()];
            for (int i = 0; i < GameCanvas.enemyStats.length; ++i) {
                // A stored 200 reads back as -56, because each value passes through byte.
                GameCanvas.enemyStats[i] = (byte)dataInputStream.readShort();
            }
            this.enemyCount = dataInputStream.readShort();
            final short[] array = new short[dataInputStream.readShort()];
            this.enemies = new Hero[this.enemyCount];
            // A single buffer is refilled for each enemy, so each loadFromData call receives the
            // same array object holding that enemy's record.
            for (short n = 0; n < this.enemies.length; ++n) {
                for (int j = 0; j < array.length; ++j) {
                    array[j] = dataInputStream.readShort();
                }
                this.enemies[n] = new Hero();
                this.enemies[n].loadFromData(array);
            }
            dataInputStream.close();
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Same layout as the NPC file: a count, then length-prefixed short records, here handed to
     * BoxPusher.load. The objects are built from the last index down, but each one lands at its
     * own index.
     */
    private void loadThings(final String path) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.thingCount = dataInputStream.readShort();
            final short[][] array = new short[this.thingCount][];
            for (int i = 0; i < this.thingCount; ++i) {
                array[i] = new short[dataInputStream.readShort()];
                for (int j = 0; j < array[i].length; ++j) {
                    array[i][j] = dataInputStream.readShort();
                }
            }
            this.things = new BoxPusher[this.thingCount];
            for (int k = this.thingCount - 1; k >= 0; --k) {
                this.things[k] = new BoxPusher();
                this.things[k].load(array[k]);
            }
            dataInputStream.close();
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads each event as a row count, then length-prefixed rows of shorts, then a UTF marker.
     * Unless the marker is "null", a short count of UTF names follows. eventStart comes last in
     * the file.
     */
    private void loadEvents(final String path) {
        try {
            final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.events = new ScriptPlayer[dataInputStream.readShort()];
            for (int i = 0; i < this.events.length; ++i) {
                this.events[i] = new ScriptPlayer();
                this.events[i].script = new short[dataInputStream.readShort()][];
                for (int j = 0; j < this.events[i].script.length; ++j) {
                    this.events[i].script[j] = new short[dataInputStream.readShort()];
                    for (int k = 0; k < this.events[i].script[j].length; ++k) {
                        this.events[i].script[j][k] = dataInputStream.readShort();
                    }
                }
                if (!dataInputStream.readUTF().equals("null")) {
                    this.events[i].names = new String[dataInputStream.readShort()];
                    for (int l = 0; l < this.events[i].names.length; ++l) {
                        this.events[i].names[l] = dataInputStream.readUTF();
                    }
                }
            }
            this.eventStart = dataInputStream.readShort();
            dataInputStream.close();
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * (0, 0) stands for the leading hero. Any other pair returns the last NPC with that type and
     * id, or null when none matches.
     */
    public static PathMover findThing(final int type, final int id) {
        PathMover pathMover = null;
        if (type != 0 || id != 0) {
            for (int i = GameCanvas.instance.npcCount - 1; i >= 0; --i) {
                if (GameCanvas.instance.npcs[i].type == type && GameCanvas.instance.npcs[i].id == id) {
                    return GameCanvas.instance.npcs[i];
                }
            }
        }
        else {
            pathMover = GameCanvas.allHeroes[0];
        }
        return pathMover;
    }
    
    /**
     * Clears the running event and both scan-range values. A shakeAmount of -1 carries into the
     * new map as 10, and any other value becomes 0.
     */
    private void resetEventState() {
        this.eventIndex = 0;
        this.eventRunning = false;
        this.eventJump = false;
        if (this.shakeAmount == -1) {
            this.shakeAmount = 10;
        }
        else {
            this.shakeAmount = 0;
        }
        this.eventStart = 0;
    }
    
    /**
     * Centers the tile map's view on the camera point posX, posY.
     */
    public final void centerCamera() {
        TileMap.centerView(this.posX, this.posY);
    }
    
    /**
     * Moves the camera point at most maxStep pixels per call towards (x, y) along the angle between
     * the two points. It returns true once the point arrives. If the view no longer scrolls, it
     * snaps to the target at once and returns true.
     */
    public final boolean moveTowards(final int x, final int y, final short maxStep) {
        if (this.posX == x && this.posY == y) {
            this.centerCamera();
            return true;
        }
        TileMap.centerView(x, y);
        final int viewX = TileMap.viewX;
        final int viewY = TileMap.viewY;
        int step;
        // The step is capped at maxStep. From (0, 0) towards (30, 40) the distance is 50, so
        // maxStep 10 moves 10 pixels along that line in this call.
        if ((step = (int)FixedMath.isqrt((x - this.posX) * (x - this.posX) + (y - this.posY) * (y - this.posY))) > maxStep) {
            step = maxStep;
        }
        final int angle = FixedMath.atan2(y - this.posY, x - this.posX);
        this.posX += step * FixedMath.cos(angle * 25736 / 360) / 4096;
        this.posY -= step * FixedMath.sin(angle * 25736 / 360) / 4096;
        this.centerCamera();
        // If the view scrolled and the point is still more than 1 pixel off on either axis, the
        // move continues next call. Otherwise the point snaps to the target.
        if (viewX != TileMap.viewX || viewY != TileMap.viewY) {
            if (Math.abs(x - this.posX) > 1 || Math.abs(y - this.posY) > 1) {
                return false;
            }
        }
        this.posX = x;
        this.posY = y;
        this.centerCamera();
        return true;
    }
    
    /**
     * Each bitFlags word holds fields that are width bits wide, 1 or 2, and field is the index. The
     * old field is cleared and value is added, so value must fit the width. For example, width=2,
     * field=3, value=2 writes binary 10 into bits 6 and 7.
     */
    public final void setBitField(final int word, final int field, final int value, final int width) {
        switch (width) {
            case 1: {
                this.bitFlags[word] = (this.bitFlags[word] & ~(1L << field)) + ((long)value << field);
                break;
            }
            case 2: {
                this.bitFlags[word] = (this.bitFlags[word] & ~(3L << (field << 1))) + ((long)value << (field << 1));
                break;
            }
        }
    }
    
    /**
     * Reads a field written by setBitField. With the bits 10 in positions 6 and 7, width 2 and
     * field 3 return 2. Any width other than 1 or 2 returns 0.
     */
    public final long getBitField(final int word, final int field, final int width) {
        switch (width) {
            case 1: {
                return this.bitFlags[word] >> field & 0x1L;
            }
            case 2: {
                return this.bitFlags[word] >> (field << 1) & 0x3L;
            }
            default: {
                return 0L;
            }
        }
    }
    
    /**
     * Advances the battle hand-off one battleStep per paint. Step 2 builds the fighters, 3 and 4
     * start BattleScene, 5 paints it until BattleScene moves the step on, and 6, 7 and 99 return
     * to the map. Escape messages are drawn over the battle.
     */
    private void drawBattle(final Graphics graphics) {
        switch (GameCanvas.battleStep) {
            case 2: {
                for (short n = 0; n < GameCanvas.activeParty.length; ++n) {
                    GameCanvas.activeParty[n].restoreStats();
                    // unitId gives party members ids 0 and up. Enemies below start at 4, matching
                    // the four hero slots.
                    GameCanvas.activeParty[n].unitId = n;
                }
                for (short n2 = 0; n2 < BattleScene.enemies.length; ++n2) {
                    // Walks levelData while flags[0] is above each row's threshold and keeps the
                    // level of the last row passed. For rows (10, 1), (20, 2), (30, 3) and
                    // flags[0] 25, the level is 2. At or below the first threshold the level stays
                    // 0.
                    if (GameCanvas.escapedIndex != -1 && !InventoryScreen.actionPending) {
                        final Hero hero = BattleScene.enemies[n2];
                        int row = 0;
                        short level = 0;
                        while (this.flags[0] > RoleData.levelData[row][0]) {
                            level = RoleData.levelData[row][1];
                            ++row;
                            if (row >= RoleData.levelData.length) {
                                break;
                            }
                        }
                        hero.level = level;
                    }
                    BattleScene.enemies[n2].restoreStats();
                    BattleScene.enemies[n2].unitId = n2 + 4;
                }
                // One hero stands at (186, 164). Two stand at (186, 144) and (186, 185). One enemy
                // stands at (74, 174), and two at (74, 144) and (74, 185). Other counts keep their
                // previous offsets.
                switch (GameCanvas.activeParty.length) {
                    case 1: {
                        GameCanvas.activeParty[0].pixelOffsetX = this.spawnPositions[0][0] + 30;
                        GameCanvas.activeParty[0].pixelOffsetY = this.spawnPositions[0][1] + 30;
                        break;
                    }
                    case 2: {
                        GameCanvas.activeParty[0].pixelOffsetX = this.spawnPositions[1][0] + 30;
                        GameCanvas.activeParty[0].pixelOffsetY = this.spawnPositions[1][1] + 30;
                        GameCanvas.activeParty[1].pixelOffsetX = this.spawnPositions[1][2] + 30;
                        GameCanvas.activeParty[1].pixelOffsetY = this.spawnPositions[1][3] + 30;
                        break;
                    }
                }
                switch (BattleScene.enemies.length) {
                    case 1: {
                        BattleScene.enemies[0].pixelOffsetX = this.spawnPositions[2][0] + 30;
                        BattleScene.enemies[0].pixelOffsetY = this.spawnPositions[2][1] + 30;
                        break;
                    }
                    case 2: {
                        BattleScene.enemies[0].pixelOffsetX = this.spawnPositions[3][0] + 30;
                        BattleScene.enemies[0].pixelOffsetY = this.spawnPositions[3][1] + 30;
                        BattleScene.enemies[1].pixelOffsetX = this.spawnPositions[3][2] + 30;
                        BattleScene.enemies[1].pixelOffsetY = this.spawnPositions[3][3] + 30;
                        break;
                    }
                }
                // The fighter list is rebuilt from scratch: the first party member, then the rest
                // of the party, then the enemies, and BattleScene.sortFighters orders it.
                if ((BattleScene.fighters = null) == null) {
                    (BattleScene.fighters = new Hero[1])[0] = GameCanvas.activeParty[0];
                }
                for (short n5 = 1; n5 < GameCanvas.activeParty.length; ++n5) {
                    BattleScene.fighters = Util.appendElement(BattleScene.fighters, (short)BattleScene.fighters.length, GameCanvas.activeParty[n5]);
                }
                for (short n6 = 0; n6 < BattleScene.enemies.length; ++n6) {
                    BattleScene.fighters = Util.appendElement(BattleScene.fighters, (short)BattleScene.fighters.length, BattleScene.enemies[n6]);
                }
                BattleScene.sortFighters(BattleScene.fighters);
                // This leaves frontCount at the smallest index above 0 whose hp is positive.
                // It is left unchanged when there is none.
                for (int i = BattleScene.fighters.length - 1; i > 0; --i) {
                    if (BattleScene.fighters[i].hp > 0) {
                        BattleScene.frontCount = i;
                    }
                }
                BattleScene.slideOffset = 0;
                BattleScene.getInstance().countdown = BattleScene.getInstance().defaultTimer;
                BattleScene.cursor = 0;
                GameCanvas.battleStep = 3;
                break;
            }
            case 3: {
                BattleScene.setState((byte)1);
                BattleScene.getInstance().prepareBattle();
                BattleScene.getInstance().paint(graphics);
                GameCanvas.battleStep = 4;
                break;
            }
            case 4: {
                BattleScene.getInstance().paint(graphics);
                GameCanvas.battleStep = 5;
                break;
            }
            case 5: {
                BattleScene.getInstance().paint(graphics);
                break;
            }
            case 6: {
                // Step 6 stops the map enemy that started the fight, then winds down like step 7.
                if (GameCanvas.escapedIndex >= 0) {
                    this.enemies[GameCanvas.escapedIndex].moving = false;
                }
                GameCanvas.battleStep = 99;
                break;
            }
            case 7: {
                GameCanvas.battleStep = 99;
                break;
            }
            // Returns the hero to walking mode with the facing saved before the fight, and resets
            // BattleScene.
            case 99: {
                this.storyPos = 0;
                GameCanvas.allHeroes[0].setMode((byte)0);
                GameCanvas.allHeroes[0].setDirection(GameCanvas.allHeroes[0].savedDirection);
                GameCanvas.allHeroes[0].updateAnimation();
                BattleScene.getInstance().reset();
                GameCanvas.battleStep = 0;
                // A battle result with nextMode set and no next stage ends the run and returns to
                // the main menu, with mapIndex reset to 0.
                if (BattleScene.nextMode > 0 && !BattleScene.hasNextStage) {
                    setState((byte)6);
                    GameCanvas.subCursor = 0;
                    GameCanvas.mapIndex = 0;
                    BattleScene.nextMode = 0;
                }
                // When a next stage follows, the party is fully healed first.
                if (BattleScene.hasNextStage) {
                    for (int j = 0; j < GameCanvas.activeParty.length; ++j) {
                        GameCanvas.activeParty[j].hp = GameCanvas.activeParty[j].getMaxHp();
                        GameCanvas.activeParty[j].mp = GameCanvas.activeParty[j].getMaxMp();
                    }
                }
                BattleScene.hasNextStage = false;
                break;
            }
        }
        if (BattleScene.flashing) {
            drawSelectionBox(graphics);
            graphics.setColor(0);
            drawWrappedText(graphics, "\u9003\u8dd1\u6210\u529f", this.boxX + 60, this.boxTopY + 56, this.innerBoxWidth);
        }
        if (BattleScene.waiting) {
            drawSelectionBox(graphics);
            graphics.setColor(0);
            drawWrappedText(graphics, "\u9003\u8dd1\u5931\u8d25", this.boxX + 60, this.boxTopY + 56, this.innerBoxWidth);
        }
        if (BattleScene.escapeRefused) {
            drawSelectionBox(graphics);
            graphics.setColor(0);
            drawWrappedText(graphics, "\u4e0d\u80fd\u9003\u8dd1", this.boxX + 30 + 30, this.boxTopY + 56, this.innerBoxWidth);
            // The refusal message stays for 6 painted frames, then its flag clears.
            ++this.escapeTimer;
            if (this.escapeTimer > 5) {
                this.escapeTimer = 0;
                BattleScene.escapeRefused = false;
            }
        }
        graphics.drawImage(InventoryScreen.meteorLeftImage, 0, GameCanvas.screenHeight - InventoryScreen.meteorLeftImage.getHeight(), 0);
    }
    
    /**
     * Removes the last party member of the given type. When none matches, member 0 is removed.
     * partySize drops by one either way.
     */
    public static void removeHero(final short type) {
        short index = 0;
        for (short i = 0; i < GameCanvas.activeParty.length; ++i) {
            if (GameCanvas.activeParty[i].type == type) {
                index = i;
            }
        }
        GameCanvas.activeParty = Util.removeElementAt(GameCanvas.activeParty, index);
        --GameCanvas.partySize;
    }
    
    /**
     * Column 3 of the map's RoleData row holds its display name.
     */
    public static String getMapName(final int mapId) {
        return RoleData.getMapImages(mapId)[3];
    }
    
    /**
     * Columns 4 to 8 of the map row are flags saying which data files the map has: 4 exits, 5
     * events, 6 NPCs, 7 enemies, 8 things. A value of 1 loads the file, and a non-numeric value
     * throws NumberFormatException.
     */
    private void loadEventsFor(final int mapId) {
        if (Integer.parseInt(RoleData.getMapImages(mapId)[5]) == 1) {
            this.loadEvents(new StringBuffer().append("/juqing_").append(mapId).append(".dat").toString());
        }
    }
    
    private void loadEnemiesFor(final int mapId) {
        if (Integer.parseInt(RoleData.getMapImages(mapId)[7]) == 1) {
            this.loadEnemies(new StringBuffer().append("/enemy_").append(mapId).append(".dat").toString());
        }
    }
    
    /**
     * Exit data goes to TileMap.loadExitZones from /exit_<map>.dat.
     */
    private static void loadExits(final int mapId) {
        if (Integer.parseInt(RoleData.getMapImages(mapId)[4]) == 1) {
            TileMap.getInstance();
            TileMap.loadExitZones(new StringBuffer().append("/exit_").append(mapId).append(".dat").toString());
        }
    }
    
    private void loadNpcsFor(final int mapId) {
        if (Integer.parseInt(RoleData.getMapImages(mapId)[6]) == 1) {
            this.loadNpcs(new StringBuffer().append("/NPC_").append(mapId).append(".dat").toString());
        }
    }
    
    private void loadThingsFor(final int mapId) {
        if (Integer.parseInt(RoleData.getMapImages(mapId)[8]) == 1) {
            this.loadThings(new StringBuffer().append("/things_").append(mapId).append(".dat").toString());
        }
    }
    
    private static void loadMapTiles(final int mapId) {
        TileMap.getInstance().loadMap((short)mapId);
    }
    
    /**
     * Called when the canvas is hidden. On the map, outside fights and other overlays, and in the
     * closing text, it opens the pause menu so play does not run unseen. Keys are cleared in every
     * case, since a release may never arrive while hidden.
     */
    protected final void hideNotify() {
        switch (GameCanvas.state) {
            case 7: {
                if (!GameCanvas.inPauseMenu && !InventoryScreen.infoOpen && GameCanvas.battleStep != 2 && !InventoryScreen.sceneChanged && BattleScene.battleReady) {
                    GameCanvas.inPauseMenu = true;
                    GameCanvas.subCursor = 0;
                    break;
                }
                break;
            }
            case 14: {
                GameCanvas.inPauseMenu = true;
                GameCanvas.subCursor = 0;
                break;
            }
        }
        resetKeys();
    }
    
    /**
     * Clears keys held when the canvas reappears.
     */
    protected final void showNotify() {
        resetKeys();
    }
    
    /**
     * Draws all lines in one color, then paints black boxes over the lines not yet revealed, so
     * text appears line by line. The x, y and endState arguments are not read; lines start at y 60
     * and the method ends in state 24.
     */
    private void drawDialogLines(final Graphics g, final String[] lines, final int x, final int y, final byte endState) {
        g.setColor(16767884);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], GameCanvas.screenWidth >> 1, 60 + i * GameCanvas.fontLineHeight, 17);
        }
        g.setColor(0);
        if (!GameCanvas.inPauseMenu) {
            ++this.typeTimer;
            // typeTimer counts 0 to 10 and then moves to the next line, so each line takes 11
            // ticks. The state changes once typeIndex - 3 exceeds the line count, so 4 lines end
            // when typeIndex reaches 8.
            if (this.typeTimer > 10) {
                this.typeTimer = 0;
                ++this.typeIndex;
                if (this.typeIndex - 3 > lines.length) {
                    this.typeTimer = 0;
                    this.typeIndex = 0;
                    setState((byte)24);
                }
            }
        }
        // cover the lines not yet revealed
        for (int j = this.typeIndex; j < lines.length; ++j) {
            if (j == this.typeIndex) {
                // The cover on the current line slides right by one character per tick, uncovering
                // that line one character at a time.
                g.fillRect((GameCanvas.screenWidth - GameCanvas.fontCharWidth * 10) / 2 + this.typeTimer * GameCanvas.fontCharWidth, 60 + GameCanvas.fontLineHeight * j, GameCanvas.fontCharWidth * 10, GameCanvas.fontLineHeight);
            }
            else {
                g.fillRect((GameCanvas.screenWidth - GameCanvas.fontCharWidth * 10) / 2, 60 + GameCanvas.fontLineHeight * j, GameCanvas.fontCharWidth * 10, GameCanvas.fontLineHeight);
            }
        }
        // The first confirm reveals every line at once. The second confirm, or one given after the
        // reveal, moves on to the credits.
        if (isConfirmPressed()) {
            if (this.typeTimer >= 10 || this.typeIndex >= lines.length) {
                this.typeTimer = 0;
                this.typeIndex = 0;
                setState((byte)24);
            }
            else {
                this.typeTimer = 10;
                this.typeIndex = lines.length;
            }
        }
        if (consumeAction(17)) {
            GameCanvas.subCursor = 0;
            GameCanvas.inPauseMenu = true;
        }
    }
    
    /**
     * Scrolls the lines up inside a clip band from y 20 and colors each line by how close it is to
     * the top or bottom edge, so the edges look faded. When the last line leaves the top, it
     * clears story flags and returns to the main menu.
     */
    private void drawScrollingText(final Graphics graphics, final String[] lines, final int x, final int y, final int width, final int height, final byte endState) {
        graphics.setClip(0, 20, width, height);
        final int length = lines.length;
        if (!GameCanvas.inPauseMenu) {
            this.scrollY -= 2;
            // Holding key -6, FIRE or digit 5 moves 5 pixels per frame instead of 2.
            if (isActionHeld(17) || isActionHeld(14) || isActionHeld(5)) {
                this.scrollY -= 3;
            }
        }
        for (int i = 0; i < length; ++i) {
            // The bottom two line heights are the darkest band, the next line up is a middle
            // color, and the rest, down to y 21, is the brightest. Lines above y 21 go back to the
            // middle color.
            if (this.scrollY + GameCanvas.fontLineHeight * i > height + 20 - (GameCanvas.fontLineHeight << 1)) {
                graphics.setColor(3616542);
            }
            else if (this.scrollY + GameCanvas.fontLineHeight * i < height + 20 - (GameCanvas.fontLineHeight << 1) + 1 && this.scrollY + GameCanvas.fontLineHeight * i > height + 20 - 3 * GameCanvas.fontLineHeight) {
                graphics.setColor(7167292);
            }
            else if (this.scrollY + GameCanvas.fontLineHeight * i < height + 20 - 3 * GameCanvas.fontLineHeight + 1 && this.scrollY + GameCanvas.fontLineHeight * i > 21) {
                graphics.setColor(11901795);
            }
            else if (this.scrollY + GameCanvas.fontLineHeight * i < 21) {
                graphics.setColor(7167292);
            }
            // The first line is drawn twice, one pixel apart, so it looks bold.
            if (i == 0) {
                graphics.drawString(lines[i], (GameCanvas.screenWidth >> 1) + 1, this.scrollY + GameCanvas.fontLineHeight * i, 17);
            }
            graphics.drawString(lines[i], GameCanvas.screenWidth >> 1, this.scrollY + GameCanvas.fontLineHeight * i, 17);
        }
        // The roll ends when scrollY plus all line heights goes above 20. For 29 lines of 15
        // pixels that is scrollY below -415, about 358 frames at 2 pixels per frame from 300.
        if (this.scrollY + GameCanvas.fontLineHeight * length < 20) {
            this.scrollY = 300;
            GameCanvas.mapIndex = 3;
            GameCanvas.inPauseMenu = false;
            for (short i = 0; i < this.flags.length; ++i) {
                this.flags[i] = 0;
            }
            GameCanvas.subCursor = 0;
            setState((byte)6);
            resetKeys();
        }
    }
    
    /**
     * Prepares a line for drawTypewriterText: storyLength is its last index and every character's
     * style starts at 0.
     */
    public final void setStoryText(final String text) {
        this.storyLength = text.length() - 1;
        this.textStyles = new byte[text.length()];
    }
    
    /**
     * Reveals one more character per call. A new character is drawn at the baseline, hidden on the
     * next frame, drawn one pixel higher on the frame after, and then stays at the baseline, so it
     * appears to hop. Confirm at the end of a line turns the page, and after the last page the map
     * opens.
     */
    public final void drawTypewriterText(final String text, final Graphics g, final int x, final int y, final int color) {
        g.setColor(color);
        int offset = 0;
        try {
            for (int i = 0; i <= this.storyPos; ++i) {
                final char ch = text.charAt(i);
                // Style 1 has no case, so the character is not drawn on that frame.
                switch (this.textStyles[i]) {
                    case 0:
                    case 3: {
                        g.drawChar(ch, x + offset, y, 0);
                        break;
                    }
                    case 2: {
                        g.drawChar(ch, x + offset, y - 1, 0);
                        break;
                    }
                }
                // Characters sit charWidth - 1 pixels apart.
                offset += GameCanvas.charWidth - 1;
            }
            // Every revealed character moves one stage on, stopping at 3.
            for (int j = 0; j <= this.storyPos; ++j) {
                ++this.textStyles[j];
                if (this.textStyles[j] > 3) {
                    this.textStyles[j] = 3;
                }
            }
            if (this.storyPos < this.storyLength) {
                ++this.storyPos;
            }
            if (this.storyPos == this.storyLength && (consumeAction(17) || isConfirmPressed())) {
                BattleScene.getInstance();
                // Turning the page is held back while BattleScene is in its state 15 or this
                // canvas is in state 30.
                if (BattleScene.getState() == 15 || GameCanvas.state == 30) {
                    return;
                }
                this.storyPos = 0;
                ++this.storyPage;
                // Loads the next line, or after the last one resets the page and enters the map,
                // state 7.
                if (this.storyPage != this.storyLines.length) {
                    this.setStoryText(this.storyLines[this.storyPage]);
                }
                else {
                    this.storyPos = 0;
                    this.storyPage = 0;
                    setState((byte)7);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Centered box 7 characters wide and 5 lines plus 20 pixels tall. All items are drawn, and
     * then the selected one again in a brighter color.
     */
    private void drawPauseMenu(final Graphics graphics) {
        final int width = GameCanvas.charWidth * 7;
        final int height = GameCanvas.charHeight * 5 + 20;
        final int left = (GameCanvas.screenWidth - width) / 2;
        final int top = (GameCanvas.screenHeight - height) / 2;
        InventoryScreen.drawBox(graphics, left, top, width, height);
        Util.setColor(graphics, 10916732);
        for (int i = 0; i < this.pauseItems.length; ++i) {
            // Items sit at the fixed y values 115, 135 and 155, not relative to the box.
            Util.drawText(graphics, this.pauseItems[i], GameCanvas.screenWidth >> 1, 115 + i * 20, 17);
        }
        Util.setColor(graphics, 13359316);
        Util.drawText(graphics, this.pauseItems[GameCanvas.subCursor], GameCanvas.screenWidth >> 1, 115 + GameCanvas.subCursor * 20, 17);
        graphics.drawImage(InventoryScreen.confirmImage, left + 10, top + height - InventoryScreen.confirmImage.getHeight() - 5, 0);
        graphics.drawImage(InventoryScreen.backImage, left + width - 10, top + height - InventoryScreen.backImage.getHeight() - 5, 24);
    }
    
    /**
     * Acts on the pause item. 0 closes the pause menu. 1 opens help over it, and inPauseMenu stays
     * set, so closing help returns to the pause menu. 2 opens the return-to-menu confirmation.
     */
    private void handlePauseChoice() {
        switch (GameCanvas.subCursor) {
            case 0: {
                GameCanvas.inPauseMenu = false;
                return;
            }
            case 1: {
                this.title = "\u6e38\u620f\u5e2e\u52a9";
                this.displayLines = ScriptCommands.wrapTextSmall(this.helpText, GameCanvas.fontCharWidth * 9, 0);
                GameCanvas.inSubMenu = true;
                return;
            }
            case 2: {
                InventoryScreen.actionPending = false;
                this.confirmReturn = true;
                BattleScene.nextMode = 0;
                break;
            }
        }
    }
    
    /**
     * Left and right cycle the three tabs and rewrap their text: help text, then synopsis, each at
     * nine characters, then the controls lines as written. Up and down scroll. Back resets to the
     * first tab, then leaves to the main menu in state 11 or closes the overlay otherwise.
     */
    private void updateTopMenu() {
        if (consumeAction(10) || consumeAction(4)) {
            this.scrollOffset = 0;
            --this.topMenuIndex;
            if (this.topMenuIndex < 0) {
                this.topMenuIndex = this.topMenuItems.length - 1;
            }
            switch (this.topMenuIndex) {
                case 0: {
                    this.displayLines = ScriptCommands.wrapTextSmall(this.helpText, GameCanvas.fontCharWidth * 9, 0);
                    break;
                }
                case 1: {
                    this.displayLines = ScriptCommands.wrapTextSmall(this.synopsis, GameCanvas.fontCharWidth * 9, 0);
                    break;
                }
                case 2: {
                    this.displayLines = this.controlsText;
                    break;
                }
            }
        }
        if (consumeAction(12) || consumeAction(6)) {
            this.scrollOffset = 0;
            ++this.topMenuIndex;
            if (this.topMenuIndex >= this.topMenuItems.length) {
                this.topMenuIndex = 0;
            }
            switch (this.topMenuIndex) {
                case 0: {
                    this.displayLines = ScriptCommands.wrapTextSmall(this.helpText, GameCanvas.fontCharWidth * 9, 0);
                    break;
                }
                case 1: {
                    this.displayLines = ScriptCommands.wrapTextSmall(this.synopsis, GameCanvas.fontCharWidth * 9, 0);
                    break;
                }
                case 2: {
                    this.displayLines = this.controlsText;
                    break;
                }
            }
        }
        if (consumeAction(11) || consumeAction(2)) {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        // The lower bound for scrolling down is taken from controlsLines.length minus
        // maxVisibleRows.
        if (consumeAction(13) || consumeAction(8)) {
            ++this.scrollOffset;
            if (this.scrollOffset > this.controlsLines.length - this.maxVisibleRows) {
                this.scrollOffset = this.controlsLines.length - this.maxVisibleRows;
            }
        }
        if (consumeAction(18) || consumeAction(19)) {
            this.displayLines = ScriptCommands.wrapTextSmall(this.helpText, GameCanvas.fontCharWidth * 9, 0);
            this.topMenuIndex = 0;
            this.scrollOffset = 0;
            if (GameCanvas.state == 11) {
                setState((byte)6);
                return;
            }
            GameCanvas.inSubMenu = false;
        }
    }
    
    /**
     * Draws the help screen: title, tab labels with a hand cursor on the selected one, and the
     * current tab's lines. When there are more lines than maxVisibleRows, it shows a window of
     * them with bobbing arrows. It ends by reading keys through updateTopMenu.
     */
    private void drawTopMenu(final Graphics graphics) {
        graphics.setColor(347253);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawSeparator(graphics, 0, 60, GameCanvas.screenWidth);
        InventoryScreen.drawFrame(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawSeparator(graphics, 0, 35, GameCanvas.screenWidth);
        InventoryScreen.drawDarkPanel(graphics, GameCanvas.screenWidth - 120 >> 1, 4, 120, 30);
        Util.setColor(graphics, 16777215);
        Util.drawText(graphics, this.title, GameCanvas.screenWidth >> 1, 4 + (30 - GameCanvas.fontLineHeight >> 1), 17);
        // For three two-character labels the gaps are equal. With width 240 and 12-pixel
        // characters, spacing is (240 - 72) / 4 = 42, and the labels start at 42, 108 and 174.
        final int spacing = (GameCanvas.screenWidth - 6 * GameCanvas.fontCharWidth) / 4;
        final int labelY = 35 + (35 - GameCanvas.fontLineHeight >> 1);
        for (int i = 0; i < this.topMenuItems.length; ++i) {
            Util.drawText(graphics, this.topMenuItems[i], spacing + (spacing + 2 * GameCanvas.fontCharWidth) * i, labelY, 0);
            if (this.topMenuIndex == i) {
                Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), spacing + (spacing + 2 * GameCanvas.fontCharWidth) * i - InventoryScreen.handCursorImage.getWidth(), labelY, Util.TRANSFORM_NONE);
            }
        }
        if (this.displayLines.length <= this.maxVisibleRows) {
            for (int j = 0; j < this.displayLines.length; ++j) {
                Util.drawText(graphics, this.displayLines[j], GameCanvas.screenWidth >> 1, 90 + j * GameCanvas.fontLineHeight, 17);
            }
        }
        else {
            // At the top only the down arrow shows, at the last offset only the flipped up arrow,
            // and both show in between.
            if (this.scrollOffset == 0) {
                Util.drawRegion(graphics, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 92 + this.maxVisibleRows * GameCanvas.fontLineHeight + GameCanvas.frameCounter % 3, Util.TRANSFORM_NONE);
            }
            else if (this.scrollOffset == this.displayLines.length - this.maxVisibleRows) {
                Util.drawRegion(graphics, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 68 - GameCanvas.frameCounter % 3, Util.TRANSFORM_FLIP_Y);
            }
            else {
                Util.drawRegion(graphics, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 92 + this.maxVisibleRows * GameCanvas.fontLineHeight + GameCanvas.frameCounter % 3, Util.TRANSFORM_NONE);
                Util.drawRegion(graphics, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 68 - GameCanvas.frameCounter % 3, Util.TRANSFORM_FLIP_Y);
            }
            for (int k = this.scrollOffset; k < this.maxVisibleRows + this.scrollOffset; ++k) {
                Util.drawText(graphics, this.displayLines[k], GameCanvas.screenWidth >> 1, 90 + (k - this.scrollOffset) * GameCanvas.fontLineHeight, 17);
            }
        }
        graphics.drawImage(InventoryScreen.backImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        this.updateTopMenu();
    }
    
    /**
     * About screen. Its 17 lines scroll in a window of 11 with the same arrow scheme as the help
     * screen, and it reads its keys through updateAbout.
     */
    private void drawAboutScreen(final Graphics g) {
        g.setColor(347253);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawPanel(g, 5, 40, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 40, 5292491);
        InventoryScreen.drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawSeparator(g, 0, 35, GameCanvas.screenWidth);
        InventoryScreen.drawDarkPanel(g, GameCanvas.screenWidth - 120 >> 1, 4, 120, 30);
        Util.setColor(g, 16777215);
        Util.drawText(g, this.title, GameCanvas.screenWidth >> 1, 4 + (30 - GameCanvas.fontLineHeight >> 1), 17);
        if (this.aboutLines.length <= this.visibleLines) {
            for (int i = 0; i < this.aboutLines.length; ++i) {
                g.drawString(this.aboutLines[i], GameCanvas.screenWidth >> 1, 60 + i * GameCanvas.fontLineHeight, 17);
            }
        }
        else {
            if (this.scrollOffset == 0) {
                Util.drawRegion(g, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 60 + this.visibleLines * GameCanvas.fontLineHeight + GameCanvas.frameCounter % 3, Util.TRANSFORM_NONE);
            }
            else if (this.scrollOffset == this.aboutLines.length - this.visibleLines) {
                Util.drawRegion(g, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 50 - GameCanvas.frameCounter % 3, Util.TRANSFORM_FLIP_Y);
            }
            else {
                Util.drawRegion(g, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 60 + this.visibleLines * GameCanvas.fontLineHeight + GameCanvas.frameCounter % 3, Util.TRANSFORM_NONE);
                Util.drawRegion(g, InventoryScreen.mapArrowImage, 0, 0, InventoryScreen.mapArrowImage.getWidth(), InventoryScreen.mapArrowImage.getHeight(), GameCanvas.screenWidth - InventoryScreen.mapArrowImage.getWidth() >> 1, 50 - GameCanvas.frameCounter % 3, Util.TRANSFORM_FLIP_Y);
            }
            for (int j = this.scrollOffset; j < this.visibleLines + this.scrollOffset; ++j) {
                g.drawString(this.aboutLines[j], GameCanvas.screenWidth >> 1, 60 + (j - this.scrollOffset) * GameCanvas.fontLineHeight, 17);
            }
        }
        g.drawImage(InventoryScreen.backImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
        this.updateAbout();
    }
    
    /**
     * Up and down clamp scrollOffset between 0 and 17 - 11 = 6. Back resets the offset and returns
     * to the main menu.
     */
    private void updateAbout() {
        if (consumeAction(11) || consumeAction(2)) {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        if (consumeAction(13) || consumeAction(8)) {
            ++this.scrollOffset;
            if (this.scrollOffset > this.aboutLines.length - this.visibleLines) {
                this.scrollOffset = this.aboutLines.length - this.visibleLines;
            }
        }
        if (consumeAction(18) || consumeAction(19)) {
            this.scrollOffset = 0;
            setState((byte)6);
        }
    }
    
    /**
     * Draws the load-game slot list for state 23: three 80-pixel cards, the selected one drawn
     * again highlighted with a hand cursor.
     */
    private void drawMainMenu(final Graphics graphics) {
        graphics.setColor(347253);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawPanel(graphics, 5, 40, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 40, 5292491);
        InventoryScreen.drawFrame(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        InventoryScreen.drawSeparator(graphics, 0, 35, GameCanvas.screenWidth);
        InventoryScreen.drawDarkPanel(graphics, GameCanvas.screenWidth - 120 >> 1, 4, 120, 30);
        Util.setColor(graphics, 16777215);
        Util.drawText(graphics, this.title, GameCanvas.screenWidth >> 1, 4 + (30 - GameCanvas.charHeight >> 1), 17);
        for (int i = 0; i < 3; ++i) {
            InventoryScreen.drawRecordCard(graphics, 10, 50 + i * 80, GameCanvas.screenWidth - 20, 80, i, false);
            if (GameCanvas.menuCursor == i) {
                InventoryScreen.drawRecordCard(graphics, 10, 50 + i * 80, GameCanvas.screenWidth - 20, 80, i, true);
                Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), 20 - InventoryScreen.handCursorImage.getWidth(), 70 + i * 80 + 20, Util.TRANSFORM_NONE);
            }
        }
        graphics.drawImage(InventoryScreen.confirmImage, 0, GameCanvas.screenHeight - InventoryScreen.meteorLeftImage.getHeight(), 0);
        graphics.drawImage(InventoryScreen.backImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    }
    
    /**
     * Returns the last party member of the given type, or null if none matches.
     */
    public static Hero findHero(final int type) {
        Hero hero = null;
        for (int i = 0; i < GameCanvas.activeParty.length; ++i) {
            if (GameCanvas.activeParty[i].type == type) {
                hero = GameCanvas.activeParty[i];
            }
        }
        return hero;
    }
    
    /**
     * Renders one map frame into an off-screen image and copies its pixels into snapshotPixels. It
     * then hides the HUD, so later map frames skip the tile map until the next map load.
     */
    public final void captureSnapshot() {
        final Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        final Graphics graphics = image.getGraphics();
        this.snapshotPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        this.drawGameScreen(graphics);
        image.getRGB(this.snapshotPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.showHud = false;
    }
    
    /**
     * Draws src one pixel row at a time, each row shifted sideways by shakeRange times the sine of
     * an angle that rises 10 degrees per row. The rows are clipped and drawn from the top-left
     * corner, and the clip is reset to the full screen afterwards.
     */
    public static void drawRippleImage(final Graphics g, final Image src, final int x, final int y) {
        final int width = src.getWidth();
        final int height = src.getHeight();
        int rot = 0;
        for (int i = 0; i < height; ++i) {
            // The angle rises before its first use, so row 0 uses 10 degrees and the angle returns
            // to 0 at 360.
            rot += 10;
            if (rot >= 360) {
                rot = 0;
            }
            final int amplitude = GameCanvas.shakeRange;
            int angle = rot;
            // sine of 0..90 degrees, scaled by 1000
            final int[] sineTable = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
                    342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629,
                    643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
                    866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
                    985, 988, 990, 993, 995, 996, 997, 998, 999, 999, 1000 };
            if (angle > 360) {
                angle %= 360;
            }
            // Angles above 90 are folded onto the 0..90 table: 91..180 mirror, 181..270 negate,
            // and the rest negate the mirror. Row 2 at 30 degrees with amplitude 60 gives 60 * 500
            // / 1000 = 30 pixels.
            final int off = 0 + amplitude * (angle >= 0 && angle <= 90 ? sineTable[angle]
                    : angle > 90 && angle <= 180 ? sineTable[180 - angle] : angle > 180 && angle <= 270 ? -sineTable[angle - 180] : -sineTable[360 - angle])
                    / 1000;
            g.setClip(off, i + 0, width, 1);
            g.drawImage(src, off, 0, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Returns null when the image cannot be read, after printing the error, so callers must allow
     * a null image.
     */
    public static final Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }
}
