/*
 * Serves files from a folder over HTTP on a free loopback port, on a thread pool, so tests can
 * download from it. It honours one "bytes=from-to" Range when ranges is on, and can slow every
 * response through delayMs. It records each request's Range and headers, so tests can check what a
 * client asked for. run is a separate helper that runs external tools and returns their output.
 */
package wdm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves a folder's files on 127.0.0.1, with Range support unless turned off, optionally slowly. */
public class TestFiles implements AutoCloseable {

    public final File root;
    private final HttpServer server;
    /**
     * Volatile because tests flip it from their own thread while handler threads read it.
     */
    public volatile boolean ranges = true;
    /** Pause after each 16 KiB written. */
    public volatile int delayMs;
    /** The Range header of each GET ("" when none). */
    public final List<String> rangesAsked = new CopyOnWriteArrayList<>();
    /** The headers of the last request. */
    public volatile com.sun.net.httpserver.Headers lastHeaders;

    public TestFiles(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        // Port 0 lets the system choose a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool serves several segment connections at once instead of one after another.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange ex) throws IOException {
        // The path minus its leading slash resolves under root, so names with subfolders such as
        // "clear/master.m3u8" work.
        File f = new File(root, ex.getRequestURI().getPath().substring(1));
        String range = ex.getRequestHeaders().getFirst("Range");
        // Recorded before the existence check, so requests that get a 404 are logged too.
        rangesAsked.add(range == null ? "" : range);
        lastHeaders = ex.getRequestHeaders();
        if (!f.isFile()) {
            // A length of -1 sends headers only, with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Defaults to the whole file: for 600,000 bytes, from=0 and to=599,999.
        long total = f.length(), from = 0, to = total - 1;
        int code = 200;
        if (ranges && range != null && range.startsWith("bytes=")) {
            // The limit of -1 keeps a trailing empty field: "bytes=100-" splits into ["100", ""],
            // so p[1] exists and an open end runs to the last byte.
            String[] p = range.substring(6).split("-", -1);
            from = Long.parseLong(p[0]);
            // The end is clamped to the last byte: "bytes=0-999999" on 600,000 bytes gives
            // to=599,999 and "bytes 0-599999/600000".
            if (!p[1].isEmpty()) to = Math.min(to, Long.parseLong(p[1]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        // With ranges off, Range is ignored and Accept-Ranges is not sent, so the client gets a
        // 200 with the full body.
        if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        // The length is the inclusive span: from 100 to 199 sends 100 bytes.
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody(); RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            byte[] buf = new byte[16384];
            long left = to - from + 1;
            while (left > 0) {
                // Reads at most the bytes left or 16,384, so the last block of a body is shorter.
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
                // Sleeps after each block: a 600,000-byte body is 37 blocks, so a 30 ms delay adds
                // about 1.1 s in total.
                if (delayMs > 0) Thread.sleep(delayMs);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs a command (ffmpeg, ffprobe...) in a folder and returns its output; fails on a non-zero exit. */
    public static String run(File dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Output is read fully before waitFor, with stderr merged into it, so the process cannot
        // stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
        return out;
    }
}
