import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point MIDlet for Jewel Star Galaxy.
 * Creates the canvas and manages application lifecycle.
 */
public class JewelStarGalaxy extends MIDlet {

    public static MIDlet midlet;
    public static GameCanvas canvas;

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        // A paused MIDlet stops its level as a hidden canvas does.
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            // Guarded so that a later startApp call (such as a resume after pauseApp) reuses the
            // existing canvas instead of creating and starting a second one.
            canvas.start();
        } else {
            canvas.showNotify();
        }
    }

    public JewelStarGalaxy() {
        midlet = this;
    }
}
