/*
 * Applies row changes to a DocumentTable's ItemTableModel, either from tab-separated text commands
 * or from DefaultContent rows. Each row's String fields become ColoredItem attributes, through an
 * optional per-field TemplateField formatter and then parsing by column title. Each row then
 * passes through an optional StyleRule and RowListener before it reaches the model. Rows can be
 * gathered in a fixed-size buffer and added in batches by flush. A token lock lets one holder
 * claim the updater, so that commands and rows carrying another token are dropped silently.
 */
package com.melrinia.swing.table;

import com.melrinia.util.RowListener;
import com.melrinia.util.StyleRule;
import com.melrinia.util.TemplateField;
import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TableRowUpdater
{
		private final ItemTableModel model;
		/**
		 * Rows waiting to be added in buffering mode; only the first bufferedCount slots are
		 * filled.
		 */
		private LabeledItem[] rowBuffer;
		private int bufferedCount = 0;
		private int bufferSize = 0;
		private final DocumentTable table;

		private boolean buffering;
		private java.util.Hashtable formatters = null;
		private StyleRule rowTransformer = null;
		private RowListener rowListener = null;
		/**
		 * Token of the current lock holder; it is compared only while locked is true.
		 */
		private String lockToken;
		private boolean locked;

		public TableRowUpdater(DocumentTable table, int bufferSize)
		{
				this.table = table;
				model = table.getRecordModel();
				this.bufferSize = bufferSize;
				rowBuffer = new LabeledItem[this.bufferSize];
				formatters = new Hashtable();
		}

		/**
		 *
		 * @return boolean
		 */
		public boolean isBuffering()
		{
				return buffering;
		}

		/**
		 *
		 * @param value boolean
		 */
		public void setBuffering(boolean value)
		{
				// Any change of mode flushes first, so rows buffered under the old mode reach the
				// model.
				if (value != this.buffering)
				{
						flush();
				} // closing if
				this.buffering = value;
		}

		/**
		 *
		 * @param value int
		 */
		public void setBufferSize(int value)
		{
				// Pending rows are flushed before the array is replaced, or they would be lost.
				// Buffering needs a size of at least 1: with 0, storing the first row indexes past
				// an empty array.
				if (bufferedCount > 0)
				{
						flush();
				}
				this.bufferSize = value;
				rowBuffer = new LabeledItem[this.bufferSize];
		}

		/**
		 *
		 * @param command Object
		 */
		public synchronized void processCommand(Object command)
		{  processCommandFor(command, null);
		}

		public void addContent(DefaultContent content, String id)
		{  addContentIfLocked(content, id, null);
		}

		/**
		 * True when the updater is unlocked, or when the given token is the same reference as, or
		 * equal to, the holder's; a null token matches only a null holder.
		 */
		private synchronized boolean isLockOwner(String lockToken)
		{  return ( (!locked || (this.lockToken == lockToken)) || ( (lockToken != null) && lockToken.equals(this.lockToken)) || ( (this.lockToken != null) && this.lockToken.equals(lockToken)));
		}

		public synchronized void processCommandFor(Object command, String lockToken)
		{
				// Commands that are not Strings, or that come from anyone but the lock holder, are
				// ignored without any message.
				if (! (command instanceof String))
				{
						return;
				}
				if (!isLockOwner(lockToken))
				{
						return;
				}
				try
				{
						String commandString = (String) command;
						// A command is a code, an item id and optional content, separated by tabs;
						// a missing id throws and is caught below. In an id holding a dot, only
						// the part after the first dot is the item key, e.g. "T.42" gives "42".
						StringTokenizer st = new StringTokenizer(commandString, "\t");
						String cmd = st.nextToken();
						String itemId = st.nextToken();
						String contentString = "";
						LabeledItem item = null;

						if (st.hasMoreTokens())
						{
								contentString = st.nextToken();
						}

						if (cmd.equals("U")) // update command
						{

								if (itemId.indexOf(".") != -1)
								{
										int pos = itemId.indexOf(".");
										itemId = itemId.substring(pos + 1);
								}
								// Content is key=value pairs separated by semicolons; a pair
								// without "=" gives an empty value, and in "a=b=c" only "b" is
								// kept. Example: U, T.42, name=A;qty=3 sets name and qty on item
								// 42 from the converted "A" and "3"; if no item has key 42,
								// nothing changes.
								st = new StringTokenizer(contentString, ";");
								String key, value;
								item = model.itemForKey(itemId);
								while (st.hasMoreTokens())
								{

										StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
										key = st2.nextToken();
										value = (st2.hasMoreTokens()) ? st2.nextToken() : "";

										if (item != null)
										{
												item.setAttribute(key, convertValue(key, value));
										}
								}
						} // END update command

						else if (cmd.equals("I")) // insert command
						{
								if (itemId.indexOf(".") != -1)
								{
										int pos = itemId.indexOf(".");
										itemId = itemId.substring(pos + 1);
								} // closing if
								st = new StringTokenizer(contentString, ";");
								String key, value, nullString = "";
								// The pairs become a DefaultContent row and go through addRow, so
								// conversion, styling, the listener, buffering and a "#" position
								// all apply.
								DefaultContent dcRow = new DefaultContent(nullString);
								while (st.hasMoreTokens())
								{
										StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
										key = st2.nextToken();
										value = (st2.hasMoreTokens()) ? st2.nextToken() : nullString;
										dcRow.add(key, value);
								}
								addRow(dcRow, itemId);
						} // END insert command

						else if (cmd.equals("D")) // delete command
						{

								// An id without a dot clears the whole model; otherwise only the
								// keyed item is removed.
								if (itemId.indexOf(".") == -1)
								{
										model.clear();
								}
								else
								{
										itemId = itemId.substring(itemId.indexOf(".") + 1);
										item = model.itemForKey(itemId);
										model.removeItem(item);
								}
						} // End delete command

            		else if (cmd.equals("SC")) // scroll to ...
            		{
                		// Buffered rows are flushed first so the scroll target includes them.
                		// Without a dotted id the last row is used, which is -1 on an empty model.
                		flush();
                    int row = model.getRowCount()-1;
                   		if (itemId.indexOf(".") > -1 && model.getRowCount() > 0)
                    {
                    		itemId = itemId.substring(itemId.indexOf(".") + 1);
                        row = model.indexOfItem(model.itemForKey(itemId));
                    }
                    table.scrollToRow(row);
            		}

            		else if (cmd.equals("SI")) // select item ...
            		{
                		// Selecting needs at least one row. An id without a dot selects every row;
                		// otherwise the part after the dot is a semicolon-separated list of keys,
                		// and each key found is selected while unknown keys are skipped.
                		if(model.getRowCount() > 0)
                    {
	                		if (itemId.indexOf(".") == -1)
	                    {
	                       table.selectAll();
	                    }
                      else
                      {
	                      	itemId = itemId.substring(itemId.indexOf(".") + 1);
                          StringTokenizer st2 = new StringTokenizer(itemId, ";");
                          while(st2.hasMoreTokens())
                          {
                          		item = model.itemForKey(st2.nextToken());
                          		if(item!=null)
                              {
                              		table.setRecordSelected(item, true);
                              }
                          }
                      }
                    }
            		}

		}
		catch (Exception e)
			{
			// Malformed commands, such as a missing token or a non-numeric "#" position, end here:
			// the trace is printed and the command is dropped.
			e.printStackTrace();
			}


	} // END: processCommandFor

	public synchronized void flush()
	{
			if (bufferedCount > 0)
			{
					// The whole array is handed over, so the slots past bufferedCount are null
					// when the buffer was only partly filled.
					model.addItems(rowBuffer);
					bufferedCount = 0;
			}
			// A new array is allocated on every call, even when nothing was buffered, so the array
			// passed to the model is never written again.
			rowBuffer = new LabeledItem[bufferSize];
	}

	public void clear()
	{
			model.clear();
	}

	/**
	 *
	 * @param keyToConvert String
	 * @param inputString String
	 * @return Object
	 */
	private Object convertValue(String keyToConvert, String inputString)
	{
			// Example: if the key's formatter resolves to a ColoredItem, its value and color are
			// split apart, the value is parsed by the column title, and the color is put back on
			// the result. Without a formatter the color stays null.
			Object value = (Object) inputString;
			Color color = null;
			if (formatters.containsKey(keyToConvert))
			{
					TemplateField tf = (TemplateField) formatters.get(keyToConvert);
					value = tf.resolveValue(value);
			}
			ColoredItem item;

			if (value instanceof ColoredItem)
			{
					item = (ColoredItem) value;
					value = item.getValue();
					color = item.getColor();
			}
			else
			{
					item = new ColoredItem(value, color);
			}

			String name = model.getTitle(keyToConvert);
			if (name != null)
			{
					// Only keys that have a column title are parsed; for other keys the item's
					// label ends up null.
					value = com.melrinia.swing.table.ValueFormatter.parseValue(value, name);
			}

			// If parsing itself yields a ColoredItem, that replaces the item, and the formatter's
			// color is not applied to it.
			if (value instanceof ColoredItem)
			{
					item = (ColoredItem) value;
			}
			else
			{
					item.setValue(value);
					item.setColor(color);
			}
			item.setLabel(name);

			return item;
	}

	/**
	 * The row is added only when the token passes isLockOwner; otherwise it is dropped silently.
	 */
	public void addContentIfLocked(DefaultContent rowContent, String itemId, String lockToken)
	{  if (isLockOwner(lockToken))
		addRow(rowContent, itemId);
	}

/**
	 *
	 * @param rowContent DefaultContent
	 * @param itemId String
	 */
	public void addRow(DefaultContent rowContent, String itemId)
	{
			// The id serves as the new item's key, label and value; only String field values
			// become attributes, and others are skipped.
			LabeledItem item = new LabeledItem(itemId, itemId);
			item.setValue(itemId);
			for (int i = 0; i < rowContent.getNumKeys(); i++)
			{
					if (rowContent.getFieldValue(i) instanceof String)
					{
							String fieldKey = rowContent.getKey(i);
							item.setAttribute(fieldKey
									, convertValue(fieldKey, rowContent.getValue(i))
									);
					} // closing if
					// else ignore
			} // closing for

      int row = model.getRowCount();
      // A "#" field gives the target row index, e.g. "#" = "0" inserts at the top; without it the
      // row goes after the current last row. The position is ignored in buffering mode.
      if(rowContent.getValue("#")!=null)
      {
      		row = Integer.parseInt(rowContent.getValue("#"));
      }
      addRowToTable(item, row, rowContent);
	}

	/**
	 *
	 * @param item LabeledItem
	 * @param rowNum int
	 * @param content DefaultContent
	 */
	public void updateRow(LabeledItem item, int rowNum, DefaultContent content)
	{
			// Only attributes still holding raw Strings are converted, and values already
			// converted are left alone. The item is then added to the table again like a new row.
			String[] names = item.getAttributeNames();
			for (int i = 0; i < names.length; i++)
			{
					if (item.getRawAttribute(names[i]) instanceof String)
					{
							item.setAttribute(names[i], convertValue(names[i], (String) item.getRawAttribute(names[i])));
					} // closing if
					// else ignore
			}
			addRowToTable(item, rowNum, content);
	}

	/**
	 *
	 * @param item LabeledItem
	 * @param rowNum int
	 */
	private void addRowToTable(LabeledItem item, int rowNum, DefaultContent content)
	{
			// The style rule runs first, so the row listener and the model both see the
			// transformed item.
			if (rowTransformer != null)
			{
					item = (LabeledItem) rowTransformer.applyStyle(item);
			}
			if (rowListener != null)
			{
					rowListener.onRow(item,content);
			}
			if (buffering)
			{
					synchronized (this)
					{
							// A full buffer is flushed before storing: with size 3, the fourth row
							// flushes rows one to three and lands in slot 0. Buffered rows are
							// appended in arrival order, and rowNum is ignored.
							if (bufferedCount > bufferSize - 1)
							{
									flush();
							} // closing if
							rowBuffer[bufferedCount] = item;
							++bufferedCount;
					} // END SYNCHRONIZED BLOCK
			} // closing if
			else
			{
					model.addItem(item, rowNum);
			}
	}
	/**
	 *
	 * @param lockToken String
	 * @return boolean
	 */
	public synchronized boolean lock(String lockToken)
	{
			// Locking again with the holder's token succeeds without change; any other token
			// fails, and the holder keeps the lock.
			if (locked)
			{
					return ( (this.lockToken == lockToken) || ( (lockToken != null) && lockToken.equals(this.lockToken)) || ( (this.lockToken != null) && this.lockToken.equals(lockToken)));
			}
			locked = true;
			this.lockToken = lockToken;
			return true;
	}

	/**
	 *
	 * @param lockToken String
	 * @return boolean
	 */
	public synchronized boolean unlock(String lockToken)
	{
			if (locked)
			{
					// Only the holder's token releases the lock, and unlocking an unlocked updater
					// also reports success.
					if ( (this.lockToken == lockToken) || ( (lockToken != null) && lockToken.equals(this.lockToken)) || ( (this.lockToken != null) && this.lockToken.equals(lockToken)))
					{
							locked = false;
							java.util.Vector rowsVector = null;
							return true;
					}
					else
					{
							return false;
					}
			}
			else
			{
					return true; // attempt to unlock unlocked updater
			}
	} // END unlock

	/**
	 *
	 * @param field TemplateField
	 */
	public void addFormatter(TemplateField field)
	{
			// Formatters are keyed by the field's text, which must match the field key used in
			// rows; a second formatter with the same text replaces the first.
			formatters.put(field.getText(), field);
	} // END addFormatter

	/**
	 *
	 * @param rowTransformer StyleRule
	 */
	public void setRowTransformer(StyleRule rowTransformer)
	{
			this.rowTransformer = rowTransformer;
	} // END setRowTransformer

	/**
	 *
	 * @param listener RowListener
	 */
	public void setRowListener(com.melrinia.util.RowListener listener)
	{
			rowListener = listener;
	}

	public void clearRowListener()
	{
			rowListener = null;
	}
} // END class TableRowUpdater
