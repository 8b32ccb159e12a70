package kz.dorrelio.clientloader;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: the update server, a static HTTP server on 127.0.0.1 that records the paths asked for.
 */
public class Served implements AutoCloseable {
    /** A file list in p.props's format whose signature was not made with the vendor's key. */
    public static final byte[] BAD_PROPS = ("#" + "0".repeat(256) + "\r\n"
            + "ESSClient.jar=0000000000000000000000000000000000000000\r\nESSClient.jar.url=/ESSClient.jar\r\n").getBytes();

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public Served(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public Served put(String path, byte[] body) {
        return handle(path, ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
    }

    public Served handle(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            requests.add(path);
            handler.handle(ex);
        });
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
