/*
 * Writes every notice to the log first, then shows it as a tray balloon. One shared tray icon is
 * created and added on first use. The method is synchronized, so concurrent first calls cannot
 * create two icons.
 */
package wdm.ui.components;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import wdm.ui.res.ImageResource;
import wdm.util.Logger;

/** Notices shown in the system tray when there is one, else written to the log. */
public class TrayHandler {

    private static TrayIcon icon;

    public static synchronized void showNotification(String title, String text) {
        Logger.log(title + ": " + text);
        try {
            // Headless or tray-less systems stop here, after the log line.
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return;
            if (icon == null) {
                Image img = ImageResource.getImage("icon.png");
                // Without the image, a blank transparent 16 by 16 image is used.
                icon = new TrayIcon(img != null ? img : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "WDM");
                icon.setImageAutoSize(true);
                SystemTray.getSystemTray().add(icon);
            }
            icon.displayMessage(title, text, TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            // Any failure, for example the tray refusing the icon, is logged and the balloon is
            // not shown.
            Logger.log(e);
        }
    }
}
