/*
 * Lists the sound and vibration settings, each labelled On or Off from SaveCodec. Selecting one
 * opens Castle's toggle list, and Back closes the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionsMenu extends List implements CommandListener {
	private final Castle owner;

	public OptionsMenu(Castle owner) {
		super("Options", List.IMPLICIT);
		this.owner = owner;
		append("Sound", null);
		append("Vibration", null);
		// set() needs entries 0 and 1 to exist, so both appends must come first.
		updateSound();
		updateVibration();
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public void updateSound() {
		set(0, "Sound: " + (SaveCodec.isSoundEnabled() ? "On" : "Off"), null);
	}

	public void updateVibration() {
		set(1, "Vibration: " + (SaveCodec.isVibrationEnabled() ? "On" : "Off"), null);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == SELECT_COMMAND) {
			if (getSelectedIndex() == 0) {
				owner.showToggleList("Sound", SaveCodec.isSoundEnabled());
			}
			else {
				owner.showToggleList("Vibration", SaveCodec.isVibrationEnabled());
			}
		}
		else {
			// Back is the only command added, so any command other than the list's select lands
			// here.
			owner.closeOptions();
		}
	}
}
