/*
 * Tooltip delegate that replaces the rectangular background with a rounded, outlined box in the
 * hover surface color, then lets the basic delegate draw the text on top with padding, font and
 * color set at install.
 */
package wdm.ui.laf;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import wdm.ui.design.Draw;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

public class WDMToolTipUI extends BasicToolTipUI {
  public static ComponentUI createUI(JComponent c){ return new WDMToolTipUI(); }
  @Override public void installUI(JComponent c){
    super.installUI(c);
    // Non-opaque, so the standard update step does not fill the whole rectangle and the rounded
    // corners stay see-through.
    c.setOpaque(false);
    c.setBorder(new EmptyBorder(Draw.px(6), Draw.px(10), Draw.px(6), Draw.px(10)));
    c.setFont(FontResource.getSmallMediumFont());
    c.setForeground(ColorResource.getText());
  }
  @Override public void paint(Graphics g, JComponent c){
    // Drawing uses a copied Graphics that is disposed before super.paint, so the antialiasing
    // setting does not carry over into the text drawing.
    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
    Draw.fillRound(g2, ColorResource.getSurfaceHover(), 0.0,0.0,c.getWidth(),c.getHeight(), Draw.px(8));
    Draw.borderRound(g2, ColorResource.getBorderStrong(), 0.0,0.0,c.getWidth(),c.getHeight(), Draw.px(8));
    g2.dispose();
    super.paint(g,c);
  }
}
