/*
 * Writes DownloadHelper's two static list fields by reflection, and file builds a DFile from a
 * name, url path and hash.
 */
package kz.dorrelio.clientloader.download;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Test helper: sets DownloadHelper's file lists as makeDownloadLists does after a good signature.
 */
public class DownloadLists {

    public static DFile file(String name, String url, String hash) {
        DFile f = new DFile();
        f.name = name;
        f.url = url;
        f.hash = hash;
        return f;
    }

    public static void set(DFile[] digested, DFile... noDigest) throws Exception {
        set("digestedFilesList", digested);
        set("noDigestFilesList", noDigest);
    }

    /**
     * Each call replaces the field with a fresh mutable list, so no earlier test's lists remain;
     * an empty noDigest varargs gives an empty list.
     */
    private static void set(String name, DFile[] files) throws Exception {
        Field f = DownloadHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, new ArrayList<>(Arrays.asList(files)));
    }
}
