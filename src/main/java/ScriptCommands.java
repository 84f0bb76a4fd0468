import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptCommands {

   /**
    * Picture drawn by drawTitleScreen at y 75 with the text lines under it; tickTitle sets it to
    * null when the title is dismissed, so it must be set again before drawTitleScreen runs for
    * another title.
    */
   public static Image titleImage;
   /**
    * Blur passes left for blurBuffer. It counts 20 down to 0 and is put back to 20 when the blur
    * finishes, so the next blur is again 20 passes long.
    */
   private int fadeCounter = 20;
   private int groupLoops = 0;

   /**
    * Advances only after the current group's animation has ended. It re-selects the group in
    * args[6] until groupLoops reaches args[3], then resets the counter to 0 and finishes.
    * groupLoops is its own counter, apart from the fadeCounter that blurBuffer counts down.
    */
   public final void advanceCartoonGroup(EventCommand cmd) {
	  // animationEnded is written by drawSprite after each frame step, so loops are only counted
	  // while the sprite is drawn. With args[3] = 2 the group plays three times: two ends
	  // re-select args[6], and the third end finishes.
	  if (cmd.scene.animationEnded) {
		 if (groupLoops < cmd.args[3]) {
			++groupLoops;
			cmd.scene.setGroup(cmd.args[6]);
		 } else {
			groupLoops = 0;
			cmd.finished = true;
		 }
	  }
   }

   /**
    * Draws one frame of the command's cartoon centred on a map tile and shifted by pixel offsets,
    * then steps the animation. It needs cmd.scene from initSprite; args[4] is the tile row,
    * args[5] the column, args[7] a rightward and args[8] an upward shift, and args[9] and args[10]
    * flip when non-zero.
    */
   public static void drawSprite(EventCommand cmd, Graphics g) {
	  g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	  // Tile centre in world pixels minus the view origin gives screen pixels; with 16-pixel
	  // tiles, args[5] = 2, viewX = 10 and args[7] = 0, x = 2*16 + 8 - 10 + 0 = 30.
	  int x = cmd.args[5] * TileMap.tileWidth + TileMap.tileWidth / 2 - TileMap.viewX + cmd.args[7];
	  // args[8] is subtracted, so positive values lift the sprite.
	  int y = cmd.args[4] * TileMap.tileHeight + TileMap.tileHeight / 2 - TileMap.viewY - cmd.args[8];
	  CartoonPlayer player = cmd.scene;
	  boolean flipX = cmd.args[9] != 0;
	  boolean flipY = cmd.args[10] != 0;
	  Cartoon table = player.cartoon;
	  Cartoon.drawFrame(g, table.images, table, player.getCurrentImageIndex(), x, y, flipX, flipY);
	  // The frame is advanced after drawing, and the end flag stored here is what
	  // advanceCartoonGroup waits on.
	  player.animationEnded = player.advanceFrame();
   }

   public static void initSprite(EventCommand cmd) {
	  // Sets up the player for drawSprite: the effect cartoon is picked by args[2] and the
	  // starting group by args[6], the same group advanceCartoonGroup later re-selects.
	  cmd.scene = new CartoonPlayer(BattleScene.getEffectCartoon(cmd.args[2]));
	  cmd.scene.setGroup(cmd.args[6]);
   }

   /**
    * Prepares a flash: counter takes args[2], which decides how many toggles flashScreen makes,
    * and a 1600-entry pixel block (40 by 40, as drawFlashTiles reads it) is filled with the colour
    * held in EventCommand.activeIndex.
    */
   public static void initFlashBuffer(EventCommand cmd) {
	  cmd.counter = cmd.args[2];
	  GameCanvas.instance.tempTable = new int[1600];

	  for(int i = 0; i < GameCanvas.instance.tempTable.length; ++i) {
		 GameCanvas.instance.tempTable[i] = EventCommand.activeIndex;
	  }
   }

   /**
    * One flash tick: toggles the shared colour, refills the block with it and counts down. The
    * toggle only happens when activeIndex holds one of the two listed values; any other value is
    * kept and just copied again.
    */
   public static void flashScreen(EventCommand cmd) {
	  // toggle between black and white
	  switch(EventCommand.activeIndex) {
	  case -16777216:
		 EventCommand.activeIndex = -1;
		 break;
	  case -1:
		 EventCommand.activeIndex = -16777216;
	  }

	  for(int i = 0; i < GameCanvas.instance.tempTable.length; ++i) {
		 GameCanvas.instance.tempTable[i] = EventCommand.activeIndex;
	  }

	  // With args[2] = 3 the calls run the counter 3, 2, 1, 0 and the fifth call finishes, so
	  // there are args[2] + 1 toggles. Finishing drops tempTable, so drawFlashTiles is only valid
	  // before that call.
	  if (cmd.counter > 0) {
		 --cmd.counter;
	  } else {
		 GameCanvas.instance.tempTable = null;
		 cmd.counter = 0;
		 cmd.finished = true;
	  }

   }

   /**
    * Covers a 240 by 320 area with the 40 by 40 flash block: 6 columns times 40 and 8 rows times
    * 40. It reads tempTable, so it must run between initFlashBuffer and the finishing flashScreen
    * tick.
    */
   public static void drawFlashTiles(Graphics g) {
	  g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	  g.setColor(0);

	  for(int row = 0; row < 8; ++row) {
		 for(int col = 0; col < 6; ++col) {
			// Scan length 40 matches the block width; processAlpha true makes the block's alpha
			// bits count when drawing.
			g.drawRGB(GameCanvas.instance.tempTable, 0, 40, col * 40, row * 40, 40, 40, true);
		 }
	  }

   }

   /**
    * Splits names[textIndex] of the current script event into 8-character lines stored in
    * cmd.options, the list drawTextBox draws.
    */
   public static void splitTextLines(EventCommand cmd, short textIndex) {
	  try {
		 ScriptPlayer event = GameCanvas.instance.currentEvent();
		 String name = event.names[textIndex];
		 byte lineCount = 1;
		 // Line count is the length divided by 8, rounded up: 19 characters give 19/8 = 2 plus 1
		 // for the remainder 3, so 3 lines. Names of 8 or fewer characters, the empty one
		 // included, stay at one line.
		 if (name.length() > 8) {
			lineCount = (byte)(name.length() / 8);
			if (name.length() % 8 != 0) {
			   ++lineCount;
			}
		 }

		 cmd.options = new String[lineCount];

		 for(int i = 0; i < lineCount; ++i) {
			if (i == lineCount - 1) {
			   // The last line takes everything left, so with 19 characters the slices are 0 to 8,
			   // 8 to 16 and 16 to 19.
			   cmd.options[i] = name.substring(i << 3);
			} else {
			   cmd.options[i] = name.substring(i << 3, (i << 3) + 8);
			}
		 }
	  } catch (RuntimeException ex) {
		 // A bad textIndex or a null name is caught here with a printed trace, leaving cmd.options
		 // as it was.
		 ex.printStackTrace();
	  }
   }

   /**
    * Draws a centred dark box holding cmd.options, with a bobbing key image once revealCount is
    * 12, and the text only when no grow transition is running. Height is two character rows more
    * than the line count; width is 10 characters unless the line count needs more.
    */
   public static void drawTextBox(EventCommand cmd, Graphics g) {
	  int boxHeight = GameCanvas.charHeight * (cmd.options.length + 2);
	  int boxWidth = GameCanvas.charWidth * 10;
	  int top = GameCanvas.screenHeight / 2 - boxHeight / 2;
	  int left = GameCanvas.screenWidth / 2 - boxWidth / 2;
	  // Grow transition: each draw decrements transitionPhase and divides the box size and its
	  // distance from the screen centre by it. With transitionPhase 3 the first draw uses 2,
	  // giving half size, and the next uses 1, giving full size.
	  if (EventCommand.transitionPhase > 1) {
		 --EventCommand.transitionPhase;
		 left = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - left) / EventCommand.transitionPhase;
		 top = (GameCanvas.screenHeight >> 1) - ((GameCanvas.screenHeight >> 1) - top) / EventCommand.transitionPhase;
		 boxWidth /= EventCommand.transitionPhase;
		 boxHeight /= EventCommand.transitionPhase;
	  }

	  // The width becomes (lines + 2) character widths when that is at least the computed width;
	  // with 8 lines and no transition both are 10 widths, and with 9 lines the box widens to 11.
	  if ((cmd.options.length + 2) * GameCanvas.charWidth >= boxWidth) {
		 InventoryScreen.drawDarkPanel(g, left, top, (cmd.options.length + 2) * GameCanvas.charWidth, boxHeight);
		 if (cmd.revealCount == 12) {
			// Anchor 17 is HCENTER|TOP; frameCounter % 3 moves the image down 0 to 2 pixels so it
			// bobs.
			g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, top + boxHeight - InventoryScreen.keyPadImage.getHeight() + GameCanvas.frameCounter % 3, 17);
		 }
	  } else {
		 InventoryScreen.drawDarkPanel(g, left, top, boxWidth, boxHeight);
		 if (cmd.revealCount == 12) {
			g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth >> 1, top + boxHeight - InventoryScreen.keyPadImage.getHeight() + GameCanvas.frameCounter % 3, 17);
		 }
	  }

	  // Text waits until the transition has reached phase 1, so it is not drawn inside a box that
	  // is still growing.
	  if (EventCommand.transitionPhase <= 1) {
		 Util.setColor(g, 16767884);

		 for(short line = 0; line < cmd.options.length; ++line) {
			Util.drawText(g, cmd.options[line], GameCanvas.screenWidth / 2, top + 8 + (3 + GameCanvas.charHeight) * line, 17);
		 }
	  }

   }

   /**
    * Title tick: counts phase and ends the command on confirm. The paused flag skips the whole
    * tick, the count included.
    */
   public static void tickTitle(EventCommand cmd, boolean paused) {
	  if (paused) {
		 return;
	  }
	  ++cmd.phase;
	  // Past 100 the count wraps to 20, not 0, so once it has passed 15 it stays above 15, and
	  // confirm stays accepted and the key image stays shown.
	  if (cmd.phase > 100) {
		 cmd.phase = 20;
	  }

	  // Confirm is ignored until phase has passed 15.
	  if (cmd.phase > 15 && GameCanvas.isConfirmPressed()) {
		 titleImage = null;
		 cmd.options = null;
		 GameCanvas.hideButton = false;
		 cmd.finished = true;
	  }
   }

   /**
    * Clears the screen, draws titleImage at y 75 and cmd.options centred under it one character
    * row apart, plus the key image in the lower right corner once phase passes 15. titleImage and
    * cmd.options must both be non-null while this runs.
    */
   public static void drawTitleScreen(EventCommand cmd, Graphics g) {
	  g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	  g.setColor(0);
	  g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	  g.drawImage(titleImage, 0, 75, 0);
	  g.setColor(16767884);

	  for(short line = 0; line < cmd.options.length; ++line) {
		 Util.drawText(g, cmd.options[line], GameCanvas.screenWidth >> 1, 75 + titleImage.getHeight() + line * GameCanvas.charHeight, 17);
	  }

	  if (cmd.phase > 15) {
		 // phase % 3 lifts the image 0 to 2 pixels as phase counts.
		 g.drawImage(InventoryScreen.keyPadImage, GameCanvas.screenWidth - InventoryScreen.keyPadImage.getWidth(), GameCanvas.screenHeight - InventoryScreen.keyPadImage.getHeight() - cmd.phase % 3, 0);
	  }

   }

   /**
    * Changes the party: args[4] 0 adds hero args[2], args[4] 1 removes it, and any other value
    * changes nothing; in every case the sprite list is rebuilt and the command finishes.
    */
   public static void addItemEntry(EventCommand cmd) {
	  if (cmd.args[4] == 0) {
		 if (GameCanvas.allHeroes[cmd.args[2]] == null) {
			GameCanvas.allHeroes[cmd.args[2]] = new Hero();
			// A hero not created yet is placed on hero 0's tile; enterArea receives tileY before
			// tileX, then args[5] and 3.
			GameCanvas.allHeroes[cmd.args[2]].enterArea(cmd.args[2], GameCanvas.allHeroes[0].tileY, GameCanvas.allHeroes[0].tileX, cmd.args[5], 3);
			// appendElement receives the current length as the position, so the hero goes at the
			// end of activeParty.
			GameCanvas.activeParty = Util.appendElement(GameCanvas.activeParty, (short)GameCanvas.activeParty.length, GameCanvas.allHeroes[cmd.args[2]]);
		 } else {
			GameCanvas.activeParty = Util.appendElement(GameCanvas.activeParty, (short)GameCanvas.activeParty.length, GameCanvas.allHeroes[cmd.args[2]]);
		 }
	  }

	  if (cmd.args[4] == 1) {
		 GameCanvas.removeHero(cmd.args[2]);
	  }

	  // Rebuilt after either change so the map sprites follow the new party.
	  GameCanvas.instance.buildSpriteList();
	  cmd.finished = true;
   }

   /**
    * Sets up a battle from the command: args[2] becomes the party size and, when non-zero, sets
    * hasNextStage; args[3] is the number of enemies, all at level args[4]. Enemy i takes its type
    * from args[5 + i], so with args[3] = 2 the types come from args[5] and args[6].
    */
   public static void initMenuEntries(EventCommand cmd) {
	  GameCanvas.escapedIndex = -1;
	  GameCanvas.partySize = (byte)cmd.args[2];
	  BattleScene.hasNextStage = cmd.args[2] != 0;
	  BattleScene.enemies = new Hero[cmd.args[3]];

	  for(short index = 0; index < BattleScene.enemies.length; ++index) {
		 BattleScene.enemies[index] = new Hero();
		 BattleScene.enemies[index].type = cmd.args[index + 4 + 1];
		 BattleScene.enemies[index].level = cmd.args[4];
	  }

	  GameCanvas.escapedIndex = -1;
	  GameCanvas.battleStep = 1;
   }

   /**
    * Starts walking the actor found by args[2] and args[3] toward a target; updateEffect finishes
    * the walk. args[4] 0 gives a tile target (args[6] column, args[5] row, centred in the tile),
    * args[4] 1 a pixel target (args[5], args[6]), and any other value leaves the target at 0, 0.
    */
   public static void startEffect(EventCommand cmd) {
	  int targetX = 0;
	  int targetY = 0;
	  switch(cmd.args[4]) {
	  case 0:
		 // args[6] = -1 targets the centre of hero 0's current tile instead; with 16-pixel tiles
		 // and hero 0 at column 4, targetX = 4*16 + 8 = 72.
		 if (cmd.args[6] != -1) {
			targetX = cmd.args[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
			targetY = cmd.args[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
		 } else {
			targetX = GameCanvas.allHeroes[0].tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
			targetY = GameCanvas.allHeroes[0].tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
		 }
		 break;
	  case 1:
		 targetX = cmd.args[5];
		 targetY = cmd.args[6];
	  }

	  cmd.actor = GameCanvas.findThing(cmd.args[2], cmd.args[3]);
	  // If no actor matches args[2] and args[3], updateEffect finishes the command at once.
	  if (cmd.actor != null) {
		 // The path is kept in cmd.targetPos for moveAlongPath; mode 1 is set before
		 // updateAnimation so the animation follows the new mode from the first frame.
		 cmd.targetPos = cmd.actor.findPath(targetX, targetY);
		 cmd.actor.pathStep = 1;
		 cmd.actor.setMode((byte)1);
		 cmd.actor.updateAnimation();
	  }

   }

   /**
    * Walk tick: moves the actor along the stored path and ends when moveAlongPath reports arrival.
    * Paused ticks do nothing.
    */
   public static void updateEffect(EventCommand cmd, boolean paused) {
	  if (paused) {
		 return;
	  }
	  if (cmd.actor == null) {
		 cmd.finished = true;
		 return;
	  }
	  // The target is worked out again each tick with the same rules as startEffect, so a target
	  // on hero 0's tile follows where hero 0 stands now.
	  int targetX = 0;
	  int targetY = 0;
	  switch(cmd.args[4]) {
	  case 0:
		 if (cmd.args[6] != -1) {
			targetX = cmd.args[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
			targetY = cmd.args[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
		 } else {
			targetX = GameCanvas.allHeroes[0].tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
			targetY = GameCanvas.allHeroes[0].tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
		 }
		 break;
	  case 1:
		 targetX = cmd.args[5];
		 targetY = cmd.args[6];
	  }

	  boolean arrived = cmd.actor.moveAlongPath(cmd.targetPos, targetX, targetY);
	  // args[7] = 1 makes the camera follow: the actor's pixel position becomes the camera
	  // position before centring.
	  if (cmd.args[7] == 1) {
		 GameCanvas.instance.posX = cmd.actor.pixelX;
		 GameCanvas.instance.posY = cmd.actor.pixelY;
		 GameCanvas.instance.centerCamera();
	  }

	  // On arrival mode 0 is restored and the animation refreshed before the command finishes.
	  if (arrived) {
		 cmd.actor.setMode((byte)0);
		 cmd.actor.updateAnimation();
		 cmd.finished = true;
	  }
   }

   /**
    * Opens one of two inventory screens by args[2]: 0 sets state 26 with a fresh selection, 1 sets
    * state 27 with the list at the top, 10 visible rows and a hint text. Any other value leaves
    * the command unfinished and only resets keys.
    */
   public static void handleMenuChoice(EventCommand cmd) {
	  switch(cmd.args[2]) {
	  case 0:
		 InventoryScreen.sceneChanged = true;
		 InventoryScreen.selectedIndex = 0;
		 cmd.finished = true;
		 GameCanvas.setState((byte)26);
		 break;
	  case 1:
		 InventoryScreen.actionPending = true;
		 InventoryScreen.selectedIndex = 0;
		 InventoryScreen.scrollOffset = 0;
		 InventoryScreen.visibleRows = 10;
		 InventoryScreen.cursorInView = 0;
		 // The hint is the third string returned for the first stage progress value, wrapped with
		 // the small font to 6 character widths.
		 String hintText = RoleData.getXiayiString(RoleData.stageProgress[0][0])[2];
		 InventoryScreen.messageLines = ScriptCommands.wrapTextSmall(hintText, 6 * GameCanvas.charWidth, 0);
		 cmd.finished = true;
		 GameCanvas.setState((byte)27);
	  }

	  GameCanvas.resetKeys();
   }

   /**
    * Sets the saveDialog flag and ends at once.
    */
   public static void markDone(EventCommand cmd) {
	  GameCanvas.saveDialog = true;
	  cmd.finished = true;
   }

   /**
    * Places the actor found by args[2] and args[3] directly on its target without walking, using
    * the tile (args[4] 0) or pixel (args[4] 1) rules of startEffect but without the args[6] = -1
    * case. The command finishes even when no actor matches.
    */
   public static void setPosition(EventCommand cmd) {
	  cmd.actor = GameCanvas.findThing(cmd.args[2], cmd.args[3]);
	  int targetX = 0;
	  int targetY = 0;
	  if (cmd.actor != null) {
		 switch(cmd.args[4]) {
		 case 0:
			targetX = cmd.args[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
			targetY = cmd.args[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
			break;
		 case 1:
			targetX = cmd.args[5];
			targetY = cmd.args[6];
		 }

		 cmd.actor.pixelX = targetX;
		 cmd.actor.pixelY = targetY;
		 // Same camera follow as updateEffect when args[7] is 1.
		 if (cmd.args[7] == 1) {
			GameCanvas.instance.posX = cmd.actor.pixelX;
			GameCanvas.instance.posY = cmd.actor.pixelY;
			GameCanvas.instance.centerCamera();
		 }
	  }

	  cmd.finished = true;
   }

   public static void finishStep(EventCommand cmd) {
	  cmd.finished = true;
   }

   public static void waitStep(EventCommand cmd) {
      cmd.finished = true;
   }

   /**
    * Renders the tile map once into a full-screen offscreen image for drawCapturedScreen, and sets
    * the start of shakeRange that fadeTransition steps: 40 for args[2] 0, 0 for args[2] 1.
    */
   public static void captureScreen(EventCommand cmd){
		GameCanvas.cachedImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Graphics g = GameCanvas.cachedImage.getGraphics();
        TileMap.getInstance().draw(g);
        switch(cmd.args[2]){
        case 0:
	        // Both start values are multiples of 4, which fadeTransition's equality checks need in
	        // order to be reached.
	        GameCanvas.shakeRange = 40;
	        break;
        case 1:
	        GameCanvas.shakeRange = 0;
        }
    }

   /**
    * Draws the captured image through drawRippleImage for args[2] 0 or 1; other values draw
    * nothing. cachedImage must still be set, so this runs between captureScreen and the finishing
    * fadeTransition tick.
    */
   public static void drawCapturedScreen(EventCommand cmd, Graphics g) {
        switch(cmd.args[2]){
        case 0:
        case 1:
	        GameCanvas.drawRippleImage(g, GameCanvas.cachedImage, 0, 0);
	        break;
        }
    }

   /**
    * Steps shakeRange by 4 per tick toward its end, 40 down to 0 for args[2] 0 and 0 up to 40 for
    * args[2] 1, so each takes 10 ticks. At the end the captured image is dropped and screenCleared
    * becomes false for 0 and true for 1.
    */
   public static void fadeTransition(EventCommand cmd) {
		switch(cmd.args[2]){
		case 0:
			GameCanvas.shakeRange -= 4;
		        if (GameCanvas.shakeRange == 0) {
		            GameCanvas.cachedImage = null;
		            GameCanvas.instance.screenCleared = false;
		            cmd.finished = true;
		        }
		        break;
		   case 1:
		       GameCanvas.shakeRange += 4;
		       if(GameCanvas.shakeRange == 40){
		    	   GameCanvas.cachedImage = null;
		           GameCanvas.instance.screenCleared = true;
		           cmd.finished = true;
		       }
		}
   }

   public static void takeSnapshot() {
      // Fills snapshotPixels from the current screen, the buffer blurBuffer works on and
      // drawSnapshot shows.
      GameCanvas.instance.captureSnapshot();
   }

   /**
    * Draws the snapshot over the whole screen with scan length equal to the screen width;
    * processAlpha false ignores the alpha bits, which blurBuffer's averaging clears. Nothing is
    * drawn before a snapshot exists.
    */
   public static void drawSnapshot(Graphics g) {
      if (GameCanvas.instance.snapshotPixels != null) {
    	  g.drawRGB(GameCanvas.instance.snapshotPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
      }

   }

   /**
    * Blur tick: 20 passes, one per call, then a 21st call resets the counter, sets screenCleared
    * and finishes. snapshotPixels must be non-null and hold at least 76800 entries.
    */
   public final void blurBuffer(EventCommand cmd) {
      if (fadeCounter > 0) {
         --fadeCounter;
         int[] pixels = GameCanvas.instance.snapshotPixels;

         // average each pixel with its left neighbour, per channel
         for(int i = 1; i < 76800; ++i) {
            int current = pixels[i];
            // The loop runs left to right in place, so previous is the already averaged pixel and
            // each pass smears colour rightward; pixel 0 never changes, and the last pixel of a
            // row blends into the first of the next.
            int previous = pixels[i - 1];
            // Each channel is masked, summed and halved, so red 200 and 100 give 150, and the
            // halving cannot carry into the next channel; the top 8 bits come out 0.
            pixels[i] = (current & 16711680) + (previous & 16711680) >> 1 & 16711680 | (current & '\uff00') + (previous & '\uff00') >> 1 & '\uff00' | (current & 255) + (previous & 255) >> 1 & 255;
         }
      } else {
         fadeCounter = 20;
         GameCanvas.instance.screenCleared = true;
         cmd.finished = true;
      }

   }
   
   /**
    * Builds the lost-items panel for drawItemPanel and removes the goods at once. cmd.text is the
    * heading, cmd.options holds four labels and targetPos[0] the matching ids or money amount;
    * empty slots keep "" and 0.
    */
   public final void buildLostItemMessage(EventCommand cmd) {
	   cmd.text = "失去物品";
	   cmd.options = new String[4];
	   cmd.targetPos = new int[1][4];

	   for (int i = 0; i < 4; ++i) {
		   cmd.options[i] = "";
		   cmd.targetPos[0][i] = 0;
	   }

	   // Only args[2] 0 lists anything; for other values all four slots stay empty and nothing is
	   // removed.
	   if (cmd.args[2] == 0) {
		   // args[3] 0 puts item args[4] in slot 0 with its category prefix; otherwise slot 0 is
		   // money of amount args[4], labelled with the money string that the removal loop and
		   // drawItemPanel test for.
		   if (cmd.args[3] == 0) {
			   cmd.targetPos[0][0] = cmd.args[4];
			   cmd.options[0] = itemCategoryPrefix(cmd.targetPos[0][0]) + RoleData.getItemName(cmd.args[4])[0];
		   } else {
			   cmd.targetPos[0][0] = cmd.args[4];
			   cmd.options[0] = "金钱";
		   }

		   // Slots 1 to 3 take items args[5] to args[7], skipping any value that is 0 or less.
		   for (int i = 1; i < 4; ++i) {
			   if (cmd.args[i + 4] > 0) {
				   cmd.targetPos[0][i] = cmd.args[i + 4];
				   cmd.options[i] = itemCategoryPrefix(cmd.targetPos[0][i]) + RoleData.getItemName(cmd.args[i + 4])[0];
			   }
		   }
	   }

	   // Money is subtracted from RoleData.money. Each item loses one unit.
	   for(int i = 0; i < 4; ++i) {
		   if (!cmd.options[i].equals("")) {
			   if (cmd.options[i].equals("金钱")) {
				   RoleData.money -= cmd.targetPos[0][i];
			   } else {
				   RoleData.getInstance().removeItem((short)cmd.targetPos[0][i], (short)1);
				   // When slot 0 holds 6430, each listed item loses 4 more units, 5 in all.
				   if (cmd.targetPos[0][0] == 6430) {
					   RoleData.getInstance().removeItem((short)cmd.targetPos[0][i], (short)4);
				   }
			   }
		   }
	   }
	   
   }

   /**
    * Returns the category label for an item id by its thousands: 5123 / 1000 = 5 picks the second
    * label. Ids whose thousands is not 4, 5, 6, 7 or 9, such as anything under 1000, get "".
    */
   public static String itemCategoryPrefix(int itemId) {
	   String prefix = "";
	   switch(itemId / 1000) {
	   case 4:
		   prefix = "任务物品:";
		   break;
	   case 5:
		   prefix = "法宝:";
		   break;
	   case 6:
		   prefix = "法器:";
		   break;
	   case 7:
		   prefix = "法具:";
		   break;
	   case 9:
		   prefix = "素材:";
	   }

	   return prefix;
   }

   /**
    * Draws the panel built by buildLostItemMessage: full screen width, a grow transition like
    * drawTextBox, a heading, up to four rows and a bobbing key image when revealCount is 12.
    * Height is four character rows plus 15 plus the key image height, as options has four entries
    * here.
    */
   public static void drawItemPanel(EventCommand cmd, Graphics g) {
	   int panelWidth = GameCanvas.screenWidth;
	   int panelHeight = GameCanvas.charHeight * cmd.options.length + 15 + InventoryScreen.keyPadImage.getHeight();
	   // With the full width, left is 0; top is the centred position moved down 5 pixels.
	   int left = GameCanvas.screenWidth - panelWidth >> 1;
	   int top = (GameCanvas.screenHeight - panelHeight >> 1) + 5;
	   if (EventCommand.transitionPhase > 1) {
		   --EventCommand.transitionPhase;
		   left = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - left) / EventCommand.transitionPhase;
		   top = (GameCanvas.screenHeight >> 1) - ((GameCanvas.screenHeight >> 1) - top) / EventCommand.transitionPhase;
		   panelWidth /= EventCommand.transitionPhase;
		   panelHeight /= EventCommand.transitionPhase;
	   }

	   InventoryScreen.drawDarkPanel(g, left, top, panelWidth, panelHeight);
	   if (EventCommand.transitionPhase <= 1) {
		   Util.setColor(g, 16767884);
		   Util.drawText(g, cmd.text, GameCanvas.screenWidth >> 1, top + 6, 17);
		   int listTop = top + (GameCanvas.charHeight + 6);
		   Util.setColor(g, 16767884);

		   for(int row = 0; row < 4; ++row) {
			   // Rows end at the first empty label, where buildLostItemMessage leaves its unused
			   // slots.
			   if (cmd.options[row].equals("")) {
				   break;
			   }

			   int color = -1;
			   // Row colour comes from the same thousands digit as itemCategoryPrefix; money rows
			   // and other ids keep -1 as passed to Util.setColor.
			   switch(cmd.targetPos[0][row] / 1000) {
			   case 4:
				   color = 16767884;
				   break;
			   case 5:
				   color = 9296613;
				   break;
			   case 6:
				   color = 15368180;
				   break;
			   case 7:
				   color = 9296613;
				   break;
			   case 9:
				   color = 11133353;
			   }

			   Util.setColor(g, color);
			   Util.drawText(g, cmd.options[row], left + GameCanvas.charWidth, listTop + 3 + GameCanvas.charHeight * row, 0);
			   // Money rows show the amount from targetPos right-aligned (anchor 24 is RIGHT|TOP)
			   // and 3 pixels higher than item rows, which show a count of 1.
			   if (cmd.options[row].equals("金钱")) {
				   Util.drawText(g, "X " + cmd.targetPos[0][row], left - GameCanvas.charWidth + panelWidth, listTop + GameCanvas.charHeight * row, 24);
			   } else {
				   Util.drawText(g, "X 1", left - GameCanvas.charWidth + panelWidth, listTop + 3 + GameCanvas.charHeight * row, 24);
			   }
		   }

		   if (cmd.revealCount == 12) {
			   g.drawImage(InventoryScreen.keyPadImage, left + (panelWidth - InventoryScreen.keyPadImage.getWidth() >> 1), listTop + panelHeight - InventoryScreen.keyPadImage.getHeight() - 16 + GameCanvas.frameCounter % 3, 0);
		   }
	   }

   }
   
   /**
    * Reveal tick for the two visible lines set up by parseTextMarkers. A pause action opens the
    * pause menu instead. Otherwise each revealed character climbs one stage up to 3 and progress
    * moves one character on, skipping marker codes; a confirm press first completes the two lines,
    * a later press turns to the next pair, and the command finishes after the last pair.
    */
   public final void advanceTextScroll(EventCommand cmd) {
	   if (GameCanvas.consumeAction(17)) {
		   GameCanvas.subCursor = 0;
		   GameCanvas.inPauseMenu = true;
	   } else {
		   try {
			   // ratings hold one value per character: 0 to 3 are reveal stages drawMarkedText
			   // shows, 4 marks code characters and 10 or more marks '@' and '&' markers. Only
			   // values below 4 are raised, and the cap keeps them at 3.
			   if(cmd.levels[0] > 0) {
				   // Every character up to progress is raised, so each stays one stage ahead of
				   // the one after it and a line settles 3 ticks after its last character appears.
				   for(int i = 0; i <= cmd.progress[0]; ++i) {
					   if (cmd.ratings[0][i] < 4) {
						   ++cmd.ratings[0][i];
						   if (cmd.ratings[0][i] > 3) {
							   cmd.ratings[0][i] = 3;
						   }
					   }
				   }

				   // When progress sits on a marker it jumps to the marker's '^' within the next
				   // 10 characters, so the increment below lands on the character after the code.
				   if (cmd.progress[0] >= 0 && cmd.progress[0] < cmd.levels[0]) {
					   char ch;
					   if ((ch = cmd.options[cmd.optionCount].charAt(cmd.progress[0])) == '@') {
						   for(int i = cmd.progress[0] + 1; i < cmd.progress[0] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount].charAt(i) == '^') {
								   cmd.progress[0] = (byte)i;
								   break;
							   }
						   }
					   } else if (ch == '&') {
						   for(int i = cmd.progress[0] + 1; i < cmd.progress[0] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount].charAt(i) == '^') {
								   cmd.progress[0] = (byte)i;
								   break;
							   }
						   }
					   }
				   }

				   // Past the end, progress is held at the last index, levels - 1.
				   ++cmd.progress[0];
				   if (cmd.progress[0] >= cmd.levels[0]) {
					   cmd.progress[0] = (byte)(cmd.levels[0] - 1);
				   } else {
					   // A '&' reached by the step is skipped the same way, so its marked
					   // character is the next one shown; an '@' reached here is skipped on the
					   // next tick by the check above.
					   if (cmd.options[cmd.optionCount].charAt(cmd.progress[0]) == '&') {
						   for(int i = cmd.progress[0] + 1; i < cmd.progress[0] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount].charAt(i) == '^') {
								   cmd.progress[0] = (byte)i;
								   break;
							   }
						   }

						   ++cmd.progress[0];
						   if (cmd.progress[0] >= cmd.levels[0]) {
							   cmd.progress[0] = (byte)(cmd.levels[0] - 1);
						   }
					   }
				   }
			   }

			   // The second line only starts once the first line's progress is at its last index,
			   // then repeats the same steps with its own progress and ratings.
			   if (cmd.levels[1] > 0 && cmd.progress[0] == cmd.levels[0] - 1) {
				   for(int i = 0; i <= cmd.progress[1]; ++i) {
					   if (cmd.ratings[1][i] < 4) {
						   ++cmd.ratings[1][i];
						   if (cmd.ratings[1][i] > 3) {
							   cmd.ratings[1][i] = 3;
						   }
					   }
				   }

				   if (cmd.progress[1] >= 0 && cmd.progress[1] < cmd.levels[1]) {
					   char ch;
					   if ((ch = cmd.options[cmd.optionCount + 1].charAt(cmd.progress[1])) == '@') {
						   for(int i = cmd.progress[1] + 1; i < cmd.progress[1] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount + 1].charAt(i) == '^') {
								   cmd.progress[1] = (byte)i;
								   break;
							   }
						   }
					   } else if (ch == '&') {
						   for(int i = cmd.progress[1] + 1; i < cmd.progress[1] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount + 1].charAt(i) == '^') {
								   cmd.progress[1] = (byte)i;
								   break;
							   }
						   }
					   }
				   }

				   ++cmd.progress[1];
				   if (cmd.progress[1] >= cmd.levels[1]) {
					   cmd.progress[1] = (byte)(cmd.levels[1] - 1);
				   } else {
					   if (cmd.options[cmd.optionCount + 1].charAt(cmd.progress[1]) == '&') {
						   for(int i = cmd.progress[1] + 1; i < cmd.progress[1] + 1 + 10; ++i) {
							   if (cmd.options[cmd.optionCount + 1].charAt(i) == '^') {
								   cmd.progress[1] = (byte)i;
								   break;
							   }
						   }

						   ++cmd.progress[1];
						   if (cmd.progress[1] >= cmd.levels[1]) {
							   cmd.progress[1] = (byte)(cmd.levels[1] - 1);
						   }
					   }
				   }
			   }
			} catch (Exception ex) {
				// An index past a line's end, such as a marker with no '^' in range, is printed
				// and the tick goes on to the confirm check.
				ex.printStackTrace();
			}

		   textDone: {
			   try {
				   // Without a confirm press the tick ends here.
				   if (!GameCanvas.isConfirmPressed()) {
					   return;
				   }

				   // pending becomes true when either line has a character below stage 3, the last
				   // one or any earlier; that press then only completes the reveal.
				   boolean pending = false;
				   if (cmd.levels[0] > 0) {
					   if (cmd.ratings[0][cmd.levels[0] - 1] >= 3) {
						   for(int i = cmd.levels[0] - 1; i >= 0; --i) {
							   if (cmd.ratings[0][i] < 3) {
								   pending = true;
								   break;
							   }
						   }
					   } else {
						   pending = true;
					   }

					   // Completing puts progress at the end and raises every stage value to 3;
					   // code and marker values above 3 are left as they are.
					   cmd.progress[0] = (byte)(cmd.levels[0] - 1);

					   for(int i = 0; i <= cmd.progress[0]; ++i) {
						   if (cmd.ratings[0][i] <= 3) {
							   cmd.ratings[0][i] = 3;
						   }
					   }
				   }

				   if (cmd.levels[1] > 0) {
					   if (cmd.ratings[1][cmd.levels[1] - 1] >= 3) {
						   for(int i = cmd.levels[1] - 1; i >= 0; --i) {
							   if (cmd.ratings[1][i] < 3) {
								   pending = true;
								   break;
							   }
						   }
					   } else {
						   pending = true;
					   }

					   cmd.progress[1] = (byte)(cmd.levels[1] - 1);

					   for(int i = 0; i <= cmd.progress[1]; ++i) {
						   if (cmd.ratings[1][i] <= 3) {
							   cmd.ratings[1][i] = 3;
						   }
					   }
				   }

				   // So the first press completes unfinished lines, and only a press on fully
				   // shown lines reaches the page turn.
				   if (pending) {
					   return;
				   }

				   // Moves to the next pair of lines; when optionCount reaches the line count the
				   // labelled block is left and the command finishes.
				   cmd.optionCount += 2;
				   if (cmd.optionCount >= cmd.options.length) {
					   break textDone;
				   }

				   // Otherwise the new pair is parsed so its reveal starts from its first
				   // character.
				   parseTextMarkers(cmd);
			   } catch (Exception ex) {
				   ex.printStackTrace();
				   return;
			   }
			   return;
		   }

		   cmd.finished = true;
	   }

   }

   /**
    * Wraps names[args[3]] of the current event for the large font, leaving one character width of
    * margin on each side. cmd.kind keeps the characters per line: with a 240-pixel screen and
    * 12-pixel characters, (240 - 24) / 12 = 18.
    */
   public static void layoutDialogText(EventCommand cmd) {
      try {
         cmd.kind = (byte)((GameCanvas.screenWidth - (GameCanvas.charWidth << 1)) / GameCanvas.charWidth);
         ScriptPlayer event = GameCanvas.instance.currentEvent();
         short textIndex = cmd.args[3];
         cmd.options = wrapText(event.names[textIndex], GameCanvas.charWidth * cmd.kind, 0);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Same layout for the small font from names[args[6]], then starts the reveal at the first pair
    * of lines. advanceTextScroll and drawMarkedText rely on the optionCount, levels, progress and
    * ratings this sets.
    */
   public static void layoutMessageText(EventCommand cmd) {
      try {
         cmd.kind = (byte)((GameCanvas.screenWidth - (GameCanvas.fontCharWidth << 1)) / GameCanvas.fontCharWidth);
         ScriptPlayer event = GameCanvas.instance.currentEvent();
         short textIndex = cmd.args[6];
         cmd.options = wrapTextSmall(event.names[textIndex], GameCanvas.fontCharWidth * cmd.kind, 0);
         cmd.optionCount = 0;
         parseTextMarkers(cmd);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   // Marks '@n^' and '&n^' codes in the two visible lines: the code number goes on the marker, the rest of the code is flagged 4.
   private static void parseTextMarkers(EventCommand cmd) {
      try {
         // levels and progress are cleared first, so a missing second line keeps length 0 and is
         // skipped by the reveal and draw code.
         cmd.levels[0] = 0;
         cmd.levels[1] = 0;
         cmd.progress[0] = 0;
         cmd.progress[1] = 0;

         // Each visible line's length is stored cast to a byte.
         for(int line = 0; line < 2 && line + cmd.optionCount < cmd.options.length; ++line) {
            cmd.levels[line] = (byte)cmd.options[line + cmd.optionCount].length();
         }

         if (cmd.levels[0] > 0) {
            // A fresh array starts every ordinary character at stage 0, hidden.
            cmd.ratings[0] = new byte[cmd.levels[0]];

            for(int i = 0; i < cmd.options[cmd.optionCount].length(); ++i) {
               char ch;
               if ((ch = cmd.options[cmd.optionCount].charAt(i)) == '@') {
                  String code = "";
                  // The scan reads at most 10 characters after the marker for the closing '^',
                  // flagging each character it reads 4, the '^' included.
                  for(int j = i + 1; j < i + 1 + 10; ++j) {
                     cmd.ratings[0][j] = 4;
                     char codeChar;
                     if ((codeChar = cmd.options[cmd.optionCount].charAt(j)) == '^') {
                        // The marker's own slot holds the code plus 10 for '@' and plus 100 for
                        // '&': "&2^" gives 102 and "@1^" gives 11.
                        cmd.ratings[0][i] = (byte)(Byte.parseByte(code) + 10);
                        // Scanning resumes after the '^' because the loop then increments i.
                        i = (byte)j;
                        break;
                     }

                     code = new StringBuffer().append(code).append(codeChar).toString();
                  }
               } else if (ch == '&') {
                  String code = "";
                  for(int j = i + 1; j < i + 1 + 10; ++j) {
                     cmd.ratings[0][j] = 4;
                     char codeChar;
                     if ((codeChar = cmd.options[cmd.optionCount].charAt(j)) == '^') {
                        cmd.ratings[0][i] = (byte)(Byte.parseByte(code) + 100);
                        i = (byte)j;
                        break;
                     }

                     code = new StringBuffer().append(code).append(codeChar).toString();
                  }
               }
            }
         }

         if (cmd.levels[1] > 0) {
            cmd.ratings[1] = new byte[cmd.levels[1]];

            for(int i = 0; i < cmd.options[cmd.optionCount + 1].length(); ++i) {
               char ch;
               if ((ch = cmd.options[cmd.optionCount + 1].charAt(i)) == '@') {
                  String code = "";
                  for(int j = i + 1; j < i + 1 + 10; ++j) {
                     cmd.ratings[1][j] = 4;
                     char codeChar;
                     if ((codeChar = cmd.options[cmd.optionCount + 1].charAt(j)) == '^') {
                        cmd.ratings[1][i] = (byte)(Byte.parseByte(code) + 10);
                        i = (byte)j;
                        break;
                     }

                     code = new StringBuffer().append(code).append(codeChar).toString();
                  }
               } else if (ch == '&') {
                  String code = "";
                  for(int j = i + 1; j < i + 1 + 10; ++j) {
                     cmd.ratings[1][j] = 4;
                     char codeChar;
                     if ((codeChar = cmd.options[cmd.optionCount + 1].charAt(j)) == '^') {
                        cmd.ratings[1][i] = (byte)(Byte.parseByte(code) + 100);
                        i = (byte)j;
                        break;
                     }

                     code = new StringBuffer().append(code).append(codeChar).toString();
                  }
               }
            }
         }
      } catch (NumberFormatException ex) {
         // A code that is not a number ends the parse here with a printed trace; later characters
         // keep stage 0 and are shown as text.
         ex.printStackTrace();
      }

   }

   /**
    * Draws the revealed part of the two visible lines at x, y, the second one line spacing lower.
    * Stage 0 draws in a fixed dim colour, stages 1 and 2 draw 2 and 1 pixels higher in textColor,
    * and stage 3 on the base line, so a character rises and settles as its stage climbs.
    */
   public static void drawMarkedText(EventCommand cmd, Graphics g, int x, int y, int textColor) {
      try {
         int lineSpacing = GameCanvas.fontLineHeight + 3;
         int offsetX = 0;
         int markColor = -1;
         if (cmd.levels[0] > 0) {
            for(int i = 0; i <= cmd.progress[0]; ++i) {
               char ch = cmd.options[cmd.optionCount].charAt(i);
               // '&' markers 100 to 102 set markColor, which the next drawn character uses and
               // then clears; other marker and code values draw nothing.
               switch(cmd.ratings[0][i]) {
               case 0:
                  if (markColor == -1) {
                     g.setColor(8359247);
                  } else {
                     // At stage 0 the marker colour is OR'd with a fixed mask instead of used
                     // plain.
                     g.setColor(markColor | 8421504);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y, 0);
                  break;
               case 1:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y - 2, 0);
                  break;
               case 2:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y - 1, 0);
                  break;
               case 3:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y, 0);
                  break;
               case 100:
                  markColor = 16711680;
                  break;
               case 101:
                  markColor = 16711680;
                  break;
               case 102:
                  markColor = 16711680;
               }

               // Only drawn stages move the pen, so markers and codes take no width.
               if (cmd.ratings[0][i] >= 0 && cmd.ratings[0][i] <= 3) {
                  offsetX += GameCanvas.fontCharWidth;
               }
            }
         }

         // markColor is not reset here, so a marker at the end of the first line colours the
         // second line's first character.
         offsetX = 0;
         // The second line shows only after the first is at its last index with its last value at
         // 3 or more.
         if (cmd.levels[1] > 0 && cmd.progress[0] == cmd.levels[0] - 1 && cmd.ratings[0][cmd.levels[0] - 1] >= 3) {
            for(int i = 0; i <= cmd.progress[1]; ++i) {
               char ch = cmd.options[cmd.optionCount + 1].charAt(i);
               switch(cmd.ratings[1][i]) {
               case 0:
                  if (markColor == -1) {
                     g.setColor(8359247);
                  } else {
                     g.setColor(markColor | 8421504);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y + lineSpacing, 0);
                  break;
               case 1:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y + lineSpacing - 2, 0);
                  break;
               case 2:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y + lineSpacing - 1, 0);
                  break;
               case 3:
                  if (markColor == -1) {
                     g.setColor(textColor);
                  } else {
                     g.setColor(markColor);
                     markColor = -1;
                  }

                  g.drawChar(ch, x + offsetX, y + lineSpacing, 0);
                  break;
               case 100:
                  markColor = 16711680;
                  break;
               case 101:
                  markColor = 16711680;
                  break;
               case 102:
                  markColor = 16711680;
               }

               if (cmd.ratings[1][i] >= 0 && cmd.ratings[1][i] <= 3) {
                  offsetX += GameCanvas.fontCharWidth;
               }
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static String[] wrapText(String text, int width, int lineHeight) {
      byte unit = GameCanvas.charWidth;
      int charsPerLine;
      // lineWidth is width rounded down to whole units: width 220 with 12-pixel units gives 18 *
      // 12 = 216.
      int lineWidth = (charsPerLine = width / unit) * unit;
      int lineCount = 0;
      String[] lines = null;

      try {
         lineCount = 0;
         // The working array allows the estimated line count plus 50; going past it throws, and
         // the catch then returns the lines stored so far.
         lines = new String[text.length() / charsPerLine + 50];
         String line = "";
         int usedWidth = 0;
         int pos = 0;

         while (pos < text.length()) {
            char ch = text.charAt(pos);
            int chWidth = GameCanvas.font.charWidth(ch);
            // A newline at the start of a line is skipped; elsewhere it is consumed and control
            // falls through to store the current line.
            if (ch == '\n') {
               if (usedWidth == 0) {
                  ++pos;
                  continue;
               }

               ++pos;
               usedWidth = 0;
            } else {
               if (ch == '@') {
                  String code = "";
                  int next = pos;

                  for(int j = pos + 1; j < pos + 1 + 10; ++j) {
                     char codeChar = text.charAt(j);
                     if (codeChar == '^') {
                        next = j + 1;
                        break;
                     }

                     code = code + codeChar;
                  }

                  int markWidth = 0;

                  // Codes 0 to 3 count 15 pixels and 4 counts 19; any other number counts 0, and a
                  // non-number throws and ends the wrap.
                  switch(Integer.parseInt(code)) {
                  case 0:
                     markWidth = 15;
                     break;
                  case 1:
                     markWidth = 15;
                     break;
                  case 2:
                     markWidth = 15;
                     break;
                  case 3:
                     markWidth = 15;
                     break;
                  case 4:
                     markWidth = 19;
                  }

                  String mark = "@" + code + '^';
                  // A marker that does not fit stores the line and is tried again on an empty
                  // line.
                  if (usedWidth + markWidth <= lineWidth) {
                     line = line + mark;
                     pos = next;
                     usedWidth += markWidth;
                     continue;
                  }

                  usedWidth = 0;
                  lines[lineCount] = line;
                  ++lineCount;
                  line = "";
                  continue;
               }

               if (ch == '&') {
                  String mark = "&";

                  for(int j = pos + 1; j < pos + 1 + 10; ++j) {
                     char markChar = text.charAt(j);
                     mark = mark + markChar;
                     if (markChar == '^') {
                        pos = j + 1;
                        break;
                     }
                  }

                  char marked = text.charAt(pos);
                  int markedWidth = GameCanvas.font.charWidth(marked);
                  String piece = mark + marked;
                  // If the marked character does not fit, the line is stored and the new one
                  // starts with the marker and character, already at that character's width.
                  if (usedWidth + markedWidth <= lineWidth) {
                     line = line + piece;
                     usedWidth += markedWidth;
                     ++pos;
                     continue;
                  }

                  lines[lineCount] = line;
                  ++lineCount;
                  usedWidth = markedWidth;
                  line = piece;
                  ++pos;
                  continue;
               }

               // Characters outside these checks take the full unit width instead of their glyph
               // width.
               if (!isAsciiWordChar(ch) && ch != 12288 && ch != 8220 && ch != 8221) {
                  chWidth = GameCanvas.charWidth;
               }

               if (usedWidth + chWidth <= lineWidth) {
                  line = line + ch;
                  usedWidth += chWidth;
                  ++pos;
                  continue;
               }

               // On overflow the character moves to the next line, except that a character
               // followed by '^' stays on this line with the '^' dropped, and closing punctuation
               // from isClosingPunctuation stays on this line even past the width.
               usedWidth = 0;
               if (pos + 1 < text.length() && text.charAt(pos + 1) == '^') {
                  line = line + ch;
                  pos += 2;
               } else if (isClosingPunctuation(ch)) {
                  line = line + ch;
                  ++pos;
               }
            }

            // Reached on a newline or an overflow; usedWidth is already 0 for the next line.
            lines[lineCount] = line;
            ++lineCount;
            line = "";
         }

         // The last partial line is kept; an empty text gives an empty array.
         if (!line.equals("")) {
            lines[lineCount] = line;
            ++lineCount;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Copied into an array of the exact count so callers can use its length as the line count.
      String[] result = new String[lineCount];

      for(int i = 0; i < lineCount; ++i) {
         result[i] = lines[i];
      }

      return result;
   }

   /**
    * Same wrapping as wrapText but measured in fontCharWidth, the small-font unit that
    * drawMarkedText advances by; layoutMessageText and the inventory hint use it.
    */
   public static String[] wrapTextSmall(String text, int width, int lineHeight) {
      byte unit = GameCanvas.fontCharWidth;
      int charsPerLine;
      // Whole units of fontCharWidth: width 100 with 6-pixel units gives 16 * 6 = 96.
      int lineWidth = (charsPerLine = width / unit) * unit;
      int lineCount = 0;
      String[] lines = null;

      try {
         lineCount = 0;
         lines = new String[text.length() / charsPerLine + 50];
         String line = "";
         int usedWidth = 0;
         int pos = 0;

         while (pos < text.length()) {
            char ch = text.charAt(pos);
            int chWidth = GameCanvas.font.charWidth(ch);
            if (ch == '\n') {
               if (usedWidth == 0) {
                  ++pos;
                  continue;
               }

               ++pos;
               usedWidth = 0;
            } else {
               if (ch == '@') {
                  String code = "";
                  int next = pos;

                  for(int j = pos + 1; j < pos + 1 + 10; ++j) {
                     char codeChar = text.charAt(j);
                     if (codeChar == '^') {
                        next = j + 1;
                        break;
                     }

                     code = code + codeChar;
                  }

                  int markWidth = 0;

                  switch(Integer.parseInt(code)) {
                  case 0:
                     markWidth = 15;
                     break;
                  case 1:
                     markWidth = 15;
                     break;
                  case 2:
                     markWidth = 15;
                     break;
                  case 3:
                     markWidth = 15;
                     break;
                  case 4:
                     markWidth = 19;
                  }

                  String mark = "@" + code + '^';
                  if (usedWidth + markWidth <= lineWidth) {
                     line = line + mark;
                     pos = next;
                     usedWidth += markWidth;
                     continue;
                  }

                  usedWidth = 0;
                  lines[lineCount] = line;
                  ++lineCount;
                  line = "";
                  continue;
               }

               if (ch == '&') {
                  String mark = "&";

                  for(int j = pos + 1; j < pos + 1 + 10; ++j) {
                     char markChar = text.charAt(j);
                     mark = mark + markChar;
                     if (markChar == '^') {
                        pos = j + 1;
                        break;
                     }
                  }

                  char marked = text.charAt(pos);
                  int markedWidth = GameCanvas.font.charWidth(marked);
                  String piece = mark + marked;
                  if (usedWidth + markedWidth <= lineWidth) {
                     line = line + piece;
                     usedWidth += markedWidth;
                     ++pos;
                     continue;
                  }

                  lines[lineCount] = line;
                  ++lineCount;
                  usedWidth = markedWidth;
                  line = piece;
                  ++pos;
                  continue;
               }

               // Full-width characters are charged fontCharWidth here, matching the pen step in
               // drawMarkedText.
               if (!isAsciiWordChar(ch) && ch != 12288 && ch != 8220 && ch != 8221) {
                  chWidth = GameCanvas.fontCharWidth;
               }

               if (usedWidth + chWidth <= lineWidth) {
                  line = line + ch;
                  usedWidth += chWidth;
                  ++pos;
                  continue;
               }

               // As in wrapText, a character followed by '^' or closing punctuation stays on the
               // full line; anything else moves to the next one.
               usedWidth = 0;
               if (pos + 1 < text.length() && text.charAt(pos + 1) == '^') {
                  line = line + ch;
                  pos += 2;
               } else if (isClosingPunctuation(ch)) {
                  line = line + ch;
                  ++pos;
               }
            }

            lines[lineCount] = line;
            ++lineCount;
            line = "";
         }

         if (!line.equals("")) {
            lines[lineCount] = line;
            ++lineCount;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      String[] result = new String[lineCount];

      for(int i = 0; i < lineCount; ++i) {
         result[i] = lines[i];
      }

      return result;
   }

   /**
    * True for a fixed list of 19 character codes; the wrap methods keep these on a full line
    * instead of starting a new line with them.
    */
   private static boolean isClosingPunctuation(char ch) {
	   if (ch != 65292 && ch != 65281 && ch != 12290 && ch != 8230 && ch != 65374 && ch != 65295 && ch != 12298 && ch != 12299 && ch != 65311 && ch != 12289 && ch != 65307 && ch != 65306 && ch != 65288 && ch != 65289 && ch != 65339 && ch != 65341 && ch != 12288 && ch != 8220 && ch != 8221) {
		   return false;
	   } else {
		   return true;
	   }
   }


   /**
    * ASCII letters, digits and the listed punctuation, space, '@', '"' and '_' are measured by
    * glyph width in the wrap methods.
    */
   private static boolean isAsciiWordChar(char ch) {
      if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
         return true;
      } else {
    	  return (ch == ',' || ch == '!' || ch == ':' || ch == '.' || ch == '/' || ch == '?' || ch == ';' || ch == '~' || ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '<' || ch == '>' || ch == ' ' || ch == '-' || ch == '@' || ch == '"' || ch == '_');
      }
   }
}
