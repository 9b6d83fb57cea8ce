/*
 * Keeps download statistics as one lazily loaded singleton: record is called when a download ends,
 * updates the yearly and daily counters in memory and rewrites the whole file at once. Years are
 * keyed by number and days by the ISO date string, so both TreeMaps keep chronological order. load
 * and save go through copyIn and copyOut, which read and write the public long fields named in
 * YEAR_FIELDS and DAY_FIELDS by reflection. All public methods synchronise on the instance, so
 * record, reads and reset don't interleave.
 */
package wdm.stats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.util.Logger;

/**
 * Finished and failed downloads counted by year (month and category) and by day, kept in
 * ~/.wdm/stats.json.
 */
public class DownloadStatsManager {

    private static DownloadStatsManager instance;

    /**
     * Lives under the user's home folder, apart from the configured download folders.
     */
    private final File file = new File(new File(System.getProperty("user.home"), ".wdm"), "stats.json");
    private final Map<Integer, YearStats> years = new TreeMap<>();
    /**
     * One entry per date that had a download end; getTodayStats only reads today's entry.
     */
    private final Map<String, DayStats> days = new TreeMap<>();

    public static class YearStats {
        /** Bytes per month, indexed by Calendar.MONTH. */
        public long[] monthlyBytes = new long[12];
        public long totalBytes;
        public long completedCount, failedCount;
        public long videoCount, musicCount, docCount, archiveCount, progCount, torrentCount;
        public long videoBytes, musicBytes, docBytes, archiveBytes, progBytes, torrentBytes;

        /** Finished downloads as a percentage of those that ended. */
        public double getSuccessRate() {
            long ended = completedCount + failedCount;
            // With 3 finished and 1 failed this gives 75.0; with none ended it gives 0 rather than
            // dividing by zero.
            return ended == 0 ? 0 : completedCount * 100.0 / ended;
        }

        /** video, music, document, archive, program; anything else is the torrents-and-others share. */
        public long getCategoryBytes(String kind) {
            switch (kind) {
                case "video": return videoBytes;
                case "music": return musicBytes;
                case "document": return docBytes;
                case "archive": return archiveBytes;
                case "program": return progBytes;
                default: return torrentBytes;
            }
        }

        /**
         * Codes 30, 40, 10, 50 and 20 fill the video, music, document, archive and program
         * buckets; any other code, such as 0, counts in the torrent bucket.
         */
        private void add(int category, long bytes) {
            switch (category) {
                case 30: videoCount++; videoBytes += bytes; break;
                case 40: musicCount++; musicBytes += bytes; break;
                case 10: docCount++; docBytes += bytes; break;
                case 50: archiveCount++; archiveBytes += bytes; break;
                case 20: progCount++; progBytes += bytes; break;
                default: torrentCount++; torrentBytes += bytes;
            }
        }
    }

    public static class DayStats {
        public long totalBytes;
        public long completedCount, failedCount;
        /** Downloads running now (filled in by getTodayStats). */
        public long activeCount;
    }

    /**
     * The first caller creates the instance and loads the file; later callers share it.
     */
    public static synchronized DownloadStatsManager getInstance() {
        if (instance == null) {
            instance = new DownloadStatsManager();
            instance.load();
        }
        return instance;
    }

    /** Counts a download that ended: its bytes when it finished, only the failure otherwise. */
    public synchronized void record(int category, long bytes, boolean finished) {
        // The day and month come from the local clock when the download ends, not when it started.
        LocalDate today = LocalDate.now();
        YearStats y = getOrCreateYear(today.getYear());
        DayStats d = days.computeIfAbsent(today.toString(), k -> new DayStats());
        if (finished) {
            y.completedCount++;
            y.totalBytes += bytes;
            y.monthlyBytes[today.getMonthValue() - 1] += bytes;
            y.add(category, bytes);
            d.completedCount++;
            d.totalBytes += bytes;
        } else {
            y.failedCount++;
            d.failedCount++;
        }
        // Saved after each record, so a crash loses at most the update being written.
        save();
    }

    /**
     * Public, so asking for a year that has no counts creates an empty entry, which the next save
     * writes out.
     */
    public synchronized YearStats getOrCreateYear(int year) {
        return years.computeIfAbsent(year, k -> new YearStats());
    }

    public synchronized DayStats getTodayStats() {
        // Reads today's entry without adding one; with no entry the counts are zeros.
        DayStats d = days.getOrDefault(LocalDate.now().toString(), new DayStats());
        // A copy is returned so that activeCount, which counts downloads in state 110 at the time
        // of the call, never reaches the stored entry or the file.
        DayStats today = new DayStats();
        today.totalBytes = d.totalBytes;
        today.completedCount = d.completedCount;
        today.failedCount = d.failedCount;
        for (DownloadEntry e : WDMApp.getInstance().getDownloads().values()) {
            if (e.getState() == 110) today.activeCount++;
        }
        return today;
    }

    /** The years with counts, and the current one, newest first. */
    public synchronized List<Integer> getAvailableYears() {
        List<Integer> list = new ArrayList<>(years.keySet());
        // The current year is added even with no counts, so it is always offered.
        if (!list.contains(LocalDate.now().getYear())) list.add(LocalDate.now().getYear());
        // Descending: a list holding a year and the one before it puts the later year first.
        list.sort((a, b) -> b - a);
        return list;
    }

    public synchronized long getLifetimeBytes() {
        long sum = 0;
        // Only completed bytes are summed, since failures add none.
        for (YearStats y : years.values()) sum += y.totalBytes;
        return sum;
    }

    public synchronized long getLifetimeCompleted() {
        long sum = 0;
        for (YearStats y : years.values()) sum += y.completedCount;
        return sum;
    }

    /**
     * Clears both maps and writes the empty file at once.
     */
    public synchronized void resetStats() {
        years.clear();
        days.clear();
        save();
    }

    /**
     * Each name must match a public long field of YearStats; copyIn and copyOut find them by
     * reflection, so renaming one breaks load and save.
     */
    private static final String[] YEAR_FIELDS = { "totalBytes", "completedCount", "failedCount", "videoCount",
            "musicCount", "docCount", "archiveCount", "progCount", "torrentCount", "videoBytes", "musicBytes",
            "docBytes", "archiveBytes", "progBytes", "torrentBytes" };
    private static final String[] DAY_FIELDS = { "totalBytes", "completedCount", "failedCount" };

    /**
     * Clears first so that a reload never mixes old and new counts; without a file everything
     * starts at zero.
     */
    public synchronized void load() {
        years.clear();
        days.clear();
        if (!file.exists()) return;
        try {
            JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            for (Object o : ((JSONObject) json.get("years")).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                YearStats y = new YearStats();
                JSONObject j = (JSONObject) e.getValue();
                copyIn(j, y, YEAR_FIELDS);
                JSONArray months = (JSONArray) j.get("monthlyBytes");
                // Reads at most 12 months, so a longer array is cut and a shorter one leaves the
                // rest at zero.
                for (int i = 0; i < 12 && i < months.size(); i++) y.monthlyBytes[i] = ((Number) months.get(i)).longValue();
                // JSON object keys are strings, so the year is parsed back to an int.
                years.put(Integer.parseInt((String) e.getKey()), y);
            }
            for (Object o : ((JSONObject) json.get("days")).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                DayStats d = new DayStats();
                copyIn((JSONObject) e.getValue(), d, DAY_FIELDS);
                days.put((String) e.getKey(), d);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void save() {
        JSONObject ys = new JSONObject(), ds = new JSONObject(), json = new JSONObject();
        for (Map.Entry<Integer, YearStats> e : years.entrySet()) {
            JSONObject j = copyOut(e.getValue(), YEAR_FIELDS);
            JSONArray months = new JSONArray();
            // All 12 months are written, zeros included, so load finds the same indexes.
            for (long b : e.getValue().monthlyBytes) months.add(b);
            j.put("monthlyBytes", months);
            ys.put(String.valueOf(e.getKey()), j);
        }
        for (Map.Entry<String, DayStats> e : days.entrySet()) {
            ds.put(e.getKey(), copyOut(e.getValue(), DAY_FIELDS));
        }
        json.put("years", ys);
        json.put("days", ds);
        try {
            file.getParentFile().mkdirs();
            // Writes the file in one step; an I/O error is logged and the in-memory counts stay
            // unchanged.
            Files.writeString(file.toPath(), json.toJSONString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private static void copyIn(JSONObject j, Object target, String[] fields) throws Exception {
        for (String f : fields) {
            // Only numeric values are copied; missing or non-numeric fields keep their default 0.
            if (j.get(f) instanceof Number) target.getClass().getField(f).setLong(target, ((Number) j.get(f)).longValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject copyOut(Object source, String[] fields) {
        JSONObject j = new JSONObject();
        for (String f : fields) {
            try {
                j.put(f, source.getClass().getField(f).getLong(source));
            } catch (Exception e) {
                // A field name without a matching public long field fails here at once rather than
                // writing an incomplete file.
                throw new IllegalStateException(e);
            }
        }
        return j;
    }
}
