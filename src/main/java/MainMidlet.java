/*
 * Runs the game's application lifecycle. startApp builds the GameCanvas only on its first call,
 * then starts its thread and makes it the current screen each time. pauseApp and destroyApp stop
 * that thread, and destroyApp reports destruction only once a canvas exists. instance exposes the
 * running MIDlet statically.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
   static MainMidlet instance;
   private GameCanvas gameScreen = null;

   public MainMidlet() {
      MainMidlet.instance = this;
   }

   public void startApp() throws MIDletStateChangeException {
      Display disp = Display.getDisplay(this);
      if (this.gameScreen == null) {
         this.gameScreen = new GameCanvas(this);
      }

      this.gameScreen.startThread();
      disp.setCurrent(this.gameScreen);
   }

   public void pauseApp() {
      GameCanvas.stopThread();
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      if (this.gameScreen != null) {
         GameCanvas.stopThread();
         this.notifyDestroyed();
      }

   }
}
