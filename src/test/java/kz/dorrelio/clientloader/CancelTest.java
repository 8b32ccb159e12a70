package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import kz.dorrelio.clientloader.download.DownloadHelper;
import kz.dorrelio.clientloader.download.DownloadLists;

/** Cancel in the progress dialog during a download, behind the signature check. */
class CancelTest {

    @Test
    void cancelStopsTheDownloadWithStopped() throws Exception {
        CountDownLatch streaming = new CountDownLatch(1);
        Served slow = new Served(0).handle("/big.bin", ex -> {
            ex.sendResponseHeaders(200, 1000000);
            try (OutputStream os = ex.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    os.write(new byte[100]);
                    os.flush();
                    streaming.countDown();
                    Thread.sleep(50);
                }
            } catch (Exception closedByLoader) {
            }
        });
        LocalStarter1s app = new LocalStarter1s();
        Properties params = new Properties();
        params.setProperty("url", slow.url());
        params.setProperty("folder", "c7");
        params.setProperty("ess_arguments", "");
        Field f = LocalStarter1s.class.getDeclaredField("params");
        f.setAccessible(true);
        f.set(app, params);
        ApplicationProps.init(app);
        DownloadLists.set(new kz.dorrelio.clientloader.download.DFile[] { DownloadLists.file("big.bin", "/big.bin", "00") });
        app.setDialog(new MainDialog(app, null, "Cancel"));
        Exception[] stopped = new Exception[1];
        Thread worker = new Thread(app.paThreads, () -> {
            try {
                DownloadHelper.downloadFiles(app);
            } catch (Exception ex) {
                stopped[0] = ex;
            }
        });
        worker.start();
        try {
            assertTrue(streaming.await(10, TimeUnit.SECONDS));
            Field cancel = MainDialog.class.getDeclaredField("btCancel");
            cancel.setAccessible(true);
            SwingUtilities.invokeLater(((JButton) cancel.get(app.getDialog()))::doClick);
            Ui.answer(JOptionPane.OK_OPTION);
            worker.join(10000);
            assertFalse(worker.isAlive());
            assertTrue(stopped[0] instanceof IntException);
            assertEquals("Stopped", stopped[0].getMessage());
            for (int i = 0; i < 100 && app.getDialog().isVisible(); i++) Thread.sleep(50);
            assertFalse(app.getDialog().isVisible());
        } finally {
            slow.close();
        }
    }
}
