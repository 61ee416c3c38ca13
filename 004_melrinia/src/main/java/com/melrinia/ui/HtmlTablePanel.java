/*
 * Builds a table from an XML element and draws it itself: parseTable turns "tr" and "tr_head"
 * children into vectors of TableCell and a "menu" child into a popup menu. getPreferredSize grows
 * the shared columnWidths array until each cell's text fits, and paint, hit-testing and size all
 * use the same grid of columnWidths[i] + 4 pixels per column and font height + 4 per row. Mouse
 * clicks and arrow keys pass the wanted cell to the FormScrollPane listener, which is expected to
 * call back selectCell; Enter or a double click fires an action whose command is the selected
 * cell's id. Menu items built with an id listen on changeSupport, so notifyEnabled and
 * notifyDisabled switch them.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.XmlElement;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.ColorUIResource;

import sun.swing.SwingUtilities2;

/**
 * Класс для создания таблиц
 */
class HtmlTablePanel extends JPanel {

  protected static final int ICON_SIZE = 8;
  protected static final int BORDER_WIDTH = 2;
  
  /**
   * Read from the element's "id" attribute, empty when absent.
   */
  protected String tableId = null;
  
  protected String caption = null;
  protected String captionXtp = null;
  protected String captionAlign = null;
  
  /**
   * Rows from "tr_head" elements; they are stored but not used for sizing, painting or selection.
   */
  protected Vector headerRows;
  
  /** Показывать ли заголовок таблицы.
   */
  protected boolean headerVisible;
  /**
   * Body rows from "tr" elements, each a Vector of TableCell; these alone are sized, painted and
   * selectable.
   */
  protected Vector rows;
  protected JPopupMenu popupMenu;
  protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  /** Массив ширин колонок. */
  protected int [] columnWidths;
  /**
   * Row and starting column of the selected cell, both -1 while nothing is selected.
   */
  protected int selectedRow = -1;
  protected int selectedColumn = -1;
  protected TableCell selectedCell = null;

  /**
   * The scroll pane that receives action events, routes selection moves and supplies the state
   * handler for menus.
   */
  protected FormScrollPane listener;
  
  protected boolean resizable;
  
  public HtmlTablePanel(FormScrollPane listener, XmlElement tableElement) {
    tableId = tableElement.getAttribute("id", "");
    
    rows = new Vector<Vector>();
    headerRows = new Vector<Vector>();
    this.listener = listener;
    // Starts with one column; getPreferredSize enlarges the array to the longest row.
    columnWidths = new int[1];
    parseTable(tableElement);
    setBackground(Color.white);
    setOpaque(true);
    // Events are enabled unless the "event" attribute is present and not "1"; without them the
    // panel ignores keys, focus and mouse.
    if("1".equals(tableElement.getAttribute("event", "1"))) {
      enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    } 
  }
  
/**
 * Добавление строк ТаблицыС
 * 
 * @param cells - вектор ячеек строки
 */
  public void addHeaderRow(Vector cells) {
    headerRows.addElement(cells);
  }

  public void addRow(Vector cells) {
    rows.addElement(cells);
  }

  /**
   * Walks the row's cells adding up their spans until one covers the requested column. With spans
   * 1, 2, 1 and column 2 the second cell (columns 1 to 2) is chosen and selectedColumn becomes 1,
   * its first column. A row out of range, a column past the row's end, a header-styled cell or an
   * empty cell leave the selection unchanged.
   */
  public void selectCell(int row, int column) {
    if(row < 0 || row >= rows.size()) {
      return;
    }
    Vector cells = (Vector)rows.elementAt(row);
    int colCount = 0;
    TableCell selected = null;
    for(int i = 0; colCount <= column && i < cells.size(); i++) {
      TableCell cell = (TableCell)cells.elementAt(i);
      int colSpan = getColspan(cell);
      if(colCount <= column && colCount + colSpan > column) {
        selected = cell;
        break;
      }
      colCount += colSpan;
    }
    if(selected == null) {
      return;
    }
    if(selected.getAttribute("backgroundColor") == null && 
       selected.getAttribute("empty") == null) 
    {
      selectedCell   = selected;
      selectedColumn = colCount;
      selectedRow    = row;
    }
  }
  
  public void clearSelection() {
    selectedColumn = -1;
    selectedRow    = -1;
    selectedCell   = null;
  }
  
  /**
   * The property name is the menu id and the old and new values differ, so the event always fires
   * to the EnableOnPropertyAction listeners added in bindAction.
   */
  public void notifyDisabled(String id) {
    changeSupport.firePropertyChange(id, "disable", "enable");
  }
  
  public void notifyEnabled(String id) {
    changeSupport.firePropertyChange(id, "enable", "disable");
  }
  
/**
 * Расчёт предпочтительного размера таблицы; расширяет колонки под текст ячеек
 */
  @Override
  public Dimension getPreferredSize() {
    // Widths only grow and persist across calls, so a column never gets narrower than the widest
    // text ever measured in it.
    FontMetrics fm = getFontMetrics(getFont());
    for(int j = 0; j < rows.size(); j++) {
      Vector curr = (Vector)rows.elementAt(j);

      int total = curr.size();
      if(total > columnWidths.length){
        int columnWidthsTest[] = new int[total];
        System.arraycopy(columnWidths, 0, columnWidthsTest, 0, columnWidths.length);
        columnWidths = columnWidthsTest;
      }
      
      int maxStrWidth = 0;
      int count = 0;
      for(int i = 0; i < columnWidths.length && count < total; i++) {
        TableCell strNext = (TableCell)(curr.elementAt(count));
        String str = strNext.getText();

        int colspan = getColspan(strNext);
        int width = 0;
        int id = 0;
        // Sums the widths of the columns the cell spans, stopping at the last column; id ends as
        // the last spanned column.
        for(int z = 0; z < colspan && (i + z) < columnWidths.length; z++) {
          id = z + i;
          width += columnWidths[id];
        }

        maxStrWidth = fm.stringWidth(str);
        // The shortfall goes entirely to the last spanned column: spanning widths 20 and 30 with
        // text 70 wide turns the 30 into 50.
        if(maxStrWidth >= width) {
          columnWidths[id] = columnWidths[id] + (maxStrWidth - width);
          int m = columnWidths[id];
        }
        // Skips the columns covered by this cell's span so the next cell starts after them.
        i += colspan - 1;
        count++;
      }
    }
      
    int height 	  = fm.getHeight();
    int rowHeight = (height + 4);
    int pouzh=rows.size() * (rowHeight);
    int sumWid=0;    

    // Each column adds 4 pixels of padding to its width: widths 30 and 50 give 4 * 2 + 80 = 88.
    sumWid=4 * columnWidths.length;

    for (int ic=0;ic<columnWidths.length;ic++){

        sumWid=sumWid+columnWidths[ic];
    }   

    return new Dimension(sumWid, pouzh);
  }
  
  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
  
  @Override
  public void paint(Graphics g) {
    // Called for its side effect of bringing columnWidths up to date before drawing.
    this.getPreferredSize();
    AppMetalTheme theme = AppMetalTheme.getInstance();
    FontMetrics fm = getFontMetrics(getFont());
    ColorUIResource selectCol = theme.getTextHighlightColor();

    g.setColor(Color.black);
    int rowCount = rows.size();
    int colCount = columnWidths.length;
    int height = fm.getHeight();
    int rowHeight = height + 4;
    int bottom = rows.size() * (rowHeight);
    int ascent = fm.getAscent() + 2;
    int left = 0;
    // Draws the left edge of each column; afterwards left holds the total table width.
    for(int i = 0; i < colCount; i++) {
      g.drawLine(left, 0, left, bottom);
      left += columnWidths[i] + 4;
    }
    for(int j = 0; j < rowCount; j++) {
      Vector curr = (Vector)rows.elementAt(j);
      int x = 0;
      int count = 0;
      for(int i = 0; i < colCount && count < curr.size(); i++) {
        TableCell strNext = (TableCell)(curr.elementAt(count));
        String str = strNext.getText();
        int s = -1;
        int colspan = getColspan(strNext);
        int width = 0;
        for(int z = 0; z < colspan && (i + z) < colCount; z++) {
          int t = z + i;
          width += columnWidths[t] + 4;
        }
        
        // Header-styled cells that have text are grey, the selected cell uses the theme highlight
        // and all other cells the window background; fills start one pixel right to keep the
        // vertical grid line.
        if((strNext.getAttribute("backgroundColor") != null) && (strNext.getAttribute("empty") == null)) {
          Color c = new Color(0xCCCCCC);
          g.setColor(c);
          g.fillRect(x+1, j * rowHeight, width-1, rowHeight);
        } else if(strNext == selectedCell) {
          g.setColor(selectCol);
          g.fillRect(x+1, j * rowHeight, width-1, rowHeight);
        } else {
          g.setColor(theme.getWindowBackground());
          g.fillRect(x+1, j * rowHeight, width-1, rowHeight);
        }
        g.setColor(Color.black);
        
        int offset = 0;
        // Parsed cells always carry "align", defaulting to CENTER; any other value puts the text 2
        // pixels from the cell's left edge.
        if(strNext.getAttribute("align") != null)
        {
          if(((String)strNext.getAttribute("align")).equalsIgnoreCase("CENTER"))
            offset = ((width-fm.stringWidth(str)) / 2) + 1;
          else
            offset = 2;
        }
        SwingUtilities2.drawString(this, g, str, x+offset, j * rowHeight + ascent);
        x+=width;
        count++;
        i += colspan-1;
      }
    }
    g.setColor(Color.black);
    g.drawLine(left - 1, 0, left - 1, bottom);
    // One horizontal line at the top of each row, then a closing line at the bottom.
    for(int i = 0, k = 0; i < rowCount ; i++, k+=rowHeight) {
      g.drawLine(0, k, left - 2, k);
    }
    g.drawLine(0, bottom - 1, left - 2, bottom - 1);    
  }
  
  @Override
  protected void processKeyEvent(KeyEvent e) {
    // Keys do nothing until a cell is selected.
    if(selectedCell == null) {
      return;
    }
    switch(e.getID()) {
      case KeyEvent.KEY_PRESSED:
        switch(e.getKeyCode()) {
          case KeyEvent.VK_ENTER:
            if(selectedCell != null) {
              listener.fireActionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, 
                  (String)selectedCell.getAttribute("id")));
            }
            break;
            
          case KeyEvent.VK_UP:
            listener.selectCell(this, selectedRow-1, selectedColumn);
            break;
            
          case KeyEvent.VK_LEFT:
            listener.selectCell(this, selectedRow, selectedColumn-1);
            break;
            
          case KeyEvent.VK_DOWN:
            listener.selectCell(this, selectedRow+1, selectedColumn);
            break;
            
          // Moving right adds the current cell's span so a spanning cell is stepped past in one
          // press.
          case KeyEvent.VK_RIGHT:
            listener.selectCell(this, selectedRow, selectedColumn+getColspan(selectedCell));
            break;
            
        }
    }
  }
  
  @Override
  public void processMouseEvent(MouseEvent e) {
    if(!isEnabled()) {
      return;
    }
    // Popup triggers are handled before the click logic and never reach the superclass; without a
    // popup menu the trigger is simply ignored.
    if(e.isPopupTrigger()) {
      if(popupMenu != null) {
        popupMenu.show(this, e.getX(), e.getY());
        e.consume();
      }
      return;
    }
    switch(e.getID()) {
      case MouseEvent.MOUSE_CLICKED:
        this.requestFocus();
        this.selectCellAt(e.getPoint());
        // A double click selects first and then fires, so the action carries the id of the cell
        // under the pointer.
        if(selectedCell != null && e.getClickCount() >= 2) {
          listener.fireActionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, 
                                                       (String)selectedCell.getAttribute("id")));
        }
        break;
    }
    super.processMouseEvent(e);
  }
  
  /**
   * Парсер таблицы
   */
  protected void parseTable(XmlElement xml) {
    // True only when the "resizeble" attribute is "1".
    resizable = "1".equals(xml.getAttribute("resizeble", "0"));
    final Enumeration children = xml.getChildren();
    while(children.hasMoreElements()) {
      final XmlElement child = (XmlElement)children.nextElement();
      if (child.getTagName().equals("caption")) {    
        caption = FormScrollPane.toHtml(child.getText());
        captionAlign = child.getAttribute("align", child.getText());
      }
      if (child.getTagName().equals("caption_xtp")) {
        // используем специальную трансформацию для параграфов            
        captionXtp = FormScrollPane.toParagraphs(child.getText());            
      } else             
      if(child.getTagName().equals("tr")) { 
        this.addRow(parseRowCells(child));
      } else if(child.getTagName().equals("tr_head")) {
        // Each "tr_head" child overwrites the flag, so the last one decides; it defaults to
        // visible.
        headerVisible = "1".equals(child.getAttribute("visable", "1"));
        this.addHeaderRow(parseHeaderCells(child));
      } else if(child.getTagName().equals("menu")) 
      { // попап меню для таблицы
        popupMenu = buildPopupMenu(child);
      }
    }
  }

  /**
   * Header cells are marked with "backgroundColor" so they paint grey and cannot be selected;
   * blank text additionally marks them "empty". Non-"th" children are skipped.
   */
  protected Vector parseHeaderCells(XmlElement row) {
    final Vector cells = new Vector();
    final Enumeration children = row.getChildren();
    while(children.hasMoreElements()) {
      final XmlElement child = (XmlElement)children.nextElement();
      if(child.getTagName().equals("th")) {
        final TableCell cell = new TableCell(child.getText());
        cell.setText(child.getText());
        cell.setAttribute("backgroundColor", "q");
        if(child.getText().trim().length() == 0) {
          cell.setAttribute("empty", "");
        }
        cell.setAttribute("align", child.getAttribute("align", "CENTER"));
        cell.setAttribute("color", child.getAttribute("color", "#000000"));
        cell.setAttribute("colums", child.getAttribute("colums", "1"));
        cell.setAttribute("min_size", child.getAttribute("min_size", "0"));
        cells.addElement(cell);
      }
    }
    return cells;
  }
  
  /**
   * In body rows "th" cells are header-styled without a span, while "td" cells get a span and an
   * id that falls back to the cell text, which becomes the action command.
   */
  protected Vector parseRowCells(XmlElement row) {
    final Vector cells = new Vector();
    final Enumeration children = row.getChildren();
    while(children.hasMoreElements()) {
      final XmlElement child = (XmlElement)children.nextElement();
      if(child.getTagName().equals("th")) {
        final TableCell cell = new TableCell(child.getText());
        cell.setText(child.getText());
        cell.setAttribute("backgroundColor", "q");
        if(child.getText().trim().length() == 0) {
          cell.setAttribute("empty", "");
        }
        cell.setAttribute("align", child.getAttribute("align", "CENTER"));
        cells.addElement(cell);
      } else if(child.getTagName().equals("td")) {
        final TableCell cell = new TableCell(child.getText());
        cell.setText(child.getText());
        cell.setAttribute("align", child.getAttribute("align", "CENTER"));
        cell.setAttribute("colspan", child.getAttribute("colspan", "1"));
        cell.setAttribute("id", child.getAttribute("id", child.getText()));
        cell.setAttribute("color", child.getAttribute("color", "#000000"));
        cells.addElement(cell);
      }
    }
    return cells;
  }
  
  /**
   * When the menu has an id it is registered with the listener's state handler, which may be
   * absent. Children are "menu", "item" and "separator", and other tags are ignored.
   */
  protected JPopupMenu buildPopupMenu(XmlElement root) {
    final String  label = root.getAttribute("name", "");
    final String  stateAttr = root.getAttribute("id");
    JPopupMenu menu = new JPopupMenu(label);
    if(stateAttr != null) {
      ComponentEventBinder handler = listener.getStateHandler();
      if(handler != null) {     
          handler.register(stateAttr, menu, 8);
      }
    }
    Vector<XmlElement> children = root.getChildElements();
    for(int i = 0; i < children.size(); i++) {
      XmlElement element = children.elementAt(i);
      JMenuItem subMenu = null;
      if(element.getTagName().equals("menu")) {
        subMenu = buildSubMenu(element);
      } else if(element.getTagName().equals("item")) {
        subMenu = buildMenuItem(element);
      } else if(element.getTagName().equals("separator")) {
        menu.addSeparator();
      }
      if(subMenu != null) {
        menu.add(subMenu);
      }
    }
    return menu;
  }
  
  /**
   * Recurses for nested "menu" elements, so the menu depth follows the XML depth.
   */
  protected JMenu buildSubMenu(XmlElement root) {
    JMenu menu = new JMenu();
    bindAction(menu, root.getAttribute("name", ""), root.getAttribute("id"));
    Vector<XmlElement> children = root.getChildElements();
    for(int i = 0; i < children.size(); i++) {
      final XmlElement element = children.elementAt(i);
      JMenuItem subMenu = null;
      if(element.getTagName().equals("menu")) {
        subMenu = buildSubMenu(element);
      } else if(element.getTagName().equals("item")) {
        subMenu = buildMenuItem(element);
      } else if(element.getTagName().equals("separator")) {
        menu.addSeparator();
      }
      if(subMenu != null) {
        menu.add(subMenu);
      }
    }
    return menu;
  }
  
  protected JMenuItem buildMenuItem(XmlElement item) {
    JMenuItem menuItem = new JMenuItem();
    bindAction(menuItem, item.getAttribute("name", ""), item.getAttribute("action"));
    return menuItem;
  }

  /**
   * A missing or blank "colspan" counts as 1; non-numeric text makes Integer.parseInt throw
   * NumberFormatException.
   */
  protected int getColspan(TableCell cell) {
    String colspan = (String)cell.getAttribute("colspan");
    if(colspan != null && colspan.trim().length() != 0) {
      return Integer.parseInt(colspan);
    }
    return 1;
  }
  
  /**
   * Maps a point to the grid used by paint: with a row height of 20, y = 45 gives row 2. Points
   * above, below, left of or right of the table leave the selection alone; otherwise the row and
   * column go to the listener.
   */
  protected void selectCellAt(Point point) {
    int selRow = -1;
    int selCol = -1;
    FontMetrics fm = getFontMetrics(getFont());
    int height 	  = fm.getHeight();
    int rowHeight = (height + 4);
    int bottom = rows.size() * (rowHeight);
    int right=4 * columnWidths.length;

    for (int ic=0;ic<columnWidths.length;ic++){

        right=right+columnWidths[ic];
    }    
    
    if((point.y > 0) && (point.y < bottom)) {
      selRow = point.y / rowHeight;
      if((point.x > 0) && (point.x < right)) {
        int x = 0;
        for(int i = 0; i < columnWidths.length; i++) {
          if(point.x >= x + 1 && point.x <= x + columnWidths[i] + 4) {
            selCol = i;
            break;
          }
          x += columnWidths[i] + 4;
        }
        listener.selectCell(this, selRow, selCol);
      }
    } else {
      selRow = -1;
      selCol = -1;
    }
  }
  
  /**
   * With an id, the item gets an EnableOnPropertyAction named by the label and listens on
   * changeSupport for that id; without one it only shows the label as text.
   */
  private void bindAction(final JMenuItem menuItem, final String label, final String stateAttr) {
    if(stateAttr != null) {
      ComponentEventBinder handler = listener.getStateHandler();
      if(handler != null) {
        handler.register(stateAttr, menuItem, 8);
      }
      EnableOnPropertyAction action = new EnableOnPropertyAction(stateAttr, label);
      changeSupport.addPropertyChangeListener(action);
      menuItem.setAction(action);
    } else {
      menuItem.setText(label);
    }
  }
}
