/*
 * Turns a browser id into a square Swing icon of a given pixel size, drawn from the bundled PNG at
 * /icons/browsers/<id>.png. When the id is null or the image is missing or unreadable, the accent
 * "globe" icon is used instead. Two concurrent maps hold the work: decoded source images keyed by
 * the lower-cased id, and finished icons keyed by id and size.
 */
package wdm.ui.design;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Browser icons (the PNGs in icons/browsers) as cached Swing icons.
 */
public final class BrowserIcons {

    private BrowserIcons() {}

    /**
     * The key is the lower-cased id, a colon and the size, so "Abc" at 16 gives "abc:16"; fallback
     * globe icons are stored here too, so a missing PNG is looked up only once for each size.
     */
    private static final Map<String, Icon> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, BufferedImage> BASE_IMAGES = new ConcurrentHashMap<>();

    /** Returns the icon for the given browser id at the requested pixel size. */
    public static Icon get(String browserId, int size) {
        // A null id is never cached and gets a new globe lookup on each call.
        if (browserId == null) {
            return Icons.accent("globe", size);
        }
        String key = browserId.toLowerCase() + ":" + size;
        Icon cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        BufferedImage base = loadBaseImage(browserId.toLowerCase());
        if (base == null) {
            Icon fallback = Icons.accent("globe", size);
            CACHE.put(key, fallback);
            return fallback;
        }
        // The source PNG is redrawn with bilinear interpolation into a new ARGB image of exactly
        // size by size pixels, so a non-square source is stretched to a square.
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g2 = scaled.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(base, 0, 0, size, size, null);
        g2.dispose();
        Icon icon = new ImageIcon(scaled);
        CACHE.put(key, icon);
        return icon;
    }

    private static BufferedImage loadBaseImage(String id) {
        BufferedImage img = BASE_IMAGES.get(id);
        if (img != null) {
            return img;
        }
        try {
            String path = "/icons/browsers/" + id + ".png";
            URL res = BrowserIcons.class.getResource(path);
            // A missing resource, an undecodable image or any exception returns null without
            // caching, so another size for the same id tries to load it again.
            if (res == null) {
                return null;
            }
            img = ImageIO.read(res);
            if (img == null) {
                return null;
            }
            BASE_IMAGES.put(id, img);
            return img;
        } catch (Exception e) {
            return null;
        }
    }
}
