/*
 * Fetches now-playing information for a stream by asking for ICY metadata, skipping the first
 * audio interval, and parsing the key='value'; pairs of the first metadata block. setStreamUrl
 * clears the cached map, getStreamTitle fetches only when no map is cached, and refreshMeta
 * replaces the map as a whole. Each fetch blocks on the network for up to the ten-second connect
 * and read timeouts.
 */
package com.lorrolor.music;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Reads the now-playing title of a Shoutcast/Icecast stream from its ICY metadata. */
public class MetadataRetriever {
	private URL streamUrl;
	private Map<String, String> metadata;

	public void setStreamUrl(URL streamUrl) {
		// Clearing the cache makes the next getStreamTitle fetch from the new URL.
		this.metadata = null;
		this.streamUrl = streamUrl;
	}

	public String getStreamTitle() throws IOException {
		// After one successful fetch, the same title is returned until setStreamUrl or refreshMeta
		// runs again.
		if (metadata == null) {
			refreshMeta();
		}
		String title = metadata.get("StreamTitle");
		// Returns an empty string when the block had no StreamTitle or the server sent no
		// icy-metaint header.
		return title == null ? "" : title;
	}

	public synchronized void refreshMeta() throws IOException {
		URLConnection con = streamUrl.openConnection();
		// Asks an ICY server to interleave metadata. Without this header there is no icy-metaint,
		// and the resulting map is empty.
		con.setRequestProperty("Icy-MetaData", "1");
		con.setRequestProperty("Connection", "close");
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);

		Map<String, String> data = new HashMap<String, String>();
		InputStream stream = con.getInputStream();
		try {
			String metaInt = con.getHeaderField("icy-metaint");
			if (metaInt != null) {
				// The metadata block follows every metaint bytes of audio: one length byte (x16), then the text
				int offset = Integer.parseInt(metaInt.trim());
				for (long skipped = 0; skipped < offset; ) {
					// skip may return 0 before the end of the stream. A single read then tells a
					// real end apart from a stall, and counts as one skipped byte.
					long n = stream.skip(offset - skipped);
					if (n <= 0) {
						if (stream.read() < 0) throw new IOException("Stream ended before its metadata");
						n = 1;
					}
					skipped += n;
				}
				// The length byte counts 16-byte units; for example, 2 means a 32-byte block. At
				// end of stream, read() gives -1, so length is -16, which is clamped to an empty
				// block.
				int length = stream.read() * 16;
				byte[] block = new byte[Math.max(length, 0)];
				for (int read = 0; read < block.length; ) {
					int n = stream.read(block, read, block.length - read);
					if (n < 0) throw new IOException("Stream ended inside its metadata");
					read += n;
				}
				// trim also removes the zero padding at the end of the block. The non-greedy match
				// stops at the first "';". For example, StreamTitle='A - B';StreamUrl=''; gives
				// StreamTitle "A - B" and an empty StreamUrl.
				Matcher m = Pattern.compile("(\\w+)='(.*?)';").matcher(new String(block, "UTF-8").trim());
				while (m.find()) {
					data.put(m.group(1), m.group(2));
				}
			}
		} finally {
			stream.close();
		}
		// Assigned only after a complete read, so a failure leaves the previous map, or null, in
		// place.
		metadata = data;
	}
}
