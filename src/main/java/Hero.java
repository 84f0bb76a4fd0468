/*
 * Runs one character on the map and in battle. On the map, update reads held direction actions to
 * turn or step party types 0 to 3, while other types wander between stored points, chase the first
 * hero when near and start a battle on contact. Steps go through moveBy, which shortens them
 * around visible NPCs with clampStep, then through tryMove, which checks three tile probes and,
 * when blocked, snaps to the tile edge and starts a short path that followPath walks. Battle stats
 * come from RoleData rows scaled by level, plus equipment and effectTimers bonuses, and
 * takeDamage, heal and changeMp set the numbers drawDelta shows. After a battle, restoreStats must
 * have seeded shownStats and the addExp counters before updateLevelUp is ticked through its
 * phases.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the map and in battle: movement and path following,
 * wandering monsters that start encounters, battle stats, equipment
 * and the animated level-up summary.
 *
 * @see PathMover
 */
public final class Hero extends PathMover {
    public static int souls = 0;
    /**
     * When non-null, drawCharacter draws this animation above the character, advances it each
     * unpaused frame and stores whether it ended.
     */
    public CartoonPlayer statusIcon = null;
    /**
     * Animation set chosen by type in loadFromData, enterArea or restoreStats; drawAnimated reads
     * frame images and durations from it.
     */
    private Cartoon spriteSet = null;
    /**
     * Wander points in world pixels used by monsters: slot 0 is the spawn point and slots 1 and 2
     * are tile centres from the spawn record; update only ever selects slots 0 to 2.
     */
    private int[][] targets = new int[4][2];
    /**
     * Index into targets of the wander point the monster is walking to or resting on.
     */
    private byte targetIndex = 0;
    /**
     * Enemy types for the battle this monster starts, one per slot, drawn at random from
     * GameCanvas.enemyStats.
     */
    private short[] monsterTypes;
    public byte pendingState = 0;
    /**
     * When set, takeDamage halves damage, changeMp leaves effectType alone and low HP does not
     * switch to mode 8.
     */
    public boolean inactive = false;
    /**
     * Raw amount of the last changeMp call, shown by drawDelta as the second number.
     */
    private int lastDelta = 0;
    /**
     * Seven rows of pairs. enterArea writes a per-type value into row 0, column 0. Row 6, column 0
     * holds the equipped item id, with 0 for none, and that item adds to defense, speed and luck.
     */
    public short[][] statusEffects = new short[7][2];
    /**
     * Sign text set by setDeltaSign and compared by reference in drawDelta.
     */
    private String deltaSign;
    /**
     * True while followPath walks a detour that tryMove started; in modes 1 and 20, input is
     * ignored meanwhile, and moveBy adds steps without tile checks.
     */
    public boolean pathing = false;
    /**
     * Tile column saved when tryMove starts a detour; followPath compares it with path columns to
     * decide which axis the first two steps use.
     */
    private int prevCell = 0;
    public boolean blocked2 = false;
    private int extraCount = 0;
    private int extraTotal = 0;
    /**
     * Values shown in the after-battle summary, in this order: attack, defense, speed, luck,
     * experience, experience to next level and level. restoreStats seeds them and updateLevelUp
     * counts them toward the real values.
     */
    private int[] shownStats = new int[7];
    /**
     * Set when addExp or updateLevelUp raises a level; phase 2 of updateLevelUp then counts the
     * shown level up, and phase 99 clears it.
     */
    private boolean levelChanged = false;
    /**
     * Set when updateLevelUp has nothing more to show, including at once when hp is 0 or less;
     * restoreStats clears it.
     */
    public boolean finished = false;
    /**
     * Current step of updateLevelUp: 0 to 9 walk through the summary and 99 ends it.
     */
    public short animPhase = 0;
    /**
     * Experience gained in battle; phase 0 adds it to experience, and a tenth of it (at least 1)
     * is the count-up step of phase 1.
     */
    public int pendingExp = 0;
    /**
     * Set in phase 1 once the shown experience has reached the real total.
     */
    private boolean maxReached = false;
    /**
     * Level predicted by addExp; phase 1 copies it into the display and into level when the player
     * skips the count-up.
     */
    private int levelCount = 0;
    /**
     * Experience into the predicted level, kept by addExp; restoreStats seeds it from experience.
     */
    private int expCarry = 0;
    /**
     * Experience needed at the predicted level, as last worked out by addExp.
     */
    private int expNeeded = 0;
    private short pendingItem = -1;
    /**
     * Experience toward the next level; updateLevelUp subtracts the threshold on each level-up.
     */
    public int experience = 0;
    /**
     * Facing kept by restoreStats before it turns the character for battle.
     */
    public byte savedDirection = 0;
    /**
     * In chase variant 3, counts ticks: the monster repaths every 10 and gives up at 30. In return
     * variant 4, a value of 0 marks the one-time path setup.
     */
    private int chaseTicks = 0;
    /**
     * Ticks left before a monster checks its distance to the hero again; set to 30 whenever that
     * check changed its mode.
     */
    private int chaseCooldown = 0;
    public boolean critHit = false;
    public int pendingDamage = 0;
    public byte fillColor = 0;


    /**
     * Looks only at rows 1 to 5: the loop bounds skip row 0, which enterArea fills per type, and
     * row 6, the equipped item. A row counts when its first column is positive.
     */
    public final boolean hasStatusEffect() {
        boolean found = false;
        for (int i = 1; i < statusEffects.length - 1; i++) {
            if (statusEffects[i][0] > 0) { found = true; break; }
        }
        return found;
    }

    /**
     * Calls RoleData.getInstance() and discards the result; all real setup comes from
     * loadFromData, enterArea or restoreStats.
     */
    public Hero() {
        RoleData.getInstance();
    }

    /**
     * Builds a wandering monster from a spawn record. data[0] is its id, data[1] the size of its
     * battle party, data[2] and data[3] its row and column, and data[4] to data[7] the row and
     * column of two more wander points. Type -1 makes update treat it as a monster. It starts in
     * mode 1, variant 2, heading for targets[0], its own spawn point, so on its first tick it
     * switches to resting.
     */
    public final void loadFromData(short[] data) {
        maxStep = 8;
        id = data[0];
        type = -1;
        // One random enemy type per slot; the same type can be drawn more than once.
        monsterTypes = new short[data[1]];
        for (int i = 0; i < monsterTypes.length; i++) {
            monsterTypes[i] = GameCanvas.enemyStats[Util.randomInt(GameCanvas.enemyStats.length)];
        }
        halfWidth = 10; halfHeight = 5; spriteHeight = 43;
        spriteSet = GameCanvas.monsterAnim;
        loadAnimationFrames();
        moving = true;
        setPosition(data[2], data[3]);
        // The spawn point becomes wander target 0. Targets 1 and 2 are tile centres, column times
        // tileWidth plus half a tile: with 16-pixel tiles, column 3 gives x 56.
        targets[0][0] = pixelX; targets[0][1] = pixelY;
        targets[1][0] = data[5] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        targets[1][1] = data[4] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        targets[2][0] = data[7] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        targets[2][1] = data[6] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        variant = 2;
        setMode((byte) 1); setDirection((byte) 3);
        updateAnimation();
    }

    /**
     * Sets this up as party member areaId at the given tile, level and facing, with full HP and MP
     * for that level. Types 2 and 3 keep whatever spriteSet they already had. Only type 0 turns
     * moving on, which paint and update need before they do anything.
     */
    public final void enterArea(int areaId, int tileY, int tileX, int level, int dir) {
        type = (short) areaId;
        maxStep = 8; halfWidth = 5; halfHeight = 3;
        switch (type) {
            case 0: spriteHeight = 43; id = 0; moving = true; spriteSet = GameCanvas.whiteDragonAnim; break;
            case 1: spriteHeight = 43; id = 0; spriteSet = GameCanvas.whiteSpiritAnim; break;
            case 2: spriteHeight = 43; id = 0; break;
            case 3: spriteHeight = 43; id = 0; break;
        }
        // A pending remap other than -1 is applied once to the sprite set and then cleared.
        if (pendingItem != -1) { Cartoon.remapIndices(spriteSet, pendingItem); pendingItem = -1; }
        loadAnimationFrames();
        setPosition(tileY, tileX);
        this.level = (short) level;
        // mp holds current MP and hp current HP, so entering an area refills both
        // to the maximums for the given level.
        mp = getMaxMp(); hp = getMaxHp();
        this.tileX = tileX; this.tileY = tileY;
        setMode((byte) 0); setDirection((byte) dir);
        updateAnimation();
        // Each party type stores its own value in row 0 of statusEffects; hasStatusEffect skips
        // that row.
        switch (type) {
            case 0: statusEffects[0][0] = 5001; break;
            case 1: statusEffects[0][0] = 5101; break;
            case 2: statusEffects[0][0] = 5201; break;
            case 3: statusEffects[0][0] = 5301; break;
        }
        clearQueue();
    }

    /**
     * Draws the battle figure at its battle offset. A selected enemy (blocked and type above 3)
     * also gets an HP bar with current and maximum digits. Any selected fighter gets a hand cursor
     * that bobs upward by 0 to 3 pixels with frameCounter % 4.
     */
    public final void drawCharacter(Graphics g) {
        // Hidden enemies (type above 3) are not drawn; party members are drawn even when
        // disabled.
        if (!enabled && type > 3) return;
        drawAnimated(g, pixelOffsetX, pixelOffsetY);
        if (blocked && type > 3) {
            int maxHp = getMaxHp();
            int currentHp = hp;
            int offX = 0;
            // Types 159 and 177 draw the HP bar and cursor 30 pixels higher.
            if (type == 159 || type == 177) offX = 30;
            int sx = pixelOffsetX - 30;
            int sy = pixelOffsetY - 60 - offX;
            Image img = InventoryScreen.barImage;
            g.setColor(77897);
            g.fillRect(sx + 10, sy, img.getWidth() + 2, img.getHeight() + 2);
            g.setColor(3026478);
            g.fillRect(sx + 10 + 1, sy + 1, img.getWidth(), img.getHeight());
            // Resets the clip to the whole screen before the partial bar is drawn.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Bar width scales with HP: a 40-pixel image at 30 of 120 HP draws 10 pixels. getMaxHp
            // must be above zero here.
            int barW = img.getWidth() * currentHp / maxHp;
            Util.drawRegion(g, img, 0, 0, barW, img.getHeight(), sx + 10 + 1, sy + 1, 0);
            Image digits = InventoryScreen.digitsImage;
            int digH = digits.getHeight();
            // The digit strip is cut into 13 equal glyphs, and glyph 10 is drawn as the separator.
            int digW = digits.getWidth() / 13;
            int dy = sy - 6;
            int dx = sx + 10 + 16;
            // separator glyph between current and maximum HP
            Util.drawRegion(g, digits, digW * 10, 0, digW, digH, dx, dy, 0);
            // Both numbers are placed relative to the separator: current HP one glyph to its left,
            // and maximum HP shifted right by its own digit count.
            InventoryScreen.drawDigits(g, digits, currentHp, dx - digW, dy);
            InventoryScreen.drawDigits(g, digits, maxHp, dx + BattleScene.digitCount(maxHp) * digW, dy);
        }
        int yOffset = 0;
        // Types 159 and 177 get the same 30-pixel lift for the cursor as for the HP bar.
        if (type == 159 || type == 177) yOffset = 30;
        if (blocked) g.drawImage(InventoryScreen.handCursorImage,
                pixelOffsetX - InventoryScreen.handCursorImage.getWidth() / 2,
                pixelOffsetY - 40 - InventoryScreen.handCursorImage.getHeight() - GameCanvas.frameCounter % 4 - yOffset, 0);
        // The green ring starts at 16 pixels and grows with BattleScene.shakeTime. It is drawn
        // only while shakeTime is under 10 and no counterattack, steal or active flag is set.
        if (statusIcon != null) {
            int sx = pixelOffsetX;
            int sy = pixelOffsetY - 50;
            if (BattleScene.shakeTime < 10 && !BattleScene.counterattack && !BattleScene.stealing && !active) {
                g.setColor(65280);
                g.drawArc(sx - (16 + BattleScene.shakeTime) / 2, sy - (16 + BattleScene.shakeTime) / 2,
                        16 + BattleScene.shakeTime, 16 + BattleScene.shakeTime, 0, 360);
            }
            Cartoon.drawFrameMirrored(g, statusIcon.cartoon.images, statusIcon.cartoon,
                    statusIcon.getCurrentImageIndex(), sx + 2, sy + 2, 0);
            // The icon only advances outside the pause menu, so it freezes while paused.
            if (!GameCanvas.inPauseMenu) statusIcon.animationEnded = statusIcon.advanceFrame();
        }
    }

    /**
     * Shows shiftAmount (the HP change) while firstOffset is positive, otherwise lastDelta (the MP
     * change) while secondOffset is positive, so at most one number appears. A negative effectType
     * draws nothing. Red is 16711680 and green is 65280.
     */
    public final void drawDelta(Graphics g, int firstOffset, int secondOffset, byte dir) {
        if (BattleScene.effectType < 0) return;
        InventoryScreen.digitCount(shiftAmount);
        InventoryScreen.digitCount(lastDelta);
        // Compares by reference; this matches because setDeltaSign assigns these same string
        // literals.
        if (deltaSign == "+") g.setColor(65280);
        else if (deltaSign == "-") g.setColor(16711680);
        if (firstOffset > 0) {
            g.drawString(new StringBuffer().append(deltaSign).append(shiftAmount).toString(),
                    pixelOffsetX - 15, pixelOffsetY - 80 + firstOffset, 0);
        }
        if (secondOffset > 0 && firstOffset <= 0) {
            g.drawString(new StringBuffer().append(deltaSign).append(lastDelta).toString(),
                    pixelOffsetX - 15, pixelOffsetY - 80 + secondOffset, 0);
        }
    }

    /**
     * Directions 2 and 3 give '+', directions 0, 1 and 4 give '-', and any other value leaves the
     * sign unchanged; the method always returns null.
     */
    public final Image setDeltaSign(byte direction) {
        switch (direction) {
            case 0: deltaSign = "-"; break;
            case 1: deltaSign = "-"; break;
            case 2: deltaSign = "+"; break;
            case 3: deltaSign = "+"; break;
            case 4: deltaSign = "-"; break;
        }
        return null;
    }

    /**
     * Map drawing: the screen position is the world pixel minus the TileMap view origin. Nothing
     * is drawn unless moving is set.
     */
    public final void paint(Graphics g) {
        if (!moving) return;
        drawAnimated(g, pixelX - TileMap.viewX, pixelY - TileMap.viewY);
    }

    /**
     * Draws the shadow and the current frame, then advances the frame timer. A frame stays until
     * statusCounter exceeds its duration, so a duration of 3 shows it for 4 unpaused ticks. done
     * is true only on the tick the sequence wraps back to frame 0.
     */
    private void drawAnimated(Graphics g, int x, int y) {
        mirrored = false; mirroredVertically = false;
        // Facing 3 is drawn as a horizontal mirror of the frame.
        if (direction == 3) mirrored = true;
        g.drawImage(InventoryScreen.roleShadowImage, x, y, 3);
        Cartoon.drawFrame(g, spriteSet.images, spriteSet,
                spriteSet.frameImages[status][statusTimer], x, y, mirrored, false);
        if (!GameCanvas.inPauseMenu) {
            statusCounter++;
            boolean wrapped = false;
            if (statusCounter > spriteSet.frameDurations[status][statusTimer]) {
                statusTimer++; statusCounter = 0;
                if (statusTimer >= spriteSet.frameImages[status].length) { statusTimer = 0; wrapped = true; }
            }
            done = wrapped;
        }
    }

    /**
     * Per-tick map logic by mode: 0 is idle, 20 is walking, and 1 is either player walking for
     * types 0 to 3 or wandering for monsters. A held direction first turns the character to face
     * it, and only a later tick with the same facing steps.
     */
    public final void update() {
        if (!moving) return;
        switch (getMode()) {
            case 0: {
                // Actions 11 or 2 face direction 0 (up), 13 or 8 direction 2 (down), 10 or 4
                // direction 3 (left), and 12 or 6 direction 1 (right); the first pair held wins.
                if (GameCanvas.isActionHeld(11) || GameCanvas.isActionHeld(2)) {
                    if (getDirection() != 0) { setDirection((byte) 0); updateAnimation(); }
                    else { setMode((byte) 20); updateAnimation(); stepForward(); }
                } else if (GameCanvas.isActionHeld(13) || GameCanvas.isActionHeld(8)) {
                    if (getDirection() != 2) { setDirection((byte) 2); updateAnimation(); }
                    else { setMode((byte) 20); updateAnimation(); stepForward(); }
                } else if (GameCanvas.isActionHeld(10) || GameCanvas.isActionHeld(4)) {
                    if (getDirection() != 3) { setDirection((byte) 3); updateAnimation(); }
                    else { setMode((byte) 20); updateAnimation(); stepForward(); }
                } else if (GameCanvas.isActionHeld(12) || GameCanvas.isActionHeld(6)) {
                    if (getDirection() != 1) { setDirection((byte) 1); updateAnimation(); }
                    else { setMode((byte) 20); updateAnimation(); stepForward(); }
                } else if (GameCanvas.isConfirmPressed()) {
                    // With no direction held, confirm sets the canvas eventJump flag.
                    GameCanvas.instance.eventJump = true;
                }
                return;
            }
            case 1: {
                // Types 0..3 are player-controlled; any other type is a wandering monster.
                if (type >= 0 && type < 4) {
                    // While a detour runs, input is ignored until followPath finishes it.
                    if (pathing) { followPath(); return; }
                    if (GameCanvas.isActionHeld(11) || GameCanvas.isActionHeld(2)) {
                        if (getDirection() != 0) { setDirection((byte) 0); updateAnimation(); }
                        else stepForward();
                    } else if (GameCanvas.isActionHeld(13) || GameCanvas.isActionHeld(8)) {
                        if (getDirection() != 2) { setDirection((byte) 2); updateAnimation(); }
                        else stepForward();
                    } else if (GameCanvas.isActionHeld(10) || GameCanvas.isActionHeld(4)) {
                        if (getDirection() != 3) { setDirection((byte) 3); updateAnimation(); }
                        else stepForward();
                    } else if (GameCanvas.isActionHeld(12) || GameCanvas.isActionHeld(6)) {
                        if (getDirection() != 1) { setDirection((byte) 1); updateAnimation(); }
                        else stepForward();
                    } else { setMode((byte) 0); updateAnimation(); }
                    return;
                }
                // wandering monster: start a battle on contact, chase when near
                if (chaseCooldown > 0) { chaseCooldown--; }
                else {
                    // Distance is measured to allHeroes[0] only. A battle starts within 24 pixels
                    // horizontally and 14 vertically, unless the info screen is open or the two
                    // moveStates sum to 3.
                    int heroX = GameCanvas.allHeroes[0].pixelX;
                    int heroY = GameCanvas.allHeroes[0].pixelY;
                    if (Math.abs(heroX - pixelX) <= 24 && Math.abs(heroY - pixelY) <= 14
                            && !InventoryScreen.infoOpen && moveState + GameCanvas.allHeroes[0].moveState != 3) {
                        // Leaving mode 1 here makes the check after this block put the monster
                        // back in mode 1 with a 30-tick cooldown, so it cannot start another
                        // battle on the next tick.
                        setMode((byte) 100);
                        // Each battle enemy is a new Hero carrying only its type.
                        BattleScene.enemies = new Hero[monsterTypes.length];
                        for (short i = 0; i < BattleScene.enemies.length; i++) {
                            BattleScene.enemies[i] = new Hero();
                            BattleScene.enemies[i].type = monsterTypes[i];
                        }
                        // Records this monster's id as the escapedIndex used by the battle
                        // code.
                        GameCanvas.escapedIndex = id;
                        GameCanvas.battleStep = 1;
                    } else if (variant != 4 && variant != 3
                            && Math.abs(heroX - pixelX) <= 50 && Math.abs(heroY - pixelY) <= 50) {
                        variant = 3; chaseTicks = 0; updateAnimation();
                    }
                }
                if (getMode() != 1) { chaseCooldown = 30; setMode((byte) 1); return; }
                // Variants: 1 rests, 2 walks straight to a wander point, 3 chases the hero along a
                // found path, and 4 walks a path back to its wander point.
                switch (variant) {
                    // Rests for three ticks, then picks one of the three wander points. If it
                    // picks the one it stands on, variant 2 finds it already there and rests
                    // again.
                    case 1: waitTicks++; if (waitTicks >= 3) {
                        waitTicks = 0; variant = 2;
                        byte old = targetIndex; targetIndex = (byte) (Util.randomInt() % 3);
                        if (old != targetIndex) updateAnimation();
                    } break;
                    case 2: {
                        if (pixelX == targets[targetIndex][0] && pixelY == targets[targetIndex][1]) {
                            variant = 1; waitTicks = 0; updateAnimation();
                        } else {
                            // The step is the distance to the point, capped at maxStep, split into
                            // x and y from the atan2 angle. The cos and sin results are divided by
                            // 4096, and the y part is negated.
                            int dist = (int) FixedMath.isqrt(
                                (targets[targetIndex][0] - pixelX) * (targets[targetIndex][0] - pixelX) +
                                (targets[targetIndex][1] - pixelY) * (targets[targetIndex][1] - pixelY));
                            if (dist > maxStep) dist = maxStep;
                            int angle = FixedMath.atan2(targets[targetIndex][1] - pixelY, targets[targetIndex][0] - pixelX);
                            int sx = dist * FixedMath.cos(angle * 25736 / 360) / 4096;
                            int sy = -(dist * FixedMath.sin(angle * 25736 / 360) / 4096);
                            byte old = direction; updateDirection(sx, sy);
                            if (old != direction) updateAnimation();
                            moveBy((short) sx, (short) sy);
                            // Within one pixel of the point, the monster snaps exactly onto it, so
                            // the equality test above succeeds on the next tick despite integer
                            // rounding.
                            if (Math.abs(pixelX - targets[targetIndex][0]) <= 1 &&
                                Math.abs(pixelY - targets[targetIndex][1]) <= 1) {
                                pixelX = targets[targetIndex][0]; pixelY = targets[targetIndex][1];
                            }
                            updateMoveState();
                        }
                    } break;
                    case 3: {
                        // After 30 ticks of chasing, the monster gives up and switches to
                        // returning.
                        if (chaseTicks >= 30) { chaseTicks = 0; variant = 4; break; }
                        // chaseTicks is 0 on entry, so the first tick always searches before tiles
                        // is read. After that the monster repaths to the hero every 10 ticks, or
                        // when the path is used up.
                        if (chaseTicks % 10 == 0 || routeIndex >= tiles.length) {
                            tiles = findPath(GameCanvas.allHeroes[0].pixelX, GameCanvas.allHeroes[0].pixelY);
                            routeIndex = 0;
                        }
                        chaseTicks++;
                        // With an empty path the monster stands still this tick.
                        if (tiles.length == 0) { routeIndex = 0; }
                        else {
                            int targetX = tiles[routeIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                            int targetY = tiles[routeIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                            int dist = (int) FixedMath.isqrt((targetX - pixelX) * (targetX - pixelX) + (targetY - pixelY) * (targetY - pixelY));
                            if (dist > maxStep) dist = maxStep;
                            int angle = FixedMath.atan2(targetY - pixelY, targetX - pixelX);
                            int sx = dist * FixedMath.cos(angle * 25736 / 360) / 4096;
                            int sy = -(dist * FixedMath.sin(angle * 25736 / 360) / 4096);
                            byte old = direction; updateDirection(sx, sy);
                            if (old != direction) updateAnimation();
                            moveBy((short) sx, (short) sy);
                            // Reaching a tile centre within one pixel snaps onto it and moves on
                            // to the next tile.
                            if (Math.abs(pixelX - targetX) <= 1 && Math.abs(pixelY - targetY) <= 1) {
                                pixelX = targetX; pixelY = targetY; routeIndex++;
                            }
                            updateMoveState();
                        }
                    } break;
                    case 4: {
                        // On the first tick of returning, builds a path to the tile of the current
                        // wander point; chaseTicks becomes 1, so this is done once.
                        if (chaseTicks == 0) { chaseTicks++;
                            TileMap.getInstance();
                            int tx = TileMap.pixelToColumn(targets[targetIndex][0]);
                            TileMap.getInstance();
                            tiles = computePath(tx, TileMap.pixelToRow(targets[targetIndex][1]));
                            routeIndex = 0;
                        }
                        // With no path home, chaseTicks goes back to 0, so the next tick searches
                        // again.
                        if (tiles.length == 0) { routeIndex = 0; chaseTicks = 0; return; }
                        int targetX = tiles[routeIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                        int targetY = tiles[routeIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                        int dist = (int) FixedMath.isqrt((targetX - pixelX) * (targetX - pixelX) + (targetY - pixelY) * (targetY - pixelY));
                        if (dist > maxStep) dist = maxStep;
                        int angle = FixedMath.atan2(targetY - pixelY, targetX - pixelX);
                        int sx = dist * FixedMath.cos(angle * 25736 / 360) / 4096;
                        int sy = -(dist * FixedMath.sin(angle * 25736 / 360) / 4096);
                        byte old = direction; updateDirection(sx, sy);
                        if (old != direction) updateAnimation();
                        moveBy((short) sx, (short) sy);
                        if (Math.abs(pixelX - targetX) <= 1 && Math.abs(pixelY - targetY) <= 1) {
                            pixelX = targetX; pixelY = targetY; routeIndex++;
                            // After the last tile, the monster rests (variant 1).
                            if (routeIndex >= tiles.length) { routeIndex = 0; chaseTicks = 0; variant = 1; waitTicks = 0; updateAnimation(); }
                        }
                        updateMoveState();
                    } break;
                }
            } break;
            case 20: {
                if (pathing) { followPath(); }
                else if (GameCanvas.isActionHeld(11) || GameCanvas.isActionHeld(2)) {
                    if (getDirection() != 0) { setDirection((byte) 0); updateAnimation(); }
                    else stepForward();
                } else if (GameCanvas.isActionHeld(13) || GameCanvas.isActionHeld(8)) {
                    if (getDirection() != 2) { setDirection((byte) 2); updateAnimation(); }
                    else stepForward();
                } else if (GameCanvas.isActionHeld(10) || GameCanvas.isActionHeld(4)) {
                    if (getDirection() != 3) { setDirection((byte) 3); updateAnimation(); }
                    else stepForward();
                } else if (GameCanvas.isActionHeld(12) || GameCanvas.isActionHeld(6)) {
                    if (getDirection() != 1) { setDirection((byte) 1); updateAnimation(); }
                    else stepForward();
                } else { setMode((byte) 0); updateAnimation(); }
            } break;
        }
    }

    /**
     * dashTimer and counter count down by 3 a tick from the 40 that takeDamage, heal and changeMp
     * set, so a change stays flagged for about 14 ticks.
     */
    public final void updateState() {
        if (dashTimer > 0) dashTimer -= 3;
        if (counter > 0) counter -= 3;
        trimQueue();
        switch (getMode()) {
            case 4:
                // In mode 4, a party member with HP above 0 and at most a third of maximum, and
                // not inactive, switches to mode 8 while BattleScene's state is 1 or 2. With a
                // maximum of 90, hp 30 qualifies and hp 31 does not.
                if (type < 4 && hp > 0 && hp <= getMaxHp() / 3 && !inactive) {
                    BattleScene.getInstance();
                    boolean shouldBoost;
                    if (BattleScene.getState() == 2) shouldBoost = true;
                    else {
                        BattleScene.getInstance();
                        shouldBoost = BattleScene.getState() == 1;
                    }
                    if (shouldBoost) { setMode((byte) 8); updateAnimation(); }
                }
                break;
            case 7:
                // Waits for the mode-7 animation to wrap, then goes to mode 13 with stepLength 101
                // if HP ran out, or back to mode 4 otherwise.
                if (done) {
                    if (hp <= 0) { hp = 0; setMode((byte) 13); stepLength = 101; }
                    else setMode((byte) 4);
                }
                break;
            case 8:
                break;
            case 13:
                // Once isDone reports true in mode 13, the fighter is disabled, and drawCharacter
                // then hides it if it is an enemy.
                if (isDone()) { enabled = false; }
                break;
            case 15:
                break;
            case 18:
                if (hp <= 0) {
                    hp = 0;
                    // In mode 18 the HP-out switch waits until dashTimer drops below 20, then
                    // re-sorts the fighters because stepLength has changed to 101.
                    if (dashTimer < 20) {
                        setMode((byte) 13); stepLength = 101;
                        BattleScene.sortFighters(BattleScene.fighters);
                    }
                }
                break;
        }
    }

    /**
     * Walks the tiles path toward each tile centre, at most maxStep a tick, and clears pathing
     * after the last tile.
     */
    private void followPath() {
        // An empty path ends pathing at once; indexing tiles[routeIndex] below would otherwise fail.
        if (tiles.length == 0) { routeIndex = 0; pathing = false; return; }
        int targetX = tiles[routeIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int targetY = tiles[routeIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        // the first two path steps move along one axis only
        if (routeIndex == 0) {
            // At index 0 the path needs at least two tiles. If the next column differs from
            // prevCell, x is held and the move is vertical only; otherwise it is horizontal only.
            // Index 1 uses the reverse test on its own column.
            if (prevCell != tiles[routeIndex + 1][0]) targetX = pixelX; else targetY = pixelY;
        } else if (routeIndex == 1) {
            if (prevCell == tiles[routeIndex][0]) targetX = pixelX; else targetY = pixelY;
        }
        int dist = (int) FixedMath.isqrt((targetX - pixelX) * (targetX - pixelX) + (targetY - pixelY) * (targetY - pixelY));
        if (dist > maxStep) dist = maxStep;
        int angle = FixedMath.atan2(targetY - pixelY, targetX - pixelX);
        int sx = dist * FixedMath.cos(angle * 25736 / 360) / 4096;
        int sy = -(dist * FixedMath.sin(angle * 25736 / 360) / 4096);
        byte old = direction; updateDirection(sx, sy);
        if (old != direction) updateAnimation();
        moveBy((short) sx, (short) sy);
        // Snapping within one pixel keeps rounding from stalling the walk just short of a centre.
        if (Math.abs(pixelX - targetX) <= 1 && Math.abs(pixelY - targetY) <= 1) {
            pixelX = targetX; pixelY = targetY; routeIndex++;
            if (routeIndex >= tiles.length) { routeIndex = 0; pathing = false; updateMoveState(); return; }
        }
        updateMoveState();
    }

    /**
     * Moves one maxStep in the facing direction: 0 up, 1 right, 2 down, 3 left. Any other facing
     * gives a zero move.
     */
    private void stepForward() {
        short sx = 0, sy = 0;
        switch (direction) {
            case 0: sx = 0; sy = (short) -maxStep; break;
            case 1: sx = (short) maxStep; sy = 0; break;
            case 2: sx = 0; sy = (short) maxStep; break;
            case 3: sx = (short) -maxStep; sy = 0; break;
        }
        moveBy(sx, sy);
        updateMoveState();
    }

    /**
     * With NPCs present, each axis is first shortened by clampStep. If nothing was shortened, the
     * move goes through the tile checks in tryMove. Otherwise the shortened step is added
     * directly, with no tile checks, and any detour is cancelled.
     */
    private void moveBy(short sx, short sy) {
        short[] effective = {0, 0};
        if (GameCanvas.instance.npcCount > 0) {
            short[] dx_dy = {0, 0};
            if (sx == 0) {
                if (sy > 0) dx_dy[1] = clampStep(sy, (byte) 2);
                else if (sy < 0) dx_dy[1] = (short) -clampStep((short) -sy, (byte) 0);
            } else if (sy == 0) {
                if (sx > 0) dx_dy[0] = clampStep(sx, (byte) 1);
                else if (sx < 0) dx_dy[0] = (short) -clampStep((short) -sx, (byte) 3);
            } else if (Math.abs(sx) <= Math.abs(sy)) {
                if (sx > 0) dx_dy[0] = clampStep(sx, (byte) 1);
                else if (sx < 0) dx_dy[0] = (short) -clampStep((short) -sx, (byte) 3);
                if (sy > 0) dx_dy[1] = clampStep(sy, (byte) 2);
                else if (sy < 0) dx_dy[1] = (short) -clampStep((short) -sy, (byte) 0);
            } else {
                if (sy > 0) dx_dy[1] = clampStep(sy, (byte) 2);
                else if (sy < 0) dx_dy[1] = (short) -clampStep((short) -sy, (byte) 0);
                if (sx > 0) dx_dy[0] = clampStep(sx, (byte) 1);
                else if (sx < 0) dx_dy[0] = (short) -clampStep((short) -sx, (byte) 3);
            }
            effective = dx_dy;
        } else { effective[0] = sx; effective[1] = sy; }
        if (effective[0] == sx && effective[1] == sy) {
            // During a detour, the step is added without collision checks.
            if (pathing) { pixelX += sx; pixelY += sy; return; }
            if (sx == 0) {
                if (sy > 0) { tryMove(sy, (byte) 2); return; }
                if (sy < 0) { tryMove((short) -sy, (byte) 0); return; }
            } else if (sy == 0) {
                if (sx > 0) { tryMove(sx, (byte) 1); return; }
                if (sx < 0) { tryMove((short) -sx, (byte) 3); return; }
            } else if (Math.abs(sx) <= Math.abs(sy)) {
                if (sx > 0) tryMove(sx, (byte) 1); else if (sx < 0) tryMove((short) -sx, (byte) 3);
                if (sy > 0) { tryMove(sy, (byte) 2); return; }
                if (sy < 0) { tryMove((short) -sy, (byte) 0); return; }
            } else {
                if (sy > 0) tryMove(sy, (byte) 2); else if (sy < 0) tryMove((short) -sy, (byte) 0);
                if (sx > 0) { tryMove(sx, (byte) 1); return; }
                if (sx < 0) tryMove((short) -sx, (byte) 3);
            }
            return;
        }
        pixelX += effective[0]; pixelY += effective[1]; pathing = false; blocked2 = false;
    }

    // Shortens the step until it no longer overlaps any visible NPC.
    private short clampStep(short limit, byte dir) {
        int probeX = 0, probeY = 0;
        boolean passable = true;
        short step = limit;
        // Tries step, step minus 1 and so on down to 1 against the box of every moving NPC, and
        // returns the first step that overlaps none. It returns 0 when even a 1-pixel step
        // overlaps.
        while (step > 0) {
            passable = true;
            for (int i = GameCanvas.instance.npcCount - 1; i >= 0; i--) {
                // NPCs whose moving flag is false are ignored.
                if (!GameCanvas.instance.npcs[i].moving) continue;
                switch (dir) {
                    // The probe is this character's own box, 2*halfWidth by 2*halfHeight with its
                    // top-left at the pixel minus half size, shifted by step in dir.
                    case 0: probeX = pixelX - halfWidth; probeY = pixelY - step - halfHeight; break;
                    case 1: probeX = pixelX + step - halfWidth; probeY = pixelY - halfHeight; break;
                    case 2: probeX = pixelX - halfWidth; probeY = pixelY + step - halfHeight; break;
                    case 3: probeX = pixelX - step - halfWidth; probeY = pixelY - halfHeight; break;
                }
                int pw = halfWidth << 1, ph = halfHeight << 1;
                int ox = GameCanvas.instance.npcs[i].pixelX - GameCanvas.instance.npcs[i].halfWidth;
                int oy = GameCanvas.instance.npcs[i].pixelY - GameCanvas.instance.npcs[i].halfHeight;
                int ow = GameCanvas.instance.npcs[i].halfWidth << 1, oh = GameCanvas.instance.npcs[i].halfHeight << 1;
                TileMap.getInstance();
                if (TileMap.rectsOverlap(probeX, probeY, pw, ph, ox, oy, ow, oh)) { passable = false; break; }
            }
            if (passable) return step;
            step--;
        }
        return step;
    }

    /**
     * Probes three points along the leading edge, two corners and the middle, at distance ahead.
     * If all three can be entered, the character moves the full distance. Otherwise it snaps flush
     * inside the current tile and tries a detour: the tile straight ahead, or else a diagonal tile
     * on the side the position is nearer to, when both the side tile and the diagonal tile are
     * standable.
     */
    private void tryMove(short distance, byte direction) {
        switch (direction) {
            case 0: {
                boolean canLeft = TileMap.getInstance().canMove(pixelX - halfWidth, pixelY - distance - halfHeight, moveState);
                boolean canMid = TileMap.getInstance().canMove(pixelX, pixelY - distance - halfHeight, moveState);
                boolean canRight = TileMap.getInstance().canMove(pixelX + halfWidth, pixelY - distance - halfHeight, moveState);
                if (canLeft && canMid && canRight) { pixelY -= distance; return; }
                // Snap: the top of the box sits one pixel inside the top of the current tile,
                // since pixelY - halfHeight equals tileY*tileHeight + 1.
                prevCell = tileX; pixelY = tileY * TileMap.tileHeight + halfHeight + 1;
                if (TileMap.getInstance().canStand(tileY - 1, tileX, moveState)) { pathing = true; tiles = computePath(tileX, tileY - 1); routeIndex = 0; return; }
                // The side is chosen at 12 pixels into the tile: with 24-pixel tiles, column 3
                // starts at 72, so pixelX up to 84 goes left. Side detours start at path index 1.
                if (TileMap.getInstance().canStand(tileY, tileX - 1, moveState) && TileMap.getInstance().canStand(tileY - 1, tileX - 1, moveState) && pixelX <= tileX * TileMap.tileWidth + 12) { pathing = true; tiles = computePath(tileX - 1, tileY - 1); routeIndex = 1; return; }
                if (TileMap.getInstance().canStand(tileY, tileX + 1, moveState) && TileMap.getInstance().canStand(tileY - 1, tileX + 1, moveState) && pixelX > tileX * TileMap.tileWidth + 12) { pathing = true; tiles = computePath(tileX + 1, tileY - 1); routeIndex = 1; return; }
            } break;
            case 1: {
                boolean canTop = TileMap.getInstance().canMove(pixelX + distance + halfWidth, pixelY - halfHeight, moveState);
                boolean canMid = TileMap.getInstance().canMove(pixelX + distance + halfWidth, pixelY, moveState);
                boolean canBot = TileMap.getInstance().canMove(pixelX + distance + halfWidth, pixelY + halfHeight, moveState);
                if (canTop && canMid && canBot) { pixelX += distance; return; }
                // Snap: the right edge of the box sits one pixel left of the next tile, since
                // pixelX + halfWidth equals (tileX+1)*tileWidth - 1.
                prevCell = tileX; pixelX = (tileX + 1) * TileMap.tileWidth - halfWidth - 1;
                if (TileMap.getInstance().canStand(tileY, tileX + 1, moveState)) { pathing = true; tiles = computePath(tileX + 1, tileY); routeIndex = 0; return; }
                if (TileMap.getInstance().canStand(tileY - 1, tileX + 1, moveState) && TileMap.getInstance().canStand(tileY - 1, tileX, moveState) && pixelY <= tileY * TileMap.tileHeight + 12) { pathing = true; tiles = computePath(tileX + 1, tileY - 1); routeIndex = 1; return; }
                if (TileMap.getInstance().canStand(tileY + 1, tileX + 1, moveState) && TileMap.getInstance().canStand(tileY + 1, tileX, moveState) && pixelY > tileY * TileMap.tileHeight + 12) { pathing = true; tiles = computePath(tileX + 1, tileY + 1); routeIndex = 1; return; }
            } break;
            case 2: {
                boolean canLeft = TileMap.getInstance().canMove(pixelX - halfWidth, pixelY + distance + halfHeight, moveState);
                boolean canMid = TileMap.getInstance().canMove(pixelX, pixelY + distance + halfHeight, moveState);
                boolean canRight = TileMap.getInstance().canMove(pixelX + halfWidth, pixelY + distance + halfHeight, moveState);
                if (canLeft && canMid && canRight) { pixelY += distance; return; }
                prevCell = tileX; pixelY = (tileY + 1) * TileMap.tileHeight - halfHeight - 1;
                if (TileMap.getInstance().canStand(tileY + 1, tileX, moveState)) { pathing = true; tiles = computePath(tileX, tileY + 1); routeIndex = 0; return; }
                if (TileMap.getInstance().canStand(tileY, tileX - 1, moveState) && TileMap.getInstance().canStand(tileY + 1, tileX - 1, moveState) && pixelX <= tileX * TileMap.tileWidth + 12) { pathing = true; tiles = computePath(tileX - 1, tileY + 1); routeIndex = 1; return; }
                if (TileMap.getInstance().canStand(tileY, tileX + 1, moveState) && TileMap.getInstance().canStand(tileY + 1, tileX + 1, moveState) && pixelX > tileX * TileMap.tileWidth + 12) { pathing = true; tiles = computePath(tileX + 1, tileY + 1); routeIndex = 1; return; }
            } break;
            case 3: {
                boolean canTop = TileMap.getInstance().canMove(pixelX - distance - halfWidth, pixelY - halfHeight, moveState);
                boolean canMid = TileMap.getInstance().canMove(pixelX - distance - halfWidth, pixelY, moveState);
                boolean canBot = TileMap.getInstance().canMove(pixelX - distance - halfWidth, pixelY + halfHeight, moveState);
                if (canTop && canMid && canBot) { pixelX -= distance; return; }
                prevCell = tileX; pixelX = tileX * TileMap.tileWidth + halfWidth + 1;
                if (TileMap.getInstance().canStand(tileY, tileX - 1, moveState)) { pathing = true; tiles = computePath(tileX - 1, tileY); routeIndex = 0; return; }
                if (TileMap.getInstance().canStand(tileY - 1, tileX - 1, moveState) && TileMap.getInstance().canStand(tileY - 1, tileX, moveState) && pixelY <= tileY * TileMap.tileHeight + 12) { pathing = true; tiles = computePath(tileX - 1, tileY - 1); routeIndex = 1; return; }
                if (TileMap.getInstance().canStand(tileY + 1, tileX - 1, moveState) && TileMap.getInstance().canStand(tileY + 1, tileX, moveState) && pixelY > tileY * TileMap.tileHeight + 12) { pathing = true; tiles = computePath(tileX - 1, tileY + 1); routeIndex = 1; return; }
            } break;
        }
    }

    /**
     * Prepares a fighter for battle. It picks a sprite set by type (listed types keep their
     * current one), sets mode 4 and enabled, and faces direction 3, or direction 1 with full HP
     * for types above 4. stepLength becomes 100 minus speed, so speed 30 gives 70. shownStats and
     * the addExp counters are seeded from current values, so updateLevelUp starts from them.
     */
    public final void restoreStats() {
        switch (type) {
            case 0: spriteSet = GameCanvas.whiteDragonAnim; break;
            case 1: spriteSet = GameCanvas.whiteSpiritAnim; break;
            case 2: case 3:
            case 101: case 102: case 103: case 104: case 105:
            case 106: case 107: case 108: case 109: case 110:
            case 111: case 112: case 113: case 114: case 115:
            case 116: case 117: case 118: case 119:
            case 126: case 127: case 128: case 129: case 130:
            case 135: case 136: case 137: case 138: case 139:
            case 140: case 141: case 142: case 143:
            case 150: case 158: case 159: break;
            case 100: spriteSet = GameCanvas.mxianAnim; break;
            case 120: case 121: case 122: case 123: case 124: case 125:
            case 131: case 132: case 133: case 134: spriteSet = GameCanvas.mxianAnim; break;
            case 151: case 152: case 153: case 154: case 155:
            case 156: case 157: spriteSet = GameCanvas.mxianAnim; break;
            default: spriteSet = GameCanvas.whiteDragonAnim; break;
        }
        loadAnimationFrames();
        savedDirection = direction;
        enabled = true;
        setMode((byte) 4);
        setDirection((byte) 3);
        if (type > 4) {
            hp = getMaxHp();
            setDirection((byte) 1);
        }
        updateAnimation();
        stepLength = (short) (100 - getSpeed());
        clearQueue();
        shownStats[0] = getAttack();
        shownStats[1] = getDefense();
        shownStats[2] = getSpeed();
        shownStats[3] = getLuck();
        shownStats[4] = experience;
        shownStats[5] = getExpToNextLevel();
        shownStats[6] = level;
        expCarry = shownStats[4];
        expNeeded = shownStats[5];
        levelCount = shownStats[6];
        finished = false;
        maxReached = false;
    }

    /**
     * Mode 7 becomes 15 while active is set; every call refreshes the animation.
     */
    public final void setMode(byte newMode) {
        mode = newMode;
        switch (mode) {
            case 7:
                if (active) mode = 15;
                break;
        }
        updateAnimation();
    }

    /**
     * Clears every effect timer and its value, and revives a party member at 0 HP or less to 1 HP.
     */
    public final void resetBattleState() {
        for (int i = 0; i < effectTimers.length; i++) {
            if (effectTimers[i][0] > 0) effectTimers[i][0] = 0;
        }
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i][0] = 0;
            effectTimers[i][1] = 0;
        }
        if (type < 4 && hp <= 0) hp = 1;
        pendingState = 0;
    }

    public final short getLevel() {
        return level;
    }

    public final int getHp() {
        return hp;
    }

    /**
     * Linear in level: column 7 times level plus column 8 of the type's RoleData row. With 12 and
     * 30, level 5 gives 90.
     */
    public final int getMaxHp() {
        return RoleData.getRoleProData(type)[7] * level + RoleData.getRoleProData(type)[8];
    }

    /**
     * Succeeds when the roll is below luck and the fighter whose turn it is, not necessarily this
     * one, is neither inactive nor active. Sets effectType to 1 on success and 0 otherwise. With
     * luck 25, rolls 0 to 24 succeed.
     */
    public final boolean rollLuck() {
        int roll = Util.randomInt(100);
        BattleScene.effectType = 0;
        if (roll < getLuck() && !BattleScene.fighters[BattleScene.activeIndex].inactive
                && !BattleScene.fighters[BattleScene.activeIndex].active) {
            BattleScene.effectType = 1;
            return true;
        }
        return false;
    }

    /**
     * Active or inactive fighters take half, and effectType becomes 4. At least 1 point is always
     * taken: 7 halves to 3, while 1 halves to 0 and is raised to 1, and zero or negative amounts
     * also deal 1. Also clears effect timer 7 and sets dashTimer to 40.
     */
    public final void takeDamage(int amount) {
        if (effectTimers[7][0] > 0) effectTimers[7][0] = 0;
        shiftAmount = amount;
        if (active || inactive) {
            BattleScene.effectType = 4;
            shiftAmount >>= 1;
        }
        if (shiftAmount <= 0) shiftAmount = 1;
        dashTimer = 40;
        hp -= shiftAmount;
        if (hp > getMaxHp()) hp = getMaxHp();
        if (hp < 0) hp = 0;
    }

    /**
     * Reviving from mode 13 sets stepLength back to 100 and re-sorts the fighters. After healing,
     * HP of at least a third of maximum returns to mode 4 unless the mode is 18; HP below a third
     * goes to mode 8. Healing also re-enables the fighter.
     */
    public final void heal(int amount) {
        BattleScene.effectType = 2;
        shiftAmount = amount;
        dashTimer = 40;
        if (getMode() == 13 && hp <= 0) {
            stepLength = 100;
            BattleScene.sortFighters(BattleScene.fighters);
        }
        hp += shiftAmount;
        if (hp > getMaxHp()) hp = getMaxHp();
        enabled = true;
        if (hp > 0 && hp >= getMaxHp() / 3) {
            if (getMode() != 18) {
                setMode((byte) 4);
                return;
            }
        } else {
            setMode((byte) 8);
        }
    }

    public final int getMp() {
        return mp;
    }

    public final int getMaxMp() {
        return RoleData.getRoleProData(type)[9] * level + RoleData.getRoleProData(type)[10];
    }

    /**
     * Signed change clamped to 0 through maximum. lastDelta keeps the raw amount even when the
     * clamp cuts it, and counter set to 40 times the display.
     */
    public final void changeMp(int amount) {
        if (!inactive) BattleScene.effectType = 3;
        lastDelta = amount;
        mp += amount;
        counter = 40;
        if (mp > getMaxMp()) mp = getMaxMp();
        if (mp < 0) mp = 0;
    }

    /**
     * MP cost with no effectType, delta or timer, floored at 0.
     */
    public final void consumeMp(int amount) {
        mp -= amount;
        if (mp < 0) mp = 0;
    }

    /**
     * Base from columns 1 and 2, scaled by level; effect row 0 adds its value while its count is
     * positive. No equipped-item bonus applies.
     */
    public final int getAttack() {
        int value = RoleData.getRoleProData(type)[1] * level + RoleData.getRoleProData(type)[2];
        if (effectTimers[0][0] > 0) value += effectTimers[0][1];
        return value;
    }

    /**
     * Base from columns 3 and 4, scaled by level. The equipped item adds its column 1, and effect
     * row 1 adds its value while its count is positive.
     */
    public final int getDefense() {
        int value = RoleData.getRoleProData(type)[3] * level + RoleData.getRoleProData(type)[4];
        if (statusEffects[6][0] != 0) value += RoleData.getItemData(statusEffects[6][0])[1];
        if (effectTimers[1][0] > 0) value += effectTimers[1][1];
        return value;
    }

    /**
     * Speed does not scale with level. The equipped item adds its column 2, and effect row 2 adds
     * its value while its count is positive.
     */
    public final int getSpeed() {
        int value = RoleData.getRoleProData(type)[5];
        if (statusEffects[6][0] != 0) value += RoleData.getItemData(statusEffects[6][0])[2];
        if (effectTimers[2][0] > 0) value += effectTimers[2][1];
        return value;
    }

    /**
     * Luck does not scale with level. The equipped item adds its column 3, and effect row 3 adds
     * its value while its count is positive.
     */
    public final int getLuck() {
        int value = RoleData.getRoleProData(type)[6];
        if (statusEffects[6][0] != 0) value += RoleData.getItemData(statusEffects[6][0])[3];
        if (effectTimers[3][0] > 0) value += effectTimers[3][1];
        return value;
    }

    public final int getExp() {
        return experience;
    }

    /**
     * Threshold for the current level: column 14 times level plus column 15.
     */
    public final int getExpToNextLevel() {
        return RoleData.getRoleProData(type)[14] * level + RoleData.getRoleProData(type)[15];
    }

    /**
     * Predicts the post-battle level without touching level or experience. Each level-up costs
     * expForLevelCount at the level reached so far. With columns 14 and 15 at 10 and 20,
     * levelCount 3, carry 40 and a gain of 30: 70 minus 50 leaves 20, and level 4 needs 60, so
     * levelCount becomes 4, expCarry 20 and expNeeded 60. Only negative hp skips this.
     */
    public final void addExp(int amount) {
        if (hp < 0) return;
        int carry = expCarry + amount;
        while (carry >= expForLevelCount()) {
            carry -= expForLevelCount();
            levelCount++;
            levelChanged = true;
        }
        expCarry = carry;
        expNeeded = expForLevelCount();
    }

    private int expForLevelCount() {
        return RoleData.getRoleProData(type)[14] * levelCount + RoleData.getRoleProData(type)[15];
    }

    /**
     * Returns the part count of the current status and frame from the sprite set.
     */
    public final int getFrameOffset(int index) {
        return Cartoon.getPartCount(spriteSet, status, statusTimer, 0);
    }

    /**
     * Clears the selection flag (blocked) on every fighter, then sets this one's, so at most one
     * fighter stays selected.
     */
    public final void setSelected(boolean selected) {
        for (int i = 0; i < BattleScene.fighters.length; i++) {
            BattleScene.fighters[i].blocked = false;
        }
        this.blocked = selected;
    }

    public final short getSkillType() {
        return RoleData.getRoleProData(type)[13];
    }

    /**
     * Zeroes every effect timer, then reapplies the effects of the item in the last statusEffects
     * row (row 6). Item columns 4 and 5 name effects, with -1 for none, and each is passed to
     * setEffect with -100 and 0.
     */
    public final void applyEquipment() {
        for (int i = 0; i < effectTimers.length; i++) {
            for (int k = 0; k < effectTimers[i].length; k++) {
                effectTimers[i][k] = 0;
            }
        }
        if (statusEffects[statusEffects.length - 1][0] != 0) {
            short[] item = RoleData.getItemData(statusEffects[statusEffects.length - 1][0]);
            if (item[4] != -1) setEffect((byte) item[4], -100, (short) 0);
            if (item[5] != -1) setEffect((byte) item[5], -100, (short) 0);
        }
    }

    /**
     * Puts the hero back on the centre of its tile and takes the layer of the map now loaded.
     */
    public final void alignToTile() {
        setPosition(tileY, tileX);
        updateMoveState();
    }

    /**
     * Item 0 unequips: it clears negative effect counts, returns the worn item to the inventory
     * and empties the slot. Any other id clears negative counts, applies the item's effects, takes
     * one from the inventory, returns the old item and wears the new one. RoleData.addItem is
     * called even when the slot held 0.
     */
    public final void equip(int itemId) {
        switch (itemId) {
            case 0:
                for (int i = 0; i < effectTimers.length; i++) {
                    if (effectTimers[i][0] < 0) effectTimers[i][0] = 0;
                }
                RoleData.addItem(statusEffects[6][0], (short) 1);
                statusEffects[6][0] = 0;
                return;
            default: {
                short[] item = RoleData.getItemData((short) itemId);
                for (int i = 0; i < effectTimers.length; i++) {
                    if (effectTimers[i][0] < 0) effectTimers[i][0] = 0;
                }
                if (item[4] != -1) setEffect((byte) item[4], -100, (short) 0);
                if (item[5] != -1) setEffect((byte) item[5], -100, (short) 0);
                RoleData.getInstance().removeItem((short) itemId, (short) 1);
                RoleData.addItem(statusEffects[6][0], (short) 1);
                statusEffects[6][0] = (short) itemId;
                return;
            }
        }
    }

    /**
     * Draws the panel frame, a label for types 0 to 3, the level, one row for attack, defense,
     * speed and luck, and one for experience and experience to next level. The four stats come
     * from live getters, while the experience pair comes from shownStats, so restoreStats or
     * updateLevelUp must have filled it.
     */
    public final void drawStatusPanel(Graphics g, int x, int y, int width, int height) {
        BattleScene.drawFrame(g, 0, y, width, height);
        int left = 0;
        Util.setColor(g, 16777215);
        // Four equal stat columns after 20 pixels of margin: with width 220, each column is 50
        // pixels wide.
        int column = (width - 20) / 4;
        switch (type) {
            // Types other than 0 to 3 get no label.
            case 0: Util.drawText(g, "\u767e\u7d2b\u9686", left + 10, y + 3, 0); break;
            case 1: Util.drawText(g, "\u767e\u7d2b\u82f1", left + 10, y + 3, 0); break;
            case 2: Util.drawText(g, "\u54c8\u683c", left + 10, y + 3, 0); break;
            case 3: Util.drawText(g, "\u695a\u6674", left + 10, y + 3, 0); break;
        }
        Image digits = InventoryScreen.digitsImage;
        Util.drawNumber(g, digits, level, (GameCanvas.screenWidth >> 1) + GameCanvas.charWidth * 3,
                y + 3 + (GameCanvas.charHeight - InventoryScreen.digitsImage.getHeight() >> 1));
        Util.setColor(g, 16698178);
        Util.drawText(g, "\u7ea7\u522b", GameCanvas.screenWidth >> 1, y + 3, 0);
        Util.drawText(g, "\u6b66", left + 10, y + GameCanvas.charHeight + 3, 0);
        Util.drawText(g, "\u9632", left + 10 + column, y + GameCanvas.charHeight + 3, 0);
        Util.drawText(g, "\u901f", left + 10 + (column << 1), y + GameCanvas.charHeight + 3, 0);
        Util.drawText(g, "\u8fd0", left + 10 + column * 3, y + GameCanvas.charHeight + 3, 0);
        Util.drawText(g, "\u7ecf\u9a8c\u503c", left + 10, y + (GameCanvas.charHeight << 1) + 3, 0);
        Util.drawText(g, "\u4e0b\u4e00\u7ea7", left + 10 + (column << 1), y + (GameCanvas.charHeight << 1) + 3, 0);
        Util.setColor(g, 16777215);
        int rowOne = y + 3 + GameCanvas.charHeight + (GameCanvas.charHeight - InventoryScreen.digitsImage.getHeight() >> 1);
        int rowTwo = y + 3 + (GameCanvas.charHeight << 1) + (GameCanvas.charHeight - InventoryScreen.digitsImage.getHeight() >> 1);
        Util.drawNumber(g, InventoryScreen.digitsImage, getAttack(), left + 10 + GameCanvas.charWidth, rowOne);
        Util.drawNumber(g, InventoryScreen.digitsImage, getDefense(), left + 10 + column + GameCanvas.charWidth, rowOne);
        Util.drawNumber(g, InventoryScreen.digitsImage, getSpeed(), left + 10 + (column << 1) + GameCanvas.charWidth, rowOne);
        Util.drawNumber(g, InventoryScreen.digitsImage, getLuck(), left + 10 + column * 3 + GameCanvas.charWidth, rowOne);
        Util.drawNumber(g, InventoryScreen.digitsImage, shownStats[4], left + 10 + GameCanvas.charWidth * 3, rowTwo);
        Util.drawNumber(g, InventoryScreen.digitsImage, shownStats[5], left + 10 + (column << 1) + GameCanvas.charWidth * 3, rowTwo);
    }

    // Steps the after-battle summary: experience count-up, level-ups, then each stat.
    public final void updateLevelUp() {
        // A fighter at 0 HP or below finishes at once, and pendingExp is never credited.
        if (hp <= 0) {
            finished = true;
            return;
        }
        switch (animPhase) {
            case 0:
                // battleReady stays false from here until phase 99 sets it again.
                BattleScene.battleReady = false;
                // Experience is credited in full at once; the shown value then counts up in tenths
                // of the gain, at least one point a tick.
                experience += pendingExp;
                animPhase = 1;
                return;
            case 1:
                // Actions 14 or 5 skip the count-up: the display jumps to the level and experience
                // addExp predicted. experience itself is then fixed in phase 99 from
                // shownStats[4].
                if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
                    // A gain of 45 counts up 4 a tick, and a gain of 7 counts up 1 a tick.
                    shownStats[4] += Math.max(pendingExp / 10, 1);
                    if (shownStats[4] >= experience) {
                        shownStats[4] = experience;
                        maxReached = true;
                    }
                    // Each threshold crossed raises level, refills HP and MP and subtracts the
                    // threshold from experience, so several level-ups can happen in one tick.
                    // pendingExp is set to experience first, which also changes the count-up step
                    // on later ticks.
                    while (shownStats[4] >= getExpToNextLevel()) {
                        pendingExp = experience;
                        experience -= getExpToNextLevel();
                        shownStats[4] = experience;
                        level++;
                        hp = getMaxHp();
                        mp = getMaxMp();
                        levelChanged = true;
                        shownStats[5] = getExpToNextLevel();
                    }
                    if (maxReached) {
                        animPhase = 2;
                        return;
                    }
                    break;
                }
                shownStats[6] = levelCount;
                shownStats[4] = expCarry;
                shownStats[5] = expNeeded;
                level = (short) levelCount;
                animPhase = 2;
                return;
            case 2:
                // Counts the shown level up by one a tick until it reaches level, refilling HP and
                // MP each time. With no level change the summary jumps to phase 99.
                if (levelChanged) {
                    shownStats[6]++;
                    hp = getMaxHp();
                    mp = getMaxMp();
                    if (shownStats[6] >= level) {
                        shownStats[6] = level;
                        animPhase = 3;
                        return;
                    }
                    break;
                }
                animPhase = 99;
                return;
            // Phases 3, 5 and 7 each wait one tick before the next stat counts.
            case 3:
                animPhase = 4;
                return;
            case 4:
                // Attack and defense count up by 5 a tick, each clamped to the real value, and can
                // be skipped with actions 14 or 5.
                if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
                    shownStats[0] += 5;
                    if (shownStats[0] >= getAttack()) {
                        shownStats[0] = getAttack();
                        animPhase = 5;
                        return;
                    }
                    break;
                }
                shownStats[0] = getAttack();
                animPhase = 5;
                return;
            case 5:
                animPhase = 6;
                return;
            case 6:
                if (!GameCanvas.consumeAction(14) && !GameCanvas.consumeAction(5)) {
                    shownStats[1] += 5;
                    if (shownStats[1] >= getDefense()) {
                        shownStats[1] = getDefense();
                        animPhase = 7;
                        return;
                    }
                    break;
                }
                shownStats[1] = getDefense();
                animPhase = 7;
                return;
            case 7:
                animPhase = 8;
                return;
            case 8:
                // Speed and luck count up by 1 a tick and cannot be skipped.
                shownStats[2]++;
                if (shownStats[2] >= getSpeed()) {
                    shownStats[2] = getSpeed();
                    animPhase = 9;
                    return;
                }
                break;
            case 9:
                shownStats[3]++;
                if (shownStats[3] >= getLuck()) {
                    shownStats[3] = getLuck();
                    animPhase = 99;
                    return;
                }
                break;
            case 99:
                // Commits experience from the display. Nothing leaves phase 99, so each later call
                // repeats this and keeps finished true.
                experience = shownStats[4];
                finished = true;
                levelChanged = false;
                BattleScene.battleReady = true;
                break;
        }
    }
}
