package wdm.ui.res;

import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;

/** Images under /icons: the densest copy (xxhdpi, then xhdpi), else /icons/<name>; null when none. */
public class ImageResource {

    public static Image getImage(String name) {
        // The first folder that holds the name wins, even when that copy then fails to read.
        for (String dir : new String[] { "/icons/xxhdpi/", "/icons/xhdpi/", "/icons/" }) {
            URL url = ImageResource.class.getResource(dir + name);
            if (url == null) continue;
            try {
                return ImageIO.read(url);
            } catch (Exception e) {
                // A copy that exists but can't be read ends the search with null, and less dense
                // copies are not tried.
                return null;
            }
        }
        return null;
    }
}
