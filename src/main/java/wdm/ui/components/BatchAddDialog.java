/*
 * Collects download links from a text area, imported list files, the clipboard and chosen .torrent
 * files into a list of BatchEntry rows. It then hands the flagged rows either to the local
 * download engine or, in one asynchronous batch, to the VPS client. initUI builds three stacked
 * sections (input, list, options) and a status and action bar, and actionPerformed routes clicks
 * to the import, parse, select and launch methods. Import and paste first fill the text area, then
 * call parseAndAddTextLinks, which adds the rows and empties the area. Each entry's selected flag,
 * not the JList highlight, decides what gets launched.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import wdm.Config;
import wdm.WDMApp;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;
import wdm.network.VpsClient;
import wdm.ui.design.Chrome;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.RoundPanel;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;

/**
 * Batch download dialog.
 * Collects links from text, .txt list files, the clipboard or local .torrent files,
 * lets the user select entries, then starts them locally or sends them to the VPS
 * with an optional auto-conversion profile.
 */
public class BatchAddDialog extends JDialog implements ActionListener, DynamicWindow {
    private static final long serialVersionUID = 1L;

    /**
     * Window chrome built by Chrome.install; its body holds the layout, and its title label is
     * re-texted in applyLanguageChange.
     */
    private Chrome.Parts chrome;
    /**
     * Kept as fields only so applyLanguageChange can re-text them; their actions are lambdas, not
     * actionPerformed.
     */
    private JButton btnClose, btnBrowse;
    /** Sous-titres de section (labels i18n) - repeints au changement de langue. */
    private TLabel lblStep1, lblStep2, lblStep3;

    // Core State Components
    private JTextArea txtLinks;
    /**
     * Backing model for the list and the only source of entries for both launch methods; rows are
     * appended by the parse and torrent paths and removed only by Clear.
     */
    private DefaultListModel<BatchEntry> listModel;
    /**
     * Its highlight drives the selected flags through the listener in initUI; the flags, not the
     * highlight, are what the launch methods read.
     */
    private JList<BatchEntry> listItems;
    /**
     * Starts at the configured download folder; a blank value falls back to that folder again in
     * startLocalBatchDownload, and the VPS path does not read it.
     */
    private JTextField txtSaveFolder;
    /**
     * When unchecked, startVpsBatchUpload sends no conversion profile and the quality combo is
     * disabled.
     */
    private JCheckBox chkAutoConvert;
    /**
     * Item index i shows the label in QUALITY_PROFILES[i][1], and startVpsBatchUpload maps the
     * same index back to the profile id in column 0.
     */
    private JComboBox<String> cmbQuality;
    /**
     * All four input buttons report to actionPerformed, which tells them apart by reference.
     */
    private JButton btnImportTxt, btnAddTorrents, btnPasteClip, btnParseLinks;
    /**
     * Both are disabled while a VPS send is in flight and re-enabled by the batch callback.
     */
    private JButton btnDownloadLocal, btnSendVps;
    private JButton btnSelectAll, btnDeselectAll, btnClear;
    /**
     * Single status line, overwritten by each import, parse, clear and send step; the last writer
     * wins.
     */
    private JLabel lblStatus;
    /**
     * Hidden until a VPS send starts, shown as indeterminate while it runs, then hidden again by
     * the callback.
     */
    private JProgressBar progressBar;

    /**
     * Represents a single parsed link entry in the batch list.
     */
    public static class BatchEntry {
        public String raw;         // Raw URL, magnet, or full canonical path to .torrent
        public String type;        // "HTTP", "MAGNET", "STREAMING", "TORRENT_FILE"
        public String displayName; // Clean human-friendly name
        public File torrentFile;   // Local file handle if type == "TORRENT_FILE"
        /**
         * This flag decides which entries are started or sent. Every entry starts as selected;
         * highlighting rows in the list sets it to the highlight, and Select all / Select none set it
         * for every row.
         */
        public boolean selected = true; // Checkbox selection state

        /**
         * Stores the values as given; torrentFile is null for every type other than TORRENT_FILE,
         * and every new entry starts flagged as selected.
         */
        public BatchEntry(String raw, String type, String displayName, File torrentFile) {
            this.raw = raw;
            this.type = type;
            this.displayName = displayName;
            this.torrentFile = torrentFile;
        }

        @Override
        public String toString() {
            // Produces, for example, "[MAGNET] Some Movie" for a magnet entry named Some Movie.
            return "[" + type + "] " + displayName;
        }
    }

    // Quality profile constants
    private static final String[][] QUALITY_PROFILES = {
        {"light-720p", "HD Léger 720p (MP4 - Gain ~70% Recommandé)"},
        {"fhd-1080p", "Full HD 1080p (MP4 - Haute netteté)"},
        {"2k-1440p", "Quad HD 2K 1440p (MP4)"},
        {"4k-2160p", "Ultra HD 4K 2160p (MP4)"},
        {"ultra-480p", "Standard SD 480p (MP4 - Économie data)"},
        {"eco-360p", "Mobile Éco 360p (MP4 - Ultra compact)"},
        {"ultra-240p", "Ultra-Léger 240p (MP4)"},
        {"mini-144p", "Mini Data 144p (MP4)"},
        {"hevc-x265", "Ultra-Compressé HEVC x265"},
        {"audio-mp3-320", "Audio MP3 Haute Qualité (320 kbps)"},
        {"audio-mp3", "Audio MP3 Standard (128 kbps)"},
        {"audio-m4a", "Audio AAC / M4A (128 kbps)"}
    };

    /**
     * Non-modal, so the parent window stays usable while the dialog is open; every widget exists
     * once initUI returns.
     */
    public BatchAddDialog(JFrame parent) {
        super(parent, "WDM", false);
        initUI();
    }

    /**
     * Puts the content under an uppercased caption. Step 1, 2 or 3 records the caption in the
     * matching lblStep field so applyLanguageChange can re-text it; any other step value keeps no
     * reference.
     */
    private JPanel section(String title, JComponent content, int step) {
        JPanel p = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(8)));
        p.setOpaque(false);
        // Uppercased here, and again in applyLanguageChange, so both paths show captions the same
        // way.
        TLabel t = new TLabel(title.toUpperCase(),
                FontResource.get(2, 11.5f), TLabel.Tone.FAINT);
        if (step == 1) lblStep1 = t;
        else if (step == 2) lblStep2 = t;
        else if (step == 3) lblStep3 = t;
        p.add(t, BorderLayout.NORTH);
        p.add(content, BorderLayout.CENTER);
        return p;
    }

    /**
     * Left-aligned, transparent flow row whose gap applies only between components, with no
     * vertical gap.
     */
    private static JPanel row(int gap) {
        JPanel r = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
        r.setOpaque(false);
        return r;
    }

    /**
     * Builds the whole dialog into the chrome body: input card and tools (step 1), selection list
     * (step 2), folder and conversion options (step 3), then the status and action bar at the
     * bottom.
     */
    private void initUI() {
        // The chrome's own close control disposes the dialog, the same as the Close button.
        chrome = Chrome.install(this, StringResource.get("BATCH_TITLE"),
                e -> dispose());
        // Sizes are scaled logical pixels, so 860 by 740 grows with the display scale factor.
        setSize(WDMUtils.getScaledInt(860), WDMUtils.getScaledInt(740));
        setLocationRelativeTo(getParent());

        JPanel body = chrome.body;
        body.setLayout(new BorderLayout(0, WDMUtils.getScaledInt(14)));

        // ==== STEP 1: Inputs & Import Tools ====
        txtLinks = new JTextArea(5, 50);
        txtLinks.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // No wrapping, so each link stays on one visual line, matching the line-by-line parsing.
        txtLinks.setLineWrap(false);
        JScrollPane scrollInput = new JScrollPane(txtLinks);
        scrollInput.setBorder(null);
        scrollInput.setPreferredSize(new Dimension(
                WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(110)));
        // A custom vertical bar replaces the default one; the horizontal bar keeps the default.
        scrollInput.setVerticalScrollBar(new DarkScrollBar(JScrollBar.VERTICAL));

        btnImportTxt = new JButton(StringResource.get("BATCH_IMPORT_TXT"),
                Icons.muted("document", WDMUtils.getScaledInt(16)));
        btnAddTorrents = new JButton(StringResource.get("BATCH_ADD_TORRENT"),
                Icons.muted("torrent", WDMUtils.getScaledInt(16)));
        btnPasteClip = new JButton(StringResource.get("BATCH_PASTE"),
                Icons.muted("copy", WDMUtils.getScaledInt(16)));
        btnParseLinks = new JButton(StringResource.get("BATCH_ANALYSE"),
                Icons.colored("plus", WDMUtils.getScaledInt(16), Color.WHITE));
        btnParseLinks.putClientProperty("wdm.variant", "primary");

        // These buttons send their events to this dialog's actionPerformed rather than to their
        // own lambdas.
        for (JButton b : new JButton[]{btnImportTxt, btnAddTorrents, btnPasteClip, btnParseLinks}) {
            b.addActionListener(this);
        }

        JPanel tools = row(WDMUtils.getScaledInt(8));
        tools.add(btnImportTxt);
        tools.add(btnAddTorrents);
        tools.add(btnPasteClip);
        JPanel toolsAll = new JPanel(new BorderLayout());
        toolsAll.setOpaque(false);
        toolsAll.add(tools, BorderLayout.WEST);
        toolsAll.add(btnParseLinks, BorderLayout.EAST);

        JPanel inputBox = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(10)));
        inputBox.setOpaque(false);
        RoundPanel inputCard = new RoundPanel(new BorderLayout(),
                RoundPanel.Tone.SURFACE, 12, true);
        inputCard.setBorder(BorderFactory.createEmptyBorder(
                WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(8),
                WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(8)));
        // The area, scroll pane and viewport are all made transparent so the rounded card behind
        // them shows through.
        txtLinks.setOpaque(false);
        scrollInput.setOpaque(false);
        scrollInput.getViewport().setOpaque(false);
        inputCard.add(scrollInput, BorderLayout.CENTER);

        inputBox.add(inputCard, BorderLayout.CENTER);
        inputBox.add(toolsAll, BorderLayout.SOUTH);

        // ==== STEP 2: Selection List ====
        listModel = new DefaultListModel<>();
        listItems = new JList<>(listModel);
        listItems.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listItems.setFixedCellHeight(WDMUtils.getScaledInt(46));
        // Skips adjusting events and empty selections, so losing the highlight, for example after
        // Clear, leaves the flags as they were. Otherwise each row's flag becomes whether it is
        // highlighted: with three rows and only row 1 highlighted, the flags become false, true,
        // false.
        listItems.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || listItems.isSelectionEmpty()) return;
            for (int i = 0; i < listModel.size(); i++) {
                listModel.get(i).selected = listItems.isSelectedIndex(i);
            }
            // Flag changes are not model events, so this repaint is what redraws the check marks
            // on rows outside the changed range.
            listItems.repaint();
        });
        listItems.setOpaque(false);
        // Builds a fresh panel for every cell: a rounded highlight when the row is selected in the
        // JList, a type icon, name and type text, and a check mark when the entry's own flag is
        // set.
        listItems.setCellRenderer(new ListCellRenderer<BatchEntry>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends BatchEntry> list, BatchEntry v,
                    int index, boolean sel, boolean focus) {
                // paintComponent draws only the highlight and does not call super, so a
                // transparent row shows nothing behind its children.
                JPanel p = new JPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0)) {
                    private static final long serialVersionUID = 1L;
                    @Override
                    protected void paintComponent(Graphics g) {
                        // Paints on a copy of the Graphics so that antialiasing and the dispose
                        // below do not affect the list's own context.
                        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                        if (sel) {
                            // The fill is inset by 2 pixels on each side, hence the width and
                            // height minus 4.
                            Draw.fillRound(g2, ColorResource.getAccentSoft(), 2.0, 2.0,
                                    getWidth() - 4, getHeight() - 4, 10.0);
                        }
                        g2.dispose();
                    }
                };
                p.setOpaque(false);
                p.setBorder(BorderFactory.createEmptyBorder(0, WDMUtils.getScaledInt(10),
                        0, WDMUtils.getScaledInt(12)));
                // MAGNET and TORRENT_FILE map to the torrent tile and STREAMING to the video tile;
                // HTTP and any other type get the generic tile.
                String kind = ("MAGNET".equals(v.type) || "TORRENT_FILE".equals(v.type))
                        ? "torrent" : ("STREAMING".equals(v.type) ? "video" : "other");
                p.add(new JLabel(Icons.tile(kind, WDMUtils.getScaledInt(30))),
                        BorderLayout.WEST);
                // Two equal rows: the display name on top and the type text below it.
                JPanel txt = new JPanel(new GridLayout(2, 1));
                txt.setOpaque(false);
                txt.add(new TLabel(v.displayName, FontResource.getMediumFont(), TLabel.Tone.TEXT));
                txt.add(new TLabel(v.type, FontResource.getSmallFont(), TLabel.Tone.MUTED));
                p.add(txt, BorderLayout.CENTER);
                // The check mark reflects the entry's own selected flag, which Select all and
                // Select none change; the highlight above follows the JList selection, which sets
                // the flags when it changes.
                if (v.selected) {
                    p.add(new JLabel(Icons.colored("check-circle", WDMUtils.getScaledInt(18),
                            ColorResource.getSuccess())), BorderLayout.EAST);
                }
                return p;
            }
        });

        // The scroll pane and viewport are transparent so the rounded list card shows through.
        JScrollPane scrollList = new JScrollPane(listItems);
        scrollList.setBorder(null);
        scrollList.setOpaque(false);
        scrollList.getViewport().setOpaque(false);
        scrollList.setVerticalScrollBar(new DarkScrollBar(JScrollBar.VERTICAL));
        RoundPanel listCard = new RoundPanel(new BorderLayout());
        listCard.setBorder(BorderFactory.createEmptyBorder(
                WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(6),
                WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(6)));
        listCard.add(scrollList, BorderLayout.CENTER);

        btnSelectAll = new JButton(StringResource.get("BATCH_SELECT_ALL"));
        btnDeselectAll = new JButton(StringResource.get("BATCH_SELECT_NONE"));
        btnClear = new JButton(StringResource.get("BATCH_CLEAR"));
        // Tags all three buttons as ghost and routes them to actionPerformed; Clear is re-tagged
        // just below, so that line has to come after this loop.
        for (JButton b : new JButton[]{btnSelectAll, btnDeselectAll, btnClear}) {
            b.putClientProperty("wdm.variant", "ghost");
            b.addActionListener(this);
        }
        btnClear.putClientProperty("wdm.variant", "ghost-danger");

        JPanel listBar = row(WDMUtils.getScaledInt(4));
        listBar.add(btnSelectAll);
        listBar.add(btnDeselectAll);
        listBar.add(btnClear);

        JPanel listBox = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(6)));
        listBox.setOpaque(false);
        listBox.add(listCard, BorderLayout.CENTER);
        listBox.add(listBar, BorderLayout.SOUTH);

        // ==== STEP 3: Configuration ====
        txtSaveFolder = new JTextField(Config.getInstance().getDownloadFolder());
        txtSaveFolder.putClientProperty("wdm.leadingIcon", "folder");
        txtSaveFolder.setBorder(BorderFactory.createEmptyBorder(8, WDMUtils.getScaledInt(38),
                8, WDMUtils.getScaledInt(12)));
        btnBrowse = new JButton(StringResource.get("LBL_BROWSE"));
        // The chooser opens at the folder currently typed; cancelling leaves the text unchanged.
        btnBrowse.addActionListener(e -> {
            JFileChooser chooser = WDMFileChooser.getFileChooser(JFileChooser.DIRECTORIES_ONLY,
                new File(txtSaveFolder.getText().trim()));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                txtSaveFolder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel folderRow = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
        folderRow.setOpaque(false);
        txtSaveFolder.setPreferredSize(new Dimension(
                WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(38)));
        folderRow.add(txtSaveFolder, BorderLayout.CENTER);
        folderRow.add(btnBrowse, BorderLayout.EAST);

        chkAutoConvert = new JCheckBox(StringResource.get("BATCH_AUTOCONVERT"));
        chkAutoConvert.setSelected(true);
        // Only runs on a click after initUI has finished, by which point cmbQuality is assigned.
        // The combo starts enabled, matching the initially checked box.
        chkAutoConvert.addActionListener(e -> cmbQuality.setEnabled(chkAutoConvert.isSelected()));

        // Only the labels go into the combo, so the order of QUALITY_PROFILES is the contract
        // between the displayed index and the profile id sent to the VPS.
        String[] comboItems = new String[QUALITY_PROFILES.length];
        for (int i = 0; i < QUALITY_PROFILES.length; i++) {
            comboItems[i] = QUALITY_PROFILES[i][1];
        }
        cmbQuality = new JComboBox<>(comboItems);
        cmbQuality.setSelectedIndex(0);
        cmbQuality.setPreferredSize(new Dimension(
                WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(38)));

        JPanel opts = new JPanel();
        opts.setOpaque(false);
        opts.setLayout(new BoxLayout(opts, BoxLayout.Y_AXIS));
        folderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        chkAutoConvert.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmbQuality.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Lets BoxLayout widen the combo to the full width while capping its height at the scaled
        // 38 pixels.
        cmbQuality.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                WDMUtils.getScaledInt(38)));
        opts.add(folderRow);
        opts.add(Box.createVerticalStrut(WDMUtils.getScaledInt(10)));
        opts.add(chkAutoConvert);
        opts.add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));
        opts.add(cmbQuality);

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        JPanel s1 = section(StringResource.get("BATCH_STEP1"), inputBox, 1);
        JPanel s2 = section(StringResource.get("BATCH_STEP2"), listBox, 2);
        JPanel s3 = section(StringResource.get("BATCH_STEP3"), opts, 3);
        // Preferred height for the list section; the cap on section 3 below keeps extra vertical
        // space from going to the options instead.
        s2.setPreferredSize(new Dimension(
                WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(220)));
        s1.setAlignmentX(Component.LEFT_ALIGNMENT);
        s2.setAlignmentX(Component.LEFT_ALIGNMENT);
        s3.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Without this cap the vertical BoxLayout could stretch the options section when the
        // dialog grows.
        s3.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                WDMUtils.getScaledInt(190)));
        center.add(s1);
        center.add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));
        center.add(s2);
        center.add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));
        center.add(s3);
        body.add(center, BorderLayout.CENTER);

        // Bas : statut + progression + boutons terminaux (lanceLocal / pousserVPS)
        lblStatus = new JLabel(StringResource.get("BATCH_READY"));
        lblStatus.setFont(FontResource.getNormalFont());
        lblStatus.setForeground(ColorResource.getMuted());
        // Hidden until a VPS send starts.
        progressBar = new JProgressBar();
        progressBar.setVisible(false);
        JPanel statusSub = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(6)));
        statusSub.setOpaque(false);
        statusSub.add(lblStatus, BorderLayout.NORTH);
        statusSub.add(progressBar, BorderLayout.SOUTH);

        btnDownloadLocal = new JButton(StringResource.get("BATCH_DL_LOCAL"),
                Icons.muted("download", WDMUtils.getScaledInt(16)));
        btnSendVps = new JButton(StringResource.get("BATCH_SEND_ALL"),
                Icons.colored("cloud", WDMUtils.getScaledInt(16), Color.WHITE));
        btnSendVps.putClientProperty("wdm.variant", "primary");
        btnClose = new JButton(StringResource.get("BATCH_CLOSE"));
        btnClose.putClientProperty("wdm.variant", "ghost");
        btnDownloadLocal.addActionListener(this);
        btnSendVps.addActionListener(this);
        // Close disposes directly rather than going through actionPerformed.
        btnClose.addActionListener(e -> dispose());

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.add(Box.createHorizontalGlue());
        actions.add(btnClose);
        actions.add(Box.createHorizontalStrut(WDMUtils.getScaledInt(8)));
        actions.add(btnDownloadLocal);
        actions.add(Box.createHorizontalStrut(WDMUtils.getScaledInt(8)));
        actions.add(btnSendVps);

        JPanel bottom = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(10)));
        bottom.setOpaque(false);
        bottom.add(statusSub, BorderLayout.NORTH);
        bottom.add(actions, BorderLayout.SOUTH);
        body.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Dispatches by source reference. Select all and Select none only rewrite every entry's flag
     * and repaint, leaving the JList highlight unchanged, so highlight and check marks can differ.
     * Clear empties the model; the selection listener then sees an empty selection and does
     * nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        
        if (src == btnImportTxt) {
            importTxtFile();
        } else if (src == btnAddTorrents) {
            addMultipleTorrentFiles();
        } else if (src == btnPasteClip) {
            pasteClipboardLinks();
        } else if (src == btnParseLinks) {
            parseAndAddTextLinks();
        } else if (src == btnSelectAll) {
            for (int i = 0; i < listModel.size(); i++) {
                listModel.get(i).selected = true;
            }
            listItems.repaint();
        } else if (src == btnDeselectAll) {
            for (int i = 0; i < listModel.size(); i++) {
                listModel.get(i).selected = false;
            }
            listItems.repaint();
        } else if (src == btnClear) {
            listModel.clear();
            lblStatus.setText("Liste vidée.");
        } else if (src == btnDownloadLocal) {
            startLocalBatchDownload();
        } else if (src == btnSendVps) {
            startVpsBatchUpload();
        }
    }

    /**
     * Opens file chooser to import a complete .txt list file.
     */
    private void importTxtFile() {
        // Opens with no starting directory; the chooser only picks a file, and reading happens
        // after approval.
        JFileChooser chooser = WDMFileChooser.getFileChooser(
                JFileChooser.FILES_ONLY, null);
        chooser.setDialogTitle(StringResource.get("BATCH_IMPORT_TXT_TITLE"));
        chooser.setFileFilter(new FileNameExtensionFilter(StringResource.get("BATCH_TXT_FILTER"), "txt", "list", "urls"));
        
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            // FileReader decodes with the platform default charset; the reader is closed by
            // try-with-resources even when a read fails.
            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Drops blank and "#" lines before they reach the text area;
                    // parseAndAddTextLinks applies the same filter again.
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        sb.append(line).append("\n");
                    }
                }
                // Load lines into the input text area, then auto-parse them
                txtLinks.setText(sb.toString());
                // The text area's previous content is replaced, not appended to, before parsing,
                // and the parse empties the area again afterwards.
                parseAndAddTextLinks();
                // Overwrites the count message that parseAndAddTextLinks just set, so after an
                // import the status shows the file name instead.
                lblStatus.setText(StringResource.get("BATCH_FILE_IMPORTED") + " " + f.getName());
            } catch (Exception ex) {
                // Any failure while opening or reading the file ends up here, before parsing, so
                // no entries from that file are added.
                Dialogs.showMessageDialog(this, StringResource.get("BATCH_FILE_ERROR") + " " + ex.getMessage(), StringResource.get("TITLE_REMOTE_SERVER_ERROR"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Select multiple local torrent files and pre-populate batch list in one click.
     */
    private void addMultipleTorrentFiles() {
        // Multi-selection lets one approval add several torrent files at once.
        JFileChooser chooser = WDMFileChooser.getFileChooser(
                JFileChooser.FILES_ONLY, null);
        chooser.setDialogTitle(StringResource.get("BATCH_TORRENT_TITLE"));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter(StringResource.get("BATCH_TORRENT_FILTER"), "torrent"));

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            int added = 0;
            for (File f : files) {
                // Keeps only existing files whose name ends in .torrent in any letter case; the
                // others are skipped and not counted in added.
                if (f != null && f.exists() && f.getName().toLowerCase().endsWith(".torrent")) {
                    // Strips the extension case-insensitively, so "Movie.TORRENT" gets the display
                    // name "Movie".
                    String displayName = f.getName().replaceFirst("(?i)\\.torrent$", "");
                    listModel.addElement(new BatchEntry(f.getAbsolutePath(), "TORRENT_FILE", displayName, f));
                    added++;
                }
            }
            // Reports only the files actually added, which is 0 if every chosen file was rejected.
            lblStatus.setText(String.format(StringResource.get("BATCH_TORRENT_ADDED"), added));
        }
    }

    /**
     * Programmatic method to include a local torrent file directly.
     */
    public void addTorrentFile(File f) {
        // Applies the same existence and extension checks as the chooser path; a rejected file is
        // ignored silently, with no status update.
        if (f != null && f.exists() && f.getName().toLowerCase().endsWith(".torrent")) {
            String displayName = f.getName().replaceFirst("(?i)\\.torrent$", "");
            listModel.addElement(new BatchEntry(f.getAbsolutePath(), "TORRENT_FILE", displayName, f));
        }
    }

    /**
     * Clipboard paste helper
     */
    private void pasteClipboardLinks() {
        // Replaces whatever is in the text area with the clipboard text, then parses it into the
        // list.
        String text = WDMUtils.getClipBoardText();
        if (text != null && !text.isEmpty()) {
            txtLinks.setText(text);
            parseAndAddTextLinks();
        } else {
            // An empty or missing clipboard leaves both the text area and the list untouched.
            lblStatus.setText("Le presse-papier est vide.");
        }
    }

    /**
     * Parses individual URLs in input text area and appends cleaned list entries to JList.
     */
    private void parseAndAddTextLinks() {
        // Classifies each line in order: magnet, existing local .torrent path, streaming URL, then
        // http, https or ftp. The first match wins and lines matching none are dropped. Duplicates
        // are not checked, so pasting the same link twice adds two rows.
        String content = txtLinks.getText();
        if (content == null || content.trim().isEmpty()) {
            // A blank area returns before the status or the area is touched.
            return;
        }

        // Splitting on an optional \r before \n handles both Windows and Unix line endings.
        String[] lines = content.split("\\r?\\n");
        int count = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // The prefix check is case-insensitive, so "MAGNET:?xt=..." also counts as a magnet.
            if (line.toLowerCase().startsWith("magnet:")) {
                // Extract Magnet Name
                String dn = "Magnet Torrent";
                try {
                    // Takes the dn parameter up to the next '&' and URL-decodes it: for
                    // "magnet:?xt=urn:btih:abc&dn=My%20File&tr=x" the name becomes "My File". If
                    // decoding throws, the name stays "Magnet Torrent".
                    int idx = line.indexOf("dn=");
                    if (idx > 0) {
                        int end = line.indexOf('&', idx);
                        String sub = (end > 0) ? line.substring(idx + 3, end) : line.substring(idx + 3);
                        dn = URLDecoder.decode(sub, "UTF-8");
                    }
                } catch (Exception ignore) {}
                listModel.addElement(new BatchEntry(line, "MAGNET", dn, null));
                count++;
            } else if (line.toLowerCase().endsWith(".torrent") && new File(line).exists()) {
                File tf = new File(line);
                listModel.addElement(new BatchEntry(line, "TORRENT_FILE", tf.getName(), tf));
                count++;
            } else if (WDMUtils.isStreamingVideoUrl(line)) {
                String name = WDMUtils.getFileName(line);
                // Falls back to the whole line as the display name when no file name can be
                // derived.
                listModel.addElement(new BatchEntry(line, "STREAMING", name != null ? name : line, null));
                count++;
            } else if (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("ftp://")) {
                String name = WDMUtils.getFileName(line);
                listModel.addElement(new BatchEntry(line, "HTTP", name != null ? name : line, null));
                count++;
            }
        }
        // Runs even when no line matched, so unrecognised text is discarded along with the
        // accepted links.
        txtLinks.setText(""); // Clear textarea for clean flow after pasting into the list
        // Total counts every row in the list, including ones added by earlier parses or torrent
        // picks.
        lblStatus.setText(count + " nouveau(x) lien(s) ajouté(s) au lot. Total: " + listModel.size());
    }

    /**
     * Commits the selected entries into the local download engines sequentially, then closes the dialog.
     */
    private void startLocalBatchDownload() {
        // An empty list is reported here; a list with every entry deselected after the loop.
        if (listModel.isEmpty()) {
            Dialogs.showMessageDialog(this, StringResource.get("BATCH_EMPTY_LIST"), StringResource.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Falls back to the configured download folder only when the field is blank; any other
        // text is passed on untrimmed.
        String folder = txtSaveFolder.getText();
        if (folder == null || folder.trim().isEmpty()) {
            folder = Config.getInstance().getDownloadFolder();
        }

        int started = 0;
        // Every flagged entry reaches exactly one branch and each branch counts it, so started
        // equals the number of flagged entries.
        for (int i = 0; i < listModel.size(); i++) {
            BatchEntry item = listModel.get(i);
            if (!item.selected) {
                continue;
            }

            if ("TORRENT_FILE".equals(item.type) && item.torrentFile != null) {
                // Invoke local engine torrent creator
                TorrentMetadata tm = new TorrentMetadata();
                tm.setTorrentFilePath(item.torrentFile.getAbsolutePath());
                tm.setUrl("torrent://" + item.torrentFile.getName());
                String safeName = WDMUtils.createSafeFileName(item.displayName);
                WDMApp.getInstance().createDownload(safeName, folder, tm, true, "", 0, 0);
                started++;
            } else if ("MAGNET".equals(item.type)) {
                TorrentMetadata tm = new TorrentMetadata();
                tm.setMagnetUrl(item.raw);
                tm.setUrl(item.raw);
                String safeName = WDMUtils.createSafeFileName(item.displayName);
                WDMApp.getInstance().createDownload(safeName, folder, tm, true, "", 0, 0);
                started++;
            } else if ("STREAMING".equals(item.type)) {
                // Streaming entries go through addDownload with only the display name, so the save
                // folder is not passed for them.
                HttpMetadata md = new HttpMetadata();
                md.setUrl(item.raw);
                WDMApp.getInstance().addDownload(md, item.displayName);
                started++;
            } else {
                // Covers HTTP entries and any other type not matched above.
                HttpMetadata md = new HttpMetadata();
                md.setUrl(item.raw);
                String safeName = WDMUtils.createSafeFileName(item.displayName);
                WDMApp.getInstance().createDownload(safeName, folder, md, true, "", 0, 0);
                started++;
            }
        }

        // A non-empty list with every flag cleared ends here; the dialog stays open so the user
        // can select rows.
        if (started == 0) {
            Dialogs.showMessageDialog(this, StringResource.get("BATCH_NO_SELECTION"), StringResource.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        Dialogs.showMessageDialog(this, String.format(StringResource.get("BATCH_LOCAL_STARTED"), started), StringResource.get("BATCH_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        // The dialog closes only after at least one download was started and the summary was
        // shown.
        dispose();
    }

    /**
     * Sends all selected entries to the VPS in one batch, with the chosen
     * auto-conversion profile when enabled.
     */
    private void startVpsBatchUpload() {
        if (listModel.isEmpty()) {
            Dialogs.showMessageDialog(this, StringResource.get("BATCH_EMPTY_SEND"), StringResource.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The VPS URL comes from the configuration; a blank value stops the send before any entry
        // is read.
        String vpsUrl = Config.getInstance().getVpsUrl();
        if (StringUtils.isNullOrEmptyOrBlank(vpsUrl)) {
            Dialogs.showMessageDialog(this, StringResource.get("MSG_VPS_NOT_CONFIGURED"), StringResource.get("TITLE_VPS_NOT_CONFIGURED"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Resolve target quality profile
        String selectedFormat = null;
        if (chkAutoConvert.isSelected()) {
            int qIdx = cmbQuality.getSelectedIndex();
            // getSelectedIndex returns -1 when nothing is selected; the bounds check also guards
            // against the combo and the table getting out of step.
            if (qIdx >= 0 && qIdx < QUALITY_PROFILES.length) {
                selectedFormat = QUALITY_PROFILES[qIdx][0];
            }
        }

        // Map list to metadata configurations
        List<HttpMetadata> mdList = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();

        for (int i = 0; i < listModel.size(); i++) {
            BatchEntry item = listModel.get(i);
            if (!item.selected) {
                continue;
            }

            if ("TORRENT_FILE".equals(item.type) && item.torrentFile != null) {
                TorrentMetadata tm = new TorrentMetadata();
                tm.setTorrentFilePath(item.torrentFile.getAbsolutePath());
                // Torrent files are sent with a file URI as their URL, alongside the absolute
                // path.
                tm.setUrl(item.torrentFile.toURI().toString());
                mdList.add(tm);
                fileNames.add(item.displayName);
            } else if ("MAGNET".equals(item.type)) {
                TorrentMetadata tm = new TorrentMetadata();
                tm.setMagnetUrl(item.raw);
                tm.setUrl(item.raw);
                mdList.add(tm);
                fileNames.add(item.displayName);
            } else {
                HttpMetadata md = new HttpMetadata();
                md.setUrl(item.raw);
                mdList.add(md);
                fileNames.add(item.displayName);
            }
        }

        if (mdList.isEmpty()) {
            Dialogs.showMessageDialog(this, StringResource.get("BATCH_NO_SELECTION"), StringResource.get("BATCH_EMPTY_TITLE"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Lock the actions and show progress while the batch is sent
        btnSendVps.setEnabled(false);
        btnDownloadLocal.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        lblStatus.setText(String.format(StringResource.get("BATCH_SENDING_PROGRESS"), mdList.size()));

        // An effectively final copy that the callback and the nested lambda can capture.
        String autoFmt = selectedFormat;
        // The send runs asynchronously; the callback may arrive on another thread, which is why
        // all UI work inside it is posted with invokeLater.
        VpsClient.sendBatchToVpsAsync(mdList, fileNames, autoFmt, new VpsClient.VpsBatchCallback() {
            @Override
            public void onBatchResult(VpsClient.VpsBatchResult result) {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    progressBar.setVisible(false);
                    btnSendVps.setEnabled(true);
                    btnDownloadLocal.setEnabled(true);

                    // Example: 3 of 4 sent gives a success count of 3 and a total of 4, with one
                    // failure listed below.
                    String msg = String.format(StringResource.get("BATCH_SEND_SUCCESS"), result.getSuccessCount(), result.getTotal());
                    if (autoFmt != null) {
                        // Shows the profile id, such as "light-720p", not the combo label.
                        msg += "\n• " + String.format(StringResource.get("BATCH_AUTOCONV_INFO"), autoFmt);
                    }
                    if (result.getFailCount() > 0) {
                        // Appends each failure message on its own line.
                        msg += "\n\n" + String.format(StringResource.get("BATCH_FAIL_INFO"), result.getFailCount()) + " :\n" + String.join("\n", result.getMessages());
                    }
                    lblStatus.setText(String.format(StringResource.get("BATCH_STATUS_DONE"), result.getSuccessCount(), result.getTotal()));
                    Dialogs.showMessageDialog(BatchAddDialog.this, msg, StringResource.get("TITLE_BATCH_TRANSFER"), result.getFailCount() == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    
                    // On any failure the dialog stays open with its list intact, so the entries
                    // can be resent.
                    if (result.getFailCount() == 0) {
                        dispose();
                    }
                });
            }
        });
    }

    @Override
    public void applyLanguageChange() {
        setTitle(StringResource.get("BATCH_TITLE"));
        if (chrome != null && chrome.title != null) {
            chrome.title.setText(StringResource.get("BATCH_TITLE"));
        }
        // Uppercased to match how section() first displays the captions.
        if (lblStep1 != null) lblStep1.setText(StringResource.get("BATCH_STEP1").toUpperCase());
        if (lblStep2 != null) lblStep2.setText(StringResource.get("BATCH_STEP2").toUpperCase());
        if (lblStep3 != null) lblStep3.setText(StringResource.get("BATCH_STEP3").toUpperCase());
        if (btnImportTxt != null) btnImportTxt.setText(StringResource.get("BATCH_IMPORT_TXT"));
        if (btnAddTorrents != null) btnAddTorrents.setText(StringResource.get("BATCH_ADD_TORRENT"));
        if (btnPasteClip != null) btnPasteClip.setText(StringResource.get("BATCH_PASTE"));
        if (btnParseLinks != null) btnParseLinks.setText(StringResource.get("BATCH_ANALYSE"));
        if (btnSelectAll != null) btnSelectAll.setText(StringResource.get("BATCH_SELECT_ALL"));
        if (btnDeselectAll != null) btnDeselectAll.setText(StringResource.get("BATCH_SELECT_NONE"));
        if (btnClear != null) btnClear.setText(StringResource.get("BATCH_CLEAR"));
        if (btnBrowse != null) btnBrowse.setText(StringResource.get("LBL_BROWSE"));
        if (chkAutoConvert != null) chkAutoConvert.setText(StringResource.get("BATCH_AUTOCONVERT"));
        if (btnClose != null) btnClose.setText(StringResource.get("BATCH_CLOSE"));
        if (btnDownloadLocal != null) btnDownloadLocal.setText(StringResource.get("BATCH_DL_LOCAL"));
        if (btnSendVps != null) btnSendVps.setText(StringResource.get("BATCH_SEND_ALL"));
        repaint();
    }

    @Override
    public void applyThemeChange() {
        if (btnImportTxt != null) btnImportTxt.setIcon(Icons.muted("document", WDMUtils.getScaledInt(16)));
        if (btnAddTorrents != null) btnAddTorrents.setIcon(Icons.muted("torrent", WDMUtils.getScaledInt(16)));
        if (btnPasteClip != null) btnPasteClip.setIcon(Icons.muted("copy", WDMUtils.getScaledInt(16)));
        if (btnParseLinks != null) btnParseLinks.setIcon(Icons.colored("plus", WDMUtils.getScaledInt(16), Color.WHITE));
        if (btnDownloadLocal != null) btnDownloadLocal.setIcon(Icons.muted("download", WDMUtils.getScaledInt(16)));
        if (btnSendVps != null) btnSendVps.setIcon(Icons.colored("cloud", WDMUtils.getScaledInt(16), Color.WHITE));
        SwingUtilities.updateComponentTreeUI(this);
        repaint();
    }
}
