/*
 * Turns the emulated screen to 320x240 at the menu and back to 240x320 during a round. It checks
 * that the new width is laid out once and kept in animTick3, that frames keep running, and that
 * the round is paused by the new layout and can then be resumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A size change lays the menu and the round out again, once, and both stay usable. */
public class ResizeTest {

	static int i(String field) {
		return ((Integer) Emulator.get(field)).intValue();
	}

	@Test
	public void aNewScreenSizeIsLaidOutOnce() {
		Emulator.toMenu();
		Emulator.resize(320, 240);
		assertEquals(320, i("screenWidth"));
		assertEquals("the width laid out is remembered", 320, i("animTick3"));
		assertTrue("side margins on a wide screen", i("sideMargin") > 0);
		assertTrue("the menu is built again", Emulator.call("findSprite", 8) >= 0);
		// cameraRow advances once per frame, so a rise over 500 ms shows the loop is running while
		// the width stays laid out only once.
		int frame = i("cameraRow");
		Emulator.sleep(500);
		assertTrue("frames go on", i("cameraRow") > frame);
		assertEquals("and are not laid out again", 320, i("animTick3"));
		Emulator.tap(8);
		assertTrue("the menu stays usable", Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		PlayTest.closeTips();

		Emulator.resize(240, 320);
		assertEquals(0, i("sideMargin"));
		assertTrue("a round in play is paused by the new layout", Emulator.waitFor("dragEnabled2", Boolean.FALSE, 2000));
		Emulator.tap(8);
		assertTrue("and resumes", Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
	}
}
