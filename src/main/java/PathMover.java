/*
 * Keeps the state of one map actor: its tile and pixel position, its facing, an animation mode
 * turned into a frame index, and up to twelve timed effects. setEffect writes effects into
 * effectTimers and tracks them in a four-slot queue; tickEffects counts them down, and trimQueue,
 * removeExpiredEffects and clearMidEffects drop them. For movement, findPath or computePath asks
 * PathFinder for a tile path, then moveAlongPath is called repeatedly. Each call turns toward the
 * next waypoint, moves through stepToward's collision checks against TileMap, and refreshes the
 * tile and moveState in updateMoveState. Frame choice runs from setMode or a change of facing into
 * updateAnimation, which reads the indices loadAnimationFrames filled for the current type and
 * passes one to setStatus.
 */
import javax.microedition.lcdui.Graphics;

public class PathMover {
    /**
     * When true, setMode turns a requested mode 7 into mode 15 after the frame for mode 7 has been
     * chosen.
     */
    public boolean active;

    public int unitId;

    public boolean mirrored;

    public boolean mirroredVertically;

    public boolean dirty;

    /**
     * Set by startDash to the same 10 + 5*level amount it takes from hp.
     */
    public int shiftAmount;

    public int dashTimer;

    public int counter;
    
    public short stepLength;

    public short stepOffset;

    /**
     * Holds 0, 1 or 2 as set by updateMoveState from the collision cells crossed, and is passed to
     * TileMap.canMove on every stepToward check.
     */
    public  byte moveState = 0;

    /**
     * One finder per mover, created in the constructor; computePath hands it the mover itself
     * along with the start and goal tiles.
     */
    private PathFinder pathFinder;

    public boolean blocked;

    public CartoonPlayer owner;

    /**
     * Half the width of the collision box around pixelX; stepToward tests edges at pixelX plus or
     * minus this, and moveAlongPath uses it to test whether the exact target fits.
     */
    public byte halfWidth;

    /**
     * Half the box height around pixelY, used the same way for the top and bottom edges.
     */
    public byte halfHeight;

    public byte spriteHeight;

    /**
     * Column index; only setPosition, setPositionRaw and updateMoveState change it, so it can lag
     * behind pixelX between those calls.
     */
    public int tileX;

    /**
     * Row index paired with tileX; collision arrays are read as [tileY][tileX].
     */
    public int tileY;

    /**
     * Centre of the collision box in stepToward and moveAlongPath; setPosition puts it at a tile
     * centre, setPositionRaw at a tile corner.
     */
    public int pixelX;

    public int pixelY;

    public int pixelOffsetX;

    public int pixelOffsetY;

    public int lastX;

    public int lastY;

    public boolean moving;

    public boolean enabled;

    public short type;

    public short id;

    /**
     * Index chosen by updateAnimation; it is -1 when the chosen index was not filled by
     * loadAnimationFrames for this type.
     */
    public short status;

    public short statusTimer;

    public short statusCounter;

    /**
     * Cleared by setStatus and returned by isDone; nothing in this class sets it to true.
     */
    public boolean done;

    public boolean flagO;

    public boolean flagBm;

    public int[][] tiles;

    public short routeIndex;

    public int pathIndex;

    /**
     * Scales startDash's cost: level 0 gives 10, level 3 gives 25.
     */
    public short level;

    /**
     * Upper bound, in pixels, on the distance moveAlongPath covers per call; the constructor sets
     * 8.
     */
    public byte maxStep;

    public byte blinkTicks;

    public byte waitTicks;

    public byte flagBn;

    /**
     * Only read for types 100 and above in mode 1: 1 selects the movement frames, any other value
     * selects the down frames.
     */
    public byte variant;

    /**
     * Selects the frame group in updateAnimation; set through setMode, which may swap 7 for 15.
     */
    public byte mode;

    public int hp;

    public int mp;

    public int targetY;
    
    /**
     * The first index is the effect, 0..11. [e][0] is the remaining ticks plus one: 0 means not
     * running, and a negative value makes setEffect ignore the effect. [e][1] is the value passed
     * to setEffect.
     */
    public short[][] effectTimers = new short[12][2];

    /**
     * For effects 0-3 only: [e][0] marks that a positive value was applied, [e][1] a non-positive
     * one; setEffect clears both when they meet.
     */
    public short[][] effectFlags = new short[4][2];

    /**
     * Effect ids in the order they were added, with live ones packed at the front; clearQueue
     * fills the slots with -1, which removeFromQueue and indexInQueue treat as empty.
     */
    private short[] effectQueue = new short[4];

    /**
     * Number of live queue entries and also the index where setEffect appends the next one, so it
     * has to stay below 4 when setEffect appends.
     */
    private short queueSize = 0;

    /**  0=up, 1=right, 2=down, 3=left */
    public byte direction;
    public byte flagI;

    /**
     * Frame indices per animation, -1 until loadAnimationFrames sets them for the current type;
     * updateAnimation passes them to setStatus unchanged.
     */
    private byte animUp = -1;
    private byte animRight = -1;
    private byte animLeft = -1;
    private byte animIdleA = -1;
    private byte animIdleB = -1;
    private byte animIdleC = -1;
    private byte animDownA = -1;
    private byte animDownB = -1;
    private byte animDownC = -1;
    private byte animAttack = -1;
    private byte animHurt = -1;
    private byte animBlock = -1;
    private byte animSpecial = -1;
    private byte animCast = -1;
    private byte animDie = -1;
    private byte animStun = -1;
    private byte animSkill = -1;
    private byte animRun = -1;
    private byte animJump = -1;
    private byte animFall = -1;
    private byte animExtraA = -1;
    private byte animExtraB = -1;
    private byte animExtraC = -1;
    private byte animExtraD = -1;
    private byte animExtraE = -1;
    private byte animExtraF = -1;
    private byte animExtraG = -1;
    private byte animExtraH = -1;
    private byte animExtraI = -1;
    private byte animExtraJ = -1;
    
    public AnimatedSprite sprite;
    /**
     * Index into the path of the waypoint moveAlongPath is heading for; reset to 0 once a path is
     * finished.
     */
    public short pathStep;

    /**
     * Starts only while effect 4 is running: it sets a 40-tick dash and moves 10 + 5*level
     * from hp to shiftAmount, for example level 2 gives 20.
     */
    public final void startDash() {
        if(effectTimers[4][0] > 0)
        {
            dashTimer = 40;
            hp = hp - ((10 + level*5));
            shiftAmount = (10+level*5);
            BattleScene.effectType = 0;
        }
    }

    /**
     * Draws nothing here; the method is not final, so a subclass can supply the drawing.
     */
    public void  paint(Graphics graphics)
    {
    }

    /**
     * Empty per-frame hook that a subclass can override.
     */
    public void  update()
    {
    }

    /**
     * Timers in effectTimers keep running, so a cleared effect still counts down and tickEffects
     * still zeroes its value when it expires.
     */
    public final void  clearQueue()
    {
        queueSize = 0;
        for(int i = 0; i < effectQueue.length; i++)
            effectQueue[i] = -1;

    }

    /**
     * Call before setEffect when the queue may be full: setEffect writes at index queueSize, and
     * after an eviction that index is 3.
     */
    public final  void  trimQueue()
    {
        if(queueSize == effectQueue.length)
        {
            // The oldest entry loses its timer but keeps its value here; the next tickEffects sees
            // the zero timer and clears the value too.
            effectTimers[effectQueue[0]][0] = 0;
            for(int i = 0; i < effectQueue.length - 1; i++)
                effectQueue[i] = effectQueue[i + 1];

            effectQueue[effectQueue.length - 1] = -1;
            queueSize = (short)(effectQueue.length - 1);
        }
    }

    /**
     * Frees the queue slot at index slot (a negative index is ignored) and moves -1 gaps toward
     * the end so live entries stay at the front.
     */
    private void  removeFromQueue(byte slot)
    {
        if(slot < 0)
            return;
        effectQueue[slot] = -1;
        queueSize--;
        // Each empty slot i swaps forward with later entries while it is still negative, which
        // keeps live entries in their order. Example: removing slot 1 from [5, 9, 7, -1] gives [5,
        // -1, 7, -1], and at i = 1 the swap with j = 2 ends at [5, 7, -1, -1].
        for(int i = 0; i < effectQueue.length - 1; i++)
        {
            for(int j = i + 1; j < effectQueue.length; j++)
            {
                if(effectQueue[i] < 0)
                {
                    short entry = effectQueue[j];
                    effectQueue[j] = effectQueue[i];
                    effectQueue[i] = entry;
                }
            }

        }

    }

    /**
     * Sets the effect (0..11) to last ticks ticks, with value, and queues it. While
     * isLocked(), only effects 0-3 and 11 are accepted. An effect whose timer is negative is
     * ignored.
     */
    public final void  setEffect(byte effect, int ticks, short value)
    {
        if(isLocked() && effect != 11 && effect != 0 && effect != 1 && effect != 2 && effect != 3)
            return;
        if(effectTimers[effect][0] >= 0)
        {
            // Stored as ticks + 1 because tickEffects decrements before checking for zero, so the
            // effect is live for that many full ticks.
            effectTimers[effect][0] = (short)(ticks + 1);
            effectTimers[effect][1] = value;
            // For effects 0-3, the sign of value marks a positive (slot 0) or negative (slot 1)
            // version. Once both have been applied they cancel: the timer and both marks are
            // cleared and the effect leaves the queue.
            if(effect < 4)
                if(value > 0)
                    effectFlags[effect][0] = 1;
                else
                    effectFlags[effect][1] = 1;
            if(effectTimers[effect][0] != -100)
            {
                // The cancel test does not depend on j, so it decides on the first pass. After
                // that the loop only looks for the effect already queued, in which case only its
                // timer, value and mark were refreshed. Example: setEffect(2, 5, 3) then
                // setEffect(2, 5, -3) leaves effect 2 stopped and unqueued. A value of 0 counts as
                // the negative version.
                for(int j = 0; j < effectQueue.length; j++)
                {
                    if(effect < 4 && effectFlags[effect][0] == 1 && effectFlags[effect][1] == 1)
                    {
                        effectTimers[effect][0] = 0;
                        effectFlags[effect][0] = 0;
                        effectFlags[effect][1] = 0;
                        removeFromQueue((byte)indexInQueue(effect));
                        return;
                    }
                    if(effectQueue[j] == effect)
                        return;
                }

                // Reached only when the effect was not found in the queue; see trimQueue for
                // keeping queueSize below 4.
                effectQueue[queueSize] = effect;
                queueSize++;
            }
        }
    }

    /**
     * Each call takes one tick off every positive timer. A timer that reaches 0, or already sits
     * at 0, is taken out of the queue and its value cleared, while negative timers are left alone.
     * effectFlags are not reset, so an earlier mark on effects 0-3 still counts toward cancelling
     * in a later setEffect. Example: setEffect(e, 2, v) stores 3, and the third call removes e.
     */
    public final void  tickEffects()
    {
        for(int i = 0; i < effectTimers.length; i++)
        {
            if(effectTimers[i][0] > 0)
                effectTimers[i][0]--;
            if(effectTimers[i][0] == 0)
            {
                removeFromQueue((byte)indexInQueue(i));
                effectTimers[i][0] = 0;
                effectTimers[i][1] = 0;
            }
        }

    }

    /**
     * Dequeues each effect whose timer is 1, the ones the next tickEffects will expire; their
     * timers and values stay until then.
     */
    public final void  removeExpiredEffects()
    {
        for(int i = 0; i < effectTimers.length; i++)
        {
            if(effectTimers[i][0] == 1)
                removeFromQueue((byte)indexInQueue(i));
        }

    }

    /**
     * Returns the last index holding effect, or -1 if it is absent; removeFromQueue ignores -1.
     */
    private int  indexInQueue(int effect)
    {
        int index = -1;
        for(int k = 0; k < effectQueue.length; k++)
        {
            if(effectQueue[k] == effect)
                index = k;
        }

        return index;
    }

    /**
     * Types 150 and above are locked; setEffect then admits only effects 0-3 and 11.
     */
    public final boolean  isLocked()
    {
        if(type >= 150)
            return true;
        else
            return false;
    }

    /**
     * Maps type to the frame indices used by updateAnimation. Types not listed leave every index
     * as it was, so a previous type's frames stay in place; the constructor sets them all to -1
     * at first.
     */
    public final void  loadAnimationFrames()
    {
        switch(type)
        {
        default:
            break;

        case -1: 
            animUp = 0;
            animRight = 1;
            animLeft = 2;
            animDownA = 0;
            animDownB = 1;
            animDownC = 2;
            animIdleB = 1;
            animIdleA = 0;
            animIdleC = 2;
            break;

        case 0:
            animUp = 0;
            animRight = 1;
            animLeft = 2;
            animIdleA = 3;
            animIdleB = 4;
            animIdleC = 5;
            animDownA = 6;
            animDownB = 7;
            animDownC = 8;
            animAttack = 9;
            animHurt = 10;
            animBlock = 12;
            animSpecial = 13;
            animCast = 14;
            animDie = 15;
            animStun = 16;
            animSkill = 17;
            animRun = 18;
            animJump = 19;
            animFall = 22;
            animExtraJ = 23;
            animExtraA = 24;
            animExtraB = 25;
            animExtraC = 26;
            animExtraD = 27;
            animExtraE = 28;
            animExtraF = 29;
            animExtraG = 30;
            animExtraH = 31;
            break;

        case 1:
            animUp = 0;
            animRight = 1;
            animLeft = 2;
            animIdleA = 6;
            animIdleB = 7;
            animIdleC = 8;
            animDownA = 6;
            animDownB = 7;
            animDownC = 8;
            animAttack = 9;
            animHurt = 10;
            animBlock = 12;
            animSpecial = 13;
            animCast = 14;
            animDie = 15;
            animStun = 16;
            animSkill = 17;
            animRun = 18;
            animJump = 19;
            animFall = 22;
            animExtraF = 23;
            break;

        case 4:
            animUp = 68;
            animRight = 69;
            animLeft = 70;
            animDownA = 71;
            animDownB = 72;
            animDownC = 73;
            animExtraF = 74;
            break;

        // This shared table sets the same indices as type 0 but leaves every Extra index
        // untouched, so modes 14, 21-28 and 31 keep whatever index was there before.
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
        case 11: 
        case 42: 
        case 43: 
        case 44: 
        case 45: 
        case 100: 
        case 101: 
        case 102: 
        case 103: 
        case 104: 
        case 105: 
        case 106: 
        case 107: 
        case 108: 
        case 109: 
        case 110: 
        case 111: 
        case 112: 
        case 113: 
        case 114: 
        case 115: 
        case 116: 
        case 117: 
        case 118: 
        case 119: 
        case 120: 
        case 121: 
        case 122: 
        case 123: 
        case 124: 
        case 125: 
        case 126: 
        case 127: 
        case 128: 
        case 129: 
        case 130: 
        case 131: 
        case 132: 
        case 133: 
        case 134: 
        case 135: 
        case 136: 
        case 137: 
        case 138: 
        case 139: 
        case 140: 
        case 141: 
        case 142: 
        case 143: 
        case 150: 
        case 151: 
        case 152: 
        case 153: 
        case 154: 
        case 155: 
        case 156: 
        case 157: 
        case 158: 
        case 159: 
            animUp = 0;
            animRight = 1;
            animLeft = 2;
            animIdleA = 3;
            animIdleB = 4;
            animIdleC = 5;
            animDownA = 6;
            animDownB = 7;
            animDownC = 8;
            animAttack = 9;
            animHurt = 10;
            animBlock = 12;
            animSpecial = 13;
            animCast = 14;
            animDie = 15;
            animStun = 16;
            animSkill = 17;
            animRun = 18;
            animJump = 19;
            animFall = 22;
            break;

        case 160: 
            animUp = 13;
            animRight = 14;
            animLeft = 15;
            animDownA = 16;
            animDownB = 17;
            animDownC = 18;
            break;

        // From here most types fill only a few movement indices and leave the rest as they were.
        case 12:
            animUp = 0;
            animRight = 1;
            animDownA = 2;
            animDownB = 3;
            break;

        case 13:
            animUp = 5;
            animRight = 0;
            break;

        case 14:
            animRight = 6;
            break;

        case 15:
            animRight = 7;
            break;

        case 16:
            animUp = 10;
            animRight = 11;
            animLeft = 12;
            break;

        case 17:
            animUp = 13;
            animRight = 14;
            animLeft = 15;
            animDownA = 16;
            animDownB = 17;
            animDownC = 18;
            break;

        case 18:
        case 163: 
            animUp = 19;
            animRight = 21;
            animDownA = 20;
            animDownB = 22;
            break;

        case 19:
            animUp = 23;
            animRight = 24;
            animLeft = 25;
            animDownA = 26;
            animDownB = 27;
            animDownC = 28;
            break;

        case 20:
            animUp = 29;
            animRight = 30;
            animDownA = 31;
            animDownB = 32;
            break;

        case 21:
            animUp = 33;
            animRight = 33;
            animDownA = 33;
            break;

        case 22:
            animUp = 1;
            animRight = 1;
            animLeft = 2;
            animDownA = 1;
            animDownB = 1;
            animDownC = 2;
            break;

        case 23:
            animRight = 40;
            break;

        case 24:
            animUp = 41;
            animRight = 42;
            animDownB = 43;
            break;

        case 25:
            animUp = 44;
            animRight = 45;
            animDownB = 46;
            break;

        // The only type that sets animExtraI, the frame used by mode 28.
        case 26:
            animUp = 3;
            animRight = 3;
            animDownB = 3;
            animExtraI = 3;

            break;

        case 27:
            animUp = 51;
            animRight = 52;
            animDownB = 53;
            break;

        case 28:
            animUp = 54;
            animLeft = 79;
            break;

        case 29:
            animLeft = 55;
            break;

        case 30:
            animUp = 56;
            animRight = 56;
            animUp = 56;
            break;

        case 31:
            animUp = 57;
            animRight = 57;
            animUp = 57;
            break;

        case 32:
            animUp = 58;
            animRight = 58;
            animUp = 58;
            break;

        case 33:
            animUp = 59;
            animRight = 59;
            animUp = 59;
            break;

        case 34:
            animUp = 60;
            animRight = 60;
            animUp = 60;
            break;

        case 35:
            animUp = 61;
            animRight = 61;
            animUp = 61;
            break;

        case 36:
            animUp = 62;
            animRight = 62;
            animUp = 62;
            break;

        case 37:
            animUp = 63;
            animRight = 63;
            animUp = 63;
            break;

        case 38:
            animUp = 64;
            animRight = 64;
            animUp = 64;
            break;

        case 39:
            animUp = 65;
            animRight = 65;
            animUp = 65;
            break;

        case 40:
            animUp = 66;
            animRight = 66;
            animUp = 66;
            break;

        case 41:
            animUp = 67;
            animRight = 67;
            animUp = 67;
            break;

        case 46:
            animUp = 80;
            animLeft = 81;
            break;

        case 47:
            animLeft = 82;
            break;

        case 162: 
            animLeft = 36;
            animDownC = 39;
            animUp = 34;
            animDownA = 37;
            break;

        case 161: 
            animUp = 13;
            animDownA = 16;
            animLeft = 15;
            animDownC = 18;
            break;

        case 164: 
            animLeft = 25;
            animUp = 23;
            animDownA = 26;
            animDownC = 28;
            break;
        }
    }

    /**
     * Faces along the axis with the larger movement: (5, -2) gives right and (1, 4) gives down. On
     * a tie the facing stays unless it is left or right and dx points the other way, so (3, -3)
     * turns left into right but leaves up as up.
     */
    public final void  updateDirection(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
            return;
        if(Math.abs(dx) < Math.abs(dy))
        {
            if(dy > 0)
                direction = 2;
            else
                direction = 0;
        } else
        if(Math.abs(dx) > Math.abs(dy))
        {
            if(dx > 0)
                direction = 1;
            else
                direction = 3;
        } else
        {
            switch(direction)
            {
            case 3:
                if(dx > 0)
                    direction = 1;
                break;

            case 1:
                if(dx < 0)
                    direction = 3;
                break;
            }
        }
    }

    /**
     * Only the field changes; the frame is not recomputed until updateAnimation runs.
     */
    public final void  setDirection(byte dir)
    {
        direction = dir;
    }

    public final byte  getDirection()
    {
        return direction;
    }

    /**
     * The frame is picked while mode is still 7, which gives animAttack. Only afterwards is an
     * active mover's mode set to 15, so later updateAnimation calls select animRun.
     */
    public void  setMode(byte newMode)
    {
        mode = newMode;
        updateAnimation();
        
        switch(mode)
        {
        case 7:
            if(active)
                mode = 15;
            break;
        }
    }

    public final byte  getMode()
    {
        return mode;
    }

    /**
     * True only for right (1) and down (2); up, left and any other value give false.
     */
    public final boolean  hasAltDirection()
    {
        switch(direction)
        {
        case 0:
        case 3:
            return false;

        case 1:
        case 2:
            return true;
        }
        return false;
    }

    /**
     * Parameters come row first, then column. The pixel point is the tile centre: with tileWidth
     * 16, column 3 gives pixelX 48 + 8 = 56.
     */
    public final void  setPosition(int row, int column)
    {
        tileX = column;
        tileY = row;
        pixelX = TileMap.tileWidth * tileX + (TileMap.tileWidth >> 1);
        pixelY = TileMap.tileHeight * tileY + (TileMap.tileHeight >> 1);
    }

    /**
     * Same argument order as setPosition, but the pixel point is the tile's top-left corner, so
     * column 3 with tileWidth 16 gives pixelX 48.
     */
    public  void setPositionRaw(int row, int column)
    {
        tileX = column;
        tileY = row;
        pixelX = TileMap.tileWidth * tileX;
        pixelY = TileMap.tileHeight * tileY;
    }

    /**
     * The old cell has to be read before tileX and tileY are recomputed from the pixel position,
     * because moveState depends on the step from one cell to the next. From -1, entering 1 gives 1
     * and entering 3 gives 2. From 1 or 3, only reaching -1 resets to 0, so going straight from 1
     * into 3 keeps 1. Any other old value leaves moveState as it was.
     */
    public final void  updateMoveState()
    {
        // collision is indexed [row][column], so tileY comes first.
        int oldCell = TileMap.getInstance().getLayer(2).collision[tileY][tileX];
        tileX = TileMap.getInstance().pixelToColumn(pixelX);
        tileY = TileMap.getInstance().pixelToRow(pixelY);
        int newCell = TileMap.getInstance().getLayer(2).collision[tileY][tileX];
        switch(oldCell)
        {
        case -1: 
            if(newCell == 1)
                moveState = 1;
            if(newCell == 3)
                moveState = 2;
            break;

        case 1:
            if(newCell == -1)
                moveState = 0;
            else
                moveState = 1;
            break;

        case 3:
            if(newCell == -1)
                moveState = 0;
            else
                moveState = 2;
            break;
        }
    }

    public final void  updateAnimation()
    {
        // Modes 2, 5 and 16 share animHurt, and modes 3 and 13 share animFall. In the direction
        // switches only 0-3 choose a frame. Modes not listed here, such as 19 or 29, leave status
        // as it was.
        switch(mode)
        {
        default:
            break;

        case 0:
            switch(direction)
            {
            case 2:
                setStatus(animUp);
                break;

            case 0:
                setStatus(animLeft);
                break;

            case 1:
                setStatus(animRight);
                break;

            case 3:
                setStatus(animRight);
                break;
            }
            break;

        case 1:
            // Types from 100 up use the down frames, or, when variant is 1, the movement frames.
            if(type < 100)
                switch(direction)
                {
                case 2:
                    setStatus(animIdleA);
                    break;

                case 0:
                    setStatus(animIdleC);
                    break;

                case 1:
                case 3:
                    setStatus(animIdleB);
                    break;
                }
            else
            {
                switch(variant)
                {
                default:
                    switch(direction)
                    {
                    case 2:
                        setStatus(animDownA);
                        break;

                    case 0:
                        setStatus(animDownC);
                        break;

                    case 1:
                    case 3:
                        setStatus(animDownB);
                        break;
                    }
                    break;

                case 1:
                    switch(direction)
                    {
                    case 2:
                        setStatus(animUp);
                        break;

                    case 0:
                        setStatus(animLeft);
                        break;

                    case 1:
                    case 3:
                        setStatus(animRight);
                        break;
                    }
                    break;
                }
            }
            break;

        case 2:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animHurt);
                break;
            }
            break;

        case 3:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animFall);
                break;
            }
            break;

        case 4:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animAttack);
                break;
            }
            break;

        case 5:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animHurt);
                break;
            }
            break;

        case 6:
            switch(direction)
            {
            case 1:
                setStatus(animAttack);
                // Types below 4, or 143 to 159, use the special frame in place of the attack
                // frame.
                if(type < 4 || type > 142 && type < 160)
                    setStatus(animSpecial);
                break;

            case 2:
                setStatus(animAttack);
                if(type < 4 || type > 142 && type < 160)
                    setStatus(animSpecial);
                break;

            case 0:
                setStatus(animAttack);
                if(type < 4 || type > 142 && type < 160)
                    setStatus(animSpecial);
                break;

            case 3:
                setStatus(animAttack);
                if(type < 4 || type > 142 && type < 160)
                    setStatus(animSpecial);
                break;
            }
            break;

        // Modes 7 and 8 ignore direction, so they set animAttack even for a direction outside 0-3.
        case 7:
            setStatus(animAttack);
            break;

        case 8:
            setStatus(animAttack);
            break;

        case 9:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animCast);
                break;
            }
            break;

        case 10:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animDie);
                break;
            }
            break;

        case 11:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animStun);
                break;
            }
            break;
            
        case 12:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animSkill);
                break;
            }
            break;

        case 13:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animFall);
                break;
            }
            break;

        case 14:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animExtraJ);
                break;
            }
            break;

        case 15:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animRun);
                break;
            }
            break;

        case 16:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animHurt);
                break;
            }
            break;

        case 17:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animBlock);
                break;
            }
            break;

        case 18:
            switch(direction)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                setStatus(animJump);
                break;
            }
            break;

        case 20:
            switch(direction)
            {
            case 2:
                setStatus(animIdleA);
                break;

            case 0:
                setStatus(animIdleC);
                break;

            case 1:
            case 3:
                setStatus(animIdleB);
                break;
            }
            break;

        // Only type 0 fills ExtraA-E, G and H, so for other types these modes pass -1 or an index
        // left from an earlier type.
        case 21:
            setStatus(animExtraA);
            break;

        case 22:
            setStatus(animExtraB);
            break;

        case 23:
            setStatus(animExtraC);
            break;

        case 24:
            setStatus(animExtraD);
            break;

        case 25:
            setStatus(animExtraE);
            break;

        case 26:
            setStatus(animExtraF);
            break;

        case 27:
            setStatus(animExtraG);
            break;

        case 28:
            setStatus(animExtraI);
            break;

        case 31:
            setStatus(animExtraH);
            break;
        }
    }

    /**
     * The animation restarts even when newStatus equals the current status, because timer, counter
     * and done are reset on every call.
     */
    public final void  setStatus(short newStatus)
    {
        status = newStatus;
        statusTimer = 0;
        statusCounter = 0;
        done = false;
    }

    public final boolean  isDone()
    {
        return done;
    }

    /**
     * x and y are pixels; TileMap turns them into a column and row before the search.
     */
    public final int[][]  findPath(int x, int y)
    {
        int column = TileMap.getInstance().pixelToColumn(x);
        int row = TileMap.getInstance().pixelToRow(y);
        return computePath(column, row);
    }

    /**
     * Starts from tileX and tileY as last stored; updateMoveState refreshes them at the end of
     * each moveAlongPath step.
     */
    public final int[][]  computePath(int column, int row)
    {
        return pathFinder.findPath(tileX, tileY, column, row, this);
    }

    /**
     * Steps one frame toward the pixel (x, y) along the tile path, whose rows hold {column,
     * row}; returns true once the final waypoint is reached or the mover already sits at (x, y).
     * pathStep carries progress between calls and is reset to 0 on arrival, so path must stay the
     * same array across calls.
     */
    public final boolean  moveAlongPath(int[][] path, int x, int y)
    {
    	
    	int step;
        // Already at the target, so arrival is reported without reading path or changing pathStep.
        if(pixelX == x && pixelY == y)
            return true;
        // Waypoints are tiles; this is the centre pixel of the current one.
        int waypointX = path[pathStep][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int waypointY = path[pathStep][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        // On the last waypoint the exact target pixel replaces the tile centre, but only if
        // isFree holds for the target point and all four corners of the mover's box around it.
        if(pathStep == path.length - 1)
        {
            boolean fits = TileMap.getInstance().isFree(x, y)
                    && TileMap.getInstance().isFree(x - halfWidth, y - halfHeight) && TileMap.getInstance().isFree(x + halfWidth, y - halfHeight)
                    && TileMap.getInstance().isFree(x - halfWidth, y + halfHeight) && TileMap.getInstance().isFree(x + halfWidth, y + halfHeight);
            if(fits)
            {
                waypointX = x;
                waypointY = y;
            }
        }
        // Example: from (10, 10) toward a waypoint at (40, 50) the distance is 50, so with maxStep
        // 8 the mover covers 8 pixels this call.
        if((step = (int)FixedMath.isqrt((waypointX-pixelX)*(waypointX-pixelX)+(waypointY-pixelY)*(waypointY-pixelY))) > maxStep)
        	step = maxStep;
        
        int angle = FixedMath.atan2((waypointY - pixelY), (waypointX-pixelX));
        int angleX = (angle*25736)/360;
        int xpos = (step*FixedMath.cos(angleX))/4096;
        int ypos = (step*FixedMath.sin(angleX))/4096;
        ypos = -ypos;

        // updateAnimation goes through setStatus, which restarts the animation, so it runs only
        // when the planned step changes the facing.
        byte oldDirection = this.getDirection();
        updateDirection(xpos, ypos);
        if(oldDirection != this.getDirection())
        	updateAnimation();
        
        boolean pathIncomplete = true;
        
        short stepX = (short)xpos;
        short stepY = (short)ypos;
        // When both axes move, the smaller one is applied first, with x first on a tie. Each axis
        // gets its own collision check, so one axis can snap to its tile edge while the other
        // still moves.
        if(stepX == 0)
        {
            if(stepY > 0)
                stepToward(stepY, (byte)2);
            else
            if(stepY < 0)
                stepToward((short)-stepY, (byte)0);
        } else
        if(stepY == 0)
        {
            if(stepX > 0)
                stepToward(stepX, (byte)1);
            else
            if(stepX < 0)
                stepToward((short)-stepX, (byte)3);
        } else
        if(Math.abs(stepX) <= Math.abs(stepY))
        {
            if(stepX > 0)
                stepToward(stepX, (byte)1);
            else
            if(stepX < 0)
                stepToward((short)-stepX, (byte)3);
            if(stepY > 0)
                stepToward(stepY, (byte)2);
            else
            if(stepY < 0)
                stepToward((short)-stepY, (byte)0);
        } else
        {
            if(stepY > 0)
                stepToward(stepY, (byte)2);
            else
            if(stepY < 0)
                stepToward((short)-stepY, (byte)0);
            if(stepX > 0)
                stepToward(stepX, (byte)1);
            else
            if(stepX < 0)
                stepToward((short)-stepX, (byte)3);
        }

        // Being within one pixel of the waypoint counts as reaching it: the position snaps onto it
        // and pathStep moves on. Passing the last waypoint resets pathStep to 0, and the call
        // reports arrival.
        if(Math.abs(pixelX - waypointX) <= 1 && Math.abs(pixelY - waypointY) <= 1)
        {
            pixelX = waypointX;
            pixelY = waypointY;
            pathStep++;
            if(pathStep >= path.length)
            {
                pathStep = 0;
                pathIncomplete = false;
            }
        }
        // Either way updateMoveState runs once, so tileX, tileY and moveState follow the new pixel
        // position.
        if(pathIncomplete)
            updateMoveState();
        if(!pathIncomplete)
            updateMoveState();
        return !pathIncomplete;
    }

    /**
     * Moves by amount pixels in one direction (0 up, 1 right, 2 down, 3 left) if canMove accepts
     * three points on the leading edge of the box (both corners and the middle); otherwise the
     * mover is placed against the inside edge of its current tile, one pixel clear of it.
     */
    private void  stepToward(short amount, byte dir)
    {
        // Example of a blocked move in direction 0 with tileY 4, tileHeight 16 and halfHeight 6:
        // pixelY becomes 64 + 6 + 1 = 71, which puts the top edge at 65, inside row 4. For
        // direction 1 with tileX 2, tileWidth 16 and halfWidth 5, pixelX becomes 48 - 5 - 1 = 42,
        // so the right edge sits at 47, the last pixel of column 2.
        switch(dir)
        {
        default:
            break;

        case 0:
            boolean upLeft = TileMap.getInstance().canMove((pixelX - halfWidth), (pixelY - amount) - halfHeight, moveState);
            boolean upMiddle = TileMap.getInstance().canMove(pixelX, (pixelY - amount) - halfHeight, moveState);
            boolean upRight = TileMap.getInstance().canMove(pixelX + halfWidth, (pixelY - amount) - halfHeight, moveState);
            if(upLeft && upMiddle && upRight)
                pixelY -= amount;
            else
                pixelY = tileY * TileMap.tileHeight + halfHeight + 1;
            break;

        case 1:
            boolean rightTop = TileMap.getInstance().canMove(pixelX + amount + halfWidth, pixelY - halfHeight, moveState);
            boolean rightMiddle = TileMap.getInstance().canMove(pixelX + amount + halfWidth, pixelY, moveState);
            boolean rightBottom = TileMap.getInstance().canMove(pixelX + amount + halfWidth, pixelY + halfHeight, moveState);
            if(rightTop && rightMiddle && rightBottom)
                pixelX += amount;
            else
                pixelX = (tileX + 1) * TileMap.tileWidth - halfWidth - 1;
            break;

        case 2:
            boolean downLeft = TileMap.getInstance().canMove(pixelX - halfWidth, pixelY + amount + halfHeight, moveState);
            boolean downMiddle = TileMap.getInstance().canMove(pixelX, pixelY + amount + halfHeight, moveState);
            boolean downRight = TileMap.getInstance().canMove(pixelX + halfWidth, pixelY + amount + halfHeight, moveState);
            if(downLeft && downMiddle && downRight)
                pixelY += amount;
            else
                pixelY = (tileY + 1) * TileMap.tileHeight - halfHeight - 1;
            break;

        case 3:
            boolean leftTop = TileMap.getInstance().canMove((pixelX - amount) - halfWidth, pixelY - halfHeight, moveState);
            boolean leftMiddle = TileMap.getInstance().canMove((pixelX - amount) - halfWidth, pixelY, moveState);
            boolean leftBottom = TileMap.getInstance().canMove((pixelX - amount) - halfWidth, pixelY + halfHeight, moveState);
            if(leftTop && leftMiddle && leftBottom)
                pixelX -= amount;
            else
                pixelX = tileX * TileMap.tileWidth + halfWidth + 1;
            break;
        }
    }

    /**
     * Stops running effects 4 through 8 by dequeuing them and zeroing timer and value; effects 0-3
     * and 9-11, and any negative timer, stay. Since startDash needs effect 4 running, it does
     * nothing afterwards until effect 4 is set again.
     */
    public final void  clearMidEffects()
    {
        for(int i = 0; i < effectTimers.length; i++)
            if(effectTimers[i][0] > 0 && i > 3 && i < 9)
            {
                removeFromQueue((byte)indexInQueue(i));
                effectTimers[i][0] = 0;
                effectTimers[i][1] = 0;
            }

    }
    
    /**
     * Replaces the arrays allocated at the field declarations with fresh ones. Queue slots start
     * at 0, not -1, until clearQueue runs. Every animation index starts at -1, so updateAnimation
     * yields status -1 until loadAnimationFrames has run for the type.
     */
    public PathMover()
    {
        active = false;
        dirty = false;
        shiftAmount = 0;
        dashTimer = 0;
        counter = 0;
        stepLength = 0;
        stepOffset = 0;

        pathFinder = new PathFinder();

        blocked = false;
        owner = null;
        halfWidth = 0;
        halfHeight = 0;
        spriteHeight = 0;
        tileX = 0;
        tileY = 0;
        pixelX = 0;
        pixelY = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        lastX = 0;
        lastY = 0;
        moving = false;
        enabled = true;
        type = 0;
        id = 0;
        status = 0;
        statusTimer = 0;
        statusCounter = 0;
        done = false;
        flagO = false;
        flagBm = false;
        tiles = null;
        routeIndex = 0;
        pathIndex = 0;
        level = 0;
        maxStep = 8;
        blinkTicks = 0;
        waitTicks = 0;
        flagBn = 0;
        variant = 0;
        mode = 0;
        hp = 0;
        mp = 0;
        targetY = 0;
        effectTimers = new short[12][2];
        effectFlags = new short[4][2];
        effectQueue = new short[4];
        queueSize = 0;
        animUp = -1;
        animRight = -1;
        animLeft = -1;
        animIdleA = -1;
        animIdleB = -1;
        animIdleC = -1;
        animDownA = -1;
        animDownB = -1;
        animDownC = -1;
        animAttack = -1;
        animHurt = -1;
        animBlock = -1;
        animSpecial = -1;
        animCast = -1;
        animDie = -1;
        animStun = -1;
        animSkill = -1;
        animRun = -1;
        animJump = -1;
        animFall = -1;
        animExtraA = -1;
        animExtraB = -1;
        animExtraC = -1;
        animExtraD = -1;
        animExtraE = -1;
        animExtraF = -1;
        animExtraG = -1;
        animExtraH = -1;
        animExtraI = -1;
        animExtraJ = -1;
        sprite = null;
        pathStep = 0;
    }

}
