// Stand-in for the browser extension: it plays the extension's side of the native-messaging host
// (java -jar target/ClientLoader.jar). Frames both ways: a 4-byte little-endian length, then the JSON.
// Run: java examples/ExtensionExample.java [lang=en] url=http://127.0.0.1:8000 folder=try ess_arguments="browser.linux echo"
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ExtensionExample {
    static OutputStream toHost;

    public static void main(String[] args) throws Exception {
        Process host = new ProcessBuilder("java", "-jar", "target/ClientLoader.jar")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::destroy));
        toHost = host.getOutputStream();
        StringBuilder arg = new StringBuilder();
        for (String pair : args) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (key.equals("lang")) {
                send("{\"command\":\"setLang\",\"arg\":" + quote(value) + "}");
            } else {
                arg.append(arg.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(value));
            }
        }
        send("{\"command\":\"getVersion\"}");
        send("{\"command\":\"start\",\"arg\":{" + arg + "}}");
        Thread pinger = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5000);
                    send("{\"command\":\"ping\"}");
                }
            } catch (Exception stop) {
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        DataInputStream fromHost = new DataInputStream(host.getInputStream());
        try {
            while (true) {
                byte[] len = new byte[4];
                fromHost.readFully(len);
                byte[] json = new byte[(len[0] & 0xFF) | (len[1] & 0xFF) << 8 | (len[2] & 0xFF) << 16 | (len[3] & 0xFF) << 24];
                fromHost.readFully(json);
                String reply = new String(json, StandardCharsets.UTF_8);
                System.out.println(reply);
                if (reply.contains("\"command\":\"start\"")) break;
            }
        } catch (IOException hostExited) {
            System.out.println("host exited: " + host.waitFor());
        }
        System.exit(0);
    }

    static synchronized void send(String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        toHost.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
        toHost.write(b);
        toHost.flush();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
