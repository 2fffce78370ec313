import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

/** The MIDlet, started by MicroEmulator, opens full screen and plays a level. */
public class StartTest {

    @Test
    public void startOpensFullScreenAndPlaysTheLevel() throws Exception {
        // Starts the real MIDlet, whose own thread runs the game loop; reads below lock the canvas
        // as that loop does.
        Headless.main(new String[] {"--usesystemclassloader", "JewelStarGalaxy"});
        GameCanvas canvas = JewelStarGalaxy.canvas;
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        // The MIDlet's own loop plays on: wait, up to a deadline, until the board is still and the
        // cursor shown.
        long deadline = System.currentTimeMillis() + 60000;
        boolean shown = false;
        while (!shown && System.currentTimeMillis() < deadline) {
            synchronized (canvas) {
                // Game.sprites is null until the game is built.
                shown = Game.sprites != null && !Game.sprites[0].hasFlag(64) && Play.still();
            }
            Thread.sleep(20);
        }
        synchronized (canvas) {
            assertTrue(shown);
            assertEquals(0, Game.level);
            // 49 cells, 7 by 7.
            assertEquals(49, Game.gems.length * Game.gems[0].length);
            for (int c = 0; c < 7; ++c) {
                for (int r = 0; r < 7; ++r) {
                    int[] at = Game.cellToPixel(c, r);
                    assertEquals(at[0], Game.gems[c][r].currentX);
                    assertEquals(at[1], Game.gems[c][r].currentY);
                }
            }
            assertNotNull(Game.items[0].image);
            assertTrue(Game.sprites[1].isAtPosition());
            assertTrue(Game.sprites[2].isAtPosition());
            // Painted whole, the board's frame is where layoutBoard put it.
            Image screen = Image.createImage(176, 220);
            // Forces a whole paint so the board's frame is drawn, not only changed parts.
            Game.redrawAll = true;
            canvas.paint(screen.getGraphics());
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, Game.boardRect[0] + 1, Game.boardRect[1] + 1, 1, 1);
            assertEquals(0x8090C0, pixel[0] & 0xFFFFFF);
            assertFalse(Game.sprites[0].hasFlag(64));
        }
    }
}
