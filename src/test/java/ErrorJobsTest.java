import java.awt.Color;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Errors from the server, Back during a transfer, and the 60 second time-out. */
public class ErrorJobsTest extends PicUpRun {

	static {
		// A request the server never answers ends after 5 s here, after the time-out screen
		System.setProperty("sun.net.client.defaultReadTimeout", "5000");
	}

	/**
	 * The one album picture lets openAlbum finish after a time-out.
	 */
	@Before
	public void setUp() throws Exception {
		fresh();
		remote("a.jpg", Color.RED);
	}

	private static String errorScreenText() {
		return ((StringItem) ((Form) app.currentDisplay).get(0)).getText();
	}

	/** Opens the album while the server holds back its replies, and waits for the login to hang. */
	private static void hangLogin() throws Exception {
		select(105);
		select(50);
		awaitLogin();
	}

	@Test
	public void refusedRequestShowsTheServerText() throws Exception {
		openAlbum();
		command(3);
		waitForScreen(43);
		((TextField) ((Form) app.currentDisplay).get(2)).setString("0");
		command(49);
		waitForScreen(14);
		assertEquals(PicUp.getString(2), errorScreenText());
		command(24);
		// The info command shows the server's own reason.
		assertEquals("Picture, product or quantity unknown", alert());
	}

	@Test
	public void backCancelsTheRunningTransfer() throws Exception {
		// Back is sent from its own thread, since the key handler blocks while the login holds
		// PicUp.
		Thread back = new Thread(() -> key(-12));
		synchronized (server) {
			hangLogin();
			back.start();
			// BLOCKED shows Back is queued behind the login before the server is released.
			waitFor("Back pressed", () -> back.getState() == Thread.State.BLOCKED);
		}
		waitFor("cancelled", () -> "Cancelled.".equals(app.wrappedText) && app.nextState == 0);
		assertEquals(10, app.currentScreen);
		// The cancelled transfer loaded no thumbnails.
		assertNull(app.thumbnails[0]);
	}

	@Test
	public void backOnTheEventThreadCancelsTheUpload() throws Exception {
		picture("0", "a.jpg", 40, 30, Color.RED);
		select(105);
		select(36);
		waitFor("grid", () -> app.currentScreen == 9 && app.nextState == 0 && !app.busy);
		synchronized (server) {
			command(98);
			awaitLogin();
			// The press waits for PicUp while the login runs, and its release is queued behind it
			press(-12);
		}
		waitFor("cancelled", () -> "Cancelled.".equals(app.wrappedText) && app.nextState == 0);
		assertEquals(11, app.currentScreen);
		// Only the picture from setUp is in the album; the upload was cancelled.
		assertEquals(1, user().album.size());
	}

	@Test
	public void sixtySecondsWithoutProgressEndTheWaitAndTheHungRequestEnds() throws Exception {
		synchronized (server) {
			hangLogin();
			// Starting the counter at 59 leaves one step before the time-out, so the test need not
			// wait a minute.
			app.stepCounter = 59;
			waitForScreen(14);
			assertEquals(PicUp.getString(95), errorScreenText());
			// The hung login ends with its read time-out and lets go of PicUp
			waitFor("the request to end", () -> app.nextState == -2);
		}
		// After the time-out, Back reaches the main menu and the album opens again.
		command(7);
		waitForScreen(4);
		openAlbum();
		assertEquals(1, app.pictureEntries.length);
	}
}
