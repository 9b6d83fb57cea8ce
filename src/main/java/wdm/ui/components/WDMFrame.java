/*
 * Assembles the main window from a sidebar of NavItems and a CardLayout content area whose first
 * card is the download list. Each sidebar item runs an action. Items flagged as pages also move a
 * single selection highlight among themselves, and they show a Page through showPage, which adds
 * the page as a card on first use and then switches to it. Pause, resume and delete act on the ids
 * selected in the DownloadListView. The VPS page is built once and reused; the history page is
 * reused, but its list is reloaded on every visit.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import wdm.Config;
import wdm.WDMApp;
import wdm.mediaconversion.ConversionHistory;
import wdm.network.VpsClient;
import wdm.ui.design.Chrome;
import wdm.ui.design.Draw;
import wdm.ui.design.NavItem;
import wdm.ui.design.TLabel;
import wdm.ui.design.TPanel;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;

/**
 * The main window: a sidebar of actions and pages, the download list, and the licence, VPS and
 * conversion-history pages. Closing it ends the program.
 */
public class WDMFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Cards are named "downloads" or, for pages, by the page's identity hash.
     */
    private final JPanel content = new JPanel(new CardLayout());
    private final DownloadListView list;
    /**
     * Holds only the items that switch the content area; these share the selection highlight.
     */
    private final List<NavItem> pages = new ArrayList<>();
    private final NavItem monitor;
    private Page history, vps;

    public WDMFrame() {
        super("WDM");
        // Both the custom title bar's close action and the window's own close operation end the
        // process.
        Chrome.Parts chrome = Chrome.install(this, "WDM", true, e -> System.exit(0));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(Draw.px(1080), Draw.px(700));
        setLocationRelativeTo(null);

        TPanel side = new TPanel(null, TPanel.Tone.SIDEBAR).edges(false, true, false, false);
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setBorder(BorderFactory.createEmptyBorder(Draw.px(10), Draw.px(8), Draw.px(10), Draw.px(8)));
        side.setPreferredSize(new Dimension(Draw.px(220), 0));
        content.setOpaque(false);
        JPanel downloads = new JPanel(new BorderLayout());
        downloads.setOpaque(false);
        // The view fills the downloads panel it is given, and its selection feeds each and
        // deleteSelected.
        list = new DownloadListView(downloads);
        content.add(downloads, "downloads");

        nav(side, "downloads", "download", "Téléchargements", true, () -> showCard("downloads"));
        nav(side, "add", "plus", StringResource.get("LBL_ADD_LINK"), false, () -> WDMApp.getInstance().addDownload(null, null));
        nav(side, "batch", "copy", StringResource.get("BATCH_TITLE"), false, () -> new BatchAddDialog(this).setVisible(true));
        // Each selected id is handled in turn; with nothing selected, nothing happens.
        nav(side, "pause", "clock", "Mettre en pause", false, () -> each(WDMApp.getInstance()::pauseDownload));
        nav(side, "resume", "refresh", "Reprendre", false, () -> each(id -> WDMApp.getInstance().resumeDownload(id, true)));
        nav(side, "delete", "trash", "Supprimer", false, this::deleteSelected);
        monitor = nav(side, "monitor", "globe", "Navigateurs", false, () -> BrowserMonitoringDialog.show(this));
        nav(side, "stats", "bolt", "Statistiques", false, () -> StatsDialog.show(this));
        nav(side, "history", "convert", "Conversions", true, () -> historyPage().showPanel());
        nav(side, "license", "shield", StringResource.get("LIC_TITLE"), true, () -> LicensePage.getInstance(this).showPanel());
        nav(side, "vps", "server", "Serveur VPS", true, () -> vpsPage().showPanel());
        updateMonitoringUI();

        chrome.body.setLayout(new BorderLayout());
        chrome.body.add(side, BorderLayout.WEST);
        chrome.body.add(content, BorderLayout.CENTER);
    }

    private NavItem nav(JPanel side, String name, String glyph, String text, boolean page, Runnable action) {
        NavItem item = new NavItem(name, glyph, text);
        item.addActionListener(e -> {
            if (page) {
                // Clicking a page item deselects every other page item, so one page item stays
                // highlighted. Action items leave the highlight as it is.
                for (NavItem p : pages) p.setSelected(p == item);
            }
            action.run();
        });
        if (page) pages.add(item);
        // At start only the downloads item is highlighted, matching the first card that CardLayout
        // shows.
        item.setSelected("downloads".equals(name));
        side.add(item);
        return item;
    }

    private void showCard(String name) {
        ((CardLayout) content.getLayout()).show(content, name);
    }

    /** Shows a page in the content area. */
    void showPage(Page page) {
        // The identity hash gives each page object a card name. The parent check stops a page from
        // being added a second time.
        String name = String.valueOf(System.identityHashCode(page));
        if (page.getParent() != content) content.add(page, name);
        showCard(name);
        // revalidate lays out a page that was just added as a card.
        content.revalidate();
    }

    private void each(java.util.function.Consumer<String> action) {
        for (String id : list.getSelectedIds()) action.accept(id);
    }

    private void deleteSelected() {
        String[] ids = list.getSelectedIds();
        // With no selection, no question is asked.
        if (ids.length == 0) return;
        int answer = Dialogs.showConfirmDialog(this, "Supprimer aussi les fichiers téléchargés ?", "Supprimer",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Yes deletes the entries together with their files, No deletes only the entries, and
        // Cancel or closing the dialog does nothing.
        if (answer == JOptionPane.YES_OPTION || answer == JOptionPane.NO_OPTION) {
            WDMApp.getInstance().deleteDownloads(new ArrayList<>(Arrays.asList(ids)), answer == JOptionPane.YES_OPTION);
        }
    }

    /** The browser-monitoring item shows whether monitoring is on. */
    public void updateMonitoringUI() {
        // The item is drawn as danger while monitoring is off; call this again after the setting
        // changes.
        monitor.setDanger(!Config.getInstance().isBrowserMonitoringEnabled());
    }

    private Page historyPage() {
        // The page is created once, but its list is rebuilt from ConversionHistory.load on every
        // call so that new conversions appear.
        if (history == null) history = new Page("Historique des conversions", Draw.px(760), this);
        JList<ConversionHistory.Entry> entries = new JList<>(ConversionHistory.load().toArray(new ConversionHistory.Entry[0]));
        entries.setCellRenderer(new HistoryRenderer());
        entries.setOpaque(false);
        history.jsp.setViewportView(entries);
        return history;
    }

    /** The VPS address, user and password, laid out in absolute positions and reflowed into cards. */
    private Page vpsPage() {
        // Built once, so the fields keep any typed text between visits and are not reread from
        // Config.
        if (vps != null) return vps;
        vps = new Page("Serveur VPS", Draw.px(700), this);
        Config c = Config.getInstance();
        JPanel form = new JPanel(null);
        TLabel heading = new TLabel("Connexion au serveur", FontResource.get(3, 17f), TLabel.Tone.TEXT);
        JTextArea note = new JTextArea("Les téléchargements envoyés au VPS (ajout groupé) partent vers ce serveur WDM lancé avec --web.");
        note.setEditable(false);
        TLabel lUrl = new TLabel("Adresse (hôte:port)", FontResource.getNormalFont(), TLabel.Tone.TEXT);
        JTextField url = new JTextField(c.getVpsUrl());
        TLabel lUser = new TLabel("Utilisateur", FontResource.getNormalFont(), TLabel.Tone.TEXT);
        JTextField user = new JTextField(c.getVpsUser());
        TLabel lPass = new TLabel("Mot de passe", FontResource.getNormalFont(), TLabel.Tone.TEXT);
        JPasswordField pass = new JPasswordField(c.getVpsPassword());
        JButton save = new JButton("Enregistrer");
        save.putClientProperty("wdm.variant", "primary");
        JButton test = new JButton("Tester la connexion");
        url.setName("vps.url");
        user.setName("vps.user");
        pass.setName("vps.password");
        // Coordinates are in units that place passes through Draw.px. Labels sit in a 160-wide
        // column and fields start at 180.
        place(form, heading, 0, 0, 400);
        place(form, note, 0, 40, 600);
        place(form, lUrl, 0, 100, 160);
        place(form, url, 180, 100, 300);
        place(form, lUser, 0, 140, 160);
        place(form, user, 180, 140, 300);
        place(form, lPass, 0, 180, 160);
        place(form, pass, 180, 180, 300);
        place(form, save, 0, 230, 140);
        place(form, test, 150, 230, 180);
        // Save writes the trimmed address and user, and the password as typed, to Config without
        // any check.
        save.addActionListener(e -> {
            c.setVpsUrl(url.getText().trim());
            c.setVpsUser(user.getText().trim());
            c.setVpsPassword(new String(pass.getPassword()));
        });
        test.addActionListener(e -> {
            // Values are read on the event thread before the background test. The button stays
            // disabled until the result comes back, so tests do not overlap.
            String u = url.getText().trim(), n = user.getText().trim(), p = new String(pass.getPassword());
            test.setEnabled(false);
            Thread.startVirtualThread(() -> {
                VpsClient.VpsResult r = VpsClient.testConnection(u, n, p);
                SwingUtilities.invokeLater(() -> {
                    test.setEnabled(true);
                    Dialogs.showMessageDialog(this, r.getMessage(), "Serveur VPS",
                            r.isSuccess() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                });
            });
        });
        // The absolutely placed form goes through Reflow.apply, and the result becomes the scroll
        // view.
        vps.jsp.setViewportView(Reflow.apply(form));
        return vps;
    }

    private static void place(JPanel form, java.awt.Component c, int x, int y, int w) {
        // The height is Draw.px(30) or the component's preferred height, whichever is larger. If
        // Draw.px(30) is 30 and a text area prefers 45, it gets 45.
        c.setBounds(Draw.px(x), Draw.px(y), Draw.px(w), Math.max(Draw.px(30), c.getPreferredSize().height));
        form.add(c);
    }
}
