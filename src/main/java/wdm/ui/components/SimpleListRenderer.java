/*
 * Renders every list entry with one reused opaque label, setting its background and text colour on
 * each call from the selection state.
 */
package wdm.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.WDMUtils;

/**
 * Plain list cell renderer: a styled label with selection colouring and
 * padding.
 */
public class SimpleListRenderer extends JLabel implements
		ListCellRenderer<Object> {

	private static final long serialVersionUID = 2719764994839662332L;

	public SimpleListRenderer() {
		// opaque label; row colours are set per cell
		setForeground(ColorResource.getDeepFontColor());
		setFont(FontResource.getNormalFont());
		setOpaque(true);
		setPreferredSize(new Dimension(WDMUtils.getScaledInt(100), WDMUtils
				.getScaledInt(30)));
		// Adds 5 scaled pixels of left padding so the text does not touch the cell edge.
		setBorder(new EmptyBorder(WDMUtils.getScaledInt(0), WDMUtils
				.getScaledInt(5), 0, 0));
	}

	@Override
	public Component getListCellRendererComponent(
			JList<? extends Object> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// Both branches set both colours, because the same label is reused and would otherwise
		// keep the previous cell's colours.
		if (isSelected) {
			setBackground(ColorResource.getSelectionColor());
			setForeground(Color.WHITE);
		} else {
			setBackground(ColorResource.getDarkerBgColor());
			setForeground(ColorResource.getDeepFontColor());
		}

		// A null value is shown as an empty cell.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
