/*
 * A Form that shows one block of text with a single back command; any command on it sends the user
 * to the main menu through the owning Castle.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class TextScreen extends Form implements CommandListener {
		private final Castle owner;

	    public TextScreen(Castle owner, String title, String text, String exitText) {
	    	super (title);
	    	this.owner = owner;
	    	append(text);
	    	addCommand(new Command(exitText, Command.BACK, 1));
	    	setCommandListener(this);
	    }
	    
	    public void commandAction(Command c, Displayable s) {
	    	owner.returnToMenu();
	    }
}
