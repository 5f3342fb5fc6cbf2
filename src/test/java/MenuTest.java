import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Castle as on a Nokia phone: the splash, the main menu and its screens.
 */
public class MenuTest {
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void splashShowsForTwoSecondsOrUntilAKey() throws Exception {
		Phone.restart();
		long started = System.currentTimeMillis();
		Phone.waitFor("splash", () -> Phone.current() instanceof n, 1000);
		Phone.menu();
		assertTrue(System.currentTimeMillis() - started > 1500);

		Phone.restart();
		Phone.waitFor("splash", () -> Phone.current() instanceof Canvas, 1000);
		Phone.tap(Phone.UP);
		Phone.waitFor("main menu at once", () -> Phone.current() instanceof MainMenu, 500);
	}

	@Test
	public void mainMenuOffersContinueOnlyWhileAGameIsUnderWay() throws Exception {
		assertEquals("New Game, Options, High Score, Instructions, About, Exit", Phone.entries((List) Phone.current()));
		Phone.newGame();
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		assertEquals("Continue, New Game, Options, High Score, Instructions, About, Exit", Phone.entries((List) Phone.current()));
		assertEquals(0, ((List) Phone.current()).getSelectedIndex());
	}

	@Test
	public void highScoreScreen() throws Exception {
		Phone.select("High Score");
		assertEquals("High Score is 0", Phone.text());
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);
	}

	@Test
	public void instructionsScreen() throws Exception {
		Phone.select("Instructions");
		assertEquals("Instructions", Phone.current().getTitle());
		assertTrue(Phone.text().startsWith("The World has been bewitched"));
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);
	}

	@Test
	public void aboutScreenShowsTheSuiteFromTheJad() throws Exception {
		Phone.select("About");
		assertEquals("Castle Phraktus\nVersion 1.0.0\nBy: Castle Phraktus Developers", Phone.text());
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);
	}

	@Test
	public void optionsAreKeptAcrossRuns() throws Exception {
		Phone.select("Options");
		assertEquals("Sound: On, Vibration: On", Phone.entries((List) Phone.current()));
		Phone.select("Sound");
		assertEquals("Sound", Phone.current().getTitle());
		assertEquals(0, ((List) Phone.current()).getSelectedIndex());
		Phone.select("Off");
		Phone.select("Vibration");
		Phone.command("Back"); // Leaves it as it is
		Phone.select("Vibration");
		Phone.select("Off");
		assertEquals("Sound: Off, Vibration: Off", Phone.entries((List) Phone.current()));
		Phone.command("Back");
		assertTrue(Phone.current() instanceof MainMenu);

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
