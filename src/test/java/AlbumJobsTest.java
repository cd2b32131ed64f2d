/*
 * Drives the online album through PicUp running in the emulator. Each test seeds the user's server
 * album with remote() and opens it. It then sends keys and commands found by their text id.
 * Results are read back from PicUp's fields (pictureEntries, thumbnails, currentPicture,
 * pageNumber), from the PhotoServer user's album, from alerts and from files in the phone folder.
 * Background work is awaited with waitFor conditions that mostly pair the field under test with
 * nextState 0 and busy false, so assertions run once the transfer has settled.
 */
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs on the online album: browse, info, preview, delete, save to the phone. */
public class AlbumJobsTest extends PicUpRun {

	/**
	 * Every test starts from the main menu with a new server user and empty phone folders, so
	 * pictures from an earlier test can't change the counts here.
	 */
	@Before
	public void setUp() throws Exception {
		fresh();
	}

	@Test
	public void albumShowsThumbnailsFifteenAPage() throws Exception {
		// Sixteen pictures: fifteen red ones fill page 0 and the blue sixteenth is alone on page
		// 1; pageCount is asserted as 1 for these two pages.
		for (int i = 0; i < 15; i++) {
			remote("r" + i + ".jpg", Color.RED);
		}
		remote("last.jpg", Color.BLUE);
		openAlbum();
		assertEquals(16, app.pictureEntries.length);
		assertEquals(1, app.pageCount);
		for (int i = 0; i < 15; i++) {
			assertTrue(reddish(centre(app.thumbnails[i])));
		}
		// After five presses of key 56 the cursor stands on picture 15 (asserted below), which
		// lies on page 1, so PicUp loads that page in the background.
		for (int i = 0; i < 5; i++) {
			key(56);
		}
		waitFor("second page", () -> app.nextState == 0 && !app.busy && app.pageNumber == 1);
		assertTrue(bluish(centre(app.thumbnails[0])));
		// Page 1 holds only the sixteenth picture, so slot 1 has no thumbnail.
		assertNull(app.thumbnails[1]);
		assertEquals(15, app.currentPicture);
		// One more press from the last picture returns to page 0, and key 52 from there goes back
		// to page 1 with the cursor on picture 15 again.
		key(56);
		waitFor("first page", () -> app.nextState == 0 && !app.busy && app.pageNumber == 0);
		key(52);
		waitFor("back to the last page", () -> app.nextState == 0 && !app.busy && app.pageNumber == 1);
		assertEquals(15, app.currentPicture);
	}

	@Test
	public void keysWhileTheAlbumLoadsLeaveItWorking() throws Exception {
		remote("a.jpg", Color.RED);
		remote("b.jpg", Color.BLUE);
		// While this block holds the server the login does not finish, so both key presses reach
		// PicUp while it is busy in that login.
		synchronized (server) {
			select(105);
			select(50);
			awaitLogin();
			// Each key waits for PicUp on the event thread while the login runs
			press(54);
			press(54);
		}
		// Once the server is let go the album must still load and answer a key: the third press
		// moves the cursor to picture 1.
		waitFor("album", () -> app.nextState == 0 && !app.busy && app.thumbnails[1] != null);
		press(54);
		waitFor("cursor moved", () -> app.currentPicture == 1);
	}

	@Test
	public void infoShowsNameAndSizeOfTheRemotePicture() throws Exception {
		remote("a.jpg", Color.RED);
		PhotoServer.Picture b = remote("b.jpg", Color.BLUE);
		openAlbum();
		key(54);
		command(24);
		// The size is the byte length of the stored data, so the expected text is built from
		// b.data instead of a fixed number.
		assertEquals("Name b.jpg\nSize " + b.data.length + " bytes", alert());
	}

	@Test
	public void previewShowsPictureAndStepsARowDownWrappingAtTheEnd() throws Exception {
		remote("a.jpg", Color.RED);
		remote("b.jpg", Color.RED);
		remote("c.jpg", Color.RED);
		remote("d.jpg", Color.BLUE);
		openAlbum();
		// Preview starts on picture 0, and each -60 steps three on: 0 to 3 (the blue one), then 3
		// + 3 = 6 is past the four pictures and wraps to 0.
		command(29);
		waitFor("preview", () -> app.currentScreen == 13 && app.nextState == 0 && app.previewImage != null);
		assertEquals(176, app.previewImage.getHeight());
		assertTrue(reddish(centre(app.previewImage)));
		key(-60);
		waitFor("next preview", () -> app.nextState == 0 && app.previewImage != null && !app.busy);
		assertEquals(3, app.currentPicture);
		assertTrue(bluish(centre(app.previewImage)));
		key(-60);
		waitFor("wrapped preview", () -> app.nextState == 0 && app.previewImage != null && !app.busy);
		assertEquals(0, app.currentPicture);
		assertTrue(reddish(centre(app.previewImage)));
	}

	@Test
	public void deleteRemovesThePictureOnTheServer() throws Exception {
		remote("a.jpg", Color.RED);
		remote("b.jpg", Color.BLUE);
		openAlbum();
		key(54);
		// Delete first opens confirmation screen 33; text 107 is Yes, after which the album
		// reloads on screen 10.
		command(18);
		assertEquals(33, app.currentScreen);
		command(107);
		waitFor("album again", () -> app.currentScreen == 10 && app.nextState == 0 && !app.busy);
		// Both the server album and PicUp's entry list shrink to the remaining a.jpg.
		assertEquals(1, user().album.size());
		assertEquals("a.jpg", ((PhotoServer.Picture) user().album.elementAt(0)).name);
		assertEquals(1, app.pictureEntries.length);
	}

	/**
	 * Shared way to the save form: preview the current picture, command 67, then the size row with
	 * the given text id, ending on form screen 19 whose item 0 is the file name field.
	 */
	private static void saveForm(int sizeText) throws Exception {
		command(29);
		waitFor("preview", () -> app.currentScreen == 13 && app.nextState == 0 && app.previewImage != null);
		command(67);
		select(sizeText);
		waitForScreen(19);
	}

	@Test
	public void saveWritesTheOriginalPictureToThePhone() throws Exception {
		PhotoServer.Picture a = remote("holiday.png", Color.RED);
		openAlbum();
		saveForm(55);
		// A .png name is offered with a .jpg ending, while the bytes written below are the
		// server's data unchanged.
		assertEquals("holiday.jpg", ((TextField) ((javax.microedition.lcdui.Form) app.currentDisplay).get(0)).getString());
		command(67);
		waitForScreen(13);
		assertArrayEquals(a.data, Files.readAllBytes(new File(phone, "0/Pictures/holiday.jpg").toPath()));
	}

	@Test
	public void saveIsRefusedWhenTheNameExistsOrSpaceIsShort() throws Exception {
		remote("a.jpg", Color.RED);
		// A phone file with the remote picture's name makes the first save fail with text 28 and
		// leaves that file at its old length.
		File existing = picture("0", "a.jpg", 10, 10, Color.GREEN);
		long size = existing.length();
		openAlbum();
		saveForm(68);
		command(67);
		assertEquals(PicUp.getString(28), alert());
		assertEquals(size, existing.length());
		((TextField) ((javax.microedition.lcdui.Form) app.currentDisplay).get(0)).setString("b.jpg");
		// A drive size only a little above the space the existing file uses makes saving b.jpg
		// fail with text 46; clearing the property in finally keeps later steps and tests on the
		// normal size.
		System.setProperty("phone.drive.size", String.valueOf(size + app.previewImage.getWidth()));
		try {
			command(67);
		} finally {
			System.clearProperty("phone.drive.size");
		}
		assertEquals(PicUp.getString(46), alert());
		assertFalse(new File(phone, "0/Pictures/b.jpg").exists());
		// With the property gone, the same command writes b.jpg.
		command(67);
		assertTrue(new File(phone, "0/Pictures/b.jpg").length() > 0);
	}
}
