/*
 * Content server route for the iTunes Search API (itunes.apple.com/search, not reachable here), which
 * MusicPlayerFunctions.updateSongImage asks for the artwork of the song a stream is playing:
 * ?term=<words>&limit=<n> answers {"resultCount":n,"results":[...]} with the songs of data/itunes.apple.com/catalogue
 * (one result a line) whose artist and title hold every word of the term, ignoring case and punctuation; none
 * when nothing matches. Their artworkUrl100 images are served from data/is1-ssl.mzstatic.com/.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongImageRoutes {
    private static final Pattern TEXT = Pattern.compile("\"(?:artistName|trackName)\":\"([^\"]*)\"");

    public static void register() {
        ContentServer.ROUTES.put("itunes.apple.com/search", SongImageRoutes::search);
    }

    private static void search(HttpExchange exchange, Map<String, String> form) throws IOException {
        List<String> term = words(form.getOrDefault("term", ""));
        int limit = Integer.parseInt(form.getOrDefault("limit", "50"));
        List<String> found = new ArrayList<>();
        for (String song : Files.readAllLines(ContentServer.DATA.resolve("itunes.apple.com/catalogue"))) {
            StringBuilder text = new StringBuilder();
            for (Matcher m = TEXT.matcher(song); m.find(); )
                text.append(m.group(1)).append(' ');
            if (!term.isEmpty() && found.size() < limit && words(text.toString()).containsAll(term))
                found.add(song);
        }
        ContentServer.send(exchange, 200, "text/javascript; charset=utf-8",
                "{\"resultCount\":" + found.size() + ",\"results\":[" + String.join(",", found) + "]}");
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }
}
