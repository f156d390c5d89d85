// Stand-in for the movie XML API (dbxml.php?&version=3&method=...): answers each method from the
// small data set in movies.json, computing the answer from the request's parameters in the XML
// form that the app's handlers parse. Dates are relative to the day the server runs.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MovieApi implements HttpHandler {

    static final int MOVIE_PAGE = 4;
    static final int ARTICLE_PAGE = 3;

    private final String base;
    private final JsonObject data;

    MovieApi(String base) {
        this.base = base;
        data = JsonParser.parseReader(new InputStreamReader(
                MovieApi.class.getResourceAsStream("/movies.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        String method = q.getOrDefault("method", "");
        switch (method.toLowerCase(Locale.ROOT)) {
            case "getpremiermovies": premiers(x, q.get("fromdate")); break;
            case "getallmovies": allMovies(x, q); break;
            case "getfuntags": funTags(x); break;
            case "getmovieinfo": movieInfo(x, num(q.get("movieid"))); break;
            case "getmovietimes": movieTimes(x, num(q.get("movieid"))); break;
            case "getcinemas": cinemas(x); break;
            case "getmoviesforcinema": cinemaMovies(x, num(q.get("cinemaid")), q.get("date")); break;
            case "getarticleslist": articles(x, q); break;
            case "getarticlecontent": articleContent(x, num(q.get("articleid"))); break;
            case "search": search(x, q.getOrDefault("keyword", ""), num(q.get("page"))); break;
            case "getyoutubetrailers": trailers(x); break;
            default:
                StubServer.send(exchange, 400, "text/plain", "unknown method " + method);
                return;
        }
        StubServer.send(exchange, 200, "text/xml", x.toString());
    }

    // --- methods

    private void premiers(StringBuilder x, String fromDate) {
        String from = fromDate == null ? "" : fromDate;
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonObject m : list("movies"))
            if (day(m.get("premier").getAsInt(), "yyyyMMdd").compareTo(from) >= 0)
                movies.add(m);
        x.append("<movies>");
        for (JsonObject m : movies) {
            x.append("<item>");
            el(x, "id", m, "id");
            el(x, "title", m, "title");
            el(x, "originalTitle", m, "originalTitle");
            el(x, "style", m, "style");
            el(x, "nationality", m, "nationality");
            el(x, "length", m, "length");
            el(x, "score", m, "score");
            el(x, "imageAddress", poster(m));
            el(x, "premierDate", day(m.get("premier").getAsInt(), "yyyy-MM-dd"));
            x.append("<directors><item>");
            el(x, "id", String.valueOf(m.get("id").getAsInt() * 10));
            el(x, "name", m, "director");
            x.append("</item></directors></item>");
        }
        x.append("</movies>");
    }

    private void allMovies(StringBuilder x, Map<String, String> q) {
        int page = Math.max(1, num(q.get("page")));
        int cat = q.containsKey("cat") ? num(q.get("cat")) : -1;
        String sort = q.getOrDefault("sort", "name");
        List<JsonObject> movies = new ArrayList<JsonObject>();
        for (JsonObject m : list("movies"))
            if (cat == -1 || contains(m.getAsJsonArray("funtags"), cat))
                movies.add(m);
        final Collator collator = Collator.getInstance(new Locale("hu"));
        Comparator<JsonObject> byTitle = (a, b) -> collator.compare(a.get("title").getAsString(), b.get("title").getAsString());
        if (sort.equals("date"))
            movies.sort(Comparator.<JsonObject>comparingInt(m -> -m.get("premier").getAsInt()).thenComparing(byTitle));
        else if (sort.equals("rate"))
            movies.sort(Comparator.<JsonObject>comparingInt(m -> -m.get("score").getAsInt()).thenComparing(byTitle));
        else
            movies.sort(byTitle);
        x.append("<movies>");
        for (int i = (page - 1) * MOVIE_PAGE; i < Math.min(movies.size(), page * MOVIE_PAGE); i++) {
            JsonObject m = movies.get(i);
            x.append("<item>");
            el(x, "id", m, "id");
            el(x, "title", m, "title");
            el(x, "score", m, "score");
            el(x, "premierDate", day(m.get("premier").getAsInt(), "yyyy-MM-dd"));
            x.append("</item>");
        }
        x.append("</movies>");
    }

    private void funTags(StringBuilder x) {
        x.append("<funtags>");
        for (JsonObject t : list("funtags")) {
            int count = 0;
            for (JsonObject m : list("movies"))
                if (t.get("id").getAsInt() == 69 || contains(m.getAsJsonArray("funtags"), t.get("id").getAsInt()))
                    count++;
            x.append("<item>");
            el(x, "id", t, "id");
            el(x, "name", t, "name");
            el(x, "icon", base + "/img/icons/" + t.get("icon").getAsString() + ".png");
            el(x, "movieCount", String.valueOf(count));
            x.append("</item>");
        }
        x.append("</funtags>");
    }

    private void movieInfo(StringBuilder x, int movieId) {
        JsonObject m = find("movies", movieId);
        if (m == null) {
            x.append("<movies/>");
            return;
        }
        String youtube = m.get("youtube").getAsString();
        x.append("<movie>");
        el(x, "id", m, "id");
        el(x, "mainImage", poster(m));
        el(x, "youtube", youtube.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + youtube);
        el(x, "yttrailer", youtube);
        el(x, "score", m, "score");
        el(x, "score_count", String.valueOf(m.get("id").getAsInt() % 7 * 13 + 5));
        el(x, "mozi24_rating", m, "score");
        el(x, "imdb_rating", String.valueOf(m.get("score").getAsInt() - 0.5));
        el(x, "rotten_rating", m.get("score").getAsInt() * 10 + "%");
        x.append("<basicInfo>");
        el(x, "title", m, "title");
        el(x, "originalTitle", m, "originalTitle");
        el(x, "nationality", m, "nationality");
        el(x, "length", m, "length");
        el(x, "dubbingInfo", m.get("nationality").getAsString().equals("magyar") ? "" : "szinkronizált");
        el(x, "movieDescription", m, "description");
        el(x, "genre", m, "style");
        el(x, "movieURL", base + "/film/" + movieId);
        el(x, "year", m, "year");
        el(x, "ageRestriction", m, "age");
        el(x, "hasShowTime", hasShows(movieId) ? "1" : "0");
        x.append("</basicInfo><imagesList>");
        for (int i = 1; i <= 3; i++)
            el(x, "item", base + "/img/gallery/" + movieId + "/" + i + ".jpg");
        x.append("</imagesList><funtags>");
        for (JsonElement tag : m.getAsJsonArray("funtags")) {
            JsonObject t = find("funtags", tag.getAsInt());
            x.append("<item>");
            el(x, "id", t, "id");
            el(x, "icon", t, "icon");
            x.append("</item>");
        }
        x.append("</funtags><directors><item>");
        el(x, "id", String.valueOf(movieId * 10));
        el(x, "name", m, "director");
        x.append("</item></directors><staff><item>");
        el(x, "id", String.valueOf(movieId * 10));
        el(x, "name", m, "director");
        el(x, "type", "Rendező");
        el(x, "character_type_id", "2");
        x.append("</item>");
        int n = 1;
        for (JsonElement actor : m.getAsJsonArray("actors")) {
            x.append("<item>");
            el(x, "id", String.valueOf(movieId * 10 + n++));
            el(x, "name", actor.getAsJsonObject(), "name");
            el(x, "character_name", actor.getAsJsonObject(), "character");
            el(x, "type", "Szereplő");
            el(x, "character_type_id", "1");
            x.append("</item>");
        }
        x.append("</staff></movie>");
    }

    private void movieTimes(StringBuilder x, int movieId) {
        x.append("<times>");
        for (JsonObject s : list("shows")) {
            if (s.get("movie").getAsInt() != movieId)
                continue;
            // One item for each showing: cinema, day and time.
            for (JsonElement d : s.getAsJsonArray("days"))
                for (JsonElement t : s.getAsJsonArray("times")) {
                    x.append("<item>");
                    el(x, "cinemaId", s, "cinema");
                    el(x, "is3D", s, "is3D");
                    el(x, "subtitle", s, "subtitle");
                    el(x, "language", s, "language");
                    el(x, "time", day(d.getAsInt(), "yyyy-MM-dd") + " " + t.getAsString() + ":00");
                    x.append("</item>");
                }
        }
        x.append("</times>");
    }

    private void cinemas(StringBuilder x) {
        x.append("<cinemas>");
        for (JsonObject c : list("cinemas")) {
            x.append("<item>");
            for (String key : new String[]{"name", "id", "city", "address", "postalCode", "telNumber", "latitude", "longitude", "description"})
                el(x, key, c, key);
            x.append("</item>");
        }
        x.append("</cinemas>");
    }

    private void cinemaMovies(StringBuilder x, int cinemaId, String date) {
        x.append("<movies>");
        for (JsonObject s : list("shows")) {
            if (s.get("cinema").getAsInt() != cinemaId || !playsOn(s, date))
                continue;
            JsonObject m = find("movies", s.get("movie").getAsInt());
            x.append("<item id=\"").append(m.get("id").getAsInt()).append("\">");
            el(x, "id", m, "id");
            el(x, "title", m, "title");
            el(x, "originalTitle", m, "originalTitle");
            el(x, "style", m, "style");
            el(x, "makingDate", m, "year");
            el(x, "ageRestriction", ageKey(m.get("age").getAsString()));
            el(x, "imageAddress", poster(m));
            el(x, "is3D", s, "is3D");
            x.append("<times>");
            for (JsonElement t : s.getAsJsonArray("times"))
                el(x, "time", t.getAsString());
            x.append("</times></item>");
        }
        x.append("</movies>");
    }

    private void articles(StringBuilder x, Map<String, String> q) {
        int channel = q.containsKey("id") ? num(q.get("id")) : -1;
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject a : list("articles")) {
            if (channel != -1 && a.get("channel").getAsInt() != channel)
                continue;
            if (q.containsKey("movieid") && a.get("movie").getAsInt() != num(q.get("movieid")))
                continue;
            // The other articles of an article: the rest of its channel.
            if (q.containsKey("articleid") && a.get("id").getAsInt() == num(q.get("articleid")))
                continue;
            found.add(a);
        }
        found.sort(Comparator.comparingInt(a -> -a.get("days").getAsInt()));
        int from = 0;
        int to = found.size();
        if (q.containsKey("page")) {
            from = Math.min(found.size(), (Math.max(1, num(q.get("page"))) - 1) * ARTICLE_PAGE);
            to = Math.min(found.size(), from + ARTICLE_PAGE);
        }
        x.append("<articles>");
        for (JsonObject a : found.subList(from, to)) {
            x.append("<item id=\"").append(a.get("id").getAsInt()).append("\">");
            el(x, "id", a, "id");
            el(x, "title", a, "title");
            el(x, "lead", a, "lead");
            el(x, "mainImage", articleImage(a));
            x.append("</item>");
        }
        x.append("</articles>");
    }

    private void articleContent(StringBuilder x, int articleId) {
        JsonObject a = find("articles", articleId);
        if (a == null) {
            x.append("<articles/>");
            return;
        }
        x.append("<article id=\"").append(articleId).append("\">");
        el(x, "id", a, "id");
        el(x, "title", a, "title");
        el(x, "lead", a, "lead");
        el(x, "mainImage", articleImage(a));
        el(x, "content", a.get("content").getAsString().replace("{base}", base));
        el(x, "publicated", day(a.get("days").getAsInt(), "yyyy-MM-dd") + " 10:00:00");
        el(x, "author", a, "author");
        el(x, "youtube", a, "youtube");
        el(x, "url", "/cikk/" + articleId);
        x.append("<gallery>");
        for (int i = 1; i <= a.get("gallery").getAsInt(); i++)
            el(x, "item", base + "/img/article/" + articleId + "/" + i + ".jpg");
        x.append("</gallery></article>");
    }

    private void search(StringBuilder x, String keyword, int page) {
        String key = keyword.trim().toLowerCase(new Locale("hu"));
        boolean any = !key.isEmpty() && page <= 1;
        x.append("<search><movies>");
        for (JsonObject m : list("movies")) {
            if (!any || !matches(m, key))
                continue;
            x.append("<item>");
            el(x, "id", m, "id");
            el(x, "title", m, "title");
            el(x, "genre", m, "style");
            el(x, "ageRestriction", m, "age");
            el(x, "year", m, "year");
            x.append("</item>");
        }
        for (String section : new String[]{"articles", "critics"}) {
            x.append("</").append(section.equals("articles") ? "movies" : "articles").append("><").append(section).append(">");
            for (JsonObject a : list("articles")) {
                if (!any || !matches(a, key) || a.get("channel").getAsInt() != (section.equals("critics") ? 146 : 133))
                    continue;
                x.append("<item>");
                el(x, "id", a, "id");
                el(x, "title", a, "title");
                el(x, "date", day(a.get("days").getAsInt(), "yyyy-MM-dd"));
                x.append("</item>");
            }
        }
        x.append("</critics></search>");
    }

    private void trailers(StringBuilder x) {
        x.append("<trailers>");
        for (JsonObject m : list("movies")) {
            if (m.get("youtube").getAsString().isEmpty())
                continue;
            x.append("<item>");
            el(x, "title", m.get("title").getAsString() + " – előzetes");
            el(x, "ytid", m, "youtube");
            el(x, "movieId", m, "id");
            x.append("</item>");
        }
        x.append("</trailers>");
    }

    // --- helpers

    private List<JsonObject> list(String name) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray(name))
            result.add(e.getAsJsonObject());
        return result;
    }

    private JsonObject find(String name, int id) {
        for (JsonObject o : list(name))
            if (o.get("id").getAsInt() == id)
                return o;
        return null;
    }

    private boolean hasShows(int movieId) {
        for (JsonObject s : list("shows"))
            if (s.get("movie").getAsInt() == movieId)
                return true;
        return false;
    }

    private static boolean playsOn(JsonObject show, String date) {
        for (JsonElement d : show.getAsJsonArray("days"))
            if (day(d.getAsInt(), "yyyy-MM-dd").equals(date))
                return true;
        return false;
    }

    private static boolean matches(JsonObject o, String key) {
        return o.get("title").getAsString().toLowerCase(new Locale("hu")).contains(key);
    }

    private static boolean contains(JsonArray array, int value) {
        for (JsonElement e : array)
            if (e.getAsInt() == value)
                return true;
        return false;
    }

    private static String ageKey(String age) {
        return age.equals("12") ? "8" : age.equals("16") ? "3" : age.equals("18") ? "4" : "7";
    }

    private String poster(JsonObject movie) {
        return base + "/img/poster/" + movie.get("id").getAsInt() + ".jpg";
    }

    private String articleImage(JsonObject article) {
        return base + "/img/article/" + article.get("id").getAsInt() + "/main.jpg";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Today plus the given days, in the given format. */
    static String day(int offset, String format) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat(format).format(c.getTime());
    }

    private static void el(StringBuilder x, String name, JsonObject o, String key) {
        el(x, name, o.get(key).getAsString());
    }

    static void el(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append('>');
    }
}
