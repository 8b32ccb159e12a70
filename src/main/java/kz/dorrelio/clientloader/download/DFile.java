package kz.dorrelio.clientloader.download;

/**
 * A file to download: its url relative to the base url, its name in the home folder (or its
 * absolute path), and its SHA-1 in hex, null when it isn't checked.
 */
public class DFile {
	String url;
	String name;
	String hash;
	boolean absolute;

	public String getUrl() {
		return url;
	}
}
