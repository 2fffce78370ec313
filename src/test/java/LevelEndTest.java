/*
 * Tests the ends of a level through the Play helper: time running out, a winning score reached,
 * and the final level. It also checks how stars, levels and scores are kept and read back from the
 * record store. Each test sets Game and Controller statics directly, ticks until the screen state
 * changes, and then checks the Controller's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A level lost, won, the final level, and the progress saved. */
public class LevelEndTest {

    static void timeRunsOut() {
        Game.levelTimers[Game.level] = 1;
        Play.tickUntil(() -> Controller.screenState != Controller.LEVEL_SCREEN);
    }

    /** Leaves a screen by a key, once it has been shown long enough, and plays until still. */
    static void leaveScreen() {
        // A key only counts once pauseTicks passes SCREEN_MIN_TICKS, and paint clears input before
        // then, so a key sent sooner would be lost.
        Play.tickUntil(() -> Controller.pauseTicks > Controller.SCREEN_MIN_TICKS);
        Play.keyCode(Play.canvas.getKeyCode(Canvas.FIRE));
    }

    /** Clears the fields the progress is read into, then reads the stored progress back. */
    static void reload() {
        // Setting -1 first shows that each value after loadState came from the record, not from
        // what was left in memory.
        Controller.currentLevel = -1;
        Controller.stars = -1;
        Controller.levelsWon = -1;
        Controller.totalScore = -1;
        Controller.lastScore = -1;
        StateStore.loadState();
    }

    @Test
    public void aLostLevelCostsAStarAndIsPlayedAgain() {
        Play.level(2);
        timeRunsOut();
        assertEquals(15, Controller.screenState);
        // The loss takes one of the 3 starting stars, leaving 2.
        assertEquals(2, Controller.stars);
        assertEquals(48, Controller.messageId);
        leaveScreen();
        assertEquals(Controller.LEVEL_SCREEN, Controller.screenState);
        // Losing does not move currentLevel, so level 2 is started again.
        assertEquals(2, Game.level);
        assertEquals(2, Controller.stars);
    }

    @Test
    public void theLastStarLostStartsTheGameOver() {
        Play.level(2);
        Controller.stars = 1;
        timeRunsOut();
        assertEquals(0, Controller.stars);
        assertEquals(38, Controller.messageId);
        leaveScreen();
        assertEquals(0, Game.level);
        assertEquals(Controller.START_STARS, Controller.stars);
        // The game started over with saveProgress(true), so the stored record also holds level 0
        // and the starting stars.
        reload();
        assertEquals(0, Controller.currentLevel);
        assertEquals(Controller.START_STARS, Controller.stars);
    }

    @Test
    public void aWonLevelGivesAStarSavesAndGoesOn() {
        Play.level(3);
        Game.score = Game.scoreGoals[3];
        Play.tickUntil(() -> Controller.screenState == 16);
        assertEquals(4, Controller.stars);
        assertEquals(1, Controller.levelsWon);
        reload();
        // currentLevel is 4 because showing screen 16 moved it on from 3.
        assertEquals(4, Controller.currentLevel);
        assertEquals(4, Controller.stars);
        assertEquals(1, Controller.levelsWon);
        leaveScreen();
        assertEquals(4, Game.level);
    }

    @Test
    public void starsStopAtNine() {
        Play.level(1);
        Controller.stars = 9;
        Game.score = Game.scoreGoals[1];
        Play.tickUntil(() -> Controller.screenState == 16);
        // Nine is the most stars kept, so a win at 9 adds none.
        assertEquals(9, Controller.stars);
    }

    @Test
    public void theFinalLevelDrainsFastGivesTimeForLinesAndAddsItsScore() {
        Play.level(20);
        Controller.totalScore = 1000;
        int before = Game.levelTimers[20];
        long step = Game.lastDropTime;
        Play.tickUntil(() -> Game.lastDropTime != step);
        assertEquals(before - 28, Game.levelTimers[20]);

        Game.levelTimers[20] = 500;
        Play.playTheMove();
        // The move played gives back 5 units of time, taking the timer from 500 to 505.
        assertEquals(505, Game.levelTimers[20]);
        timeRunsOut();
        assertEquals(17, Controller.screenState);
        // lastScore is the earlier total of 1000 plus this level's score.
        assertEquals(1000 + Game.score, Controller.lastScore);
        reload();
        assertEquals(1000 + Game.score, Controller.lastScore);
        leaveScreen();
        assertEquals(0, Game.level);
        // Leaving the final screen starts the game over, so the total goes back to 0.
        assertEquals(0, Controller.totalScore);
    }

    @Test
    public void theNextStartPlaysTheSavedLevel() {
        Play.open();
        Controller.currentLevel = 7;
        Controller.stars = 5;
        Controller.levelsWon = 6;
        Controller.totalScore = 0;
        Controller.lastScore = 1234;
        Controller.saveProgress(true);
        reload();
        // start() reads the stored record itself, so level 7 is played from what was saved.
        Controller.start();
        assertEquals(7, Game.level);
        assertEquals(5, Controller.stars);
        assertEquals(6, Controller.levelsWon);
        assertEquals(1234, Controller.lastScore);
        assertTrue(Game.gems != null);
    }
}
