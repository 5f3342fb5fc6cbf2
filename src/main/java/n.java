/*
 * Full-screen canvas that forwards events to the attached GameControl. Key codes -5, -6 and -7
 * become onPause and their releases are dropped, while every other key passes through. setListener
 * must be called before the canvas is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class n extends FullCanvas implements ListenerHost {
	private GameControl listener = null;
	
	 public void setListener(GameControl listener) {
		 this.listener = listener;
	 }
	 
	 public void hideNotify() {
		 listener.onHide();
	 }

	 public void keyPressed(int keyCode) {
		 switch (keyCode) {
		 	case -7:
		 	case -6:
		 	case -5:
		 		// The listener never gets onKeyPressed for these three codes, only onPause.
		 		listener.onPause();
		 		break;
		 	default:
		 		listener.onKeyPressed(keyCode);
		 		break;
		 }
	 }

	 public void keyReleased(int keyCode) {
		 switch (keyCode) {
		 	case -7:
		 	case -6:
		 	case -5:
		 		break;
		 	default:
		 		listener.onKeyReleased(keyCode);
		 		break;
		 }
	 }

	 public void paint(Graphics g) {
		 listener.onPaint(g);
	 }
}
