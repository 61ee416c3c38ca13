package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;

/**
 * Single-selection table with columns from the XML config; per-row cell heights are kept for
 * maxCellHeight.
 */
public class ResizableTable extends JTable {
  /**
   * Модель данных таблицы.
   */
  private LettersTableModel model;

  /**
   * Для каждой строки хранит высоту каждой ячейки всех ее ячеек.
   */
  private Map<Integer, IntIntMap> rowHeights = new Hashtable<Integer, IntIntMap>();

  public ResizableTable(XmlElement data) {
    setName(data.getAttribute("ID"));
    setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Columns come from the ConfigColumnModel, not from the table model.
    setAutoCreateColumnsFromModel(false);

    RowHighlightRenderer rowHighlightRenderer = new RowHighlightRenderer(new ValueFormatter());

    ConfigColumnModel columnModel = new ConfigColumnModel(data);
    model = new LettersTableModel(columnModel);
    setColumnModel(columnModel);
    // Устанавливаем рендерер для всех колонок
    for (ConfigurableTableColumn col : (List<ConfigurableTableColumn>) (List) columnModel.getConfigColumns()) {
      col.setCellRenderer(rowHighlightRenderer);
    }
    setModel(model);

    setColumnSelectionAllowed(false);
    MouseAdapter tha = model.createHeaderListener();
    JTableHeader header = getTableHeader();
    header.addMouseListener(tha);
    setIntercellSpacing(new Dimension(1, 0));
    setShowHorizontalLines(false);
    // Only the height, 20 pixels, is fixed here.
    header.setPreferredSize(new Dimension(header.getWidth(), 20));
    header.setDefaultRenderer(new HeaderCellRenderer());
  }

  /**
   * Метод, выполняющий компоновку.
   */
  public void doLayout() {
    // Relayout is skipped when the columns already fill the table exactly.
    int w = getWidth() - columnModel.getTotalColumnWidth();
    if (w == 0) {
      // ширина колонок уже совпадает с шириной таблицы
      return;
    }

    super.doLayout();
    w = getWidth() - columnModel.getTotalColumnWidth();
    // Any width left after the normal pass goes to the last column, which is set as the resizing
    // column for the second pass and then cleared.
    if (w != 0) {
      getTableHeader().setResizingColumn(
          columnModel.getColumn(columnModel.getColumnCount() -1));
      super.doLayout();
      getTableHeader().setResizingColumn(null);
    }
  }

  /**
   * Добавляет использование пользовательских реализаций компонента.
   */
  protected void configureEnclosingScrollPane() {
    JTableHeader tableHeader;
    Container p = getParent();
    if (p instanceof JViewport) {
      Container gp = p.getParent();
      if (gp instanceof JScrollPane) {
        JScrollPane scrollPane = (JScrollPane) gp;
        // Replace viewport UI with our customized one:
        JViewport vp = scrollPane.getViewport();
        // The UI is set before the null check, so a null viewport would fail here.
        vp.setUI(new ViewportUI());
        if (vp == null || vp.getView() != this) {
          return;
        }

        tableHeader = getTableHeader();
        scrollPane.setColumnHeaderView(tableHeader);
        Border border = scrollPane.getBorder();
        // A border the application set itself is kept; only a missing or look-and-feel border is
        // replaced.
        if (border == null || border instanceof UIResource) {
          scrollPane.setBorder(UIManager.getBorder("Table.scrollPaneBorder"));
        }
      }
    }
  }


  /**
   * Возвращает высоту самой высокой ячейки для указанной строки, исключая
   * столбец <code>skipColumn</code>.
   */
  public int maxCellHeight(int row, int skipColumn) {
    // A row with no recorded heights gives 0; columns with no recorded height count as
    // IntIntMap.get returns them.
    IntIntMap r = rowHeights.get(new Integer(row));
    if (r == null) {
      return 0;
    }

    int max = 0;
    for (int i = 0; i < getColumnCount(); i++) {
      if (i != skipColumn) {
        int w = r.get(i);
        if (w > max) {
          max = w;
        }
      }
    }

    return max;
  }

  /**
   * Устанавливает высоту ячейки <code>[row; col]</code>.
   */
  public void setRowCellHeight(int row, int col, int height) {
    Integer Row = new Integer(row);
    IntIntMap r = rowHeights.get(Row);
    if (r == null) {
      r = new IntIntMap(this);
      rowHeights.put(Row, r);
    }

    r.put(col, height);
  }
}
