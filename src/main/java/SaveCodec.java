import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings store with four records: 1 sound flag, 2 vibration flag, 3 saved game, 4 high score.
 * Each public call opens and closes the store, so store is null between calls.
 */
public class SaveCodec {
	private static final byte[] ON_MARKER = new byte[] {(byte)'T', (byte)'F' };
	private static RecordStore store = null;
	
	/**
	 * True if sound is enabled (default), false if disabled
	 */
	public static boolean isSoundEnabled() {
		return readFlag(1);
	}

	/**
	 * True if vibration is enabled (default), false if disabled
	 */
	public static boolean isVibrationEnabled() {
		return readFlag(2);
	}
	
	/**
	 * An empty record 3 means there is no saved game, which is what clearGame writes.
	 */
	public static synchronized boolean hasSavedGame() {
		try {
			int size;

			openStore();
			size = store.getRecordSize(3);
			closeStore();	
			return (size > 0);
		}
		catch (Exception e) {
			// Any failure deletes the whole store, including both flags and the high score.
			resetStore();
			return false;
		}
	}
	
	/**
	 * data must be large enough for the record; otherwise getRecord throws, the store is deleted,
	 * and 0 is returned.
	 */
	public static synchronized int readGame(byte[] data) {
		try {
			int size;
			
			openStore();
			size = store.getRecord(3, data, 0);
			closeStore();
			return size;
		}
		catch (Exception e) {
			resetStore();
		}
		return 0;
	}
	
	public static synchronized int readHighScore() {
		try {
			int score;

			openStore();
			// Record 4 is four bytes, least significant first.
			score = readInt(store.getRecord(4), 0);
			closeStore();
			return score;
		}
		catch (Exception e) {
			resetStore();
		}
		return 0;
	}
	
	/**
	 * Set sound on (set true) or off (set false)
	 */
	public static void setSoundEnabled(boolean enabled) {
		writeFlag(1, enabled);
	}

	/**
	 * Set vibration on (set true) or off (set false)
	 */
	public static void setVibrationEnabled(boolean enabled) {
		writeFlag(2, enabled);
	}

	public static synchronized void writeGame(byte[] data, int length) {
		try {
			openStore();
			store.setRecord(3, data, 0, length);
			closeStore();
		}
		catch (Exception e) {
			resetStore();
		}
	}
	
	public static void clearGame() {
		// An empty record makes hasSavedGame return false.
		writeGame(new byte[0], 0); // setRecord takes no null data
	}
	
	public static synchronized void writeHighScore(int highScore) {
		try {
			openStore();
			store.setRecord(4, intToBytes(highScore), 0, 4);
			closeStore();
		}
		catch (Exception e) {
			resetStore();
		}
	}
	
	//#######################################################################
	// Write a flag, using 'T' if true, 'F' if false
	//#######################################################################
	private static synchronized void writeFlag(int index, boolean value) {
		try {
			openStore();
			// Writes one byte from ON_MARKER: offset 0 ('T') for true, offset 1 ('F') for false.
			store.setRecord(index, ON_MARKER, (value ? 0 : 1), 1);
			closeStore();
		}
		catch (Exception e) {
			resetStore();
		}
	}
	
	//#######################################################################
	// Is a flag true or not?
	//#######################################################################
	private static synchronized boolean readFlag(int index) {
		try {
			boolean value = false;
			byte[] record;

			openStore();
			record = store.getRecord(index);
			// The result is true only for a single 'T' byte. A missing, longer or unreadable
			// record reads as false.
			if (record != null && record.length == 1) {
				value = (record[0] == ON_MARKER[0]);
			}
			closeStore();
			return value;
		}
		catch (Exception e) {
			resetStore();
			return false;
		}
	}
	
	//#######################################################################
	// Open the data store.
	//#######################################################################
	private static void openStore() {
        // If opening throws, resetStore leaves store null, so the caller's next store access
        // throws and its catch returns the default.
        try {
			// If the initial open fails, make sure the settings are deleted
			if (store == null)
				store = RecordStore.openRecordStore("Settings", true);
	        
	        // Force the creation of the opening state
			int count = store.getNumRecords();
			// Any count other than 4 means the layout is unknown, so the store is rebuilt.
			if (count != 4) {
				if (count != 0) {
					// Wrong number of records. Delete and create a clean record store
					resetStore();
					
					// Now try again to open the records
					store = RecordStore.openRecordStore("Settings", true);
			    }
				
		        // A newly created store numbers records from 1, so the order of these four adds
		        // fixes the record ids used above.
		        store.addRecord(ON_MARKER, 0, 1); // Flag [1] = Sound on ?
		        store.addRecord(ON_MARKER, 0 , 1); // Flag [2] = Vibrate on ?
		        store.addRecord(null, 0 , 0); // Record [3] = Last position of game
		        store.addRecord(intToBytes(0), 0, 4); // Record [4] = High Score
			}
		}
		catch (RecordStoreException ex) {
			// Delete and create them
			resetStore();
		}
	}
	
	//#######################################################################
	// Close the data store. This doesn't clear the data!
	//#######################################################################
	private static void closeStore() {
		try {
			// store is set to null only after a successful close; resetStore clears it regardless.
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		}
		catch (RecordStoreException ex) {
		}
	}
	
	//#######################################################################
	// Reset the store - which clears all the data
	//#######################################################################
	private static void resetStore() {
		try {
			closeStore();
			// Deleting requires the store to be closed first.
			RecordStore.deleteRecordStore("Settings");
		}
		catch (RecordStoreException ex2) {
			// Ignore
		}
		store = null;
	}
	
	public static byte toByte(boolean value) {
		return (byte) (value ? 1 : 0);
	}

	// Convert an integer to 4 bytes, least significant first
	public static byte[] intToBytes(int value) {
	    byte[] result = new byte[4];
	    
	    writeInt(result, 0, value);
	    return result;
	}

	// Write an integer as 4 bytes, least significant first
	public static int writeInt(byte[] buffer, int offset, int value) {
	    // Example: 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00. The unsigned shift keeps
	    // negative values exact in four bytes.
	    for (int i = 0; i < 4; i++) {
	        buffer[offset++] = ((byte) (value & 0xff));
	        value >>>= 8;
	    }
	    // Returns the bytes written so callers can advance their offset.
	    return 4;
	}

	public static boolean toBoolean(byte value) {
		return (value != 0);
	}

	public static int readInt(byte[] buffer, int offset) {
		int value = 0;
	    
	    for (int i = 0; i < 4; i++) {
	        // The & 0xff stops a byte such as 0x80 from sign-extending into a negative term.
	        value += (buffer[offset++] & 0xff) << (i * 8);
	    }
	    return value;
	}

}
