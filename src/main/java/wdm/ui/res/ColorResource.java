/*
 * Keeps the program's colours as static constants made once at class load and returns them through
 * static getters, so all callers share the same Color objects. Some getters are aliases of others,
 * isDarkTheme is fixed at false, and alpha and mix build new colours without touching the
 * constants.
 */
package wdm.ui.res;

import java.awt.Color;

/** The program's one (light) palette. */
public class ColorResource {

    /**
     * Color has no setters, so handing these shared instances to callers cannot alter the palette.
     */
    private static final Color ACCENT = new Color(0x2F6FEB);
    private static final Color ACCENT_HOVER = new Color(0x2860D0);
    private static final Color ACCENT_PRESSED = new Color(0x2152B4);
    private static final Color ACCENT_SOFT = new Color(0xE6EEFD);
    private static final Color ACCENT_TEXT = new Color(0x1F5AD1);
    private static final Color BG = new Color(0xF4F6F9);
    private static final Color SURFACE = Color.WHITE;
    private static final Color SURFACE2 = new Color(0xF0F2F6);
    private static final Color SURFACE_HOVER = new Color(0xE9ECF2);
    private static final Color SIDEBAR = new Color(0xEEF1F5);
    private static final Color TEXT = new Color(0x1B2330);
    private static final Color MUTED = new Color(0x5D6878);
    private static final Color FAINT = new Color(0x98A2B0);
    private static final Color BORDER = new Color(0xE1E5EB);
    private static final Color BORDER_STRONG = new Color(0xC9D0DA);
    private static final Color SUCCESS = new Color(0x1E9E5A);
    private static final Color WARNING = new Color(0xD98A06);
    private static final Color DANGER = new Color(0xD93B3B);
    private static final Color INFO = new Color(0x7A4FE0);

    /**
     * Code that branches on the theme always takes the non-dark path, as only this palette exists.
     */
    public static boolean isDarkTheme() {
        return false;
    }

    public static Color getAccent() { return ACCENT; }
    public static Color getAccentHover() { return ACCENT_HOVER; }
    public static Color getAccentPressed() { return ACCENT_PRESSED; }
    public static Color getAccentSoft() { return ACCENT_SOFT; }
    public static Color getAccentText() { return ACCENT_TEXT; }
    public static Color getBg() { return BG; }
    public static Color getSurface() { return SURFACE; }
    public static Color getSurface2() { return SURFACE2; }
    public static Color getSurfaceHover() { return SURFACE_HOVER; }
    public static Color getSidebar() { return SIDEBAR; }
    public static Color getText() { return TEXT; }
    public static Color getMuted() { return MUTED; }
    public static Color getFaint() { return FAINT; }
    /**
     * Both border getters return the same BORDER object, so one constant drives both names.
     */
    public static Color getBorderColor() { return BORDER; }
    public static Color getBorder() { return BORDER; }
    public static Color getBorderStrong() { return BORDER_STRONG; }
    public static Color getSuccess() { return SUCCESS; }
    public static Color getWarning() { return WARNING; }
    public static Color getDanger() { return DANGER; }
    public static Color getInfo() { return INFO; }
    /** Older names of the text, background and selection colours. */
    public static Color getDeepFontColor() { return TEXT; }
    public static Color getDarkerBgColor() { return BG; }
    public static Color getSelectionColor() { return ACCENT; }

    /** The colour with its alpha replaced (0..255). */
    public static Color alpha(Color c, int a) {
        // Clamping keeps the four-int Color constructor, which rejects values outside 0..255, from
        // throwing: alpha(c, 300) gives 255 and alpha(c, -5) gives 0.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }

    /** A linear blend: t is the share of b. */
    public static Color mix(Color a, Color b, float t) {
        // s is a's share, so t = 0 returns a's channels and t = 1 returns b's.
        float s = 1 - t;
        // Each channel, alpha included, is blended then rounded: reds 200 and 100 at t = 0.25 give
        // 200*0.75 + 100*0.25 = 175.
        return new Color(Math.round(a.getRed() * s + b.getRed() * t), Math.round(a.getGreen() * s + b.getGreen() * t),
                Math.round(a.getBlue() * s + b.getBlue() * t), Math.round(a.getAlpha() * s + b.getAlpha() * t));
    }
}
