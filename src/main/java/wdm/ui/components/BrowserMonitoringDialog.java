/*
 * Shows a non-modal dialog for turning browser monitoring on or off, both globally and per
 * browser, with a live extension status for each browser, install actions and a per-browser list
 * of disabled sites. The constructor detects which browsers are installed and orders them
 * installed-first. It builds a master card and one row per browser, and keeps each row's switch,
 * status label, install button and sites button in four parallel lists that share their indices
 * with sortedBrowsers. refreshUI rewrites every row from Config and BrowserDetector: once at
 * construction, after each toggle or bulk action, and every three seconds from a Swing timer until
 * the window closes. Each setting change is written to Config first, and only then are
 * BrowserMonitor.updateSettingsAndStatus and WDMApp.updateMonitoringUI called.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import wdm.Config;
import wdm.WDMApp;
import wdm.monitoring.BrowserMonitor;
import wdm.ui.design.BrowserIcons;
import wdm.ui.design.Chrome;
import wdm.ui.design.Icons;
import wdm.ui.design.RoundPanel;
import wdm.ui.design.TLabel;
import wdm.ui.design.ToggleSwitch;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.BrowserDetector;
import wdm.util.BrowserExtensionInstaller;
import wdm.util.NativeMessagingHostInstaller;
import wdm.util.WDMUtils;

public class BrowserMonitoringDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Immutable description of one supported browser. The id is the key passed to BrowserDetector,
     * Config and BrowserIcons, the name is only displayed, and isGecko chooses which install path
     * installExtensionForBrowser takes.
     */
    public static final class BrowserEntry {
        public final String id;
        public final String name;
        public final boolean isGecko;

        public BrowserEntry(String id, String name, boolean isGecko) {
            this.id = id;
            this.name = name;
            this.isGecko = isGecko;
        }
    }

    /**
     * Fixed catalogue of the 14 supported browsers, six of them flagged Gecko. Its order is kept
     * within the installed and not-installed groups of sortedBrowsers, so it sets the row order on
     * screen.
     */
    private static final List<BrowserEntry> ALL_BROWSERS = new ArrayList<>();
    static {
        ALL_BROWSERS.add(new BrowserEntry("chrome", "Google Chrome", false));
        ALL_BROWSERS.add(new BrowserEntry("chromium", "Chromium", false));
        ALL_BROWSERS.add(new BrowserEntry("firefox", "Mozilla Firefox", true));
        ALL_BROWSERS.add(new BrowserEntry("librewolf", "LibreWolf", true));
        ALL_BROWSERS.add(new BrowserEntry("zen", "Zen Browser", true));
        ALL_BROWSERS.add(new BrowserEntry("waterfox", "Waterfox", true));
        ALL_BROWSERS.add(new BrowserEntry("floorp", "Floorp", true));
        ALL_BROWSERS.add(new BrowserEntry("brave", "Brave Browser", false));
        ALL_BROWSERS.add(new BrowserEntry("edge", "Microsoft Edge", false));
        ALL_BROWSERS.add(new BrowserEntry("opera", "Opera / Opera GX", false));
        ALL_BROWSERS.add(new BrowserEntry("vivaldi", "Vivaldi", false));
        ALL_BROWSERS.add(new BrowserEntry("thorium", "Thorium", false));
        ALL_BROWSERS.add(new BrowserEntry("yandex", "Yandex Browser", false));
        ALL_BROWSERS.add(new BrowserEntry("tor", "Tor Browser", true));
    }

    private final Chrome.Parts chrome;
    /**
     * Browsers as shown, installed ones first. Index i here is also index i in the four row-widget
     * lists below, and refreshUI depends on that alignment.
     */
    private final List<BrowserEntry> sortedBrowsers = new ArrayList<>();

    private ToggleSwitch masterSwitch;
    /**
     * Filled in the same loop iteration as sortedBrowsers is walked in createBrowsersCard, so each
     * of these lists must hold exactly one widget per browser and in the same order.
     */
    private final List<ToggleSwitch> browserSwitches = new ArrayList<>();
    private final List<JLabel> browserStatusLabels = new ArrayList<>();
    private final List<JButton> browserInstallButtons = new ArrayList<>();
    private final List<JButton> browserSiteButtons = new ArrayList<>();

    /**
     * Swing timer, so refreshUI runs on the event dispatch thread. It is stopped in the
     * windowClosed listener.
     */
    private Timer liveTimer;

    /**
     * Finds a frame to own the dialog. It tries the parent itself if it is a JFrame, then the
     * parent's window ancestor if that is a JFrame, then the first visible JFrame the AWT knows
     * about. If all three fail, top stays null and setLocationRelativeTo(null) centres the dialog
     * on screen.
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

        BrowserMonitoringDialog dlg = new BrowserMonitoringDialog(top);
        dlg.setLocationRelativeTo(top);
        dlg.setVisible(true);
    }

    public BrowserMonitoringDialog(JFrame parent) {
        // Passing false makes the dialog non-modal, so the main window stays usable while the live
        // timer keeps this one updated.
        super(parent, "Surveillance des navigateurs", false);
        setUndecorated(true);

        // Detection runs once here to split the catalogue. For example, if only the second and
        // third catalogue entries are installed, those two come first in catalogue order, followed
        // by the remaining twelve.
        List<BrowserEntry> installed = new ArrayList<>();
        List<BrowserEntry> notInstalled = new ArrayList<>();

        for (BrowserEntry b : ALL_BROWSERS) {
            if (BrowserDetector.isBrowserInstalled(b.id)) {
                installed.add(b);
            } else {
                notInstalled.add(b);
            }
        }
        sortedBrowsers.addAll(installed);
        sortedBrowsers.addAll(notInstalled);

        // Base size of 720 by 540, run through WDMUtils.getScaledInt like every other pixel value
        // in this dialog.
        int w = WDMUtils.getScaledInt(720);
        int h = WDMUtils.getScaledInt(540);
        setSize(w, h);

        // The window is undecorated, so the title and close action are handed to Chrome.install.
        // The close callback disposes the dialog, which also fires windowClosed and stops the
        // timer, and all content goes into the returned body panel.
        chrome = Chrome.install(this, StringResource.get("TITLE_BROWSER_MONITOR", "Surveillance des navigateurs"),
                e -> dispose());
        JPanel root = chrome.body;
        root.setLayout(new BorderLayout());

        // Top boxes (Master card & section header)
        JPanel topBox = new JPanel();
        topBox.setOpaque(false);
        topBox.setLayout(new BoxLayout(topBox, BoxLayout.Y_AXIS));
        topBox.setBorder(new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(18),
                WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(18)));

        // The master card and the section label both use LEFT_ALIGNMENT. BoxLayout lines children
        // up by alignmentX, so they must match or the two would sit offset from each other.
        topBox.add(createMasterCard());
        topBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(10)));

        // The header appends the number of detected browsers and adds a plural S only when more
        // than one is found. Three installed browsers give "(3 DÉTECTÉS)", while one or zero give
        // "(1 DÉTECTÉ)" or "(0 DÉTECTÉ)".
        String secText = StringResource.get("LBL_COMPAT_BROWSERS", "NAVIGATEURS COMPATIBLES & ÉTAT EN DIRECT") +
                " (" + installed.size() + " " + StringResource.get("LBL_DETECTED", "DÉTECTÉ") +
                (installed.size() > 1 ? "S" : "") + ")";
        TLabel secLbl = new TLabel(secText, FontResource.get(2, 11f), TLabel.Tone.FAINT);
        secLbl.setBorder(new EmptyBorder(0, WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(4), 0));
        secLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        topBox.add(secLbl);

        root.add(topBox, BorderLayout.NORTH);

        // Scrolled Center (Browsers card stack)
        JPanel scrollWrapper = new JPanel(new BorderLayout());
        scrollWrapper.setOpaque(false);
        scrollWrapper.setBorder(new EmptyBorder(0, WDMUtils.getScaledInt(18),
                0, WDMUtils.getScaledInt(18)));

        // createBrowsersCard fills the row-widget lists as a side effect. It must run before
        // refreshUI at the end of the constructor, or refreshUI would index into empty lists.
        JScrollPane sp = new JScrollPane(createBrowsersCard());
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(new LineBorder(ColorResource.getBorderColor(), 1, true));
        // The vertical bar is always shown and the horizontal one never is. Rows must fit the
        // viewport width, and the content width does not shift when the list grows past the
        // visible height.
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBar(new DarkScrollBar(JScrollBar.VERTICAL));
        sp.getVerticalScrollBar().setUnitIncrement(WDMUtils.getScaledInt(18));

        scrollWrapper.add(sp, BorderLayout.CENTER);
        root.add(scrollWrapper, BorderLayout.CENTER);

        // Bottom bar
        JPanel bottom = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
        bottom.setOpaque(false);
        bottom.setBorder(new CompoundBorder(
                new LineBorder(ColorResource.getBorderColor(), 1, false),
                new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(18),
                        WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(18))));

        JPanel leftActions = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(6), 0));
        leftActions.setOpaque(false);

        JButton btnAllOn = new JButton(StringResource.get("BTN_ALL_ENABLE", "Tout activer"));
        btnAllOn.putClientProperty("wdm.variant", "ghost");
        btnAllOn.setFont(FontResource.getSmallMediumFont());
        // Both bulk buttons act only on browsers detected as installed at click time. See
        // setAllInstalledBrowsers.
        btnAllOn.addActionListener(e -> setAllInstalledBrowsers(true));

        JButton btnAllOff = new JButton(StringResource.get("BTN_ALL_DISABLE", "Tout désactiver"));
        btnAllOff.putClientProperty("wdm.variant", "ghost");
        btnAllOff.setFont(FontResource.getSmallMediumFont());
        btnAllOff.addActionListener(e -> setAllInstalledBrowsers(false));

        JButton btnExtFolder = new JButton(StringResource.get("BTN_EXT_FOLDER", "Dossier extensions"));
        btnExtFolder.putClientProperty("wdm.variant", "ghost");
        btnExtFolder.setFont(FontResource.getSmallMediumFont());
        btnExtFolder.setToolTipText("Ouvrir le dossier contenant les fichiers d'extensions (.xpi et .crx)");
        btnExtFolder.addActionListener(e -> {
            // getExtensionsFolder can return null. The exists check guards against a folder that
            // vanished since it was found, and either case gets an information message instead of
            // an error.
            File f = getExtensionsFolder();
            if (f != null && f.exists()) {
                try {
                    WDMUtils.openFolder(null, f.getAbsolutePath());
                } catch (Exception ex) {
                    Dialogs.showMessageDialog(this, "Impossible d'ouvrir le dossier: " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                Dialogs.showMessageDialog(this, "Dossier des extensions introuvable.", "Information", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        leftActions.add(btnAllOn);
        leftActions.add(btnAllOff);
        leftActions.add(btnExtFolder);
        bottom.add(leftActions, BorderLayout.WEST);

        // Sur la build "Fox", proposer une installation directe
        // des extensions Chromium avec droits administrateur.
        JPanel rightActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(8), 0));
        rightActions.setOpaque(false);

        // The admin direct-install button appears only when BrowserExtensionInstaller.isFoxBuild()
        // is true. The same flag changes the per-row install path in installExtensionForBrowser.
        if (BrowserExtensionInstaller.isFoxBuild()) {
            JButton btnDirectInstallAll = new JButton(StringResource.get("BTN_INSTALL_CHROME_ADMIN", "Installer Chrome/Edge (Admin)"));
            btnDirectInstallAll.putClientProperty("wdm.variant", "primary");
            btnDirectInstallAll.setFont(FontResource.getSmallMediumFont());
            btnDirectInstallAll.setToolTipText("Installer directement l'extension pour Chrome, Edge, Brave, Opera avec droits administrateur");
            btnDirectInstallAll.addActionListener(e -> DirectExtensionInstallerDialog.show(this));
            rightActions.add(btnDirectInstallAll);
        }

        JButton btnClose = new JButton(StringResource.get("LBL_CLOSE", "Fermer"));
        btnClose.putClientProperty("wdm.variant", "ghost");
        btnClose.setFont(FontResource.getBoldFont());
        btnClose.addActionListener(e -> dispose());
        rightActions.add(btnClose);
        
        bottom.add(rightActions, BorderLayout.EAST);

        root.add(bottom, BorderLayout.SOUTH);

        // Initial fill of the row statuses, switches and button labels. It must come after both
        // builders have run so that masterSwitch and the row lists exist.
        refreshUI();

        // Live status timer (checks every 3 seconds)
        liveTimer = new Timer(3000, e -> refreshUI());
        liveTimer.start();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // The null check covers a close that happens before the timer is assigned.
                if (liveTimer != null) liveTimer.stop();
            }
        });
    }

    // ─── Master Toggle Card builder ──────────────────────────────────
    private JPanel createMasterCard() {
        // Fixed maximum height with unbounded width, so the vertical BoxLayout in topBox stretches
        // the card sideways but not downward.
        RoundPanel c = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0));
        c.setBorder(new EmptyBorder(WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(14),
                WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(14)));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(58)));

        // Icon
        JLabel ic = new JLabel(Icons.accent("shield", WDMUtils.getScaledInt(22)));
        c.add(ic, BorderLayout.WEST);

        // Labels
        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        TLabel t = new TLabel(StringResource.get("LBL_MASTER_MONITOR", "Surveillance générale (Tous les navigateurs)"),
                FontResource.get(3, 13f), TLabel.Tone.TEXT);
        TLabel sub = new TLabel(StringResource.get("DESC_MASTER_MONITOR", "Active ou suspend l'interception automatique globale"),
                FontResource.getSmallFont(), TLabel.Tone.MUTED);
        txt.add(t);
        txt.add(sub);
        c.add(txt, BorderLayout.CENTER);

        // Toggle Switch
        masterSwitch = new ToggleSwitch(Config.getInstance().isBrowserMonitoringEnabled());
        // The switch starts from the stored global flag. On toggle the new state is persisted,
        // then the monitor and main window are told to update, and refreshUI re-enables or
        // disables every per-browser switch to match.
        masterSwitch.addActionListener(e -> {
            Config.getInstance().enableMonitoring(masterSwitch.isSelected());
            BrowserMonitor.getInstance().updateSettingsAndStatus();
            WDMApp.getInstance().updateMonitoringUI();
            refreshUI();
        });
        JPanel swWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, WDMUtils.getScaledInt(4)));
        swWrap.setOpaque(false);
        swWrap.add(masterSwitch);
        c.add(swWrap, BorderLayout.EAST);

        return c;
    }

    // ─── Browsers Card builder ─────────────────────────────────────
    private JPanel createBrowsersCard() {
        // Rebuilds the browser rows from sortedBrowsers. The four widget lists are cleared first
        // so a repeated call cannot leave stale widgets that would shift the indices refreshUI
        // relies on.
        JPanel card = new JPanel();
        card.setOpaque(false);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(14),
                WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(14)));

        browserSwitches.clear();
        browserStatusLabels.clear();
        browserInstallButtons.clear();
        browserSiteButtons.clear();

        for (int i = 0; i < sortedBrowsers.size(); i++) {
            BrowserEntry b = sortedBrowsers.get(i);

            // A separator is added only before rows after the first, so n browsers get n-1 lines.
            if (i > 0) {
                // Separating thin line
                JPanel sep = new JPanel();
                sep.setBackground(ColorResource.getBorderColor());
                // A maximum height of 1 with unbounded width lets BoxLayout stretch the line
                // across the card. The preferred width of 10 is only a placeholder size.
                sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                sep.setPreferredSize(new Dimension(10, 1));
                sep.setAlignmentX(Component.LEFT_ALIGNMENT);
                card.add(sep);
            }

            JPanel row = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
            row.setOpaque(false);
            row.setBorder(new EmptyBorder(WDMUtils.getScaledInt(8), 0, WDMUtils.getScaledInt(8), 0));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);

            // West: Icon + Name
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0));
            left.setOpaque(false);
            
            JLabel icon = new JLabel(BrowserIcons.get(b.id, WDMUtils.getScaledInt(20)));
            icon.setPreferredSize(new Dimension(WDMUtils.getScaledInt(22), WDMUtils.getScaledInt(22)));
            
            TLabel nameLbl = new TLabel(b.name, FontResource.get(Font.BOLD, 13f), TLabel.Tone.TEXT);
            
            left.add(icon);
            left.add(nameLbl);
            row.add(left, BorderLayout.WEST);

            // East: Actions (Sites button, Status indicator, Install button, Switch)
            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(8), 0));
            right.setOpaque(false);

            // The button label shows how many sites are disabled for this browser. refreshUI and
            // manageSites rewrite it with the same format when that count changes.
            JButton btnSites = new JButton("Sites (" + Config.getInstance().getDisabledSites(b.id).size() + ")");
            btnSites.putClientProperty("wdm.variant", "ghost");
            btnSites.setFont(FontResource.getSmallFont());
            btnSites.setMargin(new Insets(WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6),
                    WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6)));
            // The button itself is passed in so the modal can update this row's count as soon as a
            // site is added or removed, without waiting for the next timer tick.
            btnSites.addActionListener(e -> manageSites(b, btnSites));
            browserSiteButtons.add(btnSites);
            right.add(btnSites);

            // Left empty here because its text and colour are set only by refreshUI.
            JLabel statusLbl = new JLabel();
            statusLbl.setFont(FontResource.get(Font.BOLD, 11f));
            browserStatusLabels.add(statusLbl);
            right.add(statusLbl);

            // Created for every row, but refreshUI makes it visible only for an installed browser
            // whose extension is not counted as installed.
            JButton btnInstall = new JButton("Installer");
            btnInstall.putClientProperty("wdm.variant", "ghost");
            btnInstall.setFont(FontResource.getSmallFont());
            btnInstall.setMargin(new Insets(WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6),
                    WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6)));
            btnInstall.setToolTipText("Installer l'extension pour " + b.name);
            btnInstall.addActionListener(e -> {
                installExtensionForBrowser(b);
            });
            browserInstallButtons.add(btnInstall);
            right.add(btnInstall);

            // Toggling writes the per-browser setting, then notifies the monitor and main window
            // in the same order as the master switch, and refreshes the rows.
            ToggleSwitch sw = new ToggleSwitch(Config.getInstance().isBrowserMonitored(b.id));
            sw.addActionListener(e -> {
                Config.getInstance().setBrowserMonitoring(b.id, sw.isSelected());
                BrowserMonitor.getInstance().updateSettingsAndStatus();
                WDMApp.getInstance().updateMonitoringUI();
                refreshUI();
            });
            browserSwitches.add(sw);
            right.add(sw);

            row.add(right, BorderLayout.EAST);
            card.add(row);
        }

        return card;
    }

    /**
     * Picks one of three install paths. Gecko entries set up the Gecko native messaging host, open
     * the add-on page in that browser and return early. Other entries either go through
     * BrowserExtensionInstaller.installFor when isFoxBuild() is true, or set up the Chromium host
     * and open the web store. An exception from any step skips the rest of that path and is shown
     * as an error dialog.
     */
    private void installExtensionForBrowser(BrowserEntry b) {
        try {
            if (b.isGecko) {
                NativeMessagingHostInstaller.installNativeMessagingHostForFireFox();
                BrowserExtensionInstaller.openStore(b.id,
                        "https://addons.mozilla.org/fr/firefox/addon/wdm-browser-monitor/");
                Dialogs.showMessageDialog(this,
                        "Connecteur natif configuré pour " + b.name + ".\n" +
                        "La page officielle de l'extension Firefox vient de s'ouvrir dans " + b.name + " : " +
                        "cliquez sur « Ajouter à Firefox ».",
                        "Installation Firefox", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (BrowserExtensionInstaller.isFoxBuild()) {
                BrowserExtensionInstaller.installFor(this, b.id, false);
            } else {
                NativeMessagingHostInstaller.installNativeMessagingHostForChrome();
                WDMUtils.browseURL("https://chromewebstore.google.com/");
                Dialogs.showMessageDialog(this,
                    "Connecteur natif configuré pour " + b.name + ".\n" +
                    "Veuillez installer ou recharger l'extension dans le navigateur.",
                    "Installation Extension", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception ex) {
            Dialogs.showMessageDialog(this,
                    "Erreur : " + ex.getMessage(),
                    "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Turning all on also switches the global flag on if it was off, but turning all off leaves
     * the global flag unchanged. Installation is checked again for each catalogue entry, so the
     * set reflects detection at click time, and entries not installed keep their stored setting.
     */
    private void setAllInstalledBrowsers(boolean enable) {
        Config cfg = Config.getInstance();
        if (enable && !cfg.isBrowserMonitoringEnabled()) {
            cfg.enableMonitoring(true);
        }
        for (BrowserEntry b : ALL_BROWSERS) {
            if (BrowserDetector.isBrowserInstalled(b.id)) {
                cfg.setBrowserMonitoring(b.id, enable);
            }
        }
        BrowserMonitor.getInstance().updateSettingsAndStatus();
        WDMApp.getInstance().updateMonitoringUI();
        refreshUI();
    }

    // ─── Sync / Refresher logic ──────────────────────────────────────────
    private void refreshUI() {
        // Reconciles every row with current state and is safe to call repeatedly. The null check
        // covers any call made before createMasterCard has run.
        boolean master = Config.getInstance().isBrowserMonitoringEnabled();
        if (masterSwitch != null) {
            masterSwitch.setSelected(master);
        }

        // Relies on index i meaning the same browser in sortedBrowsers and all four widget lists.
        for (int i = 0; i < sortedBrowsers.size(); i++) {
            BrowserEntry b = sortedBrowsers.get(i);
            ToggleSwitch sw = browserSwitches.get(i);
            JLabel status = browserStatusLabels.get(i);
            JButton btnInst = browserInstallButtons.get(i);
            JButton btnSites = browserSiteButtons.get(i);

            btnSites.setText("Sites (" + Config.getInstance().getDisabledSites(b.id).size() + ")");

            // The detector is queried afresh on every pass. A browser installed or closed while
            // the dialog is open therefore changes status within one timer period, although the
            // row order stays as it was sorted at construction.
            boolean browserInstalled = BrowserDetector.isBrowserInstalled(b.id);
            boolean isRunningAndConnected = BrowserDetector.isBrowserRunningAndConnected(b.id);
            // An open browser with no live connection does not count the extension as installed,
            // even if it was seen before. For example, if the extension was seen earlier and the
            // browser is open but not connected, extensionInstalled is false and the row shows the
            // "browser open, extension not connected" text.
            boolean browserOpen = browserInstalled && BrowserDetector.isBrowserProcessRunning(b.id);
            // L'extension compte comme installée si elle est connectée, ou si elle
            // a déjà été vue et que le navigateur est fermé.
            boolean extensionInstalled = browserInstalled
                && (isRunningAndConnected
                    || (BrowserDetector.wasExtensionSeen(b.id) && !browserOpen));
            // browserMonitored chooses the status text below, while selfEnabled, the negation of
            // isBrowserDisabled, sets the switch position.
            boolean browserMonitored = Config.getInstance().isBrowserMonitored(b.id);
            boolean selfEnabled = !Config.getInstance().isBrowserDisabled(b.id);

            if (!browserInstalled) {
                // Browser/App not installed
                status.setText("● " + StringResource.get("LBL_STATUS_NOT_INSTALLED", "Non installé"));
                // A browser that is not installed gets its switch forced off and disabled and its
                // install button hidden, whatever the stored setting is.
                status.setForeground(new Color(148, 163, 184));
                btnInst.setVisible(false);
                sw.setSelected(false);
                sw.setEnabled(false);
            } else if (!extensionInstalled) {
                // Extension not installed -> show "Install" button
                status.setText(browserOpen
                        ? "● Navigateur ouvert · extension non connectée"
                        : "● " + StringResource.get("LBL_STATUS_NO_EXT", "Extension absente"));
                status.setForeground(new Color(245, 158, 11)); // warning yellow
                btnInst.setVisible(true);
                sw.setSelected(selfEnabled);
                // Per-browser switches can be changed only while global monitoring is on. When it
                // is off they keep their position but are greyed out.
                sw.setEnabled(master);
            } else {
                // Extension installed
                btnInst.setVisible(false);
                // Same switch handling as the missing-extension case, but the install button is
                // hidden and the status text depends on the global flag, the connection and
                // browserMonitored.
                sw.setSelected(selfEnabled);
                sw.setEnabled(master);

                if (!master) {
                    // Global monitoring is OFF
                    status.setText("● OFF");
                    status.setForeground(new Color(148, 163, 184)); // muted slate
                } else {
                    if (isRunningAndConnected) {
                        if (browserMonitored) {
                            // Browser running, connected and monitored
                            status.setText("● " + StringResource.get("LBL_STATUS_CONNECTED", "En ligne & connecté"));
                            status.setForeground(new Color(34, 197, 94)); // success green
                        } else {
                            // Browser is disabled by user in WDM but process running
                            status.setText("● " + StringResource.get("LBL_STATUS_DISCONNECTED", "En ligne (Coupé)"));
                            status.setForeground(new Color(245, 158, 11)); // yellow
                        }
                    } else {
                        if (browserMonitored) {
                            // Browser is not open, but installed and enabled
                            status.setText("● " + StringResource.get("LBL_STATUS_READY", "Prêt (Navigateur fermé)"));
                            status.setForeground(new Color(100, 116, 139)); // faint slate
                        } else {
                            // Browser not open and disabled by us
                            status.setText("● " + StringResource.get("LBL_STATUS_DISABLED", "Désactivé (Fermé)"));
                            status.setForeground(new Color(148, 163, 184)); // muted
                        }
                    }
                }
            }
        }
        // Repaints after the batch of text, colour and visibility changes so the whole dialog
        // redraws together.
        repaint();
    }

    // ─── Disabled sites management modal ──────────────────────────────────────────
    private void manageSites(BrowserEntry browser, JButton button) {
        // Modal child dialog, so setVisible(true) at the end blocks until it is closed, and the
        // owner dialog cannot be used meanwhile.
        JDialog dlg = new JDialog(this, "Sites désactivés — " + browser.name, true);
        dlg.setSize(WDMUtils.getScaledInt(430), WDMUtils.getScaledInt(360));
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(10)));

        DefaultListModel<String> model = new DefaultListModel<>();
        JList<String> sites = new JList<>(model);
        // Rebuilds the list from Config after every change. Each stored host is shown with a fixed
        // suffix that the re-enable action strips off again.
        Runnable reload = () -> {
            model.clear();
            for (String host : Config.getInstance().getDisabledSites(browser.id)) {
                model.addElement(host + "   ·   Désactivé");
            }
        };
        reload.run();
        dlg.add(new JScrollPane(sites), BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton add = new JButton("Désactiver un site…");
        add.addActionListener(e -> {
            String host = Dialogs.showInputDialog(dlg, "Nom de domaine (ex. exemple.com) :", "Désactiver un site", JOptionPane.PLAIN_MESSAGE);
            // Null means the input was cancelled. Blank input is ignored; a host is stored trimmed.
            if (host != null && !host.trim().isEmpty()) {
                // The stored host is the trimmed input. The monitor is told to update, then both
                // the list and the owning row's count label are refreshed.
                Config.getInstance().setSiteDisabled(browser.id, host.trim(), true);
                BrowserMonitor.getInstance().updateSettingsAndStatus();
                reload.run();
                button.setText("Sites (" + Config.getInstance().getDisabledSites(browser.id).size() + ")");
            }
        });

        JButton enable = new JButton("Réactiver le site sélectionné");
        enable.addActionListener(e -> {
            // Does nothing when no row is selected, since getSelectedIndex returns -1.
            int index = sites.getSelectedIndex();
            if (index < 0) return;
            // Recovers the host by cutting at the first run of whitespace followed by the
            // separator dot. For example, "example.com   ·   Désactivé" splits into "example.com"
            // and the rest, and index 0 trimmed gives "example.com".
            String host = model.get(index).split("\\s+·")[0].trim();
            Config.getInstance().setSiteDisabled(browser.id, host, false);
            BrowserMonitor.getInstance().updateSettingsAndStatus();
            reload.run();
            button.setText("Sites (" + Config.getInstance().getDisabledSites(browser.id).size() + ")");
        });

        actions.add(add);
        actions.add(enable);
        dlg.add(actions, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * Looks first in a fixed system path, then in an "extensions" directory beside the application
     * JAR. It returns null if neither is a directory, if the JAR or its parent is unknown, or if
     * any exception is thrown along the way.
     */
    private File getExtensionsFolder() {
        File opt = new File("/opt/wdm/extensions");
        if (opt.isDirectory()) return opt;

        try {
            File jar = WDMUtils.getJarFile();
            if (jar == null || jar.getParentFile() == null) return null;
            File inApp = new File(jar.getParentFile(), "extensions");
            if (!inApp.isDirectory()) return null;
            return inApp;
        } catch (Exception ignore) { return null; }
    }
}
