/*
 * Drives the game by having every paint() request the next one, so each paint is one frame. It
 * moves the buffered key bits into SystemData, updates and draws the current screen or a loading
 * bar, then sleeps to pad the frame to about 60 ms. Key callbacks only OR bits into pressedKeys
 * and releasedKeys under the canvas lock, and processFrameInput publishes them once per frame. A
 * screen switch is only recorded by requestScreen; a later frame starts a thread whose run()
 * builds the title or game screen. Soft-key labels are drawn in the strip below the 128x150 game
 * area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	private Display display;
	private BasicScreen currentScreen;
	private String savedLeftText = null;
	private String savedRightText = null;
	/**
	 * Bitmask of keys pressed since the last frame: up 1, down 2, left 4, right 8, left soft 32,
	 * right soft 64, digits 0-9 as 256 to 131072, star 262144, pound 524288, fire 1048576.
	 */
	private int pressedKeys;
	/**
	 * Same bit layout; these bits are removed from SystemData.heldKeys at the next frame and then
	 * cleared.
	 */
	private int releasedKeys;
	/**
	 * 0 builds TitleScreen, 1 builds GameScreen, -1 means nothing is pending.
	 */
	private int pendingScreenId;
	private int pendingScreenParam;
	/**
	 * True from the start of the loader thread until loadPendingScreen ends; it stops
	 * processFrameInput from starting a second loader and from publishing input or updating the
	 * screen meanwhile.
	 */
	private boolean screenLoadPending = false;
	/**
	 * Because each paint requests the next one, setting this ends the frame loop.
	 */
	public boolean repaintStopped = false;
	/**
	 * Stays 0 until the first paint, so the gap check in paint is skipped on the first frame.
	 */
	private long lastPaintTime = 0;

	/**
	 * A non-null label also enables the soft-key remapping in keyPressed.
	 */
	private String leftCommand;
	private String rightCommand;

	// used to control when calls to System.gc are made...
	private int gcCounter = 0;

	// value used to indicate displaying the loading screen ...
	public static int  loadProgress = -1;

	public GameCanvas  () {
            super  ();
            currentScreen = null;
            leftCommand = null;
            rightCommand = null;
            gcCounter = 0;    		
            try {                                
               SystemData.gameFont = new GameFont  ();
               display = Display.getDisplay  (SystemData.midlet);                          
               // Only records the title screen; it is built on the loader thread after the first
               // paint runs processFrameInput.
               this.requestScreen  (0, 0);             
               // set the game as the current display screen
               display.setCurrent  (this);            
               // use full screen mode
               setFullScreenMode  (true);

               // This first repaint starts the self-sustaining paint loop.
               this.repaint  ();
               this.serviceRepaints  ();   	                    
               
            } catch (Exception e) {
            } 
            catch (Error e2) {
            }    
	}

	public synchronized void keyPressed(int originalKey) {
            // While the loading bar is shown (0 to 100), keys are dropped rather than buffered.
            if (GameCanvas.loadProgress >= 0 && GameCanvas.loadProgress <= 100) {
            	// we're loading...so ignore all keys...
            	return;
            }   	    

            int key = originalKey;

            // ignore -10 key events
            if (key == -10) {
            	return;
            }
			// Any new press first marks every held key released, so holding left (4) and then
			// pressing up (1) leaves heldKeys = (4|1) & ~4 = 1 at the next frame.
			releaseHeldKeys();	
			// With a label present, the raw key is rewritten to a private code and both pressed
			// and released through this same lock (Java locks are reentrant), so bit 32 or 64
			// reaches SystemData.pressedKeys for one frame but never stays in heldKeys.
			if (key == -6 && leftCommand != null) {
				key = 10000001;

				keyPressed(key);
				keyReleased(key);
				return;
			}	
			else if (key == -7 && rightCommand != null) {
	            key = 10000002;	    		

	            keyPressed(key);
				keyReleased(key);
				return;
			}	

			int game_key = -1;
	    	int game_action = 0;
			try {
				// getGameAction can throw for codes it does not know, such as the private soft-key
				// codes; those keep action 0 and are mapped only by the second switch.
				game_action = this.getGameAction(key);
			}
	    	catch (Exception e) {
				// keys without a game action keep action 0
	    	}

			switch (game_action) {
			case Canvas.LEFT:
				game_key = 4;
				break;
			case Canvas.RIGHT:
				game_key = 8;
				break;
			case Canvas.UP:
				game_key = 1;
				break;
			case Canvas.DOWN:
				game_key = 2;
				break;
            case Canvas.FIRE:
                game_key = 1048576;
                break;    
			}  


			// Runs after the game-action mapping, so a raw key code wins: if 2 is also reported as
			// UP, the result is 1024, not 1.
			switch (key) {
			case Canvas.KEY_NUM0:
				game_key = 256;
				break;
			case Canvas.KEY_NUM1:
				game_key = 512;
				break;
			case Canvas.KEY_NUM2:
				game_key = 1024;
				break;
			case Canvas.KEY_NUM3:
				game_key = 2048;
				break;
			case Canvas.KEY_NUM4:
				game_key = 4096;
				break;
			case Canvas.KEY_NUM5:
				game_key = 8192;
				break;
			case Canvas.KEY_NUM6:
				game_key = 16384;
				break;
			case Canvas.KEY_NUM7:
				game_key = 32768;
				break;
			case Canvas.KEY_NUM8:
				game_key = 65536;
				break;
			case Canvas.KEY_NUM9:
				game_key = 131072;
				break;
			case Canvas.KEY_POUND:
				game_key = 524288;
				break;
			case Canvas.KEY_STAR:
				game_key = 262144;
				break;
			case 10000001:
				// softleft key pressed
				game_key = 32;
				break;
			case 10000002:
				// softright key pressed
				game_key = 64;
				break;
			} 
			// Unmapped keys stay at -1 and set no bit.
			if (game_key >= 0) {
            	pressedKeys |= game_key;
	    	}      	
   
    }

    /**
     * Uses the same mapping as keyPressed but without the soft-key rewrite, because keyPressed
     * already releases soft keys itself.
     */
    public synchronized void keyReleased (int key) {
        if (GameCanvas.loadProgress >= 0 && GameCanvas.loadProgress <= 100) {
            	// we're loading...so ignore all keys...
            	return;
        }
        // ignore -10 key events
        if (key == -10) {
                return;
        }
		
		int game_key = -1;
    	int game_action = 0;
		try {
			game_action = this.getGameAction(key);
		}
    	catch (Exception e) {
			// keys without a game action keep action 0
    	}

		switch (game_action) {

		case Canvas.LEFT:
			game_key = 4;
			break;
		case Canvas.RIGHT:
			game_key = 8;
			break;
		case Canvas.UP:
			game_key = 1;
			break;
		case Canvas.DOWN:
			game_key = 2;
			break;
        case Canvas.FIRE:
            game_key = 1048576;
            break;            
		}  


		switch (key) {
		case Canvas.KEY_NUM0:
			game_key = 256;
			break;
		case Canvas.KEY_NUM1:
			game_key = 512;
			break;
		case Canvas.KEY_NUM2:
			game_key = 1024;
			break;
		case Canvas.KEY_NUM3:
			game_key = 2048;
			break;
		case Canvas.KEY_NUM4:
			game_key = 4096;
			break;
		case Canvas.KEY_NUM5:
			game_key = 8192;
			break;
		case Canvas.KEY_NUM6:
			game_key = 16384;
			break;
		case Canvas.KEY_NUM7:
			game_key = 32768;
			break;
		case Canvas.KEY_NUM8:
			game_key = 65536;
			break;
		case Canvas.KEY_NUM9:
			game_key = 131072;
			break;
		case Canvas.KEY_POUND:
			game_key = 524288;
			break;
		case Canvas.KEY_STAR:
			game_key = 262144;
			break;
		case 10000001:
			// softleft key pressed
			game_key = 32;
			break;
		case 10000002:
			// softright key pressed
			game_key = 64;
			break;
		} 
		if (game_key >= 0) {
			releasedKeys |= game_key;
		}
   }

	/**
	 * Mark every key currently held in SystemData as released
	 **/
    private void releaseHeldKeys() { 	
		// Copies every set bit of heldKeys into releasedKeys.
		for (int i = 0; i < 32; i++) {
			if ((SystemData.heldKeys & (1<<i)) != 0) {
				releasedKeys |= (1<<i);
			}
		}
    }

	public void run() {

        // Runs on the thread started by processFrameInput, and loads only while a request is
        // marked pending.
        if (screenLoadPending) {
          loadPendingScreen();
          try {
              Thread.currentThread().join();
          }
          catch (Exception e) {
        	
          }
          return;
        }
	}

	private void processFrameInput () { 
            try {
                
                // Starting a load takes priority, so that frame neither publishes input nor
                // updates the screen.
                if (pendingScreenId >= 0 && !screenLoadPending) {
                    // load the requested screen on a separate thread
                    try {
                        screenLoadPending = true;
                        Thread t = new Thread  (this);
                        t.start  ();
                    }
                   catch (Exception e) {                 
                   }                    
                }
                else {
                    // SystemData.pressedKeys carries only this frame's new presses, while heldKeys
                    // keeps them until they are released.
                    SystemData.pressedKeys = pressedKeys;    
                    // make sure PRESSED keys are set to held
                    SystemData.heldKeys |= pressedKeys;
                    SystemData.heldKeys &= ~releasedKeys;  
                    pressedKeys = 0;
                    releasedKeys = 0;

                    // frameTime is the previous frame's measured length, so after a 700 ms stall
                    // one update is skipped.
                    if (!SystemData.paused && SystemData.frameTime < 500) { 
                        // dont update the screen if we dropped a frame
                        if (currentScreen != null && loadProgress < 0) {
                            currentScreen.update();
                        }
                    }
                }
            }
            catch (Exception e) {
                
            }
	}

	public void setLoadProgress(int percent) {
            GameCanvas.loadProgress = percent;

            // Only the live labels are cleared here, and setLoadProgress(100) restores the copies
            // kept by setCommands.
            if (GameCanvas.loadProgress == 0) {
                //we are starting the load, clear the commands
                this.clearCommands();
            }
            else if (GameCanvas.loadProgress == 100){
                //restore the commands
                this.setCommands(savedLeftText,savedRightText);
            }
	}    
        
	public void paint(Graphics g) {
        try {
            // If more than a second passed since the last paint and a GameScreen is in mode 2 or
            // 3, it is paused and resumed at once.
            if (lastPaintTime != 0) {
                if ((System.currentTimeMillis() - lastPaintTime) > 1000) {
                    if (currentScreen != null && (currentScreen instanceof GameScreen)) {
                        if (((GameScreen)currentScreen).settings.mode == 3) {
                            pauseScreen();
                            resumeScreen();
                        }
                        else if (((GameScreen)currentScreen).settings.mode == 2) {
                            pauseScreen();
                            resumeScreen();
                        }                
                    }
                }
            }
            lastPaintTime = System.currentTimeMillis();
            long startTime = System.currentTimeMillis();
            
            processFrameInput();  

            // check to see if we need to draw the loader screen
            if (loadProgress >= 0 && loadProgress <= 100)    	{
                try {
                    int barLength = 100;
                    int ypos = 75;
                    int barHeight = 15;

                    g.setColor(0);
                    g.fillRect(0, 0, 128, 150);

                    setCommands(null, null);	    		
                    // draw the loading bar without having to invoke any other resources.

                    // clear the soft key area
                    g.fillRect  (0, 150, 128, 10);		

                    // draw the white bar background
                    g.setColor(16777215);
                    g.fillRect((128 - barLength)/2, ypos, barLength, barHeight);	        
                    // show loading text
                    g.drawString("Now Loading...", 64,  ypos - 2 - g.getFont().getHeight(), Graphics.TOP|Graphics.HCENTER);
                    // draw the bar itself
                    g.setColor(16711680);
                    // The bar starts at x = (128-100)/2 = 14 and fills barLength*percent/100
                    // pixels, so 40 percent fills 40 px.
                    g.fillRect((128 - barLength)/2, ypos, (barLength*loadProgress)/100, barHeight);
                }
                catch (Exception e) { 
                }
            }

            if (currentScreen != null && loadProgress < 0) {
                try {
                    currentScreen.paint(g); 
                    // paint the button backgrounds and text
                    drawCommands(g);
                }
                catch (Exception e) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 150);
                }
            }
            // At 100 the full bar shows for one frame; then progress resets to -1 and the area is
            // blanked, so the next frame paints the screen.
            if (loadProgress >= 100) {
                loadProgress = -1;
                g.setColor(0);
                g.fillRect(0, 0, 128, 150);
            }

            try {
                // wait a few milliseconds
                long endTime = System.currentTimeMillis();

                // The frame budget is 60 ms: 25 ms of work leaves a 35 ms sleep, and loading
                // frames sleep a fixed 250 ms instead.
                long delay = 60 - (endTime - startTime);

                // Counts 60 per frame whatever the real frame length, so System.gc runs every 67th
                // frame (67*60 = 4020 >= 4000).
                gcCounter -= 60;
                if (gcCounter <= 0) {
                    // run the garbage collector periodically...
                    gcCounter = 4000;
                    System.gc();
                }

                if (delay > 0) {
                    try {
                        if (loadProgress >= 0){
                            Thread.sleep(250);
                        }
                        else {                        
                            Thread.sleep(delay);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                endTime = System.currentTimeMillis();
                // Includes the sleep; processFrameInput reads this on the next frame.
                SystemData.frameTime = endTime - startTime;
                             

            }

            catch (Exception e) {
                // ignore any thread sleep exceptions
            }
            // CombineDemo sets repaintStopped before notifyDestroyed so that the loop stops on
            // exit.
            if (!repaintStopped) {
                this.repaint();
            }    
        }
        catch(Exception e) {
            
        }
	}

	/**
	 * Check whether any soft key command is in use
	 **/
	public boolean hasCommands()
	{
	    if (leftCommand != null || rightCommand != null) {
	    	return true;
	    }
	    return false;
	}

	/**
	 * Restore the default left and right soft key commands
	 **/
	public void restoreDefaultCommands()
	{
		setCommands(defaultLeftText, defaultRightText);
	}

	private String defaultLeftText = null;
	private String defaultRightText = null;

	public void clearCommands() {
		//clear all commands
		leftCommand = null;
		rightCommand = null;
	}

	public void setCommands(String leftText, String rightText)
	{
		// Saved copies survive clearCommands, which nulls only the live labels.
		savedLeftText = leftText;
		savedRightText = rightText;

		leftCommand = leftText;
		rightCommand = rightText;
	}

	public synchronized void requestScreen(int screenId, int param)
	{
            // A second request before the loader runs overwrites the first.
            pendingScreenId = screenId;
            pendingScreenParam = param;
	}

	private void loadPendingScreen()
	{
		// Clears held input so that a key from the old screen does not carry into the new one.
		SystemData.pressedKeys = 0;
		SystemData.heldKeys = 0;
		//because we have commands used to disply progress, 
		//we must clear them in the beginning.
		clearCommands();

		// The old screen is dropped before System.gc so its memory can be freed before the new
		// screen is allocated.
		currentScreen = null;
		System.gc();

		try {
			// Any id other than 0 or 1 leaves currentScreen null, and nothing is drawn or updated.
			switch(pendingScreenId) {
			case 0:
				currentScreen = new TitleScreen(this, pendingScreenParam);
				break;
			case 1:
				currentScreen = new GameScreen(this, pendingScreenParam);
				break;
		        }
		}
		catch (Exception e) {
			// ignore and the screen switch fails
		} 
		catch (Error e2) {
			// maybe out of memory....run the gc to clear anything it can
			System.gc();
		}            

		// Reset whether or not construction succeeded, so a failed load is not retried.
		pendingScreenId = -1;
		pendingScreenParam = 0;

            // Cleared last so that frames resume only after the request fields are reset.
            screenLoadPending =  false;
	}

	public void pauseScreen()
	{
		try {
			if (currentScreen != null) {
                    currentScreen.onPause();
			}
		}		    	  	    	
		catch (Exception e) {
		} 
		catch (Error e2) {
		}            
	}

	public void resumeScreen()
	{
		try {
			if (currentScreen != null) {
                    currentScreen.onResume();
			}
		}		    	  	    	
		catch (Exception e) {
		} 
		catch (Error e2) {
		}            
	}

	private final void drawCommands(Graphics g)  {

		String leftText = leftCommand;	
		String rightText = rightCommand;	              

		// The strip runs from y = 150 to the canvas bottom, and the clip goes back to 128x150 at
		// the end.
		g.setClip(0, 150, 128, getHeight() - 150);

		//  draw bar background
		g.setColor(0xFFFFFF);
		g.fillRect  (0, 150, 128, getHeight() - 150);
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.fillRect  (0, 150, 128, getHeight() - 150);

		if (leftText != null) {
			// The left label is drawn with game font 0 at x = 2, and the right label is
			// right-aligned at x = 126.
			GameFont.drawText  (0, leftText, g, 2, 152, Graphics.TOP | Graphics.LEFT);  
		}

		if (rightText != null) {
			GameFont.drawText  (0, rightText, g, 126, 152, Graphics.TOP | Graphics.RIGHT); 
		}               	

		// restore the clip now back to the game area..
		g.setClip(0, 0, 128, 150);  	

	}

	/**
	 * The system's hide and show events reach the same pauseScreen and resumeScreen that
	 * CombineDemo calls.
	 */
	public void hideNotify () {
            try {
                pauseScreen();
            }     
            catch (Exception e) {

            }
            catch (Error e2) {

            }
	}
	public void showNotify () {
            try {
                resumeScreen ();
            }
            catch (Exception e) {
                
            }
            catch (Error e2) {
                
            }
	}
}
