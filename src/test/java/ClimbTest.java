import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A long climb keeps platforms on screen: both rings drop what falls behind the camera. */
public class ClimbTest {

	/**
	 * Keeps the character rising for a second at a time, as on a spring (bit 0: monsters let it
	 * pass), then looks at both rings: a platform is on screen, and nothing older than the reach
	 * below the camera (accelCap) is kept.
	 */
	static void climb(int height) {
		while (PlayTest.i("score") < height) {
			int before = PlayTest.i("score");
			for (int t = 0; t < 25; t++) {
				// Bit 0 is set again on every tick, so monsters let the character pass throughout
				// the rise.
				Emulator.invoke("setEffectFlag", Integer.valueOf(1 << 0));
				// The speed is reset on every tick, so the rise lasts all 25 ticks of 40 ms.
				Emulator.set("ballVy", Integer.valueOf(4 << 20));
				Emulator.sleep(40);
			}
			// Every second must raise the score, or the loop would never reach the height.
			assertTrue("still climbing at height " + before, PlayTest.i("score") > before);
			int camera = PlayTest.i("bossPhase2");
			// The reach is accelCap plus a margin of 60 << 11, which is 122880 units.
			int reach = PlayTest.i("accelCap") + (60 << 11);
			Cell[] cells = (Cell[]) Emulator.get("cells");
			boolean seen = false;
			// The ring has 120 slots, from enemyHead up to but not including enemyTail, and wraps
			// with % 120.
			for (int c = PlayTest.i("enemyHead"); c != PlayTest.i("enemyTail"); c = (c + 1) % 120) {
				// A platform counts as on screen when it lies within 320 << 11 (655360) of the
				// camera.
				seen |= cells[c].y >= camera && cells[c].y < camera + (320 << 11);
			}
			assertTrue("platforms on screen at height " + PlayTest.i("score"), seen);
			assertTrue("old platforms leave the ring", cells[PlayTest.i("enemyHead")].y - camera > -reach);
			int head = PlayTest.i("blockCount");
			// When blockCount equals blockMax, no monster slot is looked at.
			assertTrue("old monsters leave the ring", head == PlayTest.i("blockMax") || ((Block[]) Emulator.get("blocks"))[head].y - camera > -reach);
		}
	}

	/**
	 * In a paused round, rows are generated past a marked row at the ring's end (slot 117), so
	 * the new ones wrap round to slot 0. The row a chunk marks with flag 0x80 is one of those: an
	 * older row still in the ring (here all plain) is never marked.
	 */
	static void marksOnlyNewRowsAcrossTheWrap() {
		Emulator.key("SOFT2");
		PauseTest.paused();
		Cell[] cells = (Cell[]) Emulator.get("cells");
		int camera = PlayTest.i("bossPhase2");
		boolean marked = false;
		// The chunk is run twenty times because a single run need not mark a row; one mark over
		// all tries is enough.
		for (int attempt = 0; attempt < 20; attempt++) {
			for (int c = 0; c < 120; c++) {
				cells[c].flags = 1;
				// Rows 0..99 sit at the camera; rows 100..119 are spaced 60 << 11 apart above it.
				cells[c].y = camera + (c < 100 ? 0 : (c - 100) * (60 << 11));
			}
			// Only row 117 carries bit 8, the marked row that new rows are generated past.
			cells[117].flags = 1 | 8;
			// With head at 100 and tail at 118 the ring holds rows 100..117, and new rows go in
			// from 118, wrapping to 0.
			for (String field : new String[] { "enemyHead", "cellHead", "groundCell" }) {
				Emulator.set(field, Integer.valueOf(100));
			}
			Emulator.set("enemyTail", Integer.valueOf(118));
			Emulator.set("cellTail", Integer.valueOf(118));
			Emulator.invoke("spawnChunk");
			int tail = PlayTest.i("enemyTail");
			for (int c = 0; c < 120; c++) {
				if ((cells[c].flags & 0x80) != 0) {
					marked = true;
					// New rows run from 117 to 119 and then from 0 up to the new tail.
					assertTrue("row " + c + " is one of the new rows 117.." + tail, c >= 117 || c < tail);
				}
			}
		}
		assertTrue("rows were marked", marked);
		Emulator.tap(8);
	}

	@Test
	public void aLongClimbKeepsItsPlatforms() {
		Emulator.toMenu();
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		PlayTest.closeTips();
		assertEquals("a theme with monsters", Boolean.TRUE, Emulator.get("hasEnemies"));
		climb(6500);
		marksOnlyNewRowsAcrossTheWrap();
		// A height of 0 lets the character fall at once.
		ResultTest.playAndFall(0);
		ResultTest.enterName("ann");
		Emulator.tap(1004);
		// RIGHT picks the next theme, which has no monsters.
		Emulator.key("RIGHT");
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		assertEquals("a theme without", Boolean.FALSE, Emulator.get("hasEnemies"));
		climb(6500);
	}
}
