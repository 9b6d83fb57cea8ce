package wdm.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Pole s formatterom v edinom stile polej: fon i obvodku risuet {@link FieldPaint}.
 */
public class WDMFormattedTextFieldUI extends BasicFormattedTextFieldUI {

    public static ComponentUI createUI(JComponent c) { return new WDMFormattedTextFieldUI(); }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        FieldPaint.install((JTextComponent) c);
    }

    /** Fon risuet FieldPaint — Basic ne dolzhen zakrashivat' ego. */
    @Override
    protected void paintBackground(Graphics g) { }

    @Override
    protected void paintSafely(Graphics g) {
        // The field is painted before super.paintSafely, so the text, caret, and selection appear
        // over the rounded card.
        FieldPaint.paintBackground(g, getComponent());
        super.paintSafely(g);
    }
}
