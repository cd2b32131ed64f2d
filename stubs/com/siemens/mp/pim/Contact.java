package com.siemens.mp.pim;

/** Stand-in for the Siemens phone's contact. Field 100 is the address, 106 the name. */
public interface Contact extends PIMItem {
}
