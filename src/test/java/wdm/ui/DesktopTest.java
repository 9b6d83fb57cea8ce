package wdm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.DownloadEntry;
import wdm.TestFiles;
import wdm.WDMApp;
import wdm.mediaconversion.ConversionHistory;
import wdm.stats.DownloadStatsManager;
import wdm.ui.components.BatchAddDialog;
import wdm.ui.components.DownloadTableModel;
import wdm.ui.components.LicensePage;
import wdm.ui.components.NewDownloadDialog;
import wdm.ui.components.StatsDialog;
import wdm.ui.components.WDMFrame;
import wdm.ui.design.NavItem;
import wdm.web.ConversionManager;
import wdm.web.WdmWebServer;

/** The desktop start and its main window, driven as a user would. */
class DesktopTest {

    static TestFiles files;
    static WDMFrame frame;
    static Process standIn;
    static WDMApp app;

    @BeforeAll
    static void start() throws Exception {
        files = new TestFiles(new File("target/desktop-test/www"));
        // A 400000-byte file and, below, a 2000000-byte one, the larger used for the pause and
        // resume test.
        Files.write(new File(files.root, "one.bin").toPath(), new byte[400_000]);
        Files.write(new File(files.root, "two.bin").toPath(), new byte[2_000_000]);
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "tone.wav");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs stubs/LicenseServerStandIn.java with this JDK's java launcher in source-file mode,
        // passing the port.
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenseServerStandIn.java", String.valueOf(port)).start();
        new java.io.BufferedReader(new java.io.InputStreamReader(standIn.getInputStream())).readLine();
        System.setProperty("wdm.license.url", "http://127.0.0.1:" + port);
        WDMApp.main(new String[0]);
        app = WDMApp.getInstance();
        frame = Ui.window(WDMFrame.class, f -> true);
    }

    @AfterAll
    static void stop() throws Exception {
        Ui.run(frame::dispose);
        files.close();
        standIn.destroy();
    }

    /** A click on a sidebar item: the pointer enters, presses and releases. */
    static void nav(String name) throws Exception {
        // Posted with invokeLater rather than run because the release may open a modal dialog,
        // which would block invokeAndWait until it closed.
        javax.swing.SwingUtilities.invokeLater(() -> {
            NavItem item = Ui.find(frame, NavItem.class, n -> name.equals(n.getName()));
            for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
                // Each event is a single button-1 click at point (5,5) of the item.
                item.dispatchEvent(new MouseEvent(item, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Adds the link through the add dialog and returns the new download's id. */
    static String addThroughTheDialog(String url) throws Exception {
        // Ids before the add, so the new download is the id missing from this set.
        java.util.Set<String> before = new java.util.HashSet<>(app.getDownloads().keySet());
        nav("add");
        NewDownloadDialog dlg = Ui.window(NewDownloadDialog.class, d -> d.isDisplayable());
        // The link field is found by its component name "url".
        Ui.run(() -> Ui.find(dlg, JTextField.class, f -> "url".equals(f.getName())).setText(url));
        Ui.shot(dlg, "add-dialog");
        Ui.click(dlg, "Télécharger");
        Ui.waitFor(() -> !dlg.isDisplayable(), "the dialog to close");
        // Once the dialog has closed, the first id not in the snapshot is taken; get() throws if
        // none appeared.
        return app.getDownloads().keySet().stream().filter(id -> !before.contains(id)).findFirst().get();
    }

    @Test
    void addLinkPauseResumeAndDeleteTheSelectedRow() throws Exception {
        DownloadEntry one = app.getEntry(addThroughTheDialog(files.url("one.bin")));
        Ui.waitFor(() -> one.getState() == 100, "the link to finish");
        assertEquals("one.bin", one.getFile());
        assertEquals(400_000, new File(app.getFolder(one), "one.bin").length());

        // delayMs is 200 while two.bin is fetched and goes back to 0 before the resume below.
        files.delayMs = 200;
        DownloadEntry slow = app.getEntry(addThroughTheDialog(files.url("two.bin")));
        Ui.waitFor(() -> slow.getDownloaded() > 0, "bytes");
        // The table is found by its model type, and the row is chosen by id because the row index
        // need not match the order of adding.
        JTable table = Ui.onEdt(() -> Ui.find(frame, JTable.class, t -> t.getModel() instanceof DownloadTableModel));
        Ui.run(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if (slow.getId().equals(((DownloadTableModel) table.getModel()).getIdAt(r))) table.setRowSelectionInterval(r, r);
            }
        });
        // Waits for the list to show before the screenshot.
        nav("downloads");
        Ui.waitFor(table::isShowing, "the list");
        Ui.shot(frame, "main-window");
        nav("pause");
        // Waits for state 130, which the test calls paused.
        Ui.waitFor(() -> slow.getState() == 130, "paused");
        files.delayMs = 0;
        nav("resume");
        Ui.waitFor(() -> slow.getState() == 100, "finished after resume");
        nav("delete");
        // The delete box is answered "Non"; the entry is then expected gone while two.bin stays on
        // disk.
        Ui.click(Ui.box("Supprimer"), "Non");
        Ui.waitFor(() -> app.getEntry(slow.getId()) == null, "removed from the list");
        // two.bin is looked for in one.bin's folder.
        assertTrue(new File(app.getFolder(one), "two.bin").exists(), "the file is kept");
    }

    @Test
    void batchDialogStartsItsLinks() throws Exception {
        nav("batch");
        BatchAddDialog batch = Ui.window(BatchAddDialog.class, d -> true);
        // Three links with distinct query strings, the first and third naming the same file.
        Ui.run(() -> Ui.find(batch, JTextArea.class, a -> a.isEditable()).setText(files.url("one.bin") + "?b=1\n" + files.url("two.bin") + "?b=2\n"
                + files.url("one.bin") + "?b=3\n"));
        Ui.click(batch, "Analyser les liens");
        // only the highlighted rows are started
        Ui.run(() -> Ui.find(batch, JList.class, l -> true).setSelectionInterval(0, 1));
        Ui.click(batch, "Télécharger ici");
        JDialog box = Ui.box("Ajout groupé");
        assertTrue(Ui.text(box).contains("2 téléchargement(s)"));
        Ui.click(box, "OK");
        // At least two, because earlier tests may already have finished entries with these names.
        Ui.waitFor(() -> app.getDownloads().values().stream().filter(e -> e.getState() == 100
                && (e.getFile().equals("one.bin") || e.getFile().equals("two.bin"))).count() >= 2, "both batch links");
    }

    @Test
    void vpsPageTestsTheConnection() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The web server is stopped in finally, so a failed assertion does not leave it running
        // for later tests.
        WdmWebServer.getInstance().start("127.0.0.1", port, "admin", "vps-pw");
        try {
            nav("vps");
            Ui.run(() -> {
                // The fields are found by component name; the address is given without a scheme.
                Ui.find(frame, JTextField.class, f -> "vps.url".equals(f.getName())).setText("127.0.0.1:" + port);
                Ui.find(frame, JTextField.class, f -> "vps.user".equals(f.getName())).setText("admin");
                Ui.find(frame, JTextField.class, f -> "vps.password".equals(f.getName())).setText("vps-pw");
            });
            Ui.shot(frame, "vps-page");
            Ui.click(frame, "Tester la connexion");
            JDialog box = Ui.box("Serveur VPS");
            // (?s) lets .* cross the newlines Ui.text puts between texts; the box must show "libre
            // : ", a number, an optional unit prefix and "o".
            assertTrue(Ui.text(box).matches("(?s).*libre : [0-9.]+ [KMGT]?o.*"), Ui.text(box));
            Ui.click(box, "OK");
        } finally {
            WdmWebServer.getInstance().stop();
        }
    }

    @Test
    void licencePageShowsTheRefusal() throws Exception {
        // Waits for the start's licence check, whose answer would rebuild the page after the typing.
        wdm.license.LicenseManager.get().refreshNow();
        nav("license");
        LicensePage page = Ui.onEdt(() -> LicensePage.getInstance(frame));
        Ui.waitFor(page::isShowing, "the licence page");
        // The key field is the one with a placeholder client property.
        Ui.run(() -> Ui.find(page, JTextField.class, f -> f.getClientProperty("wdm.placeholder") != null).setText("WDM-AAAA-BBBB-CCCC-DDDD"));
        Ui.click(page, "Activer");
        // Ui.text can throw while the page changes; that case counts as not yet shown.
        Ui.waitFor(() -> {
            try {
                return Ui.text(page).contains("le serveur a refusé la demande");
            } catch (Exception e) {
                return false;
            }
        }, "the refusal");
        Ui.shot(frame, "licence-page");
    }

    @Test
    void statisticsAndHistoryShowWhatTheCoreRecorded() throws Exception {
        // The tone is downloaded first, then converted with the "audio-mp3" preset once it reaches
        // state 100.
        String id = addThroughTheDialog(files.url("tone.wav"));
        Ui.waitFor(() -> app.getEntry(id).getState() == 100, "the wav");
        assertTrue(ConversionManager.getInstance().startConversion(id, "audio-mp3"));
        // The conversion is over when no active task is left for that id.
        Ui.waitFor(() -> ConversionManager.getInstance().getActiveTask(id) == null, "the conversion");

        nav("stats");
        StatsDialog stats = Ui.window(StatsDialog.class, d -> true);
        // The dialog's text must contain today's completed count from the stats manager followed
        // by " terminés".
        long done = DownloadStatsManager.getInstance().getTodayStats().completedCount;
        assertTrue(Ui.text(stats).contains(done + " terminés"), Ui.text(stats));
        Ui.shot(stats, "stats-desktop");
        Ui.run(stats::dispose);

        nav("history");
        @SuppressWarnings("unchecked")
        JList<ConversionHistory.Entry> list = Ui.onEdt(() -> (JList<ConversionHistory.Entry>) Ui.find(frame, JList.class, l -> true));
        List<String> outputs = new ArrayList<>();
        Ui.run(() -> {
            // The list model is read on the event thread into a plain list.
            for (int i = 0; i < list.getModel().getSize(); i++) outputs.add(list.getModel().getElementAt(i).output);
        });
        // The output name is the input's base name, an underscore, the preset and .mp3.
        assertTrue(outputs.stream().anyMatch(o -> o.endsWith("tone_audio-mp3.mp3")), outputs.toString());
        Ui.shot(frame, "history-page");
    }
}
