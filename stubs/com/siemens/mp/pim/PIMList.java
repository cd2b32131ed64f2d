package com.siemens.mp.pim;

import java.util.Enumeration;

/** Stand-in for the Siemens phone's PIM list: the members PicUp calls. */
public interface PIMList {

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);
}
