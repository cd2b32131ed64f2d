package com.siemens.mp.pim;

/** Stand-in for the Siemens phone's contact list. */
public interface ContactList extends PIMList {
}
