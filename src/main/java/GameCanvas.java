/*
 * Fallback canvas, used when the full-screen canvas class cannot be loaded. It forwards hide, key,
 * paint and command events to the attached GameControl, and adds a Pause command only when built
 * with pause true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, ListenerHost {
	private GameControl listener = null;
	
	public GameCanvas(boolean pause) {
		if (pause) {
	        addCommand(new Command("Pause", Command.BACK, 1));
	        setCommandListener(this);
		}
	}
	
	 /**
	  * Must be called before the canvas is shown, because every callback below dereferences
	  * listener.
	  */
	 public void setListener(GameControl listener) {
		 this.listener = listener;
	 }
	 
	 public void hideNotify() {
	        listener.onHide();
	 }

	 public void keyPressed(int keyCode) {
		 listener.onKeyPressed(keyCode);
	 }

	 public void keyReleased(int keyCode) {
		 listener.onKeyReleased(keyCode);
	 }

	 public void paint(Graphics g) {
		 listener.onPaint(g);
	 }

    /**
     * Any command triggers onPause, since Pause is the only command ever added.
     */
    public void commandAction(Command c, Displayable d) {
       listener.onPause();
    }

}
