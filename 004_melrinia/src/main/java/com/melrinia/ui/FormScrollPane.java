/*
 * Builds a scrollable white form from an XML element. Each child of type title, table, text_area,
 * separator or link_switch becomes components in a GridBagLayout, one per row unless text_area
 * children share a row. Tables are registered by id, so callers can later read a table's selected
 * row, save or restore expandable table state, or pass values to a table by name. Only one table
 * holds the selection at a time. selectCell switches tables and notifies selection listeners, and
 * fireActionPerformed records the command before forwarding the event.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Компонент для отрисовки скроллируемого контейнера элементов формы
 */
public
class FormScrollPane extends JScrollPane {
    // Table styles ("style" attribute)
    public static final int STYLE_PLAIN = 0;
    /**
     * createTable maps style 0, 1 and 2 to HtmlTablePanel, ExpandableTable and GridTable. Any
     * other value throws.
     */
    public static final int STYLE_NESTED = 1;
    public static final int STYLE_LIST = 2;

    // All tables registred in this set
    private Hashtable tablesByName;
    /**
     * The single table whose selection counts. It is null until the first selectCell, and when
     * another table is selected the old one is cleared and replaced.
     */
    private HtmlTablePanel selectedTable;
    /**
     * Supplies ids for tables whose id is missing or blank: the first such table is registered as
     * "0", the next as "1", and so on.
     */
    private int unnamedTables = 0;

    /**
     * The Vector passed in by the caller, returned as-is by getItems. It is null with the
     * one-argument constructor.
     */
    private Vector items = null;
    /**
     * Command of the last event passed to fireActionPerformed, or null before the first one.
     */
    private String actionCommand = null;
    private ComponentEventBinder stateHandler;
    // Registered external listeners
    private Vector actionListeners = new Vector();
    /**
     * Listener lists change only under the pane's lock, and the fire methods copy them under the
     * same lock.
     */
    private Vector selectionListeners = new Vector();
    
    /**
     * Клиентский конструктор
     */
    public
    FormScrollPane(XmlElement root) {
        // Same as passing null items and a null state handler.
        this(root, null);
    }

    public
    FormScrollPane(XmlElement root, Vector items) {
        this(root, items, null);
    }

    /**
     * Клиентский конструктор 1
     */
    public
    FormScrollPane(XmlElement root, Vector items, ComponentEventBinder stateHandler) {
        // These fields are set before buildPanel runs, because buildPanel stores tables into
        // tablesByName and passes this pane to the child components it creates.
        this.stateHandler = stateHandler;
        // instanceCount is static, so every new pane resets it to zero for all LabelRow instances
        // before its own link_switch rows are built.
        LabelRow.instanceCount = 0;
        this.items = items;
        tablesByName = new Hashtable();
        setViewportView(buildPanel(root));
        // Blit mode scrolls by copying pixels already painted and repaints only the newly exposed
        // strip.
        getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }
    
    /**
     * Helper: Заменяет символ "#" на тэг "<p>" для разрыва текста
     */
    public static
    String toParagraphs(String text) {
        // Each '#' is replaced in turn, searching again from the start. The loop ends because the
        // replacement contains no '#'. Example: "a#b" becomes "a <p> b". text must be non-null.
        int pos = -1;
        while ((pos = text.indexOf("#")) != -1) {
            text = text.substring(0, pos) + " <p> " + text.substring(pos + 1);
        }
        return text;
    }

    /**
     * Helper: Заключает переданную строку в тэги <html>
     */
    public static
    String toHtml(final String text) {
        // Example: "Total#net" becomes "<html>Total <p> net</html>", which Swing labels render as
        // HTML.
        return "<html>" + toParagraphs(text) + "</html>";
    }

    /**
     * Возвращает список моделей, привязанных к текущему контейнеру
     */
    public
    Vector getItems() {
        return items;
    }

    /**
     * Возвращает элемент модели, выбранный в рамках текущего контейнреа
     */
    public
    TableCell getSelectedModel() {
        // The selected cell of the table that selectCell last chose, or null if no table has been
        // chosen.
        if (selectedTable == null) return null;
        return selectedTable.selectedCell;
    }

    /**
     * Возвращает текущее выделение в таблице элементов с переданным именем
     */
    public
    Vector getTableSelection(String tableName) {
        HtmlTablePanel selectedTable = null;
        // Returns null for a null or unregistered name, a table with no rows, or a selectedRow
        // outside 0..size-1. Otherwise it returns the row Vector itself, not a copy, so changes to
        // it reach the table's rows.
        if ((tableName != null) && ((selectedTable = (HtmlTablePanel)tablesByName.get(tableName)) != null)) {
            if ((selectedTable.rows != null) && (selectedTable.rows.size() > selectedTable.selectedRow) && (selectedTable.selectedRow >= 0)) {
                return (Vector)selectedTable.rows.get(selectedTable.selectedRow);
            }
        }
        return null;
    }
    
    /**
     * Выбор строки указанной таблицы
     */
    public
    void selectCell(HtmlTablePanel table, int x, int y) {
        // Moving to another table first clears the old table's selection, so at most one table
        // shows a selection. Selecting again in the same table skips the clear.
        if (!table.equals(selectedTable)) {
            if (selectedTable != null) {
                selectedTable.clearSelection();
            }
            selectedTable = table;
        }
        selectedTable.selectCell(x, y);
        // The event always carries indices 0 and 0 and is not adjusting, so listeners must read
        // the choice through getSelectedModel or getTableSelection.
        fireSelectionChanged(new ListSelectionEvent(this, 0, 0, false));
        repaint();
    }

    /**
     * Удаляет слушателя действий
     */
    public synchronized
    void removeActionListener(ActionListener l) {
        actionListeners.removeElement(l);
    }

    /**
     * Добавляет слушателя действий
     */
    public synchronized
    void addActionListener(ActionListener l) {
        actionListeners.addElement(l);
    }
    
    /**
     * Генерирует событие действия для зарегистрированных слушателей
     */
    public
    void fireActionPerformed(ActionEvent e) {
        // The command is stored before any listener runs, so a listener that calls
        // getActionCommand sees this event's command.
        actionCommand = e.getActionCommand();
        ActionListener[] targetArray = null;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so adding or removing a
            // listener during dispatch only takes effect from the next event. Selection events use
            // the same approach.
            targetArray = new ActionListener[actionListeners.size()];
            actionListeners.copyInto(targetArray);
        }
        for (int i = 0; i < targetArray.length; i++) {
            targetArray[i].actionPerformed(e);
        }
    }

    /**
     * Удаляет слушателя переключения выбора
     */
    public synchronized
    void removeSelectionListener(ListSelectionListener l) {
        selectionListeners.removeElement(l);
    }
    
    /**
     * Добавляет слушателя переключения выбора
     */
    public synchronized
    void addSelectionListener(ListSelectionListener l) {
        selectionListeners.addElement(l);
    }

    /**
     * Генерирует событие переключения выбора для зарегистрированных слушателей
     */
    public
    void fireSelectionChanged(ListSelectionEvent e) {
        ListSelectionListener[] targetArray = null;
        synchronized(this) {
            targetArray = new ListSelectionListener[selectionListeners.size()];
            selectionListeners.copyInto(targetArray);
        }
        for (int i = 0; i < targetArray.length; i++) {
            targetArray[i].valueChanged(e);
        }
    }

    /**
     * Возвращает команду для генерации события действия
     */
    public
    String getActionCommand() {
        return actionCommand;
    }
    
    /**
     * Сохранение состояния вложенной таблицы
     */
    public
    void saveNestedStates2(String tableName, Hashtable map) {
        HtmlTablePanel targetTable = null;
        // A null or unregistered name does nothing. A registered table that is not an
        // ExpandableTable throws a RuntimeException. Item states are written into map before the
        // scroll state.
        if ((tableName != null) && ((targetTable = (HtmlTablePanel)tablesByName.get(tableName)) != null)) {
            if (targetTable instanceof ExpandableTable) {
                ((ExpandableTable)targetTable).saveItemStates(map);
                ((ExpandableTable)targetTable).saveScrollState(map);
            }
            else throw new RuntimeException("Method: saveNestedStates() not supported for table instance: " + targetTable.getClass().getSimpleName());
        }
    }

    /**
     * Загрузка состояния вложенной таблицы
     */
    public
    void applyNestedStates2(String tableName, Hashtable map) {
        HtmlTablePanel targetTable = null;
        // Same lookup rules as saving. Item states are restored before the scroll state, in the
        // same order they were saved.
        if ((tableName != null) && ((targetTable = (HtmlTablePanel)tablesByName.get(tableName)) != null)) {
            if (targetTable instanceof ExpandableTable) {
                ((ExpandableTable)targetTable).restoreItemStates(map);
                ((ExpandableTable)targetTable).restoreScrollState(map);
            }
            else throw new RuntimeException("Method: applyNestedStates() not supported for table instance: " + targetTable.getClass().getSimpleName());
        }
    }

    public
    void setTableValue(String tableName, String value) {
        HtmlTablePanel targetTable = null;
        // A null or unregistered name returns quietly. Otherwise the value goes to the table's
        // notifyDisabled.
        if ((tableName == null) || ((targetTable = (HtmlTablePanel)tablesByName.get(tableName)) == null)) return;
        targetTable.notifyDisabled(value);
    }

    public
    void setTableFormat(String tableName, String value) {
        HtmlTablePanel targetTable = null;
        // Same lookup as setTableValue, but the value goes to notifyEnabled.
        if ((tableName == null) || ((targetTable = (HtmlTablePanel)tablesByName.get(tableName)) == null)) return;
        targetTable.notifyEnabled(value);
    }

    public
    ComponentEventBinder getStateHandler() {
        return stateHandler;
    }

    /**
     * Строит панель с элементами формы по XML-описанию
     */
    private
    JPanel buildPanel(XmlElement root) {
        // Every component ends its row with gridwidth REMAINDER, except text_area children that
        // ask to share a row.
        JPanel panel = new JPanel();
        panel.setBackground(Color.white);
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        // Parse node properties
        Vector children = root.getChildren();
        int top, left, bottom, right;
        for (int i = 0; i < children.size(); i++) {
            XmlElement cn = (XmlElement)children.elementAt(i);
            // Child types other than the five handled here are skipped without error.
            if (cn.getType().equals("title")) {
                // A title becomes a 20-point plain label in the default label font family,
                // followed by a full-width separator with 10 pixels above and below it.
                String caption = toHtml(cn.getText());
                JLabel caption_lbl = new JLabel(caption);
                Font cf = caption_lbl.getFont();
                caption_lbl.setFont(new Font(cf.getName(), Font.PLAIN, 20));
                GridBagConstraints cc = new GridBagConstraints();
                cc.anchor = GridBagConstraints.WEST;
                cc.gridwidth = GridBagConstraints.REMAINDER;
                cc.weightx = 1.0;
                cc.insets = new Insets(15, 20, 00, 20);
                layout.setConstraints(caption_lbl, cc);
                panel.add(caption_lbl);
                JSeparator sp = new JSeparator();
                sp.setForeground(new Color(154, 150, 141));
                GridBagConstraints sc = new GridBagConstraints();
                sc.gridwidth = GridBagConstraints.REMAINDER;
                sc.weightx = 1.0;
                sc.fill = GridBagConstraints.HORIZONTAL;
                sc.insets = new Insets(10, 20, 10, 20);
                layout.setConstraints(sp, sc);
                panel.add(sp);
            }
            else if (cn.getType().equals("table")) {
                HtmlTablePanel table = createTable(cn);
                // A blank or missing id is replaced with the next number from unnamedTables, so
                // the table can still be looked up by name.
                if ((table.tableId == null) || (table.tableId.trim().length() == 0)) {
                    table.tableId = String.valueOf(unnamedTables++);
                }
                // A second table with the same id replaces the first in the map. Both stay in the
                // panel, but a lookup by name reaches only the later one.
                tablesByName.put(table.tableId, table);
                if (table.caption != null) {
                    JLabel clabel = new JLabel(table.caption);
                    int anchor = GridBagConstraints.WEST;
                    // captionAlign CENTER or RIGHT, in any letter case, centres or right-aligns
                    // the caption. Any other value, including null, keeps it on the left.
                    if ("CENTER".equalsIgnoreCase(table.captionAlign)) {
                        anchor = GridBagConstraints.CENTER;
                    }
                    else if ("RIGHT".equalsIgnoreCase(table.captionAlign)) {
                        anchor = GridBagConstraints.EAST;
                    }
                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.gridwidth = GridBagConstraints.REMAINDER;
                    gbc.weightx = 1.0;
                    gbc.anchor = anchor;
                    gbc.insets = new Insets(15, 20, 00, 20);
                    layout.setConstraints(clabel, gbc);
                    panel.add(clabel);
                }
                if (table.captionXtp != null) {
                    LinkText xtpField = new LinkText(this, table.captionXtp);
                    xtpField.setFont(new Font("SansSerif", Font.BOLD, 12));
                    xtpField.setForeground(Color.decode("#000000"));
                    GridBagConstraints xtpCon = new GridBagConstraints();
                    xtpCon.gridwidth = GridBagConstraints.REMAINDER;
                    xtpCon.weightx = 1.0;
                    xtpCon.anchor = GridBagConstraints.WEST;
                    xtpCon.insets = new Insets(15, 20, 00, 20);
                    xtpCon.fill = GridBagConstraints.HORIZONTAL;
                    layout.setConstraints(xtpField, xtpCon);
                    panel.add(xtpField);
                }
                // Table margins default to 8, 20, 0 and 20 pixels. A non-numeric attribute makes
                // parseInt throw, which stops the pane from being built.
                top = Integer.parseInt(cn.getAttribute("top", "8"));
                left = Integer.parseInt(cn.getAttribute("left", "20"));
                bottom = Integer.parseInt(cn.getAttribute("bottom", "0"));
                right = Integer.parseInt(cn.getAttribute("right", "20"));
                GridBagConstraints c = new GridBagConstraints();
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.weightx = 1.0;
                c.anchor = GridBagConstraints.WEST;
                c.insets = new Insets(top, left, bottom, right);
                layout.setConstraints(table, c);
                panel.add(table);
            }
            else if (cn.getType().equals("text_area")) {
                Vector children2 = cn.getChildren();
                for (int j = 0; j < children2.size(); j++) {
                    XmlElement cn2 = (XmlElement)children2.elementAt(j);
                    JComponent node = null;
                    // caption children keep top and bottom margins of 10. text children can
                    // override them with the "top" and "buttom" attributes.
                    top = bottom = 10;
                    if (cn2.getType().equals("caption")) {
                        String caption = toHtml(cn2.getText());
                        node = new JLabel(caption);
                    }
                    else if (cn2.getType().equals("text")) {
                        String text = toParagraphs(cn2.getText());
                        node = new LinkText(this, text);
                        node.setFont(
                            new Font(
                                "SansSerif", 
                                cn2.getIntAttribute("bold", Font.PLAIN) == 1 ? Font.BOLD : Font.PLAIN,
                                cn2.getIntAttribute("font_size", 12)
                            )
                        );
                        node.setForeground(Color.decode(cn2.getAttribute("color", "#000000")));
                        top = cn2.getIntAttribute("top", 10);
                        bottom = cn2.getIntAttribute("buttom", 10);
                    }
                    else continue;
                    // tab widens the left inset: a tab of 15 gives a left margin of 35.
                    int tab = cn2.getIntAttribute("tab", 0);
                    boolean isLast = cn2.getAttribute("end_line", "1").equals("1");
                    GridBagConstraints c2 = new GridBagConstraints();
                    c2.insets = new Insets(top, 20 + tab, bottom, 20);
                    c2.weightx = 1.0;
                    c2.fill = GridBagConstraints.HORIZONTAL;
                    // end_line defaults to "1", which ends the row. "0" lets the next child sit
                    // beside this one, but the last child always ends the row. Example: three
                    // children that all have end_line "0" give the first two gridwidth 1 and the
                    // third REMAINDER.
                    if (isLast || (j + 1) == children2.size()) c2.gridwidth = GridBagConstraints.REMAINDER;
                    else c2.gridwidth = 1;
                    layout.setConstraints(node, c2);
                    panel.add(node);
                }
            }
            else if (cn.getType().equals("separator")) {
                JSeparator separator = new JSeparator();
                // Separators default to black with margins of 10, 20, 10 and 20. The colour must
                // be a string that Color.decode accepts.
                separator.setForeground(Color.decode(cn.getAttribute("color", "#000000")));
                top = Integer.parseInt(cn.getAttribute("top", "10"));
                left = Integer.parseInt(cn.getAttribute("left", "20"));
                bottom = Integer.parseInt(cn.getAttribute("bottom", "10"));
                right = Integer.parseInt(cn.getAttribute("right", "20"));
                GridBagConstraints sc = new GridBagConstraints();
                sc.gridwidth = GridBagConstraints.REMAINDER;
                sc.weightx = 1.0;
                sc.fill = GridBagConstraints.HORIZONTAL;
                sc.insets = new Insets(top, left, bottom, right);
                layout.setConstraints(separator, sc);
                panel.add(separator);
            }
            else if (cn.getType().equals("link_switch")) {
                // link_switch rows are built by LabelRow from this pane and the element, full
                // width with an 8-pixel top margin.
                JComponent node = new LabelRow(this, cn);
                GridBagConstraints c2 = new GridBagConstraints();
                c2.gridwidth = GridBagConstraints.REMAINDER;
                c2.weightx = 1.0;
                c2.anchor = GridBagConstraints.WEST;
                c2.insets = new Insets(8, 20, 00, 20);
                c2.fill = GridBagConstraints.HORIZONTAL;
                layout.setConstraints(node, c2);
                panel.add(node);
            }
        }
        // This empty filler label is the only component with vertical weight, so it takes all
        // spare height and keeps the form at the top, with a 20-pixel bottom margin.
        JLabel rpad = new JLabel();
        GridBagConstraints cwc = new GridBagConstraints();
        cwc.insets = new Insets(0, 0, 20, 0);
        cwc.weighty = 1.0;
        cwc.anchor = GridBagConstraints.NORTH;
        cwc.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(rpad, cwc);
        panel.add(rpad);
        return panel;
    }

    /**
     * Создаёт таблицу по значению атрибута "style"
     */
    private
    HtmlTablePanel createTable(XmlElement node) {
        int style = node.getIntAttribute("style", FormScrollPane.STYLE_PLAIN);
        switch (style) {
            case FormScrollPane.STYLE_PLAIN: return new HtmlTablePanel(this, node);
            case FormScrollPane.STYLE_NESTED: return new ExpandableTable(this, node);
            case FormScrollPane.STYLE_LIST: return new GridTable(this, node);
            default: throw new RuntimeException("Unsupported table style: " + style);
        }
    }
}
