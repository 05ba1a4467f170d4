/*
 * Performs one blocking HTTP request with 3-second connect and read timeouts. A POST body can be
 * gzip-compressed. sendRequest returns the response body on status 200 and null otherwise. It also
 * stores a result code (0 on success, 20107 for another status, 20105 on timeout, 20106 on other
 * I/O errors) and an error text, which getResponseCode and getErrorMessage read afterwards.
 * setContentType must be called before sendRequest to take effect.
 */
package com.qiniu.droid.rtc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.webrtc.Logging;

public class HttpConnection {

    private final String url;
    private final String method;
    private final String body;

    private String contentType;
    private int responseCode;
    private String errorMessage;

    public HttpConnection(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String sendRequest(boolean gzip) {
        String result = null;
        int connectTimeout = 3000;
        int readTimeout = 3000;

        try {
            URL request = new URL(url);
            HttpURLConnection con = (HttpURLConnection) request.openConnection();
            byte[] data = new byte[0];
            // A null body becomes an empty byte array, and an empty body is never written.
            if (body != null) {
                data = body.getBytes("UTF-8");
            }

            con.setRequestMethod(method);
            con.setUseCaches(false);
            con.setDoInput(true);

            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);

            boolean doOutput = false;
            // Only POST sends a body, so a body given with another method is ignored. The length
            // is fixed only when the body is not gzipped, because the compressed size is not known
            // yet; for example, a body of "abc" gives a fixed length of 3.
            if (method.equals("POST")) {
                doOutput = true;
                con.setDoOutput(true);
                if (!gzip) {
                    con.setFixedLengthStreamingMode(data.length);
                }
            }

            // When no content type has been set, the header defaults to UTF-8 plain text.
            if (contentType == null) {
                con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                con.setRequestProperty("Content-Type", contentType);
            }

            // Send POST output.
            if (doOutput && data.length > 0) {
                OutputStream out = con.getOutputStream();
                if (gzip) {
                    // The whole body is compressed in memory first, and closing the gzip stream
                    // writes its trailer before the bytes are copied to the connection.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzout = new GZIPOutputStream(baos);
                    gzout.write(data);
                    gzout.close();

                    out.write(baos.toByteArray());
                } else {
                    out.write(data);
                }
                out.flush();
                out.close();
            }

            // Get response.
            int responseCode = con.getResponseCode();
            // Only status 200 counts as success; any other status, including other 2xx codes,
            // takes the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                this.responseCode = 0;
                InputStream is = con.getInputStream();
                result = readStream(is);
                is.close();
            } else {
                InputStream is = con.getErrorStream();
                String error = "";
                // The error stream is null when the server sent no error body.
                if (is != null) {
                    error = readStream(is);
                    is.close();
                }
                this.responseCode = 20107;
                this.errorMessage = error;
                Logging.e("HttpConnection", "sendHttpMessage: response code = " + responseCode + ", response = " + error);
            }

            con.disconnect();
        } catch (SocketTimeoutException e) {
            this.responseCode = 20105;
            this.errorMessage = e.getMessage();
            Logging.e("HttpConnection", "SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            this.responseCode = 20106;
            this.errorMessage = e.getMessage();
            Logging.e("HttpConnection", "IOException: " + e.getMessage());
        }
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String readStream(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        // The \A delimiter makes the whole stream one token, so this returns the full body, or an
        // empty string when the stream is empty.
        return s.hasNext() ? s.next() : "";
    }
}
