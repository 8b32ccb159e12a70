package kz.dorrelio.clientloader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds the showing option pane, reads its message and answers it, as a user would.
 */
public class Ui {

    public static JOptionPane pane(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                JOptionPane op = w.isShowing() ? find(w) : null;
                if (op != null) return op;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) return (JOptionPane) child;
            JOptionPane op = child instanceof Container ? find((Container) child) : null;
            if (op != null) return op;
        }
        return null;
    }

    /** Answers the next option pane with value (a button's value) and returns its message. */
    public static String answer(Object value) throws Exception {
        JOptionPane op = pane(20000);
        if (op == null) return null;
        SwingUtilities.invokeAndWait(() -> op.setValue(value));
        return String.valueOf(op.getMessage());
    }

    /** Child JVM: runs the loader's start; each dialog's message goes to stderr and the dialog is closed. */
    public static void main(String[] args) {
        Thread watcher = new Thread(() -> {
            try {
                while (true) {
                    String message = answer(JOptionPane.CLOSED_OPTION);
                    if (message != null) System.err.println("DIALOG: " + message);
                }
            } catch (Exception stop) {
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        LocalStarter.main(args);
    }
}
