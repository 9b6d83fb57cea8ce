/*
 * Writes timestamped, thread-tagged log lines to the console and, when possible, to a log file in
 * a ".wdm" folder under the user's home directory. The static initializer opens the file once.
 * Each log call then goes through write, which appends, flushes and keeps an estimated size; at
 * the limit it rotates the file to a ".1" backup and reopens a fresh one. If opening fails,
 * fileWriter stays null and only console output continues.
 */
package wdm.util;

public class Logger {

    private static final java.text.SimpleDateFormat SDF =
        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // Log rotation: rotate at 5 MB.
    private static final long MAX_BYTES = 5L * 1024 * 1024;

    private static java.io.PrintWriter fileWriter = null;
    private static java.io.File logFile;
    private static long written;

    static {
        openLog();
    }

    private static void openLog() {
        try {
            java.io.File dir = new java.io.File(System.getProperty("user.home"), ".wdm");
            dir.mkdirs();
            logFile = new java.io.File(dir, "wdm_debug.log");
            // A file left oversized by an earlier run is rotated before appending.
            if (logFile.length() >= MAX_BYTES) rotate();

            if (!logFile.exists()) {
                try {
                    // Creates the file with owner-only read and write where POSIX attributes are
                    // supported; elsewhere the error is ignored and FileWriter creates it.
                    java.nio.file.Files.createFile(
                        logFile.toPath(),
                        java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                            java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
                } catch (UnsupportedOperationException | java.io.IOException ignored) {
                }
            }
            // Seeds the counter with the existing length, since appending continues after it.
            written = logFile.length();
            fileWriter = new java.io.PrintWriter(
                new java.io.FileWriter(logFile, true), true);

            fileWriter.println("=== WDM LOG SESSION STARTED: " + SDF.format(new java.util.Date())
                    + " build: " + wdm.util.BuildName.get() + " ===");
        } catch (Throwable t) {
            fileWriter = null; // file logging disabled
        }
    }

    /** The log file, or null if file logging is unavailable. */
    public static synchronized java.io.File file() {
        return fileWriter == null ? null : logFile;
    }

    private static void rotate() {
        try {
            java.io.File old = new java.io.File(logFile.getPath() + ".1");
            java.nio.file.Files.move(logFile.toPath(), old.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ignored) {
            // If the move fails, the log is deleted so that reopening starts a new file.
            logFile.delete();
        }
    }

    private static void write(String text) {
        if (fileWriter == null) return;
        fileWriter.println(text);
        fileWriter.flush();
        // Counts characters plus one per line as an estimate of bytes; a 99-character entry adds
        // 100.
        written += text.length() + 1;
        if (written >= MAX_BYTES) {
            fileWriter.close();
            rotate();
            // Reopening writes a new session header; if reopening fails, file output stays off.
            openLog();
        }
    }

    private static java.io.PrintStream getLogStream() {
        return System.out;
    }

    private static java.io.PrintStream getErrorStream() {
        return System.err;
    }

    public static synchronized void log(Object obj) {
        String time = SDF.format(new java.util.Date());
        if (obj instanceof Throwable) {
            String line = "[" + time + "][" + Thread.currentThread().getName() + "] ERROR: "
                    + ((Throwable) obj).getMessage();
            getErrorStream().print("[ " + Thread.currentThread().getName() + " ] ");
            ((Throwable) obj).printStackTrace(getErrorStream());
            if (fileWriter != null) {
                java.io.StringWriter trace = new java.io.StringWriter();
                ((Throwable) obj).printStackTrace(new java.io.PrintWriter(trace));
                // The file gets the message line and the trimmed trace as one entry.
                write(line + System.lineSeparator() + trace.toString().trim());
            }
        } else {
            String line = "[" + time + "][" + Thread.currentThread().getName() + "] " + obj;
            getLogStream().println("[ " + Thread.currentThread().getName() + " ] " + obj);
            write(line);
        }
    }

}
