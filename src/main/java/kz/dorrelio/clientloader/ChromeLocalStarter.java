/*
 * Runs the loader as a local process that talks to a peer over stdin and stdout. main constructs
 * the instance, and the constructor starts a reader thread that decodes framed JSON requests and
 * passes each to processCommand. The same thread exits the process when no ping has come for 30 s.
 * A "start" request copies its arguments into params, launches SelfUpdateTask, and starts a worker
 * in paThreads that stops earlier workers, runs PADoIt and hides the dialog. Replies such as
 * showDocument, informLsStarted and sendApiVersion go out through sendMessage. The logging methods
 * here write only to cr.log, never to stdout, which carries the reply frames.
 */
package kz.dorrelio.clientloader;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JDialog;

import kz.dorrelio.clientloader.download.DownloadHelper;
import kz.dorrelio.clientloader.download.HttpClient;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Start module driven by JSON commands arriving on stdin, each prefixed
 * with a 4-byte little-endian length; replies are written to stdout the same way.
 */
public class ChromeLocalStarter implements StartModule  {
    /**
     * Milliseconds the reader sleeps when stdin does not yet hold a whole frame.
     */
    private static final int SLEEP_WAIT_TIMEOUT = 300;
    /**
     * Only the 4 header bytes are read between mark and reset, so this limit always lets reset
     * succeed.
     */
    private static final int BR_READ_LIMIT = 20000;
    /**
     * Milliseconds without a ping before the process exits with status 1.
     */
    private static final int PING_TIMEOUT = 30000;
    private final ThreadGroup paThreads = new ThreadGroup("paThreads");

    private MainDialog dialog = null;
    private String lang = "en";
    private Map<String, String> params;
    /**
     * Set at construction so the timeout counts from startup; it is read and written only on the
     * reader thread.
     */
    private long lastPingTime = 0;

    public ChromeLocalStarter() {
        GlobalLogger.init(this);
        HttpClient.init(this);
        lastPingTime = System.currentTimeMillis();
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedInputStream bis = new BufferedInputStream(System.in);
                    while (true) {
                        // Checked on every pass, including passes spent waiting for a body, so a
                        // stalled sender also ends the process after 30 s.
                        if( (System.currentTimeMillis() - lastPingTime) > PING_TIMEOUT){
                            log("PING TIMEOUT");
                           System.exit(1);
                        }
                        // available() counts bytes readable without blocking, so the header is
                        // read only once all 4 of its bytes are there.
                        if (!(bis.available() < 4)) {
                            bis.mark(BR_READ_LIMIT);
                            {
                                // little-endian message length
                                int jsonLen = bis.read() & 0xFF;
                                // Bytes are assembled low first. For example, 2C 01 00 00 gives
                                // 0x2C | 0x0100 = 300.
                                jsonLen |= (bis.read() << 8) & 0xFF00;
                                jsonLen |= (bis.read() << 16) & 0xFF0000;
                                jsonLen |= (bis.read() << 24) & 0xFF000000;
                                // If the body has not fully arrived, reset rewinds to before the
                                // header, and the next pass reads the length again.
                                if(bis.available() < jsonLen) {
                                    bis.reset();
                                    Thread.sleep(SLEEP_WAIT_TIMEOUT);
                                    continue;
                                }
                                byte b[] = new byte[jsonLen];
                                bis.read(b);
                                String req = new String(b, Charset.forName("UTF-8"));
                                // A message that fails is logged and skipped; the loop goes on.
                                try {
                                    processCommand(req);
                                } catch (Exception ex) {
                                    log("Error in command");
                                    logStackTrace(ex);
                                }
                            }
                        } else {
                            Thread.sleep(SLEEP_WAIT_TIMEOUT);
                        }
                    }
                } catch (Exception ex) {
                    // An exception outside processCommand, such as an I/O error on stdin, ends
                    // this thread, and the ping timeout is no longer checked.
                    log("Error in main loop");
                    logStackTrace(ex);
                }
            }
        });
        thr.start();
    }

    /**
     * The reader thread is not a daemon, so it keeps the JVM running after main returns.
     */
    public static void main(String[] args) {
        new ChromeLocalStarter();
    }

    /**
     * Holds the lock on this, the same lock sendMessage and the logging methods use. A missing or
     * non-string "command" throws here, and the reader loop logs the exception and skips the
     * message. Pings are not logged.
     */
    private synchronized void processCommand(String jsonReq) throws Exception {
        Map map = (Map)JSONValue.parseWithException(jsonReq);
        String command = (String)map.get("command");
        if(!command.equals("ping"))
          log("Command: " + command);
        switch (command) {
            case "setLang":
                setLang((String)map.get("arg"));
                break;
            case "start":
                // "arg" must be a JSON object for start.
                JSONObject parameters = (JSONObject)map.get("arg");
                log("Params: " + parameters);
                start(parameters);
                break;
            case "ping":
                // Only ping moves lastPingTime; other commands do not postpone the timeout.
                lastPingTime = System.currentTimeMillis();
                break;
            case "getVersion":
                sendApiVersion();
                break;
            default:
                log("Unknown command: " + command);
                break;
        }
    }

    private void setLang(String lang) {
        this.lang = lang;
    }

    private void start(JSONObject parameters) throws Exception{
        // params is replaced on each start, and every value is stored through toString. For
        // example, a JSON number 5 becomes "5".
        params = new HashMap<>();
        Iterator it = parameters.keySet().iterator();
        while(it.hasNext()) {
            String key = (String) it.next();
            String value = parameters.get(key).toString();
            params.put(key, value);
        }
        // SelfUpdateTask runs on a thread outside paThreads, so stopPAThreads never interrupts it.
        new Thread(new SelfUpdateTask(this)).start();
        this.log(params.toString());
        this.log("doIt");
        (new Thread(paThreads, new Runnable() {
            @Override
            public void run() {
                // Stops any worker left from an earlier start; this thread, being in the same
                // group, is skipped.
                stopPAThreads();
                String buildno = "unknown";
                try {
                    byte [] b = new byte[64];
                    // The build number resource is looked up through Application.class, at the
                    // same path the applet uses.
                    try (InputStream is = Application.class.getResourceAsStream("/kz/dorrelio/clientloader/buildno")) {
                        int c = is.read(b);
                        buildno = new String(b, 0, c);
                    }
                } catch (Throwable th) {
                    log("can't parse buildno");
                    GlobalLogger.logStackTrace(th);
                }
                ChromeLocalStarter.this.log("APPLET_VERSION: " + buildno);
                AccessController.doPrivileged(new PADoIt(ChromeLocalStarter.this));
                try {
                    // A null dialog, meaning PADoIt set none, throws here and is only logged.
                    dialog.setVisible(false);
                } catch(Exception ex) {
                    log("dialog == null");
                }
            }
        })).start();
        this.log("doIt.exit()");
    }

    /**
     * Frame: 4-byte little-endian byte length, then the body in UTF-8. For example,
     * 300 bytes are prefixed with 2C 01 00 00. synchronized keeps two frames from interleaving,
     * and flush hands each frame to the peer at once.
     */
    public synchronized void sendMessage(String message) throws Exception {
        byte b[] = message.getBytes(Charset.forName("UTF-8"));
        int len = b.length;
        byte lenBytes[] = new byte[4];
        lenBytes[0] = (byte) (len & 0xFF);
        lenBytes[1] = (byte) ((len >> 8) & 0xFF);
        lenBytes[2] = (byte) ((len >> 16) & 0xFF);
        lenBytes[3] = (byte) ((len >> 24) & 0xFF);
        System.out.write(lenBytes);
        System.out.write(b);
        System.out.flush();
    }

    @Override
    public synchronized void log(String message) {
        // cr.log is resolved against the process's working directory and appended to on every
        // call.
        try(FileOutputStream fos = new FileOutputStream("cr.log", true)) {
            message = new SimpleDateFormat().format(new Date()) +":" + message;
            fos.write(message.getBytes());
            fos.write("\r\n".getBytes());
        }catch (Exception ie) { 
            ie.printStackTrace();
        }      
    }

    @Override
    public synchronized void logStackTrace(Throwable ex) {
        try(FileOutputStream fos = new FileOutputStream("cr.log", true)) {
            String dt = new SimpleDateFormat().format(new Date()) + "\r\n";
            fos.write(dt.getBytes());
            ex.printStackTrace(new PrintStream(fos));
        } catch (Exception ie) { 
            ie.printStackTrace();
        }
    }

    @Override
    public synchronized void log(int i) {
        try(FileOutputStream fos = new FileOutputStream("cr.log", true)) {
            // Only the low byte of i is written, raw.
            fos.write(i);
        } catch(Exception ie) {
            ie.printStackTrace();
        }
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getParam(String name) {
        // Returns null for any name absent from the arguments of the latest start.
        return params.get(name);
    }

    @Override
    public void setDialog(MainDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public MainDialog getDialog() {
        return dialog;
    }

    /**
     * Same routine as in the applet: interrupts every other group member, waits up to 50 × 100 ms,
     * hides all JDialogs, and always unlocks DownloadHelper.
     */
    @Override
    public boolean stopPAThreads() {
        int shouldRemain = 0;
        int threadCount = 1;
        log("stopPAThreads start");
        try {
            log("Stopping");
            Thread th[] = new Thread[256];
            int c = paThreads.enumerate(th);
            for (int i = 0; i < c; i++) {
                if(th[i] != Thread.currentThread()) {
                    th[i].interrupt();
                    log("Stopping: " +th[i]);
                } else {
                    log("Skipping: " +th[i]);
                    shouldRemain++;
                }
            }
            log("Closing a stream");
            log("Waiting for stop");
            for (int i = 0; i < 50; i++) {
                threadCount = paThreads.enumerate(th);
                if (threadCount == shouldRemain) {
                    break;
                }
                log("paThreads not died yet, activeCount: " + threadCount);
                log("paThreads not died yet, shouldRemain: " + shouldRemain);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
            for (Window w : JDialog.getWindows()) {
                if (w instanceof JDialog) {
                    w.setVisible(false);
                }
            }
            log("stopPAThreads result: " + (threadCount == shouldRemain));
            return threadCount == shouldRemain;
        } catch(Exception e) {
            GlobalLogger.logStackTrace(e);
        } finally {
            log("Not privileged unlock");
            DownloadHelper.unlock();
        }
        return false;
    }

    /**
     * Opens nothing itself; it sends the peer a start/ok reply carrying the URL. Send errors are
     * logged, not thrown.
     */
    @Override
    public void showDocument(URL url) {
        JSONObject obj = new JSONObject();
        obj.put("command", "start");
        obj.put("status", "ok");
        obj.put("url", url.toString());
        try {
            sendMessage(obj.toJSONString());
        } catch(Exception ex) {
            logStackTrace(ex);
        }
    }

    /**
     * Reports local start with status "ok"; the overload below lets the caller choose the status.
     */
    public void informLsStarted() {
        JSONObject obj = new JSONObject();
        obj.put("command", "start");
        obj.put("status", "ok");
        obj.put("mode", "ls");
        try {
            sendMessage(obj.toJSONString());
        } catch(Exception ex) {
            logStackTrace(ex);
        }
    }

    public void sendApiVersion() {
        JSONObject obj = new JSONObject();
        obj.put("command", "getVersion");
        // The version is sent as the string "11", the same number getBuildNom returns.
        obj.put("vers", "11");
        try {
            sendMessage(obj.toJSONString());
        } catch(Exception ex) {
            logStackTrace(ex);
        }
    }

    public void informLsStarted(String status) {
        JSONObject obj = new JSONObject();
        obj.put("command", "start");
        obj.put("status", status);
        obj.put("mode", "ls");
        try {
            sendMessage(obj.toJSONString());
        } catch(Exception ex) {
            logStackTrace(ex);
        }
    }

    public int getBuildNom() {
        return 11;
    }
}
