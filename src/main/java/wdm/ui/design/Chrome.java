/*
 * Builds the frame of an undecorated window: a root panel painted with the background colour and a
 * one-pixel strong border, a header with an optional logo, the title and small window buttons, and
 * a body panel for content. install marks the window undecorated, calls build, makes the root the
 * content pane and returns the Parts, so callers can fill body and reach the title and buttons.
 * Pressing and dragging on the header, title or logo moves the window through drag. stat stacks a
 * caption above a value for small info blocks.
 */
package wdm.ui.design;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.ImageResource;

/** Undecorated window chrome: a draggable header with logo, title and window buttons, plus a body panel. */
public final class Chrome {

    private Chrome() {}

    /**
     * Holds the built components in public fields so that callers can add content to body or
     * change the title after install; btnMin stays null when the window is not minimizable.
     */
    public static final class Parts {
        public JPanel root;
        public JPanel header;
        public JPanel body;
        public TLabel title;
        public JButton btnMin;
        public JButton btnClose;
    }

    public static Parts install(JFrame f, String title, boolean minimizable, ActionListener onClose) {
        // setUndecorated throws once the window is displayable, so install must run before the
        // frame is packed or shown.
        f.setUndecorated(true);
        // Minimising ORs ICONIFIED into the current extended state, so a maximized flag is kept
        // rather than replaced.
        Parts p = build(f, title, minimizable, onClose, () -> f.setExtendedState(f.getExtendedState() | Frame.ICONIFIED));
        f.setContentPane(p.root);
        return p;
    }

    public static Parts install(JDialog d, String title, ActionListener onClose) {
        d.setUndecorated(true);
        // Dialogs get no minimise button and no minimise action.
        Parts p = build(d, title, false, onClose, null);
        d.setContentPane(p.root);
        return p;
    }

    private static Parts build(Window w, String title, boolean minimizable, ActionListener onClose, Runnable minimize) {
        Parts p = new Parts();
        // Overriding paintComponent and paintBorder makes the root paint its own background and
        // one-pixel frame line instead of leaving them to the look and feel.
        p.root = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(ColorResource.getBg());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            @Override
            protected void paintBorder(Graphics g) {
                g.setColor(ColorResource.getBorderStrong());
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
        };
        p.root.setOpaque(true);
        // 1px inset that keeps the content clear of the hairline painted in paintBorder.
        p.root.setBorder(new EmptyBorder(1, 1, 1, 1));

        // Header: logo and title on the left, window buttons on the right.
        p.header = new JPanel(new BorderLayout(Draw.px(10), 0)) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                g.setColor(ColorResource.getBg());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        p.header.setOpaque(true);
        // The scaled insets are 8 top, 20 left, 4 bottom and 10 right, so the header's 20-pixel
        // left inset matches the body's left padding.
        p.header.setBorder(new EmptyBorder(Draw.px(8), Draw.px(20), Draw.px(4), Draw.px(10)));
        p.header.setPreferredSize(new Dimension(Draw.px(100), Draw.px(54)));

        p.title = new TLabel(title, FontResource.getTitleFont(), TLabel.Tone.TEXT);
        // This font replaces the title font passed to the constructor.
        p.title.setFont(FontResource.get(2, 17f));
        // App logo, scaled for the header height.
        java.awt.Image logoImg = ImageResource.getImage("icon.png");
        if (logoImg != null) {
            int ls = Draw.px(24);
            JLabel logo = new JLabel(new ImageIcon(logoImg.getScaledInstance(ls, ls, java.awt.Image.SCALE_SMOOTH)));
            logo.setBorder(new EmptyBorder(0, 0, 0, Draw.px(2)));
            p.header.add(logo, BorderLayout.WEST);
            // The logo, the title and the header each get drag listeners, so a press that lands on
            // any of them moves the window.
            drag(logo, w);
        }
        p.header.add(p.title, BorderLayout.CENTER);

        Box btns = Box.createHorizontalBox();
        if (minimizable) {
            p.btnMin = tiny("minus", "ghost");
            btns.add(p.btnMin);
            if (minimize != null) {
                p.btnMin.addActionListener(e -> minimize.run());
            }
        }
        p.btnClose = tiny("x", "ghost-danger");
        btns.add(p.btnClose);
        // With an onClose listener the caller decides what closing does and nothing is disposed
        // here; without one, the button disposes the window.
        if (onClose != null) {
            p.btnClose.addActionListener(onClose);
        } else {
            p.btnClose.addActionListener(e -> w.dispose());
        }
        p.header.add(btns, BorderLayout.EAST);
        drag(p.header, w);
        drag(p.title, w);

        p.body = new JPanel(new BorderLayout());
        p.body.setOpaque(false);
        p.body.setBorder(new EmptyBorder(Draw.px(4), Draw.px(20), Draw.px(20), Draw.px(20)));

        p.root.add(p.header, BorderLayout.NORTH);
        p.root.add(p.body, BorderLayout.CENTER);
        return p;
    }

    private static JButton tiny(String glyph, String variant) {
        JButton b = new JButton(Icons.muted(glyph, Draw.px(16)));
        b.putClientProperty("wdm.variant", variant);
        b.setMargin(new Insets(0, 0, 0, 0));
        // Preferred, minimum and maximum sizes are all set to 34 by 30 scaled pixels, so the
        // horizontal Box neither stretches nor shrinks the buttons.
        Dimension d = new Dimension(Draw.px(34), Draw.px(30));
        b.setPreferredSize(d);
        b.setMinimumSize(d);
        b.setMaximumSize(d);
        return b;
    }

    /** Make a component drag its window. */
    public static void drag(Component c, final Window w) {
        // Shared by both listeners: a press stores the cursor's offset from the window's top-left
        // corner, and each drag places the window so that offset stays the same. Example: a press
        // at screen (500, 300) with the window at (400, 250) gives an offset of (100, 50), and
        // dragging to (620, 340) moves the window to (520, 290).
        final int[] off = new int[2];
        c.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                off[0] = e.getXOnScreen() - w.getLocationOnScreen().x;
                off[1] = e.getYOnScreen() - w.getLocationOnScreen().y;
            }
        });
        c.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                w.setLocation(e.getXOnScreen() - off[0], e.getYOnScreen() - off[1]);
            }
        });
    }

    /** Builds a small caption/value stat pair. */
    public static JComponent stat(String caption, TLabel value) {
        // The caption gets the small font in the muted tone.
        return stat(new TLabel(caption, FontResource.getSmallFont(), TLabel.Tone.MUTED), value);
    }

    public static JComponent stat(TLabel caption, TLabel value) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Both parts are given LEFT alignment so the vertical BoxLayout lines them up on the left
        // edge.
        caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        value.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(caption);
        p.add(Box.createVerticalStrut(Draw.px(2)));
        p.add(value);
        return p;
    }
}
