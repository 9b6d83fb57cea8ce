package wdm.ui.design;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;

/**
 * JLabel s tonal'nym cvetom teksta iz temy.
 *
 * <p>Predpochtitel'nyj konstruktor {@link #TLabel(String, int, float, Tone)} beret font iz
 * {@link wdm.ui.res.FontResource}. Konstruktor s {@link java.awt.Font} sohranen dlya sovmestimosti.</p>
 */
public class TLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * Tone is stored in place of a fixed color, so getForeground follows the current theme on
     * every paint.
     */
    public enum Tone { TEXT, MUTED, FAINT, ACCENT, SUCCESS, DANGER, WARNING }

    private Tone tone;
    /** Nasyshchennost' i razmer — dlya perezagruzki font'a pri smene UI. */
    private int weight = 0;
    private float sizePx = 13f;

    /** Sovmestimyi konstruktor: nasyshchennost' i razmer berutsya iz peredannogo font'a. */
    public TLabel(String text, Font font, Tone tone) {
        super(text);
        this.tone = tone;
        if (font != null) {
            this.sizePx = font.getSize2D();
            // A bold font is recorded as weight 3 and every other font as 0, so refreshFont can
            // only bring back these two weights.
            this.weight = font.isBold() ? 3 : 0;
        }
        // A null font is passed on as it is; weight and sizePx then keep their defaults of 0 and
        // 13.
        setFont(font);
        setOpaque(false);
    }

    /** Predpochtitel'nyj: nasyshchennost' + razmer v px. Font beretsya iz {@link wdm.ui.res.FontResource}. */
    public TLabel(String text, int weight, float px, Tone tone) {
        super(text);
        this.tone = tone;
        this.weight = weight;
        this.sizePx = px;
        // The weight and size are kept in fields so refreshFont can load the same font again after
        // updateUI.
        setFont(FontResource.get(weight, px));
        setOpaque(false);
    }

    public TLabel(String text, Tone tone) { this(text, 0, 13f, tone); }

    /** Perezagruzit' font iz FontResource (vyzyvat' posle smeny UI). */
    public void refreshFont() {
        // A size of 0 or less leaves the current font alone; a negative weight is treated as 0.
        if (sizePx > 0) setFont(FontResource.get(weight >= 0 ? weight : 0, sizePx));
    }

    /** Pri smene Look&Feel Swing menyaet font komponenta — vosstanavlivaem svoj. */
    @Override public void updateUI() { super.updateUI(); refreshFont(); }

    public void setTone(Tone t) { this.tone = t; repaint(); }

    /** Esli tekushchij font ne mozhet otobrazit' tekst — podstavlyaem sistemnyi SansSerif. */
    @Override
    public void setText(String text) {
        super.setText(text);
        // canDisplayUpTo returns -1 when every character can be shown, so a value of 0 or more
        // means at least one cannot.
        if (text != null && getFont() != null && getFont().canDisplayUpTo(text) >= 0) {
            // The style and size of the current font are kept, so only the family changes.
            setFont(new Font("SansSerif", getFont().getStyle(), getFont().getSize()));
        }
    }

    @Override
    public Color getForeground() {
        // With no tone, the ordinary stored foreground is used, including any set through
        // setForeground.
        if (tone == null) return super.getForeground();
        switch (tone) {
            case MUTED:   return ColorResource.getMuted();
            case FAINT:   return ColorResource.getFaint();
            case ACCENT:  return ColorResource.getAccentText();
            case SUCCESS: return ColorResource.getSuccess();
            case DANGER:  return ColorResource.getDanger();
            case WARNING: return ColorResource.getWarning();
            default:      return ColorResource.getText();
        }
    }
}
