/*
 * Plays whole games through Phone and checks the results by reading and setting GameScreen's
 * private fields by name. It covers the first room, walking through doors, pick-ups, dying and
 * game over, and both endings. Each test starts from the fresh Castle that Playing's setup gives,
 * and calls play() to fill game and player. Every wait has a time limit, so a stuck game fails the
 * test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Playing Castle as on a Nokia phone: the rooms of /R.dat, moving, collecting, health and lives, the ending.
 */
public class GameTest extends Playing {
	/**
	 * These are expected pixel colours without alpha, compared against the screen buffer and the
	 * tile images.
	 */
	private static final int CASTLE_WALLS = 0x203050, GARDEN_WALLS = 0x204020, SPRITES = 0xf0e0a0;

	private static int colour(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB; masking with 0xffffff drops the alpha byte so only the colour is
		// compared.
		return rgb[0] & 0xffffff;
	}

	private String area() {
		// The current areaId indexes areaNames, which gives the name shown on entering the area.
		return ((String[]) Phone.field(game, "areaNames"))[number("areaId")];
	}

	@Test
	public void newGameShowsTheAreaThenRoom53() throws Exception {
		Phone.select("New Game");
		Phone.waitFor("the game", () -> Phone.game() != null, 2000);
		game = Phone.game();
		assertTrue(Phone.current() == game.getCanvas());
		// introTimer above zero means the area's name is on screen; Phone.room() then waits for it
		// to return to zero.
		Phone.waitFor("the area's name", () -> number("introTimer") > 0, 2000);
		assertEquals("Castle", area());
		Phone.room();
		assertEquals(53, number("roomIndex"));
		assertEquals(0, number("score"));
		assertEquals(64, number("health"));
		assertEquals(3, number("lives"));
		Image screen = (Image) Phone.field(game, "buffer");
		assertEquals(SPRITES, colour(screen, 35, 26)); // The hero at 30, 22
		assertEquals(CASTLE_WALLS, colour(screen, 15, 45));
		assertEquals(SPRITES, colour(screen, 85, 50)); // Lives
	}

	@Test
	public void heroMovesWithMomentumStopsAtWallsAndGoesThroughDoors() throws Exception {
		play();
		// Room 54 with x under 20 ends the hold just after the hero enters from the left edge.
		Phone.hold(Phone.RIGHT, "the room to the right", () -> number("roomIndex") == 54 && player.x < 20);
		int x = player.x;
		// The key is released by now, but momentum carries the hero on until dx reaches zero, so x
		// must have grown.
		Phone.waitFor("the hero to stop", () -> player.dx == 0, 2000);
		assertTrue(player.x > x);
		assertEquals("Gardens", area());
		Image walls = ((Image[]) Phone.field(game, "tileImages"))[0];
		assertEquals(GARDEN_WALLS, colour(walls, 0, 0));

		Phone.press(Phone.UP);
		Thread.sleep(1500);
		Phone.release(Phone.UP);
		// After 1.5 seconds of holding up, the hero rests at y 8 and is still in the same room.
		assertEquals(8, player.y); // The wall above
		assertEquals(54, number("roomIndex"));
	}

	@Test
	public void treasureFoodAndWeaponsAreCollected() throws Exception {
		play();
		// Health starts below its opening 64 so that the food's rise to 50 can be seen.
		Phone.set(game, "health", 40);
		Phone.set(game, "frameCounter", 0);
		// The score accumulates: the treasure gives 250, the food 75 more (325), and the weapon
		// 2000 more (2325).
		Phone.hold(Phone.LEFT, "the treasure", () -> number("score") == 250);
		assertEquals(52, number("roomIndex"));
		assertEquals(1, number("treasureCount"));
		Phone.hold(Phone.LEFT, "the food", () -> number("score") == 325);
		assertEquals(50, number("health"));

		Phone.walkToWeapon(game);
		Phone.hold(Phone.UP, "the weapon", () -> number("score") == 2325);
		assertEquals(1, number("weaponsFound"));
		assertTrue(GameScreen.getBit((byte[]) Phone.field(game, "treasureBits"), 128)); // In the side bar
		int[] frames = (int[]) Phone.field(game, "weaponFrames");
		// Joining the four frames into one string makes a failure show all of them at once.
		assertEquals("35 36 35 36", frames[0] + " " + frames[1] + " " + frames[2] + " " + frames[3]);
	}

	@Test
	public void healthDrainsUntilTheLastLifeIsLostAndTheHighScoreIsKept() throws Exception {
		play();
		Phone.waitFor("health to drain with time", () -> number("health") <= 62, 10000);
		// This clears the captured output, so the vibra count below covers this death only.
		Phone.output();
		Phone.press(Phone.RIGHT); // Into the guardian at the right door of the Gardens
		try {
			// In room 54, dx below zero while RIGHT is still held is the bounce off the guardian.
			Phone.waitFor("a guardian's bounce", () -> number("roomIndex") == 54 && player.dx < 0, 5000);
			int health = number("health");
			Phone.waitFor("health to drain on contact", () -> number("health") < health, 1000);
			Phone.waitFor("the hero to die", () -> (Boolean) Phone.field(game, "dying"), 30000);
			Phone.set(game, "frameCounter", 60); // Health drains with time while he dies
			Phone.waitFor("a life lost", () -> number("lives") == 2, 30000);
			assertEquals(64, number("health"));
			// split with limit -1 keeps trailing empty pieces, so a match at the very end still
			// counts: one match gives two pieces, minus one is 1.
			assertEquals(1, Phone.output().split("DeviceControl: vibra at", -1).length - 1); // Once for one death
			assertTrue(player.x < 60);
			// No lives left ends the game, and 1234 beats the fresh high score of 0, so it must be
			// kept.
			Phone.set(game, "lives", 0);
			Phone.set(game, "score", 1234);
			Phone.waitFor("game over", () -> (Boolean) Phone.field(game, "gameOver"), 20000);
		}
		finally {
			// Releasing in finally keeps RIGHT from staying held when a wait fails.
			Phone.release(Phone.RIGHT);
		}
		assertTrue((Boolean) Phone.field(game, "newHighScore"));
		Phone.waitFor("the stats page", () -> number("gameOverTimer") > 100, 20000);
		Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu, 20000);
		// Continue has left index 0 once the game is over.
		assertEquals("New Game", ((List) Phone.current()).getString(0));
		Phone.select("High Score");
		assertEquals("High Score is 1234", Phone.text());
	}

	@Test
	public void theWayOutRollsTheCreditsThenGameOver() throws Exception {
		play();
		// Holding up from room 53 leads to room 45, the North Tower, whose way out sets both
		// scrolling and gameOver.
		Phone.hold(Phone.UP, "the credits", () -> (Boolean) Phone.field(game, "scrolling"));
		assertEquals(45, number("roomIndex"));
		assertEquals("North Tower", area());
		assertTrue((Boolean) Phone.field(game, "gameOver"));
		Phone.waitFor("the credits to end", () -> !(Boolean) Phone.field(game, "scrolling"), 60000);
		Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu, 30000);
		assertFalse(Phone.entries((List) Phone.current()).contains("Continue"));
	}

	@Test
	public void twentyFiveRoomsExploredEndTheGame() throws Exception {
		play();
		// With 24 rooms explored, entering one more (room 54) reaches the 25 that end the game.
		Phone.set(game, "roomsExplored", 24);
		Phone.hold(Phone.RIGHT, "the credits", () -> (Boolean) Phone.field(game, "scrolling"));
		assertEquals(54, number("roomIndex"));
	}
}
