/*
 * The Twitter API v1.1 as the app's twitter4j client uses it: application-only auth (POST
 * /oauth2/token with the consumer key and secret as Basic credentials gives a bearer token) and
 * statuses/user_timeline.json (screen_name, count, page), answered from data/api.twitter.com/timelines/
 * <screen_name>, one status object per line, newest first.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Accepts a bearer token only if it equals one recomputed from a known consumer key and its
 * secret, since tokens are never stored; the constructor-free static routes share ContentServer's
 * OAUTH_CLIENTS map.
 */
public class TwitterRoutes {

    public static void register() {
        ContentServer.OAUTH_CLIENTS.put("lorrolor-tw-client", "lorrolor-tw-secret");
        ContentServer.ROUTES.put("api.twitter.com/oauth2/token", TwitterRoutes::token);
        ContentServer.ROUTES.put("api.twitter.com/1.1/statuses/user_timeline.json", TwitterRoutes::userTimeline);
    }

    private static String bearerToken(String consumerKey) {
        return ContentServer.hmacSha1(consumerKey, ContentServer.OAUTH_CLIENTS.get(consumerKey)).replaceAll("[^A-Za-z0-9]", "");
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        ContentServer.send(exchange, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
    }

    private static void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = header != null && header.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        String key = credentials.length == 2 ? URLDecoder.decode(credentials[0], StandardCharsets.UTF_8) : "";
        String secret = credentials.length == 2 ? URLDecoder.decode(credentials[1], StandardCharsets.UTF_8) : "";
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || !secret.equals(ContentServer.OAUTH_CLIENTS.get(key))) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        ContentServer.send(exchange, 200, "application/json", "{\"token_type\":\"bearer\",\"access_token\":\"" + bearerToken(key) + "\"}");
    }

    private static void userTimeline(HttpExchange exchange, Map<String, String> form) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = false;
        for (String key : ContentServer.OAUTH_CLIENTS.keySet())
            authorized |= ("Bearer " + bearerToken(key)).equals(header);
        if (!authorized) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        Path file = ContentServer.DATA.resolve("api.twitter.com/timelines").resolve(form.getOrDefault("screen_name", "").toLowerCase()).normalize();
        if (!file.startsWith(ContentServer.DATA.resolve("api.twitter.com/timelines")) || !Files.isRegularFile(file)) {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        List<String> statuses = Files.readAllLines(file, StandardCharsets.UTF_8);
        int count = Integer.parseInt(form.getOrDefault("count", "20"));
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        int from = Math.min(statuses.size(), (page - 1) * count);
        int to = Math.min(statuses.size(), from + count);
        ContentServer.send(exchange, 200, "application/json; charset=utf-8", "[" + String.join(",", statuses.subList(from, to)) + "]");
    }
}
