/*
 * Downloads an HLS stream by resolving the playlist to a media playlist and turning each of its
 * segments into one Segment. plan() must run before assemble() because it stores the playlist
 * items, and item i describes chunk i. assemble() reads each finished segment file, decrypts it
 * with its AES-128 key if it has one, and appends the result to one joined file. ffmpeg then
 * copies all streams of that file into the output container without re-encoding.
 */
package wdm.downloaders.hls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import wdm.downloaders.Segment;
import wdm.downloaders.http.HttpChannel;
import wdm.downloaders.http.HttpDownloader;
import wdm.downloaders.metadata.HlsMetadata;

/**
 * Downloads an HLS playlist: a master playlist's variant of the highest bandwidth, each of its
 * segments (AES-128 ones decrypted, each key fetched once), joined, then copied by ffmpeg into
 * the output file.
 */
public class HlsDownloader extends HttpDownloader {

    /**
     * Filled by plan(); assemble() indexes it in step with chunks, so both lists must keep the
     * same order and size.
     */
    private List<HlsPlaylistItem> items;

    public HlsDownloader(String id, String folder, HlsMetadata metadata) {
        super(id, folder, metadata);
    }

    @Override
    protected List<Segment> plan() throws IOException {
        HlsPlaylist playlist = fetch(metadata.getUrl());
        if (playlist != null && playlist.isMaster()) {
            // Starts from the first variant and replaces it only with one of strictly higher
            // bandwidth, so on a tie the earlier variant wins.
            HlsPlaylistItem best = playlist.getItems().get(0);
            for (HlsPlaylistItem v : playlist.getItems()) {
                if (bandwidth(v) > bandwidth(best)) best = v;
            }
            // Only one level is followed; if the variant is itself a master playlist, the check
            // below throws.
            playlist = fetch(best.getUrl());
        }
        if (playlist == null || playlist.isMaster()) throw new IOException("playlist WDM can't download: " + metadata.getUrl());
        items = playlist.getItems();
        List<Segment> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Zero-padded ids such as seg-00000.ts. Start 0 and length -1 make the channel send no
            // Range header and take the size from Content-Length.
            list.add(new Segment(this, workDir, String.format("seg-%05d.ts", i), items.get(i).getUrl(), metadata.getHeaders(), 0, -1));
        }
        return list;
    }

    private static long bandwidth(HlsPlaylistItem v) {
        try {
            return Long.parseLong(v.getBandwidth());
        } catch (Exception e) {
            // A missing or non-numeric bandwidth ranks as 0.
            return 0;
        }
    }

    private HlsPlaylist fetch(String url) throws IOException {
        HttpURLConnection c = HttpChannel.connect(url, headers(), null);
        // Both the master and the media fetch write to this file, and the second replaces the
        // first.
        File file = new File(workDir, "playlist.m3u8");
        try (InputStream in = c.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            // After redirects, getURL() gives the final address, so relative segment URIs resolve
            // against where the playlist was actually served.
            return PlaylistParser.parse(file.getAbsolutePath(), c.getURL().toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void assemble(File out) throws Exception {
        File joined = new File(workDir, "joined.ts");
        // Caches each key by its URI for this assembly, so segments that share a key cause one
        // fetch of it.
        Map<String, byte[]> keys = new HashMap<>();
        try (OutputStream os = new FileOutputStream(joined)) {
            for (int i = 0; i < chunks.size(); i++) {
                // Each segment is read whole into memory before it is decrypted.
                byte[] data = Files.readAllBytes(chunks.get(i).getFile().toPath());
                HlsPlaylistItem item = items.get(i);
                String keyUrl = item.getKeyUrl();
                if (keyUrl != null) {
                    if (!keys.containsKey(keyUrl)) {
                        HttpURLConnection c = HttpChannel.connect(keyUrl, headers(), null);
                        try (InputStream in = c.getInputStream()) {
                            keys.put(keyUrl, in.readAllBytes());
                        }
                    }
                    // The key is stored on the item and read back through getKey, which returns it
                    // only for the matching URI.
                    item.setKey(keyUrl, keys.get(keyUrl));
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(item.getKey(keyUrl), "AES"),
                            new IvParameterSpec(HexFormat.of().parseHex(item.getIV(keyUrl))));
                    // doFinal also removes the PKCS5 padding, so the bytes written are the plain
                    // segment.
                    data = cipher.doFinal(data);
                }
                os.write(data);
            }
        }
        // -map 0 keeps every stream of the joined file, and -c copy remuxes without re-encoding.
        runFFmpeg("-i", joined.getAbsolutePath(), "-map", "0", "-c", "copy", "-f", container(out), out.getAbsolutePath());
    }

    @Override
    public int getType() {
        return 1002;
    }
}
