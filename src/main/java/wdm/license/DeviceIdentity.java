/*
 * Derives hashed identifiers for this device and caches them in static fields. init runs once
 * under the public getters' lock. It hashes one machine id with three different prefixes into the
 * fingerprint, hardware hash and request key, and it also records an OS label. The machine id is
 * the OS machine id, else the sorted MAC list, else a random id stored under the user's home.
 * parts separately gathers up to twelve hashed hardware serials from OS commands or files and from
 * physical MAC addresses. Identifiers and parts are SHA-256 hex strings; only osLabel returns
 * readable text.
 */
package wdm.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Device identifiers derived from the OS machine id (falling back to MAC
 * addresses or a stored install id), plus a list of hashed hardware parts.
 */
public final class DeviceIdentity {
    /**
     * All null until init; fp being non-null is the sign that init has already run.
     */
    private static String fp, hw, os, reqKey;
    /**
     * Null until the first parts call; after that, every caller gets this same list instance.
     */
    private static List<String> parts;

    private DeviceIdentity() {
    }

    public static synchronized String fingerprint() {
        init();
        return fp;
    }

    public static synchronized String hardwareHash() {
        init();
        return hw;
    }

    public static synchronized String requestKey() {
        init();
        return reqKey;
    }

    public static synchronized String osLabel() {
        init();
        return os;
    }

    /**
     * The first 8 of the fingerprint's 64 hex characters.
     */
    public static String shortId() {
        return fingerprint().substring(0, 8);
    }

    /**
     * A throw anywhere in the OS-specific block ends that block, but the MAC step below still
     * runs, so the result may hold MAC parts only.
     */
    public static synchronized List<String> parts() {
        if (parts != null)
            return parts;
        // The set drops duplicate hashes and keeps insertion order, so the cap of twelve keeps the
        // parts found first.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            String name = System.getProperty("os.name", "").toLowerCase();
            if (name.contains("win")) {
                // PowerShell prints key=value lines for the system UUID, board serial, first CPU
                // id and each disk serial. With errors silenced, a missing field prints an empty
                // value, which addPart drops.
                for (String ln : run(6, "powershell", "-NoProfile", "-NonInteractive", "-Command",
                        "$ErrorActionPreference='SilentlyContinue';'uuid='+(Get-CimInstance Win32_ComputerSystemProduct).UUID;"
                                + "'board='+(Get-CimInstance Win32_BaseBoard).SerialNumber;"
                                + "'cpu='+((Get-CimInstance Win32_Processor | Select-Object -First 1).ProcessorId);"
                                + "Get-CimInstance Win32_DiskDrive | ForEach-Object { 'disk='+$_.SerialNumber }"))
                    addKeyValue(out, ln);
            } else if (name.contains("mac")) {
                // On a matching line, takes the piece second from the end after splitting on
                // quotes, when there are at least four pieces.
                for (String ln : run(5, "ioreg", "-rd1", "-c", "IOPlatformExpertDevice")) {
                    if (ln.contains("IOPlatformSerialNumber")) {
                        String[] p = ln.split("\"");
                        if (p.length >= 4)
                            addPart(out, "serial", p[p.length - 2]);
                    } else if (ln.contains("IOPlatformUUID")) {
                        String[] p = ln.split("\"");
                        if (p.length >= 4)
                            addPart(out, "uuid", p[p.length - 2]);
                    }
                }
                // Takes the text after the 14-character "Serial Number:" label on each line that
                // has it.
                for (String ln : run(5, "system_profiler", "SPNVMeDataType", "SPSerialATADataType")) {
                    int i = ln.indexOf("Serial Number:");
                    if (i >= 0)
                        addPart(out, "disk", ln.substring(i + 14));
                }
            } else {
                // Each readable DMI file becomes a part whose kind is the file name, such as
                // product_uuid.
                for (String f : new String[] { "/sys/class/dmi/id/product_uuid", "/sys/class/dmi/id/board_serial",
                        "/sys/class/dmi/id/product_serial" }) {
                    File file = new File(f);
                    if (file.canRead())
                        addPart(out, f.substring(f.lastIndexOf('/') + 1),
                                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
                // lsblk prints one serial per disk; blank lines are dropped by addPart as too
                // short.
                for (String ln : run(4, "lsblk", "-dno", "SERIAL"))
                    addPart(out, "disk", ln);
                // listFiles returns null when the directory is absent, which skips NVMe serials.
                File[] nvme = new File("/sys/class/nvme").listFiles();
                if (nvme != null)
                    for (File n : nvme) {
                        File ser = new File(n, "serial");
                        if (ser.canRead())
                            addPart(out, "disk", new String(Files.readAllBytes(ser.toPath()), StandardCharsets.UTF_8));
                    }
            }
        } catch (Throwable ignored) {
        }
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                byte[] mac = ni.getHardwareAddress();
                String n = ni.getName().toLowerCase();
                // Keeps only 6-byte addresses of physical, non-loopback interfaces whose first
                // byte has the locally administered bit (0x02) clear. For example, 02:42:... is
                // skipped. Common bridge, container, VM and tunnel name prefixes are skipped as
                // well.
                if (mac == null || mac.length != 6 || ni.isLoopback() || ni.isVirtual() || (mac[0] & 2) != 0
                        || n.startsWith("docker") || n.startsWith("veth") || n.startsWith("br-") || n.startsWith("virbr")
                        || n.startsWith("vmnet") || n.startsWith("vbox") || n.startsWith("tun") || n.startsWith("tap"))
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02x", b));
                addPart(out, "mac", sb.toString());
            }
        } catch (Throwable ignored) {
        }
        ArrayList<String> list = new ArrayList<>(out);
        // Copies the first twelve into a new list so the cache does not keep a view of the longer
        // one.
        parts = list.size() > 12 ? new ArrayList<>(list.subList(0, 12)) : list;
        return parts;
    }

    /**
     * The key must be non-empty (i > 0). "disk=ABC123" gives kind "disk" and raw value "ABC123";
     * the value keeps any further '=' characters.
     */
    private static void addKeyValue(Set<String> out, String line) {
        int i = line.indexOf('=');
        if (i > 0)
            addPart(out, line.substring(0, i).trim().toLowerCase(), line.substring(i + 1));
    }

    /**
     * A null value adds nothing.
     */
    private static void addPart(Set<String> out, String kind, String raw) {
        if (raw == null)
            return;
        String v = raw.trim().toLowerCase();
        // The compact form is used only for the length and repeat tests; the hash below uses v,
        // which keeps separators.
        String compact = v.replaceAll("[\\s\\-:._]", "");
        // Rejects values under 6 compact characters, runs of a single 0, f, 1 or x, and common
        // placeholder phrases. For example, 00:00:00:00:00:00 compacts to twelve zeros and is
        // dropped.
        if (compact.length() < 6 || compact.matches("0+|f+|1+|x+") || v.contains("default string") || v.contains("o.e.m")
                || v.contains("to be filled") || v.contains("not specified") || v.contains("not applicable")
                || v.contains("unknown") || v.contains("system serial") || v.contains("serial number")
                || v.equals("none") || v.contains("123456789") || v.contains("chassis"))
            return;
        // Kind and a versioned prefix are hashed in, so the same value under two kinds gives two
        // different parts.
        out.add(sha256("wdm-part-v1|" + kind + "|" + v));
    }

    /**
     * Returns the output lines gathered within the time limit, with stderr merged in; on any
     * failure it returns what was read so far, possibly nothing.
     */
    private static List<String> run(int seconds, String... cmd) {
        ArrayList<String> lines = new ArrayList<>();
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Closing stdin gives the command end of input at once, so it cannot wait for input.
            p.getOutputStream().close();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String ln;
                        while ((ln = r.readLine()) != null) {
                            synchronized (lines) {
                                lines.add(ln);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            // Reading on a daemon thread keeps a hung pipe from blocking the caller past the
            // timeout or keeping the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // On timeout the process is killed; finally kills it again if it is still alive for
            // any reason.
            if (!p.waitFor(seconds, TimeUnit.SECONDS))
                p.destroyForcibly();
            // Gives the reader up to 500 ms to drain the remaining output before the lines are
            // copied.
            reader.join(500);
        } catch (Throwable ignored) {
        } finally {
            if (p != null && p.isAlive())
                p.destroyForcibly();
        }
        // The copy is taken under the same lock the reader uses, since the reader may still be
        // adding lines.
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * Called only from synchronized getters, so the work happens once; later calls return at once.
     */
    private static void init() {
        if (fp != null)
            return;
        String id = machineId(), arch = System.getProperty("os.arch", "");
        // Only the fingerprint mixes in os.arch, so it can differ between JVM architectures on one
        // machine while the hardware hash and request key stay the same.
        fp = sha256("wdm-fp-v1|" + id + "|" + arch);
        hw = sha256("wdm-hw-v1|" + id);
        reqKey = sha256("wdm-req-v1|" + id);
        // The OS label is name and version joined and cut to 60 characters.
        os = (System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")).trim();
        if (os.length() > 60)
            os = os.substring(0, 60);
    }

    private static String machineId() {
        String name = System.getProperty("os.name", "").toLowerCase();
        try {
            if (name.contains("win")) {
                // From a reg query line of the form name, type, value, the last
                // whitespace-separated token is the value; at least three tokens are required.
                Process p = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v",
                        "MachineGuid").redirectErrorStream(true).start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null)
                        if (line.contains("MachineGuid")) {
                            String[] parts = line.trim().split("\\s+");
                            if (parts.length >= 3)
                                return parts[parts.length - 1];
                        }
                }
            } else if (name.contains("mac")) {
                Process p = new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                        .redirectErrorStream(true).start();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null)
                        if (line.contains("IOPlatformUUID")) {
                            String[] parts = line.split("\"");
                            if (parts.length >= 4)
                                return parts[parts.length - 2];
                        }
                }
            } else {
                // The first readable, non-blank file wins.
                for (String f : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
                    File file = new File(f);
                    if (file.canRead()) {
                        String v = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                        if (!v.isEmpty())
                            return v;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when the platform lookup throws or finds nothing; an empty MAC list falls back
        // to the stored install id.
        String macs = macs();
        return macs.isEmpty() ? installId() : macs;
    }

    /**
     * Returns every qualifying MAC as lowercase hex, sorted and comma-joined, so enumeration order
     * does not change the result; an exception gives an empty string.
     */
    private static String macs() {
        try {
            ArrayList<String> list = new ArrayList<>();
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                byte[] mac = ni.getHardwareAddress();
                String n = ni.getName().toLowerCase();
                // Looser than the filter in parts: any non-empty address length is kept and the
                // locally administered bit is not checked.
                if (mac == null || mac.length == 0 || ni.isLoopback() || ni.isVirtual() || n.startsWith("docker")
                        || n.startsWith("veth") || n.startsWith("br-") || n.startsWith("virbr") || n.startsWith("vmnet")
                        || n.startsWith("vbox") || n.startsWith("tun") || n.startsWith("tap"))
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02x", b));
                list.add(sb.toString());
            }
            Collections.sort(list);
            return String.join(",", list);
        } catch (Exception e) {
            return "";
        }
    }

    private static String installId() {
        try {
            // Stored under the user's home so the same id comes back on later runs; the file
            // content is trimmed when read.
            File f = new File(System.getProperty("user.home"), ".wdm/.iid");
            if (f.exists())
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            f.getParentFile().mkdirs();
            String id = UUID.randomUUID().toString();
            Files.write(f.toPath(), id.getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (Exception e) {
            // Any read or write failure yields the literal "unknown" instead.
            return "unknown";
        }
    }

    /**
     * Returns 64 lowercase hex characters; SHA-256 is a required JDK algorithm, so the checked
     * exception is only wrapped.
     */
    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
