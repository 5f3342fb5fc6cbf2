/*
 * Checks three ways a game pauses, each followed by a resume: the soft key, another screen taking
 * the display, and the platform pausing the MIDlet. It then checks that exiting saves the game, so
 * the next start offers Continue in the same room and at the same position. paused() reads
 * GameScreen's private flag by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pausing, exiting and continuing a game as on a Nokia phone.
 */
public class PauseAndSaveTest extends Playing {
	private boolean paused() {
		return (Boolean) Phone.field(game, "paused");
	}

	@Test
	public void softKeyPausesToTheMenuAndContinueAndAKeyResume() throws Exception {
		play();
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		assertTrue(paused());
		Phone.select("Continue");
		assertTrue(Phone.current() == game.getCanvas());
		// Continue shows the canvas, but play waits for a key; after 200 ms the game must still be
		// paused.
		Thread.sleep(200);
		assertTrue(paused());
		Phone.hold(Phone.RIGHT, "the hero to move", () -> player.x > 30);
		assertTrue(!paused());

		// Making another screen current hides the canvas, and hiding must pause the game.
		Phone.display().setCurrent(new Form("Incoming call"));
		Phone.waitFor("hidden", () -> paused(), 2000);
		Phone.display().setCurrent(game.getCanvas());
		Phone.waitFor("shown", () -> game.getCanvas().isShown(), 2000);
		Phone.tap(Phone.UP);
		assertTrue(!paused());

		// The platform's pause and start calls must pause and resume the game with no key pressed.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(paused());
		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(!paused());
	}

	@Test
	public void exitSavesTheGameAndTheNextStartContinuesIt() throws Exception {
		Phone.select("Options");
		Phone.select("Vibration");
		Phone.select("Off");
		Phone.command("Back");
		// Vibration off and a stored high score of 500 are set before play, so the restart can
		// show that both survived.
		SaveCodec.writeHighScore(500);
		play();
		GameScreen saved = game;
		int x = Phone.walkToWeapon(game).x;
		Phone.tap(Phone.SOFT1);
		Phone.menu();
		Phone.restart();
		Phone.menu();
		assertEquals("Continue", ((List) Phone.current()).getString(0));
		Phone.select("Continue");
		game = Phone.game();
		// Continue after the restart builds a new GameScreen from the save, and that screen starts
		// paused.
		assertTrue(game != saved && paused());
		assertEquals(54, number("roomIndex"));
		assertEquals(x, ((Sprite) Phone.field(game, "player")).x);
		// Exactly 2000 after the weapon shows the restored score was 0.
		Phone.hold(Phone.UP, "the weapon", () -> number("score") == 2000);
		int frame = number("frameCounter");
		Phone.waitFor("play to go on", () -> number("frameCounter") != frame, 1000);

		Phone.tap(Phone.SOFT1);
		Phone.menu();
		Phone.select("High Score");
		// The game under way has not ended, so its 2000 is not yet the high score.
		assertEquals("High Score is 500", Phone.text());
		Phone.command("Back");
		Phone.select("Options");
		assertEquals("Sound: On, Vibration: Off", Phone.entries((List) Phone.current()));
	}
}
