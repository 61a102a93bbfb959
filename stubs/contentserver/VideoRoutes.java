/*
 * Stands in for the YouTube Data API v3 playlistItems list (www.googleapis.com), which can't be had
 * here. A playlist's items are the lines of data/www.googleapis.com/youtube/v3/playlistItems/<playlistId>.jsonl
 * (one playlistItem resource each, in playlist order); this route answers for them as the API does: only
 * with a known API key, maxResults items (default 5, at most 50) from the page pageToken names, with
 * nextPageToken/prevPageToken and pageInfo, and the API's error JSON for a missing or bad key, an unknown
 * playlist or a bad paging parameter.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoRoutes {
    /** The API keys the API accepts. */
    public static final Set<String> API_KEYS = Set.of("lorrolor-yt-key");

    public static void register() {
        ContentServer.ROUTES.put("www.googleapis.com/youtube/v3/playlistItems", VideoRoutes::playlistItems);
    }

    private static void playlistItems(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!form.containsKey("key")) {
            error(exchange, 403, "forbidden", "The request is missing a valid API key.");
            return;
        }
        if (!API_KEYS.contains(form.get("key"))) {
            error(exchange, 400, "keyInvalid", "API key not valid. Please pass a valid API key.");
            return;
        }
        String playlistId = form.getOrDefault("playlistId", "");
        Path file = ContentServer.DATA.resolve("www.googleapis.com/youtube/v3/playlistItems/" + playlistId + ".jsonl").normalize();
        if (!playlistId.matches("[\\w-]+") || !Files.isRegularFile(file)) {
            error(exchange, 404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
            return;
        }
        int maxResults, offset;
        try {
            maxResults = Integer.parseInt(form.getOrDefault("maxResults", "5"));
            offset = form.containsKey("pageToken") ? offset(form.get("pageToken")) : 0;
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "invalidPageToken", "The request specifies an invalid page token.");
            return;
        }
        if (maxResults < 0 || maxResults > 50) {
            error(exchange, 400, "invalidParameter", "Invalid value for parameter maxResults.");
            return;
        }

        List<String> items = Files.readAllLines(file, StandardCharsets.UTF_8);
        items.removeIf(String::isBlank);
        StringBuilder json = new StringBuilder("{\n \"kind\": \"youtube#playlistItemListResponse\",\n");
        if (offset + maxResults < items.size())
            json.append(" \"nextPageToken\": \"").append(token(offset + maxResults)).append("\",\n");
        if (offset > 0)
            json.append(" \"prevPageToken\": \"").append(token(Math.max(0, offset - maxResults))).append("\",\n");
        json.append(" \"pageInfo\": {\"totalResults\": ").append(items.size()).append(", \"resultsPerPage\": ").append(maxResults).append("},\n");
        json.append(" \"items\": [\n  ").append(String.join(",\n  ", items.subList(Math.min(offset, items.size()),
                Math.min(offset + maxResults, items.size())))).append("\n ]\n}\n");
        ContentServer.send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    /** Page tokens are opaque to the client; here they hold the page's first position. */
    private static String token(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int offset(String token) {
        String decoded = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        if (!decoded.startsWith("offset:"))
            throw new IllegalArgumentException(token);
        return Integer.parseInt(decoded.substring(7));
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        ContentServer.send(exchange, code, "application/json; charset=UTF-8", "{\n \"error\": {\n  \"code\": " + code
                + ",\n  \"message\": \"" + message.replace("\"", "\\\"") + "\",\n  \"errors\": [{\"message\": \""
                + message.replace("\"", "\\\"") + "\", \"domain\": \"youtube.playlistItem\", \"reason\": \"" + reason + "\"}]\n }\n}\n");
    }
}
