package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight: records whether it is on and prints the change.
 */
public class Light {

	public static boolean on;

	public static void setLightOn() {
		on = true;
		System.out.println("Light on");
	}

	public static void setLightOff() {
		on = false;
		System.out.println("Light off");
	}
}
