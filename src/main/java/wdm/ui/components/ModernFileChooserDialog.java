/*
 * Modal dialog for choosing a file, a folder or several files. The user browses one directory at a
 * time in a sortable table, or hands the choice to the platform chooser instead. The constructor
 * settles a start folder and a preselection, builds the sidebar, toolbar, table and bottom bar,
 * applies theme colours, and then loads that folder. Every move between folders goes through
 * navigateTo, which updates the history stacks, the breadcrumbs and the nav buttons, then relists
 * the folder into FileTableModel. That model keeps the full listing plus a name-filtered, sorted
 * view that the table rows index. Approve and cancel set the result fields and dispose the dialog,
 * and callers then read isApproved and the selection getters.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import wdm.Config;
import wdm.ui.design.Chrome;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.FormatUtilities;
import wdm.util.WDMUtils;

/**
 * Themeable file / directory chooser dialog.
 * <p>
 * A table-based browser with a quick-access sidebar, breadcrumb navigation,
 * history, name filtering, extension filters and an optional fallback to the
 * native system chooser.
 * </p>
 */
public class ModernFileChooserDialog extends JDialog implements DynamicWindow {
    
    private static final long serialVersionUID = 1L;

    /** Configure dialog to select files only. */
    public static final int FILES_ONLY = 0;
    /** Configure dialog to select folders/directories only. */
    public static final int DIRECTORIES_ONLY = 1;
    /** Configure dialog to select files or folders. */
    public static final int FILES_AND_DIRECTORIES = 2;
    
    /** Normal Open file dialog type. */
    public static final int OPEN_DIALOG = 0;
    /** Normal Save file dialog type. */
    public static final int SAVE_DIALOG = 1;
    
    /**
     * One of FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES, fixed at construction. It
     * decides which bottom-row widgets exist, what loadFiles lists, what a double click does and
     * how onApprove picks its result.
     */
    private final int selectionMode;
    /**
     * OPEN_DIALOG or SAVE_DIALOG. It changes only the title, the approve label and the save flag
     * passed to the native chooser; browsing and approval work the same for both.
     */
    private final int dialogType;
    /**
     * Filter that loadFiles applies to non-directory entries. It starts as the constructor
     * argument and is replaced whenever the filter combo changes, where null means every file is
     * listed.
     */
    private FileFilter fileFilter;
    private boolean multiSelectionEnabled;
    
    private File currentDirectory;
    /**
     * Single result. It is written by the constructor, by table selection, by navigateTo in folder
     * mode, by onApprove and by the native chooser, and returned as is by getSelectedFile.
     */
    private File selectedFile;
    /**
     * Filled only when several rows are approved with multi-selection on, or by the native
     * chooser. Otherwise it stays empty, which makes getSelectedFiles fall back to selectedFile.
     */
    private File[] selectedFiles = new File[0];
    /**
     * Becomes true only right before a dispose that follows an accepted choice. onCancel, and the
     * chrome close action that routes to it, leave it false.
     */
    private boolean approved = false;
    
    // Navigation History Stacks
    private final Stack<File> historyBack = new Stack<File>();
    /**
     * historyBack holds folders left through recorded navigation, and historyForward holds folders
     * left by goBack. navigateTo clears historyForward on every new recorded move, so the two
     * behave like browser back and forward lists.
     */
    private final Stack<File> historyForward = new Stack<File>();
    
    // UI Components
    private Chrome.Parts chrome;
    private JPanel pnlSidebar;
    private JPanel pnlBreadcrumbs;
    private JTextField txtDirectPath;
    private JPanel pnlPathContainer;
    /**
     * True while the path bar shows the editable text field instead of breadcrumb chips;
     * togglePathEditMode swaps the children of pnlPathContainer to match.
     */
    private boolean pathEditMode = false;
    
    private JButton btnBack;
    private JButton btnForward;
    private JButton btnUp;
    private JButton btnRefresh;
    private JButton btnNewFolder;
    private JButton btnTogglePath;
    
    private JTextField txtFilter;
    
    private JTable tblFiles;
    private FileTableModel tableModel;
    
    /**
     * txtFileName exists only outside DIRECTORIES_ONLY mode, and lblSelectedFolder only inside it.
     * The table listeners and navigateTo check each of them for null before writing.
     */
    private JTextField txtFileName;
    private JLabel lblSelectedFolder;
    
    private JComboBox<FileFilterItem> cmbFilter;
    private JButton btnApprove;
    private JButton btnCancel;
    private JButton btnNative;

    /**
     * Sole constructor.
     *
     * @param parent            Parent window.
     * @param selectionMode     Selection mode (FILES_ONLY, DIRECTORIES_ONLY, or FILES_AND_DIRECTORIES).
     * @param dialogType        Dialog type (OPEN_DIALOG or SAVE_DIALOG).
     * @param initialDir        Initial directory to browse.
     * @param initialFile       Initial file selection.
     * @param filter            File filter (FileNameExtensionFilter or null).
     * @param multiSelect       True to allow multiple selections.
     */
    public ModernFileChooserDialog(Window parent, int selectionMode, int dialogType,
            File initialDir, File initialFile, FileFilter filter, boolean multiSelect) {
        // Application-modal, so while the dialog is shown it blocks input to the application's
        // other windows.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.selectionMode = selectionMode;
        this.dialogType = dialogType;
        this.fileFilter = filter;
        this.multiSelectionEnabled = multiSelect;
        
        // Picks the start folder by falling back step by step. An existing initialDir wins.
        // Otherwise the parent of initialFile is used when it exists, then the last folder stored
        // in Config, then the user's home. Example: initialDir null and initialFile /home/u/a.txt
        // with /home/u present gives /home/u.
        File dir = initialDir;
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            if (initialFile != null && initialFile.getParentFile() != null && initialFile.getParentFile().exists()) {
                dir = initialFile.getParentFile();
            } else {
                String last = Config.getInstance().getLastFolder();
                if (last != null && new File(last).exists()) {
                    dir = new File(last);
                } else {
                    dir = new File(System.getProperty("user.home"));
                }
            }
        }
        this.currentDirectory = dir;
        
        // A non-directory initialFile becomes the preselection whose name buildBottomBar copies
        // into the name field, so this must run before initUI. In folder mode without such a file,
        // the start folder itself is preselected.
        if (initialFile != null && !initialFile.isDirectory()) {
            this.selectedFile = initialFile;
        } else if (selectionMode == DIRECTORIES_ONLY) {
            this.selectedFile = dir;
        }

        // initUI must come first: navigateTo reaches loadFiles, which needs the tableModel built
        // in buildFileTable, and applyThemeChange colours the sidebar and table built there.
        // Passing false keeps the start folder out of the back history.
        initUI();
        applyThemeChange();
        navigateTo(dir, false);
    }
    
    /** Returns true if the user approved the selection. */
    public boolean isApproved() {
        return approved;
    }
    
    /** Returns the chosen single file or directory. */
    public File getSelectedFile() {
        return selectedFile;
    }
    
    /** Returns the selected files, or the single selected file if there is no multiple selection. */
    public File[] getSelectedFiles() {
        // Prefers the multi-selection array when it has entries. Otherwise it wraps the single
        // file, and with nothing chosen it returns an empty array, never null. Example: one
        // approved file gives a one-element array.
        return (selectedFiles != null && selectedFiles.length > 0) ? selectedFiles : (selectedFile != null ? new File[]{selectedFile} : new File[0]);
    }
    
    /** Returns the active current directory path. */
    public File getCurrentDirectory() {
        return currentDirectory;
    }
    
    private String getDialogTitle() {
        // Folder mode takes precedence over dialogType for the title, so a save dialog in
        // DIRECTORIES_ONLY mode still reads as a folder chooser.
        if (selectionMode == DIRECTORIES_ONLY) {
            return tr("CHOOSE_FOLDER_TITLE", "Sélectionner un dossier");
        }
        return dialogType == SAVE_DIALOG ? tr("SAVE_FILE_TITLE", "Enregistrer sous") : tr("OPEN_FILE_TITLE", "Ouvrir un fichier");
    }
    
    private String getApproveButtonText() {
        if (selectionMode == DIRECTORIES_ONLY) {
            return tr("BTN_CHOOSE_FOLDER", "Sélectionner ce dossier");
        }
        return dialogType == SAVE_DIALOG ? tr("BTN_SAVE", "Enregistrer") : tr("BTN_OPEN", "Ouvrir");
    }

    /**
     * Looks the key up in StringResource and uses the fallback text when the lookup gives null or
     * returns the key itself unchanged.
     */
    private static String tr(String key, String fallback) {
        String s = StringResource.get(key);
        return (s != null && !s.equals(key)) ? s : fallback;
    }

    /**
     * Builds the dialog UI.
     */
    private void initUI() {
        setTitle(getDialogTitle());
        // Sizes go through Draw.px; the minimum size set here is also the floor that the drag
        // resizer clamps to.
        setSize(Draw.px(920), Draw.px(600));
        setMinimumSize(new Dimension(Draw.px(760), Draw.px(480)));
        setLocationRelativeTo(getParent());
        
        // Install custom modern chrome frame
        chrome = Chrome.install(this, getDialogTitle(), e -> onCancel());
        // Must follow Chrome.install because it attaches to chrome.root. The close action given to
        // Chrome.install calls onCancel, so closing the frame counts as a refusal.
        initWindowResizer();
        
        JPanel body = chrome.body;
        body.setLayout(new BorderLayout(0, 0));
        body.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        // The sidebar sits on the west and a content column fills the centre; that column stacks
        // the toolbar, the file table and the bottom bar from north to south.
        JPanel mainSplit = new JPanel(new BorderLayout(0, 0));
        mainSplit.setOpaque(false);
        
        // sidebar panel -> BorderLayout.WEST
        pnlSidebar = buildSidebar();
        mainSplit.add(pnlSidebar, BorderLayout.WEST);
        
        // center files view -> BorderLayout.CENTER
        JPanel contentPanel = new JPanel(new BorderLayout(0, 0));
        contentPanel.setOpaque(false);
        
        // top navigation toolbar -> BorderLayout.NORTH
        JPanel topToolbar = buildTopToolbar();
        contentPanel.add(topToolbar, BorderLayout.NORTH);
        
        // files table -> BorderLayout.CENTER
        JPanel centerFiles = buildFileTable();
        contentPanel.add(centerFiles, BorderLayout.CENTER);
        
        // bottom panels -> BorderLayout.SOUTH
        JPanel bottomBar = buildBottomBar();
        contentPanel.add(bottomBar, BorderLayout.SOUTH);
        
        mainSplit.add(contentPanel, BorderLayout.CENTER);
        body.add(mainSplit, BorderLayout.CENTER);
    }
    
    /**
     * Mouse-drag based custom frame resizer helper.
     */
    private void initWindowResizer() {
        // Resizes from the size at press time plus the mouse travel since, clamped to the minimum
        // size, so the window grows or shrinks toward the bottom right. Example: pressed at width
        // 900 with a minimum of 760, a drag of 200 left gives 700, and 760 is used.
        MouseAdapter resizer = new MouseAdapter() {
            private java.awt.Point startDrag;
            private Dimension startSize;
            
            @Override
            public void mousePressed(MouseEvent e) {
                startDrag = e.getLocationOnScreen();
                startSize = getSize();
            }
            
            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag that arrives without a recorded press is ignored.
                if (startDrag == null) return;
                java.awt.Point p = e.getLocationOnScreen();
                int dx = p.x - startDrag.x;
                int dy = p.y - startDrag.y;
                int nw = Math.max(getMinimumSize().width, startSize.width + dx);
                int nh = Math.max(getMinimumSize().height, startSize.height + dy);
                setSize(nw, nh);
            }
        };
        chrome.root.addMouseListener(resizer);
        chrome.root.addMouseMotionListener(resizer);
    }
    
    // --- SIDEBAR ---
    
    private JPanel buildSidebar() {
        // Fixed-width column built once, in initUI. The quick-access and drive lists are not
        // rebuilt later, so roots or media mounted while the dialog is open do not appear.
        JPanel sb = new JPanel();
        sb.setLayout(new BoxLayout(sb, BoxLayout.Y_AXIS));
        sb.setPreferredSize(new Dimension(Draw.px(210), 0));
        sb.setBorder(new MatteBorder(0, 0, 0, 1, ColorResource.getBorder()));
        sb.setOpaque(true);
        
        sb.add(Box.createVerticalStrut(Draw.px(10)));
        
        // Category Header: Accès rapide
        TLabel lblQa = new TLabel("ACCÈS RAPIDE", FontResource.get(Font.BOLD | Font.ITALIC, 10f), TLabel.Tone.MUTED);
        lblQa.setBorder(new EmptyBorder(0, Draw.px(16), Draw.px(4), Draw.px(10)));
        sb.add(lblQa);
        
        // Quick-access entries use the home folder and fixed English-named subfolders under it;
        // addSidebarItem decides which of them actually get a button.
        String userHome = System.getProperty("user.home");
        addSidebarItem(sb, "folder", "Dossier personnel", new File(userHome));
        addSidebarItem(sb, "download", "Téléchargements", new File(WDMUtils.getDownloadsFolder()));
        addSidebarItem(sb, "program", "Bureau", new File(userHome, "Desktop"));
        addSidebarItem(sb, "document", "Documents", new File(userHome, "Documents"));
        addSidebarItem(sb, "video", "Vidéos", new File(userHome, "Videos"));
        addSidebarItem(sb, "music", "Musique", new File(userHome, "Music"));
        addSidebarItem(sb, "copy", "Images", new File(userHome, "Pictures"));
        
        sb.add(Box.createVerticalStrut(Draw.px(16)));
        
        // Category Header: Lecteurs
        TLabel lblDrives = new TLabel("LECTEURS", FontResource.get(Font.BOLD | Font.ITALIC, 10f), TLabel.Tone.MUTED);
        lblDrives.setBorder(new EmptyBorder(0, Draw.px(16), Draw.px(4), Draw.px(10)));
        sb.add(lblDrives);
        
        // Enumerate drives / roots
        File[] roots = File.listRoots();
        if (roots != null) {
            for (File root : roots) {
                String name = root.getAbsolutePath();
                if (NativeFileChooser.isWindows()) {
                    name = "Disque (" + root.getAbsolutePath().replace("\\", "") + ")";
                } else if (name.equals("/")) {
                    name = "Système (/)";
                }
                addSidebarItem(sb, "server", name, root);
            }
        }
        
        // Linux dynamic media mounts
        if (NativeFileChooser.isLinux()) {
            String user = System.getProperty("user.name");
            File media = new File("/media/" + user);
            if (media.exists() && media.isDirectory()) {
                File[] mounted = media.listFiles();
                if (mounted != null) {
                    for (File m : mounted) {
                        if (m.isDirectory()) {
                            addSidebarItem(sb, "server", m.getName(), m);
                        }
                    }
                }
            }
        }
        
        // Glue takes the spare height so the entries stay packed at the top.
        sb.add(Box.createVerticalGlue());
        return sb;
    }
    
    private void addSidebarItem(JPanel container, String iconGlyph, String label, File targetDir) {
        // Skip missing paths, except the home folder
        if (targetDir == null || !targetDir.exists() && !targetDir.getAbsolutePath().equals(System.getProperty("user.home"))) {
            // Reached when the target is null, or is missing and is not the home folder. A missing
            // path whose text contains Desktop or Downloads still gets a button, and every other
            // such case adds nothing.
            if (targetDir != null && (targetDir.getAbsolutePath().contains("Desktop") || targetDir.getAbsolutePath().contains("Downloads"))) {
                // Desktop and Downloads entries are shown even when missing
            } else {
                return; 
            }
        }
        
        JButton item = new JButton(label, Icons.colored(iconGlyph, Draw.px(16), ColorResource.getMuted()));
        item.setFont(FontResource.get(Font.BOLD, 12.5f));
        item.setForeground(ColorResource.getText());
        item.setHorizontalAlignment(SwingConstants.LEFT);
        item.setIconTextGap(Draw.px(10));
        item.setFocusPainted(false);
        item.setBorderPainted(false);
        item.setContentAreaFilled(false);
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // An unbounded maximum width lets BoxLayout stretch the button across the sidebar, while
        // the maximum height keeps each row at 32 scaled pixels.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, Draw.px(32)));
        item.setPreferredSize(new Dimension(Draw.px(195), Draw.px(32)));
        item.setBorder(new EmptyBorder(Draw.px(4), Draw.px(14), Draw.px(4), Draw.px(10)));
        
        // Hover states
        item.addMouseListener(new MouseAdapter() {
            // The flat button paints a fill only while hovered; leaving restores the transparent
            // look.
            public void mouseEntered(MouseEvent e) {
                item.setContentAreaFilled(true);
                item.setBackground(ColorResource.getSurfaceHover());
            }
            public void mouseExited(MouseEvent e) {
                item.setContentAreaFilled(false);
            }
        });
        
        // Existence is checked again at click time, so an entry kept for a missing Desktop or
        // Downloads folder does nothing when clicked.
        item.addActionListener(e -> {
            if (targetDir.exists()) {
                navigateTo(targetDir, true);
            }
        });
        
        container.add(item);
    }
    
    // --- TOP TOOLBAR ---
    
    private JPanel buildTopToolbar() {
        JPanel bar = new JPanel(new BorderLayout(Draw.px(8), 0));
        bar.setOpaque(true);
        bar.setBackground(ColorResource.getSurface());
        bar.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(0, 0, 1, 0, ColorResource.getBorder()),
            new EmptyBorder(Draw.px(8), Draw.px(14), Draw.px(8), Draw.px(14))
        ));
        
        // Nav buttons (Left)
        JPanel pnlNav = new JPanel(new FlowLayout(FlowLayout.LEFT, Draw.px(4), 0));
        pnlNav.setOpaque(false);
        
        // Back and Forward start disabled; updateNavButtons turns them on once the history stacks
        // hold entries.
        btnBack = navBtn("arrow-left", e -> goBack());
        btnBack.setEnabled(false);
        btnForward = navBtn("chevron-right", e -> goForward());
        btnForward.setEnabled(false);
        btnUp = navBtn("chevron-up", e -> goUp());
        btnRefresh = navBtn("refresh", e -> refreshCurrentDir());
        
        pnlNav.add(btnBack);
        pnlNav.add(btnForward);
        pnlNav.add(btnUp);
        pnlNav.add(btnRefresh);
        
        bar.add(pnlNav, BorderLayout.WEST);
        
        // Center Breadcrumbs / direct path container manager
        pnlPathContainer = new JPanel(new BorderLayout());
        pnlPathContainer.setOpaque(false);
        
        // The breadcrumb row holds one chip per path level; its own background, not a chip, is the
        // click target that switches to text editing.
        pnlBreadcrumbs = new JPanel(new FlowLayout(FlowLayout.LEFT, Draw.px(2), 0));
        pnlBreadcrumbs.setOpaque(false);
        pnlBreadcrumbs.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        pnlBreadcrumbs.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Chips are buttons and take their own clicks, so only a single click on the bare
                // panel enters edit mode.
                if (e.getClickCount() == 1 && e.getSource() == pnlBreadcrumbs) {
                    togglePathEditMode(true);
                }
            }
        });
        
        txtDirectPath = new JTextField();
        txtDirectPath.setFont(FontResource.get(Font.PLAIN, 12.5f));
        txtDirectPath.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The typed path is trimmed and must name an existing folder. Otherwise a
                    // warning is shown and the current folder stays. Edit mode ends in both cases,
                    // and Escape ends it without navigating.
                    File target = new File(txtDirectPath.getText().trim());
                    if (target.exists() && target.isDirectory()) {
                        navigateTo(target, true);
                    } else {
                        Dialogs.showMessageDialog(ModernFileChooserDialog.this, "Le dossier spécifié n'existe pas.", "Erreur", JOptionPane.WARNING_MESSAGE);
                    }
                    togglePathEditMode(false);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    togglePathEditMode(false);
                }
            }
        });
        
        pnlPathContainer.add(pnlBreadcrumbs, BorderLayout.CENTER);
        
        // Flips between breadcrumbs and the editable path field; the field comes prefilled with
        // the absolute current path, ready to copy or replace.
        btnTogglePath = navBtn("copy", e -> togglePathEditMode(!pathEditMode));
        btnTogglePath.setToolTipText("Saisir ou copier le chemin absolu");
        pnlPathContainer.add(btnTogglePath, BorderLayout.EAST);
        
        JPanel pathWrapper = new JPanel(new BorderLayout());
        pathWrapper.setOpaque(true);
        pathWrapper.setBackground(ColorResource.getSurface2());
        pathWrapper.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(ColorResource.getBorderStrong(), 1, true),
            new EmptyBorder(Draw.px(2), Draw.px(8), Draw.px(2), Draw.px(4))
        ));
        pathWrapper.add(pnlPathContainer, BorderLayout.CENTER);
        
        bar.add(pathWrapper, BorderLayout.CENTER);
        
        // Action buttons (Right)
        JPanel pnlRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, Draw.px(6), 0));
        pnlRight.setOpaque(false);
        
        // Filter box
        txtFilter = new JTextField(12);
        txtFilter.setFont(FontResource.get(Font.PLAIN, 12f));
        txtFilter.putClientProperty("wdm.placeholder", "Filtrer...");
        txtFilter.putClientProperty("wdm.leadingIcon", "search");
        // Each insert or removal refilters the already loaded listing in memory; the folder is not
        // read from disk again.
        txtFilter.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { applyFilter(); }
        });
        pnlRight.add(txtFilter);
        
        // New folder button
        btnNewFolder = new JButton("Nouveau dossier", Icons.colored("plus", Draw.px(14), ColorResource.getText()));
        btnNewFolder.setFont(FontResource.get(Font.BOLD, 12f));
        btnNewFolder.setFocusPainted(false);
        btnNewFolder.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Creates a child of the folder being browsed and, on success, enters it.
        btnNewFolder.addActionListener(e -> promptNewFolder());
        pnlRight.add(btnNewFolder);
        
        bar.add(pnlRight, BorderLayout.EAST);
        return bar;
    }
    
    /**
     * Icon-only square button shared by the toolbar. The hover fill is applied only while the
     * button is enabled, so disabled nav buttons give no hover feedback.
     */
    private JButton navBtn(String glyph, ActionListener al) {
        JButton b = new JButton(Icons.colored(glyph, Draw.px(14), ColorResource.getMuted()));
        b.setPreferredSize(new Dimension(Draw.px(28), Draw.px(28)));
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addActionListener(al);
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if (b.isEnabled()) {
                    b.setContentAreaFilled(true);
                    b.setBackground(ColorResource.getSurfaceHover());
                }
            }
            public void mouseExited(MouseEvent e) {
                b.setContentAreaFilled(false);
            }
        });
        return b;
    }
    
    /** Toggles between segmented breadcrumb chips and editable text field path mode. */
    private void togglePathEditMode(boolean edit) {
        // Replaces the container's children. In edit mode the field holds the full current path,
        // focused and fully selected, so typing replaces it. Leaving edit mode puts the chips and
        // toggle button back, showing whatever updateBreadcrumbs built last.
        pathEditMode = edit;
        pnlPathContainer.removeAll();
        if (edit) {
            txtDirectPath.setText(currentDirectory != null ? currentDirectory.getAbsolutePath() : "");
            pnlPathContainer.add(txtDirectPath, BorderLayout.CENTER);
            txtDirectPath.requestFocusInWindow();
            txtDirectPath.selectAll();
        } else {
            pnlPathContainer.add(pnlBreadcrumbs, BorderLayout.CENTER);
            pnlPathContainer.add(btnTogglePath, BorderLayout.EAST);
        }
        pnlPathContainer.revalidate();
        pnlPathContainer.repaint();
    }
    
    /** Parses current folder hierarchy and updates chip parts dynamically. */
    private void updateBreadcrumbs() {
        // Rebuilds one chip per level from the root down to the current folder, with separators
        // between chips.
        pnlBreadcrumbs.removeAll();
        if (currentDirectory == null) return;
        
        List<File> hierarchy = new ArrayList<File>();
        File f = currentDirectory;
        // Inserting at the front turns the walk up through parents into root-first order. Example:
        // /home/u/Downloads gives /, /home, /home/u, /home/u/Downloads.
        while (f != null) {
            hierarchy.add(0, f);
            f = f.getParentFile();
        }
        
        for (int i = 0; i < hierarchy.size(); i++) {
            File segment = hierarchy.get(i);
            String name = segment.getName();
            // A root has an empty name, so its absolute path, such as / or C:\, is shown instead.
            if (name.isEmpty()) {
                name = segment.getAbsolutePath(); 
            }
            
            final JButton btnChip = new JButton(name);
            // The last chip is the current folder and is set apart with italic text and the accent
            // colour.
            btnChip.setFont(FontResource.get(i == hierarchy.size() - 1 ? Font.ITALIC : Font.PLAIN, 12f));
            btnChip.setForeground(i == hierarchy.size() - 1 ? ColorResource.getAccent() : ColorResource.getText());
            btnChip.setBorderPainted(false);
            btnChip.setContentAreaFilled(false);
            btnChip.setFocusPainted(false);
            btnChip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            
            // Clicking a chip, including the current one, goes through navigateTo with history;
            // clicking the current folder records nothing because navigateTo skips equal folders.
            btnChip.addActionListener(e -> navigateTo(segment, true));
            btnChip.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    btnChip.setContentAreaFilled(true);
                    btnChip.setBackground(ColorResource.getSurfaceHover());
                }
                public void mouseExited(MouseEvent e) {
                    btnChip.setContentAreaFilled(false);
                }
            });
            
            pnlBreadcrumbs.add(btnChip);
            
            // Separators go only between chips, so none trails the last one.
            if (i < hierarchy.size() - 1) {
                JLabel sep = new JLabel(Icons.colored("chevron-right", Draw.px(10), ColorResource.getFaint()));
                pnlBreadcrumbs.add(sep);
            }
        }
        pnlBreadcrumbs.revalidate();
        pnlBreadcrumbs.repaint();
    }
    
    // --- FILE TABLE ---
    
    private JPanel buildFileTable() {
        JPanel container = new JPanel(new BorderLayout());
        container.setOpaque(true);
        container.setBackground(ColorResource.getBg());
        
        tableModel = new FileTableModel();
        tblFiles = new JTable(tableModel);
        tblFiles.setFont(FontResource.get(Font.PLAIN, 12.5f));
        tblFiles.setRowHeight(Draw.px(30));
        tblFiles.setShowGrid(false);
        tblFiles.setIntercellSpacing(new Dimension(0, 0));
        tblFiles.setFillsViewportHeight(true);
        // multiSelectionEnabled is already set, because the constructor assigns it before calling
        // initUI.
        tblFiles.setSelectionMode(multiSelectionEnabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        
        // Table headers
        JTableHeader header = tblFiles.getTableHeader();
        header.setFont(FontResource.get(Font.BOLD, 12f));
        header.setReorderingAllowed(false);
        header.setPreferredSize(new Dimension(0, Draw.px(30)));
        
        // Column widths
        tblFiles.getColumnModel().getColumn(0).setPreferredWidth(Draw.px(380));
        tblFiles.getColumnModel().getColumn(1).setPreferredWidth(Draw.px(150));
        tblFiles.getColumnModel().getColumn(2).setPreferredWidth(Draw.px(120));
        tblFiles.getColumnModel().getColumn(3).setPreferredWidth(Draw.px(90));
        
        // custom cell renderers
        tblFiles.getColumnModel().getColumn(0).setCellRenderer(new FileNameRenderer());
        // Sizes are right-aligned. Column 0 gets FileNameRenderer because the model returns the
        // File itself for that column.
        DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        tblFiles.getColumnModel().getColumn(3).setCellRenderer(rightRenderer);
        
        // Sort by the clicked column
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The model changes its column names to show the arrow; the header's columns take
                // them here.
                int col = tblFiles.columnAtPoint(e.getPoint());
                // A click on the current sort column flips its direction, and a click on another
                // column sorts it ascending. The model then renames its columns with an arrow.
                // Example: with name ascending, clicking Nom shows Nom ▼ and lists names Z to A.
                if (col >= 0) {
                    tableModel.sortByColumn(col);
                    for (int i = 0; i < tableModel.getColumnCount(); i++)
                        header.getColumnModel().getColumn(i).setHeaderValue(tableModel.getColumnName(i));
                    header.repaint();
                }
            }
        });
        
        tblFiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Uses the selected row, which the first click has already set. A folder opens
                // with history; a file approves unless in folder mode, where only folders are
                // listed.
                if (e.getClickCount() == 2) {
                    int row = tblFiles.getSelectedRow();
                    if (row >= 0) {
                        File f = tableModel.getFileAt(row);
                        if (f.isDirectory()) {
                            navigateTo(f, true);
                        } else if (selectionMode != DIRECTORIES_ONLY) {
                            onApprove();
                        }
                    }
                }
            }
        });
        
        // Waits until the selection settles, then tracks the first selected row as selectedFile.
        // Only file names are copied to the name field, so picking a folder keeps the last name
        // there; the folder label follows folders only in DIRECTORIES_ONLY mode.
        tblFiles.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = tblFiles.getSelectedRow();
                if (row >= 0) {
                    File f = tableModel.getFileAt(row);
                    selectedFile = f;
                    if (txtFileName != null && !f.isDirectory()) {
                        txtFileName.setText(f.getName());
                    }
                    if (lblSelectedFolder != null && f.isDirectory() && selectionMode == DIRECTORIES_ONLY) {
                        lblSelectedFolder.setText(f.getAbsolutePath());
                    }
                }
            }
        });
        
        // Keyboard: Enter opens or selects, Backspace goes up, F5 refreshes
        tblFiles.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter opens a selected folder or approves a selected file. Consuming the
                    // event keeps JTable's own Enter binding, which moves to the next row, from
                    // also running.
                    int row = tblFiles.getSelectedRow();
                    if (row >= 0) {
                        File f = tableModel.getFileAt(row);
                        if (f.isDirectory()) {
                            navigateTo(f, true);
                        } else {
                            onApprove();
                        }
                    }
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    // Backspace goes to the parent folder with history, and consuming it stops the
                    // table from treating the key as input. F5 is left unconsumed.
                    goUp();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_F5) {
                    refreshCurrentDir();
                }
            }
        });
        
        // The viewport gets the background colour too, so the empty space below short listings
        // matches the table, which fills the viewport height.
        JScrollPane scrollPane = new JScrollPane(tblFiles);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(ColorResource.getBg());
        container.add(scrollPane, BorderLayout.CENTER);
        
        return container;
    }
    
    // --- BOTTOM PANELS ---
    
    private JPanel buildBottomBar() {
        JPanel bar = new JPanel(new BorderLayout(Draw.px(10), Draw.px(6)));
        bar.setOpaque(true);
        bar.setBackground(ColorResource.getSurface());
        bar.setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(1, 0, 0, 0, ColorResource.getBorder()),
            new EmptyBorder(Draw.px(10), Draw.px(16), Draw.px(12), Draw.px(16))
        ));
        
        // Left labels containers (stacked vertically)
        JPanel pnlLeft = new JPanel();
        pnlLeft.setLayout(new BoxLayout(pnlLeft, BoxLayout.Y_AXIS));
        pnlLeft.setOpaque(false);
        
        // Folder mode shows the chosen folder as a read-only label. The other modes show an
        // editable name field instead, and onApprove resolves that typed name against the current
        // folder.
        if (selectionMode == DIRECTORIES_ONLY) {
            // Selected folder row
            JPanel rowDir = new JPanel(new FlowLayout(FlowLayout.LEFT, Draw.px(6), 0));
            rowDir.setOpaque(false);
            JLabel ico = new JLabel(Icons.colored("folder", Draw.px(16), ColorResource.getAccent()));
            TLabel lblPrefix = new TLabel("Dossier sélectionné :", FontResource.get(Font.BOLD, 12f), TLabel.Tone.MUTED);
            lblSelectedFolder = new JLabel((currentDirectory != null) ? currentDirectory.getAbsolutePath() : "");
            lblSelectedFolder.setFont(FontResource.get(Font.ITALIC, 12f));
            lblSelectedFolder.setForeground(ColorResource.getText());
            rowDir.add(ico);
            rowDir.add(lblPrefix);
            rowDir.add(lblSelectedFolder);
            pnlLeft.add(rowDir);
        } else {
            // Filename row
            JPanel rowFile = new JPanel(new FlowLayout(FlowLayout.LEFT, Draw.px(8), 0));
            rowFile.setOpaque(false);
            TLabel lblName = new TLabel("Nom du fichier :", FontResource.get(Font.BOLD, 12f), TLabel.Tone.MUTED);
            txtFileName = new JTextField(24);
            txtFileName.setFont(FontResource.get(Font.PLAIN, 12.5f));
            // Prefills the name with the preselected file set by the constructor, so a save dialog
            // opens with the suggested name.
            if (selectedFile != null && !selectedFile.isDirectory()) {
                txtFileName.setText(selectedFile.getName());
            }
            rowFile.add(lblName);
            rowFile.add(txtFileName);
            pnlLeft.add(rowFile);
        }
        
        pnlLeft.add(Box.createVerticalStrut(Draw.px(4)));
        
        // Native picker select button
        JPanel rowNative = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowNative.setOpaque(false);
        btnNative = new JButton("Utiliser le sélecteur système", Icons.muted("folder", Draw.px(13)));
        btnNative.setFont(FontResource.get(Font.PLAIN, 11f));
        btnNative.setForeground(ColorResource.getMuted());
        btnNative.setBorderPainted(false);
        btnNative.setContentAreaFilled(false);
        btnNative.setFocusPainted(false);
        btnNative.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Opens the platform chooser; a choice made there closes this dialog as approved.
        btnNative.addActionListener(e -> launchNativeChooser());
        rowNative.add(btnNative);
        pnlLeft.add(rowNative);
        
        bar.add(pnlLeft, BorderLayout.WEST);
        
        // Right action components container
        JPanel pnlRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, Draw.px(8), Draw.px(4)));
        pnlRight.setOpaque(false);
        
        if (selectionMode != DIRECTORIES_ONLY) {
            cmbFilter = new JComboBox<FileFilterItem>();
            cmbFilter.setFont(FontResource.get(Font.PLAIN, 12f));
            cmbFilter.addItem(new FileFilterItem("Tous les fichiers (*.*)", null));
            // Only a FileNameExtensionFilter gets its own entry, and it is preselected. The
            // selection happens before the listener below is added, so building the combo does not
            // trigger a reload.
            if (fileFilter instanceof FileNameExtensionFilter) {
                FileNameExtensionFilter fnf = (FileNameExtensionFilter) fileFilter;
                cmbFilter.addItem(new FileFilterItem(fnf.getDescription(), fnf));
                cmbFilter.setSelectedIndex(1);
            }
            // Switching entries replaces fileFilter and relists the folder from disk, because
            // loadFiles applies the filter while listing.
            cmbFilter.addActionListener(e -> {
                FileFilterItem item = (FileFilterItem) cmbFilter.getSelectedItem();
                fileFilter = (item != null) ? item.filter : null;
                refreshCurrentDir();
            });
            pnlRight.add(cmbFilter);
        }
        
        btnCancel = new JButton(tr("BTN_CANCEL", "Annuler"));
        btnCancel.setFont(FontResource.get(Font.BOLD, 12.5f));
        btnCancel.setPreferredSize(new Dimension(Draw.px(90), Draw.px(34)));
        btnCancel.setFocusPainted(false);
        btnCancel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnCancel.putClientProperty("wdm.variant", "ghost");
        // Cancel and the chrome close action both go through onCancel.
        btnCancel.addActionListener(e -> onCancel());
        pnlRight.add(btnCancel);
        
        // The label follows the mode and dialog type through getApproveButtonText, and
        // applyLanguageChange resets it.
        btnApprove = new JButton(getApproveButtonText(), Icons.colored("check", Draw.px(14), java.awt.Color.WHITE));
        btnApprove.setFont(FontResource.get(Font.ITALIC, 12.5f));
        btnApprove.setForeground(java.awt.Color.WHITE);
        btnApprove.setBackground(ColorResource.getAccent());
        btnApprove.setPreferredSize(new Dimension(Draw.px(160), Draw.px(34)));
        btnApprove.setFocusPainted(false);
        btnApprove.setBorderPainted(false);
        btnApprove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnApprove.addActionListener(e -> onApprove());
        pnlRight.add(btnApprove);
        
        bar.add(pnlRight, BorderLayout.EAST);
        return bar;
    }
    
    // --- NAVIGATION METHODS ---
    
    /** Navigates browsing table view to specified location. */
    public void navigateTo(File dir, boolean recordHistory) {
        // Silently ignores null, missing or non-folder targets and leaves all state untouched;
        // goBack and goForward rely on this to detect a folder that has vanished.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        // Only recorded moves to a different folder push history. Example: at A, opening B gives
        // back [A] and clears forward; opening B again changes nothing.
        if (recordHistory && currentDirectory != null && !currentDirectory.equals(dir)) {
            historyBack.push(currentDirectory);
            historyForward.clear();
        }
        this.currentDirectory = dir;
        // In folder mode, browsing into a folder also makes it the result until a row is picked or
        // approve runs.
        if (selectionMode == DIRECTORIES_ONLY) {
            this.selectedFile = dir;
            if (lblSelectedFolder != null) {
                lblSelectedFolder.setText(dir.getAbsolutePath());
            }
        }
        // Buttons, chips and rows are refreshed after currentDirectory changes, because each of
        // them reads that field.
        updateNavButtons();
        updateBreadcrumbs();
        loadFiles();
    }
    
    private void goBack() {
        if (!historyBack.isEmpty()) {
            // Moves the current folder to the forward stack before navigating. If prev no longer
            // exists, navigateTo leaves currentDirectory as it was, the inequality test catches
            // it, and the just-pushed forward entry is popped again.
            File prev = historyBack.pop();
            historyForward.push(currentDirectory);
            navigateTo(prev, false);
            // A folder gone since is dropped from the history and the current one stays.
            if (!prev.equals(currentDirectory)) { historyForward.pop(); updateNavButtons(); }
        }
    }
    
    private void goForward() {
        if (!historyForward.isEmpty()) {
            // Mirror of goBack. Example: back [A], current B, forward [C]; forward moves to C with
            // back [A, B]. If C is gone, B stays current and back returns to [A].
            File next = historyForward.pop();
            historyBack.push(currentDirectory);
            navigateTo(next, false);
            if (!next.equals(currentDirectory)) { historyBack.pop(); updateNavButtons(); }
        }
    }
    
    /**
     * Does nothing at a filesystem root, where getParentFile is null.
     */
    private void goUp() {
        if (currentDirectory != null && currentDirectory.getParentFile() != null) {
            navigateTo(currentDirectory.getParentFile(), true);
        }
    }
    
    /**
     * Rereads the folder from disk, keeping the current sort and filter text.
     */
    private void refreshCurrentDir() {
        loadFiles();
    }
    
    private void updateNavButtons() {
        if (btnBack != null) btnBack.setEnabled(!historyBack.isEmpty());
        if (btnForward != null) btnForward.setEnabled(!historyForward.isEmpty());
        // Up is disabled at a root for the same reason goUp does nothing there.
        if (btnUp != null) btnUp.setEnabled(currentDirectory != null && currentDirectory.getParentFile() != null);
    }
    
    private void loadFiles() {
        if (currentDirectory == null || !currentDirectory.exists()) return;
        
        // listFiles gives null when the folder cannot be read, which leaves an empty table instead
        // of an error.
        File[] list = currentDirectory.listFiles();
        List<File> files = new ArrayList<File>();
        if (list != null) {
            for (File f : list) {
                // Skip hidden files, except dot files
                if (f.isHidden() && !f.getName().startsWith(".")) {
                    // On Unix-like systems File.isHidden is true for any name starting with a dot,
                    // so those entries are kept; what is dropped are entries hidden by other
                    // means, such as the Windows hidden attribute.
                    continue;
                }
                
                // Apply directories-only check
                if (selectionMode == DIRECTORIES_ONLY && !f.isDirectory()) {
                    continue;
                }
                
                // Apply filter
                if (fileFilter != null && !f.isDirectory() && !fileFilter.accept(f)) {
                    // Folders always pass the extension filter so the user can still browse into
                    // them.
                    continue;
                }
                files.add(f);
            }
        }
        // setFiles resets the model's query to empty, so applyFilter must follow to reapply
        // whatever the filter box holds; otherwise a refresh would briefly show everything.
        tableModel.setFiles(files);
        applyFilter();
    }
    
    private void applyFilter() {
        // Trims and lowercases the filter text, which the model then matches as a substring of
        // each lowercased name.
        String q = (txtFilter != null) ? txtFilter.getText().trim().toLowerCase() : "";
        tableModel.filter(q);
    }
    
    private void promptNewFolder() {
        // mkdir creates one level only. It returns false when the name already exists or its
        // parent is missing, and the error dialog shows then. A blank or cancelled input does
        // nothing.
        String name = Dialogs.showInputDialog(this, "Nom du nouveau dossier :", "Nouveau dossier", JOptionPane.PLAIN_MESSAGE);
        if (name != null && !name.trim().isEmpty()) {
            File newDir = new File(currentDirectory, name.trim());
            if (newDir.mkdir()) {
                navigateTo(newDir, true);
            } else {
                Dialogs.showMessageDialog(this, "Impossible de créer le dossier.", "Erreur", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private void launchNativeChooser() {
        File res = null;
        if (selectionMode == DIRECTORIES_ONLY) {
            res = NativeFileChooser.chooseDirectory(this, currentDirectory);
        } else {
            res = NativeFileChooser.chooseFile(this, getDialogTitle(), 
                              (selectedFile != null) ? selectedFile : currentDirectory, 
                              dialogType == SAVE_DIALOG, null);
        }
        
        // A null result means the platform chooser was dismissed, and this dialog stays open.
        // Unlike onApprove, this path stores no last folder in Config.
        if (res != null) {
            selectedFile = res;
            selectedFiles = new File[] {res};
            approved = true;
            dispose();
        }
    }
    
    private void onApprove() {
        if (selectionMode == DIRECTORIES_ONLY) {
            // Return selected row in dir only choose mode, else current browse dir
            int row = tblFiles.getSelectedRow();
            // In this mode the listing holds only folders, so a selected row is returned; with no
            // row selected, the folder being browsed is returned.
            if (row >= 0) {
                File f = tableModel.getFileAt(row);
                if (f.isDirectory()) {
                    selectedFile = f;
                } else {
                    selectedFile = currentDirectory; // current folder directly
                }
            } else {
                selectedFile = currentDirectory;
            }
        } else {
            // Files mode
            if (txtFileName != null && !txtFileName.getText().trim().isEmpty()) {
                // Input custom filename
                selectedFile = new File(currentDirectory, txtFileName.getText().trim());
            }
            // In files-only mode a chosen folder is opened, not returned.
            if (selectionMode == FILES_ONLY && selectedFile != null && selectedFile.isDirectory()) {
                // A non-blank name field has already replaced the selection with that name
                // resolved in the current folder, e.g. report.pdf in /home/u gives
                // /home/u/report.pdf. FILES_ONLY enters a chosen folder with history and stays
                // open, while FILES_AND_DIRECTORIES returns it.
                navigateTo(selectedFile, true);
                return;
            }
            
            int[] rows = tblFiles.getSelectedRows();
            // Several rows fill selectedFiles in table order through the filtered, sorted view;
            // with a single row, selectedFiles stays as it was and the getter falls back to
            // selectedFile.
            if (rows.length > 1 && multiSelectionEnabled) {
                selectedFiles = new File[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    selectedFiles[i] = tableModel.getFileAt(rows[i]);
                }
            }
        }
        
        // With nothing chosen, for example an empty name field and no selection, the dialog stays
        // open and nothing is stored.
        if (selectedFile != null) {
            approved = true;
            // Persist path preferences
            if (selectionMode == DIRECTORIES_ONLY) {
                // Folder mode stores the chosen folder itself, and file modes store the file's
                // parent. Example: /home/u/x.mp4 stores /home/u, which the constructor offers as a
                // start folder next time.
                Config.getInstance().setLastFolder(selectedFile.getAbsolutePath());
            } else if (selectedFile.getParent() != null) {
                Config.getInstance().setLastFolder(selectedFile.getParent());
            }
            dispose();
        }
    }
    
    private void onCancel() {
        // Clears approved even if it was set earlier, so callers see a refusal.
        approved = false;
        dispose();
    }
    
    // --- DYNAMIC THEMING ---

    @Override
    public void applyThemeChange() {
        // Colours are read fresh from ColorResource on each call, so a later theme switch
        // recolours the sidebar, table and header; null checks allow a call before the UI exists.
        boolean dark = ColorResource.isDarkTheme();
        java.awt.Color bg = ColorResource.getBg();
        java.awt.Color surf = ColorResource.getSurface();
        java.awt.Color text = ColorResource.getText();
        java.awt.Color border = ColorResource.getBorder();
        
        // Update sidebar styles dynamically
        if (pnlSidebar != null) {
            pnlSidebar.setBackground(ColorResource.getSidebar());
            pnlSidebar.setBorder(new MatteBorder(0, 0, 0, 1, border));
        }
        
        // Update Table Header and Table models
        if (tblFiles != null) {
            tblFiles.setBackground(surf);
            tblFiles.setForeground(text);
            tblFiles.setSelectionBackground(ColorResource.getAccentSoft());
            // On dark themes the selected text is white, and on light ones it takes the accent
            // colour over the soft accent background.
            tblFiles.setSelectionForeground(dark ? java.awt.Color.WHITE : ColorResource.getAccent());
            
            JTableHeader hdr = tblFiles.getTableHeader();
            hdr.setBackground(ColorResource.getSurface2());
            hdr.setForeground(ColorResource.getMuted());
        }
        
        repaint();
    }
    
    @Override
    public void applyLanguageChange() {
        // Only the title and approve label go through tr; the other labels are fixed strings set
        // when the UI is built.
        setTitle(getDialogTitle());
        if (btnApprove != null) {
            btnApprove.setText(getApproveButtonText());
        }
    }
    
    // --- HELPER CLASSES / MODELS ---
    
    private static class FileFilterItem {
        /**
         * Combo entry whose toString supplies the visible text, since JComboBox's default renderer
         * shows toString; a null filter stands for all files.
         */
        String label;
        FileFilter filter;
        FileFilterItem(String label, FileFilter filter) {
            this.label = label;
            this.filter = filter;
        }
        @Override
        public String toString() { return label; }
    }
    
    /**
     * Holds the full listing and a derived view that the rows index. Every change, whether new
     * files, new query or new sort, rebuilds that view through sortAndFilter and fires a full data
     * change, so selection indices refer to the view and not to the listing.
     */
    private static class FileTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columns = {"Nom", "Date de modification", "Type", "Taille"};
        private List<File> allFiles = new ArrayList<File>();
        /**
         * Row source for the table; getFileAt and getValueAt index into this list, never into
         * allFiles.
         */
        private List<File> filteredFiles = new ArrayList<File>();
        
        /**
         * Sort state persists across reloads, so a refreshed or newly entered folder keeps the
         * last chosen column and direction.
         */
        private int sortColumn = 0;
        private boolean sortAsc = true;
        private String query = "";
        /**
         * Formats modification times as day, abbreviated month name in the default locale, year
         * and 24-hour time.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        
        public void setFiles(List<File> files) {
            // Copies the incoming list and clears the query; callers that want the filter text
            // kept must call filter afterwards, as loadFiles does.
            this.allFiles = new ArrayList<File>(files);
            sortAndFilter("");
        }
        
        public void filter(String query) {
            sortAndFilter(query);
        }
        
        /**
         * Same column flips direction; a new column starts ascending. The stored query is reused
         * so the filtered set does not change.
         */
        public void sortByColumn(int col) {
            if (sortColumn == col) {
                sortAsc = !sortAsc;
            } else {
                sortColumn = col;
                sortAsc = true;
            }
            sortAndFilter(query);
        }
        
        private void sortAndFilter(String query) {
            // Keeps entries whose lowercased name contains the lowercased query, where an empty
            // query keeps all, then sorts. Collections.sort is stable, so ties keep listing order.
            this.query = query;
            filteredFiles.clear();
            String q = query.toLowerCase();
            for (File f : allFiles) {
                if (!q.isEmpty() && !f.getName().toLowerCase().contains(q)) {
                    continue;
                }
                filteredFiles.add(f);
            }
            
            // Re-sort
            Collections.sort(filteredFiles, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // folders drop on top always
                    if (f1.isDirectory() && !f2.isDirectory()) return -1;
                    if (!f1.isDirectory() && f2.isDirectory()) return 1;
                    
                    // The folder-first checks return before the direction is applied, so folders
                    // stay on top in both directions; within each group the chosen column decides,
                    // and negation flips it for descending.
                    int res = 0;
                    switch (sortColumn) {
                        case 0: // Name
                            res = f1.getName().compareToIgnoreCase(f2.getName());
                            break;
                        case 1: // Date
                            res = Long.compare(f1.lastModified(), f2.lastModified());
                            break;
                        case 2: // Type
                            // Compares the lowercased suffixes from getFileKind, such as .mp4
                            // against .zip; between two folders both kinds are equal, so their
                            // listing order holds.
                            res = getFileKind(f1).compareToIgnoreCase(getFileKind(f2));
                            break;
                        case 3: // Size
                            res = Long.compare(f1.length(), f2.length());
                            break;
                        default:
                            res = f1.getName().compareToIgnoreCase(f2.getName());
                            break;
                    }
                    return sortAsc ? res : -res;
                }
            });
            fireTableDataChanged();
        }
        
        public File getFileAt(int row) {
            // Out-of-range rows give null, which getValueAt turns into an empty cell.
            return (row >= 0 && row < filteredFiles.size()) ? filteredFiles.get(row) : null;
        }

        @Override
        public int getRowCount() {
            return filteredFiles.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            // The sort column's name carries an arrow for the direction; the header listener
            // copies these names onto the header columns after each sort.
            String name = columns[column];
            if (column == sortColumn) {
                return name + (sortAsc ? " ▲" : " ▼");
            }
            return name;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            File f = getFileAt(rowIndex);
            if (f == null) return "";
            switch (columnIndex) {
                case 0:
                    return f; // We pass File as key for custom renderer pick up
                case 1:
                    // The date is formatted on each cell paint from lastModified, so it is not
                    // cached.
                    return sdf.format(new Date(f.lastModified()));
                case 2:
                    return getFileDescription(f);
                case 3:
                    // Folders show no size; files show FormatUtilities' text for their byte
                    // length.
                    return f.isDirectory() ? "" : FormatUtilities.formatSize(f.length());
                default:
                    return "";
            }
        }
    }
    
    /**
     * Custom table cell renderer for File Name column with icons
     */
    private static class FileNameRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, 
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass sets up colours and selection state, then the text is replaced. The
            // same label is reused for every cell, so font and border are set on each call rather
            // than once.
            JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof File) {
                File f = (File) value;
                // Two leading spaces widen the gap between icon and name beyond the label's icon
                // gap.
                lbl.setText("  " + f.getName());
                lbl.setIcon(getIconForFile(f));
                lbl.setFont(FontResource.get(Font.PLAIN, 12.5f));
            }
            lbl.setBorder(new EmptyBorder(0, Draw.px(6), 0, Draw.px(6)));
            return lbl;
        }
    }
    
    /** Look up iconographic symbols for the given file. */
    public static Icon getIconForFile(File f) {
        int sz = Draw.px(16);
        // The first matching rule wins: folders first, then groups of suffixes checked in order,
        // and anything else gets a muted document icon.
        if (f.isDirectory()) {
            return Icons.colored("folder", sz, new java.awt.Color(0xF59E0B)); // Amber folder
        }
        // Lowercasing makes the suffix checks case-insensitive. Example: Movie.MKV becomes
        // movie.mkv and takes the video icon.
        String name = f.getName().toLowerCase();
        if (name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".avi") || name.endsWith(".mov") || name.endsWith(".webm") || name.endsWith(".flv")) {
            return Icons.colored("video", sz, new java.awt.Color(0x8B5CF6)); // Purple video
        }
        if (name.endsWith(".mp3") || name.endsWith(".aac") || name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".flac") || name.endsWith(".ogg") || name.endsWith(".opus")) {
            return Icons.colored("music", sz, new java.awt.Color(0xEC4899)); // Pink music
        }
        if (name.endsWith(".zip") || name.endsWith(".rar") || name.endsWith(".7z") || name.endsWith(".tar") || name.endsWith(".gz") || name.endsWith(".xz") || name.endsWith(".bz2")) {
            return Icons.colored("archive", sz, new java.awt.Color(0xF59E0B)); // Amber archive
        }
        if (name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".txt") || name.endsWith(".odt") || name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return Icons.colored("document", sz, new java.awt.Color(0x3B82F6)); // Blue doc
        }
        if (name.endsWith(".torrent")) {
            return Icons.colored("torrent", sz, new java.awt.Color(0x06B6D4)); // Cyan
        }
        if (name.endsWith(".exe") || name.endsWith(".msi") || name.endsWith(".deb") || name.endsWith(".rpm") || name.endsWith(".sh") || name.endsWith(".jar")) {
            return Icons.colored("program", sz, new java.awt.Color(0x10B981)); // Emerald category
        }
        return Icons.colored("document", sz, ColorResource.getMuted());
    }
    
    /** Get file type code for display and sorting. */
    public static String getFileKind(File f) {
        // Folders get a fixed kind; files get their lowercased suffix including the dot, or
        // unknown without one.
        if (f.isDirectory()) return "0_folder";
        String name = f.getName().toLowerCase();
        // Only the last dot counts. Example: a.tar.gz gives .gz, and .bashrc gives .bashrc because
        // its dot is at index 0.
        int idx = name.lastIndexOf('.');
        return (idx >= 0) ? name.substring(idx) : "unknown";
    }
    
    /** Get highly descriptive text representation of the file kind. */
    public static String getFileDescription(File f) {
        // Specific names are checked before the generic fallback, and the first match wins.
        if (f.isDirectory()) return "Dossier de fichiers";
        String name = f.getName().toLowerCase();
        if (name.endsWith(".mp4")) return "Fichier vidéo MP4";
        if (name.endsWith(".mkv")) return "Fichier vidéo Matroska";
        if (name.endsWith(".avi")) return "Fichier vidéo AVI";
        if (name.endsWith(".webm")) return "Fichier vidéo WebM";
        if (name.endsWith(".mp3")) return "Fichier audio MP3";
        if (name.endsWith(".m4a")) return "Fichier audio M4A";
        if (name.endsWith(".flac")) return "Fichier audio FLAC";
        if (name.endsWith(".zip")) return "Archive ZIP";
        if (name.endsWith(".rar")) return "Archive RAR";
        if (name.endsWith(".7z")) return "Archive 7-Zip";
        // No earlier rule matches .gz or .xz, so a.tar.gz reaches this line and is described as a
        // compressed archive, while a lone x.gz falls through to the generic text.
        if (name.endsWith(".tar.xz") || name.endsWith(".tar.gz")) return "Archive compressée";
        if (name.endsWith(".torrent")) return "Fichier BitTorrent";
        if (name.endsWith(".pdf")) return "Document PDF";
        if (name.endsWith(".exe")) return "Application Windows";
        if (name.endsWith(".deb")) return "Paquet Debian / Ubuntu";
        if (name.endsWith(".jar")) return "Archive Java JAR";
        
        // Generic text built from the uppercased last suffix. Example: notes.md gives Fichier MD;
        // a name without a dot gives just Fichier.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return "Fichier " + name.substring(dot + 1).toUpperCase();
        }
        return "Fichier";
    }
}
