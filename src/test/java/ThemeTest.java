/*
 * Drives the main menu's theme carousel with keys and pointer drags, reading the selected theme
 * from byte 5 of the flag bytes, then starts rounds to check the round plays that theme. It ends
 * by checking that the same byte 5 is written to the "ropt" record when the game stops. Each round
 * is left through the pause menu before the carousel is stepped again, so the steps must run in
 * this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The carousel on the main menu picks the theme a round is played in, and the choice is saved. */
public class ThemeTest {

	static int theme() {
		return ((byte[]) Emulator.get("flagBytes"))[5];
	}

	/** A slow drag across the carousel, held still before the release so it does not fling. */
	static void dragLeft() {
		// The press lands 40 pixels below the screen Y of sprite 14, so the drag row follows the
		// menu's layout.
		int y = Emulator.call("getScreenY", Emulator.call("findSprite", 14)) + 40;
		Emulator.pointerPressed(200, y);
		for (int x = 180; x >= 60; x -= 20) {
			Emulator.sleep(40);
			Emulator.pointerDragged(x, y);
		}
		Emulator.sleep(300);
		Emulator.pointerReleased(60, y);
		Emulator.sleep(800);
	}

	@Test
	public void keysAndADragPickTheTheme() {
		Emulator.toMenu();
		assertEquals(0, theme());
		Emulator.key("RIGHT");
		Emulator.sleep(700);
		assertEquals("right steps the carousel", 1, theme());
		Emulator.key("LEFT");
		Emulator.key("LEFT");
		Emulator.sleep(700);
		// From 1, two steps left pass 0 and wrap round to 4.
		assertEquals("it wraps round", 4, theme());

		dragLeft();
		// The drag wraps the same way, from 4 to 0.
		assertEquals("a drag to the left shows the next theme", 0, theme());
		dragLeft();
		assertEquals(1, theme());

		Emulator.tap(8);
		assertTrue("a round starts", Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		Emulator.sleep(500);
		assertEquals("played in the chosen theme", 1, Emulator.get("sceneType"));
		assertEquals(Boolean.TRUE, Emulator.get("ambientActive"));
		assertTrue("the theme's scenery is loaded", ((ScenePoint[]) Emulator.get("scenePoints")).length > 0);
		PlayTest.closeTips();
		Emulator.key("SOFT2");
		PauseTest.paused();
		Emulator.tap(10);
		Emulator.tap(1000);
		assertTrue("back to the main menu", Emulator.waitFor("airborne", Boolean.FALSE, 3000));
		Emulator.key("RIGHT");
		Emulator.key("RIGHT");
		Emulator.sleep(700);
		assertEquals(3, theme());
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		for (Actor flyer : (Actor[]) Emulator.get("actors")) {
			// 300 << 11 is 614400.
			assertTrue("the flock's flyers are placed as the round starts", flyer.speed >= 300 << 11);
		}
		GameScreen.stopGame();
		// Byte 5 of the saved record matches byte 5 of the flag bytes that theme() reads.
		assertEquals("the choice is saved with the options", 3, Emulator.record("ropt")[5]);
	}
}
