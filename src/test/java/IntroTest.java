import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title intro plays after loading, ignores keys that do not leave it, and ends by itself. */
public class IntroTest {

	@Test
	public void theIntroLeadsToTheMainMenuByItself() {
		Emulator.start();
		assertTrue("intro shown", Emulator.waitFor("dropShadowOn", Boolean.TRUE, 5000));
		// UP must not leave the intro; toMenu leaves it with SELECT.
		Emulator.key("UP");
		Emulator.sleep(300);
		assertEquals("up does not leave the intro", Boolean.TRUE, Emulator.get("dropShadowOn"));
		// The intro must end within 5 s with no key pressed.
		assertTrue("intro over after 3.5 s", Emulator.waitFor("dropShadowOn", Boolean.FALSE, 5000));
		Emulator.sleep(300);
		// Screen 0 is the main menu.
		assertEquals("main menu", 0, ((int[]) Emulator.get("buttonActions"))[(Integer) Emulator.get("activeSlot")]);
		assertTrue("menu entries built", (Integer) Emulator.get("spriteCount") > 0);
	}
}
