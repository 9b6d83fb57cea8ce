package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;

/**
 * The download list: a borderless, {@link DownloadCardRenderer card-style} JTable with a styled empty
 * state. The empty state shows the accent ring and the {@code download} glyph, and its button
 * calls {@link WDMApp#addDownload(String, String)}.
 */
public class DownloadListView {
    private final DownloadTableModel model;
    private final JTable table;
    private final JPanel stack;          // holds the scroll pane and the empty state, swapped by the card layout
    private final EmptyState empty;
    private int hoverRow = -1;   // the row currently under the pointer (whole-card hover glow)

    /** Builds the list/empty stack inside {@code container}. */
    public DownloadListView(JPanel container) {
        model = new DownloadTableModel();
        // The model is registered for app download events, so rows follow downloads added or
        // removed elsewhere.
        WDMApp.getInstance().addListener(model);

        table = new JTable(model);
        table.setTableHeader(null);
        table.setDefaultRenderer(DownloadEntry.class, new DownloadCardRenderer(model));
        table.setRowHeight(DownloadCardRenderer.rowHeight());
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setFillsViewportHeight(true);
        table.setOpaque(false);
        table.setBorder(new EmptyBorder(Draw.px(6), 0, Draw.px(14), 0));
        table.setDragEnabled(true);
        table.setFocusable(true);
        table.setSelectionBackground(ColorResource.getAccentSoft());
        // Whole-card hover glow: track the row under the pointer so the renderer can tint it.
        table.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                setHover(table.rowAtPoint(e.getPoint()));
            }
        });
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseExited(java.awt.event.MouseEvent e) { setHover(-1); }
        });

        JScrollPane jsp = new JScrollPane(table);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setOpaque(false);
        jsp.getViewport().setOpaque(false);
        jsp.setVerticalScrollBar(new DarkScrollBar(SwingConstants.VERTICAL));
        jsp.getVerticalScrollBar().setUnitIncrement(Draw.px(24));

        empty = new EmptyState();
        stack = new JPanel(new CardLayout());
        stack.setOpaque(false);
        stack.add(jsp, "list");
        stack.add(empty, "empty");
        container.add(stack, BorderLayout.CENTER);

        // Swap between the list and the empty state whenever the model gains/loses rows.
        model.addTableModelListener(e -> updateEmptyState());
        // Run once up front, because the listener fires only on later model changes and an empty
        // model would otherwise open on the list card.
        updateEmptyState();
    }

    private void setHover(int row) {
        if (row == hoverRow) {
            return;   // no change — avoid repainting on every pixel of motion
        }
        int old = hoverRow;
        hoverRow = row;
        // The renderer reads the hover row from this client property; it is cleared to null rather
        // than -1 when no row is hovered, so a check for presence alone is enough.
        table.putClientProperty("wdm.hoverRow", row >= 0 ? row : null);
        // Repaint both rows after hoverRow changes so the old row paints un-tinted and the new one
        // tinted. A -1 or out-of-range row is skipped.
        repaintRow(old);   // de-glow the row the pointer left
        repaintRow(row);   // glow the row it entered
    }

    private void repaintRow(int row) {
        // Bounds check guards rows that vanished after the pointer entered them, such as a
        // download removed while hovered.
        if (row >= 0 && row < table.getRowCount()) {
            // Column 0 with the spacing flag fills the whole card, since the table paints one card
            // per row.
            Rectangle r = table.getCellRect(row, 0, true);
            table.repaint(r);
        }
    }

    private void updateEmptyState() {
        ((CardLayout) stack.getLayout())
            .show(stack, model.getRowCount() == 0 ? "empty" : "list");
    }

    /** Number of download rows. */
    public int getRowCount() {
        return model.getRowCount();
    }

    /** The backing table. */
    public JTable getTable() {
        return table;
    }

    /** Ids of the currently selected rows — may be empty. */
    public String[] getSelectedIds() {
        // Sized from the selected-row count, then filled from getSelectedRows(); both come from
        // the same selection model, so the lengths agree and no slot stays null.
        String[] arr = new String[table.getSelectedRowCount()];
        int[] selectedRows = table.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            // Selected indices are used directly as model indices, which holds only while the
            // table has no sorter or filter reordering its rows.
            arr[i] = model.getIdAt(selectedRows[i]);
        }

        return arr;
    }

    /** Tells the model the list changed and refreshes the empty state. */
    public void refresh() {
        model.listChanged();
        // Shown after listChanged() so the card matches the new row count even when the model
        // sends no table event.
        updateEmptyState();
    }

    /**
     * Refreshes translatable text.
     */
    public void updateTexts() {
        empty.updateTexts();
    }

    /** A centered empty-list message with an add-link button. */
    private static final class EmptyState extends JPanel {
        private static final long serialVersionUID = 1L;
        private final TLabel title = new TLabel("", 3, 17f, TLabel.Tone.TEXT);
        private final TLabel desc = new TLabel("", 0, 13f, TLabel.Tone.MUTED);
        private final JButton add = new JButton();

        EmptyState() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JComponent art = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override public Dimension getPreferredSize() {
                    return new Dimension(Draw.px(96), Draw.px(96));
                }
                // Capping the maximum at the preferred size stops BoxLayout from stretching the
                // art across the full width.
                @Override public Dimension getMaximumSize() {
                    return getPreferredSize();
                }
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                    // Uses the smaller side so the ring stays a circle, centred, if BoxLayout
                    // gives the art a non-square area.
                    int s = Math.min(getWidth(), getHeight());
                    g2.setColor(ColorResource.getAccentSoft());
                    g2.fillOval((getWidth() - s) / 2, (getHeight() - s) / 2, s, s);
                    int gs = Draw.px(44);
                    // The glyph is 44 px scaled inside a 96 px ring, leaving about 26 px of accent
                    // around it on each side.
                    Icons.paintGlyph(g2, "download", (getWidth() - gs) / 2.0, (getHeight() - gs) / 2.0,
                            gs, ColorResource.getAccentText());
                    g2.dispose();
                }
            };
            art.setAlignmentX(CENTER_ALIGNMENT);
            title.setFont(FontResource.getBiggerFont());
            title.setAlignmentX(CENTER_ALIGNMENT);
            desc.setFont(FontResource.getNormalFont());
            desc.setAlignmentX(CENTER_ALIGNMENT);

            add.setFont(FontResource.getMediumFont());
            add.putClientProperty("wdm.variant", "primary");
            add.setIcon(Icons.get("plus", 16, () -> Color.WHITE));
            add.setAlignmentX(CENTER_ALIGNMENT);
            // Passing nulls opens the add-download flow with no URL filled in.
            add.addActionListener(e -> WDMApp.getInstance().addDownload(null, null));

            // Glue above and below centres the whole group vertically within the card.
            add(Box.createVerticalGlue());
            add(art);
            add(Box.createVerticalStrut(Draw.px(18)));
            add(title);
            add(Box.createVerticalStrut(Draw.px(6)));
            add(desc);
            add(Box.createVerticalStrut(Draw.px(20)));
            add(add);
            add(Box.createVerticalGlue());

            updateTexts();
        }

        /** Re-reads the strings and fonts, falling back to SansSerif where a font can't display its text. */
        void updateTexts() {
            // Fonts are set again before the text so each check below tests the fresh resource
            // font, not a SansSerif fallback left from an earlier language.
            title.setFont(FontResource.getBiggerFont());
            desc.setFont(FontResource.getNormalFont());
            add.setFont(FontResource.getMediumFont());
            title.setText(StringResource.get("LBL_EMPTY_TITLE"));
            desc.setText(StringResource.get("LBL_EMPTY_DESC"));
            add.setText(StringResource.get("LBL_ADD_LINK"));
            // Fall back to SansSerif when the current font can't render the resolved text.
            if (title.getFont() != null && title.getText() != null && title.getFont().canDisplayUpTo(title.getText()) >= 0) title.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, title.getFont().getSize()));
            if (desc.getFont() != null && desc.getText() != null && desc.getFont().canDisplayUpTo(desc.getText()) >= 0) desc.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, desc.getFont().getSize()));
            if (add.getFont() != null && add.getText() != null && add.getFont().canDisplayUpTo(add.getText()) >= 0) add.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, add.getFont().getSize()));
        }

    }
}
