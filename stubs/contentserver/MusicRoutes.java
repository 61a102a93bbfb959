/*
 * Stand-in for the music APIs the music tabs read, as routes of the content server:
 * - SoundCloud (api.soundcloud.com): client-credentials tokens at /oauth2/token, /resolve of a profile URL to its
 *   user, a user's data by id or permalink (files data/api.soundcloud.com/users/<id>/...), and a track's stream,
 *   which redirects to its audio on soundcloud.com/streams/ (served with the headers a stream resolver reads).
 *   Every API request must carry a known client id (client_id, or consumer_key as older clients send it) or a
 *   token issued here.
 * - Audiomack (api.audiomack.com, OAuth-signed requests only): an artist's uploads a page at a time (?page=N,
 *   PAGE_SIZE results each), and /v1/music/play/<id>, which answers the streaming URL of that song or album song.
 *   An artist's file data/api.audiomack.com/v1/artist/<slug>/uploads holds {"results":[ and then one result a line;
 *   the streaming URLs it names (on www.audiomack.com/streams/) answer audio.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class MusicRoutes {

    /** SoundCloud client ids and secrets the API accepts. */
    static final Map<String, String> SOUNDCLOUD_CLIENTS = new LinkedHashMap<>();
    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());
    /** Results per page of an Audiomack list, as the real API pages them. */
    static final int PAGE_SIZE = 20;

    public static void register() {
        SOUNDCLOUD_CLIENTS.put("lorrolor-sc-client", "lorrolor-sc-secret");
        ContentServer.ROUTES.put("api.soundcloud.com/oauth2/token", MusicRoutes::soundCloudToken);
        ContentServer.ROUTES.put("api.soundcloud.com/", MusicRoutes::soundCloud);
        ContentServer.ROUTES.put("soundcloud.com/streams/", MusicRoutes::soundCloudAudio);
        ContentServer.ROUTES.put("api.audiomack.com/v1/artist/", MusicRoutes::audiomackList);
        ContentServer.ROUTES.put("api.audiomack.com/v1/music/play/", MusicRoutes::audiomackPlay);
        ContentServer.ROUTES.put("www.audiomack.com/streams/", MusicRoutes::audiomackAudio);
    }

    private static void soundCloudToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        String secret = SOUNDCLOUD_CLIENTS.get(form.get("client_id"));
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
            ContentServer.send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens issued here stay valid as long as this server runs, though the answer says
        // expires_in 3600; SoundCloud's own access tokens stop working once that time has passed.
        TOKENS.add(token);
        ContentServer.send(exchange, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"scope\":\"*\",\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
    }

    private static void soundCloud(HttpExchange exchange, Map<String, String> form) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean tokenValid = auth != null && auth.startsWith("OAuth ") && TOKENS.contains(auth.substring(6).trim());
        if (!tokenValid && !SOUNDCLOUD_CLIENTS.containsKey(form.get("client_id")) && !SOUNDCLOUD_CLIENTS.containsKey(form.get("consumer_key"))) {
            ContentServer.send(exchange, 401, "application/json", "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Matcher user = Pattern.compile("/users/([^/]+)(/.*)?").matcher(path);
        Matcher stream = Pattern.compile("/tracks/(\\d+)/stream").matcher(path);
        if (path.equals("/resolve")) {
            String url = form.getOrDefault("url", "").replaceAll("/+$", "");
            String id = soundCloudUserId(url.substring(url.lastIndexOf('/') + 1));
            if (id == null) {
                ContentServer.send(exchange, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
                return;
            }
            redirect(exchange, "https://api.soundcloud.com/users/" + id);
        } else if (user.matches() && soundCloudUserId(user.group(1)) != null) {
            Path file = ContentServer.DATA.resolve("api.soundcloud.com/users/" + soundCloudUserId(user.group(1))
                    + (user.group(2) == null ? "/index" : user.group(2)));
            if (Files.isRegularFile(file))
                ContentServer.send(exchange, 200, "application/json", Files.readAllBytes(file));
            else
                ContentServer.send(exchange, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
        } else if (stream.matches() && soundCloudTrackExists(stream.group(1))) {
            redirect(exchange, "https://soundcloud.com/streams/" + stream.group(1));
        } else {
            ContentServer.send(exchange, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
        }
    }

    /** The id of the user whose id or permalink this is, from the users' files. */
    private static String soundCloudUserId(String key) throws IOException {
        Path users = ContentServer.DATA.resolve("api.soundcloud.com/users");
        try (Stream<Path> dirs = Files.list(users)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                String profile = Files.readString(dir.resolve("index"));
                String id = dir.getFileName().toString();
                if (key.equals(id) || profile.contains("\"permalink\":\"" + key + "\""))
                    return id;
            }
        }
        return null;
    }

    /** A track's audio (the tone of AudioRoutes, which the player reads without a device decoder), with the
        headers SoundCloud's storage sends; HEAD answers them alone. */
    private static void soundCloudAudio(HttpExchange exchange, Map<String, String> form) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/streams/".length());
        if (!soundCloudTrackExists(id)) {
            ContentServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] audio = AudioRoutes.tone(10, 330);
        exchange.getResponseHeaders().set("ETag", "\"" + id + "\"");
        exchange.getResponseHeaders().set("Last-Modified", "Fri, 04 Dec 2026 18:00:00 GMT");
        exchange.getResponseHeaders().set("x-amz-meta-bitrate", String.valueOf(AudioRoutes.SAMPLE_RATE * 16 / 1000));
        exchange.getResponseHeaders().set("x-amz-meta-duration", "10000");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(audio.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        ContentServer.send(exchange, 200, "audio/x-wav", audio);
    }

    /** Whether a user's tracks file holds the track with this id. */
    private static boolean soundCloudTrackExists(String id) throws IOException {
        try (Stream<Path> dirs = Files.list(ContentServer.DATA.resolve("api.soundcloud.com/users"))) {
            for (Path dir : (Iterable<Path>) dirs::iterator)
                if (Files.isRegularFile(dir.resolve("tracks")) && Files.readString(dir.resolve("tracks")).contains("{\"id\":" + id + ","))
                    return true;
        }
        return false;
    }

    /** The audio of a streaming URL an artist's uploads name (the tone of AudioRoutes). */
    private static void audiomackAudio(HttpExchange exchange, Map<String, String> form) throws IOException {
        String url = "https://www.audiomack.com" + exchange.getRequestURI().getPath();
        try (Stream<Path> artists = Files.list(ContentServer.DATA.resolve("api.audiomack.com/v1/artist"))) {
            for (Path artist : (Iterable<Path>) artists::iterator) {
                if (Files.readString(artist.resolve("uploads")).contains("\"streaming_url\":\"" + url + "\"")) {
                    ContentServer.send(exchange, 200, "audio/x-wav", AudioRoutes.tone(10, 330));
                    return;
                }
            }
        }
        ContentServer.send(exchange, 404, "text/plain", "not found");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        ContentServer.send(exchange, 302, "application/json", "");
    }

    /** An artist's list, the page asked for (?page=N, from 1). */
    private static void audiomackList(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!ContentServer.oauthValid(exchange, form)) {
            ContentServer.send(exchange, 401, "text/plain", "bad signature");
            return;
        }
        Path file = ContentServer.DATA.resolve("api.audiomack.com" + exchange.getRequestURI().getPath()).normalize();
        if (!file.startsWith(ContentServer.DATA) || !Files.isRegularFile(file)) {
            ContentServer.send(exchange, 404, "application/json", "{\"errorcode\":1004,\"message\":\"Artist not found\"}");
            return;
        }
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        List<String> all = results(file);
        List<String> results = all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE));
        ContentServer.send(exchange, 200, "application/json", "{\"results\":[" + String.join(",", results) + "]}");
    }

    /** The results of an artist's file, one a line. */
    private static List<String> results(Path file) throws IOException {
        List<String> results = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (line.startsWith("{\"id\""))
                results.add(line.replaceAll(",$", ""));
        return results;
    }

    /** The streaming URL of a song (or a song of an album) of any artist, as a JSON string. */
    private static void audiomackPlay(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!ContentServer.oauthValid(exchange, form)) {
            ContentServer.send(exchange, 401, "text/plain", "bad signature");
            return;
        }
        String id = exchange.getRequestURI().getPath().substring("/v1/music/play/".length());
        Pattern song = Pattern.compile("^\\{\"id\":\"" + Pattern.quote(id) + "\"(?!.*\"tracks\").*?\"streaming_url\":\"([^\"]+)\""
                + "|\\{\"song_id\":\"" + Pattern.quote(id) + "\"[^}]*\"streaming_url\":\"([^\"]+)\"");
        try (Stream<Path> artists = Files.list(ContentServer.DATA.resolve("api.audiomack.com/v1/artist"))) {
            for (Path artist : (Iterable<Path>) artists::iterator) {
                for (String result : results(artist.resolve("uploads"))) {
                    Matcher m = song.matcher(result);
                    if (m.find()) {
                        String url = m.group(1) != null ? m.group(1) : m.group(2);
                        ContentServer.send(exchange, 200, "application/json", "\"" + url.replace("/", "\\/") + "\"");
                        return;
                    }
                }
            }
        }
        ContentServer.send(exchange, 404, "application/json", "{\"errorcode\":1004,\"message\":\"Song not found\"}");
    }
}
