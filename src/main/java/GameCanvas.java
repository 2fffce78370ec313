/*
 * Drives the game on a full-screen canvas: a thread ticks the Controller about every 50 ms and
 * waits for each frame to be painted, while key, pointer and visibility events write into the
 * Controller's static input and pause state. Update, paint and every event handler lock this
 * canvas, so input never changes in the middle of an update or a paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas the game is played on, and the loop that ticks the Controller and
 * repaints. Key and pointer events go into the Controller's input state.
 */
public class GameCanvas extends Canvas implements Runnable {

    static final int TICK_MILLIS = 50;

    public GameCanvas(MIDlet midlet, Display display) {
        setFullScreenMode(true);
        Controller.inputHandler = this;
        display.setCurrent(this);
    }

    public void start() {
        synchronized (this) {
            Controller.start();
        }
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long started = System.currentTimeMillis();
            tick();
            try {
                // Sleeps what is left of the 50 ms tick after the work, but at least 1 ms, so a
                // slow tick of 70 ms still yields the CPU; an interrupt ends the loop and the
                // thread.
                Thread.sleep(Math.max(1, TICK_MILLIS - (System.currentTimeMillis() - started)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void tick() {
        synchronized (this) {
            Controller.update();
        }
        repaint();
        // serviceRepaints waits until paint has run, so the next update cannot start before this
        // frame is drawn.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            // BaseObject.paintSprite draws through this static, so it must be set before the
            // Controller paints.
            BaseObject.graphics = g;
            Controller.paint(g);
        }
    }

    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Number key n sets bit 16 + n; KEY_NUM2, say, sets bit 18, which upHeld reads as up.
            bits = 1 << (Controller.NUMBER_KEYS + keyCode - KEY_NUM0);
        }
        try {
            bits |= 1 << getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // A key with no game action has only its number bit, if any.
        }
        return bits;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        Controller.keysHeld |= bits;
        Controller.keysPressed |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        // Only the held bits are cleared; a press stays in keysPressed until the Controller clears
        // input, so a key tapped between two ticks is still seen.
        Controller.keysHeld &= ~keyBits(keyCode);
    }

    protected synchronized void pointerPressed(int x, int y) {
        Controller.pressX = x;
        Controller.pressY = y;
    }

    protected synchronized void pointerReleased(int x, int y) {
        Controller.releaseX = x;
        Controller.releaseY = y;
    }

    protected synchronized void hideNotify() {
        Controller.setPaused(true);
    }

    protected synchronized void showNotify() {
        Controller.setPaused(false);
    }
}
