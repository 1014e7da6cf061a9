/*
 * A table cell renderer that swaps the inherited subColor(BASE) background for
 * ExamUtils.LIGHT_GRAY, in both plain cells and group cells, and keeps every other background.
 */
package app.exam2;

import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

import javax.swing.JTable;

public class SubtleBackgroundCellRenderer extends AplTableCellRenderer {
    
	public SubtleBackgroundCellRenderer(final int[] campos) {
		super(campos);
	}
	
	public SubtleBackgroundCellRenderer() {
		super();
	}
    
    @Override
	protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
        final Color base = super.getBackgroundColor(isSelected, row, column);
        // Color.equals compares the RGB and alpha values, so every other colour is returned
        // unchanged.
        return base.equals(subColor(BASE)) ? ExamUtils.LIGHT_GRAY : base;
    }
    
    @Override
	protected Color getBackgroundGroupColor(final JTable table, final boolean isSelected, final int row, final int column) {
        final Color base = super.getBackgroundGroupColor(table, isSelected, row, column);
        return base.equals(subColor(BASE)) ? ExamUtils.LIGHT_GRAY : base;
    }
}
