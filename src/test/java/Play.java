import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Plays the game in MicroEmulator's headless host, one tick at a time as GameCanvas's loop does:
 * the Controller updates, then the canvas paints.
 */
class Play {

    static GameCanvas canvas;
    static Image screen;

    static void open() {
        // The headless host is started once per test run; later calls reuse the same canvas.
        if (canvas == null) {
            // Starts TestMIDlet first, so that TestMIDlet.started is set before the canvas is
            // built on its Display.
            Headless.main(new String[] {"--usesystemclassloader", "TestMIDlet"});
            canvas = new GameCanvas(TestMIDlet.started, Display.getDisplay(TestMIDlet.started));
            // Off-screen target, 176 by 220, the same size StartTest expects of the real canvas.
            screen = Image.createImage(176, 220);
        }
    }

    /**
     * Plays level n of a new game, on a board with no line where one move makes a line: swapping
     * (2, 3) and (2, 4) lines up kind 0 in row 3, columns 0 to 2.
     */
    static void level(int n) {
        open();
        // Resets the Controller's game state so each test starts a fresh game, whatever earlier
        // tests left.
        Controller.currentLevel = n;
        Controller.stars = Controller.START_STARS;
        Controller.levelsWon = 0;
        Controller.totalScore = 0;
        Controller.setScreenState(Controller.LEVEL_SCREEN);
        board();
        // The pattern gives (0, 3) kind 0 and (2, 3) kind 2; with (1, 3) and (2, 4) set to 0, the
        // swap brings a 0 into (2, 3).
        Game.gems[1][3].itemIndex = 0;
        Game.gems[2][4].itemIndex = 0;
        tickUntil(Play::still);
    }

    /** Gives cell (c, r) kind (c + 2 * r) % 6: no line, and no move that makes one. */
    static void board() {
        for (int c = 0; c < 7; ++c) {
            for (int r = 0; r < 7; ++r) {
                // Neighbours in a row differ by 1 and in a column by 2, mod 6: (0, 0)=0, (1, 0)=1,
                // (0, 1)=2.
                Game.gems[c][r].itemIndex = (c + 2 * r) % 6;
            }
        }
    }

    static void tick() {
        Controller.update();
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    static void tickUntil(BooleanSupplier condition) {
        // Capped at 3000 ticks, so a condition that never holds fails the assert instead of
        // hanging the test.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); ++i) {
            tick();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** No cell moving or animating, nothing left to match or refill, the cursor still. */
    static boolean still() {
        return Game.allCellsIdle() && !Game.boardDirty && !Game.needsRefill && Game.sprites[0].isAtPosition();
    }

    /** Presses and lets go of the key of a game action, and plays until the board is still. */
    static void key(int action) {
        keyCode(canvas.getKeyCode(action));
    }

    static void keyCode(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // tickUntil checks first; without this tick, an already still board would return before
        // the key is handled.
        tick();
        tickUntil(Play::still);
    }

    static int[] cursor() {
        // Reads the cell under a point 7 pixels right and down of the cursor sprite.
        return Game.toCell(Game.sprites[0].posX + 7, Game.sprites[0].posY + 7);
    }

    static void moveTo(int col, int row) {
        // Column first, then row, one key per cell; the target must lie on the 7 by 7 board or
        // this never ends.
        while (cursor()[0] != col) {
            key(cursor()[0] < col ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (cursor()[1] != row) {
            key(cursor()[1] < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Swaps (2, 3) with (2, 4) by keys, and plays until the line is cleared and scored. */
    static void playTheMove() {
        moveTo(2, 3);
        key(Canvas.FIRE);
        key(Canvas.DOWN);
        // The last FIRE skips key(), which would wait for a still board, so callers can see the
        // state as soon as the line scores.
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
        tickUntil(() -> Game.score > 0);
    }
}
