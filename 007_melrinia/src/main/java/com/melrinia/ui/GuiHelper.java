/*
 * Applies values, captions, colours, enabled and visible state to Swing components by testing each
 * component's runtime type, and builds menus, tree nodes, frames, dialogs, file choosers and
 * message boxes. Text set on labels and buttons passes through resolveText and toHtml, which turn
 * bold styling and the <p>, <br> and $color( markers into an HTML caption. Menus and trees are
 * addressed by slash-separated paths: each segment is matched against a menu's name or against the
 * getReference value of a node's ObservableItem. Several methods move work onto the event dispatch
 * thread, queueing it when already there and waiting for it otherwise. The chooser methods copy
 * locale property bundles into the process-wide UIManager defaults.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import com.melrinia.applet.BufferedTable;

import com.melrinia.awtx.MessageDialog;

import com.melrinia.util.AppConfig;

import com.melrinia.util.XmlElement;
import com.melrinia.util.FrameSplitPane;
import com.melrinia.util.ActionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.BreakIterator;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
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
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.melrinia.harver.LoaderApplet;
import com.melrinia.security.KeyStoreManager;

import java.util.Base64;

/**
 * Declares no fields, so all state lives in the components passed in and in shared singletons such
 * as AppContext2, AppConfig, ResourceManager and UIManager.
 */
public class GuiHelper {

    /**
     * Tests the component's type in a fixed order and runs only the first matching branch, so a
     * component that is an instance of several listed types is handled by the earlier branch. The
     * replace flag matters only for JComboBox and ValueField. A JButton or ValueField given a
     * value that is not a String throws ClassCastException.
     */
    public static void setComponentValue(Component component, Object value, boolean replace) {
        if (component instanceof JTextComponent) {
            JTextComponent comp = (JTextComponent) component;
            comp.setCaretPosition(0);
            // An Enumeration supplies only its first element, and any other value that is not a
            // String, including null, sets the text to "".
            comp.setText(firstString(value));
        } else if (component instanceof JProgressBar) {
            JProgressBar comp = (JProgressBar) component;
            comp.setString(firstString(value));
        } else if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            // Strings go through setLocalizedText, so the label's current bold styling and the
            // HTML markers are honoured. Images become the label icon, and any other value leaves
            // the label unchanged.
            if (value instanceof String) {
                setLocalizedText(label, (String) value);
            } else if (value instanceof Image) {
                label.setIcon(new ImageIcon((Image) value));
            }
        } else if (component instanceof JToggleButton) {
            JToggleButton btn = (JToggleButton) component;
            boolean selected;
            // Strings are read as flags: "true" or "false" in any case, "1" for selected, and "0"
            // or "" for cleared. Any other string, such as "Save", becomes the button caption and
            // the selection stays as it is. Values that are neither Boolean nor String return
            // without a change.
            if (value instanceof Boolean) {
                selected = (Boolean) value;
            } else if (value instanceof String) {
                String stringValue = (String) value;
                if ("true".equalsIgnoreCase(stringValue) || "false".equalsIgnoreCase(stringValue)) {
                    // Boolean's String constructor compares with "true" ignoring case, so "TRUE"
                    // gives true and "False" gives false.
                    selected = new Boolean(stringValue).booleanValue();
                } else if ("1".equals(stringValue)) {
                    selected = true;
                } else if ("0".equals(stringValue) || "".equals(stringValue)) {
                    selected = false;
                } else {
                    setLocalizedText(btn, stringValue);
                    return;
                }
            } else {
                return;
            }

            if (btn.isSelected() == selected) {
                // эта кнопка уже сконфигурирована в соответствии с параметрами
                // данного вызова
                return;
            }
            btn.getModel().setSelected(selected);
        } else if (component instanceof JButton) {
            // The value must be a String here; a null String reaches resolveText, which treats it
            // as "".
            setLocalizedText(component, (String) value);
        } else if (component instanceof AutocompleteComboBox) {
            AutocompleteComboBox combo = (AutocompleteComboBox) component;
            // A Vector replaces the item list, and an Enumeration is first drained into a new
            // Vector. Anything else is written into the editor field with toString, so a null
            // value throws NullPointerException, and the editor component must be a JTextField.
            if (value instanceof Vector) {
                combo.setItems((Vector) value);
            } else if (value instanceof Enumeration) {
                Enumeration items = (Enumeration) value;
                Vector combo_items = new Vector();

                while (items.hasMoreElements()) combo_items.add(items.nextElement());
                combo.setItems(combo_items);
            } else {
                JTextField textField = (JTextField) combo.getEditor().getEditorComponent();
                textField.setText(value.toString());
            }
        } else if (component instanceof JComboBox) {
            JComboBox comp = (JComboBox) component;
            // Vectors are turned into an Enumeration so that both collection forms go through
            // addComboItems, which appends rather than replaces. Any other value must be a String
            // and is selected by setComboText, which first adds it as an item when replace is
            // true.
            if (value instanceof Vector) {
                value = ((Vector) value).elements();
            }
            if (value instanceof Enumeration) {
                addComboItems(comp, (Enumeration) value);
            } else {
                setComboText(comp, (String) value, replace);
            }
        } else if (component instanceof ValueField) {
            ValueField box = (ValueField) component;
            String s = (String) value;
            // With replace the String is wrapped in a new ObservableItem and set as the field's
            // item; otherwise only the field's value changes.
            if (replace) box.setItem(new ObservableItem(s));
            else box.setValue(s);
        } else if (component instanceof CompositeTextField) {
            CompositeTextField label = (CompositeTextField) component;
            label.setText(firstString(value));
        } else if (component instanceof FlickerPanel) {
            FlickerPanel comp = (FlickerPanel) component;
            // Only a String starts the panel; other values are ignored, as they are in the
            // ButtonLabelPanel branch below.
            if (value instanceof String) comp.start((String) value);
        } else if (component instanceof ButtonLabelPanel) {
            ButtonLabelPanel comp = (ButtonLabelPanel) component;
            if (value instanceof String) comp.setText((String) value);
        }
    }

    public static void setComponentAttribute(Component component, String name, String params) {
        // Other component types ignore the call; name selects the element of the HtmlTextPane
        // whose text is replaced by params.
        if (component instanceof HtmlTextPane) {
            ((HtmlTextPane) component).replaceElementText(name, params);
        }
    }

    /**
     * Set label or button text
     */
    public static void setLocalizedText(Component component, String value) {

        // Each branch reads the component's current text first because resolveText keeps bold
        // styling when that text contains "<b>". Component types other than the three listed are
        // left unchanged.
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;

            String text = label.getText();
            String result = resolveText(value, text);
            label.setText(result);
        } else if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            String text = button.getText();
            String result = resolveText(value, text);
            button.setText(result);
        } else if (component instanceof ButtonLabelPanel) {
            ButtonLabelPanel panel = (ButtonLabelPanel) component;
            String text = panel.getText();
            String result = resolveText(value, text);
            panel.setText(result);
        }
    }

    /**
     * Consumes only the first element of an Enumeration, which must be a String. Unsupported types
     * and null give "" rather than null.
     */
    private static String firstString(Object value) {
        String s = "";
        if (value instanceof Enumeration) {
            Enumeration e = (Enumeration) value;
            if (e.hasMoreElements()) {
                s = (String) e.nextElement();
            }
        } else if (value instanceof String) {
            s = (String) value;
        }
        return s;
    }

    /**
     * Builds the caption from the new value and the previous text old, which must be non-null.
     * Text already starting with "<html>" is kept as given. Otherwise toHtml wraps it when the old
     * text was bold or the new text contains <p> or <br>. For example, old
     * "<html><b>Total</b></html>" with value "Sum" gives isBold true and the result
     * "<html><b>Sum</b></html>".
     */
    private static String resolveText(Object value, String old) {
        String result;

        boolean isBold = old.indexOf("<b>") > -1;
        boolean alreadyHTML = false;

        if (value instanceof Enumeration) {
            // The Enumeration must hold at least one element, and only that first element is used.
            // Unlike the String branch, this branch does not check for a $color( marker.
            String text = (String) ((Enumeration) value).nextElement();

            if (text == null) text = "";

            alreadyHTML = text.startsWith("<html>");

            if (!alreadyHTML && (isBold || text.indexOf("<p>") != -1 || text.indexOf("<br>") != -1)) {
                text = toHtml(text, isBold);
            }

            result = text;

        } else {
            String text = (String) value;
            if (text == null) text = "";

            alreadyHTML = text.startsWith("<html>");

            // A $color( marker also triggers wrapping in this branch, so "Due
            // $color(255,0,0)today" becomes a coloured HTML caption even when the old text was
            // plain.
            if (!alreadyHTML && (isBold || text.indexOf("<p>") != -1
                    || text.indexOf("<br>") != -1
                    || text.indexOf("$color(") > -1)) {
                text = toHtml(text, isBold);
            }

            result = text;
        }

        return result;
    }

    /**
     * Takes the colour from the first $color(...) marker, strips every marker from the text, then
     * nests the text as b inside font inside html. Tracing "Due $color(255,0,0)today" with isBold
     * false: colorValue is "255,0,0", the text becomes "Due today", parseColor returns
     * Color(255,0,0), colorToHex gives "#ff0000", and the result is <html><font
     * color="#ff0000">Due today</font></html>.
     */
    static String toHtml(String text, boolean isBold) {

        String color = null;

        int i = text.indexOf("$color(");
        if (i > -1) {
            int j = text.indexOf(')', i);
            // The offset 7 skips the seven characters of "$color(", so colorValue is the text
            // between the parentheses. A marker with no closing parenthesis leaves j at -1, and
            // substring then throws StringIndexOutOfBoundsException.
            String colorValue = text.substring(i + 7, j);
            // Removes each marker whose argument is made only of word characters, commas and
            // spaces. All such markers disappear, although only the first one sets the colour.
            text = text.replaceAll("\\$color\\(([\\w, ]*)\\)", "");

            // A comma list that is malformed or out of range yields null and no font tag. A value
            // without a comma goes through Color.decode, which throws NumberFormatException on bad
            // hex.
            Color value = parseColor(colorValue);
            if (value != null) {
                color = colorToHex(value);
            }
        }

        String styled = text;
        if (isBold) {
            styled = wrapTag(styled, "b", null);
        }
        if (color != null) {
            styled = wrapTag(styled, "font", "color=\"" + color + "\"");
        }

        return wrapTag(styled, "html", null);
    }

    /**
     * Writes each channel as two lowercase hex digits and drops alpha; Color(10, 200, 5) gives
     * "0a", "c8" and "05", so the result is "#0ac805".
     */
    private static String colorToHex(Color c) {
        return "#" +
                padLeft(Integer.toHexString(c.getRed()), 2, '0') +
                padLeft(Integer.toHexString(c.getGreen()), 2, '0') +
                padLeft(Integer.toHexString(c.getBlue()), 2, '0');
    }

    /**
     * Pads on the left up to width w. Null strings, and strings already w characters or longer,
     * come back unchanged and are not truncated. Example: padLeft("a", 2, '0') gives "0a".
     */
    private static String padLeft(String s, int w, char c) {
        if (s != null && s.length() < w) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0, l = w - s.length(); i < l; i++) {
                sb.append(c);
            }
            sb.append(s);
            return sb.toString();
        }

        return s;
    }

    /**
     * Does no escaping, so s and attrib are inserted as they are. wrapTag("x", "font",
     * "color=\"#ff0000\"") gives <font color="#ff0000">x</font>, and a null attrib omits the
     * space.
     */
    public static String wrapTag(String s, String tag, String attrib) {
        return "<" + tag + (attrib != null ? " " + attrib : "") + ">" + s + "</" + tag + ">";
    }

    public static String getComponentId(Component component) {
        return ComponentUtils.getLabelText(component);
    }

    /**
     * JComboBox.getItemAt returns null for an index out of range; in that case null is selected
     * and returned.
     */
    public static Object selectComboItemAt(JComboBox combo, int index) {
        Object o = combo.getItemAt(index);
        combo.setSelectedItem(o);
        return o;
    }

    /**
     * With asNew the text is appended even when an equal item exists, so repeated calls can add
     * duplicates. Without asNew, a non-editable combo box keeps its current selection when the
     * text matches no item.
     */
    private static void setComboText(JComboBox cmb, String text, boolean asNew) {
        if (asNew) {
            cmb.addItem(text);
        }
        cmb.setSelectedItem(text);
    }

    /**
     * Appends every element and then selects the last one added; an empty enumeration passes null
     * to setSelectedItem.
     */
    private static void addComboItems(JComboBox cmb, Enumeration items) {
        Object o = null;
        while (items.hasMoreElements()) {
            o = items.nextElement();
            cmb.addItem(o);
        }
        cmb.setSelectedItem(o);
    }

    public static Component wrapInScrollPane(Component comp) {
        return new JScrollPane(comp);
    }

    public static Object getComponentFlag(Component component, boolean getId) {
        Object ret = null;

        ret = ComponentUtils.getComponentValue(component, getId);
        return ret;
    }

    /**
     * Only an HtmlTextPane yields a value, read from its element named propName; every other
     * component gives null.
     */
    public static Object getComponentProperty(Component component, String propName) {
        if (component instanceof HtmlTextPane) {
            HtmlTextPane tp = (HtmlTextPane) component;

            Object v = tp.getElementValue(propName);

            return v;
        }
        return null;
    }

    /*
     * Clear all values in the component
     */
    public static void clearComponent(Component component) {

        // The checks are independent ifs, so a component matching several types is cleared by each
        // branch. Lists must use DefaultListModel and tables RowTableModel, or the cast
        // throws ClassCastException.
        if (component instanceof JComboBox) {
            ((JComboBox) component).removeAllItems();
        }
        if (component instanceof JTextComponent) {
            ((JTextComponent) component).setCaretPosition(0);
            ((JTextComponent) component).setText("");
        }
        if (component instanceof JCheckBox) {
            ((JCheckBox) component).setSelected(false);
        }
        if (component instanceof JRadioButton) {
            ((JRadioButton) component).getModel().setSelected(false);
        }
        if (component instanceof JList) {
            DefaultListModel md = (DefaultListModel) ((JList) component).getModel();
            md.removeAllElements();
        }
        if (component instanceof JTable) {
            JTable table = (JTable) component;
            RowTableModel md = (RowTableModel) table.getModel();

            md.reloadRows();
        }
        if (component instanceof CompositeTextField) {
            CompositeTextField textField = (CompositeTextField) component;
            textField.setText("");
        }
    }

    /**
     * Walks every object registered in the panel's ComponentEventBinder and clears the JComponents
     * among them. Entries that are not JComponents are skipped rather than cast.
     */
    public static void clearAllComponents(BindingPanel panel) {
        Object c;
        Enumeration en;
        ComponentEventBinder registry;

        registry = panel.getRegistry();

        for (en = registry.getComponents(); en.hasMoreElements(); ) {
            c = en.nextElement();
            if (c instanceof JComponent) {
                clearComponent((JComponent) c);
            }
        }
    }

    public static void prepareWindow(Window window) {
        ComponentUtils.centerOnParent(window);
    }

    /**
     * Adds one entry under a slash-separated path of menu names. A null path creates a top-level
     * JMenu; otherwise the first segment picks a top-level menu by name and findSubMenu resolves
     * the remaining segments. For path "file/export" and text "CSV", the item goes into the
     * submenu named "export" of the top menu "file". Text "-" adds a separator and returns null.
     * Null is also returned when menuBar is null or the path does not resolve.
     */
    public static JMenuItem addMenuItem(ComponentEventBinder registry, JMenuBar menuBar, String path, String text, String id, boolean submenu) {

        if (menuBar == null) return null;

        Vector names = new Vector();

        /* меню верхнего уровня */
        if (path == null) {
            JMenu menu = new JMenu(text);
            // Top-level menus are named and registered under id so that later calls can find them
            // by name as the first path segment.
            menu.setUI(new SelectableMenuUI());
            menu.setName(id);
            registry.register(id, menu, 8);
            menuBar.add(menu);

            return menu;
        }

        /* найдем родительское меню */
        StringTokenizer path_tok = new StringTokenizer(path, "/");

        while (path_tok.hasMoreTokens()) {
            names.addElement(path_tok.nextToken());
        }

        ArrayEnumerator e = new ArrayEnumerator(names);
        String first_name = (String) e.nextElement();

        final int count = menuBar.getMenuCount();
        JMenu parent_menu = null;

        for (int i = 0; i < count; i++) {
            // Every top-level menu must have a non-null name; menus added by this method meet this
            // because setName is called on them.
            if (menuBar.getMenu(i).getName().equals(first_name)) {
                parent_menu = menuBar.getMenu(i);
                parent_menu = findSubMenu(parent_menu, e);
                break;
            }
        }

        if (parent_menu != null) {
            if ("-".equals(text)) {
                parent_menu.addSeparator();
                return null;
            }
            JMenuItem menu_item = null;
            /* родительский найден */
            if (submenu) {
                // A submenu gets no action command and is not registered in the registry; instead
                // a MenuEnableListener for it is attached to AppContext2 property changes.
                menu_item = new JMenu(text);
                ((JMenu) menu_item).setUI(new SelectableMenuUI());
                AppContext2.getInstance().addPropertyChangeListener(new MenuEnableListener((JMenu) menu_item));
            } else {
                menu_item = ScreenBuilder.createMenuItem(registry, text, id);
                menu_item.setActionCommand(id);
                registry.register(id, menu_item, 8);
            }

            // findSubMenu and the top-level search compare path segments with this name.
            menu_item.setName(id);

            parent_menu.add(menu_item);
            return menu_item;
        }

        return null;
    }

    /**
     * Consumes one path segment per level and returns the menu reached when no segments remain, or
     * null when a segment matches no JMenu child. JMenu.getItem returns null for separators and
     * other children that are not JMenuItems; these fail the instanceof test and are skipped.
     */
    private static JMenu findSubMenu(JMenu parent, ArrayEnumerator path) {
        JMenu menu = null;

        int count = parent.getItemCount();


        if (!path.hasMoreElements()) {
            return parent;
        }

        String key = (String) path.nextElement();

        for (int i = 0; i < count; i++) {
            JMenuItem item = parent.getItem(i);

            if (item instanceof JMenu) {
                // Child menus must have non-null names, as the submenus created by addMenuItem do.
                if (item.getName().equals(key) && !path.hasMoreElements()) {
                    return (JMenu) item;
                } else if (item.getName().equals(key)) {
                    return findSubMenu((JMenu) item, path);
                }
            }
        }
        return menu;
    }

    public static void addTreeItem(ComponentEventBinder registry, JTree tree, String path, String name, String module, String icon, String altIcon) {
        addTreeItemOnEdt(registry, tree, path, name, module, icon, altIcon, null, null, false);
    }

    public static void addTreeItem(ComponentEventBinder registry, JTree tree, String path, String name, String module, String icon, String altIcon, String action) {
        addTreeItemOnEdt(registry, tree, path, name, module, icon, altIcon, action, null, false);
    }

    /**
     * Runs the node insertion on the event dispatch thread. When already on it, the update is
     * queued with invokeLater and this method returns before the node exists. From any other
     * thread it blocks in invokeAndWait until the update finishes. Checked exceptions such as
     * InterruptedException or InvocationTargetException are printed and rethrown wrapped in
     * RuntimeException.
     */
    public static void addTreeItemOnEdt(ComponentEventBinder registry, JTree tree, String path, String name, String module, String icon, String altIcon, String action, String password, boolean setPassword) {
        try {
            TreeNodeUpdater tiu = new TreeNodeUpdater(tree, path, name, module, icon, altIcon, action, registry);
            if (EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(tiu);
            } else {
                EventQueue.invokeAndWait(tiu);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
    }

    /**
     * Wraps the single item in a Vector so that one code path handles both forms.
     */
    public static void addTreeItem(ComponentEventBinder registry, JTree tree, ObservableItem parent, ObservableItem item) {
        Vector items = new Vector();
        items.add(item);
        addTreeItems(registry, tree, parent, items);
    }

    /**
     * Looks for parent only among the root's direct children. A null parent, or one not found
     * there, makes the root the insertion point. Each item is turned into a one-item XmlElement
     * and passed to ScreenBuilder.populateTree. The tree must use a DefaultTreeModel with a
     * DefaultMutableTreeNode root.
     */
    public static void addTreeItems(ComponentEventBinder registry, JTree tree, ObservableItem parent, Vector items) {

        DefaultMutableTreeNode tree_root = (DefaultMutableTreeNode) getTreeModel(tree).getRoot();

        DefaultMutableTreeNode parent_node = findNodeByItem(tree_root, parent);

        for (ObservableItem xml_item : (Vector<ObservableItem>) items) {
            XmlElement el = buildXmlItemFromNode(xml_item);
            ScreenBuilder.populateTree(el, tree, parent_node, registry);
        }

    }

    /**
     * Produces a "w" element with one "item" child carrying name_n, name and icon. Module and
     * altIcon are added only when non-null, while icon is set even when null.
     */
    static XmlElement buildXmlItem(String path, String name, String module, String icon, String altIcon) {
        XmlElement item = new XmlElement();
        item.setTagName("item");
        item.setAttribute("name_n", path);
        if(module != null){
            item.setAttribute("module", module);
        }
        item.setAttribute("name", name);
        item.setAttribute("icon", icon);
        if (altIcon != null) {
            item.setAttribute("altIcon", altIcon);
        }
        XmlElement container = new XmlElement();
        container.setTagName("w");
        container.addChild(item);

        return container;
    }

    /**
     * Maps an ObservableItem's fields to the same "w"/"item" shape as buildXmlItem: the label goes
     * to name_n, "ID" to name and "itemIcon" to icon, and module, action and altIcon are added
     * when present.
     */
    private static XmlElement buildXmlItemFromNode(ObservableItem node) {
        XmlElement item = new XmlElement();
        item.setTagName("item");

        // Tooltip
        String name = node.getLabel();
        // When the item has an "autowrap" width, the label is rebuilt as HTML with a <br> after
        // the line segment that pushes the running count past that width. This HTML becomes both
        // the tooltip and name_n. Each segment counts its length plus one and is written followed
        // by an extra space. Tracing "Pay all open invoices" with width 8: "Pay " brings the count
        // to 5 and "all " to 10, which exceeds 8, so "<br>" precedes "open ". The result is
        // <html>Pay  all  <br>open  invoices </html>.
        Object span = node.getField("autowrap");
        if(name != null && span != null){
            int length = 0;
            // The "autowrap" field must be a String holding an integer; otherwise the cast or
            // Integer.parseInt throws.
            int width = Integer.parseInt((String) span);
            boolean hard = false;
            BreakIterator boundary = BreakIterator.getLineInstance();
            boundary.setText(name);
            int start = boundary.first();
            StringBuffer html = new StringBuffer("<html>");
            for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()){
                if(hard){
                    length = 0;
                    html.append("<br>");
                    hard = false;
                }
                length += end - start + 1;
                html.append(name.substring(start, end)).append(" ");
                if(length > width){
                    length = 0;
                    hard = true;
                }
            }
            html.append("</html>");
            name = html.toString();
            item.setAttribute("tooltip",name);
        }
        
        // Without autowrap, name_n is the raw label, which may be null.
        item.setAttribute("name_n", name);

        Object module = node.getField("module");
        if(module != null){
            item.setAttribute("module", module);
        }
          
        Object action = node.getField("action");
        if(action != null){
            item.setAttribute("action", action);
        }
        
        // "ID" is copied without a null check, unlike the optional fields around it.
        item.setAttribute("name", node.getField("ID"));
        Object icon = node.getField("itemIcon");
        if (icon != null) {
            item.setAttribute("icon", icon);
        }
        // Alt icon
        Object altIcon = node.getField("altIcon");
        if (altIcon != null) {
            item.setAttribute("altIcon", altIcon);
        }

        XmlElement container = new XmlElement();
        container.setTagName("w");
        container.addChild(item);

        return container;
    }

    /**
     * Follows search one segment per level, matching each segment against getReference of the
     * ObservableItem held by each direct child. The first unmatched segment makes the result null,
     * and an empty search returns root. For "a/b" the result is the child with reference "b" under
     * the root child with reference "a".
     */
    static DefaultMutableTreeNode findNodeByPath(DefaultMutableTreeNode root, String search) {
        DefaultMutableTreeNode node = root;
        StringTokenizer tok = new StringTokenizer(search, "/");
        while (node != null && tok.hasMoreTokens()) {
            String path = tok.nextToken();
            boolean found = false;
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode cmp = (DefaultMutableTreeNode) e.nextElement();
                // Извлекаем узел из вектора
                ObservableItem an_Object = (ObservableItem) cmp.getUserObject();
                if (an_Object != null && path.equals(an_Object.getReference())) {
                    node = cmp;
                    found = true;
                    break;
                }
            }
            if (!found) {
                node = null;
            }
        }
        return node;
    }

    /**
     * Uses the non-recursive search, so only the root's direct children are compared.
     */
    private static DefaultMutableTreeNode findNodeByItem(DefaultMutableTreeNode root, ObservableItem item) {
        return findNodeRecursive(root, item, false);
    }

    /**
     * Returns the child whose ObservableItem has the same getReference as item, or root itself
     * when nothing matches; a null item also returns root. In recursive mode each child is
     * compared, then its subtree is searched, before the next sibling is checked. A nested result
     * counts only when its reference equals the item's. item.getReference() must be non-null.
     */
    private static DefaultMutableTreeNode findNodeRecursive(DefaultMutableTreeNode root, ObservableItem item, boolean recursive) {
        DefaultMutableTreeNode target = root;

        if (item == null) {
            return root;
        }

        for (Enumeration e = target.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode cmp = (DefaultMutableTreeNode) e.nextElement();

            // Извлекаем узел из вектора
            ObservableItem node = (ObservableItem) cmp.getUserObject();
            if (node != null && item.getReference().equals(node.getReference())) {
                target = cmp;
                break;
            }
            if (cmp.children().hasMoreElements() && recursive) {
                DefaultMutableTreeNode found = findNodeRecursive(cmp, item, recursive);
                ObservableItem nodeTarget = (ObservableItem) found.getUserObject();
                if (item.getReference().equals(nodeTarget.getReference())) {
                    target = found;
                    break;
                }
            }
        }

        return target;
    }

    /**
     * Text fields and CompositeTextField switch their editability; every other component is
     * enabled or disabled instead.
     */
    public static void setComponentEditable(Component component, boolean value) {
        if (component instanceof JTextComponent) {
            JTextComponent jtc = (JTextComponent) component;
            jtc.setEditable(value);
        } else if (component instanceof CompositeTextField) {
            CompositeTextField jtc = (CompositeTextField) component;
            jtc.setEditable(value);
        } else {
            component.setEnabled(value);
        }
    }

    public static void setComponentEnabled(Component component, boolean value) {
        component.setEnabled(value);
    }

    /**
     * Other containers ignore the call; an index outside the tab range throws
     * IndexOutOfBoundsException from JTabbedPane.
     */
    public static void setTabEnabled(Component container, int tab, boolean value) {
        if (container instanceof JTabbedPane) {
            ((JTabbedPane) container).setEnabledAt(tab, value);
        }
    }

    public static void addTab(JTabbedPane tabs, Component component, String name) {
        tabs.addTab(name, component);
    }

    /**
     * Indexes at or beyond the child component count are ignored. A negative index reaches
     * JTabbedPane.remove, which throws IndexOutOfBoundsException.
     */
    public static void removeTab(Component component, int index) {
        if (!(component instanceof JTabbedPane)) return;
        JTabbedPane pane = (JTabbedPane) component;
        if (index < pane.getComponentCount()) {
            pane.remove(index);
        }
    }

    public static void selectTab(Component container, int tab) {
        if (container instanceof JTabbedPane) {
            ((JTabbedPane) container).setSelectedIndex(tab);
        }
    }

    /**
     * On the event dispatch thread the title changes at once. From other threads it is queued with
     * invokeLater, and this method returns before the change, unlike the tree and format helpers,
     * which wait.
     */
    public static void setTabTitle(JTabbedPane tabs, int tab, String title) {
        if (SwingUtilities.isEventDispatchThread()) {
            tabs.setTitleAt(tab, title);
        } else SwingUtilities.invokeLater(new TabTitleUpdater(tabs, tab, title));

    }

    /**
     * style is matched ignoring case, so "bold" with title "Title" gives
     * "<html><b>Title</b></html>". A null or unrecognised style leaves the title unchanged, and
     * the title is not escaped.
     */
    public static void setStyledTabTitle(JTabbedPane tabs, int tab, String title, String style) {
        String styledTitle = title;
        if ("ITALIC".equalsIgnoreCase(style)) {
            styledTitle = "<html><i>" + title + "</i></html>";
        } else if ("BOLD".equalsIgnoreCase(style)) {
            styledTitle = "<html><b>" + title + "</b></html>";
        } else if ("BOLD_ITALIC".equalsIgnoreCase(style)) {
            styledTitle = "<html><b><i>" + title + "</i></b></html>";
        }
        setTabTitle(tabs, tab, styledTitle);
    }

    /**
     * pack must run before the size is read, because for a resizable frame the packed size becomes
     * the minimum size, so the frame cannot shrink below its preferred layout. The frame is
     * registered with AppContext2 and returned without being shown.
     */
    public static JFrame createFrame(String title, JPanel panel, boolean resizable) {
        JFrame frame = new JFrame(title);

        frame.setContentPane(panel);
        frame.setResizable(resizable);
        frame.pack();

        if (resizable) {
            ComponentUtils.limitMinimumSize(frame, frame.getSize());
        }
        frame.setBackground(AppConfig.getCurrent().getControl());
        AppContext2.getInstance().registerFrame(frame);

        return frame;
    }

    /*
     * Create Appliaction frame and assign standard icon
     */

    public static JFrame createAppFrame(String title, JPanel panel) {
        // The frame is not resizable. The icon is a class-path resource resolved against
        // LoaderApplet; if it is missing, getResource returns null and the ImageIcon constructor
        // throws NullPointerException.
        JFrame frame = createFrame(title, panel, false);
        frame.setIconImage(new ImageIcon(LoaderApplet.class.getResource("rc/ibank2.gif")).getImage());
        return frame;
    }

    public static JDialog createDialog(String title, Window parent, JPanel panel, boolean resizable) {
        return createDialog(title, parent, panel, resizable, false);
    }

    /**
     * Builds the dialog the way createFrame builds a frame, owned by parent and with the given
     * modality. The dialog is returned unshown; for a modal dialog, the later setVisible(true)
     * call blocks until the dialog closes.
     */
    public static JDialog createDialog(String title, Window parent, JPanel panel, boolean resizable, boolean modal) {
        JDialog dlg = null;


        dlg = new JDialog(parent);
        dlg.setTitle(title);
        dlg.setContentPane(panel);
        dlg.setResizable(resizable);
        dlg.setModal(modal);
        dlg.pack();

        if (resizable) {
            ComponentUtils.limitMinimumSize(dlg, dlg.getSize());
        }
        dlg.setBackground(AppConfig.getCurrent().getControl());
        AppContext2.getInstance().registerDialog(dlg);

        return dlg;
    }

    public static void showComponent(Object o) {
        setVisibility(o, true);
    }

    public static void hideComponent(Object o) {
        setVisibility(o, false);
    }

    public static void removeComponent(Container container, Component component) {
        container.remove(component);
    }

    /**
     * Only an HtmlTextPane reacts, by removing its element identified by v.
     */
    public static void setComponentHref(Object o, String v) {
        if (o instanceof HtmlTextPane) {
            HtmlTextPane tp = (HtmlTextPane) o;
            tp.removeElement(v);
        }
    }

    /**
     * Accepts any object so that callers need not cast; anything that is not a Component,
     * including null, is ignored.
     */
    public static void setVisibility(Object value, boolean is_show) {
        if (value instanceof Component) {
            Component component = (Component) value;
            component.setVisible(is_show);
        }
    }

    /**
     * For Swing components the cursor is set on the root pane so that it covers the whole window
     * content. A component not yet in a root pane is left alone, and null is ignored.
     * setDefaultCursor, called with a component in the same root pane, restores the default
     * cursor.
     */
    public static void setWaitCursor(Component c) {

        if (c instanceof JComponent) {
            JRootPane rootPane = ((JComponent) c).getRootPane();
            if (rootPane != null) {
                rootPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        } else if (c != null) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

    }

    public static void setDefaultCursor(Component c) {

        if (c instanceof JComponent) {
            JRootPane rootPane = ((JComponent) c).getRootPane();
            if (rootPane != null) {
                rootPane.setCursor(Cursor.getDefaultCursor());
            }
        } else if (c != null) {
            c.setCursor(Cursor.getDefaultCursor());
        }

    }

    /**
     * The locale code falls back to "ru_RU" and must be at least three characters long. The first
     * two characters are the language and the text from index 3 on is the country, so "en_US"
     * gives Locale("en", "US") and the English title. Every other code gets the non-English title.
     * Type 2 is passed here, 1 for warnings and 0 for errors.
     */
    public static void showInfoMessage(String message) {
        String language = AppContext2.getInstance().getLocaleCode();
        if (language == null) {
            language = "ru_RU";
        }
        MessageDialog.showMessageDialog(null, language.equals("en_US") ? "Information" : "Сообщение", message, 2, new Locale(language.substring(0, 2), language.substring(3)));
    }

    public static void showWarningMessage(Component parent, String message) {
        String language = AppContext2.getInstance().getLocaleCode();
        if (language == null) {
            language = "ru_RU";
        }
        MessageDialog.showMessageDialog(parent, language.equals("en_US") ? "Warning" : "Предупреждение", message, 1, new Locale(language.substring(0, 2), language.substring(3)));
    }

    public static void showErrorMessage(Component parent, String message) {
        String language = AppContext2.getInstance().getLocaleCode();
        if (language == null) {
            language = "ru_RU";
        }
        MessageDialog.showMessageDialog(parent, language.equals("en_US") ? "Error" : "Ошибка", message, 0, new Locale(language.substring(0, 2), language.substring(3)));
    }

    /**
     * Colours the component and recurses only into child JPanels, so buttons, labels and other
     * children that are not panels keep their own backgrounds.
     */
    public static void setBackgroundRecursive(Component component, Color color) {
        component.setBackground(color);
        if (component instanceof JPanel) {
            Component[] ca = ((JPanel) component).getComponents();
            for (int i = 0; i < ca.length; i++) {
                if (ca[i] instanceof JPanel) {
                    setBackgroundRecursive(ca[i], color);
                }
            }
        }
    }

    public static void removeAllComponents(Container container) {
        container.removeAll();
    }

    /**
     * A JTree is wrapped in a new JScrollPane, and the scroll pane is what gets added. mode is
     * passed on as the layout constraint, such as BorderLayout.CENTER for a border layout.
     */
    public static void addComponent(Container container, Component item, Object mode) {
        if (item instanceof JTree) {
            item = new JScrollPane(item);
        }
        container.add(item, mode);
    }

    public static void setLayoutManager(Container container, LayoutManager manager) {
        container.setLayout(manager);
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

    /**
     * Windows that are neither Frame nor Dialog are left unchanged, and getWindowTitle returns
     * null for them.
     */
    public static void setWindowTitle(Window window, String value) {
        if (window instanceof Frame) {
            Frame frame = (Frame) window;
            frame.setTitle(value);
        } else if (window instanceof Dialog) {
            Dialog dialog = (Dialog) window;
            dialog.setTitle(value);
        }
    }

    public static void setWindowIcon(Window window, Image icon) {
        window.setIconImage(icon);
    }

    /**
     * Loads the base image "icon." + name, which must exist. It then loads the numbered variants
     * icon.<name>0 to icon.<name>9, stopping at the first one with no resource string, so a window
     * gets at most eleven icons. For name "main" with icon.main0 and icon.main1 defined but not
     * icon.main2, three images are set.
     */
    public static void setWindowIcons(Window window, String name) {
        ResourceManager rm = ResourceManager.getInstance();

        List icons = new ArrayList();
        ImageHolder loader = rm.getMessage(LoaderApplet.class, "icon." + name);
        icons.add(loader.getImage());

        for (int i = 0; i < 10; i++) {
            String icon_name = "icon." + name + i;
            String icon_resource = rm.getString(icon_name);
            if (icon_resource == null) {
                break;
            }
            loader = rm.getMessage(LoaderApplet.class, icon_name);
            icons.add(loader.getImage());
        }

        window.setIconImages(icons);
    }

    public static String getWindowTitle(Window window) {
        if (window instanceof Frame) {
            Frame frame = (Frame) window;
            return frame.getTitle();
        } else if (window instanceof Dialog) {
            Dialog dialog = (Dialog) window;
            return dialog.getTitle();
        }
        return null;
    }

    public static Object getItemValue(ButtonPanel toolBar, String key) {
        return toolBar.getButton(key);
    }

    public static void setItemValue(ButtonPanel toolBar, Component component, String value) {
        toolBar.registerButton(component, value);
    }

    /**
     * A Frame is disposed and releases its native resources, while a Dialog is only hidden and can
     * be shown again; other windows are untouched.
     */
    public static void closeWindow(Window window) {
        if (window instanceof Frame) {
            ((Frame) window).dispose();
        }
        if (window instanceof Dialog) {
            ((Dialog) window).setVisible(false);
        }
    }

    public static void disposeWindow(Window window) {
        window.dispose();
    }

    /**
     * Uses the same thread hand-off as addTreeItemOnEdt: the work is queued when already on the
     * event dispatch thread and awaited otherwise, and failures are rethrown as RuntimeException.
     */
    public static void updateFormat(JComponent target, Format format) {

        try {
            FormatApplier applier = new FormatApplier(target, format);
            if (EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(applier);
            } else {
                EventQueue.invokeAndWait(applier);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
    }

    /**
     * The icon key is "icon." + image, and the icon is null when the resource or its image is
     * missing. The action comes from ScreenBuilder.getOrCreateAction, listens to AppContext2
     * property changes and is stored in the registry under id before the button is built from it.
     * With a null id, the label becomes the button's action command.
     */
    public static JButton createButton(ComponentEventBinder registry, String label, String id, String image, String hint) {
        String actionId = id;
        String iKey = "icon." + image;
        ResourceManager rm = ResourceManager.getInstance();
        ImageHolder loader = rm.getMessage(LoaderApplet.class, iKey);

        ActionModel action = ScreenBuilder.getOrCreateAction(registry, actionId, label, label, hint, loader != null && loader.getImage() != null ? new ImageIcon(loader.getImage()) : null);
        AppContext2.getInstance().addPropertyChangeListener(action);
        registry.putAction(actionId, action);

        JButton ib = new FlatIconButton(action);
        ib.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        if (id == null) {
            ib.setActionCommand(label);
        }
        registry.register(actionId, ib);
        ComponentAlignment.setMiddleAlign(ib);
        return ib;
    }

    /**
     * Follows createButton step by step but wraps the action in a MenuButton. The registry
     * receives the inner button, while the MenuButton panel is returned for layout.
     */
    public static JPanel createIconPanel(ComponentEventBinder registry, String label, String id, String image, String hint) {
        String actionId = id;
        String iKey = "icon." + image;
        ResourceManager rm = ResourceManager.getInstance();
        ImageHolder loader = rm.getMessage(LoaderApplet.class, iKey);

        ActionModel action = ScreenBuilder.getOrCreateAction(registry, actionId, label, label, hint, loader != null && loader.getImage() != null ? new ImageIcon(loader.getImage()) : null);
        AppContext2.getInstance().addPropertyChangeListener(action);
        registry.putAction(actionId, action);

        MenuButton menuButton = new MenuButton(action);
        registry.register(id, menuButton.getButton());
        menuButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ComponentAlignment.setMiddleAlign(menuButton);
        return menuButton;
    }

    /**
     * The action is created with id as its name and label text and with no hint. The menu item
     * returned by MenuButton.addMenuItem is registered under the action's "ActionCommandKey"
     * value, the key Swing defines as Action.ACTION_COMMAND_KEY.
     */
    public static void bindIconAction(ComponentEventBinder registry, MenuButton menuButton, String id, String actionId, String image) {
        String iKey = "icon." + image;
        ResourceManager rm = ResourceManager.getInstance();
        ImageHolder loader = rm.getMessage(LoaderApplet.class, iKey);

        ActionModel action = ScreenBuilder.getOrCreateAction(registry, actionId, id, id, null, loader != null && loader.getImage() != null ? new ImageIcon(loader.getImage()) : null);
        AppContext2.getInstance().addPropertyChangeListener(action);
        registry.putAction(actionId, action);

        registry.register((String) action.getValue("ActionCommandKey"), menuButton.addMenuItem(action));
    }

    public static void clearItems(ButtonPanel toolBar) {
        toolBar.removeAll();
    }

    /**
     * Requires a DefaultTreeModel with a DefaultMutableTreeNode root; only the root's children are
     * removed, and the root stays.
     */
    public static void clearTree(JTree tree) {
        DefaultMutableTreeNode root = getTreeRoot(tree);
        root.removeAllChildren();
    }

    private static DefaultMutableTreeNode getTreeRoot(JTree tree) {
        DefaultTreeModel model = getTreeModel(tree);
        return (DefaultMutableTreeNode) model.getRoot();
    }

    private static DefaultTreeModel getTreeModel(JTree tree) {
        TreeModel model = tree.getModel();
        return (DefaultTreeModel) model;
    }

    /**
     * Removes from the last index down so that the remaining indices stay valid while items are
     * removed.
     */
    public static void clearMenuBar(JMenuBar menuBar) {
        for (int i = menuBar.getMenuCount(); i > 0; ) {
            menuBar.remove(--i);
        }
    }

    public static JMenuBar createMenuBar() {
        return new PaintedMenuBar();
    }

    public static void setFrameMenuBar(JFrame frame, JMenuBar menuBar) {
        frame.setJMenuBar(menuBar);
    }

    /**
     * TreeView and BufferedTable each look up the item by id; any other component gives null.
     */
    public static Object getTreeItem(Component tree, Object item_id) {
        if (tree instanceof TreeView) {
            return (((TreeView) tree).findItem(item_id));
        } else if (tree instanceof BufferedTable) {
            return (((BufferedTable) tree).getItem(item_id));
        }
        return null;
    }

    public static ObservableItem applyFontStyleByPath(Component formedComponent, Vector items, int style) {
        return applyFontStyleByPath(formedComponent, items, style, false);
    }

    /**
     * items is a chain from an upper node down to the target: each item is searched for under the
     * node matched for the previous one. The method returns null when a step yields no node or a
     * node without a user object. The last node's ObservableItem gets its "fontStyle" field set to
     * style as a decimal string, so style 1 stores "1". A TreeViewNodeRefresher then repaints the
     * node later on the event dispatch thread. An empty Vector returns null.
     */
    public static ObservableItem applyFontStyleByPath(Component formedComponent, Vector items, int style, boolean recursive) {
        DefaultMutableTreeNode target = null;
        ObservableItem ret = null;
        if (formedComponent instanceof TreeView) {
            TreeView tree = (TreeView) formedComponent;
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();

            for (int i = 0; i < items.size(); i++) {
                ObservableItem item = (ObservableItem) items.elementAt(i);
                target = recursive ? findNodeRecursive(root, item, recursive) : findNodeByItem(root, item);
                if (target == null || target.getUserObject() == null) return ret;
                root = target;
            }
            if (target != null && target.getUserObject() != null) {
                ret = (ObservableItem) target.getUserObject();
                ret.putField("fontStyle", String.valueOf(style));
                EventQueue.invokeLater(new TreeViewNodeRefresher(tree, target));
            }
        }
        return ret;
    }

    public static Object applyFontStyle(Component formedComponent, Object item, int style) {
        return applyFontStyle(formedComponent, item, style, false);
    }

    /**
     * A BufferedTable passes item, which must be a TableCell, and style to its RowTableModel. A
     * TreeView stores style in the matched node's "fontStyle" field, as applyFontStyleByPath does.
     * In both cases item itself is returned, and other components ignore the call.
     */
    public static Object applyFontStyle(Component formedComponent, Object item, int style, boolean recursive) {
        if (formedComponent instanceof BufferedTable) {
            BufferedTable table = (BufferedTable) formedComponent;

            RowTableModel model = (RowTableModel) table.getModel();

            model.setRowState((TableCell) item, style);

        } else if (formedComponent instanceof TreeView) {
            TreeView tree = (TreeView) formedComponent;

            if (item == null) return item;

            DefaultMutableTreeNode target = null;

            ObservableItem treeItem = (ObservableItem) item;
            target = recursive ? findNodeRecursive((DefaultMutableTreeNode) tree.getModel().getRoot(), treeItem, recursive) : findNodeByItem((DefaultMutableTreeNode) tree.getModel().getRoot(), treeItem);

            if (target != null && target.getUserObject() != null) {
                ObservableItem node = ((ObservableItem) target.getUserObject());
                node.putField("fontStyle", String.valueOf(style));
                EventQueue.invokeLater(new TreeViewNodeRefresher(tree, target));
            }

        }
        return item;
    }

    /**
     * Uses findNodeByItem, so only the root's direct children are searched; when none matches, the
     * root's own path is expanded or collapsed. item is returned as passed.
     */
    public static ObservableItem expandOrCollapseTreeItem(Component formedComponent, ObservableItem item, boolean collapse) {
        DefaultMutableTreeNode target = null;
        if (formedComponent instanceof TreeView) {
            TreeView tree = (TreeView) formedComponent;
            target = findNodeByItem((DefaultMutableTreeNode) tree.getModel().getRoot(), item);
            if (target != null) {
                TreePath tp = new TreePath(target.getPath());
                if (collapse) {
                    tree.collapsePath(tp);
                } else tree.expandPath(tp);
            }
        }
        return item;
    }

    public static void setDividerLocation(FrameSplitPane splitPane, int dividerLocation) {
        splitPane.setDividerLocation(dividerLocation);
    }

    public static int getDividerLocation(FrameSplitPane splitPane) {
        return splitPane.getDividerLocation();
    }

    /**
     * Renames the column header for property nodeName by writing into the array returned by
     * getColumnNames. It then fires fireTableStructureChanged so that listening tables rebuild
     * their columns.
     */
    public static void setItemModelText(BufferedTable componet, String nodeName, String value) {
        RowTableModel model = componet.getItemModel();
        int ind = model.indexOfProperty(nodeName);
        String[] names = model.getColumnNames();
        if (ind < names.length) {
            names[ind] = value;
            model.fireTableStructureChanged();
        }
    }

    public static boolean isComponentVisible(javax.swing.JComponent component) {
        return component.isVisible();
    }

    public static boolean isComponentEnabled(JComponent component) {
        return component.isEnabled();
    }

    /**
     * Returns the component itself when it is a Window, otherwise its nearest Window ancestor, or
     * null when it is not inside one.
     */
    public static Window getWindowAncestor(Component component) {
        return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }

    public static void hideAndDispose(Window window) {
        window.hide();
        window.dispose();
    }

    /**
     * Parses either a decimal "r, g, b" triple or hex; null gives null. Commas and spaces both
     * separate numbers, and tokens after the third are ignored. A missing, non-numeric or
     * out-of-range component gives null, so "255, 128,0" is Color(255, 128, 0) and "255,300,0" is
     * null. A value without a comma gets a "#" prefix and goes to Color.decode, so "ff8000"
     * becomes "#ff8000", the same colour, while malformed hex throws NumberFormatException.
     */
    public static Color parseColor(String value) {

        Color color = null;

        if (value == null) {
            return color;
        }

        if (value.indexOf(',') > -1) {
            int r = -1;
            int g = -1;
            int b = -1;

            StringTokenizer st = null;

            try {
                st = new StringTokenizer(value, ", ");
                if (st.hasMoreTokens()) {
                    r = Integer.parseInt(st.nextToken());
                    if (st.hasMoreTokens()) {
                        g = Integer.parseInt(st.nextToken());
                        if (st.hasMoreTokens()) {
                            b = Integer.parseInt(st.nextToken());
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                return color;
            }
            if (r > -1 && r < 256 && g > -1 && g < 256 && b > -1 && b < 256) {
                return new Color(r, g, b);
            }

        } else {
            if (!value.startsWith("#")) value = "#" + value;
            return Color.decode(value);
        }

        return color;
    }

    /**
     * Returns the screen size reported by the default Toolkit, in pixels, as Integer values under
     * the keys "width" and "height".
     */
    public static Hashtable getScreenSizeMap() {
        int width, height;

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        width = screenSize.width;
        height = screenSize.height;
        Hashtable map = new Hashtable();
        map.put("width", new Integer(width));
        map.put("height", new Integer(height));
        return map;
    }

    public static void setComponentBold(Component component, boolean bold) {
        ComponentUtils.setBold(component, bold);
    }

    /**
     * The "bold" attribute defaults to "1". Only a different value, such as "0", changes anything,
     * and then only by turning bold off; this method never turns bold on.
     */
    public static void applyBoldAttribute(Component c, XmlElement params) {
        boolean bold = "1".equals(params.getAttribute("bold", "1"));
        if (!bold) {
            setComponentBold(c, bold);
        }
    }

    public static void setToolTip(JComponent component, String tip) {
        component.setToolTipText(tip);
    }

    /**
     * Walks path one segment at a time under the node matched so far. A segment with no matching
     * child is skipped, and the next segment is searched under the same node, so with "a/x/c" and
     * no child "x", "c" is looked up under "a". The resulting node, which is the root if nothing
     * matched, goes to a TreeExpandRunnable using the same thread hand-off as addTreeItemOnEdt.
     */
    public static void selectTreePath(JTree tree, String path) {
        if (path == null) {
            return;
        }

        DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tm.getRoot();

        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()) {
            String key = st.nextToken();

            for (Enumeration e = root.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode o = (DefaultMutableTreeNode) e.nextElement();
                ObservableItem item = (ObservableItem) o.getUserObject();
                if (item != null && key.equals(item.getReference())) {
                    root = o;
                    break;
                }
            }

        }

        TreePath tp = new TreePath(root.getPath());
        try {
            TreeExpandRunnable ter = new TreeExpandRunnable(tree, tp);
            if (EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(ter);
            } else {
                EventQueue.invokeAndWait(ter);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
    }


    public static void clearTreeSelection(JTree tree) {
        tree.clearSelection();
    }

    /**
     * Joins the getReference value of each node on the selection path with "/", skipping nodes
     * without a user object, such as an empty root. For a path root(null), A("a"), B("b") the
     * result is "a/b", the form selectTreePath accepts. Returns null when nothing is selected.
     */
    public static String getTreeSelectionPath(JTree tree) {
        TreePath p = tree.getSelectionPath();
        if (p == null) return null;
        Object path[] = p.getPath();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length; i++) {
            DefaultMutableTreeNode o = (DefaultMutableTreeNode) path[i];
            ObservableItem item = (ObservableItem) o.getUserObject();
            if (item != null) {
                sb.append(item.getReference());
                if (i < path.length - 1) sb.append("/");
            }
        }

        return sb.toString();
    }


    /**
     * Collects the ObservableItem of each matched node in path order, skipping unmatched segments
     * as selectTreePath does. Every child examined here must hold a non-null user object. A null
     * path yields an empty Vector.
     */
    public static Vector getTreePathItems(TreeView tree, String path) {

        Vector items = new Vector();

        if (path == null) return items;

        DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tm.getRoot();
        StringTokenizer st = new StringTokenizer(path, "/");

        while (st.hasMoreTokens()) {
            String key = st.nextToken();
            for (Enumeration e = root.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode o = (DefaultMutableTreeNode) e.nextElement();
                ObservableItem item = (ObservableItem) o.getUserObject();
                if (key.equals(item.getReference())) {
                    root = o;
                    items.addElement(item);
                    break;
                }
            }
        }
        return items;
    }

    public static void showMessage(Component parent, String title, String message, int type) {
        showMessage(parent, title, message, type, Locale.getDefault());
    }

    /**
     * A null or hidden parent is replaced by AppContext2's document frame before the dialog is
     * shown.
     */
    public static void showMessage(Component parent, String title, String message, int type, Locale locale) {
        if (parent == null || !parent.isShowing()) {
            parent = (AppContext2.getInstance().getDocumentFrame());
        }
        MessageDialog.showMessageDialog(parent, title, message, type, locale);
    }

    /**
     * Shows a confirm dialog with numOptions choices in the default locale; its result is not
     * returned.
     */
    public static void showMessage(Component parent, String title, String message, int type, int numOptions) {
        if (parent == null || !parent.isShowing()) {
            parent = (AppContext2.getInstance().getDocumentFrame());
        }

        MessageDialog.showConfirmDialog(parent, title, message, type, numOptions, Locale.getDefault());
    }


    /**
     * A null target is ignored; off the event dispatch thread the focus request is queued with
     * invokeLater.
     */
    public static void requestComponentFocus(Component target) {
        if (target == null) return;

        if (SwingUtilities.isEventDispatchThread()) {
            target.requestFocus();
        } else SwingUtilities.invokeLater(new FocusRequestTask(target));
    }

    public static File chooseDirectory(Component parent, String title) {
        return chooseDirectory(parent, title, JFileChooser.OPEN_DIALOG);
    }

    public static File chooseDirectory(Component parent, String title, int type) {
        return chooseDirectory(parent, title, type, null);
    }

    /**
     * Copies the keys of the bundle rc/DirectoryChooser_<locale code>.properties, resolved against
     * DirectoryChooser, into the global UIManager defaults, so the localised strings also reach
     * Swing components created later. A missing bundle leaves the defaults unchanged. The chooser
     * allows one directory, starts at initialPath when one is given, and returns the chosen
     * directory, or null when the dialog is cancelled.
     */
    public static File chooseDirectory(Component parent, String title, int type, String initialPath) {
        String language = AppContext2.getInstance().getLocaleCode();
        try {
            InputStream is = DirectoryChooser.class.getResourceAsStream("rc/DirectoryChooser_" + language + ".properties");
            if (is != null) {
                PropertyResourceBundle prb = new PropertyResourceBundle(is);
                Enumeration keys = prb.getKeys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    UIManager.getDefaults().put(key, prb.getString(key));
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }


        File selectedFile = null;
        if (initialPath != null) {
            selectedFile = new File(initialPath);
        }
        DirectoryChooser dc = new DirectoryChooser(selectedFile);

        dc.setMultiSelectionEnabled(false);
        dc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        dc.setDialogTitle(title);
        dc.setDialogType(type);

        // A null approve-button text lets the chooser keep the default label for the dialog type
        // set above.
        if (dc.showDialog(parent, null) == JFileChooser.APPROVE_OPTION) {
            return dc.getSelectedFile();
        }

        return null;
    }

    /*
     * Create FileChooser with default filter, select file in the file list
     */
    public static JFileChooser createFileChooser(Component parent, String title, String filterSelected, String selectedFileName) {
        // Supplies a default list of three fixed filter names and forwards it to the overload
        // below.
        Vector filters = new Vector();
        filters.add("1C");
        filters.add("CSV");
        filters.add("iBank2");
        return createFileChooser(parent, title, filterSelected, selectedFileName, filters);
    }

    /*
     * Create FileChooser with default filter, select file in the file list
     * and filter list
     */
    public static JFileChooser createFileChooser(Component parent, String title, String filterSelected,
                                                 String selectedFileName, Vector filters) {
        // The localised chooser strings must be in UIManager before the JFileChooser is
        // constructed, so this call comes first.
        loadFileChooserResources();

        JFileChooser jfch = new JFileChooser();
        jfch.setMultiSelectionEnabled(false);
        jfch.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfch.setDialogTitle(title);
        // Each name becomes a FormatFilter, and the all-files filter is turned off, so only these
        // formats are offered. filterSelected picks the initial filter by name, and
        // selectedFileName must be non-null for new File. On approval the chooser itself is
        // returned, so the caller can read both the chosen file and the active filter; on cancel
        // the result is null.
        jfch.setAcceptAllFileFilterUsed(false);
        HashMap map = new HashMap();
        Object[] namesArray = filters.toArray();
        for (int j = 0, l = namesArray.length; j < l; j++) {
            String filterName = (String) namesArray[j];
            FormatFilter ff = new FormatFilter(filterName);
            map.put(filterName, ff);
            jfch.addChoosableFileFilter(ff);
        }

        jfch.setFileFilter((FileFilter) map.get(filterSelected));
        jfch.setSelectedFile(new File(selectedFileName));

        if (jfch.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) return jfch;

        return null;
    }

    public static File[] chooseFiles(Component parent, String title, String extensionList, boolean multiSelection) {
        return chooseFiles(parent, title, extensionList, multiSelection, null);
    }

    /**
     * A non-empty defaultPathAlias makes the chooser start in the directory saved under that
     * alias. Only after approval does it store the directory the chooser ended in and save
     * preferences. extensionList is split on commas without trimming, so "pdf,xml" allows both
     * extensions, while an empty entry such as in "pdf,,xml" makes FileNameExtensionFilter throw
     * IllegalArgumentException. Single selection returns a one-element array, and cancel returns
     * null.
     */
    public static File[] chooseFiles(Component parent, String title, String extensionList, boolean multiSelection, String defaultPathAlias) {
        loadFileChooserResources();

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(multiSelection);

        boolean keepPath = defaultPathAlias != null && !defaultPathAlias.isEmpty();
        if (keepPath) {
            String path = AppContext2.getInstance().getSavedDirectory(defaultPathAlias);
            if (path != null && !path.isEmpty()) {
                fc.setCurrentDirectory(new File(path));
            }
        }

        if (extensionList != null && !extensionList.isEmpty()) {
            String[] extensions = extensionList.split(",");
            FileNameExtensionFilter filter = new FileNameExtensionFilter(null, extensions);
            fc.setFileFilter(filter);
        }

        if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            if (keepPath) {
                AppContext2.getInstance().saveDirectory(defaultPathAlias, fc.getCurrentDirectory().getAbsolutePath());
                AppContext2.getInstance().savePreferences();
            }
            if (multiSelection) {
                return fc.getSelectedFiles();
            } else {
                return new File[]{fc.getSelectedFile()};
            }
        }
        return null;
    }

    public static void signDocument(Component parent, KeyStoreManager ksm) throws Exception {
        // getDefaultParent resolves the parent before the password request.
        ActionHandler.requestPassword(getDefaultParent(parent), ksm);
    }

    public static String showInputDialog(JFrame frame, String prompt) {
        KeyPasswordDialog kpd = new KeyPasswordDialog(frame, prompt);
        kpd.setVisible(true);
        // The password is read only after setVisible(true) returns.
        return kpd.getPassword();
    }

    public static void signDocumentFromUrl(Component parent, KeyStoreManager ksm, URL url) throws Exception {
        Component component = getDefaultParent(parent);
        KeystorePinCodeDialog.promptPinCode(component, ksm, url);
    }

    /**
     * Falls back in this order: the given parent, AppContext2's active window, the document frame
     * when it is active, the first visible DocumentEditor, and finally the document frame even
     * when inactive. The document frame must be a Frame. If it exists but is inactive and no
     * editor is visible, component still holds the frame, so the final null check matters only
     * when there is no document frame.
     */
    private static Component getDefaultParent(Component parent) {
        Component component = parent;
        if (component == null) {
            component = AppContext2.getInstance().getActiveWindow();
            if (component == null) {
                component = AppContext2.getInstance().getDocumentFrame();
                if (component == null || !((Frame) component).isActive()) {
                    Collection<DocumentEditor> instances = DocumentEditor.getInstances();
                    for (DocumentEditor item : instances) {
                        if (item.isVisible()) {
                            component = item;
                            break;
                        }
                    }
                    if (component == null) {
                        component = AppContext2.getInstance().getDocumentFrame();
                    }
                }
            }
        }
        return component;
    }

    public static String getSelectedTabTitle(JTabbedPane form) {
        int index = form.getSelectedIndex();
        // An index of -1 means no tab is selected and is reported as null.
        return index != -1 ? form.getTitleAt(index) : null;
    }

    public static int getSelectedTabIndex(JTabbedPane form) {
        return form.getSelectedIndex();
    }

    public static void clearButtonGroup(ButtonGroup buttonGroup) {
        buttonGroup.clearSelection();
    }

    public static int getComponentHeight(Component component) {
        return component.getHeight();
    }

    public static int getComponentWidth(Component component) {
        return component.getWidth();
    }

    /**
     * Resets the minimum size to 0x0 so that pack can shrink the window below its previous
     * minimum. It then fixes the new packed size as the minimum, as createFrame and createDialog
     * do.
     */
    public static void repackWindow(Window window) {
        ComponentUtils.limitMinimumSize(window, new Dimension(0, 0));
        window.pack();
        ComponentUtils.limitMinimumSize(window, window.getSize());
    }

    /**
     * Only FlatIconButton reacts. Each non-null string goes through Color.decode, so "#336699" and
     * "0x336699" are both accepted, and a malformed value throws NumberFormatException. Null
     * colours are passed on as null.
     */
    public static void setComponentColors(Component component, String foreground, String background, String selectionColor) {
        if (component instanceof FlatIconButton) {
            FlatIconButton fib = (FlatIconButton) component;
            Color fgColor = foreground == null ? null : Color.decode(foreground);
            Color bgColor = background == null ? null : Color.decode(background);
            Color slColor = selectionColor == null ? null : Color.decode(selectionColor);
            fib.setColors(fgColor, bgColor, slColor);
        }
    }

    /**
     * The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
     * Toolkit images load lazily. getScaledInstance with width size and height -1 keeps the aspect
     * ratio, and hint 0 is Image.SCALE_DEFAULT.
     */
    public static void setIconFromBase64(JLabel label, String base64Data, int size) throws IOException {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        byte[] data = Base64.getMimeDecoder().decode(base64Data);
        Image image = toolkit.createImage(data);
        image = image.getScaledInstance(size, -1, 0);
        label.setIcon(new ImageIcon(image));
    }

    public static void setButtonIcon(JButton button, String fileName) {
        Image img = null;
        ImageIcon ico = null;
        // Null or blank names are ignored, and the icon stays unchanged when
        // ScreenBuilder.loadImage finds no image.
        if (fileName == null || fileName.trim().length() == 0) return;

        if ((img = ScreenBuilder.loadImage(fileName)) != null) {
            button.setIcon(new ImageIcon(img));
        }
    }

    public static void setMenuItemEnabled(JMenuItem item, boolean enabled) {
        item.setEnabled(enabled);
    }

    public static void setMenuItemText(JMenuItem item, String value) {
        // A MenuPanel also gets its own item text, and the plain setText below runs for every item
        // type.
        if (item instanceof MenuPanel) {
            ((MenuPanel) item).setItemText(value);
        } else {
            item.setText(value);
        }

        item.setText(value);
    }

    public static String getMenuItemText(JMenuItem menuItem) {
        // A MenuPanel reports its own item text instead of the menu item's text.
        if (menuItem instanceof MenuPanel) {
            return ((MenuPanel) menuItem).getItemText();
        } else {
            return menuItem.getText();
        }
    }

    public static void setMenuItemSelected(MenuPanel menuPanel, boolean selection) {
        // A MenuPanel keeps its selection state in its check box.
        menuPanel.getCheckBox().setSelected(selection);
    }

    public static boolean isMenuItemSelected(MenuPanel menuPanel) {
        return menuPanel.getCheckBox().isSelected();
    }

    /**
     * A negative position counts from the end: with five items, -1 becomes 4 and the new item is
     * inserted before the last one. A position that is still negative after this, such as -6 with
     * five items, makes JMenu.insert throw IllegalArgumentException.
     */
    public static void insertMenuItem(ComponentEventBinder dialogContext, JMenu menu, XmlElement params, int position) {
        if (position < 0) {
            position = menu.getItemCount() + position;
        }
        menu.insert(ScreenBuilder.buildMenuItem(params, dialogContext), position);
    }

    /**
     * Removes the inclusive range from..to, where a negative to counts from the end. Each pass
     * removes the item at index from, because later items shift down. Before removal it registers
     * the placeholder "EMPTY" with -1 under that item's name. With six items, from 2 and to -1, to
     * becomes 5 and four passes remove what were items 2 to 5.
     */
    public static void removeMenuItems(ComponentEventBinder dialogContext, JMenu menu, int from, int to) {
        if (to < 0) {
            to = menu.getItemCount() + to;
        }
        for (int i = from; i <= to; i++) {
            String fullId = dialogContext.nameOf(menu.getItem(from));
            dialogContext.register(fullId, "EMPTY", -1);
            menu.remove(from);
        }
    }

    public static void applyMapToComponent(Component parentComponent, Map params, ResponseSink sink) {
        new MapApplier(parentComponent, params, sink).apply();
    }

    public static void invokeFrameAction(JFrame frame) {
        // Queued with invokeLater even on the event dispatch thread, so it runs after the current
        // event finishes.
        SwingUtilities.invokeLater(new FrameActionTask(frame));
    }

    public static Object makeLinkDefinition(String text, String title, boolean isAnchor) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeLinkDefinition\" is unsupported");
    }

    public static Object makeLabelDefinition(String text, boolean isAnchor) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeLabelDefinition\" is unsupported");
    }

    public static Object makeTextFieldDefinition(String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeTextFieldDefinition\" is unsupported");
    }

    public static Object makeDateFieldDefinition(String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeDateFieldDefinition\" is unsupported");
    }

    public static Object isPageViewerVisible() {
        throw new UnsupportedOperationException("GuiHelper: Method \"isPageViewerVisible\" is unsupported");
    }

    public static Object deactivatePageViewer(ComponentEventBinder registry) {
        throw new UnsupportedOperationException("GuiHelper: Method \"deactivatePageViewer\" is unsupported");
    }

    public static Object getImagePath(String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"getImagePath\" is unsupported");
    }

    public static Object isPageManagerActive() {
        throw new UnsupportedOperationException("GuiHelper: Method \"isPageManagerActive\" is unsupported");
    }

    public static Object deactivatePageManager() {
        throw new UnsupportedOperationException("GuiHelper: Method \"deactivatePageManager\" is unsupported");
    }

    public static Object scrollPageToElement(String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"scrollPageToElement\" is unsupported");
    }

    public static Object makeTabDefinition(String text, String action) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeTabDefinition\" is unsupported");
    }

    public static Object makeTabbedPaneDefinition(String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"makeTabbedPaneDefinition\" is unsupported");
    }

    public static void setButtonPrimary(Component component, boolean flag) {
        throw new UnsupportedOperationException("GuiHelper: Method \"setButtonPrimary\" is unsupported");
    }

    public static void setHref(Component component, String text) {
        throw new UnsupportedOperationException("GuiHelper: Method \"setHref\" is unsupported");
    }

    /**
     * load filechooser resources for current language
     */
    private static void loadFileChooserResources() {
        // Copies the bundle rc/FileChooser_<locale code>.properties, resolved against
        // ScreenBuilder, into the global UIManager defaults so that later JFileChooser instances
        // pick up the localised strings. Try-with-resources closes the stream. A missing bundle,
        // including one whose name is built from a null locale code, or a read error leaves the
        // defaults unchanged.
        PropertyResourceBundle prb = null;
        String language = AppContext2.getInstance().getLocaleCode();

        try (InputStream is = ScreenBuilder.class.getResourceAsStream("rc/FileChooser_" + language + ".properties")) {
            if (is != null) {
                prb = new PropertyResourceBundle(is);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (prb == null)
            return;

        UIDefaults defaults = UIManager.getDefaults();
        for (Enumeration enu = prb.getKeys(); enu.hasMoreElements();) {
            Object key = enu.nextElement();
            defaults.put(key, prb.getString(key.toString()));
        }
    }
}
