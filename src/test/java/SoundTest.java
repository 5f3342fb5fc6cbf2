/*
 * Checks tones, vibration and lights through the lines written to standard output, which Phone
 * captures. The lights come on at start and tones play on game start and on a room change. Nothing
 * plays while paused, and nothing plays or vibrates when both options are off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Nokia phone's tones, vibration and lights (i), as the stand-ins of stubs/ write them out.
 */
public class SoundTest extends Playing {
	private static final String START = "tone of " + i.TONES[GameListener.START].length + " bytes";

	@Test
	public void tonesWhilePlayingNoneWhilePausedLightsAtStart() throws Exception {
		assertTrue(Phone.field(Phone.castle(), "audio") instanceof i);
		// The result is unused: the call only clears the log, so each later check sees only new
		// lines.
		Phone.output();
		Phone.restart();
		Phone.menu();
		Phone.printed("DeviceControl: lights 0 set to 100%");

		play();
		Phone.printed(START);
		Phone.output();
		Phone.hold(Phone.LEFT, "the next room", () -> number("roomIndex") == 52);
		Phone.printed("tone of " + i.TONES[GameListener.ROOM_CHANGE].length + " bytes");

		Phone.tap(Phone.SOFT1);
		Phone.menu();
		Phone.output();
		Thread.sleep(500);
		// No line starting with Sound: in half a second means no tone played while paused.
		assertFalse(Phone.output().contains("Sound:"));
	}

	@Test
	public void soundAndVibrationOffAreSilent() throws Exception {
		Phone.select("Options");
		Phone.select("Sound");
		Phone.select("Off");
		Phone.select("Vibration");
		Phone.select("Off");
		Phone.command("Back");
		Phone.output();
		play();
		// Health at 1 makes the next drain cost a life quickly.
		Phone.set(game, "health", 1);
		Phone.waitFor("a life lost", () -> number("lives") == 2, 10000);
		String output = Phone.output();
		assertFalse(output.contains("Sound:"));
		assertFalse(output.contains("DeviceControl: vibra at"));
		// Losing a life refills health to its opening 64.
		assertEquals(64, number("health"));
	}
}
