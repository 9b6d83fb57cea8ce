/*
 * Paints one download as a rounded card inside a JTable cell, reusing a single component for every
 * row. getTableCellRendererComponent copies the row's entry, selection, hover flag and current
 * speed into fields and returns this same instance, and Swing then calls paintComponent, which
 * reads those fields. Hover styling needs the table's "wdm.hoverRow" client property to hold the
 * hovered row index as an Integer, and the model supplies speed by entry id. A card holds a
 * category tile, a shortened file name, a state line, a progress bar and a right panel showing
 * percentage and speed/ETA, or a check mark once the state is 100.
 */
package wdm.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import wdm.DownloadEntry;
import wdm.ui.design.Draw;
import wdm.ui.design.Icons;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.ui.res.StringResource;
import wdm.util.FormatUtilities;

/**
 * Rich "card" row: rounded tile, name, meta, progress bar, and a state panel.
 */
public class DownloadCardRenderer extends JComponent implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final DownloadTableModel model;
	/**
	 * These fields are overwritten on every renderer call and describe only the row most recently
	 * prepared for painting.
	 */
	private DownloadEntry ent;
	private boolean selected;
	private boolean hover;
	private double speed;

	public DownloadCardRenderer(DownloadTableModel model) {
		this.model = model;
		setOpaque(false);
	}

	/**
	 * Static, so callers can size table rows without an instance.
	 */
	public static int rowHeight() {
		return Draw.px(92);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		ent = (DownloadEntry) value;
		selected = isSelected;
		// The null check comes before the unboxing cast; any non-Integer value stored under this
		// key would throw ClassCastException.
		hover = table.getClientProperty("wdm.hoverRow") != null
				&& ((Integer) table.getClientProperty("wdm.hoverRow")).intValue() == row;
		// Speed stays 0 for a null value, and paintComponent then draws nothing.
		speed = ent != null ? model.getSpeed(ent.getId()) : 0;
		return this;
	}

	public Dimension getPreferredSize() {
		return new Dimension(Draw.px(400), rowHeight());
	}

	/**
	 * A ".torrent" file name wins over the category code, and unknown codes fall back to "other";
	 * the key chooses the tile icon.
	 */
	static String kind(DownloadEntry ent) {
		if (ent.getFile() != null && ent.getFile().toLowerCase().endsWith(".torrent")) {
			return "torrent";
		}
		switch (ent.getCategory()) {
			case 10: return "document";
			case 20: return "program";
			case 30: return "video";
			case 40: return "music";
			case 50: return "archive";
			case 70: return "torrent";
			default: return "other";
		}
	}

	/**
	 * Any state not listed, including 110, gets the downloading colour, matching stateText.
	 */
	private Color stateColor() {
		switch (ent.getState()) {
			case 100: return ColorResource.getSuccess();
			case 130: return ColorResource.getWarning();
			case 140: return ColorResource.getDanger();
			case 910: return ColorResource.getInfo();
			default: return ColorResource.getAccentText();
		}
	}

	private String stateText() {
		switch (ent.getState()) {
			case 100: return StringResource.get("STAT_FINISHED");
			case 130: return StringResource.get("STAT_PAUSED");
			case 140: return StringResource.get("STAT_FAILED");
			case 910: return StringResource.get("STAT_ASSEMBLING");
			default: return StringResource.get("STAT_DOWNLOADING");
		}
	}

	/**
	 * 59 gives "59 s", 125 gives "2 min", and 3725 gives m=62, h=1, so "1 h 02"; negatives give
	 * "", which the caller skips.
	 */
	static String eta(long seconds) {
		if (seconds < 0) return "";
		if (seconds < 60) return seconds + " s";
		long m = seconds / 60;
		if (m < 60) return m + " min";
		long h = m / 60;
		return h + " h " + String.format("%02d", m % 60);
	}

	protected void paintComponent(Graphics g) {
		if (ent == null) {
			return;
		}
		// Drawing goes to a copy, so font, colour and antialiasing changes stay out of the table's
		// Graphics; the copy is disposed at the end.
		Graphics2D g2 = Draw.aa((Graphics2D)g.create());
		int W = getWidth();
		int H = getHeight();

		// Card background.
		int mx = Draw.px(20), my = Draw.px(5);
		int x = mx, y = my, w = W - mx * 2, h = H - my * 2;
		double r = Draw.px(14);
		Color fill = selected ? ColorResource.getAccentSoft()
				: hover ? ColorResource.getSurfaceHover() : ColorResource.getSurface();
		Draw.fillRound(g2, fill, x, y, w, h, r);
		Draw.borderRound(g2, selected ? ColorResource.getAccent() : ColorResource.getBorderColor(), x, y, w, h, r);

		// Tile icon.
		int pad = Draw.px(16);
		int tile = Draw.px(48);
		Icon ic = Icons.tile(kind(ent), tile);
		ic.paintIcon(this, g2, x + pad, y + (h - tile) / 2);

		// Text column.
		int tx = x + pad + tile + Draw.px(16);
		boolean finished = ent.getState() == 100;
		// Finished rows reserve a narrower right panel because it holds only the check icon.
		int rightW = Draw.px(finished ? 120 : 150);
		int textRight = x + w - pad - rightW;

		g2.setFont(FontResource.getItemFont());
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(ColorResource.getText());
		int ty = y + Draw.px(14) + fm.getAscent();
		g2.drawString(ellipsize(ent.getFile(), fm, textRight - tx), tx, ty);

		// State pill row.
		g2.setFont(FontResource.getSmallFont());
		FontMetrics sm = g2.getFontMetrics();
		int sy = ty + Draw.px(8) + sm.getAscent();
		int cx = tx;
		Color sc = stateColor();
		int dot = Draw.px(8);
		g2.setColor(sc);
		// Centres the dot on the middle of the small font's ascent, one scaled pixel lower.
		g2.fillOval(cx, sy - sm.getAscent() / 2 - dot / 2 + Draw.px(1), dot, dot);
		cx += dot + Draw.px(7);
		g2.setColor(ColorResource.getMuted());
		StringBuilder sb = new StringBuilder(stateText());
		// With a known size an active row reads like "Downloading · 3 MB / 10 MB", while a
		// finished row shows only the total; with no size, the downloaded amount appears only
		// while active.
		if (ent.getSize() > 0) {
			sb.append("  ·  ");
			if (!finished) {
				sb.append(wdm.util.FormatUtilities.formatSize(ent.getDownloaded())).append(" / ");
			}
			sb.append(wdm.util.FormatUtilities.formatSize(ent.getSize()));
		} else if (ent.getDownloaded() > 0 && !finished) {
			sb.append("  ·  ").append(wdm.util.FormatUtilities.formatSize(ent.getDownloaded()));
		}
		if (ent.getDateStr() != null && finished) {
			sb.append("  ·  ").append(ent.getDateStr());
		}
		g2.drawString(ellipsize(sb.toString(), sm, textRight - cx), cx, sy);

		// Progress bar (active downloads only — finished rows show no bar).
		if (!finished) {
			int bh = Draw.px(6);
			int by = y + h - Draw.px(16) - bh;
			int bw = textRight - tx;
			Draw.fillRound(g2, ColorResource.getSurfaceHover(), tx, by, bw, bh, bh / 2.0);
			// Progress is clamped to 0..100, and the filled part is at least bh wide so it stays a
			// full pill; with bw=300 and p=1 the fill is 3, raised to 6 when bh=6.
			int p = Math.max(0, Math.min(100, ent.getProgress()));
			if (p > 0) {
				int fw = Math.max(bh, (int)(bw * p / 100.0));
				Color a = ent.getState() == 130 ? ColorResource.getWarning()
						: ent.getState() == 140 ? ColorResource.getDanger() : ColorResource.getAccent();
				Draw.fillRound(g2, a, tx, by, fw, bh, bh / 2.0);
			}
		}

		// Right panel: percentage + speed / ETA, or a check for finished.
		int rx = x + w - pad;
		if (finished) {
			int s = Draw.px(22);
			Icons.paintGlyph(g2, "check-circle", rx - s, y + (h - s) / 2.0, s, ColorResource.getSuccess());
		} else {
			g2.setFont(FontResource.getBiggerFont());
			FontMetrics bf = g2.getFontMetrics();
			String pct = ent.getProgress() + "%";
			g2.setColor(ent.getState() == 110 ? ColorResource.getText() : ColorResource.getMuted());
			g2.drawString(pct, rx - bf.stringWidth(pct), y + Draw.px(14) + bf.getAscent());

			g2.setFont(FontResource.getSmallFont());
			FontMetrics rf = g2.getFontMetrics();
			String info = "";
			// Speed and ETA show only in state 110 with positive speed, which also keeps the
			// division finite; 6,000,000 bytes left at 100,000 per second gives 60 s, shown as "1
			// min".
			if (ent.getState() == 110 && speed > 0) {
				info = wdm.util.FormatUtilities.formatSize((long)speed) + "/s";
				if (ent.getSize() > 0) {
					long remaining = ent.getSize() - ent.getDownloaded();
					String e = eta((long)(remaining / speed));
					if (!e.isEmpty()) {
						info += "  ·  " + e;
					}
				}
			}
			g2.setColor(ColorResource.getMuted());
			// Puts the speed line on about the same height as the progress bar.
			int iy = y + h - Draw.px(16) - Draw.px(6) + rf.getAscent() - Draw.px(1);
			if (!info.isEmpty()) {
				g2.drawString(info, rx - rf.stringWidth(info), iy);
			}
		}
		g2.dispose();
	}

	/**
	 * Drops one character at a time until the text plus an ellipsis fits, always keeping at least
	 * one character even if it still overflows; null gives "".
	 */
	static String ellipsize(String s, FontMetrics fm, int maxW) {
		if (s == null) return "";
		if (fm.stringWidth(s) <= maxW) return s;
		int n = s.length();
		while (n > 1 && fm.stringWidth(s.substring(0, n) + "\u2026") > maxW) n--;
		return s.substring(0, n) + "\u2026";
	}
}
