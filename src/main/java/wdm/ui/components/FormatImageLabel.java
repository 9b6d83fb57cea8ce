/*
 * Paints a rounded tile with an accent gradient, a faint convert glyph near the top-right corner
 * and, when a format string is set, that string in large uppercase white text at the bottom-left.
 * setFormat stores the string and repaints.
 */
package wdm.ui.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JLabel;

import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.Logger;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;

public class FormatImageLabel extends JLabel {
	private static final long serialVersionUID = -7575672895109288082L;
	String format;

	public FormatImageLabel(final int scaleFactor, final Icon icon) {
	}

	public void setFormat(String ext) {
		this.format = ext;
		repaint();
	}

    @Override
    protected void paintComponent(Graphics g) {
         // Any Throwable raised while painting is logged, so the failure does not propagate from
         // paintComponent.
         try {
              paintLabel(g);
         } catch (Throwable t) {
              Logger.log(t);
         }
    }

    private void paintLabel(Graphics g) {
        // Draws on a copy of the Graphics, disposed at the end, so antialiasing and paint changes
        // stay out of the caller's context.
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        int w = getWidth();
        int h = getHeight();
        // Accent gradient block with the format extension drawn on it
        // and a small convert glyph as a logo.
        g2.setPaint(new GradientPaint(0, 0, ColorResource.getAccent(),
                w, h, ColorResource.mix(ColorResource.getAccent(), ColorResource.getInfo(), 0.55f)));
        g2.fill(Draw.rr(0, 0, w, h, WDMUtils.getScaledInt(16)));
        // Faint conversion glyph in the corner
        Icons.paintGlyph(g2, "convert",
                w - WDMUtils.getScaledInt(46), WDMUtils.getScaledInt(12),
                WDMUtils.getScaledInt(30),
                ColorResource.alpha(Color.WHITE, 120));
        // A null, empty or blank format draws only the tile and the glyph.
        if (!StringUtils.isNullOrEmptyOrBlank(format)) {
            g2.setFont(FontResource.get(3, 34f));
            String t = format.toUpperCase();
            g2.setColor(Color.WHITE);
            g2.drawString(t, WDMUtils.getScaledInt(18), h - WDMUtils.getScaledInt(20));
        }
        g2.setFont(new Font("SansSerif", Font.PLAIN, 1));
        g2.dispose();
    }
    
}
