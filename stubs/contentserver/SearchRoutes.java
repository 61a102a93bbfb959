/*
 * Content server route for the owner's search service (stand-in for the service R.string.searchURL names, set to
 * https://www.media-host.example/svc/search?q=): /svc/search?q=<words> searches the tracks this server serves (every
 * Audiomack artist's uploads under data/api.audiomack.com/v1/artist/<slug>/uploads, one result a line) by title,
 * artist and album song title, ignoring case, and answers {"results":[...]} in the app's JSON feed form: each
 * track as served, with its artwork_url, permalink_url and track_type (1 for an album). A blank query finds nothing.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class SearchRoutes {
    private static final Pattern TEXT = Pattern.compile("\"(?:title|artist)\":\"([^\"]*)\"");
    private static final Pattern IMAGE = Pattern.compile("\"image\":\"([^\"]*)\"");
    private static final Pattern SLUG = Pattern.compile("\"url_slug\":\"([^\"]*)\"");
    private static final Pattern UPLOADER_SLUG = Pattern.compile("\"uploader\":\\{[^}]*\"url_slug\":\"([^\"]*)\"");

    public static void register() {
        ContentServer.ROUTES.put("www.media-host.example/svc/search", SearchRoutes::search);
    }

    private static void search(HttpExchange exchange, Map<String, String> form) throws IOException {
        String query = form.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        try (Stream<Path> artists = Files.list(ContentServer.DATA.resolve("api.audiomack.com/v1/artist"))) {
            for (Path artist : (Iterable<Path>) artists::iterator) {
                if (!Files.isRegularFile(artist.resolve("uploads")))
                    continue;
                for (String line : Files.readAllLines(artist.resolve("uploads"))) {
                    if (query.isEmpty() || !line.startsWith("{\"id\"") || !matches(line, query))
                        continue;
                    String result = line.replaceAll(",$", "");
                    found.add("{\"artwork_url\":\"" + first(IMAGE, result) + "\",\"permalink_url\":\"https://www.audiomack.com/song/"
                            + first(UPLOADER_SLUG, result) + "/" + first(SLUG, result) + "\",\"track_type\":\""
                            + (result.contains("\"tracks\":[") ? "1" : "0") + "\"," + result.substring(1));
                }
            }
        }
        ContentServer.send(exchange, 200, "application/json", "{\"results\":[" + String.join(",", found) + "]}");
    }

    private static boolean matches(String result, String query) {
        Matcher text = TEXT.matcher(result);
        while (text.find())
            if (text.group(1).toLowerCase(Locale.ROOT).contains(query))
                return true;
        return false;
    }

    private static String first(Pattern pattern, String result) {
        Matcher m = pattern.matcher(result);
        return m.find() ? m.group(1) : "";
    }
}
