/*
 * Applies tab-separated text commands and incoming rows to a buffered table and its row model. A
 * command holds a code, a target and an optional argument. The codes update, insert, delete,
 * scroll to, select or restyle rows keyed by the target text after its first dot. New rows go
 * through appendRow, where values are formatted per field and passed through row processors and
 * listeners. They are then added at once or queued until the queue overflows or flush runs. While
 * a filter key is held, commands and rows carrying a different filter id are ignored.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class TableCommandProcessor {

	/**
	 * Formatters are keyed by field name; buildCell applies a field's formatter before any column
	 * formatting.
	 */
	private Hashtable formatters = null;
	private Vector rowProcessors = null;
	private Vector rowListeners = null;

	private String filterKey;
	/**
	 * While filterActive is false every filter id passes; while true, only an id equal to
	 * filterKey passes, two nulls included.
	 */
	private boolean filterActive;

	private boolean buffering;
	/**
	 * Rows waiting to be added as one batch; flush swaps in a new list, so the lock is held only
	 * for the swap.
	 */
	private List pendingRows;
	private final RowTableModel model;
	private final int bufferSize;
	private final BufferedTable table;

	public TableCommandProcessor(BufferedTable itemTable, int bufferSize) {
		table = itemTable;
		model = itemTable.getItemModel();
		this.bufferSize = bufferSize;
		pendingRows = new ArrayList(bufferSize);

		formatters = new Hashtable();
		rowProcessors = new Vector();
		rowListeners = new Vector();
	}

	public boolean isBuffering() {
		return buffering;
	}

	/**
	 * Changing the mode flushes queued rows first, so none are stranded when buffering turns off.
	 */
	public void setBuffering(boolean b) {
		if (b != buffering) {
			flush();
		}
		buffering = b;
	}

	public synchronized void process(Object command) {
		processCommand(command, null);
	}

	public void addRow(KeyValueContent row, String rowType) {
		addRowIfMatches(row, rowType, null);
	}

	private synchronized boolean matchesFilter(String filterId) {
		// The == test lets two nulls match, and the equals tests cover non-null ids in either
		// order.
		return !filterActive
		|| filterKey == filterId
		|| filterId != null && filterId.equals(filterKey)
		|| filterKey != null && filterKey.equals(filterId);
	}

	public synchronized void processCommand(Object commandTarget, String filterId) {
		// Expects command TAB target [TAB argument]. Fewer than two tokens make nextToken throw,
		// which the catch below prints. StringTokenizer skips empty tokens, so repeated tabs count
		// as one.
		if (!(commandTarget instanceof String)) {
			return;
		}

		if (!matchesFilter(filterId)) {
			return;
		}
		try {
			String commandTargetStr = (String) commandTarget;
			StringTokenizer commandTokens = new StringTokenizer(commandTargetStr, "\t");
			String command = commandTokens.nextToken();
			String target = commandTokens.nextToken();
			String argument = "";
			if (commandTokens.hasMoreTokens()) {
				argument = commandTokens.nextToken();
			}

			if (command.equals("U")) {
				// Only the text after the first dot is the row key, e.g. "T.42" gives "42"; a
				// target without a dot is used whole.
				if (target.indexOf(".") != -1) {
					target = target.substring(target.indexOf(".") + 1);
				}
				// The argument is key=value pairs split by ';', e.g. "SUM=10;NAME=" sets SUM to
				// "10" and NAME to "". A value is cut at a second '=', so "A=b=c" gives "b". With
				// an unknown row, the pairs are still parsed but nothing is set.
				StringTokenizer argumentTokens = new StringTokenizer(argument, ";");
				TableCell row = model.findRow(target);
				while (argumentTokens.hasMoreTokens()) {
					StringTokenizer fieldValue = new StringTokenizer(
							argumentTokens.nextToken(), "=");
					String key = fieldValue.nextToken();
					String value = fieldValue.hasMoreTokens() ? fieldValue.nextToken() : "";
					if (row != null) {
						Object cellValue = buildCell(key, value);
						row.setProperty(key, cellValue);
					}
				}
			} else if (command.equals("I")) {
				if (target.indexOf(".") != -1) {
					target = target.substring(target.indexOf(".") + 1);
				}
				StringTokenizer argumentTokens = new StringTokenizer(argument, ";");
				KeyValueContent row = new KeyValueContent("");
				while (argumentTokens.hasMoreTokens()) {
					StringTokenizer fieldValue = new StringTokenizer(
							argumentTokens.nextToken(), "=");
					String key = fieldValue.nextToken();
					String value = fieldValue.hasMoreTokens() ? fieldValue.nextToken() : "";
					row.putField(key, value);
				}
				// Inserted rows take the same formatting, processing and buffering path as addRow;
				// the filter was already checked above.
				appendRow(row, target);
			} else if (command.equals("D")) {
				// A target without a dot reloads the whole model; a dotted target removes only
				// that row.
				if (target.indexOf(".") == -1) {
					model.reloadRows();
				} else {
					target = target.substring(target.indexOf(".") + 1);
					TableCell row = model.findRow(target);
					model.removeRowItem(row);
				}
			} else if (command.equals("SC")){
				// scroll to the given row, or to the last one
				flush();
				// Queued rows were flushed first, so the count includes them. Without a dotted
				// target this scrolls to the last row, and an empty model gives -1.
				int row = model.getRowCount() - 1;
				if (target.indexOf(".") > -1 && model.getRowCount() > 0) {
					target = target.substring(target.indexOf(".") + 1);
					TableCell rowItem = model.findRow(target);
					row = model.indexOfRow(rowItem);
				}
				table.scrollToRow(row);
			} else if (command.equals("SI")){
				// select the given rows, or all of them
				if (model.getRowCount() > 0) {
					// With no dot, every row is selected. Otherwise the text after the dot is a
					// ';' list of row keys, and unknown keys are skipped.
					if(target.indexOf(".") == -1) {
						table.selectAll();
					} else {
						target = target.substring(target.indexOf(".") + 1);
						StringTokenizer targetTokens = new StringTokenizer(target, ";");
						while (targetTokens.hasMoreTokens()) {
							TableCell row = model.findRow(targetTokens.nextToken());
							if (row != null) {
								table.setSelected(row, true);
							}
						}
					}

				}
			} else if (command.equals("F")) {
				// set the font style of the given rows
				if (model.getRowCount() > 0) {
					// A target without a dot is kept whole here, since indexOf gives -1 and
					// substring(0) changes nothing. "Bold", in any case, sets Font.BOLD; any other
					// argument sets Font.PLAIN.
					target = target.substring(target.indexOf(".") + 1);
					StringTokenizer targetTokens = new StringTokenizer(target, ";");
					while (targetTokens.hasMoreTokens()) {
						TableCell row = model.findRow(targetTokens.nextToken());
						if (row != null) {
							model.setRowState(row, argument.equalsIgnoreCase("Bold") ? Font.BOLD : Font.PLAIN);
							int i = model.indexOfRow(row);
							model.fireTableRowsUpdated(i, i);
						}
					}
				}
			}
		} catch (Exception e) {
			// Malformed commands and model errors are only printed, so a bad command does not stop
			// later ones.
			e.printStackTrace();
		}
	}

	/**
	 * Takes the queued rows under the lock and adds them outside it, so rows appended meanwhile go
	 * into the new list.
	 */
	public void flush() {
		List rows;
		synchronized(this) {
			rows = pendingRows;
			pendingRows = new ArrayList();
		}
		model.addRows(rows);
	}

	public void clearModel() {
		model.reloadRows();
	}

	/**
	 * The field's formatter runs first and may return a ColoredValue, whose value and color are
	 * split out. A format name then drives the table formatter's parseValue: the column tooltip
	 * for managed tables, else the header title. The result is always a ColoredValue whose text is
	 * that format name, possibly null.
	 */
	private Object buildCell(String fieldName, String value) {
		Object cellValue = value;
		Color cellColor = null;

		if (formatters.containsKey(fieldName)) {
			cellValue = ((ValueFormatter2)formatters.get(fieldName)).format(cellValue);
		}

		ColoredValue formattedValue;

		if (cellValue instanceof ColoredValue) {
			formattedValue = (ColoredValue)cellValue;
			cellValue = formattedValue.getValue();
			cellColor = formattedValue.getColor();
		} else {
			formattedValue = new ColoredValue(cellValue, cellColor);
		}

		String formatName = null;
		if (table.isManaged()) {
			ActionInfo column = (ActionInfo) table.getColumnData().get(fieldName);
			if (column != null) {
				formatName = column.getTooltip();
			}
		} else {
			formatName = model.getHeaderTitleFor(fieldName);
		}

		if(formatName != null) {
			cellValue = table.getFormatter().parseValue(cellValue, formatName);
		}

		if (cellValue instanceof ColoredValue) {
			formattedValue = (ColoredValue)cellValue;
		} else {
			formattedValue.setValue(cellValue);
			formattedValue.setColor(cellColor);
		}
		formattedValue.setText(formatName);
		cellValue = formattedValue;

		return cellValue;
	}

	public void addRowIfMatches(KeyValueContent data, String rowid, String filterId) {
		if (!matchesFilter(filterId)) {
			return;
		}
		appendRow(data, rowid);
	}

	public void appendRow(KeyValueContent data, String rowid) {
        // Each field is formatted by buildCell under its key. Row processors then run in order,
        // each able to replace the row, and every listener styles the final row using the original
        // data.
        TableCell row = new TableCell(rowid, (Object) rowid);
        row.setValue(rowid);
       	for (int i = 0; i < data.size(); i++) {
			String key = data.getKey(i);
			Object cellValue = buildCell(key, data.getString(i));
			row.setProperty(key, cellValue);
       	}

       	if (rowProcessors.size() != 0) {
       		for (int i = 0; i < rowProcessors.size(); i++) {
       			row = (TableCell)((FontStyleMatcher) rowProcessors.get(i)).apply(row);
       		}
       	}

       	if (rowListeners.size() != 0) {
       		for (int i = 0; i < rowListeners.size(); i++) {
       			((ColorRule) rowListeners.elementAt(i)).applyStyle(row, data);
       		}
       	}

		// The queue is flushed once it exceeds bufferSize, so a batch holds bufferSize + 1 rows,
		// e.g. 51 when the size is 50.
		if (buffering) {
			synchronized(this) {
				pendingRows.add(row);
				if (pendingRows.size() > bufferSize) {
					flush();
				}
		}
		} else {
			model.addRow(row);
		}
	}

	/**
	 * If no filter is active, stores filterId (null allowed) and returns true. Otherwise it
	 * changes nothing and returns whether the same id already holds the filter.
	 */
	public synchronized boolean setFilter(String filterId) {
		if (filterActive) {
			return (filterKey == filterId)
			|| ( filterId != null && filterId.equals(filterKey))
			|| ( filterKey != null && filterKey.equals(filterId));
		}
		filterActive = true;
		filterKey = filterId;
		return true;
	}

	/**
	 * Only the holder of the active filter can release it, and a different id gets false. With no
	 * filter active it returns true.
	 */
	public synchronized boolean clearFilter(String filterId) {
		if (filterActive) {
			if (filterKey == filterId
					|| ( filterId != null && filterId.equals(filterKey))
					|| ( filterKey != null && filterKey.equals(filterId))) {
				filterActive = false;
				return true;
			}
			return false;
		}
		return true;
	}

	public void addFormatter(ValueFormatter2 vf) {
		// A later formatter for the same field name replaces the earlier one.
		formatters.put(vf.getFieldName(), vf);
	}

	public void replaceRowProcessor(FontStyleMatcher rowProcessor) {
		// Afterwards the list holds only this processor.
		clearRowProcessors();
		rowProcessors.add(rowProcessor);

	}

	public void clearRowProcessors() {
		rowProcessors.removeAllElements();

	}

	public void addRowProcessor(FontStyleMatcher rowProcessor) {
		rowProcessors.add(rowProcessor);

	}

	public void replaceRowListener(ColorRule rowListener) {
		clearRowListeners();
		rowListeners.add(rowListener);
	}

	public void clearRowListeners() {
		rowListeners.removeAllElements();

	}

	public void addRowListener(ColorRule rowListener) {
		rowListeners.add(rowListener);
	}
}
