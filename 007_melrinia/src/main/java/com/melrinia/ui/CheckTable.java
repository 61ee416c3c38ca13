/*
 * Adapts a JTable for the import dialog: a 20-pixel row height when the font is under 20 points, a
 * light gray grid without horizontal lines, a 20-pixel header, and striped unselected rows. When
 * the table is a scroll pane's view, it also fills the upper-right corner with a panel carrying a
 * 1-pixel gray bottom line.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class CheckTable extends JTable
{
	public CheckTable(ImportDialog dialog, TableModel model)
    {
		super(model);
        owner = dialog;
		configureTable();
	}

    private void configureTable()
    {
        if (getFont().getSize() < 20)
            setRowHeight(20);
		setGridColor(new Color(186, 186, 186));
        setShowHorizontalLines(false);
        JTableHeader header = getTableHeader();
        header.setPreferredSize(new Dimension(0, 20));
	}

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
		Component component = super.prepareRenderer(renderer, row, column);
        // Selected rows keep the selection colors; the others alternate, so row 4 is white and row
        // 5 gets ImportDialog.BACKGROUND_COLOR.
        if (!isRowSelected(row))
            component.setBackground(row % 2 == 0 ? Color.WHITE : ImportDialog.BACKGROUND_COLOR);
        return component;
    }

    @Override
    protected void configureEnclosingScrollPane()
    {
		super.configureEnclosingScrollPane();
		Container parent = getParent();
		if(parent instanceof JViewport)
		{
			Container container1 = parent.getParent();
			if(container1 instanceof JScrollPane)
			{
				JScrollPane scrollPane = (JScrollPane)container1;
				JPanel p = new JPanel(new BorderLayout());
				p.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
                scrollPane.setCorner("UPPER_RIGHT_CORNER", p);
			}
		}
	}

    final ImportDialog owner;
	
}
