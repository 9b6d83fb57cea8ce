package wdm.downloaders;

import java.util.ArrayList;

/** The segments of a download as the segment bar draws them. */
public class SegmentDetails {

    private final ArrayList<SegmentInfo> chunkUpdates = new ArrayList<>();
    /**
     * This is set on its own; extend never changes it.
     */
    private int chunkCount;

    /** Adds n segments. */
    public void extend(int n) {
        for (int i = 0; i < n; i++) {
            chunkUpdates.add(new SegmentInfo());
        }
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public ArrayList<SegmentInfo> getChunkUpdates() {
        return chunkUpdates;
    }
}
