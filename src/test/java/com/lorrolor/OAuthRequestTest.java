/*
 * Sends OAuthRequest GETs to the local content server, which replies only when the signature is
 * valid. Signed with the matching client secret, the request returns the uploads JSON, both with a
 * query string and over http. Signed with another secret, sendRequest returns the empty string.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/** The content server checks each signature with its own HMAC-SHA1 over the same inputs. */
@RunWith(RobolectricTestRunner.class)
public class OAuthRequestTest {
    private static final String URL = "https://api.audiomack.com/v1/artist/lorrolor/uploads";

    @BeforeClass
    public static void server() throws Exception {
        ContentServer.start();
    }

    @Test
    public void aRequestSignedWithTheRightSecretIsAccepted() {
        // The arguments are the URL, the client key, the secret the server expects, and an empty
        // fourth value.
        OAuthRequest request = new OAuthRequest(URL, "lorrolor-am-client", "lorrolor-am-secret", "");
        request.setRequestMethod("GET");
        assertTrue(request.sendRequest().contains("\"title\":\"Morning Light\""));
    }

    @Test
    public void aRequestWithQueryParametersOrOverPlainHttpIsAccepted() {
        OAuthRequest request = new OAuthRequest(URL + "?page=2", "lorrolor-am-client", "lorrolor-am-secret", "");
        request.setRequestMethod("GET");
        // The page=2 request is checked only for the start of a results array, not for a
        // particular title.
        assertTrue(request.sendRequest().startsWith("{\"results\":[{"));

        // The same path over plain http must still be accepted.
        request = new OAuthRequest(URL.replace("https:", "http:"), "lorrolor-am-client", "lorrolor-am-secret", "");
        request.setRequestMethod("GET");
        assertTrue(request.sendRequest().contains("\"title\":\"Morning Light\""));
    }

    @Test
    public void aRequestSignedWithAnotherSecretIsRefused() {
        OAuthRequest request = new OAuthRequest(URL, "lorrolor-am-client", "wrong-secret", "");
        request.setRequestMethod("GET");
        // A refused request produces an empty string rather than an exception.
        assertEquals("", request.sendRequest());
    }
}
