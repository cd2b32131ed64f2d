/*
 * Checks the rules under the jobs directly on PicUp's classes: locale fallback and string lookup,
 * the entry parsers, PictureClient's reply handling, and the size of upload packets. Most tests
 * call those classes without screens. The packet test goes through the grid so the real upload
 * path runs. The directory test logs in with a PictureClient of its own, for the server user that
 * fresh() made.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: language lookup, reply parsing, packets. */
public class RulesTest extends PicUpRun {

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	@Test
	public void unknownLocaleFallsBackToEnglishAndBackShowsOnlyOnTheCanvas() throws Exception {
		// With an unknown locale and languageData cleared, a new PicUp loads its texts again and
		// falls back to en-us; the property is cleared in finally so later instances use the
		// default.
		System.setProperty("microedition.locale", "xx-yy");
		PicUp.languageData = null;
		try {
			assertEquals("en-us", new PicUp().locale);
		} finally {
			System.clearProperty("microedition.locale");
		}
		assertEquals("OK", PicUp.getString(49));
		assertEquals("Yes", PicUp.getString(107));
		// Text 7 is empty through getString, and only getLocalizedString with true gives "Back";
		// PicUpRun.command picks that form on the canvas.
		assertEquals("", PicUp.getString(7));
		assertEquals("Back", PicUp.getLocalizedString(7, true));
	}

	/**
	 * Calls the matching parser's parseEntry, and passes only when the exception message ends with
	 * the parser's fixed wording followed by the entry itself.
	 */
	private static void refused(Object parser, String entry) {
		try {
			if (parser instanceof CartContent) {
				((CartContent) parser).parseEntry(entry);
			} else if (parser instanceof PriceInfo) {
				((PriceInfo) parser).parseEntry(entry);
			} else {
				((DirContent) parser).parseEntry(entry);
			}
			fail(entry + " accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Unkown parameter: " + entry));
		}
	}

	@Test
	public void entriesWithUnknownKeysAreRefusedExceptByDirInfo() throws Exception {
		CartContent item = new CartContent();
		// The value " 7 " comes out as "7", so values are trimmed.
		item.parseEntry("productid= 7 ");
		item.parseEntry("ID=12");
		assertEquals("7", item.productId);
		assertEquals("12", item.cartItemId);
		refused(item, "colour=red");
		refused(new PriceInfo(), "size=10");
		DirContent content = new DirContent();
		// DirContent and DirInfo store the whole entry, key included; DirInfo also takes an
		// unknown key without throwing and without changing dirId.
		content.parseEntry("name=a.jpg");
		assertEquals("name=a.jpg", content.contentName);
		refused(content, "owner=me");
		DirInfo dir = new DirInfo();
		dir.parseEntry("did=4");
		dir.parseEntry("owner=me");
		assertEquals("did=4", dir.dirId);
	}

	@Test
	public void repliesWithBadCountsOrErrorCodesAreNotTaken() throws Exception {
		PictureClient client = new PictureClient(app);
		try {
			// A reply is a status line, an item count, then the items; a count of 9 over one
			// item's lines is refused.
			client.applyResponse(client.splitLines("0\n9\nproduct=a\nprice=1\nid=1\n"), 10);
			fail("count accepted");
		} catch (Exception e) {
			assertEquals("Invalid item count: 9", e.getMessage());
		}
		try {
			client.applyResponse(new String[0], 0);
			fail("empty reply accepted");
		} catch (Exception e) {
			assertEquals("No response from server.", e.getMessage());
		}
		app.errorText = null;
		// A non-zero status is returned as it is, and the line after it becomes app.errorText.
		assertEquals(2, client.applyResponse(client.splitLines("2\nAlbum full\n"), 1));
		assertEquals("Album full", app.errorText);
		// Status 0 with count 1 fills productEntries, even though the last line has no newline.
		assertEquals(0, client.applyResponse(client.splitLines("0\n1\nproduct=A4\nprice=1 EUR\nid=9"), 10));
		assertEquals("A4", app.productEntries[0].productName);
	}

	@Test
	public void largePicturesGoUpInPacketsOf100KB() throws Exception {
		// Seeded random noise hardly compresses, so the PNG lands between 204800 and 307200 bytes;
		// padding it to 307200 gives exactly three packets of 102400 bytes.
		BufferedImage noise = new BufferedImage(300, 260, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < 260; y++) {
			for (int x = 0; x < 300; x++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		File file = new File(phone, "0/Pictures/noise.png");
		ImageIO.write(noise, "png", file);
		assertTrue(file.length() > 204800 && file.length() < 307200);
		// Filled up to three whole packets, so the last one is full too
		try (RandomAccessFile padded = new RandomAccessFile(file, "rw")) {
			padded.setLength(307200);
		}
		select(105);
		select(36);
		waitFor("grid", () -> app.currentScreen == 9 && app.nextState == 0 && !app.busy);
		command(98);
		waitFor("upload", () -> user().album.size() == 1);
		assertEquals(3, user().uploadPackets);
		assertArrayEquals(Files.readAllBytes(file.toPath()), ((PhotoServer.Picture) user().album.elementAt(0)).data);
	}

	@Test
	public void everyDirectoryOfTheAccountIsReadOnce() throws Exception {
		remote("a.jpg", java.awt.Color.RED);
		PictureClient client = new PictureClient(app);
		client.login();
		// A reply with two directories fills app.directories; pictureEntries is cleared so the
		// count below comes from getDirContents alone, and only directory 1 holds the picture.
		client.applyResponse(client.splitLines("0\n2\n2\ndid=1\ndirname=Album\ndid=2\ndirname=Holiday\n"), 2);
		assertEquals("did=2", app.directories[1].dirId);
		// The stand-in knows album 1 only and refuses the second
		app.pictureEntries = null;
		client.getDirContents();
		assertEquals(1, app.pictureEntries.length);
		assertEquals(0, client.applyResponse(client.splitLines("0\n0\ndid=2\n"), 3));
	}
}
