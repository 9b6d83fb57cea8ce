/*
 * Probed media details: resolution, duration, thumbnail and audio-only flag.
 */
package wdm.mediaconversion;

import javax.swing.ImageIcon;

public class MediaFormatInfo {
    public String resolution;
    public String duration;
    public ImageIcon thumbnail;
    public boolean audioOnly;
}
