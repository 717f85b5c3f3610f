import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round: the character bounces and climbs, keys and touch steer it, it shoots, a fall ends it. */
public class PlayTest {

	static int i(String field) {
		return ((Integer) Emulator.get(field)).intValue();
	}

	/** Closes the tips a round shows, each with the select key. */
	static void closeTips() {
		for (int tip = 0; tip < 3 && Emulator.waitFor("bannerVisible", Boolean.TRUE, 1000); tip++) {
			Emulator.key("SELECT");
			Emulator.sleep(200);
		}
	}

	/** Whether the character's sideways speed turns to this sign within a second and a half. */
	static boolean steers(int sign) {
		// 75 × 20 ms makes the second and a half.
		for (int t = 0; t < 75 && i("velocityX") * sign <= 0; t++) {
			Emulator.sleep(20);
		}
		return i("velocityX") * sign > 0;
	}

	/** Starts a round with tilt control off and closes the tips. */
	static void startRound() {
		Emulator.toMenu();
		Emulator.key("DOWN");
		Emulator.key("SELECT");
		Emulator.tap(15);
		assertEquals("tilt control off", 0, ((byte[]) Emulator.get("flagBytes"))[0]);
		Emulator.key("SOFT2");
		Emulator.tap(8);
		assertTrue("a round starts", Emulator.waitFor("dragEnabled2", Boolean.TRUE, 3000));
		closeTips();
		assertEquals("tips closed", Boolean.FALSE, Emulator.get("bannerVisible"));
	}

	@Test
	public void aRoundIsPlayedUntilTheCharacterFalls() {
		startRound();
		int y = i("ballY");
		Emulator.sleep(300);
		assertTrue("it bounces", y != i("ballY"));

		// a monster right above the character, then taps above it shoot at the nearest monster
		// (a shot is refused while the character falls, so a few taps may be needed)
		int shot = ((int[]) Emulator.get("columnOffsets"))[6];
		// Up to 5 tries, each adding a monster 100 << 11 above the character.
		for (int tries = 0; tries < 5 && ((int[]) Emulator.get("columnOffsets"))[6] == shot; tries++) {
			Emulator.invoke("addParticle", Integer.valueOf(i("ballX")), Integer.valueOf(i("ballY") + i("cameraY") + (100 << 11)), Integer.valueOf(7));
			// A tap near the top fires; columnOffsets[6] counts hits.
			Emulator.pointerPressed(120, 40);
			Emulator.pointerReleased(120, 40);
			for (int t = 0; t < 30 && ((int[]) Emulator.get("columnOffsets"))[6] == shot; t++) {
				Emulator.sleep(50);
			}
		}
		assertEquals("the shot hit the monster", shot + 1, ((int[]) Emulator.get("columnOffsets"))[6]);

		int ballScreenY = Emulator.call("toScreenY", i("ballY"));
		// The touch is 40 px below the character, kept on screen at y 310 at most.
		Emulator.pointerPressed(230, Math.min(310, ballScreenY + 40));
		// accelX turns positive once steering towards x 230 starts.
		for (int t = 0; t < 50 && i("accelX") <= 0; t++) {
			Emulator.sleep(20);
		}
		assertTrue("a touch below steers towards it", i("accelX") > 0);
		Emulator.pointerReleased(230, Math.min(310, ballScreenY + 40));

		Emulator.press("RIGHT");
		assertTrue("right steers right", steers(1));
		Emulator.release("RIGHT");
		Emulator.press("LEFT");
		assertTrue("left steers left", steers(-1));
		Emulator.release("LEFT");
		Emulator.sleep(300);

		// the character is put above the line where the camera follows it
		for (int t = 0; t < 50 && i("score") == 0; t++) {
			// The position is set again on each pass, since the game moves the character between
			// writes.
			Emulator.set("ballY", Integer.valueOf(i("scrollLimitY") + (40 << 11)));
			Emulator.sleep(40);
		}
		// the score is written a few lines after the camera in a frame: a read may fall between
		boolean same = false;
		for (int t = 0; t < 10 && !same; t++) {
			// The score is cameraY shifted right by 11: 204800 gives 100.
			same = i("score") == i("cameraY") >> 11;
			Emulator.sleep(20);
		}
		assertTrue("the score is the height climbed: " + i("score"), same && i("score") > 0);

		// Puts the character far below the screen; the round must end within 4 s.
		Emulator.set("ballY", Integer.valueOf(-(400 << 11)));
		assertTrue("a fall ends the round", Emulator.waitFor("awaitingResult", Boolean.TRUE, 4000));
	}
}
