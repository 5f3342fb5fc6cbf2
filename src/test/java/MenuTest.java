/*
 * Drives the menus from the splash through each screen of the main menu and the options. It checks
 * what the player sees through the current screen's title, entries and text. screen() opens a text
 * screen, reads the text of its first item, and goes Back, asserting that the main menu returns.
 * The settings are shown to outlast an exit and a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Castle as on a Nokia phone: the splash, the main menu and its screens.
 */
public class MenuTest extends Playing {
	/** Open a screen of the main menu: its text, then Back to the menu */
	private static String screen(String entry) throws Exception {
		Phone.select(entry);
		// The title equal to the entry's text confirms the right screen opened.
		assertEquals(entry, Phone.current().getTitle());
		String text = Phone.text();
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);
		return text;
	}

	@Test
	public void splashShowsForTwoSecondsOrUntilAKey() throws Exception {
		Phone.restart();
		long started = System.currentTimeMillis();
		Phone.waitFor("splash", () -> Phone.current() instanceof n, 1000);
		Phone.menu();
		// More than 1.5 seconds before the menu shows, with no key pressed, proves the splash held
		// for its full time.
		assertTrue(System.currentTimeMillis() - started > 1500);

		Phone.restart();
		Phone.waitFor("splash", () -> Phone.current() instanceof Canvas, 1000);
		Phone.tap(Phone.UP);
		// A key skips the splash, so the menu must come within 500 ms.
		Phone.waitFor("main menu at once", () -> Phone.current() instanceof MainMenu, 500);
	}

	@Test
	public void mainMenuOffersContinueOnlyWhileAGameIsUnderWay() throws Exception {
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries((List) Phone.current()));
		Phone.newGame();
		// SOFT1 leaves the game for the main menu with the game still under way.
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		assertEquals("Continue, New Game, Options, High Score, Instructions, About, Exit", Phone.entries((List) Phone.current()));
		// Continue is both first and already selected.
		assertEquals(0, ((List) Phone.current()).getSelectedIndex());
	}

	@Test
	public void highScoreScreen() throws Exception {
		assertEquals("High Score is 0", screen("High Score"));
	}

	@Test
	public void instructionsScreen() throws Exception {
		assertTrue(screen("Instructions").startsWith("The World has been bewitched"));
	}

	@Test
	public void aboutScreenShowsTheSuiteFromTheJad() throws Exception {
		assertEquals("Castle Phraktus\nVersion 1.0.0\nBy: Castle Phraktus Developers", screen("About"));
	}

	@Test
	public void optionsAreKeptAcrossRuns() throws Exception {
		Phone.select("Options");
		assertEquals("Sound: On, Vibration: On", Phone.entries((List) Phone.current()));
		Phone.select("Sound");
		assertEquals("Sound", Phone.current().getTitle());
		// The toggle list opens on the current state: index 0 while sound is on, and index 1 once
		// it is off, as checked after the restart.
		assertEquals(0, ((List) Phone.current()).getSelectedIndex());
		Phone.select("Off");
		Phone.select("Vibration");
		Phone.command("Back"); // Leaves it as it is
		Phone.select("Vibration");
		Phone.select("Off");
		assertEquals("Sound: Off, Vibration: Off", Phone.entries((List) Phone.current()));
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);

		// Restarting does not delete the record store, unlike start(), so the settings must
		// survive it.
		Phone.restart();
		Phone.menu();
		Phone.select("Options");
		assertEquals("Sound: Off, Vibration: Off", Phone.entries((List) Phone.current()));
		Phone.select("Sound");
		assertEquals(1, ((List) Phone.current()).getSelectedIndex());
		Phone.select("On");
		assertEquals("Sound: On, Vibration: Off", Phone.entries((List) Phone.current()));
	}
}
