// This entity represents a sprite
public class Sprite {
	public int posX;
	public int posY;
	public int health;
	public int treasure;
	public int ammo;
	public int weapon;
	public int lastRoom;
	
	public Sprite() {
        posX = 0;
        posY = 0;
        health = 0;
        treasure = 0;
        ammo = 0;
        weapon = 0;
        lastRoom = -1;
	}
	
	public Sprite(int posX, int posY, int ammo) {
        this.posX = posX;
        this.posY = posY;
        health = 0;
        treasure = 0;
        this.ammo = ammo;
        weapon = 0;
        lastRoom = -1;
	}
	
	//######################################################################################
	// Return the internal variables, as a byte array.
	//######################################################################################
	public byte[] toBytes() {
        return new byte[] { (byte) posX, (byte) posY, (byte) health, (byte) treasure,
                (byte) ammo, (byte) weapon, (byte) lastRoom }; 
	}
	
	//######################################################################################
	// Set the internal variables from a byte array.
	//######################################################################################
	public static Sprite fromBytes(byte[] values, int index) {
		Sprite sprite = new Sprite();
		sprite.posX = values[index++];
        sprite.posY = values[index++];
        sprite.health = values[index++];
        sprite.treasure = values[index++];
        sprite.ammo = values[index++];
        sprite.weapon = values[index++];
        sprite.lastRoom = values[index++];
		return sprite;
	}
}
