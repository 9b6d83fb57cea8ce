/*
 * Helpers that let tests find, drive and photograph Swing windows from the test thread. Component
 * reads go through onEdt or run so they happen on the event dispatch thread, while clicks are
 * posted with invokeLater so a modal dialog they open does not block the caller. window and
 * waitFor poll every 100 ms, window for up to 30 s and waitFor for up to 60 s, and both fail the
 * test when time runs out. find and collect walk the component tree depth first and are called on
 * the event thread by the public methods.
 */
package wdm.ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Finding, driving and photographing Swing windows in tests (run under xvfb). */
public final class Ui {

    /**
     * No instances: every member is static.
     */
    private Ui() {
    }

    public static <T> T onEdt(Supplier<T> s) throws Exception {
        // On the event thread the supplier is called directly, since invokeAndWait throws an Error
        // when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) return s.get();
        AtomicReference<T> r = new AtomicReference<>();
        // The AtomicReference carries the value back to the calling thread; an exception from s
        // arrives wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        return r.get();
    }

    public static void run(Runnable r) throws Exception {
        // No event-thread check here, so calling run from the event thread throws; it waits until
        // r returns, so r must not open a modal dialog.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for a showing window of the type that matches. */
    public static <T extends Window> T window(Class<T> type, Predicate<T> match) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            T found = onEdt(() -> {
                // isShowing skips hidden and disposed windows; the first match in getWindows order
                // is returned.
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) return type.cast(w);
                }
                return null;
            });
            if (found != null) return found;
            Thread.sleep(100);
        }
        // fail throws, so nothing is returned; the return only keeps the method's type.
        return fail("no window " + type.getSimpleName());
    }

    /** A showing message box (Dialogs) with that title. */
    public static JDialog box(String title) throws Exception {
        // Any JDialog whose title is exactly equal matches.
        return window(JDialog.class, d -> title.equals(d.getTitle()));
    }

    public static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        // The root itself is not tested; each child is tested before its own children and the
        // first match wins, or null if none.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type, match);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the button with that text in the window (later on the event thread: it may open a modal box). */
    public static void click(Container root, String text) throws Exception {
        // If no button has that text, b is null and the method reference throws
        // NullPointerException at once.
        AbstractButton b = onEdt(() -> find(root, AbstractButton.class, x -> text.equals(x.getText())));
        // Returns before the click runs; callers wait on its effects with window, box or waitFor.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** All the text of the text components in the window. */
    public static String text(Container root) throws Exception {
        return onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            collect(root, sb);
            return sb.toString();
        });
    }

    private static void collect(Container root, StringBuilder sb) {
        for (Component c : root.getComponents()) {
            // Adds one line per text component or label, in tree order; a label with null text
            // adds "null".
            if (c instanceof javax.swing.text.JTextComponent) sb.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
            if (c instanceof javax.swing.JLabel) sb.append(((javax.swing.JLabel) c).getText()).append('\n');
            if (c instanceof Container) collect((Container) c, sb);
        }
    }

    /** Paints the window into target/shots/<name>.png (any painting error fails the test). */
    public static void shot(Window w, String name) throws Exception {
        run(() -> {
            try {
                // Sizes are raised to at least 1 because BufferedImage rejects a zero width or
                // height.
                BufferedImage img = new BufferedImage(Math.max(1, w.getWidth()), Math.max(1, w.getHeight()), BufferedImage.TYPE_INT_ARGB);
                w.paintAll(img.getGraphics());
                new File("target/shots").mkdirs();
                ImageIO.write(img, "png", new File("target/shots", name + ".png"));
            } catch (Exception e) {
                // The exception is wrapped so it leaves invokeAndWait as InvocationTargetException
                // and fails the test.
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits until the condition holds. */
    public static void waitFor(Supplier<Boolean> cond, String what) throws Exception {
        // The condition is checked on the event thread before the deadline is, so it is always
        // tried at least once.
        long end = System.currentTimeMillis() + 60_000;
        while (!onEdt(cond)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }
}
