/*
 * Plays a three-player hot-seat match from start to end. It sets the player count on the players
 * screen and seeds the table with an earlier winner. On each turn it checks whose turn the top bar
 * shows, plays to a set height and enters a name. At the end it checks the winner's screen, the
 * table's order by height, and the match record read as two ints followed by the three names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hot-seat match of three players, each asked for a name, ending on the winner's screen. */
public class MultiplayerTest {

	@Test
	public void threePlayersTakeTurns() throws java.io.IOException {
		Emulator.toMenu();
		Emulator.tap(26);
		assertEquals("players screen", 12, MenuTest.screen());
		Emulator.key("DOWN");
		// Down focuses the player-count list, and right steps its choice to index 2, which the
		// assertion calls three players.
		Emulator.key("RIGHT");
		assertEquals("three players", 2, Emulator.get("listChoice"));
		// an earlier match's winner is not in this one
		Emulator.invoke("addScore", Integer.valueOf(1), "dan", Integer.valueOf(9999), Integer.valueOf(0), Integer.valueOf(0), "");
		Emulator.choose(25);
		assertTrue(Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		assertEquals("a match", Boolean.TRUE, Emulator.get("isMultiplayer"));

		String[] names = { "amy", "bo", "cyrille" };
		int[] heights = { 100, 400, 250 };
		for (int player = 0; player < 3; player++) {
			PlayTest.closeTips();
			assertEquals("the top bar shows whose turn it is", player, Emulator.get("playerIndex"));
			assertEquals(Boolean.TRUE, Emulator.get("showPlayerLabel"));
			ResultTest.playAndFall(heights[player]);
			ResultTest.enterName(names[player]);
			// The last player does not tap 1006; after that turn the match ends in the menus by
			// itself.
			if (player < 2) {
				Emulator.tap(1006);
				assertTrue(Emulator.waitFor("awaitingResult", Boolean.FALSE, 3000));
			}
		}
		assertTrue("the match ends in the menus", Emulator.waitFor("airborne", Boolean.FALSE, 3000));
		Emulator.sleep(300);
		assertEquals("winner screen", 14, MenuTest.screen());
		// Heights of 400, 250 and 100 rank bo, cyrille and amy in that order, and the seeded 9999
		// of dan is not among them.
		assertEquals("bo", ((String[]) Emulator.get("highScoreNames"))[0]);
		assertEquals("cyrille", ((String[]) Emulator.get("highScoreNames"))[1]);
		assertEquals("amy", ((String[]) Emulator.get("highScoreNames"))[2]);
		java.io.DataInputStream match = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Emulator.record("multi")));
		assertEquals("the match is kept in its record: last player", 2, match.readInt());
		assertEquals("current player", 2, match.readInt());
		assertEquals("amy", match.readUTF());
		assertEquals("bo", match.readUTF());
		assertEquals("cyrille", match.readUTF());

		Emulator.key("SOFT2");
		assertEquals("the back key stays on the winner's screen", 14, MenuTest.screen());
		Emulator.choose(1004);
		assertEquals("back to single play", Boolean.FALSE, Emulator.get("isMultiplayer"));
		assertEquals(0, MenuTest.screen());
	}
}
