import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. All shared state lives in SystemData statics, so only the first startApp
 * builds the canvas, input and sound engine.
 */
public class CombineDemo extends MIDlet  {      

	public static boolean moreGamesAvailable = false;

	public CombineDemo  () {
		// Any defined value for this property, even an empty one, makes moreGamesAvailable true.
		if (getAppProperty("More-Namco-Games") != null) {
			moreGamesAvailable = true;
		}
		else {
			moreGamesAvailable = false;
		}
	}

	
	public void startApp () {	    
		try {
		// startApp runs again after every pauseApp. A non-null canvas marks a resume, so setup
		// happens once.
		if (SystemData.gameCanvas == null) {
			SystemData.midlet =   this;
			SystemData.gameCanvas = new GameCanvas  ();
			SystemData.input.initInput  ();      
			SystemData.soundPlayer = new SoundEngine  ();      
			
			try {
				//create a start state for the game. the application properties can
				// be used to specify exactly what type of game is launched.
				String s = getAppProperty  ("Demo-Type");
				if (s == null || s.equals  ("")) {
					// no game type is forced. use normal states and the user must     
					// press a key to choose the state. 
					SystemData.startState = -1;
				} else {
					// a game type is specified, so force states into it.
					if (s.equals  ("PAC-MAN")) {
						// Only these two Demo-Type values force a game. Any other non-empty value
						// leaves startState unchanged.
						SystemData.selectGame(0);
						SystemData.startState = SystemData.gameType;
					} else if (s.equals  ("Ms. PAC-MAN")) {
						SystemData.selectGame(1);
						SystemData.startState = SystemData.gameType;
					}                
				}
			} catch (Exception e) {
				// fall back to the games normal state order.
				SystemData.startState = -1;
			}
			SystemData.gameCanvas.repaint  ();            
		} else {
			// resume the game
			SystemData.paused = false;
			SystemData.gameCanvas.resumeScreen  ();                        
		}
		} catch (Exception e) {}
		catch (Error e2) {}
	}

	public void pauseApp () {
		try {
			// Clearing both key masks keeps a key held at suspend from staying held after resume.
			SystemData.pressedKeys = 0;
			SystemData.heldKeys = 0;
			SystemData.paused = true;
			SystemData.gameCanvas.pauseScreen  ();    
		} catch (Exception e) {}
		catch (Error e2) {}
	}


	public void destroyApp (boolean unconditional) {
	}


	public void openMoreGames() {
		try {
			// The app closes only when platformRequest reports that the MIDlet must exit first. A
			// false return keeps the game running.
			if (platformRequest(getAppProperty("More-Namco-Games"))) {
				// Stops paint from queuing further repaints once the app is closing.
				SystemData.gameCanvas.repaintStopped = true;
				notifyDestroyed();
				destroyApp(false);
			}    	
		}
		catch (Exception e) {

		} 


	}

	public void buyFullVersion(int gameSelect) {
		String url = null;
		try {
			// 0 selects the first purchase property; any other value selects the second.
			if (gameSelect == 0) {
				url = getAppProperty("Buy-Full-PAC-URL");
			}
			else {
				url = getAppProperty("Buy-Full-Ms-PAC-URL");
			}    	
		}
		catch (Exception e) {
			return;
		} 

		try {
			if (platformRequest(url)) {
				SystemData.gameCanvas.repaintStopped = true;
				notifyDestroyed();
				destroyApp(false);
			}    	
		}
		catch (Exception e) {

		}   		
	}
   
}
