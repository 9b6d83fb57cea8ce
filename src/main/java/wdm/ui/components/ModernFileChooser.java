package wdm.ui.components;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * JFileChooser qui essaie d'abord le sélecteur natif ({@link NativeFileChooser})
 * et retombe sinon sur {@link ModernFileChooserDialog}.
 * 
 * Cette classe permet de remplacer simplement JFileChooser par ModernFileChooser
 * dans le code existant.
 */
public class ModernFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructeur par défaut
	 */
	public ModernFileChooser() {
		super();
	}

	/**
	 * Constructeur avec répertoire courant
	 */
	public ModernFileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	/**
	 * Constructeur avec chemin de répertoire courant
	 */
	public ModernFileChooser(String currentDirectoryPath) {
		super(currentDirectoryPath);
	}

	/**
	 * Convenience constructor usable by both file-mode and folder-mode
	 * call sites. For {@link #DIRECTORIES_ONLY}, the supplied {@code file}
	 * is treated as the destination folder: the dialog opens on that
	 * folder, with the same folder pre-selected (so the user can also
	 * pick it directly without drilling in). For
	 * {@link #FILES_ONLY} / {@link #FILES_AND_DIRECTORIES} a directory is
	 * opened directly; otherwise the file's parent is the initial
	 * directory and the file is pre-selected.
	 */
	public ModernFileChooser(int mode, File file) {
		super();
		setFileSelectionMode(mode);
		if (mode == JFileChooser.DIRECTORIES_ONLY) {
			if (file != null) {
				if (file.isDirectory()) {
					setCurrentDirectory(file);
					setSelectedFile(file);
				} else if (file.getParentFile() != null) {
					setCurrentDirectory(file.getParentFile());
					setSelectedFile(file.getParentFile());
				}
			}
		} else if (file != null) {
			if (file.isDirectory()) {
				setCurrentDirectory(file);
			} else {
				if (file.getParentFile() != null) {
					setCurrentDirectory(file.getParentFile());
				}
				setSelectedFile(file);
			}
		}
	}

	/**
	 * Surcharge showOpenDialog pour utiliser le sélecteur natif ou de repli
	 */
	@Override
	public int showOpenDialog(Component parent) throws HeadlessException {
		return showChooser(parent, OPEN_DIALOG);
	}

	/**
	 * Surcharge showSaveDialog pour utiliser le sélecteur natif ou de repli
	 */
	@Override
	public int showSaveDialog(Component parent) throws HeadlessException {
		return showChooser(parent, SAVE_DIALOG);
	}

	/**
	 * Surcharge showDialog ; le texte du bouton est ignoré et le dialogue
	 * s'ouvre en mode ouverture.
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
		// The custom button text is dropped; the dialog always opens in open mode.
		return showChooser(parent, OPEN_DIALOG);
	}

	/**
	 * Affiche le dialogue. Stratégie :
	 *  1. Essayer le sélecteur natif via {@link NativeFileChooser}.
	 *  2. S'il n'a pas été exécuté (ou en cas d'erreur), retomber sur
	 *     {@link ModernFileChooserDialog}.
	 */
	private int showChooser(Component parent, int dialogType) {
		try {
			NativeFileChooser.NativeResult nr = null;
			if (getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
				File initDir = getSelectedFile();
				// A selected file that is not a directory is replaced by the current directory as
				// the starting point.
				if (initDir == null || !initDir.isDirectory()) initDir = getCurrentDirectory();
				nr = NativeFileChooser.tryChooseDirectory(parent, initDir);
			} else {
				File initFile = getSelectedFile();
				if (initFile == null && getCurrentDirectory() != null) {
					initFile = getCurrentDirectory();
				}
				String title = getDialogTitle();
				boolean saveMode = dialogType == SAVE_DIALOG;
				// Multiple selection is never requested in save mode, even when it is enabled.
				boolean multiple = isMultiSelectionEnabled() && !saveMode;
				String[] extensions = extractFilterExtensions();
				nr = NativeFileChooser.tryChooseFile(parent, title, initFile, saveMode, multiple, extensions);
			}
			// A null result or one with executed false means the native picker did not run, so the
			// code falls through to the fallback. A run that returned no files counts as a cancel
			// and does not fall back.
			if (nr != null && nr.executed) {
				if (nr.files != null && nr.files.length > 0) {
					setSelectedFile(nr.getFile());
					// Both the single and the multiple selection are set, so callers using either
					// getter see the result.
					setSelectedFiles(nr.files);
					File primary = nr.getFile();
					if (primary.isDirectory()) setCurrentDirectory(primary);
					else if (primary.getParentFile() != null) setCurrentDirectory(primary.getParentFile());
					return APPROVE_OPTION;
				}
				// Sélecteur natif exécuté sans fichier choisi : annulation.
				return CANCEL_OPTION;
			}
		} catch (Throwable t) {
			wdm.util.Logger.log(t);
		}
		// Fallback : dialogue ModernFileChooserDialog.
		return showModernFallbackDialog(parent, dialogType);
	}

	/**
	 * Fallback qui affiche {@link ModernFileChooserDialog} quand le
	 * sélecteur natif n'est pas dispo. Retourne le code d'option
	 * (APPROVE / CANCEL) pour rester compatible avec JFileChooser.
	 */
	private int showModernFallbackDialog(final Component parent, int dialogType) {
		Window win = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
		File initialDir = getCurrentDirectory();
		File initialFile = getSelectedFile();
		ModernFileChooserDialog dlg = new ModernFileChooserDialog(
				win,
				getFileSelectionMode(), dialogType,
				initialDir, initialFile,
				getFileFilter(), isMultiSelectionEnabled());
		dlg.setVisible(true);
		if (dlg.isApproved()) {
			setSelectedFile(dlg.getSelectedFile());
			setSelectedFiles(dlg.getSelectedFiles());
			if (dlg.getCurrentDirectory() != null) setCurrentDirectory(dlg.getCurrentDirectory());
			return APPROVE_OPTION;
		}
		return CANCEL_OPTION;
	}

	private String[] extractFilterExtensions() {
		javax.swing.filechooser.FileFilter ff = getFileFilter();
		if (ff instanceof FileNameExtensionFilter) {
			// The active filter wins on its own. Otherwise the extensions of all choosable filters
			// are merged without duplicates, and null means no restriction.
			return ((FileNameExtensionFilter) ff).getExtensions();
		}
		javax.swing.filechooser.FileFilter[] filters = getChoosableFileFilters();
		if (filters != null) {
			java.util.List<String> list = new java.util.ArrayList<>();
			for (javax.swing.filechooser.FileFilter f : filters) {
				if (f instanceof FileNameExtensionFilter) {
					for (String ext : ((FileNameExtensionFilter) f).getExtensions()) {
						if (!list.contains(ext)) list.add(ext);
					}
				}
			}
			if (!list.isEmpty()) return list.toArray(new String[0]);
		}
		return null;
	}
}
