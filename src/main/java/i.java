/*
 * Nokia sound and vibration back end, which Castle creates by name only when the Nokia Sound and
 * DeviceControl classes load; otherwise the silent GameListener base is used. play looks up a tone
 * in TONES by sound number and hands it to playTone. playTone plays only when unmuted and the
 * stored sound flag is on, and lets a higher priority id interrupt the current tone. Sound starts
 * muted, so enable must be called before anything is heard; disable mutes and stops both sound and
 * vibration.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * TONES rows follow the sound numbers in GameListener, from ROOM_CHANGE at row 0 to FIRE at row
 * 13, so a new sound needs a row at its own number.
 */
public class i extends GameListener {
		
	/**
	 * Tones that can be played, in the "Sound.FORMAT_TONE" format.
	 */
	public static byte[][] TONES = {
		//ROOM_CHANGE
		{(byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xF2, (byte)0xC8, (byte)0x22, 
	     (byte)0xC3, (byte)0x4C, (byte)0x38, (byte)0xC2, (byte)0x2C, (byte)0x34, (byte)0xC0, (byte)0x00},
		//HEALTH
		 {(byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x80, (byte)0x40, (byte)0x00, (byte)0xF2, (byte)0xC9, (byte)0x22, 
		 (byte)0xC2, (byte)0x4C, (byte)0x26, (byte)0xC2, (byte)0xAC, (byte)0x2C, (byte)0xC0, (byte)0x00},
		//TREASURE
		 {(byte)0x02, (byte)0x4A, (byte)0x3A, (byte)0x80, (byte)0x40, (byte)0x00, 
		 (byte)0xF2, 
		 (byte)0x89, 
		 (byte)0x22, 
		 (byte)0x82, 
		 (byte)0xA8, 
		 (byte)0x30, 
		 (byte)0x85, 
		 (byte)0x11, 
		 (byte)0x40, 
		 (byte)0x00},
		//HURT
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x01, 
		 (byte)0x33, 
		 (byte)0x09, 
		 (byte)0x2E, 
		 (byte)0xC4, 
		 (byte)0x1C, 
		 (byte)0x62, 
		 (byte)0x4B, 
		 (byte)0xB1, 
		 (byte)0x07, 
		 (byte)0x18, 
		 (byte)0x00},
		//DEATH
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x01, 
		 (byte)0x12, 
		 (byte)0x89, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x0C, 
		 (byte)0x2C, 
		 (byte)0xC2, 
		 (byte)0xA8, 
		 (byte)0x26, 
		 (byte)0x82, 
		 (byte)0x24, 
		 (byte)0x00},
		//END
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x03, 
		 (byte)0xD2, 
		 (byte)0x89, 
		 (byte)0x34, 
		 (byte)0x82, 
		 (byte)0xC8, 
		 (byte)0x22, 
		 (byte)0x82, 
		 (byte)0xC8, 
		 (byte)0x30, 
		 (byte)0x82, 
		 (byte)0xA8, 
		 (byte)0x30, 
		 (byte)0x83, 
		 (byte)0x68, 
		 (byte)0x34, 
		 (byte)0x82, 
		 (byte)0xC8, 
		 (byte)0x26, 
		 (byte)0x83, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0x82, 
		 (byte)0xA8, 
		 (byte)0x30, 
		 (byte)0x83, 
		 (byte)0x68, 
		 (byte)0x34, 
		 (byte)0x82, 
		 (byte)0xC8, 
		 (byte)0x22, 
		 (byte)0x82, 
		 (byte)0xC8, 
		 (byte)0x30, 
		 (byte)0x82, 
		 (byte)0xA8, 
		 (byte)0x41, 
		 (byte)0xB4, 
		 (byte)0x24, 
		 (byte)0xAA, 
		 (byte)0x0B, 
		 (byte)0x00, 
		 (byte)0xB0, 
		 (byte)0x00, 
		 (byte)0x00},
		//ENEMY_KILLED
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x01, 
		 (byte)0x12, 
		 (byte)0xCA, 
		 (byte)0x2A, 
		 (byte)0xC2, 
		 (byte)0x6C, 
		 (byte)0x22, 
		 (byte)0xC4, 
		 (byte)0x9C, 
		 (byte)0x61, 
		 (byte)0xA6, 
		 (byte)0x00, 
		 (byte)0x00},
		//SOUND_7
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x00, 
		 (byte)0xF2, 
		 (byte)0xC9, 
		 (byte)0x2A, 
		 (byte)0xC2, 
		 (byte)0x6C, 
		 (byte)0x22, 
		 (byte)0xC2, 
		 (byte)0x6C, 
		 (byte)0x22, 
		 (byte)0xC0, 
		 (byte)0x00},
		//GUARDIAN_KILLED
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x01, 
		 (byte)0x32, 
		 (byte)0x89, 
		 (byte)0x38, 
		 (byte)0xC3, 
		 (byte)0x4C, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0xC2, 
		 (byte)0x6C, 
		 (byte)0x22, 
		 (byte)0xC0, 
		 (byte)0x00},
		//WEAPON
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x01, 
		 (byte)0x32, 
		 (byte)0x88, 
		 (byte)0x38, 
		 (byte)0xC3, 
		 (byte)0x4C, 
		 (byte)0x30, 
		 (byte)0xC4, 
		 (byte)0x9C, 
		 (byte)0x61, 
		 (byte)0xA6, 
		 (byte)0x18, 
		 (byte)0x60, 
		 (byte)0x00},
		//START
		 {(byte)0x02, 
		 (byte)0x4A, 
		 (byte)0x3A, 
		 (byte)0x80, 
		 (byte)0x40, 
		 (byte)0x0B, 
		 (byte)0x12, 
		 (byte)0x89, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0xAC, 
		 (byte)0x2C, 
		 (byte)0xC3, 
		 (byte)0x08, 
		 (byte)0x2A, 
		 (byte)0x83, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0x28, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x0C, 
		 (byte)0x2C, 
		 (byte)0xC2, 
		 (byte)0xA8, 
		 (byte)0x22, 
		 (byte)0x82, 
		 (byte)0x60, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0xAC, 
		 (byte)0x2C, 
		 (byte)0xC3, 
		 (byte)0x08, 
		 (byte)0x2A, 
		 (byte)0x83, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0x28, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x0C, 
		 (byte)0x2C, 
		 (byte)0xC2, 
		 (byte)0xA8, 
		 (byte)0x26, 
		 (byte)0x82, 
		 (byte)0x20, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x4C, 
		 (byte)0x38, 
		 (byte)0xC5, 
		 (byte)0x11, 
		 (byte)0x42, 
		 (byte)0x4D, 
		 (byte)0x20, 
		 (byte)0xC2, 
		 (byte)0x0B, 
		 (byte)0x30, 
		 (byte)0xAB, 
		 (byte)0x09, 
		 (byte)0xA0, 
		 (byte)0x8A, 
		 (byte)0x0D, 
		 (byte)0x20, 
		 (byte)0xD3, 
		 (byte)0x0E, 
		 (byte)0x31, 
		 (byte)0x44, 
		 (byte)0x50, 
		 (byte)0x93, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0x02, 
		 (byte)0xA8, 
		 (byte)0x2A, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x30, 
		 (byte)0x82, 
		 (byte)0xA8, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x0C, 
		 (byte)0x2C, 
		 (byte)0xC2, 
		 (byte)0xA8, 
		 (byte)0x22, 
		 (byte)0x83, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0x68, 
		 (byte)0x22, 
		 (byte)0x03, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0x68, 
		 (byte)0x34, 
		 (byte)0x83, 
		 (byte)0x0C, 
		 (byte)0x2C, 
		 (byte)0xC2, 
		 (byte)0xA8, 
		 (byte)0x26, 
		 (byte)0x83, 
		 (byte)0x48, 
		 (byte)0x30, 
		 (byte)0xC2, 
		 (byte)0xCC, 
		 (byte)0x2A, 
		 (byte)0x82, 
		 (byte)0x68, 
		 (byte)0x22, 
		 (byte)0x45, 
		 (byte)0x11, 
		 (byte)0x60, 
		 (byte)0x00},
		//STEP_1
		 {(byte)0x02, 
			 (byte)0x4A, 
			 (byte)0x3A, 
			 (byte)0x80, 
			 (byte)0x40, 
		     (byte)0x00, 
		     (byte)0x72, 
			 (byte)0xC9, 
			 (byte)0x30,
			 (byte)0xC0, 
			 (byte)0x00},
		//STEP_2
		 {(byte)0x02, 
	     (byte)0x4A, 
	     (byte)0x3A, 
	     (byte)0x80, 
	     (byte)0x40, 
	     (byte)0x00, 
	     (byte)0x72, 
	     (byte)0xC9, 
	     (byte)0x38, 
	     (byte)0xC0, 
	     (byte)0x00},
		//FIRE
		 {(byte)0x02, 
	    (byte)0x4A, 
	    (byte)0x3A, 
	    (byte)0x80, 
	    (byte)0x40, 
		     (byte)0x01, 
		     (byte)0x32, 
		     (byte)0x89, 
		     (byte)0x27, 
		     (byte) 0x02, 
		     (byte) 0xD0, 
		     (byte) 0x39, 
		     (byte) 0x03, 
		     (byte) 0x50, 
		     (byte) 0x31, 
		     (byte) 0x02, 
		     (byte) 0xB0, 
		     (byte) 0x23, 
		     (byte)0x00, 
		     (byte)0x00}
	};
	
	/**
	 * Stays true until enable is called; volatile, so a change made on one thread is seen by the
	 * next check on another.
	 */
	private volatile boolean muted = true; // Start muted
	/**
	 * A single Sound object, created by the first tone that plays and reused through init for
	 * every later tone.
	 */
	private Sound player = null;
	/**
	 * Priority id of the last tone started, which new requests are compared against to decide
	 * whether to interrupt.
	 */
	private volatile int playingId = 0;
	
	public boolean isSoundSupported() {
		return true; // Always supported, if this version of the audio routines has been loaded
	}

	public boolean isVibrationSupported() {
		return true; // Always supported, if this version of the audio routines has been loaded
	}
	
	/**
	 * Synchronise the setting of muted so the audio renderer can't be in undefined state
	 */
	private synchronized void setMuted(boolean muted) {
		this.muted = muted;		
	}
	
	public void disable() {
		// Muting first stops later play calls from starting a tone while the current one is being
		// stopped.
		setMuted(true /* Mute */);
		// player is still null if no tone has played yet, so there may be nothing to stop.
		if (player != null)
			player.stop();
		// Vibration is stopped even when sound never played.
		DeviceControl.stopVibra();
	}
	
	public void enable() {
		setMuted(false /* unmute */);
	}
	
	/**
	 * Play the tone described by 'tone', with priority id 'id'
	 * @param id - A higher id replaces the tone currently playing
	 * @param tone
	 */
	private void playTone(int id, byte[] tone) {
	  	try {
	  		// Only replace the current tone if the new id is higher, or the player is no longer playing
	  		if (!muted && isSoundSupported() && SaveCodec.isSoundEnabled()) {
	    		if (player == null) {
					player = new Sound(tone, Sound.FORMAT_TONE);
					// Gain is set only when the player is created; later tones loaded through init
					// keep this level.
					player.setGain(128); // Play at medium level
					player.play(1 /*play once*/);
					playingId = id;
				}
	    		else if (id > playingId || player.getState() != Sound.SOUND_PLAYING) {
					player.stop();
					player.init(tone, Sound.FORMAT_TONE);
					player.play(1 /*play once*/);
	    			playingId = id;
				}
	    	}
		}
		catch (Exception ex) {
   			// Resetting to 0 lets the next request with any positive id replace whatever the
   			// player is doing.
   			playingId = 0;
		}
	}

	/**
	 * Play the sound requested, unless a sound with a higher id is still playing
	 * @see GameListener#play(int, int)
	 */
	public void play(int id, int sound) {
		// sound must be from 0 to 13 to match the 14 rows of TONES; any other value throws
		// ArrayIndexOutOfBoundsException here, outside playTone's catch.
		byte[] tone = TONES[sound];
		if (tone != null)
			playTone(id, tone);
	}

	/**
	 * Vibrate
	 * @see GameListener#alert()
	 */
	public void alert() {
		// Only the stored vibration flag is checked, not muted, so alert still vibrates after
		// disable.
		if (SaveCodec.isVibrationEnabled()) {
	    	try { 				
				// Exceptions from the device call are swallowed, so a failing vibrator does not
				// reach the caller.
				DeviceControl.startVibra(100, 300);
			}
	    	catch (Exception ex) {
			}		
		}
	}
	
	/**
	 * Lights on, at full level
	 */
	public void lightsOn() {
        try  {
        	// Castle's constructor calls this right after creating the audio object; failures are
        	// ignored.
        	DeviceControl.setLights(0 /*light id*/, 100 /*light level, %*/);
        }
		catch(Exception ex) {		
		}		
	}
}
