// Loopback stand-in for the servers the app calls, which can't be had here: one HTTP server on
// 127.0.0.1 that answers the movie XML API (MovieApi) and serves plain placeholder images for the
// poster, gallery and icon addresses it hands out. Tests start it in-process; main() runs it alone.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {

    private static String base;

    private StubServer() {
    }

    /** Starts the server once, on a free port (or the given one), and returns its base address. */
    public static synchronized String start(int port) throws IOException {
        if (base != null)
            return base;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/dbxml.php", new MovieApi(base));
        server.createContext("/img/", exchange -> send(exchange, 200, "image/png", placeholder(exchange.getRequestURI().getPath())));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return base;
    }

    public static String start() throws IOException {
        return start(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-ins at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A solid image whose shade follows the path, so that different images tell apart. */
    static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.4f, 0.7f));
        g.fillRect(0, 0, 60, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
