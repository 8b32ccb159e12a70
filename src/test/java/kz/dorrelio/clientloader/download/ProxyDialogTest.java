package kz.dorrelio.clientloader.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import kz.dorrelio.clientloader.Ui;

/** The proxy authentication dialog that HttpClient shows when the proxy answers 407. */
class ProxyDialogTest {
    private final ProxyDialog dialog = new ProxyDialog(null, "proxy.test", 3128);

    private Object field(String name) throws Exception {
        Field f = ProxyDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(dialog);
    }

    private void type(String field, String text) throws Exception {
        ((JTextComponent) field(field)).setText(text);
    }

    /** Presses OK and returns the validation message it showed, or null when the dialog closed. */
    private String ok() throws Exception {
        SwingUtilities.invokeLater(((JButton) field("btOk"))::doClick);
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            if (Ui.pane(50) != null) return Ui.answer(JOptionPane.OK_OPTION);
        }
        return null;
    }

    private CompletableFuture<Boolean> show() throws Exception {
        CompletableFuture<Boolean> shown = CompletableFuture.supplyAsync(dialog::showDialog);
        while (!dialog.isShowing()) Thread.sleep(20);
        return shown;
    }

    @Test
    void okChecksHostPortAndCredentials() throws Exception {
        CompletableFuture<Boolean> shown = show();
        assertEquals("proxy.test", ((JTextComponent) field("tfHost")).getText());
        type("tfHost", "");
        assertEquals("Incorrect host", ok());
        type("tfHost", "proxy.local");
        for (String port : new String[] { "0", "65536", "x" }) {
            type("tfPort", port);
            assertEquals("Incorrect port", ok());
        }
        type("tfPort", "8080");
        ((Checkbox) field("chAuthNeed")).setState(true);
        type("tfUserName", "user");
        assertEquals("Incorret username or passwrd", ok());
        assertTrue(dialog.isShowing());
        type("pfPassword", "secret");
        assertEquals(null, ok());
        assertTrue(shown.get());
        assertEquals("proxy.local", dialog.getHost());
        assertEquals(8080, dialog.getPort());
        assertEquals("user", dialog.getUser());
        assertEquals("secret", dialog.getPassword());
    }

    @Test
    void cancelGivesFalse() throws Exception {
        CompletableFuture<Boolean> shown = show();
        SwingUtilities.invokeLater(((JButton) field("btCancel"))::doClick);
        assertFalse(shown.get());
        dialog.dispose();
    }
}
