package org.microemu.cldc.file;

import com.siemens.mp.io.file.FileConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the Siemens phone's file system. MicroEmulator's Connector uses this class for
 * file: URLs. The phone's drives (0: phone memory, 4: memory card) are folders under the folder
 * named by the system property phone.drives, so file:///0:/Pictures/x.jpg is
 * [phone.drives]/0/Pictures/x.jpg. Each drive holds phone.drive.size bytes (10 MB unless set).
 */
public class Connection implements ConnectionImplementation, FileConnection {

	private File file;

	private File drive;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.file = toFile(name);
		connection.drive = toFile(name.substring(0, name.indexOf(':', 8) + 1));
		return connection;
	}

	/** Maps "file:///0:/a/b" or "0:/a/b" to the drive folder 0 under phone.drives. */
	public static File toFile(String name) {
		String path = name.startsWith("file:///") ? name.substring(8) : name;
		int colon = path.indexOf(':');
		return new File(System.getProperty("phone.drives", "."), path.substring(0, colon) + path.substring(colon + 1));
	}

	private static long used(File folder) {
		long size = 0;
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			size += files[i].isDirectory() ? used(files[i]) : files[i].length();
		}
		return size;
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public Enumeration list() throws IOException {
		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("Not a directory: " + file);
		}
		Arrays.sort(files);
		Vector names = new Vector();
		for (int i = 0; i < files.length; i++) {
			names.addElement(files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName());
		}
		return names.elements();
	}

	public long fileSize() throws IOException {
		if (!file.isFile()) {
			throw new IOException("No file: " + file);
		}
		return file.length();
	}

	public long availableSize() {
		return Long.getLong("phone.drive.size", 10485760).longValue() - used(drive);
	}

	public void create() throws IOException {
		if (!file.createNewFile()) {
			throw new IOException("File exists: " + file);
		}
	}

	public void delete() throws IOException {
		if (!file.delete()) {
			throw new IOException("Cannot delete: " + file);
		}
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream openOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public void close() {
	}
}
