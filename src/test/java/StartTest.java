import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoThenLoadingThenSoundPromptThenMainMenu() throws Exception {
		Phone phone = new Phone();
		assertEquals(0, phone.num("screenMode"));
		phone.waitForScreen(1, 10);
		phone.waitForSoundPrompt();
		phone.press(Phone.SELECT);
		phone.waitForScreen(13, 5);
		phone.press('5');
		phone.waitForScreen(3, 5);
		assertArrayEquals(new String[] {"New Game", "Resume", "Help", "Settings", "About", "Quit"}, (Object[]) phone.get("mainMenuItems"));
		phone.destroy();
	}
}
