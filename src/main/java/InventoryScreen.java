/*
 * Draws the game's information menu on a MIDP Graphics and handles its input. The menu has six
 * tabs: party status, equipment, items, task records, save records and crafting. The class also
 * draws two standalone screens, a destination picker and a challenge ladder, each with its own
 * input method. Nearly all state is static and shared: tabIndex picks the page, and mode picks
 * both the handleInput case and the overlay that paint draws over the page. selectedIndex,
 * scrollOffset and cursorInView form one scrolling cursor that every list reuses, so handlers
 * reset it whenever they switch lists. handleInput changes RoleData, Hero and party arrays in
 * place and moves between modes through setMode, while paint reads that state and draws with
 * images that loadImages must have filled first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryScreen {
    /**
     * Cleared when the menu is left from tab browsing (mode 10) and when a save is loaded in mode
     * 51; nothing in this class ever sets it to true.
     */
    public static boolean infoOpen = false;
    /**
     * Only cleared here, by handleMapSelect, just before it switches GameCanvas to state 9 after a
     * destination is chosen.
     */
    public static boolean sceneChanged = false;
    /**
     * Only cleared here, when the challenge ladder is left with a back action in handleCraftMenu.
     */
    public static boolean actionPending = false;
    /**
     * Set by the two-argument constructor. fillScreen, the mode 21 dialog and the map-select title
     * use this pair, while most other drawing uses GameCanvas.screenWidth and screenHeight
     * instead.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Every image field starts null and is filled once by loadImages. The draw methods call
     * getWidth and getHeight on them without null checks, so loadImages has to run before anything
     * is painted.
     */
    private static Image mapBImage = null;
    private static Image map08Image = null;
    private static Image map07Image = null;
    public static Image roleShadowImage = null;
    public static Image handCursorImage = null;
    public static Image meteorRightImage = null;
    public static Image meteorLeftImage = null;
    public static Image mapArrowImage = null;
    private static Image mapRoleImage = null;
    /**
     * A strip of 13 equal cells. drawDigits draws cell n for digit n (0 to 9), and cell 10 is
     * drawn between two numbers by drawWideNumber and by the experience line of the status tab.
     */
    public static Image digitsImage = null;
    public static Image longBarImage = null;
    public static Image barImage = null;
    public static Image confirmImage = null;
    public static Image backImage = null;
    private static Image numArrowImage = null;
    public static Image keyPadImage = null;
    public static Image fireArrowImage = null;
    private static Image closeImage = null;
    public static Image xingImage = null;
    private static Image jx5Image = null;
    private static Image jx5xImage = null;
    /**
     * Six labels, drawn 38 px apart from x 10. The array length bounds tabIndex, which wraps at
     * both ends in mode 10.
     */
    private static String[] tabNames = {"状态", "装备", "道具", "任务", "记录", "合成"};
    /**
     * Chooses the page paint draws and the mode a confirm in mode 10 opens. Tab and mode numbers
     * differ: tab 2 opens mode 2, tab 3 mode 4, tab 4 mode 5 and tab 5 mode 3.
     */
    public static int tabIndex = 0;
    /**
     * Written by showItemDetail, which puts six values here for category 7 items and sets it to
     * null for item id 0 (an empty slot).
     */
    private static String[] detailLines;
    /**
     * Headings of the crafting tab. Index 0 selects RoleData.craftEquipData and index 1 selects
     * RoleData.craftMaterialData, both in drawRecipeList and in mode 3.
     */
    private static String[] craftCategories = {"法器", "材料"};
    private static int craftCategory = 0;
    /**
     * 0, 1 or 2. It picks which RoleData array loadCurrentList puts in currentList, and it wraps
     * over the length of listCategories.
     */
    private static int listCategory = 0;
    /**
     * Only the length of this array is used, to bound listCategory; drawCategoryPanel draws its
     * headings from categoryNames instead.
     */
    private static String[] listCategories = {"法器:   可进行抽取", "法具", "任务物品"};
    /**
     * Layout fields written by paint and the page methods on every frame. drawWeaponList and
     * drawToolList read panelX as last written, which in modes 120 and 131 is the value paint's
     * equipment-tab branch set earlier in the same frame.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int rowHeight = 0;
    private String[] categoryNames = {"法器", "法具", "任务"};
    /**
     * Set by drawCategoryPanel while mode 2 shows the current category, and cleared only when mode
     * 2 is left with a back action. The short-list branch draws its cursor and hint box only while
     * it is set.
     */
    private boolean selected;
    /**
     * Holds the RoleData array itself, not a copy, so rows changed through RoleData are what gets
     * drawn. It is null whenever the chosen RoleData array is null.
     */
    private static short[][] currentList;
    /**
     * Recipe table for craftCategory. Each row holds [0] the product id, [1] the first material
     * id, [2] the amount per batch, [3] the second material id or -1, [4] its amount and [5] the
     * souls one batch costs.
     */
    private static short[][] recipeList;
    /**
     * Selects the handleInput case and the overlay in paint. It is -1 until setMode first runs,
     * and values without a case do nothing in either switch.
     */
    private static int mode = -1;
    /**
     * Absolute index of the cursor in whichever list is active. scrollOffset is the first visible
     * row and cursorInView is the cursor's row inside the window, kept so that selectedIndex =
     * scrollOffset + cursorInView while scrolling; handlers reset all three when they change
     * lists.
     */
    public static int selectedIndex = 0;
    public static short scrollOffset = 0;
    public static short cursorInView = 0;
    /**
     * Number of handleInput calls that modes 60, 112, 123 and 130 ignore before a confirm can
     * close them. It is restored to 12 after each close, and the key hint is drawn only once it
     * reaches 0.
     */
    private static int cooldown = 12;
    /**
     * Number of batches to craft in modes 30 and 31, kept between 1 and maxCount by wrapping.
     */
    private static int multiplier = 1;
    /**
     * Index into GameCanvas.activeParty; slotIndex indexes that hero's statusEffects rows. Each
     * row is [0] an item id (0 when empty) and [1] the value shown beside it.
     */
    private static int heroIndex = 0;
    private static int slotIndex = 0;
    /**
     * Upper limit for multiplier, worked out by the mode 3 confirm from the materials held, the
     * souls held and a cap of 99.
     */
    private static int maxCount = 99;
    /**
     * Number of rows a list window shows. refreshPage sets 3 for the records tab, whose cards are
     * 80 px tall, and 4 for the equipment and item tabs.
     */
    public static short visibleRows = 4;
    /**
     * Rows of {flag index, flag value} that refreshPage builds for tab 3. It stays null until that
     * tab has been refreshed once.
     */
    private short[][] itemCounts = null;
    /**
     * Labels of the open choice dialog, with optionIndex as the highlighted one. Handlers set both
     * around setMode and clear options when the dialog closes.
     */
    private static String[] options;
    private static int optionIndex = 0;
    /**
     * Wrapped text shared by several screens: recipe hints in mode 3, skill text in modes 110 and
     * 120, result lines in mode 112, and stage hints on the ladder.
     */
    public static String[] messageLines;
    private static String[] descLines;
    /**
     * Table built on entry to a list dialog, with columns that depend on the mode. Mode 110 rows
     * are {name, text 1, text 2, value}; mode 120 rows have five columns built by handleItemMenu;
     * mode 131 rows have seven columns built by handleEquipMenu.
     */
    private static String[][] rowData;
    /**
     * drawMessageBox picks an entry by index, while drawYesNoDialog always shows entry 2.
     */
    private static String[] promptTexts = {"能力不足，暂无法挑战", "尚未开放", "是否挑战侠义榜"};
    /**
     * Each row is {map index, tile row, tile column, facing}, as handleMapSelect reads it. Row 3
     * is refused while GameCanvas.instance.flags[0] is below 85.
     */
    private static short[][] destinations = {{2, 32, 5, 0}, {6, 1, 5, 2}, {36, 2, 11, 2}, {11, 15, 27, 3}};
    /**
     * Set when the gated destination is refused. While it is set, handleMapSelect ignores cursor
     * moves and the next confirm only clears it.
     */
    public static boolean locked = false;
    /**
     * Ladder sub-state entered when hero 0's level is below the stage's requirement; a confirm
     * clears it.
     */
    public static boolean spiritLacking = false;
    /**
     * Ladder sub-state while the two-choice prompt is open. confirmChoice 0 starts the battle,
     * while 1, the value every open and close resets it to, does nothing.
     */
    public static boolean confirming = false;
    private static byte confirmChoice = 1;

    public InventoryScreen() {}

    /**
     * Writes the static size fields, so the new size applies to every instance and to the static
     * draw methods.
     */
    public InventoryScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Loads each image the menu uses, but only while its field is still null, so later calls load
     * nothing that is already present. GameCanvas.ready is held false during loading and then set
     * back to the value it had on entry, rather than forced to true.
     */
    public static void loadImages() {
        boolean readyState = GameCanvas.ready;
        GameCanvas.ready = false;
        if (InventoryScreen.xingImage == null) {
            InventoryScreen.xingImage = GameCanvas.loadImage("/ui/xing.png");
        }
        if (InventoryScreen.closeImage == null) {
            InventoryScreen.closeImage = GameCanvas.loadImage("/ui/x.png");
        }
        if (InventoryScreen.jx5Image == null) {
            InventoryScreen.jx5Image = GameCanvas.loadImage("/ui/jx5.png");
        }
        if (InventoryScreen.jx5xImage == null) {
            InventoryScreen.jx5xImage = GameCanvas.loadImage("/ui/jx5x.png");
        }
        if (InventoryScreen.map07Image == null) {
            InventoryScreen.map07Image = GameCanvas.loadImage("/ui/map_07.png");
        }
        if (InventoryScreen.map08Image == null) {
            InventoryScreen.map08Image = GameCanvas.loadImage("/ui/map_08.png");
        }
        if (InventoryScreen.meteorLeftImage == null) {
            InventoryScreen.meteorLeftImage = GameCanvas.loadImage("/ui/liuxing_Zuo.png");
        }
        if (InventoryScreen.mapArrowImage == null) {
            InventoryScreen.mapArrowImage = GameCanvas.loadImage("/ui/Map_JianTou.png");
        }
        if (InventoryScreen.mapRoleImage == null) {
            InventoryScreen.mapRoleImage = GameCanvas.loadImage("/ui/Map_Role.png");
        }
        if (InventoryScreen.mapBImage == null) {
            InventoryScreen.mapBImage = GameCanvas.loadImage("/ui/mapB.png");
        }
        if (InventoryScreen.mapBImage == null) {
            InventoryScreen.mapBImage = GameCanvas.loadImage("/ui/mapB.png");
        }
        if (InventoryScreen.fireArrowImage == null) {
            InventoryScreen.fireArrowImage = GameCanvas.loadImage("/ui/firemenujiantou.png");
        }
        if (InventoryScreen.numArrowImage == null) {
            InventoryScreen.numArrowImage = GameCanvas.loadImage("/ui/numjiantou.png");
        }
        if (InventoryScreen.keyPadImage == null) {
            InventoryScreen.keyPadImage = GameCanvas.loadImage("/ui/5key.png");
        }
        if (InventoryScreen.confirmImage == null) {
            InventoryScreen.confirmImage = GameCanvas.loadImage("/ui/queDing.png");
        }
        if (InventoryScreen.backImage == null) {
            InventoryScreen.backImage = GameCanvas.loadImage("/ui/fanHui.png");
        }
        if (InventoryScreen.longBarImage == null) {
            InventoryScreen.longBarImage = GameCanvas.loadImage("/ui/shenTiao.png");
        }
        if (InventoryScreen.barImage == null) {
            InventoryScreen.barImage = GameCanvas.loadImage("/ui/jingTiao.png");
        }
        if (InventoryScreen.roleShadowImage == null) {
            InventoryScreen.roleShadowImage = GameCanvas.loadImage("/ui/RoleYinYing.png");
        }
        if (InventoryScreen.handCursorImage == null) {
            InventoryScreen.handCursorImage = GameCanvas.loadImage("/ui/hand.png");
        }
        if (InventoryScreen.digitsImage == null) {
            InventoryScreen.digitsImage = GameCanvas.loadImage("/ui/Digital.png");
        }
        if (InventoryScreen.meteorRightImage == null) {
            InventoryScreen.meteorRightImage = GameCanvas.loadImage("/ui/liuxing_You.png");
        }
        if (InventoryScreen.meteorLeftImage == null) {
            InventoryScreen.meteorLeftImage = GameCanvas.loadImage("/ui/liuxing_Zuo.png");
        }
        if (InventoryScreen.mapArrowImage == null) {
            InventoryScreen.mapArrowImage = GameCanvas.loadImage("/ui/Map_JianTou.png");
        }
        if (InventoryScreen.mapRoleImage == null) {
            InventoryScreen.mapRoleImage = GameCanvas.loadImage("/ui/Map_Role.png");
        }
        if (InventoryScreen.mapBImage == null) {
            InventoryScreen.mapBImage = GameCanvas.loadImage("/ui/mapB.png");
        }
        if (InventoryScreen.mapBImage == null) {
            InventoryScreen.mapBImage = GameCanvas.loadImage("/ui/mapB.png");
        }
        // Puts back the flag value read at entry.
        GameCanvas.ready = readyState;
    }

    /**
     * Covers the area given by the static screenWidth and screenHeight with one fill colour, so
     * the borders drawn afterwards sit on a clean background.
     */
    private static void fillScreen(Graphics graphics) {
        graphics.setColor(1740918);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a two-pixel rule. The upper line runs from x+2 to x+width-3, and the lower one, one
     * pixel down, runs from x+3; for example, x 0 and width 240 give 2..237 and 3..237.
     */
    public static void drawSeparator(Graphics graphics, int x, int y, int width) {
        graphics.setColor(1431786);
        graphics.drawLine(x + 2, y, x + width - 3, y);
        graphics.setColor(31407);
        graphics.drawLine(x + 3, y + 1, x + width - 3, y + 1);
    }

    // Always drawn at the origin; x and y are not used.
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Four nested one-pixel rings, each inset one pixel more than the last. The outer and
        // innermost rings share one colour, and the two middle rings use the two colours
        // drawSeparator uses.
        graphics.setColor(347253);
        graphics.drawLine(0, 0, width, 0);
        graphics.drawLine(0, height - 1, width, height - 1);
        graphics.drawLine(0, 0, 0, height);
        graphics.drawLine(width - 1, 0, width - 1, height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(1, 1, width - 2, 1);
        graphics.drawLine(1, height - 2, width - 2, height - 2);
        graphics.drawLine(1, 1, 1, height - 2);
        graphics.drawLine(width - 2, 1, width - 2, height - 2);
        graphics.setColor(31407);
        graphics.drawLine(2, 2, width - 4, 2);
        graphics.drawLine(2, height - 3, width - 4, height - 3);
        graphics.drawLine(2, 2, 2, height - 4);
        graphics.drawLine(width - 3, 2, width - 3, height - 3);
        graphics.setColor(347253);
        graphics.drawLine(3, 3, width - 5, 3);
        graphics.drawLine(3, height - 4, width - 5, height - 4);
        graphics.drawLine(3, 3, 3, height - 5);
        graphics.drawLine(width - 4, 3, width - 4, height - 4);
    }

    /**
     * Maps a status code to a one-character label. Codes 4, 5, 6, 7, 8 and 11 have their own
     * labels; any other code, 0 and negatives included, gives 无.
     */
    private static String getElementName(int element) {
        String name;
        switch (element) {
            case 4: name = "毒"; break;
            case 5: name = "封"; break;
            case 6: name = "定"; break;
            case 7: name = "眠"; break;
            case 8: name = "衰"; break;
            case 11: name = "晕"; break;
            default: name = "无"; break;
        }
        return name;
    }

    /**
     * Chooses detail text by item category, which is the thousands part of the id (e.g. 6021 /
     * 1000 = 6). Category 0 is an empty slot and sets detailLines to null. Categories 4, 5 and 9
     * wrap the second string of the name entry, and 6 wraps two strings of the skill the item
     * names. Category 7 fills six values from getCloseData, and any other category does nothing.
     */
    private static void showItemDetail(int itemId) {
        int category = itemId / 1000;
        switch (category) {
            case 0:
                detailLines = null;
                return;
            case 4:
                ScriptCommands.wrapTextSmall(RoleData.getItemName(itemId)[1], GameCanvas.charWidth * 5, 0);
                return;
            case 5:
                ScriptCommands.wrapTextSmall(RoleData.getItemName(itemId)[1], GameCanvas.charWidth * 5, 0);
                return;
            case 6: {
                // Entry 1 of the item data is a skill id here, and its skill text supplies the
                // second and third strings that are wrapped.
                short[] skillData = RoleData.getItemData((short) itemId);
                String[] skillName = RoleData.getSkillText(skillData[1]);
                ScriptCommands.wrapTextSmall(skillName[1], GameCanvas.charWidth * 5, 0);
                ScriptCommands.wrapTextSmall(skillName[2], GameCanvas.charWidth * 5, 0);
                return;
            }
            case 7: {
                // Six entries are taken from closeData[1] to closeData[6], so getCloseData must
                // return at least seven values for a category 7 id.
                detailLines = new String[6];
                ScriptCommands.wrapTextSmall(RoleData.getItemName(itemId)[1], GameCanvas.charWidth * 5, 0);
                short[] closeData = RoleData.getCloseData(itemId);
                for (int i = 0; i < InventoryScreen.detailLines.length; ++i) {
                    InventoryScreen.detailLines[i] = "" + closeData[i + 1];
                    // Close-data entries 4 and 5 are status codes and become labels through
                    // getElementName; for example, closeData[4] = 6 puts 定 into detailLines[3].
                    if (i + 1 == 4 || i + 1 == 5) {
                        InventoryScreen.detailLines[i] = getElementName(closeData[i + 1]);
                    }
                }
                return;
            }
            case 9:
                ScriptCommands.wrapTextSmall(RoleData.getItemName(itemId)[1], GameCanvas.charWidth * 5, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Points currentList at the RoleData array for listCategory (0, 1 or 2). Any other value
     * leaves currentList unchanged.
     */
    private static void loadCurrentList() {
        switch (listCategory) {
            case 0:
                currentList = RoleData.subWeaponCounts;
                return;
            case 1:
                currentList = RoleData.clothingCounts;
                return;
            case 2:
                currentList = RoleData.toolCounts;
                return;
            default:
                return;
        }
    }

    /**
     * The synthesis tab, drawn like the item tab: the recipes of the chosen category with the
     * souls one batch needs, the cursor in mode 3, and the hint for the recipe under it.
     */
    private void drawRecipeList(Graphics graphics) {
        // Reads the table straight from RoleData rather than from recipeList, so the tab shows the
        // category's recipes even before mode 3 has set recipeList.
        short[][] recipes = InventoryScreen.craftCategory == 0 ? RoleData.craftEquipData : RoleData.craftMaterialData;
        panelX = 20;
        panelY = 50;
        panelWidth = 200;
        // The panel is six text lines plus 21 px tall, e.g. 6 × 16 + 21 = 117 with a 16 px font.
        drawPanel(graphics, panelX, panelY, panelWidth, GameCanvas.fontLineHeight * 6 + 21, 1201750);
        drawSeparator(graphics, panelX, panelY + GameCanvas.fontLineHeight + 4, panelWidth);
        for (int i = 0; i < InventoryScreen.craftCategories.length; ++i) {
            graphics.setColor(InventoryScreen.craftCategory == i && InventoryScreen.mode == 3 ? 0 : -1);
            graphics.drawString(InventoryScreen.craftCategories[i], panelX + 20 + i * 60, panelY + 3, 0);
        }
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "合成物品", panelX + 20, panelY + 5 + GameCanvas.fontLineHeight, 0);
        Util.drawText(graphics, "法魂", panelX + panelWidth - 12, panelY + 5 + GameCanvas.fontLineHeight, 24);
        Util.setColor(graphics, 16777215);
        // Draws at most visibleRows recipes from scrollOffset, each one text line plus 2 px below
        // the two header lines. With a 16 px font, window row 1 sits at 50 + 5 + 32 + 18 = 105.
        for (int i = InventoryScreen.scrollOffset; i < recipes.length && i < InventoryScreen.scrollOffset + InventoryScreen.visibleRows; ++i) {
            int rowY = panelY + 5 + GameCanvas.fontLineHeight * 2 + (2 + GameCanvas.fontLineHeight) * (i - InventoryScreen.scrollOffset);
            Util.drawText(graphics, RoleData.getItemName(recipes[i][0])[0], panelX + 25, rowY, 0);
            // recipes[i][5] is the soul cost of one batch, drawn at anchor 24 (the MIDP RIGHT |
            // TOP value) against the panel's right edge.
            Util.drawText(graphics, "" + recipes[i][5], panelX + panelWidth - 12, rowY, 24);
            if (InventoryScreen.selectedIndex == i && InventoryScreen.mode == 3) {
                Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), panelX + 22 - InventoryScreen.handCursorImage.getWidth(), rowY, Util.TRANSFORM_NONE);
            }
        }
        // The hint box holds only the first wrapped line of messageLines, and only in mode 3.
        if (InventoryScreen.mode == 3 && InventoryScreen.messageLines != null) {
            drawBox(graphics, 8, 220, 220, 30);
            graphics.setColor(16777215);
            Util.drawText(graphics, InventoryScreen.messageLines[0], 18, 223, 0);
        }
    }

    /**
     * The challenge ladder (state 27): each stage, greyed with 已过 once cleared, the cursor, and
     * the hint of the stage under it, wrapped six characters wide beside the list.
     */
    public static void drawStageList(Graphics graphics) {
        // Covers the whole screen with a panel before the stage list is drawn.
        drawDarkPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "侠义榜", GameCanvas.screenWidth >> 1, 8, 17);
        // Each stageProgress row is {stage id, cleared flag}. Rows are fontLineHeight + 4 apart
        // from y 30, and only visibleRows of them are drawn, starting at scrollOffset.
        for (int i = scrollOffset; i < RoleData.stageProgress.length && i < scrollOffset + visibleRows; ++i) {
            int rowY = 30 + (i - scrollOffset) * (GameCanvas.fontLineHeight + 4);
            Util.setColor(graphics, RoleData.stageProgress[i][1] == 1 ? 9013127 : 16777215);
            Util.drawText(graphics, RoleData.getXiayiString(RoleData.stageProgress[i][0])[0], 30, rowY, 0);
            if (RoleData.stageProgress[i][1] == 1) {
                Util.drawText(graphics, "已过", 100, rowY, 0);
            }
            if (i == selectedIndex) {
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 28 - handCursorImage.getWidth(), rowY, Util.TRANSFORM_NONE);
            }
        }
        Util.setColor(graphics, 16777215);
        for (int k = 0; messageLines != null && k < messageLines.length; ++k) {
            Util.drawText(graphics, messageLines[k], 150, 30 + k * GameCanvas.fontLineHeight, 0);
        }
    }

    /**
     * Draws the item tab: three category headings, column headers for listCategory, and the rows
     * of currentList with a cursor and a one-line hint box for categories 0 and 1. A list no
     * longer than visibleRows is drawn whole with 2 px extra row spacing. A longer list draws the
     * window of visibleRows rows from scrollOffset at plain line spacing.
     */
    private void drawCategoryPanel(Graphics graphics) {
        panelX = 20;
        panelY = 50;
        panelWidth = 200;
        // rowHeight here is the height of the list area, six lines plus 9 px; the panel adds 12 px
        // more below that.
        rowHeight = GameCanvas.fontLineHeight * 6 + 9;
        drawPanel(graphics, panelX, panelY, panelWidth, rowHeight + 12, 1201750);
        drawSeparator(graphics, panelX, panelY + GameCanvas.fontLineHeight + 4, panelWidth);
        for (int i = 0; i < InventoryScreen.listCategories.length; ++i) {
            graphics.setColor(-1);
            // Marks the list as focused whenever this heading is the current category in mode 2.
            // handleInput clears the flag when it leaves mode 2.
            if (InventoryScreen.listCategory == i && InventoryScreen.mode == 2) {
                selected = true;
                graphics.setColor(0);
            }
            graphics.drawString(categoryNames[i], panelX + 20 + i * 60, panelY + 3, 0);
        }
        Util.setColor(graphics, 14722096);
        // Category 0 has its own pair of column headers, while categories 1 and 2 share the
        // right-hand header.
        switch (InventoryScreen.listCategory) {
            case 0:
                Util.drawText(graphics, "法器名称", panelX + 20, panelY + 5 + GameCanvas.fontLineHeight, 0);
                Util.drawText(graphics, "耐久", panelX + panelWidth - 12, panelY + 5 + GameCanvas.fontLineHeight, 24);
                break;
            case 1:
                Util.drawText(graphics, "法具名称", panelX + 20, panelY + 5 + GameCanvas.fontLineHeight, 0);
                Util.drawText(graphics, "数量", panelX + panelWidth - 12, panelY + 5 + GameCanvas.fontLineHeight, 24);
                break;
            case 2:
                Util.drawText(graphics, "物品名称", panelX + 20, panelY + 5 + GameCanvas.fontLineHeight, 0);
                Util.drawText(graphics, "数量", panelX + panelWidth - 12, panelY + 5 + GameCanvas.fontLineHeight, 24);
                break;
        }
        Util.setColor(graphics, 16777215);
        if (InventoryScreen.currentList != null) {
            // Navigation keeps scrollOffset at 0 for lists this short, so the cursor row's i -
            // scrollOffset equals i.
            if (InventoryScreen.currentList.length <= visibleRows) {
                for (int i = 0; i < InventoryScreen.currentList.length; ++i) {
                    Util.drawText(graphics, RoleData.getItemName(InventoryScreen.currentList[i][0])[0], panelX + 25, panelY + 5 + GameCanvas.fontLineHeight * 2 + (2 + GameCanvas.fontLineHeight) * i, 0);
                    Util.drawText(graphics, "" + InventoryScreen.currentList[i][1], panelX + panelWidth - 12, panelY + 5 + GameCanvas.fontLineHeight * 2 + (2 + GameCanvas.fontLineHeight) * i, 24);
                    if (InventoryScreen.selectedIndex == i && selected) {
                        Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), panelX + 22 - InventoryScreen.handCursorImage.getWidth(), panelY + 5 + GameCanvas.fontLineHeight * 2 + (2 + GameCanvas.fontLineHeight) * (i - InventoryScreen.scrollOffset), Util.TRANSFORM_NONE);
                        if (InventoryScreen.listCategory == 0) {
                            drawBox(graphics, 8, 220, 220, 30);
                            graphics.setColor(16777215);
                            // Hint for a category 0 row: entry 1 of the item data is a skill id,
                            // and the third string of that skill's text is shown.
                            Util.drawText(graphics, RoleData.getSkillText(RoleData.getItemData(InventoryScreen.currentList[i][0])[1])[2], 18, 223, 0);
                        }
                        if (InventoryScreen.listCategory == 1) {
                            drawBox(graphics, 8, 220, 220, 30);
                            graphics.setColor(16777215);
                            // Hint for a category 1 row: the second string of the item's name
                            // entry.
                            Util.drawText(graphics, RoleData.getItemName(InventoryScreen.currentList[i][0])[1], 18, 223, 0);
                        }
                    }
                }
            } else {
                // Only reached for lists longer than visibleRows. Navigation keeps scrollOffset at
                // most length - visibleRows, so the window stays inside the array.
                for (int i = InventoryScreen.scrollOffset; i < InventoryScreen.visibleRows + InventoryScreen.scrollOffset; ++i) {
                    Util.drawText(graphics, RoleData.getItemName(InventoryScreen.currentList[i][0])[0], panelX + 25, panelY + 3 + GameCanvas.fontLineHeight * 2 + GameCanvas.fontLineHeight * (i - InventoryScreen.scrollOffset), 0);
                    Util.drawText(graphics, "" + InventoryScreen.currentList[i][1], panelX + panelWidth - 12, panelY + 3 + GameCanvas.fontLineHeight * 2 + GameCanvas.fontLineHeight * (i - InventoryScreen.scrollOffset), 24);
                    if (InventoryScreen.selectedIndex == i) {
                        // Draws the same cursor and hint boxes as the short branch, but the boxes
                        // start at x 10 instead of 8.
                        Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), panelX + 25 - InventoryScreen.handCursorImage.getWidth(), panelY + 3 + GameCanvas.fontLineHeight * 2 + GameCanvas.fontLineHeight * (i - InventoryScreen.scrollOffset), Util.TRANSFORM_NONE);
                        if (InventoryScreen.listCategory == 0) {
                            drawBox(graphics, 10, 220, 220, 30);
                            graphics.setColor(16777215);
                            Util.drawText(graphics, RoleData.getSkillText(RoleData.getItemData(InventoryScreen.currentList[i][0])[1])[2], 18, 223, 0);
                        }
                        if (InventoryScreen.listCategory == 1) {
                            drawBox(graphics, 10, 220, 220, 30);
                            graphics.setColor(16777215);
                            Util.drawText(graphics, RoleData.getItemName(InventoryScreen.currentList[i][0])[1], 18, 223, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the task tab as a fixed 120 × 150 panel centred across the screen from y 78, with six
     * guide lines. Each itemCounts row gets one text line from getJuqingText(flag index, flag
     * value), and the cursor appears only in mode 4.
     */
    private void drawItemCounts(Graphics graphics) {
        // e.g. (240 - 120) / 2 = 60 on a 240 px screen.
        int panelX = (GameCanvas.screenWidth - 120) / 2;
        int panelY = 78;
        int panelW = 120;
        int panelH = 150;
        graphics.setColor(1201750);
        graphics.fillRect(panelX + 4, panelY + 4, panelW - 8, panelH - 8);
        graphics.setColor(1431786);
        graphics.drawLine(panelX + 1, panelY + 1, panelX + panelW - 2, panelY + 1);
        graphics.drawLine(panelX + 1, panelY + panelH - 2, panelX + panelW - 2, panelY + panelH - 2);
        graphics.drawLine(panelX + 1, panelY + 1, panelX + 1, panelY + panelH - 2);
        graphics.drawLine(panelX + panelW - 2, panelY + 1, panelX + panelW - 2, panelY + panelH - 2);
        graphics.setColor(31407);
        graphics.drawLine(panelX + 2, panelY + 2, panelX + panelW - 4, panelY + 2);
        graphics.drawLine(panelX + 2, panelY + panelH - 3, panelX + panelW - 4, panelY + panelH - 3);
        graphics.drawLine(panelX + 2, panelY + 2, panelX + 2, panelY + panelH - 4);
        graphics.drawLine(panelX + panelW - 3, panelY + 2, panelX + panelW - 3, panelY + panelH - 3);
        graphics.setColor(347253);
        graphics.drawLine(panelX + 3, panelY + 3, panelX + panelW - 5, panelY + 3);
        graphics.drawLine(panelX + 3, panelY + panelH - 4, panelX + panelW - 5, panelY + panelH - 4);
        graphics.drawLine(panelX + 3, panelY + 3, panelX + 3, panelY + panelH - 5);
        graphics.drawLine(panelX + panelW - 4, panelY + 3, panelX + panelW - 4, panelY + panelH - 4);
        int contentY = 108;
        graphics.setColor(31407);
        for (int row = 0; row < 6; ++row) {
            // Guide lines start at y 108 and are one text line apart, whatever the number of rows.
            graphics.drawLine(panelX + 20, contentY + row * GameCanvas.fontLineHeight, panelX + panelW - 24, contentY + row * GameCanvas.fontLineHeight);
        }
        Util.setColor(graphics, 16777215);
        // Rows are centred on the screen (anchor 17) at 20 px steps from y 87. itemCounts must
        // already be built by refreshPage for tab 3.
        for (int i = 0; i < this.itemCounts.length; ++i) {
            Util.drawText(graphics, RoleData.getJuqingText(this.itemCounts[i][0], this.itemCounts[i][1])[0], GameCanvas.screenWidth >> 1, 90 + i * 20 - 3, 17);
            if (InventoryScreen.selectedIndex == i && mode == 4) {
                // The cursor's bottom edge lands at 103 + i × 20, e.g. 123 for row 1, because the
                // image height is subtracted.
                Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), panelX + 20 - InventoryScreen.handCursorImage.getWidth(), 106 + i * 20 - 3 - InventoryScreen.handCursorImage.getHeight(), Util.TRANSFORM_NONE);
            }
        }
    }

    /**
     * Draws the save-record page as visibleRows cards of 80 px from scrollOffset. The card under
     * GameCanvas.menuCursor is drawn again one pixel inside, with the pulsing fill and the hand
     * cursor, except in mode 10, where only plain cards appear.
     */
    private void drawHeroList(Graphics graphics) {
        for (int row = InventoryScreen.scrollOffset; row < InventoryScreen.visibleRows + InventoryScreen.scrollOffset; ++row) {
            // Card tops are 26 px plus 80 per row. Indexes run up to scrollOffset + visibleRows -
            // 1, so GameCanvas.saveSlots needs at least that many entries.
            drawRecordCard(graphics, 10, 30 + (row - InventoryScreen.scrollOffset) * 80 - 4, GameCanvas.screenWidth - 20, 80, row, false);
            if (GameCanvas.menuCursor == row && mode != 10) {
                drawRecordCard(graphics, 9, 31 + (row - InventoryScreen.scrollOffset) * 80 - 4, GameCanvas.screenWidth - 20 - 1, 78, row, true);
                Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), 15 - InventoryScreen.handCursorImage.getWidth(), 45 + (row - InventoryScreen.scrollOffset) * 80 + 20, Util.TRANSFORM_NONE);
            }
        }
    }

    /**
     * Draws one save-record card: a bevelled box at x, y, a record label numbered index + 1, and
     * the two strings of GameCanvas.saveSlots[index]. The text is placed from the screen centre
     * and y, so x and width move only the box.
     */
    public static void drawRecordCard(Graphics graphics, int x, int y, int width, int height, int index, boolean highlighted) {
        boolean isHighlighted = highlighted;
        int boxHeight = height;
        int boxWidth = width;
        int boxY = y;
        int boxX = x;
        int color = 1201750;
        if (isHighlighted) {
            // The highlight steps through colours A, B, C, D, C, B, two frames each over a
            // 12-frame cycle, so it pulses up and back down.
            switch (GameCanvas.frameCounter % 12) {
                case 0:
                case 1: {
                    color = 1196610;
                    break;
                }
                case 2:
                case 3: {
                    color = 1202267;
                    break;
                }
                case 4:
                case 5:
                case 8:
                case 9: {
                    color = 1273716;
                    break;
                }
                case 6:
                case 7: {
                    color = 1279373;
                    break;
                }
                case 10:
                case 11: {
                    color = 1202267;
                    break;
                }
            }
        }
        graphics.setColor(color);
        graphics.fillRect(boxX + 4, boxY + 4, boxWidth - 8, boxHeight - 8);
        graphics.setColor(1431786);
        graphics.drawLine(boxX + 1, boxY + 1, boxX + boxWidth - 2, boxY + 1);
        graphics.drawLine(boxX + 1, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 2);
        graphics.drawLine(boxX + boxWidth - 2, boxY + 1, boxX + boxWidth - 2, boxY + boxHeight - 2);
        graphics.setColor(31407);
        graphics.drawLine(boxX + 2, boxY + 2, boxX + boxWidth - 4, boxY + 2);
        graphics.drawLine(boxX + 2, boxY + boxHeight - 3, boxX + boxWidth - 4, boxY + boxHeight - 3);
        graphics.drawLine(boxX + 2, boxY + 2, boxX + 2, boxY + boxHeight - 4);
        graphics.drawLine(boxX + boxWidth - 3, boxY + 2, boxX + boxWidth - 3, boxY + boxHeight - 3);
        graphics.setColor(347253);
        graphics.drawLine(boxX + 3, boxY + 3, boxX + boxWidth - 5, boxY + 3);
        graphics.drawLine(boxX + 3, boxY + boxHeight - 4, boxX + boxWidth - 5, boxY + boxHeight - 4);
        graphics.drawLine(boxX + 3, boxY + 3, boxX + 3, boxY + boxHeight - 5);
        graphics.drawLine(boxX + boxWidth - 4, boxY + 3, boxX + boxWidth - 4, boxY + boxHeight - 4);
        Util.setColor(graphics, 14722096);
        // Text y is y - 10 plus half the gap between card height and line height, because the
        // shift binds after the subtraction. Height 80 with a 16 px line gives y + 22.
        Util.drawText(graphics, "" + "\u8bb0\u5f55" + (index + 1), (GameCanvas.screenWidth >> 1) - GameCanvas.fontCharWidth * 3, y - 10 + (height - GameCanvas.fontLineHeight >> 1), 0);
        Util.setColor(graphics, 16777215);
        Util.drawText(graphics, GameCanvas.saveSlots[index][0], GameCanvas.screenWidth >> 1, y - 10 + (height - GameCanvas.fontLineHeight >> 1), 0);
        // The second string is centred (anchor 17) 22 px lower, at y + 44 for the same numbers.
        Util.drawText(graphics, GameCanvas.saveSlots[index][1], GameCanvas.screenWidth >> 1, y + 12 + (height - GameCanvas.fontLineHeight >> 1), 17);
    }

    /**
     * Prepares the page for the newly chosen tabIndex, then resets the shared cursor to the first
     * row for every tab. The records tab gets a 3-row window and menuCursor 0, and the equipment
     * tab recomputes the detail for the current hero and slot. The item tab reloads currentList,
     * and the task tab rebuilds itemCounts from GameCanvas.instance.flags. Tabs 0 and 5 get only
     * the cursor reset.
     */
    private void refreshPage() {
        switch (InventoryScreen.tabIndex) {
            case 4: {
                InventoryScreen.visibleRows = 3;
                GameCanvas.menuCursor = 0;
                break;
            }
            case 1: {
                showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                InventoryScreen.visibleRows = 4;
                break;
            }
            case 2: {
                loadCurrentList();
                if (InventoryScreen.currentList != null) {
                    showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                } else {
                    showItemDetail(0);
                }
                InventoryScreen.visibleRows = 4;
                break;
            }
            case 3: {
                // Row 0 is always {0, flags[0]}, even when that flag is 0; later flags are added
                // only when positive. For example, flags {40, 0, 3, 0, 1} give rows {0,40}, {2,3}
                // and {4,1}, each added with the current row count as the position.
                this.itemCounts = new short[1][2];
                this.itemCounts[0][0] = 0;
                this.itemCounts[0][1] = GameCanvas.instance.flags[0];
                for (int flagIndex = 1; flagIndex < GameCanvas.instance.flags.length; ++flagIndex) {
                    if (GameCanvas.instance.flags[flagIndex] > 0) {
                        short[] entry = {(short) flagIndex, GameCanvas.instance.flags[flagIndex]};
                        this.itemCounts = Util.insertRow(this.itemCounts, (short) this.itemCounts.length, entry);
                    }
                }
                break;
            }
        }
        // Every tab leaves here with the cursor on the first row and no scrolling.
        InventoryScreen.selectedIndex = 0;
        InventoryScreen.scrollOffset = 0;
        InventoryScreen.cursorInView = 0;
    }

    /**
     * Switches mode, and only two values do extra work. Mode 1 recomputes the detail for the
     * current hero and slot. Mode 10, tab browsing, zeroes selectedIndex and runs refreshPage, so
     * the current tab's list and cursor are rebuilt whenever a sub-mode returns to it.
     */
    public final void setMode(int modeId) {
        InventoryScreen.mode = modeId;
        switch (modeId) {
            case 1: {
                showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                return;
            }
            case 10: {
                InventoryScreen.selectedIndex = 0;
                refreshPage();
                break;
            }
        }
    }

    /**
     * Draws one frame in layers: background, outer border, tab strip and bottom bar with the soul
     * count, then the page for tabIndex, then the overlay for mode, so dialogs land on top of the
     * page. Apart from the layout fields and the selected flag, it only reads the state
     * handleInput sets.
     */
    public final void paint(Graphics graphics) {
        fillScreen(graphics);
        short width = GameCanvas.screenWidth;
        short height = GameCanvas.screenHeight;
        // The clip starts as the whole screen. The status page narrows it for each hero box and
        // opens it again afterwards, and drawImageShadow also resets it to the full screen.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(347253);
        graphics.drawLine(0, 0, width, 0);
        graphics.drawLine(0, height - 1, width, height - 1);
        graphics.drawLine(0, 0, 0, height);
        graphics.drawLine(width - 1, 0, width - 1, height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(1, 1, width - 2, 1);
        graphics.drawLine(1, height - 2, width - 2, height - 2);
        graphics.drawLine(1, 1, 1, height - 2);
        graphics.drawLine(width - 2, 1, width - 2, height - 2);
        graphics.setColor(31407);
        graphics.drawLine(2, 2, width - 4, 2);
        graphics.drawLine(2, height - 3, width - 4, height - 3);
        graphics.drawLine(2, 2, 2, height - 4);
        graphics.drawLine(width - 3, 2, width - 3, height - 3);
        drawSeparator(graphics, 0, GameCanvas.fontLineHeight + 4, GameCanvas.screenWidth);
        int tabY = 1;
        for (int i = 0; i < tabNames.length; ++i) {
            Util.setColor(graphics, 16777215);
            if (tabIndex == i) {
                Util.setColor(graphics, 0);
            }
            Util.drawText(graphics, tabNames[i], i * 38 + 10, tabY, 0);
        }
        // Status tab portraits and gauges. Party members of type 0 or 1 get a portrait; every
        // member gets HP and MP numbers and bars, placed 85 px apart from x 7.
        if (tabIndex == 0) {
            for (int i = 0; i < GameCanvas.activeParty.length; ++i) {
                short heroElement = GameCanvas.activeParty[i].type;
                int heroX = 7 + i * 85;
                int heroY = 140;
                int x = heroX + 6;
                int y = heroY + 16;
                if (heroElement == 0) {
                    graphics.drawImage(BattleScene.bzlImage, x, y, 0);
                }
                if (heroElement == 1) {
                    graphics.drawImage(BattleScene.bzyImage, x, y, 0);
                }
                // The pair is drawn as current value, separator cell and maximum, with the
                // separator at heroX + 50. findHero is looked up again for each value.
                drawWideNumber(graphics, digitsImage, heroX + 50, heroY + 14, GameCanvas.findHero(heroElement).getHp(), GameCanvas.findHero(heroElement).getMaxHp());
                // The filled part of the bar is current / max of the image's width; see
                // drawImageShadow.
                drawImageShadow(graphics, barImage, heroX + 33, heroY + 21, GameCanvas.findHero(heroElement).getHp(), GameCanvas.findHero(heroElement).getMaxHp());
                drawWideNumber(graphics, digitsImage, heroX + 50, heroY + 28, GameCanvas.findHero(heroElement).getMp(), GameCanvas.findHero(heroElement).getMaxMp());
                drawImageShadow(graphics, longBarImage, heroX + 33, heroY + 35, GameCanvas.findHero(heroElement).getMp(), GameCanvas.findHero(heroElement).getMaxMp());
            }
        }
        drawSeparator(graphics, 0, GameCanvas.screenHeight - GameCanvas.fontLineHeight - 6, GameCanvas.screenWidth);
        Util.setColor(graphics, 1521225);
        Util.drawText(graphics, "\u6cd5\u9b42", 26, GameCanvas.screenHeight - GameCanvas.fontLineHeight - 4, 0);
        // The last digit of the soul count sits at x 82 and earlier digits extend leftwards. The y
        // value centres the digit strip in the bottom text line.
        drawDigits(graphics, digitsImage, Hero.souls, 82, GameCanvas.screenHeight - GameCanvas.fontLineHeight - 2 + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
        // The confirm and back images sit in the two bottom corners, 19 px above the bottom edge.
        graphics.drawImage(confirmImage, 0, GameCanvas.screenHeight - 19, 0);
        graphics.drawImage(backImage, GameCanvas.screenWidth - backImage.getWidth(), GameCanvas.screenHeight - 19, 0);
        switch (tabIndex) {
            case 0: {
                panelX = 3;
                panelY = 33;
                // The hero boxes span the screen less 3 px on each side (234 px on a 240 px
                // screen). Each box is two lines plus 6 px tall, and the boxes are stacked 1 px
                // apart.
                panelWidth = GameCanvas.screenWidth - (panelX << 1);
                rowHeight = (GameCanvas.fontLineHeight << 1) + 6;
                for (int i = 0; i < GameCanvas.activeParty.length; ++i) {
                    Hero shown = GameCanvas.activeParty[i];
                    int heroBoxX = panelX;
                    int heroBoxY = panelY + i * (rowHeight + 1);
                    int heroBoxW = panelWidth;
                    int heroBoxH = rowHeight;
                    // The clip is narrowed to each hero's box so its text stays inside, and is
                    // opened again after the last box.
                    graphics.setClip(heroBoxX, heroBoxY, heroBoxW, heroBoxH);
                    graphics.setColor(1067600);
                    graphics.fillRect(heroBoxX, heroBoxY, heroBoxW, heroBoxH);
                    graphics.setColor(347253);
                    graphics.drawLine(heroBoxX, heroBoxY, heroBoxX + heroBoxW, heroBoxY);
                    graphics.drawLine(heroBoxX, heroBoxY + heroBoxH - 1, heroBoxX + heroBoxW, heroBoxY + heroBoxH - 1);
                    graphics.drawLine(heroBoxX, heroBoxY, heroBoxX, heroBoxY + heroBoxH);
                    graphics.drawLine(heroBoxX + heroBoxW - 1, heroBoxY, heroBoxX + heroBoxW - 1, heroBoxY + heroBoxH - 1);
                    graphics.setColor(1431786);
                    graphics.drawLine(heroBoxX + 1, heroBoxY + 1, heroBoxX + heroBoxW - 2, heroBoxY + 1);
                    graphics.drawLine(heroBoxX + 1, heroBoxY + heroBoxH - 2, heroBoxX + heroBoxW - 2, heroBoxY + heroBoxH - 2);
                    graphics.drawLine(heroBoxX + 1, heroBoxY + 1, heroBoxX + 1, heroBoxY + heroBoxH - 2);
                    graphics.drawLine(heroBoxX + heroBoxW - 2, heroBoxY + 1, heroBoxX + heroBoxW - 2, heroBoxY + heroBoxH - 2);
                    graphics.setColor(31407);
                    graphics.drawLine(heroBoxX + 2, heroBoxY + 2, heroBoxX + heroBoxW - 4, heroBoxY + 2);
                    graphics.drawLine(heroBoxX + 2, heroBoxY + heroBoxH - 3, heroBoxX + heroBoxW - 4, heroBoxY + heroBoxH - 3);
                    graphics.drawLine(heroBoxX + 2, heroBoxY + 2, heroBoxX + 2, heroBoxY + heroBoxH - 4);
                    graphics.drawLine(heroBoxX + heroBoxW - 3, heroBoxY + 2, heroBoxX + heroBoxW - 3, heroBoxY + heroBoxH - 3);
                    graphics.setColor(347253);
                    graphics.drawLine(heroBoxX + 3, heroBoxY + 3, heroBoxX + heroBoxW - 5, heroBoxY + 3);
                    graphics.drawLine(heroBoxX + 3, heroBoxY + heroBoxH - 4, heroBoxX + heroBoxW - 5, heroBoxY + heroBoxH - 4);
                    graphics.drawLine(heroBoxX + 3, heroBoxY + 3, heroBoxX + 3, heroBoxY + heroBoxH - 5);
                    graphics.drawLine(heroBoxX + heroBoxW - 4, heroBoxY + 3, heroBoxX + heroBoxW - 4, heroBoxY + heroBoxH - 4);
                    Util.setColor(graphics, 16777215);
                    // Four stat columns share the box width less 20 px; with a 234 px box, each
                    // column is 53 px.
                    int statSpacing = (heroBoxW - 20) / 4;
                    // The name is chosen by hero type 0 to 3; any other type gets no name.
                    switch (shown.type) {
                        case 0: {
                            Util.drawText(graphics, "\u767e\u7d2b\u9686", heroBoxX + 10, heroBoxY + 3, 0);
                            break;
                        }
                        case 1: {
                            Util.drawText(graphics, "\u767e\u7d2b\u82f1", heroBoxX + 10, heroBoxY + 3, 0);
                            break;
                        }
                        case 2: {
                            Util.drawText(graphics, "\u54c8\u683c", heroBoxX + 10, heroBoxY + 3, 0);
                            break;
                        }
                        case 3: {
                            Util.drawText(graphics, "\u695a\u6674", heroBoxX + 10, heroBoxY + 3, 0);
                            break;
                        }
                    }
                    Util.drawNumber(graphics, digitsImage, shown.getLevel(), heroBoxX + 10 + GameCanvas.fontCharWidth * 3, heroBoxY + 3 + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
                    Util.setColor(graphics, 16698178);
                    Util.drawText(graphics, "\u7ecf\u9a8c", (GameCanvas.screenWidth >> 1) - 9, heroBoxY + 3, 0);
                    Util.drawText(graphics, "\u6b66", heroBoxX + 10, heroBoxY + GameCanvas.fontLineHeight + 3, 0);
                    Util.drawText(graphics, "\u9632", heroBoxX + 10 + statSpacing, heroBoxY + GameCanvas.fontLineHeight + 3, 0);
                    Util.drawText(graphics, "\u901f", heroBoxX + 10 + (statSpacing << 1), heroBoxY + GameCanvas.fontLineHeight + 3, 0);
                    Util.drawText(graphics, "\u8fd0", heroBoxX + 10 + statSpacing * 3, heroBoxY + GameCanvas.fontLineHeight + 3, 0);
                    Util.setColor(graphics, 16777215);
                    Util.drawNumber(graphics, digitsImage, shown.getAttack(), heroBoxX + 10 + GameCanvas.fontCharWidth, heroBoxY + 3 + GameCanvas.fontLineHeight + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
                    Util.drawNumber(graphics, digitsImage, shown.getDefense(), heroBoxX + 10 + statSpacing + GameCanvas.fontCharWidth, heroBoxY + 3 + GameCanvas.fontLineHeight + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
                    Util.drawNumber(graphics, digitsImage, shown.getSpeed(), heroBoxX + 10 + (statSpacing << 1) + GameCanvas.fontCharWidth, heroBoxY + 3 + GameCanvas.fontLineHeight + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
                    Util.drawNumber(graphics, digitsImage, shown.getLuck(), heroBoxX + 10 + statSpacing * 3 + GameCanvas.fontCharWidth, heroBoxY + 3 + GameCanvas.fontLineHeight + (GameCanvas.fontLineHeight - digitsImage.getHeight() >> 1));
                    // The experience line shows current experience, then the separator taken from
                    // digit cell 10 (source x of width / 13 × 10), then the amount for the next
                    // level.
                    Util.drawNumber(graphics, digitsImage, shown.getExp(), (GameCanvas.screenWidth >> 1) + GameCanvas.fontCharWidth * 3 - 23, heroBoxY + 8);
                    Util.drawRegion(graphics, digitsImage, digitsImage.getWidth() / 13 * 10, 0, digitsImage.getWidth() / 13, digitsImage.getHeight(), (GameCanvas.screenWidth >> 1) + GameCanvas.fontCharWidth * 3 + 5, heroBoxY + 8, 0);
                    Util.drawNumber(graphics, digitsImage, shown.getExpToNextLevel(), (GameCanvas.screenWidth >> 1) + GameCanvas.fontCharWidth * 3 + 11, heroBoxY + 8);
                }
                // Opening the clip again after the loop keeps the hint box and the overlays from
                // being cut to the last hero's box.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawBox(graphics, 20, 220, 200, 30);
                graphics.setColor(16711680);
                graphics.drawString("\u786e\u5b9a\u952e\u6d88\u8017\u6cd5\u9b42\u56de\u590d", GameCanvas.screenWidth >> 1, 225, 17);
                break;
            }
            case 1: {
                // Equipment tab panel. With a 12 px character width it sits at x 4 and is 240 - 24
                // + 16 = 232 px wide, with room for seven text lines.
                panelX = GameCanvas.fontCharWidth - 8;
                panelY = 45;
                panelWidth = GameCanvas.screenWidth - (GameCanvas.fontCharWidth << 1) + 16;
                rowHeight = GameCanvas.fontLineHeight * 7;
                drawPanel(graphics, panelX, panelY, panelWidth, rowHeight + 15, 1201750);
                // One row per statusEffects slot, one text line apart from panelY. For type 0 and
                // 1 heroes the portrait is drawn again, at the same spot, on every pass.
                for (int i = 0; i < GameCanvas.activeParty[heroIndex].statusEffects.length; ++i) {
                    if (GameCanvas.activeParty[heroIndex].type == 0) {
                        graphics.drawImage(BattleScene.bzlImage, panelX + 6, panelY + 10, 0);
                    }
                    if (GameCanvas.activeParty[heroIndex].type == 1) {
                        graphics.drawImage(BattleScene.bzyImage, panelX + 6, panelY + 10, 0);
                    }
                    short durability = GameCanvas.activeParty[heroIndex].statusEffects[i][1];
                    int skillNameX = panelX + 15 + 29;
                    int skillNameY = panelY + i * GameCanvas.fontLineHeight;
                    short itemId = GameCanvas.activeParty[heroIndex].statusEffects[i][0];
                    // An empty slot shows a placeholder: slot 6 has its own, and every other slot
                    // shares one. A filled slot shows the first string of its name entry.
                    String skillName = i == 6 ? "\u88c5\u5907\u6cd5\u5177" : "\u88c5\u5907\u6cd5\u5668";
                    graphics.setColor(1195839);
                    if (itemId != 0) {
                        skillName = RoleData.getItemName(itemId)[0];
                    }
                    // The name colour follows the item category (id / 1000). Categories 5, 6 and 7
                    // each have a colour, and anything else, empty slots included, gets another.
                    switch (itemId / 1000) {
                        case 5: {
                            Util.setColor(graphics, 14722096);
                            break;
                        }
                        case 6: {
                            Util.setColor(graphics, 15368180);
                            break;
                        }
                        case 7: {
                            Util.setColor(graphics, 9296613);
                            break;
                        }
                        default: {
                            Util.setColor(graphics, 7763574);
                        }
                    }
                    Util.drawText(graphics, skillName, skillNameX + 12, skillNameY + 4, 0);
                    // The value column appears only for filled slots other than 0 and 6, at x 150.
                    if (i != 0 && i != 6 && GameCanvas.activeParty[heroIndex].statusEffects[i][0] != 0) {
                        graphics.drawString("\u8010\u4e45\uff1a" + durability, 150, panelY + 4 + i * GameCanvas.fontLineHeight, 0);
                    }
                    // The cursor and hint box belong only to the selected slot, and only in mode
                    // 1; every other row stops here.
                    if (i != slotIndex || mode != 1) continue;
                    Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), panelX + 32, panelY + i * GameCanvas.fontLineHeight + 5, Util.TRANSFORM_NONE);
                    // The hint depends on the slot: slots other than 0 and 6 show the item's skill
                    // text, slot 0 shows a level, and slot 6 shows the second string of the name
                    // entry. An empty slot shows no box.
                    if (i != 0 && i != 6) {
                        if (GameCanvas.activeParty[heroIndex].statusEffects[i][0] == 0) continue;
                        drawBox(graphics, 6, 220, 228, 30);
                        graphics.setColor(16777215);
                        Util.drawText(graphics, RoleData.getSkillText(RoleData.getItemData(GameCanvas.activeParty[heroIndex].statusEffects[i][0])[1])[2], 13, 223, 0);
                        continue;
                    }
                    if (i == 0) {
                        if (GameCanvas.activeParty[heroIndex].statusEffects[i][0] == 0) continue;
                        drawBox(graphics, 6, 220, 228, 30);
                        graphics.setColor(16777215);
                        // id % 10 is the level digit, e.g. an id ending in 2 shows 2. slotIndex
                        // equals i on this path.
                        Util.drawText(graphics, "\u6b66\u5668\u7b49\u7ea7\uff1a" + GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] % 10, 28, 223, 0);
                        continue;
                    }
                    if (i != 6 || GameCanvas.activeParty[heroIndex].statusEffects[i][0] == 0) continue;
                    drawBox(graphics, 6, 220, 228, 30);
                    graphics.setColor(16777215);
                    Util.drawText(graphics, RoleData.getItemName(GameCanvas.activeParty[heroIndex].statusEffects[i][0])[1], 28, 223, 0);
                }
                Util.setColor(graphics, 14722096);
                break;
            }
            case 2: {
                drawCategoryPanel(graphics);
                break;
            }
            case 3: {
                drawItemCounts(graphics);
                break;
            }
            case 4: {
                drawHeroList(graphics);
                break;
            }
            case 5: {
                drawRecipeList(graphics);
                break;
            }
        }
        // Draws the overlay for the current mode. Modes 1, 4, 5, 10 and 121, and unknown values,
        // leave only the page.
        switch (mode) {
            case 0: {
                drawRestoreDialog(graphics, 70, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 50, GameCanvas.fontLineHeight * 3 + 6);
                return;
            }
            case 1:
            case 4:
            case 5:
            case 10: {
                return;
            }
            case 11:
            case 12:
            case 13: {
                drawSelectionDialog(graphics);
                return;
            }
            case 21: {
                // Extraction prompt: a box 10 characters by 6 lines, centred, naming the item
                // under the cursor and its soul value. The value is item data entry 3 for category
                // 6 and entry 1 otherwise, the same entry handleInput adds on the first option.
                int dialogW = 10 * GameCanvas.charWidth;
                int dialogH = 6 * GameCanvas.charHeight;
                int dialogCX = GameCanvas.screenWidth >> 1;
                int dialogCY = GameCanvas.screenHeight >> 1;
                drawBox(graphics, dialogCX - dialogW / 2, dialogCY - dialogH / 2, dialogW, dialogH);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "是否抽取: " + RoleData.getItemName(currentList[selectedIndex][0])[0], screenWidth >> 1, dialogCY - dialogH / 2 + GameCanvas.charHeight, 17);
                Util.drawText(graphics, "获得法魂: " + RoleData.getItemData(currentList[selectedIndex][0])[currentList[selectedIndex][0] / 1000 == 6 ? 3 : 1], screenWidth >> 1, dialogCY - dialogH / 2 + (GameCanvas.charHeight << 1), 17);
                Util.setColor(graphics, 16777215);
                for (int i = 0; i < options.length; ++i) {
                    // The options are four characters apart, starting 38 px left of the screen
                    // centre, four lines below the box top.
                    Util.drawText(graphics, options[i], dialogCX + i * (4 * GameCanvas.charWidth) - 30 - 8, dialogCY - dialogH / 2 + (GameCanvas.charHeight << 2), 0);
                    if (optionIndex != i) continue;
                    Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), dialogCX - 8 + i * (4 * GameCanvas.charWidth) - 30 - handCursorImage.getWidth(), dialogCY - dialogH / 2 + (GameCanvas.charHeight << 2), Util.TRANSFORM_NONE);
                }
                break;
            }
            case 30: {
                // Craft quantity screen: multiplier with arrows above and below, then each
                // material's total need (multiplier × per-batch amount) against the amount held,
                // and the soul total against Hero.souls. For example, multiplier 3 on a recipe
                // needing 2 of its first material and 50 souls shows 6 and 150.
                String category = craftCategory == 0 ? "法器" : "材料";
                drawBox(graphics, 50, 45, 145, 75);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "合成该" + category, 75, 76, 0);
                Util.drawText(graphics, "个", 142 + numArrowImage.getWidth(), 76, 0);
                graphics.drawImage(numArrowImage, 141, 76 - numArrowImage.getHeight(), 0);
                // The lower arrow is the same image flipped vertically.
                Util.drawRegion(graphics, numArrowImage, 0, 0, numArrowImage.getWidth(), numArrowImage.getHeight(), 141, 90, Util.TRANSFORM_FLIP_Y);
                Util.setColor(graphics, 16777215);
                Util.drawText(graphics, "" + multiplier, 141, 76, 0);
                drawDarkPanel(graphics, 45, 145, 155, 90);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "需要素材", 58, 158, 0);
                Util.drawText(graphics, "数量", 125, 158, 0);
                Util.drawText(graphics, "持有", 160, 158, 0);
                Util.drawText(graphics, "需要法魂", 58, 197, 0);
                Util.drawText(graphics, "持有", 160, 197, 0);
                Util.setColor(graphics, 16777215);
                // A material id of -1 means the recipe has no such material, so that row is left
                // blank.
                if (recipeList[selectedIndex][1] != -1) {
                    Util.drawText(graphics, "" + RoleData.getItemName(recipeList[selectedIndex][1])[0], 58, 171, 0);
                    Util.drawText(graphics, "" + multiplier * recipeList[selectedIndex][2], 125, 171, 0);
                    Util.drawText(graphics, "" + RoleData.getItemQuantity(recipeList[selectedIndex][1]), 160, 171, 0);
                }
                if (recipeList[selectedIndex][3] != -1) {
                    Util.drawText(graphics, "" + RoleData.getItemName(recipeList[selectedIndex][3])[0], 58, 184, 0);
                    Util.drawText(graphics, "" + multiplier * recipeList[selectedIndex][4], 125, 184, 0);
                    Util.drawText(graphics, "" + RoleData.getItemQuantity(recipeList[selectedIndex][3]), 160, 184, 0);
                }
                Util.drawText(graphics, "" + multiplier * recipeList[selectedIndex][5], 58, 210, 0);
                Util.drawText(graphics, "" + Hero.souls, 160, 210, 0);
                return;
            }
            case 31: {
                drawCombineDialog(graphics);
                return;
            }
            case 51: {
                drawOptionMenu(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 120, 80);
                return;
            }
            case 52: {
                drawSaveSuccess(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.charWidth * 7, GameCanvas.charHeight * 5);
                return;
            }
            case 60: {
                // Shown when mode 0's first option is confirmed with fewer than 100 souls. The key
                // hint appears once cooldown is 0 and bobs 0 to 2 px with the frame count.
                int centerY = GameCanvas.screenHeight >> 1;
                int boxWidth = GameCanvas.screenWidth - 80;
                drawBox(graphics, 50, centerY - 30, boxWidth, 60);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "\u6cd5\u9b42\u4e0d\u8db3", 35 + (boxWidth - 52) / 2, centerY - 6, 0);
                if (cooldown == 0) {
                    graphics.drawImage(keyPadImage, 50 + (boxWidth - keyPadImage.getWidth()) / 2, centerY - 6 + 13 + GameCanvas.frameCounter % 3, 0);
                }
                return;
            }
            case 110: {
                drawSkillDialog(graphics);
                return;
            }
            case 111: {
                drawUpgradeDialog(graphics);
                return;
            }
            case 112: {
                drawMessageDialog(graphics);
                return;
            }
            case 120: {
                drawWeaponList(graphics);
                return;
            }
            case 121: {
                return;
            }
            // Shown when the bag array for the chosen slot is null: mode 123 comes from
            // handleItemMenu and mode 130 from handleEquipMenu.
            case 123:
            case 130: {
                int dialogX = GameCanvas.screenWidth >> 1;
                int dialogY = GameCanvas.screenHeight - 75 >> 1;
                drawBox(graphics, dialogX - 72, dialogY, 145, 75);
                Util.setColor(graphics, 14722096);
                Util.drawText(graphics, "\u65e0\u53ef\u66f4\u6362\u88c5\u5907", dialogX, dialogY + 20, 17);
                if (InventoryScreen.cooldown == 0) {
                    graphics.drawImage(InventoryScreen.keyPadImage, dialogX, dialogY + 75 - 5 - InventoryScreen.keyPadImage.getHeight() - GameCanvas.frameCounter % 2, 17);
                }
                return;
            }
            case 131: {
                drawToolList(graphics);
                return;
            }
        }
    }

    /**
     * Restore prompt for mode 0. The box is centred on the screen width and on centerY and is 24
     * px wider than width; anchorX is not used. Options are 78 px apart from x 70, with the cursor
     * just left of the highlighted one.
     */
    private static void drawRestoreDialog(Graphics graphics, int anchorX, int centerY, int width, int height) {
        drawBox(graphics, (GameCanvas.screenWidth >> 1) - width / 2 - 12, centerY - height / 2, width + 24, height);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u56de\u590d\u961f\u4f0d\u5168\u5458\u7684\u7cbe\u795e", GameCanvas.screenWidth >> 1, centerY - height / 2 + 3, 17);
        Util.drawText(graphics, "\u9700\u6d88\u8017\u6cd5\u9b42100", GameCanvas.screenWidth >> 1, centerY - height / 2 + 3 + GameCanvas.fontLineHeight, 17);
        Util.setColor(graphics, 16777215);
        for (int i = 0; i < options.length; ++i) {
            Util.drawText(graphics, options[i], 70 + i * 78, centerY - height / 2 + 3 + (GameCanvas.fontLineHeight << 1), 0);
            if (optionIndex != i) continue;
            Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 70 + i * 78 - handCursorImage.getWidth(), centerY - height / 2 + 10 + (GameCanvas.fontLineHeight << 1), Util.TRANSFORM_NONE);
        }
    }

    /**
     * Save and load menu for the record under GameCanvas.menuCursor, with options 34 px apart.
     * Option 1 uses a second colour when the record's first string equals the marker that mode 51
     * checks; with that marker, the option cursor cannot reach option 1.
     */
    private static void drawOptionMenu(Graphics graphics, int centerX, int centerY, int width, int height) {
        // height is not used: the box is always 80 px tall, with its top 40 px above centerY.
        int menuX = centerX - (width >> 1);
        int menuY = centerY - 40;
        drawBox(graphics, menuX, menuY, width, 80);
        for (int i = 0; i < options.length; ++i) {
            if (i == 1 && GameCanvas.saveSlots[GameCanvas.menuCursor][0].equals("\u7a7a")) {
                Util.setColor(graphics, 5986401);
            } else {
                Util.setColor(graphics, 16777215);
            }
            Util.drawText(graphics, options[i], menuX + (width - 26) / 2, menuY + 15 + 34 * i, 0);
            if (optionIndex != i) continue;
            Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), menuX + (width - 26) / 2 - handCursorImage.getWidth() - 4, menuY + 16 + 34 * i, Util.TRANSFORM_NONE);
        }
    }

    /**
     * Final prompt before crafting (mode 31): a box 11 characters by 5 lines, centred, with the
     * prompt 15 px above the middle and the options four characters apart.
     */
    private static void drawCombineDialog(Graphics graphics) {
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        int dialogWidth = 11 * GameCanvas.charWidth;
        int dialogHeight = 5 * GameCanvas.charHeight;
        drawBox(graphics, centerX - dialogWidth / 2, centerY - dialogHeight / 2, dialogWidth, dialogHeight);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u5408\u6210\u8be5\u7269\u54c1", centerX, centerY - 15, 17);
        Util.setColor(graphics, 16777215);
        for (int i = 0; i < options.length; ++i) {
            Util.drawText(graphics, options[i], centerX - 70 + 3 * GameCanvas.charWidth + (GameCanvas.charWidth << 2) * i, centerY - 30 + GameCanvas.charHeight * 3, 0);
            if (optionIndex != i) continue;
            Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), centerX - 73 + 3 * GameCanvas.charWidth + (GameCanvas.charWidth << 2) * i - handCursorImage.getWidth(), centerY - 30 + GameCanvas.charHeight * 3, Util.TRANSFORM_NONE);
        }
    }

    /**
     * Runs one input step for the current mode. Confirm is GameCanvas.isConfirmPressed or action
     * 17, and back is action 18 or 19. The pairs 10/4 and 11/2 step a cursor backwards and 12/6
     * and 13/8 step it forwards. Modes 1, 10, 12 and 13 also confirm on 14 or 5. Each "a || b"
     * test short-circuits, so when a is present, b is not consumed by that call.
     */
    public final void handleInput() {
        switch (InventoryScreen.mode) {
            // Restore prompt opened from the status tab, with two options.
            case 0: {
                // the up and down keys are consumed without effect here
                if (!GameCanvas.consumeAction(11)) {
                    GameCanvas.consumeAction(2);
                }
                if (!GameCanvas.consumeAction(13)) {
                    GameCanvas.consumeAction(8);
                }
                // The options wrap at both ends; with two options, either direction simply
                // toggles.
                if ((GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) && --optionIndex < 0) {
                    optionIndex = options.length - 1;
                }
                if ((GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) && ++optionIndex >= options.length) {
                    optionIndex = 0;
                }
                // Option 0 restores the party for 100 souls, or opens mode 60 when fewer are held.
                // Option 1 just closes, and both options clear the dialog state.
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    switch (optionIndex) {
                        case 0: {
                            if (Hero.souls < 100) {
                                setMode(60);
                            } else {
                                for (int i = 0; i < GameCanvas.activeParty.length; ++i) {
                                    // Each hero's HP and MP are refilled to their maximums before
                                    // the souls are spent.
                                    GameCanvas.activeParty[i].hp = GameCanvas.activeParty[i].getMaxHp();
                                    GameCanvas.activeParty[i].mp = GameCanvas.activeParty[i].getMaxMp();
                                }
                                // The check above keeps the result at 0 or more; for example, 130
                                // souls become 30.
                                spendSouls(100);
                                // Returning to mode 10 also reruns refreshPage, which resets the
                                // cursor.
                                setMode(10);
                            }
                            optionIndex = 0;
                            options = null;
                            break;
                        }
                        case 1: {
                            optionIndex = 0;
                            options = null;
                            setMode(10);
                            break;
                        }
                    }
                }
                // Back closes the dialog the same way option 1 does.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    optionIndex = 0;
                    options = null;
                    setMode(10);
                }
                return;
            }
            // Equipment navigation. The 10/4 and 12/6 pairs change hero with wrap and put the slot
            // back to 0; the 11/2 and 13/8 pairs move between slots with wrap. Every move
            // recomputes the detail.
            case 1: {
                if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
                    if (--InventoryScreen.heroIndex < 0) {
                        InventoryScreen.heroIndex = GameCanvas.activeParty.length - 1;
                    }
                    InventoryScreen.slotIndex = 0;
                    showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                }
                if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
                    if (++InventoryScreen.heroIndex >= GameCanvas.activeParty.length) {
                        InventoryScreen.heroIndex = 0;
                    }
                    InventoryScreen.slotIndex = 0;
                    showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                }
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--InventoryScreen.slotIndex < 0) {
                        InventoryScreen.slotIndex = GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects.length - 1;
                    }
                    showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (++InventoryScreen.slotIndex >= GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects.length) {
                        InventoryScreen.slotIndex = 0;
                    }
                    showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                }
                // Slot 0 opens mode 11, slot 6 opens mode 13 and any other slot opens mode 12.
                // Setting options after setMode works because setMode does not read it.
                if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5) || GameCanvas.consumeAction(17)) {
                    switch (InventoryScreen.slotIndex) {
                        case 0: {
                            InventoryScreen.options = new String[]{"\u67e5\u770b", "\u5347\u7ea7"};
                            InventoryScreen.optionIndex = 0;
                            setMode(11);
                            break;
                        }
                        case 6: {
                            setMode(13);
                            InventoryScreen.options = new String[]{"\u88c5\u5907", "\u5378\u8f7d"};
                            InventoryScreen.optionIndex = 0;
                            break;
                        }
                        default: {
                            setMode(12);
                            InventoryScreen.options = new String[]{"\u88c5\u5907", "\u5378\u8f7d"};
                            InventoryScreen.optionIndex = 0;
                        }
                    }
                }
                // Back resets the slot and hero to 0 and returns to tab browsing.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    InventoryScreen.slotIndex = 0;
                    showItemDetail(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0]);
                    InventoryScreen.heroIndex = 0;
                    setMode(10);
                }
                return;
            }
            // Item list navigation using the shared window rules. The 10/4 and 12/6 pairs change
            // category, reload currentList and reset the cursor, and a null list only clears the
            // detail.
            case 2: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (InventoryScreen.currentList != null) {
                        // Wrapping from the first row to the last: a short list keeps offset 0
                        // with the cursor on its last row, while a longer list scrolls to the end.
                        // For example, with 6 rows and 4 visible, this gives selectedIndex 5,
                        // cursorInView 3 and scrollOffset 2.
                        if (--InventoryScreen.selectedIndex < 0) {
                            InventoryScreen.selectedIndex = (byte) (InventoryScreen.currentList.length - 1);
                            if (InventoryScreen.currentList.length <= InventoryScreen.visibleRows) {
                                InventoryScreen.cursorInView = (short) (InventoryScreen.currentList.length - 1);
                                InventoryScreen.scrollOffset = 0;
                            } else {
                                InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                                InventoryScreen.scrollOffset = (short) (InventoryScreen.currentList.length - InventoryScreen.visibleRows);
                            }
                            showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                            return;
                        }
                        // A plain step up moves within the window and scrolls only when it would
                        // leave the top. For example, index 2 with cursorInView 0 and offset 2
                        // becomes index 1, cursorInView 0, offset 1.
                        if (--InventoryScreen.cursorInView < 0) {
                            InventoryScreen.cursorInView = 0;
                            if (--InventoryScreen.scrollOffset < 0) {
                                InventoryScreen.scrollOffset = 0;
                            }
                        }
                        showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                    } else {
                        showItemDetail(0);
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (InventoryScreen.currentList != null) {
                        // Stepping past the last row wraps to the top with no scrolling.
                        if (++InventoryScreen.selectedIndex >= InventoryScreen.currentList.length) {
                            InventoryScreen.selectedIndex = 0;
                            InventoryScreen.cursorInView = 0;
                            InventoryScreen.scrollOffset = 0;
                            showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                            return;
                        }
                        // Stepping down, the in-window row grows until it reaches the window's
                        // last row; after that the offset grows, capped at length - visibleRows.
                        // With 6 rows and 4 visible, index 3 (cursorInView 3, offset 0) goes to
                        // index 4 with offset 1, and index 5 reaches the cap of 2.
                        ++InventoryScreen.cursorInView;
                        if (InventoryScreen.currentList.length <= InventoryScreen.visibleRows) {
                            if (InventoryScreen.cursorInView >= InventoryScreen.currentList.length) {
                                InventoryScreen.cursorInView = (short) (InventoryScreen.currentList.length - 1);
                            }
                        } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                            if (++InventoryScreen.scrollOffset >= InventoryScreen.currentList.length - InventoryScreen.visibleRows) {
                                InventoryScreen.scrollOffset = (short) (InventoryScreen.currentList.length - InventoryScreen.visibleRows);
                            }
                        }
                        showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                    } else {
                        showItemDetail(0);
                    }
                }
                if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
                    if (--InventoryScreen.listCategory < 0) {
                        InventoryScreen.listCategory = InventoryScreen.listCategories.length - 1;
                    }
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    loadCurrentList();
                    if (InventoryScreen.currentList != null) {
                        showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                    } else {
                        showItemDetail(0);
                    }
                }
                if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
                    if (++InventoryScreen.listCategory >= InventoryScreen.listCategories.length) {
                        InventoryScreen.listCategory = 0;
                    }
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    loadCurrentList();
                    if (InventoryScreen.currentList != null) {
                        showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                    } else {
                        showItemDetail(0);
                    }
                }
                // Confirm acts only for category 0, where it opens the extraction prompt (mode 21)
                // with two options; other categories and a null list ignore it.
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    if (InventoryScreen.currentList == null) {
                        return;
                    }
                    switch (InventoryScreen.listCategory) {
                        case 0: {
                            InventoryScreen.options = new String[]{"\u662f", "\u5426"};
                            InventoryScreen.optionIndex = 0;
                            setMode(21);
                            break;
                        }
                    }
                }
                // On back, setMode(10) reruns refreshPage with the old category still set. The
                // category is reset afterwards, so the list is loaded once more for category 0.
                if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) {
                    return;
                }
                selected = false;
                setMode(10);
                InventoryScreen.listCategory = 0;
                loadCurrentList();
                if (InventoryScreen.currentList != null) {
                    showItemDetail(InventoryScreen.currentList[InventoryScreen.selectedIndex][0]);
                    return;
                }
                showItemDetail(0);
                return;
            }
            // Recipe navigation: the same window rules over recipeList, and the 10/4 and 12/6
            // pairs switch between the two recipe tables. The hint in messageLines is wrapped with
            // width 60: the third string of the skill text for category 0, or the second string of
            // the name entry for category 1.
            case 3: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--InventoryScreen.selectedIndex < 0) {
                        InventoryScreen.selectedIndex = (byte) (InventoryScreen.recipeList.length - 1);
                        if (InventoryScreen.recipeList.length <= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (InventoryScreen.recipeList.length - 1);
                            InventoryScreen.scrollOffset = 0;
                        } else {
                            InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                            InventoryScreen.scrollOffset = (short) (InventoryScreen.recipeList.length - InventoryScreen.visibleRows);
                        }
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(InventoryScreen.craftCategory == 0 ? RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2] : RoleData.getItemName(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1], 60, 0);
                        return;
                    }
                    if (--InventoryScreen.cursorInView < 0) {
                        InventoryScreen.cursorInView = 0;
                        if (--InventoryScreen.scrollOffset < 0) {
                            InventoryScreen.scrollOffset = 0;
                        }
                    }
                    // After a plain step, only category 0 rewraps the hint; in category 1,
                    // messageLines keeps its previous text.
                    if (InventoryScreen.craftCategory == 0) {
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2], 60, 0);
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (++InventoryScreen.selectedIndex >= InventoryScreen.recipeList.length) {
                        InventoryScreen.selectedIndex = 0;
                        InventoryScreen.cursorInView = 0;
                        InventoryScreen.scrollOffset = 0;
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(InventoryScreen.craftCategory == 0 ? RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2] : RoleData.getItemName(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1], 60, 0);
                        return;
                    }
                    ++InventoryScreen.cursorInView;
                    if (InventoryScreen.recipeList.length <= InventoryScreen.visibleRows) {
                        if (InventoryScreen.cursorInView >= InventoryScreen.recipeList.length) {
                            InventoryScreen.cursorInView = (short) (InventoryScreen.recipeList.length - 1);
                        }
                    } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        if (++InventoryScreen.scrollOffset >= InventoryScreen.recipeList.length - InventoryScreen.visibleRows) {
                            InventoryScreen.scrollOffset = (short) (InventoryScreen.recipeList.length - InventoryScreen.visibleRows);
                        }
                    }
                    if (InventoryScreen.craftCategory == 0) {
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2], 60, 0);
                    }
                }
                if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
                    if (--InventoryScreen.craftCategory < 0) {
                        InventoryScreen.craftCategory = InventoryScreen.craftCategories.length - 1;
                    }
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    switch (InventoryScreen.craftCategory) {
                        case 0: {
                            InventoryScreen.recipeList = RoleData.craftEquipData;
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2], 60, 0);
                            break;
                        }
                        case 1: {
                            InventoryScreen.recipeList = RoleData.craftMaterialData;
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getItemName(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1], 60, 0);
                            break;
                        }
                    }
                }
                if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
                    if (++InventoryScreen.craftCategory >= InventoryScreen.craftCategories.length) {
                        InventoryScreen.craftCategory = 0;
                    }
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    switch (InventoryScreen.craftCategory) {
                        case 0: {
                            InventoryScreen.recipeList = RoleData.craftEquipData;
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2], 60, 0);
                            break;
                        }
                        case 1: {
                            InventoryScreen.recipeList = RoleData.craftMaterialData;
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getItemName(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1], 60, 0);
                            break;
                        }
                    }
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    // Confirm needs enough souls and both materials for at least one batch;
                    // otherwise it returns and stays in mode 3.
                    if (Hero.souls < InventoryScreen.recipeList[InventoryScreen.selectedIndex][5]) return;
                    if (InventoryScreen.recipeList[InventoryScreen.selectedIndex][2] > RoleData.getItemQuantity(InventoryScreen.recipeList[InventoryScreen.selectedIndex][1]) || InventoryScreen.recipeList[InventoryScreen.selectedIndex][4] > RoleData.getItemQuantity(InventoryScreen.recipeList[InventoryScreen.selectedIndex][3])) return;
                    // The batch limit is the smallest of four values: first material held / per
                    // batch, the same for the second (99 when it is -1), souls / cost, and 99. For
                    // example, 7 held at 2 each gives 3, no second material gives 99, and 180
                    // souls at 50 gives 3, so maxCount is 3. Entries 2, 4 and 5 must not be 0 for
                    // these divisions.
                    int maxByMaterial1 = RoleData.getItemQuantity(InventoryScreen.recipeList[InventoryScreen.selectedIndex][1]) / InventoryScreen.recipeList[InventoryScreen.selectedIndex][2];
                    int maxByMaterial2 = InventoryScreen.recipeList[InventoryScreen.selectedIndex][3] == -1 ? 99 : RoleData.getItemQuantity(InventoryScreen.recipeList[InventoryScreen.selectedIndex][3]) / InventoryScreen.recipeList[InventoryScreen.selectedIndex][4];
                    InventoryScreen.maxCount = maxByMaterial1 < maxByMaterial2 ? maxByMaterial1 : maxByMaterial2;
                    if (InventoryScreen.maxCount > Hero.souls / InventoryScreen.recipeList[InventoryScreen.selectedIndex][5]) {
                        InventoryScreen.maxCount = Hero.souls / InventoryScreen.recipeList[InventoryScreen.selectedIndex][5];
                    }
                    if (InventoryScreen.maxCount > 99) {
                        InventoryScreen.maxCount = 99;
                    }
                    // The quantity screen always opens at one batch.
                    InventoryScreen.multiplier = 1;
                    setMode(30);
                }
                // Back returns to tab browsing with the equip recipes and their first hint
                // restored, so the next visit starts from category 0.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    rowData = null;
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    InventoryScreen.craftCategory = 0;
                    InventoryScreen.recipeList = RoleData.craftEquipData;
                    InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0])[1])[2], 60, 0);
                    setMode(10);
                }
                return;
            }
            // Task list: the cursor wraps over itemCounts with no scrolling, since drawItemCounts
            // draws every row. Back returns to tab browsing.
            case 4: {
                if ((GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) && --InventoryScreen.selectedIndex < 0) {
                    InventoryScreen.selectedIndex = (byte) (itemCounts.length - 1);
                }
                if ((GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) && ++InventoryScreen.selectedIndex >= itemCounts.length) {
                    InventoryScreen.selectedIndex = 0;
                }
                if (!GameCanvas.consumeAction(18) && !GameCanvas.consumeAction(19)) return;
                setMode(10);
                InventoryScreen.selectedIndex = 0;
                return;
            }
            // Save-record list. It moves GameCanvas.menuCursor rather than selectedIndex, using
            // the same window rules over GameCanvas.saveSlots, and drawHeroList highlights by
            // menuCursor. Confirm opens the save and load menu, and back returns to tab browsing.
            case 5: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--GameCanvas.menuCursor < 0) {
                        GameCanvas.menuCursor = (byte) (GameCanvas.saveSlots.length - 1);
                        if (GameCanvas.saveSlots.length <= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (GameCanvas.saveSlots.length - 1);
                            InventoryScreen.scrollOffset = 0;
                            return;
                        }
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        InventoryScreen.scrollOffset = (short) (GameCanvas.saveSlots.length - InventoryScreen.visibleRows);
                        return;
                    }
                    if (--InventoryScreen.cursorInView < 0) {
                        InventoryScreen.cursorInView = 0;
                        if (--InventoryScreen.scrollOffset < 0) {
                            InventoryScreen.scrollOffset = 0;
                        }
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    // The wrap to the top also zeroes selectedIndex, which this list does not
                    // otherwise use.
                    if (++GameCanvas.menuCursor >= GameCanvas.saveSlots.length) {
                        GameCanvas.menuCursor = 0;
                        InventoryScreen.selectedIndex = 0;
                        InventoryScreen.cursorInView = 0;
                        InventoryScreen.scrollOffset = 0;
                        return;
                    }
                    ++InventoryScreen.cursorInView;
                    if (GameCanvas.saveSlots.length <= InventoryScreen.visibleRows) {
                        if (InventoryScreen.cursorInView >= GameCanvas.saveSlots.length) {
                            InventoryScreen.cursorInView = (short) (GameCanvas.saveSlots.length - 1);
                        }
                    } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        if (++InventoryScreen.scrollOffset >= GameCanvas.saveSlots.length - InventoryScreen.visibleRows) {
                            InventoryScreen.scrollOffset = (short) (GameCanvas.saveSlots.length - InventoryScreen.visibleRows);
                        }
                    }
                }
                // Drops one pending action of the 10/4 pair, and then of the 12/6 pair, without
                // acting on either.
                if (!GameCanvas.consumeAction(10)) {
                    GameCanvas.consumeAction(4);
                }
                if (!GameCanvas.consumeAction(12)) {
                    GameCanvas.consumeAction(6);
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    setMode(51);
                    InventoryScreen.options = new String[]{"\u4fdd\u5b58", "\u8bfb\u53d6"};
                    InventoryScreen.optionIndex = 0;
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    setMode(10);
                }
                return;
            }
            // Tab browsing: the 10/4 and 12/6 pairs cycle tabIndex over all six tabs and refresh
            // the page, confirm enters the tab's own mode, and back leaves the tabs.
            case 10: {
                if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
                    if (--InventoryScreen.tabIndex < 0) {
                        InventoryScreen.tabIndex = InventoryScreen.tabNames.length - 1;
                    }
                    refreshPage();
                }
                if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
                    if (++InventoryScreen.tabIndex >= InventoryScreen.tabNames.length) {
                        InventoryScreen.tabIndex = 0;
                    }
                    refreshPage();
                }
                // Maps tab to mode: 0 opens the mode 0 prompt, 1 opens mode 1 with hero 0, and 2
                // opens mode 2. Tab 3 opens mode 4, tab 4 mode 5, and tab 5 mode 3 with the equip
                // recipes and a first hint.
                if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5) || GameCanvas.consumeAction(17)) {
                    switch (InventoryScreen.tabIndex) {
                        case 0: {
                            InventoryScreen.options = new String[]{"\u662f", "\u5426"};
                            InventoryScreen.optionIndex = 0;
                            setMode(0);
                            break;
                        }
                        case 1: {
                            setMode(1);
                            InventoryScreen.heroIndex = 0;
                            break;
                        }
                        case 2: {
                            setMode(2);
                            break;
                        }
                        case 3: {
                            setMode(4);
                            break;
                        }
                        case 4: {
                            setMode(5);
                            break;
                        }
                        case 5: {
                            InventoryScreen.recipeList = RoleData.craftEquipData;
                            // This first hint uses the second string of the skill text at width
                            // 120, whereas moves inside mode 3 use the third string at width 60.
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(RoleData.getSkillText(RoleData.getItemData(InventoryScreen.recipeList[0][0])[1])[1], 120, 0);
                            setMode(3);
                            break;
                        }
                    }
                }
                // Back clears infoOpen and puts the tab back to 0; mode stays 10.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    InventoryScreen.infoOpen = false;
                    InventoryScreen.tabIndex = 0;
                }
                return;
            }
            case 11: {
                // Left and right choose view or upgrade. View lists the skills the main item has
                // gained, one for each level (its last id digit). For upgrade, a main item at
                // level 3 is at its highest and goes to a message; anything lower opens the prompt.
                short mainItem = GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0];
                // A toggle and a confirm never both happen in one call, since confirm is read only
                // when no direction was taken. 1 - optionIndex flips between 0 and 1.
                boolean confirmed = false;
                if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4) || GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
                    InventoryScreen.optionIndex = 1 - InventoryScreen.optionIndex;
                } else {
                    confirmed = GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17);
                }
                if (confirmed && InventoryScreen.optionIndex == 0) {
                    // One row per level. For example, an id ending in 2 reads skills from item
                    // data entries 1 and 2. Row 0 is read right after the loop, so this path
                    // expects a level of at least 1.
                    rowData = new String[mainItem % 10][];
                    for (int i = 0; i < rowData.length; ++i) {
                        short skillId = RoleData.getItemData(mainItem)[i + 1];
                        String[] text = RoleData.getSkillText(skillId);
                        // Each row holds the three skill strings and entry 9 of the skill data,
                        // which drawSkillDialog shows in its right-hand column.
                        rowData[i] = new String[]{text[0], text[1], text[2], "" + RoleData.getSkillData(skillId)[9]};
                    }
                    InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[0][1], 120, 0);
                    InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[0][2], 120, 0);
                    setMode(110);
                } else if (confirmed && (mainItem % 10) == 3) {
                    InventoryScreen.messageLines = new String[]{"\u6cd5\u5b9d\u5df2\u8fbe\u6700\u9ad8\u7ea7"};
                    setMode(112);
                } else if (confirmed) {
                    InventoryScreen.options = new String[]{"\u662f", "\u5426"};
                    InventoryScreen.optionIndex = 0;
                    setMode(111);
                }
                // Back returns to equipment navigation and clears the options.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    setMode(1);
                    InventoryScreen.optionIndex = 0;
                    InventoryScreen.options = null;
                }
                return;
            }
            case 12: {
                handleItemMenu();
                return;
            }
            case 13: {
                handleEquipMenu();
                return;
            }
            // Extraction prompt: option 0 removes the item and adds its soul value, while option 1
            // and back return to the item list.
            case 21: {
                if ((GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) && --optionIndex < 0) {
                    optionIndex = options.length - 1;
                }
                if ((GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) && ++optionIndex >= options.length) {
                    optionIndex = 0;
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    switch (optionIndex) {
                        case 0: {
                            // Category 6 items are removed by list position through
                            // removeSubWeaponAt; all others lose one unit by id.
                            switch (currentList[selectedIndex][0] / 1000) {
                                case 6:
                                    RoleData.removeSubWeaponAt((short) selectedIndex);
                                    break;
                                default:
                                    RoleData.removeItemCount(currentList[selectedIndex][0], (short) 1);
                                    break;
                            }
                            // The soul value is item data entry 3 for category 6 and entry 1
                            // otherwise, matching the dialog text.
                            Hero.souls += RoleData.getItemData(currentList[selectedIndex][0])[currentList[selectedIndex][0] / 1000 == 6 ? 3 : 1];
                            // The list is reloaded and the cursor returned to the top, since the
                            // removal may have shortened or emptied it.
                            loadCurrentList();
                            selectedIndex = 0;
                            scrollOffset = 0;
                            cursorInView = 0;
                            if (currentList != null) {
                                showItemDetail(currentList[selectedIndex][0]);
                            }
                            setMode(2);
                            break;
                        }
                        case 1: {
                            setMode(2);
                            break;
                        }
                    }
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    setMode(2);
                }
                return;
            }
            // Quantity entry: the 11/2 and 13/8 pairs step multiplier with wrap between 1 and
            // maxCount (with maxCount 3, one step down from 1 gives 3). Confirm opens the final
            // prompt, and back returns to the recipe list.
            case 30: {
                if ((GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) && --multiplier < 1) {
                    multiplier = maxCount;
                }
                if ((GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) && ++multiplier > maxCount) {
                    multiplier = 1;
                }
                if (!GameCanvas.consumeAction(10)) {
                    GameCanvas.consumeAction(4);
                }
                if (!GameCanvas.consumeAction(12)) {
                    GameCanvas.consumeAction(6);
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    optionIndex = 0;
                    options = new String[]{"\u662f", "\u5426"};
                    setMode(31);
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    setMode(3);
                }
                return;
            }
            case 31: {
                if (!GameCanvas.consumeAction(11)) {
                    GameCanvas.consumeAction(2);
                }
                if (!GameCanvas.consumeAction(13)) {
                    GameCanvas.consumeAction(8);
                }
                if ((GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) && --InventoryScreen.optionIndex < 0) {
                    InventoryScreen.optionIndex = InventoryScreen.options.length - 1;
                }
                if ((GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) && ++InventoryScreen.optionIndex >= InventoryScreen.options.length) {
                    InventoryScreen.optionIndex = 0;
                }
                // Option 0 crafts multiplier batches. Each material is removed at multiplier times
                // its per-batch amount, the souls are spent, and multiplier products are added.
                // For example, 3 batches at 2 of the first material and 50 souls remove 6 and 150
                // and add 3. Either option returns to mode 3.
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    switch (InventoryScreen.optionIndex) {
                        case 0: {
                            // The cost is computed before anything is removed.
                            int soulCost = InventoryScreen.recipeList[InventoryScreen.selectedIndex][5] * InventoryScreen.multiplier;
                            RoleData.removeItemCount(InventoryScreen.recipeList[InventoryScreen.selectedIndex][1], (short) (InventoryScreen.recipeList[InventoryScreen.selectedIndex][2] * InventoryScreen.multiplier));
                            if (InventoryScreen.recipeList[InventoryScreen.selectedIndex][3] != -1) {
                                RoleData.removeItemCount(InventoryScreen.recipeList[InventoryScreen.selectedIndex][3], (short) (InventoryScreen.recipeList[InventoryScreen.selectedIndex][4] * InventoryScreen.multiplier));
                            }
                            spendSouls(soulCost);
                            RoleData.addItem(InventoryScreen.recipeList[InventoryScreen.selectedIndex][0], (short) InventoryScreen.multiplier);
                            break;
                        }
                    }
                    setMode(3);
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    setMode(3);
                }
                return;
            }
            // Save and load menu for the record under menuCursor. For the marker record, the
            // option cursor stays on 0, and option 1 checks the marker again on confirm.
            case 51: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (GameCanvas.saveSlots[GameCanvas.menuCursor][0].equals("\u7a7a")) {
                        return;
                    }
                    if (--InventoryScreen.optionIndex < 0) {
                        InventoryScreen.optionIndex = InventoryScreen.options.length - 1;
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (GameCanvas.saveSlots[GameCanvas.menuCursor][0].equals("\u7a7a")) {
                        return;
                    }
                    if (++InventoryScreen.optionIndex >= InventoryScreen.options.length) {
                        InventoryScreen.optionIndex = 0;
                    }
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    switch (InventoryScreen.optionIndex) {
                        case 0: {
                            Util.saveProgress();
                            Util.flushSaveData();
                            setMode(52);
                            break;
                        }
                        case 1: {
                            if (GameCanvas.saveSlots[GameCanvas.menuCursor][0].equals("\u7a7a")) {
                                return;
                            }
                            // Loading sets nextState 1, closes the tabs, resets the cursor and
                            // switches GameCanvas to state 9.
                            GameCanvas.instance.nextState = 1;
                            InventoryScreen.infoOpen = false;
                            InventoryScreen.tabIndex = 0;
                            InventoryScreen.selectedIndex = 0;
                            InventoryScreen.scrollOffset = 0;
                            InventoryScreen.cursorInView = 0;
                            GameCanvas.setState((byte) 9);
                            break;
                        }
                    }
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    setMode(5);
                }
                return;
            }
            case 52: {
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    setMode(5);
                }
                return;
            }
            // The shared cooldown makes this box ignore 12 calls before a confirm closes it, and
            // closing restores 12 for the next box.
            case 60: {
                if (InventoryScreen.cooldown != 0) {
                    --InventoryScreen.cooldown;
                    return;
                }
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.consumeAction(17)) return;
                setMode(10);
                InventoryScreen.cooldown = 12;
                return;
            }
            // Skill list: the same window rules over rowData, rewrapping the selected skill's two
            // strings at width 120; the two wrapping steps return before rewrapping. Confirm or
            // back clears the list and returns to mode 1.
            case 110: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--InventoryScreen.selectedIndex < 0) {
                        InventoryScreen.selectedIndex = (byte) (rowData.length - 1);
                        if (rowData.length <= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                            InventoryScreen.scrollOffset = 0;
                            return;
                        }
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        return;
                    }
                    if (--InventoryScreen.cursorInView < 0) {
                        InventoryScreen.cursorInView = 0;
                        if (--InventoryScreen.scrollOffset < 0) {
                            InventoryScreen.scrollOffset = 0;
                        }
                    }
                    InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][1], 120, 0);
                    InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][2], 120, 0);
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (++InventoryScreen.selectedIndex >= rowData.length) {
                        InventoryScreen.selectedIndex = 0;
                        InventoryScreen.cursorInView = 0;
                        InventoryScreen.scrollOffset = 0;
                        return;
                    }
                    ++InventoryScreen.cursorInView;
                    if (rowData.length <= InventoryScreen.visibleRows) {
                        if (InventoryScreen.cursorInView >= rowData.length) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                        }
                    } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        if (++InventoryScreen.scrollOffset >= rowData.length - InventoryScreen.visibleRows) {
                            InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        }
                    }
                    InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][1], 120, 0);
                    InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][2], 120, 0);
                }
                if (!GameCanvas.consumeAction(10)) {
                    GameCanvas.consumeAction(4);
                }
                if (!GameCanvas.consumeAction(12)) {
                    GameCanvas.consumeAction(6);
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17) || GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    rowData = null;
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    InventoryScreen.messageLines = null;
                    InventoryScreen.descLines = null;
                    setMode(1);
                }
                return;
            }
            // Upgrade prompt. Option 0 costs 1000 souls per current level: a level 2 item needs
            // 2000, its id goes from one ending in 2 to one ending in 3, and the message names the
            // skill at item data entry 3. With too few souls, only a shortage line is set. Both
            // outcomes go to mode 112.
            case 111: {
                if (!GameCanvas.consumeAction(11)) {
                    GameCanvas.consumeAction(2);
                }
                if (!GameCanvas.consumeAction(13)) {
                    GameCanvas.consumeAction(8);
                }
                if ((GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) && --InventoryScreen.optionIndex < 0) {
                    InventoryScreen.optionIndex = InventoryScreen.options.length - 1;
                }
                if ((GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) && ++InventoryScreen.optionIndex >= InventoryScreen.options.length) {
                    InventoryScreen.optionIndex = 0;
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    switch (InventoryScreen.optionIndex) {
                        case 0: {
                            if (Hero.souls >= 1000 * (GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0] % 10)) {
                                spendSouls(1000 * (GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0] % 10));
                                // Mode 111 is only reached from slot 0, so row 0 is the slot being
                                // upgraded.
                                GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[0][0]++;
                                InventoryScreen.messageLines = new String[2];
                                InventoryScreen.messageLines[0] = "\u6cd5\u5b9d\u5347\u81f3" + GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0] % 10 + "\u7ea7";
                                // These lines are read after the increment, so the level and the
                                // skill index are the new ones.
                                InventoryScreen.messageLines[1] = "\u65b0\u589e\u6280\u80fd" + RoleData.getSkillText(RoleData.getItemData(GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0])[GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0] % 10])[0];
                            } else {
                                InventoryScreen.messageLines = new String[1];
                                InventoryScreen.messageLines[0] = "\u6cd5\u9b42\u4e0d\u8db3";
                            }
                            setMode(112);
                            break;
                        }
                        case 1: {
                            InventoryScreen.optionIndex = 0;
                            InventoryScreen.options = null;
                            setMode(1);
                            break;
                        }
                    }
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    InventoryScreen.optionIndex = 0;
                    InventoryScreen.options = null;
                    setMode(1);
                }
                return;
            }
            // Message box: it closes the same way as mode 60, but returns to equipment navigation.
            case 112: {
                if (InventoryScreen.cooldown != 0) {
                    --InventoryScreen.cooldown;
                    return;
                }
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.consumeAction(17)) return;
                setMode(1);
                InventoryScreen.cooldown = 12;
                return;
            }
            // Bag weapon list for the chosen slot: the same window rules over rowData, rewrapping
            // columns 3 and 4 of the selected row. Confirm moves the chosen weapon into the slot,
            // or swaps the two when the slot is filled; back clears the list.
            case 120: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--InventoryScreen.selectedIndex < 0) {
                        InventoryScreen.selectedIndex = (byte) (rowData.length - 1);
                        System.out.println("index====" + InventoryScreen.selectedIndex + "    tmpbag.length===" + rowData.length);
                        if (rowData.length <= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                            InventoryScreen.scrollOffset = 0;
                        } else {
                            InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                            InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        }
                        if (rowData != null) {
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][3], 120, 0);
                            InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][4], 120, 0);
                        }
                        return;
                    }
                    if (--InventoryScreen.cursorInView < 0) {
                        InventoryScreen.cursorInView = 0;
                        if (--InventoryScreen.scrollOffset < 0) {
                            InventoryScreen.scrollOffset = 0;
                        }
                    }
                    if (rowData != null) {
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][3], 120, 0);
                        InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][4], 120, 0);
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (++InventoryScreen.selectedIndex >= rowData.length) {
                        InventoryScreen.selectedIndex = 0;
                        InventoryScreen.cursorInView = 0;
                        InventoryScreen.scrollOffset = 0;
                        if (rowData != null) {
                            InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][3], 120, 0);
                            InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][4], 120, 0);
                        }
                        return;
                    }
                    ++InventoryScreen.cursorInView;
                    if (rowData.length <= InventoryScreen.visibleRows) {
                        if (InventoryScreen.cursorInView >= rowData.length) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                        }
                    } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        if (++InventoryScreen.scrollOffset >= rowData.length - InventoryScreen.visibleRows) {
                            InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        }
                    }
                    if (rowData != null) {
                        InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][3], 120, 0);
                        InventoryScreen.descLines = ScriptCommands.wrapTextSmall(rowData[InventoryScreen.selectedIndex][4], 120, 0);
                    }
                }
                if (!GameCanvas.consumeAction(10)) {
                    GameCanvas.consumeAction(4);
                }
                if (!GameCanvas.consumeAction(12)) {
                    GameCanvas.consumeAction(6);
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    // Empty slot: the bag row is copied into the slot and then removed from the
                    // bag by position.
                    if (GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] == 0) {
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] = RoleData.subWeaponCounts[InventoryScreen.selectedIndex][0];
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][1] = RoleData.subWeaponCounts[InventoryScreen.selectedIndex][1];
                        RoleData.removeSubWeaponAt((short) InventoryScreen.selectedIndex);
                    } else {
                        // Filled slot: the slot and the bag row exchange id and value in place, so
                        // the bag keeps its length.
                        short itemId = GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0];
                        short itemCount = GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][1];
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] = RoleData.subWeaponCounts[InventoryScreen.selectedIndex][0];
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][1] = RoleData.subWeaponCounts[InventoryScreen.selectedIndex][1];
                        RoleData.subWeaponCounts[InventoryScreen.selectedIndex][0] = itemId;
                        RoleData.subWeaponCounts[InventoryScreen.selectedIndex][1] = itemCount;
                    }
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    setMode(1);
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    rowData = null;
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    InventoryScreen.messageLines = null;
                    InventoryScreen.descLines = null;
                    setMode(1);
                }
                return;
            }
            case 121: {
                return;
            }
            // Message boxes for an empty bag: they close like mode 60, then return to equipment
            // navigation.
            case 123:
            case 130: {
                if (InventoryScreen.cooldown != 0) {
                    --InventoryScreen.cooldown;
                    return;
                }
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.consumeAction(17)) return;
                setMode(1);
                InventoryScreen.cooldown = 12;
                return;
            }
            // Clothing list: the same window rules over rowData; confirm passes the chosen id to
            // the hero's equip, and back clears the list.
            case 131: {
                if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                    if (--InventoryScreen.selectedIndex < 0) {
                        InventoryScreen.selectedIndex = (byte) (rowData.length - 1);
                        if (rowData.length <= InventoryScreen.visibleRows) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                            InventoryScreen.scrollOffset = 0;
                            return;
                        }
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        return;
                    }
                    if (--InventoryScreen.cursorInView < 0) {
                        InventoryScreen.cursorInView = 0;
                        if (--InventoryScreen.scrollOffset < 0) {
                            InventoryScreen.scrollOffset = 0;
                        }
                    }
                }
                if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                    if (++InventoryScreen.selectedIndex >= rowData.length) {
                        InventoryScreen.selectedIndex = 0;
                        InventoryScreen.cursorInView = 0;
                        InventoryScreen.scrollOffset = 0;
                        return;
                    }
                    ++InventoryScreen.cursorInView;
                    if (rowData.length <= InventoryScreen.visibleRows) {
                        if (InventoryScreen.cursorInView >= rowData.length) {
                            InventoryScreen.cursorInView = (short) (rowData.length - 1);
                        }
                    } else if (InventoryScreen.cursorInView >= InventoryScreen.visibleRows) {
                        InventoryScreen.cursorInView = (short) (InventoryScreen.visibleRows - 1);
                        if (++InventoryScreen.scrollOffset >= rowData.length - InventoryScreen.visibleRows) {
                            InventoryScreen.scrollOffset = (short) (rowData.length - InventoryScreen.visibleRows);
                        }
                    }
                }
                if (!GameCanvas.consumeAction(10)) {
                    GameCanvas.consumeAction(4);
                }
                if (!GameCanvas.consumeAction(12)) {
                    GameCanvas.consumeAction(6);
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    GameCanvas.activeParty[heroIndex].equip(RoleData.clothingCounts[InventoryScreen.selectedIndex][0]);
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.cursorInView = 0;
                    setMode(1);
                }
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    rowData = null;
                    InventoryScreen.selectedIndex = 0;
                    InventoryScreen.cursorInView = 0;
                    InventoryScreen.scrollOffset = 0;
                    InventoryScreen.messageLines = null;
                    InventoryScreen.descLines = null;
                    setMode(1);
                }
                return;
            }
        }
    }

    /**
     * Upgrade prompt box, 145 × 95, around the screen centre. The cost line uses the same 1000 ×
     * level figure that handleInput charges, e.g. 2000 at level 2.
     */
    private static void drawUpgradeDialog(Graphics graphics) {
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = GameCanvas.screenHeight >> 1;
        drawBox(graphics, centerX - 72, centerY - 37, 145, 90 + 5);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u5347\u7ea7\u6cd5\u5b9d", centerX, centerY - 37 + 8, 17);
        Util.drawText(graphics, "\u6fc0\u6d3b\u65b0\u6280\u80fd", centerX, centerY - 37 + 8 + 13 + 8, 17);
        Util.drawText(graphics, "\u9700\u6cd5\u9b42" + 1000 * (GameCanvas.activeParty[InventoryScreen.heroIndex].statusEffects[InventoryScreen.slotIndex][0] % 10), centerX, centerY - 37 + 8 + 16 + 26, 17);
        graphics.setColor(16777215);
        for (int i = 0; i < options.length; ++i) {
            Util.drawText(graphics, options[i], centerX - 30 + i * 50, centerY - 37 + 8 + 22 + 39, 0);
            if (i != optionIndex) continue;
            Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), centerX - 30 + i * 50 - InventoryScreen.handCursorImage.getWidth(), centerY - 37 + 22 + 8 + 39 + 3, Util.TRANSFORM_NONE);
        }
    }

    /**
     * Result box for mode 112: each messageLines entry is centred, 18 px apart, and the key hint
     * is drawn once cooldown is 0.
     */
    private static void drawMessageDialog(Graphics graphics) {
        int centerX = GameCanvas.screenWidth >> 1;
        int centerY = (GameCanvas.screenHeight >> 1) - 37;
        drawBox(graphics, centerX - 72, centerY, 145, 60 + 25);
        Util.setColor(graphics, 14722096);
        for (int i = 0; i < messageLines.length; ++i) {
            Util.drawText(graphics, messageLines[i], centerX, centerY + GameCanvas.fontLineHeight + i * 18, 17);
        }
        if (InventoryScreen.cooldown != 0) {
            return;
        }
        graphics.drawImage(keyPadImage, centerX, centerY + 75 - keyPadImage.getHeight() - GameCanvas.frameCounter % 2, 17);
    }

    // Spends souls, never going below zero.
    private static void spendSouls(int amount) {
        // For example, 60 souls minus 100 gives -40, which is stored as 0.
        if ((Hero.souls -= amount) <= 0) {
            Hero.souls = 0;
        }
    }

    /**
     * Skill list for mode 110: rows 20 px apart, with the name at x 57 and column 3 at x 172.
     * Below the separator at y 197, the two wrapped text blocks sit side by side. Only the
     * short-list branch draws a cursor.
     */
    private static void drawSkillDialog(Graphics graphics) {
        drawBox(graphics, 17, 85, 206, 171);
        drawSeparator(graphics, 17, 197, 206);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u62e5\u6709\u6280\u80fd", 57, 95, 0);
        Util.drawText(graphics, "\u6d88\u8017\u795e", 172, 95, 0);
        Util.setColor(graphics, 31407);
        // Five guide lines are drawn whatever the number of rows.
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(57, 110 + i * 20, 206, 110 + i * 20);
        }
        Util.setColor(graphics, 16777215);
        if (rowData.length <= visibleRows) {
            for (int i = 0; i < rowData.length; ++i) {
                Util.drawText(graphics, rowData[i][0], 57, 113 + i * 20, 0);
                Util.drawText(graphics, "" + rowData[i][3], 172, 113 + i * 20, 0);
                if (selectedIndex != i) continue;
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 57 - handCursorImage.getWidth(), 113 + i * 20 + 5, Util.TRANSFORM_NONE);
            }
        } else {
            for (int i = scrollOffset; i < visibleRows + scrollOffset; ++i) {
                Util.drawText(graphics, rowData[i][0], 57, 113 + 20 * (i - scrollOffset), 0);
                Util.drawText(graphics, "" + rowData[i][3], 172, 113 + 20 * (i - scrollOffset), 0);
            }
        }
        Util.setColor(graphics, 16777215);
        for (int i = 0; i < messageLines.length; ++i) {
            Util.drawText(graphics, messageLines[i], 25, 205 + i * 13, 0);
        }
        for (int i = 0; i < descLines.length; ++i) {
            Util.drawText(graphics, descLines[i], 157, 205 + i * 13, 0);
        }
    }

    /**
     * Bag weapon list for mode 120: each rowData row's name and value text, the cursor, and a hint
     * box with column 3 of the selected row. It returns after the headers when
     * RoleData.subWeaponCounts is null.
     */
    private void drawWeaponList(Graphics graphics) {
        drawBox(graphics, 45, 50, 145, 5 * GameCanvas.fontLineHeight + 6);
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u6cd5\u5668\u540d\u79f0", 65, 53, 0);
        Util.drawText(graphics, "\u8010\u4e45", 145, 53, 0);
        Util.setColor(graphics, 31407);
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(55, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * i, 173, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * i);
        }
        if (RoleData.subWeaponCounts == null) {
            return;
        }
        Util.setColor(graphics, 16777215);
        if (rowData.length <= visibleRows) {
            for (int i = 0; i < rowData.length; ++i) {
                Util.drawText(graphics, rowData[i][0], 65, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * i, 0);
                Util.drawText(graphics, "" + rowData[i][1], 145, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * i, 0);
                if (selectedIndex != i) continue;
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 55 - handCursorImage.getWidth(), 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * i, Util.TRANSFORM_NONE);
                if (rowData[i][0] == "") continue;
                drawBox(graphics, 45, 160, 150, 30);
                graphics.setColor(16777215);
                Util.drawText(graphics, rowData[i][3], 51, 163, 0);
            }
        } else {
            for (int i = scrollOffset; i < visibleRows + scrollOffset; ++i) {
                Util.drawText(graphics, rowData[i][0], 65, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * (i - scrollOffset), 0);
                Util.drawText(graphics, "" + rowData[i][1], 145, 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * (i - scrollOffset), 0);
                if (selectedIndex != i) continue;
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 55 - handCursorImage.getWidth(), 53 + GameCanvas.fontLineHeight + GameCanvas.fontLineHeight * (i - scrollOffset) + 5, Util.TRANSFORM_NONE);
                if (rowData[i][0] == "") continue;
                // The scrolled branch places its box at panelX, the value paint's equipment-tab
                // branch set earlier in the same frame.
                drawBox(graphics, panelX, 160, 150, 30);
                graphics.setColor(16777215);
                Util.drawText(graphics, rowData[i][3], panelX + 6, 163, 0);
            }
        }
    }

    /**
     * Clothing list for mode 131: the name from rowData, the count read directly from
     * RoleData.clothingCounts, and a hint box with column 2 (the first close-data value) of the
     * selected row.
     */
    private void drawToolList(Graphics graphics) {
        drawBox(graphics, 45, 50, 145, 5 * GameCanvas.fontLineHeight + 6);
        Util.setColor(graphics, 31407);
        for (int i = 0; i < 5; ++i) {
            graphics.drawLine(55, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * i, 173, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * i);
        }
        Util.setColor(graphics, 14722096);
        Util.drawText(graphics, "\u6cd5\u5177\u540d\u79f0", 65, 53, 0);
        Util.drawText(graphics, "\u6570\u91cf", 145, 53, 0);
        Util.setColor(graphics, 16777215);
        if (rowData.length <= visibleRows) {
            for (int i = 0; i < rowData.length; ++i) {
                Util.drawText(graphics, rowData[i][0], 65, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * i, 0);
                // The count column indexes RoleData.clothingCounts by the same i, so that array
                // must still line up with rowData.
                Util.drawText(graphics, "" + RoleData.clothingCounts[i][1], 145, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * i, 0);
                if (selectedIndex != i) continue;
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 55 - handCursorImage.getWidth(), 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * i, Util.TRANSFORM_NONE);
                if (rowData[i][0] == "") continue;
                drawBox(graphics, 45, 160, 150, 30);
                graphics.setColor(16777215);
                Util.drawText(graphics, "\u9632+" + rowData[i][2], 51, 163, 0);
            }
        } else {
            for (int i = scrollOffset; i < visibleRows + scrollOffset; ++i) {
                Util.drawText(graphics, rowData[i][0], 65, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * (i - scrollOffset), 0);
                Util.drawText(graphics, "" + RoleData.clothingCounts[i][1], 145, 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * (i - scrollOffset), 0);
                if (selectedIndex != i) continue;
                Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 55 - handCursorImage.getWidth(), 50 + GameCanvas.fontLineHeight + 3 + GameCanvas.fontLineHeight * (i - scrollOffset), Util.TRANSFORM_NONE);
                if (rowData[i][0] == "") continue;
                drawBox(graphics, panelX, 160, 150, 30);
                graphics.setColor(16777215);
                Util.drawText(graphics, "\u9632+" + rowData[i][2], panelX + 6, 163, 0);
            }
        }
    }

    /**
     * Two-choice box for modes 11 to 13: options 54 px apart from x 80 at y 150, with the cursor 5
     * px left of the highlighted one.
     */
    private static void drawSelectionDialog(Graphics graphics) {
        drawBox(graphics, (GameCanvas.screenWidth >> 1) - 72, (GameCanvas.screenHeight >> 1) - 37, 145, 75);
        Util.setColor(graphics, 16777215);
        for (int i = 0; i < options.length; ++i) {
            Util.drawText(graphics, options[i], 80 + i * 54, 150, 0);
            if (optionIndex != i) continue;
            Util.drawRegion(graphics, handCursorImage, 0, 0, handCursorImage.getWidth(), handCursorImage.getHeight(), 80 + i * 54 - handCursorImage.getWidth() - 5, 150 + ((handCursorImage.getHeight() >> 1) - 2), Util.TRANSFORM_NONE);
        }
    }

    /**
     * Menu for a weapon slot (mode 12). Option 0 builds rowData from the bag and opens the list
     * (mode 120), or the mode 123 box when the bag array is null. Option 1 moves the slot's weapon
     * back into the bag and empties the slot.
     */
    private void handleItemMenu() {
        if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
            if (--optionIndex < 0) {
                optionIndex = options.length - 1;
            }
        }
        if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
            if (++optionIndex >= options.length) {
                optionIndex = 0;
            }
        }
        if (!GameCanvas.consumeAction(11)) {
            GameCanvas.consumeAction(2);
        }
        if (!GameCanvas.consumeAction(13)) {
            GameCanvas.consumeAction(8);
        }
        if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5) || GameCanvas.consumeAction(17)) {
            switch (optionIndex) {
                case 0: {
                    if (RoleData.subWeaponCounts != null) {
                        // The columns are the name, a "count/limit" text using item data entry 2
                        // (e.g. count 7 and entry 20 give 7/20), and the three strings of the
                        // weapon's skill text.
                        rowData = new String[RoleData.subWeaponCounts.length][5];
                        for (int i = 0; i < rowData.length; ++i) {
                            short[] itemData = RoleData.getItemData(RoleData.subWeaponCounts[i][0]);
                            String[] splitText = RoleData.getSkillText(itemData[1]);
                            InventoryScreen.rowData[i][0] = RoleData.getItemName(RoleData.subWeaponCounts[i][0])[0];
                            InventoryScreen.rowData[i][1] = "" + RoleData.subWeaponCounts[i][1] + "/" + RoleData.getItemData(RoleData.subWeaponCounts[i][0])[2];
                            InventoryScreen.rowData[i][2] = splitText[0];
                            InventoryScreen.rowData[i][3] = splitText[1];
                            InventoryScreen.rowData[i][4] = splitText[2];
                        }
                        // The first row's text is wrapped right away so the list opens with a
                        // hint; this expects at least one row.
                        messageLines = ScriptCommands.wrapTextSmall(rowData[0][3], 120, 0);
                        descLines = ScriptCommands.wrapTextSmall(rowData[0][4], 120, 0);
                        setMode(120);
                        break;
                    }
                    setMode(123);
                    break;
                }
                case 1: {
                    // The slot's id and value go to the bag through addSubWeapon; an empty slot
                    // changes nothing.
                    if (GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] != 0) {
                        short itemId = GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0];
                        short itemCount = GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][1];
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] = 0;
                        GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][1] = 0;
                        RoleData.addSubWeapon(itemId, itemCount);
                    }
                    setMode(1);
                    break;
                }
            }
        }
        if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
            setMode(1);
            optionIndex = 0;
            options = null;
        }
    }

    /**
     * Menu for slot 6 (mode 13). Option 0 builds seven columns per bag item: two name strings,
     * close-data values 1 to 3, and labels for status codes 4 and 5. It then opens mode 131, or
     * mode 130 when the array is null. Option 1 calls equip(0) on a filled slot.
     */
    private void handleEquipMenu() {
        if (GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) {
            if (--optionIndex < 0) {
                optionIndex = options.length - 1;
            }
        }
        if (GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) {
            if (++optionIndex >= options.length) {
                optionIndex = 0;
            }
        }
        if (!GameCanvas.consumeAction(11)) {
            GameCanvas.consumeAction(2);
        }
        if (!GameCanvas.consumeAction(13)) {
            GameCanvas.consumeAction(8);
        }
        if (GameCanvas.consumeAction(14) || GameCanvas.consumeAction(5) || GameCanvas.consumeAction(17)) {
            switch (optionIndex) {
                case 0: {
                    // A null clothing array opens the mode 130 box instead of a list.
                    if (RoleData.clothingCounts == null) {
                        setMode(130);
                        break;
                    }
                    rowData = new String[RoleData.clothingCounts.length][7];
                    for (int i = 0; i < rowData.length; ++i) {
                        short[] clothData = RoleData.getCloseData(RoleData.clothingCounts[i][0]);
                        String[] itemName = RoleData.getItemName(RoleData.clothingCounts[i][0]);
                        InventoryScreen.rowData[i][0] = itemName[0];
                        InventoryScreen.rowData[i][1] = itemName[1];
                        InventoryScreen.rowData[i][2] = "" + clothData[1];
                        InventoryScreen.rowData[i][3] = "" + clothData[2];
                        InventoryScreen.rowData[i][4] = "" + clothData[3];
                        InventoryScreen.rowData[i][5] = getElementName(clothData[4]);
                        InventoryScreen.rowData[i][6] = getElementName(clothData[5]);
                    }
                    setMode(131);
                    break;
                }
                case 1: {
                    // equip(0) is only called when the slot holds an item.
                    if (GameCanvas.activeParty[heroIndex].statusEffects[slotIndex][0] != 0) {
                        GameCanvas.activeParty[heroIndex].equip(0);
                    }
                    setMode(1);
                    break;
                }
            }
        }
        if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
            setMode(1);
            optionIndex = 0;
            options = null;
        }
    }

    /**
     * Draws "left, separator, right" from the 13-cell digit strip, with the separator cell at x.
     * drawDigits draws from the right, so the left value ends one cell before x. The right value
     * starts at x + digits × cell so its first digit lands one cell after x. With 8 px cells and a
     * right value of 250, its digits land at x + 8, 16 and 24.
     */
    public static void drawWideNumber(Graphics graphics, Image image, int x, int y, int leftValue, int rightValue) {
        int height = image.getHeight();
        int digitW = image.getWidth() / 13;
        Util.drawRegion(graphics, image, digitW * 10, 0, digitW, height, x, y, 0);
        drawDigits(graphics, image, leftValue, x - digitW, y);
        drawDigits(graphics, image, rightValue, x + digitCount(rightValue) * digitW, y);
    }

    /**
     * Draws value's digits from the last one at x leftwards, one cell each, so x is the position
     * of the right-hand digit. 0 draws a single 0 cell and negative values draw nothing. For
     * example, 305 with 8 px cells puts 5 at x, 0 at x - 8 and 3 at x - 16.
     */
    public static void drawDigits(Graphics graphics, Image image, int value, int x, int y) {
        try {
            if (value == 0) {
                Util.drawRegion(graphics, image, 0, 0, image.getWidth() / 13, image.getHeight(), x, y, 0);
                return;
            }
            while (value > 0) {
                Util.drawRegion(graphics, image, image.getWidth() / 13 * (value % 10), 0, image.getWidth() / 13, image.getHeight(), x, y, 0);
                x -= image.getWidth() / 13;
                value /= 10;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decimal digit count for 0 to 99999 (e.g. 250 gives 3); negative values give 0.
     */
    public static int digitCount(int value) {
        return value < 0 ? 0 : (value < 10 ? 1 : (value < 100 ? 2 : (value < 1000 ? 3 : (value < 10000 ? 4 : (value < 100000 ? 5 : 1)))));
    }

    /**
     * Bar gauge: a frame one pixel larger than the image on each side, a backing fill, then the
     * image cropped to current / max of its width. A 60 px bar at 30 of 120 draws 15 px. max must
     * not be 0.
     */
    public static void drawImageShadow(Graphics graphics, Image image, int x, int y, int current, int max) {
        graphics.setColor(77897);
        graphics.fillRect(x, y, image.getWidth() + 2, image.getHeight() + 2);
        graphics.setColor(3026478);
        graphics.fillRect(x + 1, y + 1, image.getWidth(), image.getHeight());
        // Resets the clip to the full screen, which also undoes any clip the caller had set.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Util.drawRegion(graphics, image, 0, 0, image.getWidth() * current / max, image.getHeight(), x + 1, y + 1, 0);
    }

    /**
     * Bevelled panel with a caller-given fill inset 4 px, under the same four one-pixel rings
     * drawFrame uses.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(347253);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x, y, x, y + height - 1);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        graphics.setColor(31407);
        graphics.drawLine(x + 2, y + 2, x + width - 4, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + width - 4, y + height - 3);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height - 4);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
        graphics.setColor(347253);
        graphics.drawLine(x + 3, y + 3, x + width - 5, y + 3);
        graphics.drawLine(x + 3, y + height - 4, x + width - 5, y + height - 4);
        graphics.drawLine(x + 3, y + 3, x + 3, y + height - 5);
        graphics.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 4);
    }

    /**
     * Draws the same as drawBox: the fixed fill under the four rings.
     */
    public static void drawDarkPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(1201750);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(347253);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        graphics.setColor(31407);
        graphics.drawLine(x + 2, y + 2, x + width - 4, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + width - 4, y + height - 3);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height - 4);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
        graphics.setColor(347253);
        graphics.drawLine(x + 3, y + 3, x + width - 5, y + 3);
        graphics.drawLine(x + 3, y + height - 4, x + width - 5, y + height - 4);
        graphics.drawLine(x + 3, y + 3, x + 3, y + height - 5);
        graphics.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 4);
    }

    /**
     * Like drawBox without the outermost ring, so the edge row and column of the box are left
     * undrawn.
     */
    public static void drawPlainPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(1201750);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(1431786);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        graphics.setColor(31407);
        graphics.drawLine(x + 2, y + 2, x + width - 4, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + width - 4, y + height - 3);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height - 4);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
        graphics.setColor(347253);
        graphics.drawLine(x + 3, y + 3, x + width - 5, y + 3);
        graphics.drawLine(x + 3, y + height - 4, x + width - 5, y + height - 4);
        graphics.drawLine(x + 3, y + 3, x + 3, y + height - 5);
        graphics.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 4);
    }

    /**
     * The standard frame most overlays use: the fill inset 4 px, then four rings drawn from the
     * outside in.
     */
    public static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(1201750);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        graphics.setColor(347253);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x, y + height - 1, x + width, y + height - 1);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        graphics.setColor(31407);
        graphics.drawLine(x + 2, y + 2, x + width - 4, y + 2);
        graphics.drawLine(x + 2, y + height - 3, x + width - 4, y + height - 3);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height - 4);
        graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
        graphics.setColor(347253);
        graphics.drawLine(x + 3, y + 3, x + width - 5, y + 3);
        graphics.drawLine(x + 3, y + height - 4, x + width - 5, y + height - 4);
        graphics.drawLine(x + 3, y + 3, x + 3, y + height - 5);
        graphics.drawLine(x + width - 4, y + 3, x + width - 4, y + height - 4);
    }

    /**
     * Ladder challenge prompt: a 160 × 80 plain panel at x, 40 px above y, with promptTexts[2] and
     * two choices; width, height and promptIndex are not used. The cursor x is 90 + 43 ×
     * confirmChoice, so choice 0 sits at 90 and choice 1 at 133.
     */
    public static void drawYesNoDialog(Graphics graphics, int x, int y, int width, int height, byte promptIndex) {
        int dialogW = 160;
        int dialogH = 80;
        int left = x;
        int top = y - 40;
        drawPlainPanel(graphics, left, top, dialogW, dialogH);
        Util.setColor(graphics, 16767884);
        Util.drawText(graphics, promptTexts[2], GameCanvas.screenWidth >> 1, top + 20, 17);
        Util.drawText(graphics, "\u662f     \u5426", GameCanvas.screenWidth >> 1, top + 45, 17);
        Util.drawRegion(graphics, InventoryScreen.handCursorImage, 0, 0, InventoryScreen.handCursorImage.getWidth(), InventoryScreen.handCursorImage.getHeight(), 90 + 43 * confirmChoice - InventoryScreen.handCursorImage.getWidth(), top + 48, Util.TRANSFORM_NONE);
    }

    /**
     * One-line notice: a 160 × 60 plain panel at x, 30 px above y, with promptTexts[messageIndex]
     * centred on the screen and a bobbing key hint. messageIndex must be 0 to 2.
     */
    public static void drawMessageBox(Graphics graphics, int x, int y, int width, int height, byte messageIndex) {
        int dialogW = 160;
        int dialogH = 60;
        int left = x;
        int top = y - 30;
        drawPlainPanel(graphics, left, top, dialogW, dialogH);
        Util.setColor(graphics, 16767884);
        Util.drawText(graphics, promptTexts[messageIndex], GameCanvas.screenWidth >> 1, top + 20, 17);
        graphics.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, top + dialogH - (GameCanvas.frameCounter % 2) - 20, 17);
    }

    /**
     * Destination picker page: screen border, title, two separators, a hint bar and one button per
     * destinations row, with the row at selectedIndex highlighted. x and y are not used, and width
     * and height size only the clip and the border.
     */
    public static void drawMapSelect(Graphics graphics, int x, int y, int width, int height) {
        fillScreen(graphics);
        graphics.setClip(0, 0, width, height);
        graphics.setColor(347253);
        graphics.drawLine(0, 0, width, 0);
        graphics.drawLine(0, height - 1, width, height - 1);
        graphics.drawLine(0, 0, 0, height);
        graphics.drawLine(width - 1, 0, width - 1, height - 1);
        graphics.setColor(1431786);
        graphics.drawLine(1, 1, width - 2, 1);
        graphics.drawLine(1, height - 2, width - 2, height - 2);
        graphics.drawLine(1, 1, 1, height - 2);
        graphics.drawLine(width - 2, 1, width - 2, height - 2);
        graphics.setColor(31407);
        graphics.drawLine(2, 2, width - 4, 2);
        graphics.drawLine(2, height - 3, width - 4, height - 3);
        graphics.drawLine(2, 2, 2, height - 4);
        graphics.drawLine(width - 3, 2, width - 3, height - 3);
        graphics.setColor(347253);
        graphics.drawLine(3, 3, width - 5, 3);
        graphics.drawLine(3, height - 4, width - 5, height - 4);
        graphics.drawLine(3, 3, 3, height - 5);
        graphics.drawLine(width - 4, 3, width - 4, height - 4);
        Util.setColor(graphics, 6871513);
        Util.drawText(graphics, "\u5f02\u754c\u632a\u79fb", screenWidth >> 1, 10, 17);
        drawSeparator(graphics, 0, 30, GameCanvas.screenWidth);
        drawSeparator(graphics, 0, GameCanvas.screenHeight - 20, GameCanvas.screenWidth);
        graphics.setColor(8833457);
        graphics.fillRect(5, GameCanvas.screenHeight - 17, 230, 13);
        Util.setColor(graphics, 1521225);
        Util.drawText(graphics, "\u8bf7\u9009\u62e9\u8981\u53bb\u7684\u5730\u70b9", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 18, 17);
        graphics.drawImage(InventoryScreen.confirmImage, 0, GameCanvas.screenHeight - 19, 0);
        int menuX = (GameCanvas.screenWidth - 145) / 2;
        // Buttons are 55 px apart from y 50, centred across the screen by the (width - 145) / 2
        // margin, e.g. 47 on a 240 px screen.
        for (int i = 0; i < destinations.length; ++i) {
            if (selectedIndex == i) {
                drawDestinationButton(graphics, menuX, 50 + i * 55, 145, 35, GameCanvas.getMapName(destinations[i][0]), true);
                continue;
            }
            drawDestinationButton(graphics, menuX, 50 + i * 55, 145, 35, GameCanvas.getMapName(destinations[i][0]), false);
        }
    }

    /**
     * One destination button, always 145 × 35 whatever width and height are passed, with the same
     * pulsing highlight as drawRecordCard. The label is centred 72 px right of x.
     */
    private static void drawDestinationButton(Graphics graphics, int x, int y, int width, int height, String label, boolean highlighted) {
        boolean isHighlighted = highlighted;
        int boxH = 35;
        int boxW = 145;
        int bx = x;
        int by = y;
        int color = 1201750;
        if (isHighlighted) {
            switch (GameCanvas.frameCounter % 12) {
                case 0:
                case 1: {
                    color = 1196610;
                    break;
                }
                case 2:
                case 3: {
                    color = 1202267;
                    break;
                }
                case 4:
                case 5:
                case 8:
                case 9: {
                    color = 1273716;
                    break;
                }
                case 6:
                case 7: {
                    color = 1279373;
                    break;
                }
                case 10:
                case 11: {
                    color = 1202267;
                    break;
                }
            }
        }
        graphics.setColor(color);
        graphics.fillRect(bx + 4, by + 4, boxW - 8, boxH - 8);
        graphics.setColor(347253);
        // The outer two rings stop 7 px short of each corner, while the inner two run the full
        // length.
        graphics.drawLine(bx + 7, by, bx + boxW - 7, by);
        graphics.drawLine(bx + 7, by + boxH - 1, bx + boxW - 7, by + boxH - 1);
        graphics.drawLine(bx, by + 7, bx, by + boxH - 7);
        graphics.drawLine(bx + boxW - 1, by + 7, bx + boxW - 1, by + boxH - 1 - 7);
        graphics.setColor(1431786);
        graphics.drawLine(bx + 1 + 7, by + 1, bx + boxW - 2 - 7, by + 1);
        graphics.drawLine(bx + 1 + 7, by + boxH - 2, bx + boxW - 2 - 7, by + boxH - 2);
        graphics.drawLine(bx + 1, by + 1 + 7, bx + 1, by + boxH - 2 - 7);
        graphics.drawLine(bx + boxW - 2, by + 1 + 7, bx + boxW - 2, by + boxH - 2 - 7);
        graphics.setColor(31407);
        graphics.drawLine(bx + 2, by + 2, bx + boxW - 4, by + 2);
        graphics.drawLine(bx + 2, by + boxH - 3, bx + boxW - 4, by + boxH - 3);
        graphics.drawLine(bx + 2, by + 2, bx + 2, by + boxH - 4);
        graphics.drawLine(bx + boxW - 3, by + 2, bx + boxW - 3, by + boxH - 3);
        graphics.setColor(347253);
        graphics.drawLine(bx + 3, by + 3, bx + boxW - 5, by + 3);
        graphics.drawLine(bx + 3, by + boxH - 4, bx + boxW - 5, by + boxH - 4);
        graphics.drawLine(bx + 3, by + 3, bx + 3, by + boxH - 5);
        graphics.drawLine(bx + boxW - 4, by + 3, bx + boxW - 4, by + boxH - 4);
        Util.setColor(graphics, 16777215);
        Util.drawText(graphics, label, x + 72, y + (35 - GameCanvas.charHeight) / 2, 17);
    }

    /**
     * Input for the destination picker. The 11/2 and 13/8 pairs move with wrap over the four rows,
     * and a confirm (17, 14 or 5) either travels or, for the gated row, sets locked. While locked,
     * moves are ignored and the next confirm only clears it.
     */
    public static void handleMapSelect() {
        if (!locked) {
            if ((GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) && --selectedIndex < 0) {
                selectedIndex = destinations.length - 1;
            }
            if ((GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) && ++selectedIndex >= destinations.length) {
                selectedIndex = 0;
            }
        }
        // Without a confirm nothing else happens in this call.
        if (!GameCanvas.consumeAction(17) && !GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
            return;
        }
        if (!locked) {
            // the last destination needs story progress of at least 85
            if (selectedIndex == 3 && GameCanvas.instance.flags[0] < 85) {
                locked = true;
                return;
            }
            GameCanvas.mapIndex = destinations[selectedIndex][0];
            // Hero 0 goes to the centre of the target tile: column × tileWidth + half a tile. For
            // example, row {2, 32, 5, 0} with 16 px tiles gives x 88 and y 520.
            GameCanvas.allHeroes[0].pixelX = destinations[selectedIndex][2] * TileMap.tileWidth + TileMap.tileWidth / 2;
            GameCanvas.allHeroes[0].pixelY = destinations[selectedIndex][1] * TileMap.tileHeight + TileMap.tileHeight / 2;
            GameCanvas.allHeroes[0].tileY = destinations[selectedIndex][1];
            GameCanvas.allHeroes[0].tileX = destinations[selectedIndex][2];
            GameCanvas.allHeroes[0].setMode((byte) 0);
            GameCanvas.allHeroes[0].setDirection((byte) destinations[selectedIndex][3]);
            GameCanvas.allHeroes[0].updateAnimation();
            // nextState 0 goes with state 9 here, whereas the load path in mode 51 uses the same
            // state 9 with nextState 1.
            GameCanvas.instance.nextState = 0;
            InventoryScreen.sceneChanged = false;
            GameCanvas.setState((byte) 9);
            return;
        }
        locked = false;
    }

    /**
     * Input for the challenge ladder drawn by drawStageList, with three sub-states: browsing, the
     * level notice (spiritLacking) and the two-choice prompt (confirming). Browsing uses the
     * shared window rules over RoleData.stageProgress and rewraps the stage hint six characters
     * wide; back returns GameCanvas to state 7.
     */
    public static void handleCraftMenu() {
        if (!spiritLacking && !confirming) {
            if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                if (--selectedIndex < 0) {
                    selectedIndex = (byte) (RoleData.stageProgress.length - 1);
                    if (RoleData.stageProgress.length <= visibleRows) {
                        cursorInView = (short) (RoleData.stageProgress.length - 1);
                        scrollOffset = 0;
                        return;
                    }
                    cursorInView = (short) (visibleRows - 1);
                    scrollOffset = (short) (RoleData.stageProgress.length - visibleRows);
                    return;
                }
                if (--cursorInView < 0) {
                    cursorInView = 0;
                    if (--scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                messageLines = ScriptCommands.wrapTextSmall(RoleData.getXiayiString(RoleData.stageProgress[selectedIndex][0])[2], 6 * GameCanvas.charWidth, 0);
            }
            if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                if (++selectedIndex >= RoleData.stageProgress.length) {
                    selectedIndex = 0;
                    cursorInView = 0;
                    scrollOffset = 0;
                    return;
                }
                ++cursorInView;
                if (RoleData.stageProgress.length <= visibleRows) {
                    if (cursorInView >= RoleData.stageProgress.length) {
                        cursorInView = (short) (RoleData.stageProgress.length - 1);
                    }
                } else if (cursorInView >= visibleRows) {
                    cursorInView = (short) (visibleRows - 1);
                    if (++scrollOffset >= RoleData.stageProgress.length - visibleRows) {
                        scrollOffset = (short) (RoleData.stageProgress.length - visibleRows);
                    }
                }
                messageLines = ScriptCommands.wrapTextSmall(RoleData.getXiayiString(RoleData.stageProgress[selectedIndex][0])[2], 6 * GameCanvas.charWidth, 0);
            }
            if (!GameCanvas.consumeAction(10)) {
                GameCanvas.consumeAction(4);
            }
            if (!GameCanvas.consumeAction(12)) {
                GameCanvas.consumeAction(6);
            }
            // Entry 1 of the stage data is compared with hero 0's level. A lower level opens the
            // notice instead of the prompt, and the prompt opens with confirmChoice 1.
            if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                short[] xiayiData = RoleData.getXiayiData(RoleData.stageProgress[selectedIndex][0]);
                if (GameCanvas.allHeroes[0].getLevel() < xiayiData[1]) {
                    spiritLacking = true;
                    GameCanvas.resetKeys();
                    return;
                }
                confirming = true;
                confirmChoice = 1;
            }
            if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                GameCanvas.setState((byte) 7);
                selectedIndex = 0;
                scrollOffset = 0;
                cursorInView = 0;
                spiritLacking = false;
                InventoryScreen.actionPending = false;
            }
        } else {
            // The notice takes only a confirm, which clears it and resets the keys.
            if (spiritLacking && (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17))) {
                spiritLacking = false;
                GameCanvas.resetKeys();
                return;
            }
            if (confirming) {
                // With two choices, either pair just toggles confirmChoice between 0 and 1.
                if ((GameCanvas.consumeAction(10) || GameCanvas.consumeAction(4)) && ++confirmChoice > 1) {
                    confirmChoice = 0;
                }
                if ((GameCanvas.consumeAction(12) || GameCanvas.consumeAction(6)) && --confirmChoice < 0) {
                    confirmChoice = 1;
                }
                // Back is checked before confirm, so if both arrive in one call the prompt closes,
                // and the confirm then sees confirmChoice 1, which does nothing.
                if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
                    confirmChoice = 1;
                    confirming = false;
                }
                if (GameCanvas.isConfirmPressed() || GameCanvas.consumeAction(17)) {
                    if (confirmChoice == 0) {
                        // The level is checked again before the battle is built.
                        short[] xiayiData = RoleData.getXiayiData(RoleData.stageProgress[selectedIndex][0]);
                        if (GameCanvas.allHeroes[0].getLevel() < xiayiData[1]) {
                            spiritLacking = true;
                            GameCanvas.resetKeys();
                            return;
                        }
                        // Builds xiayiData[3] enemies, each of type xiayiData[2] at level
                        // xiayiData[1]; for example, entries 1 to 3 of 20, 7 and 3 give three
                        // type-7 enemies at level 20.
                        BattleScene.enemies = new Hero[xiayiData[3]];
                        for (short si = 0; si < BattleScene.enemies.length; ++si) {
                            BattleScene.enemies[si] = new Hero();
                            BattleScene.enemies[si].type = xiayiData[2];
                            BattleScene.enemies[si].level = xiayiData[1];
                        }
                        // Only a stage whose cleared flag is 0 sets GameCanvas.selectedIndex from
                        // entry 4.
                        if (RoleData.stageProgress[selectedIndex][1] == 0) {
                            GameCanvas.selectedIndex = xiayiData[4];
                        }
                        // battleStep and escapedIndex are set before the switch to state 7, the
                        // same state the back action uses.
                        GameCanvas.battleStep = 1;
                        GameCanvas.escapedIndex = -2;
                        GameCanvas.setState((byte) 7);
                    }
                    confirmChoice = 1;
                    confirming = false;
                }
            }
        }
    }

    /**
     * Notice for mode 52: a plain panel centred on the given point, its text 20 px below the top,
     * and the key hint bobbing 0 or 1 px with the frame count.
     */
    public static void drawSaveSuccess(Graphics graphics, int centerX, int centerY, int width, int height) {
        int left = centerX - (width >> 1);
        int top = centerY - (height >> 1);
        drawPlainPanel(graphics, left, top, width, height);
        Util.setColor(graphics, -1);
        Util.drawText(graphics, "\u4fdd\u5b58\u6210\u529f", GameCanvas.screenWidth >> 1, top + 20, 17);
        graphics.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, top + height - (GameCanvas.frameCounter % 2) - 20, 17);
    }
}
