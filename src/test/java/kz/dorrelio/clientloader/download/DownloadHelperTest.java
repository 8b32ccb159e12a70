/*
 * Each test first calls loader, which builds a Test start module from url, folder and empty
 * ess_arguments properties and passes it to ApplicationProps.init, so that getHome and getLockFile
 * point to that test's folder, which is then created. checkSum is checked against a file written
 * into that home. downloadFiles gets its lists through DownloadLists and its files from a Served
 * stub. lock is tried while another channel holds the lock file.
 */
package kz.dorrelio.clientloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import kz.dorrelio.clientloader.ApplicationProps;
import kz.dorrelio.clientloader.Served;
import kz.dorrelio.clientloader.StartModule;

/** What follows the signature check: the SHA-1 comparison and the download of the listed files. */
class DownloadHelperTest {
    /**
     * Matches the bytes served for ESSClient.jar but not those served for other.jar.
     */
    private static final String ESS_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d"; // SHA-1 of "abc"

    /**
     * ApplicationProps holds the loader statically, so each call replaces the previous test's
     * home; mkdirs is needed because the tests write straight into that folder.
     */
    private static StartModule loader(String folder, String url) {
        Properties props = new Properties();
        props.setProperty("url", url);
        props.setProperty("folder", folder);
        props.setProperty("ess_arguments", "");
        StartModule app = new kz.dorrelio.clientloader.tests.Test(props);
        ApplicationProps.init(app);
        new File(ApplicationProps.getHome()).mkdirs();
        return app;
    }

    @Test
    void checkSumComparesTheFilesSha1() throws Exception {
        loader("sum", "http://127.0.0.1:1");
        Files.write(new File(ApplicationProps.getHome(), "a.txt").toPath(), "abc".getBytes());
        // An upper-case expected digest still matches, so the comparison ignores case.
        assertTrue(DownloadHelper.checkSum("a.txt", ESS_SHA1.toUpperCase(), false));
        // A wrong digest and a file that does not exist both give false rather than an exception.
        assertFalse(DownloadHelper.checkSum("a.txt", "0000000000000000000000000000000000000000", false));
        assertFalse(DownloadHelper.checkSum("missing.txt", ESS_SHA1, false));
    }

    @Test
    void downloadFilesFetchesTheListsAndRefusesABadFile() throws Exception {
        // The stub maps each path to a fixed body; the body of other.jar does not hash to
        // ESS_SHA1.
        try (Served server = new Served(0).put("/lib/ESSClient.jar", "abc".getBytes()).put("/extra/splash.jpg", "jpg".getBytes())
                .put("/lib/other.jar", "not what p.props says".getBytes())) {
            StartModule app = loader("dl", server.url());
            // A MainDialog is attached before downloading and disposed after the last assertion.
            app.setDialog(new kz.dorrelio.clientloader.MainDialog(app, null, "Cancel"));
            // One digested entry with a hash and one undigested entry with a null hash; both are
            // written into home under their names.
            DownloadLists.set(new DFile[] { DownloadLists.file("ESSClient.jar", "/lib/ESSClient.jar", ESS_SHA1) },
                    DownloadLists.file("splash.jpg", "/extra/splash.jpg", null));
            DownloadHelper.downloadFiles(app);
            assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(ApplicationProps.getHome(), "ESSClient.jar").toPath()));
            assertArrayEquals("jpg".getBytes(), Files.readAllBytes(new File(ApplicationProps.getHome(), "splash.jpg").toPath()));

            // A second run with only a digested entry whose served bytes do not match ESS_SHA1
            // must throw "Bad file: " followed by the name.
            DownloadLists.set(new DFile[] { DownloadLists.file("other.jar", "/lib/other.jar", ESS_SHA1) });
            Exception bad = assertThrows(Exception.class, () -> DownloadHelper.downloadFiles(app));
            assertEquals("Bad file: other.jar", bad.getMessage());
            app.getDialog().dispose();
        }
    }

    @Test
    void aLoaderLockHeldElsewhereStopsTheLoader() throws Exception {
        loader("locked", "http://127.0.0.1:1");
        // While another channel holds the lock, lock returns false. Once try-with-resources closes
        // both, lock succeeds, and unlock releases it for later tests.
        try (RandomAccessFile other = new RandomAccessFile(ApplicationProps.getLockFile(), "rw"); FileLock held = other.getChannel().lock()) {
            assertFalse(DownloadHelper.lock());
        }
        assertTrue(DownloadHelper.lock());
        DownloadHelper.unlock();
    }
}
