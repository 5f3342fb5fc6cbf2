import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real Castle in MicroEmulator's headless phone, and presses its keys and commands as a player does.
 */
public class Phone {
	/**
	 * Key codes as the soft keys and select reach a full-screen canvas (-6, -5), with the arrows
	 * below them.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6;

	/**
	 * Shared with Tee's writes under the lock on Phone.class.
	 */
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/** Start Castle with empty record stores, and wait for the main menu after the splash */
	public static void start() throws Exception {
		// The first start boots the headless emulator, and later ones reuse it.
		if (MIDletBridge.getMicroEmulator() == null) {
			// Tee copies every byte into output and still prints it.
			System.setOut(new PrintStream(new Tee(System.out), true));
			// The system class loader loads Castle with the test's classes, so casts of its fields
			// to GameScreen or Sprite work.
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", System.getProperty("castle.jad"), "Castle"});
		}
		else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // Ends the Castle before, which may save
		}
		try {
			RecordStore.deleteRecordStore("Settings");
		}
		catch (Exception ex) {
			// None yet
		}
		menu();
	}

	public static void menu() throws Exception {
		waitFor("main menu", () -> current() instanceof MainMenu, 5000);
	}

	/** Exit from the main menu, as the player does, and start Castle again: it shows the splash */
	public static void restart() throws Exception {
		select("Exit");
		// initMIDlet is called only after the old Castle has ended.
		waitFor("Castle ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Castle), 5000);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static Castle castle() {
		return (Castle) MIDletBridge.getCurrentMIDlet();
	}

	public static GameScreen game() {
		return (GameScreen) field(castle(), "game");
	}

	/** Select the entry of the current list that starts with the text */
	public static void select(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			// A prefix match lets Sound pick "Sound: On".
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				// Selecting then sending SELECT_COMMAND does what the phone does for an IMPLICIT
				// list.
				display().commandAction(List.SELECT_COMMAND, list);
				// This fails after 2 s if the same screen stays shown.
				shown("the screen after " + entry, list);
				return;
			}
		}
		fail("No entry " + entry + " in " + entries(list));
	}

	/** The phone shows a new screen after a while */
	private static void shown(String what, Displayable before) throws Exception {
		waitFor(what, () -> current() != before, 2000);
	}

	public static String entries(List list) {
		String result = "";
		for (int i = 0; i < list.size(); i++) {
			result += (i > 0 ? ", " : "") + list.getString(i);
		}
		return result;
	}

	/** The command of the current screen: Back, Pause */
	public static void command(String label) throws Exception {
		Displayable screen = current();
		// Displayable has no public getter for its commands, so this reads the emulator's own.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Only the first command is tried, and its label must match.
		Command command = (Command) ((Vector<?>) commands.invoke(screen)).get(0);
		assertEquals(label, command.getLabel());
		display().commandAction(command, screen);
		shown("the screen after " + label, screen);
	}

	public static String text() {
		// Text screens are Forms whose first item is a StringItem.
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	public static void tap(int key) throws Exception {
		press(key);
		Thread.sleep(100); // Two frames
		release(key);
	}

	/** Hold a key until the condition holds */
	public static void hold(int key, String what, Callable<Boolean> until) throws Exception {
		press(key);
		// The key is released even when the wait times out.
		try {
			waitFor(what, until, 10000);
		}
		finally {
			release(key);
		}
	}

	/** Start a new game from the main menu */
	public static GameScreen newGame() throws Exception {
		select("New Game");
		return room();
	}

	/** Wait until the room shows after the area's name */
	public static GameScreen room() throws Exception {
		// The room is shown once roomChanged is cleared, the intro is over and a frame has run.
		waitFor("the room", () -> game() != null && !(Boolean) field(game(), "roomChanged") && (Integer) field(game(), "introTimer") == 0 && (Integer) field(game(), "frameCounter") > 0, 5000);
		return game();
	}

	/** Walk right into the Gardens, below the first weapon, and stop */
	public static Sprite walkToWeapon(GameScreen game) throws Exception {
		Sprite player = (Sprite) field(game, "player");
		// An x from 23 to 39 in room 54 lies below the first weapon.
		hold(RIGHT, "the weapons' room", () -> (Integer) field(game, "roomIndex") == 54 && player.x > 22 && player.x < 40);
		waitFor("the hero to stop", () -> player.dx == 0, 2000);
		return player;
	}

	public static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, then every 10 ms.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	public static int number(Object object, String name) {
		return (Integer) field(object, name);
	}

	public static Object field(Object object, String name) {
		try {
			// Only fields declared by the object's own class are found, not inherited ones.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// int fields take a boxed Integer, which an int argument becomes.
			field.set(object, value);
		}
		catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** What the MIDlet wrote to standard output since the last call */
	public static synchronized String output() {
		// Reading and resetting under one lock loses no byte written by Tee in between.
		String result = output.toString();
		output.reset();
		return result;
	}

	/** Wait until the MIDlet has written the text to standard output */
	public static void printed(String text) throws Exception {
		waitFor(text, () -> {
			synchronized (Phone.class) {
				return output.toString().contains(text);
			}
		}, 2000);
	}

	private static class Tee extends java.io.OutputStream {
		private final PrintStream out;

		Tee(PrintStream out) {
			this.out = out;
		}

		public void write(int b) {
			synchronized (Phone.class) {
				output.write(b);
			}
			// The original stream is written outside the lock.
			out.write(b);
		}
	}
}
