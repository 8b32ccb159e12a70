package kz.dorrelio.clientloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** A client that is already running, behind the signature check: the loader talks to it through comm.pipe. */
class CommunicatorTest {
    private URL shown;

    private StartModule loader(String folder, String key, String value) throws Exception {
        Properties props = new Properties();
        props.setProperty("url", "http://127.0.0.1:1");
        props.setProperty("folder", folder);
        props.setProperty("ess_arguments", "k v");
        props.setProperty(key, value);
        StartModule app = new kz.dorrelio.clientloader.tests.Test(props) {
            @Override
            public void showDocument(URL url) {
                shown = url;
            }
        };
        File home = new File(System.getProperty("user.home"), ".ess/" + folder);
        home.mkdirs();
        new File(home, "ESSClient.jar").createNewFile();
        new File(home, ".lock").createNewFile();
        new File(home, "comm.pipe").delete(); // an earlier run's last byte, 0x13, would end the client at once
        ApplicationProps.init(app);
        return app;
    }

    /** Plays the client: holds HOME/.lock, answers 0x10 with 0x11 + link, ends on 0x13. */
    private static Thread client(String link) throws Exception {
        RandomAccessFile lockFile = new RandomAccessFile(ApplicationProps.getHome() + ".lock", "rw");
        FileLock lock = lockFile.getChannel().lock();
        File pipe = new File(ApplicationProps.getCommunicationFile());
        Thread client = new Thread(() -> {
            try {
                while (true) {
                    byte[] data = pipe.exists() ? Files.readAllBytes(pipe.toPath()) : new byte[0];
                    if (data.length == 1 && data[0] == 0x10) {
                        Files.write(pipe.toPath(), ((char) 0x11 + link).getBytes());
                    }
                    if (data.length == 1 && data[0] == 0x13) break;
                    Thread.sleep(20);
                }
                lock.release();
                lockFile.close();
            } catch (Exception ignore) {
            }
        });
        client.start();
        return client;
    }

    @Test
    void theRunningClientsLinkGoesToShowDocument() throws Exception {
        StartModule app = loader("c6", "lsMode", "false");
        Thread client = client("http://127.0.0.1:4567/res");
        assertTrue(ApplicationProps.isProgrammStarted());
        Communicator.communicate(app, false);
        assertEquals(new URL("http://127.0.0.1:4567/res"), shown);
        assertEquals(0x12, Files.readAllBytes(new File(ApplicationProps.getCommunicationFile()).toPath())[0]);

        assertTrue(Communicator.closeClient());
        client.join(5000);
    }

    @Test
    void showRegisterOnStartWritesOnly0x15() throws Exception {
        StartModule app = loader("c6r", "show_register_onstart", "true");
        Communicator.communicate(app, false);
        assertEquals("\u0015", new String(Files.readAllBytes(new File(ApplicationProps.getCommunicationFile()).toPath())));
    }

    @Test
    void lsModeRepliesToTheExtension() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("url", "http://127.0.0.1:1");
        params.put("folder", "c6ls");
        params.put("ess_arguments", "");
        params.put("lsMode", "true");
        ChromeLocalStarter host = Child.host(params);
        ApplicationProps.init(host);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(replies));
        try {
            Communicator.communicate(host, false);
        } finally {
            System.setOut(out);
        }
        assertEquals(JSONValue.parse("{\"command\":\"start\",\"status\":\"ok\",\"mode\":\"ls\"}"),
                JSONValue.parse(Child.frame(new java.io.ByteArrayInputStream(replies.toByteArray()))));
    }
}
