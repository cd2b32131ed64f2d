import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online photo service that PicUp's PictureClient talks to: a small HTTP server
 * on this machine, reached through the HTTP proxy setting (http.proxyHost/http.proxyPort), so
 * requests for the fixed host arrive here with their full URL. Each user (the phone's IMEI) has
 * one album (did=1), a cart, and the address of the last order. Every reply is text lines whose
 * first line is the result code (0 = success, otherwise the second line is the error text), or
 * the bytes of a picture. Start: java PhotoServer [port].
 */
public class PhotoServer implements Runnable {

	/** Print products: id, name, price in cents. */
	public static final String[][] PRODUCTS = { { "1", "Print 9x13", "19" }, { "2", "Print 10x15", "25" }, { "3", "Poster 20x30", "299" } };

	public static final String[] COUNTRIES = { "Germany=DE", "Austria=AT", "Switzerland=CH", "United Kingdom=GB" };

	private static final String[] ADDRESS_KEYS = { "name", "surename", "street", "company", "zip", "city", "country" };

	private static final String[] ADDRESS_FIELDS = { "Name", "Surename", "Street", "Company", "Zip", "City", "Country" };

	public static class Picture {
		public int id;
		public String name;
		public byte[] data;
	}

	public static class CartItem {
		public int pictureId, count;
		public String productId;
	}

	public static class User {
		public Vector album = new Vector();
		public Vector cart = new Vector();
		public String[] address;
		/** Each order is the address and the cart items it was placed with. */
		public Vector orders = new Vector();
		ByteArrayOutputStream upload;
		int uploadPackets;
	}

	public final Hashtable users = new Hashtable();

	private final Hashtable sessions = new Hashtable();

	private final ServerSocket socket;

	private int lastId;

	public PhotoServer(int port) throws IOException {
		socket = new ServerSocket(port);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		PhotoServer server = new PhotoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Photo service stand-in on port " + server.getPort());
		server.run();
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		while (true) {
			try {
				final Socket client = socket.accept();
				new Thread() {
					public void run() {
						serve(client);
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	public synchronized User user(String name) {
		User user = (User) users.get(name);
		if (user == null) {
			user = new User();
			users.put(name, user);
		}
		return user;
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			String[] request = readLine(in).split(" ");
			Hashtable headers = new Hashtable();
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt((String) headers.get("content-length")) : 0];
			in.readFully(body);
			String url = request[1];
			String host = url.startsWith("http://") ? url.substring(0, url.indexOf('/', 7)) : "http://" + headers.get("host");
			String path = url.startsWith("http://") ? url.substring(host.length()) : url;
			Hashtable query = new Hashtable();
			String sid = "";
			if (path.indexOf('?') >= 0) {
				String[] params = path.substring(path.indexOf('?') + 1).split("&");
				sid = params[0];
				for (int i = 1; i < params.length; i++) {
					query.put(params[i].substring(0, Math.max(params[i].indexOf('='), 0)).toLowerCase(), params[i].substring(params[i].indexOf('=') + 1));
				}
				path = path.substring(0, path.indexOf('?'));
			}
			String type = (String) headers.get("content-type");
			if (type != null && type.indexOf("boundary=") >= 0) {
				parseMultipart(new String(body, "ISO-8859-1"), type.substring(type.indexOf("boundary=") + 9), query);
			}
			Object reply;
			synchronized (this) {
				reply = answer(path.substring(path.lastIndexOf('/') + 1), host + path.substring(0, path.lastIndexOf('/') + 1), sid, query);
			}
			byte[] data = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes("ISO-8859-1");
			String head = "HTTP/1.0 200 OK\r\nContent-Type: " + (reply instanceof byte[] ? "image/jpg" : "text/plain") + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			response.write(head.getBytes("ISO-8859-1"));
			response.write(data);
			// Head and body in one write, so the client has the whole reply once the head is read
			OutputStream out = client.getOutputStream();
			response.writeTo(out);
			out.flush();
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				client.close();
			} catch (IOException e2) {
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
			if (b != '\r') {
				line.append((char) b);
			}
		}
		return line.toString();
	}

	/** Puts each form-data part under its name (lower case), its bytes kept as ISO-8859-1 text. */
	private static void parseMultipart(String body, String boundary, Hashtable fields) {
		String[] parts = ("\r\n" + body).split("\r\n--" + boundary, -1);
		for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
			int end = parts[i].indexOf("\r\n\r\n");
			String head = parts[i].substring(0, end);
			int name = head.indexOf("name=\"") + 6;
			fields.put(head.substring(name, head.indexOf('"', name)).toLowerCase(), parts[i].substring(end + 4));
		}
	}

	private static String ok(String lines) {
		return "0\n" + lines;
	}

	private static String refuse(String text) {
		return "2\n" + text + "\n";
	}

	private static String price(int cents) {
		return cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100 + " EUR";
	}

	private static String[] product(String id) {
		for (int i = 0; i < PRODUCTS.length; i++) {
			if (PRODUCTS[i][0].equals(id)) {
				return PRODUCTS[i];
			}
		}
		return null;
	}

	private static int count(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}

	private Picture picture(User user, String id) {
		for (int i = 0; i < user.album.size(); i++) {
			Picture picture = (Picture) user.album.elementAt(i);
			if (String.valueOf(picture.id).equals(id)) {
				return picture;
			}
		}
		return null;
	}

	private Object answer(String page, String base, String sid, Hashtable query) throws IOException {
		if (page.equals("login.php")) {
			String name = (String) query.get("username");
			if (name == null || name.trim().length() == 0) {
				return refuse("Unknown user");
			}
			user(name.trim());
			sid = "S" + (++lastId) + Long.toHexString(System.nanoTime());
			sessions.put(sid, name.trim());
			String[] pages = { "Upload", "upload", "DirList", "dirlist", "DirContents", "dircontents", "GetItem", "getitem", "GetItemVideo", "getitemvideo", "DeleteItem", "deleteitem", "AddCart", "addcart", "ShowCart", "showcart", "UpdateCart", "updatecart", "RemoveCartItem", "removecartitem", "GetProductInfos", "getproductinfos", "GetOrderStatus", "getorderstatus", "SendOrderAddress", "sendorderaddress", "GetAddress", "getaddress", "GetCountryList", "getcountrylist" };
			StringBuffer lines = new StringBuffer("sid=" + sid + "\n");
			for (int i = 0; i < pages.length; i += 2) {
				lines.append(pages[i]).append("URL=").append(base).append(pages[i + 1]).append(".php\n");
			}
			return ok(lines.toString());
		}
		if (query.containsKey("mobilesid")) {
			sid = ((String) query.get("mobilesid")).trim();
		}
		if (!sessions.containsKey(sid)) {
			return "1\nSession unknown, please log in again.\n";
		}
		User user = user((String) sessions.get(sid));
		if (page.equals("dirlist.php")) {
			return ok("1\n3\ndid=1\npid=0\ndirname=Album\n");
		}
		if (page.equals("dircontents.php")) {
			if (!"1".equals(query.get("did"))) {
				return refuse("No such album");
			}
			StringBuffer lines = new StringBuffer(user.album.size() + "\ndid=1\n");
			for (int i = 0; i < user.album.size(); i++) {
				Picture picture = (Picture) user.album.elementAt(i);
				lines.append("4\nid=" + picture.id + "\nname=" + picture.name + "\nsize=" + picture.data.length + "\nmimetype=image/jpg\n");
			}
			return ok(lines.toString());
		}
		if (page.equals("upload.php")) {
			String dir = ((String) query.get("dirid")).trim();
			int packets = count(((String) query.get("packetcount")).trim());
			int number = count(((String) query.get("packetnumber")).trim());
			if (!dir.equals("1")) {
				return refuse("No such album");
			}
			if (number == 0) {
				user.upload = new ByteArrayOutputStream();
				user.uploadPackets = 0;
			}
			if (user.upload == null || number != user.uploadPackets) {
				return "3\nPacket " + number + " out of order\n";
			}
			byte[] data = ((String) query.get("data")).getBytes("ISO-8859-1");
			user.upload.write(data);
			user.uploadPackets++;
			if (user.uploadPackets == packets) {
				Picture picture = new Picture();
				picture.id = ++lastId;
				picture.name = ((String) query.get("filename")).trim();
				picture.data = user.upload.toByteArray();
				user.album.addElement(picture);
				user.upload = null;
			}
			return ok("");
		}
		if (page.equals("getitem.php")) {
			Picture picture = picture(user, (String) query.get("id"));
			if (picture == null) {
				return refuse("No such picture");
			}
			String resolution = (String) query.get("resolution");
			if (resolution == null || resolution.equals("original")) {
				return picture.data;
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.data));
			if (image == null) {
				return refuse("The picture cannot be read");
			}
			int width = count(resolution.substring(0, resolution.indexOf('x')));
			int height = count(resolution.substring(resolution.indexOf('x') + 1));
			double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
			BufferedImage scaled = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
			graphics.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(scaled, "jpg", jpeg);
			return jpeg.toByteArray();
		}
		if (page.equals("deleteitem.php")) {
			Picture picture = picture(user, (String) query.get("id"));
			if (picture == null) {
				return refuse("No such picture");
			}
			user.album.removeElement(picture);
			return ok("");
		}
		if (page.equals("getproductinfos.php")) {
			StringBuffer lines = new StringBuffer(PRODUCTS.length + "\n");
			for (int i = 0; i < PRODUCTS.length; i++) {
				lines.append("product=" + PRODUCTS[i][1] + "\nprice=" + price(count(PRODUCTS[i][2])) + "\nid=" + PRODUCTS[i][0] + "\n");
			}
			return ok(lines.toString());
		}
		if (page.equals("getorderstatus.php")) {
			return ok("");
		}
		if (page.equals("addcart.php")) {
			int count = count((String) query.get("count"));
			if (picture(user, (String) query.get("id")) == null || product((String) query.get("product")) == null || count <= 0) {
				return refuse("Picture, product or quantity unknown");
			}
			CartItem item = new CartItem();
			item.pictureId = count((String) query.get("id"));
			item.productId = (String) query.get("product");
			item.count = count;
			user.cart.addElement(item);
			return ok("");
		}
		if (page.equals("showcart.php")) {
			StringBuffer lines = new StringBuffer();
			int total = 0;
			for (int i = 0; i < user.cart.size(); i++) {
				CartItem item = (CartItem) user.cart.elementAt(i);
				String[] product = product(item.productId);
				total += item.count * count(product[2]);
				lines.append("product=" + product[1] + "\ncount=" + item.count + "\nprice=" + price(item.count * count(product[2])) + "\nid=" + item.pictureId + "\nproductid=" + item.productId + "\n");
			}
			return ok(price(total) + "\n" + user.cart.size() + "\n" + lines);
		}
		if (page.equals("updatecart.php") || page.equals("removecartitem.php")) {
			// The item is the one of that picture and product, else the first one of that picture
			CartItem found = null;
			for (int i = 0; i < user.cart.size(); i++) {
				CartItem item = (CartItem) user.cart.elementAt(i);
				if (String.valueOf(item.pictureId).equals(query.get("id")) && (found == null || item.productId.equals(query.get("product")) && !found.productId.equals(query.get("product")))) {
					found = item;
				}
			}
			int count = count((String) query.get("count"));
			if (found == null || (page.equals("updatecart.php") && (product((String) query.get("product")) == null || count <= 0))) {
				return refuse("Cart item, product or quantity unknown");
			}
			if (page.equals("removecartitem.php")) {
				user.cart.removeElement(found);
			} else {
				found.productId = (String) query.get("product");
				found.count = count;
			}
			return ok("");
		}
		if (page.equals("getaddress.php")) {
			StringBuffer lines = new StringBuffer(ADDRESS_KEYS.length + "\n");
			for (int i = 0; i < ADDRESS_KEYS.length; i++) {
				lines.append(ADDRESS_KEYS[i] + "=" + (user.address == null ? "" : user.address[i]) + "\n");
			}
			return ok(lines.toString());
		}
		if (page.equals("getcountrylist.php")) {
			StringBuffer lines = new StringBuffer(COUNTRIES.length + "\n");
			for (int i = 0; i < COUNTRIES.length; i++) {
				lines.append(COUNTRIES[i] + "\n");
			}
			return ok(lines.toString());
		}
		if (page.equals("sendorderaddress.php")) {
			String[] address = new String[ADDRESS_FIELDS.length];
			for (int i = 0; i < address.length; i++) {
				address[i] = query.containsKey(ADDRESS_FIELDS[i].toLowerCase()) ? ((String) query.get(ADDRESS_FIELDS[i].toLowerCase())).trim() : "";
				if (address[i].length() == 0 && i != 3) {
					return refuse("Please fill in the field " + ADDRESS_FIELDS[i]);
				}
			}
			if (user.cart.isEmpty()) {
				return refuse("The cart is empty");
			}
			user.address = address;
			user.orders.addElement(new Object[] { address, user.cart });
			user.cart = new Vector();
			return ok("");
		}
		return "1\nUnknown request " + page + "\n";
	}
}
