/*
 * Plays two rounds, the first with tips and the second without, then opens the statistics, help
 * and about pages. It checks the count of games played both in memory and after reloading it from
 * its record. It pages the help text to its end with the down key, drags it back to the top, and
 * checks that the about text ends with label 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Statistics count what was played; help and about pages scroll; tips show once and can be switched off. */
public class PagesTest {

	static int screen() {
		return ((int[]) Emulator.get("buttonActions"))[(Integer) Emulator.get("activeSlot")];
	}

	static int scroll() {
		return ((Integer) Emulator.get("scrollPosition")).intValue();
	}

	/**
	 * The scroll limit is the last used entry of levelCosts, at checkpointCount - 1, shifted left
	 * by 10; an entry of 300 gives 307200.
	 */
	static int pageEnd() {
		short[] lines = (short[]) Emulator.get("levelCosts");
		return lines[(Integer) Emulator.get("checkpointCount") - 1] << 10;
	}

	@Test
	public void statisticsPagesAndTips() {
		PlayTest.startRound();
		assertTrue("a new player's first round showed the tips", ((Short) Emulator.get("tipIndex")).shortValue() > 0);
		Emulator.set("ballY", Integer.valueOf(-(400 << 11)));
		assertTrue(Emulator.waitFor("awaitingResult", Boolean.TRUE, 4000));
		ResultTest.enterName("eve");
		Emulator.tap(1005);
		assertTrue(Emulator.waitFor("awaitingResult", Boolean.FALSE, 3000));
		Emulator.sleep(300);
		assertEquals("tips are shown once", Boolean.FALSE, Emulator.get("bannerVisible"));
		Emulator.set("ballY", Integer.valueOf(-(400 << 11)));
		assertTrue(Emulator.waitFor("awaitingResult", Boolean.TRUE, 4000));
		Emulator.tap(1004);
		assertTrue(Emulator.waitFor("airborne", Boolean.FALSE, 3000));
		Emulator.sleep(300);

		int[] stats = (int[]) Emulator.get("columnOffsets");
		assertEquals("two games counted", 2, stats[0]);
		Emulator.choose(21);
		Emulator.choose(14);
		assertEquals("statistics page", 3, screen());
		String page = (String) Emulator.get("currentLabel");
		assertTrue("the page lists the games played", page.indexOf(": 2\n") >= 0);
		// Clearing the field makes loadStats rebuild it from the record, so a count of 2 proves
		// the statistics were saved.
		Emulator.set("columnOffsets", null);
		Emulator.invoke("loadStats");
		assertEquals("and they are kept in their record", 2, ((int[]) Emulator.get("columnOffsets"))[0]);

		Emulator.key("SOFT2");
		Emulator.choose(2);
		assertEquals("help page", 7, screen());
		for (int i = 0; i < 12 && scroll() < pageEnd(); i++) {
			Emulator.key("DOWN");
			Emulator.sleep(200);
		}
		assertEquals("down pages to the end", pageEnd(), scroll());
		// Dragging from y 90 down to 310 in 15-pixel steps, 40 ms apart, pulls the text down by
		// 220 pixels; the 800 ms wait lets it come to rest at 0.
		Emulator.pointerPressed(120, 90);
		for (int y = 100; y <= 310; y += 15) {
			Emulator.sleep(40);
			Emulator.pointerDragged(120, y);
		}
		Emulator.pointerReleased(120, 310);
		Emulator.sleep(800);
		assertEquals("a drag down scrolls back to the top", 0, scroll());
		Emulator.key("SOFT2");
		Emulator.choose(4);
		assertEquals("about page", 8, screen());
		assertTrue("about ends with the version label", ((String) Emulator.get("currentLabel")).endsWith(((String[]) Emulator.get("labels"))[19]));
	}
}
