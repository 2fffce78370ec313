/*
 * Tests special items and pausing on the shared Game state that Play drives. special builds a
 * special cell by hand, setting the fields that dropCells sets and counting it in
 * Game.specialCount, while refillUntilSpecial forces refills until the game makes one itself. Most
 * tests use level 9, whose Game.specialItems entry lists kinds, and level 0 serves as a level
 * where 400 refills turn up no special.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Special items, and pause and resume. */
public class SpecialsAndPauseTest {

    /** Turns cell (c, r) into a special item of a kind, as dropCells does. */
    static GameObject special(int c, int r, int kind) {
        GameObject cell = Game.gems[c][r];
        cell.type = Game.TYPE_SPECIAL;
        cell.itemIndex = kind;
        cell.sprite = Game.imageSets[5];
        cell.setSprite(cell.sprite);
        // The shown sequence is kind + 6, the offset the refill test checks on a special made by
        // the game.
        cell.setAnimation(kind + 6, -1);
        ++Game.specialCount;
        return cell;
    }

    /** Refills every cell until one turns special, at most 400 times. */
    static GameObject refillUntilSpecial() {
        for (int i = 0; i < 400; ++i) {
            for (int c = 0; c < 7; ++c) {
                // Flags every bottom-row cell with 512 before each dropCells, so that each round
                // refills cells.
                Game.gems[c][6].addFlags(512);
            }
            Game.dropCells();
            // Scans column by column and returns the first special found, or null once all 400
            // rounds have none.
            for (int c = 0; c < 7; ++c) {
                for (int r = 0; r < 7; ++r) {
                    if (Game.gems[c][r].type == Game.TYPE_SPECIAL) {
                        return Game.gems[c][r];
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void refilledCellsTurnSpecialOnlyOnLevelsThatListThem() {
        Play.level(0);
        assertEquals(null, refillUntilSpecial());
        Play.level(9);
        GameObject item = refillUntilSpecial();
        assertSame(Game.imageSets[5], item.sprite);
        assertEquals(item.itemIndex + 6, item.getSequence());
        // The kind found must be one that level 9's list names.
        int[] kinds = Game.specialItems[9];
        boolean listed = false;
        for (int i = 0; i < kinds.length; ++i) {
            listed |= kinds[i] == item.itemIndex;
        }
        assertTrue(listed);
    }

    @Test
    public void eachSpecialNextToALineFires() {
        // The special sits at (0, 4), on the board's edge, under the line the move makes.
        for (int kind = 0; kind <= 4; ++kind) {
            // Each kind gets a new level 9 with the special at (0, 4), so no kind's effects carry
            // into the next.
            Play.level(9);
            GameObject item = special(0, 4, kind);
            // A known timer gives a fixed sum for kind 1: 500 + 40 * 9 = 860.
            Game.levelTimers[9] = 500;
            Game.lastDropTime = Game.tickCount;
            Play.playTheMove();
            assertEquals(kind, item.getSequence());
            assertTrue(item.hasFlag(512));
            switch (kind) {
                case 0:
                    assertEquals(Controller.START_STARS + 1, Controller.stars);
                    assertEquals(String.valueOf(Controller.stars), Controller.starDisplay[1].text);
                    break;
                case 1:
                    assertEquals(500 + 40 * 9, Game.levelTimers[9]);
                    break;
                case 2:
                    // 30 for the three-gem line plus 50, and (1, 5) is hit while (2, 5) is not.
                    assertEquals(30 + 50, Game.score);
                    assertTrue(Game.gems[1][5].hasFlag(512));
                    assertFalse(Game.gems[2][5].hasFlag(512));
                    break;
                case 3:
                    // 30 for the line plus 80, with (6, 3) hit and (6, 2) not.
                    assertEquals(30 + 80, Game.score);
                    assertTrue(Game.gems[6][3].hasFlag(512));
                    assertFalse(Game.gems[6][2].hasFlag(512));
                    break;
                case 4:
                    // 30 for the line plus 100, with (6, 4) and (0, 0) hit and (6, 5) not.
                    assertEquals(30 + 100, Game.score);
                    assertTrue(Game.gems[6][4].hasFlag(512));
                    assertTrue(Game.gems[0][0].hasFlag(512));
                    assertFalse(Game.gems[6][5].hasFlag(512));
                    break;
            }
            // Lets the board settle before the next kind starts its level.
            Play.tickUntil(Play::still);
        }
    }

    @Test
    public void theWildcardMatchesAnyKind() {
        Play.level(9);
        // Kind 5 at (2, 0) with kind 3 at (0, 0) and (1, 0) makes a row-0 line from either end;
        // changing (1, 0) to kind 4 breaks it.
        special(2, 0, 5);
        Game.gems[0][0].itemIndex = 3;
        Game.gems[1][0].itemIndex = 3;
        assertTrue(Game.isMatchAt(2, 0));
        assertTrue(Game.isMatchAt(0, 0));
        Game.gems[1][0].itemIndex = 4;
        assertFalse(Game.isMatchAt(2, 0));
    }

    @Test
    public void aHiddenCanvasStopsTheLevelAndIsRedrawnWholeWhenShown() {
        Play.level(0);
        long ticks = Game.tickCount;
        int time = Game.levelTimers[0];
        // While hidden, 200 ticks leave tickCount and level 0's timer as they were.
        Play.canvas.hideNotify();
        for (int i = 0; i < 200; ++i) {
            Play.tick();
        }
        assertEquals(ticks, Game.tickCount);
        assertEquals(time, Game.levelTimers[0]);
        // showNotify asks for a whole redraw, and the next tick moves tickCount on by exactly one.
        Play.canvas.showNotify();
        assertTrue(Game.redrawAll);
        Play.tick();
        assertEquals(ticks + 1, Game.tickCount);
    }
}
