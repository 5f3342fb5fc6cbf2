package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's own Sound player (Nokia UI API), which no registry serves.
 * There is no speaker here: play writes one line to standard output, and the tone is over when it returns.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private int gain = 255;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		System.out.println("Sound: tone of " + data.length + " bytes, gain " + gain + ", loops " + loops);
	}

	public void stop() {
	}

	/**
	 * Always stopped, unlike Nokia's, which reports SOUND_PLAYING mid-tone.
	 */
	public int getState() {
		return SOUND_STOPPED;
	}
}
