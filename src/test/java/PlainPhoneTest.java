/*
 * Runs Castle without the Nokia API: the audio listener is the plain GameListener, the menu has no
 * Options, and play uses GameCanvas with a Pause command. It also tests shooting. fire() taps
 * SELECT, waits for weaponIndex to change, then waits until actor slots 5 and 6 are both empty.
 * guardian() walks to the weapons' room and returns the actor in slots 2 to 4 whose tile is 28.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Castle on a plain MIDP phone: the game's jar alone, without the Nokia phone API.
 */
public class PlainPhoneTest extends Playing {
	private Sprite[] actors() {
		return (Sprite[]) Phone.field(game, "actors");
	}

	/** Fire and wait until the shot has left the room */
	private void fire() throws Exception {
		int shots = number("weaponIndex");
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the shot", () -> number("weaponIndex") != shots, 1000);
		// The shot counts as gone only when slots 5 and 6 are both null.
		Phone.waitFor("the shot to end", () -> actors()[5] == null && actors()[6] == null, 2000);
	}

	private Sprite guardian() throws Exception {
		Phone.walkToWeapon(game);
		// The loop checks slots 2, 3 and 4 only.
		for (int i = 2; i < 5; i++) {
			if (actors()[i] != null && actors()[i].tile == 28)
				return actors()[i];
		}
		throw new AssertionError("No guardian");
	}

	@Test
	public void gameCanvasWithPauseCommandAndSilentGameListener() throws Exception {
		assertEquals(GameListener.class, Phone.field(Phone.castle(), "audio").getClass());
		assertEquals("New Game, High Score, Instructions, About, Exit", Phone.entries((List) Phone.current()));
		play();
		assertEquals(GameCanvas.class, Phone.current().getClass());
		Phone.command("Pause");
		Phone.menu();
		Phone.select("Continue");
		assertTrue((Boolean) Phone.field(game, "paused"));
		Phone.hold(Phone.RIGHT, "the hero to move", () -> player.x > 30);
	}

	@Test
	public void shotsKillGhostsAndTheGuardianOnlyWithItsWeapon() throws Exception {
		play();
		Phone.tap(Phone.RIGHT); // Face right
		Phone.waitFor("the hero to stop", () -> player.dx == 0, 2000);
		// A tile-24 sprite placed 21 pixels ahead in slot 2 is in the shot's path; tile 22 or 23,
		// or its removal, counts as a kill.
		Sprite ghost = new Sprite(player.x + 21, player.y, 24);
		actors()[2] = ghost;
		fire();
		assertTrue(ghost.tile == 22 || ghost.tile == 23 || actors()[2] != ghost);
		// The score starts at 0, so 15 is what this kill earned.
		assertEquals(15, number("score"));

		Sprite guardian = guardian();
		fire(); // The starting weapon
		assertEquals(28, guardian.tile);
		assertEquals(0, number("guardiansKilled"));
		Phone.hold(Phone.UP, "the weapon", () -> number("weaponsFound") == 1);
		// After taking the weapon above, moving down past y 17 puts the hero on the guardian's
		// row.
		Phone.hold(Phone.DOWN, "the guardian's row", () -> player.y > 17);
		Phone.tap(Phone.RIGHT);
		int score = number("score");
		// This fires at most four shots and stops as soon as the guardian's tile changes.
		for (int shots = 0; shots < 4 && guardian.tile == 28; shots++) {
			fire();
		}
		assertTrue(GameScreen.getBit((byte[]) Phone.field(game, "guardianBits"), 0));
		assertTrue(number("score") - score >= 300); // Ghosts in the way score too
	}

	@Test
	public void theLastWeaponKillsAnyGuardian() throws Exception {
		play();
		Sprite guardian = guardian();
		// With every weapon frame set to 39, one shot must kill the guardian.
		Phone.set(game, "weaponFrames", new int[] {39, 39, 39, 39});
		fire();
		assertTrue(guardian.tile != 28);
		assertEquals(1, number("guardiansKilled"));
		assertTrue(number("score") >= 300);
	}
}
