/*
 * A combo box UI delegate. paint draws a rounded field with a border, or an accent ring while the
 * combo has focus or the popup is visible; then super.paint draws the selected value through
 * paintCurrentValue with no background behind it. The arrow button paints only a centred chevron
 * glyph. The popup built by createPopup puts the list in a scroller with a DarkScrollBar and
 * reapplies the theme colours each time it is shown.
 */
package wdm.ui.laf;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import wdm.ui.components.DarkScrollBar;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

/**
 * Otrisovshchik komboboksa s anti-aliased otrisovkoj: skruglennoe zakrashennoe pole,
 * anti-aliased shevron, vypadayushchij spisok v tone temy.
 *
 * <p>Vybrannoe znachenie v pole otrisovyvaet {@link javax.swing.ListCellRenderer} komboboksa.</p>
 */
public class WDMComboBoxUI extends BasicComboBoxUI {

    public static ComponentUI createUI(JComponent c) { return new WDMComboBoxUI(); }

    /** Knopka: vnutri — anti-aliased shevron po cvetu temy. */
    @Override
    protected JButton createArrowButton() {
        // Only paintComponent is overridden, so the button draws no background or border, just the
        // glyph.
        JButton b = new JButton() {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                int s = Draw.px(16);
                // The glyph square is centred: a 30 by 30 button with s of 16 puts it at 7, 7.
                Icons.paintGlyph(g2, "chevron-down", (getWidth() - s) / 2.0,
                        (getHeight() - s) / 2.0, s,
                        isEnabled() ? ColorResource.getMuted() : ColorResource.getFaint());
                g2.dispose();
            }
        };
        // This is the same name Basic gives its own arrow button.
        b.setName("ComboBox.arrowButton");
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setContentAreaFilled(false);
        b.setOpaque(false);
        b.setPreferredSize(new Dimension(Draw.px(30), Draw.px(30)));
        return b;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        JComboBox<?> cb = (JComboBox<?>) c;
        cb.setOpaque(false);
        if (cb.getFont() == null || cb.getFont() instanceof UIResource)
            cb.setFont(FontResource.getNormalFont());
        // Replaces any border unconditionally, unlike the font, which is kept when the application
        // set it.
        cb.setBorder(new EmptyBorder(0, Draw.px(6), 0, 0));
        cb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /** Pole: skruglennaya zalivka surface2 + obvodka; pri fokuse (ili otkrytom spiske) — kol'co accent. */
    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        int w = c.getWidth(), h = c.getHeight();
        // The radius is capped at half the height, as in the text fields, so field shapes match.
        double r = Math.min(Draw.px(10), h / 2.0);
        Draw.fillRound(g2, c.isEnabled() ? ColorResource.getSurface2() : ColorResource.getBg(),
                0, 0, w, h, r);
        // popup is created by Basic; the null check covers painting before it exists.
        if (comboBox.hasFocus() || (popup != null && popup.isVisible())) {
            Draw.focusRing(g2, ColorResource.getAccent(), 0, 0, w, h, r);
            Draw.borderRound(g2, ColorResource.getAccent(), 0, 0, w, h, r);
        } else {
            Draw.borderRound(g2, ColorResource.getBorderColor(), 0, 0, w, h, r);
        }
        g2.dispose();
        // For a non-editable combo, Basic then calls paintCurrentValueBackground and
        // paintCurrentValue, both overridden here.
        super.paint(g, c);
    }

    /** Bez fona: inache Basic risuet pryamougol'nik vybrannogo znacheniya poverh skruglennogo polya. */
    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) { }

    /** Vybrannoe znachenie — rendererom komboboksa, bez neprozrachnogo fona. */
    @Override
    public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
        ListCellRenderer<Object> renderer = comboBox.getRenderer();
        // Index -1 and isSelected false ask for the closed-field rendering with no selection
        // highlight.
        Component c = renderer.getListCellRendererComponent(listBox,
                comboBox.getSelectedItem(), -1, false, false);
        c.setFont(comboBox.getFont());
        c.setForeground(comboBox.isEnabled() ? ColorResource.getText() : ColorResource.getFaint());
        // The shared renderer component is painted non-opaque here and its opacity restored after,
        // so the rows of the list keep their background.
        boolean opaque = c.isOpaque();
        if (c instanceof JComponent) ((JComponent) c).setOpaque(false);
        // The final false skips validating the renderer before it is painted into the given
        // bounds.
        currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y,
                bounds.width, bounds.height, false);
        if (c instanceof JComponent) ((JComponent) c).setOpaque(opaque);
    }

    /** Nebol'shoj otstup sleva, sverhu i snizu. */
    @Override
    protected Insets getInsets() { return new Insets(Draw.px(2), Draw.px(6), Draw.px(2), 0); }

    /** Vypadayushchij spisok: cveta temy primenyayutsya pri kazhdom pokaze. */
    @Override
    protected ComboPopup createPopup() {
        // A popup subclass whose scroller and colours follow the theme.
        return new BasicComboPopup(comboBox) {
            private static final long serialVersionUID = 1L;
            @Override protected JScrollPane createScroller() {
                // No horizontal scrollbar; the vertical bar appears only when the list overflows.
                JScrollPane sp = new JScrollPane(list,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                sp.setVerticalScrollBar(new DarkScrollBar(SwingConstants.VERTICAL));
                sp.setBorder(null);
                sp.getViewport().setBackground(ColorResource.getSurface());
                return sp;
            }
            @Override public void show() {
                // Colours are set on each show before super.show, so a theme change between
                // openings applies the next time the popup opens.
                setBorder(BorderFactory.createLineBorder(ColorResource.getBorderStrong(), 1));
                setBackground(ColorResource.getSurface());
                list.setBackground(ColorResource.getSurface());
                list.setForeground(ColorResource.getText());
                list.setSelectionBackground(ColorResource.getAccentSoft());
                list.setSelectionForeground(ColorResource.getAccentText());
                super.show();
            }
        };
    }

}
