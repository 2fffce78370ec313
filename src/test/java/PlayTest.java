/*
 * Drives level 0 through Play's tick-by-tick harness and checks play from outside the game: the
 * cursor under game actions and number keys, selecting with fire, a swap that makes no line, a
 * line that clears and scores, a board with no move, and touch input. Each test starts from
 * Play.level(0) and then reads the static Game and Controller state that Play's ticks advance.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Cursor, select and swap, match and refill, touch. */
public class PlayTest {

    @Test
    public void cursorMovesOneCellAndStaysOnTheBoard() {
        Play.level(0);
        Play.key(Canvas.LEFT);
        Play.key(Canvas.UP);
        assertArrayEquals(new int[] {0, 0}, Play.cursor());
        Play.key(Canvas.RIGHT);
        assertArrayEquals(new int[] {1, 0}, Play.cursor());
        // KEY_NUM8 moves down as DOWN does, taking the row from 0 to 1.
        Play.keyCode(Canvas.KEY_NUM8);
        assertArrayEquals(new int[] {1, 1}, Play.cursor());
        Play.moveTo(6, 6);
        // At (6, 6), RIGHT, KEY_NUM6 and DOWN each push past an edge, and the cursor must stay on
        // the corner.
        Play.key(Canvas.RIGHT);
        Play.keyCode(Canvas.KEY_NUM6);
        Play.key(Canvas.DOWN);
        assertArrayEquals(new int[] {6, 6}, Play.cursor());
        // KEY_NUM4 and KEY_NUM2 step left and up, from (6, 6) to (5, 5).
        Play.keyCode(Canvas.KEY_NUM4);
        Play.keyCode(Canvas.KEY_NUM2);
        assertArrayEquals(new int[] {5, 5}, Play.cursor());
    }

    @Test
    public void fireSelectsMovesTheSelectionAndSwapsBackWithoutALine() {
        Play.level(0);
        Play.moveTo(5, 0);
        // KEY_NUM5 selects as FIRE does: the gem becomes the cursor sprite's child and shows
        // sequence kind + 6.
        Play.keyCode(Canvas.KEY_NUM5);
        GameObject selected = Game.gems[5][0];
        assertSame(selected, Game.sprites[0].children[0]);
        assertEquals(selected.itemIndex + 6, selected.getSequence());
        // drawHighlight fills the selected cell behind its gem: the star's corner, inside the cursor, shows it.
        int[] pixel = new int[1];
        int[] cell = Game.cellToPixel(5, 0);
        Play.screen.getRGB(pixel, 0, 1, cell[0] + 3, cell[1] + 3, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);

        // (5, 2) is two rows from (5, 0), not next to it, so fire there moves the selection, and
        // the old gem's sequence goes back to -1.
        Play.moveTo(5, 2);
        Play.key(Canvas.FIRE);
        assertSame(Game.gems[5][2], Game.sprites[0].children[0]);
        assertEquals(-1, selected.getSequence());

        // By (c + 2 * r) % 6, (5, 2) is kind 3 and (6, 2) is kind 4, and Play.board leaves no move
        // that makes a line here, so the swap is undone: the same objects end in their cells, the
        // selection is cleared and the score stays 0.
        GameObject left = Game.gems[5][2];
        GameObject right = Game.gems[6][2];
        Play.key(Canvas.RIGHT);
        Play.key(Canvas.FIRE);
        assertSame(left, Game.gems[5][2]);
        assertSame(right, Game.gems[6][2]);
        assertNull(Game.sprites[0].children[0]);
        assertEquals(0, Game.score);
    }

    @Test
    public void aLineClearsScoresAndTheGemsAboveFall() {
        Play.level(0);
        // (0, 2) sits just above row 3's line in columns 0 to 2, so when those three clear it
        // falls one row to (0, 3).
        GameObject above = Game.gems[0][2];
        Play.playTheMove();
        assertEquals(30, Game.score);
        assertEquals("30", ((GameObject) Game.popups.elementAt(0)).text);
        Play.tickUntil(Play::still);
        assertSame(above, Game.gems[0][3]);
        for (int c = 0; c < 7; ++c) {
            for (int r = 0; r < 7; ++r) {
                assertTrue(Game.gems[c][r].isAtPosition());
                assertFalse(Game.gems[c][r].hasFlag(512));
            }
        }
        // sprites[3] carries the score as text once the board is still.
        assertEquals(String.valueOf(Game.score), Game.sprites[3].text);
    }

    @Test
    public void aBoardWithNoMoveIsReshuffled() {
        Play.level(0);
        // Play.board undoes the two cells level set for the move, so the board has no move at all.
        Play.board();
        assertFalse(Game.hasMoves());
        for (int i = 0; i < 100; ++i) {
            Play.tick();
        }
        // Counts cells whose kind no longer fits (c + 2 * r) % 6; any change shows the board was
        // rearranged within 100 ticks.
        int changed = 0;
        for (int c = 0; c < 7; ++c) {
            for (int r = 0; r < 7; ++r) {
                changed += Game.gems[c][r].itemIndex == (c + 2 * r) % 6 ? 0 : 1;
            }
        }
        assertNotEquals(0, changed);
    }

    @Test
    public void pressingACellMovesTheCursorAndReleasingSelectsIt() {
        Play.level(0);
        int[] cell = Game.cellToPixel(3, 4);
        // cellToPixel gives a cell's corner, and + 7 is the same offset Play.cursor adds to the
        // cursor sprite's position.
        int x = cell[0] + 7;
        int y = cell[1] + 7;
        Play.canvas.pointerPressed(x, y);
        Play.tick();
        assertArrayEquals(new int[] {3, 4}, Play.cursor());
        Play.canvas.pointerReleased(x, y);
        Play.tick();
        assertSame(Game.gems[3][4], Game.sprites[0].children[0]);
    }
}
