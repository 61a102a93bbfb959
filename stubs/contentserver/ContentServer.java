/*
 * Stand-in for every remote host the app reads: the owner's content host (blogs, categories, radio,
 * video, photo, event and song-request feeds, login) and the YouTube, SoundCloud, Mixcloud, Audiomack,
 * Spreaker, Twitter and iTunes Search APIs, none of which can be had here. One JDK HttpServer on 127.0.0.1 answers
 * http on port 80 and https on 443 (self-signed certificate in server.jks for the names in the hosts
 * file beside this one, which the test JVM takes as -Djdk.net.hosts.file). Plain answers are the files
 * under data/<host>/<path>; routes that do real work are registered in ROUTES by "host/path" prefix.
 * It runs in a JVM of its own (start() launches it from target/classes): Robolectric's TLS provider
 * can't serve JDK https. What it keeps (posted forms) goes to target/contentserver/<route>, one
 * form-encoded line each.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {

    public interface Route {
        void handle(HttpExchange exchange, Map<String, String> form) throws IOException;
    }

    public static final Path DATA = Paths.get(System.getProperty("contentserver.data", "stubs/contentserver/data"));
    public static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    public static final Path KEPT = Paths.get(System.getProperty("contentserver.kept", "target/contentserver"));
    /** OAuth consumer keys and secrets the APIs accept. */
    public static final Map<String, String> OAUTH_CLIENTS = new LinkedHashMap<>();

    private static boolean started;
    static {
        OAUTH_CLIENTS.put("lorrolor-am-client", "lorrolor-am-secret");
        ROUTES.put("www.media-host.example/svc/songrequest", ContentServer::songRequest);
        MusicRoutes.register(); // before the catch-all Audiomack route: the first matching prefix answers
        ROUTES.put("api.audiomack.com/", ContentServer::signedOnly);
        AudioRoutes.register();
        ROUTES.put("www.media-host.example/svc/login", ContentServer::login);
        VideoRoutes.register();
        PhotoRoutes.register();
        BlogRoutes.register();
        SearchRoutes.register();
        TwitterRoutes.register();
        RadioRoutes.register();
        SongImageRoutes.register();
    }

    /** Launches the server in its own JVM unless one already answers here; it ends with this JVM. */
    public static synchronized void start() throws Exception {
        if (started || listening()) {
            started = true;
            return;
        }
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", ContentServer.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200 && !listening(); i++)
            Thread.sleep(50);
        started = true;
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(DATA.resolveSibling("server.jks").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ContentServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()))
                form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            for (Map.Entry<String, Route> route : ROUTES.entrySet()) {
                if ((host + path).startsWith(route.getKey())) {
                    route.getValue().handle(exchange, form);
                    return;
                }
            }
            serveFile(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Appends a form to KEPT/<name>, one form-encoded line each. */
    public static synchronized void keep(String name, Map<String, String> form) throws IOException {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet())
            line.append(line.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        Files.createDirectories(KEPT);
        Files.writeString(KEPT.resolve(name), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The forms a route kept, oldest first. */
    public static List<Map<String, String>> kept(String name) throws IOException {
        List<Map<String, String>> forms = new ArrayList<>();
        if (Files.exists(KEPT.resolve(name)))
            for (String line : Files.readAllLines(KEPT.resolve(name)))
                forms.add(parseForm(line));
        return forms;
    }

    /** Answers with the file data/<host>/<path> (data/<host>/<path>/index for a folder). */
    public static void serveFile(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        Path file = DATA.resolve(host + exchange.getRequestURI().getPath()).normalize();
        if (Files.isDirectory(file))
            file = file.resolve("index");
        if (file.startsWith(DATA) && Files.isRegularFile(file))
            send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
        else
            send(exchange, 404, "text/plain", "not found");
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    public static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) return "text/xml; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "text/plain; charset=utf-8";
    }

    public static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks an OAuth 1.0 HMAC-SHA1 Authorization header against OAUTH_CLIENTS: the signature base string holds the URL
     *  without its query, then the request's parameters (query and form data) and the oauth ones, sorted (RFC 5849 3.4.1). */
    public static boolean oauthValid(HttpExchange exchange, Map<String, String> form) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth "))
            return false;
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : header.substring(6).split(",\\s*")) {
            int eq = part.indexOf('=');
            params.put(part.substring(0, eq), part.substring(eq + 1).replace("\"", ""));
        }
        String secret = OAUTH_CLIENTS.get(params.get("oauth_consumer_key"));
        if (secret == null)
            return false;
        String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        String url = scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        List<String> pairs = new ArrayList<>();
        form.forEach((name, value) -> pairs.add(percentEncode(name) + "=" + percentEncode(value)));
        params.forEach((name, value) -> {
            if (!name.equals("oauth_signature") && !name.equals("realm"))
                pairs.add(name + "=" + value);
        });
        pairs.sort(Comparator.comparing(pair -> pair.replace('=', ' ')));
        String base = exchange.getRequestMethod() + "&" + percentEncode(url) + "&" + percentEncode(String.join("&", pairs));
        return URLEncoder.encode(hmacSha1(base, secret + "&"), StandardCharsets.UTF_8).equals(params.get("oauth_signature"));
    }

    private static String percentEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Audiomack API: answers only requests signed by a known OAuth client. */
    private static void signedOnly(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!oauthValid(exchange, form)) {
            send(exchange, 401, "text/plain", "bad signature");
            return;
        }
        serveFile(exchange);
    }

    /** Login: the posted username and password are checked against the user list in users (username password id, a line each). */
    private static void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (String line : Files.readAllLines(DATA.resolveSibling("users"))) {
            String[] user = line.trim().split("\\s+");
            if (user.length == 3 && user[0].equals(form.get("username")) && user[1].equals(form.get("password"))) {
                send(exchange, 200, "application/json", "{\"result\":\"success\",\"ID\":\"" + user[2]
                        + "\",\"token\":\"" + UUID.randomUUID() + "\"}");
                return;
            }
        }
        send(exchange, 200, "application/json", "{\"result\":\"failure\"}");
    }

    /** Song requests: the fields the form must carry are checked, a paid project needs a card token, and each good request is kept. */
    private static void songRequest(HttpExchange exchange, Map<String, String> form) throws IOException {
        String error = null;
        for (String field : new String[]{"userid", "username", "projectid", "name", "email", "song"})
            if (form.getOrDefault(field, "").trim().isEmpty())
                error = "Missing " + field;
        if (error == null && !form.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            error = "Invalid email";
        if (error == null && !form.getOrDefault("amount", "").isEmpty() && !form.get("amount").equals("0")
                && form.getOrDefault("stripe_token", "").isEmpty())
            error = "Payment required";
        if (error != null) {
            send(exchange, 200, "application/json", "{\"status\":{\"status_code\":\"1\",\"status_desc\":\"" + error + "\"}}");
            return;
        }
        keep("songrequests", form);
        send(exchange, 200, "application/json", "{\"status\":{\"status_code\":\"0\"},\"response\":{\"confirm_text\":\"Thank you, "
                + form.get("name") + ". Your request for " + form.get("song") + " was received.\"}}");
    }
}
