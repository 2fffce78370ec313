import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs the game's screens: the level that progress points at, and the screens that end a level,
 * 15 lost, 16 won and 17 after the final level. It holds the player's progress and the input
 * that the canvas hands in.
 */
public class Controller {

    static final int LEVEL_SCREEN = 0;
    static final int START_STARS = 3;
    // A key leaves a screen only after it has been shown this many ticks, so that a key still down
    // from play does not skip it.
    static final int SCREEN_MIN_TICKS = 10;
    // Input is kept as bits: 1 << action for each game action, and number key n as bit 16 + n.
    static final int NUMBER_KEYS = 16;
    static final int STAR_X = 32;
    static final int STAR_Y = 203;

    public static GameCanvas inputHandler;

    public static int currentLevel = 0;
    public static int stars = START_STARS;
    public static int levelsWon = 0;
    public static int totalScore = 0;
    public static int lastScore = 0;
    public static int messageId = 0;
    public static int menuIndex = -1;
    public static int pauseTicks = 0;

    static int screenState = LEVEL_SCREEN;
    static boolean paused = false;

    // Keys down, and keys and pointer pressed or released since the last frame (-1: none)
    static int keysHeld = 0;
    static int keysPressed = 0;
    static int pressX = -1;
    static int pressY = -1;
    static int releaseX = -1;
    static int releaseY = -1;

    private static Vector screen = new Vector();
    static GameObject[] starDisplay = new GameObject[0];

    /** Reads the saved progress and plays the level it points at. */
    static void start() {
        StateStore.loadState();
        setScreenState(LEVEL_SCREEN);
    }

    public static void setScreenState(int state) {
        screenState = state;
        // A fresh count restarts the SCREEN_MIN_TICKS wait. Clearing menuIndex drops a choice made
        // on the previous screen, which would otherwise leave this one at once.
        pauseTicks = 0;
        menuIndex = -1;
        screen.removeAllElements();
        if (state == LEVEL_SCREEN) {
            Game.startLevel(currentLevel);
            Game.switchScreen(1); // image sets
            Game.switchScreen(3); // board layout and background
            Game.switchScreen(6); // image sets back to their first variant
            Game.switchScreen(7); // gems, cursor, time bar and score
            Game.switchScreen(9); // timers
            Game.switchScreen(0); // off-screen buffer
        } else {
            // The level advances when the won screen is entered, so the next LEVEL_SCREEN plays
            // the following level.
            if (state == 16) {
                ++currentLevel;
            }
            screen.addElement(new GameObject(new short[] {10, 0, 0, 0}));
            // Screen 15 shows the message the level set, and 16 and 17 show fixed string ids.
            short title = (short) (state == 15 ? messageId : state == 16 ? 39 : 40);
            screen.addElement(new GameObject(new short[] {12, 88, 50, Graphics.HCENTER | Graphics.TOP, 1, title}));
            if (state == 17) {
                GameObject score = new GameObject(new short[] {13, 88, 110, Graphics.HCENTER | Graphics.VCENTER});
                score.text = String.valueOf(lastScore);
                screen.addElement(score);
                for (int i = 0; i < 12; ++i) {
                    // Twelve objects: x from 8 to 173 in steps of 15, y as 37 * i mod 220 (0, 37,
                    // ... 185, then 2 for i 6), and the last field cycling 0 to 4.
                    screen.addElement(new GameObject(new short[] {15, (short) (8 + 15 * i), (short) (37 * i % 220), (short) (i % 5)}));
                }
            }
            screen.addElement(new GameObject(new short[] {9, 88, 170, 8, Graphics.HCENTER | Graphics.TOP, 41}));
        }
        // The star display is rebuilt on every screen change, so it shows the count as it stands
        // then.
        showStars(stars);
    }

    static void update() {
        // While paused nothing advances, pauseTicks included.
        if (paused) {
            return;
        }
        ++pauseTicks;
        if (screenState == LEVEL_SCREEN) {
            Game.update();
            return;
        }
        for (int i = 0; i < screen.size(); ++i) {
            ((GameObject) screen.elementAt(i)).update();
        }
        // A key or a tap selects the screen's one choice: play on.
        if (pauseTicks > SCREEN_MIN_TICKS && (keysPressed != 0 || releaseX >= 0)) {
            menuIndex = 0;
        }
        if (menuIndex == 0) {
            // Without stars, and after the final level, the game starts over.
            if (screenState == 17 || stars <= 0) {
                currentLevel = 0;
                stars = START_STARS;
                levelsWon = 0;
                totalScore = 0;
                // The reset is stored, so a later start does not bring back the finished or lost
                // run.
                saveProgress(true);
            }
            setScreenState(LEVEL_SCREEN);
        }
    }

    static void paint(Graphics g) {
        if (screenState == LEVEL_SCREEN) {
            Game.paint(g);
        } else {
            for (int i = 0; i < screen.size(); ++i) {
                GameObject object = (GameObject) screen.elementAt(i);
                object.addFlags(256);
                object.paint(g, 0, 0);
            }
            // The end screens use each press for one frame only. paint follows update in each
            // tick, so update has already seen it.
            clearInput();
        }
        for (int i = 0; i < starDisplay.length; ++i) {
            starDisplay[i].addFlags(256);
            starDisplay[i].paint(g, 0, 0);
        }
    }

    /** Shows a star with the count beside it, under the board. */
    public static void showStars(int count) {
        GameObject label = new GameObject(new short[] {13, STAR_X + 14, STAR_Y, 0});
        label.text = String.valueOf(count);
        starDisplay = new GameObject[] {new GameObject(new short[] {14, STAR_X, STAR_Y}), label};
    }

    /** Writes the progress to the record store when store is true. */
    public static void saveProgress(boolean store) {
        if (store) {
            StateStore.saveState();
        }
    }

    /** Stops the level while the canvas is hidden; it is redrawn whole when shown again. */
    static void setPaused(boolean hide) {
        // The end screens draw all their objects every frame, so only the level needs switching.
        if (hide != paused && screenState == LEVEL_SCREEN) {
            Game.switchScreen(hide ? 8 : 5);
        }
        paused = hide;
    }

    static boolean isHeld(int bits) {
        // Pressed bits count as held, so a key pressed and let go within one frame is still seen.
        return ((keysHeld | keysPressed) & bits) != 0;
    }

    public static boolean upHeld() {
        // Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire, as on a phone
        // keypad.
        return isHeld(1 << Canvas.UP | 1 << (NUMBER_KEYS + 2));
    }

    public static boolean downHeld() {
        return isHeld(1 << Canvas.DOWN | 1 << (NUMBER_KEYS + 8));
    }

    public static boolean leftHeld() {
        return isHeld(1 << Canvas.LEFT | 1 << (NUMBER_KEYS + 4));
    }

    public static boolean rightHeld() {
        return isHeld(1 << Canvas.RIGHT | 1 << (NUMBER_KEYS + 6));
    }

    public static boolean fireHeld() {
        return isHeld(1 << Canvas.FIRE | 1 << (NUMBER_KEYS + 5));
    }

    /** A tap on the board acts as fire. */
    public static void onSelect() {
        // Only the pressed bit is set, so it lasts until clearInput.
        keysPressed |= 1 << Canvas.FIRE;
    }

    public static boolean isPressedIn(int x, int y, int w, int h) {
        // The region is half-open: x is inside, x + w is not. A cleared press at -1 matches only a
        // region reaching below 0.
        return pressX >= x && pressY >= y && pressX < x + w && pressY < y + h;
    }

    public static boolean isReleasedIn(int x, int y, int w, int h) {
        return releaseX >= x && releaseY >= y && releaseX < x + w && releaseY < y + h;
    }

    /** Forgets what was pressed or released since the last frame. */
    public static void clearInput() {
        keysPressed = 0;
        pressX = -1;
        pressY = -1;
        releaseX = -1;
        releaseY = -1;
    }
}
