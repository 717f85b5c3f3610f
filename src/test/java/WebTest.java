/*
 * Opens the website page and the score page from the menu, and checks the addresses each sends to
 * the platform browser through the emulator's recorded requests. The website page opens the fixed
 * address in label 98, and the score page opens label 99 with an encoded id and score plus a hash
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The web page and the score submission go to the platform's browser. */
public class WebTest {

	@Test
	public void selectAndTapOpenTheAddressesBuiltFromTheData() {
		Emulator.toMenu();
		Emulator.choose(21);
		Emulator.choose(18);
		assertEquals("website page", 11, MenuTest.screen());
		Emulator.key("SELECT");
		Emulator.pointerPressed(120, 150);
		Emulator.pointerReleased(120, 150);
		Emulator.sleep(300);
		String[] labels = (String[]) Emulator.get("labels");
		// SELECT and the tap each open the page once, which gives two identical requests.
		assertEquals(2, Emulator.requests.size());
		assertEquals(labels[98], Emulator.requests.get(0));
		assertEquals(labels[98], Emulator.requests.get(1));
		assertTrue("this machine only", labels[98].startsWith("http://127.0.0.1"));

		assertEquals("no player id yet", null, Emulator.record("p_uid_uid"));
		Emulator.key("SOFT2");
		Emulator.choose(17);
		assertEquals("score page", 10, MenuTest.screen());
		Emulator.key("SELECT");
		String id = (String) Emulator.get("statusText");
		String score = (String) Emulator.requests.get(2);
		assertEquals(labels[99] + "?id=" + Emulator.invoke("encodeString", id, Integer.valueOf(0)) + "&name=&score="
				+ Emulator.invoke("encodeString", "-1", Integer.valueOf(0)) + "&check=" + Emulator.invoke("hashString", "-1"), score);
		assertTrue("the id is kept", Emulator.record("p_uid_uid") != null);
		// With statusText cleared, the fourth request must still carry the same id, so that id
		// cannot come from statusText.
		Emulator.set("statusText", null);
		Emulator.pointerPressed(120, 150);
		Emulator.pointerReleased(120, 150);
		Emulator.sleep(300);
		assertEquals("and read back for the next request", score, Emulator.requests.get(3));
	}
}
