import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pausing, exiting and continuing a game as on a Nokia phone.
 */
public class PauseAndSaveTest {
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	private static boolean paused(GameScreen game) {
		return (Boolean) Phone.field(game, "paused");
	}

	@Test
	public void softKeyPausesToTheMenuAndContinueAndAKeyResume() throws Exception {
		GameScreen game = Phone.newGame();
		Sprite player = (Sprite) Phone.field(game, "player");
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		assertTrue(paused(game));
		Phone.select("Continue");
		assertTrue(Phone.current() == game.getCanvas());
		Thread.sleep(200);
		assertTrue(paused(game));
		Phone.hold(Phone.RIGHT, "the hero to move", () -> player.x > 30);
		assertTrue(!paused(game));

		Phone.display().setCurrent(new Form("Incoming call"));
		Phone.waitFor("hidden", () -> paused(game), 2000);
		Phone.display().setCurrent(game.getCanvas());
		Phone.waitFor("shown", () -> game.getCanvas().isShown(), 2000);
		Phone.tap(Phone.UP);
		assertTrue(!paused(game));

		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(paused(game));
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(!paused(game));
	}

	@Test
	public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception {
		Phone.select("Options");
		Phone.select("Vibration");
		Phone.select("Off");
		Phone.command("Back");
		SaveCodec.writeHighScore(500);
		GameScreen game = Phone.newGame();
		int x = Phone.walkToWeapon(game).x;
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		Phone.restart();
		Phone.menu();
		assertEquals("Continue", ((List) Phone.current()).getString(0));
		Phone.select("Continue");
		GameScreen continued = Phone.game();
		assertTrue(continued != game && paused(continued));
		assertEquals(54, Phone.number(continued, "roomIndex"));
		Sprite hero = (Sprite) Phone.field(continued, "player");
		assertEquals(x, hero.x);
		Phone.hold(Phone.UP, "the weapon", () -> Phone.number(continued, "score") == 2000);
		int frame = Phone.number(continued, "frameCounter");
		Phone.waitFor("play to go on", () -> Phone.number(continued, "frameCounter") != frame, 1000);

		Phone.tap(Phone.SOFT1);
		Phone.menu();
		Phone.select("High Score");
		assertEquals("High Score is 500", Phone.text());
		Phone.command("Back");
		Phone.select("Options");
		assertEquals("Sound: On, Vibration: Off", Phone.entries((List) Phone.current()));
	}
}
