/*
 * A button UI delegate. It paints a rounded background chosen from the "wdm.variant" client
 * property and the rollover and press state, then leaves the icon and text to BasicButtonUI, with
 * paintText supplying the colour. installUI replaces only a missing or look-and-feel font, margin
 * and border, so values set by the component survive. A button with its own background and no
 * variant keeps its own colours in both background() and foreground(). getPreferredSize enforces a
 * minimum height, except for custom-coloured text buttons.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import wdm.ui.components.CustomButton;
import wdm.ui.design.Draw;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

/**
 * Otrisovshchik knopok s anti-aliased otrisovkoj: skruglennyi fon,
 * varianty {@code wdm.variant} (primary/danger/ghost/ghost-danger).
 */
public class WDMButtonUI extends BasicButtonUI {

    /** Klient-svojstvo varianta: "primary" | "danger" | "ghost" | "ghost-danger" | inoe = default. */
    public static final String VARIANT = "wdm.variant";

    /**
     * Returns a new delegate per component; no state is shared between buttons.
     */
    public static ComponentUI createUI(JComponent c) { return new WDMButtonUI(); }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        // Rollover must be on for the model to report isRollover, which drives every hover colour
        // in background().
        b.setRolloverEnabled(true);
        b.setOpaque(false);
        if (b.getFont() == null || b.getFont() instanceof UIResource)
            b.setFont(FontResource.getMediumFont());
        // isCursorSet is false when the cursor is only inherited, so an explicitly chosen cursor
        // is kept.
        if (b.getCursor() == null || !b.isCursorSet())
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Sobstvennye margin/border komponenta ne trogaem, zamenyaem tol'ko UIResource.
        Insets m = b.getMargin();
        if (m == null || m instanceof UIResource)
            b.setMargin(new Insets(Draw.px(7), Draw.px(14), Draw.px(7), Draw.px(14)));
        // MarginBorder takes its insets from the button margin, so the margin set above becomes
        // the padding.
        if (b.getBorder() == null || b.getBorder() instanceof UIResource)
            b.setBorder(new BasicBorders.MarginBorder());
        // This also turns off the focus ring drawn in paint, which needs isFocusPainted, unless
        // code sets it back to true later.
        b.setFocusPainted(false);
        b.setIconTextGap(Draw.px(8));
    }

    private static String variant(AbstractButton b) {
        Object v = b.getClientProperty(VARIANT);
        // Null when the property is absent; any other object is compared by its toString.
        return v == null ? null : v.toString();
    }

    /** Knopka tol'ko s ikonkoj, bez teksta. */
    private static boolean iconOnly(AbstractButton b) {
        String t = b.getText();
        // True for a button that has an icon and null or empty text.
        return (t == null || t.isEmpty()) && b.getIcon() != null;
    }

    /**
     * Zadan li u knopki sobstvennyi cvet fona (CustomButton ili fon ne iz UIResource).
     * Togda vneshnij vid zadaet komponent, a ne otrisovshchik.
     */
    private static boolean customColored(AbstractButton b) {
        // Any non-UIResource background counts, including one set by plain code such as
        // setBackground.
        return b instanceof CustomButton
                || (b.getBackground() != null && !(b.getBackground() instanceof UIResource));
    }

    /**
     * Cvet fona po variantu/sostoyaniyu. null → bez zakrashennoj podlozhki.
     */
    private Color background(AbstractButton b) {
        ButtonModel m = b.getModel();
        // Pressed needs armed as well, so the pressed colour shows only while the pointer stays
        // over the pressed button.
        boolean pressed = m.isArmed() && m.isPressed();
        boolean hover = m.isRollover();
        String v = variant(b);

        // Sobstvennyi cvet komponenta: fon zadaet komponent; bez zalivki — podlozhka tol'ko pri hover.
        if (customColored(b) && v == null) {
            // A custom-coloured button with no variant returns its own background in every state
            // when it is a CustomButton or fills its content area. Otherwise it gets a plate only
            // on hover. Setting any variant overrides the custom colour.
            if (b instanceof CustomButton || b.isContentAreaFilled()) return b.getBackground();
            return hover ? ColorResource.getSurfaceHover() : null;
        }

        if ("primary".equals(v))
            return pressed ? ColorResource.getAccentPressed()
                    : hover ? ColorResource.getAccentHover() : ColorResource.getAccent();
        if ("danger".equals(v)) {
            Color d = ColorResource.getDanger();
            // Hover and pressed shades come from brighter and darker versions of the danger
            // colour.
            return pressed ? d.darker() : hover ? d.brighter() : d;
        }
        if ("ghost-danger".equals(v)) {
            Color d = ColorResource.getDanger();
            // Ghost-danger has no fill at rest; hover and press add the danger colour through
            // ColorResource.alpha with 55 and 90.
            return pressed ? ColorResource.alpha(d, 90)
                    : hover ? ColorResource.alpha(d, 55) : null;
        }
        // Primary, danger and ghost-danger are checked first, so an icon-only primary button still
        // gets the accent fill.
        if ("ghost".equals(v) || iconOnly(b) || !b.isContentAreaFilled() || !b.isBorderPainted())
            // Knopka bez zalivki ili bez obvodki: podlozhka tol'ko pri hover/pressed.
            return pressed ? ColorResource.getBorderColor()
                    : hover ? ColorResource.getSurfaceHover() : null;
        // A plain filled, bordered button with text: surface2 at rest, the hover surface on
        // rollover, the border colour while pressed.
        return pressed ? ColorResource.getBorderColor()
                : hover ? ColorResource.getSurfaceHover() : ColorResource.getSurface2(); // default → secondary
    }

    private Color foreground(AbstractButton b) {
        String v = variant(b);
        // Primary and danger always use white text, even on a custom-coloured button; ghost-danger
        // uses the theme text colour.
        if ("primary".equals(v) || "danger".equals(v)) return Color.WHITE;
        // Sobstvennyi cvet komponenta — soglasovano s customColored v background().
        if (customColored(b) && v == null) return b.getForeground();
        // Ghost, default and other variants use the theme text colour, or the faint colour when
        // disabled.
        return b.isEnabled() ? ColorResource.getText() : ColorResource.getFaint();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        Color bg = background(b);
        int w = b.getWidth(), h = b.getHeight();
        double r = Math.min(Draw.px(10), h / 2.0);

        // The extra terms always hold when bg is not null, so the fill is drawn whenever
        // background() returns a colour.
        if (bg != null && (b.isContentAreaFilled() || variant(b) != null
                || !iconOnly(b) || iconOnly(b))) {
            // A disabled fill halves the alpha with a floor of 40: alpha 255 becomes 127 and alpha
            // 60 becomes 40.
            Color paint = b.isEnabled() ? bg
                    : ColorResource.alpha(bg, Math.max(40, bg.getAlpha() / 2));
            Draw.fillRound(g2, paint, 0, 0, w, h, r);
            // Obvodka — tol'ko u default-knopok s zalivkoj i ramkoj.
            String v = variant(b);
            // Only a plain filled, bordered default button with text and theme colours gets the
            // outline.
            if (v == null && !customColored(b) && !iconOnly(b)
                    && b.isContentAreaFilled() && b.isBorderPainted())
                Draw.borderRound(g2, ColorResource.getBorderColor(), 0, 0, w, h, r);
        }
        if (b.hasFocus() && b.isFocusPainted() && b.isEnabled())
            Draw.focusRing(g2, ColorResource.getAccent(), 0, 0, w, h, r);
        g2.dispose();
        // Basic paints the icon and text after the custom background, and calls paintText below
        // for the text.
        super.paint(g, c); // dalee BasicButtonUI otrisuet ikonku i tekst
    }

    @Override
    protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
        AbstractButton b = (AbstractButton) c;
        // The colour and font are set on g so the metrics match the button font; the text itself
        // is drawn on an anti-aliased copy.
        g.setColor(foreground(b));
        g.setFont(b.getFont());
        FontMetrics fm = g.getFontMetrics();
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        g2.setColor(foreground(b));
        int mnemonic = b.getDisplayedMnemonicIndex();
        BasicGraphicsUtils.drawStringUnderlineCharAt(g2, text, mnemonic,
                textRect.x, textRect.y + fm.getAscent());
        g2.dispose();
    }

    /**
     * Minimal'naya vysota knopki: 34 (30 dlya knopki-ikonki). Knopki s tekstom i sobstvennym
     * cvetom ne uvelichivaem.
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        AbstractButton b = (AbstractButton) c;
        // A text button whose Basic height is 28 is raised to Draw.px(34); an icon-only button is
        // raised to Draw.px(30).
        int minH = Draw.px(iconOnly(b) ? 30 : 34);
        // For a custom-coloured text button with no variant, minH drops to d.height, so the height
        // stays as Basic computed it.
        if (b.getText() != null && !b.getText().isEmpty() && variant(b) == null
                && customColored(b))
            minH = Math.min(minH, d.height); // ne menyaem chuzhoj layout
        return new Dimension(d.width, Math.max(d.height, minH));
    }
}
