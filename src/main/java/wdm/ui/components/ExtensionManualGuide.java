/*
 * Builds and shows a non-modal, undecorated dialog that walks the user through loading the
 * unpacked browser extension by hand. The static show method first asks BrowserExtensionInstaller
 * for the extension folder, then builds and displays the dialog. The constructor stacks an intro
 * message, five numbered steps, a folder block with copy and open buttons (or a download notice
 * when there is no folder), one button per browser and a close button. Each browser button copies
 * its extensions-page address, tries to launch it and fills one shared hint label with paste
 * instructions.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

import wdm.ui.design.Chrome;
import wdm.ui.design.TLabel;
import wdm.ui.res.FontResource;
import wdm.util.BrowserExtensionInstaller;
import wdm.util.BrowserLauncher;
import wdm.util.WDMUtils;

/** Guide de chargement manuel de l'extension. Étapes en français simple :
 *  <ol>
 *    <li>ouvrir la page des extensions du navigateur (boutons par navigateur) ;</li>
 *    <li>activer le mode développeur ;</li>
 *    <li>cliquer « Charger l'extension non empaquetée » ;</li>
 *    <li>choisir le dossier de l'extension (boutons « Copier le chemin » / « Ouvrir le dossier ») ;</li>
 *    <li>vérifier que l'extension apparaît dans la liste.</li>
 *  </ol> */
public class ExtensionManualGuide extends JDialog {
    private static final long serialVersionUID = 1L;

    /** Affiche le guide. {@code browsers} = liste de [family code, label].
     *  Le dossier de l'extension ({@link BrowserExtensionInstaller#prepareUnpackedFolder()})
     *  est montré au dessous du tutoriel. */
    public static void show(Component parent, java.util.List<String[]> browsers, boolean required) {
        // The folder may be null; the constructor then shows a download notice instead of the path
        // and its buttons.
        File folder = BrowserExtensionInstaller.prepareUnpackedFolder();
        // The dialog is non-modal, so setVisible returns at once and show never waits for the
        // user.
        new ExtensionManualGuide(parent, browsers, folder, required).setVisible(true);
    }

    private ExtensionManualGuide(Component parent, java.util.List<String[]> browsers, File folder, boolean required) {
        super(parent instanceof java.awt.Window ? (java.awt.Window) parent : null);
        setUndecorated(true);
        setModal(false);
        // Example: at scale factor 1 the window is 640 by 560 pixels; every size in the dialog
        // goes through the same scaling.
        setSize(WDMUtils.getScaledInt(640), WDMUtils.getScaledInt(560));

        // The window has no native decorations, so the title and the close action (dispose) go to
        // Chrome.install, whose body panel receives all the content.
        Chrome.Parts chrome = Chrome.install(this, "Dernière étape : charger l'extension", e -> dispose());
        javax.swing.JPanel root = chrome.body;
        root.setLayout(new BorderLayout());

        javax.swing.JPanel box = new javax.swing.JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        // Gives 14 px top, 22 px sides and 10 px bottom padding (scaled), leaving 596 px of width
        // at scale 1.
        box.setBorder(new EmptyBorder(WDMUtils.getScaledInt(14), WDMUtils.getScaledInt(22),
                WDMUtils.getScaledInt(10), WDMUtils.getScaledInt(22)));

        // The required flag only changes the intro wording: "do this once" versus "restart first,
        // load by hand if missing".
        add(box, new TLabel(required
                ? "Le script est terminé. Pour que l'extension reste active, même après le redémarrage du navigateur, faites ceci une seule fois :"
                : "Le script est terminé. Redémarrez le navigateur : l'extension doit apparaître. Si ce n'est pas le cas, chargez-la à la main :",
                FontResource.get(3, 13f), TLabel.Tone.TEXT));
        box.add(Box.createVerticalStrut(WDMUtils.getScaledInt(12)));

        // Step list — plain French, short verbs.
        String[] steps = new String[] {
                "1.  Cliquez sur « Ouvrir la page des extensions » ci-dessous (le navigateur s'ouvre).",
                "2.  Activez le « Mode développeur » (interrupteur en haut à droite, ou dans le menu à gauche selon le navigateur).",
                "3.  Cliquez sur « Charger l'extension non empaquetée » (ou « Charger sans pack »).",
                "4.  Choisissez le dossier de l'extension : cliquez sur « Copier le chemin » puis collez-le, ou sur « Ouvrir le dossier ».",
                "5.  L'extension WDM apparaît dans la liste : c'est terminé. Si le navigateur propose de « désactiver les extensions du mode développeur » au démarrage, gardez-les.",
        };
        // The CSS width makes the HTML labels wrap at 540 scaled px, which fits inside the 596 px
        // left after padding.
        int wrap = WDMUtils.getScaledInt(540);
        for (String st : steps) {
            // Escaping "<" keeps the step text from being read as HTML tags inside the html label.
            TLabel l = new TLabel("<html><body style='width:" + wrap + "px'>" + st.replace("<", "&lt;") + "</body></html>",
                    FontResource.getSmallMediumFont(), TLabel.Tone.MUTED);
            add(box, l);
            box.add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));
        }
        box.add(Box.createVerticalStrut(WDMUtils.getScaledInt(8)));

        // Folder block — path + Copy / Open buttons (only when we have one).
        if (folder != null) {
            add(box, new TLabel("Dossier de l'extension :", FontResource.get(3, 11.5f), TLabel.Tone.FAINT));
            // The absolute path goes through the same wrap width and "<" escaping, so a long path
            // wraps rather than widening the dialog.
            add(box, new TLabel("<html><body style='width:" + wrap + "px'>" + folder.getAbsolutePath().replace("<", "&lt;") + "</body></html>",
                    FontResource.getSmallMediumFont(), TLabel.Tone.TEXT));
            javax.swing.JPanel fb = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT,
                    WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(6)));
            fb.setOpaque(false);
            fb.setAlignmentX(0f);
            JButton copy = new JButton("Copier le chemin");
            // The clipboard gets the same absolute path that is displayed; the null owner means no
            // notice is received when the clipboard is later replaced.
            copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(folder.getAbsolutePath()), null));
            JButton open = new JButton("Ouvrir le dossier");
            open.addActionListener(e -> {
                try {
                    // Any exception from opening the folder is caught below and shown to the user
                    // as an error dialog with its message.
                    wdm.util.WDMUtils.openFolder(null, folder.getAbsolutePath());
                } catch (Exception ex) {
                    wdm.ui.components.Dialogs.showMessageDialog(this,
                            "Impossible d'ouvrir le dossier : " + ex.getMessage(), "Erreur",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            });
            fb.add(copy);
            fb.add(open);
            box.add(fb);
        } else {
            add(box, new TLabel("Le dossier de l'extension est introuvable sur cet ordinateur. Téléchargez l'extension sur le site de WDM (rubrique Extensions), décompressez-la, puis chargez le dossier.",
                    FontResource.getSmallMediumFont(), TLabel.Tone.MUTED));
        }
        box.add(Box.createVerticalStrut(WDMUtils.getScaledInt(10)));

        // Browser shortcuts: each button copies the extensions page address to the
        // clipboard, tries to open it, and shows how to paste it by hand.
        add(box, new TLabel("Ouvrir la page des extensions :", FontResource.get(3, 11.5f), TLabel.Tone.FAINT));
        javax.swing.JPanel pages = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT,
                WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(6)));
        pages.setOpaque(false);
        pages.setAlignmentX(0f);
        // Starts as a single space; the first browser-button click replaces it with paste
        // instructions, and later clicks overwrite it.
        TLabel hint = new TLabel(" ", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        // Each entry is [family code, label]: b[0] selects the page address and the launcher, b[1]
        // is the button text.
        for (String[] b : browsers) {
            JButton btn = new JButton(b[1]);
            btn.addActionListener(e -> {
                // The address is copied before the launch, so it is already on the clipboard if
                // the browser does not open the page.
                String addr = BrowserExtensionInstaller.extensionsPageUrl(b[0]);
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(addr), null);
                BrowserLauncher.launch(b[0], addr);
                // The browser label is escaped, but the address is inserted as bold text.
                hint.setText("<html><body style='width:" + wrap + "px'>Si la page des extensions ne s'ouvre pas toute seule : cliquez dans la barre d'adresse de " + b[1].replace("<", "&lt;") + " (Ctrl+L), collez (Ctrl+V) l'adresse <b>" + addr + "</b> qui vient d'être copiée, puis Entrée.</body></html>");
            });
            pages.add(btn);
        }
        box.add(pages);
        add(box, hint);

        root.add(box, BorderLayout.CENTER);

        javax.swing.JPanel foot = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT,
                WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(8)));
        foot.setOpaque(false);
        JButton close = new JButton("Fermer");
        close.putClientProperty("wdm.variant", "primary");
        close.addActionListener(e -> dispose());
        foot.add(close);
        root.add(foot, BorderLayout.SOUTH);

        // Placed after setSize so that centring uses the final dialog size.
        setLocationRelativeTo(parent);
    }

    /**
     * Left-aligns each label and adds a 2 px scaled gap after it, keeping every row of the
     * vertical box flush left.
     */
    private static void add(javax.swing.JPanel box, TLabel l) {
        l.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        // Unlimited width lets BoxLayout stretch the label across the box; height is capped at the
        // preferred height plus 400, for example 20 gives 420.
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height + 400));
        box.add(l);
        box.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
    }
}
