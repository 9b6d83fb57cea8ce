/*
 * Base panel for the main window's content pages: a title label on top, and a scroll pane with a
 * thin scroll bar and a transparent viewport. Subclasses or WDMFrame fill the pane through the
 * protected jsp field. showPanel asks the owning WDMFrame to switch its card area to this page.
 */
package wdm.ui.components;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import wdm.ui.design.Draw;
import wdm.ui.design.TLabel;
import wdm.ui.res.FontResource;

/** A page of the main window: a title over a scroll pane whose view the page fills. */
public class Page extends JPanel {

    private static final long serialVersionUID = 1L;

    protected final WDMFrame frame;
    protected final JScrollPane jsp = new JScrollPane();

    public Page(String title, int width, WDMFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(Draw.px(16), Draw.px(24), Draw.px(16), Draw.px(24)));
        add(new TLabel(title, FontResource.get(3, 20f), TLabel.Tone.TEXT), BorderLayout.NORTH);
        jsp.setBorder(BorderFactory.createEmptyBorder(Draw.px(12), 0, 0, 0));
        jsp.setOpaque(false);
        // Both the pane and its viewport are non-opaque so the page background shows through
        // behind the content.
        jsp.getViewport().setOpaque(false);
        jsp.setVerticalScrollBar(new DarkScrollBar(DarkScrollBar.VERTICAL));
        // Sets how far one wheel notch or arrow step moves the view.
        jsp.getVerticalScrollBar().setUnitIncrement(Draw.px(16));
        JPanel column = new JPanel(new BorderLayout());
        column.setOpaque(false);
        column.setMaximumSize(new java.awt.Dimension(width, Integer.MAX_VALUE));
        column.add(jsp);
        add(column, BorderLayout.CENTER);
    }

    /** Shows the page in the main window. */
    public void showPanel() {
        frame.showPage(this);
    }
}
