/*
 * Renders each conversion-history entry with one shared panel: a status icon on the left and two
 * stacked text lines. getListCellRendererComponent refills the icon, title and details and records
 * the selection flag, which the panel's paintComponent then reads to draw the rounded highlight.
 * The list paints the returned component straight after each call, so no row keeps its own state.
 */
package wdm.ui.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.WDMUtils;

/**
 * Conversion-history row: a status glyph on the left (green check
 * / red alert) and stacked "IN > OUT" / "date . format . destination"
 * lines. The selected row gets a soft accent background.
 */
public class HistoryRenderer implements ListCellRenderer<wdm.mediaconversion.ConversionHistory.Entry> {

    private final javax.swing.JPanel component;
    private final TLabel title;
    private final TLabel details;
    private final javax.swing.JLabel state;
    /**
     * Written on every renderer call and read by the panel's paintComponent, so it always reflects
     * the row currently being painted.
     */
    private boolean selected;

    public HistoryRenderer() {
        component = new javax.swing.JPanel(new java.awt.BorderLayout(WDMUtils.getScaledInt(12), 0)) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                // The highlight is inset 3 px on every side, so it is 6 px narrower and shorter
                // than the row, with a corner radius of 12.
                if (selected) Draw.fillRound(g2, ColorResource.getAccentSoft(), 3, 3, getWidth() - 6, getHeight() - 6, 12);
                g2.dispose();
            }
        };
        component.setOpaque(false);
        component.setBorder(BorderFactory.createEmptyBorder(
                WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(14),
                WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(14)));

        state = new javax.swing.JLabel();

        javax.swing.JPanel txt = new javax.swing.JPanel(new java.awt.GridLayout(2, 1, 0, WDMUtils.getScaledInt(2)));
        txt.setOpaque(false);
        title = new TLabel("", FontResource.getItemFont(), TLabel.Tone.TEXT);
        details = new TLabel("", FontResource.getNormalFont(), TLabel.Tone.MUTED);
        txt.add(title);
        txt.add(details);
        component.add(state, java.awt.BorderLayout.WEST);
        component.add(txt, java.awt.BorderLayout.CENTER);
    }

    @Override
    public java.awt.Component getListCellRendererComponent(
            JList<? extends wdm.mediaconversion.ConversionHistory.Entry> list,
            wdm.mediaconversion.ConversionHistory.Entry entry,
            int index, boolean isSelected, boolean cellHasFocus) {
        this.selected = isSelected;
        // Success shows a check icon in the success colour, failure an alert icon in the danger
        // colour, both 24 px scaled.
        state.setIcon(entry.success
                ? Icons.colored("check-circle", WDMUtils.getScaledInt(24), ColorResource.getSuccess())
                : Icons.colored("alert", WDMUtils.getScaledInt(24), ColorResource.getDanger()));
        // A null path becomes "", whose File name is "", so the title can read like "clip.mp4  >
        // ".
        String in = new File(entry.input == null ? "" : entry.input).getName();
        String out = new File(entry.output == null ? "" : entry.output).getName();
        title.setText(in + "  >  " + out);
        // Formats entry.time (epoch milliseconds) with a medium date and a short time in the
        // default locale.
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(entry.time));
        // getParent returns null for a bare file name, and a null result drops the destination
        // part of the line.
        String where = entry.output == null ? "" : new File(entry.output).getParent();
        // Example: format "mp3" and output "/music/b.mp3" give "<date>  ·  MP3  ·  /music"; an
        // empty format and a null output leave only the date.
        details.setText(when + (entry.format != null && !entry.format.isEmpty()
                ? "  \u00b7  " + entry.format.toUpperCase() : "")
                + (where == null ? "" : "  \u00b7  " + where));
        return component;
    }
}
