/*
 * Keeps a capped history of conversion results as tab-separated lines in a file under the user's
 * home directory, stored oldest first. load reads every well-formed line and reverses the list, so
 * callers get the newest first. add puts the new entry at the front of that list, and save
 * rewrites the whole file with at most MAX entries. Every public method is synchronized on the
 * class, so the read-modify-write in add cannot interleave with another add or clear in the same
 * JVM.
 */
package wdm.mediaconversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * History of conversions (successful and failed) in ~/.wdm/conversions.txt.
 * One tab-separated line per conversion, newest appended last.
 */
public class ConversionHistory {

    /**
     * Maximum number of entries kept.
     */
    private static final int MAX = 200;

    /**
     * A history entry.
     */
    public static class Entry {
        public long time;
        public boolean success;
        public String input;
        public String output;
        public String format;

        public Entry(long time, boolean success, String input, String output, String format) {
            this.time = time;
            this.success = success;
            this.input = input;
            this.output = output;
            this.format = format;
        }
    }

    private static File file() {
        File dir = new File(System.getProperty("user.home"), ".wdm");
        // The directory is created lazily on every access and the mkdirs result is ignored, so a
        // failure only shows up when the file is opened.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "conversions.txt");
    }

    private static String clean(String s) {
        // Tabs and line breaks would split one entry across fields or lines on reload, and null is
        // stored as an empty field.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Returns the stored entries, most recent first.
     */
    public static synchronized List<Entry> load() {
        List<Entry> list = new ArrayList<>();
        File f = file();
        if (!f.exists()) return list;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so an entry with an empty format still
                // splits into five parts and is not skipped.
                String[] p = line.split("\t", -1);
                if (p.length >= 5) {
                    // A non-numeric time throws, which ends reading; the entries parsed before
                    // that line are still returned.
                    list.add(new Entry(Long.parseLong(p[0]), "1".equals(p[1]), p[2], p[3], p[4]));
                }
            }
        } catch (Exception e) {
            wdm.util.Logger.log(e);
        }
        // The file holds entries oldest first, so reversing the list gives newest first.
        Collections.reverse(list);
        return list;
    }

    /**
     * Adds an entry as the most recent one, keeping at most MAX entries.
     */
    public static synchronized void add(Entry e) {
        List<Entry> all = load();  // most recent first
        all.add(0, e);
        save(all);
    }

    /**
     * Clears the history.
     */
    public static synchronized void clear() {
        save(new ArrayList<>());
    }

    private static void save(List<Entry> newestFirst) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file()), StandardCharsets.UTF_8)) {
            // With 201 entries after an add, n = 200 and i runs from 199 down to 0, so index 200
            // (the oldest) is dropped and the new entry at index 0 is written last.
            int n = Math.min(MAX, newestFirst.size());
            // keep the most recent MAX, written oldest-first
            for (int i = n - 1; i >= 0; i--) {
                Entry e = newestFirst.get(i);
                w.write(e.time + "\t" + (e.success ? "1" : "0") + "\t" + clean(e.input) + "\t"
                        + clean(e.output) + "\t" + clean(e.format) + "\n");
            }
        } catch (Exception e) {
            wdm.util.Logger.log(e);
        }
    }
}
