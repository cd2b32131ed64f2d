import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts PicUp as the phone would: the MIDlet in MicroEmulator (headless, RMS in memory), the
 * phone's drives in a temporary folder, and the photo-service stand-in on a free port reached
 * through the HTTP proxy setting. Each test class runs in its own JVM.
 */
public class PicUpRun {

	static PhotoServer server;

	static File phone;

	static PicUp app;

	/**
	 * Each fresh() raises this by one, giving every test a new IMEI and a new server user.
	 */
	static long imei = 350000000000000L;

	static PicUp start() throws Exception {
		// Only one PicUp per JVM: later calls reuse it.
		if (app == null) {
			phone = Files.createTempDirectory("phone").toFile();
			server = new PhotoServer(0);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
			System.setProperty("com.siemens.mp.systemfolder.pictures", "a:/Pictures");
			System.setProperty("phone.drives", phone.getPath());
			System.setProperty("phone.contacts", "stubs/contacts.vcf");
			// As start.sh: a request without an answer ends; a test may have set a shorter time
			for (String timeout : new String[] { "sun.net.client.defaultConnectTimeout", "sun.net.client.defaultReadTimeout" }) {
				// A value set before start() is kept; otherwise requests time out after 65 s.
				System.setProperty(timeout, System.getProperty(timeout, "65000"));
			}
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/PicUp.jad", "PicUp" });
			app = (PicUp) MIDletBridge.getCurrentMIDlet();
			// A key ends the start screens' wait, as a user does
			waitForScreen(6);
			press(53);
			waitFor("main menu", () -> app.currentScreen == 4);
		}
		return app;
	}

	/**
	 * The main menu once the last test's workers have ended, then a new user on the server, an
	 * empty phone, single-file mode and the grid cursor on its first slot.
	 */
	static void fresh() throws Exception {
		start();
		app.showScreen(4);
		waitFor("workers to end", () -> !running("RenderCanvas", null) && !running("FileLoader", null));
		// Again after the workers have ended, so the menu is the screen in place whatever they
		// showed last.
		app.showScreen(4);
		// Clears a step left over from the last test.
		app.nextState = 0;
		// A test that starts PicUp again leaves the shared client pointing at the new instance
		PictureClient.app = app;
		PicUp.settings[1] = false;
		// The cursor fields are private, so they are reset by reflection.
		for (String field : new String[] { "thumbSlot", "pageIndex", "pictureIndex", "cursorIndex", "pageNumber", "currentPicture" }) {
			java.lang.reflect.Field cursor = PicUp.class.getDeclaredField(field);
			cursor.setAccessible(true);
			cursor.setInt(app, 0);
		}
		System.setProperty("com.siemens.IMEI", String.valueOf(++imei));
		for (String drive : new String[] { "0", "4" }) {
			File folder = new File(phone, drive + "/Pictures");
			folder.mkdirs();
			// Leftover pictures from the last test are removed; the folders are created when
			// missing.
			for (File file : folder.listFiles()) {
				file.delete();
			}
		}
	}

	static PhotoServer.User user() {
		// The server keys users by the IMEI property, which fresh() changes for each test.
		return server.user(System.getProperty("com.siemens.IMEI"));
	}

	/** Writes a JPEG picture of one colour into a drive's picture folder. */
	static File picture(String drive, String name, int width, int height, Color color) throws Exception {
		// RGB with no alpha, so ImageIO can write it as JPEG.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		File file = new File(phone, drive + "/Pictures/" + name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	static Displayable shown() {
		return Display.getDisplay(app).getCurrent();
	}

	private static Displayable lastAlert;

	/** The text of the next alert that PicUp shows. */
	static String alert() throws Exception {
		// An alert already returned does not count, so each call waits for a new one.
		waitFor("alert", () -> shown() instanceof javax.microedition.lcdui.Alert && shown() != lastAlert);
		lastAlert = shown();
		return ((javax.microedition.lcdui.Alert) lastAlert).getString();
	}

	/** Chooses the row with that text on the current list. */
	static void select(int textId) {
		List list = (List) app.currentDisplay;
		for (int i = 0; i < list.size(); i++) {
			// Rows are matched by PicUp's text, so the match follows its language.
			if (list.getString(i).equals(PicUp.getString(textId))) {
				list.setSelectedIndex(i, true);
				app.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		// Fails the test when no row has that text.
		fail("no row " + PicUp.getString(textId));
	}

	/** Chooses row i of the current list. */
	static void selectRow(int i) {
		List list = (List) app.currentDisplay;
		list.setSelectedIndex(i, true);
		app.commandAction(List.SELECT_COMMAND, list);
	}

	/** Presses the command with that label on an item of the current form. */
	static void itemCommand(int item, int textId) throws Exception {
		javax.microedition.lcdui.Item target = ((javax.microedition.lcdui.Form) app.currentDisplay).get(item);
		// Item keeps its commands in a private field, read by reflection.
		java.lang.reflect.Field commands = javax.microedition.lcdui.Item.class.getDeclaredField("commands");
		commands.setAccessible(true);
		for (Object command : (Vector) commands.get(target)) {
			if (((Command) command).getLabel().equals(PicUp.getString(textId))) {
				app.commandAction((Command) command, target);
				return;
			}
		}
		fail("no item command " + PicUp.getString(textId));
	}

	/** Presses the command with that label on the current screen (text 7 is Back). */
	static void command(int textId) throws Exception {
		// Text 7 reads "" from getString; the canvas labels Back with the localized form.
		String label = textId == 7 && app.currentDisplay instanceof RenderCanvas ? PicUp.getLocalizedString(7, true) : PicUp.getString(textId);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Displayable displayable = app.currentDisplay;
		for (Object command : (Vector) commands.invoke(displayable)) {
			if (((Command) command).getLabel().equals(label)) {
				app.commandAction((Command) command, displayable);
				return;
			}
		}
		fail("no command " + label + " on screen " + app.currentScreen);
	}

	/** A key released on the canvas, as the phone's keypad sends it. */
	static void key(int code) {
		((RenderCanvas) app.currentDisplay).keyReleased(code);
	}

	/** A key pressed and released on the phone, sent through MicroEmulator's event thread. */
	static void press(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The press and the release each wait their turn on the event thread.
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Waits until the transfer that was started is in its login; the caller holds the server. */
	static void awaitLogin() throws Exception {
		// busy with step 2 means the login is running.
		waitFor("login", () -> app.busy && app.nextState == 2);
		// A short pause so the login request is under way before the caller goes on.
		Thread.sleep(200);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 30 s, polling every 50 ms; the failure names the screen and step.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (screen " + app.currentScreen + ", step " + app.nextState + ")");
			}
			Thread.sleep(50);
		}
	}

	/** Whether a thread runs in that class (and method, where one is named). */
	static boolean running(String className, String method) {
		// Scans every live thread's stack, not only the top frame.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(className) && (method == null || frame.getMethodName().equals(method))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Waits until PicUp shows that screen, set up in full. PicUp names the new screen before it
	 * builds it, so a screen still being shown does not count.
	 */
	static void waitForScreen(int screen) throws Exception {
		waitFor("screen " + screen, () -> app.currentScreen == screen && shown() == app.currentDisplay && !running("PicUp", "showScreen"));
	}

	/** A picture of one colour in the user's album on the server. */
	static PhotoServer.Picture remote(String name, Color color) throws Exception {
		// Written through a temporary file on drive 4 and deleted, so the phone stays empty.
		File file = picture("4", "remote.jpg", 80, 60, color);
		PhotoServer.Picture picture = new PhotoServer.Picture();
		// Ids count from 1000 in album order.
		picture.id = 1000 + user().album.size();
		picture.name = name;
		picture.data = Files.readAllBytes(file.toPath());
		file.delete();
		user().album.addElement(picture);
		return picture;
	}

	/** Opens the online album and waits for its thumbnails. */
	static void openAlbum() throws Exception {
		select(105);
		select(50);
		waitFor("album", () -> app.currentScreen == 10 && app.nextState == 0 && !app.busy);
	}

	/** The colour at the centre of an image, as 0xRRGGBB. */
	static int centre(javax.microedition.lcdui.Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		// The mask drops the alpha byte.
		return pixel[0] & 0xFFFFFF;
	}

	static boolean reddish(int rgb) {
		// Generous thresholds allow for JPEG colour shifts.
		return (rgb >> 16) > 0xC0 && (rgb & 0xFF) < 0x40;
	}

	static boolean bluish(int rgb) {
		return (rgb & 0xFF) > 0xC0 && (rgb >> 16) < 0x40;
	}
}
