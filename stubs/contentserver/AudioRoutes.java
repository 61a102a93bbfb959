/*
 * Audio for the content server: a Shoutcast/Icecast-style live stream with ICY metadata and plain audio
 * files. The sound is a generated tone in WAV (16-bit PCM, mono, 8 kHz), a format the player reads
 * without a device decoder.
 *  - www.media-host.example/stream/<name>: the station <name>; its now-playing title is the first line of
 *    data/www.media-host.example/stream/<name>. A request with "Icy-MetaData: 1" gets "icy-metaint" and a
 *    StreamTitle='...'; block after every METAINT bytes of audio, as a Shoutcast server sends them. It
 *    never ends, like a live station.
 *  - www.media-host.example/audio/<file>: a 10-second track, with byte ranges for seeking.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

public class AudioRoutes {

    public static final int SAMPLE_RATE = 8000;
    public static final int METAINT = 8000;
    private static final int TRACK_SECONDS = 10;

    public static void register() {
        ContentServer.ROUTES.put("www.media-host.example/stream/", AudioRoutes::stream);
        ContentServer.ROUTES.put("www.media-host.example/audio/", AudioRoutes::file);
    }

    /** A WAV file of a sine tone: 16-bit PCM, mono, SAMPLE_RATE Hz. */
    public static byte[] tone(int seconds, double hz) {
        int dataSize = seconds * SAMPLE_RATE * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < seconds * SAMPLE_RATE; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        return wav.array();
    }

    private static void stream(HttpExchange exchange, Map<String, String> form) throws IOException {
        Path station = ContentServer.DATA.resolve("www.media-host.example" + exchange.getRequestURI().getPath()).normalize();
        if (!station.startsWith(ContentServer.DATA) || !Files.isRegularFile(station)) {
            ContentServer.send(exchange, 404, "text/plain", "no such station");
            return;
        }
        String title = Files.readAllLines(station, StandardCharsets.UTF_8).get(0).trim();
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));

        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", station.getFileName().toString());
        if (icy)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        // A live station never ends: the header's data size is the largest there is, and the tone
        // repeats until the listener hangs up (as a metadata reader does once it has the title).
        byte[] second = Arrays.copyOfRange(tone(1, 440), 44, 44 + SAMPLE_RATE * 2);
        byte[] header = Arrays.copyOf(tone(0, 440), 44);
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
        try (OutputStream out = exchange.getResponseBody()) {
            int sinceMeta = 0;
            for (byte[] chunk = header; ; chunk = second) {
                for (int pos = 0; pos < chunk.length; ) {
                    int n = icy ? Math.min(chunk.length - pos, METAINT - sinceMeta) : chunk.length - pos;
                    out.write(chunk, pos, n);
                    pos += n;
                    sinceMeta += n;
                    if (icy && sinceMeta == METAINT) {
                        out.write(metadataBlock(title));
                        sinceMeta = 0;
                    }
                }
            }
        } catch (IOException e) {
            // the listener hung up
        }
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then StreamTitle='...'; padded with zeros. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = Arrays.copyOf(new byte[]{(byte) units}, 1 + units * 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static void file(HttpExchange exchange, Map<String, String> form) throws IOException {
        byte[] audio = tone(TRACK_SECONDS, 330);
        int from = 0;
        int to = audio.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Integer.parseInt(ends[0]);
            if (!ends[1].isEmpty())
                to = Math.min(to, Integer.parseInt(ends[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + audio.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, from, to - from + 1);
        } catch (IOException e) {
            // the player stopped reading
        }
    }
}
