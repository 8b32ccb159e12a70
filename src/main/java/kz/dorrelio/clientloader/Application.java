/*
 * Runs the loader as a browser applet. Construction registers the instance with GlobalLogger and
 * HttpClient. start() calls the page's ak_applet_inited script function, and the page is then
 * expected to call doIt with a language. doIt starts a worker in the paThreads group; the worker
 * stops earlier workers, logs the bundled build number, runs PADoIt with privileges and finally
 * hides the dialog that PADoIt may have set. Logging goes to stdout, each message preceded by a
 * timestamp line.
 */
package kz.dorrelio.clientloader;

import java.awt.HeadlessException;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JDialog;

import kz.dorrelio.clientloader.download.DownloadHelper;
import kz.dorrelio.clientloader.download.HttpClient;

import netscape.javascript.JSObject;

public class Application extends JApplet implements StartModule {
    /**
     * Every worker started by doIt joins this group, which is how stopPAThreads finds and
     * interrupts older workers.
     */
    private final ThreadGroup paThreads = new ThreadGroup("paThreads");

    private MainDialog dialog = null;
    private String lang;

    public Application() throws HeadlessException {
        GlobalLogger.init(this);
        HttpClient.init(this);
    }

    @Override
    public void init() {
        super.init();
        log("init");
    }

    @Override
    public void start() {
        super.start();
        log("start");
        // The script call runs on its own thread so start() returns without waiting on the page; a
        // failure is only logged.
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSObject jsObject = JSObject.getWindow(Application.this);
                    jsObject.call("ak_applet_inited");
                } catch (Exception ex) {
                    log(ex.getMessage());
                    logStackTrace(ex);
                }
            }
        });
        thr.start();
        
    }

    @Override
    public void destroy() {
        stopPAThreads();
        // After stopping the workers, the stack of every live thread in the JVM is dumped to the
        // log.
        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
        for (Thread thr : m.keySet()) {
            log("--------------------------------------------");
            log(thr.toString());
            for (StackTraceElement ste : m.get(thr)) {
                log(ste.toString());
            }
        }
    }

    /**
     * Interrupts each group member except the calling thread, then polls up to 50 times at 100 ms
     * (about 5 s) until only the caller remains. For example, when called from a new doIt worker
     * while an older one runs, c is 2, shouldRemain is 1, and the result turns true once the older
     * worker exits. Returns false on timeout or on any exception, and DownloadHelper.unlock runs
     * on every path.
     */
    @Override
    public boolean stopPAThreads() {
        int shouldRemain = 0;
        int threadCount = 1;
        log("stopPAThreads start");
        try {
        log("Stopping");
        // enumerate copies at most 256 threads; any beyond that are neither interrupted nor
        // counted.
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
        // Every JDialog is hidden, whether or not the wait succeeded.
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

    public String getJavaVersion() {
        return System.getProperty("java.version");
    } 

    /**
     * Both strings are split on non-digits and the first four numbers are compared in order. A
     * missing or non-numeric part counts as 0. Example: min "1.7.0_45" against current "1.8.0_20"
     * gives 1=1, then 8>7, so true. All four equal, or a null minVersion, also gives true.
     */
    public boolean checkJavaVersion(String minVersion) {
        log("Version check");
        if(minVersion == null) {
            return true;
        }
        String mins[] = minVersion.split("\\D");
        String curs[] = getJavaVersion().split("\\D");
        
        for(int i = 0; i < 4; i++) {
            int m = 0;
            try {
                m = Integer.parseInt(mins[i]);
            } catch(Exception ex) {}
            int c = 0;
            try {
                c = Integer.parseInt(curs[i]);
            } catch(Exception ex) {}
            log(i + ") " + m + " " + c);
            if(c > m) {
                return true;
            } else if(m > c) {
                return false;
            }
        }
        return true;
    }

    public void doIt(String lang) {
        this.lang = lang;
        this.log("doIt");
        (new Thread(paThreads, new Runnable() {
            @Override
            public void run() {
                stopPAThreads();
                String buildno = "unknown";
                try {
                    byte [] b = new byte[64];
                    // A single read of up to 64 bytes; any failure, such as a missing resource or
                    // an empty read, leaves "unknown".
                    try (InputStream is = Application.class.getResourceAsStream("/kz/dorrelio/clientloader/buildno")) {
                        int c = is.read(b);
                        buildno = new String(b, 0, c);
                    }
                } catch (Throwable th) {
                    log("can't parse buildno");
                    GlobalLogger.logStackTrace(th);
                }
                Application.this.log("APPLET_VERSION: " + buildno);
                // PADoIt gets this object, so it can reach the language, the applet parameters and
                // setDialog.
                AccessController.doPrivileged(new PADoIt(Application.this));
                try {
                    // The dialog is null if PADoIt never set one; the resulting exception is
                    // caught and only logged.
                    dialog.setVisible(false);
                } catch(Exception ex) {
                    log("dialog == null");
                }
            }
        })).start();
        this.log("doIt.exit()");
    }

    @Override
    public MainDialog getDialog() {
        return dialog;
    }

    @Override
    public void setDialog(MainDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getParam(String name) {
        return this.getParameter(name);
    }

    @Override
    public void log(String val) {
        System.out.println(new SimpleDateFormat().format(new Date()));
        System.out.println(val);
    }
    @Override
    public void logStackTrace(Throwable ex) {
        System.out.println(new SimpleDateFormat().format(new Date()));
        ex.printStackTrace();
    }

    @Override
    public void showDocument(URL url) {
        getAppletContext().showDocument(url);
    }

    @Override
    public void log(int i) {
        // Writes the low byte of i raw to stdout, with no timestamp and no newline.
        System.out.write(i);
    }
    
}
