/*
 * Builds a scrollable license page as a lazily created singleton and rebuilds its whole content
 * from the license manager's current state every time it renders. render reads the state, the days
 * left, the subscription and offline flags and the device id. It then stacks four cards: a status
 * card styled by state, an optional subscribe card, a key-activation card and a device footer.
 * Activation runs the manager call on a background thread and comes back to the Swing thread to
 * re-render and report. The key field, message label and activate button are replaced on each
 * render, so code that touches them must run after the latest render.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import wdm.license.LicenseConfig;
import wdm.license.LicenseManager;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.design.RoundPanel;
import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.WDMUtils;

/**
 * Licence &amp; abonnement WDM Pro : carte d'état (dégradé + icône), jauge de
 * progression pendant l'essai, chips d'avantages, carte d'activation avec
 * champ à icône, et carte d'abonnement.
 * La page se recompose à chaque notification du gestionnaire de licence.
 */
public class LicensePage extends Page {
    private static final long serialVersionUID = 4120885523718419055L;

    /**
     * Single shared page, created on the first getInstance call and never reset here.
     */
    private static LicensePage instance;

    /**
     * The three widget fields are reassigned by every render, so they always point at the widgets
     * currently on screen and any text typed into the old key field is dropped.
     */
    private JTextField txtKey;
    private TLabel lblMessage;
    private JButton btnActivate;
    /**
     * Set only while an activation call is in flight; render does not reset it, so a re-render
     * during activation gives a fresh enabled button, but activate still returns early until the
     * call finishes.
     */
    private boolean busy;

    /**
     * The frame argument matters only on the first call; later calls return the existing page
     * whatever frame is passed.
     */
    public static LicensePage getInstance(WDMFrame frame) {
        if (instance == null) {
            instance = new LicensePage(frame);
            // The listener is registered once, together with the instance, and re-renders only
            // while the page is on screen, so hidden pages wait for showPanel to rebuild.
            LicenseManager.get().addListener(new Runnable() {
                public void run() { if (instance != null && instance.isShowing()) instance.render(); }
            });
        }
        return instance;
    }

    private LicensePage(WDMFrame frame) {
        super(StringResource.get("LIC_TITLE"), WDMUtils.getScaledInt(560), frame);
        render();
    }

    /**
     * Renders from the cached state before showing, so the page never appears with stale content,
     * then asks for an async refresh with no callback; any result reaches the page through the
     * listener registered in getInstance.
     */
    @Override public void showPanel() {
        render();
        super.showPanel();
        LicenseManager.get().refreshAsync(null);
    }

    /**
     * Formats a price in cents, dropping the decimals for whole amounts: 1000 with "usd" gives
     * "$10", 999 gives "$9.99", and 1000 with "eur" gives "EUR 10"; String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private static String money(long cents, String currency) {
        double v = cents / 100.0;
        String s = "usd".equalsIgnoreCase(currency) ? "$" : currency.toUpperCase() + " ";
        return s + (v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.2f", v));
    }

    /**
     * Builds a new body panel from scratch and swaps it into the scroll pane, so calling it again
     * fully replaces the previous content and its listeners.
     */
    private void render() {
        final LicenseManager mgr = LicenseManager.get();
        final LicenseManager.State state = mgr.getState();

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(24), WDMUtils.getScaledInt(28), WDMUtils.getScaledInt(24)));

        // ---------- Statut global ----------
        int days = mgr.daysLeft();
        // A known subscription changes the wording in the EXPIRED and NEEDS_ONLINE cases and
        // decides below whether the subscribe card appears.
        boolean sub = mgr.isKnownSubscription();
        // Independent of state; when true it takes priority over the state in the chip row chosen
        // for non-active, non-trial states.
        boolean offline = mgr.isOfflineVerificationRequired();
        String device = mgr.deviceShortId();

        String icon;
        Color tone;
        String title;
        String sub2;
        String badgeLabel;

        // Each branch fills all five strings; the default branch covers any other state as a
        // neutral "checking" view with an empty subtitle, which later suppresses the subtitle row.
        switch (state) {
            case ACTIVE:
                icon = "shield";
                tone = ColorResource.getSuccess();
                title = StringResource.get("LIC_ACTIVE");
                sub2 = String.format(StringResource.get("LIC_UNTIL"), date(mgr.getEnd())) + " (" + days + " jours restants)";
                badgeLabel = "LICENCE ACTIVE";
                break;
            case TRIAL:
                icon = "clock";
                tone = ColorResource.getAccent();
                title = StringResource.get("LIC_TRIAL");
                sub2 = String.format(StringResource.get("LIC_TRIAL_LEFT"), days);
                badgeLabel = "VERSION D'ESSAI";
                break;
            case EXPIRED:
                icon = "alert";
                tone = ColorResource.getDanger();
                if (sub) {
                    title = StringResource.get("LIC_SUB_EXPIRED");
                    // A non-positive end time means no known end date, so a dash is shown in place
                    // of a formatted date.
                    sub2 = String.format(StringResource.get("LIC_SUB_EXPIRED_D"), mgr.getEnd() > 0 ? date(mgr.getEnd()) : "—");
                    badgeLabel = "ABONNEMENT EXPIRÉ";
                } else {
                    title = StringResource.get("LIC_EXPIRED");
                    sub2 = StringResource.get("LIC_EXPIRED_D");
                    badgeLabel = "ESSAI TERMINÉ";
                }
                break;
            case BLOCKED:
                icon = "alert";
                tone = ColorResource.getDanger();
                title = StringResource.get("LIC_BLOCKED");
                sub2 = String.format(StringResource.get("LIC_BLOCKED_D"), device);
                badgeLabel = "LICENCE SUSPENDUE";
                break;
            case NEEDS_ONLINE:
                icon = "alert";
                tone = ColorResource.getDanger();
                // In the offline grace case the title gets the days left, and the detail key is
                // chosen on two flags, certificate error and subscription, giving four message
                // variants that all receive days, end date and device.
                if (offline) {
                    title = String.format(StringResource.get(mgr.isCertificateError() ? "LIC_VERIFY_CERT_REQ" : "LIC_VERIFY_REQ"), days);
                    String dKey = mgr.isCertificateError() ?
                        (sub ? "LIC_VERIFY_CERT_SUB_D" : "LIC_VERIFY_CERT_TRIAL_D") :
                        (sub ? "LIC_VERIFY_REQ_SUB_D" : "LIC_VERIFY_REQ_TRIAL_D");
                    sub2 = String.format(StringResource.get(dKey), days, date(mgr.getEnd()), device);
                    badgeLabel = mgr.isCertificateError() ? "SÉCURITÉ TLS • VÉRIFICATION MACHINE REQUISE" : "SERVEUR INJOIGNABLE • VÉRIFICATION REQUISE";
                } else {
                    title = mgr.isCertificateError() ? StringResource.get("LIC_CERT_ERR") : StringResource.get("LIC_OFFLINE");
                    sub2 = String.format(StringResource.get(mgr.isCertificateError() ? "LIC_CERT_ERR_D" : "LIC_OFFLINE_D"), device);
                    badgeLabel = mgr.isCertificateError() ? "SÉCURITÉ TLS / SERVEUR BLOQUÉ" : "CONNEXION SERVEUR IMPOSSIBLE";
                }
                break;
            default:
                icon = "clock";
                tone = ColorResource.getMuted();
                title = StringResource.get("LIC_CHECKING");
                sub2 = "";
                badgeLabel = "VÉRIFICATION";
                break;
        }

        // ---------- Hero card (état + carte d’infos premium) ----------
        final Color toneF = tone;
        final String iconF = icon;

        // Paints a rounded card with a vertical gradient from a stronger to a weaker mix of the
        // state colour into the surface colour, using larger mix ratios on dark themes so the tint
        // stays visible.
        JPanel hero = new JPanel() {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                int w = getWidth(), h = getHeight();
                double r = Draw.px(16);
                
                boolean isDark = ColorResource.isDarkTheme();
                // Dégradé léger d'une extrémité à l'autre avec la couleur d'état
                Color c1 = ColorResource.mix(ColorResource.getSurface(), toneF, isDark ? 0.20f : 0.09f);
                Color c2 = ColorResource.mix(ColorResource.getSurface(), toneF, isDark ? 0.05f : 0.02f);
                g2.setPaint(new GradientPaint(0, 0, c1, 0, h, c2));
                Shape sh = Draw.rr(0, 0, w, h, r);
                g2.fill(sh);
                
                // Border alpha is lower on dark themes (75 versus 110 out of 255).
                Color b = ColorResource.alpha(toneF, isDark ? 75 : 110);
                Draw.borderRound(g2, b, 0, 0, w, h, r);
                g2.dispose();
            }
        };
        hero.setOpaque(false);
        hero.setLayout(new BoxLayout(hero, BoxLayout.Y_AXIS));
        hero.setBorder(new EmptyBorder(
            WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20), 
            WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20)));

        JPanel heroTop = new JPanel(new BorderLayout(WDMUtils.getScaledInt(14), 0)); heroTop.setOpaque(false);
        // Fixed 46 by 46 scaled tile with a translucent state-coloured fill and the state glyph
        // centred at 24 scaled px.
        JComponent pic = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override public Dimension getPreferredSize() { return new Dimension(WDMUtils.getScaledInt(46), WDMUtils.getScaledInt(46)); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                double r = Draw.px(12);
                Draw.fillRound(g2, ColorResource.alpha(toneF, 40), 0, 0, getWidth(), getHeight(), r);
                Draw.borderRound(g2, ColorResource.alpha(toneF, 80), 0, 0, getWidth(), getHeight(), r);
                int s = WDMUtils.getScaledInt(24);
                Icons.paintGlyph(g2, iconF, (getWidth() - s) / 2.0, (getHeight() - s) / 2.0, s, toneF);
                g2.dispose();
            }
        };
        heroTop.add(pic, BorderLayout.WEST);

        JPanel heroText = new JPanel(); heroText.setOpaque(false);
        heroText.setLayout(new BoxLayout(heroText, BoxLayout.Y_AXIS));
        
        final String badgeStr = badgeLabel;
        // Pill badge whose width follows the measured label text plus 16 scaled px of padding.
        JComponent miniBadge = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override public Dimension getPreferredSize() {
                // getGraphics returns null until the component is displayable, so the first layout
                // uses the fixed 80 px fallback width and only later queries measure the real
                // text.
                Graphics g = getGraphics();
                int textW = 80;
                if (g != null) {
                    FontMetrics fm = g.getFontMetrics(FontResource.get(3, 10f));
                    textW = fm.stringWidth(badgeStr);
                }
                return new Dimension(textW + WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(20));
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                double r = getHeight() / 2.0;
                Draw.fillRound(g2, ColorResource.alpha(toneF, 35), 0, 0, getWidth(), getHeight(), r);
                Draw.borderRound(g2, ColorResource.alpha(toneF, 70), 0, 0, getWidth(), getHeight(), r);
                g2.setFont(FontResource.get(3, 10f));
                g2.setColor(toneF);
                FontMetrics fm = g2.getFontMetrics();
                // Centres the text: x splits the spare width, and the baseline is the top of a
                // vertically centred line box plus the ascent, so with a height of 20, font height
                // 14 and ascent 11 the baseline lands at 3 + 11 = 14.
                int tx = (getWidth() - fm.stringWidth(badgeStr)) / 2;
                int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                g2.drawString(badgeStr, tx, ty);
                g2.dispose();
            }
        };
        miniBadge.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(miniBadge);
        heroText.add(Box.createVerticalStrut(WDMUtils.getScaledInt(4)));
        
        TLabel t = new TLabel(title, FontResource.get(2, 17f), TLabel.Tone.TEXT);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        heroText.add(t);
        heroTop.add(heroText, BorderLayout.CENTER);
        
        // Chips de droite dynamiques (jours restants en trial / PRO en actif / catégorie en erreur)
        if (state == LicenseManager.State.TRIAL) {
            // More than one day shows the count, exactly one shows "last day", and zero or any
            // negative value shows the zero text.
            final String daysStr = days > 1 ? days + " jours restants" : (days == 1 ? "Dernier jour" : "0 jour");
            JComponent daysBadge = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override public Dimension getPreferredSize() {
                    Graphics g = getGraphics();
                    int textW = 100;
                    if (g != null) {
                        FontMetrics fm = g.getFontMetrics(FontResource.get(3, 11.5f));
                        textW = fm.stringWidth(daysStr);
                    }
                    return new Dimension(textW + WDMUtils.getScaledInt(22), WDMUtils.getScaledInt(28));
                }
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    // Dégradé de la couleur d'état vers la couleur de survol
                    g2.setPaint(new GradientPaint(0, 0, toneF, getWidth(), 0, ColorResource.getAccentHover()));
                    Draw.fillRound(g2, toneF, 0, 0, getWidth(), getHeight(), r);
                    
                    g2.setFont(FontResource.get(3, 11.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    int tx = (getWidth() - fm.stringWidth(daysStr)) / 2;
                    int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                    g2.drawString(daysStr, tx, ty);
                    g2.dispose();
                }
            };
            heroTop.add(daysBadge, BorderLayout.EAST);
        } else if (state == LicenseManager.State.ACTIVE) {
            final String proStr = "PRO";
            // Fixed-size pill, since its text never changes.
            JComponent authBadge = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override public Dimension getPreferredSize() {
                    return new Dimension(WDMUtils.getScaledInt(52), WDMUtils.getScaledInt(26));
                }
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    Draw.fillRound(g2, ColorResource.getSuccess(), 0, 0, getWidth(), getHeight(), r);
                    g2.setFont(FontResource.get(3, 11.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    int tx = (getWidth() - fm.stringWidth(proStr)) / 2;
                    int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                    g2.drawString(proStr, tx, ty);
                    g2.dispose();
                }
            };
            heroTop.add(authBadge, BorderLayout.EAST);
        } else if (state == LicenseManager.State.NEEDS_ONLINE || state == LicenseManager.State.EXPIRED || state == LicenseManager.State.BLOCKED) {
            // For NEEDS_ONLINE the badge shows the grace days left only when offline verification
            // is required; EXPIRED always shows the zero-days text.
            final String errStr;
            if (state == LicenseManager.State.NEEDS_ONLINE) {
                errStr = offline ? (days + " JOURS RESTANTS") : "SERVEUR INJOIGNABLE";
            } else if (state == LicenseManager.State.BLOCKED) {
                errStr = "BLOQUÉ";
            } else {
                errStr = "0 JOUR RESTANT";
            }
            JComponent errBadge = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override public Dimension getPreferredSize() {
                    Graphics g = getGraphics();
                    int textW = 120;
                    if (g != null) {
                        FontMetrics fm = g.getFontMetrics(FontResource.get(3, 10.5f));
                        textW = fm.stringWidth(errStr);
                    }
                    return new Dimension(textW + WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(26));
                }
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                    double r = getHeight() / 2.0;
                    Draw.fillRound(g2, ColorResource.getDanger(), 0, 0, getWidth(), getHeight(), r);
                    g2.setFont(FontResource.get(3, 10.5f));
                    g2.setColor(Color.WHITE);
                    FontMetrics fm = g2.getFontMetrics();
                    int tx = (getWidth() - fm.stringWidth(errStr)) / 2;
                    int ty = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
                    g2.drawString(errStr, tx, ty);
                    g2.dispose();
                }
            };
            heroTop.add(errBadge, BorderLayout.EAST);
        }
        heroTop.setAlignmentX(Component.LEFT_ALIGNMENT);
        hero.add(heroTop);

        // Barre de progression de l'essai
        if (state == LicenseManager.State.TRIAL) {
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(16)));
            
            JPanel progressLabels = new JPanel(new BorderLayout());
            progressLabels.setOpaque(false);
            // The total is at least 14 but grows to the days left when that is larger, so the
            // ratio below never exceeds one.
            int trialTotal = Math.max(14, days);
            TLabel tLeft = new TLabel("Progression de l’essai (" + trialTotal + " jours)", FontResource.getSmallFont(), TLabel.Tone.MUTED);
            TLabel tRight = new TLabel(days + " / " + trialTotal + " jours restants", FontResource.getSmallMediumFont(), TLabel.Tone.TEXT);
            progressLabels.add(tLeft, BorderLayout.WEST);
            progressLabels.add(tRight, BorderLayout.EAST);
            progressLabels.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(progressLabels);
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(6)));
            
            // Clamped to 0..trialTotal so a negative day count draws an empty bar rather than a
            // negative width.
            final int left = Math.min(trialTotal, Math.max(0, days));
            JComponent bar = new JComponent() {
                private static final long serialVersionUID = 1L;
                @Override public Dimension getPreferredSize() { return new Dimension(WDMUtils.getScaledInt(300), WDMUtils.getScaledInt(10)); }
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                    int w = getWidth(), h = getHeight();
                    double r = h / 2.0;
                    // Piste de fond
                    Draw.fillRound(g2, ColorResource.alpha(ColorResource.getSurface2(), ColorResource.isDarkTheme() ? 240 : 255), 0, 0, w, h, r);
                    Draw.borderRound(g2, ColorResource.alpha(ColorResource.getBorderStrong(), 100), 0, 0, w, h, r);
                    
                    // Remplissage avec dégradé dynamique
                    int fillW = Math.max(h, (int) (w * ((double) left / trialTotal)));
                    g2.setPaint(new GradientPaint(0, 0, toneF, fillW, 0, new Color(0x8B5CF6)));
                    Shape fill = Draw.rr(0, 0, fillW, h, r);
                    g2.fill(fill);
                    g2.dispose();
                }
            };
            // Unbounded width with a fixed height lets the vertical BoxLayout stretch the bar
            // across the card without making it taller.
            bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(10)));
            bar.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(bar);

            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(14)));
            JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0)); chips.setOpaque(false);
            chips.add(chip("Vitesse x10", "bolt", toneF));
            chips.add(chip("Capture 4K / 8K", "video", toneF));
            chips.add(chip("Conversions illimitées", "convert", toneF));
            chips.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(chips);
        } else if (state == LicenseManager.State.ACTIVE) {
            // Ligne secondaire : date de fin et avantages
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(10)));
            TLabel s = new TLabel(sub2, FontResource.getNormalFont(), TLabel.Tone.MUTED);
            s.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(s);
            
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(12)));
            JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0)); chips.setOpaque(false);
            chips.add(chip("Modules Pro actifs", "check-circle", toneF));
            chips.add(chip("Mises à jour incluses", "refresh", toneF));
            chips.add(chip("Appareil certifié (" + device + ")", "shield", toneF));
            chips.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(chips);
        } else if (!sub2.isEmpty()) {
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(10)));
            // Wrapping the text in HTML with a fixed body width makes the label wrap long messages
            // at 440 scaled px instead of widening the card.
            TLabel s = new TLabel("<html><body style='width:" + WDMUtils.getScaledInt(440) + "px'>" + sub2 + "</body></html>", FontResource.getNormalFont(), TLabel.Tone.MUTED);
            s.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(s);
            
            hero.add(Box.createVerticalStrut(WDMUtils.getScaledInt(12)));
            JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(8), 0)); chips.setOpaque(false);
            // The offline flag is tested before the state, so whenever it is set these grace chips
            // are shown, even for EXPIRED or BLOCKED.
            if (offline) {
                chips.add(chip((sub ? "Abonnement : " : "Essai : ") + days + " j restants", "clock", toneF));
                chips.add(chip("Machine : " + device, "shield", toneF));
                chips.add(chip("Vérification en ligne requise", "refresh", toneF));
            } else if (state == LicenseManager.State.EXPIRED) {
                chips.add(chip((sub ? "Abonnement terminé (0 j)" : "Essai terminé (0 j)"), "clock", toneF));
                chips.add(chip("Machine : " + device, "shield", toneF));
                // An error from the last check adds an unreachable-server chip to the expired
                // chips.
                if (!mgr.getLastError().isEmpty()) {
                    chips.add(chip("Serveur injoignable", "alert", toneF));
                }
            } else {
                chips.add(chip("Machine : " + device, "shield", toneF));
                chips.add(chip(mgr.isCertificateError() ? "Certificat TLS rejeté" : "Serveur injoignable", "alert", toneF));
            }
            chips.setAlignmentX(Component.LEFT_ALIGNMENT);
            hero.add(chips);
        }
        
        hero.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at the preferred height so BoxLayout widens the card but never stretches
        // it vertically; the same pattern is used for every card below.
        hero.setMaximumSize(new Dimension(Integer.MAX_VALUE, hero.getPreferredSize().height));
        body.add(hero);

        // ---------- Carte d'abonnement (non active) ----------
        if (state != LicenseManager.State.ACTIVE && !(sub && days > 0)) {
            body.add(Box.createVerticalStrut(WDMUtils.getScaledInt(16)));
            RoundPanel payCard = new RoundPanel(new BorderLayout(0, WDMUtils.getScaledInt(12)), RoundPanel.Tone.SURFACE, 16, true);
            payCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(20)));
            
            JPanel headerRow = new JPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0));
            headerRow.setOpaque(false);
            
            JLabel starIc = new JLabel(Icons.colored("star", WDMUtils.getScaledInt(22), new Color(0xF59E0B)));
            headerRow.add(starIc, BorderLayout.WEST);
            
            JPanel headerText = new JPanel();
            headerText.setOpaque(false);
            headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
            TLabel payTitle = new TLabel("Passer à la version complète WDM Pro", FontResource.get(2, 15f), TLabel.Tone.TEXT);
            TLabel paySub = new TLabel("Débloquez les téléchargements sans restriction et profitez de toutes les mises à jour.", FontResource.getSmallFont(), TLabel.Tone.MUTED);
            payTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            paySub.setAlignmentX(Component.LEFT_ALIGNMENT);
            headerText.add(payTitle);
            headerText.add(Box.createVerticalStrut(WDMUtils.getScaledInt(2)));
            headerText.add(paySub);
            headerRow.add(headerText, BorderLayout.CENTER);
            payCard.add(headerRow, BorderLayout.NORTH);
            
            // The button label is a resource format string filled with the formatted price;
            // clicking it opens the subscribe URL from the license config.
            JButton payBtn = new JButton(String.format(StringResource.get("LIC_SUBSCRIBE"), money(mgr.getPriceCents(), mgr.getCurrency())), Icons.colored("star", WDMUtils.getScaledInt(17), Color.WHITE));
            payBtn.putClientProperty("wdm.variant", "primary"); payBtn.setFont(FontResource.get(2, 14f));
            payBtn.setPreferredSize(new Dimension(WDMUtils.getScaledInt(200), WDMUtils.getScaledInt(42)));
            payBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { WDMUtils.browseURL(LicenseConfig.subscribeUrl()); } });
            payCard.add(payBtn, BorderLayout.CENTER);
            
            JLabel noteLbl = new JLabel("Paiement 100% sécurisé via Stripe • Sans engagement, annulable à tout moment");
            noteLbl.setFont(FontResource.getSmallFont()); noteLbl.setForeground(ColorResource.getFaint());
            noteLbl.setHorizontalAlignment(SwingConstants.CENTER);
            payCard.add(noteLbl, BorderLayout.SOUTH);
            
            payCard.setAlignmentX(Component.LEFT_ALIGNMENT);
            payCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, payCard.getPreferredSize().height));
            body.add(payCard);
        }

        // ---------- Carte d'activation ----------
        body.add(Box.createVerticalStrut(WDMUtils.getScaledInt(16)));
        RoundPanel keyCard = new RoundPanel(new BorderLayout(), RoundPanel.Tone.SURFACE, 16, true);
        keyCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(18), WDMUtils.getScaledInt(20), WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(20)));
        
        JPanel keyBox = new JPanel(); keyBox.setOpaque(false);
        keyBox.setLayout(new BoxLayout(keyBox, BoxLayout.Y_AXIS));
        
        JPanel hdr = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(6), 0)); hdr.setOpaque(false);
        hdr.add(new JLabel(Icons.colored("lock", WDMUtils.getScaledInt(15), ColorResource.getMuted())));
        TLabel lk = new TLabel(StringResource.get("LIC_KEY"), FontResource.get(2, 14.5f), TLabel.Tone.TEXT);
        hdr.add(lk);
        hdr.setAlignmentX(Component.LEFT_ALIGNMENT);
        keyBox.add(hdr);

        TLabel lkSub = new TLabel("Entrez votre clé de licence reçue par email pour activer WDM sur cet appareil.", FontResource.getSmallFont(), TLabel.Tone.MUTED);
        lkSub.setAlignmentX(Component.LEFT_ALIGNMENT);
        lkSub.setBorder(new EmptyBorder(WDMUtils.getScaledInt(3), 0, WDMUtils.getScaledInt(10), 0));
        keyBox.add(lkSub);

        JPanel row = new JPanel(new BorderLayout(WDMUtils.getScaledInt(10), 0));
        row.setOpaque(false);
        txtKey = new JTextField();
        // Placeholder and leading icon are passed as client properties for the field's UI to draw;
        // the wide left inset leaves room for that icon.
        txtKey.putClientProperty("wdm.placeholder", "WDM-XXXX-XXXX-XXXX-XXXX");
        txtKey.putClientProperty("wdm.leadingIcon", "lock");
        txtKey.setFont(FontResource.get(1, 13.5f)); 
        txtKey.setBorder(new EmptyBorder(8, WDMUtils.getScaledInt(38), 8, WDMUtils.getScaledInt(12)));
        txtKey.setPreferredSize(new Dimension(WDMUtils.getScaledInt(120), WDMUtils.getScaledInt(42)));
        txtKey.setMinimumSize(new Dimension(WDMUtils.getScaledInt(60), WDMUtils.getScaledInt(42)));
        
        btnActivate = new JButton(StringResource.get("LIC_ACTIVATE"), Icons.colored("check-circle", WDMUtils.getScaledInt(15), Color.WHITE));
        btnActivate.putClientProperty("wdm.variant", "primary");
        btnActivate.setPreferredSize(new Dimension(WDMUtils.getScaledInt(110), WDMUtils.getScaledInt(42)));
        // The button and the Enter key in the field both go through activate, which holds the busy
        // guard.
        btnActivate.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { activate(); } });
        txtKey.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { activate(); } });
        
        row.add(txtKey, BorderLayout.CENTER);
        row.add(btnActivate, BorderLayout.EAST);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, WDMUtils.getScaledInt(42)));
        keyBox.add(row);

        // Starts as a single space so the label keeps its line height before any message is set.
        lblMessage = new TLabel(" ", FontResource.getNormalFont(), TLabel.Tone.MUTED);
        lblMessage.setAlignmentX(Component.LEFT_ALIGNMENT);
        lblMessage.setBorder(new EmptyBorder(WDMUtils.getScaledInt(8), WDMUtils.getScaledInt(2), 0, 0));
        // An error from the last check is mapped to a "LIC_ERR_" resource key; when the lookup
        // returns the key itself, the code treats the entry as missing and falls back to the
        // offline message.
        if (!mgr.getLastError().isEmpty()) {
            String code = mgr.getErrorCode();
            String key = "LIC_ERR_" + code;
            String translated = StringResource.get(key);
            if (translated.equals(key)) {
                translated = StringResource.get("LIC_ERR_offline");
            }
            setMessage(translated, true);
        }
        keyBox.add(lblMessage);
        keyCard.add(keyBox, BorderLayout.CENTER);
        keyCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        keyCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, keyCard.getPreferredSize().height));
        body.add(keyCard);

        // ---------- Pied de page / Appareil ----------
        body.add(Box.createVerticalStrut(WDMUtils.getScaledInt(16)));
        RoundPanel footerCard = new RoundPanel(new BorderLayout(WDMUtils.getScaledInt(12), 0), RoundPanel.Tone.SURFACE2, 14, true);
        footerCard.setBorder(new EmptyBorder(WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(16), WDMUtils.getScaledInt(12), WDMUtils.getScaledInt(16)));
        
        JPanel footLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, WDMUtils.getScaledInt(6), 0)); footLeft.setOpaque(false);
        footLeft.add(new JLabel(Icons.colored("server", WDMUtils.getScaledInt(14), ColorResource.getFaint())));
        // Read again here and captured as final so the copy action keeps the id from this render.
        final String devId = mgr.deviceShortId();
        TLabel dev = new TLabel(String.format(StringResource.get("LIC_DEVICE"), devId), FontResource.getSmallMediumFont(), TLabel.Tone.MUTED);
        footLeft.add(dev);
        
        final JButton btnCopy = new JButton("Copier", Icons.muted("copy", WDMUtils.getScaledInt(13)));
        btnCopy.putClientProperty("wdm.variant", "ghost");
        btnCopy.setFont(FontResource.getSmallFont());
        btnCopy.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any failure while copying is swallowed before the text changes, so the button
                // keeps its "copy" label.
                try {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(devId), null);
                    btnCopy.setText("Copié !");
                    // One-shot Swing timer that restores the label after 2000 ms on the event
                    // thread.
                    Timer timer = new Timer(2000, new ActionListener() {
                        public void actionPerformed(ActionEvent e2) { btnCopy.setText("Copier"); }
                    });
                    timer.setRepeats(false);
                    timer.start();
                } catch (Throwable t) {}
            }
        });
        footLeft.add(btnCopy);
        footerCard.add(footLeft, BorderLayout.WEST);
        
        JPanel footRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, WDMUtils.getScaledInt(6), 0)); footRight.setOpaque(false);
        JButton refresh = new JButton(StringResource.get("LIC_REFRESH"), Icons.muted("refresh", WDMUtils.getScaledInt(15)));
        refresh.putClientProperty("wdm.variant", "ghost");
        // Shows the checking text on the current label at once; the callback re-renders, which
        // replaces that label with a new one.
        refresh.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { setMessage(StringResource.get("LIC_CHECKING"), false); LicenseManager.get().refreshAsync(new Runnable() { public void run() { render(); } }); } });
        footRight.add(refresh);
        
        // Deactivation is offered only in the ACTIVE state and re-renders at once after the call
        // returns.
        if (state == LicenseManager.State.ACTIVE) {
            JButton un = new JButton(StringResource.get("LIC_DEACTIVATE"));
            un.putClientProperty("wdm.variant", "ghost-danger");
            un.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { LicenseManager.get().deactivate(); render(); } });
            footRight.add(un);
        }
        footerCard.add(footRight, BorderLayout.EAST);
        footerCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        footerCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, footerCard.getPreferredSize().height));
        body.add(footerCard);

        // The body sits in the NORTH slot so it keeps its preferred height at the top instead of
        // filling the viewport.
        JPanel host = new ScrollHost();
        host.add(body, BorderLayout.NORTH);
        // jsp comes from the Page parent; replacing its view needs revalidate and repaint for the
        // new content to be laid out and drawn.
        jsp.setViewportView(host);
        jsp.revalidate(); jsp.repaint();
    }

    /**
     * Builds a pill with an optional coloured icon on the left and text in the centre; the
     * background and border use the text colour at low alpha, a little stronger on dark themes, so
     * chips read on both themes.
     */
    private static JComponent chip(String text, final String icon, final Color tone) {
        JPanel chipPanel = new JPanel(new BorderLayout(WDMUtils.getScaledInt(6), 0)) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Draw.aa((Graphics2D) g.create());
                boolean isDark = ColorResource.isDarkTheme();
                Color chipBg = ColorResource.alpha(ColorResource.getText(), isDark ? 16 : 10);
                Color chipBorder = ColorResource.alpha(ColorResource.getText(), isDark ? 32 : 22);
                double r = getHeight() / 2.0;
                Draw.fillRound(g2, chipBg, 0, 0, getWidth(), getHeight(), r);
                Draw.borderRound(g2, chipBorder, 0, 0, getWidth(), getHeight(), r);
                g2.dispose();
            }
        };
        chipPanel.setOpaque(false);
        chipPanel.setBorder(new EmptyBorder(
            WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(10), 
            WDMUtils.getScaledInt(4), WDMUtils.getScaledInt(10)));
        // A null icon yields a text-only chip.
        if (icon != null) { JLabel l = new JLabel(Icons.colored(icon, WDMUtils.getScaledInt(13), tone)); chipPanel.add(l, BorderLayout.WEST); }
        JLabel tt = new JLabel(text);
        tt.setFont(FontResource.getSmallMediumFont());
        tt.setForeground(ColorResource.getText());
        chipPanel.add(tt, BorderLayout.CENTER);
        return chipPanel;
    }

    /** Hôte de scroll se calant sur la largeur du viewport. */
    private static class ScrollHost extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;
        ScrollHost() { super(new BorderLayout()); setOpaque(false); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * Scroll steps are 16 scaled px per unit and 80 per block, whatever the direction or
         * orientation.
         */
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return WDMUtils.getScaledInt(16); }
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return WDMUtils.getScaledInt(80); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Takes seconds since the epoch, multiplies by 1000 for the millisecond Date constructor and
     * formats in the default locale's medium date style.
     */
    private static String date(long epochSeconds) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epochSeconds * 1000L));
    }

    /**
     * Error messages use the danger tone and all others the muted tone; it does nothing while no
     * label exists.
     */
    private void setMessage(String text, boolean error) {
        if (lblMessage != null) { lblMessage.setText(text); lblMessage.setTone(error ? TLabel.Tone.DANGER : TLabel.Tone.MUTED); }
    }

    /**
     * Ignores clicks while a call is in flight and ignores a key that is empty after trimming,
     * without showing a message.
     */
    private void activate() {
        if (busy) return;
        final String key = txtKey.getText().trim();
        if (key.isEmpty()) {
            return;
        }
        // Disables the button and shows the checking text before starting the thread, so the user
        // sees the pending state at once.
        busy = true; btnActivate.setEnabled(false); setMessage(StringResource.get("LIC_CHECKING"), false);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The manager's activate returns null on success and otherwise an error code,
                // which is mapped to a "LIC_ERR_" resource key.
                final String err = LicenseManager.get().activate(key);
                // Back on the Swing thread: on success it re-renders first and only then sets the
                // OK message, because render replaces the label; on failure it re-enables the
                // button and falls back to the generic message when no entry exists for the code.
                SwingUtilities.invokeLater(new Runnable() { public void run() { busy = false; if (err == null) { render(); setMessage(StringResource.get("LIC_OK"), false); } else { btnActivate.setEnabled(true); String keyS="LIC_ERR_"+err; String msg=StringResource.get(keyS); setMessage(msg.equals(keyS) ? StringResource.get("LIC_ERR_generic") : msg, true); } } });
            }
        }, "wdm-license-activate");
        // A daemon thread does not keep the JVM alive if the application exits during activation.
        t.setDaemon(true); t.start();
    }
}
