/*
 * Static helpers for custom painting: aa switches a Graphics2D to anti-aliased, quality rendering
 * and returns it for chaining, rr builds a rounded rectangle from a corner radius, and the fill,
 * border, focus-ring and shadow helpers paint with those shapes. The helpers change the colour
 * and, where they stroke, the stroke of the graphics they are given and leave them changed, so
 * callers that need the earlier state should pass a copy, as NavItem does with g.create().
 */
package wdm.ui.design;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import wdm.util.WDMUtils;

/** Small hand-drawing helpers with anti-aliasing baked in. */
public final class Draw {

    private Draw() {}

    /** Scales a logical pixel value by the current UI zoom. */
    public static int px(int v) {
        return WDMUtils.getScaledInt(v);
    }

    public static Graphics2D aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g;
    }

    public static Shape rr(double x, double y, double w, double h, double r) {
        // RoundRectangle2D takes the arc width and height, which are diameters, so the radius is
        // doubled: r = 10 gives arcs of 20 by 20.
        return new RoundRectangle2D.Double(x, y, w, h, r * 2, r * 2);
    }

    public static void fillRound(Graphics2D g, Color c, double x, double y, double w, double h, double r) {
        g.setColor(c);
        g.fill(rr(x, y, w, h, r));
    }

    public static void borderRound(Graphics2D g, Color c, double x, double y, double w, double h, double r) {
        g.setColor(c);
        g.setStroke(new BasicStroke(1f));
        // Moving the shape in by half a pixel and shrinking it by one keeps the 1-pixel stroke on
        // pixel centres inside the bounds, so it is neither clipped nor blurred; the radius
        // shrinks by 0.5 to match and does not go below 0.
        g.draw(rr(x + 0.5, y + 0.5, w - 1, h - 1, Math.max(0, r - 0.5)));
    }

    /** A 3px translucent focus ring around a rounded rect. */
    public static void focusRing(Graphics2D g, Color accent, double x, double y, double w, double h, double r) {
        // Alpha 70 of 255 keeps the accent hue but lets what lies behind it show through.
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 70));
        g.setStroke(new BasicStroke(3f));
        g.draw(rr(x + 0.5, y + 0.5, w - 1, h - 1, r));
    }

    /** A soft drop shadow drawn UNDER a rounded panel. */
    public static void shadow(Graphics2D g, double x, double y, double w, double h, double r,
                               int size, int maxAlpha) {
        for (int i = size; i >= 1; i--) {
            // Example with size 3 and maxAlpha 40: i = 3 gives 40 × (1 − 3/4) / 3 × 1.6 = 5, i = 2
            // gives 10 and i = 1 gives 16, so the outer layers are faintest and the overlapping
            // fills grow darker toward the panel edge.
            int a = (int) (maxAlpha * (1.0 - (double) i / (size + 1)) / size * 1.6);
            g.setColor(new Color(0, 0, 0, Math.max(0, Math.min(255, a))));
            // Each layer grows by i on every side and is shifted down by size/3, so the shadow
            // reaches further below the panel than above it.
            g.fill(rr(x - i, y - i + size / 3.0, w + 2 * i, h + 2 * i, r + i));
        }
    }
}
