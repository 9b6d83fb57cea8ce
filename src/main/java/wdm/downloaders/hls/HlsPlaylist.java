package wdm.downloaders.hls;

import java.util.List;

/**
 * Made only by PlaylistParser, which never builds one with no items.
 */
public class HlsPlaylist {

    private final boolean master;
    private final List<HlsPlaylistItem> items;

    HlsPlaylist(boolean master, List<HlsPlaylistItem> items) {
        this.master = master;
        this.items = items;
    }

    public boolean isMaster() {
        return master;
    }

    /** Variants of a master playlist, segments of a media playlist. */
    public List<HlsPlaylistItem> getItems() {
        return items;
    }
}
