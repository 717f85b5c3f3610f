/*
 * Changes option rows on the options screen and checks both the values in flagBytes and the saved
 * record. It then plays a round with tilt control on, feeding the tilt reading through the accel.x
 * system property.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Option rows change and save their values; with tilt control on, the reading steers. */
public class OptionsTest {

	static byte option(int i) {
		return ((byte[]) Emulator.get("flagBytes"))[i];
	}

	static int velocityX() {
		return ((Integer) Emulator.get("velocityX")).intValue();
	}

	@Test
	public void optionRowsAndTilt() {
		Emulator.toMenu();
		Emulator.key("DOWN");
		Emulator.key("SELECT");
		assertEquals("tilt control is on by default", 1, option(0));
		Emulator.tap(16);
		assertEquals("tips off", 0, option(4));
		// Row 13 steps its mode from 0 to 1 to 2 and back to 0, so the third tap returns it to 0.
		Emulator.tap(13);
		Emulator.tap(13);
		assertEquals("shooting mode stepped twice", 2, option(3));
		Emulator.tap(13);
		assertEquals("and round again", 0, option(3));
		assertEquals("saved at once", 0, Emulator.record("ropt")[4]);
		Emulator.key("SOFT2");

		System.setProperty("accel.x", "-500");
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		Emulator.sleep(500);
		assertEquals("no tips once they are off", Boolean.FALSE, Emulator.get("bannerVisible"));
		// A negative x reading drives velocityX positive, and a positive reading drives it
		// negative.
		assertTrue("tilted one way it drifts right", PlayTest.steers(1));
		System.setProperty("accel.x", "500");
		assertTrue("and left the other way", PlayTest.steers(-1));
		Emulator.press("RIGHT");
		Emulator.sleep(300);
		assertTrue("keys do not steer while tilt is on", velocityX() < 0);
		Emulator.release("RIGHT");
		System.clearProperty("accel.x");
		// Placing the character far below the screen ends the round, after which the stored
		// reading must be back to 0.
		Emulator.set("ballY", Integer.valueOf(-(400 << 11)));
		assertTrue(Emulator.waitFor("awaitingResult", Boolean.TRUE, 4000));
		assertEquals("the reading is reset when the round ends", 0, Emulator.get("tiltReading"));
	}
}
