/*
 * Content server routes for the owner's blog services (stand-ins for the owner's content host): the id of
 * the newest post, and a post's title and text for the new-post notification. Both read the owner's blogs
 * XML under data/www.media-host.example/xml/blogs/<userid>-<username>.xml, so they always agree with it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BlogRoutes {
    private static final String HOST = "www.media-host.example";

    public static void register() {
        ContentServer.ROUTES.put(HOST + "/svc/latestblogid", BlogRoutes::latestBlogId);
        ContentServer.ROUTES.put(HOST + "/svc/blogdetails", BlogRoutes::blogDetails);
    }

    /** /svc/latestblogid/<userid>-<username>, or ?id=<userid>&username=<username>: the highest blogid, as text. */
    private static void latestBlogId(HttpExchange exchange, Map<String, String> form) throws IOException {
        String owner = exchange.getRequestURI().getPath().replaceFirst("^/svc/latestblogid/?", "");
        NodeList posts = posts(owner.isEmpty() ? form.get("id") + "-" + form.get("username") : owner);
        if (posts == null) {
            ContentServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        int latest = 0;
        for (int i = 0; i < posts.getLength(); i++)
            latest = Math.max(latest, Integer.parseInt(text((Element) posts.item(i), "blogid")));
        ContentServer.send(exchange, 200, "text/plain", String.valueOf(latest));
    }

    /** ?id=<userid>&username=<username>&blogid=<n>: "<title>;;;<description>" of that post; format=text strips the description's HTML tags. */
    private static void blogDetails(HttpExchange exchange, Map<String, String> form) throws IOException {
        NodeList posts = posts(form.get("id") + "-" + form.get("username"));
        for (int i = 0; posts != null && i < posts.getLength(); i++) {
            Element post = (Element) posts.item(i);
            if (text(post, "blogid").equals(form.get("blogid"))) {
                String description = text(post, "description");
                if ("text".equals(form.get("format")))
                    description = description.replaceAll("<[^>]*>", "");
                ContentServer.send(exchange, 200, "text/plain", text(post, "title") + ";;;" + description);
                return;
            }
        }
        ContentServer.send(exchange, 404, "text/plain", "not found");
    }

    private static NodeList posts(String owner) throws IOException {
        Path file = ContentServer.DATA.resolve(HOST + "/xml/blogs/" + owner + ".xml").normalize();
        if (!file.startsWith(ContentServer.DATA) || !Files.isRegularFile(file))
            return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("item");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String text(Element post, String tag) {
        NodeList nodes = post.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
