/*
 * Covers PicUp's phone-side screens: the start sequence, menus, settings, the thumbnail grid over
 * drive folders 0 and 4, the multi-file list, preview, upload and delete. Pictures are written as
 * JPEG files into the temporary phone folder with picture(), and the grid is opened through menu
 * texts 105 and 36. Keys go either straight to the canvas with key() or through the emulator's
 * event thread with press(). Checks read PicUp's fields, the phone files and the PhotoServer
 * user's album; waits on loaderThread being null let the thumbnail loader finish before slots are
 * read.
 */
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.siemens.mp.game.Light;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs on the phone side: start, menus, settings, browsing, preview, upload, delete. */
public class PhoneJobsTest extends PicUpRun {

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	/**
	 * Each item's text gets its own trailing newline, so a one-item form reads "text\n"; every
	 * item is cast to StringItem.
	 */
	private static String formText() {
		StringBuffer text = new StringBuffer();
		Form form = (Form) app.currentDisplay;
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem) form.get(i)).getText()).append('\n');
		}
		return text.toString();
	}

	private static void openGrid() throws Exception {
		select(105);
		select(36);
		// The grid counts as ready only when the loader thread is gone, since thumbnails may still
		// be filling in before that.
		waitFor("thumbnails", () -> app.currentScreen == 9 && app.nextState == 0 && !app.busy && app.loaderThread == null);
	}

	/** A red and a blue picture on the phone, the grid open with its cursor on the blue one. */
	private static File gridOnBluePicture() throws Exception {
		picture("0", "a.jpg", 40, 30, Color.RED);
		File blue = picture("0", "b.jpg", 40, 30, Color.BLUE);
		openGrid();
		// Key 54 moves the cursor from a.jpg at index 0 to b.jpg at index 1, as the send test
		// asserts.
		key(54);
		return blue;
	}

	@Test
	public void startShowsMainMenuInEnglish() throws Exception {
		List menu = (List) app.currentDisplay;
		assertEquals("My pictures", menu.getString(0));
		assertEquals("Exit", menu.getString(menu.size() - 1));
	}

	@Test
	public void startScreensFollowEachOtherUntilAKeyEndsTheWait() throws Exception {
		// Screen 6 leads to 7 and then 8 by itself; screen 8 stays until a key, after which the
		// main menu 4 follows.
		app.showScreen(6);
		waitForScreen(7);
		waitForScreen(8);
		press(53);
		waitForScreen(4);
	}

	@Test
	public void aboutShowsTheJarVersion() throws Exception {
		select(0);
		assertEquals(0, app.currentScreen);
		// formText() is passed as the message so a failure shows the whole form.
		assertTrue(formText(), formText().startsWith("PicUp 0.4\n"));
		assertTrue(formText(), formText().indexOf("2005 - 05 - 17") > 0);
	}

	@Test
	public void helpShowsHelpText() throws Exception {
		select(32);
		assertEquals(PicUp.getString(33) + "\n", formText());
	}

	@Test
	public void settingsSwitchLightAndAreKeptAcrossRestart() throws Exception {
		select(73);
		List list = (List) app.currentDisplay;
		// Unticks setting 0 and ticks setting 1; OK turns the light off at once.
		list.setSelectedIndex(0, false);
		list.setSelectedIndex(1, true);
		command(49);
		assertEquals(4, app.currentScreen);
		assertFalse(Light.on);
		// A new PicUp built with settings cleared gets back false, true, false, so the choice is
		// read from storage; the steps after that turn the light on again.
		PicUp.settings = null;
		new PicUp();
		assertArrayEquals(new boolean[] { false, true, false }, PicUp.settings);
		select(73);
		((List) app.currentDisplay).setSelectedIndex(0, true);
		((List) app.currentDisplay).setSelectedIndex(1, false);
		command(49);
		assertTrue(Light.on);
	}

	@Test
	public void browseShowsBothDrivesFifteenAPageAndMovesWithKeys() throws Exception {
		// Sixteen files on drive 0, one on drive 4 and a dangling link on drive 4 make 18 entries,
		// drive 0 first, so card.png is entry 16.
		for (int i = 0; i < 16; i++) {
			picture("0", "p" + (char) ('a' + i) + ".jpg", 40, 30, Color.RED);
		}
		picture("4", "card.png", 40, 30, Color.BLUE);
		Files.createSymbolicLink(new File(phone, "4/Pictures/gone.jpg").toPath(), new File(phone, "none.jpg").toPath());
		openGrid();
		assertEquals(18, app.pictureFiles.length);
		assertEquals("file:///4:/Pictures/card.png", app.pictureFiles[16]);
		for (int i = 0; i < 15; i++) {
			// Every slot of the first page holds a thumbnail 35 pixels wide scaled from the
			// 40-pixel source, not the error image.
			assertEquals(35, app.thumbnails[i].getWidth());
			assertNotSame(PicUp.getErrorImage(app), app.thumbnails[i]);
		}
		key(56);
		key(54);
		// Keys 56 and 54 bring the index to 4, and four more 56 presses reach 15, the first entry
		// of page 1.
		assertEquals(4, app.pictureIndex);
		for (int i = 0; i < 4; i++) {
			key(56);
		}
		// Page 1 holds entries 15 to 17: slot 2 is the dangling link, shown as the shared error
		// image, and slot 3 stays empty.
		waitFor("second page", () -> app.loaderThread == null && app.thumbnails[2] != null && app.thumbnails[3] == null);
		assertEquals(15, app.pictureIndex);
		assertSame(PicUp.getErrorImage(app), app.thumbnails[2]);
		// Key 50 from entry 15 goes back to entry 14, the last slot of page 0, which is then
		// loaded again.
		key(50);
		waitFor("first page", () -> app.loaderThread == null && app.thumbnails[14] != null);
		assertEquals(14, app.pictureIndex);
	}

	@Test
	public void multiFileListSelectsAllAndInverts() throws Exception {
		// With setting 1 on, browsing opens list screen 16 instead of the grid, listing both
		// drives with b.jpg from drive 4 in row 1.
		PicUp.settings[1] = true;
		picture("0", "a.jpg", 40, 30, Color.RED);
		picture("4", "b.jpg", 40, 30, Color.RED);
		select(105);
		select(36);
		assertEquals(16, app.currentScreen);
		List list = (List) app.currentDisplay;
		assertEquals("b.jpg", list.getString(1));
		// Command 69 ticks every row and 34 inverts the ticks: with row 1 unticked first,
		// inverting leaves only row 1 ticked.
		command(69);
		assertTrue(list.isSelected(0) && list.isSelected(1));
		list.setSelectedIndex(1, false);
		command(34);
		assertTrue(!list.isSelected(0) && list.isSelected(1));
		// Preview opens on the ticked entry, index 1; key 54 steps past the last of the two files
		// and wraps to 0.
		command(29);
		waitFor("preview", () -> app.currentScreen == 12 && app.nextState == 0 && app.previewImage != null);
		assertEquals(1, app.pictureIndex);
		key(54);
		assertEquals(0, app.pictureIndex);
	}

	@Test
	public void previewShowsThePictureAndInfoItsNameAndSize() throws Exception {
		File blue = gridOnBluePicture();
		// Info is screen 20, with name and size as separate items.
		command(24);
		assertEquals(20, app.currentScreen);
		assertEquals("Name\nb.jpg\nSize " + blue.length() + " bytes\n", formText());
		command(7);
		waitFor("grid", () -> app.currentScreen == 9 && app.nextState == 0);
		command(29);
		waitFor("preview", () -> app.currentScreen == 12 && app.nextState == 0 && app.previewImage != null);
		// The 40x30 source is previewed 132 pixels wide, so the preview is scaled up.
		assertEquals(132, app.previewImage.getWidth());
		assertTrue(bluish(centre(app.previewImage)));
	}

	@Test
	public void sendUploadsThePictureUnderTheCursor() throws Exception {
		File blue = gridOnBluePicture();
		// A plain send keeps the phone file and the cursor on index 1, and the server gets the
		// file's exact bytes.
		command(98);
		waitFor("upload", () -> user().album.size() == 1);
		waitForScreen(9);
		PhotoServer.Picture sent = (PhotoServer.Picture) user().album.elementAt(0);
		assertEquals("b.jpg", sent.name);
		assertArrayEquals(Files.readAllBytes(blue.toPath()), sent.data);
		assertTrue(blue.exists());
		assertEquals(1, app.pictureIndex);
	}

	@Test
	public void sendAndDeleteRemovesThePhoneCopy() throws Exception {
		File blue = gridOnBluePicture();
		// Command 99 uploads and then deletes b.jpg; with that last entry gone the cursor steps
		// back to index 0.
		command(99);
		waitFor("upload", () -> user().album.size() == 1);
		waitFor("deleted", () -> !blue.exists());
		waitFor("cursor back on the picture before", () -> app.pictureIndex == 0);
	}

	@Test
	public void sendInMultiFileModeUploadsEveryTickedFile() throws Exception {
		PicUp.settings[1] = true;
		picture("0", "a.jpg", 40, 30, Color.RED);
		picture("0", "b.jpg", 40, 30, Color.RED);
		picture("4", "c.jpg", 40, 30, Color.RED);
		select(105);
		select(36);
		// Send with nothing ticked, chosen from MicroEmulator's menu: on the event thread, with
		// the menu's switch back to the list queued first
		List old = (List) app.currentDisplay;
		// callSerially runs the block on the event thread after the events already queued;
		// setCurrent(old) queues the return to the list, as the emulator's menu does, then Send
		// with nothing ticked shows text 47.
		Display.getDisplay(app).callSerially(() -> {
			Display.getDisplay(app).setCurrent(old);
			try {
				command(98);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(PicUp.getString(47), alert());
		// Dismissing the alert returns to screen 16 as a new List object, so PicUp rebuilds the
		// list.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, shown());
		waitForScreen(16);
		assertNotSame(old, app.currentDisplay);
		((List) app.currentDisplay).setSelectedIndex(0, true);
		((List) app.currentDisplay).setSelectedIndex(2, true);
		// Rows 0 and 2 are uploaded in row order, so c.jpg from drive 4 comes second.
		command(98);
		waitForScreen(16);
		assertEquals(2, user().album.size());
		assertEquals("c.jpg", ((PhotoServer.Picture) user().album.elementAt(1)).name);
	}

	@Test
	public void deleteRemovesThePictureOnTheSecondPage() throws Exception {
		// Seventeen files leave pp and pq on page 1; after five presses key 54 puts the cursor on
		// pq, entry 16.
		for (int i = 0; i < 17; i++) {
			picture("0", "p" + (char) ('a' + i) + ".jpg", 40, 30, Color.RED);
		}
		openGrid();
		for (int i = 0; i < 5; i++) {
			key(56);
		}
		waitFor("second page", () -> app.loaderThread == null && app.thumbnails[1] != null);
		key(54);
		command(18);
		// Delete asks on screen 31; after Yes pq is gone and 16 entries remain.
		assertEquals(31, app.currentScreen);
		command(107);
		waitFor("grid", () -> app.currentScreen == 9 && app.nextState == 0 && app.loaderThread == null);
		assertFalse(new File(phone, "0/Pictures/pq.jpg").exists());
		assertEquals(16, app.pictureFiles.length);
		// The cursor stepped back onto the picture before, and that one goes too
		assertEquals(15, app.pictureIndex);
		command(18);
		command(107);
		waitFor("grid", () -> app.currentScreen == 9 && app.nextState == 0 && app.loaderThread == null);
		assertFalse(new File(phone, "0/Pictures/pp.jpg").exists());
		// The second delete removed pp, entry 15, so the cursor steps back to 14.
		assertEquals(14, app.pictureIndex);
	}
}
