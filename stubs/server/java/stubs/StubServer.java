// Loopback stand-in for the servers the app calls, which can't be had here: one HTTP server on
// 127.0.0.1 that answers the movie XML API (MovieApi), the advert service (AdvertService), the
// rating rules (RatingService) and the web advert page, and serves plain placeholder images for the
// addresses they hand out. It keeps the requests sent to the advert and rating paths. The tests and
// the start run it in-process.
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
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {

    private static String base;
    private static final Map<String, List<String>> received = new LinkedHashMap<String, List<String>>();

    private StubServer() {
    }

    /** Starts the server once, on a free port, and returns its base address. */
    public static synchronized String start() throws IOException {
        if (base != null)
            return base;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/dbxml.php", new MovieApi(base));
        server.createContext("/img/", exchange -> send(exchange, 200, "image/png", placeholder(exchange.getRequestURI().getPath())));
        server.createContext("/advert/", new AdvertService(base));
        server.createContext("/rating/", new RatingService(base));
        server.createContext("/ctsad/", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                readAll(StubServer.class.getResourceAsStream("/ctsad-android.html"))));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return base;
    }

    /** The bodies of the requests received on the path, oldest first. */
    public static synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    static synchronized void record(String path, String body) {
        received.computeIfAbsent(path, p -> new ArrayList<String>()).add(body);
    }

    static byte[] readAll(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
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

    /** A solid image whose shade follows the path, so that different images tell apart; "wide" ones lie. */
    static byte[] placeholder(String path) throws IOException {
        int width = path.contains("wide") ? 300 : 60;
        int height = path.contains("wide") ? 60 : 90;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.4f, 0.7f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
