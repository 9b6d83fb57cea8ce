/*
 * A two-state switch. A mouse release inside its bounds flips the state and then notifies the
 * registered ActionListeners; the switch draws itself with Icons.toggle for the current state.
 * setSelected changes the state and repaints but notifies nobody, so only user clicks fire events.
 * Preferred, minimum and maximum sizes all return the same Draw.px(38) by Draw.px(22) dimension,
 * so layouts that honour these sizes do not stretch it.
 */
package wdm.ui.design;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Pereklyuchatel'-toggle razmerom 38×22 (v px temy), otrisovka cherez {@link Icons#toggle}.
 *
 * <p>Komponent prozrachnyj i povtoryaet minimal'nyi interfejs JCheckBox
 * (isSelected/setSelected, ActionListener).</p>
 */
public class ToggleSwitch extends JComponent {

    private static final long serialVersionUID = 1L;

    private boolean on;
    /**
     * Listeners are called in the order they were added; there is no removal method, and a
     * listener added twice is called twice.
     */
    private final List<ActionListener> listeners = new ArrayList<>();

    public ToggleSwitch(boolean on) {
        this.on = on;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(MouseEvent e) {
                // The switch does nothing while disabled. It also ignores a release outside its
                // bounds, so dragging off before letting go cancels the toggle.
                if (isEnabled() && contains(e.getPoint())) {
                    setSelected(!isSelected());
                    // Iterating over a copy lets a listener add listeners during notification
                    // without a ConcurrentModificationException. The action command is the
                    // component name, which may be null.
                    for (ActionListener l : new ArrayList<>(listeners))
                        l.actionPerformed(new ActionEvent(ToggleSwitch.this,
                                ActionEvent.ACTION_PERFORMED, getName()));
                }
            }
        });
    }

    public void addActionListener(ActionListener l) { listeners.add(l); }

    public boolean isSelected() { return on; }

    public void setSelected(boolean s) { this.on = s; repaint(); }

    @Override public Dimension getPreferredSize() {
        return new Dimension(Draw.px(38), Draw.px(22));
    }

    @Override public Dimension getMinimumSize() { return getPreferredSize(); }

    @Override public Dimension getMaximumSize() { return getPreferredSize(); }

    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        // The icon is painted at the current size, which can differ from the preferred size if a
        // layout ignores it.
        Icons.toggle(on, getWidth(), getHeight()).paintIcon(this, g2, 0, 0);
        g2.dispose();
    }
}
