/**
 * Backup audio that does nothing. The sound numbers below index the TONES table in i, so their
 * order must match its rows.
 */
public class GameListener {
	/**
	 * Sound numbers
	 */
	public static int ROOM_CHANGE = 0;
	public static int HEALTH = 1;
	public static int TREASURE = 2;
	public static int HURT = 3;
	public static int DEATH = 4;
	public static int END = 5;
	public static int ENEMY_KILLED = 6;
	public static int SOUND_7 = 7;
	public static int GUARDIAN_KILLED = 8;
	public static int WEAPON = 9;
	public static int START = 10;
	public static int STEP_1 = 11;
	public static int STEP_2 = 12;
	public static int FIRE = 13;

	/**
	 * Both support checks return false here; i overrides them to return true.
	 */
	public boolean isSoundSupported() {
		return false;
	}
	
	public boolean isVibrationSupported() {
		return false;
	}
	
	/**
	 * Stop the player, and stop vibrating
	 */
	public void disable() {
	}
	
	/**
	 * Restart the player
	 */
	public void enable() {
	}

	/**
	 * Play the sound 'sound', with priority 'id'
	 * @param id - Priority of the sound; a higher id replaces a playing sound
	 * @param sound - Index of the sound
	 */
	public void play(int id, int sound) {
	}
	
	/**
	 * Vibrate
	 */
	public void alert() {
	}
	
	/**
	 * Lights on, at full level
	 */
	public void lightsOn() {
	}
}
