/*
 * Runs a timed match-three level on a 7 by 7 board drawn on a 176 by 220 screen, with all state
 * kept in static fields that every method shares. The numbered screen steps in switchScreen build
 * a level in order: load the image sets, lay out the board, build and shuffle the gems, then
 * refill the level timers. Later steps read what the earlier ones leave behind. Each update then
 * either advances play or, once the score goal is reached or the timer runs out, steps through a
 * fade and banner sequence that hands control back to Controller. Play means moving the cursor,
 * swapping two selected neighbours, clearing matches, firing special items beside them and
 * dropping new gems in. Painting goes through an off-screen buffer or straight to the screen,
 * limited by a clip rectangle that is kept in step with what changed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one board per process; reset and startLevel put the shared
 * fields back to known values, and the lower half of the class holds the board's cells, sprites
 * and image sets.
 */
public class Game
{
    // Cell type of a plain gem
    public static final int TYPE_GEM                = 2;
    // Cell type of a special item
    public static final int TYPE_SPECIAL            = 104;

    // Direction of movement
    public static final int MOVE_UP         = 0;
    public static final int MOVE_DOWN       = 1;
    public static final int MOVE_LEFT       = 2;
    public static final int MOVE_RIGHT      = 3;

    /**
     * Values that state takes: -1 after reset, 0 while a level runs, 1 after switchScreen, 2 once
     * the level's score goal is met and 3 when the timer runs out; update treats 2 and 3 as the
     * end sequence.
     */
    public static final int STATE_IN_PROGRESS               = 0;
    public static final int STATE_FAILED                    = 3;

    // Amount taken off the level timer at each timer step
    public static final int[] levelSpeeds = {7, 7, 7, 7, 7,
                                             9, 9, 9, 9, 9,
                                             11, 11, 11, 11, 11,
                                              13, 13, 13, 13, 13, 7};

    // Ticks between two timer steps
    public static final int[] levelTimes = {60, 60, 60, 60, 60, 60, 60, 60, 60,
                                             60, 60, 60, 60, 60, 60, 60, 60,
                                              60, 60, 60, 60};
    // Score needed to finish each level
    public static final int[] scoreGoals   = {500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 6500, 7500, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 100000};

    /**
     * When active is set, paint draws the level layer into the off-screen buffer and copies it
     * out; redrawAll makes the next paint copy or clip to the whole screen instead of only the
     * clip, and paint clears it once that is done.
     */
    public static boolean active           = false;         public static boolean redrawAll = false;
    /**
     * tickCount rises by one per update; lastDropTime is the tick of the last timer step, and a
     * new step happens once their difference reaches levelTimes for the level, 60 ticks on every
     * level.
     */
    public static long    lastDropTime     = 0L;            public static long    tickCount = 0L;
    /**
     * switchScreen ORs bit 0x0001 in here after each screen step; no other bit is set in this
     * class.
     */
    public static int stateFlags           = 0;
    public static int     level            = 0;
    /**
     * score counts points in the current level only; it is cleared when a level starts, when the
     * board is built and after a reached goal is reported.
     */
    public static int     state            = -1;            public static int  score            = 0;
    /**
     * phase numbers the steps of the end sequence run by runPhase, 1 to 5; prevLevel keeps the
     * level number that startLevel replaces.
     */
    public static int     phase            = 0;             public static int		prevLevel = 0;
    /**
     * Remaining time per level, indexed by level, full at 1000 and failed at 0 or below;
     * switchScreen step 9 creates it, and updateBoard and the gains from matches and specials cap
     * it at 1000.
     */
    public static int[]    levelTimers;
    /**
     * Held as left, top, right, bottom rather than width and height: paint passes right minus left
     * as the width given to drawRegion.
     */
    public static int[] clipRect   = {0, 0, 0, 0};  // Current clip rectangle
    /**
     * Made at the full 176 by 220 screen size by switchScreen step 0 while active is set;
     * releaseResources drops it.
     */
    public static Image buffer;                            //Off-screen buffer
    public static Graphics bufferGraphics;

    /**
     * Puts every field of the top half back to its start value; clipRect gets a new array, so an
     * array handed out earlier keeps its old contents.
     */
    public final static void reset()
    {
    	active = false;
        redrawAll               = false;
        lastDropTime            = 0L;
        tickCount               = 0L;
        stateFlags              = 0;
        level                   = 0;
        state                   = -1;
        score                   = 0;
        phase                   = 0;
        prevLevel				= 0;
        levelTimers             = null;
        clipRect                = new int[] {0, 0, 0, 0};
    }

    /**
     * Order matters: releaseResources runs before level is overwritten, so its checks for a level
     * below 21 judge the level being left, and prevLevel is saved first for the same reason. The
     * board itself is not rebuilt here; that is left to the switchScreen steps.
     */
    public final static void startLevel(int level)
    {
    	prevLevel				= Game.level;
        releaseResources();
        Game.level              = level;
        tickCount               = 0;
        state                   = STATE_IN_PROGRESS;
        phase                   = 0;
        score                   = 0;
        active                  = false;
        redrawAll               = true;
    }

    /**
     * Runs one screen step by number: 1 loads image sets, 3 lays out the board, 7 builds the gems
     * and sprites, 9 refills every level timer, 0 makes the buffer, 5 and 8 handle resume and
     * pause, and 6 resets animations. Any exception is swallowed, which also skips setting state
     * and stateFlags, while boardDirty is still set.
     */
    public final static void switchScreen(int screenState)
    {
        phase = 0;
        try
        {
            switch(screenState)
            {
                case 0:
                	// The buffer is made once and kept; it is only made again after
                	// releaseResources has set it back to null.
                	if (active && buffer == null)
                    	buffer           = Image.createImage(176, 220);// Offscreen buffer
                	break;
                case 2:
                	break;
                case 3:
                    onLevelLoad();
                    break;
                case 5:
                    onResume();
                    break;
                case 1:
                    loadAssets();
                    break;
                case 6:
                    resetAnimations();
                    break;
                case 7:
                    setupLevel();
                    // Flag 64 on the cursor is cleared again by updateBoard once every cell is
                    // idle.
                    sprites[0].addFlags(64);
                    // Fresh lists each time the board is built, so popups left from an earlier
                    // board are not carried over; tickSprites and paintBoard read popups every
                    // frame and need it set.
                    effects = new Vector();
                    popups = new Vector();
                    score = 0;
                    break;
                case 8:
                    onPause();
                    break;
                case 9:
                    // With lastDropTime at 0, the first timer step comes when tickCount, counted
                    // from startLevel, reaches the level's 60 ticks.
                    lastDropTime = 0;
                    // One full timer of 1000 for each of the 21 levels, matching the length of
                    // levelSpeeds and levelTimes.
                    levelTimers = new int[] {1000, 1000, 1000, 1000, 1000,
                                             1000, 1000, 1000, 1000, 1000,
                                             1000, 1000, 1000, 1000, 1000, 
                                             1000, 1000, 1000, 1000, 1000, 1000};
                    break;
            }
            state = 1;
            stateFlags |= 0x0001;
        } catch (Exception ignored) {}
        // Set even when a step failed, so the next updateBoard looks for matches once all cells
        // are idle.
        boardDirty = true;
    }

    /**
     * Two paths. When active is set and both boardRect and clipRect pass TextRenderer.isValidRect,
     * the level layer goes into the buffer, and only the overlap of board and clip is copied out,
     * or the whole screen when redrawAll is set. Otherwise the layer is painted straight onto g.
     * Either way paintOverlay then paints the board, sprites, popups and banner on top, input is
     * cleared, and the clip goes back to the full screen for the next frame.
     */
    public static void paint(Graphics g)
    {
        if( active && TextRenderer.isValidRect(boardRect) && TextRenderer.isValidRect(clipRect) )
        {
            if(buffer != null)
            {
                bufferGraphics = buffer.getGraphics();
                paintLevel(bufferGraphics);//Paint the level stuff
                // items[0], the background built by layoutBoard, is painted into the buffer once
                // and then dropped, since the buffer keeps its pixels; layoutBoard has to run
                // again to bring it back.
                items[0] = null;
            }
            // The overlap also comes as left, top, right, bottom: for {10, 20, 100, 120} the copy
            // below takes a 90 by 100 region and puts it at 10, 20.
            int[] clip = TextRenderer.intersect(boardRect, clipRect);
            if(redrawAll)
            {
                TextRenderer.clipTo(g, 0, 0, 176, 220);
                g.drawRegion(buffer, 0, 0, 176, 220, 0, 0, 0, 0);
                redrawAll = false;
            }
            else
            {
                if(clip != null)
                {
                    g.drawRegion(buffer, clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1], 0, clip[0], clip[1], 0);
                }
            }
        }
        else// Draw directly to the graphics context
        {
            int[] clip;
            if(redrawAll)
            {
                clip = new int[] {0, 0, 176, 220};
                redrawAll = false;
            }
            else
            {
                clip = TextRenderer.intersect(boardRect, clipRect);
            }
            // Hands the clip to the background item as x, y, width and height before the layer is
            // painted directly.
            items[0].setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            paintLevel(g);
        }
        // Input is cleared once per painted frame, after the level layer and before the overlay.
        Controller.clearInput();
        paintOverlay(g);
        // Each frame starts from the full screen; tickSprites then combines each popup's area into
        // it during the next update.
        resetClip();
    }

    /**
     * Called once per tick. While state is 2 or 3, only the end sequence runs, and the store is
     * saved on every tick of it; otherwise the game logic runs for levels below 21. Returns state
     * so the caller can see when a level has ended.
     */
    public static int update()
    {
        tickCount++;
        if (state == STATE_FAILED || state == 2)
        {
            runPhase();
            StateStore.saveState();
        }
        else
        {
            if (level < 21)
            {
                updateLogic();//Normal updating

            }
            // A call that starts with STATE_FAILED takes the first branch, so reaching here with
            // it means updateLogic set it during this call; on level 20 the level score is
            // therefore added to the total once, in the tick the timer runs out.
            if (level == 20 && state == STATE_FAILED)
            {
            	Controller.totalScore += score;	
            }
        }
        return state;
    }
    
    /**
     * Matches touch or pointer input against every 15 by 15 cell: a press in a cell moves the
     * cursor there, and a release acts as if key 5 were let go and the select action run.
     * cellToPixel returns a shared array, so loc is read before the next call overwrites it.
     */
    public static void handleTouches()
    {
    	for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length; ++row)
            {
                int[] loc = cellToPixel(col, row);
                if(Controller.isPressedIn(loc[0], loc[1], 15, 15))
                {
                	sprites[0].posX = loc[0];
                	sprites[0].posY = loc[1];
                	sprites[0].setTarget(loc[0], loc[1]);
                }
                if(Controller.isReleasedIn(loc[0], loc[1], 15, 15))
                {
                	Controller.inputHandler.keyReleased(Canvas.KEY_NUM5);
                	Controller.onSelect();
                }
            }
        }
    }
    
    /**
     * Maps the level timer onto a frame of the bar sprite as timer times 27 divided by 1000, plus
     * 2: 1000 gives frame 29 and 500 gives 15. Any timer from -37 to 37 gives 2, because Java
     * division truncates toward zero. The multiply comes first so that small timers are not lost
     * to the division.
     */
    protected static void updateTimerBar()
    {
    	// The guard uses the length of levelSpeeds, 21, so levels 0 to 20 get a bar.
    	if (level >= levelSpeeds.length || level < 0)
			return;
    	int frame = (levelTimers[level] * 27/1000) + 2;
        sprites[4].setFrame(frame);
        sprites[4].addFlags(256);
    }

    /**
     * One play tick, in order: check the score goal, step the level timer, move or select with the
     * cursor, run the sprite and board updates, then flag the cells under the current clip and
     * refresh the score text. Reaching the goal or running out of time only changes state and
     * phase; the rest of the tick still runs, and update hands over to runPhase from the next
     * tick.
     */
    public static void updateLogic()
    {
        // Level 20 is left out, so it ends only when its timer runs out; scoreGoals has 20
        // entries, one each for levels 0 to 19.
        if (level < scoreGoals.length && score >= scoreGoals[level] && level != 20)
        {
            state = 2;
            phase = 1;
        }

        // Every 60 ticks the timer loses levelSpeeds[level]. On level 5, with speed 9, a full 1000
        // lasts 112 steps, or 6720 ticks, unless matches or specials add time. The bar is updated
        // before the subtraction, so it shows the value from before this step.
        if (tickCount - lastDropTime >= levelTimes[level])
        {
        	updateTimerBar();
        	levelTimers[level] -= levelSpeeds[level];
        	// Level 20 loses four times its speed per step, 28 from a full 1000, so it fails after
        	// 36 steps unless matches add time.
        	if (level == 20)
        		levelTimers[level] -= 3 * levelSpeeds[level];
            lastDropTime = tickCount;
            if (levelTimers[level] <= 0)
            {
                state = STATE_FAILED;
            	phase = 3;
            }
        }
        // Adding 7, about half of a 15 pixel cell, reads the cell from a point inside the cursor
        // instead of from its top-left corner.
        currentPos = toCell(sprites[0].posX + 7, sprites[0].posY + 7);
        // Input is read only while the cursor sprite sits at its target, so a held direction moves
        // one cell per slide; inputLocked, set by updateBoard while any cell animates, blocks the
        // moves and the selection below.
        if (sprites[0].isAtPosition())
        {
        	handleTouches();
            if (Controller.upHeld() && !inputLocked)
            {
                // Rows and columns run 0 to 6, and a move off the 7 by 7 board is ignored. The old
                // position goes into currentY so the sprite slides from there to the new target,
                // one pitch of 15 plus cellPadding away.
                if(currentPos[1] > 0)
                {
                	sprites[0].currentY = sprites[0].posY;
                	sprites[0].posY -= 15 + cellPadding;
                	sprites[0].setDirection(MOVE_UP);
                }
            }
            else if (Controller.downHeld() && !inputLocked)
            {
                if(currentPos[1] < 6)
                {
                	sprites[0].currentY = sprites[0].posY;
                	sprites[0].posY += 15 + cellPadding;
                	sprites[0].setDirection(MOVE_DOWN);
                }
            }
            else if (Controller.leftHeld() && !inputLocked)
            {
                if(currentPos[0] > 0)
                {
                	sprites[0].currentX = sprites[0].posX;
                	sprites[0].posX -= 15 + cellPadding;
                	sprites[0].setDirection(MOVE_LEFT);
                }
            }
            else if (Controller.rightHeld() && !inputLocked)
            {
                if(currentPos[0] < 6)
                {
                	sprites[0].currentX = sprites[0].posX;
                	sprites[0].posX += 15 + cellPadding;
                	sprites[0].setDirection(MOVE_RIGHT);
                }
            }
            else if (Controller.fireHeld() && !inputLocked)
            {
                // children[0] holds the first selected gem and children[1] the second; a second
                // pick is taken only when the first has stopped moving and no swap is under way.
                if (sprites[0].children[0] != null && sprites[0].children[0].isAtPosition() && sprites[0].children[1] == null)
                {
                    int[] selectedCell = toCell(sprites[0].children[0].posX, sprites[0].children[0].posY);
                    // Neighbours share a row or a column and differ by exactly 1 in the other.
                    // With the first gem at (2, 3), a cursor at (2, 4) swaps, while (3, 4) is
                    // diagonal and falls to the else branch, as does picking the selected gem
                    // again.
                    if ((selectedCell[0] == currentPos[0] && (Math.abs(selectedCell[1] - currentPos[1]) == 1) ||
                            (selectedCell[1] == currentPos[1] && (Math.abs(selectedCell[0] - currentPos[0]) == 1))))
                    {
                    	// The first gem is given the same look dropCells gives a new gem before
                    	// the swap; updateBoard later checks the pair and either keeps the swap or
                    	// reverses it.
                    	if (sprites[0].children[0].type == TYPE_SPECIAL)
                    		sprites[0].children[0].setAnimation(sprites[0].children[0].itemIndex + 6, -1);
                    	else
                    		sprites[0].children[0].setFrame(0);
                        sprites[0].children[0].addFlags(256);
                    	sprites[0].children[1] = gems[currentPos[0]][currentPos[1]];
                        swapCells(sprites[0].children[0], sprites[0].children[1]);
                    }
                    else
                    {
                    	if (sprites[0].children[0].type == TYPE_SPECIAL)
                    		sprites[0].children[0].setAnimation(sprites[0].children[0].itemIndex + 6, -1);
                    	else
                    		sprites[0].children[0].setFrame(0);
                    	sprites[0].children[0].addFlags(256);
                    	// Not a neighbour: the old pick gets its plain look back and the gem under
                    	// the cursor becomes the new first pick; refresh(false) flags the sprites
                    	// and opens the clip to the full screen.
                    	sprites[0].children[0] = gems[currentPos[0]][currentPos[1]];
                    	sprites[0].children[0].setAnimation(sprites[0].children[0].itemIndex + 6, -1);
                        refresh(false);
                    }
                }
                else if(sprites[0].children[0] == null)
                {
                    // No gem chosen yet: the gem under the cursor becomes the first pick and
                    // starts the animation at its kind plus 6.
                    sprites[0].children[0] = gems[currentPos[0]][currentPos[1]];
                    sprites[0].children[0].setAnimation(sprites[0].children[0].itemIndex + 6, -1);
                }
            }
            else if (ResourceLoader.isPressed(7))
            {
                // Key 7 is polled but has no action
            }
        }
        // Sprites move first, so updateBoard sees their new positions when it checks swaps and
        // idle cells.
        updateSprites();//Update all the loose directly-managed sprites
        updateBoard();//Update low-level board stuff
        // Turns the overlap of board and clip into a range of cells and flags each cell in it;
        // with a pitch of 15 and the first cell at x 18, a clip from x 48 to 93 covers columns 2
        // to 5. toCell can land past the board, so the checks below skip columns and rows outside
        // 0 to 6.
        int[] clip = TextRenderer.intersect(boardRect, clipRect);
        if(clip == null)
        {
        	return;
        }
        int[] min = toCell(clip[0], clip[1]);
        int[] max = toCell(clip[2], clip[3]);
        for (int col = min[0]; col <= max[0]; ++col)
        {
            if (col < 0 || col > gems.length - 1)
                continue;
            for (int row = min[1]; row <= max[1]; ++row)
            {
                if (row < 0 || row > gems[col].length - 1)
                    continue;
                if(gems[col][row] != null)
                    gems[col][row].addFlags(256);
            }
        }
        // Score text and panel are flagged on every tick, whether or not the score changed.
        sprites[3].text = String.valueOf(score);
        sprites[3].addFlags(256);
        sprites[2].addFlags(256);
    }

    /**
     * Drops the buffer and, for levels below 21, the items, image sets 4 to 8, gems and sprites,
     * along with the effect and popup lists and the banner; the board has to be laid out and built
     * again before the next update or paint.
     */
    public static void releaseResources()
    {
        buffer = null;//Null off-screen buffer
        bufferGraphics = null;
        freeSprites();
        releaseLevel();
        effects = null;
        popups = null;
        banner = null;
    }

    /**
     * End sequence, one step per call while state is 2 or 3. Phase 1 starts each gem's kind
     * animation with a second argument of 1, the same call used to clear matched cells. Phase 2
     * waits until all have finished, phase 3 flags everything and creates a banner above the
     * screen, phase 4 slides it down, and phase 5 reports the result to Controller. A reached goal
     * enters at phase 1, while a timer failure enters at 3 and so skips the gem animation.
     */
    public static void runPhase()
    {
        int col;
        int row;
        if(level < 21)
        {
            if(phase == 1)//Start the fade of every gem
            {
                for (col = 0; col < gems.length; ++col)
                {
                    for (row = 0; row < gems[col].length; ++row)
                    {
                        if(gems[col][row] != null)
                            gems[col][row].setAnimation(gems[col][row].itemIndex, 1);
                    }
                }
                ++phase;
            }
            else if(phase == 2)//Wait until every gem has finished
            {
                boolean allFinished = true;
                for (col = 0; col < gems.length; ++col)
                {
                    for (row = 0; row < gems[col].length; ++row)
                    {
                        if(gems[col][row] != null)
                        {
                            if(gems[col][row].isFinished())
                                continue;
                        }
                        allFinished = false;
                    }
                }
                updateSprites();
                if(allFinished)
                    ++phase;
            }
            else if(phase == 3)//Add sprites
            {
                for (col = 0; col < gems.length; ++col)
                {
                    for (row = 0; row < gems[col].length; ++row)
                    {
                        // Gems get flag 64 after a reached goal and 256 after a failure.
                        if(gems[col][row] != null)
                            gems[col][row].addFlags(state==2?64:256);
                    }
                }
                for (col = 0; col < sprites.length; ++col)
                {
                    if(sprites[col] != null)
                        sprites[col].addFlags(256);
                }
                resetClip();
                // Banner of type 100 at 0, 0; starting currentY at -220 puts it one screen height
                // above, and MOVE_DOWN slides it onto the screen.
                banner = new GameObject(new short[] {100, 0, 0, 176, 220});
                banner.addFlags(256);
                banner.currentX = banner.posX;
                banner.currentY = -220;
                banner.setDirection(MOVE_DOWN);
                phase = 4;
            }
            else if(phase == 4)//Move banner
            {
                // While a failed level's banner slides, the gems are flagged on every tick.
                if(state == STATE_FAILED)
                {
                    for (col = 0; col < gems.length; ++col)
                    {
                        for (row = 0; row < gems[col].length; ++row)
                        {
                            if(gems[col][row] != null)
                                gems[col][row].addFlags(256);
                        }
                    }
                }
                banner.update();
                if(banner.isAtPosition())
                    ++phase;
            }
            else if(phase == 5)//Load the next screen
            {
            	// A reached goal counts a win, adds a star up to a cap of 9 and moves to screen
            	// 16; on level 20 the level score also goes into the total before being cleared.
            	if (state == 2)
                {
            		Controller.levelsWon++;
            		if (Controller.stars < 9)
            			Controller.stars++;
            		Controller.setScreenState(16);
            		if (level == 20)
            			Controller.totalScore += score;
            		score = 0;
            		Controller.saveProgress(true);
                }
                else
                {                	
                	// A failure checks Controller.currentLevel, not this class's level; on 20 the
                	// total becomes the last score and screen 17 follows. Otherwise a star is
                	// lost, and screen 15 gets message 38 when no stars remain or 48 when some do.
                	if (Controller.currentLevel == 20)
            		{
                		Controller.lastScore = Controller.totalScore;
                		Controller.saveProgress(true);
                		Controller.setScreenState(17);
                		return;
            		}
                	Controller.pauseTicks = 0;
                	Controller.stars--;
                	Controller.menuIndex = -1;
                	if (Controller.stars <= 0)
                		Controller.messageId = 38;
                	else
                		Controller.messageId = 48;
                	Controller.setScreenState(15);
                }
            }
        }
        else
        {
        	// Levels 21 and above have no board; each call counts a win and moves straight to
        	// screen 16.
        	Controller.levelsWon++;
            Controller.setScreenState(16);
        	if (level == 20)
            {
        		Controller.totalScore += score;
        		score = 0;
    			Controller.saveProgress(true);
            }
        }
    }

    /**
     * Picks the background frame by groups of five levels: levels 0 to 4 and 10 to 14 give 3,
     * levels 5 to 9 and 15 to 19 give 4, and level 20 gives 3.
     */
    private static int getFrameVariant()
    {
        int group = level / 5;
        int variant = 3;
        if (level != 20)
        {
            if (group % 2 == 0)
                variant = 3;
            else
                variant = 4;
        }
        return variant;
    }

    //Board Logic

    public static int[] currentPos = new int[2];
    /**
     * Banner of the end sequence; paintOverlay paints it whenever it is set.
     */
    public static GameObject banner;
    /**
     * items[0] is the background from layoutBoard and items[2] an object of type 4 at the board's
     * top-left corner; paintSprites paints each slot that is set.
     */
    public static GameObject[] items = new GameObject[3];
    public static GameObject[] tickSprites = new GameObject[200];
    /**
     * Distance from the board's corner to the first cell, set by layoutBoard; a cell spans 15
     * pixels plus cellPadding, the pitch used in every cell-to-pixel sum.
     */
    public static int offsetX       = 0;
    public static int offsetY       = 0;
    public static int cellPadding   = 0;
    /**
     * Board area as left, top, right, bottom, set by layoutBoard.
     */
    public static int[] boardRect    = {0, 0, 0, 0};
    /**
     * Indexed [column][row], 7 by 7; compactGrid rebuilds it from target positions after every
     * straight swap.
     */
    public static GameObject[][] gems;

    public static long elapsedTime = 0L;
    public static short swapMovementDelay = 0;

    /**
     * sprites[0] is the cursor, and its children hold the selected gems; 1 and 4 make up the timer
     * bar, with 4 showing the time left; 2 is the score panel and 3 its text.
     */
    public static GameObject[] sprites       = new GameObject[5];
    public static Vector       effects       = null;
    /**
     * Floating point texts; tickSprites moves them and drops each one when it reaches its target.
     */
    public static Vector       popups        = null;
    /**
     * Set 4 holds the plain gem images, set 5 the special item images, and set 6 supplies the
     * board's sizes through its frame heights.
     */
    public static Animation[]   imageSets;
    /**
     * needsRefill asks updateBoard to drop new gems into cleared cells and boardDirty asks it to
     * look for matches; both wait until every cell is idle.
     */
    public static boolean needsRefill       = false;
    public static boolean boardDirty        = false;
    /**
     * True while any cell moves or animates, so the cursor cannot act on a board in motion.
     */
    public static boolean inputLocked       = false;
    /**
     * Counts updateBoard calls toward the check for remaining moves, which is made at 100.
     */
    private static int         idleTicks        = 0;

    // Special items that may appear, per level
    public final static int[][]   specialItems     = new int[][]
                                                   {
                                                    new int[] {},
                                                    new int[] {},
                                                    new int[] {5},
                                                    new int[] {5},
                                                    new int[] {5, 2},
                                                    new int[] {5, 2},
                                                    new int[] {5, 2, 3},
                                                    new int[] {5, 2, 3},
                                                    new int[] {5, 2, 3},
                                                    new int[] {5, 2, 0, 3},
                                                    new int[] {5, 2, 0, 3, 1},
                                                    new int[] {5, 2, 0, 3, 1},
                                                    new int[] {5, 2, 0, 3, 1},
                                                    new int[] {5, 2, 0, 3, 1},
                                                    new int[] {5, 2, 0, 3, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1},
                                                    new int[] {5, 2, 0, 3, 4, 1}
                                                   };
    /**
     * Specials on the board; dropCells adds a new one only while this is below 1, and takes one
     * off when a special is replaced.
     */
    public static int specialCount = 0;
    /**
     * cellToPixel writes into this one array and returns it, so each call overwrites the previous
     * result.
     */
    private static int[] cellResult = new int[2];//Result of cellToPixel
    /**
     * Reused by intersectClip so that it does not allocate on each call.
     */
    private static int[] clipBuffer = null;

    public static void onLevelLoad()
    {
        if(level < 21)
        {
        	layoutBoard();
        }
    }

    /**
     * Centres a square board on the 176 by 220 screen, sized from image set 6. Frame 0's height is
     * the side of the board, frame 2's is the gap between cells, and frame 3's height plus the gap
     * is the inset of the first cell. With a side of 140 the board is {18, 40, 158, 180}; without
     * set 6 every size is 0 and boardRect becomes {88, 110, 0, 0}.
     */
    public static void layoutBoard()
    {
        int ofs = 0;
        if(imageSets[6] != null)
        {
            cellPadding  = imageSets[6].height(2);
            ofs = imageSets[6].height(3) + cellPadding;
        }
        offsetX = ofs;
        offsetY = ofs;
		int sx = 176;
        int sy = 220;
        int dx = 0;
        int dy = 0;
        if(imageSets[6] != null)
            sx -= imageSets[6].height(0);
        int left = sx / 2;
        if(imageSets[6] != null)
            sy -= imageSets[6].height(0);
        int top = sy / 2;
        if(imageSets[6] != null)
        {
            dx = imageSets[6].height(0) + left;
            dy = imageSets[6].height(0) + top;
        }
        boardRect = new int[] { left, top, dx, dy };
        // nullSprites sets items to null, so the array is made again before it is filled.
        if(items == null)
            items = new GameObject[3];
        // The background frame comes from getFrameVariant, by level group.
        items[0] = new GameObject(new short[] {105, 0, 0, (short)getFrameVariant()});
        items[2] = new GameObject(new short[] {4, (short)boardRect[0], (short)boardRect[1], 0});
        resetClip();
    }

    //Sprites
    private static void paintSprites(Graphics g)
    {
        // Each item is painted at its own position and then flagged.
        for (int i = 0; i < items.length; ++i)
        {
            if(items[i] != null)
            {
                items[i].paint(g, 0, 0);
                items[i].addFlags(256);
            }
        }
    }

    private static void paintLevel(Graphics g)
    {
        if(level < 21)
            paintSprites(g);
    }

    private static void freeSprites()
    {
        if(level < 21)
            nullSprites();
    }

    private static void nullSprites()
    {
        // Only items is dropped here; gems and sprites are released by releaseLevelAssets.
        items = null;
    }

    //Level load
    public static void setupLevel()
    {
        if(level < 21)
        	buildGrid();
    }
    
    /**
     * Creates 49 gems at their pixel slots, each starting 210 pixels above with MOVE_DOWN so the
     * board drops in. It then adds the cursor on cell (0, 0), the timer bar sliding down from
     * above, and the score panel and text sliding up from the bottom, and finally gives every gem
     * a random kind. With a pitch of 15 and the first cell at 18, 40, cell (2, 3) sits at 48, 85.
     * layoutBoard must run first to set the pitch and offsets.
     */
    public static void buildGrid()
    {
        int col;
        int row;
        gems   = new GameObject[7][7];//Cells
        for (col = 0; col < gems.length; ++col)
        {
            for (row = 0; row < gems[col].length; ++row)
            {
                gems[col][row] = new GameObject(new short[] {TYPE_GEM, (short)(col  * (15 + cellPadding) + offsetX + boardRect[0]), (short)(row * (15 + cellPadding) + offsetY + boardRect[1]), 0});
                gems[col][row].currentX = gems[col][row].posX;
                gems[col][row].currentY = gems[col][row].posY - 210;
                gems[col][row].direction = MOVE_DOWN;//So it drops in
            }
        }
        if(sprites == null)
            sprites = new GameObject[5];
        sprites[0] = new GameObject(new short[] {3, (short)(offsetX + boardRect[0]), (short)(offsetY + boardRect[1])});//Cursor
        sprites[1] = new GameObject(new short[] {5, 0, 0});//Time bar
        sprites[4] = new GameObject(new short[] {5, 0, 0});//Time bar
        if(sprites[1].sprite != null)
        {
            // Centred across the screen and starting one sprite height above its target, so it
            // slides down to y 0.
            sprites[1].posX = (176 - sprites[1].sprite.width(0)) / 2;
            sprites[1].posY = 0;
            sprites[1].currentY = -sprites[1].sprite.height(0);
            sprites[1].currentX = sprites[1].posX;
            sprites[1].setDirection(MOVE_DOWN);
            // The bar fill, sprites[4], is centred inside frame 0 of the bar frame using the size
            // of its own frame 3.
            int x2 = sprites[1].posX + ((sprites[1].sprite.width(0) - sprites[4].sprite.width(3)) / 2);
            int y2 = (sprites[1].sprite.height(0) - sprites[4].sprite.height(3)) / 2;
            sprites[4].posX = x2;
            sprites[4].posY = y2;
            sprites[4].currentX = x2;
            sprites[4].currentY = y2;
            sprites[4].setFrame(-1);
        }
        sprites[2] = new GameObject(new short[] {6, 0, 0});
        if(sprites[2].sprite != null)
        {
            // Panel centred on the bottom edge, starting at y 220, just below the screen, and
            // sliding up.
            sprites[2].posX = (176 - sprites[2].sprite.width(1)) / 2;
            sprites[2].posY = (220 - sprites[2].sprite.height(1));
            sprites[2].currentX = sprites[2].posX;
            sprites[2].currentY = 220;
            sprites[2].setDirection(MOVE_UP);
        }
        int[] area = sprites[2].getBounds();
        // Score text centred at x 88 and placed halfway down the panel's height, also sliding up
        // from 220.
        sprites[3] = new GameObject(new short[] {13, 88, (short)((area[3] - area[1]) / 2), 3});
        int sh = sprites[2].sprite.height(1);
        sprites[3].text = String.valueOf(score);
        sprites[3].posX = 88;
        sprites[3].posY = (220 - sh/2);
        sprites[3].currentX = 88;
        sprites[3].currentY = 220;
        sprites[3].setDirection(MOVE_UP);
        // Kinds are given last; shuffleTypes reads sprites[0], so the cursor has to exist by then.
        shuffleTypes();
    }

    //Grid logic and painting
    private final static void updateSprites()
    {
        if(level < 21)
            tickSprites();
    }

    /**
     * Advances every gem, every loose sprite and every popup by one step.
     */
    private final static void tickSprites()
    {
        //Update items using their matrix
        for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length; ++row)
            {
                if (gems[col][row] != null)
                    gems[col][row].update();
            }
        }
        //Update other sprites not in the matrix
        for (int i = 0; i < sprites.length; ++i)
        {
            if(sprites[i] != null)
                sprites[i].update();
        }
        //Update popups and do clipping optimization
        for (int i = 0; i < popups.size(); ++i)
        {
            GameObject go = (GameObject)popups.elementAt(i);
            int w = (TextRenderer.fontWidth(go.fontId) * 4);
            int h = (TextRenderer.fontHeight(go.fontId));
            // The area around each popup, from four font widths left to eight right of its x and
            // from one font height above to two below its y, is combined into clipRect so the next
            // paint covers it.
            intersectClip(go.currentX - w, go.currentY - h, go.currentX + (2 * w), go.currentY + (2 * h));
            go.update();
            if(go.isAtPosition())
                popups.removeElement(go);
        }
    }

    /**
     * The board and its sprites are painted over the level layer on every paint, and the banner
     * last so that it covers them.
     */
    public static void paintOverlay(Graphics g)
    {
        if(level < 21)
            paintBoard(g);
        if(banner != null)
            banner.paint(g, 0, 0);
    }

    public static void drawHighlight(Graphics g, int col, int row) {
        // The selected cell is filled behind its gem, so the gem's selected animation plays on it.
        int[] loc = cellToPixel(col, row);
        g.setColor(0xFFFFFF);
        g.fillRect(loc[0], loc[1], 15, 15);
    }

    /**
     * Paints the gems clipped to the board from the first cell's corner, plain gems first and
     * every other type afterwards, so specials land on top of plain neighbours; the selected cell
     * gets its white fill just before its gem. g.clipRect intersects with the clip already set on
     * g. The clip then goes back to the full screen for the sprites and popups.
     */
    public static void paintBoard(Graphics g)
    {
    	
        g.clipRect(boardRect[0] + offsetX, boardRect[1] + offsetY, 176, 220);
        int[] currentCell = null;
        if(sprites[0].children[0] != null)
            currentCell = toCell(sprites[0].children[0].posX, sprites[0].children[0].posY);
        Vector queuedSprites = new Vector();
        for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length; ++row)
            {
                if(gems[col][row].type != TYPE_GEM)//If the item is not a plain gem, paint it later
                    queuedSprites.addElement(new int[] {col, row});
                else
                {
                    if(currentCell != null)
                    {
                        if(currentCell[0] == col && currentCell[1] == row)
                            drawHighlight(g, col, row);
                    }
                    gems[col][row].paint(g, 0, 0);
                }
            }
        }
        for (int piece = 0; piece < queuedSprites.size(); ++piece)
        {
            int[] cell = (int[])queuedSprites.elementAt(piece);
            int col = cell[0];
            int row = cell[1];
            if(currentCell != null)
            {
                if(currentCell[0] == col && currentCell[1] == row)
                    drawHighlight(g, col, row);
            }
            gems[col][row].paint(g, 0, 0);
        }
        g.setClip(0, 0, 176, 220);
        for (int piece = 0; piece < sprites.length; ++piece)
        {
            if(sprites[piece] != null)
            {
                // Sprites of type 8 are flagged on every paint.
                if(sprites[piece].type == 8)
                    sprites[piece].addFlags(256);
                sprites[piece].paint(g, 0, 0);
            }
        }
        for (int piece = 0; piece < popups.size(); ++piece)
        {
            GameObject go = (GameObject)popups.elementAt(piece);
            go.addFlags(256);
            go.paint(g, 0, 0);
        }
    }

    private static void releaseLevel()
    {
        if(level < 21)
            releaseLevelAssets();
    }

    /**
     * Image sets 4 to 8 are released and gems and sprites dropped; loadAssets or loadAsset must
     * rebuild the sets before layoutBoard and buildGrid run again.
     */
    private static void releaseLevelAssets()
    {
        releaseAsset(4);
        releaseAsset(5);
        releaseAsset(7);
        releaseAsset(8);
        releaseAsset(6);
        gems    = null;
        sprites = null;
    }

    public static void onResume()
    {
        // Whatever covered the canvas while it was hidden is painted over by a full redraw.
        refresh(true);
    }

    /**
     * Creates sets 4, 5 and 6 from the images of the same numbers in bundle /1. It then fills six
     * frames of set 4 from bundle /3 and six of set 5 from bundle /4, one per kind 0 to 5, and
     * starts both. Each bundle is flushed after use. An exception silently stops the rest, so the
     * sets after the failing step stay as they were.
     */
    public static void loadAssets()
    {
        try
        {
            if (imageSets == null)
            {
                imageSets = new Animation[10];
            }
            ResourceLoader.openBundle("/1");
            imageSets[4] = new Animation();
            imageSets[4].init(ResourceLoader.getImage(4), 0);
            imageSets[5] = new Animation();
            imageSets[5].init(ResourceLoader.getImage(5), 0);
            imageSets[6] = new Animation();
            imageSets[6].init(ResourceLoader.getImage(6), 0);
            ResourceLoader.flush();
            if (imageSets[4] != null)
            {
                ResourceLoader.openBundle("/3");
                for (int i = 0; i < 6; ++i)
                {
                    imageSets[4].setFrameImage(i, ResourceLoader.getImage(i));
                }
                ResourceLoader.flush();
                imageSets[4].start(0);
            }
            if (imageSets[5] != null)
            {
                ResourceLoader.openBundle("/4");
                for (int i = 0; i < 6; ++i)
                {
                    imageSets[5].setFrameImage(i, ResourceLoader.getImage(i));
                }
                ResourceLoader.flush();
                imageSets[5].start(0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Needs sets 4, 5 and 6 loaded, so screen step 1 must come before step 6.
     */
    public static void resetAnimations()
    {
        imageSets[4].setRange(0, 0, -1, 0);
        imageSets[5].setRange(0, 0, -1, 0);
        imageSets[6].setRange(0, 0, -1, 0);
    }

    /**
     * Loads one set from the image with the same number in bundle /1, and only when that slot is
     * empty, so a repeat call does nothing.
     */
    public static void loadAsset(int index)
    {
        if (imageSets == null)
            imageSets = new Animation[10];
        if (imageSets[index] == null)
        {
            ResourceLoader.openBundle("/1");
            imageSets[index] = new Animation();
            imageSets[index].init(ResourceLoader.getImage(index), 0);
            ResourceLoader.flush();
        }
    }

    /**
     * Releases and clears a slot, doing nothing when the table or the slot is empty, so a later
     * loadAsset loads it again.
     */
    public static void releaseAsset(int index)
    {
        if (imageSets != null)
        {
            if(imageSets[index] != null)
            {
                imageSets[index].release();
                imageSets[index] = null;
            }
        }
    }

    public static void onPause()
    {
        // Keys let go while the canvas was hidden never report a release, so all input is dropped.
        Controller.keysHeld = 0;
        Controller.clearInput();
    }

    //Board update method

    public static void updateBoard()
    {
        // A swap is judged once the cursor and both gems have reached their targets. If neither
        // new cell forms a match, the gems are swapped back; otherwise the board is marked for
        // match resolution. Either way both picks are cleared.
        if(sprites[0].children[0] != null)
        {
            if(sprites[0].children[1] != null)
            {
                if(sprites[0].isAtPosition())//Check for swap finish
                {
                    if(sprites[0].children[0].isAtPosition() && sprites[0].children[1].isAtPosition())//Swap completed
                    {
                        int[] cell1 = toCell(sprites[0].children[0].posX, sprites[0].children[0].posY);
                        int[] cell2 = toCell(sprites[0].children[1].posX, sprites[0].children[1].posY);
                        if(!isMatchAt(cell1[0], cell1[1]) && !isMatchAt(cell2[0], cell2[1]))//Switch back
                        {
                            swapCells(sprites[0].children[0], sprites[0].children[1]);
                            sprites[0].children[0] = null;//Unselect
                            sprites[0].children[1] = null;//Unselect
                        }
                        else//Stay in swapped state
                        {
                            boardDirty = true;//Turn on updating
                            sprites[0].children[0] = null;//Unselect
                            sprites[0].children[1] = null;//Unselect
                        }
                    }
                }
            }
        }
        // Matches are resolved only on a still board. A found match asks for a refill, and after
        // the refill boardDirty is set again, so resolving and dropping alternate until a resolve
        // finds nothing, which gives cascades.
        if(boardDirty)
        {
            if(allCellsIdle())//All sprites are finished animating
            {
                if(resolveMatches(1))
                {
                    needsRefill = true;
                    boardDirty = false;
                }
                else
                {
                	needsRefill = false;
                	boardDirty = false;
                }
            }
        }
        if(needsRefill)
        {
            if(allCellsIdle())
            {
                //Drop cells into the cleared slots
                dropCells();
                needsRefill = false;
                boardDirty = true;
            }
        }
        idleTicks++;
        // Every 100 calls, if the board is still, looks for a move that would make a match; with
        // none, the gem kinds are shuffled and the board is marked for matching and refill. The
        // counter is reset only when this check runs.
        if(allCellsIdle() && idleTicks >= 100)// No more moves... reshuffle
        {
            idleTicks = 0;
            if (!hasMoves())
            {
                shuffleTypes();
                boardDirty = true;
                needsRefill = true;
            }
        }
        if(allCellsIdle())
        {
        	inputLocked = false;
        	sprites[0].clearFlags(64);
        }
        else
        	inputLocked = true;
        // Keeps the timer at or below 1000, whatever was added to it this tick.
        if (levelTimers[level] >= 1000)
        {
        	levelTimers[level] = 1000;
        }
    }

    /**
     * True only when every cell has finished its animation and reached its target; the inner loop
     * stops once one cell fails, though the outer loop still walks the remaining columns.
     */
    public static boolean allCellsIdle()
    {
        boolean idle = true;
        for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length && idle; ++row)
            {
                if (!gems[col][row].isFinished() || !gems[col][row].isAtPosition())
                    idle = false;
            }
        }
        return idle;
    }

    /**
     * Builds 49 kinds, with rows 0 to 5 of each column giving kinds 0 to 5 and row 6 giving the
     * column number mod 6; kind 0 thus appears 9 times and kinds 1 to 5 eight times each. They are
     * shuffled through TextRenderer.randomize four times and handed out by [column][row]. Only
     * itemIndex changes, so a special keeps its type and images and gets a kind from 0 to 5 as its
     * index; specialCount is counted again from the board.
     */
    public static void shuffleTypes()
    {
        int[] cellsRandom = new int[49];
        specialCount = 0;
        // Populate an array with the cell types (0 through 5)
        for (int col = 0; col < 7; ++col)//columns
        {
            for (int row = 0; row < 7; ++row)//rows * columns
            {
            	if (row == 6)
            		cellsRandom[row + col * 7] = col % 6;
            	else
            		cellsRandom[row + col * 7] = row % 6;
            }
        }
        // Shuffle and re-shuffle
        TextRenderer.randomize(cellsRandom);
        TextRenderer.randomize(cellsRandom);
        TextRenderer.randomize(cellsRandom);
        TextRenderer.randomize(cellsRandom);
        for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length; ++row)
            {
            	gems[col][row].itemIndex = cellsRandom[gems.length * col + row];
            	if (gems[col][row].type == TYPE_SPECIAL)
            		++specialCount;
            	if (sprites[0].children[0] != null && sprites[0].children[0].type == TYPE_SPECIAL)
            	{
            		sprites[0].children[0].setAnimation(sprites[0].children[0].itemIndex, -1);
            	}
            }
        }
    }

    /**
     * Clears every cell whose index equals t, the kind of the match that set this special off,
     * switching each to image set 5 with animation 3, and then clears the special itself. Flag 512
     * is the mark dropCells uses to refill a cell. Specials are compared by itemIndex too, so one
     * whose index is t is cleared as well.
     */
    static void explodeType(int col, int row, int t)
    {
        for (int destCol = 0; destCol < gems.length; ++destCol)
        {
            for (int destRow = 0; destRow < gems[destCol].length; ++destRow)
            {
            	if (gems[destCol][destRow].itemIndex == t)
                {
            		gems[destCol][destRow].setAnimation(gems[destCol][destRow].itemIndex, 1);
            		gems[destCol][destRow].addFlags(512);
            		gems[destCol][destRow].sprite = imageSets[5];
            		gems[destCol][destRow].setSprite(gems[destCol][destRow].sprite);
            		gems[destCol][destRow].itemIndex = 3;
            		gems[destCol][destRow].setAnimation(3, 1);
                }
            }
        }
        gems[col][row].setAnimation(gems[col][row].itemIndex, 1);
        gems[col][row].addFlags(512);
    }

    /**
     * Clears the 3 by 3 block centred on the cell, skipping cells off the board: at (0, 0) only
     * (0, 0), (1, 0), (0, 1) and (1, 1) are cleared. Each corner cell is animated with the kind of
     * the side cell in its own column.
     */
    static void explodeAround(int col, int row)
    {
        if (col - 1 >= 0)
        {
        	gems[col - 1][row].setAnimation(gems[col - 1][row].itemIndex, 1);
            gems[col - 1][row].addFlags(512);
            if (row - 1 >= 0)
            {
                gems[col - 1][row - 1].setAnimation(gems[col - 1][row].itemIndex, 1);
                gems[col - 1][row - 1].addFlags(512);
            }
            if (row + 1 < gems[col - 1].length)
            {
                gems[col - 1][row + 1].setAnimation(gems[col - 1][row].itemIndex, 1);
                gems[col - 1][row + 1].addFlags(512);
            }
        }
        if (col + 1 < gems.length)
        {
        	gems[col + 1][row].setAnimation(gems[col + 1][row].itemIndex, 1);
            gems[col + 1][row].addFlags(512);
            if (row - 1 >= 0)
            {
                gems[col + 1][row - 1].setAnimation(gems[col + 1][row].itemIndex, 1);
                gems[col + 1][row - 1].addFlags(512);
            }
            if (row + 1 < gems[col + 1].length)
            {
                gems[col + 1][row + 1].setAnimation(gems[col + 1][row].itemIndex, 1);
                gems[col + 1][row + 1].addFlags(512);
            }
        }
        if (row - 1 >= 0)
        {
        	gems[col][row - 1].setAnimation(gems[col][row].itemIndex, 1);
            gems[col][row - 1].addFlags(512);
        }
        if (row + 1 < gems[col].length)
        {
        	gems[col][row + 1].setAnimation(gems[col][row].itemIndex, 1);
            gems[col][row + 1].addFlags(512);
        }
        gems[col][row].setAnimation(gems[col][row].itemIndex, 1);
        gems[col][row].addFlags(512);
    }
    
    /**
     * Clears the whole row and the whole column through the cell, 13 cells on a 7 by 7 board,
     * since the crossing cell is hit twice.
     */
    static void clearLine(int col, int row)
    {
    	for (int c = 0; c < gems.length; ++c)
        {
            gems[c][row].setAnimation(gems[c][row].itemIndex, 1);
            gems[c][row].addFlags(512);
        }
    	for (int r = 0; r < gems[col].length; ++r)
        {
            gems[col][r].setAnimation(gems[col][r].itemIndex, 1);
            gems[col][r].addFlags(512);
        }
    }

    /**
     * Acts on a special beside a match according to its index: 0 adds a star up to 9, 1 adds 40
     * timer steps' worth, 2 clears a 3 by 3 block for 50 points, 3 clears the matched kind t for
     * 80, and 4 clears its row and column for 100. Index 5, the wildcard, and any other index do
     * nothing here. Points get a popup at the screen centre, 88, 110.
     */
    static void activateCell(int col, int row, int t)
    {
        int amount = 0;
        switch (gems[col][row].itemIndex)
        {
            case 0:
                if (Controller.stars < 9)
                	Controller.stars++;
                gems[col][row].setAnimation(gems[col][row].itemIndex, 1);
	            gems[col][row].addFlags(512);
                Controller.showStars(Controller.stars);
                break;
            case 1:
                // On level 5, with speed 9, that is 360 more, capped at a full 1000.
                levelTimers[level] += 40 * levelSpeeds[level];
                if (levelTimers[level] > 1000)
                	levelTimers[level] = 1000;
                gems[col][row].setAnimation(gems[col][row].itemIndex, 1);
	            gems[col][row].addFlags(512);
	            updateTimerBar();
                break;
            case 2:
                explodeAround(col, row);
                amount = 50;
                break;
            case 3:
                explodeType(col, row, t);
                amount = 80;
                break;
            case 4:
                clearLine(col, row);
                amount = 100;
                break;
            default:
                break;
        }
        if (amount > 0)
        {
            GameObject o = new GameObject(new short[] {16, 88, 110, 3});
            o.text = "" + amount;
            popups.addElement(o);
            score += amount;
        }
    }

    /**
     * Collects every matched cell before clearing any, so a cell in both a row match and a column
     * match counts once. Points are 10 per cell times mult: a line of three gives 30 and an L of
     * five gives 50. On level 20 a sixth of the points is also added to the timer, 5 for a line of
     * three. Each matched cell is then flagged for refill, and any special beside it is activated
     * with the matched kind.
     */
    static boolean resolveMatches(int mult)
    {
        boolean hasMatches = false;
        // Room for up to 8x8 cells
        int[] matchesRow = new int[64];
        // The arrays have 64 slots, more than the 49 cells, so every cell fits. The outer loop
        // below runs over gems.length and the inner one over its entries, which covers every cell
        // because the board is square.
        int[] matchesCol = new int[64];
        int matchCount = 0;
        // Identify and mark cells that are part of matches
        for (int row = 0; row < gems.length; ++row)
        {
            for (int col = 0; col < gems[row].length; ++col)
            {
                if (isMatchAt(col, row))
                {
                    matchesCol[matchCount] = col;
                    matchesRow[matchCount] = row;
                    matchCount++;
                    hasMatches = true;
                }
            }
        }

        if (matchCount > 0)
        {
            GameObject o = new GameObject(new short[] {16, 88, 110, 3});
            o.text = (matchCount * 10 * mult) + "";
            popups.addElement(o);
            if (level == 20)
            	levelTimers[level] += (((matchCount * 10 * mult)/6));
            score += matchCount * mult * 10;
            if (levelTimers[level] > 1000)
            	levelTimers[level] = 1000;
            updateTimerBar();
        }
        // Delete matched cells and trigger neighbouring special items
        for (int n = 0; n < matchCount; ++n)
        {
            gems[matchesCol[n]][matchesRow[n]].setAnimation(gems[matchesCol[n]][matchesRow[n]].itemIndex, 1);
            gems[matchesCol[n]][matchesRow[n]].addFlags(512);
            int matchedKind = gems[matchesCol[n]][matchesRow[n]].itemIndex;
            if (matchesCol[n] - 1 >= 0)
                if (gems[matchesCol[n] -1][matchesRow[n]].type == TYPE_SPECIAL)
                    activateCell(matchesCol[n] - 1, matchesRow[n], matchedKind);
            if (matchesCol[n] + 1 < gems.length)
                if (gems[matchesCol[n] +1][matchesRow[n]].type == TYPE_SPECIAL)
                    activateCell(matchesCol[n] + 1, matchesRow[n], matchedKind);
            if (matchesRow[n] - 1 >= 0)
                if (gems[matchesCol[n]][matchesRow[n] - 1].type == TYPE_SPECIAL)
                    activateCell(matchesCol[n], matchesRow[n] - 1, matchedKind);
            if (matchesRow[n] + 1 < gems[matchesCol[n]].length)
                if (gems[matchesCol[n]][matchesRow[n] + 1].type == TYPE_SPECIAL)
                    activateCell(matchesCol[n], matchesRow[n] + 1, matchedKind);
        }
        return hasMatches;
    }

    /**
     * A plain gem matches when it is the middle or either end of three of one kind in a row or
     * column, with the wildcard special, index 5, counting as any kind. The wildcard itself
     * matches when the two cells on one side, or its two neighbours, are of the same kind as each
     * other; other specials never match, so a wildcard at (3, 2) with red gems at (1, 2) and (2,
     * 2) matches. In each pair, sameKind's bounds check runs first, so the gems lookup beside it
     * only happens for cells on the board.
     */
    static boolean isMatchAt(int col, int row)
    {
        GameObject g1 = gems[col][row];
        if (g1 == null)
        {
            return false;
        }
        // Check horizontally
        if (g1.type == TYPE_GEM && ((sameKind(col - 2, row, g1) && sameKind(col - 1, row, g1)) || (sameKind(col - 1, row, g1) && sameKind(col + 1, row, g1))
        		|| (sameKind(col + 1, row, g1) && sameKind(col + 2, row, g1))))
    	{
            return true;
    	}
         // Check vertically
        if (g1.type == TYPE_GEM && ((sameKind(col, row - 2, g1) && sameKind(col, row - 1, g1)) || (sameKind(col, row - 1, g1) && sameKind(col, row + 1, g1))
        		|| (sameKind(col, row + 1, g1) && sameKind(col, row + 2, g1))))
        {
        	return true;
        }
        if ((g1.type == TYPE_SPECIAL) && g1.itemIndex == 5 &&  ((sameKind(col - 2, row, g1) && sameKind(col - 1, row, gems[col-2][row])) || (sameKind(col - 1, row, g1) && sameKind(col + 1, row, gems[col-1][row]))
        		|| (sameKind(col + 1, row, g1) && sameKind(col + 2, row, gems[col+1][row]))))
    	{
            return true;
    	}
         // Check vertically
        if ((g1.type == TYPE_SPECIAL) && g1.itemIndex == 5 && ((sameKind(col, row - 2, g1) && sameKind(col, row - 1, gems[col][row-2])) || (sameKind(col, row - 1, g1) && sameKind(col, row + 1, gems[col][row-1]))
        		|| (sameKind(col, row + 1, g1) && sameKind(col, row + 2, gems[col][row+1]))))
        {
    	    return true;
    	}
        return false;
    }

    /**
     * The column is checked against gems[0].length and the row against gems.length, which agree on
     * the square board. Returns true for two plain gems of one kind, or when exactly one side is
     * the index 5 special and the other is a plain gem; two wildcards never match each other.
     */
    static boolean sameKind(int col, int row, GameObject g1)
    {
        // If out of range return false
        if (col < 0 || col >= gems[0].length || row < 0 || row >= gems.length)
            return false;
        GameObject g2 = gems[col][row];
        // If empty return false
        if (g2 == null)
            return false;
        // If normal gems of the same color or if special item
        if ((g2.itemIndex == g1.itemIndex && g2.type == TYPE_GEM && g1.type == TYPE_GEM) || (g2.type == TYPE_SPECIAL && g2.itemIndex == 5 && g1.type == TYPE_GEM) ||
            (g1.type == TYPE_SPECIAL && g1.itemIndex == 5 && g2.type == TYPE_GEM))
        {
            return true;
        }
        return false;
    }

    /**
     * Divides the offset from the first cell by the pitch. Java truncates toward zero, so with a
     * pitch of 15 a point 5 pixels left of the first cell gives column 0, not -1, while one 20
     * pixels left gives -1. A new array is returned on each call.
     */
    public static int[] toCell(int x, int y)
    {
        int col = (x - boardRect[0] - offsetX) / (15 + cellPadding);
        int row = (y - boardRect[1] - offsetY) / (15 + cellPadding);
        return new int[] {col, row};
    }

    /**
     * Inverse of toCell for a cell's top-left corner; the result lives in cellResult and is
     * overwritten by the next call.
     */
    public static int[] cellToPixel(int col, int row)
    {
        cellResult[0] = col * (15 + cellPadding) + boardRect[0] + offsetX;
        cellResult[1] = row * (15 + cellPadding) + boardRect[1] + offsetY;
        return cellResult;
    }

    /**
     * Exchanges the two objects' targets and then reindexes the grid. An object at rest first has
     * its current position set to its old target, so it slides across, while one already moving
     * keeps sliding from where it is. A diagonal pair, with both deltas non-zero, returns after
     * the exchange with no direction set and no reindex. Null on either side does nothing.
     */
    public static void swapCells(GameObject g1, GameObject g2)
    {
        if( g1 == null || g2 == null ) { return; }

        // Calculate the distance between the two objects
        int deltaX = g2.posX - g1.posX;
        int deltaY = g2.posY - g1.posY;
        int x = g1.posX;
        int y = g1.posY;
        if(g1.isAtPosition())
        {
            g1.currentX = g1.posX;
            g1.currentY = g1.posY;
        }
        g1.posX = g2.posX;
        g1.posY = g2.posY;
        if(g2.isAtPosition())
        {
            g2.currentX = g2.posX;
            g2.currentY = g2.posY;
        }
        g2.posX = x;
        g2.posY = y;
        if (deltaX != 0 && deltaY != 0)
            return;
        // Determine the direction of the swap and update the movement direction
        if (deltaX > 0)
        { // Moving horizontally to the right
            g1.setDirection(MOVE_RIGHT);
            g2.setDirection(MOVE_LEFT);
        } else if (deltaX < 0)
        { // Moving horizontally to the left
            g2.setDirection(MOVE_RIGHT);
            g1.setDirection(MOVE_LEFT);
        } else if (deltaY > 0)
        { // Moving vertically downward
            g1.setDirection(MOVE_DOWN);  // Move down object 1
            g2.setDirection(MOVE_UP);    // Move up object 2
        } else if (deltaY < 0)
        { // Moving vertically upward
            g2.setDirection(MOVE_DOWN);  // Move down object 2
            g1.setDirection(MOVE_UP);    // Move up object 1
        }
        // The reindex means that, right after a swap, gems[col][row] names the object heading into
        // that cell, which hasMoves and dropCells rely on between calls.
        compactGrid();
    }

    /**
     * Refills cleared cells, those with flag 512, column by column from the bottom. A flagged
     * object is swapped with each unflagged one above it in turn, which moves it up past them and
     * lets them fall; once nothing unflagged lies above it, it becomes a new gem. minDirt keeps
     * the lowest row refilled so far in the column, and each new gem starts (minDirt + 1) pitches
     * above its slot, so refills at rows 1 and 0 both start two pitches up and fall as one block.
     */
    public static void dropCells()
    {
        for (int col = 0; col < gems.length; ++col)
        {
            int minDirt = 0;
            for (int row = gems[col].length - 1; row >= 0; --row)
            {
                GameObject g1 = gems[col][row];
                if(g1.hasFlag(512))//If dirty, then drop
                {
                    boolean found = false;
                    for (int destRow = row - 1; destRow >= 0; --destRow)
                    {
                        GameObject g2 = gems[col][destRow];
                        if(g2.hasFlag(512))//Keep looking
                            continue;
                        swapCells(g1, g2);
                        found = true;
                    }
                    if(g1.type == TYPE_SPECIAL && !found)
                    {
                        g1.setAnimation(g1.itemIndex, -1);//Set back to normal before falling
                        --specialCount;
                    }
                    if(!found)
                    {
                        if(row > minDirt)
                            minDirt = row;
                        // A new kind comes from nextRandom(11) reduced mod 6. A special is made
                        // instead when nextRandom(4) returns 0, none is on the board and the level
                        // has specials, with the kind mapped through specialItems: on level 4,
                        // list {5, 2}, kind 3 gives 3 mod 2 = 1 and so item 2. Level 20 keeps the
                        // kind, 0 to 5, as the item index.
                        g1.itemIndex = TextRenderer.nextRandom(11);
                        g1.type = TYPE_GEM;
                        g1.sprite = imageSets[4];
                        if(TextRenderer.nextRandom(4) == 0 && specialCount < 1 && (level == 20 || specialItems[level].length > 0))
                        {
                            g1.type = TYPE_SPECIAL;//Make it special
                            g1.itemIndex %= 6;
                            if (level != 20)
                            	g1.itemIndex = specialItems[level % specialItems.length][g1.itemIndex % specialItems[level].length];
                            g1.sprite = imageSets[5];
                            ++specialCount;
                            System.out.println("Adding special item => " + g1.itemIndex);
                        }
                        else
                            g1.itemIndex %= 6;
                        g1.setSprite(g1.sprite);
                        g1.currentY = g1.posY - ((15 + cellPadding) * (minDirt + 1));
                        g1.currentX = g1.posX;
                        g1.clearFlags(512);
                        g1.direction = MOVE_DOWN;
                        if (g1.type == TYPE_SPECIAL)
                        	g1.setAnimation(g1.itemIndex + 6, -1);
                        else
                        	g1.setFrame(0);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the grid by target position: each object goes to the cell its posX and posY fall
     * in, so the index follows where objects are heading rather than where they are drawn. An
     * object that maps past column or row 6 is left out.
     */
    public static void compactGrid()
    {
        GameObject[][] newCells = new GameObject[7][7];//Cells
        for (int col = 0; col < gems.length; ++col)
        {
            for (int row = 0; row < gems[col].length; ++row)
            {
                GameObject g = gems[col][row];
                if (g != null)
                {
                    // Calculate the new grid position based on pixel coordinates
                    int[] newPos = toCell(g.posX, g.posY);
                    if (newPos[0] < gems.length && newPos[1] < gems[0].length)
                    {
                        newCells[newPos[0]][newPos[1]] = g;
                    }
                }
            }
        }
        gems = newCells;
    }

    /**
     * Tries each gem against each neighbour by swapping, testing the moved cell with isMatchAt and
     * swapping back, and returns true at the first match found. Each probe goes through swapCells,
     * so the grid is reindexed after every swap and swapped back before the next probe.
     */
    public final static boolean hasMoves()
    {
        int col, row;

        int cols = gems.length;
        for (col = 0; col < cols; ++col)
        {
            int rows = gems[col].length;
            for (row = 0; row < rows; ++row)
            {
                if (col >= 1)
                {
                    // 1. Swap the current gem with the one to the left
                    swapCells(gems[col][row], gems[col - 1][row]);  // Swap left
                    if (isMatchAt(col, row))
                    {
                        // If a match is found, swap back and return true
                        swapCells(gems[col][row], gems[col - 1][row]);  // Swap back
                        return true;
                    }
                    swapCells(gems[col][row], gems[col - 1][row]);  // Swap back to original
                }
                if (col < cols - 1)
                {
                    // 2. Swap the current gem with the one to the right
                    swapCells(gems[col][row], gems[col + 1][row]);  // Swap right
                    if (isMatchAt(col, row))
                    {
                        // If a match is found, swap back and return true
                        swapCells(gems[col][row], gems[col + 1][row]);  // Swap back
                        return true;
                    }
                    swapCells(gems[col][row], gems[col + 1][row]);  // Swap back to original
                }
                if (row >= 1)
                {
                    // 3. Swap the current gem with the one above it
                    swapCells(gems[col][row], gems[col][row - 1]);  // Swap up
                    if (isMatchAt(col, row))
                    {
                        // If a match is found, swap back and return true
                        swapCells(gems[col][row], gems[col][row - 1]);  // Swap back
                        return true;
                    }
                    swapCells(gems[col][row], gems[col][row - 1]);  // Swap back to original
                }
                if (row < rows - 1)
                {
                    // 4. Swap the current gem with the one below it
                    swapCells(gems[col][row], gems[col][row + 1]);  // Swap down
                    if (isMatchAt(col, row))
                    {
                        // If a match is found, swap back and return true
                        swapCells(gems[col][row], gems[col][row + 1]);  // Swap back
                        return true;
                    }
                    swapCells(gems[col][row], gems[col][row + 1]);  // Swap back to original
                }
            }
        }
        // If no moves found, return false
        return false;
    }

    //Clip management methods
    public static void addOffset(int[] offset)
    {
        // Combines offset into clipRect in place through TextRenderer.combine.
        TextRenderer.combine(clipRect, offset, clipRect);
    }

    /**
     * Writes the four edges into the existing array, so anyone holding clipRect sees the change;
     * the array is replaced only when it is null.
     */
    public static void setClip(int x, int y, int right, int bottom)
    {
        if(clipRect == null)
            clipRect = new int[4];
        clipRect[0] = x; clipRect[1] = y; clipRect[2] = right; clipRect[3] = bottom;
    }

    /**
     * Combines the given rectangle, as left, top, right, bottom, into clipRect through
     * TextRenderer.combine.
     */
    public static void intersectClip(int x, int y, int right, int bottom)
    {
        if(clipBuffer == null)
            clipBuffer = new int[4];
        clipBuffer[0] = x;
        clipBuffer[1] = y;
        clipBuffer[2] = right;
        clipBuffer[3] = bottom;
        TextRenderer.combine(clipRect, clipBuffer, clipRect);
    }

    public static void resetClip()
    {
        // The full 176 by 220 screen.
        setClip(0, 0, 176, 220);
    }

    /**
     * Flags every loose sprite and opens the clip to the full screen; with redraw set to true, the
     * next paint copies or clips to the whole screen.
     */
    public static void refresh(boolean redraw)
    {
        for (int i = 0; i < sprites.length; ++i)
        {
            if(sprites[i] != null)
                sprites[i].addFlags(256);
        }
        resetClip();
        redrawAll = redraw;
    }
}
