/*
 * Runs one game session inside a 128 by 150 drawing area. Each frame, update() fires timed tasks
 * that are due, moves a numeric stage machine forward and handles keys. paint() works separately:
 * it drains a shared queue of byte event codes, and each code redraws one piece of the screen. The
 * stages take a round from intro through play, death, the flashing maze after a clear and the next
 * level (loaded on its own thread), then to the time-up, clear-time or game-over boxes. Tasks and
 * queued events live in the shared settings object, so screen changes happen only as queueEvent
 * followed by a later paint. Menus and text boxes freeze the stage logic and send keys to
 * handleKey, which opens, swaps and closes them through setScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements BasicScreen, Runnable
{
	/**
	 * Application object taken from SystemData.midlet; used for the version property on the about
	 * page and for buyFullVersion.
	 */
	private CombineDemo demo;
	private GameCanvas canvas;
	/**
	 * Menu overlay now shown, or null. While this or endBox is non-null, update() skips tasks, the
	 * clock and the stage machine, and only handles keys and the ticker.
	 */
	private MenuOverlay menu;
	private TextBox messageBox;
	/**
	 * Text box for the end-game confirmation and for the time-up, clear-time and game-over
	 * screens. When stage is above 37, paint() reads its height to place the ticker row.
	 */
	private TextBox endBox;
	/**
	 * Built lazily by drawPausedText; update() drops it on the first unpaused frame, so each pause
	 * builds a fresh one.
	 */
	private TextBox pausedBox;
	/**
	 * Held-key counter for menus. It only ever goes up from 0 and is reset to 0 after each move,
	 * so a held key moves the cursor on every handleKey call while the menu reports itself
	 * repeatable.
	 */
	private int keyRepeat;
	/**
	 * Selection of the last menu that setScreen replaced. A later setScreen call with
	 * restorePrevious puts it back.
	 */
	private int menuSelection;
	/**
	 * Id of the overlay now shown; -1 means plain play with no overlay. handleKey picks its branch
	 * by this value.
	 */
	private int screenId = -1;
	/**
	 * Set back to 0, together with messageBox, whenever the help text page is painted.
	 */
	private int tickCounter = 0;
	/**
	 * Screen id that update() opens once stage 38 is reached with no end box: 35 after time runs
	 * out, 37 after game over.
	 */
	private int nextState;
	/**
	 * True while setScreen swaps overlays. paint() does not draw the menu or end box during that
	 * time, so a half-built overlay is never painted.
	 */
	private boolean inMenuUpdate = false;
	/**
	 * Set while stage 3 runs frozen; the next stage-3 pass and paint() queue a full
	 * redraw first.
	 */
	private boolean pendingRebuild = false;
	/**
	 * Board and actors for the level; paint() draws most board events through it.
	 */
	private Maze maze;
	/**
	 * Shared state from SystemData.settings: stage, pending tasks, the event queue, the clock,
	 * lives, the fruit and the image table. Images persist across sessions.
	 */
	public GameSettings settings;
	public int[] frameIdsA = { 36, 37 };
	public int[] frameIdsB = { 42, 43 };
	private int[] palette = { 16693399, 4373949, 15181122, 2171334, 15189702, 0 };
	/**
	 * Event codes that queueStateEvents always queues first, in this order; the switch in paint()
	 * shows what each code draws.
	 */
	private final byte[] eventTypes = { 0, 2, 1, 3, 4, 5, 10, 19 };
	/**
	 * True only while loadNextLevel drives the load bar itself, which it does when no bar was
	 * active as it started.
	 */
	public static boolean reportingProgress = false;
	/**
	 * True from startLevel until a kind-5 task ends the intro. While set, state redraws show the
	 * intro sprite (event 9) instead of the hero and actors.
	 */
	public boolean introActive = false;
	/**
	 * While true, state redraws add the hero and the event 8 sprite. Kind-3 tasks set it, kind-4
	 * tasks clear it, and startLevel and beginRound set it.
	 */
	public boolean gameInProgress = false;
	/**
	 * Ticker state, used only when stage is above 37. tickerX is the left edge of the lead sprite
	 * and tickerStart the left edge of the first of four small sprites; the two stay 24 pixels
	 * apart.
	 */
	private int tickerX = 0;
	private int tickerStart = 0;
	/**
	 * Animation counter kept in 0..9. paint takes it modulo 2 for the small sprites and modulo 3
	 * for the lead sprite.
	 */
	private int tickerFrame = 0;
	private boolean tickerReverse = false;
	/**
	 * Set by startLevel so that the first unpaused update plays sound 4 once.
	 */
	private boolean resumePending = false;
    
    /**
     * A restored value of 15 keeps the current lives and level; any other value starts a fresh
     * game. Exceptions are swallowed, so if a step throws, the remaining setup and the final load
     * bar update are skipped.
     */
    public GameScreen(GameCanvas canvas, int restored) 
    {
        try
        {
            this.canvas = canvas;
            this.demo = SystemData.midlet;
            
            this.canvas.setLoadProgress(0);
            this.settings = SystemData.settings;
            // The maze gets a back reference to this screen; its speed is set after the images are
            // ready.
            this.maze = new Maze(this, 20);
            
            //Images are loaded only once
            if(this.settings.images == null)
            {
                SystemData.setState(2);
                this.settings.images = SystemData.loadImages(40);
            }
            
            this.maze.setSpeed(10);
            // Fresh game: difficulty 2 gets 5 lives and every other difficulty 3. startLevel then
            // uses whatever part of the load bar is left.
            if(restored != 15)
            {
                //initialize variables
                if(SystemData.difficulty == 2)
                {
                    this.settings.lives = 5;
                }
                else
                {
                    this.settings.lives = 3;
                }
                // Passes startLevel the unused share of the bar. For example, at 20 percent it
                // gets 80 and brings the bar to 100.
                this.startLevel(100 - GameCanvas.loadProgress);
            }
            
            // Both are inserted at the front, 0 first and then 12, so the queue starts with the
            // clear (12) and then the maze (0), ahead of everything startLevel queued. A clear
            // placed later would wipe those drawings.
            this.queueEvent(0, true, null);
            this.queueEvent(12, true, null);
            // The rest of the board follows at the end of the queue: score, fruit icon, sound and
            // vibration icons, life icons, walls and the timer.
            this.queueEvent(2, false, null);
            this.queueEvent(3, false, null);
            this.queueEvent(4, false, null);
            this.queueEvent(5, false, null);
            this.queueEvent(10, false, null);
            this.queueEvent(19, false, null);
            this.queueEvent(28, false, null);
            
            this.canvas.setLoadProgress(100);
        }   
        catch(Exception e){}
    }
    
    /**
     * Body of the loader thread started from stage 32; update() waits in stage 36 until
     * loadNextLevel() sets stage 33.
     */
    public void run() 
    {
        try
        {
            this.loadNextLevel();
        }   
        catch(Exception e){}
    }
    
    /**
     * Tasks wait in settings.tasks. Each unpaused frame, update() checks them in order, runs every
     * due one and removes it.
     */
    public final void addTask(Task t)
    {
        this.settings.tasks.addElement(t);
    }
    
    /**
     * Runs one due task by its kind. Kind 0 advances the stage and drives every timed stage step.
     * The other kinds erase or redraw single pieces through events and set the intro and play
     * flags. Kind 6 and any unlisted kind do nothing.
     */
    private final void runTask(int kind)
    {
        switch(kind)
        {
            case 0:
            {
                this.settings.stage++;
                break;
            }
            case 1:
            {
                // Restarts the fruit spawn count and erases the fruit from the board (event 16).
                this.settings.fruitSpawnTimer = 0;
                this.queueEvent(16, false, null);
                break;
            }
            case 2:
            {
                // Event 17 erases the fruit's score value.
                this.queueEvent(17, false, null);
                break;
            }
            case 3:
            {
                // Draws the event 8 sprite again and marks play as running.
                this.queueEvent(8, false, null);
                this.gameInProgress = true;
                break;
            }
            case 4:
            {
                // Event 14 repaints maze tiles over the event 8 sprite's box, and the play
                // commands return.
                this.queueEvent(14, false, null);
                this.gameInProgress = false;
                this.canvas.setCommands("Menu", "Pause");
                break;
            }
            case 5:
            {
                // Event 15 repaints tiles over the intro sprite (image 47), ending the intro.
                this.queueEvent(15, false, null);
                this.introActive = false;
                break;
            }
            case 7:
            {
                // Drops the extra life icon, then redraws the life icons (event 10) without it.
                this.settings.extraLife = false;
                this.queueEvent(10, false, null);
                break;
            }
            case 8:
            {
                // Redraws the hero (23) and the actors (24).
                this.queueEvent(23, false, null);
                this.queueEvent(24, false, null);
                break;
            }
            case 9:
            {
                // Increments settings.counter; nothing else in this screen reads it.
                this.settings.counter++;
                break;
            }
        }
    }    
    
    /**
     * Per-frame logic. With an overlay shown, only keys and the ticker run. Otherwise, when not
     * paused, due tasks run first and then the handler for the current stage; keys go through
     * handleKey last whenever the canvas has commands. Any exception ends the frame silently.
     */
    public void update()
    {
        try
        {
            if(SystemData.exiting)
            {
                return;
            }
            // Overlays freeze the stage machine: tasks, the clock and the maze do not advance
            // until the overlay closes.
            if (this.menu != null || this.endBox != null)
            {
                this.handleKey(SystemData.pressedKeys);
                // Only end screens (stage 38) have a ticker to animate.
                if (this.settings.stage > 37)
                {
                    //Move the ticker back and forth across the screen
                    if((this.tickerStart-44) > 34*4)
                    {
                        // Forward motion turns back once tickerStart passes 180 (44 + 136), when
                        // all four small sprites are past the 128-pixel screen. Reverse motion
                        // turns back once the lead sprite is fully off the left edge, at tickerX
                        // below -(spriteScale + 8).
                        this.tickerReverse = true;
                    }
                    else if (this.tickerX < -(SystemData.spriteScale + 8))
                    {
                        this.tickerReverse = false;
                    }
                    // Moves 2 pixels per frame. Going forward, tickerX leads and tickerStart
                    // trails 24 pixels behind it. In reverse, tickerStart moves left and tickerX
                    // follows 24 pixels to its right. For example, tickerX 100 going forward
                    // becomes 102, with tickerStart 78.
                    int speed = 2;
                    if(this.tickerReverse)
                    {
                        this.tickerFrame++;
                        this.tickerStart -= speed;
                        this.tickerX = this.tickerStart+(8*3);
                    }
                    else
                    {
                        this.tickerFrame++;
                        this.tickerX += speed;
                        this.tickerStart = tickerX-(8*3);
                    }
                    // Wraps the animation counter back into 0..9.
                    this.tickerFrame %= 10;
                }
                return;
            }
            if(!this.settings.paused)
            {
                // Play is running again, so the paused box is dropped.
                if (this.pausedBox != null)
                {
                    this.pausedBox = null;
                }
                
                // Removes due tasks in place. The i-- keeps the index on the element that moved
                // into the emptied slot, so no task is skipped. A task run here can change the
                // stage before the switch below reads it.
                for(int i = 0; i < this.settings.tasks.size(); i++)
                {
                    Task t = (Task) this.settings.tasks.elementAt(i);
                    //check if due
                    if(t.isDue(SystemData.frameTime))
                    {
                        this.runTask(t.getKind());
                        
                        //Then remove it from queue
                        this.settings.tasks.removeElementAt(i--);
                    }
                }
                
                // Plays sound 4 once, on the first frame that runs unpaused after startLevel.
                if(this.resumePending)
                {
                    this.resumePending = false;
                    SystemData.soundPlayer.playSound(4);
                }
                
                // Stage paths: 4 goes to 9, or to 37 when no lives are left. 9 goes to 10, a task
                // brings 11, then 3. 32 goes to 36 while loading, then 33, 34, a task brings 35,
                // then 3. 12 goes to 13, then 14. 14 through 29 flash the maze and reach 30. 30
                // goes to 38. 37 goes to 38 by task.
                switch (this.settings.stage)
                {
                    case 3:
                    {
                        // Rebuilds the screen after a frozen frame: clear
                        // inserted first, maze, then the state events.
                        if(this.pendingRebuild)
                        {
                            // Done only once per frozen frame; the flag is set again below while
                            // the freeze lasts.
                            this.pendingRebuild = false;
                            this.queueEvent(12, true, null);
                            this.queueEvent(0, false, null);
                            this.queueStateEvents();
                            if(!this.introActive)
                            {
                                if(this.settings.stage < 14 &&
                                        this.settings.stage >= 28)
                                {
                                    this.queueEvent(23, false, null);
                                }
                                this.queueEvent(24, false, null);
                            }
                            
                            if(this.settings.stage < 14 &&
                                    this.settings.stage >= 28)
                            {
                                this.queueEvent(23, false, null);
                            }
                            this.queueEvent(24, false, null);
                        }
                        // Redraws the timer on every playing frame, whether or not the clock is
                        // counting.
                        this.queueEvent(28, false, null);
                        // Moves the maze one frame; freeze.remaining is read after this call, so
                        // the freeze state reflects this frame.
                        maze.update();
                        // The clock only runs while freeze.remaining is 0. Zeroing lastTime here
                        // makes the next counting frame only take a baseline, so time spent
                        // outside counting is never charged.
                        if (this.settings.freeze.remaining > 0)
                        {
                            this.settings.lastTime = 0L;
                            // The next stage-3 frame must rebuild the whole screen, and event 29
                            // blanks the timer while play is frozen.
                            this.pendingRebuild = true;
                            this.queueEvent(29, false, null);
                            break;
                        }
                        else if (this.settings.lastTime == 0L)
                        {
                            this.settings.lastTime = 
                                    System.currentTimeMillis();
                        }
                        else
                        {
                            this.settings.now = 
                                    System.currentTimeMillis();
                            // Charges the wall-clock time since the last counted frame. For
                            // example, lastTime 1000 and now 1050 take 50 ms off timeLeft.
                            this.settings.timeLeft 
                                    -= (this.settings.now - 
                                            this.settings.lastTime);
                            this.settings.lastTime = this.settings.now;
                        }
                        // Time is up: the clock is clamped to 0, the fruit is erased, the event 11
                        // sprite is shown, and the stage goes to 37. A kind-0 task later moves it
                        // to 38, where update opens the time-up box (nextState 35). Commands stay
                        // cleared until then.
                        if (this.settings.timeLeft <= 0L)
                        {
                            this.settings.timeLeft = 0L;
                            this.queueEvent(16, false, null);
                            this.queueEvent(11, false, null);
                            this.settings.stage = 37;
                            this.addTask(new Task(0, 2000));
                            this.nextState = 35;
                            this.canvas.clearCommands();
                        }
                        break;
                    }
                    case 4:
                    {
                        // Stage 4 follows a death.
                        this.handleDeath();
                        break;
                    }
                    case 9:
                    case 33:
                    {
                        // Stage 9 follows a death with lives left; stage 33 follows a loaded
                        // level.
                        this.beginRound();
                        break;
                    }
                    case 11:
                    case 35:
                    {
                        // Enters play once the round's delay task has moved the stage from 10 to
                        // 11, or from 34 to 35.
                        this.settings.stage = 3;
                        break;
                    }
                    case 12:
                    {
                        // Stage 12 begins the sequence that leads into the maze flash.
                        this.advanceStage();
                        break;
                    }
                    case 14:
                    case 18:
                    case 22:
                    case 26:
                    {
                        // Even steps of the flash sequence show the flash maze; the steps in
                        // between only wait for a task.
                        this.flashMazeOn();
                        break;
                    }
                    case 16:
                    case 20:
                    case 24:
                    case 28:
                    {
                        // These steps show the plain maze again, alternating with the flash maze.
                        this.flashMazeOff();
                        break;
                    }
                    case 30:
                    {
                        // Stage 30 comes after the last flash.
                        this.finishGame();
                        break;
                    }
                    case 32:
                    {
                        //Set state to loading, then set up
                        //the next level in a new thread
                        this.settings.stage = 36;
                        new Thread(this).start();
                        break;
                    }
                    case 36:
                    {
                        //Wait for the thread to finish setup
                        return;
                    }
                    case 38:
                    {
                        // Stage 38 with no end box yet opens the screen held in nextState. Once
                        // that box is open, update returns early at the overlay check above.
                        if (this.endBox == null)
                        {
                            this.setScreen(this.nextState, false);
                        }
                        break;
                    }
                }
            }
            // Keys are handled on every frame the canvas has commands, including while paused.
            if(this.canvas.hasCommands())
            {
                this.handleKey(SystemData.pressedKeys);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing while the load bar is active (loadProgress >= 0) or while an overlay or the
     * paused box is shown.
     */
    private final void pauseGame()
    {
        try
        {
            if(GameCanvas.loadProgress >= 0
                    || this.menu != null
                    || this.endBox != null
                    || this.pausedBox != null)
            {
                return;
            }
            
            try
            {
                //stop any previously playing sound before
                //setting pause flag
                SystemData.soundPlayer.stopSound();
                SystemData.soundPlayer.releaseSound();
            }
            catch(Exception e){}
            // From here on, update() runs no tasks or stage steps until paused is cleared.
            this.settings.paused = true;
            
            //Change command text when paused
            this.canvas.setCommands(null, "Resume");
            
            //Show msg
            this.queueEvent(18, false, null);
            
            //Clear lastTime so the time spent paused
            //is not taken off the clock
            this.settings.lastTime = 0L;
        }
        catch (Exception e) {}
        catch (Error e) {}
    }
    
    /**
     * Called when the application is paused from outside; it does what pauseGame does and swallows
     * every throwable.
     */
    public void onPause()
    {
        try
        {
            this.pauseGame();
        }
        catch (Exception e)
        {}
        catch (Error e)
        {}
    }
    
    /**
     * Repaints the whole screen when the application returns. It leaves settings.paused as it is,
     * so a game paused by onPause stays paused, and event 18 shows the paused text when no overlay
     * is open. Nothing happens while the load bar is active.
     */
    public void onResume()
    {
        try
        {
            if(GameCanvas.loadProgress >= 0)
            {
                return;
            }
            if (this.menu != null
                    || this.endBox != null
                    || this.pausedBox != null)
            {
                this.queueEvent(12, true, null);
                this.queueStateEvents();
            }
            
            this.queueEvent(12, true, null);
            this.queueStateEvents();
            
            //Show paused message
            this.queueEvent(18, false, null);
            
            try
            {
                SystemData.soundPlayer.stopSound();
                SystemData.soundPlayer.releaseSound();
            }
            catch(Exception e){}
        }
        catch (Exception e)
        {}
        catch (Error e)
        {}
    }
    
    /**
     * Switches the shown overlay. -1 closes overlays and restores the play commands; 23 is
     * options; 25 is the help list; 26 is help text for the chosen topic; 27 is the pause menu; 31
     * asks to end the game; 35, 36 and 37 are end boxes. Any other id only sets screenId.
     */
    public void setScreen(int screenType, boolean restorePrevious)
    {
        this.inMenuUpdate = true;
        try
        {
            // Takes the selection saved by the previous switch before it is overwritten below. For
            // example, choosing OPTIONS (row 2) in the pause menu saves 2, and going back from
            // options calls setScreen(27, true), which restores row 2.
            int prevSelection = this.menuSelection;
            // Closing or swapping an overlay queues a full redraw: the clear is inserted first,
            // followed by the maze, the state events and the actors.
            if (this.menu != null 
                    || this.endBox != null)
            {
                this.queueEvent(12, true, null);
                this.queueEvent(0, false, null);
                this.queueStateEvents();
                if(!this.introActive)
                {
                    if(this.settings.stage < 14 &&
                            this.settings.stage >= 28)
                    {
                        this.queueEvent(23, false, null);
                    }
                    this.queueEvent(24, false, null);
                }
                
                if(this.settings.stage < 14 &&
                        this.settings.stage >= 28)
                {
                    this.queueEvent(23, false, null);
                }
                this.queueEvent(24, false, null);
            
                if (this.menu != null)
                {
                    //Current screen is a menu, store
                    //its selection for next menu
                    this.menuSelection = this.menu.getSelected();
                }    
            }
            
            this.screenId = screenType;
            switch (this.screenId)
            {
                case -1:
                {
                    this.menu = null;
                    this.endBox = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Menu", "Pause");
                    break;
                }
                // Options menu: row 0 is sound and row 1 is vibration. Option value 0 shows the ON
                // text and 1 the OFF text, so a row is set to 1 when its setting is off.
                case 23:
                {
                    String[] options
                    = { "SOUND  [*]    <OFF>", "VIBRATION [#] <OFF>" };
                    int[] events;
                    if(SystemData.gameType == 0)
                    {
                        events = new int[] { 2, 12 };
                    }
                    else
                    {
                        events = new int[] { 2, 32 };
                    }
                    String soundTexts[] = { "SOUND  [*]     <ON>", "SOUND  [*]    <OFF>" };
                    String vibrationTexts[] = { "VIBRATION [#]  <ON>", "VIBRATION [#] <OFF>" };
                    
                    this.menu = new MenuOverlay("OPTIONS", options, events, 20);
                    this.menu.setOptionText(0, soundTexts, 0);
                    this.menu.setOptionText(1, vibrationTexts, 0);
                    this.endBox = null;
                    
                    if (!SystemData.soundOn)
                    {
                        this.menu.setOptionValue(0, 1);
                    }
                    
                    if (!SystemData.vibrationOn)
                    {
                        this.menu.setOptionValue(1, 1);
                    }
                    
                    break;
                }
                // Help topics; the row chosen here selects the text in case 26.
                case 25:
                {
                    String[] options
                    = { "INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT" };
                    int[] events;
                    if(SystemData.gameType == 0)
                    {
                        events = new int[] { 8, 1, 3, 4, 6, 7 };
                    }
                    else
                    {
                        events = new int[] { 0, 1, 5, 28, 23, 7 };
                    }
                    
                    this.menu = new MenuOverlay("HELP", options, events, 20);
                    
                    this.endBox = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Select", "Back");
                    break;
                }
                // Help text page. It reads the selection from the help list still held in
                // this.menu, so it must be opened from screen 25. The text array is indexed by
                // gameType and then by that row.
                case 26:
                {
                    int selected = this.menu.getSelected();
                    String[] screenTypes = { "INTRO", "GOAL", "RULES", "CONTROLS", "HINTS & TIPS", "ABOUT" };
                    String[] helpTexts = SystemData.helpTexts[SystemData.gameType][selected];
                    try
                    {
                        // On the about page, the last help line is replaced by the
                        // Internal-Version property when the application descriptor has one.
                        // Because the line is replaced rather than added to, repeat visits do not
                        // stack versions.
                        if(screenTypes[selected].equals("ABOUT"))
                        {
                            String version = this.demo.getAppProperty("Internal-Version");
                            if(version != null)
                            {
                                helpTexts[helpTexts.length-1] = 
                                        "<BR><BR>"+version;
                            }
                        }
                    }
                    catch(Exception e){}
                    // Wraps the text to 122 pixels in font -3 for the text page.
                    Object[] wrappedText = GameFont.wrapText(-3, helpTexts, 122);
                    
                    this.menu = new MenuOverlay("HELP_TEXT", 
                            null, null, 20);
                    this.menu.setText(screenTypes[selected], wrappedText);
                    
                    this.endBox = null;
                    
                    //Change command text 
                    this.canvas.setCommands(null, "Back");
                    break;
                }
                // Pause menu rows: 0 buy, 1 resume, 2 options, 3 help, 4 end game. These match the
                // rows handled in handleKey case 27.
                case 27:
                {
                    String[] texts = { "", "RESUME", "OPTIONS", "HELP", "END GAME" };
                    int[] events;
                    if(SystemData.gameType == 0)
                    {
                        texts[0] = "BUY PAC-MAN";
                        events = new int[]{ 30, 0, 2, 3, 17 };
                    }
                    else
                    {
                        texts[0] = "BUY Ms. PAC-MAN";
                        events = new int[]{ 29, 8, 2, 5, 31 };
                    }
                    
                    this.menu = new MenuOverlay("PAUSED", texts, events, 20);
                    this.endBox = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Select", "Back");
                    break;
                }
                // Yes/No confirmation; handleKey case 31 acts on the answer.
                case 31:
                {
                    this.endBox = new TextBox("END CURRENT GAME?");
                    this.menu = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Yes", "No");
                    break;
                }
                case 35:
                {
                    String text = "TIME UP!\n\nPRESS THE BUY BUTTON TO GO " +
                            "TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF " +
                            ((SystemData.gameType == 0) ? 
                                "PAC-MAN!" : "MS. PAC-MAN!");
                            
                    this.endBox = new TextBox(text);
                    this.menu = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Buy", "Title");
                    break;
                }
                // Clear time is the part of the clock that was used. For example, totalTime 30000
                // and timeLeft 18250 leave 11750 ms, shown as 11.7 sec.
                case 36:
                {
                    long timeUsed = this.settings.totalTime
                            - this.settings.timeLeft;
                    long seconds = timeUsed / 1000L;
                    long tenths = (timeUsed % 1000L) / 100L;
                    String text = "CLEAR TIME: " + seconds + "."
                            + tenths + " sec\n\nPRESS THE BUY BUTTON TO " +
                            "GO TO THE DOWNLOAD PAGE AND GET THE FULL " +
                            "VERSION OF " + ((SystemData.gameType == 0) ? 
                                "PAC-MAN!" : "MS. PAC-MAN!");
                    
                    this.endBox = new TextBox(text);
                    this.menu = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Buy", "Title");
                    break;
                }
                case 37:
                {
                    String message = "GAME OVER!\n\nPRESS THE BUY BUTTON TO GO " +
                           "TO THE DOWNLOAD PAGE AND GET THE FULL VERSION OF " +
                            ((SystemData.gameType == 0) ? 
                                "PAC-MAN!" : "MS. PAC-MAN!");
                            
                    this.endBox = new TextBox(message);
                    this.menu = null;
                    
                    //Change command text 
                    this.canvas.setCommands("Buy", "Title");
                    break;
                }
            }
            // Only menus take the saved selection; text boxes ignore restorePrevious.
            if (restorePrevious && this.menu != null)
            {
                this.menu.setSelected(prevSelection);
            }
            
        }   
        catch(Exception e){}
        // Runs after the try as well, so paint draws overlays again even when building one threw.
        this.inMenuUpdate = false;
    }
    
    /**
     * Index 0 flips sound and any other index flips vibration; the new value is the opposite of
     * the current SystemData flag.
     */
    private void toggleSetting(int index)
    {
        try 
        {
            if (index == 0)
            {
                SystemData.soundPlayer.setSoundOn(
                        !SystemData.soundOn);
            }
            else
            {
                SystemData.soundPlayer.setVibrationOn(
                        !SystemData.vibrationOn);    
            }
        }
        catch(Exception e){}
    }
   
    /**
     * Adds a redraw request for paint(): a Byte code goes at the end of the queue, or at the front
     * when insertFirst is set, with args (when given) placed right after it. Screen clears use the
     * front so they run before drawing that is already queued.
     */
    public final void queueEvent(int type, boolean insertFirst,Object[] args)
    {
        // Appending uses the current size, so queued codes run in the order they were added.
        int position = insertFirst ? 0 : this.settings.events.size();
        this.settings.events.insertElementAt(new Byte((byte) type), position);
        if (args != null)
        {
            this.settings.events.insertElementAt(args, position + 1);
        }
    }

    /**
     * Paints in three phases. First comes an early exit or a full rebuild, then the event queue is
     * drained in order, and finally the end-screen ticker and any overlay are drawn on top. Events
     * queued during the first phase are drawn by the same drain loop.
     */
    public void paint(Graphics graphics)
    {
        if (this.settings == null)
        {
            return;
        }
        // On the help text page only the menu is drawn; queued events wait until the page closes.
        if(this.screenId == 26 && this.menu != null && !this.inMenuUpdate)
        {
            if (this.messageBox != null || 
                    this.tickCounter != 0)
            {
                this.tickCounter = 0;
                this.messageBox = null;
            }
            
            this.menu.paint(graphics);
            return;
        }
        else if(this.settings.stage == 32 || 
                this.settings.stage == 36)
        {
            // While the next level loads (stages 32 and 36), the play area is blanked and the
            // queue is left undrained.
            graphics.setColor(0);
            graphics.fillRect(8,19,112,124);
            return;
        }
        else if ((this.settings.paused 
                || this.menu != null 
                || this.endBox != null) 
                && this.pendingRebuild)
        {
            // Paused or overlay shown with a rebuild pending: the whole screen is cleared and the
            // board queued again. pendingRebuild is not cleared here, so this repeats on every
            // paint until stage 3 runs unpaused.
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 150);
            graphics.fillRect(0, 0, 128, 150);
            //Repaint only the level items
            this.queueStateEvents();
            if(!this.introActive)
            {
                if(this.settings.stage < 14 &&
                        this.settings.stage >= 28)
                {
                    this.queueEvent(23, false, null);
                }
                if(!(this.settings.stage == 3 &&
                        this.settings.freeze.remaining == 1))
                {
                    this.queueEvent(24, false, null);
                }
            }
            
            if(!this.introActive)
            {
                if((this.settings.stage < 14 &&
                        this.settings.stage >= 28)
                        || this.settings.paused)
                {
                    this.queueEvent(23, false, null);
                }
                this.queueEvent(24, false, null);
            }
            //Set the paused text
            this.queueEvent(18, false, null);
        }
        // Drains the queue from the front. Each event resets the clip first, and an event that
        // throws is swallowed so the rest still draw.
        while (this.settings.events.size() != 0)
        {
            graphics.setClip(0, 0, 128, 150);
            byte eventType = ((Byte) this.settings.
                    events.firstElement()).byteValue();
            this.settings.events.removeElementAt(0);
            
            try
            {
                switch (eventType)
                {
                    case 0:
                    {
                        this.maze.paint(graphics);
                        break;
                    }
                    case 2:
                    {
                        // The score is right-aligned at x 115, with the bottom of its digits on y
                        // 19.
                        int x = 115;
                        int y = 19-this.settings.images[46].getHeight();
                        this.drawNumber(graphics, x, y, this.settings.score);
                        break;
                    }
                    case 3:
                    {
                        this.drawFruitIcon(graphics);
                        break;
                    }
                    case 4:
                    {
                        this.drawSoundIcon(graphics);
                        break;
                    }
                    case 5:
                    {
                        this.drawVibrationIcon(graphics);
                        break;
                    }
                    case 6:
                    {
                        this.maze.paintGhostScore(graphics, this.settings.ghostScoreFrame,
                                this.settings.ghostScoreX, this.settings.ghostScoreY);
                        break;
                    }
                    case 7:
                    {
                        this.settings.fruit.paintFruit(graphics);
                        break;
                    }
                    case 8:
                    {
                        // Sprite 48 is centered at x 64 below the maze's middle; event 14 later
                        // repaints tiles over it.
                        this.drawSprite(graphics, 48, 64, 87, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 9:
                    {
                        this.drawSprite(graphics, 47, 64, 63, Graphics.TOP | Graphics.HCENTER);
                        this.drawLifeIcons(graphics);
                        break;
                    }
                    case 10:
                    {
                        this.drawLifeIcons(graphics);
                        break;
                    }
                    case 11:
                    {
                        this.drawSprite(graphics, 45, 64, 87, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 12:
                    {
                        //Clear screen
                        graphics.setClip(0, 0, 128, 150);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 150);
                        // The sound and vibration icons sit in the cleared area, so they are
                        // redrawn right away.
                        this.drawSoundIcon(graphics);
                        this.drawVibrationIcon(graphics);
                        break;
                    }
                    case 14:
                    {
                        // Repaints maze tiles over the box that image 48 covers when centered at x
                        // 64, y 87, which erases the event 8 sprite. For example, a width of 40
                        // gives a box starting at x 44.
                        int w = this.settings.images[48].getWidth();
                        int h = this.settings.images[48].getHeight();
                        this.maze.paintTiles(graphics, 64-(w >> 1), 87, w, h);
                        break;
                    }
                    case 15:
                    {
                        // Same erase as event 14 for the intro sprite, image 47, at y 63.
                        int w = this.settings.images[47].getWidth();
                        int h = this.settings.images[47].getHeight();
                        this.maze.paintTiles(graphics, 64-(w >> 1), 63, w, h);
                        break;
                    }
                    case 16:
                    {
                        this.settings.fruit.eraseFruit(graphics);
                        break;
                    }
                    case 17:
                    {
                        this.settings.fruit.eraseScoreValue(graphics);
                        break;
                    }
                    case 18:
                    {
                        //If game is paused and no menu or end text, 
                        //draw the paused text
                        if(this.settings.paused && 
                                this.menu == null && 
                                this.endBox == null)
                        {
                            this.drawPausedText(graphics);
                        }
                        break;
                    }
                    case 19:
                    {
                        maze.paintWalls(graphics);
                        break;
                    }
                    case 20:
                    {
                        maze.paintFlashMaze(graphics);
                        break;
                    }
                    case 21:
                    {
                        maze.paintPlainMaze(graphics);
                        break;
                    }
                    case 22:
                    {
                        this.settings.fruit.paintLevelIcons(graphics);
                        break;
                    }
                    case 23:
                    {
                        this.maze.paintHero(graphics);
                        break;
                    }
                    case 24:
                    {
                        this.maze.paintActors(graphics);
                        break;
                    }
                    case 25:
                    {
                        this.maze.paintPowerPellets(graphics);
                        break;
                    }
                    case 26:
                    {
                        this.maze.paintFruitScore(graphics);
                        break;
                    }
                    case 27:
                    {
                        this.maze.repaintFruit(graphics);
                        break;
                    }
                    case 28:
                    {
                        //Remaining time as seconds and tenths
                        int height = this.settings.images[46].getHeight();
                        // The box starts at x 7 and is 16 plus the dot width wide, so it ends
                        // exactly at the right edge of the tenths digit.
                        int width = 15 + GameFont.textWidth(-1, ".");
                        int x = 8;
                        int y = 19-height;
                        // For example, timeLeft 9400 gives 9 seconds and 4 tenths. Below 10
                        // seconds the tens slot at x 8 stays blank from the fill.
                        int seconds = (int) (this.settings.timeLeft / 1000L);
                        int tenths = (int) (this.settings.timeLeft % 1000L / 100L);
                        graphics.setColor(0);
                        graphics.fillRect(x-1, y, width+1, height);
                        graphics.setColor(0xFFFFFF);
                        if (seconds >= 10)
                        {
                            this.drawDigit(graphics, (seconds / 10), x, y);
                        }
                        x += 5;
                        this.drawDigit(graphics, (seconds%10), x, y);
                        
                        x += 6;
                        
                        graphics.setFont(GameFont.getFont(-1));
                        // The dot is drawn with the font so its bottom also sits on y 19, matching
                        // the digits.
                        int dotY = 19-graphics.getFont().getHeight();
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(".", x, dotY, Graphics.TOP|Graphics.LEFT);
                        
                        this.drawDigit(graphics, tenths, x+(GameFont.textWidth(-1, ".")-1), y);
                        break;
                    }
                    case 29:
                    {
                        // Blanks the same timer box that event 28 fills; stage 3 queues this while
                        // play is frozen.
                        int height = this.settings.images[46].getHeight();
                        int width = 15 + GameFont.textWidth(-1, ".");
                        int x = 8;
                        int y = 19-height;
                        graphics.setColor(0);
                        graphics.fillRect(x-1, y, width+1, height);
                        break;
                    }
                }
            }
            catch (Exception ex){}
            catch (Error ex){}
            
        }
        
        // End screens (stage 38): the screen is blackened and the ticker is drawn at half the end
        // box's height. Small sprites are 8 pixels wide and step 11 pixels to the left of
        // tickerStart.
        if(this.settings.stage > 37)
        {
            graphics.setClip(0, 0, 128, 150);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 150);
            
            int tickerY = this.endBox.height >> 1;
            
            // Reverse pass: four copies of image 4, each clipped to an 8-pixel cell, with
            // tickerFrame % 2 choosing which 8-pixel frame shows.
            if(this.tickerReverse)
            {
                int x = this.tickerStart;
                for(int i = 0; i < 4; i++)
                {
                    int clipX = x;
                    int clipWidth = 8;
                    // Trims sprites crossing the left edge. For example, x -3 gives a clip from 0
                    // that is 5 wide, and any x below -8 gives width 0.
                    if(clipX < 0)
                    {
                        clipX = 0;
                        clipWidth = x < -8 ? 0 : 
                                                x + 8;
                    }
                    graphics.setClip(clipX, tickerY, 
                            clipWidth, 8);
                    graphics.drawImage(this.settings.images[4], x-
                            (this.tickerFrame%2)*8, tickerY+4, Graphics.VCENTER | Graphics.LEFT);
                    x-=11;
                }
                // The lead sprite's frames are 8 + 2*spriteScale wide and tickerFrame % 3 picks
                // one. The image depends on gameType: 33 or 27 here, 34 or 28 going forward.
                Image heroImage = (SystemData.gameType == 0 ? this.settings.images[33]
                                : this.settings.images[27]);
                
                int clipX = this.tickerX;
                int clipWidth = 8 + 2 * SystemData.spriteScale;
                
                if(clipX < 0)
                {
                    clipX = 0;
                    clipWidth = tickerX < -clipWidth ? 0 : 
                                                tickerX + clipWidth;
                }
                graphics.setClip(clipX, tickerY-SystemData.spriteScale, 
                        clipWidth, 
                        8+2*SystemData.spriteScale);
                graphics.drawImage(heroImage, 
                        this.tickerX-(this.tickerFrame%3)*
                        (8+2*SystemData.spriteScale), 
                        tickerY+((8+2*SystemData.spriteScale) >> 1)-SystemData.spriteScale, Graphics.VCENTER | Graphics.LEFT);
                graphics.setClip(0, 0, 128, 150);
            }
            else
            {
                // Forward pass: from tickerStart leftward, the small sprites are images 2, 40, 23
                // and 8.
                int x = this.tickerStart;
                for(int i = 0; i < 4; i++)
                {   
                    Image image;
                    switch(i)
                    {
                        case 1:
                        {
                            image = this.settings.images[40];
                            break;
                        }
                        case 2:
                        {
                            image = this.settings.images[23];
                            break;
                        }
                        case 3:
                        {
                            image = this.settings.images[8];
                            break;
                        }
                        default:
                        {
                            image = this.settings.images[2];
                            break;
                        }
                    }
                    int clipX = x;
                    int clipWidth = 8;
                    if(clipX < 0)
                    {
                        clipX = 0;
                        clipWidth = x < -8 ? 0 : 
                                                x + 8;
                    }
                    graphics.setClip(clipX, tickerY, 
                            clipWidth, 8);
                    graphics.drawImage(image, x-
                            (this.tickerFrame%2)*8, tickerY+4, Graphics.VCENTER | Graphics.LEFT);
                    x-=11;
                }
                Image heroImage = (SystemData.gameType == 0 ? this.settings.images[34]
                                : this.settings.images[28]);
                
                int clipX = this.tickerX;
                int clipWidth = 8 + 2 * SystemData.spriteScale;
                
                if(clipX < 0)
                {
                    clipX = 0;
                    clipWidth = tickerX < -clipWidth ? 0 : 
                                                tickerX + clipWidth;
                }
                graphics.setClip(clipX, tickerY-SystemData.spriteScale, 
                        clipWidth, 
                        8+2*SystemData.spriteScale);
                graphics.drawImage(heroImage, 
                        this.tickerX-(this.tickerFrame%3)*
                        (8+2*SystemData.spriteScale), 
                        tickerY+((8+2*SystemData.spriteScale) >> 1)-SystemData.spriteScale, Graphics.VCENTER | Graphics.LEFT);
                graphics.setClip(0, 0, 128, 150);
            }
        }
        
        // Overlays are drawn last so they cover the board and the ticker.
        if(this.menu != null && !this.inMenuUpdate)
        {
            this.menu.paint(graphics);
        }
        else if(this.endBox != null && !this.inMenuUpdate)
        {               
            this.endBox.paint(graphics);
        }
    }
    
    
    /**
     * Draws one digit from image 46, a strip of 5-pixel digit cells. The strip is shifted left by
     * 5*number under a 5-wide clip, after blacking the cell. For example, number 3 places the
     * strip at x-15, so its pixels 15..19 show.
     */
    private final void drawDigit(Graphics graphics, int number, int x, int y)
    {
        int width = 5;
        int height = this.settings.images[46].getHeight();
        int startPos = width*number;
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.drawImage(this.settings.images[46], x-startPos, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 128, 150);
    }
    
    /**
     * Draws the number right to left, starting with a trailing zero
     */
    private void drawNumber(Graphics graphics, int x, int y, int value)
    {
        // For example, value 120 draws 0 at 115, then 0, 2 and 1 at 110, 105 and 100, reading
        // 1200. Value 0 draws only the single 0.
        int step = -5;
        drawDigit(graphics, 0, x, y);
        int pos = x + step;
        while (value != 0)
        {
            int digit = value % 10;
            value /= 10;
            drawDigit(graphics, digit, pos, y);
            pos += step;
        }
    }

    /**
     * Blanks the left column from y 98 to 143, then stacks up to five spare-life icons upward from
     * y 134 in 9-pixel steps, plus one more while extraLife is set. For example, 3 lives shows 2
     * icons, at y 134 and 125.
     */
    private final void drawLifeIcons(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 150);
        if(SystemData.gameType == 0)
        {
            graphics.fillRect(-1,98,8+2*SystemData.spriteScale+1,46);
        }
        else
        {
            graphics.fillRect(-2,98,8+2*SystemData.spriteScale+1,46);
        }
        int count = this.settings.lives - 1;
        
        if(count > 5)
        {
            count = 5;
        }
        
        if(this.settings.extraLife)
        {
            count++;
        }
        Image lifeImage = this.settings.images[SystemData.gameType == 0 ? 33 : 27];
        int width = 8+2*SystemData.spriteScale;
        for(int i = 0; i < count; i++)
        {
            if(SystemData.gameType == 0)
            {
                graphics.setClip(-1,143-(i+1)*9, 8+2*SystemData.spriteScale, lifeImage.getHeight());
            }
            else
            {
                graphics.setClip(-2,143-(i+1)*9, 8+2*SystemData.spriteScale, lifeImage.getHeight());
            }
            // The image is placed at x -9 - 3*spriteScale, so the clip shows a slice starting 8 +
            // 3*spriteScale pixels into it when gameType is 0, and one pixel earlier otherwise.
            graphics.drawImage(lifeImage, 8-(8+SystemData.spriteScale)-1-width,143-(i+1)*9, Graphics.TOP|Graphics.LEFT);
        }
        graphics.setClip(0, 0, 128, 150);
    }
    
    /**
     * Draws the first icon in fruit.levelIcons for the current level into the 8 by 8 box at 121,
     * 135, blanking the box first.
     */
    private final void drawFruitIcon(Graphics graphics)
    {
        graphics.setColor(0);
        
        graphics.setClip(0, 0, 128, 150);
        graphics.fillRect(121, 135, 8, 8);
        graphics.drawImage(this.settings.
                images[this.settings.fruit.levelIcons
                [this.settings.level][0]], 121, 135, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Sound on shows image 44 at 10, 1; sound off blacks a box 9 pixels high and as wide as that
     * image.
     */
    private final void drawSoundIcon(Graphics graphics)
    {
        if (SystemData.soundOn)
        {
            graphics.drawImage(this.settings.images[44], 10, 1, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(10, 1, this.settings.images[44].getWidth(), 9);
        }
    }
    
	
    /**
     * Same as the sound icon, but right-aligned against x 128 and using image 49.
     */
    private final void drawVibrationIcon(Graphics graphics)
    {
        try
        {
            if (SystemData.vibrationOn)
            {
                graphics.drawImage(this.settings.images[49],128-this.settings.images[49].getWidth(), 1, Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                graphics.setColor(0);
                graphics.fillRect(128-this.settings.images[49].getWidth(), 1, this.settings.images[49].getWidth(), 9);
            }
        }
        catch(Exception e){}
    }
    
    /**
     * Handles one frame of keys. Two exact values toggle sound or vibration on any screen; the
     * values 1, 2, 4 and 8 drive an open menu; and the bits 0x20, 0x40 and 0x100000 act according
     * to screenId. Synchronized, so two calls never run at once.
     */
    public synchronized void handleKey(int keyStrokes)
    {
        try
        {
            // Exact matches only. These values toggle sound or vibration on every screen, update
            // the options row if that menu is shown, and redraw the icon.
            if (keyStrokes == 262144)
            {
                this.toggleSetting(0);
                if (this.screenId == 23)
                {
                    this.menu.setOptionValue(0, SystemData.soundOn ? 0 : 1);
                }
                this.queueEvent(4, false, null);
            }
            else if (keyStrokes == 524288)
            {
                this.toggleSetting(1);
                if (this.screenId == 23)
                {
                    this.menu.setOptionValue(1, SystemData.vibrationOn ? 0 : 1);
                }
                this.queueEvent(5, false, null);
            }
            
            // On the options screen (23), LEFT and RIGHT cycle the shown value of the selected row
            // and toggle its setting with it.
            if (this.menu != null)
            {
                // Value 2 moves the cursor forward one row and 1 moves it back one. A held key
                // repeats the move only while the menu reports itself repeatable.
                if (keyStrokes == 2 || SystemData.heldKeys == 2 && this.menu.isRepeatable() && this.keyRepeat++ >= 0)
                {
                    this.keyRepeat = 0;
                    this.menu.moveCursor(1);
                }
                else if (keyStrokes == 1 || SystemData.heldKeys == 1 && this.menu.isRepeatable() && this.keyRepeat++ >= 0)
                {
                    this.keyRepeat = 0;
                    this.menu.moveCursor(-1);
                }
                else if (keyStrokes == 4)
                {
                    // Values 4 and 8 cycle the selected row's value. On the options screen they
                    // also toggle the matching setting and redraw both icons.
                    this.menu.cycleValue(-1);
                    if (this.screenId == 23)
                    {
                        this.toggleSetting(menu.getSelected());
                        this.queueEvent(4, false, null);
                        this.queueEvent(5, false, null);
                    }
                }
                else if (keyStrokes == 8)
                {
                    this.menu.cycleValue(1);
                    if (this.screenId == 23)
                    {
                        this.toggleSetting(menu.getSelected());
                        this.queueEvent(4, false, null);
                        this.queueEvent(5, false, null);
                    }
                }
            }
            
            switch (this.screenId)
            {
                case -1:
                {
                    // During play, bit 0x20 opens the pause menu. Pending redraws are dropped, the
                    // board is queued again, sound stops, and lastTime is zeroed so time spent in
                    // the menu is not charged.
                    if ((keyStrokes & 0x20) != 0 && !this.settings.paused)
                    {
                        this.settings.events.removeAllElements();
                        this.settings.paused = true;
                        
                        this.queueStateEvents();
                        SystemData.soundPlayer.stopSound();
                        SystemData.soundPlayer.releaseSound();
                        this.settings.lastTime = 0L;
                        this.setScreen(27, false);
                        return;
                    }
                    // Bit 0x40 toggles pause. Resuming restores the commands (none in stages 2, 5
                    // and 10) and redraws the board over the paused text.
                    if ((keyStrokes & 0x40) != 0)
                    {
                        //resume game if already paused
                        if (this.settings.paused)
                        {
                            this.settings.paused = false;
                            
                            //Restore command text when playing
                            if(this.settings.stage != 2 &&
                                    this.settings.stage != 5 &&
                                    this.settings.stage != 10)
                            {
                                this.canvas.setCommands("Menu", 
                                        "Pause");
                            }
                            else
                            {
                                this.canvas.setCommands(null, null);
                            }
                            
                            //Remove paused message
                            this.queueEvent(12, true, null);
                            this.queueStateEvents();
                            return;
                        }
                        this.pauseGame();
                        return;
                    }
                    return;
                }
                case 23:
                {
                    // Without 0x100000 or 0x20, only 0x40 acts here, going back to the pause menu
                    // on its saved row. With either bit, the selected option cycles and its
                    // setting toggles.
                    if ((keyStrokes & 0x100000) == 0 && (keyStrokes & 0x20) == 0)
                    {
                        if ((keyStrokes & 0x40) != 0)
                        {
                            this.setScreen(27, true);
                        }
                        return;
                    }
                    this.menu.cycleValue(1);
                    this.toggleSetting(menu.getSelected());
                    this.queueEvent(4, false, null);
                    this.queueEvent(5, false, null);
                    return;
                }
                case 25:
                {
                    // Either bit opens the chosen topic; 0x40 returns to the pause menu, which is
                    // then moved to the HELP row (3).
                    if ((keyStrokes & 0x100000) == 0 && (keyStrokes & 0x20) == 0)
                    {
                        if ((keyStrokes & 0x40) != 0)
                        {
                            this.setScreen(27, true);
                            this.menu.setSelected(3);
                        }
                        return;
                    }
                    this.setScreen(26, false);
                    return;
                }
                case 26:
                {
                    if ((keyStrokes & 0x40) != 0)
                    {
                        this.setScreen(25, true);
                    }
                    return;
                }
                case 27:
                {
                    // 0x40 resumes play straight away; 0x100000 or 0x20 acts on the selected row.
                    if ((keyStrokes & 0x100000) == 0 && (keyStrokes & 0x20) == 0)
                    {
                        if ((keyStrokes & 0x40) != 0)
                        {
                            this.settings.paused = false;
                            this.setScreen(-1, false);
                        }
                        return;
                    }
                    switch (this.menu.getSelected())
                    {
                        case 0:
                        {
                            this.demo.buyFullVersion(SystemData.gameType);
                            return;
                        }
                        case 1:
                        {
                            this.settings.paused = false;
                            this.setScreen(-1, false);
                            return;
                        }
                        case 2:
                        {
                            this.setScreen(23, false);
                            return;
                        }
                        case 3:
                        {
                            this.setScreen(25, false);
                            return;
                        }
                        case 4:
                        {
                            this.setScreen(31, false);
                            return;
                        }
                    }
                    return;
                }
                case 31:
                {
                    // Confirming ends the game. Stage 38 starts the ticker, and the game-over box
                    // opens at once; nextState is set to the same screen.
                    if ((keyStrokes & 0x20) != 0)
                    {
                        this.settings.stage = 38;
                        this.nextState = 37;
                        this.setScreen(37, false);
                        return;
                    }
                    if ((keyStrokes & 0x40) != 0)
                    {
                        this.setScreen(27, true);
                    }
                    return;
                }
                case 35:
                case 36:
                case 37:
                {
                    // On end boxes, 0x20 calls buyFullVersion and 0x40 asks the canvas for screen
                    // 0.
                    if ((keyStrokes & 0x20) != 0)
                    {
                        this.demo.buyFullVersion(SystemData.gameType);
                        return;
                    }
                    if ((keyStrokes & 0x40) != 0)
                    {
                        this.canvas.requestScreen(0, 7);
                    }
                    return;
                }
            }
        }
        catch(Exception e){}
    }
    
    /**
     * Sets up the first level of a fresh game and its intro. progressSpacing is split over three
     * load bar steps of a quarter each, and the bar then jumps to originalProgress +
     * progressSpacing, so truncation never leaves it short. For example, spacing 90 adds 22 three
     * times (66) and then ends at original + 90.
     */
    private final void startLevel(int progressSpacing)
    {
        int originalProgress = GameCanvas.loadProgress;
        
        this.maze.reset();
        
        // Levels 20 and above are passed to the maze as 19.
        short effectiveLevel = this.settings.level;
        if (effectiveLevel >= 20)
        {
            //Max level value
            effectiveLevel = 19;
        }
        this.maze.setLevel(effectiveLevel);
        
        //Increase loading bar display
        this.canvas.setLoadProgress(
                GameCanvas.loadProgress+(progressSpacing/4));
        
        this.maze.setTimers(this.settings.scatterTimer, 2);
        
        //Increase loading bar display
        this.canvas.setLoadProgress(
                GameCanvas.loadProgress+(progressSpacing/4));
        
        this.maze.setTimers(
                this.settings.scatterTimer, this.settings.chaseTimer);
        
        //Increase loading bar display
        this.canvas.setLoadProgress(
                GameCanvas.loadProgress+(progressSpacing/4));
        
        this.maze.spawn();
        
        // Queues the intro frame: life icons, maze, walls, score, the intro sprite with lives (9)
        // and sprite 48 (8).
        this.queueEvent(10, false, null);
        
        this.maze.active = true;
        this.queueEvent(0, false, null);
        this.queueEvent(19, false, null);
        this.queueEvent(2, false, null);
        this.queueEvent(9, false, null);
        this.queueEvent(8, false, null);
        this.introActive = true;
        this.gameInProgress = true;
        this.maze.setOver(false);
        // The same fixed seed that beginRound and finishGame use, and the same ghost 0 setting
        // that beginRound applies.
        this.settings.seed = 1431655765;
        this.settings.ghosts[0].outside = 1;
        
        this.queueEvent(3, false, null);
        // Intro timeline. Tasks with delay 1500 end the intro sprite, drop the extra life icon and
        // draw the hero and actors. Tasks with delay 3500 advance the stage and erase sprite 48,
        // restoring the play commands.
        this.addTask(new Task(0, 3500));
        this.addTask(new Task(5, 1500));
        this.addTask(new Task(4, 3500));
        this.addTask(new Task(7, 1500));
        this.addTask(new Task(8, 1500));
        this.resumePending = true;
        
        // A 30-second clock in milliseconds. totalTime keeps the starting value so the clear
        // screen can show how much was used.
        this.settings.timeLeft = 30000L;
        this.settings.totalTime = 30000L;
        
        //Change stage to begin game
        this.settings.stage++;
        
        this.canvas.setLoadProgress(
                originalProgress+progressSpacing);
    }
    
    /**
     * Starts a round for stage 9 (after a death) or 33 (after loading). It resets the maze and
     * dots for settings.levelIndex, resets the freeze, redraws the board and moves to 10 or 34.
     * Its kind-0 task later makes that 11 or 35, which enters play, and its kind-4 task erases
     * sprite 48.
     */
    private void beginRound()
    {
        this.maze.setPaused(true);
        this.maze.active = true;
        this.maze.setLevel(this.settings.levelIndex);
        this.maze.setTimers(this.settings.scatterTimer,
                this.settings.chaseTimer);
        this.queueEvent(0, false, null);
        this.queueEvent(2, false, null);
        this.queueEvent(28, false, null);
        
        this.maze.reset();
        this.maze.setLevel(this.settings.levelIndex);
        this.maze.clearDots();
        this.maze.countDots();
        this.maze.setOver(false);
        
        // A fresh freeze state means stage 3 starts counting on its own instead of rebuilding
        // frozen frames.
        this.settings.freeze.reset();
        
        this.settings.seed = 1431655765;
        this.settings.ghosts[0].outside = 1;
        this.queueEvent(3, false, null);
        this.queueEvent(19, false, null);
        this.queueEvent(8, false, null);
        this.gameInProgress = true;
        
        this.addTask(new Task(0, 2000));
        this.queueEvent(10, false, null);
        this.addTask(new Task(4, 2000));
        this.queueEvent(3, false, null);
        this.queueEvent(4, false, null);
        this.queueEvent(5, false, null);
        this.settings.stage++;
    }		
    
    /**
     * Stage 12 becomes 13; the kind-0 task then brings 14, which starts the maze flash.
     */
    private void advanceStage()
    {
        this.addTask(new Task(0, 2000));
        this.settings.stage++;
    }
    
    /**
     * Stage 30, reached after the last flash: stops and clears the maze, marks it over, and shows
     * the clear-time box at stage 38, where the ticker runs.
     */
    private void finishGame()
    {
        this.maze.setPaused(true);
        this.maze.reset();
        this.maze.clearDots();
        this.maze.setOver(true);
        this.settings.seed = 1431655765;
        this.settings.stage = 38;
        this.canvas.clearCommands();
        this.setScreen(36, false);
    }	
    
    /**
     * Runs on the loader thread. It moves to the next level, caps levelIndex at 20, clears the
     * per-level counters, sets the maze timers and prepares the round. Stage 33 is set only after
     * all of that, so update() leaves its wait in stage 36 only when the level is ready.
     */
    private void loadNextLevel()
    {
        reportingProgress = false;
        // Drives the load bar only when none was active, reporting 0, 10, 30, 40, 60, 80 and 100.
        if(GameCanvas.loadProgress < 0)
        {
            reportingProgress = true;
            this.canvas.setLoadProgress(0);
        }
        
        this.settings.setLevel((short) (this.settings.level+1));
        
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(10);
        }

        // levelIndex stops growing at 20.
        if(this.settings.levelIndex != 20)
        {
            this.settings.levelIndex++;
        }
        
        this.maze.setLevel(0);
        
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(30);
        }
        
        this.settings.fruitShown = false;
        this.settings.fruitEaten = false;
        this.settings.eatCount = 0;
        this.settings.fruitCount = 0;
        this.settings.ghostEats = 0;
        this.settings.deathCount = 0;
        this.settings.cleared = false;
		
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(40);
        }
        
        this.maze.setTimers(this.settings.scatterTimer, 2);
        
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(60);
        }
        
        this.maze.setTimers(this.settings.scatterTimer, this.settings.chaseTimer);
        
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(80);
        }

        this.maze.prepareRound();
        
        this.settings.stage = 33;
        
        if(reportingProgress)
        {
            this.canvas.setLoadProgress(100);
        }
        
        reportingProgress = false;
    }
    
    /**
     * Each of these two handlers advances the stage once and schedules a kind-0 task that advances
     * it again. Stages 14 through 29 therefore alternate between them in steps of two, flashing the
     * cleared maze, and then reach 30 (finishGame).
     */
    private void flashMazeOn()
    {
        // Event 20 is inserted at the front so the flash maze is painted before the hero (23) is
        // drawn over it.
        this.queueEvent(20, true, null);
        this.queueEvent(23, false, null);
        this.addTask(new Task(0, 200));
        // Restarts the animation of the four ghosts on each flash.
        for(int i = 0; i < 4; i++)
        {
            this.settings.ghosts[i].frame = 0;
            this.settings.ghosts[i].frameElapsed = 0;
        }
        this.settings.stage++;
    }
    
    private void flashMazeOff()
    {
        // Event 21 restores the plain maze, again before the hero is drawn.
        this.queueEvent(21, true, null);
        this.queueEvent(23, false, null);
        this.addTask(new Task(0, 200));
        this.settings.stage++;
    }	
    
    /**
     * Stage 4, after a death. With lives left, stage 9 rebuilds the round. Otherwise stage 37,
     * which the task turns into 38, shows game over.
     */
    private void handleDeath()
    {
        // Takes a life, sets settings.cleared and resets actor positions, then queues the board
        // again.
        this.settings.loseLife();
        this.settings.cleared = true;
        this.maze.resetPositions();
        this.queueStateEvents();
        if(this.settings.lives > 0)
        {
            this.settings.stage = 9;
            this.canvas.restoreDefaultCommands();
        }		
        else
        {
            // No lives left: the event 11 sprite and the walls are drawn. Stage 37 turns into 38
            // when its task fires, and nextState 37 then opens the game-over box.
            this.queueEvent(11, false, null);
            this.queueEvent(19, false, null);
            this.settings.stage = 37;
            this.addTask(new Task(0, 2000));
            this.nextState = 37;
        }
    }	
    
    private final void drawSprite(Graphics graphics, int image, 
            int x, int y, int anchor)
    {
        graphics.drawImage(this.settings.images[image], x, y, anchor);
    }
    
    /**
     * Adds events for actor sprites, statistics board and status board
     */
    private final void queueStateEvents()
    {
        for(int i = 0; i < this.eventTypes.length; i++)
        {
            this.queueEvent(this.eventTypes[i], false, null);
        }
        // During the intro, state redraws show the intro sprite with lives (event 9) instead of
        // the hero and actors.
        if(this.introActive)
        {
            this.queueEvent(9, false, null);
        }
        else
        {
            if(
                    (this.settings.stage 
                    < 14 && 
                    this.settings.stage 
                    >= 28) 
                    || this.settings.paused
                    || this.gameInProgress)
            {
                this.queueEvent(23, 
                        false, null);
            }
            // Event 24 is skipped in stage 10, and in stage 3 when exactly one frozen frame remains.
            if(this.settings.stage != 10 && 
                    !(this.settings.stage == 3 && 
                            this.settings.freeze.remaining == 1))
            {
                this.queueEvent(24, 
                        false, null);
            }
        }
        // Sprite 48 is drawn while play runs, and stage 5 adds the event 11 sprite.
        if(this.gameInProgress)
        {
            this.queueEvent(8, false, null);	
        }
        if(this.settings.stage == 5)
        {
            this.queueEvent(11,
                    false, null);
        }	
    }
    
    /**
     * Builds the paused box on first use and draws it with the full-screen clip.
     */
    private final void drawPausedText(Graphics graphics)
    {
        if (this.pausedBox == null)
        {
            this.pausedBox = new TextBox("PAUSED");
        }
        graphics.setClip(0, 0, 128, 150);
        this.pausedBox.paint(graphics);
    }
}
