/*
 * Draws a pill-shaped bar showing how far each download segment has got. setValues stores the
 * segment details and total length and asks for a repaint. paintComponent maps byte offsets to
 * pixels by the ratio of width to length and fills each segment's downloaded span with the accent
 * colour, clipped to the rounded track.
 */
package wdm.ui.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

import wdm.downloaders.SegmentDetails;
import wdm.downloaders.SegmentInfo;
import wdm.ui.design.Draw;
import wdm.ui.res.ColorResource;

public class SegmentPanel extends JComponent {

    private static final long serialVersionUID = -6537879808121349569L;
    private SegmentDetails segDet;
    private long length;

    public void setValues(SegmentDetails segDet, long length) {
        this.segDet = segDet;
        this.length = length;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        if (g == null) {
            return;
        }

        // rounded track; downloaded parts of each segment are filled with the
        // accent colour, clipped to the pill so the ends follow its radius
        Graphics2D g2 = Draw.aa((Graphics2D) g.create());
        int h = getHeight();
        double r = h / 2.0;

        g2.setColor(ColorResource.getSurfaceHover());
        g2.fill(Draw.rr(0, 0, getWidth(), h, r));

        // With no details, no chunks or a negative length, only the empty track is drawn.
        if (segDet == null || segDet.getChunkCount() < 1 || length < 0) {
            g2.dispose();
            return;
        }

        g2.setClip(Draw.rr(0, 0, getWidth(), h, r));
        g2.setPaint(ColorResource.getAccent());

        // Example: width 200 and length 1000 give a ratio of 0.2, so a chunk starting at 500 with
        // 250 downloaded fills x=100 to 151.
        float ratio = ((float) getWidth()) / ((float) length);
        ArrayList<SegmentInfo> list = segDet.getChunkUpdates();
        for (int i = 0; i < segDet.getChunkCount(); i++) {
            SegmentInfo info = list.get(i);
            int _start = (int) (info.getStart() * ratio);
            int _length = (int) (info.getLength() * ratio);
            int _dwnld = (int) (info.getDownloaded() * ratio);

            // Clamped so a chunk never paints past its own span into the next one.
            if (_dwnld > _length) {
                _dwnld = _length;
            }

            // The extra pixel covers gaps left by truncating to int.
            g2.fillRect(_start, 0, _dwnld + 1, h);
        }
        g2.dispose();
    }

}
