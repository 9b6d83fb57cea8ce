/*
 * Makes sans-serif fonts from a weight code and unscaled size, scaled to the screen; named getters
 * fix each text role.
 */
package wdm.ui.res;

import java.awt.Font;

import wdm.util.WDMUtils;

/** Fonts by weight (0 regular, 1 medium, 2 semibold, 3 bold) and size in unscaled px. */
public class FontResource {

    public static Font get(int weight, float px) {
        // Scaling 1000 keeps three decimals: at 144 dpi this is 1.5, so 13 px becomes 19.5.
        float scale = WDMUtils.getScaledInt(1000) / 1000f;
        // Only two styles result: weights 0 and 1 are plain, 2 and 3 bold.
        return new Font(Font.SANS_SERIF, weight >= 2 ? Font.BOLD : Font.PLAIN, 1).deriveFont(px * scale);
    }

    public static Font getSmallFont() { return get(0, 11.5f); }
    public static Font getSmallMediumFont() { return get(1, 12.5f); }
    public static Font getNormalFont() { return get(0, 13f); }
    public static Font getMediumFont() { return get(1, 13f); }
    public static Font getBoldFont() { return get(3, 13f); }
    public static Font getItemFont() { return get(2, 14f); }
    public static Font getTitleFont() { return get(2, 14f); }
    public static Font getBigFont() { return get(2, 15f); }
    public static Font getBiggerFont() { return get(3, 17f); }
}
