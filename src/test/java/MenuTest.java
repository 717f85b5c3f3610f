/*
 * Drives the main menu through the emulator by keys and taps. It reads which screen is up from the
 * action stored for the active button slot. It checks that each back key returns to the main menu
 * with the focus restored, that exit opens a confirmation dialog, and that confirming ends the
 * game thread and writes the options record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys and taps move through the menus; back returns; exit asks first. */
public class MenuTest {

	/**
	 * The action of the active slot identifies the screen; the assertions label 0 as the main
	 * menu, 4 as options and 12 as players.
	 */
	static int screen() {
		return ((int[]) Emulator.get("buttonActions"))[(Integer) Emulator.get("activeSlot")];
	}

	@Test
	public void keysAndTapsWalkTheMenusAndExitAsksFirst() {
		Emulator.toMenu();
		Emulator.key("DOWN");
		assertEquals("the first key focuses entry 0", 0, Emulator.focusedId());
		Emulator.key("SELECT");
		assertEquals("options screen", 4, screen());
		Emulator.key("SOFT2");
		assertEquals("back to the main menu", 0, screen());
		assertEquals("focus given back", 0, Emulator.focusedId());
		Emulator.tap(26);
		assertEquals("a tap opens the players screen", 12, screen());
		Emulator.key("SOFT2");
		assertEquals(0, screen());

		assertEquals("focus given back", 26, Emulator.focusedId());
		for (int i = 0; i < 6 && Emulator.focusedId() != 3; i++) {
			Emulator.key("DOWN");
		}
		assertEquals("down walks to exit", 3, Emulator.focusedId());
		Emulator.key("SELECT");
		assertTrue("exit asks", (Boolean) Emulator.get("dialogOpen2"));
		Emulator.key("SOFT2");
		assertFalse("back says no", (Boolean) Emulator.get("dialogOpen2"));
		assertEquals(0, screen());
		Emulator.key("SELECT");
		assertTrue((Boolean) Emulator.get("dialogOpen2"));
		// The options record is absent until the exit is confirmed, and afterwards holds seven
		// bytes.
		assertEquals("no options saved yet", null, Emulator.record("ropt"));
		Emulator.tap(1000);
		assertTrue("yes ends the game thread", Emulator.waitFor("gameThread", null, 2000));
		assertEquals("the options are saved", 7, Emulator.record("ropt").length);
	}
}
