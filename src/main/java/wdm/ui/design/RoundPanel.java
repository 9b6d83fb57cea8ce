/*
 * Paints the panel as a filled rounded rectangle in the colour of its Tone, adds an optional
 * outline, then lets JPanel paint as usual. Tone, radius and border flag are set in the
 * constructor, and only the tone can change later, which repaints at once. Fill and border colours
 * are read from ColorResource on every paint, so new theme colours appear on the next repaint.
 */
package wdm.ui.design;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import wdm.ui.res.ColorResource;

/**
 * Panel-kartochka so skruglennymi uglami: anti-aliased zalivka tonom temy i opcional'naya obvodka.
 */
public class RoundPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public enum Tone { SURFACE, SURFACE2, SIDEBAR, BG, ACCENT_SOFT }

    private Tone tone;
    private int radius;
    private boolean bordered;

    public RoundPanel(LayoutManager lm, Tone tone, int radius, boolean bordered) {
        super(lm);
        this.tone = tone;
        this.radius = radius;
        this.bordered = bordered;
        // Because the panel is non-opaque, Swing paints the parent behind it, so the area outside
        // the rounded corners shows the parent. super.paintComponent also leaves its background
        // unfilled.
        setOpaque(false); // sobstvennaya zalivka v paintComponent
    }

    public RoundPanel(LayoutManager lm) { this(lm, Tone.SURFACE, 14, true); }

    public void setTone(Tone t) { this.tone = t; repaint(); }

    /**
     * SURFACE and any tone not listed fall through to the default surface colour.
     */
    private Color fill() {
        switch (tone) {
            case SURFACE2: return ColorResource.getSurface2();
            case SIDEBAR:  return ColorResource.getSidebar();
            case BG:       return ColorResource.getBg();
            case ACCENT_SOFT: return ColorResource.getAccentSoft();
            default:       return ColorResource.getSurface();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy of the Graphics so the hints Draw.aa sets do not carry over to the
        // original g, which super.paintComponent and the children use.
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        double r = Draw.px(radius);
        Draw.fillRound(g2, fill(), 0, 0, getWidth(), getHeight(), r);
        if (bordered) Draw.borderRound(g2, ColorResource.getBorderColor(), 0, 0, getWidth(), getHeight(), r);
        g2.dispose();
        // Runs after the custom fill; on a non-opaque panel it does not paint over it.
        super.paintComponent(g);
    }
}
