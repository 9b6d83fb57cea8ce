/*
 * Paints a sidebar entry itself: a rounded background chosen by the danger, selected or hover
 * state, a glyph, a label shortened with an ellipsis to fit, and an optional count pill on the
 * right. Mouse enter, exit, press and release update the hover and pressed flags. A release counts
 * as a click only if the press started here and the pointer is still inside, and then each
 * registered ActionListener gets an ActionEvent whose command is the component's name.
 * setSelected, setCount and setDanger repaint only when the value actually changes.
 */
package wdm.ui.design;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

/** Sidebar navigation item: icon + label, with a selected/hover/danger state. */
public class NavItem extends JComponent {

    private static final long serialVersionUID = 1L;

    private String glyph;
    private String text;
    private boolean selected;
    private boolean hover;
    private boolean pressed;
    private boolean danger;
    /**
     * Any value below 0 hides the pill, while 0 shows a pill with "0".
     */
    private int count = -1; // -1 = no pill
    private final List<ActionListener> listeners = new ArrayList<>();

    public NavItem(String name, String glyph, String text) {
        this.glyph = glyph;
        this.text = text;
        setName(name);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Not focusable, so clicking the item never takes keyboard focus.
        setFocusable(false);

        MouseAdapter ma = new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            // Leaving clears pressed, so pressing inside, dragging out, coming back and releasing
            // fires nothing.
            @Override public void mouseExited(MouseEvent e) { hover = false; pressed = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) { pressed = true; repaint(); }
            @Override
            public void mouseReleased(MouseEvent e) {
                boolean fire = pressed && hover;
                pressed = false;
                repaint();
                if (fire && isEnabled()) {
                    ActionEvent ae = new ActionEvent(NavItem.this, ActionEvent.ACTION_PERFORMED, getName());
                    // Listeners are called from a copy of the list, so a listener that adds
                    // another listener during dispatch causes no ConcurrentModificationException.
                    for (ActionListener l : new ArrayList<>(listeners)) {
                        l.actionPerformed(ae);
                    }
                }
            }
        };
        addMouseListener(ma);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void setSelected(boolean s) {
        if (selected != s) {
            selected = s;
            repaint();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setGlyph(String g) {
        this.glyph = g;
        repaint();
    }

    public void setText(String t) {
        this.text = t;
        revalidate();
        repaint();
    }

    public String getText() {
        return text;
    }

    public void setCount(int c) {
        if (count != c) {
            count = c;
            repaint();
        }
    }

    /** danger=true renders the item in the danger colour. */
    public void setDanger(boolean d) {
        if (danger != d) {
            danger = d;
            repaint();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // The preferred size is fixed at 200 by 34 whatever the text, so a long label is
        // ellipsized when painted instead of widening the item.
        return new Dimension(Draw.px(200), Draw.px(34));
    }

    @Override
    public Dimension getMaximumSize() {
        // The width may stretch to fill a BoxLayout column while the height stays at 34.
        return new Dimension(Integer.MAX_VALUE, Draw.px(34));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Painting on a copy keeps the colour, font and hints changed here from leaking into other
        // painting, and the copy is disposed at the end.
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        int w = getWidth();
        int h = getHeight();

        // danger takes precedence over selected, and selected over hover; when none is set, no
        // background is drawn.
        if (danger) {
            Draw.fillRound(g2, ColorResource.alpha(ColorResource.getDanger(), hover ? 46 : 28), 0, 0, w, h, Draw.px(10));
            Draw.borderRound(g2, ColorResource.alpha(ColorResource.getDanger(), 95), 0, 0, w, h, Draw.px(10));
        } else if (selected) {
            Draw.fillRound(g2, ColorResource.getAccentSoft(), 0, 0, w, h, Draw.px(10));
        } else if (hover) {
            Draw.fillRound(g2, ColorResource.getSurfaceHover(), 0, 0, w, h, Draw.px(10));
        }

        Color fg = danger ? ColorResource.getDanger()
                : selected ? ColorResource.getAccentText()
                : hover ? ColorResource.getText() : ColorResource.getMuted();

        int gs = Draw.px(18);
        Icons.paintGlyph(g2, glyph, Draw.px(12), (h - gs) / 2.0, gs, fg);

        g2.setFont(selected || danger ? FontResource.getBoldFont() : FontResource.getMediumFont());
        g2.setColor(fg);
        FontMetrics fm = g2.getFontMetrics();
        // The text starts after a 12-pixel left pad, the 18-pixel glyph and an 11-pixel gap, all
        // scaled; maxW keeps 12 pixels free on the right, plus 34 for the pill when a count is
        // shown.
        int tx = Draw.px(12) + gs + Draw.px(11);
        int maxW = w - tx - Draw.px(12) - (count >= 0 ? Draw.px(34) : 0);
        String t = ellipsize(text, fm, maxW);
        g2.drawString(t, tx, (h - fm.getHeight()) / 2 + fm.getAscent());

        if (count >= 0) {
            // Counts above 999 are shown as "999+".
            String c = count > 999 ? "999+" : Integer.toString(count);
            g2.setFont(FontResource.getSmallMediumFont());
            FontMetrics cf = g2.getFontMetrics();
            // The pill is at least 22 pixels wide, or the text width plus 6 pixels on each side if
            // that is wider; a radius of half its height makes its ends fully round.
            int bw = Math.max(Draw.px(22), cf.stringWidth(c) + Draw.px(12));
            int bh = Draw.px(20);
            int bx = w - bw - Draw.px(10);
            int by = (h - bh) / 2;
            Draw.fillRound(g2, selected ? ColorResource.alpha(ColorResource.getAccent(), 60) : ColorResource.getSurfaceHover(),
                    bx, by, bw, bh, bh / 2.0);
            g2.setColor(selected ? ColorResource.getAccentText() : ColorResource.getMuted());
            g2.drawString(c, bx + (bw - cf.stringWidth(c)) / 2, by + (bh - cf.getHeight()) / 2 + cf.getAscent());
        }
        g2.dispose();
    }

    static String ellipsize(String s, FontMetrics fm, int maxW) {
        // Null becomes an empty string, and text that fits is returned unchanged.
        if (s == null || fm.stringWidth(s) <= maxW) {
            return s == null ? "" : s;
        }
        String e = "\u2026";
        int n = s.length();
        // Characters are dropped from the end until the prefix plus the ellipsis fits, but at
        // least one character is kept even if that still overflows, so a very narrow item shows
        // the first letter and the ellipsis.
        while (n > 1 && fm.stringWidth(s.substring(0, n) + e) > maxW) {
            n--;
        }
        return s.substring(0, n) + e;
    }
}
