/*
 * Reads a local file as a resource. Either constructor fills in both the File and its URL.
 * getBytes loads the whole file into memory on each call, and lastModified reads the file's
 * timestamp from disk each time.
 */
package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.util.ResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件
 * 
 *
 */
public class FileResource implements Resource {

	private final File file;
	private final URL url;

	public FileResource(File file) {
		this.file = file;
		try {
			this.url = file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	public FileResource(URL url) {
		this.url = url;
		file = ResourceUtils.getFile(url);
	}

	public File getFile() {
		return file;
	}

	public byte[] getBytes() {
		FileInputStream fin;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		try {
			long l = file.length();
			// Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes is
			// rejected before the buffer is allocated.
			if( l > Integer.MAX_VALUE ) {
				throw new RuntimeException("file is too large");
			}
			byte[] buffer = new byte[(int)l];
			int i = 0;
			int j = 0;
			// A single read may return fewer bytes than asked for, so reading loops until the
			// buffer is full or read returns -1 at the end of the stream.
			while (i < buffer.length
					&& (j = fin.read(buffer, i, buffer.length - i)) >= 0) {
				i += j;
			}
			// If the file shrank after length() was taken, the stream ends early. This is reported
			// as a failure rather than returning a buffer with a zero-filled tail.
			if (i < buffer.length) {
				throw new IOException("Could not completely read file "
						+ file.getName());
			}
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public long lastModified() {
		return file.lastModified();
	}

	public String toString() {
		return url.toString();
	}
	public URL toURL() {
		return url;
	}
}
