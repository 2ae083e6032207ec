import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

public class LevelsTest {
	/** Party and enemies each battle level's scene leaves on the map (kinds, sorted). */
	static final int[][][] BATTLES = {null, null, {{-14}, {-18, -17}}, null, {{-7, -6}, {-11}},
		{{-7, -6, -5}, {-23, -17, -11}}, {{-14, -6, -5}, {-16, -13, -10}}, {{-14, -5}, {-16, -15, -13, -8}},
		{{-14, -5}, {-22, -13, -10, -8}}};

	/** From New Game to the story page of level 0 (screen 4), or to the overwrite prompt (9) when a save exists. */
	static Phone newGame(Phone earlier) throws Exception {
		Phone phone = new Phone(earlier).toMenu(Phone.RIGHT_SOFT);
		phone.press(Phone.SELECT);
		return phone;
	}

	/** Plays the current level's scene with only the page key and OK, until it hands over to the next level or to the battle. */
	static void playScene(Phone phone, int level) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (phone.num("levelIndex") == level && !(Boolean) phone.get("sceneEnded")) {
			assertTrue("level " + level + "'s scene ends", System.currentTimeMillis() < end);
			if (phone.num("screenMode") == 4) phone.press(Phone.SELECT);
			else if (phone.num("screenMode") == 2 && phone.num("drawMode") == 3) phone.press(Phone.DOWN).press(Phone.SELECT);
			else Thread.sleep(50);
		}
	}

	static int[] kinds(Phone phone, String list) throws Exception {
		Vector units = (Vector) phone.get(list);
		int[] kinds = new int[units.size()];
		for (int i = 0; i < kinds.length; i++) {
			assertFalse((Boolean) Phone.field(units.elementAt(i), "removed"));
			kinds[i] = ((Number) Phone.field(units.elementAt(i), "kind")).intValue();
		}
		Arrays.sort(kinds);
		return kinds;
	}

	/** OK, once the screen has been drawn (paged text screens take no key before). */
	static void ok(Phone phone) throws Exception {
		phone.waitFor("the screen drawn", 5, () -> (Boolean) phone.get("renderReady"));
		phone.press(Phone.SELECT);
	}

	/** The text on the paged text screen, its wrapped lines (each keeps its space) joined again. */
	static String text(Phone phone) throws Exception {
		return String.join("", (String[]) phone.get("textView.lines"));
	}

	/** Plays level 'level' (the story page, if any, and the scene) into the player's turn and wins it with the quick skip. */
	static void winBattle(Phone phone, int level) throws Exception {
		playScene(phone, level);
		assertEquals(level, phone.num("levelIndex"));
		assertFalse((Boolean) phone.get("inEvent"));
		int state = phone.num("gameState");
		assertTrue("Your turn! (" + state + ")", state == 17 || state == 0);
		assertArrayEquals(BATTLES[level][0], kinds(phone, "map.pendingSprites"));
		assertArrayEquals(BATTLES[level][1], kinds(phone, "map.activeSprites"));
		phone.press('0', 5);
		phone.waitForScreen(6, 10);
	}

	@Test
	public void newGameShowsTheStoryThenLevelZeroAndAsksFirstWhenASaveExists() throws Exception {
		Phone phone = newGame(null);
		phone.waitForScreen(4, 30);
		assertTrue(text(phone).startsWith("The mysterious starlight"));
		ok(phone);
		phone.waitFor("level 0's scene", 10, () -> (Boolean) phone.get("inEvent"));
		assertEquals(2, phone.num("screenMode"));
		assertEquals(0, phone.num("levelIndex"));
		phone.destroy();

		Phone again = newGame(phone);
		assertEquals(9, again.num("screenMode"));
		again.press(Phone.RIGHT_SOFT);
		assertEquals(3, again.num("screenMode"));
		again.destroy();
	}

	@Test
	public void everyLevelsScenePlaysToItsEndWithOnlyOkAndThePageKeys() throws Exception {
		int errors = Phone.errors.size();
		Phone phone = newGame(null);
		for (int level = 0; level <= 8; level++) {
			if (BATTLES[level] == null) {
				int next = level + 1;
				playScene(phone, level);
				phone.waitFor("level " + next, 10, () -> phone.num("levelIndex") == next);
				continue;
			}
			winBattle(phone, level);
			if (level < 8) phone.press(Phone.SELECT);
		}
		// a phone destroyed by an earlier test may still report its interrupted game loop
		String printed = Phone.errors.toString().substring(errors).replace("InterruptedException: sleep interrupted", "");
		assertFalse(printed, printed.contains("Exception"));
		phone.destroy();
	}

	@Test
	public void spriteBoundsSpanEachAnimationsFramesAndAMapWithNoObjectsKeepsItsVoidBlocked() throws Exception {
		Phone phone = new Phone();
		phone.waitForSoundPrompt();
		// the test's own data files join the suite's
		((MIDletClassLoader) phone.midlet.getClass().getClassLoader()).addURL(LevelsTest.class.getProtectionDomain().getCodeSource().getLocation());
		// animation 0: one frame 10 px wide at x 0; animation 1: frames over x 5..15, then x 3..23
		Object sprite = phone.gameClass("AnimatedSprite").getConstructor(String.class, String.class)
			.newInstance("/res/bounds.dat", "/res/rect.png");
		assertArrayEquals(new short[] {0, 10, 5, 3, 20, 10}, (short[]) Phone.field(sprite, "bounds"));
		// a 2x2 map, its cell (1,0) void, with no objects placed
		Object map = phone.gameClass("TileMap").getConstructors()[0].newInstance(phone.canvas);
		phone.call(map, "loadTileSheet", phone.canvas, "/res/0.mpd");
		phone.call(map, "loadMap", "/res/empty.bin", 0, false);
		assertFalse((Boolean) phone.call(map, "isBlocked", 0, 0, false, false));
		assertTrue((Boolean) phone.call(map, "isBlocked", 1, 0, false, false));
		phone.destroy();
	}

	@Test
	public void winningLevelEightShowsTheEndingAndTheClosingLinesThenTheMenu() throws Exception {
		Phone saver = new Phone().toMenu(Phone.RIGHT_SOFT);
		saver.call(saver.canvas, "saveRecord", "rms", "record", "0");
		saver.call(saver.canvas, "saveRecord", "rms", "plan", "8");
		saver.destroy();
		Phone phone = new Phone(saver).toMenu(Phone.RIGHT_SOFT);
		phone.press(Phone.DOWN).press(Phone.SELECT);
		winBattle(phone, 8);
		phone.press(Phone.SELECT);
		assertEquals(12, phone.num("screenMode"));
		assertTrue(text(phone).startsWith("Huanmie was defeated"));
		ok(phone);
		assertEquals(12, phone.num("screenMode"));
		assertTrue(text(phone).startsWith("Thank you for your support."));
		ok(phone);
		phone.waitForScreen(3, 10);
		phone.destroy();
	}
}
