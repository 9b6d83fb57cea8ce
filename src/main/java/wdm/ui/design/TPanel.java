/*
 * Fills the whole panel with a theme colour chosen by its Tone. After the children are painted, it
 * draws one-pixel lines in the border colour along each edge switched on through edges().
 * getBackground resolves the colour from ColorResource on every call, so paintComponent and
 * anything else asking for the background always get the current theme colour. edges returns the
 * panel itself, so it can be chained onto the constructor.
 */
package wdm.ui.design;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import wdm.ui.res.ColorResource;

/**
 * JPanel s tonal'noj zalivkoj iz temy.
 *
 * <p>Tonkie linii po krayam — {@link #edges(boolean,boolean,boolean,boolean)}.</p>
 */
public class TPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public enum Tone { BG, SIDEBAR, SURFACE, SURFACE2 }

    private Tone tone;
    private boolean edgeRight, edgeBottom, edgeTop, edgeLeft;

    public TPanel(LayoutManager lm, Tone tone) {
        super(lm);
        this.tone = tone;
        // Opaque is correct here because paintComponent covers every pixel with fillRect.
        setOpaque(true);
    }

    /**
     * Vklyuchit' tonkie linii (1px, cvet obvodki temy) po krayam panel'i.
     */
    public TPanel edges(boolean top, boolean right, boolean bottom, boolean left) {
        this.edgeTop = top; this.edgeRight = right;
        this.edgeBottom = bottom; this.edgeLeft = left;
        return this;
    }

    @Override
    public Color getBackground() {
        // JPanel's constructor can ask for the background before tone is assigned, so a null tone
        // returns the Swing value.
        if (tone == null) return super.getBackground();
        switch (tone) {
            case SIDEBAR:  return ColorResource.getSidebar();
            case SURFACE:  return ColorResource.getSurface();
            case SURFACE2: return ColorResource.getSurface2();
            default:       return ColorResource.getBg();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // super is not called: this fill replaces the UI delegate's background painting.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void paintChildren(Graphics g) {
        // Edge lines are drawn after the children, so they stay visible over children that reach
        // the panel edge.
        super.paintChildren(g);
        g.setColor(ColorResource.getBorderColor());
        // Each line lies on the last or first pixel row or column; for a width of 200 the right
        // line is at x 199.
        if (edgeRight)  g.fillRect(getWidth() - 1, 0, 1, getHeight());
        if (edgeBottom) g.fillRect(0, getHeight() - 1, getWidth(), 1);
        if (edgeTop)    g.fillRect(0, 0, getWidth(), 1);
        if (edgeLeft)   g.fillRect(0, 0, 1, getHeight());
    }
}
