// This entity represents a sprite
public class Sprite {
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int tile;
	public int counter;
	public int id;
	
	public Sprite() {
        x = 0;
        y = 0;
        dx = 0;
        dy = 0;
        tile = 0;
        counter = 0;
        id = -1;
	}
	
	public Sprite(int x, int y, int tile) {
        this.x = x;
        this.y = y;
        dx = 0;
        dy = 0;
        this.tile = tile;
        counter = 0;
        id = -1;
	}
	
	//######################################################################################
	// Return the internal variables, as a byte array.
	//######################################################################################
	public byte[] toBytes() {
        // Keeps only the low 8 bits of each of the seven fields, so x = 200 is stored as byte -56.
        return new byte[] { (byte) x, (byte) y, (byte) dx, (byte) dy,
                (byte) tile, (byte) counter, (byte) id }; 
	}
	
	//######################################################################################
	// Set the internal variables from a byte array.
	//######################################################################################
	public static Sprite fromBytes(byte[] values, int index) {
		// Reads seven bytes starting at index, so the array must hold at least index + 7 bytes.
		Sprite sprite = new Sprite();
		// The fields from x to counter come back sign-extended, so only values from -128 to 127
		// survive a round trip; an x of 200 returns as -56.
		sprite.x = values[index++];
        sprite.y = values[index++];
        sprite.dx = values[index++];
        sprite.dy = values[index++];
        sprite.tile = values[index++];
        sprite.counter = values[index++];
        // Masking gives id a range of 0 to 255, so the constructors' id of -1 returns as 255.
        sprite.id = values[index++] & 0xff; // Weapon ids are 128 - 131
		return sprite;
	}
}
