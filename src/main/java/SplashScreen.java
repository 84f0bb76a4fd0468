/*
 * Draws the startup splash sequence, the logo screen and the two exit prompt screens. Each paint
 * method draws one frame and moves GameCanvas to another state once its time, frame count or key
 * condition is met. Timing uses one shared slot in timestamps: markTime stores the current time
 * and hasElapsed tests it, clearing the slot once the wait passes. Images load lazily on first
 * paint and are dropped before leaving a screen, and getInstance keeps one shared SplashScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
   private Image[] images = new Image[5];
   private byte flag = 0;
   private Image logoImage;
   private int stage = 0;
   private short screenWidth;
   private short screenHeight;
   private long[] timestamps;
   private static byte frameCounter;
   private static SplashScreen instance;
   private Image exitImage1;
   private Image exitImage2;

   public SplashScreen() {
      this.screenWidth = GameCanvas.screenWidth;
      this.screenHeight = GameCanvas.screenHeight;
      this.timestamps = new long[1];
   }

   public final void paint(Graphics g) {
      for(int i = 0; i < this.images.length; ++i) {
         if (this.images[i] == null) {
            this.images[i] = GameCanvas.loadImage("/G+/splashImage" + i + ".png");
         }
      }

      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // Stage 0 shows the base image for 2 s. Stages 1 to 3 overlay images 1 to 3 for 80 ms each,
      // and stage 4 overlays image 4 for 2 s before switching to state 15.
      switch(this.stage) {
      case 0:
         g.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
         if (this.hasElapsed(2000, (byte)0)) {
            // Each passing check is followed by markTime, because hasElapsed resets the slot to 0
            // and the next wait would otherwise pass at once.
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 1:
         g.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
         g.drawImage(this.images[1], (this.screenWidth >> 1) - 1, this.screenHeight >> 1, 3);
         if (this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 2:
         g.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
         g.drawImage(this.images[2], (this.screenWidth >> 1) - 1, this.screenHeight >> 1, 3);
         if (this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 3:
         g.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
         g.drawImage(this.images[3], (this.screenWidth >> 1) - 1, this.screenHeight >> 1, 3);
         if (this.hasElapsed(80, (byte)0)) {
            this.markTime((byte)0);
            ++this.stage;
            return;
         }
         break;
      case 4:
         g.drawImage(this.images[0], this.screenWidth >> 1, this.screenHeight >> 1, 3);
         g.drawImage(this.images[4], (this.screenWidth >> 1) - 1, this.screenHeight >> 1, 3);
         if (this.hasElapsed(2000, (byte)0)) {
            this.images = null;
            GameCanvas.setState((byte)15);
         }
      }

   }

   /**
    * Returns true once delay ms have passed since the slot's time. A slot of 0, as at
    * construction, passes immediately, so paintLogo marks the slot before handing over.
    */
   private boolean hasElapsed(int delay, byte slot) {
      if (this.timestamps[slot] + delay > System.currentTimeMillis()) {
         return false;
      } else {
         this.timestamps[slot] = 0L;
         return true;
      }
   }

   private final void markTime(byte slot) {
      this.timestamps[slot] = System.currentTimeMillis();
   }

   public final void paintLogo(Graphics g) {
      if (this.logoImage == null) {
         this.logoImage = GameCanvas.loadImage("/G+/mainlogo.png");
      }

      // frameCounter is static and counts calls, so the logo stays for 51 calls before state 50.
      ++frameCounter;
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(this.logoImage, 0, -3, 0);
      g.setColor(0);
      // Blanks everything from y 250 down, covering the lower part of the logo.
      g.fillRect(0, 250, this.screenWidth, this.screenHeight);
      if (frameCounter > 50) {
         this.logoImage = null;
         this.markTime((byte)0);
         GameCanvas.setState((byte)50);
      }

   }

   public static SplashScreen getInstance() {
      if (instance == null) {
         instance = new SplashScreen();
      }

      return instance;
   }

   public final void paintExitPrompt(Graphics g) {
      if (this.exitImage1 == null) {
         this.exitImage1 = GameCanvas.loadImage("/G+/exit1.png");
         this.exitImage2 = GameCanvas.loadImage("/G+/exit2.png");
      }

      g.drawImage(this.exitImage1, 0, 0, 0);
      // Actions 17 and 19 release both images before state 6. Action 18 keeps them, because
      // paintExitSelected draws exitImage2 without loading it.
      if (GameCanvas.consumeAction(17) || GameCanvas.consumeAction(19)) {
         this.exitImage1 = null;
         this.exitImage2 = null;
         GameCanvas.setState((byte)6);
      } else if (GameCanvas.consumeAction(18)) {
         GameCanvas.setState((byte)53);
      }

   }

   public final void paintExitSelected(Graphics g) {
      g.drawImage(this.exitImage2, 0, 0, 0);
      if (GameCanvas.consumeAction(17)) {
         GameCanvas.openWapSite = true;
      } else if (GameCanvas.consumeAction(18) || GameCanvas.consumeAction(19)) {
         GameCanvas.exitGame();
      }

   }
}
