/*
 * Runs a map prop whose behaviour is chosen by the type in the first entry of its data block. load
 * copies the block, resets the shared fields and, for some types, restores position and mode from
 * the store. update then advances a per-type state machine each frame, paint draws the types that
 * have a picture, setMode starts an action and isActionDone reports when it has finished.
 * readStore and writeStore keep progress in GameCanvas bit fields keyed by type and id, so load
 * must run before update or paint. Several types also write TileMap collision values, and type 0
 * can carry the first hero when linked is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BoxPusher: map prop whose behaviour is chosen by the first value of its
 * data block. Extends {@link PathMover} for position and movement; the
 * prop's progress is kept in the {@link GameCanvas} store bit fields.
 */
public final class BoxPusher extends PathMover
{
	/**
	 * Static, so it is shared by every instance. When true, a moving type-0 platform shifts
	 * allHeroes[0] by the same pixel delta it moved, turns the hero and recentres the camera on
	 * it.
	 */
	public static boolean linked; // 链接到Hero移动

	/**
	 * Caps the pixels a type-101 prop covers in one frame; the constructor sets it to 4.
	 */
	private byte stepLimit; // 最大移动距离
	/**
	 * Two points, each [x, y] in pixels, compared directly with pixelX and pixelY; targetIndex
	 * picks the one a type-101 prop is chasing.
	 */
	private int[][] targets; // 移动目标

	/**
	 * Static and shared by every type-5 prop; paint draws it in mode 0.
	 */
	private static Image boxImage; // box
	/**
	 * Drawn instead of boxImage when a type-5 prop is in mode 1.
	 */
	private static Image doneImage; // box

	/**
	 * Copy of the block passed to load. Entry 0 is the type, and the meaning of later entries
	 * depends on it.
	 */
	public short[] data;


	public BoxPusher()
	{
		stepLimit = 4;
		targets = new int[2][2];
	}

	/**
	 * Read by type 4 as a cycle of values: 1 means one row below the home row, 2 one row above,
	 * and any other value the home row itself.
	 */
	private byte[] route = null;
	private short stepCount = 0;
	/**
	 * Index into targets; type 101 draws it again from Util.randomInt() % 2 after each wait.
	 */
	private byte targetIndex = 0;

	// =========== 公有方法 ===========

	public final void load(final short[] src)
	{
		// Any exception is swallowed. A block shorter than four entries for types 2 or 5 therefore
		// leaves the fields assigned before the failing step in place.
		try {
			data = new short[src.length];
			// Copying into a new array means later changes to src do not reach this prop.
			System.arraycopy(src, 0, data, 0, data.length);
			// The first value picks the behaviour. Every field assigned before the switch is reset
			// on each load, whatever the type.
			type = data[0];
			moving = true;
			mode = 0;
			switch (type)
			{
				// Types 0, 1 and 4 return here without setting id or position, so they keep
				// whatever values the object already holds.
				case 0 :
				case 1 :
				case 4 :
					return;
				// For types 2 and 5 the block holds [type, store index, tile row, tile column],
				// and the mode is restored from the stored bit.
				case 2 :
					id = data[1];
					setPositionRaw(data[2], data[3]);
					mode = (byte)readStore(type, id);
					return;
				case 5 :
					// Both images are static and loaded only once, then shared by every type-5
					// prop.
					if (boxImage == null)
					{
						boxImage = GameCanvas.loadImage("/box.png");
						doneImage = GameCanvas.loadImage("/box1.png");
					}
					id = data[1];
					setPositionRaw(data[2], data[3]);
					mode = (byte)readStore(type, id);
					// Writes 0 into the collision cell at the box's own tile row and column. The
					// argument order is row, then column.
					TileMap.getInstance().setCollision(tileY, tileX, (short)0);
					break;
			}
		} catch (final Exception e) {}
	}

	public final void paint(final Graphics g)
	{
		// load sets moving to true, so this skip only applies once something else clears it.
		if (!moving){
			return;
		}
		switch(type)
		{
			case 0 : {
				return;
			}
			case 5 : {
				// Clips to the 24×24 cell at the box's screen position, which is its pixel
				// position minus the view offset. The full-screen clip is restored afterwards so
				// that later drawing is not cut off.
				g.setClip(pixelX - TileMap.viewX,
					pixelY - TileMap.viewY, 24,
					24);
				// Modes other than 0 and 1 draw nothing but still reset the clip.
				switch (mode)
				{
					case 0 :
						g.drawImage(boxImage, pixelX - TileMap.viewX,
								pixelY - TileMap.viewY, 0);
						break;
					case 1 :
						g.drawImage(doneImage, pixelX - TileMap.viewX,
								pixelY - TileMap.viewY, 0);
						break;
				}
				g.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
				return;
			}
			case 1 : {
				return;
			}
			case 6 : {
				return;
			}
			// Draws a block one tile wide and three tiles tall, matching the three collision tiles
			// that type 4 keeps.
			case 4 : {
				g.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
				// As an RGB value, 0xFF is pure blue.
				g.setColor(0xFF);
				g.fillRect(pixelX - TileMap.viewX, pixelY
					- TileMap.viewY, 24,
					72);
				return;
			}
			case 2 : {
				g.setClip(0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
				switch (mode){
					case 1: {
						// blinkTicks cycles 0..9 in update, so the colour and size change every frame,
						// repeating every three frames.
						switch(blinkTicks % 3){
							case 0:{
								g.setColor(0xFFFF00);
								g.drawRect(pixelX - TileMap.viewX,
									pixelY - TileMap.viewY, 24,
									24);
								break;}
							case 1:{
								g.setColor(0xFF00FF);
								g.drawRect(pixelX - TileMap.viewX,
									pixelY - TileMap.viewY, 12,
									12);
								break;}
							case 2:{
								g.setColor(0xFFFF);
								g.drawRect(pixelX - TileMap.viewX,
									pixelY - TileMap.viewY, 6,
									6);
								break;}
						}
						break;
					}
					case 2: case 3:{
						// In modes 2 and 3 the grey square is drawn only when blinkTicks is even,
						// so it flashes on alternate frames while update counts it from 1 up to
						// 11.
						if (blinkTicks % 2 != 1) {
							g.setColor(128, 128, 128);
							g.fillRect(pixelX - TileMap.viewX,
								pixelY - TileMap.viewY, 24,
								24);
						}
						break;}
					default:
						break;
				}
				return;
			}
			case 3 : {
				return;
			}
			default : {
				break;
			}
		}
	}

	public final void update()
	{
		switch (type)
		{
			// Type 0 is a platform that walks a path. From data[4] onward, entries come in pairs
			// of (row, column), with routeIndex as the index of the current pair's row. The store bit
			// gives the direction: 0 walks forward, 1 walks back.
			case 0 : {
				switch (mode)
				{
					//静态
					case 0 : {
						break;}
					// 触发
					case 1 : {
						// A store bit of 0 means a forward walk, which steps routeIndex up through
						// the pairs. The else branch from 256 is the same walk stepping routeIndex
						// down.
						if (readStore(type, id) == 0L)
						{
							int preX = pixelX;
							int preY = pixelY;
							// The platform's collision value is cleared before it moves and
							// written again as -1 after updateMoveState, so the blocking cell
							// follows tileY and tileX as they stand after that call.
							TileMap.getInstance().setCollision(tileY, tileX,(short)0);
							// The target pixel comes from the current pair: data[routeIndex + 1]
							// is the column and data[routeIndex] the row, each scaled by the tile
							// size.
							int tox = (data[routeIndex + 1]) * TileMap.tileWidth;
							int toy = (data[routeIndex]) * TileMap.tileHeight;
							// The platform moves 8 pixels per frame, finishing x before y. The
							// target is only reached exactly when each offset is a multiple of 8.
							if (pixelX < tox)
							{
								pixelX += 8;
							}
							else if (pixelX > tox)
							{
								pixelX -= 8;
							}
							else if (pixelY < toy)
							{
								pixelY += 8;
							}
							else if (pixelY > toy)
							{
								pixelY -= 8;
							}
							updateMoveState();

							TileMap.getInstance().setCollision(tileY, tileX,(short)-1);
							if (linked)
							{
								// The hero moves by the platform's exact delta for this frame, so
								// it rides along.
								GameCanvas.allHeroes[0].pixelX += pixelX - preX;
								GameCanvas.allHeroes[0].pixelY += pixelY - preY;
								GameCanvas.allHeroes[0].updateMoveState();
								// These tests are independent, so more than one can fire and the
								// last one wins. For example, a platform left of and above its
								// target sets direction 1 (right) and then 2 (down), ending on 2.
								if (preX - tox > 0)
								{
									GameCanvas.allHeroes[0].setDirection((byte) 3);
									GameCanvas.allHeroes[0].updateAnimation();
								}
								if (preX - tox < 0)
								{
									GameCanvas.allHeroes[0].setDirection((byte) 1);
									GameCanvas.allHeroes[0].updateAnimation();
								}
								if (preY - toy > 0)
								{
									GameCanvas.allHeroes[0].setDirection((byte) 0);
									GameCanvas.allHeroes[0].updateAnimation();
								}
								if (preY - toy < 0)
								{
									GameCanvas.allHeroes[0].setDirection((byte) 2);
									GameCanvas.allHeroes[0].updateAnimation();
								}
								GameCanvas.instance.posX = GameCanvas.allHeroes[0].pixelX;
								GameCanvas.instance.posY = GameCanvas.allHeroes[0].pixelY;
								GameCanvas.instance.centerCamera();
							}

							if (pixelX == tox
								&& pixelY == toy)
							{
								// With data.length 10 the pairs sit at 4, 6 and 8. After reaching
								// 8 the index becomes 10, the walk ends and the index is set to 6,
								// the pair before the last. The stored 1 makes the next trigger
								// walk back.
								routeIndex += 2;
								if (routeIndex >= data.length)
								{
									mode = 2;
									writeStore(type, id, 1);
									routeIndex = (short)(data.length - 4);
								}
							}
							break;
						}
						int preX = pixelX;
						int preY = pixelY;
						TileMap.getInstance().setCollision(tileY, tileX,(short)0);
						int tox = (data[routeIndex + 1]) * TileMap.tileWidth;
						int toy = (data[routeIndex]) * TileMap.tileHeight;
						if (pixelX < tox)
						{
							pixelX += 8;
						}
						else if (pixelX > tox)
						{
							pixelX -= 8;
						}
						else if (pixelY < toy)
						{
							pixelY += 8;
						}
						else if (pixelY > toy)
						{
							pixelY -= 8;
						}
						updateMoveState();

						TileMap.getInstance().setCollision(tileY, tileX,(short)-1);
						if (linked)
						{
							GameCanvas.allHeroes[0].pixelX += pixelX - preX;
							GameCanvas.allHeroes[0].pixelY += pixelY - preY;
							GameCanvas.allHeroes[0].updateMoveState();
							if (preX - tox > 0)
							{
								GameCanvas.allHeroes[0].setDirection((byte) 3);
								GameCanvas.allHeroes[0].updateAnimation();
							}
							if (preX - tox < 0)
							{
								GameCanvas.allHeroes[0].setDirection((byte) 1);
								GameCanvas.allHeroes[0].updateAnimation();
							}
							if (preY - toy > 0)
							{
								GameCanvas.allHeroes[0].setDirection((byte) 0);
								GameCanvas.allHeroes[0].updateAnimation();
							}
							if (preY - toy < 0)
							{
								GameCanvas.allHeroes[0].setDirection((byte) 2);
								GameCanvas.allHeroes[0].updateAnimation();
							}
							GameCanvas.instance.posX = GameCanvas.allHeroes[0].pixelX;
							GameCanvas.instance.posY = GameCanvas.allHeroes[0].pixelY;
							GameCanvas.instance.centerCamera();
						}

						if (pixelX == tox
							&& pixelY == toy)
						{
							// On the way back from index 6 the platform visits 6, then 4, then 2,
							// whose pair is data[2] and data[3]. Stepping to 0 ends the walk,
							// stores 0 and sets the index to 4, ready for the next forward walk.
							routeIndex -= 2;
							if (routeIndex < 2)
							{
								mode = 2;
								writeStore(type, id, 0);
								routeIndex = (short)4;
							}
						}
						break;
					}
					case 2 :
						// Mode 2 holds until the first hero's position leaves the 24×24 square at
						// the platform's pixel position. It then returns to mode 0, which
						// isActionDone reports as finished.
						if (!Util.inRect(GameCanvas.allHeroes[0].pixelX,
								GameCanvas.allHeroes[0].pixelY, pixelX,
								pixelY, 24, 24))
						{
							mode = 0;
						}
						break;
				}
				break;
			}
			case 1 : {
				// waitTicks counts down each frame. isActionDone reports type 1 finished only once it
				// reaches 0.
				if (waitTicks > 0)
				{
					waitTicks--;
				}
				switch (mode)
				{
					case 0 :
						return;
					case 1 :
						// done is read from the inherited state. On completion the prop settles in
						// mode 3, stores 1 and writes -1 into its own tile and the tile to its
						// right. Mode 2 undoes this, storing 0 and writing 0 into both tiles.
						if (done)
						{
							mode = 3;
							setStatus((short) 3);
							writeStore(type, id, 1);
							TileMap.getInstance().setCollision(tileY, tileX,(short)-1);
							TileMap.getInstance().setCollision(tileY,
								tileX + 1, (short)-1);
						}
						break;
					case 2 :
						if (done)
						{
							mode = 0;
							setStatus((short) 0);
							writeStore(type, id, 0);
							TileMap.getInstance().setCollision(tileY, tileX,(short)0);
							TileMap.getInstance().setCollision(tileY,
								tileX + 1, (short)0);
						}
						break;
					case 3 :
						break;
				}
				break;
			}
			case 2 : { // 闪烁计数
				switch (mode)
				{
					case 0 :
					case 1 :
						// blinkTicks wraps from 9 back to 0, which drives the blinking pattern in
						// paint.
						blinkTicks++;
						if (blinkTicks >= 10)
						{
							blinkTicks = 0;
						}
						break;
					// blinkTicks starts at 0 from setMode and runs through 1 to 10. On the 11th
					// update it exceeds 10, so the switch to mode 1 happens after 11 frames. Mode
					// 3 does the same back to mode 0.
					case 2 :
						blinkTicks++;
						if (blinkTicks > 10)
						{
							blinkTicks = 0;
							mode = 1;
							writeStore(type, id, 1);
						}
						break;
					case 3 :
						blinkTicks++;
						if (blinkTicks > 10)
						{
							blinkTicks = 0;
							mode = 0;
							writeStore(type, id, 0);
						}
						break;
				}
				break;
			}

			case 7 : {
				switch (mode)
				{
					case 0 : {
						break;}
					case 1 : {
						// This works like type 1 but uses status 2 for the finished state and
						// leaves the collision map untouched.
						if (done)
						{
							mode = 3;
							setStatus((short) 2);
							writeStore(type, id, 1);
						}
						break;}
					case 2 : {
						if (done)
						{
							mode = 0;
							setStatus((short) 0);
							writeStore(type, id, 0);
						}
						break;}
					case 3 : {
						break;}
				}
				break;
			}
			case 8 : {
				switch(mode)
				{
					case 0 : {
						return;}
					case 1 : {
						return;}

					case 2 :
						// Mode 2 toggles the stored bit. A stored 0 becomes mode 1 and stores 1; a
						// stored 1 becomes mode 0 and stores 0. Either way isActionDone then
						// reports finished.
						if (readStore(type, id) == 0L)
						{
							mode = 1;
							writeStore(type, id, 1);
						}
						else
						{
							mode = 0;
							writeStore(type, id, 0);
							return;
						}
				}
				break;
			}
			case 6 : {
				return;
			}

			// Type 4 is a three-tile-tall column that moves between the row data[2] and one row
			// below or above it. The route value decides which: 1 below, 2 above, any other value
			// the home row.
			case 4 : {
				switch (mode)
				{
					case 0 :
						break;
					case 1 :
						// 下一个点
						int index = (routeIndex + 1) % route.length;
						// Defaults to the home row from data[2]; only route values 1 and 2 replace
						// it with the row below or above.
						int toy = data[2] * TileMap.tileHeight;

						switch (route[index])
						{
							case 1 :
								toy = (data[2] + 1) * TileMap.tileHeight;
								break;
							case 2 :
								toy = (data[2] - 1) * TileMap.tileHeight;
								break;
						}
						// The column moves 6 pixels per frame, so it only stops when the row
						// offset is a multiple of 6.
						if (pixelY > toy)
						{
							pixelY -= 6;
						} else if (pixelY < toy)
						{
							pixelY += 6;
						} else
						{
							// On arrival all three collision cells of the column are cleared, the
							// move state is refreshed, and the cells are set to 1 again at the
							// tile row they now start from.
							TileMap.getInstance().setCollision(tileY, tileX,
								(short)0);
							TileMap.getInstance().setCollision(
								tileY + 1, tileX, (short)0);
							TileMap.getInstance().setCollision(
								tileY + 2, tileX, (short)0);
							updateMoveState();
							TileMap.getInstance().setCollision(tileY, tileX,
								(short)1);
							TileMap.getInstance().setCollision(
								tileY + 1, tileX, (short)1);
							TileMap.getInstance().setCollision(
								tileY + 2, tileX, (short)1);
							routeIndex = (short)index;
							// The store keeps the route value, which is why type 4 uses a 2-bit
							// field.
							writeStore(type, id, route[routeIndex]);
							mode = 0;
						}
				}
				break;
			}
			case 101 : { // 飞追
				switch (variant)
				{
					case 1 : {
						// 停留时间
						waitTicks++;
						// The prop waits 3 frames. The animation restarts only if the random draw
						// picks the other target.
						if (waitTicks >= 3)
						{
							waitTicks = 0;
							variant = 2;
							byte lastId = targetIndex;
							targetIndex = (byte)(Util.randomInt() % 2);
							if (lastId != targetIndex)
							{
								updateAnimation();
							}
						}
						return;}
					case 2 : {
						// 到了
						if (pixelX == targets[targetIndex][0]
								&& pixelY == targets[targetIndex][1])
						{
							variant = 1;
							waitTicks = 0;
							updateAnimation();
							return;
						}
						// 飞追目标
						int distance = (int)FixedMath.isqrt(
							(targets[targetIndex][0] - pixelX)
							* (targets[targetIndex][0] - pixelX)
							+ (targets[targetIndex][1] - pixelY)
							* (targets[targetIndex][1] - pixelY));
						// The step length is the straight-line distance, capped at stepLimit. For
						// example, offsets of 30 and 40 give isqrt(2500) = 50, which is capped to
						// 4.
						if (distance > stepLimit)
							distance = stepLimit;
						int angle = FixedMath.atan2(
							targets[targetIndex][1] - pixelY,
							targets[targetIndex][0] - pixelX);
						int speedX = distance
							* FixedMath.cos(angle * 25736 / 360) / 4096;
						int speedY = 0 - distance
							* FixedMath.sin(angle * 25736 / 360) / 4096;
						byte tmpDirection = direction;
						// updateDirection picks the facing from the step, and the animation
						// restarts only when that facing changed.
						updateDirection(speedX, speedY);
						if (tmpDirection != direction)
						{
							updateAnimation();
						}

						// 先按英雄碰撞探测可走步数
						short moveY = (short)speedY;
						short moveX = (short)speedX;
						short[] steps = {0, 0};
						if (moveX == 0)
						{
							if (moveY > 0)
								steps[1] = probeSteps(moveY, (byte) 2);
							else if (moveY < 0)
								steps[1] = (short)-probeSteps((short)-moveY, (byte) 0);
						}
						else if (moveY == 0)
						{
							if (moveX > 0)
								steps[0] = probeSteps(moveX, (byte) 1);
							else if (moveX < 0)
								steps[0] = (short)-probeSteps((short)-moveX, (byte) 3);
						}
						else if (Math.abs(moveX) <= Math.abs(moveY))
						{
							if (moveX > 0)
								steps[0] = probeSteps(moveX, (byte) 1);
							else if (moveX < 0)
								steps[0] = (short)-probeSteps((short)-moveX, (byte) 3);
							if (moveY > 0)
								steps[1] = probeSteps(moveY, (byte) 2);
							else if (moveY < 0)
								steps[1] = (short)-probeSteps((short)-moveY, (byte) 0);
						}
						else
						{
							if (moveY > 0)
								steps[1] = probeSteps(moveY, (byte) 2);
							else if (moveY < 0)
								steps[1] = (short)-probeSteps((short)-moveY, (byte) 0);
							if (moveX > 0)
								steps[0] = probeSteps(moveX, (byte) 1);
							else if (moveX < 0)
								steps[0] = (short)-probeSteps((short)-moveX, (byte) 3);
						}

						// 未被英雄挡住时再按地图通行移动
						if (steps[0] == moveX && steps[1] == moveY)
						{
							if (moveX == 0)
							{
								if (moveY > 0)
									shift(moveY, (byte) 2);
								else if (moveY < 0)
									shift((short)-moveY, (byte) 0);
							}
							else if (moveY == 0)
							{
								if (moveX > 0)
									shift(moveX, (byte) 1);
								else if (moveX < 0)
									shift((short)-moveX, (byte) 3);
							}
							else if (Math.abs(moveX) <= Math.abs(moveY))
							{
								if (moveX > 0)
									shift(moveX, (byte) 1);
								else if (moveX < 0)
									shift((short)-moveX, (byte) 3);
								if (moveY > 0)
									shift(moveY, (byte) 2);
								else if (moveY < 0)
									shift((short)-moveY, (byte) 0);
							}
							else
							{
								if (moveY > 0)
									shift(moveY, (byte) 2);
								else if (moveY < 0)
									shift((short)-moveY, (byte) 0);
								if (moveX > 0)
									shift(moveX, (byte) 1);
								else if (moveX < 0)
									shift((short)-moveX, (byte) 3);
							}
						}
						else
						{
							pixelX += steps[0];
							pixelY += steps[1];
						}
						// 修正
						if (Math.abs(pixelX
								- targets[targetIndex][0]) <= 1
								&& Math.abs(pixelY
								- targets[targetIndex][1]) <= 1)
						{
							pixelX = targets[targetIndex][0];
							pixelY = targets[targetIndex][1];
						}
						// Called after every chase step, whichever path moved the prop.
						updateMoveState();
						break;
					}
				}
				break;
			}
		}
	}


	/**
	 * Reports whether the prop's current action has finished. Types not listed always report
	 * false.
	 */
	public final boolean isActionDone()
	{
		switch(type)
		{
			case 0 : {
				// Types 0, 4 and 7 report finished only when back in idle mode 0.
				if (mode == 0)
					return true;
				break;
			}
			case 1 : {
				// Type 1 finishes when its waitTicks countdown in update reaches 0.
				if (waitTicks == 0)
					return true;
				else
					break;
			}
			case 4 : {
				if (mode == 0)
					return true;
				break;
			}


			case 6 : {
				if (mode == 1)
					return true;
				// Mode 3 counts as finished only when data[6] is 1, which needs a block of at
				// least seven entries.
				if (mode == 3 && data[6] == 1)
					return true;
				break;
			}
			case 7 : {
				if (mode == 0)
					return true;
				break;
			}
			case 8 : {
				if (mode < 2)
					return true;
				break;
			}
		}

		return false;
	}

	/**
	 * Starts the prop's action. For most types it returns true only when mode1 is 1. Types 3, 5,
	 * 6 and any unlisted type always return true.
	 */
	public final boolean setMode(short mode1, short playMode)
	{
		// Reset for every type before the switch. Type 2 needs this so that its mode-2 and mode-3
		// transitions last the full 11 frames.
		blinkTicks = 0;
		switch (type)
		{
			case 0 : {
				mode = 1;
				if (mode1 == 1)
				{
					return true;
				}
				return false;
			}
			case 3 : {
				mode = 1;
				writeStore(type, id, 1);
				setStatus((short) 0);
				return true;

			}
			case 1 : {

				// The two reads see the same store value and the first branch does not write it,
				// so the 1-bit field selects exactly one of them. A stored 0 starts the mode-1
				// action (status 1) and a stored 1 starts the mode-2 action (status 2).
				if (readStore(type, id) == 0L)
				{
					setStatus((short) 1);
					mode = 1;
				}
				if (readStore(type, id) == 1L)
				{
					setStatus((short) 2);
					mode = 2;
				}
				if (mode1 == 1)
					return true;
				else
					return false;


			}
			case 2 : {
				// From the stored state the prop enters transition mode 2 or 3, and update
				// finishes the flip after 11 frames.
				if (readStore(type, id) == 0L)
				{
					mode = 2;
				} else
				{
					mode = 3;
				}
				if (mode1 == 1)
				{
					return true;
				} else
				{
					return false;
				}
			}
			case 4 : {

				mode = 1;
				if (mode1 == 1)
					return true;
				else
					return false;
			}
			case 5 : {
				mode = 1;
				writeStore(type, id, 1);
				return true;
			}


			case 6 : {

				// playMode 0, 1 and 2 set both mode and stored value to 1, 2 or 3, which fits the
				// 2-bit field that readStore and writeStore use for type 6. Any other playMode
				// leaves mode and store unchanged.
				switch (playMode)
				{
					case 0 :
						mode = 1;
						writeStore(type, id, 1);
						break;
					case 1 :
						mode = 2;
						writeStore(type, id, 2);
						break;

					case 2 :
						mode = 3;
						writeStore(type, id, 3);
						break;
				}
				return true;
			}
			case 7 : {

				// Idle mode 0 starts the opening action and finished mode 3 starts the closing
				// one. Modes 1 and 2 are actions already under way, so they are left alone.
				switch(mode)
				{
					case 0 :
						setStatus((short) 1);
						mode = 1;
						break;
					case 3 :
						setStatus((short) 2);
						mode = 2;
						break;
				}
				if (mode1 == 1)
					return true;
				else
					return false;
			}
			case 8 : {
				mode = 2;
				if (mode1 == 1)
					return true;
				else
					return false;

			}
			case 9 : {
				// Only a stored 0 changes the mode; otherwise the current mode is kept.
				if (readStore(type, id) == 0L)
				{
					mode = 3;
				}
				if (mode1 == 1)
					return true;
				else
					return false;
			}


		}
		return true;
	}

	// 读值
	public static long readStore(final int state, final int idx)
	{
		// Types 4 and 6 use a 2-bit field and the other listed types a 1-bit field. Any other
		// type, such as 101, reads 0 without touching the store.
		switch (state)
		{
			case 5 :
			case 1 :
			case 2 :
			case 3 :
			case 8 :
			case 0 :
			case 9 :
			case 7 :

				return GameCanvas.instance.getBitField(state, idx, 1);

			case 4 :
			case 6 :

				return GameCanvas.instance.getBitField(state, idx, 2);
		}

		return 0L;
	}

	// 写值
	public static void writeStore(final int state, final int idx, final int value)
	{
		// The field widths match readStore. For unlisted types nothing is written.
		switch (state)
		{
			case 5 :
			case 1 :
			case 2 :
			case 3 :
			case 8 :
			case 9 :
			case 7 :
			case 0 :

				GameCanvas.instance.setBitField(state, idx, value, 1);
				break;

			case 4 :
			case 6 :

				GameCanvas.instance.setBitField(state, idx, value, 2);
				break;
		}
	}

	/**
	 * Sets the position of the obstacle.
	 *
	 * @param y The y coordinate. y 坐标。
	 *
	 * @param x The x coordinate. x 坐标。
	 */
	public final void setPositionRaw(final int y, final int x)
	{
		// The parameter order is row, then column. Pixel position is the tile's top-left corner;
		// for example, with 24-pixel tiles, column 3 gives pixelX 72.
		tileX = x;
		tileY = y;

		pixelX = TileMap.tileWidth * tileX;
		pixelY = TileMap.tileHeight * tileY;

	}

	/**
	 * 沿给定方向尝试移动 {@code desired} 像素，每次递减 1 像素，
	 * 直到不与英雄碰撞为止。
	 * 返回实际可移动的像素数（0 表示完全堵住）。
	 *
	 * @param desired 想走的像素数
	 * @param dir     方向：0 上，1 右，2 下，3 左
	 * @return 实际可移动的像素数，0 表示无法移动
	 */
	private short probeSteps(short desired, byte dir)
	{
		int px = 0;
		int py = 0;
		short steps;
		// Candidates are tried from the full distance down to 1 pixel, and the first that does not
		// overlap is returned. For example, with desired 4, overlaps at 4 and 3 and a free box at
		// 2, the result is 2. If every candidate overlaps, the loop ends with steps at 0.
		for (steps = desired; steps > 0; steps--)
		{
			switch (dir)
			{
				case 0:
					// px and py form the prop's top-left corner after the trial move. Its box is
					// twice the half size on each axis, and the hero's box is built the same way.
					px = pixelX - halfWidth;
					py = pixelY - steps - halfHeight;
					break;
				case 2:
					px = pixelX - halfWidth;
					py = pixelY + steps - halfHeight;
					break;
				case 3:
					px = pixelX - steps - halfWidth;
					py = pixelY - halfHeight;
					break;
				case 1:
					px = pixelX + steps - halfWidth;
					py = pixelY - halfHeight;
					break;
			}

			int width = halfWidth << 1;
			int height = halfHeight << 1;
			boolean canMove = true;

			// 检测英雄碰撞
			int heroX = GameCanvas.allHeroes[0].pixelX - GameCanvas.allHeroes[0].halfWidth;
			int heroY = GameCanvas.allHeroes[0].pixelY - GameCanvas.allHeroes[0].halfHeight;
			int heroW = GameCanvas.allHeroes[0].halfWidth << 1;
			int heroH = GameCanvas.allHeroes[0].halfHeight << 1;

			if (TileMap.getInstance().rectsOverlap(px, py, width, height, heroX, heroY, heroW, heroH))
			{
				canMove = false;
			}

			if (canMove)
			{
				break;
			}
		}
		return steps; // s==0 表示完全阻塞
	}

	/**
	 * 沿给定方向（0 上，1 右，2 下，3 左）移动；前方不可通行时贴到所在格的边上。
	 */
	private void shift(short amt, byte dir)
	{
		switch (dir)
		{
			case 0:
			{
				// Three points on the leading edge are tested with canMove under the current
				// moveState, and the full step is taken only if all three pass.
				boolean upLeft = TileMap.getInstance().canMove(pixelX - halfWidth, pixelY - amt - halfHeight, moveState);
				boolean upMiddle = TileMap.getInstance().canMove(pixelX, pixelY - amt - halfHeight, moveState);
				boolean upRight = TileMap.getInstance().canMove(pixelX + halfWidth, pixelY - amt - halfHeight, moveState);

				if (upLeft && upMiddle && upRight)
				{
					pixelY -= amt;
				}
				else
				{
					// When blocked, the prop is pulled back so that its top edge lies 1 pixel
					// inside its current tile row: tileY * tileHeight + 1.
					pixelY = halfHeight + 1 + tileY * TileMap.tileHeight;
				}
				break;
			}
			case 2:
			{
				boolean downLeft = TileMap.getInstance().canMove(pixelX - halfWidth, pixelY + amt + halfHeight, moveState);
				boolean downMiddle = TileMap.getInstance().canMove(pixelX, pixelY + amt + halfHeight, moveState);
				boolean downRight = TileMap.getInstance().canMove(pixelX + halfWidth, pixelY + amt + halfHeight, moveState);

				if (downLeft && downMiddle && downRight)
				{
					pixelY += amt;
				}
				else
				{
					// The prop's bottom edge ends 1 pixel above the lower border of its current
					// tile row.
					pixelY = (tileY + 1) * TileMap.tileHeight - halfHeight - 1;
				}
				break;
			}
			case 3:
			{
				boolean leftTop = TileMap.getInstance().canMove(pixelX - amt - halfWidth, pixelY - halfHeight, moveState);
				boolean leftMiddle = TileMap.getInstance().canMove(pixelX - amt - halfWidth, pixelY, moveState);
				boolean leftBottom = TileMap.getInstance().canMove(pixelX - amt - halfWidth, pixelY + halfHeight, moveState);

				if (leftTop && leftMiddle && leftBottom)
				{
					pixelX -= amt;
				}
				else
				{
					// The prop's left edge ends 1 pixel inside the left border of its current tile
					// column.
					pixelX = halfWidth + 1 + tileX * TileMap.tileWidth;
				}
				break;
			}
			case 1:
			{
				boolean rightTop = TileMap.getInstance().canMove(pixelX + amt + halfWidth, pixelY - halfHeight, moveState);
				boolean rightMiddle = TileMap.getInstance().canMove(pixelX + amt + halfWidth, pixelY, moveState);
				boolean rightBottom = TileMap.getInstance().canMove(pixelX + amt + halfWidth, pixelY + halfHeight, moveState);

				if (rightTop && rightMiddle && rightBottom)
				{
					pixelX += amt;
				}
				else
				{
					// The prop's right edge ends 1 pixel short of the right border of its current
					// tile column.
					pixelX = (tileX + 1) * TileMap.tileWidth - halfWidth - 1;
				}
				break;
			}
		}
	}
}
