package wdm.downloaders;

import java.io.IOException;
import java.io.InputStream;

/** What a segment reads its bytes through. */
public abstract class AbstractChannel {

    /**
     * Opens the stream from the segment's next byte (start + downloaded). A source that can't
     * start there sets the segment's downloaded back to 0 and streams from its start.
     */
    public abstract InputStream open() throws IOException;

    /** Closes the connection; a read blocked on it ends. */
    public abstract void close();
}
