/*
 * Static helpers that let generic code read, write and clear Swing widgets without knowing their
 * concrete types, and build menus, tree nodes, buttons, frames and message dialogs. Most public
 * methods test the component's runtime type with a chain of instanceof checks and do nothing when
 * no branch matches. Label and button text passes through a small HTML layer: wrapHtmlText decides
 * whether toHtml wraps the text, and getLabelPlainText strips up to two outer tags when reading it
 * back. Tree helpers locate DefaultMutableTreeNodes by comparing LabeledItem keys, either along a
 * "/"-separated key path or by a key search, and then add, remove, restyle, move or select nodes.
 * Menu and tree building goes through UiBuilder and a ComponentEventBinder, which receives the new
 * components so their events are wired.
 */
package com.melrinia.util;

import com.melrinia.ui.SelectableMenuUI;
import com.melrinia.ui.IconButton;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.awtx.WindowUtils;
import com.melrinia.ui.AppContext2;
import com.melrinia.harver.core.IExtComponent;
import com.melrinia.security.token.Utils;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.swing.table.ItemTableModel;
import com.melrinia.swing.table.SearchDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Non-instantiable holder for static Swing helpers; its private constructor blocks instances.
 */
public final class ComponentUtils {
  private ComponentUtils() {
  }

  /**
   * Dispatches on the component's runtime type, so branch order matters. JToggleButton (which
   * covers check boxes and radio buttons) is tested before JButton. When isNew is true, combo boxes
   * and selectable lists add the value as a new entry instead of only selecting it.
   */
  public static void setComponentValue(Component component, Object val, boolean isNew) {
    // JTextComponent and JProgressBar receive only a String or the first element of an
    // Enumeration; any other value becomes the empty string, as extractString does.
    if (component instanceof JTextComponent)
      ((JTextComponent) component).setText(extractString(val));
    else if (component instanceof JProgressBar)
      ((JProgressBar) component).setString(extractString(val));
    else if (component instanceof JLabel) {
      JLabel jl = (JLabel) component;
      // A String goes through the HTML layer and an Image becomes the label's icon; values of
      // other types leave the label unchanged.
      if (val instanceof String) {
        setComponentText(jl, (String) val);
      } else if (val instanceof Image) {
        Icon icon = new ImageIcon((Image) val);
        jl.setIcon(icon);
      }
    } else if (component instanceof JToggleButton) {
      JToggleButton tb = (JToggleButton) component;
      boolean b;
      // Booleans map directly. The strings true and false (in any case), "1" and "0" also select
      // or clear the button. Any other string becomes the button's text, so "1" ticks a check box
      // but "Yes" relabels it.
      if (val instanceof Boolean)
        b = ((Boolean) val).booleanValue();
      else if (val instanceof String) {
        String s = (String) val;
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))
          b = (new Boolean(s)).booleanValue();
        else if ("1".equals(s))
          b = true;
        else if ("0".equals(s))
          b = false;
        else {
          setComponentText(tb, (String) val);
          return;
        }
      } else {
        // Values that are neither Boolean nor String are ignored.
        return;
      }
      // The model is touched only when the state differs, so listeners do not see a redundant
      // selection change.
      if (tb.isSelected() == b)
        return;
      ButtonModel bm = tb.getModel();
      bm.setSelected(b);
    } else if (component instanceof JButton)
      setComponentText(component, (String) val);
    else if (component instanceof JComboBox) {
      // A Vector or Enumeration replaces nothing: its elements are appended to the combo model and
      // the last one is selected. Any single value is selected instead, or added first when isNew
      // is true.
      JComboBox combo = (JComboBox) component;
      if (val instanceof java.util.Vector)
        val = ((java.util.Vector) val).elements();
      if (val instanceof Enumeration) {
        fillComboModel(combo, (Enumeration) val);
      } else {
        setComboValue(combo, val, isNew);
      }
    } else if (component instanceof SelectableList) {
      SelectableList list = (SelectableList) component;
      // The value must be a String here, otherwise the cast throws ClassCastException.
      String elementID = (String) val;
      // When isNew is true, the id is appended as a new item. When it is false, an existing item
      // with that key is selected.
      if (isNew) {
        list.addItem(new LabeledItem(elementID));
      } else {
        list.selectByKey(elementID);
      }
    } else if (component instanceof DatePickerField) {
      // Same string extraction as text fields: a non-string, non-enumeration value clears the date
      // text.
      String dateStr = extractString(val);
      ((DatePickerField) component).setText(dateStr);
    }
  }

  /**
   * Returns null both for a non-combo component and for a combo with no selection (index -1), so
   * callers cannot tell the two apart.
   */
  public static Integer getComboSelectedIndex(Component component) {
    if (component instanceof JComboBox) {
      int index = ((JComboBox) component).getSelectedIndex();
      if (index != -1)
        return new Integer(index);
    }
    return null;
  }

  public static void setComboSelectedIndex(Component component, int val) {
    if (component instanceof JComboBox) {
      ((JComboBox) component).setSelectedIndex(val);
    }
  }

  /**
   * Labels and ordinary buttons get HTML wrapping only when needed. A LinkButton instead takes a
   * leading $color(hex) prefix as its color. For example "$color(FF0000)Save" decodes 0xFF0000 to
   * red and shows "Save".
   */
  public static void setComponentText(Component component, String text) {
    if (component instanceof JLabel) {
      JLabel jl = (JLabel) component;
      jl.setText(wrapHtmlText(text, jl.getText()));
    } else if (component instanceof LinkButton) {
      LinkButton lb = (LinkButton) component;
      if (text.startsWith("$color(")) {
        // The hex digits are taken between the first '(' and the first ')', so a ')' inside the
        // text before the marker would cut the wrong span.
        String color = text.substring(text.indexOf('(') + 1, text.indexOf(')'));
        Color c = new Color(Integer.decode("0x" + color).intValue());
        // The parsed color goes to the active color while the button is enabled and to the
        // disabled color otherwise, so the prefix styles only the current state.
        if (lb.isEnabled()) {
          lb.setActiveColor(c);
        } else {
          lb.setDisabledColor(c);
        }
        lb.setText(text.substring(text.indexOf(')') + 1));
      } else {
        lb.setText(text);
      }
    } else if (component instanceof AbstractButton) {
      AbstractButton b = (AbstractButton) component;
      b.setText(wrapHtmlText(text, b.getText()));
    }
  }

  /**
   * Reads only the first element of an Enumeration and consumes it; null or other types yield "".
   */
  private static String extractString(Object val) {
    String value = "";
    if (val instanceof java.util.Enumeration) {
      Enumeration e = (Enumeration) val;
      if (e.hasMoreElements())
        value = (String) e.nextElement();
    } else if (val instanceof String) {
      value = (String) val;
    }
    return value;
  }

  /**
   * t is the component's current text. If it already contains <b>, the new text is bolded too, so
   * bold styling survives text updates. Text is wrapped only when it does not already start with
   * <html> and it needs HTML: bold, a <p> or <br> tag, or (for plain strings only) a $color(
   * marker.
   */
  private static String wrapHtmlText(Object source, String t) {
    boolean bold = t.indexOf("<b>") > -1;
    String value;
    if (source instanceof Enumeration) {
      // Only the first element of the enumeration is used; the cast requires it to be a String.
      value = (String) ((Enumeration) source).nextElement();
      if (value == null)
        value = "";
      if (!value.startsWith("<html>") && (bold ||
                                          value.indexOf("<p>") != -1 || value.indexOf("<br>") != -1))
        value = toHtml(value, bold);
    } else {
      value = (String) source;
      if (value == null)
        value = "";
      if (!value.startsWith("<html>") && (bold ||
                                          value.indexOf("<p>") != -1 || value.indexOf("<br>") != -1 ||
                                          value.indexOf("$color(") > -1))
        value = toHtml(value, bold);

    }
    return value;
  }

  /**
   * Builds <html>[<font color>][<b>]text[</b>][</font>]</html>. Example: "$color(255,0,0)Hi" with
   * bold gives <html><font color="#ff0000"><b>Hi</b></font></html>. The color comes from the first
   * marker only, but the regex removes every marker.
   */
  static String toHtml(String text, boolean bold) {
    int prefixIndex = text.indexOf("$color(");
    String hexColor = null;
    if (prefixIndex > -1) {
      // The 7 skipped characters are the length of "$color(", so s is the text up to the closing
      // parenthesis, e.g. "255,0,0" or "ff0000".
      String s = text.substring(prefixIndex + 7, text.indexOf(')', prefixIndex));
      text = text.replaceAll("\\$color\\(([\\w, ]*)\\)", "");
      Color c = parseColor(s);
      // An unparseable r,g,b triple yields null and the text is then wrapped without a font tag.
      if (c != null)
        hexColor = toHexColor(c);
    }

    String t = text;
    if (bold)
      t = wrapWithTag(t, "b", null);
    if (hexColor != null) {
      t = wrapWithTag(t, "font", "color=\"" + hexColor + "\"");
    }
    t = wrapWithTag(t, "html", null);
    return t;
  }

  /**
   * Each channel becomes two lowercase hex digits, e.g. Color(10,200,5) gives "#0ac805"; the
   * padding keeps values below 16 at two digits.
   */
  private static String toHexColor(Color c) {
    return "#" + padLeft(Integer.toHexString(c.getRed()), 2, '0') +
        padLeft(Integer.toHexString(c.getGreen()), 2, '0') +
        padLeft(Integer.toHexString(c.getBlue()), 2, '0');
  }

  /**
   * Returns s unchanged when it is null or already n characters or longer; padLeft("a", 2, '0') is
   * "0a".
   */
  private static String padLeft(String s, int n, char c) {
    if (s == null || s.length() >= n)
      return s;
    StringBuffer buf = new StringBuffer();
    for (int i = 0, diff = n - s.length(); i < diff; i++) {
      buf.append(c);
    }
    buf.append(s);
    return buf.toString();
  }

  /**
   * Produces <tag param>text</tag>; the parameter string is inserted verbatim, so it must already
   * be valid attribute markup.
   */
  public static String wrapWithTag(String text, String tag, String param) {
    StringBuffer buf = new StringBuffer();
    buf.append('<').append(tag);
    if (param != null) {
      buf.append(' ').append(param);
    }
    buf.append('>');
    buf.append(text);
    buf.append('<').append('/').append(tag).append('>');
    return buf.toString();
  }

  /**
   * Reverses wrapping by stripping at most two outer tags, e.g. "<html><b>Hi</b></html>" gives
   * "Hi"; non-labels yield null.
   */
  public static String getLabelPlainText(Component component) {
    if (component instanceof JLabel) {
      JLabel comp = (JLabel) component;
      return stripHtmlTags(comp.getText());
    }
    return null;
  }

  private static String stripHtmlTags(String text) {
    // The second pass runs only when the first removed something, so plain text is returned
    // untouched.
    String value = stripOuterTag(text);
    if (value.equals(text))
      return text;
    return stripOuterTag(value);
  }

  /**
   * Removes one enclosing tag pair. The tag name is everything between the leading '<' and the
   * first '>', so a tag with attributes such as <font color=...> has no matching closing tag and
   * the text is returned as is.
   */
  private static String stripOuterTag(String text) {
    int start;
    if (text.startsWith("<") && (start = text.indexOf(">")) != -1) {
      String tag = text.substring(1, start);
      if (tag.length() == 0)
        return text;
      // lastIndexOf pairs the opening tag with the final closing tag, keeping any nested tags of
      // the same name inside the result.
      int end = text.lastIndexOf("</" + tag + ">");
      if (end != -1) {
        return text.substring(start + 1, end);
      }
    }
    return text;
  }

  /**
   * Requires a DefaultComboBoxModel. With isNew the value is appended even if already present,
   * then selected. A value not in the model is shown in the editor only when the combo is
   * editable; otherwise the selection is left alone.
   */
  private static void setComboValue(JComboBox combo, Object value, boolean isNew) {
    DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
    if (isNew) {
      if (combo instanceof ListComboBox) {
        ((ListComboBox) combo).rememberItem(value);
      }
      model.addElement(value);
    }
    if (model.getIndexOf(value) != -1) {
      model.setSelectedItem(value);
    } else if (combo.isEditable()) {
      combo.getEditor().setItem(value);
    }

  }

  /**
   * Appends every element and selects the last one. An empty enumeration leaves value null, so the
   * selection is cleared.
   */
  private static void fillComboModel(JComboBox combo, Enumeration val) {
    MutableComboBoxModel mcbm = (MutableComboBoxModel) combo.getModel();
    Object value = null;
    while (val.hasMoreElements()) {
      value = val.nextElement();
      if (combo instanceof ListComboBox) {
        ((ListComboBox) combo).rememberItem(value);
      }
      mcbm.addElement(value);
    }
    mcbm.setSelectedItem(value);
  }

  public static Component wrapInScrollPane(Component component) {
    return new JScrollPane(component);
  }

  /**
   * Text values are trimmed. Labels are returned without their HTML wrapper. Check boxes and radio
   * buttons give a Boolean, tables, trees and selectable lists give their selected item. Any other
   * component gives null. The AliasTextField test must come before the JTextComponent one to take
   * precedence.
   */
  public static Object getComponentValue(Component component, boolean all) {
    if (component instanceof AliasTextField) {
      return ((AliasTextField) component).getNormalizedText().trim();
    }
    if (component instanceof JTextComponent) {
      return ((JTextComponent) component).getText().trim();
    }
    if (component instanceof JLabel) {
      return getLabelPlainText(component);
    }
    if (component instanceof JCheckBox) {
      return new Boolean(((JCheckBox) component).isSelected());
    }
    if (component instanceof JRadioButton) {
      return new Boolean(((JRadioButton) component).isSelected());
    }
    if (component instanceof JComboBox) {
      return getComboValue((JComboBox) component, all);
    }
    if (component instanceof JButton) {
      return ((JButton) component).getText();
    }
    if (component instanceof DocumentTable) {
      DocumentTable table = (DocumentTable) component;
      return table.getSelectedRecord();

    }
    if (component instanceof DocumentTree) {
      return ((DocumentTree) component).getSelectedItem();
    }
    if (component instanceof SelectableList) {
      return ((SelectableList) component).getSelectedItem();
    }
    return null;
  }

  /**
   * With all set, every item is returned as an ArrayEnumerator, and an empty combo gives an empty
   * one. Otherwise an editable combo without a selected index returns whatever getSelectedItem
   * holds, typically typed text, while a non-editable combo returns "".
   */
  private static Object getComboValue(JComboBox component, boolean all) {
    JComboBox combo = component;
    if (all) {
      int itemCount = combo.getItemCount();
      Object[] items = new Object[combo.getItemCount()];
      if (itemCount > 0) {
        for (int i = 0; i < itemCount; i++) {
          items[i] = combo.getItemAt(i);
        }
      }
      return new ArrayEnumerator(items);
    }
    if (combo.getSelectedIndex() == -1) {
      return (combo.isEditable()) ? combo.getSelectedItem() : "";
    }
    return combo.getSelectedItem();
  }

  /**
   * A scroll pane is unwrapped first so its viewed component is the one cleared. Lists and tables
   * are cast to DefaultListModel and ItemTableModel, and other model types make the cast throw.
   */
  public static void clearComponent(Component component) {
    if (component instanceof JScrollPane) {
      component = ((JScrollPane) component).getViewport().getView();
    }
    if (component instanceof JComboBox) {
      // A ListComboBox clears its own remembered items before the model entries are removed.
      if (component instanceof ListComboBox) {
        ((ListComboBox) component).clearItems();
      }
      ((JComboBox) component).removeAllItems();
    } else if (component instanceof JTextComponent) {
      ((JTextComponent) component).setText("");
      ((JTextComponent) component).setCaretPosition(0);
    } else if (component instanceof JCheckBox) {
      ((JCheckBox) component).setSelected(false);
    } else if (component instanceof JRadioButton) {
      ((JRadioButton) component).getModel().setSelected(false);
    } else if (component instanceof JList) {
      ((DefaultListModel) ((JList) component).getModel()).removeAllElements();
    } else if (component instanceof JTable) {
      ((ItemTableModel) ((JTable) component).getModel()).clear();
    }
    // Tested outside the else-if chain, so a date field is cleared even if an earlier branch also
    // matched it.
    if (component instanceof DatePickerField) {
      ((DatePickerField) component).setText("");
    }
  }

  /**
   * Clears every component the extension's registry holds.
   */
  public static void clearHostComponents(IExtComponent extComponent) {
    clearChildComponents(extComponent.getRegistry());
  }

  /**
   * Only JComponent entries are cleared; other registered objects are skipped.
   */
  public static void clearChildComponents(ComponentEventBinder binder) {
    Enumeration components = binder.getComponents();
    while (components.hasMoreElements()) {
      Object child = components.nextElement();
      if (child instanceof JComponent) {
        clearComponent((JComponent) child);
      }
    }
  }

  /**
   * Centers the window first, then applies the special case for 600-pixel-high screens.
   */
  public static void placeWindow(java.awt.Window window) {
    WindowUtils.centerWindow(window);
    // on a screen 600 pixels high, move the window to the top edge
    if (Toolkit.getDefaultToolkit().getScreenSize().height == 600) {
      java.awt.Point location = window.getLocation();
      window.setLocation(location.x, 0);
    }
  }

  /**
   * path names menus by their component name, e.g. "file/recent" finds the top-level menu named
   * "file" and then its submenu "recent". A null path adds a new top-level menu named by action.
   * Text "-" adds a one-pixel separator panel and returns null. isMenu creates a submenu instead
   * of an action item. If no menu matches the path, nothing is added and null is returned.
   */
  public static JMenuItem addMenuItem(ComponentEventBinder binder, JMenuBar mb, String path, String text, String action, boolean isMenu) {
    if (mb == null)
      return null;
    Vector v = new Vector();
    if (path == null) {
      JMenu menu = new JMenu();
      menu.setText(text);
      menu.setUI(new SelectableMenuUI());
      menu.setName(action);
      binder.register(action, menu, ComponentEventBinder.ACTION_EVENT);
      mb.add(menu);
      return menu;
    }
    StringTokenizer tokenizer = new StringTokenizer(path, "/");
    while (tokenizer.hasMoreTokens()) {
      v.addElement(tokenizer.nextToken());
    }
    ArrayEnumerator elements = new ArrayEnumerator(v);
    // The first token is consumed here to match a top-level menu; findSubMenu consumes the rest.
    String name = (String) elements.nextElement();
    int count = mb.getMenuCount();
    JMenu targetMenu = null;
    for (int i = 0; i < count; i++) {
      // getName is called on every top-level menu, so each must have a non-null name, as menus
      // created here receive the action string.
      if (mb.getMenu(i).getName().equals(name)) {
        targetMenu = mb.getMenu(i);
        targetMenu = findSubMenu(targetMenu, elements);
        break;
      }
    }
    if (targetMenu != null) {
      if ("-".equals(text)) {
        JPanel panel = new SeparatorPanel();
        panel.setPreferredSize(new Dimension(0, 1));
        panel.setBackground(targetMenu.getBackground());
        targetMenu.add(panel);
        return null;
      } else {
        JMenuItem menu;
        if (isMenu) {
          menu = new JMenu(text);
          ((JMenu) menu).setUI(new SelectableMenuUI());
          // Submenus are registered as context property listeners instead of being bound to an
          // action.
          AppContext2.getInstance().addPropertyChangeListener(new MenuEnableListener((JMenu) menu));
        } else {
          menu = UiBuilder.createMenuItem(binder, text, action, null);
          menu.setActionCommand(action);
          binder.register(action, menu, ComponentEventBinder.ACTION_EVENT);
        }
        menu.setName(action);
        targetMenu.add(menu);
        return menu;
      }
    }
    return null;
  }

  /**
   * Walks one path token per level, matching only JMenu children by name. It returns parent when
   * no tokens remain and null when a token has no matching submenu.
   */
  private static JMenu findSubMenu(JMenu parent, ArrayEnumerator elements) {
    int count = parent.getItemCount();
    if (!elements.hasMoreElements()) {
      return parent;
    }
    String name = (String) elements.nextElement();
    JMenuItem item;
    for (int j = 0; j < count; j++) {
      item = parent.getItem(j);
      if (item instanceof JMenu) {
        if (item.getName().equals(name) && !elements.hasMoreElements()) {
          return (JMenu) item;
        } else if (item.getName().equals(name)) {
          return findSubMenu((JMenu) item, elements);
        }
      }
    }
    return null;
  }

  /**
   * Same as addTreeItemWithAltIcon with no alternate icon.
   */
  public static void addTreeItem(ComponentEventBinder binder, javax.swing.JTree tree, String parentID, String caption, String itemType, String eventName, String idx) {
    addTreeItemWithAltIcon(binder, tree, parentID, caption, itemType, eventName, idx, null);
  }

  /**
   * A null parentID adds the item under the root. Otherwise the "/"-separated key path must
   * resolve through findNodeByPath, and a path that does not resolve adds nothing.
   */
  public static void addTreeItemWithAltIcon(ComponentEventBinder binder, javax.swing.JTree tree, String parentID, String caption, String itemType, String eventName, String idx, String altIdx) {
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();
    if (parentID == null) {
      // The arguments fill buildTreeItemElement's parameters in order: caption goes to name_n,
      // itemType to the name attribute and eventName to module.
      XmlElement element = buildTreeItemElement(caption, itemType, eventName, idx, altIdx);
      UiBuilder.populateTree(element, tree, parent, binder);
    } else {
      parent = findNodeByPath(parent, parentID);
      if (parent != null) {
        XmlElement element = buildTreeItemElement(caption, itemType, eventName, idx, altIdx);
        UiBuilder.populateTree(element, tree, parent, binder);
      }
    }
  }

  /**
   * Wraps a single child into a Vector so it shares addTreeItems.
   */
  public static void addTreeItemData(ComponentEventBinder binder, javax.swing.JTree tree, LabeledItem parentData, LabeledItem childData) {
    Vector childItems = new Vector();
    childItems.add(childData);
    addTreeItems(binder, tree, parentData, childItems);
  }

  public static void addTreeItems(ComponentEventBinder binder, javax.swing.JTree tree, LabeledItem parentData, Vector childItems) {
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();
    // Only direct children of the root are searched. When parentData is null or not found, the
    // root is used, so children land at the top level.
    parent = findNodeByData(parent, parentData);
    Iterator iter = childItems.iterator();
    while (iter.hasNext()) {
      LabeledItem childEl = (LabeledItem) iter.next();
      XmlElement el = buildTreeItemElementFromData(childEl);
      UiBuilder.populateTree(el, tree, parent, binder);
    }
  }

  /**
   * Builds a w element containing one item element. UiBuilder.populateTree reads these attributes,
   * and icon is set even when idx is null.
   */
  private static XmlElement buildTreeItemElement(String name, String caption, String type, String idx, String altIdx) {
    XmlElement element = new XmlElement();
    element.setTagName("item");
    element.setAttribute("name_n", name);
    if (type != null) {
      element.setAttribute("module", type);      
    }
    element.setAttribute("name", caption);
    element.setAttribute("icon", idx);
    if (altIdx != null) {
      element.setAttribute("altIcon", altIdx);
    }
    XmlElement w = new XmlElement();
    w.setTagName("w");
    w.appendChild(element);
    return w;
  }

  /**
   * Converts a LabeledItem into the same w/item structure, copying module, action, ID (as name),
   * itemIcon (as icon) and altIcon when present. When an autowrap limit is set, the label is
   * re-flowed into HTML with <br> breaks and also used as the tooltip.
   */
  private static XmlElement buildTreeItemElementFromData(LabeledItem childEl) {
    XmlElement element = new XmlElement();
    element.setTagName("item");
    Object idleBody = childEl.getLabel();
    Object word_wrap = childEl.getAttribute("autowrap");
    if (idleBody != null && word_wrap != null) {
      String title = (String) idleBody;
      // The autowrap attribute must be a numeric String; other values throw NumberFormatException.
      int wordwrap = Integer.parseInt((String) word_wrap);
      BreakIterator bit = BreakIterator.getLineInstance();
      bit.setText(title);
      int end = -1;
      int start = bit.first();
      int width = 0;
      StringBuffer idleBodyBuffer = new StringBuffer("<html>");
      boolean toolTipBreak = false;
      // Each line-break segment counts its length plus one. Once the running width exceeds the
      // limit, the next segment starts after a <br>. Example with limit 5 and "one two three":
      // "one " adds 5 (no break), "two " reaches 10 and sets the break, so "three" opens a new
      // line.
      for (end = bit.next(); end != -1; end = bit.next()) {
        if (toolTipBreak) {
          idleBodyBuffer.append("<br>");
          toolTipBreak = false;
        }
        width += end - start + 1;
        idleBodyBuffer.append(title.substring(start, end)).append(" ");
        if (width > wordwrap) {
          width = 0;
          toolTipBreak = true;
        }
        start = end;
      }

      idleBodyBuffer.append("</html>");
      idleBody = idleBodyBuffer.toString();
      element.setAttribute("tooltip", idleBody);

    }
    // name_n holds the wrapped HTML when autowrap applied, otherwise the plain label.
    element.setAttribute("name_n", idleBody);
    Object module = childEl.getAttribute("module");
    if (module != null) {
      element.setAttribute("module", module);
    }
    Object action = childEl.getAttribute("action");
    if (action != null) {
      element.setAttribute("action", action);
    }
    element.setAttribute("name", childEl.getAttribute("ID"));
    Object idx = childEl.getAttribute("itemIcon");
    if (idx != null) {
      element.setAttribute("icon", idx);
    }
    Object altIdx = childEl.getAttribute("altIcon");
    if (altIdx != null) {
      element.setAttribute("altIcon", altIdx);
    }
    XmlElement w = new XmlElement();
    w.setTagName("w");
    w.appendChild(element);
    return w;
  }

  /**
   * Descends one level per path token, matching child keys. Any unmatched token yields null, so
   * "a/x" fails if a has no child x. An empty path returns startNode.
   */
  private static DefaultMutableTreeNode findNodeByPath(DefaultMutableTreeNode startNode, String path) {
    StringTokenizer st = new StringTokenizer(path, "/");
    DefaultMutableTreeNode currentParent = startNode;
    while (currentParent != null && st.hasMoreTokens()) {
      String pathItem = st.nextToken();
      boolean found = false;
      for (Enumeration en = currentParent.children(); en.hasMoreElements();) {
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) en.nextElement();
        LabeledItem li = (LabeledItem) dmtn.getUserObject();
        if (li != null && pathItem.equals(li.getKey())) {
          currentParent = dmtn;
          found = true;
          break;
        }
      }
      if (!found) {
        currentParent = null;
      }
    }
    return currentParent;
  }

  /**
   * Searches only the direct children of startNode.
   */
  private static DefaultMutableTreeNode findNodeByData(DefaultMutableTreeNode startNode, LabeledItem startData) {
    return findNodeByDataRecursive(startNode, startData, false);
  }

  /**
   * Returns startNode itself, not null, when the data is null or no match is found, so callers
   * compare against the start node to detect a miss. With recursive, children that have children
   * are searched depth first, and a result is accepted only when its key actually matches.
   */
  private static DefaultMutableTreeNode findNodeByDataRecursive(DefaultMutableTreeNode startNode, LabeledItem startData, boolean recursive) {
    DefaultMutableTreeNode currentParent = startNode;
    if (startData == null) {
      return startNode;
    }
    for (Enumeration en = currentParent.children(); en.hasMoreElements();) {
      DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) en.nextElement();
      LabeledItem li = (LabeledItem) dmtn.getUserObject();
      if (li != null && startData.getKey().equals(li.getKey())) {
        currentParent = dmtn;
        break;
      } else if (dmtn.children().hasMoreElements() && recursive) {
        DefaultMutableTreeNode dmtn1 = findNodeByDataRecursive(dmtn, startData, recursive);
        LabeledItem li1 = (LabeledItem) dmtn1.getUserObject();
        if (startData.getKey().equals(li1.getKey())) {
          currentParent = dmtn1;
          break;
        }
      }
    }
    return currentParent;
  }

  public static void removeTreeNode(DocumentTree tree, LabeledItem itemToRemove) {
    if (itemToRemove == null || tree == null) {
      return;
    }
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    DefaultMutableTreeNode foundNode = findNodeByDataRecursive(root, itemToRemove, true);
    // Because a miss returns the root itself, the root check prevents removing it when the item is
    // absent.
    if (foundNode != null && foundNode != root) {
      model.removeNodeFromParent(foundNode);
    }
    model.nodeStructureChanged(root);
  }

  /**
   * Moves only top-level nodes, by swapping user objects with the next sibling ("down") or
   * previous sibling (any other direction). At either end the neighbor is null and nothing
   * changes. The nodes themselves stay in place.
   */
  public static void moveTreeNode(DocumentTree tree, LabeledItem item, String direction) {
    if (item == null || tree == null) {
      return;
    }
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    DefaultMutableTreeNode foundNode = findNodeByDataRecursive(root, item, true);
    if (foundNode.getParent() != root) {
      return;
    }
    DefaultMutableTreeNode switchNode = direction.equals("down") ? (DefaultMutableTreeNode) root.getChildAfter(foundNode) : (DefaultMutableTreeNode) root.getChildBefore(foundNode);
    swapNodeData(tree, foundNode, switchNode);
  }

  /**
   * After the swap nodeB holds the moved item, so selecting nodeB makes the selection follow that
   * item. The whole structure is refreshed from the root.
   */
  private static void swapNodeData(DocumentTree tree, DefaultMutableTreeNode nodeA, DefaultMutableTreeNode nodeB) {
    if (nodeA != null && nodeB != null) {
      Object temp = nodeA.getUserObject();
      nodeA.setUserObject(nodeB.getUserObject());
      nodeB.setUserObject(temp);
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
      DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
      model.nodeStructureChanged(rootNode);
      TreePath newPath = new TreePath(nodeB.getPath());
      tree.setSelectionPath(newPath);
    }
  }

  /**
   * Text and date fields toggle editability; any other component is enabled or disabled instead.
   */
  public static void setComponentEditable(Component component, boolean editable) {
    if (component instanceof JTextComponent) {
      ((JTextComponent) component).setEditable(editable);
    } else if (component instanceof DatePickerField) {
      ((DatePickerField) component).setEditable(editable);
    } else {
      component.setEnabled(editable);
    }
  }

  public static void setComponentEnabled(Component comp, boolean value) {
    comp.setEnabled(value);
  }

  public static void setTabEnabled(Component comp, int index, boolean enabled) {
    if (comp instanceof JTabbedPane) {
      ((JTabbedPane) comp).setEnabledAt(index, enabled);
    }
  }

  public static void setSelectedTab(Component comp, int index) {
    if (comp instanceof JTabbedPane) {
      ((JTabbedPane) comp).setSelectedIndex(index);
    }
  }

  /**
   * The frame is packed at a fixed preferred size, themed, and registered with the application
   * context as a main window.
   */
  public static JFrame createFrame(String title, JPanel root, boolean resize) {
    JFrame frame = new JFrame(title);
    frame.setPreferredSize(new Dimension(438, 402));
    frame.setContentPane(root);
    frame.setResizable(resize);
    frame.pack();
    frame.setBackground(com.melrinia.awtx.Theme.getInstance().getBackgroundColor());
    AppContext2.getInstance().addMainWindow(frame);
    return frame;
  }

  /**
   * The panel becomes the dialog's whole content pane. The dialog gets a close listener and is
   * registered as an auxiliary window.
   */
  public static JDialog createDialog(String title, JFrame owner, JPanel buttonPanel, boolean resize) {
    JDialog dialog = new JDialog(owner);
    dialog.setTitle(title);
    dialog.setContentPane(buttonPanel);
    dialog.setResizable(resize);
    dialog.pack();
    dialog.setBackground(com.melrinia.awtx.Theme.getInstance().getBackgroundColor());
    dialog.addWindowListener(new WindowCloseListener());
    AppContext2.getInstance().addAuxiliaryWindow(dialog);
    return dialog;
  }

  public static void showComponent(Object component) {
    setComponentVisible(component, true);
  }

  public static void hideComponent(Object component) {
    setComponentVisible(component, false);
  }

  public static void removeComponent(Container container, Component component) {
    container.remove(component);
  }

  /**
   * Non-Component arguments are ignored, which lets callers pass arbitrary objects.
   */
  public static void setComponentVisible(Object component, boolean value) {
    if (component instanceof Component) {
      ((Component) component).setVisible(value);
    }
  }

  /**
   * For Swing components the cursor is set on the root pane so it covers the whole window; a
   * component not yet in a root pane is left unchanged.
   */
  public static void showWaitCursor(Component comp) {
    if (comp instanceof JComponent) {
      JComponent component = (JComponent) comp;
      JRootPane rootPane = component.getRootPane();
      if (rootPane != null) {
        rootPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
    } else {
      comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }

  public static void showDefaultCursor(Component comp) {
    if (comp instanceof JComponent) {
      JComponent component = (JComponent) comp;
      JRootPane rootPane = component.getRootPane();
      if (rootPane != null) {
        rootPane.setCursor(Cursor.getDefaultCursor());
      }
    } else {
      comp.setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * The locale code is expected in the form ll_CC; its first two characters become the language
   * and the part after the underscore the country, e.g. uk_UA gives Locale("uk","UA"). A missing
   * code defaults to ru_RU. The title string is chosen by locale, and the code 2 is passed as the
   * message type.
   */
  public static void showInfoMessage(String message) {
    AppContext2 applMgr = AppContext2.getInstance();
    String locale = applMgr.getLocaleCode();
    if (locale == null) {
      locale = "ru_RU";
    }
    MessageDialog.showMessageDialog(null, locale.equals("uk_UA") ?
    		"Повідомлення" : "Сообщение", message, 2,
                                    new Locale(locale.substring(0, 2), locale.substring(3)));
  }

  /**
   * Same locale handling as showInfoMessage, with message type 1 and the given parent window.
   */
  public static void showWarningMessage(Window parent, String message) {
    AppContext2 applMgr = AppContext2.getInstance();
    String locale = applMgr.getLocaleCode();
    if (locale == null) {
      locale = "ru_RU";
    }
    MessageDialog.showMessageDialog(parent, locale.equals("uk_UA") ?
    		"Попередження" : "Предупреждение", message, 1,
                                    new Locale(locale.substring(0, 2), locale.substring(3)));
  }

  /**
   * Same locale handling as showInfoMessage, with message type 0 and the given parent window.
   */
  public static void showErrorMessage(Window parent, String message) {
    AppContext2 applMgr = AppContext2.getInstance();
    String locale = applMgr.getLocaleCode();
    if (locale == null) {
      locale = "ru_RU";
    }
    MessageDialog.showMessageDialog(parent, locale.equals("uk_UA") ?
    		"Помилка" : "Ошибка", message, 0,
                                    new Locale(locale.substring(0, 2), locale.substring(3)));
  }

  /**
   * Recurses only through nested JPanels; other children keep their own background.
   */
  public static void setBackgroundRecursive(Component component, Color bg) {
    component.setBackground(bg);
    if (component instanceof JPanel) {
      Component[] s = ((JPanel) component).getComponents();
      for (int i = 0; i < s.length; i++) {
        if (s[i] instanceof JPanel) {
          setBackgroundRecursive(s[i], bg);
        }
      }
    }
  }

  public static void clearContainer(Container container) {
    container.removeAll();
  }

  /**
   * Trees are wrapped in a scroll pane before being added, so the container holds the scroll pane
   * rather than the tree.
   */
  public static void addToContainer(Container container,
                                    Component component, Object constraints) {
    if (component instanceof JTree) {
      component = new JScrollPane(component);
    }
    container.add(component, constraints);
  }

  public static void setContainerLayout(Container container,
                                        LayoutManager mgr) {
    container.setLayout(mgr);
  }

  public static LayoutManager createBorderLayout() {
    return new BorderLayout();
  }

  public static void invalidateComponent(Component component) {
    component.invalidate();
  }

  public static void validateComponent(Component component) {
    component.validate();
  }

  public static void repaintComponent(Component component) {
    component.repaint();
  }

  public static void setFrameTitle(JFrame frame, String title) {
    frame.setTitle(title);
  }

  public static void setFrameIcon(JFrame frame, java.awt.Image icon) {
    frame.setIconImage(icon);
  }

  public static String getFrameTitle(JFrame frame) {
    return frame.getTitle();
  }

  public static Object getPanelValue(OverflowToolBar component, String key) {
    return component.getItem(key);
  }

  public static void bindPanelComponent(OverflowToolBar panel, JComponent component, String name) {
    panel.addItem(component, name);
  }

  /**
   * Frames are disposed, while dialogs are only hidden and can be shown again.
   */
  public static void closeWindow(java.awt.Window window) {
    if (window instanceof java.awt.Frame)
      window.dispose();
    if (window instanceof java.awt.Dialog)
      window.setVisible(false);
  }

  public static void disposeWindow(java.awt.Window window) {
    window.dispose();
  }

  public static void setTextFormat(JTextComponent comp, java.text.Format f) {
    applyTextFormat(comp, f, true);
  }

  /**
   * Text areas get a document filter honoring their line-wrap setting and require a PlainDocument.
   * AliasTextField receives the format and the multi flag. Other components are unchanged.
   */
  public static void applyTextFormat(JTextComponent comp, java.text.Format f, boolean multi) {
    if (comp instanceof JTextArea) {
      PlainDocument doc = (PlainDocument) comp.getDocument();
      doc.setDocumentFilter(new FormattedDocumentFilter(
                                                0, ((JTextArea) comp).getLineWrap(), f));
    } else if (comp instanceof DatePickerField) {
      // date fields are left unchanged
    } else if (comp instanceof AliasTextField) {
      ((AliasTextField) comp).setFormat(f, multi);
    }
  }

  /**
   * The icon is looked up by caption, and the action model is stored in the binder under action
   * and registered as a context property listener. Text sits below the icon with a 5-pixel empty
   * border.
   */
  public static JButton createButton(ComponentEventBinder binder,
                                     String name,
                                     String action,
                                     String caption,
                                     String toolTipText) {
    Image icon = ResourceManager.getInstance().getIcon(caption);
    ActionModel model = UiBuilder.createAction(binder, action, name, name, toolTipText,
                                               (icon != null) ? new ImageIcon(icon) : null);
    AppContext2.getInstance().addPropertyChangeListener(model);
    binder.putAction(action, model);
    JButton button = new IconButton(model);
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    button.setName(name);
    // Without an action the button's command falls back to its name, so events still carry an
    // identifier.
    if (action == null) {
      button.setActionCommand(name);
    }
    binder.register(action, button);
    return button;
  }

  public static void clearPanel(OverflowToolBar panel) {
    panel.removeAll();
  }

  /**
   * Removes the root's children without notifying the model, so a displayed tree may need a reload
   * to show the change.
   */
  public static void clearTree(JTree tree) {
    getTreeRoot(tree).removeAllChildren();
  }

  private static DefaultMutableTreeNode getTreeRoot(javax.swing.JTree tree) {
    return (DefaultMutableTreeNode) getTreeModel(tree).getRoot();
  }

  private static DefaultTreeModel getTreeModel(JTree tree) {
    return (DefaultTreeModel) tree.getModel();
  }

  /**
   * Removes menus from the last index down so the remaining indices stay valid.
   */
  public static void clearMenuBar(JMenuBar menuBar) {
    int count = menuBar.getMenuCount();
    while (count > 0) {
      menuBar.remove(--count);
    }
  }

  public static JMenuBar createMenuBar() {
    return new MenuBarPanel();
  }

  public static void setFrameMenuBar(JFrame frame, JMenuBar bar) {
    frame.setJMenuBar(bar);
  }

  /**
   * Delegates key lookup to the tree or table; other components give null.
   */
  public static LabeledItem getTreeItemByKey(Component component, Object key) {
    if (component instanceof DocumentTree) {
      return ((DocumentTree) component).findNodeByKey(key);
    }
    if (component instanceof DocumentTable) {
      return ((DocumentTable) component).getRecordForValue(key);
    } else {
      return null;
    }
  }

  public static LabeledItem setPathFontStyle(Component component, Vector pathItems, int style) {
    return setPathFontStyleRecursive(component, pathItems, style, false);
  }

  /**
   * Walks pathItems in order, searching each item under the node found for the previous one. On
   * success the last node's LabeledItem gets a fontStyle attribute and the node is repainted. A
   * null node or null user object along the way, or an empty vector, returns null.
   */
  public static LabeledItem setPathFontStyleRecursive(Component component, Vector pathItems, int style, boolean recursive) {
    DefaultMutableTreeNode foundNode = null;
    LabeledItem nodeObj = null;
    if (component instanceof DocumentTree) {
      DocumentTree tree = (DocumentTree) component;
      DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (int i = 0; i < pathItems.size(); i++) {
        LabeledItem nodeData = (LabeledItem) pathItems.elementAt(i);
        foundNode = (recursive) ? findNodeByDataRecursive(rootNode, nodeData, recursive) : findNodeByData(rootNode, nodeData);
        if (foundNode == null || foundNode.getUserObject() == null) {
          return null;
        }
        rootNode = foundNode;
      }

      if (foundNode != null && foundNode.getUserObject() != null) {
        nodeObj = (LabeledItem) foundNode.getUserObject();
        nodeObj.setAttribute("fontStyle", String.valueOf(style));
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.nodeChanged(foundNode);
      }
    }
    return nodeObj;
  }

  public static LabeledItem setItemFontStyle(Component component, LabeledItem item, int style) {
    return setItemFontStyleRecursive(component, item, style, false);
  }

  /**
   * Tables store the style in their model. Trees search for the item (from the root's children, or
   * deeper when recursive) and set fontStyle on the found node's item. The argument item is
   * returned, not the node's object.
   */
  public static LabeledItem setItemFontStyleRecursive(Component component, LabeledItem item, int style, boolean recursive) {
    if (component instanceof DocumentTable) {
      ItemTableModel model = (ItemTableModel) ((DocumentTable) component).getModel();
      model.setCellStyle(item, style);
    } else if (component instanceof DocumentTree) {
      DocumentTree tree = (DocumentTree) component;
      if (item == null) {
        return item;
      }
      DefaultMutableTreeNode foundNode = (recursive) ? findNodeByDataRecursive((DefaultMutableTreeNode) tree.getModel().getRoot(), item, recursive) : findNodeByData((DefaultMutableTreeNode) tree.getModel().getRoot(), item);
      if (foundNode != null && foundNode.getUserObject() != null) {
        LabeledItem nodeObj = (LabeledItem) foundNode.getUserObject();
        nodeObj.setAttribute("fontStyle", String.valueOf(style));
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        model.nodeChanged(foundNode);
      }
    }
    return item;
  }

  /**
   * Returns the model's getCellStyle value for the item.
   */
  public static int getTableRowIndex(DocumentTable tableComponent, LabeledItem selectedItem) {
    ItemTableModel model = (ItemTableModel) tableComponent.getModel();
    return model.getCellStyle(selectedItem);
  }

  /**
   * Searches only the root's direct children. When nothing matches, findNodeByData returns the
   * root, so the root path is expanded or collapsed instead.
   */
  public static LabeledItem expandTreeItem(Component component, LabeledItem item, boolean collapse) {
    if (component instanceof DocumentTree) {
      DocumentTree tree = (DocumentTree) component;
      DefaultMutableTreeNode foundNode = findNodeByData((DefaultMutableTreeNode) tree.getModel().getRoot(), item);
      if (foundNode != null) {
        TreePath path = new TreePath(foundNode.getPath());
        if (collapse) {
          tree.collapsePath(path);
        } else {
          tree.expandPath(path);
        }
      }
    }
    return item;
  }

  public static boolean isComponentVisible(JComponent component) {
    return component.isVisible();
  }

  public static boolean isComponentEnabled(JComponent component) {
    return component.isEnabled();
  }

  /**
   * A window is returned as itself; otherwise its nearest window ancestor, or null when the
   * component is not in one.
   */
  public static Window getWindowOf(Component component) {
    if (component instanceof Window) {
      return (Window) component;
    }
    return SwingUtilities.getWindowAncestor(component);
  }

  public static void hideAndDispose(Window window) {
    window.hide();
    window.dispose();
  }

  /**
   * Accepts "r,g,b" (commas and/or spaces) or a hex value with or without "#". A triple with a
   * missing, non-numeric or out-of-range channel returns null, e.g. "12, 34" leaves b at -1. A bad
   * hex string makes Color.decode throw NumberFormatException.
   */
  public static Color parseColor(String color) {
    if (color == null) {
      return null;
    }
    if (color.indexOf(',') > -1) {
      //color set as r,g,b
      int r = -1,
          g = -1,
          b = -1;
      try {
        StringTokenizer st = new StringTokenizer(color, ", ");
        if (st.hasMoreTokens()) {
          r = Integer.parseInt(st.nextToken());
          if (st.hasMoreTokens()) {
            g = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens()) {
              b = Integer.parseInt(st.nextToken());
            }
          }
        }
      } catch (NumberFormatException e) {
        //ignore
      }
      if (r > -1 && r < 256 && g > -1 && g < 256 && b > -1 && b < 256) {
        return new Color(r, g, b);
      }
      return null;
    }
    if (!color.startsWith("#")) {
      color = "#" + color;
    }
    return Color.decode(color);
  }

  /**
   * Returns the screen size under the keys width and height as Integers.
   */
  public static Hashtable getScreenSize2() {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Hashtable h = new Hashtable();
    h.put("width", new Integer(d.width));
    h.put("height", new Integer(d.height));
    return h;
  }

  /**
   * Replaces the style with BOLD or PLAIN, dropping italic, and skips the change when the bold
   * state already matches.
   */
  public static void setComponentBold(Component component, boolean bold) {
    Font f = component.getFont();
    if (f.isBold() == bold) {
      return;
    }
    component.setFont(f.deriveFont(bold ? Font.BOLD : Font.PLAIN));
  }

  /**
   * Only the non-bold case acts. An absent bold attribute or any value other than "1" forces a
   * plain font, while "1" leaves the font unchanged.
   */
  public static void setComponentBoldFromElement(Component component, XmlElement definition) {
    boolean bold = "1".equals(definition.getAttributeOr("bold", "0"));
    if (!bold) {
      setComponentBold(component, bold);
    }
  }

  /**
   * Sets a 12-point plain font in black on AliasTextField only.
   */
  public static void setDefaultFont(Component component) {
    if (component instanceof AliasTextField) {
      AliasTextField tc = (AliasTextField) component;
      tc.setFont(new Font(null, Font.PLAIN, 12));
      Color color = parseColor("0,0,0");
      tc.setForeground(color);
    }
  }

  /**
   * Sets a 12-point italic font in mid gray (128,128,128) on AliasTextField only.
   */
  public static void setGrayFont(Component component) {
    if (component instanceof AliasTextField) {
      AliasTextField tc = (AliasTextField) component;
      tc.setFont(new Font(null, Font.ITALIC, 12));
      Color color = parseColor("128,128,128");
      tc.setForeground(color);
    }
  }

  public static void setTooltip(JComponent component, String text) {
    if (text != null) {
      component.setToolTipText(text);
    }
  }

  /**
   * Tokens with no matching child are skipped and the walk continues from the same node, so the
   * deepest node reached is expanded and added to the selection. An empty path selects the root.
   */
  public static void selectTreePath(javax.swing.JTree tree, String keyPath) {
    if (keyPath == null) {
      return;
    }
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();
    StringTokenizer st = new StringTokenizer(keyPath, "/");
    DefaultMutableTreeNode dmtn;
    while (st.hasMoreTokens()) {
      String pathItem = st.nextToken();
      for (Enumeration en = parent.children(); en.hasMoreElements();) {
        dmtn = (DefaultMutableTreeNode) en.nextElement();
        Object userObject = dmtn.getUserObject();
        LabeledItem li = (LabeledItem) userObject;
        if (li != null && pathItem.equals(li.getKey())) {
          parent = dmtn;
          break;
        }
      }
    }
    TreePath path = new TreePath(parent.getPath());
    tree.expandPath(path);
    tree.addSelectionPath(path);
  }

  /**
   * Joins keys of nodes that carry a LabeledItem with "/". A root without user object contributes
   * nothing, so root, a, b gives "a/b".
   */
  public static String getTreeSelectionPath(javax.swing.JTree tree) {
    TreePath path = tree.getSelectionPath();
    if (path == null) {
      return null;
    }
    Object[] nodes = path.getPath();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < nodes.length; i++) {
      Object userObject = ((DefaultMutableTreeNode) nodes[i]).getUserObject();
      LabeledItem li = (LabeledItem) userObject;
      if (li != null) {
        buf.append(li.getKey());
        if (i < nodes.length - 1) {
          buf.append("/");
        }
      }
    }
    return buf.toString();
  }

  /**
   * Collects the LabeledItem of each matched node along the key path. Unmatched tokens are
   * skipped, and every child must carry a LabeledItem because getKey is called without a null
   * check.
   */
  public static Vector getTreePathItems(DocumentTree tree, String keyPath) {
    Vector allItemsInKeyPath = new Vector();
    if (keyPath == null) {
      return allItemsInKeyPath;
    }
    DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();
    StringTokenizer st = new StringTokenizer(keyPath, "/");
    DefaultMutableTreeNode dmtn;
    LabeledItem li;
    while (st.hasMoreTokens()) {
      String pathItem = st.nextToken();
      for (Enumeration en = parent.children(); en.hasMoreElements();) {
        dmtn = (DefaultMutableTreeNode) en.nextElement();
        li = (LabeledItem) dmtn.getUserObject();
        if (pathItem.equals(li.getKey())) {
          parent = dmtn;
          allItemsInKeyPath.addElement(li);
          break;
        }
      }
    }
    return allItemsInKeyPath;
  }

  /**
   * Falls back to the document frame when the parent is null or not on screen, so the dialog still
   * has a visible owner.
   */
  public static void showMessage(Component parent, String message, String title, int messageType, Locale locale) {
    if (parent == null || !parent.isShowing()) {
      parent = AppContext2.getInstance().getDocumentFrame();
    }
    MessageDialog.showMessageDialog(parent, title, message, messageType, locale);
  }

  public static void requestFocusSafe(Component component) {
    if (component == null) {
      return;
    }
    component.requestFocus();
  }

  /**
   * Single-selection directory chooser; it returns the chooser's selected file, which is null when
   * none was chosen.
   */
  public static File chooseFile(Component parent, String title) {
    JFileChooser chooser = new JFileChooser();
    chooser.setMultiSelectionEnabled(false);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle(title);
    chooser.showOpenDialog(parent);
    return chooser.getSelectedFile();
  }

  public static String getSelectedTabTitle(JTabbedPane pane) {
    int i = pane.getSelectedIndex();
    return (i != -1) ? pane.getTitleAt(i) : null;
  }

  public static int getComponentHeight(Component component) {
    return component.getHeight();
  }

  public static int getComponentWidth(Component component) {
    return component.getWidth();
  }

  public static Point getScreenLocation(Component component) {
    return component.getLocationOnScreen();
  }

  /**
   * Each color string goes through Color.decode, e.g. "#336699" or "0x336699", and null stays
   * null. The pressed color is not passed on.
   */
  public static void setButtonColors(Component component, String normal,
                                     String active, String disabled,
                                     String pressed) {
    if (component instanceof IconButton) {
      ((IconButton) component).setColors((normal != null) ?
					 Color.decode(normal) : null,
                                         (active != null) ?
                                         Color.decode(active) : null,
                                         (disabled != null) ?
                                         Color.decode(disabled) : null);
    }
  }

  public static void setRadioSelected(Component component, boolean val) {
    if (component instanceof IconButton) {
      ((IconButton) component).setSelected(val);
    }
  }

  public static void showTableFrame(DocumentTable table, JFrame parentFrame) {
    ComponentUtils.showTableFrameOpt(table, parentFrame, true);
  }

  public static void showTableFrameOpt(DocumentTable table, JFrame parentFrame, boolean showFilters) {
    SearchDialog dialog = new SearchDialog(parentFrame, table, showFilters);
    placeWindow(dialog);
    dialog.show();
  }

  /**
   * Depth-first pre-order search that returns the first container, c itself included, whose name
   * equals name.
   */
  public static Container findContainerByName(Object c, String name) {
    if (!(c instanceof Container)) {
      return null;
    }
    Container container = (Container) c;
    if (container.getName() != null && container.getName().equals(name)) {
      return ((Container) c);
    }
    java.awt.Component[] children = container.getComponents();
    for (Component child : children) {
      Container result = findContainerByName(child, name);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Image bytes come from Utils.fromHex. An IOException gives null, as does ImageIO.read when no
   * reader recognises the data.
   */
  public static java.awt.Image imageFromHex(String hex) {
    ByteArrayInputStream stream = new ByteArrayInputStream(Utils.fromHex(hex));
    try {
      return ImageIO.read(stream);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The field must be displayable, since getGraphics is null otherwise. The width budget is the
   * field width minus the ellipsis width minus a 10-pixel margin. With width 100 and an ellipsis
   * of 12 pixels, characters are kept while their running width stays within 78, and "..."
   * replaces the rest.
   */
  public static String ellipsizeText(String s, javax.swing.JTextField jtf){
    java.awt.Graphics graphics = jtf.getGraphics();
    FontMetrics metrics = graphics.getFontMetrics();
    String ellipsis = "...";
    int maxWidth = jtf.getWidth() -  metrics.stringWidth(ellipsis) - 10;
    if(metrics.stringWidth(s) <= maxWidth){
      return s;
    }
    int widthSoFar = 0;
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < s.length(); i++){
      widthSoFar += metrics.charWidth(s.charAt(i));
      if(widthSoFar > maxWidth){
        sb.append(ellipsis);
        break;
      }
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }
}
