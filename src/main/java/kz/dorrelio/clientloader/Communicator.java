/*
 * Exchanges single status bytes with a separately running client through a shared communication
 * file, then opens the link that client supplies. Each write truncates the file to one byte, so
 * the first byte is the current state; once the reply byte appears, the rest of the file holds the
 * link. communicate writes a request and polls every 30 ms until the reply byte shows. It then
 * reads the link, acknowledges with another byte, and launches either a configured browser command
 * or the starter's showDocument. closeClient writes a close request and polls the started-state
 * check for about 10 seconds.
 */
package kz.dorrelio.clientloader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

public class Communicator {

    /**
     * Returns the first byte of the communication file, or the byte 'y' when the file can't be
     * opened or is empty, so a polling caller simply keeps waiting.
     */
    private static byte getByte() {
        InputStream is = null;
        byte[] data = new byte[1];
        data[0] = (byte) 'y';
        try {
            is = new FileInputStream(ApplicationProps.getCommunicationFile());
            is.read(data);
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        return data[0];
    }

    /**
     * Reads the whole file and drops its first byte, the status byte; for a file holding the
     * status byte followed by a link, only the link is returned. Any failure yields null.
     */
    private static String readLink() {
        InputStream is = null;
        try {
            is = new FileInputStream(ApplicationProps.getCommunicationFile());
            byte[] data = new byte[is.available()];
            is.read(data);
            return new String(data, 1, data.length - 1);
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    /**
     * Overwrites the communication file with exactly one byte; errors are swallowed, so the caller
     * can't tell whether the write happened.
     */
    private static void setByte(byte b) {
        OutputStream os = null;
        byte[] data = new byte[1];
        data[0] = b;
        try {
            os = new FileOutputStream(ApplicationProps.getCommunicationFile());
            os.write(data);
        } catch (Exception ignore) {
        } finally {
            try {
                os.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Checks the started state 100 times with 100 ms sleeps, so it gives up after about 10 seconds
     * and returns false. An interrupt noticed after a sleep is reported as IntException, while one
     * arriving during a sleep escapes as InterruptedException.
     */
    public static boolean closeClient() throws Exception {
        byte req_close_client = 0x13;
        GlobalLogger.log("Write req_close_client");
        Communicator.setByte(req_close_client);
        GlobalLogger.log("Waiting while client closing");
        for (int i = 0; i < 100; i++) {
            if (!ApplicationProps.isProgrammStarted()) {
                GlobalLogger.log("Client closed");
                return true;
            }
            Thread.sleep(100);
            if (Thread.interrupted()) {
                throw new IntException("Stopped");
            }
        }
        GlobalLogger.log("Client NOT closed");
        return false;
    }

    public static void communicate(StartModule app, boolean cliRunning) throws Exception {
        byte req_goto_resource = 0x10;

        byte resp_goto_resource = 0x11;
        byte state_goto_resource = 0x12;
        byte comm_register_profile = 0x15;
        // Two modes return early: register-profile mode only writes its byte, and ls mode only
        // informs a ChromeLocalStarter; neither opens a link.
        if (ApplicationProps.isShowRegisterProfile()) {
            GlobalLogger.log("Write req comm_register_profile");
            Communicator.setByte(comm_register_profile);
            return;
        }
        if (ApplicationProps.isLsMode()) {
            if (app instanceof ChromeLocalStarter)
                ((ChromeLocalStarter) app).informLsStarted();
            return;
        }
        GlobalLogger.log("Write req goto_resource");
        Communicator.setByte(req_goto_resource);
        GlobalLogger.log("Waiting goto_resource command");
        // Polls with no time limit until the client writes the reply byte; apart from that, only a
        // thread interrupt ends the wait.
        while (true) {
            byte b = getByte();
            if (b == resp_goto_resource) {
                break;
            }
            Thread.sleep(30);
            if (Thread.interrupted()) throw new IntException("Stopped");
        }
        // The link must be read before the acknowledgement is written, because setByte truncates
        // the file and would erase it.
        String link = Communicator.readLink();

        GlobalLogger.log("Write goto_resource accepted");
        Communicator.setByte(state_goto_resource);
        GlobalLogger.log("Communicate complete");
        Properties props = ApplicationProps.getEssParams();
        String browser;
        // The browser command is read from a different key on Windows than elsewhere; when that
        // key is absent, the starter opens the URL itself.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows")) {
            browser = props.getProperty("browser");
        } else {
            browser = props.getProperty("browser.linux");
        }
        if (browser != null) {
            GlobalLogger.log("Running br: " + browser + ": " + link);
            // Command and link are joined with a space into one string, which exec splits on
            // whitespace into program and arguments.
            Runtime.getRuntime().exec(browser + " " + link, null);
        } else {
            GlobalLogger.log("Running browser: " + link);
            URL url = new URL(link);
            app.showDocument(url);
        }
    }

}
