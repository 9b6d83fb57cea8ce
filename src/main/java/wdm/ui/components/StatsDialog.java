/*
 * Builds a non-modal Swing dialog that shows download statistics from the DownloadStatsManager
 * singleton for one selected year. The constructor builds a fixed header with a year combo and a
 * refresh button, then a scrollable content box, and calls renderStats, which empties that box and
 * rebuilds every card from the manager's current data. Year changes, refreshes and resets all lead
 * back to renderStats, so the selectedYear field and the combo's items are the state that those
 * actions share. Two anonymous components paint a monthly bar chart and a proportional category
 * bar from the YearStats captured during that render.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import wdm.stats.DownloadStatsManager;
import wdm.ui.design.Chrome;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.RoundPanel;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.FormatUtilities;
import wdm.util.WDMUtils;

/**
 * Card-based download statistics dialog.
 * Shows today's activity, KPI summary cards, a monthly bar chart and a
 * distribution by file category for the selected year.
 */
public class StatsDialog extends JDialog {
    
    private static final long serialVersionUID = 1L;

    /**
     * Indexed by zero-based month, the same index Calendar.MONTH returns and monthlyBytes uses, so
     * entry 0 labels January's bar.
     */
    private static final String[] MONTH_NAMES = {
        "Jan", "Fév", "Mar", "Avr", "Mai", "Jun",
        "Jul", "Aoû", "Sep", "Oct", "Nov", "Déc"
    };

    /**
     * Runs as a field initializer, so it completes before the constructor body adds the top bar
     * and scroll pane to chrome.body; the supplied close action disposes the dialog, as Escape and
     * the Close button also do.
     */
    private final Chrome.Parts chrome = Chrome.install(this, "Statistiques de téléchargement", e -> dispose());
    private final JComboBox<String> cmbYear;
    private final JPanel contentBox;
    
    /**
     * The year renderStats reads; it starts as the calendar year and changes only through the
     * combo listener.
     */
    private int selectedYear;

    /**
     * Finds an owner frame in three steps: the parent itself if it is a JFrame, else the JFrame
     * that contains it, else the first visible JFrame from Frame.getFrames(). The owner can still
     * be null, and the constructor handles that case. The dialog is non-modal, so this method
     * returns as soon as the dialog is shown.
     */
    public static void show(Component parent) {
        JFrame top = null;
        if (parent instanceof JFrame) {
            top = (JFrame) parent;
        } else if (parent != null) {
            Window w = SwingUtilities.getWindowAncestor(parent);
            if (w instanceof JFrame) top = (JFrame) w;
        }
        if (top == null) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isVisible()) {
                    top = (JFrame) f;
                    break;
                }
            }
        }
        
        StatsDialog dlg = new StatsDialog(top);
        dlg.setModal(false);
        dlg.setVisible(true);
        dlg.toFront();
        dlg.requestFocus();
    }

    public StatsDialog(JFrame parent) {
        super(parent, false);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog no matter which child has focus.
        getRootPane().registerKeyboardAction(e -> dispose(), 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
            JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Fits the dialog inside the owner with a 40-unit margin. For example, at scale 1 an
        // 800-pixel-wide owner gives min(940, 760) = 760. Without an owner, the full 940 by 680 is
        // used.
        int w = Math.min(WDMUtils.getScaledInt(940), parent != null ? parent.getWidth() - WDMUtils.getScaledInt(40) : WDMUtils.getScaledInt(940));
        int h = Math.min(WDMUtils.getScaledInt(680), parent != null ? parent.getHeight() - WDMUtils.getScaledInt(40) : WDMUtils.getScaledInt(680));
        setSize(w, h);
        
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            // Without an owner there is nothing to center on, so the dialog goes to a fixed offset
            // from the screen origin.
            setLocation(WDMUtils.getScaledInt(100), WDMUtils.getScaledInt(100));
        }

        selectedYear = Calendar.getInstance().get(Calendar.YEAR);

        // --- Header Section (Controls & Selector) ---
        JPanel topBar = new JPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0));
        topBar.setOpaque(false);
        topBar.setBorder(new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(24), WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(24)));

        // Subtitle panel
        JPanel titleSub = new JPanel();
        titleSub.setOpaque(false);
        titleSub.setLayout(new BoxLayout(titleSub, BoxLayout.Y_AXIS));
        TLabel lblSub = new TLabel("Consommation globale, historique mensuel et répartition par type de fichier", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        titleSub.add(lblSub);
        topBar.add(titleSub, BorderLayout.WEST);

        // Year combo and refresh button on the right side
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(8), 0));
        controls.setOpaque(false);
        
        cmbYear = new JComboBox<>();
        cmbYear.setFont(FontResource.getMediumFont());
        cmbYear.setPreferredSize(new Dimension(WDMUtils.getScaledInt(140), WDMUtils.getScaledInt(32)));
        // Filling the combo before the listener is attached means adding the first item fires no
        // render, which matters because contentBox is still unassigned at this point and
        // renderStats would fail on it.
        populateYears();
        cmbYear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String sel = (String) cmbYear.getSelectedItem();
                // getSelectedItem returns null when the combo has no items, so an emptied combo
                // triggers no render.
                if (sel != null) {
                    try {
                        // Labels look like "2024" or "2024 (En cours)"; the text before the first
                        // space is the year. A label that fails to parse is ignored, and the
                        // previous year stays selected.
                        selectedYear = Integer.parseInt(sel.split(" ")[0]);
                        renderStats();
                    } catch (Exception ex) {}
                }
            }
        });
        controls.add(cmbYear);

        // Refresh button
        JButton btnRefresh = new JButton("Actualiser", Icons.muted("refresh", WDMUtils.getScaledInt(14)));
        btnRefresh.putClientProperty("wdm.variant", "ghost");
        btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads the manager's data before the combo and cards are rebuilt, so both
                // reflect what was just loaded.
                DownloadStatsManager.getInstance().load();
                // Refilling the combo resets its selection to the first available year; the year
                // shown before is selected again, which through the listener restores selectedYear.
                Object shown = cmbYear.getSelectedItem();
                populateYears();
                // On a non-editable combo, setSelectedItem with a label that is no longer in the
                // list leaves the selection unchanged, so a vanished year falls back to the first
                // item. Each selection change during the refill also runs renderStats through the
                // listener, so one click can rebuild the content several times.
                cmbYear.setSelectedItem(shown);
                renderStats();
            }
        });
        controls.add(btnRefresh);
        
        topBar.add(controls, BorderLayout.EAST);
        chrome.body.add(topBar, BorderLayout.NORTH);

        // --- Scrollable Center Content Box ---
        contentBox = new JPanel();
        contentBox.setOpaque(false);
        contentBox.setLayout(new BoxLayout(contentBox, BoxLayout.Y_AXIS));
        contentBox.setBorder(new EmptyBorder(WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(24), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(24)));

        // The viewport and scroll pane are made transparent so the chrome body's background shows
        // behind the cards.
        JScrollPane jsp = new JScrollPane(contentBox);
        jsp.setOpaque(false);
        jsp.getViewport().setOpaque(false);
        jsp.setBorder(null);
        jsp.getVerticalScrollBar().setUnitIncrement(WDMUtils.getScaledInt(16));
        chrome.body.add(jsp, BorderLayout.CENTER);

        // This first render uses selectedYear, which is the calendar year at this point, whatever
        // item the combo shows.
        renderStats();
    }

    /**
     * Rebuilds the items in the order getAvailableYears returns them. Only the calendar year gets
     * the " (En cours)" suffix, which the combo listener strips off again. The first item added
     * becomes the selection.
     */
    private void populateYears() {
        cmbYear.removeAllItems();
        List<Integer> years = DownloadStatsManager.getInstance().getAvailableYears();
        int cur = Calendar.getInstance().get(Calendar.YEAR);
        for (int y : years) {
            String label = (y == cur) ? y + " (En cours)" : String.valueOf(y);
            cmbYear.addItem(label);
        }
    }

    /**
     * Discards every child of contentBox and rebuilds, top to bottom: today's card, four KPI
     * cards, the monthly chart, the category section, a notice and the action row. Each card has a
     * LEFT_ALIGNMENT x-alignment and an unbounded maximum width, so the vertical BoxLayout keeps
     * the cards flush and full-width, while their capped maximum heights stop them from
     * stretching.
     */
    private void renderStats() {
        contentBox.removeAll();

        DownloadStatsManager mgr = DownloadStatsManager.getInstance();
        // The histogram and the proportional bar capture this ys, so they keep painting this
        // object until the next render replaces them.
        DownloadStatsManager.YearStats ys = mgr.getOrCreateYear(selectedYear);
        
        // Zero-based month, so it indexes monthlyBytes and MONTH_NAMES directly.
        int curMonth = Calendar.getInstance().get(Calendar.MONTH);
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        
        // 1. Today's activity panel at the top
        DownloadStatsManager.DayStats today = mgr.getTodayStats();
        RoundPanel todayCard = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(16), 0), RoundPanel.Tone.SURFACE, 14, true);
        todayCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(16)));
        
        JPanel todayLeft = new JPanel();
        todayLeft.setOpaque(false);
        todayLeft.setLayout(new BoxLayout(todayLeft, BoxLayout.Y_AXIS));
        TLabel tTag = new TLabel("ACTIVITÉ DU JOUR (AUJOURD'HUI)", FontResource.get(3, 11f), TLabel.Tone.ACCENT);
        TLabel tBig = new TLabel(FormatUtilities.formatSize(today.totalBytes) + " transférés aujourd'hui", FontResource.get(3, 16f), TLabel.Tone.TEXT);
        todayLeft.add(tTag);
        todayLeft.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
        todayLeft.add(tBig);
        todayCard.add(todayLeft, BorderLayout.WEST);
        
        JPanel todayPills = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(12), 0));
        todayPills.setOpaque(false);
        // The plural "s" is added only when the count is above one: 1 gives "1 terminé", 3 gives
        // "3 terminés", and 0 stays singular.
        String compStr = today.completedCount + " terminé" + (today.completedCount > 1 ? "s" : "");
        todayPills.add(createPill("check-circle", compStr, ColorResource.getSuccess()));
        String actStr = today.activeCount + " en cours";
        todayPills.add(createPill("download", actStr, ColorResource.getAccent()));
        // The warning pill appears only when there is at least one failure; the other two pills
        // are always shown.
        if (today.failedCount > 0) {
            todayPills.add(createPill("alert", today.failedCount + " échec(s)", ColorResource.getWarning()));
        }
        todayCard.add(todayPills, BorderLayout.EAST);
        todayCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap keeps BoxLayout from giving this card the scroll pane's extra height.
        todayCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(60)));
        contentBox.add(todayCard);
        contentBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(12)));

        // 2. KPI Summary grid
        JPanel kpiGrid = new JPanel(new GridLayout(1, 4, WDMUtils.getScaledInt(12), 0));
        kpiGrid.setOpaque(false);
        
        // Card 1: Total amount downloaded
        String curMonthSize = (selectedYear == curYear) ? FormatUtilities.formatSize(ys.monthlyBytes[curMonth]) : "0 o";
        kpiGrid.add(createKpiCard(
            "Volume " + selectedYear, 
            FormatUtilities.formatSize(ys.totalBytes), 
            (selectedYear == curYear ? "Ce mois-ci : " + curMonthSize : "Total sur l’année"),
            "bolt", ColorResource.getAccent()));
            
        // Card 2: Successes
        String rateStr = String.format("%.1f%%", ys.getSuccessRate());
        // "%.1f%%" prints one decimal and a literal percent sign with the default locale's decimal
        // separator, so a rate of 87.5 appears as "87.5%" or "87,5%".
        kpiGrid.add(createKpiCard(
            "Téléchargements réussis", 
            ys.completedCount + " terminés", 
            "Taux de succès : " + rateStr, 
            "check-circle", ColorResource.getSuccess()));
            
        // Card 3: Partial / Failed
        kpiGrid.add(createKpiCard(
            "Incomplets / Échecs", 
            ys.failedCount + " interrompus", 
            "Échecs réseau ou annulations", 
            "alert", ColorResource.getWarning()));
            
        // Card 4: Lifetime total
        kpiGrid.add(createKpiCard(
            "Historique total à vie", 
            FormatUtilities.formatSize(mgr.getLifetimeBytes()), 
            mgr.getLifetimeCompleted() + " fichiers au total", 
            "server", ColorResource.getInfo()));
            
        kpiGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        kpiGrid.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(104)));
        contentBox.add(kpiGrid);
        contentBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(18)));

        // 3. Month Bar Histogram Panel
        RoundPanel chartCard = new RoundPanel(new BorderLayout(0, WDMUtils.getScaledInt(12)), RoundPanel.Tone.SURFACE, 16, true);
        chartCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20)));
        
        JPanel chartHeader = new JPanel(new BorderLayout());
        chartHeader.setOpaque(false);
        chartHeader.add(new TLabel("Volume mensuel téléchargé en " + selectedYear + " (Janvier à Décembre)", FontResource.get(2, 15f), TLabel.Tone.TEXT), BorderLayout.WEST);
        TLabel chartHint = new TLabel("Données conservées de façon permanente", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        chartHeader.add(chartHint, BorderLayout.EAST);
        chartCard.add(chartHeader, BorderLayout.NORTH);
        
        // Histogram body
        JComponent histogram = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(WDMUtils.getScaledInt(700), WDMUtils.getScaledInt(160));
            }
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the Graphics, so the antialiasing, paint, font and clip set
                // here are discarded by dispose and never reach other components.
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                int w = getWidth();
                int h = getHeight();
                int padX = WDMUtils.getScaledInt(20);
                int padBottom = WDMUtils.getScaledInt(28);
                int padTop = WDMUtils.getScaledInt(24);
                // The top padding leaves room for the size label above the tallest bar, and the
                // bottom padding holds the month names.
                int chartH = h - padBottom - padTop;
                int chartW = w - padX * 2;
                
                // Horizontal baseline
                g2.setColor(ColorResource.alpha(ColorResource.getBorderStrong(), 80));
                g2.drawLine(padX, h - padBottom, w - padX, h - padBottom);
                
                // Scale
                long maxBytes = 1L;
                // Starting at 1 keeps the ratio finite when every month is zero; in that case
                // every bar takes the zero-month style.
                for (long b : ys.monthlyBytes) if (b > maxBytes) maxBytes = b;
                
                // Integer division can leave up to 11 pixels unused at the right edge of the
                // chart.
                int colWidth = chartW / 12;
                int barWidth = Math.max(WDMUtils.getScaledInt(16), colWidth - WDMUtils.getScaledInt(14));
                
                g2.setFont(FontResource.getSmallMediumFont());
                FontMetrics fm = g2.getFontMetrics();
                
                for (int i = 0; i < 12; i++) {
                    long b = ys.monthlyBytes[i];
                    int bx = padX + i * colWidth + (colWidth - barWidth) / 2;
                    double ratio = (double) b / maxBytes;
                    // A non-zero month is drawn at least 8 units tall so tiny volumes stay
                    // visible, and an empty month gets a 4-unit stub.
                    int barH = b > 0 ? Math.max(WDMUtils.getScaledInt(8), (int)(chartH * ratio)) : WDMUtils.getScaledInt(4);
                    // Bars grow upward from the baseline, so the top edge is the baseline minus
                    // the bar height.
                    int by = h - padBottom - barH;
                    
                    boolean isCurrent = (selectedYear == curYear && i == curMonth);
                    
                    // Bar visual style
                    if (b > 0) {
                        // The current month's bar uses a gradient from the accent color to a fixed
                        // RGB color; other months blend the surface and accent colors at two
                        // strengths, top to bottom.
                        Color c1 = isCurrent ? ColorResource.getAccent() : ColorResource.mix(ColorResource.getSurface2(), ColorResource.getAccent(), 0.55f);
                        Color c2 = isCurrent ? new Color(139, 92, 246) : ColorResource.mix(ColorResource.getSurface2(), ColorResource.getAccent(), 0.75f);
                        g2.setPaint(new GradientPaint(0, by, c1, 0, by + barH, c2));
                    } else {
                        // Empty months get a flat, translucent stub, less transparent in the light
                        // theme than in the dark theme.
                        g2.setColor(ColorResource.alpha(ColorResource.getSurface2(), ColorResource.isDarkTheme() ? 120 : 180));
                    }
                    
                    g2.fill(Draw.rr(bx, by, barWidth, barH, WDMUtils.getScaledInt(4)));
                    
                    if (isCurrent) {
                        // Only the current month of the calendar year gets an outline.
                        Draw.borderRound(g2, ColorResource.getAccentHover(), bx, by, barWidth, barH, WDMUtils.getScaledInt(4));
                    }
                    
                    // Labels (Volume above bar if > 0)
                    if (b > 0) {
                        String sz = FormatUtilities.formatSize(b);
                        g2.setFont(FontResource.get(0, 10f));
                        g2.setColor(isCurrent ? ColorResource.getAccentText() : ColorResource.getMuted());
                        FontMetrics vfm = g2.getFontMetrics();
                        int vx = bx + (barWidth - vfm.stringWidth(sz)) / 2;
                        // The size text is centered over the bar, with its baseline 4 units above
                        // the bar's top.
                        g2.drawString(sz, vx, by - WDMUtils.getScaledInt(4));
                    }
                    
                    // Month name label
                    g2.setFont(FontResource.getSmallFont());
                    g2.setColor(isCurrent ? ColorResource.getAccent() : ColorResource.getMuted());
                    String mName = MONTH_NAMES[i];
                    int mx = padX + i * colWidth + (colWidth - fm.stringWidth(mName)) / 2;
                    // Month names sit 16 units below the baseline, inside the 28-unit bottom
                    // padding.
                    g2.drawString(mName, mx, h - padBottom + WDMUtils.getScaledInt(16));
                }
                g2.dispose();
            }
        };
        histogram.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(160)));
        chartCard.add(histogram, BorderLayout.CENTER);
        chartCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        chartCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(230)));
        contentBox.add(chartCard);
        contentBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(18)));

        // 4. Category distribution section
        RoundPanel catCard = new RoundPanel(new BorderLayout(0, WDMUtils.getScaledInt(14)), RoundPanel.Tone.SURFACE, 16, true);
        catCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20)));
        
        JPanel catHeader = new JPanel(new BorderLayout());
        catHeader.setOpaque(false);
        catHeader.add(new TLabel("Répartition par type de fichier téléchargé", FontResource.get(2, 15f), TLabel.Tone.TEXT), BorderLayout.WEST);
        TLabel catSub = new TLabel("Quantités et volumes selon la catégorie", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        catHeader.add(catSub, BorderLayout.EAST);
        catCard.add(catHeader, BorderLayout.NORTH);

        // Proportional bar
        JComponent propBar = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(WDMUtils.getScaledInt(600), WDMUtils.getScaledInt(12));
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                int w = getWidth();
                int h = getHeight();
                double r = h / 2.0;
                
                Draw.fillRound(g2, ColorResource.getSurface2(), 0, 0, w, h, r);
                
                long tot = ys.totalBytes;
                // With a zero total only the empty track and border are drawn, which also avoids
                // dividing by zero.
                if (tot > 0) {
                    String[] kinds = {"video", "music", "document", "archive", "program", "torrent"};
                    double curX = 0.0;
                    Shape oldClip = g2.getClip();
                    // Clipping to the rounded shape makes the square ends of the first and last
                    // segments follow the track's rounded corners; the old clip is restored before
                    // the border is drawn.
                    g2.clip(Draw.rr(0, 0, w, h, r));
                    
                    for (String k : kinds) {
                        long bytes = ys.getCategoryBytes(k);
                        if (bytes > 0) {
                            double sw = ((double) bytes / tot) * w;
                            g2.setColor(Icons.kindColor(k));
                            // The width is rounded up so adjacent segments overlap by under a
                            // pixel instead of leaving gaps, while curX stays a double so the
                            // rounding does not build up along the bar.
                            g2.fillRect((int)curX, 0, (int)Math.ceil(sw), h);
                            curX += sw;
                        }
                    }
                    g2.setClip(oldClip);
                }
                Draw.borderRound(g2, ColorResource.alpha(ColorResource.getBorderStrong(), 100), 0, 0, w, h, r);
                g2.dispose();
            }
        };
        propBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(12)));
        catCard.add(propBar, BorderLayout.CENTER);
        
        // GridLayout fills by rows, so the first three items below form the top row.
        JPanel catGrid = new JPanel(new GridLayout(2, 3, WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(10)));
        catGrid.setOpaque(false);
        // Each item's percentage is computed against the same year total that the proportional bar
        // uses.
        catGrid.add(createCategoryItem("Vidéos", "video", ys.videoCount, ys.videoBytes, ys.totalBytes));
        catGrid.add(createCategoryItem("Musique & Audio", "music", ys.musicCount, ys.musicBytes, ys.totalBytes));
        catGrid.add(createCategoryItem("Documents", "document", ys.docCount, ys.docBytes, ys.totalBytes));
        catGrid.add(createCategoryItem("Archives & Zip", "archive", ys.archiveCount, ys.archiveBytes, ys.totalBytes));
        catGrid.add(createCategoryItem("Logiciels & Applis", "program", ys.progCount, ys.progBytes, ys.totalBytes));
        catGrid.add(createCategoryItem("Autres & Torrents", "torrent", ys.torrentCount, ys.torrentBytes, ys.totalBytes));
        
        catCard.add(catGrid, BorderLayout.SOUTH);
        catCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentBox.add(catCard);
        contentBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(16)));

        // 5. Notice about statistics persistence
        RoundPanel notice = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0), RoundPanel.Tone.SURFACE2, 12, true);
        notice.setBorder(new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(14), WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(14)));
        notice.add(new JLabel(Icons.colored("info", WDMUtils.getScaledInt(16), ColorResource.getInfo())), BorderLayout.WEST);
        TLabel lblNotice = new TLabel("Les statistiques restent persistantes même si vous supprimez des fichiers de la liste principale. Les volumes sont archivés automatiquement d'une année sur l'autre.", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        notice.add(lblNotice, BorderLayout.CENTER);
        notice.setAlignmentX(Component.LEFT_ALIGNMENT);
        notice.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(50)));
        contentBox.add(notice);
        contentBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));

        // 6. Actions row (Delete stats and Close)
        JPanel footActions = new JPanel(new BorderLayout());
        footActions.setOpaque(false);
        
        JButton btnReset = new JButton("Réinitialiser les statistiques", Icons.muted("trash", WDMUtils.getScaledInt(14)));
        btnReset.putClientProperty("wdm.variant", "ghost-danger");
        btnReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The confirmation dialog is owned by this dialog, so it opens over it.
                int res = Dialogs.showConfirmDialog(StatsDialog.this,
                    "Voulez-vous vraiment effacer toutes les statistiques enregistrées ?\nCette action est irréversible.",
                    "Confirmer la réinitialisation",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                // Any answer other than yes leaves the data untouched. After a reset, the combo is
                // refilled and the cards are rebuilt from whatever the manager now reports.
                if (res == JOptionPane.YES_OPTION) {
                    DownloadStatsManager.getInstance().resetStats();
                    populateYears();
                    renderStats();
                }
            }
        });
        footActions.add(btnReset, BorderLayout.WEST);
        
        JButton btnClose = new JButton("Fermer");
        btnClose.putClientProperty("wdm.variant", "primary");
        btnClose.setPreferredSize(new Dimension(WDMUtils.getScaledInt(110), WDMUtils.getScaledInt(36)));
        btnClose.addActionListener(e -> dispose());
        footActions.add(btnClose, BorderLayout.EAST);
        
        footActions.setAlignmentX(Component.LEFT_ALIGNMENT);
        footActions.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(40)));
        contentBox.add(footActions);

        // revalidate is needed because children were replaced inside a container that may already
        // be showing, and repaint clears the old cards' pixels.
        contentBox.revalidate();
        contentBox.repaint();
    }

    /**
     * Builds a card with a tinted square icon on the left and three stacked lines on the right: a
     * muted label, the main value and a faint subtitle. The icon painter captures tone and glyph,
     * drawing a 35-alpha fill and a 75-alpha border in that tone.
     */
    private JPanel createKpiCard(String label, String value, String sub, String glyph, Color tone) {
        RoundPanel p = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0), RoundPanel.Tone.SURFACE, 14, true);
        p.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(14), WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(14)));
        
        JComponent iconBox = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(WDMUtils.getScaledInt(38), WDMUtils.getScaledInt(38));
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                double r = Draw.px(10);
                Draw.fillRound(g2, ColorResource.alpha(tone, 35), 0, 0, getWidth(), getHeight(), r);
                Draw.borderRound(g2, ColorResource.alpha(tone, 75), 0, 0, getWidth(), getHeight(), r);
                int s = WDMUtils.getScaledInt(20);
                // Centers the 20-unit glyph; in a 38-unit box it starts 9 units in from each edge.
                Icons.paintGlyph(g2, glyph, (getWidth() - s) / 2.0, (getHeight() - s) / 2.0, s, tone);
                g2.dispose();
            }
        };
        p.add(iconBox, BorderLayout.WEST);
        
        JPanel tb = new JPanel();
        tb.setOpaque(false);
        tb.setLayout(new BoxLayout(tb, BoxLayout.Y_AXIS));
        
        TLabel lbl = new TLabel(label, FontResource.getSmallFont(), TLabel.Tone.MUTED);
        TLabel val = new TLabel(value, FontResource.get(3, 15f), TLabel.Tone.TEXT);
        TLabel sb = new TLabel(sub, FontResource.get(0, 10.5f), TLabel.Tone.FAINT);
        
        tb.add(lbl);
        tb.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
        tb.add(val);
        tb.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
        tb.add(sb);
        
        p.add(tb, BorderLayout.CENTER);
        return p;
    }

    /**
     * Builds one grid cell: the kind's tile icon, a title row with the share of the year's bytes
     * on the right, and a line with the file count and size. For example, 250 bytes out of 1000
     * shows "25.0%", and a zero total shows "0.0%" instead of dividing by zero. Multiplying by
     * 100.0 first promotes the product to double, so large byte counts cannot overflow a long.
     */
    private JPanel createCategoryItem(String title, String kind, long count, long bytes, long totalBytes) {
        JPanel p = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
        p.setOpaque(false);
        JLabel icon = new JLabel(Icons.tile(kind, WDMUtils.getScaledInt(28)));
        p.add(icon, BorderLayout.WEST);
        
        JPanel tb = new JPanel();
        tb.setOpaque(false);
        tb.setLayout(new BoxLayout(tb, BoxLayout.Y_AXIS));
        
        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        TLabel lblTitle = new TLabel(title, FontResource.getSmallMediumFont(), TLabel.Tone.TEXT);
        double pct = totalBytes > 0 ? (bytes * 100.0 / totalBytes) : 0.0;
        TLabel lblPct = new TLabel(String.format("%.1f%%", pct), FontResource.get(3, 11f), TLabel.Tone.MUTED);
        titleRow.add(lblTitle, BorderLayout.WEST);
        titleRow.add(lblPct, BorderLayout.EAST);
        
        tb.add(titleRow);
        tb.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
        
        // A count of 0 or 1 reads "fichier", and larger counts read "fichiers".
        String sub = count + " fichier" + (count > 1 ? "s" : "") + "  •  " + FormatUtilities.formatSize(bytes);
        TLabel lblSub = new TLabel(sub, FontResource.getSmallFont(), TLabel.Tone.MUTED);
        tb.add(lblSub);
        
        p.add(tb, BorderLayout.CENTER);
        return p;
    }

    /**
     * The icon and the text share the same color, so one color argument sets the whole pill's
     * tone.
     */
    private JPanel createPill(String iconName, String text, Color col) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, WDMUtils.getScaledInt(6), 0));
        p.setOpaque(false);
        JLabel ic = new JLabel(Icons.colored(iconName, WDMUtils.getScaledInt(14), col));
        JLabel lbl = new JLabel(text);
        lbl.setFont(FontResource.get(3, 12f));
        lbl.setForeground(col);
        p.add(ic);
        p.add(lbl);
        return p;
    }
}
