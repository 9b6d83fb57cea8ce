package wdm.mediaconversion;

import org.json.simple.JSONObject;

/** A target format of a conversion: its id, label, file extension and ffmpeg output options. */
public class MediaFormat {

    public final String id;
    public final String name;
    public final String ext;
    public final boolean audioOnly;
    /** The ffmpeg options between the input and the output file. */
    public final String[] ffmpegArgs;

    public MediaFormat(String id, String name, String ext, boolean audioOnly, String... ffmpegArgs) {
        this.id = id;
        this.name = name;
        this.ext = ext;
        this.audioOnly = audioOnly;
        // The array is kept as passed, so later changes to it show here.
        this.ffmpegArgs = ffmpegArgs;
    }

    /**
     * The JSON carries no ffmpeg arguments.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSON() {
        JSONObject j = new JSONObject();
        j.put("id", id);
        j.put("name", name);
        j.put("ext", ext);
        j.put("audioOnly", audioOnly);
        return j;
    }
}
