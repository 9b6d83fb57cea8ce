/*
 * Declares one lookup that returns an ImageIcon for an input string.
 */
package wdm.ui.components;

import javax.swing.ImageIcon;

public interface MediaImageSource {
	public ImageIcon getImage(String input);
}
