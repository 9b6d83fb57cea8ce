/*
 * Registers itself as a mouse listener on a text component in the constructor. On the platform's
 * context-menu trigger, it builds a fresh cut, copy, paste and select-all popup, with each item
 * enabled from the field's current editable and selection state. uninstall removes the listener
 * again.
 */
package wdm.ui.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/** The cut / copy / paste / select-all menu of a text field, opened with the context click. */
public class PopupAdapter extends MouseAdapter {

    private final JTextComponent field;

    public PopupAdapter(JTextComponent field) {
        this.field = field;
        field.addMouseListener(this);
    }

    public void uninstall() {
        field.removeMouseListener(this);
    }

    /**
     * Both press and release are checked because platforms differ on which of the two reports
     * isPopupTrigger.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        show(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        show(e);
    }

    private void show(MouseEvent e) {
        // Disabled fields get no menu at all.
        if (!e.isPopupTrigger() || !field.isEnabled()) return;
        // A selection exists when its start and end differ. Cut needs a selection and an editable
        // field, copy needs only a selection, and paste needs only an editable field.
        boolean editable = field.isEditable(), selected = field.getSelectionStart() != field.getSelectionEnd();
        JPopupMenu menu = new JPopupMenu();
        menu.add(item("Couper", editable && selected, field::cut));
        menu.add(item("Copier", selected, field::copy));
        menu.add(item("Coller", editable, field::paste));
        menu.addSeparator();
        menu.add(item("Tout sélectionner", true, field::selectAll));
        menu.show(field, e.getX(), e.getY());
    }

    private static JMenuItem item(String text, boolean enabled, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setEnabled(enabled);
        item.addActionListener(e -> action.run());
        return item;
    }
}
