/*
 * An implicit On/Off list for one option, where index 0 means On. The initial selection mirrors
 * state, and a selection reports index 0 as enabled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ToggleList extends List implements CommandListener {
	private final Castle owner;

    public ToggleList(Castle owner, String title, boolean state) {
    	super(title, List.IMPLICIT);
    	this.owner = owner;
    	append("On", null);
    	append("Off", null);
    	if (state) {
    		setSelectedIndex(0, true);
    	}
    	else {
    		setSelectedIndex(1, true);
    	}
		addCommand(new Command("Back", Command.BACK, 1));
    	setCommandListener(this);
    }
    
	 public void commandAction(Command c, Displayable s) {
		 // Castle.setOption matches the list title against "Vibration" and "Sound", so the choice
		 // is stored only for those titles.
		 if (c == SELECT_COMMAND) {
			 owner.setOption(getTitle(), (getSelectedIndex() == 0));
		 }
		 else {
			 owner.returnToOptions();
		 }
	 }
}
