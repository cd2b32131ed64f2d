package com.siemens.mp.pim;

/** Stand-in for the Siemens phone's PIM item: the members PicUp calls. */
public interface PIMItem {

	String[] getStringArray(int field, int index);
}
