import org.junit.Before;

/**
 * A test of Castle: it starts afresh before each test, and plays a new game when asked.
 */
public abstract class Playing {
	protected GameScreen game;
	protected Sprite player;

	/**
	 * Each test starts Castle afresh, with empty stores.
	 */
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	/**
	 * game and player stay null until this runs, and number needs game.
	 */
	protected void play() throws Exception {
		game = Phone.newGame();
		player = (Sprite) Phone.field(game, "player");
	}

	protected int number(String name) {
		return Phone.number(game, name);
	}
}
