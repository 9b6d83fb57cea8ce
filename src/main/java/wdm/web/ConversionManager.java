/*
 * Runs ffmpeg on finished downloads to write converted copies next to the source, tracks at most
 * one running conversion per download, and starts pending conversions when downloads finish.
 * startConversion checks the entry, format, ffmpeg and license, records a ConversionTask in active
 * and runs it on a daemon thread. run parses ffmpeg's output for progress, deletes the output on
 * failure, removes the task and writes a history entry. Auto-conversion requests wait in
 * autoConvert until listItemUpdated sees the download in state 100. Converted files are found
 * again by rebuilding each format's target name.
 */
package wdm.web;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import wdm.DownloadEntry;
import wdm.DownloadListListener;
import wdm.WDMApp;
import wdm.license.LicenseGuard;
import wdm.mediaconversion.ConversionHistory;
import wdm.mediaconversion.ConversionItem;
import wdm.mediaconversion.MediaConversionListener;
import wdm.mediaconversion.MediaFormat;
import wdm.util.Logger;
import wdm.util.WDMUtils;

/**
 * Converts finished downloads with ffmpeg into files beside them ("<name>_<format id>.<ext>"), one
 * conversion at a time per download, and runs the conversion registered at add time when the
 * download finishes.
 */
public class ConversionManager implements DownloadListListener {

    /**
     * Created by getInstance, which also registers it as a download list listener so finished
     * downloads reach listItemUpdated.
     */
    private static ConversionManager instance;

    /**
     * Both patterns read ffmpeg's hh:mm:ss(.fraction) stamps: Duration gives the input length,
     * time= the position reached so far.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * This order is the order of getSupportedFormats and of listed converted files; ids become
     * part of output file names, so changing an id hides files made under the old one.
     */
    private final List<ConversionFormat> formats = List.of(
            video("light-720p", "HD Léger 720p (MP4)", 720, "28"),
            video("fhd-1080p", "Full HD 1080p (MP4)", 1080, "23"),
            video("2k-1440p", "Quad HD 2K 1440p (MP4)", 1440, "23"),
            video("4k-2160p", "Ultra HD 4K 2160p (MP4)", 2160, "23"),
            video("ultra-480p", "Standard SD 480p (MP4)", 480, "30"),
            video("eco-360p", "Mobile Éco 360p (MP4)", 360, "32"),
            video("ultra-240p", "Ultra-Léger 240p (MP4)", 240, "33"),
            video("mini-144p", "Mini Data 144p (MP4)", 144, "35"),
            new ConversionFormat("hevc-x265", "Ultra-Compressé HEVC x265 (MP4)", "mp4", false, "-c:v", "libx265",
                    "-crf", "28", "-preset", "fast", "-tag:v", "hvc1", "-c:a", "aac", "-b:a", "128k"),
            new ConversionFormat("audio-mp3-320", "Audio MP3 320 kbps", "mp3", true, "-vn", "-c:a", "libmp3lame", "-b:a", "320k"),
            new ConversionFormat("audio-mp3", "Audio MP3 128 kbps", "mp3", true, "-vn", "-c:a", "libmp3lame", "-b:a", "128k"),
            new ConversionFormat("audio-m4a", "Audio AAC / M4A 128 kbps", "m4a", true, "-vn", "-c:a", "aac", "-b:a", "128k"));

    /**
     * Download id to its running task; a present key is what makes startConversion refuse a second
     * conversion of the same download.
     */
    private final Map<String, ConversionTask> active = new ConcurrentHashMap<>();
    /**
     * Download id to the format id waiting for that download to finish.
     */
    private final Map<String, String> autoConvert = new ConcurrentHashMap<>();

    public static class ConversionFormat extends MediaFormat {
        ConversionFormat(String id, String name, String ext, boolean audioOnly, String... ffmpegArgs) {
            super(id, name, ext, audioOnly, ffmpegArgs);
        }
    }

    /**
     * The scale filter caps the height at min(target, source height), so smaller sources are not
     * enlarged, and width -2 keeps the aspect ratio with an even width; a lower crf gives higher
     * quality and larger files.
     */
    private static ConversionFormat video(String id, String name, int height, String crf) {
        return new ConversionFormat(id, name, "mp4", false, "-vf", "scale=-2:'min(" + height + ",ih)'", "-c:v",
                "libx264", "-preset", "veryfast", "-crf", crf, "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart");
    }

    /** A converted file of a download. */
    public static class ConvertedFile {
        public final String filePath;
        public final String fileName;
        public final String formatId;

        ConvertedFile(File f, String formatId) {
            this.filePath = f.getAbsolutePath();
            this.fileName = f.getName();
            this.formatId = formatId;
        }

        @SuppressWarnings("unchecked")
        public JSONObject toJSON() {
            File f = new File(filePath);
            JSONObject j = new JSONObject();
            j.put("fileName", fileName);
            j.put("formatId", formatId);
            // Size is read when the JSON is built, so a file deleted since it was listed reports
            // 0.
            j.put("size", f.length());
            j.put("sizeStr", wdm.util.FormatUtilities.formatSize(f.length()));
            return j;
        }
    }

    /** A running conversion. */
    public static class ConversionTask implements MediaConversionListener {
        public final String downloadId;
        public final ConversionItem item = new ConversionItem();
        /**
         * Volatile because the conversion thread and cancelConversion touch these fields from
         * different threads.
         */
        volatile Process process;
        volatile boolean cancelled;

        ConversionTask(String downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void progress(int progress) {
            // run reports 0 to 99 while ffmpeg works and 100 only after a successful exit.
            item.progress = progress;
        }

        @SuppressWarnings("unchecked")
        public JSONObject toJSON() {
            JSONObject j = new JSONObject();
            j.put("status", "RUNNING");
            j.put("progress", item.progress);
            j.put("formatId", item.targetFormat.id);
            j.put("format", item.targetFormat.name);
            j.put("outFileName", item.outFileName);
            return j;
        }
    }

    /**
     * Synchronized so that only one instance is created and registered as a listener.
     */
    public static synchronized ConversionManager getInstance() {
        if (instance == null) {
            instance = new ConversionManager();
            WDMApp.getInstance().addListener(instance);
        }
        return instance;
    }

    public List<ConversionFormat> getSupportedFormats() {
        return formats;
    }

    private ConversionFormat format(String id) {
        for (ConversionFormat f : formats) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    private static File source(DownloadEntry ent) {
        return new File(WDMApp.getInstance().getFolder(ent), ent.getFile());
    }

    private static File target(File src, MediaFormat f) {
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        // "clip.final.mkv" with fhd-1080p gives "clip.final_fhd-1080p.mp4"; a name with no dot, or
        // only a leading one, keeps its whole name as the base.
        return new File(src.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_" + f.id + "." + f.ext);
    }

    /** The files converted from the download that exist beside it. */
    public List<ConvertedFile> getConvertedFiles(DownloadEntry ent) {
        List<ConvertedFile> list = new ArrayList<>();
        if (ent == null || ent.getFile() == null) return list;
        File src = source(ent);
        // The file a running conversion is still writing is left out, so partial output is never
        // listed.
        ConversionTask running = active.get(ent.getId());
        for (ConversionFormat f : formats) {
            File out = target(src, f);
            if (out.isFile() && (running == null || !out.getAbsolutePath().equals(running.item.outFilePath))) {
                list.add(new ConvertedFile(out, f.id));
            }
        }
        return list;
    }

    public ConversionTask getActiveTask(String downloadId) {
        return downloadId == null ? null : active.get(downloadId);
    }

    /** Deletes one converted file of the download; only its own converted files can be named. */
    public boolean deleteConvertedFile(String downloadId, String fileName) {
        // An unknown download id yields an empty list, so the method returns false.
        for (ConvertedFile cf : getConvertedFiles(WDMApp.getInstance().getEntry(downloadId))) {
            if (cf.fileName.equals(fileName)) return new File(cf.filePath).delete();
        }
        return false;
    }

    /** Converts the download into the format once it has finished (at once if it has). */
    public void registerAutoConvert(String downloadId, String formatId) {
        // Unknown format ids are ignored without error; calling listItemUpdated at once starts the
        // conversion immediately when the download has already finished.
        if (format(formatId) == null) return;
        autoConvert.put(downloadId, formatId);
        listItemUpdated(downloadId);
    }

    /**
     * Drops a pending auto-conversion; for a running one it sets cancelled and kills ffmpeg, and
     * if the process is not set yet, run checks the flag right after starting it.
     */
    public void cancelConversion(String downloadId) {
        autoConvert.remove(downloadId);
        ConversionTask t = active.get(downloadId);
        if (t != null) {
            t.cancelled = true;
            Process p = t.process;
            if (p != null) p.destroyForcibly();
        }
    }

    /** Starts converting a finished download; false when it can't (unknown, unfinished, busy, free limit). */
    public synchronized boolean startConversion(String downloadId, String formatId) {
        DownloadEntry ent = WDMApp.getInstance().getEntry(downloadId);
        ConversionFormat f = format(formatId);
        // State 100 is what this class treats as finished, the same test listItemUpdated uses.
        if (ent == null || f == null || ent.getState() != 100 || active.containsKey(downloadId)) return false;
        File src = source(ent);
        if (!src.isFile() || WDMUtils.findFFmpeg() == null) return false;
        if (!LicenseGuard.requireFiles("conversion", List.of(src.getAbsolutePath()))) return false;
        ConversionTask t = new ConversionTask(downloadId);
        ConversionItem item = t.item;
        item.inputFile = src.getAbsolutePath();
        item.inputFileName = src.getName();
        item.targetFormat = f;
        File out = target(src, f);
        item.outFolder = out.getParent();
        item.outFileName = out.getName();
        item.outFilePath = out.getAbsolutePath();
        // The task enters active inside this synchronized method before the thread starts, so a
        // concurrent call for the same download sees it and returns false.
        active.put(downloadId, t);
        Thread th = new Thread(() -> run(t), "wdm-conversion-" + downloadId);
        th.setDaemon(true);
        th.start();
        return true;
    }

    private void run(ConversionTask t) {
        ConversionItem item = t.item;
        boolean ok = false;
        try {
            // -nostdin stops ffmpeg from reading input, -y overwrites an existing target, and the
            // format's arguments go between the input and the output path.
            List<String> cmd = new ArrayList<>(List.of(WDMUtils.findFFmpeg().getAbsolutePath(), "-hide_banner", "-nostdin",
                    "-y", "-i", item.inputFile));
            cmd.addAll(List.of(item.targetFormat.ffmpegArgs));
            cmd.add(item.outFilePath);
            // Merging the error stream means one stream carries both the progress lines and any
            // error text.
            t.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Covers a cancelConversion that ran before process was assigned.
            if (t.cancelled) t.process.destroyForcibly();
            double duration = 0;
            StringBuilder line = new StringBuilder(), tail = new StringBuilder();
            try (InputStream in = t.process.getInputStream()) {
                int c;
                // Splits on \r as well as \n because ffmpeg rewrites its progress line with
                // carriage returns; tail keeps about the last 2000 characters for the failure log.
                while ((c = in.read()) >= 0) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    String l = line.toString();
                    line.setLength(0);
                    tail.append(l).append('\n');
                    if (tail.length() > 2000) tail.delete(0, tail.length() - 2000);
                    Matcher m = DURATION.matcher(l);
                    // Only the first Duration line sets the total.
                    if (duration == 0 && m.find()) duration = seconds(m);
                    m = TIME.matcher(l);
                    // Capped at 99 until the exit code is known; time 00:01:30 of a 00:03:00
                    // duration gives 90 * 100 / 180 = 50.
                    if (duration > 0 && m.find()) t.progress((int) Math.min(99, seconds(m) * 100 / duration));
                }
            }
            // A cancelled run counts as failed even when ffmpeg exits 0, and is not logged as a
            // failure.
            ok = t.process.waitFor() == 0 && !t.cancelled;
            if (!ok && !t.cancelled) Logger.log("conversion failed: " + tail);
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            // Failures, cancellations and exceptions all delete the partial output; every attempt
            // is then recorded in the history, with its outcome.
            if (ok) {
                t.progress(100);
            } else {
                new File(item.outFilePath).delete();
            }
            active.remove(t.downloadId);
            ConversionHistory.add(new ConversionHistory.Entry(System.currentTimeMillis(), ok, item.inputFile,
                    item.outFilePath, item.targetFormat.id));
        }
    }

    private static double seconds(Matcher m) {
        // Groups 01, 02 and 03.5 give 3600 + 120 + 3.5 = 3723.5 seconds.
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    @Override
    public void listChanged() {
    }

    /** A download registered for auto-conversion that has finished is converted. */
    @Override
    public void listItemUpdated(String id) {
        String formatId = autoConvert.get(id);
        DownloadEntry ent = WDMApp.getInstance().getEntry(id);
        // The two-argument remove succeeds for only one caller, so concurrent updates start at
        // most one conversion, and a registration replaced meanwhile by another format is left in
        // place.
        if (formatId != null && ent != null && ent.getState() == 100 && autoConvert.remove(id, formatId)) {
            if (!startConversion(id, formatId)) Logger.log("auto-conversion of " + id + " could not start");
        }
    }
}
