package wdm.ui.components;

import java.io.File;

import javax.swing.JFileChooser;

/** The program's file chooser: the system picker first, the themed dialog otherwise. */
public class WDMFileChooser {

    /**
     * Every call builds a new chooser for the given mode and starting file.
     */
    public static JFileChooser getFileChooser(int mode, File file) {
        return new ModernFileChooser(mode, file);
    }
}
