import javax.microedition.midlet.MIDlet;

/** A MIDlet that starts nothing, so that a test drives the game's canvas itself, tick by tick. */
public class TestMIDlet extends MIDlet {

    /**
     * Holds the started instance for Play.open.
     */
    static TestMIDlet started;

    /**
     * Starts no loop, so only a test's ticks move the game.
     */
    protected void startApp() {
        started = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
