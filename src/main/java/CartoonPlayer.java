/*
 * Plays one sequence of a loaded cartoon: each draw renders the current step's group at posX,
 * posY, then advances the step clock, wrapping to the first step at the end. setGroup picks the
 * sequence and resets the position.
 */
import javax.microedition.lcdui.Graphics;

public final class CartoonPlayer {
  public byte flipMode = 0;

  public CartoonPlayer(Cartoon c) {
    this.cartoon = c;
  }

  public final void draw(Graphics g, boolean repeat) {      
    if(flipMode == 1)
      flipped = true;

    Cartoon.drawFrame(g, cartoon.images, cartoon, getCurrentImageIndex(), posX, posY, flipped, false);    
    // animationEnded is true only for the draw on which the sequence wraps.
    animationEnded = advanceFrame();
  }

  public final int getCurrentImageIndex() {
    return cartoon.frameImages[group][frame];
  }
  
  public final int getPartCount(int subframe) {
    return Cartoon.getPartCount(cartoon, group, frame, subframe);
  }
  
  private int group;
  private int frame;
  private int frameTick;
  private boolean flipped;
  public Cartoon cartoon;
  public int posX;
  public int posY;
  public boolean animationEnded;
  
  boolean advanceFrame() {
    frameTick++;
    boolean animEnded = false;
    // A step lasts duration + 1 draws: with duration 2 the tick reaches 3 on the third draw and
    // the step advances.
    if(frameTick > cartoon.frameDurations[group][frame]) {
      frame++;
      frameTick = 0;
      if(frame >= cartoon.frameImages[group].length) {
        frame = 0;
        animEnded = true;
      }
    }
    return animEnded;
  }

  public final void setGroup(int id) {
    frame = 0;
    group = id;
    frameTick = 0;
    animationEnded = false;
  }
}
