/*
 * Drives ProxyDialog directly, setting its private fields by reflection and clicking its buttons
 * on the event thread. show opens the dialog from a pool thread and waits until it is showing. ok
 * clicks OK and, when a validation pane appears, closes it and returns its message. The 407 test
 * also runs a download through a stub that acts as an HTTP proxy, then swaps the dialog field for
 * the window HttpClient opened, so field, type and ok then act on that window.
 */
package kz.dorrelio.clientloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Checkbox;
import java.awt.Window;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import kz.dorrelio.clientloader.Served;
import kz.dorrelio.clientloader.Ui;

/** The proxy authentication dialog that HttpClient shows when the proxy answers 407, and the download through it. */
class ProxyDialogTest {
    /**
     * Host proxy.test and port 3128 are what the first test sees prefilled; the 407 test
     * overwrites this field.
     */
    private ProxyDialog dialog = new ProxyDialog(null, "proxy.test", 3128);

    /**
     * Looks the component up on whichever dialog the field currently holds.
     */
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
        // Clicked later on the event thread so this thread can poll for a pane. It gives up after
        // 100 polls of about 50 ms, or when the dialog stops showing, which means OK was accepted.
        SwingUtilities.invokeLater(((JButton) field("btOk"))::doClick);
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            if (Ui.pane(50) != null) return Ui.answer(JOptionPane.OK_OPTION);
        }
        return null;
    }

    private CompletableFuture<Boolean> show() throws Exception {
        // showDialog does not return until OK or Cancel, so it runs off the test thread, and the
        // loop waits until the window appears before any field is touched.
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
        // 0 and 65536 lie just outside the valid TCP port range, and x is not a number; each is
        // refused with the same message.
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
        // A null result means no pane appeared and the dialog closed; showDialog then yields true
        // and the getters return the typed values.
        assertEquals(null, ok());
        assertTrue(shown.get());
        assertEquals("proxy.local", dialog.getHost());
        assertEquals(8080, dialog.getPort());
        assertEquals("user", dialog.getUser());
        assertEquals("secret", dialog.getPassword());
    }

    @Test
    void aPlainHttpProxyAnswering407IsAskedForCredentialsAndTheDownloadGoesThroughIt() throws Exception {
        new kz.dorrelio.clientloader.tests.Test(new Properties());
        // HttpClient keeps proxy and proxyDetected statically, so an earlier test could leave a
        // detected proxy; they are reset to null and false.
        for (String name : new String[] { "proxy", "proxyDetected" }) {
            Field f = HttpClient.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("proxy") ? null : false); // as a new process starts
        }
        // Answers 407 with a Basic challenge until the request carries the expected
        // Proxy-Authorization header, then answers 200. The length 4 is that of "list", and -1
        // sends no body with the 407.
        try (Served proxy = new Served(0).handle("/p.props", ex -> {
            boolean authorized = "Basic dXNlcjpzZWNyZXQ=".equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"));
            ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            ex.sendResponseHeaders(authorized ? 200 : 407, authorized ? 4 : -1);
            ex.getResponseBody().write(authorized ? "list".getBytes() : new byte[0]);
            ex.close();
        })) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", proxy.url().replaceAll(".*:", ""));
            CompletableFuture<byte[]> download = CompletableFuture.supplyAsync(() -> {
                try {
                    return HttpClient.downloadFileBytes("http://update.test/p.props");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // Polls every 50 ms, up to 400 times, for a showing ProxyDialog, and stops early if
            // the download finishes without asking.
            for (int i = 0; i < 400 && !download.isDone() && (dialog == null || !dialog.isShowing()); i++) {
                Thread.sleep(50);
                dialog = (ProxyDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof ProxyDialog && w.isShowing()).findFirst().orElse(null);
            }
            assertNotNull(dialog, "no proxy dialog");
            ((Checkbox) field("chAuthNeed")).setState(true);
            type("tfUserName", "user");
            type("pfPassword", "secret");
            // Accepting lets HttpClient retry with the credentials, and the download must then
            // return the stub's body within 20 seconds.
            assertEquals(null, ok());
            assertArrayEquals("list".getBytes(), download.get(20, TimeUnit.SECONDS));
        } finally {
            // Proxy system properties and the default Authenticator are process-wide, so they are
            // cleared even when the test fails.
            for (String s : new String[] { "http", "https" }) {
                System.clearProperty(s + ".proxyHost");
                System.clearProperty(s + ".proxyPort");
            }
            Authenticator.setDefault(null);
        }
    }

    @Test
    void cancelGivesFalse() throws Exception {
        CompletableFuture<Boolean> shown = show();
        // Cancel must make showDialog yield false; dispose then releases the window.
        SwingUtilities.invokeLater(((JButton) field("btCancel"))::doClick);
        assertFalse(shown.get());
        dialog.dispose();
    }
}
