package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone's built-in resources: the centre-key icon is a small blank image.
 */
public class Resource {

	public static Image getCenterKeyIcon(int type) {
		return Image.createImage(8, 8);
	}
}
