import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class BattlesTest {
	/** A new game taken by quick skips to level 2's scene, which saves the game on its start. */
	static Phone levelTwo(int soundKey) throws Exception {
		Phone phone = new Phone().toMenu(soundKey);
		phone.press(Phone.SELECT);
		phone.waitForScreen(4, 30);
		LevelsTest.ok(phone);
		for (int level = 1; level <= 2; level++) {
			phone.waitFor("a scene", 20, () -> (Boolean) phone.get("inEvent"));
			Thread.sleep(1100);
			phone.press('0', 5);
			int next = level;
			phone.waitFor("level " + next, 20, () -> phone.num("levelIndex") == next);
		}
		phone.waitFor("level 2's scene", 20, () -> (Boolean) phone.get("inEvent"));
		return phone;
	}

	/** Plays the running scene of level 2 into the player's turn: Qingyi against two Yaksha. */
	static Phone battle(Phone phone) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while ((Boolean) phone.get("inEvent") && System.currentTimeMillis() < end) {
			if (phone.num("drawMode") == 3) phone.press(Phone.DOWN).press(Phone.SELECT);
			else Thread.sleep(50);
		}
		phone.waitFor("the unit menu", 20, () -> phone.num("gameState") == 0 && !(Boolean) phone.get("inEvent"));
		return phone;
	}

	static Phone battle() throws Exception {
		return battle(levelTwo(Phone.RIGHT_SOFT));
	}

	static Object unit(Phone phone, String list, int index) throws Exception {
		return ((Vector) phone.get(list)).elementAt(index);
	}

	static int num(Object unit, String name) throws Exception {
		return ((Number) Phone.field(unit, name)).intValue();
	}

	static String message(Phone phone) throws Exception {
		return String.join("", (String[]) phone.get("messageLines"));
	}

	static void waitForState(Phone phone, int state) throws Exception {
		phone.waitFor("game state " + state + " (now " + phone.num("gameState") + ")", 30, () -> phone.num("gameState") == state);
	}

	/** Moves Qingyi from (6,15) one cell down-left, to (6,16), where -17 at (7,18) stands two cells down-right. */
	static void moveDownLeft(Phone phone) throws Exception {
		phone.press(Phone.DOWN).press(Phone.LEFT).press(Phone.SELECT);
		waitForState(phone, 1);
	}

	@Test
	public void playerTurnMenuMoveReturnAndRest() throws Exception {
		Phone phone = battle();
		Object hero = phone.get("hero");
		byte[][] marked = (byte[][]) phone.get("map.markedCells");
		phone.press(Phone.DOWN);
		assertEquals(6, phone.num("gameState"));
		assertEquals(1, marked[6][16]);
		assertEquals(0, marked[6][20]);
		phone.press(Phone.LEFT, 4).press(Phone.SELECT);
		assertEquals("no walk outside the reach", 6, phone.num("gameState"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.num("gameState"));
		moveDownLeft(phone);
		assertEquals(6, num(hero, "tileX"));
		assertEquals(16, num(hero, "tileY"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("gameState"));
		assertEquals(15, num(hero, "tileY"));
		phone.press(Phone.LEFT);
		assertEquals("Rest: the enemy's turn follows the only unit", 18, phone.num("gameState"));
		phone.destroy();
	}

	@Test
	public void attackHurtsByFacingAndAKillGivesExpMpAndLevelUp() throws Exception {
		Phone phone = battle();
		Object hero = phone.get("hero");
		phone.press(Phone.UP).press(Phone.UP);
		assertEquals("There's no enemy in the attack zone!", message(phone));
		phone.press(Phone.DOWN);
		moveDownLeft(phone);
		phone.press(Phone.UP).press(Phone.UP);
		assertEquals(7, phone.num("gameState"));
		Object target = phone.get("focusUnit");
		assertEquals(-17, num(target, "kind"));
		phone.press(Phone.SELECT);
		waitForState(phone, 18);
		int[] byFacing = {num(hero, "attack"), num(hero, "attack") / 2, num(hero, "attack") / 3};
		int facing = num(hero, "facing"), targetFacing = num(target, "facing");
		// from behind (same facing) all of it, face to face (0-1, 2-3) a third, from the side half
		int damage = byFacing[facing == targetFacing ? 0 : (facing ^ 1) == targetFacing ? 2 : 1];
		int lost = 10 - num(target, "hp");
		assertTrue(lost + " by " + damage, lost == damage || lost == 2 * damage);
		phone.destroy();

		Phone again = battle();
		Object strong = again.get("hero");
		moveDownLeft(again);
		again.press(Phone.UP).press(Phone.UP);
		Phone.set(again.get("focusUnit"), "hp", (byte) 1);
		Phone.set(strong, "exp", (byte) 9);
		again.press(Phone.SELECT);
		again.waitFor("Level up!", 30, () -> again.num("drawMode") == 6);
		assertEquals(9 + 3, num(strong, "exp"));
		assertEquals(20 + 2, num(strong, "mp"));
		assertEquals(2, num(strong, "level"));
		again.waitFor("the level's stats", 30, () -> again.num("drawMode") == 4);
		assertEquals(30, num(strong, "hp"));
		assertEquals(10, num(strong, "attack"));
		assertEquals(1, ((Vector) again.get("map.activeSprites")).size());
		again.destroy();
	}

	@Test
	public void trapCostsMpAndCursesTheEnemyThatStepsOnIt() throws Exception {
		Phone phone = battle();
		Object hero = phone.get("hero");
		Phone.set(hero, "mp", (byte) 9);
		phone.press(Phone.UP).press(Phone.LEFT);
		assertEquals("Not enough MP!", message(phone));
		Phone.set(hero, "mp", (byte) 20);
		phone.press(Phone.LEFT);
		assertEquals(-2, phone.num("gameState"));
		phone.press(Phone.SELECT);
		assertEquals("You can not make a trap!", message(phone));
		// -17 ends its walk on the cell down-left of Qingyi
		phone.press(Phone.LEFT).press(Phone.SELECT);
		assertEquals("Trap made!", message(phone));
		assertEquals(10, num(hero, "mp"));
		assertEquals(3, ((byte[][]) phone.get("map.decorations"))[6][16]);
		Object enemy = unit(phone, "map.activeSprites", 0);
		phone.waitFor("the trap's effect", 30, () -> phone.num("gameState") == 25);
		assertTrue((Boolean) Phone.field(enemy, "cursed"));
		assertEquals(0, ((byte[][]) phone.get("map.decorations"))[6][16]);
		phone.destroy();
	}

	@Test
	public void petHitsTheChosenEnemy() throws Exception {
		Phone phone = battle();
		phone.press(Phone.UP).press(Phone.RIGHT);
		assertEquals(-3, phone.num("gameState"));
		Object target = phone.get("focusUnit");
		phone.press(Phone.SELECT);
		assertEquals(14, phone.num("gameState"));
		waitForState(phone, 18);
		assertEquals(10 - 5, num(target, "hp"));
		phone.destroy();
	}

	@Test
	public void enemiesWalkToTheHeroAndAttackThenItIsThePlayersTurn() throws Exception {
		Phone phone = battle();
		Object hero = phone.get("hero");
		phone.press(Phone.RIGHT);
		assertEquals(18, phone.num("gameState"));
		waitForState(phone, 17);
		assertTrue(num(hero, "hp") < 20);
		Object first = unit(phone, "map.activeSprites", 0);
		assertEquals(6, num(first, "tileX"));
		assertEquals(16, num(first, "tileY"));
		waitForState(phone, 0);
		phone.destroy();
	}

	@Test
	public void theLastEnemysFallWinsAndThePartysFallLoses() throws Exception {
		Phone phone = battle();
		phone.call(unit(phone, "map.activeSprites", 1), "remove", true);
		moveDownLeft(phone);
		phone.press(Phone.UP).press(Phone.UP);
		Phone.set(phone.get("focusUnit"), "hp", (byte) 1);
		phone.press(Phone.SELECT);
		phone.waitForScreen(6, 30);
		phone.press(Phone.SELECT);
		phone.waitFor("level 3's story", 30, () -> phone.num("levelIndex") == 3 && phone.num("screenMode") == 4);
		phone.destroy();

		Phone lost = battle();
		for (int key : new int[] {Phone.SELECT, Phone.RIGHT_SOFT}) {
			Phone.set(lost.get("hero"), "hp", (byte) 1);
			lost.press(Phone.RIGHT);
			lost.waitForScreen(5, 30);
			lost.waitFor("the screen drawn", 5, () -> (Boolean) lost.get("renderReady"));
			lost.press(key);
			if (key == Phone.SELECT) {
				lost.waitFor("level 2 again", 30, () -> (Boolean) lost.get("inEvent"));
				battle(lost);
				assertEquals(20, num(lost.get("hero"), "hp"));
			}
		}
		lost.waitForScreen(3, 30);
		lost.destroy();
	}

	@Test
	public void resumeContinuesTheSavedLevelWithTheSavedStats() throws Exception {
		Phone first = levelTwo(Phone.RIGHT_SOFT);
		first.call(first.canvas, "saveRecord", "-14", "level", "8");
		first.destroy();
		Phone phone = new Phone(first).toMenu(Phone.RIGHT_SOFT);
		assertEquals("2", phone.call(phone.canvas, "readRecord", "rms", "plan"));
		phone.press(Phone.DOWN).press(Phone.SELECT);
		phone.waitFor("level 2's scene", 30, () -> phone.num("levelIndex") == 2 && (Boolean) phone.get("inEvent"));
		battle(phone);
		Object hero = phone.get("hero");
		assertEquals(8, num(hero, "level"));
		assertEquals(3, num(hero, "trapId"));
		assertEquals(1, num(hero, "petId"));
		assertEquals(20, num(hero, "mp"));
		phone.destroy();
	}

	@Test
	public void pauseStopsTheMusicResumesAndQuitsToTheMenu() throws Exception {
		Phone phone = levelTwo(Phone.SELECT);
		Player music = MenusTest.promptPlayer(phone);
		assertEquals(Player.STARTED, music.getState());
		phone.press(Phone.LEFT_SOFT);
		assertTrue((Boolean) phone.get("paused"));
		assertTrue(music.getState() != Player.STARTED);
		phone.press(Phone.SELECT);
		assertFalse((Boolean) phone.get("paused"));
		assertEquals(Player.STARTED, music.getState());
		phone.press(Phone.LEFT_SOFT).press(Phone.UP).press(Phone.SELECT);
		assertEquals(7, phone.num("screenMode"));
		phone.press(Phone.SELECT);
		phone.waitForScreen(3, 30);
		phone.destroy();
	}

	@Test
	public void fourQuickZerosEndTheSceneThenWinTheBattle() throws Exception {
		Phone phone = levelTwo(Phone.RIGHT_SOFT);
		for (int i = 0; i < 4; i++) {
			Thread.sleep(1100);
			phone.press('0');
		}
		assertTrue("slow presses don't skip", (Boolean) phone.get("inEvent"));
		Thread.sleep(1100);
		phone.press('0', 5);
		assertFalse((Boolean) phone.get("inEvent"));
		assertEquals(17, phone.num("gameState"));
		Thread.sleep(1100);
		phone.press('0', 5);
		assertEquals(6, phone.num("screenMode"));
		phone.destroy();
	}
}
