import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The result screen, the name asked for a high score, the high-score table and its reset. */
public class ResultTest {

	static int i(String field) {
		return ((Integer) Emulator.get(field)).intValue();
	}

	/** Plays until height h is passed, then lets the character fall; the round ends. */
	static int playAndFall(int height) {
		// At most 100 × 40 ms, that is 4 s, of lifting the character.
		for (int t = 0; t < 100 && i("score") < height; t++) {
			// Placed 40 << 11 above scrollLimitY, so the camera follows and the score grows.
			Emulator.set("ballY", Integer.valueOf(i("scrollLimitY") + (40 << 11)));
			Emulator.sleep(40);
		}
		Emulator.set("ballY", Integer.valueOf(-(400 << 11)));
		assertTrue("the round ends", Emulator.waitFor("awaitingResult", Boolean.TRUE, 4000));
		Emulator.sleep(500);
		// baseRow is the value the tests compare with the table's score.
		return i("baseRow");
	}

	/** Types a name into the name box and confirms it with the OK soft key. */
	static void enterName(String name) {
		// Waits up to 3 s for the name TextBox to replace the game screen.
		for (int t = 0; t < 100 && !(GameAssets.display.getCurrent() instanceof TextBox); t++) {
			Emulator.sleep(30);
		}
		TextBox box = (TextBox) GameAssets.display.getCurrent();
		assertEquals("at most 8 characters", 8, box.getMaxSize());
		box.setString(name);
		// SOFT2 is the OK soft key of the box.
		Emulator.key("SOFT2");
		Emulator.sleep(300);
	}

	/** The right end of the name row's blinking caret (a black bar under the row), seen on screen. */
	static int caretRight() {
		int row = Emulator.call("findSprite", 1007);
		// The caret row lies one pixel under the font height of the name text.
		int y = Emulator.call("getScreenY", row) + Emulator.call("getFontHeight", 0) + 1;
		// Up to 10 screenshots, 100 ms apart, since the caret blinks.
		for (int shot = 0; shot < 10; shot++) {
			BufferedImage screen = Emulator.screenshot();
			// Scans right to left across the 240-wide screen for the first black pixel.
			for (int x = 239; x >= 0; x--) {
				if ((screen.getRGB(x, y) & 0xFFFFFF) == 0) {
					return x;
				}
			}
			Emulator.sleep(100);
		}
		// -1 means no black pixel was seen in ten shots.
		return -1;
	}

	static String[] names() {
		return (String[]) Emulator.get("highScoreNames");
	}

	static int[] scores() {
		return (int[]) Emulator.get("highScores");
	}

	@Test
	public void roundsEnterTheTableUnderTheirNames() {
		PlayTest.startRound();
		int first = playAndFall(100);
		enterName("ann");
		assertEquals("ann", Emulator.get("playerName"));
		// The text is centred at x 120, so the caret ends at 120 plus half the width, minus 1.
		int end = 120 + ((Integer) Emulator.invoke("stringWidth", Integer.valueOf(0), "name: ann")).intValue() / 2;
		assertEquals("the name's caret blinks where the name ends", end - 1, caretRight());
		assertTrue("the result screen's buttons", Emulator.call("findSprite", 1005) >= 0);
		Emulator.tap(1005);
		assertTrue(Emulator.waitFor("awaitingResult", Boolean.FALSE, 3000));
		assertEquals(first, scores()[0]);

		int second = playAndFall(first + 150);
		// In the second round the stored name is kept, so no TextBox is shown.
		assertEquals("a stored name is not asked again", Boolean.TRUE, Boolean.valueOf(GameAssets.display.getCurrent() instanceof GameScreen));
		// Tapping row 1007 asks for a new name.
		Emulator.tap(1007);
		enterName("robertas");
		end = 120 + ((Integer) Emulator.invoke("stringWidth", Integer.valueOf(0), "name: robertas")).intValue() / 2;
		assertEquals("the row shows the edited name", end - 1, caretRight());
		Emulator.tap(1004);
		assertTrue(Emulator.waitFor("airborne", Boolean.FALSE, 3000));
		assertEquals("robertas", names()[0]);
		assertEquals(second, scores()[0]);
		assertEquals("ann", names()[1]);
		assertEquals(first, scores()[1]);

		// the table is read back from its record, as after a restart
		Emulator.set("highScores", null);
		Emulator.invoke("loadRecords", Integer.valueOf(0));
		assertEquals("robertas", names()[0]);
		assertEquals("ann", names()[1]);

		Emulator.key("DOWN");
		Emulator.key("SELECT");
		// Widget 5 resets the table after a yes.
		Emulator.tap(5);
		assertTrue("reset asks first", (Boolean) Emulator.get("dialogOpen2"));
		Emulator.tap(1000);
		Emulator.invoke("loadRecords", Integer.valueOf(0));
		// -1 marks an empty slot in the table.
		assertEquals("the table is empty", -1, scores()[0]);
	}
}
