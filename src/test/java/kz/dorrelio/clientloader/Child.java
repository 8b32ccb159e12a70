package kz.dorrelio.clientloader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a loader started as the browser starts it, in a child JVM whose working folder and
 * user.home are target/test-work/NAME; its dialogs are reported on stderr by Ui.main.
 */
public class Child implements AutoCloseable {
    public final File dir;
    public final Process process;
    private final BlockingQueue<String> stderr = new LinkedBlockingQueue<>();

    public Child(String name, List<String> jvmOptions, String... args) throws Exception {
        dir = new File(name).getAbsoluteFile();
        dir.mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir));
        command.addAll(jvmOptions);
        command.add(Ui.class.getName());
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(dir).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                for (String line = br.readLine(); line != null; line = br.readLine()) stderr.add(line);
            } catch (Exception ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The next message of a dialog the child showed, or null after timeoutMs. */
    public String dialog(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        for (String line = ""; line != null; line = stderr.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            if (line.startsWith("DIALOG: ")) return line.substring(8);
        }
        return null;
    }

    public void send(String json) throws Exception {
        frame(process.getOutputStream(), json);
    }

    public static void frame(OutputStream os, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        os.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
        os.write(b);
        os.flush();
    }

    public static String frame(InputStream is) throws Exception {
        DataInputStream in = new DataInputStream(is);
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] json = new byte[(len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24];
        in.readFully(json);
        return new String(json, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    /**
     * The native host in this JVM, as a "start" command leaves it: params set, its stdin loop
     * ended at once (so no ping timeout ends the test JVM).
     */
    public static ChromeLocalStarter host(Map<String, String> params) throws Exception {
        System.setIn(new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("no stdin in tests");
            }

            @Override
            public int available() throws java.io.IOException {
                throw new java.io.IOException("no stdin in tests");
            }
        });
        ChromeLocalStarter host = new ChromeLocalStarter();
        Field f = ChromeLocalStarter.class.getDeclaredField("params");
        f.setAccessible(true);
        f.set(host, params);
        return host;
    }
}
