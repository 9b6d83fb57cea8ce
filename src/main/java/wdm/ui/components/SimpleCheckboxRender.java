package wdm.ui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import wdm.ui.design.Draw;
import wdm.ui.res.ColorResource;
import wdm.ui.res.FontResource;
import wdm.util.WDMUtils;

/**
 * List cell renderer showing a checkbox for each {@link BatchAddDialog.BatchEntry}, checked
 * according to the item's selected flag.
 */
public class SimpleCheckboxRender extends JCheckBox implements
		ListCellRenderer<Object> {

	private static final long serialVersionUID = 2719764994839662332L;
	private boolean rowSelected;

	public SimpleCheckboxRender() {
		setFont(FontResource.getNormalFont());
		// Opaque painting would cover the rounded selection fill that paintComponent draws first.
		setOpaque(false); // the selection wash is painted by hand
		setPreferredSize(new Dimension(WDMUtils.getScaledInt(100), WDMUtils
				.getScaledInt(38)));
		setBorder(new EmptyBorder(0, WDMUtils.getScaledInt(12), 0, WDMUtils
				.getScaledInt(8)));
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (rowSelected) {
			Graphics2D g2 = Draw.aa((Graphics2D) g.create());
			// The 2-pixel inset on every side leaves a gap between adjacent selected rows.
			Draw.fillRound(g2, ColorResource.getAccentSoft(), 2,
					2, getWidth() - 4, getHeight() - 4, 9);
			g2.dispose();
		}
		super.paintComponent(g);
	}

	@Override
	public Component getListCellRendererComponent(
			JList<? extends Object> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		// selection is painted in paintComponent instead of by the look-and-feel
		this.rowSelected = isSelected;
		// A null value leaves the text and check state from the previous cell.
		if (value == null) {
			return this;
		}
		// A non-null value that is not a BatchEntry makes this cast throw ClassCastException.
		BatchAddDialog.BatchEntry item = (BatchAddDialog.BatchEntry) value;
		setSelected(item.selected);
		setText(value.toString());
		return this;
	}
}
