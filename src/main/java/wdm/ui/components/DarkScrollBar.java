/*
 * Makes a vertical or horizontal scroll bar whose look comes from an anonymous BasicScrollBarUI
 * set in the constructor. Both arrow buttons are replaced by zero-size buttons, so the thumb can
 * use the whole length. The track paints nothing. The thumb is a rounded bar, inset by a small
 * padding, whose colour changes while the pointer is over it.
 */
package wdm.ui.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

import wdm.ui.design.Draw;
import wdm.ui.res.ColorResource;

/** A thin scroll bar: a rounded thumb on a clear track, no arrow buttons. */
public class DarkScrollBar extends JScrollBar {

    public DarkScrollBar(int orientation) {
        super(orientation);
        setOpaque(false);
        // Only the thickness is fixed; the other dimension is 0 and is left to the scroll pane's
        // layout.
        setPreferredSize(orientation == VERTICAL ? new Dimension(Draw.px(10), 0) : new Dimension(0, Draw.px(10)));
        setUI(new BasicScrollBarUI() {
            @Override
            protected JButton createDecreaseButton(int o) {
                return none();
            }

            @Override
            protected JButton createIncreaseButton(int o) {
                return none();
            }

            private JButton none() {
                JButton b = new JButton();
                // A zero preferred size lets the basic UI give the buttons no room while it still
                // has button objects to hold.
                b.setPreferredSize(new Dimension(0, 0));
                return b;
            }

            @Override
            protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
            }

            @Override
            protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // An empty thumb rectangle is skipped, since subtracting the padding from it would
                // give negative sizes.
                if (r.isEmpty()) return;
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                int pad = Draw.px(2);
                // If pad is 2 and the thumb is 10 by 80, the pill is 6 by 76 with radius 3 (half
                // the shorter side), so both ends are fully round.
                int w = r.width - 2 * pad, h = r.height - 2 * pad;
                Draw.fillRound(g2, isThumbRollover() ? ColorResource.getFaint() : ColorResource.getBorderStrong(),
                        r.x + pad, r.y + pad, w, h, Math.min(w, h) / 2.0);
                g2.dispose();
            }
        });
    }
}
