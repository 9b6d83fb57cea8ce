/*
 * Lets the user type a file name and pick a save folder: a text field holds the name, and a button
 * shows the chosen folder and opens a popup of preset folders from Config plus a Browse entry. The
 * panel itself listens to the button, every preset item and Browse, and actionPerformed tells them
 * apart by source and by the component name "BROWSE". A folder chosen from the popup, from the
 * file chooser or through setFolder is stored in the folder field and shown on the button, and the
 * optional onFolderChange callback is then run. applyLanguageChange and applyThemeChange refresh
 * text, icon and look after a locale or theme switch.
 */
package wdm.ui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import wdm.Config;
import wdm.ui.design.Icons;
import wdm.ui.design.TLabel;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.Logger;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;

public class WDMFileSelectionPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 2333430406492555559L;

    private JTextField txtFile;
    private JButton btnFolder;
    private TLabel lblFile;
    private TLabel lblFolder;
    private JPopupMenu pop;
    /**
     * Null or blank means no folder is chosen; refreshFolderLabel then shows the LBL_FOLDER_AUTO
     * text instead of a path.
     */
    private String folder;
    /** Invoked whenever the save folder changes. */
    private Runnable onFolderChange;

    /**
     * Default Constructor
     */
    public WDMFileSelectionPanel() {
        // The getters and setters use txtFile and btnFolder directly and rely on initUI having
        // built them here.
        initUI();
    }

    /**
     * Runs when the selected save folder changes (preset pick, custom browse or setFolder).
     */
    public void setOnFolderChange(Runnable r) {
        this.onFolderChange = r;
    }

    /**
     * Get the filename entered by the user
     */
    public String getFileName() {
        return txtFile.getText();
    }

    /**
     * Set the text inside the filename text-box
     */
    public void setFileName(String file) {
        txtFile.setText(file);
        // Putting the caret at 0 keeps the start of a long name visible in the field.
        txtFile.setCaretPosition(0);
    }

    /**
     * Get selected folder
     */
    public String getFolder() {
        return folder;
    }

    /**
     * Set the selected folder
     */
    public void setFolder(String f) {
        // Unlike the Browse path, this does not write Config's last folder; it only stores the
        // folder, relabels the button and notifies.
        folder = f;
        refreshFolderLabel();
        if (onFolderChange != null) {
            // Any Throwable from the callback is swallowed so that it does not reach the caller of
            // setFolder.
            try {
                onFolderChange.run();
            } catch (Throwable t) {
                /* ignore listener errors */ }
        }
    }

    /** Shows the full folder (or the automatic placeholder) on the folder button. */
    private void refreshFolderLabel() {
        // Example: a null, empty or all-space folder gives the LBL_FOLDER_AUTO string, while
        // "/tmp/out" is shown as is; the tooltip repeats the text so that a path wider than the
        // button can still be read.
        String text = StringUtils.isNullOrEmptyOrBlank(folder) ? StringResource.get("LBL_FOLDER_AUTO") : folder;
        btnFolder.setText(text);
        btnFolder.setToolTipText(text);
    }

    public void applyLanguageChange() {
        if (lblFile != null) {
            lblFile.setText(StringResource.get("ND_FILE"));
        }
        if (lblFolder != null) {
            lblFolder.setText(StringResource.get("LBL_SAVE_IN"));
        }
        refreshFolderLabel();
        if (pop != null) {
            // The popup is kept; only its Browse entry carries translated text.
            for (Component c : pop.getComponents()) {
                if ("BROWSE".equals(c.getName())) ((JMenuItem) c).setText(StringResource.get("LBL_BROWSE"));
            }
        }
    }

    public void applyThemeChange() {
        if (btnFolder != null) {
            // Re-tint the glyph for the new theme.
            btnFolder.setIcon(Icons.muted("folder", WDMUtils.getScaledInt(18)));
        }
        // Reinstalls the look-and-feel delegates of this panel and its children so that the new
        // theme's colours take effect.
        SwingUtilities.updateComponentTreeUI(this);
        repaint();
    }

    private void initUI() {
        setOpaque(false);
        // The children are stacked vertically, and each one is given LEFT_ALIGNMENT because
        // BoxLayout lines children up by their alignmentX.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        lblFile = new TLabel(StringResource.get("ND_FILE"), FontResource.getSmallMediumFont(), TLabel.Tone.MUTED);
        lblFile.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(lblFile);
        add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));
        txtFile = new JTextField();
        txtFile.setAlignmentX(Component.LEFT_ALIGNMENT);
        txtFile.setPreferredSize(new Dimension(WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(38)));
        // An unbounded maximum width with a fixed maximum height lets the field stretch across the
        // panel while keeping its scaled 38-pixel height.
        txtFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(38)));
        add(txtFile);
        add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));

        lblFolder = new TLabel(StringResource.get("LBL_SAVE_IN"), FontResource.getSmallMediumFont(), TLabel.Tone.MUTED);
        lblFolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(lblFolder);
        add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));
        // the folder "field": a left-aligned button with popup menu for preset
        // folders
        btnFolder = new JButton("", Icons.muted("folder", WDMUtils.getScaledInt(18)));
        btnFolder.setHorizontalAlignment(SwingConstants.LEFT);
        btnFolder.setIconTextGap(WDMUtils.getScaledInt(10));
        btnFolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        btnFolder.setPreferredSize(new Dimension(WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(38)));
        btnFolder.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(38)));
        btnFolder.addActionListener(this);
        add(btnFolder);
        // Runs once the button exists, so the button starts with the current folder or the
        // automatic placeholder.
        refreshFolderLabel();

        pop = new JPopupMenu();
        // The last-used folder is listed first, and only when one is recorded.
        if (!StringUtils.isNullOrEmptyOrBlank(Config.getInstance().getLastFolder())) {
            pop.add(createMenuItem(Config.getInstance().getLastFolder()));
        }
        pop.add(createMenuItem(Config.getInstance().getDownloadFolder()));

        // With forceSingleFolder set, only the last folder and the download folder are offered
        // besides Browse.
        if (!Config.getInstance().isForceSingleFolder()) {
            pop.add(createMenuItem(Config.getInstance().getCategoryDocuments()));
            pop.add(createMenuItem(Config.getInstance().getCategoryMusic()));
            pop.add(createMenuItem(Config.getInstance().getCategoryPrograms()));
            pop.add(createMenuItem(Config.getInstance().getCategoryCompressed()));
            pop.add(createMenuItem(Config.getInstance().getCategoryVideos()));
        }
        pop.addSeparator();
        JMenuItem browse = new JMenuItem(StringResource.get("LBL_BROWSE"));
        // actionPerformed and applyLanguageChange recognise the Browse entry by this name, since
        // its text changes with the language.
        browse.setName("BROWSE");
        browse.addActionListener(this);
        pop.add(browse);
        pop.setInvoker(btnFolder);
    }

    private JMenuItem createMenuItem(String folder) {
        // The menu text is the folder path itself, which actionPerformed later reads back as the
        // chosen folder.
        JMenuItem item = new JMenuItem(folder);
        item.addActionListener(this);
        return item;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnFolder) {
            // The popup opens just below the button, 4 scaled pixels under its bottom edge.
            pop.show(btnFolder, 0, btnFolder.getHeight() + WDMUtils.getScaledInt(4));
            return;
        }
        if (e.getSource() instanceof JMenuItem) {
            JMenuItem it = (JMenuItem) e.getSource();
            if ("BROWSE".equals(it.getName())) {
                choseFolder();
                return;
            }
            // A preset item carries its path as its text, so the text becomes the folder; unlike
            // Browse, this path does not update Config's last folder.
            folder = it.getText();
            Logger.log("Selected folder: " + folder);
            refreshFolderLabel();
            if (onFolderChange != null) {
                try {
                    onFolderChange.run();
                } catch (Throwable t) {
                    /* ignore listener errors */ }
            }
        }
    }

    /**
     * Let the user chose a folder
     */
    private void choseFolder() {
        // The start directory falls back in order to the current folder, Config's last folder and
        // then the download folder; with no folder chosen and no last folder, the chooser opens in
        // the download folder.
        String dir = folder;

        if (StringUtils.isNullOrEmptyOrBlank(dir)) {
            dir = Config.getInstance().getLastFolder();
            if (StringUtils.isNullOrEmptyOrBlank(dir)) {
                dir = Config.getInstance().getDownloadFolder();
            }
        }

        JFileChooser jfc = WDMFileChooser.getFileChooser(JFileChooser.DIRECTORIES_ONLY, new File(dir));

        // Cancelling leaves the folder, Config and the label unchanged and runs no callback.
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            folder = jfc.getSelectedFile().getAbsolutePath();
            // Config's last folder is the first entry initUI puts in the popup and the second
            // fallback above.
            Config.getInstance().setLastFolder(folder);
            refreshFolderLabel();
            if (onFolderChange != null) {
                try {
                    onFolderChange.run();
                } catch (Throwable t) {
                    /* ignore listener errors */ }
            }
        }
    }

    /**
     * Set focus to file name text-box
     */
    public void setFocus() {
        txtFile.requestFocus();
    }
}
