/*
 * Serves a snapshot of download ids from WDMApp as the rows of a one-column table. Each cell is
 * the DownloadEntry looked up by its id when the table reads it. As a DownloadListListener, the
 * model reloads the whole snapshot on listChanged and repaints one row on listItemUpdated. Both
 * callbacks run their work on the Swing event thread, so the ids list is only replaced and read
 * there.
 */
package wdm.ui.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import wdm.DownloadEntry;
import wdm.DownloadListListener;
import wdm.WDMApp;
import wdm.downloaders.Downloader;

/** The rows of the download list: WDMApp's entries, one column holding the DownloadEntry. */
public class DownloadTableModel extends AbstractTableModel implements DownloadListListener {

    /**
     * Rows follow the order getDownloadList returns. Row index and list index are the same, which
     * getIdAt relies on.
     */
    private List<String> ids = new ArrayList<>(WDMApp.getInstance().getDownloadList(0, 0, null, "ALL"));

    @Override
    public int getRowCount() {
        return ids.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return DownloadEntry.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return WDMApp.getInstance().getEntry(ids.get(row));
    }

    public String getIdAt(int row) {
        return ids.get(row);
    }

    /** Bytes per second of a running download, 0 otherwise. */
    public float getSpeed(String id) {
        Downloader d = WDMApp.getInstance().getDownloader(id);
        return d == null ? 0 : d.getDownloadSpeed();
    }

    /** The entries were added or removed: the rows are read again. */
    @Override
    public void listChanged() {
        onEdt(() -> {
            // The list is replaced, not edited in place. fireTableDataChanged then makes any table
            // reread both the row count and every row.
            ids = new ArrayList<>(WDMApp.getInstance().getDownloadList(0, 0, null, "ALL"));
            fireTableDataChanged();
        });
    }

    @Override
    public void listItemUpdated(String id) {
        onEdt(() -> {
            // An id missing from the current snapshot gives -1 and fires nothing; it shows up at
            // the next listChanged.
            int row = ids.indexOf(id);
            if (row >= 0) fireTableRowsUpdated(row, row);
        });
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
