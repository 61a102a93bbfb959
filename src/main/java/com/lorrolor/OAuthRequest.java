/*
 * Sends one HTTP request, optionally signed with OAuth 1.0 HMAC-SHA1, and returns the response
 * body as a single string. A caller builds an instance with the URL and credentials, plus either
 * form data or raw body text, can change the method with setRequestMethod, then calls sendRequest.
 * sendRequest gathers the URL query, the form data and the oauth fields into a sorted signature
 * base string and signs it with generateSignature using percentEncode. It then opens the
 * connection, adds the Authorization header when the key is non-empty, writes the body and reads
 * the reply. Any failure is printed and turns into an empty result.
 */
package com.lorrolor;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class OAuthRequest {

    private String mURL = null;
    private String mKey = null;
    private String mSecret = null;
    private String mToken = null;
    /**
     * Defaults to GET; form data is signed and sent only when this is "POST", compared ignoring
     * case.
     */
    private String strMethod = "GET";
    private Map<String, String> postData = null;
    private String bodyText = null;

    private final String oauth_version = "1.0";
    /**
     * Seeded once per instance, so every nonce from one object comes from the same sequence.
     */
    private final Random random = new Random(System.nanoTime());

    public OAuthRequest(String mURL, String mKey, String mSecret, String mToken)
    {
        this.mURL = mURL;
        this.mKey = mKey;
        this.mSecret = mSecret;
        this.mToken = mToken;
    }

    public OAuthRequest(String mURL, String mKey, String mSecret, String mToken, String bodyText)
    {
        this.mURL = mURL;
        this.mKey = mKey;
        this.mSecret = mSecret;
        this.mToken = mToken;
        this.bodyText = bodyText;
    }

    public OAuthRequest(String mURL, String mKey, String mSecret, String mToken, Map<String, String> data)
    {
        this.mURL = mURL;
        this.mKey = mKey;
        this.mSecret = mSecret;
        this.mToken = mToken;
        this.postData = data;
    }

    /**
     * Returns "" when the URL, key or secret is null, and also when any exception is thrown, since
     * result is assigned only after the whole body has been read.
     */
    public String sendRequest(){

        String result = "";
        InputStream in = null;

        if(mURL != null && mKey != null && mSecret != null) {
            try {

                // OAuth signature: build the signature base string (the URL without its query, then the request's
                // parameters: query, form data and the oauth ones, sorted by name, then value) and sign it
                String oauthNonce = generateNonce();
                String oauthTimeStamp = generateTimestamp();
                List<String> params = new ArrayList<String>();
                // The query is still encoded here, so each part is decoded and then re-encoded
                // with percentEncode. A "+" is decoded to a space and so ends up signed as "%20".
                String urlQuery = Uri.parse(mURL).getEncodedQuery();
                for (String pair : urlQuery != null ? urlQuery.split("&") : new String[0]) {
                    String[] item = pair.split("=", 2);
                    params.add(percentEncode(URLDecoder.decode(item[0], "utf-8")) + "=" + percentEncode(item.length > 1 ? URLDecoder.decode(item[1], "utf-8") : ""));
                }
                if (postData != null && strMethod.equalsIgnoreCase("POST")) {
                    for (Map.Entry<String, String> item : postData.entrySet()) {
                        params.add(percentEncode(item.getKey()) + "=" + percentEncode(String.valueOf(item.getValue())));
                    }
                }
                params.add("oauth_consumer_key=" + mKey);
                params.add("oauth_nonce=" + oauthNonce);
                params.add("oauth_signature_method=HMAC-SHA1");
                params.add("oauth_timestamp=" + oauthTimeStamp);
                params.add("oauth_version=1.0");
                // Replacing '=' with a space sorts by name before value, because a space is lower
                // than any encoded character. For example, "a=1" and "a1=2" would compare '='
                // (0x3D) against '1' (0x31) and put "a1" first; with the space, "a" comes first.
                Collections.sort(params, (a, b) -> a.replace('=', ' ').compareTo(b.replace('=', ' ')));
                String oauthSignatureBaseString = strMethod + "&" +
                        percentEncode(mURL.replaceFirst("[?#].*", "")) + "&" +
                        percentEncode(TextUtils.join("&", params));

                // The signing key is the secret and the token joined by "&". Base64 output may
                // carry line breaks, so those are removed before the value is URL-encoded for the
                // header.
                String oauthSignature = generateSignature(oauthSignatureBaseString, mSecret+"&"+mToken).replace("\n", "");
                oauthSignature = URLEncoder.encode(oauthSignature, "utf-8");

                HostnameVerifier hostnameVerifier = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Logs the two host names, then defers the decision to the platform's
                        // default verifier, so host checking stays as strict as the default.
                        Log.d(getClass().getSimpleName(), "Warning: URL Host: " + hostname + " vs. "
                                + session.getPeerHost());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };

                // Setting up a HttpURLConnection
                URL url = new URL(mURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection instanceof HttpsURLConnection)
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                connection.setRequestMethod(strMethod);
                // Output is enabled only for POST; the form-data branch below also requires POST
                // before writing.
                connection.setDoOutput(strMethod.equalsIgnoreCase("POST"));

                // OAuth Header Authorization
                if (!mKey.equalsIgnoreCase(""))
                {
                    // The header repeats the same nonce and timestamp that went into the base
                    // string; if they differed, the signature would not match on the server.
                    connection.setRequestProperty("Authorization", 
                            "OAuth oauth_consumer_key=\"" + mKey + "\", " +
                            "oauth_nonce=\"" + oauthNonce + "\", " +
                            "oauth_signature=\"" + oauthSignature + "\", " +
                            "oauth_signature_method=\"HMAC-SHA1\", " +
                            "oauth_timestamp=\"" + oauthTimeStamp + "\", " +
                            "oauth_version=\"1.0\"");
                }

                // For Debugging: Logging out the Http request headers
                for (String key : connection.getRequestProperties().keySet()) {
                    // Skips a null key before looking up its header values.
                    if (key != null) {
                        List<String> itemList =  connection.getRequestProperties().get(key);
                        for (String item: itemList){
                            Log.i(getClass().getSimpleName(), key + ":" + item);
                        }
                    }
                }

                // Body Content: POST
                // Preping for Body text (POST data)
                if (postData != null && postData.size() > 0 && strMethod.equalsIgnoreCase("POST"))
                {
                    // Uri.Builder encodes each pair, and getEncodedQuery yields form text such as
                    // "k=v&k2=v2".
                    Uri.Builder builder = new Uri.Builder();
                    for (Map.Entry<String, String> item : postData.entrySet()) {
                        builder.appendQueryParameter(item.getKey(), item.getValue());
                    }

                    String query = builder.build().getEncodedQuery();

                    // Transfer POST data
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                }
                else if (bodyText != null)
                {
                    // Transfer POST data (bodyText)
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(bodyText);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Connect
                connection.connect();

                Log.i(getClass().getSimpleName(), connection.getResponseCode() + " " + connection.getResponseMessage());

                // Initializing the InputStream
                in = connection.getInputStream();

                // Create a buffered reader for the inputstream
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // readLine drops line terminators, so a multi-line body comes back with its lines
                // joined without separators.
                while ((line = reader.readLine()) != null)
                {
                    // Append each line to the string builder
                    sb.append(line);
                }

                // close the reader
                reader.close();

                result = sb.toString();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed here as well, so it is released even when reading failed
                // before the reader was closed.
                if (in !=null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        return "";
    }

    protected String generateTimestamp() {
        // Whole seconds since the epoch, as OAuth expects; for example, 1500000000123 ms gives
        // "1500000000".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    protected String generateNonce() {
        // The nonce can be negative, such as "-42", and the minus sign is valid in the signed
        // string.
        return Long.toString(random.nextLong());
    }

    // RFC 3986 percent-encoding, as OAuth signs with
    private static String percentEncode(String s) throws UnsupportedEncodingException {
        // URLEncoder does form encoding, so the output is adjusted to RFC 3986. For example, "a
        // b*~" becomes "a+b*%7E" and then "a%20b%2A~".
        return URLEncoder.encode(s, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String generateSignature(String data, String key)
            throws GeneralSecurityException {
        byte[] byteHMAC = null;
        try {
            SecretKeySpec spec;

            spec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(spec);
            // Both the key and the data are encoded as UTF-8 bytes before HMAC-SHA1 is applied.
            byteHMAC = mac.doFinal(data.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
        // Base64.DEFAULT appends a newline, and trim removes it from the end.
        return Base64.encodeToString(byteHMAC, Base64.DEFAULT).trim();
    }

    public String getRequestMethod() {
        return strMethod;
    }
    public void setRequestMethod(String strMethod) {
        this.strMethod = strMethod;
    }
}
