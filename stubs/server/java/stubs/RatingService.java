// Stand-in for the rating-rules service: serves the rules that the rating library reads, a star
// rating after more than two app starts, a chat rating after more than one custom event and a bare
// star rating (a null config: no texts of its own) after more than three days of use, whose show, click and form
// addresses point back at this server; StubServer keeps what is posted.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class RatingService implements HttpHandler {

    private final String base;

    RatingService(String base) {
        this.base = base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/rating/rules.json")) {
            StubServer.send(exchange, 200, "application/json", rules());
        } else {
            StubServer.record(path, new String(StubServer.readAll(exchange), StandardCharsets.UTF_8));
            StubServer.send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
        }
    }

    private String ct(String name) {
        return "\"" + base + "/rating/ct/" + name + "\"";
    }

    private String rules() {
        String star = "{\"title\":\"Tetszik a Mozi24?\",\"skip_timeout\":2,"
                + "\"positive_button\":{\"label\":\"Küldés\",\"ct_url\":" + ct("star-send") + "},"
                + "\"negative_button\":{\"label\":\"Soha\",\"ct_url\":" + ct("star-never") + "},"
                + "\"neutral_button\":{\"label\":\"Később\",\"ct_url\":" + ct("star-later") + "},"
                + "\"stars\":["
                + "{\"count\":1,\"action\":\"FORM\",\"message\":\"Mi nem tetszett?\",\"ct_url\":" + ct("star-1") + "},"
                + "{\"count\":2,\"action\":\"FORM\",\"message\":\"Mi nem tetszett?\",\"ct_url\":" + ct("star-2") + "},"
                + "{\"count\":3,\"action\":\"FORM\",\"message\":\"Miben fejlődjünk?\",\"ct_url\":" + ct("star-3") + "},"
                + "{\"count\":4,\"action\":\"STORE\",\"message\":\"Értékeljen minket az áruházban!\",\"ct_url\":" + ct("star-4") + "},"
                + "{\"count\":5,\"action\":\"STORE\",\"message\":\"Értékeljen minket az áruházban!\",\"ct_url\":" + ct("star-5") + "}]}";
        String chat = "{\"title\":\"Mozi24\",\"subtitle\":\"Ügyfélszolgálat\",\"picture\":\"" + base + "/img/rating/avatar.png\","
                + "\"skip_timeout\":2,\"root_message\":1,\"email_message\":\"Köszönjük! Megadja az e-mail címét?\","
                + "\"skip_ct_url\":" + ct("chat-skip") + ",\"bye_message\":\"Köszönjük, viszontlátásra!\",\"messages\":["
                + "{\"message_id\":1,\"message\":\"Szia! Tetszik az alkalmazás?\",\"answers\":["
                + "{\"label\":\"Igen\",\"type\":\"POSITIVE\",\"action\":\"STORE\",\"ct_url\":" + ct("chat-yes") + "},"
                + "{\"label\":\"Nem igazán\",\"type\":\"NEGATIVE\",\"next_message\":2,\"ct_url\":" + ct("chat-no") + "}]},"
                + "{\"message_id\":2,\"message\":\"Sajnáljuk. Elmondja, mi nem tetszett?\",\"answers\":["
                + "{\"label\":\"Elmondom\",\"type\":\"POSITIVE\",\"action\":\"FORM\",\"ct_url\":" + ct("chat-form") + "},"
                + "{\"label\":\"Nem\",\"type\":\"NEGATIVE\",\"ct_url\":" + ct("chat-end") + "}]}]}";
        return "{\"status\":\"ok\",\"message\":{\"ratings\":["
                + "{\"rules\":[{\"app_start\":2}],\"ui\":{\"type\":\"STAR\",\"show_url\":" + ct("star-show")
                + ",\"form_post_url\":\"" + base + "/rating/form\",\"config\":" + star + "}},"
                + "{\"rules\":[{\"custom_event\":1}],\"ui\":{\"type\":\"CHAT\",\"show_url\":" + ct("chat-show")
                + ",\"form_post_url\":\"" + base + "/rating/form\",\"config\":" + chat + "}},"
                + "{\"rules\":[{\"days_usage\":3}],\"ui\":{\"type\":\"STAR\",\"show_url\":" + ct("bare-show")
                + ",\"form_post_url\":\"" + base + "/rating/form\",\"config\":null}}]}}";
    }
}
