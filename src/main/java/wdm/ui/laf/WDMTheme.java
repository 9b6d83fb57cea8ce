/*
 * Builds the program's Metal theme: the font getters and a single fill routine read the current
 * ColorResource and FontResource values and write them into a UIDefaults table as fonts, colors,
 * borders and sizes. install sets this theme so that Metal runs fill while building its own
 * defaults, then maps five component UI keys to the program's delegates. updateUIDefaults runs the
 * same fill on the live UIManager defaults, so first start and later reapplication share one
 * routine. Nothing is cached, and every call reads the resources anew.
 */
package wdm.ui.laf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.WDMUtils;

/**
 * WDMTheme — Theme động.
 * - UI defaults lấy từ {@link ColorResource} & {@link FontResource} tại thời điểm gọi {@link #fill(UIDefaults)}.
 * - Có {@link #updateUIDefaults()} để ghi lại các giá trị đó vào UIDefaults hiện tại.
 */
public class WDMTheme extends DefaultMetalTheme {

    public String getName() { return "WDM"; }

    /** Font gợi ý cho Metal (các font cụ thể được đặt lại trong {@link #fill(UIDefaults)}). */
    public FontUIResource getControlTextFont() { return new FontUIResource(FontResource.getNormalFont()); }
    /**
     * Each getter wraps the current resource font in a new FontUIResource, so a change in
     * FontResource shows up on the next read without rebuilding the theme.
     */
    public FontUIResource getWindowTitleFont() { return new FontUIResource(FontResource.getBoldFont()); }
    public FontUIResource getUserTextFont()    { return new FontUIResource(FontResource.getNormalFont()); }
    public FontUIResource getSystemTextFont()  { return new FontUIResource(FontResource.getNormalFont()); }
    public FontUIResource getSubTextFont()     { return new FontUIResource(FontResource.getSmallFont()); }
    public FontUIResource getMenuTextFont()    { return new FontUIResource(FontResource.getNormalFont()); }

    @Override
    public void addCustomEntriesToTable(UIDefaults table) {
        // Metal calls this while building its component defaults; super runs first so fill can
        // overwrite stock Metal entries that share a key.
        super.addCustomEntriesToTable(table);
        fill(table);
    }

    // ================== Public API ==================

    /** Installs the look and feel: Metal with this theme and the program's delegates. */
    public static void install() {
        try {
            // The theme must be set before the look and feel is created, because MetalLookAndFeel
            // reads the current theme while initializing its defaults, and that is what triggers
            // addCustomEntriesToTable and fill.
            MetalLookAndFeel.setCurrentTheme(new WDMTheme());
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        } catch (Exception e) {
            // A failure is only logged, and the delegate keys below are still registered on
            // whatever look and feel is active.
            wdm.util.Logger.log(e);
        }
        // UIManager looks up these class names and calls each class's static createUI; values set
        // through UIManager.put take precedence over the look and feel's own table.
        UIManager.put("ButtonUI", WDMButtonUI.class.getName());
        UIManager.put("ComboBoxUI", WDMComboBoxUI.class.getName());
        UIManager.put("TextFieldUI", WDMTextFieldUI.class.getName());
        UIManager.put("FormattedTextFieldUI", WDMFormattedTextFieldUI.class.getName());
        UIManager.put("ToolTipUI", WDMToolTipUI.class.getName());
    }

    /**
     * Cập nhật UIDefaults hiện tại theo theme.
     */
    public static void updateUIDefaults() {
        // Components that already exist keep the values they read at install time until their UI
        // is installed again, for example through updateUI.
        fill(UIManager.getDefaults());
    }

    // ================== Helpers ==================
    private static ColorUIResource ui(Color c) { return new ColorUIResource(c); }

    /** Các key Font sẽ được đặt lại về font thường. */
    private static final String[] FONT_KEYS = {
        "Button.font",
        "Label.font",
        "TextField.font",
        "CheckBox.font",
        "RadioButton.font",
        "ComboBox.font",
        "List.font",
        "Menu.font",
        "MenuItem.font",
        "PopupMenu.font",
        "Table.font",
        "TextArea.font",
        "TitledBorder.font",
        "TabbedPane.font",
        "Tree.font",
        "OptionPane.font",
        "Spinner.font",
        "ToggleButton.font",
        "PasswordField.font",
        "FormattedTextField.font",
        "EditorPane.font",
        "TextPane.font",
        "ProgressBar.font",
        "TableHeader.font",
        "CheckBoxMenuItem.font",
        "RadioButtonMenuItem.font",
    };

    /** Gắn/đặt toàn bộ UIDefaults từ ColorResource/FontResource. */
    private static void fill(UIDefaults t) {
        // ---- Fonts
        Font normal = FontResource.getNormalFont();
        // Each key in FONT_KEYS gets its own FontUIResource; the UIResource wrapper lets a later
        // UI install replace these fonts, while fonts set directly in code stay as they are.
        for (String k : FONT_KEYS) t.put(k, new FontUIResource(normal));
        t.put("ToolTip.font", new FontUIResource(FontResource.getSmallMediumFont()));
        // The order matters: Button.font is also in FONT_KEYS, so this later put replaces the
        // normal font with the medium one. Moving it above the loop would leave buttons in the
        // normal font. ToolTip.font is not in the list and gets only the small-medium font.
        t.put("Button.font",  new FontUIResource(FontResource.getMediumFont()));

        // ---- Colors
        final Color bg          = ColorResource.getBg();
        // Each resource color is read once per fill and reused across many keys, so one fill call
        // applies a single consistent set of values.
        final Color surface     = ColorResource.getSurface();
        final Color surface2    = ColorResource.getSurface2();
        final Color text        = ColorResource.getText();
        final Color muted       = ColorResource.getMuted();
        final Color accent      = ColorResource.getAccent();
        final Color soft        = ColorResource.getAccentSoft();
        final Color accentText  = ColorResource.getAccentText();
        final Color border      = ColorResource.getBorderColor();

        // Global surface
        t.put("Panel.background",                    ui(bg));
        t.put("Panel.foreground",                    ui(text));
        t.put("Viewport.background",                 ui(bg));

        // Labels
        t.put("Label.foreground",                    ui(text));
        // Disabled text in labels, text fields, combo boxes and menu items all uses the faint
        // color, which is read again at each put.
        t.put("Label.disabledForeground",            ui(ColorResource.getFaint()));

        // Buttons
        t.put("Button.foreground",                   ui(text));
        // Push buttons and toggle buttons sit on surface2, while check boxes and radio buttons use
        // bg so they blend into the panel behind them.
        t.put("Button.background",                   ui(surface2));
        t.put("CheckBox.foreground",                 ui(text));
        t.put("CheckBox.background",                 ui(bg));
        t.put("RadioButton.foreground",              ui(text));
        t.put("RadioButton.background",              ui(bg));
        t.put("ToggleButton.foreground",             ui(text));
        t.put("ToggleButton.background",             ui(surface2));
        t.put("ToggleButton.select",                 ui(accent));

        // Text inputs
        t.put("TextField.background",                ui(surface2));
        t.put("TextField.foreground",                ui(text));
        t.put("TextField.caretForeground",           ui(accentText));
        t.put("TextField.selectionBackground",       ui(accent));
        t.put("TextField.selectionForeground",       ui(Color.WHITE));
        t.put("TextField.inactiveForeground",        ui(ColorResource.getFaint()));

        t.put("PasswordField.background",            ui(surface2));
        t.put("PasswordField.foreground",            ui(text));
        t.put("PasswordField.caretForeground",       ui(accentText));
        t.put("PasswordField.selectionBackground",   ui(accent));
        t.put("PasswordField.selectionForeground",   ui(Color.WHITE));

        t.put("FormattedTextField.background",       ui(surface2));
        t.put("FormattedTextField.foreground",       ui(text));
        t.put("FormattedTextField.selectionBackground", ui(accent));
        t.put("FormattedTextField.selectionForeground", ui(Color.WHITE));

        t.put("TextArea.background",                 ui(surface2));
        t.put("TextArea.foreground",                 ui(text));
        t.put("TextArea.caretForeground",            ui(accentText));
        t.put("TextArea.selectionBackground",        ui(accent));
        t.put("TextArea.selectionForeground",        ui(Color.WHITE));
        t.put("TextPane.background",                 ui(surface2));
        t.put("TextPane.foreground",                 ui(text));
        t.put("EditorPane.background",               ui(surface2));
        t.put("EditorPane.foreground",               ui(text));

        // ComboBox
        t.put("ComboBox.background",                 ui(surface2));
        t.put("ComboBox.foreground",                 ui(text));
        // Combo, list, table, tree and menu selections use the soft accent with accentText. Text
        // selections instead use the full accent with white.
        t.put("ComboBox.selectionBackground",        ui(soft));
        t.put("ComboBox.selectionForeground",        ui(accentText));
        t.put("ComboBox.disabledBackground",         ui(bg));
        t.put("ComboBox.disabledForeground",         ui(ColorResource.getFaint()));
        // This entry is a Boolean rather than a color, so it is stored directly and not wrapped by
        // ui().
        t.put("ComboBox.rendererUseListColors",      Boolean.TRUE);

        // List
        t.put("List.background",                     ui(surface));
        t.put("List.foreground",                     ui(text));
        t.put("List.selectionBackground",            ui(soft));
        t.put("List.selectionForeground",            ui(accentText));
        // Lists get 4-pixel padding on every side, passed through WDMUtils.getScaledInt at each
        // fill. The focused cell's outline becomes an empty zero-size border.
        t.put("List.border",                         new EmptyBorder(WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(4)));
        t.put("List.focusCellHighlightBorder",       new EmptyBorder(0, 0, 0, 0));

        // ScrollPane / ScrollBar
        t.put("ScrollPane.border",                   new EmptyBorder(0, 0, 0, 0));
        t.put("ScrollPane.background",      ui(bg));
        // The scroll bar width is stored as an Integer from WDMUtils.getScaledInt(10). Like the
        // other scaled sizes, it stays fixed at the value computed when fill runs.
        t.put("ScrollBar.width",             WDMUtils.getScaledInt(10));
        t.put("ScrollBar.background",       ui(bg));

        // Table
        t.put("Table.background",                    ui(bg));
        t.put("Table.foreground",                    ui(text));
        // Grid lines use the border color. The header uses muted text on surface, and each header
        // cell gets padding of scaled 6 at top and bottom and scaled 8 at left and right.
        t.put("Table.gridColor",                     ui(border));
        t.put("Table.selectionBackground",           ui(soft));
        t.put("Table.selectionForeground",           ui(accentText));
        // An unscaled one-pixel empty border takes the place of the focus outline, so a focused
        // cell shows no visible frame.
        t.put("Table.focusCellHighlightBorder",      new EmptyBorder(1, 1, 1, 1));
        t.put("TableHeader.background",              ui(surface));
        t.put("TableHeader.foreground",              ui(muted));
        t.put("TableHeader.cellBorder",              new EmptyBorder(WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(6), WDMUtils.getScaledInt(8)));

        // Tree
        t.put("Tree.background",        ui(bg));
        t.put("Tree.textBackground",    ui(bg));
        t.put("Tree.textForeground",    ui(text));
        t.put("Tree.foreground",        ui(text));
        t.put("Tree.selectionBackground", ui(soft));
        t.put("Tree.selectionForeground", ui(accentText));
        // The selection border color equals the soft fill, so the outline merges with the selected
        // row's background.
        t.put("Tree.selectionBorderColor", ui(soft));

        // PopupMenu / Menu
        t.put("PopupMenu.background",                ui(surface));
        t.put("PopupMenu.foreground",                ui(text));
        // Unlike the other borders set here, which are empty, the popup menu gets a visible
        // one-pixel line in the strong border color.
        t.put("PopupMenu.border", new LineBorder(ColorResource.getBorderStrong(), 1));

        t.put("Popup.background",                    ui(surface));
        t.put("Menu.foreground",                     ui(text));
        t.put("Menu.background",                     ui(surface));
        t.put("Menu.selectionForeground",            ui(accentText));
        // Menus, menu items and check box menu items all sit on surface and use the same
        // soft/accentText selection pair, so an open menu reads as one panel.
        t.put("Menu.selectionBackground",            ui(soft));

        t.put("MenuItem.foreground",                 ui(text));
        t.put("MenuItem.background",                 ui(surface));
        t.put("MenuItem.selectionForeground",        ui(accentText));
        t.put("MenuItem.selectionBackground",        ui(soft));
        t.put("MenuItem.disabledForeground",         ui(ColorResource.getFaint()));
        // Accelerator hints use muted text and switch to accentText when their item is selected.
        t.put("MenuItem.acceleratorForeground",      ui(muted));
        t.put("MenuItem.acceleratorSelectionForeground", ui(accentText));
        t.put("CheckBoxMenuItem.foreground",         ui(text));
        t.put("CheckBoxMenuItem.background",         ui(surface));
        t.put("Separator.foreground",                ui(border));
        t.put("Separator.background",                ui(surface));

        // MenuBar
        t.put("MenuBar.background",                  ui(bg));
        // The menu bar blends into bg with no border line.
        t.put("MenuBar.border",                      new EmptyBorder(0, 0, 0, 0));

        // ToolTip / OptionPane / TitledBorder
        t.put("ToolTip.background",                  ui(ColorResource.getSurfaceHover()));
        t.put("ToolTip.foreground",                  ui(text));
        t.put("ToolTip.border",                      new EmptyBorder(0, 0, 0, 0));
        t.put("OptionPane.background",               ui(surface));
        t.put("OptionPane.messageForeground",        ui(text));
        // Titled border captions use muted, like table headers and accelerator hints.
        t.put("TitledBorder.titleColor",             ui(muted));

        // Progress / Slider / Spinner / Tabs
        t.put("ProgressBar.foreground",              ui(accent));
        // The progress bar track uses the hover surface and its fill uses the full accent.
        t.put("ProgressBar.background",              ui(ColorResource.getSurfaceHover()));
        t.put("Slider.background",                   ui(bg));
        t.put("Slider.foreground",                   ui(accent));
        t.put("Spinner.background",                  ui(surface2));
        t.put("Spinner.foreground",                  ui(text));
        t.put("TabbedPane.background",               ui(bg));
        t.put("TabbedPane.foreground",               ui(text));
        // The slider thumb width is scaled from 16 pixels, and the slider track uses the accent
        // color set just above.
        t.put("Slider.thumbWidth",              WDMUtils.getScaledInt(16));
        t.put("Table.focusCellHighlightBorder", new EmptyBorder(1, 1, 1, 1));
    }
}
