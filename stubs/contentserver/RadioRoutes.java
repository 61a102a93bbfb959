/*
 * Spreaker's listen API for the content server. http://api.spreaker.com/listen/episode/<id>/shoutcast
 * answers, as Spreaker does, with a redirect to where the episode streams: here the live stream
 * www.media-host.example/stream/episode-<id> that AudioRoutes serves. An episode with no stream there
 * is not found.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class RadioRoutes {

    public static void register() {
        ContentServer.ROUTES.put("api.spreaker.com/listen/episode/", RadioRoutes::listen);
    }

    private static void listen(HttpExchange exchange, Map<String, String> form) throws IOException {
        // /listen/episode/<id>/shoutcast
        String stream = "stream/episode-" + exchange.getRequestURI().getPath().split("/")[3];
        if (!Files.isRegularFile(ContentServer.DATA.resolve("www.media-host.example").resolve(stream))) {
            ContentServer.send(exchange, 404, "text/plain", "no such episode");
            return;
        }
        exchange.getResponseHeaders().set("Location", "http://www.media-host.example/" + stream);
        ContentServer.send(exchange, 302, "text/plain", "");
    }
}
