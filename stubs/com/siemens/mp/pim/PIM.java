package com.siemens.mp.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Siemens phone's contacts. The contacts are read from the vCard file named by
 * the system property phone.contacts: its N line gives field 106 (0 family, 1 given name) and its
 * ADR line field 100 (2 street, 3 city, 5 postal code), elements split at ';'.
 */
public class PIM {

	private static final PIM instance = new PIM();

	public static PIM getInstance() {
		return instance;
	}

	/** Only the contact list (type 1) is held. */
	public PIMList openPIMList(int type, int mode) throws PIMException {
		if (type != 1) {
			throw new PIMException("No PIM list of type " + type);
		}
		final Vector contacts = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(System.getProperty("phone.contacts", "contacts.vcf")));
			try {
				VCard card = null;
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String key = line.substring(0, Math.max(line.indexOf(':'), 0)).toUpperCase();
					if (key.equals("BEGIN")) {
						card = new VCard();
					} else if (key.equals("END") && card != null) {
						contacts.addElement(card);
					} else if (key.equals("N") || key.startsWith("N;")) {
						card.name = elements(line, 5);
					} else if (key.equals("ADR") || key.startsWith("ADR;")) {
						card.address = elements(line, 7);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
		return new ContactList() {
			public Enumeration items() {
				return contacts.elements();
			}

			public boolean isSupportedField(int field) {
				return field == 100 || field == 106;
			}
		};
	}

	/** The value after ':' split at ';' into count elements; empty ones are null. */
	private static String[] elements(String line, int count) {
		String[] result = new String[count];
		String value = line.substring(line.indexOf(':') + 1);
		for (int i = 0; i < count && value != null; i++) {
			int end = value.indexOf(';');
			String element = end < 0 ? value : value.substring(0, end);
			result[i] = element.length() > 0 ? element : null;
			value = end < 0 ? null : value.substring(end + 1);
		}
		return result;
	}

	private static class VCard implements Contact {

		String[] name = new String[5];

		String[] address = new String[7];

		public String[] getStringArray(int field, int index) {
			return field == 106 ? name : address;
		}
	}
}
