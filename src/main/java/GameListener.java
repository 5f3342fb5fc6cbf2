public class GameListener {
	/**
	 * Sound numbers
	 */
	public static int SOUND_0 = 0;
	public static int SOUND_1 = 1;
	public static int SOUND_2 = 2;
	public static int SOUND_3 = 3;
	public static int SOUND_4 = 4;
	public static int SOUND_5 = 5;
	public static int SOUND_6 = 6;
	public static int SOUND_7 = 7;
	public static int SOUND_8 = 8;
	public static int SOUND_9 = 9;
	public static int SOUND_10 = 10;
	public static int SOUND_11 = 11;
	public static int SOUND_12 = 12;
	public static int SOUND_13 = 13;

	public boolean isSoundSupported() {
		return false;
	}
	
	public boolean isVibrationSupported() {
		return false;
	}
	
	/**
	 * Stop the player, and stop vibrating
	 */
	public void stop() {
	}
	
	/**
	 * Restart the player
	 */
	public void resume() {
	}

	/**
	 * Play the sound 'sound', with priority 'id'
	 * @param id - Priority of the sound; a higher id replaces a playing sound
	 * @param sound - Index of the sound
	 */
	public void playSound(int id, int sound) {
	}
	
	/**
	 * Vibrate
	 */
	public void vibrate() {
	}
	
	/**
	 * Lights out
	 */
	public void lightsOff() {
	}
}
