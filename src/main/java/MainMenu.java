/*
 * Shows the main menu as an implicit list and sends each choice to the owning Castle. Entries are
 * matched by their text, not their position, because the list changes shape: Options appears only
 * when the audio listener reports sound or vibration support. A Continue entry sits at index 0
 * only while a game is under way.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
	private final Castle owner;

	public MainMenu(Castle owner, GameListener audio) {
		super("Castle Phraktus", List.IMPLICIT);
		this.owner = owner;
		append("New Game", null);
		// Without this entry, High Score moves from index 2 to 1, so nothing may rely on fixed
		// indices.
		if (audio.isSoundSupported() || audio.isVibrationSupported()) {
			append("Options", null);
		}
		append("High Score", null);
		append("Instructions", null);
		append("About", null);
		append("Exit", null);
		setCommandListener(this);
	}

	/**
	 * A game has been started or loaded: offer to continue it
	 */
	public void gameStarted() {
		// The check stops a second start or load from inserting Continue twice.
		if (!getString(0).equals("Continue")) {
			insert(0, "Continue", null);
		}
	}

	/**
	 * The game has finished: it can't be continued any more
	 */
	public void refresh() {
		if (getString(0).equals("Continue")) {
			delete(0);
		}
	}

	public void commandAction(Command c, Displayable s) {
		String entry = getString(getSelectedIndex());
		if (entry.equals("Continue")) {
			owner.resumeGame();
		}
		else if (entry.equals("New Game")) {
			owner.startNewGame();
		}
		else if (entry.equals("Options")) {
			owner.showOptions();
		}
		else if (entry.equals("High Score")) {
			owner.showHighScore();
		}
		else if (entry.equals("Instructions")) {
			owner.showInstructions();
		}
		else if (entry.equals("About")) {
			owner.showAbout();
		}
		else {
			// Exit is the only entry left unmatched, so it lands here.
			owner.quit();
		}
	}
}
