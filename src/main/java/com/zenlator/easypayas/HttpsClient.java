/*
 * Builds an application/x-www-form-urlencoded body from name-value pairs, POSTs it with 15-second
 * connect and read timeouts, and returns the whole response decoded as UTF-8.
 */
package com.zenlator.easypayas;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts form fields to the APICall server.
 */
public class HttpsClient {

    // POSTs the pairs form-encoded in UTF-8 to url and returns the response body.
    public static String sendData(List<NameValuePair> pairs, String url) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : pairs) {
            // For example, the pairs (name, "a b") and (x, null) become "name=a+b&x="; a null
            // value is sent as empty.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is fully built first, so its exact length is known and the request is
            // streamed without chunking.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // Throws IOException on a connection failure or an error status, and the exception
            // propagates to the caller.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                response.write(buffer, 0, count);
            }
            in.close();
            return response.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is freed either way.
            connection.disconnect();
        }
    }
}
