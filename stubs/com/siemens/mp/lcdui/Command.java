package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone's command with an icon: a plain MIDP command that keeps its icon.
 */
public class Command extends javax.microedition.lcdui.Command {

	private final Image icon;

	public Command(String label, int commandType, int priority, Image icon) {
		super(label, commandType, priority);
		this.icon = icon;
	}
}
