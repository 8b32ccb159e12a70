/*
 * Calls HttpClient.downloadFile with a mutable list of base urls whose first entry is expected not
 * to answer. It calls it again with a path the stub does not serve, and answers the resulting
 * message pane from another thread through Ui.
 */
package kz.dorrelio.clientloader.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import kz.dorrelio.clientloader.ApplicationProps;
import kz.dorrelio.clientloader.IntException;
import kz.dorrelio.clientloader.Served;
import kz.dorrelio.clientloader.Ui;

/** The fallback from url to url1... and the error when none answers. */
class HttpClientTest {

    @Test
    void aFailingUrlFallsBackToTheNextOneAndNoneLeftIsAnError() throws Exception {
        Properties props = new Properties();
        props.setProperty("url", "http://127.0.0.1:1");
        props.setProperty("folder", "http");
        props.setProperty("ess_arguments", "");
        ApplicationProps.init(new kz.dorrelio.clientloader.tests.Test(props));
        try (Served server = new Served(0).put("/p.props", "list".getBytes())) {
            // The list must be mutable because downloadFile removes the base urls that failed:
            // after the first call only the stub's url remains, and after the second call none do.
            ArrayList<String> base = new ArrayList<>(Arrays.asList("http://127.0.0.1:1", server.url() + "/"));
            assertArrayEquals("list".getBytes(), HttpClient.readDownloadStream(HttpClient.downloadFile(base, "/p.props")));
            assertEquals(Arrays.asList(server.url() + "/"), base);

            // Started before the failing call so that the pane shown during it is closed while the
            // test thread waits there; get returns that pane's message.
            CompletableFuture<String> dialog = CompletableFuture.supplyAsync(() -> {
                try {
                    return Ui.answer(JOptionPane.OK_OPTION);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            IntException none = assertThrows(IntException.class, () -> HttpClient.downloadFile(base, "/missing"));
            assertEquals("Can't connect to resources", none.getMessage());
            assertEquals("Не удалось подключиться к: /missing", dialog.get());
            assertEquals(0, base.size());
        }
    }
}
