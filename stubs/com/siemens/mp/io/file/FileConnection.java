package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Siemens phone's file connection API: the members PicUp calls. The connection
 * that Connector.open hands out for file: URLs is org.microemu.cldc.file.Connection (stubs/).
 */
public interface FileConnection extends Connection {

	boolean exists();

	boolean isDirectory();

	Enumeration list() throws IOException;

	long fileSize() throws IOException;

	long availableSize();

	void create() throws IOException;

	void delete() throws IOException;

	InputStream openInputStream() throws IOException;

	OutputStream openOutputStream() throws IOException;
}
