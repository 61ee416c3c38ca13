package com.melrinia.ui;

import javax.swing.table.TableColumn;

/**
 * TableColumn with additional configurable properties.
 */
public class ConfigurableTableColumn extends TableColumn {
    /**
     * Shadows the superclass identifier; getIdentifier returns this string value, whatever
     * setIdentifier stored.
     */
    private String identifier;
    private int fixedWidth;
    private int horizontalAlignment;
    private boolean hidden = false;
    private boolean editable = false;
    private boolean filterable = true;

    //sorting constants
    public static int SORT_ASC = 1;
    public static int SORT_DESC = -1;
    public static int SORT_NONE = 0;

    //sorting parameters
    private int sortOrder = SORT_NONE;

    /**
     * Constructs column using model column index and identifier.
     * @param modelIndex - integer position in table model
     * @param identifier - string identifier of the column
     * @param headerValue - header caption
     * @param width - default column width
     * @param horizontalAlignment   - horizontal alignment of the cells
     */
    public ConfigurableTableColumn(int modelIndex, String identifier, Object headerValue, int width, int horizontalAlignment) {
        super(modelIndex, width);
        setHeaderValue(headerValue);
        this.identifier = identifier;
        // Width given at construction is kept as the width reported while the column is not
        // resizable.
        this.fixedWidth = width;
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns column identifier.
     * @return - string identifier given on construction
     */
    public Object getIdentifier() {
        return identifier;
    }

    /**
     * Returns width of this column. If column can be resized,
     * actual width is returned. Otherwise returns default width.
     * @return  - column width in pixels
     */
    public int getWidth() {
        // Non-resizable columns always report the construction width, even if the table set
        // another width.
        return getResizable() ? super.getWidth() : fixedWidth;
    }

    /**
     * Returns the horizontal alignment of the cells.
     * @return  -   a SwingConstants alignment
     */
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Hides or shows this column based on specified flag.
     * @param hide    - when TRUE, column will be hidden, otherwise shown
     */
    public void setHidden(boolean hide) {
        hidden = hide;
    }

    /**
     * Returns column visibility.
     * @return - TRUE if column is hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets editable state for column.
     * @param edit  - TRUE if column cells become editors
     */
    public void setEditable(boolean edit) {
        editable = edit;
    }

    /**
     * Returns column editable state.
     * @return - TRUE if column cells become editors
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets filterable state for column.
     * @param filter  - TRUE if column can be filtered
     */
    public void setFilterable(boolean filter) {
        filterable = filter;
    }

    /**
     * Returns column filterable state.
     * @return - TRUE if column can be filtered
     */
    public boolean isFilterable() {
        return filterable;
    }

    /**
     * Returns column sorting order.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets column sorting order.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Switches sort direction: NONE -> ASC -> DESC -> NONE ...
     * @param order - current sort order
     * @return  - next sort order in the list
     */
    public static int sortDirection(int order) {
        // Any value that is neither NONE nor ASC wraps to NONE; for example 5 gives 0.
        if (order == SORT_NONE) {
            return SORT_ASC;
        } else if (order == SORT_ASC) {
            return SORT_DESC;
        } else {
            return SORT_NONE;
        }
    }

}
