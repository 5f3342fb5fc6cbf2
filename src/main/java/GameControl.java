/*
 * Callbacks that a canvas forwards to the splash screen or to the game, attached through
 * ListenerHost.
 */
import javax.microedition.lcdui.Graphics;

public interface GameControl {
	void onHide();

	void onKeyPressed(int keyCode);
	
	void onKeyReleased(int keyCode);

	void onPaint(Graphics g);

	void onPause();
}
