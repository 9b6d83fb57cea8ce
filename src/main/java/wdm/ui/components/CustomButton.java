package wdm.ui.components;

import javax.swing.Icon;
import javax.swing.JButton;

/** A button that keeps the background and foreground set on it (WDMButtonUI paints them as they are). */
public class CustomButton extends JButton {

    /**
     * Adds no behaviour of its own; each constructor only passes its arguments on to JButton.
     */
    public CustomButton() {
    }

    public CustomButton(String text) {
        super(text);
    }

    public CustomButton(String text, Icon icon) {
        super(text, icon);
    }
}
