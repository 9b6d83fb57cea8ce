/*
 * Builds a non-modal, undecorated dialog that lists known browser ids, shows whether each one is
 * installed and already has the extension, and installs the extension on the installed ones the
 * user checks. The constructor detects each browser once through `BrowserCheckItem` and creates
 * the checkboxes. `createBrowserListCard` then lays out the rows and stores each row's status
 * label. `launchInstallation` reads the checkboxes, handles the "edge" id at once by opening its
 * store page, and passes the other ids to a background thread. That thread's results come back on
 * the event thread, where they update the labels, the monitoring config, a summary dialog and a
 * manual guide.
 */
package wdm.ui.components;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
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
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.BrowserDetector;
import wdm.util.BrowserExtensionInstaller;
import wdm.util.Logger;
import wdm.util.NativeMessagingHostInstaller;
import wdm.util.WDMUtils;

/**
 * Dialog letting the user select Chromium-based browsers and install
 * the WDM extension on them.
 */
public class DirectExtensionInstallerDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds one browser row: the id and display name, plus two detection flags computed once in
	 * the constructor. Those flags are final, so they never change while the dialog is open.
	 * `checkBox` stays null until the dialog constructor's pre-check loop runs, and `statusLabel`
	 * stays null until `createBrowserListCard` runs, so neither can be read earlier.
	 */
	public static class BrowserCheckItem {
		public final String id;
		public final String name;
		public final boolean isInstalled;
		public final boolean hasExtension;
		public JCheckBox checkBox;
		public JLabel statusLabel;

		public BrowserCheckItem(String id, String name) {
			this.id = id;
			this.name = name;
			this.isInstalled = BrowserDetector.isBrowserInstalled(id);
			this.hasExtension = BrowserDetector.isExtensionInstalled(id);
		}
	}

	/**
	 * Rows in display order: installed browsers first, then the rest, each group keeping the order
	 * of `defs`. Used for layout, bulk selection and result refresh.
	 */
	private final List<BrowserCheckItem> items = new ArrayList<>();
	/**
	 * Same items keyed by id, used to turn result ids back into display names and rows. The ids in
	 * `defs` are distinct, so no entry is overwritten.
	 */
	private final Map<String, BrowserCheckItem> itemMap = new HashMap<>();

	private JButton btnInstall;
	private JProgressBar progressBar;
	private JLabel lblStatus;
	/**
	 * Set while an installation is running so a second click on the install button is ignored. It
	 * is cleared either on the edge-only path or in the background thread's event-thread callback.
	 */
	private boolean isInstalling = false;

	/**
	 * @param preselectBrowserId id du navigateur à cocher à l'ouverture (ex. "edge"),
	 *        ou null pour cocher automatiquement tous les navigateurs détectés
	 */
	public DirectExtensionInstallerDialog(JFrame parent, String preselectBrowserId) {
		// The last argument `false` makes the dialog non-modal, so `show` returns as soon as the
		// dialog becomes visible.
		super(parent, StringResource.get("TITLE_DIRECT_INSTALL_CHROME", "Installation Extensions Chrome / Chromium"), false);
		setUndecorated(true);
		int w = WDMUtils.getScaledInt(720);
		int h = WDMUtils.getScaledInt(580);
		setSize(w, h);

		// `Chrome.install` supplies the custom title bar for the undecorated window. Its close
		// action disposes the dialog, just like the Close button, and every other component goes
		// into `chrome.body`.
		Chrome.Parts chrome = Chrome.install(this, 
				StringResource.get("TITLE_DIRECT_INSTALL_CHROME", "Installation Extensions Chrome / Chromium"), 
				e -> dispose());
		JPanel root = chrome.body;
		root.setLayout(new BorderLayout());

		// 1. Detect which browsers are supported and installed
		String[][] defs = {
			{"chrome",   "Google Chrome"},
			{"edge",     "Microsoft Edge"},
			{"brave",    "Brave Browser"},
			{"chromium", "Chromium"},
			{"opera",    "Opera / Opera GX"},
			{"vivaldi",  "Vivaldi"},
			{"thorium",  "Thorium"},
			{"yandex",   "Yandex Browser"}
		};

		List<BrowserCheckItem> installedItems = new ArrayList<>();
		List<BrowserCheckItem> otherItems = new ArrayList<>();

		// Each `BrowserCheckItem` constructor calls the detector twice, so building these eight
		// entries runs sixteen detection checks on the calling thread before the dialog appears.
		for (String[] def : defs) {
			BrowserCheckItem item = new BrowserCheckItem(def[0], def[1]);
			if (item.isInstalled) {
				installedItems.add(item);
			} else {
				otherItems.add(item);
			}
			itemMap.put(item.id, item);
		}

		// Combine: Detected first, then others
		items.addAll(installedItems);
		items.addAll(otherItems);

		// Pre-check items
		for (BrowserCheckItem item : items) {
			boolean shouldSelect = false;
			// With a preselected id, only the row whose id matches ignoring case is checked,
			// whether or not that browser is installed. Without one, every installed browser is
			// checked.
			if (preselectBrowserId != null) {
				// Mode ciblé : seul le navigateur demandé est coché
				shouldSelect = item.id.equalsIgnoreCase(preselectBrowserId);
			} else if (item.isInstalled) {
				// Mode global : tous les navigateurs installés sont cochés
				shouldSelect = true;
			}
			item.checkBox = new JCheckBox(item.name, shouldSelect);
			item.checkBox.setOpaque(false);
			item.checkBox.setFont(FontResource.get(Font.BOLD, 13f));
			item.checkBox.setForeground(item.isInstalled ? wdm.ui.res.ColorResource.getText() : new Color(148, 163, 184));
			// Rows for browsers that are not installed are disabled, so the user cannot toggle
			// them. `launchInstallation` also skips them even if one is checked.
			item.checkBox.setEnabled(item.isInstalled);
		}

		// Top section with header details
		JPanel topBox = new JPanel();
		topBox.setOpaque(false);
		topBox.setLayout(new BoxLayout(topBox, BoxLayout.Y_AXIS));
		topBox.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(20)));

		RoundPanel banner = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(14), 0));
		banner.setBorder(new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(14), WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(14)));
		banner.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JLabel bannerIcon = new JLabel(Icons.accent("shield", WDMUtils.getScaledInt(26)));
		banner.add(bannerIcon, BorderLayout.WEST);
		
		JPanel bannerText = new JPanel();
		bannerText.setOpaque(false);
		bannerText.setLayout(new BoxLayout(bannerText, BoxLayout.Y_AXIS));
		TLabel titleLbl = new TLabel(StringResource.get("TITLE_DIRECT_INSTALL_CHROME", "Installation Extensions Chrome / Chromium"), FontResource.get(3, 13.5f), TLabel.Tone.TEXT);
		TLabel subLbl = new TLabel(StringResource.get("DESC_DIRECT_INSTALL_CHROME", "Installation directe de l'extension pour Chrome, Edge, Brave, Opera avec droits administrateur."), FontResource.getSmallFont(), TLabel.Tone.MUTED);
		
		bannerText.add(titleLbl);
		bannerText.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
		bannerText.add(subLbl);
		banner.add(bannerText, BorderLayout.CENTER);
		
		topBox.add(banner);
		topBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(12)));
		
		// Browsers header check selectors
		JPanel step1Header = new JPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0));
		step1Header.setOpaque(false);
		step1Header.setAlignmentX(Component.LEFT_ALIGNMENT);

		// The count shows only detected browsers. For example, if three of the eight ids are
		// installed, the header ends with "(3)".
		TLabel step1Title = new TLabel("1. " + StringResource.get("LBL_DETECTED_CHROME_BROWSERS", "Navigateurs Chromium détectés") + " (" + installedItems.size() + ")", FontResource.get(3, 11.5f), TLabel.Tone.FAINT);
		step1Header.add(step1Title, BorderLayout.WEST);

		// Sélecteur tout / rien
		JPanel selBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(6), 0));
		selBtns.setOpaque(false);
		JButton btnSelectAll = new JButton(StringResource.get("BTN_SELECT_ALL", "Tout sélectionner"));
		btnSelectAll.putClientProperty("wdm.variant", "ghost");
		btnSelectAll.setFont(FontResource.getSmallFont());
		btnSelectAll.setMargin(new Insets(WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6)));
		btnSelectAll.addActionListener(e -> setAllSelection(true));
		JButton btnDeselectAll = new JButton(StringResource.get("BTN_DESELECT_ALL", "Tout désélectionner"));
		btnDeselectAll.putClientProperty("wdm.variant", "ghost");
		btnDeselectAll.setFont(FontResource.getSmallFont());
		btnDeselectAll.setMargin(new Insets(WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(2), WDMUtils.getScaledInt(6)));
		btnDeselectAll.addActionListener(e -> setAllSelection(false));
		selBtns.add(btnSelectAll);
		selBtns.add(btnDeselectAll);
		step1Header.add(selBtns, BorderLayout.EAST);

		topBox.add(step1Header);
		
		root.add(topBox, BorderLayout.NORTH);

		// Center section with Browser list
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setOpaque(false);
		centerPanel.setBorder(new EmptyBorder(0, WDMUtils.getScaledInt(20), 0, WDMUtils.getScaledInt(20)));

		// This must run after the pre-check loop because each row embeds `item.checkBox`. It also
		// fills in `item.statusLabel`, which `launchInstallation` later writes to.
		JPanel browserListCard = createBrowserListCard();
		JScrollPane sp = new JScrollPane(browserListCard);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(new LineBorder(ColorResource.getBorderColor(), 1, true));
		// The vertical bar is always shown and horizontal scrolling is turned off, so rows stay at
		// the viewport width and scroll only vertically.
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBar(new DarkScrollBar(Adjustable.VERTICAL));
		sp.getVerticalScrollBar().setUnitIncrement(WDMUtils.getScaledInt(18));

		centerPanel.add(sp, BorderLayout.CENTER);
		root.add(centerPanel, BorderLayout.CENTER);

		// Bottom section with action bar and status
		JPanel bottomBox = new JPanel();
		bottomBox.setOpaque(false);
		bottomBox.setLayout(new BoxLayout(bottomBox, BoxLayout.Y_AXIS));
		bottomBox.setBorder(new CompoundBorder(
			new LineBorder(ColorResource.getBorderColor(), 1, false),
			new EmptyBorder(WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(20))
		));

		TLabel step2Title = new TLabel("2. " + StringResource.get("LBL_INSTALLATION", "LANCEMENT DE L'INSTALLATION"), FontResource.get(3, 11.5f), TLabel.Tone.FAINT);
		step2Title.setAlignmentX(Component.LEFT_ALIGNMENT);
		bottomBox.add(step2Title);
		bottomBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));

		btnInstall = new JButton(StringResource.get("BTN_LAUNCH_INSTALL_CHROME", "Lancer l'installation sur les navigateurs sélectionnés (Admin)"), 
				Icons.colored("download", WDMUtils.getScaledInt(15), Color.WHITE));
		btnInstall.putClientProperty("wdm.variant", "primary");
		btnInstall.setFont(FontResource.get(3, 13f));
		btnInstall.setAlignmentX(Component.LEFT_ALIGNMENT);
		btnInstall.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(38)));
		// A width of `Integer.MAX_VALUE` in the preferred and maximum sizes lets the vertical
		// `BoxLayout` stretch the button across the full width of `bottomBox` at a fixed height of
		// 38 scaled pixels.
		btnInstall.setPreferredSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(38)));
		btnInstall.addActionListener(e -> launchInstallation());
		bottomBox.add(btnInstall);
		bottomBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));

		progressBar = new JProgressBar();
		progressBar.setOpaque(false);
		// The progress bar stays hidden until an installation starts. It is hidden again in both
		// completion paths.
		progressBar.setVisible(false);
		progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(5)));
		bottomBox.add(progressBar);

		lblStatus = new JLabel(StringResource.get("LBL_READY_SELECT", "Prêt. Sélectionnez vos navigateurs et cliquez pour lancer l'installation."));
		lblStatus.setFont(FontResource.get(Font.BOLD, 11.5f));
		lblStatus.setForeground(new Color(148, 163, 184));
		lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
		bottomBox.add(lblStatus);
		bottomBox.add(Box.createVerticalStrut(WDMUtils.getScaledInt(8)));

		JPanel footerActions = new JPanel(new BorderLayout());
		footerActions.setOpaque(false);
		footerActions.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel leftFoot = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftFoot.setOpaque(false);
		JButton btnExtFolder = new JButton(StringResource.get("BTN_EXT_FOLDER_CRX", "Dossier extensions (.crx)"));
		btnExtFolder.putClientProperty("wdm.variant", "ghost");
		btnExtFolder.setFont(FontResource.getSmallMediumFont());
		btnExtFolder.addActionListener(e -> {
			// If no extensions folder can be found, or the folder no longer exists, the click does
			// nothing. An error dialog appears only when opening an existing folder throws.
			File f = getExtensionsFolder();
			if (f != null && f.exists()) {
				try {
					WDMUtils.openFolder(null, f.getAbsolutePath());
				} catch (Exception ex) {
					Dialogs.showMessageDialog(this, "Impossible d'ouvrir le dossier: " + ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		leftFoot.add(btnExtFolder);
		footerActions.add(leftFoot, BorderLayout.WEST);

		JButton btnClose = new JButton(StringResource.get("LBL_CLOSE", "Fermer"));
		btnClose.putClientProperty("wdm.variant", "ghost");
		btnClose.setFont(FontResource.getBoldFont());
		btnClose.addActionListener(e -> dispose());
		footerActions.add(btnClose, BorderLayout.EAST);

		bottomBox.add(footerActions);

		root.add(bottomBox, BorderLayout.SOUTH);
	}

	/**
	 * Builds one row per entry of `items`: checkbox and icon on the left, status text on the
	 * right. A one-pixel divider comes before every row except the first, so eight rows get seven
	 * dividers.
	 */
	private JPanel createBrowserListCard() {
		JPanel card = new JPanel();
		card.setOpaque(false);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(new EmptyBorder(WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(12)));

		for (int i = 0; i < items.size(); i++) {
			BrowserCheckItem item = items.get(i);
			if (i > 0) {
				// Divider between rows
				JPanel sep = new JPanel();
				sep.setBackground(ColorResource.getBorderColor());
				// The divider's maximum height of 1 keeps `BoxLayout` from growing it, while the
				// unbounded width lets it span the card.
				sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
				sep.setPreferredSize(new Dimension(10, 1));
				sep.setAlignmentX(Component.LEFT_ALIGNMENT);
				card.add(sep);
			}

			JPanel row = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
			row.setOpaque(false);
			row.setBorder(new EmptyBorder(WDMUtils.getScaledInt(6), 0, WDMUtils.getScaledInt(6), 0));
			row.setAlignmentX(Component.LEFT_ALIGNMENT);

			JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0));
			left.setOpaque(false);
			left.add(item.checkBox);
			
			JLabel icon = new JLabel(BrowserIcons.get(item.id, WDMUtils.getScaledInt(20)));
			icon.setPreferredSize(new Dimension(WDMUtils.getScaledInt(22), WDMUtils.getScaledInt(22)));
			left.add(icon);
			
			row.add(left, BorderLayout.WEST);

			JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(8), 0));
			right.setOpaque(false);
			
			JLabel statusLbl = new JLabel();
			statusLbl.setFont(FontResource.get(Font.BOLD, 11f));
			
			// The initial status has three cases: not installed, installed with the extension
			// already present, or installed and ready to install.
			if (!item.isInstalled) {
				statusLbl.setText("○ " + StringResource.get("LBL_STATUS_NOT_INSTALLED", "Non installé"));
				statusLbl.setForeground(new Color(148, 163, 184));
			} else {
				if (item.hasExtension) {
					statusLbl.setText("● " + StringResource.get("LBL_STATUS_EXT_PRESENT", "Extension présente"));
					statusLbl.setForeground(new Color(34, 197, 94));
				} else {
					statusLbl.setText("● " + StringResource.get("LBL_STATUS_READY_INSTALL", "Prêt à installer"));
					statusLbl.setForeground(new Color(245, 158, 11));
				}
			}
			item.statusLabel = statusLbl;
			right.add(statusLbl);
			
			row.add(right, BorderLayout.EAST);
			card.add(row);
		}
		return card;
	}

	/**
	 * Changes only rows for installed browsers, so the disabled checkboxes of missing browsers
	 * keep their state.
	 */
	private void setAllSelection(boolean selected) {
		for (BrowserCheckItem item : items) {
			if (item.isInstalled) {
				item.checkBox.setSelected(selected);
			}
		}
	}

	/**
	 * Runs on the event thread from the install button. Only ids of rows that are both installed
	 * and checked are collected. An empty selection produces a warning and returns before any
	 * state changes.
	 */
	private void launchInstallation() {
		if (isInstalling) return;
		
		List<String> selectedBrowsers = new ArrayList<>();
		for (BrowserCheckItem item : items) {
			if (item.isInstalled && item.checkBox.isSelected()) {
				selectedBrowsers.add(item.id);
			}
		}

		if (selectedBrowsers.isEmpty()) {
			Dialogs.showMessageDialog(this, "Veuillez sélectionner au moins un navigateur détecté à installer.", "Aucun navigateur sélectionné", JOptionPane.WARNING_MESSAGE);
			return;
		}

		isInstalling = true;
		btnInstall.setEnabled(false);
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		lblStatus.setText("Application des stratégies et configuration administrateur...");
		lblStatus.setForeground(new Color(245, 158, 11));

		// Edge : ouverture de la page officielle du store au lieu de l'installation directe
		boolean edgeSelected = selectedBrowsers.remove("edge");
		if (edgeSelected) {
			// If registering the native messaging host fails, the error is only logged, so the
			// store page is still opened and monitoring is still enabled.
			try { NativeMessagingHostInstaller.installNativeMessagingHostForChrome(); } catch (Throwable t) { Logger.log(t); }
			BrowserExtensionInstaller.openStore("edge", "https://microsoftedge.microsoft.com/addons/detail/wdm-browser-monitor-for-e/dedjdicdbahligcmfaedcefeilefejnn");
			Config.getInstance().setBrowserMonitoring("edge", true);
			BrowserCheckItem ei = itemMap.get("edge");
			if (ei != null) {
				ei.statusLabel.setText("● Page officielle ouverte");
				ei.statusLabel.setForeground(new Color(34, 197, 94));
			}
			// When "edge" was the only selection, nothing is left for the background installer.
			// The busy state is undone here and the method returns with an Edge-specific status
			// message.
			if (selectedBrowsers.isEmpty()) {
				isInstalling = false;
				btnInstall.setEnabled(true);
				progressBar.setVisible(false);
				lblStatus.setText("✓ La page officielle de l'extension s'est ouverte dans Edge : cliquez sur « Obtenir », puis « Ajouter l'extension ».");
				lblStatus.setForeground(new Color(34, 197, 94));
				return;
			}
		}

		// Run in background to avoid blocking the UI thread
		new Thread(() -> {
			BrowserExtensionInstaller.InstallSummary summary = BrowserExtensionInstaller.installForSelectedBrowsers(selectedBrowsers);

			SwingUtilities.invokeLater(() -> {
				isInstalling = false;
				btnInstall.setEnabled(true);
				progressBar.setVisible(false);

				// `isSuccess` decides only the status text, colour, dialog title and dialog icon.
				// Each row's own result comes from `getInstalledBrowsers`.
				boolean allSuccess = summary.isSuccess();
				if (allSuccess) {
					lblStatus.setText("✓ " + StringResource.get("MSG_INSTALL_SUCCESS", "Installation terminée avec succès ! Redémarrez vos navigateurs."));
					lblStatus.setForeground(new Color(34, 197, 94));
				} else {
					lblStatus.setText("⚠ " + StringResource.get("MSG_INSTALL_WARN", "Installation partiellement complétée ou droits administrateur annulés."));
					lblStatus.setForeground(new Color(239, 68, 68));
				}

				// Refresh result statuses in list
				for (BrowserCheckItem item : items) {
					// Only rows whose id the installer reports as installed are relabelled and get
					// monitoring enabled in `Config`. Failed rows keep the status they had before.
					if (summary.getInstalledBrowsers().contains(item.id)) {
						item.statusLabel.setText("● " + StringResource.get("LBL_STATUS_CONFIGURED", "Installé & Configuré"));
						item.statusLabel.setForeground(new Color(34, 197, 94));
						
						// Automatically toggle monitoring on for success
						Config.getInstance().setBrowserMonitoring(item.id, true);
					}
				}

				// Push changes to BrowserMonitor and the main UI
				BrowserMonitor.getInstance().updateSettingsAndStatus();
				WDMApp.getInstance().updateMonitoringUI();

				// Show summary message dialog
				StringBuilder sb = new StringBuilder();
				sb.append("Résultat de l'installation :\n\n");
				// One line per browser sent to the installer, for example "✓ Name : …" or "✗ Name
				// : …". If an id has no row, the raw id is used as the name.
				for (String bId : selectedBrowsers) {
					BrowserCheckItem item = itemMap.get(bId);
					String name = (item != null) ? item.name : bId;
					boolean ok = summary.getInstalledBrowsers().contains(bId);
					sb.append(ok ? "✓ " : "✗ ").append(name).append(" : ").append(ok ? "Extension installée et active" : "Échec / Annulé").append("\n");
				}
				sb.append("\nIMPORTANT : Veuillez fermer et relancer complètement vos navigateurs pour activer l'extension WDM.");

				// The success or warning variant follows `allSuccess`. The manual guide below
				// opens only after this message dialog returns.
				Dialogs.showMessageDialog(this, sb.toString(), allSuccess ? "Installation effectuée" : "Installation terminée", allSuccess ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);

				// Après installation : fiche guide manuel pour chaque navigateur installé avec succès (hors Gecko)
				List<String[]> manual = new ArrayList<>();
				// The guide lists only browsers that were installed successfully and that
				// `isGeckoBrowser` does not flag. Each entry is an {id, display name} pair, and
				// the guide is skipped when the list is empty.
				for (String bId : selectedBrowsers) {
					if (summary.getInstalledBrowsers().contains(bId) && !BrowserExtensionInstaller.isGeckoBrowser(bId)) {
						BrowserCheckItem item = itemMap.get(bId);
						manual.add(new String[]{bId, item != null ? item.name : bId});
					}
				}
				if (!manual.isEmpty()) {
					ExtensionManualGuide.show(this, manual, WDMUtils.detectOS() != 30);
				}
			});
		}, "WDM-DirectInstallRunner").start();
	}

	/**
	 * Looks first at the fixed `/opt/wdm/extensions` directory, then at an `extensions` directory
	 * beside the application jar. It returns null if neither is a directory, if the jar or its
	 * parent cannot be resolved, or if resolving the jar throws.
	 */
	private File getExtensionsFolder() {
		File opt = new File("/opt/wdm/extensions");
		if (opt.isDirectory()) return opt;
		try {
			File jar = WDMUtils.getJarFile();
			if (jar == null || jar.getParentFile() == null) return null;
			File inApp = new File(jar.getParentFile(), "extensions");
			return inApp.isDirectory() ? inApp : null;
		} catch (Exception e) { return null; }
	}

	/**
	 * Méthode de commodité pour instancier et afficher le dialogue en une ligne.
	 */
	public static void show(Component parent) {
		// Opens the dialog with no preselected browser, so every detected browser starts checked.
		show(parent, null);
	}

	/**
	 * Méthode de commodité pour instancier et afficher le dialogue en une ligne.
	 * @param preselectBrowserId navigateur à cocher d'emblée (ou null)
	 */
	public static void show(Component parent, String preselectBrowserId) {
		// Finds the owning frame: the parent itself if it is a `JFrame`, otherwise the window
		// containing the parent if that is a `JFrame`. In any other case the owner is null. The
		// dialog is still centred on `parent`.
		JFrame top = null;
		if (parent instanceof JFrame) top = (JFrame) parent;
		else if (parent != null) {
			Window w = SwingUtilities.getWindowAncestor(parent);
			if (w instanceof JFrame) top = (JFrame) w;
		}
		DirectExtensionInstallerDialog dlg = new DirectExtensionInstallerDialog(top, preselectBrowserId);
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
	}
}
