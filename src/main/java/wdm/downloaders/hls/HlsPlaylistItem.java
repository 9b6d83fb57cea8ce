package wdm.downloaders.hls;

/**
 * A variant of a master playlist (url, resolution, bandwidth) or a segment of a media playlist
 * (url, and for an AES-128 segment its key URI and IV).
 */
public class HlsPlaylistItem implements HlsEncryptedSouce {

    private final String url;
    private final String resolution;
    private final String bandwidth;
    private final String keyUrl;
    private final String iv;
    /**
     * Null until setKey gives bytes for this item's key URI.
     */
    private byte[] key;

    HlsPlaylistItem(String url, String resolution, String bandwidth, String keyUrl, String iv) {
        this.url = url;
        this.resolution = resolution;
        this.bandwidth = bandwidth;
        this.keyUrl = keyUrl;
        this.iv = iv;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    /** The AES-128 key's URI, or null for a clear segment. */
    public String getKeyUrl() {
        return keyUrl;
    }

    @Override
    public boolean hasKey(String keyUrl) {
        // keyUrl must not be null.
        return key != null && keyUrl.equals(this.keyUrl);
    }

    @Override
    public void setKey(String keyUrl, byte[] keyBytes) {
        // A key for any other URI is ignored.
        if (keyUrl.equals(this.keyUrl)) key = keyBytes;
    }

    /** The IV as 32 hex digits: the one the key tag declares, else the media sequence number. */
    @Override
    public String getIV(String keyUrl) {
        // Null when asked about a URI other than this item's.
        return keyUrl.equals(this.keyUrl) ? iv : null;
    }

    @Override
    public byte[] getKey(String keyUrl) {
        return hasKey(keyUrl) ? key : null;
    }
}
