/*
 * Builds modal, undecorated Swing dialogs that stand in for the JOptionPane message, confirm,
 * option and input helpers. Each public method turns its option type or option array into button
 * labels and passes them to the private show method. That method moves onto the event dispatch
 * thread if needed and lays out a white card with an accent strip, title, message and button row.
 * It blocks while the dialog is visible and returns the clicked button's index, or -1 if the
 * dialog closes any other way. The public methods then map that index to a JOptionPane code, an
 * option index or the typed text.
 */
package wdm.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import wdm.ui.design.TLabel;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.WDMUtils;

/**
 * Styled drop-in replacements for {@code JOptionPane}. This class exposes the same
 * signatures as the JOptionPane static helpers, so the calls compile unchanged after
 * swapping the import. A shared dialog method keeps every prompt visually identical.
 *
 * <p>Each button is wide enough to show its full label (measured from its preferred
 * size), and the colored accent strip marks the message type so the kinds of message
 * read at a glance.
 */
public final class Dialogs {

    private Dialogs() {
        // static helpers only
    }

    // ---- same signatures as the javax.swing.JOptionPane statics they replace ----

    public static void showMessageDialog(Component parent, Object message) {
        // The title defaults to "WDM" and the message type to information, so the accent strip
        // uses the brand accent color.
        showMessageDialog(parent, message, "WDM", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        // The single OK button is index 0, and the return value is discarded, so closing with
        // Escape and clicking OK behave the same.
        show(parent, message, title, messageType, new String[] { StringResource.get("MB_OK") }, 0, null);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
        // With no message type given, the question type is used, which accentFor maps to the
        // default accent color.
        return showConfirmDialog(parent, message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
        int[] values;
        String[] options;

        // The values array is kept parallel to the labels, so a button index maps directly to its
        // JOptionPane code. Any unknown option type falls through to a lone OK button.
        switch (optionType) {
            case JOptionPane.YES_NO_OPTION:
                values = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
                options = new String[] { StringResource.get("MB_YES"), StringResource.get("MB_NO") };
                break;
            case JOptionPane.YES_NO_CANCEL_OPTION:
                values = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION };
                options = new String[] { StringResource.get("MB_YES"), StringResource.get("MB_NO"), StringResource.get("CANCEL") };
                break;
            case JOptionPane.OK_CANCEL_OPTION:
                values = new int[] { JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION };
                options = new String[] { StringResource.get("MB_OK"), StringResource.get("CANCEL") };
                break;
            case JOptionPane.DEFAULT_OPTION:
            default:
                values = new int[] { JOptionPane.OK_OPTION };
                options = new String[] { StringResource.get("MB_OK") };
                break;
        }

        int selected = show(parent, message, title, messageType, options, 0, null);
        // An index of -1 (Escape, or an interrupted wait in show) becomes CLOSED_OPTION. Otherwise
        // the parallel array translates it: with YES_NO_OPTION, clicking the second button (index
        // 1) returns NO_OPTION.
        return selected < 0 ? JOptionPane.CLOSED_OPTION : values[selected];
    }

    public static int showOptionDialog(Component parent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Icon icon,
            Object[] options,
            Object initialValue) {
        // With no custom options this falls back to the standard button sets, and DEFAULT_OPTION
        // is upgraded to OK/Cancel so the user can still decline.
        if (options == null || options.length == 0) {
            return showConfirmDialog(parent, message, title, optionType == JOptionPane.DEFAULT_OPTION
                    ? JOptionPane.OK_CANCEL_OPTION : optionType, messageType);
        }

        String[] labels = new String[options.length];
        int initial = 0;
        for (int i = 0; i < options.length; i++) {
            // A null option is labeled "null" by String.valueOf but can never match initialValue.
            // If several options equal initialValue, the last one wins. If none match, the first
            // button stays the initial one.
            labels[i] = String.valueOf(options[i]);
            if (options[i] != null && options[i].equals(initialValue)) {
                initial = i;
            }
        }

        // The raw button index is returned, or -1 when closed, which matches CLOSED_OPTION.
        return show(parent, message, title, messageType, labels, initial, null);
    }

    public static String showInputDialog(Component parent, Object message, String title, int messageType) {
        JTextField field = new JTextField();
        field.setFont(FontResource.getBigFont());
        field.setBackground(Color.WHITE);
        field.setForeground(new Color(0x12141C));
        field.setCaretColor(new Color(0x12141C));

        JPanel body = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(8)));
        body.setOpaque(false);
        body.add(messageComponent(message), BorderLayout.NORTH);
        body.add(field, BorderLayout.CENTER);

        // The body is already a Component, so messageComponent returns it unchanged. The text
        // field is passed as the focus target so typing can start at once.
        int selected = show(parent, body, title, messageType,
                new String[] { StringResource.get("MB_OK"), StringResource.get("CANCEL") }, 0, field);
        // Only OK (index 0) yields the text. Cancel and Escape both give null, and an empty field
        // gives an empty string.
        return selected == 0 ? field.getText() : null;
    }

    // ---- internals ----

    private static Component messageComponent(Object message) {
        // Any Component is shown as-is, so callers such as showInputDialog can supply their own
        // layout.
        if (message instanceof Component) {
            return (Component) message;
        }

        /**
         * Plain text is rendered by a wrapping text area in a scroller with a capped
         * height, so a long message is readable in full (scrolling) rather than growing
         * the dialog without limit.
         */
        JTextArea text = new JTextArea(String.valueOf(message));
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setBorder(null);
        text.setForeground(new Color(0x1F2430));
        text.setFont(FontResource.getBigFont());

        int w = WDMUtils.getScaledInt(400);
        // Giving the text area a fixed width before asking for its preferred size makes the
        // wrapped line count drive the height. If wrapping needs, say, 500 units of height, the
        // cap keeps the viewport at 260 and the rest scrolls.
        text.setSize(new Dimension(w, 10));
        int h = Math.min(text.getPreferredSize().height, WDMUtils.getScaledInt(260));

        JScrollPane sp = new JScrollPane(text);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setPreferredSize(new Dimension(w, h));
        return sp;
    }

    /**
     * Maps the message type to the color of the accent strip: plain to the strong border
     * color, error to danger, warning to the warning color, everything else to the
     * brand accent.
     */
    private static Color accentFor(int messageType) {
        switch (messageType) {
            case JOptionPane.PLAIN_MESSAGE:
                return ColorResource.getBorderStrong();
            case JOptionPane.ERROR_MESSAGE:
                return ColorResource.getDanger();
            case JOptionPane.WARNING_MESSAGE:
                return ColorResource.getWarning();
            default:
                return ColorResource.getAccent();
        }
    }

    private static int show(Component parent,
            Object message,
            String title,
            int messageType,
            String[] options,
            int initial,
            JComponent initialFocus) {
        // Swing components must be built on the event dispatch thread, so a caller on another
        // thread re-enters this same method there. It waits for the result, which the one-element
        // array carries out of the lambda.
        if (!SwingUtilities.isEventDispatchThread()) {
            final int[] result = { -1 };
            try {
                SwingUtilities.invokeAndWait(() -> result[0] = show(
                        parent, message, title, messageType, options, initial, initialFocus));
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and -1 is returned as if the dialog had been
                // closed.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // An exception thrown while building or showing the dialog is rethrown unchecked
                // with its original cause.
                throw new RuntimeException(e.getCause());
            }
            return result[0];
        }

        // A parent that is already a Window owns the dialog directly; otherwise its enclosing
        // window does. A null owner makes setLocationRelativeTo center the dialog on the screen.
        Window owner = parent == null
                ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final JDialog dlg = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        // Without decorations there is no native title bar or close box, so the title is drawn by
        // lblTitle below, and the dialog closes only through a button or Escape.
        dlg.setUndecorated(true);
        // This stays -1 unless a button listener stores its index, which is how Escape-close is
        // told apart from a click.
        final int[] result = { -1 };
        final Color accent = accentFor(messageType);

        JPanel card = new JPanel(new BorderLayout(0, WDMUtils.getScaledInt(14))) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(accent);
                // The strip is painted after the normal background so it stays on top, across the
                // full width at a height of 4 (scaled).
                g2.fillRect(0, 0, getWidth(), WDMUtils.getScaledInt(4));
                g2.dispose();
            }
        };
        card.setOpaque(true);
        card.setBackground(Color.WHITE);
        card.setBorder(new CompoundBorder(
                new LineBorder(new Color(0xC9CEE0), 1),
                new EmptyBorder(WDMUtils.getScaledInt(26), WDMUtils.getScaledInt(28), WDMUtils.getScaledInt(22),
                        WDMUtils.getScaledInt(28))));

        // FontResource.get(2, 19f) sets the title font, and a null title falls back to "WDM".
        TLabel lblTitle = new TLabel(title == null ? "WDM" : title,
                FontResource.get(2, 19f), null);
        lblTitle.setForeground(new Color(0x12141C));
        card.add(lblTitle, BorderLayout.NORTH);
        card.add(messageComponent(message), BorderLayout.CENTER);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setBorder(new EmptyBorder(WDMUtils.getScaledInt(6), 0, 0, 0));
        // The leading glue pushes the buttons to the right edge and always occupies slot 0.
        row.add(Box.createHorizontalGlue());

        JButton initialButton = null;
        // Built from last to first, each inserted right after the glue, so buttons end up in option order.
        for (int i = options.length - 1; i >= 0; i--) {
            final int index = i;
            JButton b = new JButton(options[i]);
            /** Sized to the measured label (+padding): wide enough to be legible, no fixed width. */
            b.setPreferredSize(new Dimension(
                    Math.max(WDMUtils.getScaledInt(100), b.getPreferredSize().width + WDMUtils.getScaledInt(24)),
                    WDMUtils.getScaledInt(38)));
            if (i == initial) {
                // Only the button at the initial index gets the "wdm.variant" client property and
                // becomes the default button.
                b.putClientProperty("wdm.variant", "primary");
                initialButton = b;
            } else {
                /*
                 * Secondary buttons get a neutral fill so they stand apart from
                 * the backdrop.
                 */
                b.setContentAreaFilled(true);
                b.setBackground(new Color(0xEEF0F6));
                b.setForeground(new Color(0x12141C));
            }
            // Recording the index before dispose matters, because dispose ends the modal wait in
            // setVisible and show then reads result.
            b.addActionListener(e -> { result[0] = index; dlg.dispose(); });
            // Inserting at slot 1 reverses the loop order. For two options: after i=1 the row is
            // [glue, strut, b1], and after i=0 it is [glue, b0, strut, b1]. Struts are added only
            // for i > 0, so none sits before the first button.
            row.add(b, 1);
            if (i > 0) {
                row.add(Box.createHorizontalStrut(WDMUtils.getScaledInt(10)), 1);
            }
        }
        card.add(row, BorderLayout.SOUTH);

        dlg.setContentPane(card);
        if (initialButton != null) {
            // Registering the default button lets Enter activate the initial option.
            dlg.getRootPane().setDefaultButton(initialButton);
        }
        // Escape disposes without touching result, so show returns -1.
        dlg.getRootPane().registerKeyboardAction(
                e -> dlg.dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dlg.pack();
        dlg.setLocationRelativeTo(owner);

        // Focus the input when there is one; otherwise the default button.
        JComponent toFocus = initialFocus != null ? initialFocus : initialButton;
        if (toFocus != null) {
            // The focus request is queued because setVisible blocks for a modal dialog. It runs
            // once the dialog is on screen, since the modal loop keeps dispatching events.
            SwingUtilities.invokeLater(toFocus::requestFocusInWindow);
        }
        dlg.setVisible(true);
        // This is reached only after the dialog is disposed, so result already holds the clicked
        // index or -1.
        return result[0];
    }
}
