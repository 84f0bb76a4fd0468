/*
 * Runs one scripted event command at a time. start stores the command's short array, where args[0]
 * is a timer and args[1] is the command kind. update is then called once per frame to draw and
 * advance that command until it sets finished. Each kind does its one-time setup under firstRun
 * and its per-frame work after that; for many kinds the isAuto flag skips input and progress while
 * drawing still happens. On finish, the timer value picks how the current event moves on, and the
 * held references are dropped. Fields such as counter, selectedIndex, revealCount and targetPos
 * mean different things to different kinds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance is reused for successive commands. start must come before update, because update
 * reads args[1] on every frame until the command finishes.
 */
public final class EventCommand{
/**
 * Set to 0 when a kind-22 command starts. This class does not read it anywhere else.
 */
public  byte phase;

/**
 * args[0] is the timer and args[1] the command kind; the meaning of later entries depends on the
 * kind. The array is null between commands.
 */
public  short[] args = null;

/**
 * Set true by start. Each kind clears it when its setup block runs, so that setup runs only once
 * per command.
 */
private boolean firstRun = true;
/**
 * Copied from args[0]. A positive value is counted down at the top of update and moves the event
 * on when it reaches zero. A negative value is read after the command finishes to choose the
 * continuation. Kind 5 uses it as its own wait length.
 */
public  short timer = 0;
/**
 * Per-kind step count: repeats left in kind 2, shake frames left in kind 7, and effect progress in
 * kind 9.
 */
public  short counter = 0;
/**
 * Option names in kind 1, and the four reward labels in kind 15.
 */
public String[] options = null;
/**
 * Speaker name in kind 0, menu title in kind 1, and a fixed heading in kind 15.
 */
public String text = "";
/**
 * True when the speaker object reports an alternate direction. Together with promptIndex, it
 * decides whether the name panel is drawn on the right.
 */
public  boolean hasPrompt = false;
public  short promptIndex = -1;

/**
 * Number of choice entries in kind 1, derived from the length of args.
 */
public  byte optionCount = 0;
/**
 * Highlighted choice in kind 1, which also feeds the -2 continuation. Kind 12 reuses it to hold
 * the matched object's index in things.
 */
public  byte selectedIndex = 0;
/**
 * X position of the highlighted option. It slides left and back for names too long for the list.
 */
public short cursorX = 0;
/**
 * Resting x of the highlighted option; it equals the list's left edge.
 */
public  short baseCursorX = 0;
/**
 * True while the long-name slide is moving left, false while it returns right.
 */
public  boolean cursorForward = true;

/**
 * Holds the path from findPath in kind 4 and a single saved point in kinds 6 and 7. In kind 15,
 * row 0 holds the item ids or money amounts for the four reward slots.
 */
public int[][] targetPos = null;
/**
 * Two slots read by kind 0 to decide whether to draw the key arrow. This class only reads levels,
 * progress and ratings, so other code must fill them, including the ratings rows.
 */
public  byte[] levels = new byte[2];
public  byte[] progress = new byte[2];
public  byte[][] ratings = new byte[2][];

public  byte kind;
/**
 * Static, so it is shared by every instance. Kinds 15, 19 and 23 wait until it is at most 1 and
 * set it back to 4 when they finish; nothing in this class lowers it.
 */
public  static byte transitionPhase = 4;

/**
 * Stays true after reset. As a result, later update calls return at once until the next start,
 * which keeps them from touching the nulled args.
 */
public  boolean finished = false;

/**
 * Transition style used by kind 9, from 0 to 7.
 */
public  byte effectType = 0;
/**
 * Counts title characters revealed in kind 1, or frames from 0 to 12 before confirm is accepted in
 * kinds 15, 19 and 23. start does not clear it; those kinds set it back to 0 when they finish.
 */
public  short revealCount = 0;
public CartoonPlayer scene = null;
public static int activeIndex = -1;


public EventCommand() {

}

/**
 * Object found by type and id, in most kinds through findThing(args[2], args[3]). It is null when
 * no match exists.
 */
PathMover actor = null;

/**
 * Only the fields below are cleared. revealCount, selectedIndex, counter and the cursor fields
 * keep their previous values until a kind's setup changes them.
 */
public void start(short[] args) {
    this.args = args;
    finished = false;
    firstRun = true;
    options = null;
    actor = null;
    targetPos = null;
    // The sign of args[0] decides between a frame countdown (positive) and a continuation choice
    // (negative).
    timer = this.args[0];
}



/**
 * Called once per frame. Any RuntimeException is printed, and the rest of that frame is dropped,
 * including the continuation step at the end.
 */
public void update(boolean isAuto) {
	try
	{
        // After a finish, args is null. Returning here keeps the rest of update from reading it.
        if (finished) {
            return;
        }

        // The countdown runs before the command body, so a command with a positive timer can
        // advance the event even while its own body has not finished. The turn command (5) keeps
        // its own countdown instead.
        if (timer > 0 && args[1] != 5) {
            --timer;
            // The event is advanced directly here, without marking the command finished. A timer
            // of 0 matches no continuation case at finish time, so this step does not advance the
            // event twice.
            if (timer == 0) {
                GameCanvas.instance.currentEvent().advance();
            }
        }

        // args[1] selects the command kind. A kind with no case here does nothing and never
        // finishes by itself.
        switch (args[1]) {
       // Kind 0 draws a message box with a name panel. args[2] and args[3] locate the speaker,
       // args[4] is the prompt index, and args[5] is the name index in the current event.
       case 0:
           {
               if (firstRun) {
                   firstRun = false;
                   ScriptCommands.layoutMessageText(this);
                   actor = GameCanvas.findThing(args[2], args[3]);
                   text = GameCanvas.instance.currentEvent().getName(args[5]);

                   if (actor != null) {
                       // The name panel moves to the right only when the speaker reports an
                       // alternate direction and args[4] is not -1.
                       hasPrompt = actor.hasAltDirection();
                       promptIndex = args[4];
                   }
               }
               Graphics gfx = GameCanvas.instance.currentGraphics;
               // The box holds two text lines plus 8 px. With fontLineHeight 16 and screenHeight
               // 320, boxHeight is 40 and boxY is 320 - 40 - 10 = 270.
               int boxHeight = (GameCanvas.fontLineHeight << 1) + 8;
               int boxY = GameCanvas.screenHeight - boxHeight - 10;
               byte glyphWidth = GameCanvas.fontCharWidth;
               InventoryScreen.drawDarkPanel(gfx, 0, boxY, GameCanvas.screenWidth, boxHeight + 3);
               gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               //名字框：有提示时靠右，否则靠左
               if (hasPrompt && promptIndex != -1) {
                   // The panel is as wide as the name plus two character widths; for 4 characters
                   // of width 12 that is 72 px. It sits flush with the right edge, one line height
                   // plus 10 px above the box.
                   InventoryScreen.drawDarkPanel(gfx, GameCanvas.screenWidth - (text.length() * GameCanvas.fontCharWidth + (GameCanvas.fontCharWidth << 1)), boxY - (GameCanvas.fontLineHeight + 10),
                           text.length() * GameCanvas.fontCharWidth + (GameCanvas.fontCharWidth << 1), GameCanvas.fontLineHeight + 10);
                   gfx.setColor(15516745);
                   // The text starts one character width inside the right-hand panel, shifted 2 px
                   // further left.
                   gfx.drawString(text, GameCanvas.screenWidth - (text.length() * GameCanvas.fontCharWidth + GameCanvas.fontCharWidth) - 2, boxY - (GameCanvas.fontLineHeight + 5), 0);
               } else {
                   // The left-hand panel starts at x = 3, and its text starts one character width
                   // further in.
                   InventoryScreen.drawDarkPanel(gfx, 3, boxY - (GameCanvas.fontLineHeight + 10), text.length() * GameCanvas.fontCharWidth + (GameCanvas.fontCharWidth << 1), GameCanvas.fontLineHeight + 10);
                   gfx.setColor(15516745);
                   gfx.drawString(text, 3 + GameCanvas.fontCharWidth, boxY - (GameCanvas.fontLineHeight + 5), 0);
               }
               ScriptCommands.drawMarkedText(this, gfx, glyphWidth, boxY + 3, 15516745);
               boolean showArrow = false;
               // The second slot is checked whenever levels[1] is positive. The arrow shows once
               // progress reaches the last level index and that level's rating is at least 3. For
               // example, with levels[1] = 3 it needs progress[1] >= 2 and ratings[1][2] >= 3.
               if (levels[1] > 0) {
                   if (progress[1] >= levels[1] - 1 && ratings[1][levels[1] - 1] >= 3) {
                       showArrow = true;
                   }
               } else if (progress[0] >= levels[0] - 1 && ratings[0][levels[0] - 1] >= 3) {
                   showArrow = true;
               }
               if (showArrow) {
                   // frameCounter % 3 bobs the arrow down by 0, 1 or 2 px.
                   gfx.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth - GameCanvas.fontCharWidth, GameCanvas.screenHeight - GameCanvas.fontLineHeight - 10 + GameCanvas.frameCounter % 3, 0);
               }
               // This kind never sets finished itself; advanceTextScroll receives the command
               // object on each frame that is not auto.
               if (!isAuto) {
                   GameCanvas.instance.battleState.advanceTextScroll(this);
               }
           }
           break;
       // Kind 1 is a choice menu. args[3] names the title, and from args[4] on the entries come in
       // pairs of (name index, jump position). An array of length 10 gives 3 options named by
       // args[4], args[6] and args[8], whose jump targets are args[5], args[7] and args[9] under
       // the -2 continuation.
       case 1:
            {
               if (firstRun) {
                   firstRun = false;
                   optionCount = (byte) ((args.length - 4) / 2);
                   options = new String[optionCount];

                   // Shift binds more loosely than subtraction, so this is (screenWidth - 11
                   // characters) / 2 plus one character. That is the same x as listX below: with
                   // screenWidth 240 and charWidth 12 it is 54 + 12 = 66.
                   this.baseCursorX = (short)( (GameCanvas.screenWidth-GameCanvas.charWidth*11>>1)+ GameCanvas.charWidth);
                   cursorX = this.baseCursorX;
                   selectedIndex = 0;
                   cursorForward = true;
                   short idx = 0;
                   for (int i = 4; i < args.length; i += 2) {
                       options[idx] = GameCanvas.instance.currentEvent().getName(args[i]);
                       ++idx;
                   }
                   text = GameCanvas.instance.currentEvent().getName(args[3]);
               }
               Graphics gfx = GameCanvas.instance.currentGraphics;
               int boxW = GameCanvas.charWidth * 11;
               // The box has one row per option plus four more, for the title and the spacing
               // around it.
               int boxH = GameCanvas.charHeight * (optionCount + 4);
               int boxX = GameCanvas.screenWidth - boxW >> 1;
               int boxY = (GameCanvas.screenHeight - boxH >> 1) + 5;
               InventoryScreen.drawDarkPanel(gfx, boxX, boxY, boxW, boxH);
               int titleY = boxY + GameCanvas.charHeight;
               Util.setColor(gfx, 16767884);
               //标题逐字显示
               gfx.setClip((GameCanvas.screenWidth >> 1) - text.length() * GameCanvas.charWidth / 2, titleY + 5, GameCanvas.charWidth * revealCount, GameCanvas.charHeight);
               Util.drawText(gfx, text, GameCanvas.screenWidth >> 1, titleY + 5, 17);
               int listY = titleY + (GameCanvas.charHeight << 1);
               int listX = boxX + GameCanvas.charWidth;
               // The list clip is 10 characters minus 5 px wide, so a sliding long name is cut off
               // inside the box.
               gfx.setClip(listX, listY, GameCanvas.charWidth * 10 - 5, GameCanvas.charHeight * optionCount);
               if (revealCount == text.length()) {
                   for (int i = 0; i < optionCount; i++) {
                       Util.setColor(gfx, 16767884);
                       if (selectedIndex == i) {
                           // The selected entry is drawn at cursorX + 5 and the others at listX.
                           // Because cursorX rests at baseCursorX, which equals listX, the
                           // highlighted entry sits 5 px to the right.
                           Util.drawText(gfx, options[i], 5 + cursorX, listY + GameCanvas.charHeight * i, 0);
                       } else {
                           Util.setColor(gfx, 12163175);
                           Util.drawText(gfx, options[i], listX, listY + GameCanvas.charHeight * i, 0);
                       }
                   }
               }
               gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               if (!isAuto) {
                   // One title character appears per frame, and confirm jumps straight to the full
                   // length. The break skips menu input until the reveal is complete.
                   if (revealCount < text.length()) {
                       revealCount++;
                       if (GameCanvas.isConfirmPressed()) {
                           revealCount = (short) text.length();
                       }
                       break;
                   }
                   //过长的选项来回滚动
                   if (options[selectedIndex].length() > 10 && GameCanvas.frameCounter % 2 == 0) {
                       if (cursorForward) {
                           cursorX--;
                           if (cursorX + GameCanvas.font.stringWidth(options[selectedIndex]) < baseCursorX + GameCanvas.charWidth * 10) {
                               cursorForward = false;
                           }
                       } else {
                           cursorX++;
                           if (cursorX >= baseCursorX) {
                               cursorForward = true;
                           }
                       }
                   }
                   // Actions 11 or 2 move up and 13 or 8 move down, both wrapping around the ends.
                   // Any change of selection restarts the slide from the resting position.
                   if (GameCanvas.consumeAction(11) || GameCanvas.consumeAction(2)) {
                       selectedIndex--;
                       if (selectedIndex < 0) {
                           selectedIndex = (byte) (optionCount - 1);
                       }
                       cursorX = baseCursorX;
                       cursorForward = true;
                   } else if (GameCanvas.consumeAction(13) || GameCanvas.consumeAction(8)) {
                       selectedIndex++;
                       if (selectedIndex >= optionCount) {
                           selectedIndex = 0;
                       }
                       cursorX = baseCursorX;
                       cursorForward = true;
                   } else if (!GameCanvas.consumeAction(10) && !GameCanvas.consumeAction(4) && !GameCanvas.consumeAction(12) && !GameCanvas.consumeAction(6) && GameCanvas.isConfirmPressed()) {
                       revealCount = 0;
                       finished = true;
                   }
               }
           }
           break;

       // Kind 2 changes the actor's mode and waits a number of steps. args[4] is the mode (-1
       // keeps the current mode, -99 means blinking), args[5] is the step count and args[6] is the
       // final mode.
       case 2:

           try {
               if (firstRun) {
                   firstRun = false;

                   // The lookup is guarded separately. firstRun is already cleared at this point,
                   // so a failed setup is not retried.
                   try {
                       actor = GameCanvas.findThing(args[2], args[3]);
                       if (actor != null) {
                           if (args[4] != -1 && args[4] != -99) {
                               actor.setMode((byte) args[4]);
                               actor.updateAnimation();
                           }

                           if (args[4] == -99) {
                               actor.moving = false;
                           }
                       }

                       counter = args[5];
                   } catch (RuntimeException ex) {
                       ex.printStackTrace();
                   }
               }

               if (!isAuto) {

                   if (counter > 0) {
                       // With -99, moving is flipped each frame for args[5] frames and then forced
                       // to true. For example, with args[5] = 4 the flag goes true, false, true,
                       // and on the fourth frame it ends true as the command finishes.
                       if (args[4] == -99) {
                           if (actor.moving) {
                               actor.moving = false;
                           } else {
                               actor.moving = true;
                           }
                           counter--;
                       } else {
                           // For other modes, one step is counted per frame in which
                           // actor.isDone() is true, and then mode args[6] is applied. An args[5]
                           // of 0 finishes on the first frame that is not auto.
                           if (actor.isDone()) {
                               counter--;
                            }
                       }
                   }

                   if (counter == 0) {
                       if (args[4] == -99) {
                           actor.moving = true;
                       } else {
                           actor.setMode((byte) args[6]);
                           actor.updateAnimation();
                       }

                       finished = true;
                   }
               }
           } catch (RuntimeException ex) {
               ex.printStackTrace();
           }
           break;
       // Kind 3 plays an animation on the actor. With args[4] = -99, sprite args[5] is loaded and
       // the actor stops moving; with 99, the sprite is loaded and moving is left alone. Any other
       // args[4] is applied as a mode. An args[5] of -1 loads no sprite.
       case 3:
           {
               if (firstRun) {
                   firstRun = false;
                   actor = GameCanvas.findThing(args[2], args[3]);
                   if (actor != null) {
                       if (args[4] == -99) {
                           if (args[5] != -1) {
                               actor.sprite = new AnimatedSprite();
                               actor.sprite.load(args[5]);
                               actor.moving = false;
                           }
                       } else if (args[4] == 99) {
                           if (args[5] != -1) {
                               actor.sprite = new AnimatedSprite();
                               actor.sprite.load(args[5]);
                           }
                       } else {
                           actor.setMode((byte) args[4]);
                           actor.updateAnimation();
                       }
                   }
               }
               Graphics gfx = GameCanvas.instance.currentGraphics;
               gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               switch (args[5]) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                   // Sprites 0 to 5 are drawn at the actor's pixel position minus the TileMap view
                   // offset.
                   if (actor.sprite != null) {
                       actor.sprite.render(gfx, actor.pixelX - TileMap.viewX, actor.pixelY - TileMap.viewY, false, false, false);
                   }
                   break;
               default:
                   break;
               }
               switch (args[5]) {
               // With args[5] = -1, the command finishes on its first frame whatever args[4] is;
               // the ±99 cases also set moving.
               case -1:
                   if (args[4] == -99) {
                       actor.moving = false;
                       finished = true;
                   }
                   if (args[4] == 99) {
                       actor.moving = true;
                       finished = true;
                   }
                   finished = true;
                   break;
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
                   // The command waits for the sprite to finish, and only args[4] of -99 or 99
                   // ends it here; 99 also restores moving.
                   if (actor.sprite.finished) {
                       if (args[4] == -99) {
                           finished = true;
                       }
                       if (args[4] == 99) {
                           actor.moving = true;
                           finished = true;
                       }
                   }
                   break;
               default:
                   break;
               }
           }
           break;
       // Kind 4 walks the actor. With args[4] = 0, the target is tile row args[5], column args[6];
       // a column of -1 means the leading hero's tile. With args[4] = 1, the target is pixel
       // (args[5], args[6]). args[7] = 1 makes the camera follow.
       case 4:
       {
           if (firstRun) {
               firstRun = false;
               int tx = 0;
               int ty = 0;
               switch (args[4]) {
               case 0:
                   if (args[6] != -1) {
                       // The target is the centre of the tile: with tileWidth 16 and column 3, tx
                       // = 48 + 8 = 56.
                       tx = args[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                       ty = args[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                   } else {
                       tx = GameCanvas.allHeroes[0].tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                       ty = GameCanvas.allHeroes[0].tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                   }
                   break;
               case 1:
                   tx = args[5];
                   ty = args[6];
                   break;
               }
               actor = GameCanvas.findThing(args[2], args[3]);
               if (actor != null) {
                   // The path is computed once. The actor uses mode 1 while walking and goes back
                   // to mode 0 on arrival.
                   targetPos = actor.findPath(tx, ty);
                   actor.pathStep = 1;
                   actor.setMode((byte) 1);
                   actor.updateAnimation();
               }
           }
           if (!isAuto) {
               // No actor to move: the command ends at once.
               if (actor == null) {
                   finished = true;
                   break;
               }
               // The target is recomputed each frame the same way, so a hero target uses the
               // hero's current tile, while the path stays the one built in setup.
               int tx = 0;
               int ty = 0;
               switch (args[4]) {
               case 0:
                   if (args[6] != -1) {
                       tx = args[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                       ty = args[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                   } else {
                       tx = GameCanvas.allHeroes[0].tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                       ty = GameCanvas.allHeroes[0].tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                   }
                   break;
               case 1:
                   tx = args[5];
                   ty = args[6];
                   break;
               }
               // moveAlongPath returns true once the actor arrives.
               boolean done = actor.moveAlongPath(targetPos, tx, ty);
               if (args[7] == 1) {
                   GameCanvas.instance.posX = actor.pixelX;
                   GameCanvas.instance.posY = actor.pixelY;
                   GameCanvas.instance.centerCamera();
               }
               if (done) {
                   actor.setMode((byte) 0);
                   actor.updateAnimation();
                   finished = true;
               }
           }
       }
       break;
       // Kind 5 turns the actor. With args[4] = -1, the actor takes direction args[5]. Otherwise
       // it takes the opposite of object (args[4], args[5])'s direction, mapping 0 to 2, 1 to 3
       // and back. Afterwards it waits timer frames.
       case 5:
           if (firstRun) {
               firstRun = false;
               actor = GameCanvas.findThing(args[2], args[3]);
               if (args[4] == -1) {
                   actor.setDirection((byte) args[5]);
               } else {
                   PathMover target;
                   target = GameCanvas.findThing(args[4], args[5]);
                   //面向目标
                   switch (target.getDirection()) {
                   case 0:
                       actor.setDirection((byte) 2);
                       break;
                   case 1:
                       actor.setDirection((byte) 3);
                       break;
                   case 2:
                       actor.setDirection((byte) 0);
                       break;
                   case 3:
                       actor.setDirection((byte) 1);
                       break;
                   }
               }

               actor.updateAnimation();
           }

           // The top countdown skips this kind. A timer of 3 decrements over three frames and
           // finishes on the fourth, and setting it to -1 makes the continuation advance the
           // event. A timer of 0 finishes on the first frame.
           if (timer > 0) {
               --timer;
           } else {
               finished = true;
               timer = -1;
           }
           break;
       // Kind 6 moves the camera at speed args[5]. args[4] = 1 means pixel (args[2], args[3]); 0
       // means tile row args[2], column args[3], falling through to the hero when args[2] is -1; 3
       // means the hero; 2 means the object. An object that is not found leaves the target at (0,
       // 0).
       case 6: //镜头移动
           {
               if (firstRun) {
                   firstRun = false;
                   targetPos = new int[1][2];
                   switch (args[4]) {
                   case 1:
                       targetPos[0][0] = args[2];
                       targetPos[0][1] = args[3];
                       break;
                   case 0:
                       if (args[2] != -1) {
                           targetPos[0][0] = TileMap.tileWidth * args[3] + (TileMap.tileWidth >> 1);
                           targetPos[0][1] = TileMap.tileHeight * args[2] + (TileMap.tileHeight >> 1);
                           break;
                       }
                       // fall through
                   case 3:
                       targetPos[0][0] = GameCanvas.allHeroes[0].pixelX;
                       targetPos[0][1] = GameCanvas.allHeroes[0].pixelY;
                       break;
                   case 2:
                       actor = GameCanvas.findThing(args[2], args[3]);
                       if (actor != null) {
                           targetPos[0][0] = actor.pixelX;
                           targetPos[0][1] = actor.pixelY;
                       }
                       break;
                   }

                   //镜头防溢出
                   int halfW = GameCanvas.screenWidth >> 1;
                   int halfH = GameCanvas.screenHeight >> 1;
                   // Before moving, each check passes Util.inRect the camera position and a
                   // half-screen-sized rectangle at x 0 or maxX and y 0 or maxY. The checks cover
                   // top-left, top-right, bottom-right and bottom-left in that order. The first
                   // true result sets posX/posY to that corner's limit, where a screen centred
                   // there just fits the map.
                   if (Util.inRect(GameCanvas.instance.posX, GameCanvas.instance.posY, 0, 0, halfW, halfH)) {
                       GameCanvas.instance.posX = halfW;
                       GameCanvas.instance.posY = halfH;
                   } else {
                       // maxX is the map width minus half a screen: 40 columns of 16 px with a 240
                       // px screen give 640 - 120 = 520.
                       int maxX = TileMap.getInstance().getLayer(0).columnCount * TileMap.tileWidth - halfW;
                       if (Util.inRect(GameCanvas.instance.posX, GameCanvas.instance.posY, maxX, 0, halfW, halfH)) {
                           GameCanvas.instance.posX = maxX;
                           GameCanvas.instance.posY = halfH;
                       } else {
                           maxX = TileMap.getInstance().getLayer(0).columnCount * TileMap.tileWidth - halfW;
                           int maxY = TileMap.getInstance().getLayer(0).rowCount * TileMap.tileHeight - halfH;
                           if (Util.inRect(GameCanvas.instance.posX, GameCanvas.instance.posY, maxX, maxY, halfW, halfH)) {
                               GameCanvas.instance.posX = maxX;
                               GameCanvas.instance.posY = maxY;
                           } else {
                               maxY = TileMap.getInstance().getLayer(0).rowCount * TileMap.tileHeight - halfH;
                               if (Util.inRect(GameCanvas.instance.posX, GameCanvas.instance.posY, 0, maxY, halfW, halfH)) {
                                   GameCanvas.instance.posX = halfW;
                                   GameCanvas.instance.posY = maxY;
                               }
                           }
                       }
                   }
               }

               // The command finishes once moveTowards reports that the target was reached.
               if (!isAuto && GameCanvas.instance.moveTowards(targetPos[0][0], targetPos[0][1], args[5])) {
                   finished = true;
               }
           }
           break;
       // Kind 7 jitters the view. args[2] and args[3] are the horizontal and vertical ranges, and
       // args[4] is the number of frames. The original view offset is saved first.
       case 7: //屏幕震动
           {
               if (firstRun) {
                   firstRun = false;
                   targetPos = new int[1][2];

                   targetPos[0][0] = TileMap.viewX;
                   targetPos[0][1] = TileMap.viewY;

                   counter = args[4];
               }

               if (!isAuto) {
                   if (counter > 0) {
                       --counter;
                       // Each offset is nextRandom() % range, so its size stays below args[2] or
                       // args[3], and its sign follows nextRandom. The saved origin is restored
                       // exactly at the end.
                       TileMap.viewX = targetPos[0][0] + Util.nextRandom() % args[2];
                       TileMap.viewY = targetPos[0][1] + Util.nextRandom() % args[3];
                   }

                   if (counter == 0) {
                       TileMap.viewX = targetPos[0][0];
                       TileMap.viewY = targetPos[0][1];
                       finished = true;
                   }
               }
           }
           break;
       // Kind 8 ramps shakeAmount. args[2] = 0 ends at 0, and any other value ends at 10. args[3]
       // = 0 sets the final value at once and finishes on the first frame that is not auto;
       // otherwise the ramp starts from the opposite end.
       case 8: //震动
           {
               if (firstRun) {
                   firstRun = false;
                   if (args[2] == 0) {
                       if (args[3] != 0) {
                           GameCanvas.instance.shakeAmount = 10;
                       } else {
                           GameCanvas.instance.shakeAmount = 0;
                       }
                   } else {
                       if (args[3] == 0) {
                           GameCanvas.instance.shakeAmount = 10;
                       } else {
                           GameCanvas.instance.shakeAmount = 0;
                       }
                   }
               }

               if (!isAuto) {
                   if (args[3] == 0) {
                       finished = true;
                   } else if (args[2] == 0) {
                       // A fall goes 10, 6, 2, then -2 clamped to 0, finishing on the third frame.
                       // A rise goes 0, 4, 8, then 12 clamped to 10.
                       GameCanvas.instance.shakeAmount -= 4;
                       if (GameCanvas.instance.shakeAmount <= 0) {
                           GameCanvas.instance.shakeAmount = 0;
                           finished = true;
                       }
                   } else {
                       GameCanvas.instance.shakeAmount += 4;
                       if (GameCanvas.instance.shakeAmount >= 10) {
                           GameCanvas.instance.shakeAmount = 10;
                           finished = true;
                       }
                   }
               }
           }
           break;
       // Kind 9 is a screen transition. args[2] = 0 opens it: counter rises, the black shapes
       // shrink, and screenCleared ends false. Any other args[2] closes it: counter falls, the
       // shapes grow, and screenCleared ends true. args[3] is the effect, or -1 for a random one
       // in the range 0 to 5.
       case 9: //过场效果
           {
               if (firstRun) {
                   firstRun = false;
                   if (args[3] == -1) {
                       effectType = (byte) Util.randomRange(0, 5);
                   } else {
                       effectType = (byte) args[3];
                   }
                   GameCanvas.instance.screenCleared = false;
                   if (args[2] == 0) {
                       counter = 0;
                       if (effectType == 6) {
                           GameCanvas.instance.tempTable = new int[1600];
                           for (int i = 0; i < GameCanvas.instance.tempTable.length; i++) {
                               GameCanvas.instance.tempTable[i] = 0xFF000000;
                           }
                       }

                       if (effectType == 7) {
                           GameCanvas.instance.tempTable = new int[1600];
                           for (int i = 0; i < GameCanvas.instance.tempTable.length; i++) {
                               GameCanvas.instance.tempTable[i] = 0xFF000000;
                           }
                       }
                   } else {
                       switch (effectType) {
                       case 0:
                           counter = 16;
                           break;
                       case 1:
                           counter = 16;
                           break;
                       case 2:
                           // Effects 2 and 4 need screen/16 extra steps for their staggered edges:
                           // with screenWidth 240, effect 2 starts at 31.
                           counter = (short) (16 + GameCanvas.screenWidth / 16);
                           break;
                       case 3:
                           counter = 16;
                           break;
                       case 4:
                           counter = (short) (16 + GameCanvas.screenHeight / 16);
                           break;
                       case 5:
                           counter = 16;
                           break;
                       case 6:
                           counter = 0;
                           // When closing, effects 6 and 7 also start at 0 and count up; the table
                           // is filled step by step below.
                           GameCanvas.instance.tempTable = new int[1600];
                           break;
                       case 7:
                           counter = 0;
                           GameCanvas.instance.tempTable = new int[1600];
                           break;
                       }
                   }
               }

               GameCanvas.instance.currentGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               GameCanvas.instance.currentGraphics.setColor(0);
               switch (effectType) {
               case 0:
               {
                   // The screen is split into 16 px cells, with one extra row and column to cover
                   // the remainder. Effect 0 draws a square of side 16 - counter, offset by
                   // counter / 2, so it shrinks to the cell centre. At counter 16 the width is 0,
                   // and MIDP fillRect draws nothing for a width or height of zero or less.
                   for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                       for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {
                           GameCanvas.instance.currentGraphics.fillRect((x << 4) + (counter / 2), (y << 4) + (counter / 2), 16 - counter, 16 - counter);
                       }
                   }
               }
               break;
           case 1:
           {
               for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                   for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {
                       // Effect 1 shrinks each square toward the top-left of its cell.
                       GameCanvas.instance.currentGraphics.fillRect((x << 4), (y << 4), 16 - counter, 16 - counter);
                   }
               }
           }
           break;
           case 2:
           {
               for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {
                   // In effect 2, column x is 16 - counter + W/16 - x wide. With W = 240 and
                   // counter = 16, column 0 is 15 px and column 15 is 0 px, so the right-hand
                   // columns vanish first, and all are gone at counter 31.
                   GameCanvas.instance.currentGraphics.fillRect((x << 4), 0, 16 - counter + GameCanvas.screenWidth / 16 - x, GameCanvas.screenHeight);
               }
           }
           break;
           case 3:
           {
               for (int x = 0; x < GameCanvas.screenWidth / 16 + 1; x++) {
                   // Effect 3 shrinks full-height strips toward the centre of each column.
                   GameCanvas.instance.currentGraphics.fillRect((x << 4) + (counter / 2), 0, 16 - counter, GameCanvas.screenHeight);
               }
           }
           break;
           case 4:
           {
               for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                   // Effect 4 is effect 2 on rows: bands are staggered by row, and the lower bands
                   // vanish first.
                   GameCanvas.instance.currentGraphics.fillRect(0, (y << 4), GameCanvas.screenWidth, 16 - counter + GameCanvas.screenHeight / 16 - y);
               }
           }
           break;
           case 5:
           {
               for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                   // Effect 5 shrinks full-width bands toward the centre of each row; effects 6
                   // and 7 draw the same bands.
                   GameCanvas.instance.currentGraphics.fillRect(0, (y << 4) + (counter / 2), GameCanvas.screenWidth, 16 - counter);
               }
           }
           break;
           case 6:
           {
               for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                   GameCanvas.instance.currentGraphics.fillRect(0, (y << 4) + (counter / 2), GameCanvas.screenWidth, 16 - counter);
               }
           }
           break;
           case 7:
           {
               for (int y = 0; y < GameCanvas.screenHeight / 16 + 1; y++) {
                   GameCanvas.instance.currentGraphics.fillRect(0, (y << 4) + (counter / 2), GameCanvas.screenWidth, 16 - counter);
               }
           }
           break;
           }

           if (!isAuto) {
               // For effects 6 and 7, counter rises in both directions, and each step refills all
               // 1600 entries. When opening, the top byte steps down from 0xE6 to 0 by 0x19 over
               // steps 1 to 10; when closing, it steps up from 0 to 0xE6. The command finishes
               // when counter passes 10, on the eleventh frame, and drops the table.
               if (effectType == 6 || effectType == 7) {
                   //渐变：逐步改变遮罩透明度
                   counter++;
                   if (args[2] == 0) {
                       for (int i = 0; i < GameCanvas.instance.tempTable.length; i++) {
                           switch (counter) {
                           case 1:
                               GameCanvas.instance.tempTable[i] = 0xE6000000;
                               break;
                           case 2:
                               GameCanvas.instance.tempTable[i] = 0xCD000000;
                               break;
                           case 3:
                               GameCanvas.instance.tempTable[i] = 0xB4000000;
                               break;
                           case 4:
                               GameCanvas.instance.tempTable[i] = 0x9B000000;
                               break;
                           case 5:
                               GameCanvas.instance.tempTable[i] = 0x82000000;
                               break;
                           case 6:
                               GameCanvas.instance.tempTable[i] = 0x69000000;
                               break;
                           case 7:
                               GameCanvas.instance.tempTable[i] = 0x50000000;
                               break;
                           case 8:
                               GameCanvas.instance.tempTable[i] = 0x37000000;
                               break;
                           case 9:
                               GameCanvas.instance.tempTable[i] = 0x1E000000;
                               break;
                           case 10:
                               GameCanvas.instance.tempTable[i] = 0;
                               break;
                           }
                       }

                       if (counter > 10) {
                           GameCanvas.instance.tempTable = null;
                           finished = true;
                           GameCanvas.instance.screenCleared = false;
                       }
                   } else {
                       for (int i = 0; i < GameCanvas.instance.tempTable.length; i++) {
                           switch (counter) {
                           case 1:
                               GameCanvas.instance.tempTable[i] = 0;
                               break;
                           case 2:
                               GameCanvas.instance.tempTable[i] = 0x1E000000;
                               break;
                           case 3:
                               GameCanvas.instance.tempTable[i] = 0x37000000;
                               break;
                           case 4:
                               GameCanvas.instance.tempTable[i] = 0x50000000;
                               break;
                           case 5:
                               GameCanvas.instance.tempTable[i] = 0x69000000;
                               break;
                           case 6:
                               GameCanvas.instance.tempTable[i] = 0x82000000;
                               break;
                           case 7:
                               GameCanvas.instance.tempTable[i] = 0x9B000000;
                               break;
                           case 8:
                               GameCanvas.instance.tempTable[i] = 0xB4000000;
                               break;
                           case 9:
                               GameCanvas.instance.tempTable[i] = 0xCD000000;
                               break;
                           case 10:
                               GameCanvas.instance.tempTable[i] = 0xE6000000;
                               break;
                           }
                       }

                       if (counter > 10) {
                           GameCanvas.instance.tempTable = null;
                           finished = true;
                           GameCanvas.instance.screenCleared = true;
                       }
                   }
               } else if (args[2] == 0) {
                   switch (effectType) {
                   case 0:
                   case 1:
                   case 3:
                   case 5:
                       counter++;
                       if (counter > 16) {
                           counter = 16;
                           finished = true;
                           GameCanvas.instance.screenCleared = false;
                       }
                       break;
                   case 2:
                       counter++;
                       if (counter > 16 + GameCanvas.screenWidth / 16) {
                           counter = (short) (16 + GameCanvas.screenWidth / 16);
                           finished = true;
                           GameCanvas.instance.screenCleared = false;
                       }
                       break;
                   case 4:
                       counter++;
                       if (counter > 16 + GameCanvas.screenHeight / 16) {
                           counter = (short) (16 + GameCanvas.screenHeight / 16);
                           finished = true;
                           GameCanvas.instance.screenCleared = false;
                       }
                       break;
                   }
               } else {
                   // When closing, the count falls past zero and is clamped to 0. For effect 0,
                   // starting at 16 it finishes on the seventeenth frame.
                   counter--;
                   if (counter < 0) {
                       counter = 0;
                       finished = true;
                       GameCanvas.instance.screenCleared = true;
                   }
               }
           }
       }
       break;
       // Kind 10 places the actor at (args[4], args[5]) facing args[6], and centres the camera on
       // it when args[7] = 1. It finishes on the same frame even when the object is not found.
       case 10:
           if (firstRun) {
              firstRun = false;
              actor = GameCanvas.findThing(args[2], args[3]);
              if (actor != null) {
                  actor.setPosition(args[4], args[5]);
                  actor.setDirection((byte) args[6]);
                  actor.updateAnimation();
                  if (args[7] == 1) {
                      GameCanvas.instance.posX = actor.pixelX;
                      GameCanvas.instance.posY = actor.pixelY;
                      GameCanvas.instance.centerCamera();
                  }
              }
              finished = true;
           }
           break;
       // Kind 11 stores 30 in entry 10 of exit zone args[2] and finishes at once.
       case 11:
           if (firstRun) {
               firstRun = false;
               GameCanvas.instance.exitZones[args[2]][10] = 30;
               finished = true;
           }
           break;
       // Kind 12 activates object type args[2], id args[3] through setMode(args[4], args[5]). The
       // search runs from the end, so the last matching entry in things is used.
       case 12:
       {
          if (firstRun) {
              firstRun = false;
              boolean handled = false;
              for (int i = GameCanvas.instance.things.length - 1; i >= 0; i--) {
                  if (GameCanvas.instance.things[i].type == args[2] && GameCanvas.instance.things[i].id == args[3]) {
                      selectedIndex = (byte) i;
                      // The object with the type and id from args[2] and args[3] is stored in
                      // selectedIndex. If activating it does not finish the command at once, it is
                      // updated each frame until its mode changes.
                      finished = GameCanvas.instance.things[i].setMode(args[4], args[5]);
                      handled = true;
                      break;
                  }
              }

              // When args[2] is 0, BoxPusher.linked becomes true only for args[6] = 0, and false
              // for any other value.
              if (args[2] == 0) {
                  switch (args[6]) {
                  case 0:
                      BoxPusher.linked = true;
                      break;
                  default:
                      BoxPusher.linked = false;
                      break;
                  }
              }

              // If no object matches, the state is written to the store with value args[5] and the
              // command finishes.
              if (!handled) {
                  BoxPusher.writeStore(args[2], args[3], args[5]);
                  finished = true;
              }
          }

          if (!isAuto && !finished) {
              byte oldMode = GameCanvas.instance.things[selectedIndex].mode;
              GameCanvas.instance.things[selectedIndex].update();
              if (oldMode != GameCanvas.instance.things[selectedIndex].mode) {
                  finished = true;
              }
          }
       }
       break;
       // Kind 13 gives the last matching object 30 wait ticks, and finishes whether or not a match
       // was found.
       case 13:
           if (firstRun) {
               firstRun = false;
               for (int i = GameCanvas.instance.things.length - 1; i >= 0; i--) {
                   if (GameCanvas.instance.things[i].type == args[2] && GameCanvas.instance.things[i].id == args[3]) {
                       GameCanvas.instance.things[i].waitTicks = 30;
                       break;
                   }
               }
               finished = true;
           }
           break;
       // Kind 14 changes map. It runs only on a frame that is not auto; in auto mode firstRun
       // stays true and the command waits. args[2] is the map, args[3] and args[4] are the row and
       // column, and args[5] is the hero's facing.
       case 14:
           if (firstRun && !isAuto) {
               firstRun = false;

               GameCanvas.mapIndex = args[2];
               // The hero's pixel position is the centre of the target tile, and tileX/tileY are
               // set to match.
               GameCanvas.allHeroes[0].pixelX = args[4] * TileMap.tileWidth + TileMap.tileWidth / 2;
               GameCanvas.allHeroes[0].pixelY = args[3] * TileMap.tileHeight + TileMap.tileHeight / 2;
               GameCanvas.allHeroes[0].tileY = args[3];
               GameCanvas.allHeroes[0].tileX = args[4];
               GameCanvas.allHeroes[0].setMode((byte) 0);
               GameCanvas.allHeroes[0].setDirection((byte) args[5]);
               GameCanvas.allHeroes[0].updateAnimation();
               GameCanvas.instance.nextState = 0;
               GameCanvas.setState((byte) 9);
               finished = true;
           }
           break;
       // Kind 15 grants rewards. Slot 0 is the main reward and slots 1 to 3 are extra items;
       // unused slots keep an empty label and a 0 id.
       case 15: //获得物品
       {
          if (firstRun) {
              firstRun = false;
              text = "\u83b7\u5f97\u7269\u54c1";
              options = new String[4];
              targetPos = new int[1][4];
              for (int i = 1; i < 4; i++) {
                  options[i] = "";
                  targetPos[0][i] = 0;
              }
              // With a nonzero args[2], rewards come from object type args[3], id args[4]. That
              // object is set to mode 1 and stored with value 1.
              if (args[2] != 0) {
                  for (int i = GameCanvas.instance.things.length - 1; i >= 0; i--) {
                      if (GameCanvas.instance.things[i].type == args[3] && GameCanvas.instance.things[i].id == args[4]) {
                          GameCanvas.instance.things[i].mode = 1;
                          BoxPusher.writeStore(args[3], args[4], 1);
                          // data[4] equal to 0 means an item id is in data[5]; any other value
                          // means data[5] is an amount of money.
                          if (GameCanvas.instance.things[i].data[4] == 0) {
                              targetPos[0][0] = GameCanvas.instance.things[i].data[5];
                              options[0] = ScriptCommands.itemCategoryPrefix(targetPos[0][0]) + RoleData.getItemName(GameCanvas.instance.things[i].data[5])[0];
                              RoleData.addItem((short) targetPos[0][0], (short) 1);
                          } else {
                              targetPos[0][0] = GameCanvas.instance.things[i].data[5];
                              options[0] = "\u91d1\u94b1";
                              RoleData.money += targetPos[0][0];
                          }
                          if (GameCanvas.instance.things[i].type == 5) {
                              // Only type-5 objects add extra items, from data[6] and data[7].
                              for (int j = 1; j < 3; j++) {
                                  if (GameCanvas.instance.things[i].data[j + 5] > 0) {
                                      targetPos[0][j] = GameCanvas.instance.things[i].data[j + 5];
                                      options[j] = ScriptCommands.itemCategoryPrefix(targetPos[0][j]) + RoleData.getItemName(GameCanvas.instance.things[i].data[j + 5])[0];
                                      RoleData.addItem((short) targetPos[0][j], (short) 1);
                                  }
                              }
                          }
                          break;
                      }
                  }
              } else {
                  // With args[2] = 0, rewards come from args: args[3] = 0 means item id args[4],
                  // and anything else means money amount args[4]. args[5] to args[7], when
                  // positive, add extra item ids.
                  if (args[3] == 0) {
                      targetPos[0][0] = args[4];
                      options[0] = ScriptCommands.itemCategoryPrefix(targetPos[0][0]) + RoleData.getItemName(args[4])[0];
                      RoleData.addItem((short) targetPos[0][0], (short) 1);
                  } else {
                      targetPos[0][0] = args[4];
                      options[0] = "\u91d1\u94b1";
                      RoleData.money += targetPos[0][0];
                  }
                  for (int i = 1; i < 4; i++) {
                      if (args[i + 4] > 0) {
                          targetPos[0][i] = args[i + 4];
                          options[i] = ScriptCommands.itemCategoryPrefix(targetPos[0][i]) + RoleData.getItemName(args[i + 4])[0];
                          RoleData.addItem((short) targetPos[0][i], (short) 1);
                      }
                  }
              }
          }

          ScriptCommands.drawItemPanel(this, GameCanvas.instance.currentGraphics);
          // The command waits for transitionPhase to be at most 1, then counts 12 frames before
          // confirm is accepted. After that it clears revealCount and sets transitionPhase back to
          // 4.
          if (transitionPhase <= 1 && !isAuto) {
              if (revealCount < 12) {
                  ++revealCount;
              }
              if (GameCanvas.isConfirmPressed() && revealCount == 12) {
                  finished = true;
                  revealCount = 0;
                  transitionPhase = 4;
              }
          }
          }
       break;
       // Kind 17 moves the camera at once. args[2] = 0 uses pixel (args[3], args[4]), and 1 uses
       // tile row args[3], column args[4]. It finishes on the same frame.
       case 17:
           if (firstRun) {
               firstRun = false;
               switch (this.args[2]) {
               case 0:
                   GameCanvas.instance.posX = args[3];
                   GameCanvas.instance.posY = args[4];
                   GameCanvas.instance.centerCamera();
                   break;
               case 1:
                   GameCanvas.instance.posX = args[4] * TileMap.tileWidth + TileMap.tileWidth / 2;
                   GameCanvas.instance.posY = args[3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                   GameCanvas.instance.centerCamera();
                   break;
               }
               finished = true;
           }
           break;
       // Kinds 43, 31 and 34 only clear firstRun and never set finished here.
       case 43:
	         {
	             if (firstRun) {
	             	 firstRun = false;
	             }
	         }
		     break;
       // Kind 18 builds the menu entries once, then waits until GameCanvas.battleStep equals 1.
       case 18:
       {
           if (firstRun) {
               firstRun = false;
               ScriptCommands.initMenuEntries(this);
           }

            if (GameCanvas.battleStep == 1) {
                finished = true;
            }
       }
       break;
       // In kind 19, only args[2] = -1 does anything: lines are split from text args[3], the box
       // is drawn, and the same 12-frame confirm wait as kind 15 applies. Any other args[2] never
       // finishes here.
       case 19:
           {
              if (firstRun) {
                  firstRun = false;
                  switch (args[2]) {
                  case -1:
                      ScriptCommands.splitTextLines(this, args[3]);
                      break;
                  }
                  GameCanvas.resetKeys();
              }

              switch (args[2]) {
              case -1:
            	  ScriptCommands.drawTextBox(this, GameCanvas.instance.currentGraphics);
                  break;
              }

              switch (args[2]) {
              case -1:
                  if (!isAuto) {
                      if (transitionPhase <= 1) {
                          if (!isAuto) {
                             if (revealCount < 12) {
                                ++revealCount;
                             }
                             if (GameCanvas.isConfirmPressed() && revealCount == 12) {
                                finished = true;
                                revealCount = 0;
                                transitionPhase = 4;
                             }
                          }
                      }
                  }
                  break;
              }
           }
           break;
       // Kind 20 adds the item entry once; finished is not set here.
       case 20:
           if (firstRun) {
               firstRun = false;
               ScriptCommands.addItemEntry(this);
           }
           break;
       // Kind 21 finishes at once, so only its continuation has an effect.
       case 21:
           if (firstRun) {
               firstRun = false;
               finished = true;
           }
           break;
       case 22:
       {
           if (firstRun) {
               firstRun = false;
               // The image is loaded only while the static field is null; once set, it is kept
               // whatever args[2] is.
               if (ScriptCommands.titleImage == null) {
                   ScriptCommands.titleImage = GameCanvas.loadImage("/chatu" + args[2] + ".png");
               }
               ScriptCommands.layoutDialogText(this);
               GameCanvas.hideButton = true;
               phase = 0;
           }
           ScriptCommands.drawTitleScreen(this, GameCanvas.instance.currentGraphics);
           ScriptCommands.tickTitle(this, isAuto);
           }
           break;
       // Kind 23 builds a lost-item message, then uses the same panel and the same 12-frame
       // confirm wait as kind 15.
       case 23:
       {
          if (firstRun) {
              firstRun = false;
              GameCanvas.instance.battleState.buildLostItemMessage(this);
          }

          ScriptCommands.drawItemPanel(this, GameCanvas.instance.currentGraphics);
          if (transitionPhase <= 1) {
              if (!isAuto) {
                  if (revealCount < 12) {
                      ++revealCount;
                  }
                  if (GameCanvas.isConfirmPressed() && revealCount == 12) {
                      revealCount = 0;
                      finished = true;
                      transitionPhase = 4;
                  }
              }
          }
      }
      break;
       // Kind 27 draws the sprite and advances the cartoon group on every frame, regardless of
       // isAuto.
       case 27:
           if (firstRun) {
               firstRun = false;
               ScriptCommands.initSprite(this);
           }
           ScriptCommands.drawSprite(this, GameCanvas.instance.currentGraphics);
           GameCanvas.instance.battleState.advanceCartoonGroup(this);
           break;
       // Kind 28 captures the screen once, then draws the capture and steps the fade on every
       // frame.
       case 28:
       {
          if (firstRun) {
              firstRun = false;
              ScriptCommands.captureScreen(this);
          }

          ScriptCommands.drawCapturedScreen(this, GameCanvas.instance.currentGraphics);
          ScriptCommands.fadeTransition(this);
       }
       break;
       // Kinds 29, 30, 32, 33 and 41 each make one helper call on their first frame and set no
       // flag here themselves.
       case 29:
           if (firstRun) {
               firstRun = false;

               ScriptCommands.handleMenuChoice(this);
           }
           break;
       case 30:
        if (firstRun) {
          firstRun = false;
          ScriptCommands.waitStep(this);
        }
      break;

      case 31:
          {
              if (firstRun) {
                  firstRun = false;
              }
          }
          break;
      case 32:
      {
         if (firstRun) {
           firstRun = false;
           ScriptCommands.finishStep(this);
         }
      }
      break;
      case 33:
          if (firstRun) {
              firstRun = false;

              ScriptCommands.setPosition(this);
          }
          break;
      case 34:
          {
              if (firstRun) {
                  firstRun = false;
              }
          }
          break;
      // Kind 35 takes a snapshot once, then draws and blurs it on every frame.
      case 35:
      {
          if (firstRun) {
              firstRun = false;
              ScriptCommands.takeSnapshot();
          }

          ScriptCommands.drawSnapshot(GameCanvas.instance.currentGraphics);
          GameCanvas.instance.battleState.blurBuffer(this);
      }
      break;
      // Kind 36 starts an effect once, then updates it each frame, passing isAuto on.
      case 36:
      {
          if (firstRun) {
              firstRun = false;
              ScriptCommands.startEffect(this);
          }
          ScriptCommands.updateEffect(this, isAuto);
      }
      break;
      // Kind 38 prepares the flash buffer once, then draws the tiles and advances the flash each
      // frame.
      case 38:
      {
          if (firstRun) {
              firstRun = false;
              ScriptCommands.initFlashBuffer(this);
          }

          ScriptCommands.drawFlashTiles(GameCanvas.instance.currentGraphics);
          ScriptCommands.flashScreen(this);
      }
      break;
      case 41:
      {
          if (firstRun) {
              firstRun = false;
              ScriptCommands.markDone(this);
          }
      }
      break;
        }

       // The timer chooses the continuation. -1 advances the event; -5 jumps to args[7]; -3 and -6
       // end the event. -2 is the choice branch: args[2] = 1 ends the event, otherwise it jumps to
       // the target paired with the chosen option (selectedIndex 2 gives args[5 + 4] = args[9]),
       // and the choice is recorded as the sub-position. Any other value does nothing here.
       if (finished) {
           switch (timer) {
           case -1:
               GameCanvas.instance.currentEvent().advance();
               break;
           case -5:
               GameCanvas.instance.currentEvent().setPosition(args[7]);
               break;
           case -2:
               if (args[2] == 1) {
                   GameCanvas.instance.currentEvent().skipToEnd();
               } else {
                   GameCanvas.instance.currentEvent().setPosition(args[5 + (selectedIndex << 1)]);
               }

               GameCanvas.instance.currentEvent().setSubPosition(selectedIndex);
               break;
           case -6: //完成当前事件
               GameCanvas.instance.currentEvent().skipToEnd();
               break;
           case -3:
               GameCanvas.instance.currentEvent().skipToEnd();
               break;
           }

           // finished stays true through reset, so nothing more runs until the next start. Keys
           // are cleared after every finish.
           reset();
           GameCanvas.resetKeys();
       }
       }
	catch(RuntimeException e)
	{
		e.printStackTrace();
	}
    }

    /**
     * Clears only the references. finished, timer, counter, revealCount and selectedIndex keep
     * their values until the next command sets them.
     */
    private void reset() {
        args = null;
        options = null;
        actor = null;
        targetPos = null;
    }




}
