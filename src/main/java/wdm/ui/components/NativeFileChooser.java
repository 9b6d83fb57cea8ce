/*
 * Opens folder and file pickers through the operating system's own dialogs and reports each
 * outcome as a NativeResult. The public try methods pass the blocking work to runKeepingUiAlive,
 * which then dispatches by OS. Folders use PowerShell on Windows, an AWT FileDialog and then
 * osascript on macOS, and a zenity or kdialog process elsewhere. Files use the AWT FileDialog on
 * Windows and macOS, and elsewhere try zenity or kdialog first, falling back to AWT.
 * chooseDirectory and chooseFile reduce the result to one File or null.
 */
package wdm.ui.components;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import wdm.util.Logger;

public class NativeFileChooser {



    /**
     * Outcome of one picker attempt: executed true with null files means the dialog was dismissed,
     * while executed false means no native route produced a dialog result, so callers can tell a
     * cancel apart from a missing picker.
     */
    public static class NativeResult {

        /**
         * False only when built by notSupported.
         */
        public final boolean executed;
        /**
         * Null on cancel or when unsupported; holds several entries only after a
         * multiple-selection file pick.
         */
        public final File[] files;

        public NativeResult(boolean executed, File[] files) {
            this.executed = executed;
            this.files = files;
        }

        /**
         * First selected file, or null for a cancel, an unsupported result or an empty array.
         */
        public File getFile() {
            return (files != null && files.length > 0) ? files[0] : null;
        }

        /**
         * A null file gives the same result as cancelled().
         */
        public static NativeResult of(File file) {
            return new NativeResult(true, file != null ? new File[]{file} : null);
        }

        /**
         * The array is stored as given; an empty array still counts as executed, and getFile then
         * returns null.
         */
        public static NativeResult of(File[] files) {
            return new NativeResult(true, files);
        }

        public static NativeResult cancelled() {
            return new NativeResult(true, null);
        }

        public static NativeResult notSupported() {
            return new NativeResult(false, null);
        }
    }



    public static boolean isLinux() {
        // A missing os.name property becomes "", so every OS check answers false.
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("linux") || os.contains("nix") || os.contains("nux") || os.contains("aix");
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("win");
    }

    public static boolean isMac() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }


    /**
     * Tries four fixed directories first, then each PATH entry in order, and returns the first
     * existing executable file, or null if none is found. A hit in a fixed directory is returned
     * as the built string, and a PATH hit as an absolute path.
     */
    public static String findExecutable(String name) {
        String[] paths = new String[]{"/usr/bin/" + name, "/usr/local/bin/" + name, "/bin/" + name, "/opt/bin/" + name};
        for (String p : paths) {
            File f = new File(p);
            if (f.exists() && f.canExecute()) {
                return p;
            }
        }

        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String part : pathEnv.split(File.pathSeparator)) {
                File f = new File(part, name);
                if (f.exists() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }


    /**
     * Windows and macOS report true without any check; elsewhere it is true only when one of the
     * two helpers tried by chooseDirectoryLinux can be found.
     */
    public static boolean isNativeDirectorySupported() {
        if (isWindows() || isMac()) return true;
        return findExecutable("zenity") != null || findExecutable("kdialog") != null;
    }


    private static NativeResult runKeepingUiAlive(Component parent, Supplier<NativeResult> task) {
        // macOS dialogs, and calls already off the event thread, run the task directly. A helper
        // process (PowerShell, zenity, kdialog) waited for on the event thread needs the worker
        // thread and secondary loop.
        if (isMac() || !EventQueue.isDispatchThread()) {
            return task.get();
        }

        // One-element holder so the worker lambda can hand back its result; it stays null when the
        // task throws, and that null is returned.
        final NativeResult[] out = new NativeResult[1];
        final SecondaryLoop loop = Toolkit.getDefaultToolkit()
                .getSystemEventQueue().createSecondaryLoop();

        // The dialog's owner window is the parent's ancestor, or the parent itself when it is a
        // Window with no ancestor.
        Window w = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        if (w == null && parent instanceof Window) w = (Window) parent;
        final Window win = w;


        // The prior state is kept so a window that was already disabled stays disabled afterwards;
        // disabling it blocks clicks while the dialog is open.
        final boolean wasEnabled = win != null && win.isEnabled();
        if (win != null) win.setEnabled(false);

        // Runs the blocking task off the event thread. The finally block exits the loop even when
        // the task throws, otherwise enter() would never return.
        Thread t = new Thread(() -> {
            try {
                out[0] = task.get();
            } catch (Throwable e) {
                Logger.log(e);
            } finally {
                loop.exit();
            }
        }, "wdm-native-chooser");
        // A daemon thread does not keep the JVM alive if a helper process never exits.
        t.setDaemon(true);
        t.start();

        // Blocks this call until loop.exit(), but keeps dispatching events so the UI still
        // repaints while the worker waits.
        loop.enter();


        if (win != null) {
            win.setEnabled(wasEnabled);
            win.toFront();
        }
        return out[0];
    }


    public static NativeResult tryChooseDirectory(Component parent, File initialDir) {
        return runKeepingUiAlive(parent, () -> tryChooseDirectoryNow(parent, initialDir));
    }

    private static NativeResult tryChooseDirectoryNow(Component parent, File initialDir) {
        // An empty string stands for "no start location" in every platform helper below.
        String initialPath = (initialDir != null && initialDir.exists()) ? initialDir.getAbsolutePath() : "";

        if (isWindows()) {
            return chooseDirectoryWindows(initialPath);
        }

        if (isMac()) {
            return chooseDirectoryMac(parent, initialPath);
        }


        NativeResult res = chooseDirectoryLinux(initialPath);
        // Anything other than a notSupported result, including a cancel, is passed through
        // unchanged.
        if (res != null && (res.executed || res.files != null)) {
            return res;
        }
        return NativeResult.notSupported();
    }



    /**
     * A cancel and an unsupported platform both come back as null; use tryChooseDirectory to tell
     * them apart.
     */
    public static File chooseDirectory(Component parent, File initialDir) {
        NativeResult nr = tryChooseDirectory(parent, initialDir);
        return (nr != null) ? nr.getFile() : null;
    }


    public static NativeResult tryChooseFile(Component parent, String title, File initialFile, boolean saveMode, boolean multiple, String[] extensions) {
        // Windows picks files with the AWT dialog, which keeps the event thread going itself.
        if (isWindows()) return tryChooseFileNow(parent, title, initialFile, saveMode, multiple, extensions);
        return runKeepingUiAlive(parent, () -> tryChooseFileNow(parent, title, initialFile, saveMode, multiple, extensions));
    }

    private static NativeResult tryChooseFileNow(Component parent, String title, File initialFile, boolean saveMode, boolean multiple, String[] extensions) {

        if (isWindows() || isMac()) {
            return chooseFileAWT(parent, title, initialFile, saveMode, multiple, extensions);
        }

        // A non-executed result (no helper found, an unrecognised exit code or an exception) falls
        // through to the AWT dialog below.
        NativeResult res = chooseFileLinux(parent, title, initialFile, saveMode, multiple, extensions);
        if (res != null && res.executed) {
            return res;
        }


        return chooseFileAWT(parent, title, initialFile, saveMode, multiple, extensions);
    }


    /**
     * Single selection only; multiple is always false here.
     */
    public static File chooseFile(Component parent, String title, File initialFile, boolean saveMode, String[] extensions) {
        NativeResult nr = tryChooseFile(parent, title, initialFile, saveMode, false, extensions);
        return (nr != null) ? nr.getFile() : null;
    }

    /**
     * zenity is preferred over kdialog. Only the first output line is read, and the path must
     * exist on disk. Exit codes 1 and 255 mean cancel, and any other outcome, such as code 0 with
     * a missing path, gives notSupported.
     */
    private static NativeResult chooseDirectoryLinux(String initialPath) {
        String zenityPath = findExecutable("zenity");
        String kdialogPath = findExecutable("kdialog");

        try {
            if (zenityPath != null) {
                List<String> cmd = new ArrayList<String>();
                cmd.add(zenityPath);
                cmd.add("--file-selection");
                cmd.add("--directory");
                cmd.add("--title=Sélectionner un dossier");
                if (!initialPath.isEmpty()) {
                    // A separator is added unless one is already there, e.g. /home/u becomes
                    // /home/u/, so the start path is given as a directory.
                    cmd.add("--filename=" + initialPath + (initialPath.endsWith(File.separator) ? "" : File.separator));
                }
                Process p = new ProcessBuilder(cmd).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line = reader.readLine();
                    // The output line is read before waiting, so the result is taken from the pipe
                    // before the exit code is checked.
                    int code = p.waitFor();
                    if (code == 0 && line != null && !line.trim().isEmpty()) {
                        File chosen = new File(line.trim());
                        if (chosen.exists()) {
                            return NativeResult.of(chosen);
                        }
                    }
                    if (code == 1 || code == 255) {
                        return NativeResult.cancelled();
                    }
                }
            } else if (kdialogPath != null) {
                List<String> cmd = new ArrayList<String>();
                cmd.add(kdialogPath);
                cmd.add("--getexistingdirectory");
                // kdialog takes its start directory as a positional argument; the user's home is
                // used when none is given.
                cmd.add(initialPath.isEmpty() ? System.getProperty("user.home") : initialPath);
                Process p = new ProcessBuilder(cmd).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line = reader.readLine();
                    int code = p.waitFor();
                    if (code == 0 && line != null && !line.trim().isEmpty()) {
                        File chosen = new File(line.trim());
                        if (chosen.exists()) {
                            return NativeResult.of(chosen);
                        }
                    }
                    if (code == 1 || code == 255) {
                        return NativeResult.cancelled();
                    }
                }
            }
        } catch (Throwable t) {
            Logger.log(t);
        }
        return NativeResult.notSupported();
    }

    /**
     * Same helper order and exit-code rules as chooseDirectoryLinux, but every non-blank output
     * line becomes a selected file.
     */
    private static NativeResult chooseFileLinux(Component parent, String title, File initialFile, boolean saveMode, boolean multiple, String[] extensions) {
        String zenityPath = findExecutable("zenity");
        String kdialogPath = findExecutable("kdialog");

        try {
            if (zenityPath != null) {
                List<String> cmd = new ArrayList<String>();
                cmd.add(zenityPath);
                cmd.add("--file-selection");
                if (saveMode) {
                    cmd.add("--save");
                    cmd.add("--confirm-overwrite");
                }
                // Multiple selection applies only to opening; a newline separator puts each path
                // on its own line, which the read loop below depends on.
                if (multiple && !saveMode) {
                    cmd.add("--multiple");
                    cmd.add("--separator=\n");
                }
                if (title != null && !title.isEmpty()) {
                    cmd.add("--title=" + title);
                }
                if (initialFile != null) {
                    cmd.add("--filename=" + initialFile.getAbsolutePath());
                }
                if (extensions != null && extensions.length > 0) {
                    StringBuilder pattern = new StringBuilder();
                    for (String ext : extensions) {
                        if (pattern.length() > 0) pattern.append(" ");
                        // Dots are stripped and a "*." prefix is added, so {"png", ".jpg"} becomes
                        // "*.png *.jpg".
                        pattern.append("*.").append(ext.replace(".", ""));
                    }
                    cmd.add("--file-filter=Fichiers compatibles | " + pattern.toString());
                    // An all-files filter is offered after the compatible-files one.
                    cmd.add("--file-filter=Tous les fichiers | *");
                }

                Process p = new ProcessBuilder(cmd).start();
                List<File> files = new ArrayList<File>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    // Reads output to end of stream before waiting; blank lines are skipped.
                    while ((line = reader.readLine()) != null) {
                        if (!line.trim().isEmpty()) files.add(new File(line.trim()));
                    }
                    int code = p.waitFor();
                    if (code == 0 && !files.isEmpty()) {
                        return NativeResult.of(files.toArray(new File[0]));
                    }
                    if (code == 1 || code == 255) return NativeResult.cancelled();
                }
            } else if (kdialogPath != null) {
                List<String> cmd = new ArrayList<String>();
                cmd.add(kdialogPath);
                if (saveMode) {
                    cmd.add("--getsavefilename");
                } else {
                    cmd.add("--getopenfilename");
                }
                if (multiple && !saveMode) {
                    cmd.add("--multiple");
                    cmd.add("--separate-output"); 
                }
                // kdialog needs a start path before the filter argument, so the home directory
                // fills in when no file is given.
                String startPath = (initialFile != null) ? initialFile.getAbsolutePath() : System.getProperty("user.home");
                cmd.add(startPath);
                if (extensions != null && extensions.length > 0) {
                    StringBuilder pattern = new StringBuilder();
                    for (String ext : extensions) {
                        if (pattern.length() > 0) pattern.append(" ");
                        pattern.append("*.").append(ext.replace(".", ""));
                    }
                    // kdialog takes the filter as a bare space-separated pattern after the start
                    // path.
                    cmd.add(pattern.toString());
                }
                Process p = new ProcessBuilder(cmd).start();
                List<File> files = new ArrayList<File>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.trim().isEmpty()) files.add(new File(line.trim()));
                    }
                    int code = p.waitFor();
                    if (code == 0 && !files.isEmpty()) {
                        return NativeResult.of(files.toArray(new File[0]));
                    }
                    if (code == 1 || code == 255) return NativeResult.cancelled();
                }
            } else {
                // With neither helper present, the AWT result is returned as it is rather than
                // marked unsupported.
                return chooseFileAWT(parent, title, initialFile, saveMode, multiple, extensions);
            }
        } catch (Throwable t) {
            Logger.log(t);
        }
        return NativeResult.notSupported();
    }

    private static NativeResult chooseDirectoryWindows(String initialPath) {
        try {
            // Single quotes are doubled because the path is placed inside a single-quoted
            // PowerShell literal, e.g. C:\Bob's becomes C:\Bob''s.
            String init = initialPath.replace("'", "''");
            // The script prints the chosen path on OK and exits with 1 otherwise, so any non-zero
            // code below is read as a cancel.
            String script =
                    "Add-Type -AssemblyName System.Windows.Forms; " +
                            "$f = New-Object System.Windows.Forms.FolderBrowserDialog; " +
                            "$f.AutoUpgradeEnabled = $true; " +
                            "$f.Description = 'Sélectionner un dossier'; " +
                            (init.isEmpty() ? "" : "$f.SelectedPath = '" + init + "'; ") +
                            "if ($f.ShowDialog() -eq [System.Windows.Forms.DialogResult]::OK) { Write-Output $f.SelectedPath } else { exit 1 }";

            // No profile and a hidden, non-interactive console, so only the folder dialog appears.
            Process p = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile", "-WindowStyle", "Hidden", "-NonInteractive",
                    "-Command", script
            ).start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                int code = p.waitFor();
                if (code == 0 && line != null && !line.trim().isEmpty()) {
                    File f = new File(line.trim());
                    if (f.exists()) {
                        return NativeResult.of(f);
                    }
                }
                // Code 0 with a missing or blank path is not caught here and ends as notSupported.
                if (code != 0) {
                    return NativeResult.cancelled();
                }
            }
        } catch (Throwable t) {
            Logger.log(t);
        }
        return NativeResult.notSupported();
    }

    /**
     * First tries an AWT FileDialog switched into folder mode. If it throws, or returns a path
     * that does not exist, the osascript dialog is tried next.
     */
    private static NativeResult chooseDirectoryMac(Component parent, String initialPath) {
        try {
            // This property turns the LOAD dialog into a folder picker; it must be reset, or later
            // FileDialogs would also pick folders.
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            Window win = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
            Frame owner = (win instanceof Frame) ? (Frame) win : null;
            FileDialog fd = new FileDialog(owner, "Sélectionner un dossier", FileDialog.LOAD);
            if (!initialPath.isEmpty()) fd.setDirectory(initialPath);
            fd.setVisible(true);

            String selDir = fd.getDirectory();
            String selFile = fd.getFile();
            // Reset as soon as the dialog closes; the finally block covers the exception path.
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            // A chosen folder may come back split into parent directory and name, or as a
            // directory alone; both null means the user dismissed the dialog.
            if (selFile != null) {
                File chosen = (selDir != null) ? new File(selDir, selFile) : new File(selFile);
                if (chosen.exists()) return NativeResult.of(chosen);
            } else if (selDir != null) {
                File chosen = new File(selDir);
                if (chosen.exists()) return NativeResult.of(chosen);
            } else {
                return NativeResult.cancelled();
            }
        } catch (Throwable t) {
            Logger.log(t);
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
        }

        try {
            String defaultLoc = "";
            if (!initialPath.isEmpty() && new File(initialPath).exists()) {
                // Escape backslashes before quotes so the path stays inside the AppleScript string literal
                defaultLoc = " default location POSIX file \"" + initialPath.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            // POSIX path of turns the AppleScript folder reference into a slash-separated path
            // that File accepts.
            String script = "POSIX path of (choose folder with prompt \"Sélectionner un dossier\"" + defaultLoc + ")";
            Process p = new ProcessBuilder("osascript", "-e", script).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                int code = p.waitFor();
                if (code == 0 && line != null && !line.trim().isEmpty()) {
                    File f = new File(line.trim());
                    if (f.exists()) return NativeResult.of(f);
                }
                // Any non-zero osascript exit is treated as a cancel.
                if (code != 0) {
                    return NativeResult.cancelled();
                }
            }
        } catch (Throwable t) {
            Logger.log(t);
        }
        return NativeResult.notSupported();
    }

    /**
     * Plain AWT FileDialog used for files on Windows and macOS and as the Linux fallback. The
     * owner is set only when the parent's window is a Frame; otherwise the dialog has no owner.
     * Without a title, the default depends on save mode.
     */
    private static NativeResult chooseFileAWT(Component parent, String title, File initialFile, boolean saveMode, boolean multiple, String[] extensions) {
        try {
            Window win = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
            Frame owner = (win instanceof Frame) ? (Frame) win : null;

            FileDialog fd = new FileDialog(owner,
                    (title != null ? title : (saveMode ? "Enregistrer" : "Ouvrir")),
                    saveMode ? FileDialog.SAVE : FileDialog.LOAD);

            // A directory only sets the start folder; a file sets its parent folder and pre-fills
            // its name.
            if (initialFile != null) {
                if (initialFile.isDirectory()) {
                    fd.setDirectory(initialFile.getAbsolutePath());
                } else {
                    if (initialFile.getParent() != null) fd.setDirectory(initialFile.getParent());
                    fd.setFile(initialFile.getName());
                }
            }
            if (multiple && !saveMode) {
                fd.setMultipleMode(true);
            }
            if (extensions != null && extensions.length > 0) {
                // Case-insensitive suffix match on the raw extension strings, e.g. "png" accepts
                // "Photo.PNG".
                fd.setFilenameFilter(new java.io.FilenameFilter() {
                    @Override
                    public boolean accept(java.io.File dir, String name) {
                        String lower = name.toLowerCase();
                        for (String ext : extensions) {
                            if (lower.endsWith(ext.toLowerCase())) return true;
                        }
                        return false;
                    }
                });
            }
            fd.setVisible(true);
            // getFiles covers both single and multiple selection; getFile and getDirectory are a
            // second way to read a single choice.
            File[] files = fd.getFiles();
            if (files != null && files.length > 0) {
                return NativeResult.of(files);
            }
            String selFile = fd.getFile();
            String selDir = fd.getDirectory();
            if (selFile != null && selDir != null) {
                return NativeResult.of(new File(selDir, selFile));
            }
            // No selection by either route counts as a cancel.
            return NativeResult.cancelled();
        } catch (Throwable t) {
            Logger.log(t);
        }
        return NativeResult.notSupported();
    }
}
