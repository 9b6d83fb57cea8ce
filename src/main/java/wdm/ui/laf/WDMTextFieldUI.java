/*
 * Text field delegate that paints the field's background, leading icon and placeholder through
 * FieldPaint underneath the normal text, caret and selection, and attaches a PopupAdapter to each
 * field it is installed on.
 */
package wdm.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

import wdm.ui.components.PopupAdapter;

public class WDMTextFieldUI extends BasicTextFieldUI {

    PopupAdapter popupAdapter;

    /**
     * Swing finds this factory by reflection through the TextFieldUI key, and each call returns a
     * new instance, so popupAdapter belongs to a single field.
     */
    public static ComponentUI createUI(JComponent c) {
        return new WDMTextFieldUI();
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        if (popupAdapter != null) popupAdapter.uninstall();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        FieldPaint.install((JTextComponent) c);
        popupAdapter = new PopupAdapter((JTextComponent) c);
    }
    /**
     * Left empty so the basic delegate's own background fill cannot cover what FieldPaint draws in
     * paintSafely.
     */
    @Override protected void paintBackground(Graphics g) { /* FieldPaint */ }

    @Override protected void paintSafely(Graphics g) {
        FieldPaint.paintBackground(g, getComponent());
        FieldPaint.paintLeadingIcon(g, getComponent());
        FieldPaint.paintPlaceholder(g, getComponent());
        // Runs last so the text, selection and caret are drawn on top of the FieldPaint layers.
        super.paintSafely(g);
    }
}
