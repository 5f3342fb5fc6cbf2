/**
 * Lets Castle attach a GameControl through one cast, whichever canvas type createCanvas returned.
 */
public interface ListenerHost {
	void setListener(GameControl listener);
}
