import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
	static boolean muted(Phone phone) throws Exception {
		return (Boolean) Phone.field(phone.gameClass("MidiPlayer"), "muted");
	}

	static Player promptPlayer(Phone phone) throws Exception {
		return ((Player[]) Phone.field(phone.gameClass("MidiPlayer"), "players"))[0];
	}

	@Test
	public void soundOnPlaysThePromptMusicAndSettingsTogglesIt() throws Exception {
		Phone phone = new Phone();
		phone.toMenu(Phone.SELECT);
		assertFalse(muted(phone));
		assertEquals(Player.STARTED, promptPlayer(phone).getState());
		phone.press(Phone.DOWN, 2).press(Phone.SELECT);
		assertEquals(8, phone.num("screenMode"));
		phone.press(Phone.SELECT);
		assertTrue(muted(phone));
		assertTrue(promptPlayer(phone).getState() != Player.STARTED);
		phone.press(Phone.SELECT);
		assertFalse(muted(phone));
		phone.destroy();

		Phone silent = new Phone();
		silent.toMenu(Phone.RIGHT_SOFT);
		assertTrue(muted(silent));
		assertTrue(promptPlayer(silent).getState() != Player.STARTED);
		silent.destroy();
	}

	@Test
	public void controlsModeIsSavedAndReadBackAtTheNextStart() throws Exception {
		Phone phone = new Phone();
		phone.toMenu(Phone.RIGHT_SOFT);
		assertTrue((Boolean) phone.get("useAltControls"));
		phone.press(Phone.DOWN, 2).press(Phone.SELECT).press(Phone.RIGHT).press(Phone.SELECT);
		assertFalse((Boolean) phone.get("useAltControls"));
		phone.destroy();

		Phone again = new Phone(phone);
		assertNotSame(phone.gameClass("GameCanvas"), again.gameClass("GameCanvas"));
		again.toMenu(Phone.RIGHT_SOFT);
		assertFalse((Boolean) again.get("useAltControls"));
		again.destroy();
	}

	@Test
	public void helpAndAboutTurnPagesAndGoBack() throws Exception {
		Phone phone = new Phone();
		phone.toMenu(Phone.RIGHT_SOFT);
		for (int item : new int[] {2, 4}) {
			while (phone.num("menuCursor") != item) phone.press(Phone.DOWN);
			phone.press(Phone.SELECT);
			assertEquals(8, phone.num("screenMode"));
			Object text = phone.get("textView");
			assertTrue(((Number) Phone.field(text, "totalPages")).intValue() > 1);
			phone.press(Phone.DOWN);
			assertEquals(1, Phone.field(text, "pageIndex"));
			phone.press(Phone.UP);
			assertEquals(0, Phone.field(text, "pageIndex"));
			phone.press(Phone.RIGHT_SOFT);
			assertEquals(3, phone.num("screenMode"));
		}
		phone.destroy();
	}

	@Test
	public void quitAsksThenDestroysTheMidlet() throws Exception {
		Phone phone = new Phone();
		phone.toMenu(Phone.RIGHT_SOFT);
		while (phone.num("menuCursor") != 5) phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(7, phone.num("screenMode"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, phone.num("screenMode"));
		phone.press(Phone.SELECT);
		assertEquals(7, phone.num("screenMode"));
		phone.press(Phone.SELECT);
		phone.waitFor("the MIDlet to be destroyed", 5, () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
	}
}
