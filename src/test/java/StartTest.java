import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The MIDlet starts GameScreen's thread, which loads the data files and paints the game. */
public class StartTest {

	@Test
	public void loadsTheDataAndPaints() {
		Emulator.start();
		int highest = 0;
		// Samples the loading square's y at most 2000 times, 2 ms apart, and stops once the data
		// is loaded.
		for (int t = 0; t < 2000 && !Boolean.TRUE.equals(Emulator.get("assetsReady")); t++) {
			highest = Math.max(highest, ((Integer) Emulator.get("loadingBallY")).intValue());
			Emulator.sleep(2);
		}
		assertTrue("assets loaded", Emulator.waitFor("assetsReady", Boolean.TRUE, 5000));
		assertTrue("the loading screen's square bounced", highest > 0);
		assertEquals(841, ((short[]) Emulator.get("indexTable")).length);
		assertNotNull("loading text", ((String[]) Emulator.get("labels"))[26]);
		assertNotNull("first frame group", ((Object[]) Emulator.get("loadedFrames"))[0]);
		// Gives the game time to paint past the loading screen before the pixel is checked.
		Emulator.sleep(500);
		BufferedImage screen = Emulator.screenshot();
		// the game's own background colour, not the emulator's blank screen
		assertEquals(0xF4EFEA, screen.getRGB(screen.getWidth() / 2, screen.getHeight() - 1) & 0xFFFFFF);
	}
}
