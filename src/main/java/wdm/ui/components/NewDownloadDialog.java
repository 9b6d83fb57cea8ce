/*
 * Collects an address and a target file, and can ask yt-dlp, through YoutubeDLHandler, for the
 * formats of a video page. The result goes to WDMApp.createDownload. The constructor prefills the
 * address from the given metadata; without metadata it uses the clipboard when the text looks like
 * a link, and it starts resolve at once for a streaming-video address. resolve runs the handler on
 * a virtual thread and fills the format list back on the event thread. Once a video is stored,
 * start builds the metadata from the selected format; otherwise it uses the metadata passed in or
 * the bare address.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import wdm.WDMApp;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.ui.design.Chrome;
import wdm.ui.design.Draw;
import wdm.ui.design.TLabel;
import wdm.ui.res.FontResource;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;
import wdm.videoparser.YdlResponse;
import wdm.videoparser.YoutubeDLHandler;

/**
 * The add-link dialog: an address, the name and folder, and for a video page the formats yt-dlp
 * finds, one of which becomes the download.
 */
public class NewDownloadDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTextField url = new JTextField();
    private final JComboBox<YdlResponse.YdlMediaFormat> formats = new JComboBox<>();
    private final WDMFileSelectionPanel file = new WDMFileSelectionPanel();
    private final TLabel status = new TLabel(" ", FontResource.getSmallFont(), TLabel.Tone.MUTED);
    private final HttpMetadata metadata;
    private YdlResponse.YdlVideo video;

    public NewDownloadDialog(HttpMetadata md, String fileName) {
        super((java.awt.Frame) null, "Nouveau téléchargement", false);
        this.metadata = md;
        Chrome.Parts chrome = Chrome.install(this, "Nouveau téléchargement", e -> dispose());
        url.setName("url");
        formats.setName("formats");
        formats.setVisible(false);
        // Picking a format renames the target to the video title plus that format's extension,
        // e.g. title clip and ext mp4 give clip.mp4. This also fires while resolve refills the
        // list; before any video is stored, the name is left alone.
        formats.addActionListener(e -> {
            YdlResponse.YdlMediaFormat f = (YdlResponse.YdlMediaFormat) formats.getSelectedItem();
            if (f != null && video != null) file.setFileName(title() + "." + f.ext);
        });
        JButton analyse = new JButton("Analyser");
        analyse.addActionListener(e -> resolve());
        JButton ok = new JButton("Télécharger");
        ok.setName("ok");
        ok.putClientProperty("wdm.variant", "primary");
        ok.addActionListener(e -> start());
        JButton cancel = new JButton("Annuler");
        cancel.addActionListener(e -> dispose());

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        JPanel row = new JPanel(new BorderLayout(Draw.px(8), 0));
        row.setOpaque(false);
        row.add(url);
        row.add(analyse, BorderLayout.EAST);
        // The row's preferred height is read and used as its maximum, so BoxLayout stretches the
        // row across but not down.
        row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        formats.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, formats.getPreferredSize().height));
        form.add(new TLabel("Adresse", FontResource.getSmallMediumFont(), TLabel.Tone.MUTED));
        form.add(row);
        form.add(formats);
        form.add(file);
        form.add(status);
        // BoxLayout lines children up by their alignmentX, so giving every child the same left
        // value keeps them flush on the left.
        for (java.awt.Component c : form.getComponents()) ((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(ok);
        chrome.body.setLayout(new BorderLayout());
        chrome.body.setBorder(BorderFactory.createEmptyBorder(Draw.px(8), Draw.px(20), Draw.px(16), Draw.px(20)));
        chrome.body.add(form);
        chrome.body.add(buttons, BorderLayout.SOUTH);
        setSize(Draw.px(560), Draw.px(360));
        setLocationRelativeTo(null);

        // Given metadata wins over the clipboard.
        String address = md != null ? md.getUrl() : WDMUtils.getClipBoardText();
        if (address != null && (md != null || address.trim().matches("(?i)(https?|ftp)://\\S+"))) url.setText(address.trim());
        // A caller's file name overrides the one derived from the address.
        file.setFileName(fileName != null ? fileName : WDMUtils.getFileName(url.getText()));
        if (WDMUtils.isStreamingVideoUrl(url.getText())) resolve();
    }

    private String title() {
        // Falls back to "video" when yt-dlp gave no title. It is only called once video is set.
        return WDMUtils.createSafeFileName(video.title != null ? video.title : "video");
    }

    /** Asks yt-dlp for the page's formats; the best one is chosen. */
    private void resolve() {
        String page = url.getText().trim();
        status.setText("Analyse de la page…");
        // The handler's start runs off the event thread so the dialog stays responsive; every
        // Swing change goes back through invokeLater.
        Thread.startVirtualThread(() -> {
            YoutubeDLHandler h = new YoutubeDLHandler(page, null, null);
            h.start();
            SwingUtilities.invokeLater(() -> {
                // With no video or no formats, the form is left as it was, and start then falls
                // back to the plain address.
                if (h.getVideos().isEmpty() || h.getVideos().get(0).mediaFormats.isEmpty()) {
                    status.setText("Aucun format trouvé : le lien sera téléchargé tel quel.");
                    return;
                }
                video = h.getVideos().get(0);
                formats.removeAllItems();
                for (YdlResponse.YdlMediaFormat f : video.mediaFormats) formats.addItem(f);
                // Selecting the entry at video.index also triggers the format listener, which
                // renames the file.
                formats.setSelectedIndex(video.index);
                formats.setVisible(true);
                status.setText(video.mediaFormats.size() + " format(s)");
                revalidate();
            });
        });
    }

    private void start() {
        String address = url.getText().trim();
        if (address.isEmpty()) return;
        HttpMetadata md;
        YdlResponse.YdlMediaFormat f = (YdlResponse.YdlMediaFormat) formats.getSelectedItem();
        // A resolved video with a selected format takes priority. The format supplies the
        // metadata, and the page address is stored as the yt-dlp URL.
        if (video != null && f != null) {
            md = f.toMetadata();
            md.setYdlUrl(address);
        } else if (metadata != null && address.equals(metadata.getUrl())) {
            md = metadata;
        } else {
            md = new HttpMetadata();
            md.setUrl(address);
        }
        String name = file.getFileName();
        // Name fallbacks, in order: the field, then the name derived from the address, then
        // download_ followed by the current milliseconds.
        if (StringUtils.isNullOrEmptyOrBlank(name)) name = WDMUtils.getFileName(address);
        if (StringUtils.isNullOrEmptyOrBlank(name)) name = "download_" + System.currentTimeMillis();
        String folder = file.getFolder();
        WDMApp app = WDMApp.getInstance();
        // An empty folder field means the folder of the category that WDMUtils.findCategory picks
        // from the name.
        app.createDownload(name, StringUtils.isNullOrEmptyOrBlank(folder) ? app.getFolder(WDMUtils.findCategory(name)) : folder,
                md, true, "", 0, 0);
        dispose();
    }
}
