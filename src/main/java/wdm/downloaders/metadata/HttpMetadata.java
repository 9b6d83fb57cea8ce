package wdm.downloaders.metadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.Config;
import wdm.network.http.HeaderCollection;
import wdm.network.http.HttpHeader;
import wdm.util.Logger;

/**
 * What a download fetches: its address and request headers. The id is new and unique for each
 * metadata and becomes the download's id; save() keeps it in the metadata folder in a file named
 * by that id, and load(id) reads it back as the subclass it was saved as.
 */
public class HttpMetadata {

    /**
     * Each new object gets a fresh id; read() replaces it with the saved one, so a loaded metadata
     * keeps its file name.
     */
    private String id = UUID.randomUUID().toString();
    private String url;
    private HeaderCollection headers = new HeaderCollection();
    private String ydlUrl;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HeaderCollection getHeaders() {
        return headers;
    }

    public void setHeaders(HeaderCollection headers) {
        this.headers = headers;
    }

    /** The page the media came from, so yt-dlp can resolve it again. */
    public void setYdlUrl(String ydlUrl) {
        this.ydlUrl = ydlUrl;
    }

    /**
     * load() switches on this tag. A subclass must return its own, and an unknown tag loads as a
     * plain HttpMetadata.
     */
    protected String type() {
        return "http";
    }

    @SuppressWarnings("unchecked")
    protected void write(JSONObject json) {
        json.put("type", type());
        json.put("id", id);
        json.put("url", url);
        json.put("ydlUrl", ydlUrl);
        json.put("headers", headersToJson(headers));
    }

    protected void read(JSONObject json) {
        // A missing field becomes null, and headers become null when the saved value is not an
        // array.
        id = (String) json.get("id");
        url = (String) json.get("url");
        ydlUrl = (String) json.get("ydlUrl");
        headers = headersFromJson(json.get("headers"));
    }

    /**
     * This overwrites any earlier file for the same id. A write failure is logged, not thrown.
     */
    public void save() {
        File dir = new File(Config.getInstance().getMetadataFolder());
        dir.mkdirs();
        JSONObject json = new JSONObject();
        write(json);
        try {
            Files.writeString(new File(dir, id).toPath(), json.toJSONString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /** The metadata saved under that id, or null when there is none. */
    public static HttpMetadata load(String id) {
        File f = new File(Config.getInstance().getMetadataFolder(), id);
        if (!f.isFile()) return null;
        try {
            // A file that is not JSON, or not a JSON object, ends in the catch and gives null,
            // like a missing file.
            JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            Object type = json.get("type");
            HttpMetadata md = "hls".equals(type) ? new HlsMetadata()
                    : "dash".equals(type) ? new DashMetadata()
                    : "torrent".equals(type) ? new TorrentMetadata() : new HttpMetadata();
            md.read(json);
            return md;
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static JSONArray headersToJson(HeaderCollection headers) {
        // Null stays null, so a missing header set is saved as JSON null and read back as null.
        if (headers == null) return null;
        JSONArray arr = new JSONArray();
        for (Iterator<HttpHeader> it = headers.getAll(); it.hasNext();) {
            HttpHeader h = it.next();
            JSONObject o = new JSONObject();
            o.put("name", h.getName());
            o.put("value", h.getValue());
            arr.add(o);
        }
        return arr;
    }

    static HeaderCollection headersFromJson(Object value) {
        // Anything but an array, JSON null included, gives null. Each element must be a {name,
        // value} object or the cast throws.
        if (!(value instanceof JSONArray)) return null;
        HeaderCollection headers = new HeaderCollection();
        for (Object o : (JSONArray) value) {
            JSONObject h = (JSONObject) o;
            headers.addHeader((String) h.get("name"), (String) h.get("value"));
        }
        return headers;
    }
}
