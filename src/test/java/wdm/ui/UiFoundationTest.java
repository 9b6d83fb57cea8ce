/*
 * Checks the theme, string lookup, the download table model and the dialogs without starting the
 * main window. Setup installs WDMTheme on the event thread and writes a 200000-byte file to fetch.
 * The table test registers a fresh model as an app listener and follows one download from new row
 * to removal, while the dialog test opens each dialog, photographs it and drives its controls
 * through Ui. The Config and WDMApp singletons are shared, so the monitoring switch is put back to
 * its starting value and the disabled site is enabled again.
 */
package wdm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.TestFiles;
import wdm.WDMApp;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.ui.components.BatchAddDialog;
import wdm.ui.components.BrowserMonitoringDialog;
import wdm.ui.components.Dialogs;
import wdm.ui.components.DownloadTableModel;
import wdm.ui.components.ModernFileChooserDialog;
import wdm.ui.components.Reflow;
import wdm.ui.components.StatsDialog;
import wdm.ui.design.ToggleSwitch;
import wdm.ui.laf.WDMTheme;
import wdm.ui.res.StringResource;

/** The look and feel, the shared components and the dialogs of the desktop program. */
class UiFoundationTest {

    static TestFiles files;

    @BeforeAll
    static void setUp() throws Exception {
        // The theme is installed on the event thread before any component is made.
        Ui.run(WDMTheme::install);
        files = new TestFiles(new File("target/ui-test/www"));
        Files.write(new File(files.root, "row.bin").toPath(), new byte[200_000]);
    }

    @AfterAll
    static void tearDown() {
        files.close();
    }

    @Test
    void missingStringsFallBackToTheirKey() {
        // A missing key returns the key itself; the two-argument forms return the given fallback.
        assertEquals("NO_SUCH_KEY", StringResource.get("NO_SUCH_KEY"));
        assertEquals("repli", StringResource.get("NO_SUCH_KEY", "repli"));
        assertEquals("repli", StringResource.getOr("NO_SUCH_KEY", "repli"));
        assertEquals("Oui", StringResource.get("MB_YES"));
        // The text is a format pattern: 3 gives "3 torrent(s) ajouté(s)".
        assertEquals("3 torrent(s) ajouté(s)", String.format(StringResource.get("BATCH_TORRENT_ADDED"), 3));
    }

    @Test
    void tableModelFollowsTheDownloads() throws Exception {
        WDMApp app = WDMApp.getInstance();
        // The model is made on the event thread and then receives the app's download events as a
        // listener.
        DownloadTableModel model = Ui.onEdt(DownloadTableModel::new);
        app.addListener(model);
        List<Integer> updated = new ArrayList<>();
        // Records the row of each single-row UPDATE event.
        model.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow()) updated.add(e.getFirstRow());
        });
        int before = Ui.onEdt(model::getRowCount);
        HttpMetadata md = new HttpMetadata();
        md.setUrl(files.url("row.bin"));
        // Starts row.bin into target/ui-test/out; the id of md becomes the download's id, as
        // checked below.
        app.createDownload("row.bin", new File("target/ui-test/out").getAbsolutePath(), md, true, "", 0, 0);
        Ui.waitFor(() -> model.getRowCount() == before + 1, "the new row");
        // The new row is expected last.
        int row = Ui.onEdt(() -> model.getRowCount() - 1);
        assertEquals(md.getId(), Ui.onEdt(() -> model.getIdAt(row)));
        assertEquals(DownloadEntry.class, model.getColumnClass(0));
        // Both state 100 and at least one single-row update for that row are needed.
        Ui.waitFor(() -> ((DownloadEntry) model.getValueAt(row, 0)).getState() == 100 && updated.contains(row), "the row to finish");
        app.deleteDownloads(new ArrayList<>(List.of(md.getId())), true);
        Ui.waitFor(() -> model.getRowCount() == before, "the row to go");
    }

    @Test
    void dialogsOpenAndPaint() throws Exception {
        Ui.run(() -> new BatchAddDialog(null).setVisible(true));
        BatchAddDialog batch = Ui.window(BatchAddDialog.class, d -> true);
        Ui.shot(batch, "batch");
        Ui.run(batch::dispose);

        Ui.run(() -> BrowserMonitoringDialog.show(null));
        BrowserMonitoringDialog monitor = Ui.window(BrowserMonitoringDialog.class, d -> true);
        Ui.shot(monitor, "monitoring");
        // the master switch flips the current value, click after click
        ToggleSwitch master = Ui.onEdt(() -> Ui.find(monitor, ToggleSwitch.class, t -> true));
        // The current value is read first, so the two releases flip it and then restore it
        // whatever it was.
        boolean on = Config.getInstance().isBrowserMonitoringEnabled();
        for (boolean expected : new boolean[] { !on, on }) {
            // Only a MOUSE_RELEASED is dispatched; it is enough to flip the switch.
            Ui.run(() -> master.dispatchEvent(new MouseEvent(master, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
            assertEquals(expected, Config.getInstance().isBrowserMonitoringEnabled());
        }
        // a site typed with spaces is disabled, then enabled again
        JButton sites = Ui.onEdt(() -> Ui.find(monitor, JButton.class, b -> b.getText().equals("Sites (0)")));
        Ui.click(monitor, "Sites (0)");
        JDialog siteList = Ui.window(JDialog.class, d -> d.getTitle().startsWith("Sites désactivés"));
        Ui.click(siteList, "Désactiver un site…");
        JDialog host = Ui.box("Désactiver un site");
        Ui.run(() -> Ui.find(host, JTextField.class, f -> true).setText(" exemple.com "));
        Ui.click(host, "OK");
        // The count reaching 1 is the only check on the typed site.
        Ui.waitFor(() -> sites.getText().equals("Sites (1)"), "the disabled site");
        Ui.run(() -> Ui.find(siteList, JList.class, l -> true).setSelectedIndex(0));
        Ui.click(siteList, "Réactiver le site sélectionné");
        Ui.waitFor(() -> sites.getText().equals("Sites (0)"), "the site enabled again");
        Ui.run(siteList::dispose);
        Ui.run(monitor::dispose);

        Ui.run(() -> StatsDialog.show(null));
        StatsDialog stats = Ui.window(StatsDialog.class, d -> true);
        Ui.shot(stats, "stats");
        Ui.run(stats::dispose);

        // Message, confirm and input dialogs are modal, so they are opened with invokeLater and
        // found with box.
        javax.swing.SwingUtilities.invokeLater(() -> Dialogs.showMessageDialog(null, "Un message", "Boîte", JOptionPane.INFORMATION_MESSAGE));
        JDialog box = Ui.box("Boîte");
        Ui.shot(box, "message");
        Ui.click(box, "OK");

        // The answer is written on the event thread; 99 is only a starting value that differs from
        // NO_OPTION.
        int[] answer = { 99 };
        javax.swing.SwingUtilities.invokeLater(() -> answer[0] = Dialogs.showConfirmDialog(null, "Sûr ?", "Confirmer",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
        Ui.click(Ui.box("Confirmer"), "Non");
        Ui.waitFor(() -> answer[0] == JOptionPane.NO_OPTION, "the answer");

        String[] typed = { null };
        javax.swing.SwingUtilities.invokeLater(() -> typed[0] = Dialogs.showInputDialog(null, "Nom :", "Saisie", JOptionPane.PLAIN_MESSAGE));
        JDialog input = Ui.box("Saisie");
        Ui.run(() -> Ui.find(input, JTextField.class, f -> true).setText("exemple.com"));
        Ui.click(input, "OK");
        Ui.waitFor(() -> "exemple.com".equals(typed[0]), "the typed text");

        // A folders-only chooser starting in the working directory.
        javax.swing.SwingUtilities.invokeLater(() -> new ModernFileChooserDialog(null, JFileChooser.DIRECTORIES_ONLY,
                JFileChooser.OPEN_DIALOG, new File("."), null, null, false).setVisible(true));
        ModernFileChooserDialog chooser = Ui.window(ModernFileChooserDialog.class, d -> true);
        Ui.shot(chooser, "chooser");
        // a column header click sorts the rows the name filter keeps
        Ui.run(() -> Ui.find(chooser, JTextField.class, f -> "Filtrer...".equals(f.getClientProperty("wdm.placeholder"))).setText("src"));
        JTable table = Ui.onEdt(() -> Ui.find(chooser, JTable.class, t -> true));
        Ui.run(() -> table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        // Exactly one row must remain, so the working directory must hold one entry kept by the
        // filter "src".
        assertEquals(1, (int) Ui.onEdt(table::getRowCount));
        Ui.run(chooser::dispose);

        // a files-only chooser opens the selected folder on Open instead of returning it
        javax.swing.SwingUtilities.invokeLater(() -> new ModernFileChooserDialog(null, JFileChooser.FILES_ONLY,
                JFileChooser.OPEN_DIALOG, new File("."), null, null, false).setVisible(true));
        ModernFileChooserDialog open = Ui.window(ModernFileChooserDialog.class, d -> true);
        JTable rows = Ui.onEdt(() -> Ui.find(open, JTable.class, t -> true));
        Ui.run(() -> rows.setRowSelectionInterval(0, 0));
        Ui.click(open, "Ouvrir");
        // An empty task waits until the click posted by Ui.click has run on the event thread.
        Ui.run(() -> { });
        // The chooser is still open: Open on a folder in files-only mode did not close it.
        assertTrue(Ui.onEdt(open::isDisplayable));
        Ui.run(open::dispose);
    }

    @Test
    void comboRowsAndReflowedRowsKeepTheirParts() throws Exception {
        // painting the combo's current value leaves the shared renderer opaque for the list rows
        JComboBox<String> combo = Ui.onEdt(() -> new JComboBox<>(new String[] { "a", "b" }));
        Ui.run(() -> {
            combo.setSize(120, 30);
            combo.paint(new java.awt.image.BufferedImage(120, 30, java.awt.image.BufferedImage.TYPE_INT_ARGB).getGraphics());
            // The renderer's component for a selected row must be opaque after the combo painted.
            assertTrue(combo.getRenderer().getListCellRendererComponent(new JList<>(), "a", 0, true, false).isOpaque());
        });
        // a label, a narrow combo and a button on one row all reach the reflowed form
        JButton button = new JButton("Tester");
        Ui.run(() -> {
            // A null layout with absolute bounds puts the three parts side by side on one row.
            JPanel src = new JPanel(null);
            JLabel label = new JLabel("Profil");
            label.setBounds(0, 0, 80, 30);
            combo.setBounds(90, 0, 120, 30);
            button.setBounds(220, 0, 80, 30);
            src.add(label);
            src.add(combo);
            src.add(button);
            // Reflow.apply returns a container, and the button must be somewhere inside it.
            assertTrue(javax.swing.SwingUtilities.isDescendingFrom(button, Reflow.apply(src)));
        });
    }
}
