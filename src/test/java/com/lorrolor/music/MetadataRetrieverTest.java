/*
 * Checks that MetadataRetriever reads the stream title from a live stream's ICY metadata. It then
 * points the retriever at a plain audio file, calls refreshMeta, and expects an empty title. A
 * local content server, started once for the class, answers both requests.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;

import contentserver.ContentServer;

public class MetadataRetrieverTest {
    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void readsTheTitleFromTheIcyMetadataAndNothingFromAStreamWithout() throws Exception {
        MetadataRetriever retriever = new MetadataRetriever();
        retriever.setStreamUrl(new URL("https://www.media-host.example/stream/live"));
        assertEquals("The Lorrolors - Winter Song", retriever.getStreamTitle());

        retriever.setStreamUrl(new URL("https://www.media-host.example/audio/episode1.wav"));
        retriever.refreshMeta();
        assertEquals("", retriever.getStreamTitle());
    }
}
