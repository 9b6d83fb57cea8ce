/*
 * Extends the HTTP metadata with a second address and its own header set, so one saved record
 * describes two streams. write and read let the parent handle the shared fields first, then add or
 * restore url2 and headers2 under their own keys. The "dash" type tag is what load uses to rebuild
 * this class.
 */
package wdm.downloaders.metadata;

import org.json.simple.JSONObject;

import wdm.network.http.HeaderCollection;

/** A video stream (url) and its audio stream (url2, with its own headers) to mux. */
public class DashMetadata extends HttpMetadata {

    private String url2;
    /**
     * Starts as an empty collection, but read can replace it with null when the saved JSON has no
     * headers2 array.
     */
    private HeaderCollection headers2 = new HeaderCollection();

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public HeaderCollection getHeaders2() {
        return headers2;
    }

    public void setHeaders2(HeaderCollection headers2) {
        this.headers2 = headers2;
    }

    @Override
    protected String type() {
        return "dash";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void write(JSONObject json) {
        super.write(json);
        json.put("url2", url2);
        json.put("headers2", headersToJson(headers2));
    }

    @Override
    protected void read(JSONObject json) {
        super.read(json);
        url2 = (String) json.get("url2");
        headers2 = headersFromJson(json.get("headers2"));
    }
}
