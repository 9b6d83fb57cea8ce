package wdm.downloaders.metadata;

/** An HLS playlist (master or media) to download and assemble. */
public class HlsMetadata extends HttpMetadata {

    /**
     * This class adds no fields; only this tag makes load() rebuild an HlsMetadata.
     */
    @Override
    protected String type() {
        return "hls";
    }
}
