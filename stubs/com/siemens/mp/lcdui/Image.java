package com.siemens.mp.lcdui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.cldc.file.Connection;

/**
 * Stand-in for the Siemens phone's image loader: reads a picture from the phone's drives (path
 * without "file:///", such as 0:/Pictures/x.jpg) into a javax.microedition.lcdui.Image.
 */
public class Image {

	private static javax.microedition.lcdui.Image load(String path) throws IOException {
		InputStream in = new FileInputStream(Connection.toFile(path));
		try {
			return javax.microedition.lcdui.Image.createImage(in);
		} finally {
			in.close();
		}
	}

	/** The picture at full size. */
	public static javax.microedition.lcdui.Image createImageFromFile(String path, boolean unused) throws IOException {
		return load(path);
	}

	/** The picture scaled to width by height. */
	public static javax.microedition.lcdui.Image createImageFromFile(String path, int width, int height) throws IOException {
		javax.microedition.lcdui.Image image = load(path);
		int[] source = new int[image.getWidth() * image.getHeight()];
		image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int[] scaled = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				scaled[y * width + x] = source[(y * image.getHeight() / height) * image.getWidth() + x * image.getWidth() / width];
			}
		}
		return javax.microedition.lcdui.Image.createRGBImage(scaled, width, height, false);
	}
}
