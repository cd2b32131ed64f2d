/*
 * Exercises print orders. Tests either write cart items straight into the PhotoServer user's cart
 * with cart() or add them through PicUp, then open cart screen 45 from the album and drive its
 * item commands. form() and text() cast the current display, so they fit only once waitForScreen
 * has confirmed a Form screen. Assertions compare PicUp's rendered text with the server's cart,
 * orders and address, which PicUp's requests change.
 */
import java.awt.Color;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Print orders: add to cart, show, edit and remove cart items, order with an address. */
public class CartJobsTest extends PicUpRun {

	@Before
	public void setUp() throws Exception {
		fresh();
	}

	private static Form form() {
		return (Form) app.currentDisplay;
	}

	private static String text(int item) {
		return ((StringItem) form().get(item)).getText();
	}

	/**
	 * Writes into the server's cart without going through PicUp. Picture ids match remote(), which
	 * numbers pictures 1000 upward, so 1000 is the first remote picture.
	 */
	private static void cart(int pictureId, String productId, int count) {
		PhotoServer.CartItem item = new PhotoServer.CartItem();
		item.pictureId = pictureId;
		item.productId = productId;
		item.count = count;
		user().cart.addElement(item);
	}

	/**
	 * The cart command is on the album screen, so the album has to be loaded first.
	 */
	private static void openCart() throws Exception {
		openAlbum();
		command(87);
		waitForScreen(45);
	}

	/** An album of 16 pictures, the last one blue, open at its second page. */
	private static void openSecondAlbumPage() throws Exception {
		// Only index 15 is blue, so the thumbnail in the first slot of page 1 can be told apart
		// from the red ones.
		for (int i = 0; i < 16; i++) {
			remote("r" + i + ".jpg", i == 15 ? Color.BLUE : Color.RED);
		}
		openAlbum();
		for (int i = 0; i < 5; i++) {
			key(56);
		}
		waitFor("second page", () -> app.nextState == 0 && !app.busy && app.pageNumber == 1);
	}

	@Test
	public void addToCartFromTheSecondAlbumPage() throws Exception {
		openSecondAlbumPage();
		// Add-to-cart form 43: choice row 1 and quantity 2 reach the server as productId "2" and
		// count 2.
		command(3);
		waitForScreen(43);
		((ChoiceGroup) form().get(1)).setSelectedIndex(1, true);
		((TextField) form().get(2)).setString("2");
		command(49);
		waitForScreen(10);
		assertEquals(1, user().cart.size());
		PhotoServer.CartItem item = (PhotoServer.CartItem) user().cart.elementAt(0);
		// Picture 15 has id 1000 + 15 = 1015, so the id follows the album position, not the slot
		// on the page.
		assertEquals(1015, item.pictureId);
		assertEquals("2", item.productId);
		assertEquals(2, item.count);
	}

	@Test
	public void showCartListsTheItemsWithPrices() throws Exception {
		remote("a.jpg", Color.RED);
		cart(1000, "1", 2);
		cart(1000, "3", 1);
		openCart();
		// The total is the sum of the line prices, 0.38 + 2.99 = 3.37, and each line price already
		// includes its quantity.
		assertEquals("Cart: 3.37 EUR", text(0));
		assertEquals("Product Print 9x13\nQuantity 2\nPrice 0.38 EUR", text(1));
		assertEquals("Product Poster 20x30\nQuantity 1\nPrice 2.99 EUR", text(2));
	}

	@Test
	public void editChangesTheQuantityOnTheServer() throws Exception {
		// Three items: picture 1000 on page 0, 1015 on the page 1 that is shown, and 999, which is
		// below every id remote() gives.
		cart(1000, "1", 2);
		cart(1015, "2", 1);
		cart(999, "1", 1);
		openSecondAlbumPage();
		command(87);
		waitForScreen(45);
		// Form item 0 is the total line, so item 2 is the second cart entry, the 1015 one.
		itemCommand(2, 10);
		waitForScreen(46);
		// The picture of the item is shown from its slot on the album page shown
		assertTrue(bluish(centre(((ImageItem) form().get(0)).getImage())));
		// Its productId "2" shows as choice row 1.
		assertEquals(1, ((ChoiceGroup) form().get(1)).getSelectedIndex());
		((TextField) form().get(2)).setString("5");
		command(49);
		waitForScreen(45);
		// Only the edited entry changes on the server; the line now reads quantity 5 at 1.25 EUR.
		assertEquals(5, ((PhotoServer.CartItem) user().cart.elementAt(1)).count);
		assertEquals(2, ((PhotoServer.CartItem) user().cart.elementAt(0)).count);
		assertEquals("Product Print 10x15\nQuantity 5\nPrice 1.25 EUR", text(2));
		// A picture on another page has no thumbnail there
		itemCommand(1, 10);
		waitForScreen(46);
		assertTrue(form().get(0) instanceof ChoiceGroup);
		// Nor has a picture that is no longer in the album
		command(7);
		waitForScreen(45);
		// Item 3 is the 999 entry.
		itemCommand(3, 10);
		waitForScreen(46);
		assertTrue(form().get(0) instanceof ChoiceGroup);
	}

	@Test
	public void removeTakesTheItemOutOfTheCart() throws Exception {
		remote("a.jpg", Color.RED);
		cart(1000, "1", 2);
		cart(1000, "3", 1);
		openCart();
		// Remove asks on screen 48; after Yes the form keeps the total line and the one remaining
		// entry, two items.
		itemCommand(1, 63);
		assertEquals(48, app.currentScreen);
		command(107);
		waitForScreen(45);
		assertEquals(1, user().cart.size());
		assertEquals("3", ((PhotoServer.CartItem) user().cart.elementAt(0)).productId);
		assertEquals(2, form().size());
	}

	@Test
	public void orderSendsTheAddressFilledFromAContact() throws Exception {
		remote("a.jpg", Color.RED);
		cart(1000, "1", 2);
		openCart();
		// The order form 53 starts with an empty field 0; command 10 lists the contacts from the
		// file set in PicUpRun, and picking row 0 fills the address.
		command(71);
		waitForScreen(53);
		assertEquals("", ((TextField) form().get(0)).getString());
		command(10);
		assertEquals("Miller, Anna", ((javax.microedition.lcdui.List) app.currentDisplay).getString(0));
		selectRow(0);
		assertEquals("Miller, Anna\n12 Harbour Street\n24103 Kiel", text(0));
		// OK alone keeps screen 53; once choice 6 is on row 1, command 71 reaches confirmation 51
		// and Yes sends the order.
		command(49);
		assertEquals(53, app.currentScreen);
		((ChoiceGroup) form().get(6)).setSelectedIndex(1, true);
		command(71);
		assertEquals(51, app.currentScreen);
		command(107);
		waitForScreen(10);
		assertEquals(1, user().orders.size());
		// The server keeps the address split into seven fields, with an empty fourth one and the
		// country "AT" from choice row 1, and the cart is emptied by the order.
		assertArrayEquals(new String[] { "Anna", "Miller", "12 Harbour Street", "", "24103", "Kiel", "AT" }, user().address);
		assertTrue(user().cart.isEmpty());
		// Opening the order form again shows the saved street in field 2.
		command(87);
		waitForScreen(45);
		command(71);
		waitForScreen(53);
		assertEquals("12 Harbour Street", ((TextField) form().get(2)).getString());
	}
}
