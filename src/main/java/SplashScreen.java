import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown until the timer fires or a key is pressed.
 */
public class SplashScreen implements GameControl {
	private Castle owner;
	private Canvas canvas;
	private Image logo = null;
	private Timer splashTimer = null;
	
	public SplashScreen(Castle owner, Canvas canvas) {
		this.owner = owner;
		this.canvas = canvas;
		
		 // Load the logo
		try {
			// If the image cannot be loaded, logo stays null and only the black background is
			// painted.
			logo = Image.createImage("/Castle.png");
		}
		catch(IOException ex) {
			
		}
	}
	
	/**
	 * Start the splash screen, with a timer to switch to the menu after 2 seconds
	 */
	public void startSplashTimer() {
        final int SPLASH_DELAY = 2000;
    	TimerTask splashTask;
    	splashTask = new TimerTask() {
            public void run() {
                // The task runs on the timer's thread, so continueGame may be called off the UI
                // thread.
                if (splashTimer != null) {
                    finishSplash();
                }
            }            
        };
        splashTimer = new Timer();
        splashTimer.schedule(splashTask, SPLASH_DELAY);	
	}
	
	/**
	 * Finish the splash screen, when the timer is stopped or the user has pressed a key
	 */
	private synchronized void finishSplash() {
		// Clearing the timer inside this synchronized method lets only the first of the timer and
		// a key press call continueGame.
		if (splashTimer != null){
			// Cancel the splash screen
			splashTimer.cancel();
			splashTimer = null;
			owner.continueGame();
		}
	}
	
	//#####################################################################
	// Implement the GameControl interface to paint the splash screen
	//#####################################################################
	public void onPaint(Graphics g) {
		int width;
		int height;

		width = canvas.getWidth();
		height = canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (logo != null) {
			// Centred on the canvas: a 96-pixel-wide logo on a 128-pixel canvas is drawn at x =
			// 16.
			g.drawImage(logo, (width - logo.getWidth()) / 2, (height - logo.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * When the user presses a key, immediately stop the splash screen
	 * @see GameControl#onKeyPressed(int)
	 */
	public void onKeyPressed(int keyCode) {
		finishSplash();		
	}

	@Override
	public void onHide() {
		
	}
	@Override
	public void onKeyReleased(int keyCode) {
		
	}
	@Override
	public void onPause() {

	}
}
