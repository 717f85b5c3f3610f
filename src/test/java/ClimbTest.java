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
				Emulator.invoke("setEffectFlag", Integer.valueOf(1 << 0));
				Emulator.set("ballVy", Integer.valueOf(4 << 20));
				Emulator.sleep(40);
			}
			assertTrue("still climbing at height " + before, PlayTest.i("score") > before);
			int camera = PlayTest.i("bossPhase2");
			int reach = PlayTest.i("accelCap") + (60 << 11);
			Cell[] cells = (Cell[]) Emulator.get("cells");
			boolean seen = false;
			for (int c = PlayTest.i("enemyHead"); c != PlayTest.i("enemyTail"); c = (c + 1) % 120) {
				seen |= cells[c].y >= camera && cells[c].y < camera + (320 << 11);
			}
			assertTrue("platforms on screen at height " + PlayTest.i("score"), seen);
			assertTrue("old platforms leave the ring", cells[PlayTest.i("enemyHead")].y - camera > -reach);
			int head = PlayTest.i("blockCount");
			assertTrue("old monsters leave the ring", head == PlayTest.i("blockMax") || ((Block[]) Emulator.get("blocks"))[head].y - camera > -reach);
		}
	}

	@Test
	public void aLongClimbKeepsItsPlatforms() {
		Emulator.toMenu();
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		PlayTest.closeTips();
		assertEquals("a theme with monsters", Boolean.TRUE, Emulator.get("hasEnemies"));
		climb(6500);
		ResultTest.playAndFall(0);
		ResultTest.enterName("ann");
		Emulator.tap(1004);
		Emulator.key("RIGHT");
		Emulator.tap(8);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		assertEquals("a theme without", Boolean.FALSE, Emulator.get("hasEnemies"));
		climb(6500);
	}
}
