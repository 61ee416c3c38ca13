/*
 * Window listing one account's operations above a totals footer, under a header line with incoming
 * remainder and last date. The constructor builds both tables from specs in rc/opers_table.xml;
 * refresh swaps in new rows and totals while keeping the selected operation by value. The footer's
 * column widths follow the operations table through syncColumnWidths, and every dispose saves
 * column preferences.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class OperationsFrame extends JFrame {
  /**
   * Second argument to ColumnPrefs.loadXml; the two table loads share resource and class and
   * differ only in this name.
   */
  private static String OPERATIONS_TITLE = "Operations";
  private static String TOTAL_TITLE = "Total";

  ResizableTable operationsTable;

  private ResizableTable totalsTable;
  LettersTableModel operationsModel;

  TotalTableModel totalsModel;
  AccountBalances account;
  private ResourceBundle resources = BundleLoader.loadBundle(getClass(), "rc/OpersDialog");
  
  public OperationsFrame(AccountBalances header, List<AbstractAttributes> operations) {
    account = header;
    buildUi(header, operations);
  }

  public void refresh(AccountBalances header, List<AbstractAttributes> operations) {
    account = header;
    LettersTableModel model = (LettersTableModel) operationsTable.getModel();
    TotalTableModel totalModel = (TotalTableModel) totalsTable.getModel();
    // Selection is remembered as the item, not the row index, since new rows may be ordered
    // differently; e.g. value X selected at row 2 that moves to row 0 is reselected at row 0.
    int selectedRow = operationsTable.getSelectedRow();
    AbstractAttributes selectedItem = null;
    if (selectedRow != -1) {
      selectedItem = model.getRow(selectedRow);
    }
    model.setRows(operations);
    // Totals get the full row count and the count without cleared new-marks.
    totalModel.setTotals(header, operations.size(), countVisible(operations));
    if (selectedItem == null) {
      return;
    }

    Object selectedValue = selectedItem.getValue();
    ListSelectionModel sm = operationsTable.getSelectionModel();
    List rows = model.getRows();
    // First row with an equal value wins; if none matches, no selection is set here.
    for (int i = 0; i < rows.size(); i++) {
      if (selectedValue.equals(((AbstractAttributes) rows.get(i)).getValue())) {
        sm.setSelectionInterval(i, i);
        break;
      }
    }
  }

  
  
  private void buildUi(AccountBalances header, List<AbstractAttributes> operations) {
    // Closing the window disposes it, which runs the overridden dispose and saves column
    // preferences.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    Date today = new Date();
    // Pattern argument 0 is the header's "AC" value, argument 1 today's date as dd.MM.yyyy.
    String title = MessageFormat.format(resources.getString("dialogTitle"), header.getValue("AC"), df.format(today));
    setTitle(title);
    setSize(700, 500);
    setIconImage(BundleLoader.loadImage(TrayNotifier.class, "rc/fullTicker.gif"));
    BundleLoader.centerWindow(this);
    JPanel mainPanel = new JPanel();
    setContentPane(mainPanel);
    mainPanel.setLayout(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();

    JPanel headerPanel = new JPanel(new GridBagLayout());
    GridBagConstraints hgbc = new GridBagConstraints();
    JLabel label = new JLabel(resources.getString("incomingRemainder"));
    hgbc.anchor = GridBagConstraints.WEST;
    hgbc.insets = new Insets(5, 6, 5, 4);
    headerPanel.add(label, hgbc);

    hgbc = new GridBagConstraints();
    label = new JLabel(header.getIb());
    hgbc.anchor = GridBagConstraints.WEST;
    // The value and the date caption share spare width, which pushes the caption and date toward
    // the right edge.
    hgbc.weightx = 1D;
    hgbc.insets = new Insets(5, 4, 5, 4);
    headerPanel.add(label, hgbc);

    hgbc = new GridBagConstraints();
    label = new JLabel(resources.getString("lastDate"));
    hgbc.anchor = GridBagConstraints.EAST;
    hgbc.weightx = 1D;
    hgbc.insets = new Insets(5, 4, 5, 4);
    headerPanel.add(label, hgbc);
    
    hgbc = new GridBagConstraints();
    label = new JLabel((String)header.getValue("LOD"));
    hgbc.anchor = GridBagConstraints.EAST;
    hgbc.gridwidth = GridBagConstraints.REMAINDER;
    hgbc.insets = new Insets(5, 4, 5, 6);
    headerPanel.add(label, hgbc);
    
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    mainPanel.add(headerPanel, gbc);

    JPanel operationsPanel = new JPanel(new GridBagLayout());
    XmlElement spec = ColumnPrefs.loadXml("rc/opers_table.xml", OPERATIONS_TITLE, OperationsFrame.class);
    operationsTable = new ResizableTable(spec);
    RowHighlightRenderer rr = new RowHighlightRenderer(new ValueFormatter());
    List<ConfigurableTableColumn> columns = ((ConfigColumnModel)(operationsTable
        .getColumnModel())).getConfigColumns();
    for (ConfigurableTableColumn column : columns) {
      column.setCellRenderer(rr);
    }

    operationsModel = (LettersTableModel) operationsTable.getModel();
    operationsModel.setRows(operations);
    operationsTable.getSelectionModel().addListSelectionListener(new RowSelectionListener(this));
    
    JScrollPane scroll = ColumnPrefs.wrapInScrollPane(operationsTable);
    
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(0, 4, 0, 4);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1;
    // Only the operations scroll pane has weighty, so it takes all extra height and the footer
    // keeps its fixed size.
    gbc.weighty = 1;
    operationsPanel.add(scroll, gbc);

    spec = ColumnPrefs.loadXml("rc/opers_table.xml", TOTAL_TITLE, OperationsFrame.class);
    totalsTable = new ResizableTable(spec);
    columns = ((ConfigColumnModel) (totalsTable.getColumnModel())).getConfigColumns();
    for (ConfigurableTableColumn column : columns) {
        column.setCellRenderer(new ColumnAlignedCellRenderer());
    }

    // Replaces whatever model the spec set up; setEnabled(false) keeps the footer display-only.
    totalsModel = new TotalTableModel();
    totalsModel.setTotals(header, operations.size(), countVisible(operations));
    totalsTable.setModel(totalsModel);
    totalsTable.setEnabled(false);

    ((ConfigColumnModel) operationsTable.getColumnModel()).addColumnModelListener(new ColumnModelListener(this));

    // Runs only after both tables exist, since it reads both column models.
    syncColumnWidths();
    JScrollPane footerScroll = new ScrollPaneNoHeader(this, totalsTable, 22, 31);
    // Height 19 is both minimum and preferred, so GridBagLayout keeps the footer at that height.
    Dimension preferredSize = new Dimension(footerScroll.getWidth(), 19);
    footerScroll.setMinimumSize(preferredSize);
    footerScroll.setPreferredSize(preferredSize);

    footerScroll.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new CornerPanel(this));
    footerScroll.getVerticalScrollBar().setUI(new FlatScrollBarUI());

    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.insets = new Insets(0, 4, 4, 4);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    operationsPanel.add(footerScroll, gbc);

    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.SOUTH;
    gbc.weighty = 1D;
    gbc.weightx = 1D;
    mainPanel.add(operationsPanel, gbc);
  }

  /**
   * Counts rows whose new mark is not cleared; e.g. 5 rows with 2 cleared give 3. Every item must
   * be a FormRecord or the cast throws ClassCastException.
   */
  final int countVisible(List<AbstractAttributes> items) {
    int size = items.size();
    for (int i = 0; i < items.size(); i++) {
      if (((FormRecord) items.get(i)).isNewCleared()) {
        size--;
      }
    }
    return size;
  }
  
  /**
   * Needs at least four operations columns and five totals columns. Example: operations columns
   * total 700 wide, first four at 100, 120, 80 and 150; footer columns 0 to 3 copy those and
   * column 4 gets 700 - 450 = 250.
   */
  final void syncColumnWidths() {
    JTableHeader header = totalsTable.getTableHeader();
    int totalWidth = 0;
    ConfigColumnModel operColModel = (ConfigColumnModel)operationsTable.getColumnModel();
    ConfigColumnModel totalsColModel = (ConfigColumnModel) totalsTable.getColumnModel();
    int columnsWidth = operColModel.getTotalColumnWidth();
    // the first four total columns follow the operation columns, the fifth takes the rest
    for (int i = 0; i < 4; i++) {
      TableColumn toColumn = operColModel.getColumn(i);
      TableColumn fromColumn = totalsColModel.getColumn(i);
      int width = toColumn.getWidth();
      fromColumn.setWidth(width);
      totalWidth += width;
      // Marking the column as resizing and signalling a margin change makes the table lay out
      // again around the width just set.
      header.setResizingColumn(fromColumn);
      totalsTable.columnMarginChanged(new ChangeEvent(totalsTable));
    }
    int width = columnsWidth - totalWidth;
    TableColumn fromColumn = totalsColModel.getColumn(4);
    fromColumn.setWidth(width);
    header.setResizingColumn(fromColumn);
    totalsTable.columnMarginChanged(new ChangeEvent(totalsTable));
  }

  @Override
  public void dispose() {
    // Preferences are saved before the window's resources are released, on every dispose,
    // including close and replacement by the controller.
    ColumnPrefs.save();
    super.dispose();
  }
}
