/*
 * The owner's content host's photo refresh check (www.media-host.example/svc/photosrefresh/<userid>-<username>),
 * which can't be had here: answers "1" when an album or photo of that account's albums XML
 * (data/www.media-host.example/xml/albums/<userid>-<username>.xml) is dated after the lastupdate given
 * (M/d/yyyy h:mm:ss AM, as the app writes it), else "0".
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoRoutes {
    private static final String CHECK = "www.media-host.example/svc/photosrefresh/";

    public static void register() {
        ContentServer.ROUTES.put(CHECK, PhotoRoutes::refreshCheck);
    }

    private static void refreshCheck(HttpExchange exchange, Map<String, String> form) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String account = path.substring(path.lastIndexOf('/') + 1);
        Path albums = ContentServer.DATA.resolve("www.media-host.example/xml/albums/" + account + ".xml");
        if (!account.matches("[\\w-]+") || !Files.isRegularFile(albums)) {
            ContentServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        long lastUpdate;
        try {
            lastUpdate = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US).parse(form.getOrDefault("lastupdate", "")).getTime() / 1000;
        } catch (ParseException e) {
            ContentServer.send(exchange, 400, "text/plain", "bad lastupdate");
            return;
        }
        Matcher date = Pattern.compile("datetime=\"(\\d+)\"").matcher(Files.readString(albums));
        String changed = "0";
        while (date.find())
            if (Long.parseLong(date.group(1)) > lastUpdate)
                changed = "1";
        ContentServer.send(exchange, 200, "text/plain", changed);
    }
}
