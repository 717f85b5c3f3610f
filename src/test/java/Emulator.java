import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game (MIDlet GameAssets) in MicroEmulator inside the test JVM, with no window.
 * The game is loaded by the JVM's own class loader, so a test sees the same GameScreen
 * class, and its static fields, as the running game. One emulator per JVM.
 */
public final class Emulator {

	/**
	 * The game paints off screen, and screenshot reads this component's image.
	 */
	private static final DisplayComponent SCREEN = new NoUiDisplayComponent();

	/** The addresses the game asked the platform to open. */
	public static final List<String> requests = new ArrayList<String>();

	private Emulator() {
	}

	/** Starts the game on a 240x320 screen with RecordStores in memory. */
	public static void start() {
		// --rms memory keeps the records in memory, so they do not persist between runs.
		start(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" });
	}

	/** Starts the game with these extra MicroEmulator arguments (e.g. --rms file). */
	public static void start(String[] args) {
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return SCREEN;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are loaded through the running MIDlet's own class.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// The URL is recorded for the tests; false tells the game it need not exit first.
				requests.add(url);
				return false;
			}
		};
		List<String> params = new ArrayList<String>(Arrays.asList(args));
		// GameAssets is loaded by the JVM's class loader, so the reflection here sees the game's
		// own statics.
		params.add("--usesystemclassloader");
		params.add("GameAssets");
		Common common = new Common(context);
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
	}

	/** Button names: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, KEY_NUM0..9, KEY_STAR, KEY_POUND. */
	public static void press(String button) {
		// '\0' means no character comes with the key press.
		input().buttonPressed(J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(button)), '\0');
	}

	public static void release(String button) {
		input().buttonReleased(J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(button)), '\0');
	}

	/** Presses and releases a key, each once the game has taken in what came before. */
	public static void key(String button) {
		// Any screen change is waited out first, because the new screen flushes input queued
		// meanwhile.
		settled();
		press(button);
		drained();
		// The key is held for 50 ms between press and release.
		sleep(50);
		release(button);
		drained();
	}

	/**
	 * Waits until the event just sent has reached the game's input queue (the emulator delivers
	 * it a little later) and the queue is empty again, then two more frames.
	 */
	private static void drained() {
		// Waits up to 300 ms (60 × 5 ms) for the event to reach the queue; if the game takes it at
		// once, it may never show here.
		for (int t = 0; t < 60 && ((Integer) get("pendingCount")).intValue() == 0; t++) {
			sleep(5);
		}
		// Then waits up to 1 s (200 × 5 ms) for the queue to empty.
		for (int t = 0; t < 200 && ((Integer) get("pendingCount")).intValue() != 0; t++) {
			sleep(5);
		}
		// Two more frames let the game act on the event.
		frames(2);
	}

	public static void pointerPressed(int x, int y) {
		input().pointerPressed(x, y);
	}

	public static void pointerDragged(int x, int y) {
		input().pointerDragged(x, y);
	}

	public static void pointerReleased(int x, int y) {
		input().pointerReleased(x, y);
	}

	/** A copy of what the device screen shows now. */
	public static BufferedImage screenshot() {
		J2SEMutableImage shown = (J2SEMutableImage) SCREEN.getDisplayImage();
		// The image is null until the game has painted once.
		if (shown == null) {
			throw new IllegalStateException("nothing painted yet");
		}
		// The image is copied, so later frames do not change what a test inspects; alpha is
		// dropped.
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = copy.getGraphics();
		g.drawImage(shown.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	public static void saveScreenshot(String pngPath) throws IOException {
		ImageIO.write(screenshot(), "png", new File(pngPath));
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is kept set, and the wait just ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** The value of a static field of GameScreen, the running game's own state. */
	public static Object get(String field) {
		try {
			java.lang.reflect.Field f = Class.forName("GameScreen").getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			// The field name is the message, so a renamed field shows in the failure.
			throw new IllegalStateException(field, e);
		}
	}

	/** Calls a static method of GameScreen with int (or String) arguments and gives its result. */
	public static Object invoke(String method, Object... args) {
		try {
			for (java.lang.reflect.Method m : Class.forName("GameScreen").getDeclaredMethods()) {
				// Methods are matched by name and argument count only; argument types are not
				// compared.
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// The receiver is null, so only static methods work; boxed ints are unboxed by
					// reflection.
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(method, e);
		}
		// Reached only when no method had this name and argument count.
		throw new IllegalStateException("no method " + method);
	}

	public static int call(String method, int arg) {
		// The method must return an int, or the cast fails.
		return ((Integer) invoke(method, Integer.valueOf(arg))).intValue();
	}

	/** Sets a static field of GameScreen: only to put the game where a test starts (a fall, a monster). */
	public static void set(String field, Object value) {
		try {
			java.lang.reflect.Field f = Class.forName("GameScreen").getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	/** A record store's data as the game reads it (its readRecord), or null. */
	public static byte[] record(String name) {
		return (byte[]) invoke("readRecord", name);
	}

	/** Taps the middle of the widget with this id, where the game shows it once the view stops scrolling. */
	public static void tap(int id) {
		settled();
		// Waits out any screen change, then eight frames so that scrolling widgets have stopped.
		frames(8);
		int index = call("findSprite", id);
		if (index < 0) {
			throw new IllegalStateException("no widget " + id);
		}
		Sprite sprite = ((Sprite[]) get("sprites"))[index];
		// The tap lands in the middle: screen position plus half the widget's size.
		int x = call("getScreenX", index) + sprite.width / 2;
		int y = call("getScreenY", index) + sprite.height / 2;
		pointerPressed(x, y);
		// The press and the release each reach the game before the next step.
		drained();
		pointerReleased(x, y);
		drained();
		frames(2);
	}

	/**
	 * Waits while the game passes between the menus and a round (helpVisible is set for that
	 * pass): the screen it ends on flushes the input queued meanwhile.
	 */
	public static void settled() {
		// Waits up to 5 s (500 × 10 ms) while helpVisible is set.
		for (int t = 0; t < 500 && Boolean.TRUE.equals(get("helpVisible")); t++) {
			sleep(10);
		}
		frames(2);
	}

	/** Waits for the game loop to run n frames. */
	public static void frames(int n) {
		// cameraRow is used here as the frame count.
		int start = ((Integer) get("cameraRow")).intValue();
		// Gives up after about 3 s (300 × 10 ms) without failing.
		for (int t = 0; t < 300 && ((Integer) get("cameraRow")).intValue() - start < n; t++) {
			sleep(10);
		}
	}

	/** Walks the focus down (or else up) to the widget with this id and activates it with the select key. */
	public static void choose(int id) {
		// Walks down first, at most 8 steps, and then up, so a target above the focus is reached
		// too.
		for (int i = 0; i < 8 && focusedId() != id; i++) {
			key("DOWN");
		}
		for (int i = 0; i < 8 && focusedId() != id; i++) {
			key("UP");
		}
		if (focusedId() != id) {
			throw new IllegalStateException("cannot focus " + id);
		}
		key("SELECT");
		// Gives the chosen action's screen time to appear.
		sleep(200);
	}

	public static int focusedId() {
		int focused = ((Integer) get("focusedSprite")).intValue();
		// Returns -1 when no widget has focus.
		return focused < 0 ? -1 : ((Sprite[]) get("sprites"))[focused].id;
	}

	/** Gives the resizable device's screen a new size, as the phone turned sideways would. */
	public static void resize(int width, int height) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// The display area and the paintable area are both set before sizeChanged, so the game
		// reads the new size.
		display.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
		display.setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, width, height));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		// Gives the game time to lay out again.
		sleep(300);
	}

	/** Calls a method of the game's canvas; for the steps the platform itself takes (hideNotify). */
	public static void callScreen(String method) {
		try {
			Object screen = get("instance");
			// getMethod finds public methods only, here with no arguments.
			screen.getClass().getMethod(method).invoke(screen);
		} catch (Exception e) {
			throw new IllegalStateException(method, e);
		}
	}

	/** Starts the game and leaves the title intro with the select key; the main menu is up. */
	public static void toMenu() {
		start();
		// The intro is taken to be showing while dropShadowOn is true.
		if (!waitFor("dropShadowOn", Boolean.TRUE, 5000)) {
			throw new IllegalStateException("no intro");
		}
		sleep(300);
		key("SELECT");
		if (!waitFor("dropShadowOn", Boolean.FALSE, 2000)) {
			throw new IllegalStateException("intro not left");
		}
		sleep(300);
	}

	/** Waits up to ms for a static field of GameScreen to hold value; true if it did. */
	public static boolean waitFor(String field, Object value, int ms) {
		for (int waited = 0; waited < ms; waited += 20) {
			// null is compared by identity, and other values with equals.
			if (value == null ? get(field) == null : value.equals(get(field))) {
				return true;
			}
			sleep(20);
		}
		// One last check after the time is up, so a value set during the final sleep still counts.
		return value == null ? get(field) == null : value.equals(get(field));
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}
}
