/*
 * Static helpers that text-field UI delegates share. install is called once when the delegate is
 * installed; paintBackground, paintLeadingIcon and paintPlaceholder are called while the field
 * paints. paintBackground draws a rounded filled box with a border, and on focus an accent ring.
 * The icon and placeholder come from the "wdm.leadingIcon" and "wdm.placeholder" client
 * properties, which are read on every paint. The class keeps no state between calls.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JSpinner;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

/**
 * Obshchie ustanovka i otrisovka tekstovyh polej: skruglennoe zakrashennoe pole,
 * accent-kol'co pri fokuse, ikonka sleva, placeholder.
 */
final class FieldPaint {

    /**
     * The private constructor blocks instances; the class only serves the static helpers.
     */
    private FieldPaint() {}

    /** Bazovaya ustanovka komponenta: bez fona Swing, shrift, cveta teksta, kursora i vydeleniya. */
    static void install(JTextComponent c) {
        c.setOpaque(false);
        // A border the application set is kept; only a missing or look-and-feel border is
        // replaced. The 12-unit left and right padding also sets where text and the placeholder
        // start.
        if (c.getBorder() == null || c.getBorder() instanceof UIResource)
            c.setBorder(new BorderUIResource.EmptyBorderUIResource(
                    Draw.px(7), Draw.px(12), Draw.px(7), Draw.px(12)));
        // The font follows the same rule, while the colours below are overwritten on every
        // install.
        if (c.getFont() == null || c.getFont() instanceof UIResource)
            c.setFont(FontResource.getNormalFont());
        c.setForeground(ColorResource.getText());
        c.setCaretColor(ColorResource.getAccentText());
        c.setSelectionColor(ColorResource.getAccent());
        c.setSelectedTextColor(Color.WHITE);
        c.setDisabledTextColor(ColorResource.getFaint());
    }

    /** Skruglennoe zakrashennoe pole s obvodkoj; pri fokuse — kol'co v tone accent. */
    static void paintBackground(Graphics g, JTextComponent c) {
        // Redaktor JSpinner ne risuet sobstvennuyu kartochku.
        if (c.getParent() instanceof JSpinner.DefaultEditor) return;
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        int w = c.getWidth(), h = c.getHeight();
        // The radius never exceeds half the height: with a height of 16 and Draw.px(10) giving 10,
        // r is 8 and the ends become half circles.
        double r = Math.min(Draw.px(10), h / 2.0);
        boolean focus = c.hasFocus();
        // Read-only or disabled fields get the plain background fill instead of surface2.
        Color fill = c.isEnabled() && c.isEditable()
                ? ColorResource.getSurface2() : ColorResource.getBg();
        Draw.fillRound(g2, fill, 0, 0, w, h, r);
        // A disabled field never shows the accent ring, even when it has focus.
        if (focus && c.isEnabled()) {
            Draw.focusRing(g2, ColorResource.getAccent(), 0, 0, w, h, r);
            Draw.borderRound(g2, ColorResource.getAccent(), 0, 0, w, h, r);
        } else {
            Draw.borderRound(g2, ColorResource.getBorderColor(), 0, 0, w, h, r);
        }
        g2.dispose();
    }

    /** Ikonka sleva, esli u polya zadano klient-svojstvo "wdm.leadingIcon". */
    static void paintLeadingIcon(Graphics g, JTextComponent c) {
        Object gl = c.getClientProperty("wdm.leadingIcon");
        if (gl == null) return;
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        // The glyph is a square of side s, centred vertically: a field 34 high with s of 17 places
        // it at y 8.5.
        int s = Draw.px(17);
        Icons.paintGlyph(g2, gl.toString(), Draw.px(13), (c.getHeight() - s) / 2.0, s,
                c.hasFocus() ? ColorResource.getAccentText() : ColorResource.getMuted());
        g2.dispose();
    }

    /** Priglushennyi placeholder pri pustom tekste (klient-svojstvo "wdm.placeholder"). */
    static void paintPlaceholder(Graphics g, JTextComponent c) {
        Object ph = c.getClientProperty("wdm.placeholder");
        // The placeholder shows only while the document is empty and the property is set; its
        // toString is the text.
        if (ph == null || c.getDocument().getLength() > 0) return;
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        Font f = c.getFont();
        String text = ph.toString();
        // Only the first character is checked. The fallbacks are the normal font, then SansSerif
        // at the same size.
        if (f != null && !text.isEmpty() && !f.canDisplay(text.charAt(0))) {
            f = FontResource.getNormalFont();
            if (!f.canDisplay(text.charAt(0))) f = new Font("SansSerif", Font.PLAIN, f.getSize());
        }
        g2.setFont(f);
        g2.setColor(ColorResource.getFaint());
        Insets in = c.getInsets();
        FontMetrics fm = g2.getFontMetrics();
        // Baseline is the top inset plus half the spare inner height plus the ascent: height 34,
        // insets 7 and 7, font height 16 and ascent 12 give 7 + 2 + 12 = 21.
        g2.drawString(text, in.left,
                in.top + (c.getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
