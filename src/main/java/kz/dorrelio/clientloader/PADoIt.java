/*
 * Drives one loader run. It sets up properties and the look and feel, takes the download directory
 * lock and decides whether an update is needed. If so, it downloads the files, launches the client
 * process and hands over to Communicator. While the client runs and an update is pending, it asks
 * the client to close or asks the user to close it and retry. User cancels and stops end the run
 * quietly, and other errors appear in an error dialog.
 */
package kz.dorrelio.clientloader;

import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import kz.dorrelio.clientloader.download.DownloadHelper;

public class PADoIt implements PrivilegedAction<Object> {
    /**
     * Holds the launched client process; only run assigns it.
     */
    private Process process = null;
    private final StartModule app;

    public PADoIt(StartModule applet) {
        this.app = applet;
    }

    public Object run() {
        try {
            GlobalLogger.log(System.getProperties());
            GlobalLogger.log("-----------------------------------------");
            ApplicationProps.init(app);
            GlobalLogger.log("after ApplicationProps.init");
            try {
                // Look-and-feel failures are ignored, so the run continues with the default look.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignore) {
            }
            GlobalLogger.log("after setLookAndFeel");
        } catch (Exception ex) {
            GlobalLogger.logStackTrace(ex);
            return null;
        }
        try {
            // When the lock can't be taken, IntException ends the run without an error dialog.
            if (!DownloadHelper.lock()) throw new IntException("Dir locked");
            GlobalLogger.log("After dir lock");
            DownloadHelper.makeDownloadLists(app);
            // If nothing needs updating, the loop unlocks, communicates with the running client
            // and returns. With an update pending, it tries to close the client; once the client
            // has closed the loop ends and downloading proceeds, and after Retry the state is
            // checked again.
            while (ApplicationProps.isProgrammStarted()) {
                if (!DownloadHelper.needUpdate()) {
                    // Released before communicating, which can wait without limit for the client;
                    // the finally block also runs on this return.
                    DownloadHelper.unlock();
                    try {
                        GlobalLogger.log("communicate(false)");
                        Communicator.communicate(app, false);
                        return null;
                    } catch (Exception ex) {
                        GlobalLogger.logStackTrace(ex);
                        return null;
                    }
                }
                boolean needPleaseCloseDialog = true;
                if (ApplicationProps.isCloseOnUpdate()) {
                    // If the client didn't close within closeClient's wait, the user is asked to
                    // close it.
                    needPleaseCloseDialog = !Communicator.closeClient();
                }
                if (needPleaseCloseDialog) {
                    int r = DialogUtils.showConfirmDialog(ApplicationProps.getResource("dialog.update"),
                            ApplicationProps.getResource("button.retry"));
                    if (r != JOptionPane.YES_OPTION)
                        throw new IntException("User canceled (needClose)");
                }
            }
            // The install confirmation appears only when the client isn't installed yet; declining
            // ends the run quietly.
            if (!ApplicationProps.isCliInstalled()) {
                int r = DialogUtils.showConfirmDialog(ApplicationProps.getResource("dialog.install"),
                        ApplicationProps.getResource("button.install"));
                if (r != JOptionPane.YES_OPTION)
                    throw new IntException("User canceled (needInstall)");
            }
            DownloadHelper.downloadFiles(app);
        } catch (Exception e) {
            GlobalLogger.logStackTrace(e);
            // InterruptedException and IntException mark stops and cancels, so only other errors
            // reach the user.
            if (!(e instanceof InterruptedException) && !(e instanceof IntException))
                JOptionPane.showMessageDialog(ApplicationProps.stubFrame, e.toString(), ApplicationProps.TITLE, JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            // Runs on every exit from this try, including the early returns.
            DownloadHelper.unlock();
        }
        try {
            String runCommand = ApplicationProps.getRunCommand();
            String home = ApplicationProps.getHome();
            GlobalLogger.log("Running ESSClient");
            GlobalLogger.log("Command: " + runCommand);
            GlobalLogger.log("pwd: " + home);
            // When this launcher executable exists in the current directory, it receives the run
            // command as a single hex argument, two digits per byte of UTF-8, so a 10-byte command
            // becomes 20 characters with no spaces or quotes.
            File f = new File("wlpe.exe");
            if (f.exists()) {
                String hexComm = Encoders.encodeHex(runCommand.getBytes("UTF-8"));
                String command = "\"" + f.getAbsolutePath() + "\" " + hexComm;
                GlobalLogger.log("Command:" + command);
                process = Runtime.getRuntime().exec(command, null, new File(home));
            } else {
                // Otherwise the command is split by ApplicationProps.parseCommand and run with
                // home as the working directory.
                process = Runtime.getRuntime().exec(ApplicationProps.parseCommand(runCommand), null, new File(home));
            }
            // The progress dialog is hidden before the wait on the client begins.
            app.getDialog().setVisible(false);
            try {
                GlobalLogger.log("communicate(true)");
                Communicator.communicate(app, true);
            } catch (IntException e) {
                throw e;
            } catch (Exception ex) {
                GlobalLogger.logStackTrace(ex);
            }

        } catch (Exception e) {
            GlobalLogger.logStackTrace(e);
            if (!(e instanceof InterruptedException) && !(e instanceof IntException))
                JOptionPane.showMessageDialog(ApplicationProps.stubFrame, e.toString(), ApplicationProps.TITLE, JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
}
