package com.siemens.mp.pim;

/** Stand-in for the Siemens phone's PIM error. */
public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
