package wdm.ui.components;

/** A window that redraws itself when the theme or the language changes. */
public interface DynamicWindow {

    /**
     * Called after a theme change, so the window can pick up the new colours.
     */
    void applyThemeChange();

    void applyLanguageChange();
}
