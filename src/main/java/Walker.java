/*
 * A map character that is shown and updated only when placed. load picks its animation and
 * placement from a short array, paint draws it over a shadow and advances its animation frames,
 * and update moves it. In mode 1 with variant 2 it walks up to 2 pixels per update toward
 * targets[targetIndex], steering with FixedMath.atan2, cos and sin. On arrival, variant 1 waits
 * three updates and then picks a target at random. Each step is cut short where the box would
 * overlap the first hero, and is otherwise checked against tile walls.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker extends PathMover {
   private Cartoon animation = null;
   private int[][] targets = new int[2][2];
   private byte targetIndex = 0;

   /**
    * data holds id and state, then either a fixed placement (-1, -1 marker) or records of six
    * values per range of flags[0].
    */
   public final void load(short[] data) {
      this.id = data[0];
      this.type = data[1];
      // The collision box is 20 by 12 pixels around pixelX, pixelY, and the drawn sprite reaches
      // spriteHeight pixels above that point.
      this.halfWidth = 10;
      this.halfHeight = 6;
      this.spriteHeight = 43;
      // A type with no case leaves animation unchanged, which is null for a new Walker.
      switch(this.type) {
      case 0:
         this.animation = GameCanvas.whiteDragonAnim;
         break;
      case 1:
         this.animation = GameCanvas.whiteSpiritAnim;
         break;
      case 4:
         this.animation = GameCanvas.npcAnim;
         break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 46:
      case 47:
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
         this.animation = GameCanvas.npcAnim;
         break;
      case 43:
         this.animation = GameCanvas.mxianAnim;
      }

      this.loadAnimationFrames();
      // The -1, -1 marker places the walker unconditionally from data[4..7]: x, y, mode and
      // direction.
      if (data[2] == -1 && data[3] == -1) {
         this.moving = true;
         this.setPosition(data[4], data[5]);
         this.setMode((byte)data[6]);
         this.setDirection((byte)data[7]);
      } else {
         this.moving = false;

         // Records are {low, high, x, y, a, b}, and the first whose low..high range holds flags[0]
         // wins. For example, with records 0..3 and 4..9, a flag of 5 uses the second. If none
         // matches, moving stays false and paint and update do nothing.
         for(int i = 2; i < data.length; i += 6) {
            if (GameCanvas.instance.flags[0] <= data[i + 1] && GameCanvas.instance.flags[0] >= data[i]) {
               this.setPosition(data[i + 2], data[i + 3]);
               // Types of 100 or more reuse the last two record fields as a tile row and column
               // to patrol to.
               if (this.type < 100) {
                  this.setMode((byte)data[i + 4]);
                  this.setDirection((byte)data[i + 5]);
               } else {
                  // Walks back and forth between the start point and the given tile.
                  this.targets[0][0] = this.pixelX;
                  // targetIndex starts at 0, which is the start point itself, so the first update
                  // finds it reached and begins waiting.
                  this.targets[0][1] = this.pixelY;
                  // Targets are tile centres: with a 16-pixel tile, column 3 gives 3 * 16 + 8 =
                  // 56.
                  this.targets[1][0] = TileMap.tileWidth * data[i + 5] + (TileMap.tileWidth >> 1);
                  this.targets[1][1] = TileMap.tileHeight * data[i + 4] + (TileMap.tileHeight >> 1);
                  // Variant 2 is the walking state in update, and mode 1 enables the patrol branch
                  // there.
                  this.variant = 2;
                  this.setMode((byte)1);
                  this.setDirection((byte)2);
               }

               this.moving = true;
               break;
            }
         }
      }

      this.updateAnimation();
   }

   public final void paint(Graphics g) {
      if (this.moving) {
         // Skips drawing unless the sprite box, spriteHeight above and halfHeight below the point,
         // meets the screen; with the sizes set in load that box is 20 by 55 pixels.
         if (TileMap.rectsOverlap(this.pixelX - TileMap.viewX - this.halfWidth, this.pixelY - TileMap.viewY - this.spriteHeight, this.halfWidth * 2, this.spriteHeight + (this.halfHeight << 1), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
            int x = this.pixelX - TileMap.viewX;
            int y = this.pixelY - TileMap.viewY;
            // The mirror flags are reset on each paint, so only direction 3 flips the frame.
            this.mirrored = false;
            this.mirroredVertically = false;
            // Direction 3 moves toward negative x, as probeDistance and clampToBounds show, and is
            // drawn mirrored.
            if (this.direction == 3) {
               this.mirrored = true;
            }

            g.drawImage(InventoryScreen.roleShadowImage, x, y, 3);
            Cartoon.drawFrame(g, this.animation.images, this.animation, this.currentFrame(), x, y, this.mirrored, false);
            // Frame timing freezes while the pause menu is open. statusCounter counts paints of
            // the current frame, and when it exceeds that frame's duration the next frame starts.
            // done is true only on the paint that wraps back to frame 0.
            if (!GameCanvas.inPauseMenu) {
               ++this.statusCounter;
               boolean finished;
               if (this.statusCounter > this.animation.frameDurations[this.status][this.statusTimer]) {
                  ++this.statusTimer;
                  this.statusCounter = 0;
                  if (this.statusTimer >= this.animation.frameImages[this.status].length) {
                     this.statusTimer = 0;
                     finished = true;
                  } else {
                     finished = false;
                  }
               } else {
                  finished = false;
               }

               this.done = finished;
            }
         }
      }
   }

   /**
    * Out-of-range status or statusTimer indices are caught, and frame 0 is drawn instead.
    */
   private int currentFrame() {
      try {
         return this.animation.frameImages[this.status][this.statusTimer];
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Only mode 1 acts: variant 1 waits, variant 2 walks, and other values do nothing.
    */
   public final void update() {
      if (this.moving) {
         switch(this.getMode()) {
         case 0:
         default:
            break;
         case 1:
            switch(this.variant) {
            case 1:
               // Waits three updates, then picks target 0 or 1. Picking the same target finds the
               // walker already there, so the next update resumes waiting.
               ++this.waitTicks;
               if (this.waitTicks >= 3) {
                  this.waitTicks = 0;
                  this.variant = 2;
                  byte lastIndex = this.targetIndex;
                  this.targetIndex = (byte)(Util.randomInt() % 2);
                  if (lastIndex != this.targetIndex) {
                     this.updateAnimation();
                  }
               }
               return;
            case 2:
               // On reaching the target exactly, switches to waiting and refreshes the animation.
               if (this.pixelX == this.targets[this.targetIndex][0] && this.pixelY == this.targets[this.targetIndex][1]) {
                  this.variant = 1;
                  this.waitTicks = 0;
                  this.updateAnimation();
                  return;
               } else {
                  // Step length is the distance to the target capped at 2 pixels; for example,
                  // offset (6, 8) gives isqrt(100) = 10, cut to 2.
                  int step = (int)FixedMath.isqrt((this.targets[this.targetIndex][0] - this.pixelX) * (this.targets[this.targetIndex][0] - this.pixelX) + (this.targets[this.targetIndex][1] - this.pixelY) * (this.targets[this.targetIndex][1] - this.pixelY));
                  if (step > 2) {
                     step = 2;
                  }

                  int angle = FixedMath.atan2(this.targets[this.targetIndex][1] - this.pixelY, this.targets[this.targetIndex][0] - this.pixelX);
                  // Degrees become fixed-point radians via 2 * pi = 25736, so 90 * 25736 / 360 =
                  // 6434. The sine is negated because atan2 measures y downward, and truncating
                  // division can round a small step to 0 on an axis.
                  int moveX = step * FixedMath.cos(angle * 25736 / 360) / 4096;
                  int moveY = -(step * FixedMath.sin(angle * 25736 / 360) / 4096);
                  byte lastDirection = this.direction;
                  // The animation is rebuilt only when the facing changes, so a steady walk keeps
                  // its frame sequence.
                  this.updateDirection(moveX, moveY);
                  if (lastDirection != this.direction) {
                     this.updateAnimation();
                  }

                  short dx = (short)moveX;
                  short dy = (short)moveY;
                  // How far each axis can move before touching the hero.
                  short[] valid = new short[]{0, 0};
                  // Both probes start from the current position, so the order of the two axes does
                  // not change valid.
                  if (dx == 0) {
                     if (dy > 0) {
                        valid[1] = this.probeDistance(dy, (byte)2);
                     } else if (dy < 0) {
                        valid[1] = (short)(-this.probeDistance((short)(-dy), (byte)0));
                     }
                  } else {
                     if (dy == 0) {
                        if (dx > 0) {
                           valid[0] = this.probeDistance(dx, (byte)1);
                        } else if (dx < 0) {
                           valid[0] = (short)(-this.probeDistance((short)(-dx), (byte)3));
                        }
                     } else if (Math.abs(dx) <= Math.abs(dy)) {
                        if (dx > 0) {
                           valid[0] = this.probeDistance(dx, (byte)1);
                        } else if (dx < 0) {
                           valid[0] = (short)(-this.probeDistance((short)(-dx), (byte)3));
                        }

                        if (dy > 0) {
                           valid[1] = this.probeDistance(dy, (byte)2);
                        } else if (dy < 0) {
                           valid[1] = (short)(-this.probeDistance((short)(-dy), (byte)0));
                        }
                     } else {
                        if (dy > 0) {
                           valid[1] = this.probeDistance(dy, (byte)2);
                        } else if (dy < 0) {
                           valid[1] = (short)(-this.probeDistance((short)(-dy), (byte)0));
                        }

                        if (dx > 0) {
                           valid[0] = this.probeDistance(dx, (byte)1);
                        } else if (dx < 0) {
                           valid[0] = (short)(-this.probeDistance((short)(-dx), (byte)3));
                        }
                     }
                  }

                  // Only a move the hero does not shorten is checked against tiles. The shorter
                  // axis goes first, so the second check starts from where the first one left the
                  // walker.
                  if (valid[0] == dx && valid[1] == dy) {
                     if (dx == 0) {
                        if (dy > 0) {
                           this.clampToBounds(dy, (byte)2);
                        } else if (dy < 0) {
                           this.clampToBounds((short)(-dy), (byte)0);
                        }
                     } else {
                        if (dy == 0) {
                           if (dx > 0) {
                              this.clampToBounds(dx, (byte)1);
                           } else if (dx < 0) {
                              this.clampToBounds((short)(-dx), (byte)3);
                           }
                        } else if (Math.abs(dx) <= Math.abs(dy)) {
                           if (dx > 0) {
                              this.clampToBounds(dx, (byte)1);
                           } else if (dx < 0) {
                              this.clampToBounds((short)(-dx), (byte)3);
                           }

                           if (dy > 0) {
                              this.clampToBounds(dy, (byte)2);
                           } else if (dy < 0) {
                              this.clampToBounds((short)(-dy), (byte)0);
                           }
                        } else {
                           if (dy > 0) {
                              this.clampToBounds(dy, (byte)2);
                           } else if (dy < 0) {
                              this.clampToBounds((short)(-dy), (byte)0);
                           }

                           if (dx > 0) {
                              this.clampToBounds(dx, (byte)1);
                           } else if (dx < 0) {
                              this.clampToBounds((short)(-dx), (byte)3);
                           }
                        }
                     }
                  } else {
                     // When the hero limits either axis, the probed amounts are added directly.
                     this.pixelX += valid[0];
                     this.pixelY += valid[1];
                  }

                  // Snaps when within 1 pixel on both axes. At offset (1, 1) the step is isqrt(2)
                  // = 1 and truncation rounds each axis to 0, so without the snap the walker would
                  // stay in place.
                  if (Math.abs(this.pixelX - this.targets[this.targetIndex][0]) <= 1 && Math.abs(this.pixelY - this.targets[this.targetIndex][1]) <= 1) {
                     this.pixelX = this.targets[this.targetIndex][0];
                     this.pixelY = this.targets[this.targetIndex][1];
                  }

                  this.updateMoveState();
                  return;
               }
            default:
               return;
            }
         }
      }
   }

   // Largest distance (counting down from the given one) at which the box does not overlap the hero, or 0.
   private short probeDistance(short distance, byte dir) {
      int checkX = 0;
      int checkY = 0;
      short remaining;
      // For distance 2, if the box shifted 2 pixels overlaps the hero but at 1 it does not, 1 is
      // returned. Only allHeroes[0] is tested.
      for (remaining = distance; remaining > 0; --remaining) {
         boolean clear = true;
         switch(dir) {
         case 0:
            checkX = this.pixelX - this.halfWidth;
            checkY = this.pixelY - remaining - this.halfHeight;
            break;
         case 1:
            checkX = this.pixelX + remaining - this.halfWidth;
            checkY = this.pixelY - this.halfHeight;
            break;
         case 2:
            checkX = this.pixelX - this.halfWidth;
            checkY = this.pixelY + remaining - this.halfHeight;
            break;
         case 3:
            checkX = this.pixelX - remaining - this.halfWidth;
            checkY = this.pixelY - this.halfHeight;
         }

         int boxW = this.halfWidth << 1;
         int boxH = this.halfHeight << 1;
         // The hero's box uses its own half sizes, centred on its pixel position.
         int otherX = GameCanvas.allHeroes[0].pixelX - GameCanvas.allHeroes[0].halfWidth;
         int otherY = GameCanvas.allHeroes[0].pixelY - GameCanvas.allHeroes[0].halfHeight;
         int otherW = GameCanvas.allHeroes[0].halfWidth << 1;
         int otherH = GameCanvas.allHeroes[0].halfHeight << 1;
         if (TileMap.getInstance().rectsOverlap(checkX, checkY, boxW, boxH, otherX, otherY, otherW, otherH)) {
            clear = false;
         }

         if (clear) {
            break;
         }
      }

      return remaining;
   }

   /**
    * Moves amount pixels in dir when the two corners and the middle of the leading edge all pass
    * canMove under moveState. Otherwise it places the box 1 pixel inside the side of tile tileX,
    * tileY; for example, moving right with tileX 3, tile width 16 and halfWidth 10 gives 4 * 16 -
    * 10 - 1 = 53.
    */
   private void clampToBounds(short amount, byte dir) {
      boolean checkA;
      boolean checkB;
      boolean checkC;
      switch(dir) {
      case 0:
         checkA = TileMap.getInstance().canMove(this.pixelX - this.halfWidth, this.pixelY - amount - this.halfHeight, this.moveState);
         checkB = TileMap.getInstance().canMove(this.pixelX, this.pixelY - amount - this.halfHeight, this.moveState);
         checkC = TileMap.getInstance().canMove(this.pixelX + this.halfWidth, this.pixelY - amount - this.halfHeight, this.moveState);
         if (checkA && checkB && checkC) {
            this.pixelY -= amount;
         } else {
            this.pixelY = this.tileY * TileMap.tileHeight + this.halfHeight + 1;
         }
         break;
      case 1:
         checkA = TileMap.getInstance().canMove(this.pixelX + amount + this.halfWidth, this.pixelY - this.halfHeight, this.moveState);
         checkB = TileMap.getInstance().canMove(this.pixelX + amount + this.halfWidth, this.pixelY, this.moveState);
         checkC = TileMap.getInstance().canMove(this.pixelX + amount + this.halfWidth, this.pixelY + this.halfHeight, this.moveState);
         if (checkA && checkB && checkC) {
            this.pixelX += amount;
         } else {
            this.pixelX = (this.tileX + 1) * TileMap.tileWidth - this.halfWidth - 1;
         }
         break;
      case 2:
         checkA = TileMap.getInstance().canMove(this.pixelX - this.halfWidth, this.pixelY + amount + this.halfHeight, this.moveState);
         checkB = TileMap.getInstance().canMove(this.pixelX, this.pixelY + amount + this.halfHeight, this.moveState);
         checkC = TileMap.getInstance().canMove(this.pixelX + this.halfWidth, this.pixelY + amount + this.halfHeight, this.moveState);
         if (checkA && checkB && checkC) {
            this.pixelY += amount;
         } else {
            this.pixelY = (this.tileY + 1) * TileMap.tileHeight - this.halfHeight - 1;
         }
         break;
      case 3:
         checkA = TileMap.getInstance().canMove(this.pixelX - amount - this.halfWidth, this.pixelY - this.halfHeight, this.moveState);
         checkB = TileMap.getInstance().canMove(this.pixelX - amount - this.halfWidth, this.pixelY, this.moveState);
         checkC = TileMap.getInstance().canMove(this.pixelX - amount - this.halfWidth, this.pixelY + this.halfHeight, this.moveState);
         if (checkA && checkB && checkC) {
            this.pixelX -= amount;
         } else {
            this.pixelX = this.tileX * TileMap.tileWidth + this.halfWidth + 1;
         }
      }

   }
}
