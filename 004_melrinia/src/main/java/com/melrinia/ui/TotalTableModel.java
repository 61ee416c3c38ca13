/*
 * Single-row, five-column table model for a totals line. Column 1 holds the localized total label,
 * columns 2 and 3 the two balance values, and column 4 a map of two formatted info messages. As a
 * TableModelListener, it re-fires each event it receives to its own listeners.
 */
package com.melrinia.ui;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Модель итоговой строки таблицы.
 * <p>
 * Здесь хранится только одна строка.
 */
public class TotalTableModel extends AbstractTableModel
    implements TableModelListener {

  //ключи для сообщений info1 и info2
  public static final String KEY_INFO1 = "1";
  public static final String KEY_INFO2 = "2";

  private static final int COLUMN_COUNT = 5;
  private static final int COL_LABEL = 1;
  private static final int COL_FIRST_VALUE = 2;
  private static final int COL_SECOND_VALUE = 3;
  private static final int COL_INFO = 4;

  private Map<String, String> infoByKey = new HashMap<>();
  private ResourceBundle messages =
      BundleLoader.loadBundle(getClass(), "rc/TotalTableModel");
  /**
   * Until setInfo runs, the info column holds an empty string rather than a map.
   */
  private Object[] row = {"",
      messages.getString("total"), "", "", ""};

  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  public int getRowCount() {
    return 1;
  }

  /**
   * The row index is ignored because there is only one row, and columns past the last return an
   * empty string.
   */
  public Object getValueAt(int row, int column) {
    return (column < COLUMN_COUNT)
        ? this.row[column] : "";
  }

  public void tableChanged(TableModelEvent e) {
    fireTableChanged(e);
  }

  /**
   * Меняет значения всех ячеек итоговой строки.
   */
  public void setTotals(AccountBalances balances, int total, int selected) {
    row[COL_FIRST_VALUE] = balances.getDv();
    row[COL_SECOND_VALUE] = balances.getCv();
    setInfo(balances.getOb(), total, selected);
  }

  /**
   * Меняет текст в ячейке-сообщении.
   */
  public void setInfo(String balanceInfo, int total, int selected) {
    String first = MessageFormat.format(messages.getString("info1"), balanceInfo);
    String second = MessageFormat.format(messages.getString("info2"),
        new Integer(total), new Integer(selected));
    infoByKey.put(KEY_INFO1, first);
    infoByKey.put(KEY_INFO2, second);
    // The same map object is stored each time, so the cell keeps one reference whose two entries
    // change.
    row[COL_INFO] = infoByKey;
    fireTableDataChanged();
  }
}
