package com.lorrolor;

import android.net.Uri;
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
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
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
    private String strMethod = "GET";
    private Map<String, String> postData = null;
    private String bodyText = null;

    private final String oauth_version = "1.0";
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

    public String sendRequest(){

        String result = "";
        InputStream in = null;

        if(mURL != null && mKey != null && mSecret != null) {
            try {

                // OAuth signature: build the signature base string and sign it
                String oauthNonce = generateNonce();
                String oauthTimeStamp = generateTimestamp();
                String oauthSignatureBaseString = strMethod + "&" +
                        URLEncoder.encode(mURL, "utf-8") + "&" +
                        "oauth_consumer_key%3D" + mKey + "%26" +
                        "oauth_nonce%3D" + oauthNonce + "%26" +
                        "oauth_signature_method%3DHMAC-SHA1%26" +
                        "oauth_timestamp%3D" + oauthTimeStamp + "%26" +
                        "oauth_version%3D1.0";

                String oauthSignature = generateSignature(oauthSignatureBaseString, mSecret+"&"+mToken).replace("\n", "");
                oauthSignature = URLEncoder.encode(oauthSignature, "utf-8");

                HostnameVerifier hostnameVerifier = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.d(getClass().getSimpleName(), "Warning: URL Host: " + hostname + " vs. "
                                + session.getPeerHost());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };

                // Setting up a HttpURLConnection
                URL url = new URL(mURL);
                ((HttpsURLConnection) url.openConnection()).setHostnameVerifier(hostnameVerifier);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(strMethod);
                connection.setDoOutput(strMethod.equalsIgnoreCase("POST"));

                // OAuth Header Authorization
                if (!mKey.equalsIgnoreCase(""))
                {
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
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    protected String generateNonce() {
        return Long.toString(random.nextLong());
    }

    private static String generateSignature(String data, String key)
            throws GeneralSecurityException {
        byte[] byteHMAC = null;
        try {
            SecretKeySpec spec;

            spec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(spec);
            byteHMAC = mac.doFinal(data.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
        String signature = Base64.encodeToString(byteHMAC, Base64.DEFAULT).trim();

        return signature;
    }

    public String getRequestMethod() {
        return strMethod;
    }
    public void setRequestMethod(String strMethod) {
        this.strMethod = strMethod;
    }
}
