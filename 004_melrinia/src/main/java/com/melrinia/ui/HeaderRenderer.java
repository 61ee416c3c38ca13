/*
 * Renders table header cells with the header's colours and font and the model's icon for each
 * column. When sorting is on and the column is sorted, it also draws a numbered arrow showing the
 * sort direction and position. getTableCellRendererComponent stores this state for one column in
 * the renderer's fields. paint then draws a split gradient background and lays out the icon and
 * text with Swing's compound-label layout. That layout uses the space left after a text inset and
 * the arrow's width, and the arrow is placed after the icon and text.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import sun.swing.SwingUtilities2;

public class HeaderRenderer extends DefaultTableCellRenderer {
    private final RowTableModel model;
    private WideNumberedArrowIcon sortIcon;
    /**
     * Starts at 2; paint treats 0 as centred. It is updated only when a table is passed in.
     */
    private int alignment = 2;
    /**
     * Shared by every instance and reset to zero at the start of each paint.
     */
    private static final Rectangle ICON_RECT = new Rectangle();
    private static final Rectangle TEXT_RECT = new Rectangle();
    private static final Rectangle VIEW_RECT = new Rectangle();
    private static final int TEXT_INSET = 3;

    public HeaderRenderer(RowTableModel model) {
        this.model = model;
        this.setLayout(new BorderLayout());
        Dimension d = this.getPreferredSize();
        // Fixes the header height at 19 pixels and keeps the default width.
        this.setPreferredSize(new Dimension(d.width, 19));
        this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        int idx = column;
        if (table != null) {
            JTableHeader header = table.getTableHeader();
            if (header != null) {
                this.setForeground(header.getForeground());
                this.setBackground(header.getBackground());
                this.setFont(header.getFont());
            }

            // Converts the view column to a model index, so reordered columns still find their
            // icon, alignment and sort state. Without a table, the view index is used as it is.
            idx = table.getColumnModel().getColumn(column).getModelIndex();
            this.alignment = this.model.getColumnAlignment(idx);
        }

        this.setText(value == null ? "" : String.valueOf(value));
        this.setIcon(this.model.getColumnIcons()[idx]);
        // Cleared on each call, so an unsorted column never shows an arrow left over from the
        // previous cell.
        this.sortIcon = null;
        if (this.model.isSortEnabled()) {
            int state = this.model.getSortState(idx);
            if (state != 0) {
                int i = this.model.getSortIndex(this.model.getPropertyName(idx));
                // state 1 sets the arrow's direction flag to true; i is the column's position in
                // the sort order, looked up by property name.
                this.sortIcon = new WideNumberedArrowIcon(state == 1, i);
            }
        }

        return this;
    }

    @Override
    public void paint(Graphics g) {
        String text = this.getText();
        // Text that is only whitespace counts as no text, for both layout and drawing.
        if (text != null && text.trim().length() == 0) {
            text = null;
        }

        Icon icon = this.getIcon();
        FontMetrics fontMetrics = g.getFontMetrics();
        VIEW_RECT.x = VIEW_RECT.y = 0;
        ICON_RECT.x = ICON_RECT.y = ICON_RECT.width = ICON_RECT.height = 0;
        TEXT_RECT.x = TEXT_RECT.y = TEXT_RECT.width = TEXT_RECT.height = 0;
        // Example: a 100-pixel cell with no icon and a 12-pixel arrow gives a view at x 3 with
        // width 99 - 3 - 12 = 84, and the arrow is drawn at x 87.
        VIEW_RECT.width = this.getWidth() - 1;
        VIEW_RECT.height = this.getHeight();
        SwingPainter.drawSplitGradient(g, VIEW_RECT, this.sortIcon != null);
        if (icon == null) {
            VIEW_RECT.x += TEXT_INSET;
            VIEW_RECT.width -= TEXT_INSET;
        }

        if (this.sortIcon != null) {
            VIEW_RECT.width -= this.sortIcon.getIconWidth();
        }

        // Clamped so that a column narrower than the inset plus the arrow still lays out.
        if (VIEW_RECT.width < 0) {
            VIEW_RECT.width = 0;
        }

        String clippedText = SwingUtilities.layoutCompoundLabel(this,
                fontMetrics, text, icon, this.getVerticalAlignment(), this
                        .getHorizontalAlignment(),
                this.getVerticalTextPosition(),
                this.getHorizontalTextPosition(), VIEW_RECT, ICON_RECT,
                TEXT_RECT, this.getIconTextGap());
        // An icon without text is centred when the column is centre-aligned.
        if ((clippedText == null || clippedText.length() == 0) && icon != null
                && this.alignment == 0) {
            // Example: a view width of 84 and a 16-pixel icon put the icon at x 34.
            ICON_RECT.x = (VIEW_RECT.width - icon.getIconWidth()) / 2;
        }

        if (icon != null) {
            icon.paintIcon(this, g, ICON_RECT.x, ICON_RECT.y);
        }

        if (text != null) {
            g.setColor(this.getForeground());
            // TEXT_RECT.y is the top of the text; adding the ascent gives the baseline.
            SwingUtilities2.drawString(this, g, clippedText, TEXT_RECT.x,
                    TEXT_RECT.y + fontMetrics.getAscent());
        }

        if (this.sortIcon != null) {
            // The arrow normally sits at the right edge of the view. It moves further right when
            // the text, or the icon if there is no text, extends past that edge.
            int sortIconX = VIEW_RECT.x + VIEW_RECT.width;
            if (text != null) {
                if (TEXT_RECT.x + TEXT_RECT.width > sortIconX) {
                    sortIconX = TEXT_RECT.x + TEXT_RECT.width;
                }
            } else if (icon != null
                    && ICON_RECT.x + ICON_RECT.width > sortIconX) {
                sortIconX = ICON_RECT.x + ICON_RECT.width;
            }

            this.sortIcon.paintIcon(this, g, sortIconX, VIEW_RECT.y + 2);
        }

    }
}
