package com.melrinia.swing.table;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.util.AliasTextField;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.ContentSink;
import com.melrinia.util.FieldFormatter;
import com.melrinia.util.AppContext;
import com.melrinia.util.RowListener;
import com.melrinia.util.ActionSource;
import com.melrinia.util.StyleRule;
import com.melrinia.util.TableViewportUI;
import com.melrinia.util.TemplateField;
import com.melrinia.document.DefaultContent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.Format;
import java.text.ParseException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * A table of records backed by an ItemTableModel. Content is fed into the table
 * through a row updater, using DefaultContent values.
 */
public class DocumentTable extends JTable implements ActionSource, ContentSink, ItemSelectable, TableModelListener {
	private String tableName, tag;
	private SortHeaderClickListener headerMouseHandler;
	Vector itemListeners = new Vector();
	private java.util.Vector actionListeners = new java.util.Vector();
	private TableRowUpdater rowData;

	private PopupTriggerListener popupHandler;
	private JPopupMenu popupMenu = null;
	HashSet uniqueValues = new HashSet();

	public HashSet getUniqueValues() {
		return uniqueValues;
	}

	public void setCustomSelectionModel(boolean filter) {
		if(filter) {
			setSelectionModel(new FilteredSelectionModel(this));
		} else {
			setSelectionModel(createDefaultSelectionModel());
		}
	}

	public DocumentTable(String name, int bufferSize) {
		this(name);
	}

	/**
	 * Creates initially empty document table, unnamed.
	 */
	public DocumentTable() {
		this(null);
	}

	/**
	 * Creates initialy empty document table, named.
	 *
	 * @param tableName Name of the table.
	 */
	public DocumentTable(String tableName) {
		super(new ItemTableModel());
		this.tableName = tableName;
		rowData = new TableRowUpdater(this, 100);
		// Columns keep their own widths instead of being squeezed to the table width. Any
		// stretching is left to the component listener installed in installListeners.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		installListeners();
		getColumnModel().addColumnModelListener(new ColumnWidthListener(this, this));
		ItemTableCellRenderer renderer = new ItemTableCellRenderer(ValueFormatter.createWithDefaultFormat());
		setDefaultRenderer(ColoredItem.class, renderer);
		// There is one pixel of horizontal gap between cells and no vertical gap, which matches
		// the hidden horizontal lines.
		setIntercellSpacing(new Dimension(1, 0));
		setShowHorizontalLines(false);
		// The header renderer reads the sort state from the same model that the sort listeners
		// update.
		getTableHeader().setDefaultRenderer(new SortHeaderRenderer(getRecordModel()));
		addFocusListener(new EditTerminateFocusListener(this));
	}

	private void installListeners() {
		ListSelectionModel selectionModel = getSelectionModel();
		selectionModel.addListSelectionListener(new SelectionSyncListener(this, selectionModel));
		addMouseListener(new RowDoubleClickListener(this));
		// Enter is bound to "selectRow". This replaces JTable's default Enter action of moving to
		// the next row.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
		getActionMap().put("selectRow", new RowSelectionAction(this, selectionModel));
		addComponentListener(new StretchColumnListener(this));
	}

	/**
	 * Returns a scroll area of docTable.
	 *
	 * @return Scroll area of docTable.
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		Dimension d = super.getPreferredScrollableViewportSize();
		Dimension h = getTableHeader().getPreferredSize();
		// The viewport height is capped at three header heights. With a 20 px header the preferred
		// height is at most 60 px, even if the rows alone would need more.
		return new Dimension(d.width, Math.min(d.height, 3 * h.height));
	}

	public LabeledItem getRecordForValue(Object value) {
		return getRecordModel().itemForKey(value);
	}

	public int findRecordIndex(Hashtable conditions, int startFrom, int startCount, boolean findLate) {
		RowFinder rowFinder = new RowFinder(this);
		return rowFinder.findRowInRange(conditions, startFrom, startCount, findLate);
	}

	/**
	 * Sends the event to all registered ActionListeners.
	 */
	protected void fireActionPerformed(ActionEvent e) {
		Object[] listeners;
		// The listener list is copied under the lock and the listeners are called outside it. A
		// listener may then add or remove listeners while the event is being dispatched, and a
		// slow listener does not block registration.
		synchronized (this) {
			listeners = new Object[actionListeners.size()];
			actionListeners.copyInto(listeners);
		}
		for (int i = 0; i < listeners.length; i++) {
			((ActionListener) listeners[i]).actionPerformed(e);
		}
	}

	@Override
	public Object[] getSelectedObjects() {
		int[] selectedRows = getSelectedRows();
		// The array is typed LabeledItem[] so the cast in getSelectedRecords succeeds. Its size
		// equals the number of selected rows.
		return getRecordModel().getItems(selectedRows).toArray(new LabeledItem[selectedRows.length]);
	}

	/**
	 * Return array of table row items currently selected.
	 *
	 * @return Array of table row, currently selected. Size of array is the size of selection.
	 */
	public LabeledItem[] getSelectedRecords() {
		return (LabeledItem[]) getSelectedObjects();
	}

	public int countSelectedRows() {
		return getSelectedRowCount();
	}

	/**
	 * Returns the number of records in the table.
	 *
	 * @return Number of records in the table.
	 */
	public int getRecordCount() {
		return getRecordModel().getRowCount();
	}

	/**
	 * Return array of all table rows of the record model.
	 *
	 * @return Array of all table rows.
	 */
	public LabeledItem[] getAllRecords() {
		return (LabeledItem[]) getRecordModel().getItems().toArray(new LabeledItem[getRecordCount()]);
	}

	// ItemSelectable

	/**
	 * Adds the specified item listener to receive item events from
	 * this doctable.
	 *
	 * @param l the item listener
	 * @see java.awt.event.ItemEvent
	 * @see #removeItemListener
	 */
	@Override
	public synchronized void addItemListener(ItemListener l) {
		itemListeners.addElement(l);
	}

	/**
	 * Removes the specified item listener so that it no longer receives
	 * item events from this table.
	 *
	 * @param l the item listener
	 * @see java.awt.event.ItemEvent
	 * @see #addItemListener
	 */
	@Override
	public synchronized void removeItemListener(ItemListener l) {
		itemListeners.removeElement(l);
	}

	/**
	 * Dispatches the item event to the registered ItemListener objects
	 * on the event dispatch thread.
	 *
	 * @param e ItemEvent
	 * @see java.awt.event.ItemEvent
	 * @see java.awt.event.ItemListener
	 */
	protected void fireItemStateChanged(final ItemEvent e) {
		final Runnable fireItemState = new ItemNotifier(this, e);
		// invokeAndWait cannot be called from the event dispatch thread, so on that thread the
		// notifier runs directly. From any other thread the caller blocks until all listeners have
		// run. Interruption and listener exceptions are only printed, so the caller returns
		// normally either way.
		if (SwingUtilities.isEventDispatchThread()) {
			// No need to synchronize, already in EDT
			fireItemState.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(fireItemState);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Adds the specified action listener to receive action events
	 * from this table.
	 *
	 * @see java.awt.event.ActionEvent
	 * @see #removeActionListener
	 */
	@Override
	public synchronized void addActionListener(ActionListener l) {
		actionListeners.addElement(l);
	}

	/**
	 * Removes the specified action listener so that it no longer receives
	 * action events from this table.
	 *
	 * @see java.awt.event.ActionEvent
	 * @see #addActionListener
	 */
	@Override
	public synchronized void removeActionListener(ActionListener l) {
		actionListeners.removeElement(l);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Enables clicks on table header to resort values by the corresponding column.
	 *
	 * @param enable Whether header clicks sort the table.
	 */
	public void enableHeaderHandler(boolean enable) {
		// The listener is added or removed only when its state changes, so repeated calls do not
		// stack handlers. The model's sorting flag is set on every call regardless.
		if (enable && headerMouseHandler == null) {
			headerMouseHandler = new SortHeaderClickListener(getRecordModel(), this);
			getTableHeader().addMouseListener(headerMouseHandler);
		} else if (!enable && headerMouseHandler != null) {
			getTableHeader().removeMouseListener(headerMouseHandler);
			headerMouseHandler = null;
		}
		getRecordModel().setSortingEnabled(enable);
	}

	/**
	 * Enables or disables sorting in the record model.
	 *
	 * @param enable Whether to enable sorting.
	 */
	public void setHeaderSortable(boolean enable) {
		// This changes the model's sorting flag through setSortingEnabledSilently and leaves
		// header listeners untouched.
		getRecordModel().setSortingEnabledSilently(enable);
	}

	/**
	 * Any handler in headerMouseHandler is detached from the header before a new one tagged with
	 * sortEventTag is added. The new handler is not stored in that field.
	 */
	public void enableHeaderSorting(String sortEventTag) {
		JTableHeader header = getTableHeader();
		if (headerMouseHandler != null) {
			header.removeMouseListener(headerMouseHandler);
		}
		header.addMouseListener(new SortHeaderClickListener(getRecordModel(), this, sortEventTag));
		getRecordModel().setSortingEnabled(true);
	}

	@Override
	public void onBegin() {
		// While buffering, incoming content is held by the row updater until onEnd
		// flushes it.
		rowData.setBuffering(true);
	}

	@Override
	public void onEnd() {
		rowData.flush();
	}

	/**
	 * Adds a column to the table model with a given name, heading and format.
	 *
	 * @param name        Name of the column in record content.
	 * @param heading     Column heading in table header.
	 * @param format      Column format to show field values for the column.
	 * @param size        Size of the column.
	 * @param alignment   Column alignment.
	 */
	public synchronized void addColumn(String name, String heading, String format, int size, int alignment) {
		getRecordModel().addColumn(name, heading, format, size, alignment);
	}

	/**
	 * Creates default columns for the view from item table model
	 * appearance and places them in view's column model
	 *
	 * @see #getColumnModel
	 * @see #setAutoCreateColumnsFromModel
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		ItemTableModel model = (ItemTableModel) getModel();
		if (model != null) {
			// Remove any current columns
			TableColumnModel cm = getColumnModel();
			// The first column is removed until none remain. Removing by a rising index would skip
			// columns as the indices shift.
			while (cm.getColumnCount() > 0) {
				cm.removeColumn(cm.getColumn(0));
			}
			// Create new columns from the data model info
			for (int i = 0; i < model.getColumnCount(); i++) {
				TableColumn newColumn = new TableColumn(i, model.getWidth(i));
				addColumn(newColumn);
				// A null editor is allowed here. JTable then falls back to the default editor for
				// the column's class.
				newColumn.setCellEditor(createCellEditor(i));
				newColumn.setIdentifier(model.getFieldName(i));
				newColumn.setMinWidth(0);
				newColumn.setPreferredWidth(model.getWidth(i));
			}
		}
	}

	private TableCellEditor createCellEditor(int i) {
		ItemTableModel model = (ItemTableModel) getModel();
		// The column title selects the editor type. Any title ending in "combobox" gives a combo
		// box, and only the exact title "editablecombobox" makes it editable. Choices come from
		// the section "ref/" plus the lowercased field name, so field "Status" reads "ref/status".
		// If that section is absent, the method returns null.
		if (model.getTitle(i).endsWith("combobox")) {
			ConfigSection comboResources = (ConfigSection) AppContext.getInstance().lookup("resources").getEntry("documentBrowser")
					.getValue("ref/" + model.getFieldName(i).toLowerCase());
			if (comboResources != null) {
				JComboBox editor = new JComboBox();
				if (model.getTitle(i).equals("editablecombobox")) {
					editor.setEditable(true);
				}
				// Each choice is converted by its own TYPE field, so one combo box can hold values
				// of different types.
				Enumeration values = comboResources.select("VALUE;TYPE", "VALUE");
				while (values.hasMoreElements()) {
					DefaultContent defaultContent = (DefaultContent) values.nextElement();
					editor.addItem(ValueFormatter.parseValue(defaultContent.getFieldValue("VALUE"), (String) defaultContent.getFieldValue("TYPE")));
				}
				return new ComboBoxCellEditor(editor);
			}
		} else if ("checkbox".equals(model.getTitle(i))) {
			JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(JCheckBox.CENTER);
			return new CheckBoxCellEditor(this, checkBox);
		} else if ("textfield".equals(model.getTitle(i))) {
			return new EditableCellEditor(new AliasTextField());
		}
		return null;
	}

	public void setComboItems(int row, int col, Vector comboItems) {
		// The cast requires the cell's editor to be a DefaultCellEditor. Any other editor throws
		// ClassCastException. The items are replaced only when the component is a JComboBox.
		Component editor = ((DefaultCellEditor) getCellEditor(row, col)).getComponent();
		if (editor instanceof JComboBox) {
			((JComboBox) editor).removeAllItems();
			for (int i = 0; i < comboItems.size(); i++) {
				((JComboBox) editor).addItem(comboItems.get(i));
			}
		}
	}

	public int getColumnCount2() {
		return getColumnModel().getColumnCount();
	}

	public void scrollToRow(int rowIndex) {
		scrollRectToVisible(getCellRect(rowIndex, 0, true));
	}

	public void clearRows() {
		getRecordModel().clear();
		removeEditor();
	}

	public void removeRecord(LabeledItem record) {
		getRecordModel().removeItem(record);
	}

	public void removeRecordAt(LabeledItem record, int index) {
		getRecordModel().removeItemAt(index);
	}

	/**
	 * Receive table name.
	 *
	 * @return Table name.
	 */
	@Override
	public String getName() {
		return tableName;
	}

	public Format getFormat(String formatString) {
		return ValueFormatter.getCachedFormat(formatString);
	}

	public boolean hasNextRow() {
		int countRows = getRecordModel().getRowCount();
		int curRowIndex = getSelectedRowIndex();
		// The lead index is -1 when nothing is selected, which yields false. With 5 rows, only
		// leads 0 to 3 have a next row.
		return countRows > 0 && curRowIndex > -1 && curRowIndex < countRows - 1;
	}

	public boolean hasPreviousRow() {
		int countRows = getRecordModel().getRowCount();
		int curRowIndex = getSelectedRowIndex();
		// Only a selected lead greater than 0 has a previous row.
		return countRows > 0 && curRowIndex > -1 && curRowIndex > 0;
	}

	public LabeledItem selectNextRecord() {
		if (!hasNextRow()) return null;
		int nextRowIndex = getSelectedRowIndex() + 1;
		selectRow(nextRowIndex);
		return getRecordModel().getItem(nextRowIndex);
	}

	public LabeledItem peekNextRecord() {
		if (!hasNextRow()) return null;
		int nextRowIndex = getSelectedRowIndex() + 1;
		return getRecordModel().getItem(nextRowIndex);
	}

	public LabeledItem selectPreviousRecord() {
		if (!hasPreviousRow()) return null;
		int prevRowIndex = getSelectedRowIndex() - 1;
		selectRow(prevRowIndex);
		return getRecordModel().getItem(prevRowIndex);
	}

	public LabeledItem peekPreviousRecord() {
		if (!hasPreviousRow()) return null;
		int prevRowIndex = getSelectedRowIndex() - 1;
		return getRecordModel().getItem(prevRowIndex);
	}

	public void selectRecord(LabeledItem record) {
		selectRow(getRecordModel().indexOfItem(record));
	}

	public void selectRow(int index) {
		// An index outside 0 to count-1 is ignored. For example, selectRecord for a record not in
		// the model passes -1 and changes nothing.
		if (index > -1 && index < getRecordModel().getRowCount()) {
			getSelectionModel().setSelectionInterval(index, index);
			scrollToRow(index);
		}
	}

	/**
	 * Sets this record to be currently selected, or not. A row added to the
	 * selection is scrolled into view.
	 *
	 * @param record   Record to modify selection state.
	 * @param selected If true then the row is added to selection, otherwise removed.
	 */
	public void setRecordSelected(LabeledItem record, boolean selected) {
		int index = getRecordModel().indexOfItem(record);
		if (index > -1) {
			if (selected) {
				getSelectionModel().addSelectionInterval(index, index);
				scrollToRow(index);
			} else {
				getSelectionModel().removeSelectionInterval(index, index);
			}
		}
	}

	public synchronized LabeledItem getSelectedRecord() {
		ListSelectionModel selectionModel = getSelectionModel();
		return getRecordModel().getItem(selectionModel.getLeadSelectionIndex());
	}

	public synchronized int getSelectedRowIndex() {
		ListSelectionModel selectionModel = getSelectionModel();
		return selectionModel.getLeadSelectionIndex();
	}

	public void addRecord(LabeledItem record) {
		getRecordModel().addItem(record);
	}

	public void addRecords(LabeledItem[] records) {
		getRecordModel().addItems(records);
	}

	public void addRecords(Collection records) {
		getRecordModel().addItems(records.toArray());
	}

	public synchronized Object getSelectedValue() {
		LabeledItem record = getSelectedRecord();
		return (record != null) ? record.getValue() : null;
	}

	/**
	 * Sets JScrollPane for this JTable and its "Upper right corner"
	 */
	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) gp;
				scrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, new FlatButton());
				JViewport viewport = scrollPane.getViewport();
				viewport.setUI(new TableViewportUI());
				// The handler is removed before it is added, so configuring the scroll pane again
				// does not register it twice on the viewport.
				viewport.removeMouseListener(popupHandler);
				viewport.addMouseListener(popupHandler);
				// Simple scroll mode repaints the whole view on every scroll instead of copying
				// pixels.
				viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
				viewport.addChangeListener(new ViewportRepaintListener(this, viewport));
			}
		}
	}

	public ItemTableModel getRecordModel() {
		return (ItemTableModel) getModel();
	}

	/**
	 * Specifies that sorting by some column should be made in ascending or descending mode
	 *
	 * @param sortField Name of the field to sort.
	 * @param ascending true, if sorting must be ascending; false if it must be descending
	 */
	public void sortByColumn(String sortField, boolean ascending) {
		int index = getRecordModel().indexOfField(sortField);
		if (index != -1) {
			// The sort direction passed to the model is -1 for ascending and 1 for descending.
			getRecordModel().updateSortKeys(index, ascending ? -1 : 1);
		}
	}

	/**
	 * Retrieves array of names, currently assigned to columns of the table.
	 *
	 * @return Array of table column names.
	 */
	public String[] getColumnNames() {
		return getRecordModel().getColumnNames();
	}

	/**
	 * Adds new formatter to format fields of content parsed.
	 *
	 * @param formatter Field formatter to parse into a column.
	 */
	public void addFormatter(TemplateField formatter) {
		rowData.addFormatter(formatter);
	}

	@Override
	public void onContent(DefaultContent value, String fieldName) {
		rowData.addContent(value, fieldName);
	}

	public void setRecordContent(LabeledItem record, DefaultContent content) {
		// The current row count is passed as the row position when a record's content is updated.
		rowData.updateRow(record, getModel().getRowCount(), content);
	}

	@Override
	public void writeContent(DefaultContent content, String fieldName, String fieldValue) {
		rowData.addContentIfLocked(content, fieldName, fieldValue);
	}

	public boolean isRowBuffering() {
		return rowData.isBuffering();
	}

	@Override
	public void onResult(Object command) {
		rowData.processCommand(command);
	}

	@Override
	public void writeField(Object content, String fieldName) {
		rowData.processCommandFor(content, fieldName);
	}

	public void addContentToColumn(DefaultContent content, String columnName) {
		rowData.addRow(content, columnName);
	}

	@Override
	public boolean hasValue(String columnName) {
		return rowData.unlock(columnName);
	}

	public void clearEditors() {
		rowData.clearRowListener();
	}

	public void setBufferSize(int bufferSize) {
		rowData.setBufferSize(bufferSize);
	}

	public void setRowFilter(RowListener newListener) {
		rowData.setRowListener(newListener);
	}

	@Override
	public boolean hasAttribute(String columnName) {
		return rowData.lock(columnName);
	}

	public void setRowTransformer(StyleRule rowSorter) {
		rowData.setRowTransformer(rowSorter);
	}

	public void bindTextFilter(JTextComponent tc, String attributeName) {
		tc.getDocument().addDocumentListener(new DocumentValueListener(this, attributeName));
	}

	/**
	 * Set table rows to single/multiple row selection mode.
	 *
	 * @param useMultiSelect true if multiple row selection.
	 */
	public void setMultiSelect(boolean useMultiSelect) {
		int selectMode = useMultiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION;
		getSelectionModel().setSelectionMode(selectMode);
	}

	public String[] getRecordKeys() {
		return getRecordModel().getFieldNames();
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		// The invoker is set to this table before the handler is replaced. The old handler is
		// detached from both the table and the enclosing viewport, so right-clicks on empty
		// viewport space below the rows also open the new menu.
		popupMenu.setInvoker(this);
		PopupTriggerListener oldHandler = popupHandler;
		removeMouseListener(oldHandler);
		popupHandler = new PopupTriggerListener(this, popupMenu);
		addMouseListener(popupHandler);
		this.popupMenu = popupMenu;
		Component parent = getParent();
		if (parent instanceof JViewport) {
			parent.removeMouseListener(oldHandler);
			parent.addMouseListener(popupHandler);
		}
	}

	public void removePopupMenu() {
		// Calling this again with no menu set does nothing, so popupHandler is never removed
		// twice.
		if (popupMenu == null) return;
		popupMenu = null;
		removeMouseListener(popupHandler);
		Component parent = getParent();
		if (parent instanceof JViewport) {
			// The handler is also detached from the viewport, because it was installed there by
			// setPopupMenu or configureEnclosingScrollPane.
			parent.removeMouseListener(popupHandler);
		}
		popupHandler = null;
	}

	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {

		ListSelectionModel rsm = getSelectionModel();
		ListSelectionModel csm = getColumnModel().getSelectionModel();

		// Check the selection here rather than in each selection model.
		// This is significant in cell selection mode if we are supposed
		// to be toggling the selection.  In this case it is better to
		// ask for the selection state rather than attempt to backout
		// from each individual selection model.
		boolean selected = isCellSelected(rowIndex, columnIndex);

		// Both models receive the same "selected" state, read before either model is changed.
		// Toggling therefore adds or removes the whole cell consistently.
		applySelection(csm, columnIndex, toggle, extend, selected);

		applySelection(rsm, rowIndex, toggle, extend, selected);

		// The rectangle is widened to the full table width, so autoscrolling only moves vertically
		// and keeps the current horizontal scroll position.
		if (getAutoscrolls()) {
			Rectangle cellRect = getCellRect(rowIndex, columnIndex, false);
			if (cellRect != null) {
				cellRect.x = 0;
				cellRect.width = getWidth();
				scrollRectToVisible(cellRect);
			}
		}
	}

	/**
	 * If extend and toggle are both set, only the anchor moves. With extend alone, the lead moves,
	 * which stretches the range from the anchor. With toggle alone, the index is flipped according
	 * to orig, the state captured before any change. With neither set, the selection becomes just
	 * this index.
	 */
	private void applySelection(ListSelectionModel m, int idx, boolean toggle, boolean extend, boolean orig) {
		if (extend) {
			if (toggle) {
				m.setAnchorSelectionIndex(idx);
			} else {
				m.setLeadSelectionIndex(idx);
			}
		} else {
			if (toggle) {
				if (orig) {
					m.removeSelectionInterval(idx, idx);
				} else {
					m.addSelectionInterval(idx, idx);
				}
			} else {
				m.setSelectionInterval(idx, idx);
			}
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		ItemTableModel model = getRecordModel();
		// The model lock is held for the whole paint so rows cannot change while the cells are
		// being drawn. It is released in finally, so a failing paint cannot leave the model
		// locked.
		model.acquireLock();
		try {
			super.paintComponent(g);
		} finally {
			model.releaseLock();
		}
	}

	public void addColumn(String name, int columnWidhth) {
		addColumn(name, "", "", 0, columnWidhth);
	}

	public void addColumn(String name) {
		addColumn(name, "", "", 0, 0);
	}

	public void addItems(Object[] content) {
		getRecordModel().addItems(content);
	}

	public void setRecordsSelected(LabeledItem[] records, boolean selected) {
		// After the loop, index holds the position of the last record looked up. The view scrolls
		// to that row.
		int index = 0;
		if (getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_INTERVAL_SELECTION) {
			throw new IllegalStateException("Table is in single-select mode");
		}
		for (int i = 0; i < records.length; i++) {
			index = getRecordModel().indexOfItem(records[i]);
			if (index > -1) {
				if (selected) {
					getSelectionModel().addSelectionInterval(index, index);
				} else {
					getSelectionModel().removeSelectionInterval(index, index);
				}
			}
		}
		scrollToRow(index);
		repaint();
	}

	public int getColumnIndex(String fieldName) {
		return getRecordModel().indexOfField(fieldName);
	}

	public void setColumnWidth(String fieldName, int width) {
		// The minimum width is set to 0 first so that a small width is not clamped. setWidth
		// applies the width immediately, instead of waiting for the next layout as the preferred
		// width alone would.
		getColumnModel().getColumn(getColumnIndex(fieldName)).setMinWidth(0);
		getColumnModel().getColumn(getColumnIndex(fieldName)).setPreferredWidth(width);
		getColumnModel().getColumn(getColumnIndex(fieldName)).setWidth(width);
	}

	public boolean isColumnVisible(String fieldName) {
		return getRecordModel().getSortDirection(getColumnIndex(fieldName)) == -1;
	}

	public void setHeaderSortKey(String key) {
		headerMouseHandler.addIgnoredColumn(key);
	}

	public void setHeaderSortKeyDescending(String key) {
		headerMouseHandler.removeIgnoredColumn(key);
	}

	public void clearHeaderSort() {
		headerMouseHandler.clearIgnoredColumns();
	}

	public void clearRecordFilter() {
		getRecordModel().clearSort();
	}

	public boolean containsRecord(LabeledItem record) {
		return getRecordModel().isEditable(record);
	}

	public boolean containsValue(String keyName, String keyValue) {
		return getRecordModel().isEditable(keyName, keyValue);
	}

	public void setRecordEnabled(LabeledItem record, boolean enabled) {
		getRecordModel().setCellEditable(record, enabled);
	}

	public void setTableEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public boolean isTableEnabled() {
		return super.isEnabled();
	}

	public void setValueEnabled(String keyName, String keyValue, boolean enabled) {
		getRecordModel().setCellEditable(keyName, keyValue, enabled);
	}

	public void setEditorValue(String columnName, String columnType) throws ParseException {
		// The column editor must be a DefaultCellEditor whose component is an AliasTextField, as
		// created for "textfield" columns. Otherwise the casts throw ClassCastException.
		DefaultCellEditor editor = (DefaultCellEditor) getColumn(columnName).getCellEditor();
		if (editor != null) {
			String fmtType = "text";
			// A "date" type uses the date formatter with "." as its mask. Every other type uses
			// the text formatter with the type string itself as the mask.
			if ("date".equals(columnType)) {
				fmtType = columnType;
				columnType = ".";
			}
			String fmtMask = columnType;
			((AliasTextField) editor.getComponent()).setFormat(FieldFormatter.createFormat(fmtType, fmtMask));
		}
	}
}
