/*
 * Rebuilds a panel of absolutely positioned controls into a vertical column of rounded cards.
 * apply gathers the source's visible children, orders them top-to-bottom then left-to-right,
 * groups them into rows by overlapping vertical bands, then walks the rows in order. For each row,
 * sometimes together with the row after it, it picks a renderer: a card heading, a paragraph, a
 * toggle, a titled control, a stacked field line, a button strip or a plain row. Every renderer
 * adds its row to the current card through baseRow, and most resize controls first through fix.
 * Controls placed this way are reparented, which under Swing's one-parent rule removes them from
 * the source panel.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import wdm.ui.design.RoundPanel;
import wdm.ui.design.TLabel;
import wdm.ui.design.ToggleSwitch;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.WDMUtils;

/**
 * Rebuilds a panel whose controls were placed at explicit x/y positions into
 * a single column of cards made of clearly separated rows.
 *
 * <h3>How rows are detected</h3>
 * Visible components are grouped into rows by their {@code y} coordinate.
 * Within a row, components keep their left-to-right order, which is also
 * their name/control pairing.
 */
public final class Reflow {

    /**
     * Unscaled wrap width for read-only text areas in sizeOf; it is passed through getScaledInt
     * before use.
     */
    private static final int TEXT_WIDTH = 640;

    /**
     * The class is used only through the static apply method.
     */
    private Reflow() {
    }

    /**
     * Returns a new transparent column panel; an empty or fully hidden source yields an empty
     * panel.
     */
    public static JPanel apply(JPanel src) {
        // 1. collect visible components with their original geometry
        List<Component> items = new ArrayList<>();
        for (Component c : src.getComponents()) {
            // Hidden components are not placed anywhere and stay in the source panel.
            if (c.isVisible()) {
                items.add(c);
            }
        }
        // Sorting by y first and x second lets the band grouping below read the rows in order with
        // a single forward pass.
        Collections.sort(items, new Comparator<Component>() {
            public int compare(Component a, Component b) {
                int d = a.getY() - b.getY();
                return d != 0 ? d : a.getX() - b.getX();
            }
        });

        // 2. group them into rows by the original y coordinate; a component
        // joins the row while it starts inside the row's vertical band.
        List<List<Component>> rows = new ArrayList<>();
        int i = 0;
        while (i < items.size()) {
            List<Component> row = new ArrayList<>();
            Component first = items.get(i++);
            row.add(first);
            // The height is clamped to at least one pixel, so a zero-height component still opens
            // a band that its own row can use.
            int rowBottom = first.getY() + Math.max(first.getHeight(), 1);
            int rowTop = first.getY();
            while (i < items.size()) {
                Component n = items.get(i);
                // Example at scale 1: the first component has y=100 and height 30, so rowBottom is
                // 130. A later component joins if its y lies in [98, 126). A component at y=126
                // starts a new row, so controls that only touch the bottom edge are not merged.
                boolean withinBand = n.getY() < rowBottom - WDMUtils.getScaledInt(4)
                        && n.getY() >= rowTop - WDMUtils.getScaledInt(2);
                if (!withinBand) {
                    break;
                }
                row.add(n);
                // The band grows to the bottom of the tallest member, so a tall control can pull
                // later, lower-starting components into the same row.
                rowBottom = Math.max(rowBottom, n.getY() + n.getHeight());
                i++;
            }
            // The band can take in a lower component that lies further left than earlier members,
            // so the row is sorted again by x to restore the left-to-right name/control pairing.
            Collections.sort(row, new Comparator<Component>() {
                public int compare(Component a, Component b) {
                    return a.getX() - b.getX();
                }
            });
            rows.add(row);
        }

        // 3. host: vertical column of rows with visual separators
        JPanel form = new JPanel();
        // Left transparent so the caller's background shows between the cards.
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        // 4. build rows in reading order. A larger single-label row becomes
        // a card heading; following rows are rendered inside that card until
        // the next heading.
        JPanel card = null;
        // Some branches also consume the following row by advancing r themselves.
        for (int r = 0; r < rows.size(); r++) {
            List<Component> row = rows.get(r);
            // One-row look-ahead; it is null on the last row, which disables the paired-row
            // branches.
            List<Component> next = (r + 1) < rows.size() ? rows.get(r + 1) : null;
            Component c0 = row.get(0);
            // The heading label itself is not placed; only its text is reused as the new card's
            // upper-cased title.
            if (row.size() == 1 && c0 instanceof JLabel && isHeader((JLabel) c0)) {
                card = newCard(form, ((JLabel) c0).getText());
            } else {
                // Rows that come before any heading go into an untitled card, created once and
                // reused until a heading appears.
                if (card == null) {
                    card = newCard(form, null);
                }
                // Editable text areas fail this test and are handled by the field-row branches
                // further down.
                if (row.size() == 1 && c0 instanceof JTextArea && !((JTextArea) c0).isEditable()) {
                    // passive note -> wrapped paragraph
                    addParagraph(card, ((JTextArea) c0).getText());
                } else if (row.size() == 1 && c0 instanceof JCheckBox) {
                    // The checkbox stays where it was; addToggleRow shows a ToggleSwitch linked to
                    // it in its place.
                    addToggleRow(card, (JCheckBox) c0);
                } else if (row.size() >= 2 && allOf(row, JLabel.class)
                        && next != null && next.size() == row.size()
                        && allOf(next, AbstractButton.class)) {
                    // a row of labels above an equally sized row of buttons:
                    // each label titles the button beneath it
                    for (int k = 0; k < row.size(); k++) {
                        // Example: the labels "A" and "B" above two buttons give two titled rows,
                        // "A" over the first button and "B" over the second.
                        addTitleControl(card, ((JLabel) row.get(k)).getText(), next.get(k));
                    }
                    // Skips the button row, which was placed together with its labels.
                    r++;
                } else if (row.size() == 1 && c0 instanceof JLabel
                        && next != null && isFieldRow(next)) {
                    // single-label row above a field row: stack them
                    addStacked(card, ((JLabel) c0).getText(), next);
                    // Skips the field row just stacked under the label.
                    r++;
                } else if (row.size() == 2 && c0 instanceof JLabel
                        && !(row.get(1) instanceof JLabel) && !isWide(row.get(1))) {
                    // label titles the one control that follows it; longer rows are placed whole
                    // below
                    addTitleControl(card, ((JLabel) c0).getText(), row.get(1));
                } else if (isFieldRow(row)) {
                    // a field followed only by buttons
                    addStacked(card, null, row);
                } else if (allOf(row, AbstractButton.class) && !(c0 instanceof JCheckBox)) {
                    // A row of buttons that starts with a checkbox is excluded and ends up in
                    // addPlain.
                    addStrip(card, row);
                } else if (row.size() == 1 && c0 instanceof JLabel) {
                    // a lone label becomes a paragraph
                    addParagraph(card, ((JLabel) c0).getText(), (JLabel) c0);
                } else {
                    // Fallback for any other mix: the components are kept side by side at their
                    // old sizes.
                    addPlain(card, row);
                }
            }
        }
        // Only the rows built here are attached; the caller places the returned panel.
        return form;
    }

    /**
     * Returns true for an empty list, but rows built by apply always contain at least one
     * component.
     */
    private static boolean allOf(List<Component> row, Class<?> k) {
        for (Component c : row) {
            if (!k.isInstance(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A label counts as a heading only if it has non-empty text and a font at least as large as
     * the item font, so smaller captions stay body text.
     */
    private static boolean isHeader(JLabel l) {
        return l.getText() != null && l.getText().length() > 0
                && l.getFont().getSize() >= FontResource.getItemFont().getSize();
    }

    /**
     * Because && binds tighter than ||, every text component and scroll pane counts as wide. The
     * combo-box exclusion limits only the width test, so a combo box is wide only when it is also
     * a text component or scroll pane.
     */
    private static boolean isWide(Component c) {
        return c instanceof JTextComponent
                || c instanceof JScrollPane
                || c.getWidth() > WDMUtils.getScaledInt(200)
                && !(c instanceof JComboBox);
    }

    /** True when the row starts with an editable text control, scroll pane or combo followed only by buttons. */
    private static boolean isFieldRow(List<Component> row) {
        // A read-only text area fails the first test. A lone field with no buttons passes, because
        // the button loop then never runs.
        Component c0 = row.get(0);
        boolean first = (c0 instanceof JTextComponent
                        && (!(c0 instanceof JTextArea) || ((JTextArea) c0).isEditable()))
                || c0 instanceof JScrollPane
                || c0 instanceof JComboBox;
        if (!first) {
            return false;
        }
        for (int k = 1; k < row.size(); k++) {
            if (!(row.get(k) instanceof AbstractButton)) {
                return false;
            }
        }
        return true;
    }

    // ---- row renderers --------------------------------------------------------------

    private static JPanel newCard(JPanel form, String title) {
        // The title is shown in upper case. It gets no top gap when it is the form's first child
        // and 20 scaled pixels otherwise, to separate it from the card above.
        if (title != null) {
            TLabel t = new TLabel(title.toUpperCase(), FontResource.get(Font.ITALIC, 11.5f),
                    TLabel.Tone.FAINT);
            t.setBorder(new EmptyBorder(WDMUtils.getScaledInt(form.getComponentCount() == 0 ? 0 : 20),
                    WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(8), 0));
            t.setAlignmentX(Component.LEFT_ALIGNMENT);
            form.add(t);
        } else if (form.getComponentCount() > 0) {
            // An untitled card after earlier content gets a 14-pixel scaled strut instead of a
            // heading gap.
            form.add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));
        }
        // The card lays out rows top to bottom, with 4 pixels of scaled padding above and below,
        // 20 on the left and 34 on the right.
        RoundPanel c = new RoundPanel(null);
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(new EmptyBorder(WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(20),
                WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(34)));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The returned card is the target for every following row until apply opens another card.
        form.add(c);
        return c;
    }

    /** Every row must opt into left alignment or the parent centres it and the card misplaces. */
    private static JPanel baseRow(JPanel card) {
        // hairline separator between consecutive rows
        if (card.getComponentCount() > 0) {
            // A separator goes only between rows, never above a card's first row. Its 1-pixel
            // height with unbounded maximum width lets BoxLayout stretch it across the card.
            JPanel sep = new JPanel();
            sep.setBackground(ColorResource.getBorderColor());
            sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
            sep.setPreferredSize(new Dimension(10, 1));
            sep.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(sep);
        }

        // The default layout puts content in the centre with a 16-pixel gap; several renderers
        // replace it with a vertical BorderLayout.
        JPanel row = new JPanel(new BorderLayout(WDMUtils.getScaledInt(16), 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The 12-pixel top and bottom padding, together with the separators, sets the spacing
        // between rows.
        row.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), 0, WDMUtils.getScaledInt(12), 0));
        card.add(row);
        return row;
    }

    /**
     * Weight 1 with a WEST anchor places the component at its preferred size against the left edge
     * and gives the spare width to empty space on its right.
     */
    private static Component centered(Component c) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        p.add(c, gc);
        return p;
    }

    /**
     * Default constraints leave the anchor at CENTER, so the component sits at its preferred size
     * in the middle of the panel.
     */
    private static Component centeredRight(Component c) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        p.add(c, new GridBagConstraints());
        return p;
    }

    /** Multi-line copy without ever requesting a measure wider than the content column. */
    private static final class WrapText extends JTextArea {
        private static final long serialVersionUID = 1L;

        /**
         * The text is drawn as given; wrapping is set up by the callers.
         */
        WrapText(String text) {
            super(text);
        }

        @Override
        public Dimension getPreferredSize() {
            // Before the first layout the parent is missing or still narrow, so a 560-pixel scaled
            // default width is used until the parent is wider than 100 pixels.
            int w = getParent() != null && getParent().getWidth() > 100
                    ? getParent().getWidth()
                    : WDMUtils.getScaledInt(560);
            // Sizing the area to the wrap width with a very large height makes JTextArea's
            // preferred height reflect the lines wrapped at that width.
            setSize(w, Short.MAX_VALUE);
            Dimension d = super.getPreferredSize();
            // Only the wrapped height is reported. The 40-pixel width keeps long text from
            // widening the card, and the layout stretches the area to the available width.
            return new Dimension(WDMUtils.getScaledInt(40), d.height);
        }
    }

    /**
     * Sets a preferred size by control type; components of any other type keep their sizing. A
     * combo box keeps its old width if larger than 170, otherwise 170, at a 36-pixel height.
     */
    private static void fix(Component c) {
        if (c instanceof JComboBox) {
            // width at least 170, fixed button height
            ((JComboBox<?>) c).setPreferredSize(new Dimension(
                    Math.max(c.getWidth(), WDMUtils.getScaledInt(170)), WDMUtils.getScaledInt(36)));
        } else if (c instanceof AbstractButton) {
            // buttons take the width their text needs, with a small minimum
            Dimension d = c.getPreferredSize();
            ((JComponent) c).setPreferredSize(new Dimension(
                    Math.max(d.width, WDMUtils.getScaledInt(90)), WDMUtils.getScaledInt(36)));
        } else if (c instanceof JTextComponent) {
            // A border that is not a UIResource is removed, and updateUI then installs the
            // look-and-feel border in its place, which it does only when the current border is
            // null or a UIResource.
            JTextComponent tc = (JTextComponent) c;
            if (tc.getBorder() != null && !(tc.getBorder() instanceof UIResource)) {
                tc.setBorder(null);
                tc.setOpaque(false);
                tc.updateUI();
            }
            // fixed preferred width; text areas keep at least their old height
            int h = tc instanceof JTextArea ? Math.max(c.getHeight(), WDMUtils.getScaledInt(80))
                    : WDMUtils.getScaledInt(38);
            ((JComponent) c).setPreferredSize(new Dimension(WDMUtils.getScaledInt(240), h));
        } else if (c instanceof JScrollPane) {
            ((JComponent) c).setPreferredSize(new Dimension(WDMUtils.getScaledInt(240),
                    Math.max(c.getHeight(), WDMUtils.getScaledInt(90))));
        }
    }

    /**
     * Bold 14-point title shared by the toggle, titled-control and stacked rows.
     */
    private static TLabel titleLabel(String text) {
        TLabel tl = new TLabel(text, FontResource.get(Font.BOLD, 14f), TLabel.Tone.TEXT);
        tl.setAlignmentX(Component.LEFT_ALIGNMENT);
        return tl;
    }

    /**
     * Used for read-only text areas, which are never put back in place of the paragraph.
     */
    private static void addParagraph(JPanel card, String text) {
        addParagraph(card, text, null);
    }

    /**
     * Normally shows the text as a muted wrapped paragraph. The original label is used instead
     * when it has mouse listeners or its text is null or blank.
     */
    private static void addParagraph(JPanel card, String text, JLabel source) {
        JPanel row = baseRow(card);
        JTextArea t = new WrapText(text);
        t.setOpaque(false);
        t.setEditable(false);
        t.setFocusable(false);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setFont(FontResource.getNormalFont());
        t.setForeground(ColorResource.getMuted());
        row.add(t, BorderLayout.CENTER);
        if (source != null && (source.getMouseListeners().length > 0
                || text == null || text.trim().isEmpty())) {
            // Drops the paragraph just added so that only the original label occupies the row.
            row.removeAll();
            source.setFont(FontResource.getNormalFont());
            // Labels with mouse listeners keep the accent colour; the check below resets all
            // others to the plain text colour.
            source.setForeground(ColorResource.getAccentText());
            if (source.getMouseListeners().length == 0) {
                source.setForeground(ColorResource.getText());
            }
            // A fixed 300x44 scaled size with top alignment keeps the label from being stretched
            // by the row.
            source.setPreferredSize(new Dimension(WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(44)));
            source.setVerticalAlignment(SwingConstants.TOP);
            row.add(source, BorderLayout.CENTER);
        }
    }

    /**
     * Labels longer than 50 characters wrap through WrapText in the same bold 14-point font;
     * shorter ones use a single-line title label.
     */
    private static void addToggleRow(JPanel card, JCheckBox chk) {
        JPanel row = baseRow(card);
        row.setLayout(new BorderLayout(0, WDMUtils.getScaledInt(8)));
        if (chk.getText() != null && chk.getText().length() > 50) {
            WrapText wt = new WrapText(chk.getText());
            wt.setOpaque(false);
            wt.setEditable(false);
            wt.setFocusable(false);
            wt.setLineWrap(true);
            wt.setWrapStyleWord(true);
            wt.setFont(FontResource.get(Font.BOLD, 14f));
            wt.setForeground(ColorResource.getText());
            row.add(wt, BorderLayout.NORTH);
        } else {
            row.add(titleLabel(chk.getText()), BorderLayout.NORTH);
        }
        // The checkbox stays the model for the setting. The switch starts from its selected and
        // enabled state, and the listeners below keep the two in step.
        ToggleSwitch sw = new ToggleSwitch(chk.isSelected());
        sw.setEnabled(chk.isEnabled());
        sw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The guard stops a loop: doClick triggers the item listener, which sets the
                // switch, so the click happens only when the two really differ.
                if (sw.isSelected() != chk.isSelected()) {
                    // doClick runs the checkbox's own action and item listeners, so existing
                    // handlers react as if the user had clicked it.
                    chk.doClick(0);
                }
            }
        });
        // Pushes selection changes made to the checkbox outside the switch, for example in code,
        // into the switch.
        chk.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                sw.setSelected(chk.isSelected());
            }
        });
        // keep the switch visibly in sync when the checkbox is enabled or disabled
        chk.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                sw.setEnabled(chk.isEnabled());
                sw.repaint();
            }
        });
        // Also catches model changes that fire no item event; the inequality check avoids setting
        // an unchanged value.
        chk.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (sw.isSelected() != chk.isSelected()) {
                    sw.setSelected(chk.isSelected());
                }
            }
        });
        // The switch sits under the title, separated by the 8-pixel vertical gap of the row
        // layout.
        row.add(sw, BorderLayout.SOUTH);
    }

    /**
     * fix runs first so the control carries its new preferred size before the layout measures it.
     */
    private static void addTitleControl(JPanel card, String title, Component control) {
        fix(control);
        JPanel row = baseRow(card);
        row.setLayout(new BorderLayout(0, WDMUtils.getScaledInt(8)));
        row.add(titleLabel(title), BorderLayout.NORTH);

        // A left-aligned FlowLayout with no gaps keeps the control at its preferred size instead
        // of letting BorderLayout's centre stretch it.
        JPanel controlRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        controlRow.setOpaque(false);
        controlRow.add(control);
        row.add(controlRow, BorderLayout.CENTER);
    }

    /**
     * The title, if any, goes above a one-line grid where the first control takes all extra width
     * and height. Each later control keeps its preferred size, 10 pixels apart.
     */
    private static void addStacked(JPanel card, String title, List<Component> controls) {
        JPanel row = baseRow(card);
        row.setLayout(new BorderLayout(0, WDMUtils.getScaledInt(8)));
        if (title != null) {
            row.add(titleLabel(title), BorderLayout.NORTH);
        }
        JPanel line = new JPanel(new GridBagLayout());
        line.setOpaque(false);
        for (int k = 0; k < controls.size(); k++) {
            Component c = controls.get(k);
            fix(c);
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = k;
            // Example: a field and two buttons give the field column 0 with BOTH fill and weight
            // 1, and the buttons columns 1 and 2 with NONE and weight 0.
            gc.fill = (k == 0) ? GridBagConstraints.BOTH : GridBagConstraints.NONE;
            gc.weightx = (k == 0) ? 1 : 0;
            gc.weighty = (k == 0) ? 1 : 0;
            if (k > 0) {
                gc.insets = new Insets(0, WDMUtils.getScaledInt(10), 0, 0);
            }
            line.add(c, gc);
        }
        row.add(line, BorderLayout.CENTER);
    }

    /**
     * Wraps a single control in a list so the list overload does the layout.
     */
    private static void addStacked(JPanel card, String title, Component control) {
        List<Component> l = new ArrayList<>();
        l.add(control);
        addStacked(card, title, l);
    }

    private static void addStacked(JPanel card, String title,
                                   List<Component> controls, boolean unused) {
        addStacked(card, title, controls);
    }

    /**
     * Each button is resized by fix and flowed from the left with 8-pixel gaps; the strip wraps to
     * more lines if the card is too narrow.
     */
    private static void addStrip(JPanel card, List<Component> buttons) {
        JPanel row = baseRow(card);
        JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0));
        strip.setOpaque(false);
        for (Component b : buttons) {
            fix(b);
            strip.add(b);
        }
        row.add(strip, BorderLayout.CENTER);
    }

    /**
     * Non-label, non-button JComponents with a non-zero width keep their old bounds as preferred
     * size; labels, buttons and zero-width components keep their natural size.
     */
    private static void addPlain(JPanel card, List<Component> row) {
        JPanel r = baseRow(card);
        JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(10), 0));
        strip.setOpaque(false);
        for (Component c : row) {
            if (c instanceof JComponent && c.getWidth() > 0 && !(c instanceof JLabel)
                    && !(c instanceof AbstractButton)) {
                ((JComponent) c).setPreferredSize(new Dimension(c.getWidth(), c.getHeight()));
            }
            strip.add(c);
        }
        r.add(strip, BorderLayout.CENTER);
    }

    /**
     * Lays the row out as a single grid line. At most the widest cell grows horizontally, and the
     * maximum height is capped at the tallest cell.
     */
    private static JPanel buildRow(List<Component> row) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        int maxH = 0;
        int widest = 0;
        for (Component c : row) {
            // Widest starts at index 0; the strict comparison and indexOf both keep the earliest
            // of equally wide cells.
            if (c.getWidth() > row.get(widest).getWidth()) {
                widest = row.indexOf(c);
            }
        }
        for (int k = 0; k < row.size(); k++) {
            Component c = row.get(k);
            Dimension d = sizeOf(c);
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = k;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.WEST;
            // only the widest cell may grow, and only if it is wide enough or a text field
            boolean grow = (k == widest)
                    && (c.getWidth() >= WDMUtils.getScaledInt(120)
                        || c instanceof JTextComponent || c instanceof JScrollPane);
            // short cells other than the widest never grow
            if (row.size() > 1 && k != widest && isShort(c)) {
                grow = false;
            }
            gc.weightx = grow ? 1 : 0;
            // fill vertically only where a control needs the height; other
            // controls keep their natural size and sit at the left of the cell
            boolean tall = (c instanceof JScrollPane)
                    || (c instanceof JTextArea && ((JTextArea) c).isEditable())
                    || (c instanceof JPanel && c.getHeight() > WDMUtils.getScaledInt(60));
            // Growing cells fill horizontally, and tall ones fill in both directions. Cells that
            // do not grow fill vertically only when tall and otherwise keep their natural size.
            gc.fill = grow ? (tall ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL)
                           : (tall ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE);
            if (k > 0) {
                gc.insets = new Insets(0, WDMUtils.getScaledInt(10), 0, 0);
            }
            // The preferred size from sizeOf replaces the component's own.
            if (c instanceof JComponent) {
                ((JComponent) c).setPreferredSize(d);
                // The minimum width is capped at 160: a preferred width of 320 gives a minimum of
                // 160, while one of 120 stays 120.
                if (grow) {
                    // a hard floor so the columns never collapse to invisible
                    ((JComponent) c).setMinimumSize(new Dimension(
                            Math.min(d.width, WDMUtils.getScaledInt(160)), d.height));
                }
            }
            p.add(c, gc);
            // maxH tracks the tallest computed height for the cap below.
            maxH = Math.max(maxH, d.height);
        }
        // Capping the height at the tallest cell plus 2 stops a vertical BoxLayout parent from
        // stretching the row.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxH + WDMUtils.getScaledInt(2)));
        return p;
    }

    /**
     * Less than 110 scaled pixels of current width counts as short.
     */
    private static boolean isShort(Component c) {
        return c.getWidth() < WDMUtils.getScaledInt(110);
    }

    /**
     * Starts from the component's current bounds and raises them to floors that depend on its
     * type; some branches also change the component.
     */
    private static Dimension sizeOf(Component c) {
        int w = c.getWidth();
        int h = c.getHeight();
        // read-only text areas wrap at a fixed width and take the resulting height
        if (c instanceof JTextArea && !((JTextArea) c).isEditable()) {
            JTextArea ta = (JTextArea) c;
            // Sizing the area to the scaled TEXT_WIDTH with a huge height makes getPreferredSize
            // return the height of text wrapped at that width.
            int tw = WDMUtils.getScaledInt(TEXT_WIDTH);
            ta.setSize(new Dimension(tw, Short.MAX_VALUE));
            return new Dimension(tw, ta.getPreferredSize().height);
        }
        // combos get a minimum width and height
        if (c instanceof JComboBox) {
            // Combo boxes are raised to at least 180x36 scaled pixels.
            return new Dimension(Math.max(w, WDMUtils.getScaledInt(180)), Math.max(h, WDMUtils.getScaledInt(36)));
        }
        // Side effect: the content alignment of checkboxes and radio buttons is changed before
        // they are measured below.
        if (c instanceof JCheckBox || c instanceof JRadioButton) {
            // left-align checkbox and radio button content
            ((AbstractButton) c).setHorizontalAlignment(SwingConstants.LEFT);
        }
        if (c instanceof AbstractButton) {
            // buttons are at least as wide as their text needs and a minimum height
            Dimension pd = c.getPreferredSize();
            // Buttons are widened to their text's preferred width and raised to a 36-pixel height.
            return new Dimension(Math.max(w, pd.width), Math.max(h, WDMUtils.getScaledInt(36)));
        }
        // custom borders on single-line text fields are dropped in favour of the look-and-feel's
        if (c instanceof JTextComponent && !(c instanceof JTextArea)) {
            JTextComponent tc = (JTextComponent) c;
            // Same border swap as in fix, applied here only to single-line text components.
            if (tc.getBorder() != null && !(tc.getBorder() instanceof UIResource)) {
                tc.setBorder(null);
                tc.setOpaque(false);
                tc.updateUI();
            }
        }
        if (c instanceof JTextComponent) {
            // Editable text areas reach this point too, since read-only ones returned earlier; all
            // get floors of 220 width and 36 height.
            return new Dimension(Math.max(w, WDMUtils.getScaledInt(220)), Math.max(h, WDMUtils.getScaledInt(36)));
        }
        if (c instanceof JScrollPane) {
            // Scroll panes get a 320-pixel width floor, but their height is left as it was.
            return new Dimension(Math.max(w, WDMUtils.getScaledInt(320)), h);
        }
        if (c instanceof JLabel) {
            // Labels grow to their preferred size so their text is not cut off.
            Dimension pd = c.getPreferredSize();
            return new Dimension(Math.max(w, pd.width), Math.max(h, pd.height));
        }
        if (c instanceof JPanel) {
            // Panels keep their current bounds exactly, even if those are zero.
            return new Dimension(w, h);
        }
        // Any other component keeps its width and gets a height of at least 24 scaled pixels.
        return new Dimension(w, Math.max(h, WDMUtils.getScaledInt(24)));
    }

}
