/*
 * Resolves a magnet link into a saved .torrent file. fetch parses the link's query for the info
 * hash, display name and trackers, and gathers peers from x.pe parameters and from announcing to
 * each HTTP tracker. It then tries peers in order until metadataFrom gets the info dictionary from
 * one of them. The bytes are kept only when their SHA-1 equals the hash, and save wraps them with
 * the trackers into a bencoded dictionary. One deadline, set once, bounds both the peer loop and
 * each peer's read loop, and the caller's stopped flag is checked before each peer.
 */
package wdm.downloaders.torrent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.turn.ttorrent.bcodec.BDecoder;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.bcodec.BEncoder;

import wdm.util.Logger;
import wdm.util.WDMUtils;

/**
 * Turns a magnet link into a .torrent: peers come from the link's x.pe addresses and from its
 * HTTP trackers; the torrent's info dictionary is asked for with the extension protocol (BEP 10)
 * and ut_metadata (BEP 9), checked against the info hash, and saved with the link's trackers as
 * announce list.
 */
public final class MagnetFetcher {

    /**
     * Size of one ut_metadata piece; piece i starts at byte i * PIECE of the info dictionary, and
     * the last piece may be shorter.
     */
    private static final int PIECE = 16384;
    /** The whole fetch gives up after this long. */
    private static final long DEADLINE_MS = 60_000;

    private MagnetFetcher() {
    }

    /** The .torrent written into folder, or null when no peer gave the metadata in time. */
    public static File fetch(String magnet, File folder, BooleanSupplier stopped) {
        try {
            byte[] hash = null;
            String name = null;
            List<String> trackers = new ArrayList<>();
            // The LinkedHashSet keeps the x.pe peers first and drops any tracker peer already
            // listed, so each address is tried at most once.
            Set<InetSocketAddress> peers = new LinkedHashSet<>(exactPeers(magnet));
            // Everything after the first '?' is split on '&'; with no '?' indexOf gives -1, so the
            // whole string is parsed.
            for (String part : magnet.substring(magnet.indexOf('?') + 1).split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String k = part.substring(0, eq), v = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                // Only urn:btih values are used, with their 9-character prefix cut off, and a
                // later one replaces an earlier one. Keys starting with tr, such as tr or tr.1,
                // each add a tracker.
                if (k.equals("xt") && v.startsWith("urn:btih:")) hash = infoHash(v.substring(9));
                else if (k.equals("dn")) name = v;
                else if (k.startsWith("tr")) trackers.add(v);
            }
            // Without a BitTorrent info hash there is nothing to ask peers for.
            if (hash == null) return null;
            // A 20-byte peer id: the 8-character prefix plus 12 hex digits from 6 random bytes.
            byte[] peerId = ("-WD0100-" + HexFormat.of().formatHex(new SecureRandom().generateSeed(6))).getBytes(StandardCharsets.US_ASCII);
            // The deadline is taken before announcing; tracker calls rely on their own connect and
            // read timeouts and are not cut short by it.
            long deadline = System.currentTimeMillis() + DEADLINE_MS;
            for (String tr : trackers) {
                // startsWith("http") admits both http and https; trackers of other schemes are not
                // asked but still go into the saved announce list.
                if (tr.startsWith("http")) peers.addAll(announce(tr, hash, peerId));
            }
            for (InetSocketAddress peer : peers) {
                if (stopped.getAsBoolean() || System.currentTimeMillis() > deadline) break;
                try {
                    byte[] info = metadataFrom(peer, hash, peerId, deadline);
                    // Data whose SHA-1 differs from the info hash is dropped and the next peer is
                    // tried.
                    if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(info), hash)) continue;
                    // The file is named after dn, or after the 40 hex digits of the hash when the
                    // link has no name.
                    return save(info, trackers, folder, name != null ? name : HexFormat.of().formatHex(hash));
                } catch (Exception e) {
                    // A failure with one peer is only logged, and the loop moves on to the next.
                    Logger.log("metadata from " + peer + ": " + e);
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    /** The link's x.pe peer addresses. */
    static List<InetSocketAddress> exactPeers(String magnet) {
        List<InetSocketAddress> list = new ArrayList<>();
        for (String part : magnet.substring(magnet.indexOf('?') + 1).split("&")) {
            int eq = part.indexOf('=');
            // An x.pe value that does not parse as host:port throws out of here, and fetch's outer
            // catch then returns null.
            if (eq > 0 && part.startsWith("x.pe")) list.add(address(URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)));
        }
        return list;
    }

    /** The info hash from 40 hex digits or 32 base32 characters. */
    static byte[] infoHash(String s) {
        // Exactly 40 characters are read as hex; anything else is decoded as base32, where 32
        // characters give 160 bits, that is 20 bytes.
        if (s.length() == 40) return HexFormat.of().parseHex(s);
        byte[] out = new byte[20];
        long buffer = 0;
        int bits = 0, n = 0;
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            // Base32 maps A–Z to 0–25 and 2–7 to 26–31; for '7', '7' - '2' + 26 = 31.
            buffer = (buffer << 5) | (c >= 'A' ? c - 'A' : c - '2' + 26);
            bits += 5;
            if (bits >= 8) {
                // Each time 8 or more bits are buffered, the top 8 become one byte and the rest
                // stay. After 8 characters (40 bits), 5 bytes are out and bits is back to 0.
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    private static InetSocketAddress address(String hostPort) {
        // The last colon is used, so an address such as [::1]:6881 splits at the port; the
        // brackets are then stripped.
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon).replaceAll("[\\[\\]]", ""), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private static String bytesParam(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so URL-encoding turns every byte that is not
        // URL-safe into one %XX escape.
        return URLEncoder.encode(new String(b, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
    }

    /** The peers an HTTP tracker gives for the hash (compact or dictionary form). */
    private static List<InetSocketAddress> announce(String tracker, byte[] hash, byte[] peerId) {
        List<InetSocketAddress> list = new ArrayList<>();
        try {
            // left=1 reports that data is still needed, so the tracker hands out peers; compact=1
            // asks for the 6-bytes-per-peer form that is read below.
            String url = tracker + (tracker.contains("?") ? "&" : "?") + "info_hash=" + bytesParam(hash) + "&peer_id=" + bytesParam(peerId)
                    + "&port=6881&uploaded=0&downloaded=0&left=1&compact=1&event=started";
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            Map<String, BEValue> answer;
            try (InputStream in = c.getInputStream()) {
                answer = BDecoder.bdecode(in).getMap();
            }
            BEValue peers = answer.get("peers");
            if (peers == null) return list;
            if (peers.getValue() instanceof byte[]) {
                byte[] b = peers.getBytes();
                for (int i = 0; i + 6 <= b.length; i += 6) {
                    String ip = (b[i] & 255) + "." + (b[i + 1] & 255) + "." + (b[i + 2] & 255) + "." + (b[i + 3] & 255);
                    list.add(new InetSocketAddress(ip, ((b[i + 4] & 255) << 8) | (b[i + 5] & 255)));
                }
            } else {
                for (BEValue p : peers.getList()) {
                    list.add(new InetSocketAddress(p.getMap().get("ip").getString(), p.getMap().get("port").getInt()));
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever peers were already added are still returned, so
            // one bad tracker does not end the fetch.
            Logger.log("announce to " + tracker + ": " + e);
        }
        return list;
    }

    /** The info dictionary from one peer: handshake, extension handshake, then every metadata piece. */
    static byte[] metadataFrom(InetSocketAddress peer, byte[] hash, byte[] peerId, long deadline) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(peer, 5000);
            s.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] reserved = new byte[8];
            // Bit 0x10 of reserved byte 5 announces the extension protocol. In the peer's 68-byte
            // handshake (1 + 19 + 8 + 20 + 20), the same byte is at offset 20 + 5 = 25.
            reserved[5] = 0x10;
            out.writeByte(19);
            out.write("BitTorrent protocol".getBytes(StandardCharsets.US_ASCII));
            out.write(reserved);
            out.write(hash);
            out.write(peerId);
            out.flush();
            byte[] theirs = new byte[68];
            in.readFully(theirs);
            if ((theirs[25] & 0x10) == 0) throw new IOException("no extension protocol");
            // Some peers take nothing more until they have answered the handshake.
            sendExtended(out, 0, Map.of("m", new BEValue(Map.of("ut_metadata", new BEValue(1)))));
            // The id the peer wants for ut_metadata requests, learnt from its extension handshake;
            // it stays -1 until then.
            int theirId = -1;
            byte[] metadata = null;
            int received = 0;
            while (System.currentTimeMillis() < deadline) {
                // Each message is a 4-byte length and then the body, and length 0 is a keep-alive.
                // readInt can block up to the 10 s socket timeout, so the deadline is only checked
                // between messages.
                int len = in.readInt();
                if (len == 0) continue;
                byte[] msg = new byte[len];
                in.readFully(msg);
                // Only extended messages (id 20) count; others such as bitfield or have are read
                // and dropped. Byte 1 is the extended id, and the bencoded dictionary starts at
                // byte 2.
                if (msg[0] != 20) continue;
                ByteArrayInputStream body = new ByteArrayInputStream(msg, 2, len - 2);
                Map<String, BEValue> dict = BDecoder.bdecode(body).getMap();
                // Extended id 0 is the peer's handshake, which gives its ut_metadata id and the
                // total size; every piece is then requested at once. For 40000 bytes, pieces 0, 1
                // and 2 are requested.
                if (msg[1] == 0) {
                    BEValue m = dict.get("m");
                    if (m == null || m.getMap().get("ut_metadata") == null || dict.get("metadata_size") == null) {
                        throw new IOException("no ut_metadata");
                    }
                    theirId = m.getMap().get("ut_metadata").getInt();
                    metadata = new byte[dict.get("metadata_size").getInt()];
                    for (int i = 0; i * PIECE < metadata.length; i++) {
                        sendExtended(out, theirId, Map.of("msg_type", new BEValue(0), "piece", new BEValue(i)));
                    }
                } else if (msg[1] == 1 && metadata != null) {
                    // msg_type 1 is data; anything else, such as a reject (2), fails this peer.
                    if (dict.get("msg_type").getInt() != 1) throw new IOException("metadata refused");
                    int piece = dict.get("piece").getInt();
                    // After bdecode the stream sits just past the dictionary, so the rest of the
                    // message is the piece's raw bytes.
                    byte[] data = body.readAllBytes();
                    // The copy is capped at the room left from the piece's offset, so a long last
                    // piece stops at the array's end.
                    System.arraycopy(data, 0, metadata, piece * PIECE, Math.min(data.length, metadata.length - piece * PIECE));
                    received += data.length;
                    // Completion is judged by the total byte count, not by which piece numbers
                    // arrived.
                    if (received >= metadata.length) return metadata;
                }
            }
            throw new IOException("metadata not complete in time");
        }
    }

    private static void sendExtended(DataOutputStream out, int id, Map<String, BEValue> dict) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        BEncoder.bencode(dict, b);
        // The length prefix counts the id byte 20 and the extended id byte as well as the bencoded
        // dictionary.
        out.writeInt(b.size() + 2);
        out.writeByte(20);
        out.writeByte(id);
        b.writeTo(out);
        out.flush();
    }

    /** The .torrent: the link's trackers as announce and announce-list, and the info dictionary as received. */
    private static File save(byte[] info, List<String> trackers, File folder, String name) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // The dictionary is written by hand so that info holds the exact received bytes. The keys
        // go in the sorted order bencoding needs: announce, announce-list, info.
        t.write('d');
        if (!trackers.isEmpty()) {
            BEncoder.bencode("announce", t);
            BEncoder.bencode(trackers.get(0), t);
            List<BEValue> tiers = new ArrayList<>();
            // Each tracker becomes its own tier holding one tracker.
            for (String tr : trackers) tiers.add(new BEValue(List.of(new BEValue(tr))));
            BEncoder.bencode("announce-list", t);
            BEncoder.bencode(tiers, t);
        }
        BEncoder.bencode("info", t);
        t.write(info);
        t.write('e');
        folder.mkdirs();
        // The name passes through createSafeFileName before .torrent is appended; Files.write
        // replaces an existing file of that name.
        File f = new File(folder, WDMUtils.createSafeFileName(name) + ".torrent");
        Files.write(f.toPath(), t.toByteArray());
        return f;
    }
}
