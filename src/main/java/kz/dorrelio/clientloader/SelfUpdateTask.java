/*
 * Fetches a newer loader jar when a self-update URL is configured. It reads the remote build
 * number and compares it with the running build, and only when the remote number is higher does it
 * download the jar to ClientLoader.jar.new in the working directory. If that file already exists,
 * the task stops without checking. Runs are serialized on the class, so within one JVM two tasks
 * never write the file at once.
 */
package kz.dorrelio.clientloader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarFile;

import kz.dorrelio.clientloader.download.HttpClient;

public class SelfUpdateTask implements Runnable {
    private final ChromeLocalStarter chromeLocalStarter;

    public SelfUpdateTask(ChromeLocalStarter chromeLocalStarter) {
        this.chromeLocalStarter = chromeLocalStarter;
    }

    public void run() {
        synchronized (SelfUpdateTask.class) {
            try {
                String url = chromeLocalStarter.getParam("selfupdate_url");
                GlobalLogger.log("SELF-UPDATE-URL: " + url);
                if (url == null) return;
                if (new File("ClientLoader.jar.new").exists()) {
                    GlobalLogger.log("SELF-UPDATE. update already loaded");
                    return;
                }
                try {
                    // The body must be a bare decimal integer, since any extra text such as a
                    // trailing newline makes parseInt fail and ends the task. An equal or lower
                    // number, such as remote 40 against running 40, means no update.
                    byte[] b = HttpClient.downloadFileBytes(url + "/buildnom");
                    String s = new String(b);
                    int newBuildNom = Integer.parseInt(s);
                    if (newBuildNom <= chromeLocalStarter.getBuildNom()) {
                        GlobalLogger.log("Self-updating. No updates");
                        return;
                    }
                } catch (Exception ex) {
                    GlobalLogger.log(ex.getMessage());
                    GlobalLogger.logStackTrace(ex);
                    return;
                }
                try {
                    byte[] b = HttpClient.downloadFileBytes(url + "/ClientLoader.jar");
                    // The file is written in full before it is checked.
                    try (FileOutputStream fos = new FileOutputStream("ClientLoader.jar.new")) {
                        fos.write(b);
                    }
                    // opening the jar and reading its manifest fails on a broken download
                    try (JarFile jar = new JarFile(new File("ClientLoader.jar.new"))) {
                        jar.getManifest();
                    }
                } catch (Exception ex) {
                    // A failed download or jar check deletes the partial file so that a later run
                    // doesn't treat it as an update already loaded.
                    try {
                        new File("ClientLoader.jar.new").delete();
                    } catch (Exception ex2) {
                        GlobalLogger.log(ex2.getMessage());
                        GlobalLogger.logStackTrace(ex2);
                    }
                    GlobalLogger.log(ex.getMessage());
                    GlobalLogger.logStackTrace(ex);
                    return;
                }
            } catch (Exception ex) {
                // Covers errors outside the inner handlers and logs them through the starter.
                chromeLocalStarter.log("Error on selfupdate:" + ex.getMessage());
                chromeLocalStarter.logStackTrace(ex);
            }
        }
    }
}
