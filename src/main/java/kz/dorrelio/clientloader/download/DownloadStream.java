/*
 * Pairs an input stream with an int size, which only the protected fields can set, as there are no
 * setters.
 */
package kz.dorrelio.clientloader.download;

import java.io.InputStream;

public class DownloadStream {
	protected InputStream is;
	protected int size;
	public InputStream getIs() {
		return is;
	}
	public int getSize() {
		return size;
	}
}
