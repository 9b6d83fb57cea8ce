/*
 * Stores a magnet link and a .torrent path beside the inherited HTTP fields. write and read call
 * the parent first, then add or restore the two torrent keys. The "torrent" type tag is what load
 * checks to rebuild this class.
 */
package wdm.downloaders.metadata;

import org.json.simple.JSONObject;

/** A torrent: its magnet link and/or the path of its .torrent file. */
public class TorrentMetadata extends HttpMetadata {

    private String magnetUrl;
    private String torrentFilePath;

    public String getMagnetUrl() {
        return magnetUrl;
    }

    public void setMagnetUrl(String magnetUrl) {
        this.magnetUrl = magnetUrl;
    }

    public String getTorrentFilePath() {
        return torrentFilePath;
    }

    public void setTorrentFilePath(String torrentFilePath) {
        this.torrentFilePath = torrentFilePath;
    }

    @Override
    protected String type() {
        return "torrent";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void write(JSONObject json) {
        super.write(json);
        json.put("magnetUrl", magnetUrl);
        json.put("torrentFilePath", torrentFilePath);
    }

    @Override
    protected void read(JSONObject json) {
        // A key missing from the saved JSON leaves its field null rather than failing.
        super.read(json);
        magnetUrl = (String) json.get("magnetUrl");
        torrentFilePath = (String) json.get("torrentFilePath");
    }
}
