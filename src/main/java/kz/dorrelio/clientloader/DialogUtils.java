/*
 * Shows modal, always-on-top option dialogs titled with the application title and maps the user's
 * choice to JOptionPane result codes.
 */
package kz.dorrelio.clientloader;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogUtils {

    /**
     * getValue holds the pressed button's object, which is why it is compared with okButton. The
     * method returns YES_OPTION for the custom OK button, CLOSED_OPTION when the dialog was closed
     * without a choice, and CANCEL_OPTION for the Cancel button.
     */
    public static int showConfirmDialog(String message, String okButton) {
        Object[] buttons = {
                okButton,
                ApplicationProps.getResource("button.cancel")
        };
        JOptionPane op = new JOptionPane(
                message,
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION,
                null,
                buttons);
        JDialog dialog = op.createDialog(ApplicationProps.TITLE);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Because the dialog is modal, setVisible blocks here, so getValue is read only after the
        // user answers.
        dialog.setVisible(true);
        Object r = op.getValue();
        if (r == null) return JOptionPane.CLOSED_OPTION;
        if (r.equals(okButton)) {
            return JOptionPane.YES_OPTION;
        }
        return JOptionPane.CANCEL_OPTION;
    }

    public static void showMessageDialog(Object message, int messageType) {
        JOptionPane op = new JOptionPane(
                message,
                messageType);
        JDialog dialog = op.createDialog(ApplicationProps.TITLE);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
}
