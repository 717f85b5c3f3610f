/*
 * Pauses a round three ways: with the soft key, with the top-right icon, and by hiding and showing
 * the canvas. Each time it waits for the loop flag to drop and the pause menu (action 2) to
 * appear. It checks that resume keeps the round, that restart asks first and starts afresh, and
 * that quit returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause key and icon, resume, restart, quit, and a round hidden by the phone. */
public class PauseTest {

	static int screen() {
		return ((int[]) Emulator.get("buttonActions"))[(Integer) Emulator.get("activeSlot")];
	}

	static void paused() {
		assertTrue("the game loop stops", Emulator.waitFor("dragEnabled2", Boolean.FALSE, 2000));
		Emulator.sleep(300);
		assertEquals("pause menu", 2, screen());
	}

	@Test
	public void pauseResumeRestartAndQuit() {
		PlayTest.startRound();
		Emulator.sleep(1500);
		Emulator.key("SOFT2");
		paused();
		int height = (Integer) Emulator.get("cameraY");
		Emulator.sleep(500);
		Emulator.tap(8);
		assertTrue("resumed", Emulator.waitFor("dragEnabled2", Boolean.TRUE, 2000));
		assertEquals("the same round", Boolean.TRUE, Emulator.get("airborne"));
		assertTrue("at the same height", (Integer) Emulator.get("cameraY") >= height);

		// A press and release at 232,10, near the top-right corner of the 240-wide screen, hits
		// the pause icon.
		Emulator.pointerPressed(232, 10);
		Emulator.pointerReleased(232, 10);
		paused();
		Emulator.tap(9);
		assertTrue("restart asks", (Boolean) Emulator.get("dialogOpen2"));
		Emulator.tap(1000);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 2000));
		Emulator.sleep(200);
		// A fresh round starts lower than the paused height, unless that height was still 0.
		assertTrue("a fresh round", (Integer) Emulator.get("cameraY") < height || height == 0);

		Emulator.callScreen("hideNotify");
		Emulator.sleep(300);
		Emulator.callScreen("showNotify");
		paused();

		Emulator.tap(10);
		Emulator.tap(1000);
		assertTrue("quit to the main menu", Emulator.waitFor("airborne", Boolean.FALSE, 3000));
		Emulator.sleep(300);
		assertEquals(0, screen());
	}
}
