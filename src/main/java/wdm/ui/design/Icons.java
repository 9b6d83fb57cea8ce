/*
 * Turns short text path specs into cached Java2D shapes and paints them as round-capped strokes 2
 * units wide, scaled from the 24-unit grid to any box. shapes parses a glyph once and keeps the
 * list in SHAPES, so later paints reuse it. paintGlyph does the drawing for the plain icons and
 * for tile, which first fills a tinted rounded square in the kind's colour. toggle draws its
 * switch without the glyph table. The returned icons are small anonymous Icon objects whose sizes
 * are fixed when they are made.
 */
package wdm.ui.design;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Icon;

import wdm.ui.res.ColorResource;
import wdm.util.WDMUtils;

/**
 * Line glyphs drawn with Java2D on a 24-unit grid. Each glyph is written as shapes: "M x y" move,
 * "L x y" line, "C x1 y1 x2 y2 x y" curve, "Z" close, "O cx cy r" circle, "R x y w h r" rounded box.
 */
public final class Icons {

    /**
     * Maps each glyph name to its spec text; filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, String> GLYPHS = new HashMap<>();
    /**
     * Parsed shapes per glyph, filled lazily inside the synchronized shapes method.
     */
    private static final Map<String, List<Shape>> SHAPES = new HashMap<>();

    static {
        GLYPHS.put("alert", "M12 3 L22 20 L2 20 Z M12 9 L12 13 M12 17 L12 17.01");
        GLYPHS.put("archive", "R3 4 18 5 1 M5 9 L5 20 L19 20 L19 9 M10 13 L14 13");
        GLYPHS.put("arrow-left", "M19 12 L5 12 M12 19 L5 12 L12 5");
        GLYPHS.put("bolt", "M13 2 L3 14 L12 14 L11 22 L21 10 L12 10 Z");
        GLYPHS.put("check", "M20 6 L9 17 L4 12");
        GLYPHS.put("check-circle", "O12 12 10 M8 12 L11 15 L16 9");
        GLYPHS.put("chevron-down", "M6 9 L12 15 L18 9");
        GLYPHS.put("chevron-right", "M9 6 L15 12 L9 18");
        GLYPHS.put("chevron-up", "M6 15 L12 9 L18 15");
        GLYPHS.put("clock", "O12 12 10 M12 6 L12 12 L16 14");
        GLYPHS.put("cloud", "M7 19 C3 19 1.5 14 5.5 12.5 C5.5 7 13 5.5 15.5 10 C20 9 23 14 19.5 18 C19 18.7 18.5 19 18 19 Z");
        GLYPHS.put("convert", "M17 2 L21 6 L17 10 M3 11 L3 9 C3 7 5 6 7 6 L21 6 M7 22 L3 18 L7 14 M21 13 L21 15 C21 17 19 18 17 18 L3 18");
        GLYPHS.put("copy", "R9 9 13 13 2 M5 15 L4 15 C3 15 2 14 2 13 L2 4 C2 3 3 2 4 2 L13 2 C14 2 15 3 15 4 L15 5");
        GLYPHS.put("document", "M14 2 L6 2 C5 2 4 3 4 4 L4 20 C4 21 5 22 6 22 L18 22 C19 22 20 21 20 20 L20 8 Z M14 2 L14 8 L20 8 M8 13 L16 13 M8 17 L16 17");
        GLYPHS.put("download", "M21 15 L21 19 C21 20 20 21 19 21 L5 21 C4 21 3 20 3 19 L3 15 M7 10 L12 15 L17 10 M12 15 L12 3");
        GLYPHS.put("folder", "M22 19 C22 20 21 21 20 21 L4 21 C3 21 2 20 2 19 L2 5 C2 4 3 3 4 3 L9 3 L11 6 L20 6 C21 6 22 7 22 8 Z");
        GLYPHS.put("globe", "O12 12 10 M2 12 L22 12 M12 2 C15 5 16 9 16 12 C16 15 15 19 12 22 C9 19 8 15 8 12 C8 9 9 5 12 2");
        GLYPHS.put("info", "O12 12 10 M12 16 L12 12 M12 8 L12 8.01");
        GLYPHS.put("lock", "R3 11 18 11 2 M7 11 L7 7 C7 4 9 2 12 2 C15 2 17 4 17 7 L17 11");
        GLYPHS.put("minus", "M5 12 L19 12");
        GLYPHS.put("music", "M9 18 L9 5 L21 3 L21 16 O6 18 3 O18 16 3");
        GLYPHS.put("plus", "M12 5 L12 19 M5 12 L19 12");
        GLYPHS.put("program", "R2 3 20 14 2 M8 21 L16 21 M12 17 L12 21");
        GLYPHS.put("refresh", "M23 4 L23 10 L17 10 M1 20 L1 14 L7 14 M3.5 9 C5 5 9 3 13 3.5 C16 4 18 6 20.5 8.5 L23 10 "
                + "M1 14 L3.5 15.5 C6 18 8 20 11 20.5 C15 21 19 19 20.5 15");
        GLYPHS.put("search", "O11 11 8 M21 21 L16.65 16.65");
        GLYPHS.put("server", "R2 2 20 8 2 R2 14 20 8 2 M6 6 L6.01 6 M6 18 L6.01 18");
        GLYPHS.put("shield", "M12 22 C12 22 20 18 20 12 L20 5 L12 2 L4 5 L4 12 C4 18 12 22 12 22 Z");
        GLYPHS.put("star", "M12 2 L15.09 8.26 L22 9.27 L17 14.14 L18.18 21.02 L12 17.77 L5.82 21.02 L7 14.14 L2 9.27 L8.91 8.26 Z");
        GLYPHS.put("torrent", "M6 3 L6 11 C6 15 9 18 12 18 C15 18 18 15 18 11 L18 3 M6 7 L10 7 M14 7 L18 7 "
                + "M10 3 L10 11 C10 13 11 14 12 14 C13 14 14 13 14 11 L14 3 M12 21 L12 22");
        GLYPHS.put("trash", "M3 6 L21 6 M19 6 L18 20 C18 21 17 22 16 22 L8 22 C7 22 6 21 6 20 L5 6 M9 6 L9 3 L15 3 L15 6");
        GLYPHS.put("video", "R2 6 14 12 2 M16 10 L22 7 L22 17 L16 14 Z");
        GLYPHS.put("x", "M18 6 L6 18 M6 6 L18 18");
    }

    private Icons() {
    }

    /**
     * synchronized because computeIfAbsent on a HashMap is not safe from several threads. An
     * unknown glyph caches an empty list and paints nothing.
     */
    private static synchronized List<Shape> shapes(String glyph) {
        return SHAPES.computeIfAbsent(glyph, g -> {
            List<Shape> list = new ArrayList<>();
            String spec = GLYPHS.get(g);
            if (spec == null) return list;
            // Tokens are split on whitespace. A command letter may be joined to its first number,
            // as in M12, or stand alone, as in Z.
            String[] t = spec.trim().split("\\s+");
            Path2D.Double path = null;
            for (int i = 0; i < t.length;) {
                // The first character is the command, and the token is cut down to the rest. For
                // M12, cmd is M and t[i] becomes 12, so i stays on it as the first argument. For Z
                // the rest is empty, so i moves past it.
                String cmd = t[i].substring(0, 1);
                t[i] = t[i].substring(1);
                if (t[i].isEmpty()) i++;
                switch (cmd) {
                    // Each M starts a new Path2D in the list, so a spec with several M parts
                    // strokes several separate paths. L, C and Z act on the latest path and need
                    // an M before them.
                    case "M":
                        path = new Path2D.Double();
                        list.add(path);
                        path.moveTo(n(t, i), n(t, i + 1));
                        i += 2;
                        break;
                    case "L":
                        path.lineTo(n(t, i), n(t, i + 1));
                        i += 2;
                        break;
                    case "C":
                        path.curveTo(n(t, i), n(t, i + 1), n(t, i + 2), n(t, i + 3), n(t, i + 4), n(t, i + 5));
                        i += 6;
                        break;
                    case "Z":
                        path.closePath();
                        break;
                    case "O":
                        // O cx cy r becomes the circle's bounding box: O12 12 10 gives an ellipse
                        // at 2,2 measuring 20 by 20.
                        double r = n(t, i + 2);
                        list.add(new Ellipse2D.Double(n(t, i) - r, n(t, i + 1) - r, 2 * r, 2 * r));
                        i += 3;
                        break;
                    default:
                        // Any other letter, in practice R, is read as x y w h r. The arc is twice
                        // r because RoundRectangle2D takes arc diameters, so R3 4 18 5 1 has arcs
                        // of 2.
                        list.add(new RoundRectangle2D.Double(n(t, i), n(t, i + 1), n(t, i + 2), n(t, i + 3), 2 * n(t, i + 4), 2 * n(t, i + 4)));
                        i += 5;
                }
            }
            return list;
        });
    }

    private static double n(String[] t, int i) {
        return Double.parseDouble(t[i]);
    }

    /** Draws the glyph in a size × size box at (x, y). */
    public static void paintGlyph(Graphics2D g, String glyph, double x, double y, double size, Color c) {
        // Works on a copy of the Graphics so the transform, colour and stroke set here do not leak
        // back to the caller.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.translate(x, y);
        // Scaling by size/24 maps the grid to the box. For size 18 the factor is 0.75, so the
        // point 24,24 lands at x+18, y+18 and the stroke becomes 1.5 px.
        g2.scale(size / 24.0, size / 24.0);
        g2.setColor(c);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Shape s : shapes(glyph)) {
            g2.draw(s);
        }
        g2.dispose();
    }

    /** An icon of the glyph at size (scaled here); the colour is read each time it paints. */
    public static Icon get(String glyph, int size, Supplier<Color> color) {
        // The size goes through WDMUtils.getScaledInt first. The Supplier is called at each paint,
        // so a theme change shows on the next repaint.
        return icon(glyph, WDMUtils.getScaledInt(size), color);
    }

    /** An icon of the glyph at size px (already scaled). */
    public static Icon colored(String glyph, int size, Color c) {
        // The colour is captured now, so a later theme change does not recolour this icon.
        return icon(glyph, size, () -> c);
    }

    private static Icon icon(String glyph, int px, Supplier<Color> color) {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                paintGlyph((Graphics2D) g, glyph, x, y, px, color.get());
            }

            public int getIconWidth() {
                return px;
            }

            public int getIconHeight() {
                return px;
            }
        };
    }

    /**
     * muted and accent read the theme colour once, when the icon is made.
     */
    public static Icon muted(String glyph, int size) {
        return colored(glyph, size, ColorResource.getMuted());
    }

    public static Icon accent(String glyph, int size) {
        return colored(glyph, size, ColorResource.getAccent());
    }

    /** The colour of a kind of file: document, program, video, music, archive, torrent, other. */
    public static Color kindColor(String kind) {
        // Any kind not listed, "other" included, falls through to the grey default.
        switch (kind) {
            case "document": return new Color(0x2F6FEB);
            case "program": return new Color(0x1E9E5A);
            case "video": return new Color(0x7A4FE0);
            case "music": return new Color(0xD9468C);
            case "archive": return new Color(0xD98A06);
            case "torrent": return new Color(0x0E9AA7);
            default: return new Color(0x5D6878);
        }
    }

    /** A rounded tile in the kind's colour holding its glyph. */
    public static Icon tile(String kind, int size) {
        Color c = kindColor(kind);
        // A kind with no glyph of that name, e.g. other, is drawn with the document glyph.
        String glyph = GLYPHS.containsKey(kind) ? kind : "document";
        return new Icon() {
            public void paintIcon(Component comp, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(ColorResource.alpha(c, 36));
                // An arc of half the size gives corners whose radius is a quarter of the tile.
                g2.fill(new RoundRectangle2D.Double(x, y, size, size, size * 0.5, size * 0.5));
                g2.dispose();
                // The glyph takes 55% of the tile and is centred: for size 40, s is 22 and the
                // offset is 9 on each side.
                double s = size * 0.55;
                // The original Graphics is passed because the copy was already disposed;
                // paintGlyph makes its own copy.
                paintGlyph((Graphics2D) g, glyph, x + (size - s) / 2, y + (size - s) / 2, s, c);
            }

            public int getIconWidth() {
                return size;
            }

            public int getIconHeight() {
                return size;
            }
        };
    }

    /** A switch: a pill, accent and knob right when on, grey and knob left when off. */
    public static Icon toggle(boolean on, int w, int h) {
        return new Icon() {
            public void paintIcon(Component comp, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(on ? ColorResource.getAccent() : ColorResource.getBorderStrong());
                // An arc equal to h makes both ends full semicircles.
                g2.fill(new RoundRectangle2D.Double(x, y, w, h, h, h));
                // The knob is h-4 across with a 2 px margin. For w 36 and h 20 it is 16 wide, at
                // x+2 when off and at x+18 when on.
                double k = h - 4;
                g2.setColor(Color.WHITE);
                g2.fill(new Ellipse2D.Double(on ? x + w - k - 2 : x + 2, y + 2, k, k));
                g2.dispose();
            }

            public int getIconWidth() {
                return w;
            }

            public int getIconHeight() {
                return h;
            }
        };
    }
}
