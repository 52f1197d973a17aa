import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP GET 下载器.
 * A timer task calls close() to abort a connection that hangs; the blocked read then fails.
 */
public class Downloader {
    /** 请求是否成功 **/
    boolean success;
    /** 下载到的内容 **/
    byte[] data;
    private HttpConnection connection;
    private InputStream input;

    /** Opens url and returns the body stream, or null when the answer is not HTTP 200. **/
    public final InputStream openStream(String url, int mode) throws IOException {
        // Any earlier connection is closed first, so one Downloader holds at most one.
        close();
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ, true);
        connection = conn;
        conn.setRequestMethod(HttpConnection.GET);
        // For a non-200 answer, request leaves success false and data null.
        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            close();
            return null;
        }
        input = conn.openInputStream();
        return input;
    }

    /** Reads the whole answer of url into data; success tells whether it arrived. **/
    public final void request(String url, int mode) {
        success = false;
        data = null;
        try {
            InputStream in = openStream(url, mode);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
                success = true;
            }
        } catch (Exception e) {
            System.out.println("Downloader@" + e.toString());
        }
        // The connection is closed on every path; data stays until finish or reset.
        close();
    }

    /** Frees the answer after the caller has used it. **/
    public final void finish() {
        data = null;
        close();
    }

    /** Aborts the request. **/
    public final void cancel() {
        success = false;
        close();
    }

    /** Aborts and forgets the last answer. **/
    public final void reset() {
        cancel();
        data = null;
    }

    /** Closes the stream and the connection (also from a timeout timer's thread). **/
    public final synchronized void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        input = null;
        connection = null;
    }
}
