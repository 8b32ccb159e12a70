/*
 * Shared base for start modules that run outside the browser. Construction registers the instance
 * with GlobalLogger and HttpClient. It also provides the same stop routine over its paThreads
 * group that the applet uses. Logging appends to the file named at construction and also echoes to
 * stdout when stdout is true.
 */
package kz.dorrelio.clientloader;

import java.awt.Window;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;

import kz.dorrelio.clientloader.download.DownloadHelper;
import kz.dorrelio.clientloader.download.HttpClient;

public abstract class BaseLocalStartModule implements  StartModule {

    /**
     * Package-private so subclasses can start workers in this group for stopPAThreads to find.
     */
    final ThreadGroup paThreads = new ThreadGroup("paThreads");
    MainDialog dialog = null;
    boolean stdout = true;
    private final String logFileName;


    public BaseLocalStartModule(String logFileName, boolean stdout) {
        this.logFileName = logFileName;
        this.stdout = stdout;
        GlobalLogger.init(this);
        HttpClient.init(this);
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
     * Interrupts each group member other than the caller and polls up to 50 × 100 ms until only
     * the caller remains. It then hides every JDialog and unlocks DownloadHelper in finally.
     * Returns false if the wait runs out or anything throws.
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

    @Override
    public synchronized void log(String message) {
        if(stdout) {
            System.out.println(message);
        }
        // The file is opened in append mode and closed on every call, so earlier lines are kept.
        // synchronized keeps lines from concurrent threads apart. Write errors go to stderr and
        // are not rethrown.
        try(FileOutputStream fos = new FileOutputStream(logFileName, true)) {
            // Only the file copy carries the "timestamp:" prefix and the CRLF ending; the stdout
            // copy is the bare message.
            message = new SimpleDateFormat().format(new Date()) +":" + message;
            fos.write(message.getBytes());
            fos.write("\r\n".getBytes());
        }catch (Exception ie) { 
            ie.printStackTrace();
        }
    }

    @Override
    public synchronized void logStackTrace(Throwable ex) {
        if(stdout) {
            ex.printStackTrace(System.out);
        }
        try(FileOutputStream fos = new FileOutputStream(logFileName, true)) {
            String dt = new SimpleDateFormat().format(new Date()) + "\r\n";
            fos.write(dt.getBytes());
            ex.printStackTrace(new PrintStream(fos));
        } catch (Exception ie) { 
            ie.printStackTrace();
        }
    }

    @Override
    public synchronized void log(int i) {
        if(stdout) {
            // stdout gets the number as text, while the file gets only its low byte, written raw.
            System.out.println(i);
        }
        try(FileOutputStream fos = new FileOutputStream(logFileName, true)) {
            fos.write(i);
        } catch(Exception ie) {
            ie.printStackTrace();
        }
    }
}
