/*
 * Shows TableCell rows held in a RowTableModel and keeps its own record of column definitions.
 * Incoming data is passed through a TableCommandProcessor (rowBuffer) by the push, altPush and
 * pushContent methods, and prepareBuffer and flushBuffer control that buffering. Column
 * definitions live in columnData (one ActionInfo per id) and columnIds (their order).
 * restoreColumns and saveProperties convert between those records and a "id[width];" string, and
 * restoreColumnsOrder reorders the ids. Navigation and "current item" methods work from the
 * selection model's lead index. Static accessors at the end expose private fields to other classes
 * in the package.
 */
package com.melrinia.applet;

import com.melrinia.swing.table.FlatButton;
import com.melrinia.ui.ActionInfo;
import com.melrinia.ui.ActionSource;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.ColorRule;
import com.melrinia.ui.ColoredTableCellRenderer;
import com.melrinia.ui.ColumnMenu;
import com.melrinia.ui.CopyAction;
import com.melrinia.ui.FontStyleMatcher;
import com.melrinia.ui.HeaderRenderer;
import com.melrinia.ui.HeaderScrollPaneLayout;
import com.melrinia.ui.ItemTableChangeListener;
import com.melrinia.ui.ItemSearcher;
import com.melrinia.ui.ItemTableEventTask;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.OwnedBuffer;
import com.melrinia.ui.RowClickAdapter;
import com.melrinia.ui.RowTableModel;
import com.melrinia.ui.ScrollToRowTask;
import com.melrinia.ui.SearchDialog;
import com.melrinia.ui.TableCommandProcessor;
import com.melrinia.ui.TableCell;
import com.melrinia.ui.TablePopupListener;
import com.melrinia.ui.TextFieldListener;
import com.melrinia.ui.TickerCellEditor;
import com.melrinia.ui.ValueFormatter;
import com.melrinia.ui.ValueFormatter2;
import com.melrinia.util.TableViewportUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class BufferedTable extends JTable implements OwnedBuffer, ActionSource, ItemSelectable {

    /**
     * Used only by createToolTip as the tooltip background.
     */
    private Color background = new Color(245, 245, 245);
    /**
     * Minimum width applied to every column built in createDefaultColumnsFromModel and to any
     * column resized through setColumnWidth.
     */
    private final static int defaultMinColumnWidth = 10;
    private String tableName;
    private String tableId;
    private HeaderSorter sorter;
    /**
     * columnData maps a column id to its ActionInfo record, and columnIds keeps the ids in the
     * order saveProperties writes them. addColumn fills both, and restoreColumnsOrder may later
     * replace columnIds with a reordered Vector.
     */
    private Hashtable columnData = new Hashtable();
    private Vector columnIds = new Vector();
    private Vector itemListeners = new Vector();
    private Vector actionListeners = new Vector();
    /**
     * Receives every push, altPush and pushContent call and holds the row formatters and colour
     * rules.
     */
    private TableCommandProcessor rowBuffer;
    private TablePopupListener popupHandler;
    private ValueFormatter formatter;

    /**
     * When true, addColumn only records a column and leaves the model untouched, so restoreColumns
     * must add the enabled ones later. It also makes configureEnclosingScrollPane install the
     * column-menu corner.
     */
    private boolean managed = false;

    /**
     * Starts at -1 and is changed only through setSortedColumnIndexOf.
     */
    private int sortedColumnIndex = -1;
    private boolean columnsRestoring = false;
    /**
     * Stays null until installScrollPaneCorner runs, which happens only for a managed table placed
     * in a JScrollPane. setColumnVisible depends on it being set.
     */
    private ColumnMenu columnVisibility;

    /**
     * Cell of the previous getToolTipLocation call, kept so that call can tell whether the pointer
     * is still in the same cell.
     */
    private int lastToolTipRow = -1;
    private int lastToolTipColumn = -1;

    static Class cellValueClass; // cached class for the default renderer and editor
    
    /**
     * The formatter is created before the renderer and editor because both receive the same
     * ValueFormatter instance, and rowBuffer is created before registerListeners. The first
     * setDefaultRenderer call loads and caches cellValueClass, and the setDefaultEditor call
     * reuses it, so renderer and editor are bound to the same class.
     */
    public BufferedTable(String name) {
        super(new RowTableModel());
        setColumnModel(new BufferedColumnModel(this));
        setAutoCreateColumnsFromModel(true);
        tableName = name;
        formatter = new ValueFormatter();
        rowBuffer = new TableCommandProcessor(this, 100);

        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        registerListeners();
        ColoredTableCellRenderer tableCellRenderer = new ColoredTableCellRenderer(formatter);
        setDefaultRenderer((cellValueClass == null) ? (cellValueClass = classForName("com.melrinia.ui.ColoredValue")) : cellValueClass, tableCellRenderer);
        TickerCellEditor tableCellEditor = new TickerCellEditor(formatter);
        setDefaultEditor((cellValueClass == null) ? (cellValueClass = classForName("com.melrinia.ui.ColoredValue")) : cellValueClass, tableCellEditor);
        setRowHeight(19);
        setIntercellSpacing(new Dimension(1, 0));
        setShowHorizontalLines(false);
        getTableHeader().setDefaultRenderer(new HeaderRenderer(getItemModel()));
        
        // Clicks select whole rows rather than single cells.
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
    }

    /**
     * Every listener here is attached to the selection model, column model and table model present
     * at construction time. In the Ctrl+C binding, 128 is the value of InputEvent.CTRL_DOWN_MASK.
     */
    private void registerListeners() {
        ListSelectionModel selectionModel = getSelectionModel();
        selectionModel.addListSelectionListener(new SelectionListener(this,
                selectionModel));
        addMouseMotionListener(new MouseMotionHandler(this));
        addMouseListener(new RowClickAdapter(this));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "selectRow");
        getActionMap().put("selectRow",
                new SelectRowAction(this, selectionModel));
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 128), "copy");
        getActionMap().put("copy", new CopyAction(this));
        getTableHeader().addMouseListener(new HeaderMouseListener(this));
        getColumnModel().addColumnModelListener(new ColumnModelListener(this));
        getModel().addTableModelListener(new ItemTableChangeListener(this));
    }

    /**
     * Keeps the table's preferred width but caps the viewport height at three header heights. For
     * example, with a 400 px table and a 20 px header, the preferred size gets height min(400, 60)
     * = 60.
     */
    public Dimension getPreferredScrollableViewportSize() {
        Dimension preferredSize = super.getPreferredScrollableViewportSize();
        Dimension prefHeaderSize = getTableHeader().getPreferredSize();
        return new Dimension(preferredSize.width, Math.min(
                preferredSize.height, prefHeaderSize.height * 3));
    }

    public TableCell getItem(Object reference) {
        return getItemModel().findRow(reference);
    }

    /**
     * Builds a new ItemSearcher on each call and passes the column criteria and row range through
     * unchanged.
     */
    public int findRow(Hashtable columnInfo, int startRow, int endRow,
                       boolean isForward) {
        return new ItemSearcher(this).findMatchInRange(columnInfo, startRow,
                endRow, isForward);
    }

    /**
     * Copies the listeners into an array while holding the lock, then calls them outside it. A
     * listener may therefore add or remove listeners during dispatch without disturbing the loop,
     * and those changes apply only to the next event.
     */
    public void fireActionPerformed(ActionEvent event) {
        Object source = null;
        ActionListener[] listeners;
        synchronized (this) {
            listeners = new ActionListener[actionListeners.size()];
            actionListeners.copyInto(listeners);
        }
        for (int index = 0; index < listeners.length; index++) {
            listeners[index].actionPerformed(event);
        }
    }

    /**
     * Passes the indices from getSelectedRows to the model. The array handed to toArray is a
     * TableCell[] of the selection size, so the result is always of that runtime type, which is
     * what lets getSelected cast it.
     */
    public Object[] getSelectedObjects() {
        int[] indices = getSelectedRows();
        return getItemModel().getRows(indices).toArray(
                new TableCell[indices.length]);
    }

    public TableCell[] getSelected() {
        return (TableCell[]) getSelectedObjects();
    }

    public int getSelectedCount() {
        return getSelectedRowCount();
    }

    public int getItemCount() {
        return getItemModel().getRowCount();
    }

    /**
     * Builds the array from the model's getRowsCopy list and sizes it by getItemCount.
     */
    public TableCell[] getItems() {
        return getItemModel().getRowsCopy().toArray(
                new TableCell[getItemCount()]);
    }

    /**
     * Item and action listener lists are both guarded by this table's monitor, which is the same
     * lock fireActionPerformed takes for its snapshot.
     */
    public synchronized void addItemListener(ItemListener listener) {
        itemListeners.addElement(listener);
    }

    public synchronized void removeItemListener(ItemListener listener) {
        itemListeners.removeElement(listener);
    }

    /**
     * On the event dispatch thread the task runs at once. From any other thread invokeAndWait
     * blocks the caller until the task has run. An interrupt or an exception thrown by the task is
     * printed and not rethrown.
     */
    protected void fireItemStateChanged(ItemEvent e) {
        Runnable runnable = new ItemTableEventTask(this, e);
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
    }

    public synchronized void addActionListener(ActionListener listener) {
        actionListeners.addElement(listener);
    }

    public synchronized void removeActionListener(ActionListener listener) {
        actionListeners.removeElement(listener);
    }

    public void setID(String id) {
        tableId = id;
    }

    public String getID() {
        return tableId;
    }

    /**
     * The HeaderSorter is created and attached to the header only when sorting is switched on and
     * none exists, so repeated calls with the same value never stack listeners. The model's sort
     * flag is updated on every call. The excluded-index methods below use sorter, so they require
     * a prior setSorted(true).
     */
    public void setSorted(boolean sorted) {
        if (sorted && sorter == null) {
            sorter = new HeaderSorter(getItemModel(), this);
            getTableHeader().addMouseListener(sorter);
        } else if (!sorted && sorter != null) {
            getTableHeader().removeMouseListener(sorter);
            sorter = null;
        }
        getItemModel().setSortEnabled(sorted);
    }

    /**
     * Switches rowBuffer into buffering mode. flushBuffer then asks it to flush what it holds.
     */
    public void prepareBuffer() {
        rowBuffer.setBuffering(true);
    }

    public void flushBuffer() {
        rowBuffer.flush();
    }

    /**
     * Synchronized so the two column collections are updated together.
     */
    public synchronized void addColumn(String id, String name,
                                       String toolTip, Icon icon, int width, int align, boolean editable) {
        // A column's record is an ActionInfo (as ColoredTableCellRenderer reads it back): the
        // mnemonic holds the width, the key code the alignment, and enabled the visibility.
        ActionInfo column = new ActionInfo(id);
        column.setTitle(name);
        column.setTooltip(toolTip);
        column.setIcon(icon);
        column.setMnemonic(width);
        column.setKeyCode(align);
        columnData.put(id, column);
        // No duplicate check: adding an id twice appends it to columnIds again, while columnData
        // keeps only the latest record.
        columnIds.add(id);
        // For a managed table the model column is created later, by restoreColumns.
        if (!managed)
            getItemModel().addColumn(id, name, toolTip, icon,
                    width, align, -1, editable);
    }

    /**
     * Same as the full overload with editable set to false.
     */
    public void addColumn(String id, String name, String toolTip,
                          Icon icon, int width, int align) {
        addColumn(id, name, toolTip, icon, width, align,
                false);
    }

    /**
     * Overrides JTable's version. It first removes every view column, then builds one TableColumn
     * per model column. Each column uses the model width for both its initial and preferred width
     * and gets a minimum of defaultMinColumnWidth. The column whose property name equals the
     * model's sort column is set as the header's resizing column.
     */
    public void createDefaultColumnsFromModel() {
        RowTableModel model = (RowTableModel) getModel();
        if (model != null) {
            TableColumnModel cm = getColumnModel();
            while (cm.getColumnCount() > 0) {
                cm.removeColumn(cm.getColumn(0));
            }
            String wantedResizingColumnId = model.getSortColumn();
            for (int i = 0; i < model.getColumnCount(); i++) {
                TableColumn newColumn = new TableColumn(i, model.getColumnWidth(i));
                addColumn(newColumn);
                newColumn.setMinWidth(defaultMinColumnWidth);
                newColumn.setPreferredWidth(model.getColumnWidth(i));
                if (wantedResizingColumnId != null && wantedResizingColumnId.equals(model.getPropertyName(i))) {
                    tableHeader.setResizingColumn(newColumn);
                }
            }
        }
    }

    /**
     * An unknown id returns quietly. The model index found is used directly as the position in the
     * column model, and nothing is removed if that position is past the current view column count.
     */
    public void removeColumn(String columnID) {
        RowTableModel tableModel = (RowTableModel) getModel();
        if (tableModel != null) {
            int modelIndex = tableModel.indexOfProperty(columnID);
            if (modelIndex == -1) return;
            TableColumnModel columnModel = getColumnModel();
            if (modelIndex < columnModel.getColumnCount()) {
                TableColumn columnToRemove = columnModel.getColumn(modelIndex);
                columnModel.removeColumn(columnToRemove);
            }
        }
    }

    /**
     * Counts the columns currently in the column model, that is, the displayed ones.
     */
    public int gelAllColCount() {
        return getColumnModel().getColumnCount();
    }

    /**
     * The dialog is registered with the AppContext2 singleton before it is shown. Any exception
     * during creation or display is printed and swallowed.
     */
    public void showSearchDialog(Frame window) {
        try {
            SearchDialog dialog = new SearchDialog(window, this);
            AppContext2.getInstance().registerDialog(dialog);
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the event dispatch thread it scrolls straight to column 0 of the row, including intercell
     * spacing. From other threads the scroll is queued with invokeLater and the call returns at
     * once, unlike fireItemStateChanged, which waits.
     */
    public void scrollToRow(int rowIndex) {
        if (SwingUtilities.isEventDispatchThread()) {
            scrollRectToVisible(getCellRect(rowIndex, 0, true));
        } else {
            SwingUtilities.invokeLater(new ScrollToRowTask(this, rowIndex));
        }
    }

    public void clear() {
        getItemModel().reloadRows();
    }

    public void add(TableCell item) {
        getItemModel().addRow(item);
    }

    /**
     * Overrides Component.getName, so it returns the name passed to the constructor rather than
     * anything set through setName.
     */
    public String getName() {
        return tableName;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    /**
     * Looks up a named Format in this table's ValueFormatter.
     */
    public Format getFormater(String formatterName) {
        return formatter.formatterFor(formatterName);
    }

    /**
     * True only when a lead row exists and is not the last row. With 5 rows, lead 3 gives true,
     * lead 4 gives false, and no lead (-1) gives false.
     */
    public boolean hasNextForward() {
        int rows = getItemModel().getRowCount();
        int currentIndex = getCurrentIndex();
        return rows > 0 && currentIndex > -1
                && currentIndex < rows - 1;
    }

    /**
     * Because the lead index must be above 0, the -1 test is already covered. With 5 rows, lead 1
     * gives true and lead 0 gives false.
     */
    public boolean hasNextBack() {
        int rows = getItemModel().getRowCount();
        int currentIndex = getCurrentIndex();
        return rows > 0 && currentIndex > -1 && currentIndex > 0;
    }

    /**
     * setCurrent replaces the whole selection with the next row and scrolls to it. The
     * WithoutSelect variants only look ahead and change neither selection nor scroll position.
     */
    public TableCell moveForward() {
        if (!hasNextForward()) return null;
        int nextIndex = getCurrentIndex() + 1;
        setCurrent(nextIndex);
        return getItemModel().getRow(nextIndex);
    }

    public TableCell moveForwardWithoutSelect() {
        if (!hasNextForward()) return null;
        int nextIndex = getCurrentIndex() + 1;
        return getItemModel().getRow(nextIndex);
    }

    public TableCell moveBack() {
        if (!hasNextBack()) return null;
        int prevIndex = getCurrentIndex() - 1;
        setCurrent(prevIndex);
        return getItemModel().getRow(prevIndex);
    }

    public TableCell moveBackWithoutSelect() {
        if (!hasNextBack()) return null;
        int prevIndex = getCurrentIndex() - 1;
        return getItemModel().getRow(prevIndex);
    }

    public void setCurrent(TableCell item) {
        setCurrent(getItemModel().indexOfRow(item));
    }

    /**
     * Any index outside 0 to rowCount-1, including the -1 an unknown item produces, is ignored.
     */
    public void setCurrent(int index) {
        if (index > -1 && index < getItemModel().getRowCount()) {
            getSelectionModel().setSelectionInterval(index, index);
            scrollToRow(index);
        }
    }

    /**
     * Adds to or removes from the existing selection without clearing other rows. It scrolls only
     * when selecting, and an item not found in the model is ignored.
     */
    public void setSelected(TableCell item, boolean selectMode) {
        int index = getItemModel().indexOfRow(item);
        if (index > -1) {
            if (selectMode) {
                getSelectionModel().addSelectionInterval(index, index);
                scrollToRow(index);
            } else {
                getSelectionModel().removeSelectionInterval(index,
                        index);
            }
        }
    }

    /**
     * Uses the lead selection index, which is -1 when nothing has been selected, and passes it to
     * the model unchanged.
     */
    public synchronized TableCell getCurrent() {
        ListSelectionModel sm = getSelectionModel();
        return getItemModel().getRow(sm.getLeadSelectionIndex());
    }

    public synchronized TableCell getRow(int rowIndex) {
        return getItemModel().getRow(rowIndex);
    }

    public synchronized int getCurrentIndex() {
        ListSelectionModel sm = getSelectionModel();
        return sm.getLeadSelectionIndex();
    }

    public void remove(TableCell item) {
        getItemModel().removeRowItem(item);
    }

    public void remove(TableCell[] items) {
        List listOfItems = Arrays.asList(items);
        getItemModel().removeRows(listOfItems);
    }

    /**
     * Returns null when getCurrent gives no item, otherwise the current item's value.
     */
    public synchronized Object getCurrentReference() {
        TableCell currentItem = getCurrent();
        return currentItem != null ? currentItem.getValue() : null;
    }

    /**
     * JTable calls this when the table is placed in a container. A managed table gets the header
     * layout and column-menu corner, and an unmanaged one gets a FlatButton in the upper-right
     * corner. The popup handler is removed before it is added so repeated calls leave one copy.
     * While popupHandler is still null, AWT treats both calls as no-ops.
     */
    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        Container parent = getParent();
        if (parent instanceof JViewport) {
            Container grandParent = parent.getParent();
            if (grandParent instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) grandParent;
                if (isManaged()) {
                    installScrollPaneCorner(scrollPane);
                } else {
                    FlatButton corner = new FlatButton();
                    scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER,
                            corner);
                }
                JViewport vport = scrollPane.getViewport();
                vport.setUI(new TableViewportUI());
                vport.removeMouseListener(popupHandler);
                vport.addMouseListener(popupHandler);
            }
        }
    }

    /**
     * This is where columnVisibility is created, so setColumnVisible works only after a managed
     * table has been added to a scroll pane. The corner label is drawn with the table's grid
     * colour.
     */
    private void installScrollPaneCorner(JScrollPane scrollPane) {
        scrollPane.setLayout(new HeaderScrollPaneLayout(this));
        columnVisibility = new ColumnMenu(this);
        CornerLabel corner = new CornerLabel(getGridColor());
        corner.addMouseListener(new CornerClickListener(this, scrollPane));
        scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner);
    }

    public RowTableModel getItemModel() {
        return (RowTableModel) getModel();
    }

    /**
     * Descending is stored as -1 and ascending as 1, which is the value isIndexDescending compares
     * against. An unknown id changes nothing.
     */
    public void addIndex(String id, boolean isDescending) {
        int index = getItemModel().indexOfProperty(id);
        if (index != -1)
            getItemModel().setSortDirection(index, isDescending ? -1 : 1);
    }

    public String[] getColumnNames() {
        return getItemModel().getColumnNames();
    }

    /**
     * The formatter, colour-rule and owner methods from here to addRowFormater all delegate to
     * rowBuffer without doing any work of their own.
     */
    public void addFormater(ValueFormatter2 valueFormatter) {
        rowBuffer.addFormatter(valueFormatter);
    }

    public void altPush(KeyValueContent key, String ownerName,
                        String formatterName) {
        rowBuffer.addRowIfMatches(key, ownerName, formatterName);
    }

    public void altPush(KeyValueContent key, String formatterName) {
        rowBuffer.addRow(key, formatterName);
    }

    public boolean isBuffered() {
        return rowBuffer.isBuffering();
    }

    public void push(Object reference) {
        rowBuffer.process(reference);
    }

    public void push(Object reference, String formatterName) {
        rowBuffer.processCommand(reference, formatterName);
    }

    public void pushContent(KeyValueContent key, String ownerName) {
        rowBuffer.appendRow(key, ownerName);
    }

    public boolean release(String formatterName) {
        return rowBuffer.clearFilter(formatterName);
    }

    public void removeColorRowFormater() {
        rowBuffer.clearRowListeners();
    }

    public void setBuffered(boolean buffered) {
        rowBuffer.setBuffering(buffered);
    }

    public void setColorRowFormater(ColorRule rowFormatter) {
        rowBuffer.replaceRowListener(rowFormatter);
    }

    public void addColorRowFormater(ColorRule rowFormatter) {
        rowBuffer.addRowListener(rowFormatter);
    }

    public boolean setOwner(String ownerName) {
        return rowBuffer.setFilter(ownerName);
    }

    public void removeRowFormater() {
        rowBuffer.clearRowProcessors();
    }

    public void setRowFormater(FontStyleMatcher rowFormatter) {
        rowBuffer.replaceRowProcessor(rowFormatter);
    }

    public void addRowFormater(FontStyleMatcher rowFormatter) {
        rowBuffer.addRowProcessor(rowFormatter);
    }

    public void registerFinder(JTextComponent finder, String findBy) {
        finder.getDocument().addDocumentListener(new TextFieldListener(this, findBy));
    }

    /**
     * Turning multiple mode off switches to single selection, and setSelected(TableCell[]) then
     * throws.
     */
    public void setMultipleMode(boolean enabled) {
        int selectionMode = enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION;
        getSelectionModel().setSelectionMode(selectionMode);
    }

    public String[] getIndices() throws CloneNotSupportedException {
        return getItemModel().getSortNames();
    }

    /**
     * The old handler is detached from both the table and its viewport before the new one is
     * attached, so only one popup listener stays active. If the table is not yet in a viewport,
     * configureEnclosingScrollPane attaches the handler later.
     */
    public void setJPopupMenu(JPopupMenu popupMenu) {
        popupMenu.setInvoker(this);
        TablePopupListener oldPopupHandler = popupHandler;
        removeMouseListener(oldPopupHandler);
        popupHandler = new TablePopupListener(this, popupMenu);
        addMouseListener(popupHandler);
        Component parent = getParent();
        if (parent instanceof JViewport) {
            parent.removeMouseListener(oldPopupHandler);
            parent.addMouseListener(popupHandler);
        }
    }

    /**
     * The clicked cell's selection state is read once, before either model changes, so the row and
     * column toggles both act on that original state.
     */
    public void changeSelection(int rowIndex, int columnIndex,
                                boolean toggle, boolean extend) {
        ListSelectionModel rowSelectionModel = getSelectionModel();
        ListSelectionModel columnSelectionModel = getColumnModel().getSelectionModel();
        boolean isAnySelected = isCellSelected(rowIndex, columnIndex);
        applySelectionChange(columnSelectionModel, columnIndex,
                toggle, extend, isAnySelected);
        applySelectionChange(rowSelectionModel, rowIndex,
                toggle, extend, isAnySelected);
        if (getAutoscrolls()) {
            // The rectangle is stretched to the table's full width so the row, not just the cell,
            // is brought into view.
            Rectangle cellBounds = getCellRect(rowIndex, columnIndex, false);
            if (cellBounds != null) {
                cellBounds.x = 0;
                cellBounds.width = getWidth();
                scrollRectToVisible(cellBounds);
            }
        }
    }

    /**
     * Shift+Ctrl moves the anchor and Shift moves the lead, which extends the range from the
     * anchor. Ctrl alone flips the index. A plain click selects only that index.
     */
    private void applySelectionChange(ListSelectionModel selectionModel,
                                      int index, boolean toggle, boolean extend,
                                      boolean isAnySelected) {
        if (extend) {
            if (toggle) selectionModel.setAnchorSelectionIndex(index); else selectionModel.setLeadSelectionIndex(index);
        } else if (toggle) {
            if (isAnySelected) selectionModel.removeSelectionInterval(index, index); else selectionModel.addSelectionInterval(index, index);
        } else selectionModel.setSelectionInterval(index, index);
    }

    /**
     * Defaults are alignment 0, empty title and tooltip, no icon, width 0 and not editable.
     */
    public void addColumn(String id) {
        addColumn(id, 0);
    }

    public void addColumn(String id, int align) {
        addColumn(id, "", "", null, 0, align);
    }

    public void add(TableCell[] items) {
        for (int i = 0; i < items.length; i++)
            getItemModel().addRow(items[i]);
    }

    /**
     * index keeps the position of the last item looked up, so the scroll goes to that item. If the
     * last item is not in the model the value passed is -1, and with an empty array it is 0.
     */
    public void setSelected(TableCell[] items, boolean selectMode) {
        if (getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION)
            throw new IllegalStateException("Table is in single-select mode");
        int index = 0;
        for (int i = 0; i < items.length; i++) {
            index = getItemModel().indexOfRow(items[i]);
            if (index > -1) {
                if (selectMode) getSelectionModel().addSelectionInterval(
                        index, index); else getSelectionModel().removeSelectionInterval(
                        index, index);
            }
        }
        scrollToRow(index);
    }

    /**
     * Expects ids separated by ';', each optionally followed by "[width]". For example,
     * "price[80];qty;" sets price's stored width to 80 and leaves qty's width as it was. Every
     * known id is marked enabled and added to the model, and unknown ids are skipped. A
     * non-numeric width throws NumberFormatException, and a '[' with no ']' makes substring throw.
     * Null or the string "null" restores nothing.
     */
    public boolean restoreColumns(String visibleColumnsIds) {
        boolean isRestored = false;
        if (visibleColumnsIds != null
                && !visibleColumnsIds.equals("null")) {
            StringTokenizer visibleColumnsTokenizer = new StringTokenizer(
                    visibleColumnsIds, ";");
            while (visibleColumnsTokenizer.hasMoreTokens()) {
                String visibleColId = visibleColumnsTokenizer.nextToken();
                int width = 0;
                int modelIndex = visibleColId.indexOf("[");
                if (modelIndex != -1) {
                    // The width is the text between '[' and the first ']', and the id is the text
                    // before '['.
                    String widthStr = visibleColId.substring(modelIndex + 1, visibleColId.indexOf("]"));
                    width = Integer.parseInt(widthStr);
                    visibleColId = visibleColId.substring(0,
                            modelIndex);
                }
                ActionInfo colInfo = (ActionInfo) columnData.get(visibleColId);
                // A width of 0, or no width, keeps the width already stored in the record.
                if (colInfo != null && width > 0) colInfo.setMnemonic(width);
                if (colInfo != null) {
                    colInfo.setEnabled(true);
                    getItemModel().addColumnDefault(colInfo.getName(),
                            colInfo.getTitle(), colInfo.getTooltip(),
                            colInfo.getIcon(), colInfo.getMnemonic(),
                            colInfo.getKeyCode());
                }
            }
            // Success means at least one column is now shown in the view.
            isRestored = getColumnCount() > 0;
        }
        return isRestored;
    }

    /**
     * Walks columnIds in order and builds two ';'-terminated lists. Enabled columns go into the
     * first list as name[current model width], and every column goes into the second. For example,
     * price enabled at 80 px and qty disabled give "price[80];" and "price;qty;", which is the
     * form restoreColumns and restoreColumnsOrder read. Because the old value is null, the
     * property change event is always fired.
     */
    public void saveProperties() {
        StringBuffer visibleColumn = new StringBuffer();
        StringBuffer allColumns = new StringBuffer();
        Iterator colIter = columnIds.iterator();
        while (colIter.hasNext()) {
            ActionInfo colInfo = (ActionInfo) columnData.get(colIter.next());
            if (colInfo.isEnabled()) {
                String colId = colInfo.getName();
                int colIndex = getItemModel().indexOfProperty(colId);
                int width = getItemModel().getColumnWidth(colIndex);
                String colWidth = colId + "[" + width + "]";
                visibleColumn.append(colWidth + ";");
            }
            allColumns.append(colInfo.getName() + ";");
        }
        List labels = new ArrayList();
        labels.add(tableName);
        labels.add(visibleColumn.toString());
        labels.add(allColumns.toString());
        firePropertyChange("tableColumnsChanged", null, labels);
    }

    public void setManaged(boolean newManaged) {
        managed = newManaged;
    }

    /**
     * Every token must be a known id, and the first unknown one returns false with nothing
     * changed. The token count must also equal the number of ids. For ids [a,b,c], "c;a;b" is
     * accepted, "c;a" is rejected by the size check and "c;x;a;b" by the unknown id. Repeats are
     * not checked, so "a;a;b" passes.
     */
    public boolean restoreColumnsOrder(String properties) {
        boolean wellFormed = false;
        if (properties != null && !properties.equals("null")) {
            StringTokenizer tokenizer = new StringTokenizer(properties,
                    ";");
            Vector alternativeOrderIds = new Vector();
            while (tokenizer.hasMoreTokens()) {
                String id = tokenizer.nextToken();
                if (!columnIds.contains(id) || id == null) return wellFormed;
                alternativeOrderIds.add(id);
            }
            if (columnIds.size() == alternativeOrderIds.size()) {
                wellFormed = true;
                columnIds = alternativeOrderIds;
            }
        }
        return wellFormed;
    }

    /**
     * Despite the name, this returns the model index for the column, the same value
     * indexOfProperty gives elsewhere, where -1 means not found.
     */
    public int getColumnIdByName(String columnName) {
        return getItemModel().indexOfProperty(columnName);
    }

    /**
     * The model index is used directly as the position in the column model. The minimum width is
     * set before the preferred width so the preferred width is not clamped by an older, larger
     * minimum.
     */
    public void setColumnWidth(String columnName, int width) {
        getColumnModel().getColumn(getColumnIdByName(columnName)).setMinWidth(defaultMinColumnWidth);
        getColumnModel().getColumn(getColumnIdByName(columnName)).setPreferredWidth(width);
    }

    public boolean isIndexDescending(String columnName) {
        return getItemModel().getSortState(getColumnIdByName(columnName)) == -1;
    }

    /**
     * All three excluded-index methods go through sorter, so they need setSorted(true) to have
     * been called first.
     */
    public void addExcludedIndex(String columnName) {
        sorter.addExcluded(columnName);
    }

    public void removeExcludedIndex(String columnName) {
        sorter.removeExcluded(columnName);
    }

    public void removeAllExcludedIndexes() {
        sorter.removeAllExcluded();
    }

    public void removeAllIndices() {
        getItemModel().clearSort();
    }

    public boolean isManaged() {
        return managed;
    }

    public Vector getcolumnIds() {
        return columnIds;
    }

    public Hashtable getColumnData() {
        return this.columnData;
    }

    /**
     * Tooltips use the light grey background field and a 12-point version of the table font.
     */
    public JToolTip createToolTip() {
        JToolTip toolTip = new JToolTip();
        toolTip.setComponent(this);
        toolTip.setBackground(background);
        toolTip.setFont(getFont().deriveFont(12f));
        return toolTip;
    }

    /**
     * Text is taken from the rendered cell only when that cell is narrower than the renderer's
     * preferred width, that is, when its text is cut off.
     */
    public String getToolTipText(MouseEvent event) {
        String tooltip = null;
        Point point = event.getPoint();
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);
        if (row != -1 && column != -1) {

            Component comp = prepareRenderer(getCellRenderer(row,
                    column), row, column);
            if (comp instanceof JLabel) {
                if (getCellRect(row, column, false).width < comp.getPreferredSize().width) tooltip = ((JLabel) comp).getText();
            } else if (comp instanceof JTextComponent) {

                if (getCellRect(row, column, false).width < comp.getPreferredSize().width) tooltip = ((JTextComponent) comp).getText();
            }
        }

        // Text over 80 characters is wrapped as HTML. Words are split on runs of spaces, and a
        // <br> goes before any word that would bring the line length to 80 or more. For example,
        // with 75 characters on a line, a 5-letter word starts a new line, while a 4-letter word
        // gets a space and ends the line at 80.
        if (tooltip != null && tooltip.length() > 80) {
            StringBuffer multiLineToolTip = new StringBuffer("<html>");
            String[] lines = tooltip.split(" +");
            int lineLength = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lineLength + lines[i].length() >= 80) {
                    multiLineToolTip.append("<br>");
                    lineLength = 0;
                } else if (lineLength != 0) {
                    multiLineToolTip.append(" ");
                    lineLength++;
                }
                multiLineToolTip.append(lines[i]);
                lineLength += lines[i].length();
            }
            tooltip = multiLineToolTip.toString();
        }
        return tooltip;
    }

    /**
     * Returning null lets Swing choose its default position. A custom point, 20 px below the
     * pointer, is used only when the pointer has entered a new cell, no fixed tooltip text is set
     * and the cell's text is truncated. The last cell is recorded even when the pointer is outside
     * every row or column.
     */
    public Point getToolTipLocation(MouseEvent event) {
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        if (row == lastToolTipRow && column == lastToolTipColumn) {
            return null;

        } else {
            lastToolTipRow = row;
            lastToolTipColumn = column;
        }

        if (row != -1 && column != -1) {
            if (getToolTipText() == null && getToolTipText(event) != null) {

                Point location = event.getPoint();
                location.y = location.y + 20;
                return location;
            }
            return null;

        } else
            return null;
    }

    /**
     * A new CopyTransferHandler exports this table to the system clipboard as a copy action.
     */
    public void copy() {
        TransferHandler handler = new CopyTransferHandler();
        if (handler != null)
            handler.exportToClipboard(this,
                    Toolkit.getDefaultToolkit().getSystemClipboard(),
                    TransferHandler.COPY);
    }

    /**
     * Overrides JTable's column-moved handling: any active editor is stopped before the repaint so
     * no edit is left open on a column that has moved.
     */
    public void columnMoved(TableColumnModelEvent event) {
        if (isEditing()) getCellEditor().stopCellEditing();
        repaint();
    }

    public void setColumnEditable(String id, boolean editable) {
        this.getItemModel().setEditable(id, editable);
    }

    public void setColumnFormat(String id, Format f) {
        this.getItemModel().setFormat(id, f);
    }

    /**
     * Works only after installScrollPaneCorner has created the column menu. Otherwise it just
     * prints a notice and changes nothing.
     */
    public void setColumnVisible(String id, boolean visible) {
        if (columnVisibility == null) {
            System.out.println("Method setColumnVisible(String columnId, boolean visible) works only in managed table.");
        } else {
            columnVisibility.scheduleColumnToggle(id, visible);
        }
    }

    // Loads a class by name; a missing class is reported as NoClassDefFoundError.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * The static accessors from here to the end read or write private fields directly, with no
     * copying. The setters return the value they store, and getItemListenersOf is public and
     * returns the live listener Vector.
     */
    static int getSortedColumnIndexOf(BufferedTable table) {
        return table.sortedColumnIndex;
    }

    static Hashtable getColumnDataOf(BufferedTable table) {
        return table.columnData;
    }

    static Vector getColumnIdsOf(BufferedTable table) {
        return table.columnIds;
    }

    static int setSortedColumnIndexOf(BufferedTable table, int newIndex) {
        table.sortedColumnIndex = newIndex;
        return newIndex;
    }

    static boolean isManagedOf(BufferedTable table) {
        return table.managed;
    }

    static ColumnMenu getColumnVisibilityOf(BufferedTable table) {
        return table.columnVisibility;
    }

    static boolean isColumnsRestoringOf(BufferedTable table) {
        return table.columnsRestoring;
    }

    static boolean setColumnsRestoringOf(BufferedTable table, boolean newState) {
        table.columnsRestoring = newState;
        return newState;
    }

    public static Vector getItemListenersOf(BufferedTable table) {
        return table.itemListeners;
    }

    static JTableHeader getTableHeaderOf(BufferedTable table) {
        return table.tableHeader;
    }

    static ValueFormatter getFormatterOf(BufferedTable table) {
        return table.formatter;
    }
}
