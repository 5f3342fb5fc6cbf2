import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This is the main MIDlet class - where the application starts
 *
 */
public class Castle extends MIDlet {

	/**
	 * Built once in the constructor and reused for the MIDlet's whole life, so its continue option
	 * is refreshed rather than rebuilt.
	 */
	private final MainMenu menu;
	private final GameListener audio;
	/**
	 * Null until a game is started or a saved game is restored; pauseApp, destroyApp and startApp
	 * check for null, but resumeGame does not.
	 */
	private GameScreen game = null;
	/**
	 * Created on first showOptions and dropped by closeOptions, so setOption and returnToOptions
	 * expect the options screen to be open.
	 */
	private OptionsMenu options = null;
	
	/**
	 * Called after the MIDlet has started.
	 * Start up the splash screen.
	 */
	public void startApp() {
		Display display;
		Canvas canvas;
		SplashScreen splash;

        // startApp runs on first launch and again after every pauseApp; only the first launch has
        // no current screen.
        display = Display.getDisplay(this);
        if (display.getCurrent() == null) {
            // The splash canvas gets no Pause command.
            canvas = createCanvas(false /*No pause*/);
        	splash = new SplashScreen(this, canvas);
        	((ListenerHost) canvas).setListener(splash);
        	// The canvas is shown before the timer starts, so the splash gets its full delay on
        	// screen.
        	Display.getDisplay(this).setCurrent(canvas);
        	splash.startSplashTimer();
        }
        else {
        	// On resume the screen that was current when paused is shown again.
        	Display.getDisplay(this).setCurrent(display.getCurrent());
        	// Only the game canvas needs resuming; menus and text screens hold no running state.
        	if (game != null && display.getCurrent() == game.getCanvas()) {
        		game.resume();
        	}
        }
	}
	
	/**
	 * Called when the MIDlet gets paused.
	 * Pause the game.
	 */
	public void pauseApp() {
		if (game != null)
			game.pause();
	}
	
	/**
	 * Stop the game thread and save the game.
	 */
	public void destroyApp(boolean unconditional) {
		// Nothing to save if no game was ever created.
		if (game != null) {
			// The thread is stopped before saving, so the game state no longer changes while it is
			// written.
			game.stopThread();
			game.saveGame();
		}
	}

	/**
	 * Constructor
	 */
	public Castle() {
		super();

		// The audio object must exist before the menu, which is given it.
		audio = createAudio();
		audio.lightsOn();
        menu = new MainMenu(this, audio);
	}

	/******************************************************************************
	 * Screens / Actions
	 ******************************************************************************/
	public void showMenu(boolean refreshContinue) {
		// Refreshing lets the menu drop its continue entry once a game has finished.
		if (refreshContinue)
			menu.refresh();
		// The menu always reopens with its first entry selected.
		menu.setSelectedIndex(0, true);
		Display.getDisplay(this).setCurrent(menu);
	}

	public void gameEnded(boolean gameOver) {
		showMenu(gameOver /* a finished game can't be continued */);
	}

	/**
	 * Requires a game; with game null this throws a NullPointerException.
	 */
	public void resumeGame() {
		Display.getDisplay(this).setCurrent(game.getCanvas());
	}

	public void startNewGame() {
		Canvas canvas;

		// Any running game is stopped and dropped first; the 500 ms sleep gives its thread time to
		// finish before the new game starts.
		if (game != null) {
			game.stopThread();
			game = null;
            try { Thread.sleep(500); } catch (InterruptedException e) {}
		}
		canvas = createCanvas(true /*, pause*/);
	    // The last argument is false here and true in continueGame, where a saved game is
	    // restored.
	    game = new GameScreen(this, audio, canvas, false);
	    ((ListenerHost) canvas).setListener(game);
	    // The listener is attached before the game starts and before the canvas is shown, because
	    // the canvas forwards every event to its listener without a null check.
	    game.start();
	    Display.getDisplay(this).setCurrent(canvas);
	    // Tells the menu a game exists that can be resumed.
	    menu.gameStarted();
	}

	public void showOptions() {
		// Reused while the options screen stays open; closeOptions clears it so the next visit
		// builds a fresh one.
		if (options == null)
			options = new OptionsMenu(this);
		Display.getDisplay(this).setCurrent(options);
	}

	public void showHighScore() {
		// Read from the store on each visit; shows 0 if the store cannot be read.
		TextScreen highScore = new TextScreen(this, "High Score", "High Score is " + SaveCodec.readHighScore(), "Back");
		Display.getDisplay(this).setCurrent(highScore);
	}

	public void showInstructions() {
		TextScreen instructions = new TextScreen(this, "Instructions", "The World has been bewitched by the evil Demon of Darkness. " +
				"The sun never rises and night is eternal. You have been chosen to seek out and destroy the Demon.\n\n" +
				"To do this, you'll need to find and escape with the Solar Charm, which is hidden deep within Castle Phraktus. " +
				"But beware, the castle is protected by the Demon's guardians, who can only be killed by weapons that you'll find within the castle.\n\n" +
				"Collect treasure along the way for extra points and eat food to stay healthy. Avoid or shoot the castle ghosts and ghouls.\n\n" +
				"Move around with up, down, left and right. Fire to use your weapons. Good luck!", 
				"Back");
		Display.getDisplay(this).setCurrent(instructions);
	}

	public void showAbout() {
		// getAppProperty returns null for a missing attribute, which would appear as the text
		// "null".
		TextScreen about = new TextScreen(this, "About", 
				(getAppProperty("MIDlet-Name")) + "\nVersion " +
						(getAppProperty("MIDlet-Version")) + "\n" +
						"By: " + (getAppProperty("MIDlet-Vendor")),
				"Back");
		Display.getDisplay(this).setCurrent(about);
	}

	public void quit() {
		// notifyDestroyed does not call destroyApp, so it is called here to stop the thread and
		// save the game.
		destroyApp(false /*Not unconditional*/);
		notifyDestroyed();
	}

	/******************************************************************************
	 * Option Handling
	 ******************************************************************************/
	public void setOption(String title, boolean enabled) {
		// The setting is chosen by the toggle list's title, so titles must match these strings
		// exactly; any other title only returns to the options screen.
		if (title.equals("Vibration")) {
			SaveCodec.setVibrationEnabled(enabled);
			options.updateVibration();
		}
		else if (title.equals("Sound")) {
			SaveCodec.setSoundEnabled(enabled);
			options.updateSound();
		}
		Display.getDisplay(this).setCurrent(options);
	}

	public void returnToOptions() {
		Display.getDisplay(this).setCurrent(options);
	}

	public void closeOptions() {
		options = null;
		Display.getDisplay(this).setCurrent(menu);
	}

	public void showToggleList(String title, boolean state) {
		ToggleList toggleList = new ToggleList(this, title, state);
		Display.getDisplay(this).setCurrent(toggleList);
	}

	/******************************************************************************
	 * Query / Load saved games
	 ******************************************************************************/

	/*
	 * Continue the game when the splash screen finishes.
	 */
	public void continueGame() {
		// Called once the splash ends. A saved game is restored paused behind the menu, and the
		// menu is shown either way.
		if (SaveCodec.hasSavedGame()) {
			try {
				Canvas canvas;
				
				canvas = createCanvas(true /*, pause*/);
			    game = new GameScreen(this, audio, canvas, true);
			    ((ListenerHost) canvas).setListener(game);
			    game.startPaused();
		        menu.gameStarted();	
		        menu.setSelectedIndex(0, true);
			}
			catch (Exception ex) {
			    // On any failure while restoring, game is left null, as if there were no saved
			    // game.
			    game = null;
			}
		}	    
		Display.getDisplay(this).setCurrent(menu);
	}

	public void returnToMenu() {
		Display.getDisplay(this).setCurrent(menu);
	}

	/******************************************************************************
	 * Utility
	 ******************************************************************************/

	/**
	 * Create new audio player, or backup version if one cannot be instantiated
	 */
	private GameListener createAudio() {
		// Devices lacking the sound and device-control classes get the base GameListener, which
		// plays nothing and reports no sound or vibration support.
		GameListener result;
		
		try {
			// Get the classes - which might not be present
			Class.forName("com.nokia.mid.sound.Sound");
			Class.forName("com.nokia.mid.ui.DeviceControl");
			// Load the Nokia audio class by name, so it is only resolved when those classes exist
			result = (GameListener) Class.forName("i").newInstance();
		}
		catch (Exception ex) {
			result = new GameListener(); // Backup class
		}
		return result;
	}
	
	/**
	 * Only the backup canvas uses the pause flag; the full-screen canvas sends pause from key
	 * codes instead.
	 */
	private Canvas createCanvas(boolean pause /* Is the pause command available? */) {
		Canvas result;
		
		try {
			// Get the classes - which might not be present
			Class.forName("com.nokia.mid.ui.FullCanvas");
			// Load the full-screen canvas by name, so it is only resolved when that class exists
			result = (Canvas) Class.forName("n").newInstance();
		}
		catch (Exception e) {
			result = new GameCanvas(pause); // Backup canvas class		
		}
		return result;		
	}
}
