/*
 * Connects to a segment's address with a Range header built from the segment's own state and
 * returns the body as a stream. It may also rewrite the segment's downloaded count and length,
 * depending on the response. The static connect helper also serves the downloaders' probe,
 * playlist and key requests. close() may be called from another thread to cut off a transfer in
 * progress.
 */
package wdm.downloaders.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Iterator;

import wdm.downloaders.AbstractChannel;
import wdm.downloaders.Segment;
import wdm.network.http.HttpHeader;

/** A segment's bytes over HTTP(S), asked for with a Range header. */
public class HttpChannel extends AbstractChannel {

    private final Segment segment;
    /**
     * Volatile because close() runs on a different thread from open().
     */
    private volatile HttpURLConnection conn;

    public HttpChannel(Segment segment) {
        this.segment = segment;
    }

    /** Thrown for an answer other than 200 or 206. */
    public static class HttpStatusException extends IOException {
        public final int status;

        HttpStatusException(int status, String url) {
            super("HTTP " + status + " for " + url);
            this.status = status;
        }
    }

    /** A GET of url with the headers, following redirects; the answer's status is checked. */
    public static HttpURLConnection connect(String url, Iterator<HttpHeader> headers, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        while (headers != null && headers.hasNext()) {
            HttpHeader h = headers.next();
            if (h.getName() != null && h.getValue() != null) c.setRequestProperty(h.getName(), h.getValue());
        }
        if (range != null) c.setRequestProperty("Range", range);
        // This call sends the request; a status other than 200 or 206 closes the connection and
        // throws.
        int code = c.getResponseCode();
        if (code != 200 && code != 206) {
            c.disconnect();
            throw new HttpStatusException(code, url);
        }
        return c;
    }

    @Override
    public InputStream open() throws IOException {
        long from = segment.getStart() + segment.getDownloaded();
        long len = segment.getLength();
        // For example, start 1000, downloaded 200 and length 500 give bytes=1200-1499. Start 0,
        // downloaded 300 and an unknown length give bytes=300-. Start 0, nothing downloaded and an
        // unknown length send no Range header at all.
        String range = from > 0 || len > 0 ? "bytes=" + from + "-" + (len > 0 ? segment.getStart() + len - 1 : "") : null;
        conn = connect(segment.getUrl(), segment.getHeaders() == null ? null : segment.getHeaders().getAll(), range);
        if (conn.getResponseCode() == 200 && from > 0) {
            // The server sent the whole file: the piece starts again from its beginning.
            segment.setDownloaded(0);
        }
        // Content-Length here counts only the remaining bytes, so the total is what is already
        // held plus that count.
        if (len < 0 && conn.getContentLengthLong() >= 0) {
            segment.setLength(segment.getDownloaded() + conn.getContentLengthLong());
        }
        return conn.getInputStream();
    }

    @Override
    public void close() {
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
    }
}
