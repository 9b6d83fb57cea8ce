package wdm.downloaders.dash;

import java.io.File;
import java.io.IOException;
import java.util.List;

import wdm.downloaders.Segment;
import wdm.downloaders.http.HttpDownloader;
import wdm.downloaders.metadata.DashMetadata;
import wdm.util.StringUtils;

/**
 * Downloads a video stream (url) and its audio stream (url2, with headers2) and has ffmpeg mux
 * them into the output file; without url2 it is a plain HTTP download.
 */
public class DashDownloader extends HttpDownloader {

    public DashDownloader(String id, String folder, DashMetadata metadata) {
        super(id, folder, metadata);
    }

    private boolean paired() {
        // Paired only when url2 has non-blank text; otherwise every step falls back to the HTTP
        // behaviour.
        return !StringUtils.isNullOrEmptyOrBlank(((DashMetadata) metadata).getUrl2());
    }

    @Override
    protected List<Segment> plan() throws IOException {
        if (!paired()) return super.plan();
        DashMetadata md = (DashMetadata) metadata;
        // The distinct names keep the two part files apart in workDir. Length -1 sends no Range at
        // first and takes the size from Content-Length.
        return List.of(new Segment(this, workDir, "video", md.getUrl(), md.getHeaders(), 0, -1),
                new Segment(this, workDir, "audio", md.getUrl2(), md.getHeaders2(), 0, -1));
    }

    @Override
    protected void assemble(File out) throws Exception {
        if (!paired()) {
            super.assemble(out);
            return;
        }
        // chunks 0 and 1 are video and audio, as plan built them; the streams are copied without
        // re-encoding.
        runFFmpeg("-i", chunks.get(0).getFile().getAbsolutePath(), "-i", chunks.get(1).getFile().getAbsolutePath(),
                "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", "-f", container(out), out.getAbsolutePath());
    }

    @Override
    public int getType() {
        return 1003;
    }
}
