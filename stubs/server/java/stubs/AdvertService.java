// Plain stand-in for the advert service (the zone config, the user id and the advert requests):
// an advert service is not rebuilt. It serves a fixed zone config and, for each advert id, an
// advert of one kind (simple-img, scroll-img, gyro-img wide and tall, cube, web), whose images,
// click and tracking addresses point back at this server. StubServer keeps what it was sent.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class AdvertService implements HttpHandler {

    static final String[] KINDS = {"", "simple-img", "scroll-img", "gyro-img", "gyro-img", "cube", "web"};

    private final String base;

    AdvertService(String base) {
        this.base = base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/advert/config/")) {
            // The screens' zone, and one zone a kind for the other kinds.
            StubServer.send(exchange, 200, "application/json", "{"
                    + "\"default\":[{\"position\":\"list_top_android\",\"adv_id\":1},{\"position\":\"list_bottom_android\",\"adv_id\":2}],"
                    + "\"gyro\":[{\"position\":\"list_top_android\",\"adv_id\":3},{\"position\":\"list_bottom_android\",\"adv_id\":4}],"
                    + "\"cube\":[{\"position\":\"list_top_android\",\"adv_id\":5}],"
                    + "\"web\":[{\"position\":\"list_top_android\",\"adv_id\":6}]}");
        } else if (path.equals("/advert/iaur")) {
            StubServer.send(exchange, 200, "text/plain", "4242424242");
        } else if (path.startsWith("/advert/ia/")) {
            StubServer.record(path, new String(StubServer.readAll(exchange), StandardCharsets.UTF_8));
            int id = Integer.parseInt(StubServer.query(exchange).getOrDefault("zoneid", "-1"));
            if (id < 1 || id >= KINDS.length) {
                StubServer.send(exchange, 204, "application/json", "");
                return;
            }
            StubServer.send(exchange, 200, "application/json", advert(id).toString());
        } else if (path.equals("/advert/g3.js")) {
            // The script of the web adverts: nothing to run here.
            StubServer.send(exchange, 200, "text/javascript", "");
        } else {
            // Tracking and click addresses: counted, and answered with a plain page.
            StubServer.record(path, "");
            StubServer.send(exchange, 200, "text/html", "<html><body>Mozi24</body></html>");
        }
    }

    private JsonObject advert(int id) {
        JsonArray src = new JsonArray();
        src.add("div");
        if (KINDS[id].equals("web")) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("href", base + "/advert/click/" + id);
            JsonArray link = new JsonArray();
            link.add("a");
            link.add(attributes);
            link.add("Mozi24 ajánlat");
            src.add(link);
        } else {
            JsonObject config = new JsonObject();
            config.addProperty("type", KINDS[id]);
            config.addProperty("container-ratio", "2");
            // Banners lie; the scrolling one and the upright gyro one (4) stand.
            config.addProperty("image", base + "/img/advert/" + (id == 2 || id == 4 ? "tall" : "wide") + id + ".png");
            for (int side = 1; KINDS[id].equals("cube") && side <= 4; side++)
                config.addProperty("pic_" + side, base + "/img/advert/wide-cube" + side + ".png");
            config.addProperty("ratio", "2");
            JsonArray script = new JsonArray();
            script.add("script");
            script.add(config.toString());
            src.add(script);
        }
        JsonObject advert = new JsonObject();
        advert.addProperty("width", 320);
        advert.addProperty("height", 160);
        advert.addProperty("type", "MARKUP");
        advert.addProperty("src", src.toString());
        advert.addProperty("url", base + "/advert/click/" + id);
        advert.addProperty("tracking", base + "/advert/track/" + id);
        return advert;
    }
}
