/*
 * Turns parsed XML screen definitions into Swing component trees. buildContainer walks a panel
 * element, creates its layout and border, adds each child under the constraints built from that
 * child, and recurses into nested panels, tab sets and split panes; createComponent sends each
 * leaf tag to its own builder. A ComponentEventBinder registry is passed through every builder,
 * and components, button groups and shared ActionModel objects are registered in it by id or
 * action name, so lookups such as a calendar finding its text field depend on the order of the
 * XML. Two static maps are shared by every screen: properties, filled by var tags and substituted
 * for $-prefixed values, and buttonGroups, keyed by group id plus registry name. Further entry
 * points build menu bars, popup menus, toolbars, trees and root split panels, and expandViews and
 * collectViews splice named view fragments into a definition before it is built.
 */
package com.melrinia.ui;

import com.melrinia.util.ButtonBorder;
import com.melrinia.util.ClipboardPopup;
import com.melrinia.util.MenuBarPanel;
import com.melrinia.util.MouseClickAdapter;
import com.melrinia.util.ProgressBarSync;
import com.melrinia.util.SelectableList;
import com.melrinia.util.CalendarField;
import com.melrinia.util.ComponentEventBinder;

import com.melrinia.applet.BufferedTable;

import com.melrinia.util.XmlElement;
import com.melrinia.util.FrameSplitPane;
import com.melrinia.util.ActionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import com.melrinia.harver.LoaderApplet;

/**
 * Class that provides methods for building objects according to their xml-screen definitions. Namely:
 * <p/>
 * layouts (constraints, creation, adding components), borders and complex components created from such XML pieces
 */
public class ScreenBuilder {
    /**
     * Horizontal align values in XML
     */
    static final String[] ALIGN_NAMES =
            {"LEFT", "CENTER", "RIGHT"};

    /**
     * Fill values in XML
     */
    static final String[] FILL_NAMES =
            {"NONE", "BOTH", "HORIZONTAL", "VERTICAL"};

    /**
     * Anchor values in XML
     */
    static final String[] ANCHOR_NAMES =
            {"CENTER", "NORTH", "NORTHEAST", "EAST", "SOUTHEAST", "SOUTH", "SOUTHWEST", "WEST", "NORTHWEST"};

    /**
     * GridX and GridY values in XML
     */
    static final String[] GRID_POSITION_NAMES =
            {"RELATIVE", "REMAINDER"};

    /**
     * Align names
     */
    static final String[] COLUMN_ALIGN_NAMES =
            ALIGN_NAMES;

    /**
     * Aligns that correspond to ALIGN_NAMES
     */
    static final int[] ALIGN_VALUES =
            {SwingUtilities.LEFT, SwingUtilities.CENTER, SwingUtilities.RIGHT};

    /**
     * HorizontalTextPosition and VerticalTextPosition values
     */
    static final int[] TEXT_POSITION_VALUES = {
            SwingUtilities.LEFT,
            SwingUtilities.CENTER,
            SwingUtilities.RIGHT,
            SwingUtilities.TOP,
            SwingUtilities.BOTTOM
    };

    /**
     * Indexed directly into TEXT_POSITION_VALUES, so LEFT, CENTER and RIGHT land on positions 0, 1
     * and 2 of that array.
     */
    static final String[] HPOS_NAMES = ALIGN_NAMES;

    /**
     * Looked up with an offset of 3 into TEXT_POSITION_VALUES, so TOP gives index 3
     * (SwingUtilities.TOP) and BOTTOM gives index 4 (SwingUtilities.BOTTOM).
     */
    static final String[] VPOS_NAMES = {"TOP", "BOTTOM"};

    /**
     * Global variables filled by var tags through putProperty. The map is static, so a value
     * stored while building one screen stays visible to every screen built later, and getAttrValue
     * replaces any $name token with the value stored here, or with an empty string when the name
     * is unknown.
     */
    private static Properties properties = new Properties();
    /**
     * Shared lookup for localized strings and named icon resources, used by the tree, menu and
     * image builders.
     */
    private static ResourceManager resourceLocator = ResourceManager.getInstance();

    /**
     * Prefix for resource keys of named icons: an icon attribute of save is looked up under the
     * key icon.save.
     */
    private static final String ICON_PREFIX = "icon.";
    private static final int ICON_SIZE = 50;


    /**
     * Catalogue of the button groups
     */
    private static final Map buttonGroups = new Hashtable();

    /**
     * Builds one container from a panel-like element and returns it. A tabpanel or advtabpanel
     * becomes a JTabbedPane, an html element becomes an HtmlTextPane, and anything else becomes a
     * JPanel whose children are built in document order. The same registry is passed into every
     * recursive call, so ids from the whole nested tree end up in one registry.
     */
    public static Container buildContainer(XmlElement xml, ComponentEventBinder registry) {
        try {
            // Set only when a form element is unwrapped; a nested result carries the registry as
            // its Adapter client property, so whoever receives the form's component can reach the
            // registry through it.
            boolean nested = false;
            // A form is not built itself: the first child tagged panel, tabpanel, advtabpanel or
            // html takes its place, and later such children are ignored. A form with none of these
            // is built as an ordinary panel from its own children.
            if (xml.getTagName().equals("form")) {
                for (Enumeration e = xml.getChildren(); e.hasMoreElements(); ) {
                    XmlElement c = (XmlElement) e.nextElement();
                    String tag = c.getTagName();
                    if (tag.equals("panel") || tag.equals("tabpanel") || tag.equals("advtabpanel") || tag.equals("html")) {
                        nested = true;
                        xml = c;
                        break;
                    }
                }
            }
            // Callers may pass null; a fresh registry named $ is then created and shared by the
            // whole subtree built from here.
            if (registry == null)
                registry = new ComponentEventBinder("$");
            // Plain tab set: only children tagged panel become tabs, each built recursively with
            // the shared registry; other children are skipped without error.
            if (xml.getTagName().equals("tabpanel")) {
                Vector children = xml.getChildList();
                JTabbedPane tabs = new JTabbedPane();
                for (int i = 0; i < children.size(); i++) {
                    XmlElement struct = (XmlElement) children.elementAt(i);

                    if ("panel".equals(struct.getTagName())) {
                        // The tab index i counts every child, not only panels, so an unnamed panel
                        // that is the third child gets the title tab2 even if the first child was
                        // not a panel.
                        String name = struct.getAttribute("name", "tab" + i);
                        Container page = buildContainer(struct, registry);
                        // Paths starting with rc/ are loaded as class resources through loadIcon
                        // with resource=false; any other path is resolved through the thesaurus
                        // reference lookup. An icon that cannot be found yields an empty ImageIcon
                        // rather than null.
                        String icon = struct.getAttribute("icon", null);
                        ImageIcon icn = null;
                        if (icon != null)
                            icn = loadIcon(icon, !icon.startsWith("rc/"));
                        tabs.addTab(name, icn, page);
                    }
                }
                // The tab pane is registered with the extra code 8, the same code used for menus
                // and menu items.
                if (xml.getAttribute("id") != null)
                    registry.register(xml.getAttribute("id"), tabs, 8);
                if (nested)
                    tabs.putClientProperty("Adapter", registry);
                return tabs;
            } else if (xml.getTagName().equals("advtabpanel")) {
                Vector children = xml.getChildList();
                int tabWidth, tabHeight;
                // Default tab size for the custom tab UI; tabWidth and tabHeight attributes
                // override each value separately, for example tabWidth="80" alone gives 80 by 90.
                tabWidth = 110;
                tabHeight = 90;
                if (xml.getAttribute("tabWidth") != null)
                    tabWidth = Integer.parseInt(xml.getAttribute("tabWidth"));
                if (xml.getAttribute("tabHeight") != null)
                    tabHeight = Integer.parseInt(xml.getAttribute("tabHeight"));
                JTabbedPane tabs = new JTabbedPane();
                // ColorSchemeSource is installed as the tab pane's UI before any tab is added, and
                // receives the tab size computed above.
                tabs.setUI(new ColorSchemeSource(tabWidth, tabHeight));
                for (int i = 0; i < children.size(); i++) {
                    XmlElement struct = (XmlElement) children.elementAt(i);

                    if ("panel".equals(struct.getTagName())) {
                        String name = struct.getAttribute("name", "tab" + i);
                        String icon = struct.getAttribute("icon", null);
                        ImageIcon icn = null;
                        if (icon != null)
                            icn = loadIcon(icon, !icon.startsWith("rc/"));
                        tabs.addTab(name, icn, buildContainer(struct, registry));
                    }
                }
                if (xml.getAttribute("id") != null)
                    registry.register(xml.getAttribute("id"), tabs, 8);
                if (nested)
                    tabs.putClientProperty("Adapter", registry);
                return tabs;
            } else if (xml.getTagName().equals("html")) {
                // An html element becomes a borderless text pane whose content is the element's
                // own string form, markup included.
                HtmlTextPane htmltp = new HtmlTextPane();
                htmltp.setBorder(null);
                htmltp.setText(xml.toString());
                String id = xml.getAttribute("id");
                if (id != null)
                    registry.register(id, htmltp);
                ComponentAlignment.setBottomAlign(htmltp);
                // type="2" wraps the result in a scroll pane; the id registered above still points
                // at the inner text pane, not at the scroll pane.
                if (xml.getAttribute("type", "0").equals("2")) {
                    return new JScrollPane(htmltp);
                } else {
                    return htmltp;
                }
            }
            // Generic panel path. Without a layout child the panel gets a null layout, and every
            // child is then added with null constraints.
            JComponent pnd = new JPanel();
            LayoutManager lm = null;
            // Only the first layout child is used. It is created before the children loop, so $
            // variables in its parameters resolve only against var tags processed earlier, never
            // against var tags inside this panel.
            XmlElement layoutElement = getAttrChildTag(xml, "layout");
            if (layoutElement != null) {
                lm = createLayout(layoutElement);
            }
            pnd.setLayout(lm);
            if (xml.getAttribute("id") != null)
                registry.register(xml.getAttribute("id"), pnd, 0);
            // Only the first border child counts; unknown border names yield null, which leaves
            // the panel's default border.
            Border bdr = findBorder(xml);
            if (bdr != null)
                pnd.setBorder(bdr);
            Vector children = xml.getChildList();
            for (int i = 0; i < children.size(); i++) {
                XmlElement struct = (XmlElement) children.elementAt(i);
                // Constraints are built from each child's own constraints sub-element before its
                // tag is inspected. For a GridBagLayout parent a child without one still gets
                // default GridBagConstraints; for other layouts it gets null.
                Object cont = getConstraints(struct, lm);
                Component child = null;
                String tag = struct.getTagName();
                // A var tag changes the static properties at the point it is met, so it must come
                // before any sibling whose layout or constraints values reference it with $.
                if (tag.equals("var")) // global variables
                    putProperty(struct);
                else if (tag.equals("panel") ||
                        tag.equals("frame"))
                    child = buildContainer(struct, registry);
                else if (tag.equals("tabpanel") ||
                        tag.equals("advtabpanel")) {
                    child = buildContainer(struct, registry);
                    // Nested tab sets are forced to fill both directions with weight 1.0,
                    // overriding whatever fill and weights their constraints tag gave, so they
                    // take all spare space in a grid bag.
                    if (cont instanceof GridBagConstraints) {
                        GridBagConstraints c = (GridBagConstraints) cont;
                        c.fill = GridBagConstraints.BOTH;
                        c.weightx = 1.0;
                        c.weighty = 1.0;
                    }
                } else if (!(tag.equals("border") || tag.equals("layout") || tag.equals("constraints"))) {
                    // Any tag not handled above (leaf components, and also unknown tags, which
                    // createComponent turns into buttons) is built here; border, layout and
                    // constraints children only configure this panel and produce nothing.
                    JComponent stub = createComponent(struct, registry);
                    String id = struct.getAttribute("id");
                    if (id != null)
                        registry.register(id, stub);
                    // The registry keeps the raw component; only the parent sees the scroll pane
                    // added for trees, tables, text areas and lists. A builder that returns null,
                    // such as an unresolved calendar, leaves child null and nothing is added.
                    child = wrapScrollable(stub);
                }
                if (child != null)
                    pnd.add(child, cont);
            }
            // Applied after all children have been added, so the recursive helper can reach the
            // whole built subtree, not just the panel.
            String color = xml.getAttribute("background");
            if (color != null) {
                GuiHelper.setBackgroundRecursive(pnd, ComponentUtils.parseColor(color));
            }
            if (xml.getFlagAttribute("cache_size", "1", "0", false)) {
                //получаем сохраненный размер компоента
                String value = AppContext2.getInstance().getSetting(pnd.getName() + "_CACHE_SIZE");
                int width = 0;
                int height = 0;
                if (value != null) {
                    // The stored value has the form width;height, for example 400;300 gives a 400
                    // by 300 size.
                    StringTokenizer st = new StringTokenizer(value, ";");
                    if (st.hasMoreTokens()) {
                        width = Integer.valueOf(st.nextToken());
                        height = Integer.valueOf(st.nextToken());
                    }
                }
                // A width of 0 means no stored size was found, so the WIDTH and HEIGHT attributes
                // are used instead.
                if (width == 0) {
                    width = xml.getIntAttribute("WIDTH");
                    height = xml.getIntAttribute("HEIGHT");
                }
                // Only a positive width sets both the current and the preferred size; the size
                // listener is attached either way.
                if (width > 0) {
                    pnd.setSize(width, height);
                    pnd.setPreferredSize(new Dimension(width, height));
                }
                // ComponentSizeSaver is attached to the panel itself, even when the panel is then
                // wrapped in a scroll pane below.
                pnd.addComponentListener(new ComponentSizeSaver(pnd));
            }
            // type="2" wraps the panel in a scroll pane. addNotify is called on the scroll pane
            // before the resize listener is attached, and the Adapter property then moves to the
            // scroll pane, since that is what the caller receives.
            if (xml.getAttribute("type", "0").equals("2")) {
                JScrollPane jsp = new JScrollPane(pnd);
                jsp.addNotify();
                jsp.addComponentListener(new ScrollPaneResizeListener(jsp));
                if (nested)
                    jsp.putClientProperty("Adapter", registry);
                return jsp;
            }
            if (nested)
                pnd.putClientProperty("Adapter", registry);
            return pnd;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps the layout element's name attribute to a builder: flow, border, grid or gridbag. Any
     * other name returns null, which gives the panel a null layout.
     */
    private static LayoutManager createLayout(XmlElement layout) {
        if (layout.getAttribute("name").equals("flow"))
            return createFlowLayout(layout);
        if (layout.getAttribute("name").equals("border"))
            return createBorderLayout(layout);
        if (layout.getAttribute("name").equals("grid"))
            return createGridLayout(layout);
        if (layout.getAttribute("name").equals("gridbag"))
            return createGridBagLayout(layout);
        return null;
    }

    /**
     * Only BorderLayout and GridBagLayout take constraints here; for flow, grid or null layouts
     * the constraints element is ignored and null is returned.
     */
    private static Object createConstraints(XmlElement cons, LayoutManager lm) {
        if (lm instanceof BorderLayout)
            return getBorderLayoutPos(cons);
        else if (lm instanceof GridBagLayout)
            return createGridBagConstraints(cons);
        else
            return null;
    }

    /**
     * Each child element is a name/value parameter; getAttrValue returns a value only for the
     * parameter whose name matches, so a child naming align sets the alignment and nothing else.
     */
    private static LayoutManager createFlowLayout(XmlElement element) {
        FlowLayout flowLayout = new FlowLayout();
        Vector v = element.getChildList();
        for (int i = 0; i < v.size(); i++) {
            XmlElement struct = (XmlElement) v.elementAt(i);
            String val = getAttrValue(struct, "align");
            if (val != null)
                flowLayout.setAlignment(indexOfIgnoreCase(val, ALIGN_NAMES));
            val = getAttrValue(struct, "hgap");
            if (val != null)
                flowLayout.setHgap(Integer.parseInt(val));
            val = getAttrValue(struct, "vgap");
            if (val != null)
                flowLayout.setVgap(Integer.parseInt(val));
        }
        return flowLayout;
    }


    /**
     * Reads hgap, vgap, cols and rows parameters onto a default GridLayout; a later parameter with
     * the same name overwrites an earlier one.
     */
    private static LayoutManager createGridLayout(XmlElement element) {
        GridLayout gridLayout = new GridLayout();
        Vector v = element.getChildList();
        for (int i = 0; i < v.size(); i++) {
            XmlElement struct = (XmlElement) v.elementAt(i);
            if (getAttrValue(struct, "hgap") != null)
                gridLayout.setHgap(Integer.parseInt(getAttrValue(struct, "hgap")));
            if (getAttrValue(struct, "vgap") != null)
                gridLayout.setVgap(Integer.parseInt(getAttrValue(struct, "vgap")));
            if (getAttrValue(struct, "cols") != null)
                gridLayout.setColumns(Integer.parseInt(getAttrValue(struct, "cols")));
            if (getAttrValue(struct, "rows") != null)
                gridLayout.setRows(Integer.parseInt(getAttrValue(struct, "rows")));
        }
        return gridLayout;
    }

    /**
     * The layout element's parameters are not read; all grid-bag settings come from each child's
     * constraints element.
     */
    private static LayoutManager createGridBagLayout(XmlElement element) {
        return new GridBagLayout();
    }

    /**
     * Starts from default GridBagConstraints and overwrites only the fields named by parameter
     * children, so for example a single fill parameter leaves gridx, weights and insets at their
     * defaults.
     */
    public static Object createGridBagConstraints(XmlElement element) {
        GridBagConstraints result = new GridBagConstraints();
        Vector v = element.getChildList();
        for (int i = 0; i < v.size(); i++) {
            XmlElement struct = (XmlElement) v.elementAt(i);
            if (getAttrValue(struct, "ipadx") != null)
                result.ipadx = Integer.parseInt(getAttrValue(struct, "ipadx"));
            if (getAttrValue(struct, "ipady") != null)
                result.ipady = Integer.parseInt(getAttrValue(struct, "ipady"));
            if (getAttrValue(struct, "gridwidth") != null)
                result.gridwidth = Integer.parseInt(getAttrValue(struct, "gridwidth"));
            if (getAttrValue(struct, "gridheight") != null)
                result.gridheight = Integer.parseInt(getAttrValue(struct, "gridheight"));
            if (getAttrValue(struct, "weightx") != null)
                result.weightx = parseDouble(getAttrValue(struct, "weightx"));
            if (getAttrValue(struct, "weighty") != null)
                result.weighty = parseDouble(getAttrValue(struct, "weighty"));
            if (getAttrValue(struct, "fill") != null)
                result.fill = indexOfIgnoreCase(getAttrValue(struct, "fill"), FILL_NAMES);
            if (getAttrValue(struct, "anchor") != null)
                result.anchor = indexOfIgnoreCase(getAttrValue(struct, "anchor"), ANCHOR_NAMES) + GridBagConstraints.CENTER;
            if (getAttrValue(struct, "gridx") != null)
                result.gridx = indexOfIgnoreCase(getAttrValue(struct, "gridx"), GRID_POSITION_NAMES) - 1;
            if (getAttrValue(struct, "gridy") != null)
                result.gridy = indexOfIgnoreCase(getAttrValue(struct, "gridy"), GRID_POSITION_NAMES) - 1;
            if (getAttrValue(struct, "insets") != null)
                result.insets = parseInsets(getAttrValue(struct, "insets"));
        }
        return result;
    }

    /**
     * Only hgap and vgap are read; child positions come from each child's constraints element
     * through getBorderLayoutPos.
     */
    private static LayoutManager createBorderLayout(XmlElement element) {
        BorderLayout borderLayout = new BorderLayout();
        Vector v = element.getChildList();
        for (int i = 0; i < v.size(); i++) {
            XmlElement struct = (XmlElement) v.elementAt(i);
            if (getAttrValue(struct, "hgap") != null)
                borderLayout.setHgap(Integer.parseInt(getAttrValue(struct, "hgap")));
            if (getAttrValue(struct, "vgap") != null)
                borderLayout.setVgap(Integer.parseInt(getAttrValue(struct, "vgap")));
        }
        return borderLayout;
    }

    /**
     * Returns the value of a name/value parameter element when its name equals attrName, otherwise
     * null. A value without spaces is returned as it is, or replaced whole by the property it
     * names when it starts with $. A value with spaces is split and each $ token replaced, and the
     * tokens are joined with a trailing space, so "$gap 5" with gap=3 gives "3 5 ".
     */
    private static String getAttrValue(XmlElement element, String attrName) {
        if (element.getAttribute("name").equals(attrName) &&
                element.getAttribute("value") != null) {
            String val = element.getAttribute("value");
            if (val.indexOf(" ") == -1) {
                if (val.startsWith("$"))
                    return properties.getProperty(val.substring(1), "");
                else
                    return val;
            } else {
                StringTokenizer st = new StringTokenizer(val, " ");
                String out = "";
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.startsWith("$"))
                        token = properties.getProperty(token.substring(1), "");
                    out += token + " ";
                }
                return out;
            }
        } else
            return null;
    }

    /**
     * Defaults to the BorderLayout position string Center; if several pos parameters are present
     * the last one wins.
     */
    private static Object getBorderLayoutPos(XmlElement element) {
        String pos = "Center";
        Vector v = element.getChildList();
        for (int i = 0; i < v.size(); i++) {
            XmlElement struct = (XmlElement) v.elementAt(i);
            if (getAttrValue(struct, "pos") != null)
                pos = getAttrValue(struct, "pos");
        }
        return pos;
    }

    /**
     * @param string - value of the parameter to be looked for
     * @param array  - enumerated values of the parameter
     * @return position of the value, or -1 if it is not found
     */
    private static int indexOfIgnoreCase(String string, String[] array) {
        // Comparison ignores case, so align="left" matches LEFT; the first match wins.
        int result = -1;
        for (int i = 0; i < array.length; i++) {
            if (string.equalsIgnoreCase(array[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Converts String to double
     */
    private static double parseDouble(String sDouble) {
        return new Double(sDouble).doubleValue();
    }

    /**
     * Needs exactly four space-separated integers in top, left, bottom, right order; fewer tokens
     * make nextToken throw, and extra tokens are ignored.
     */
    private static Insets parseInsets(String string) {
        StringTokenizer st = new StringTokenizer(string, " ");
        return new Insets(Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()));
    }

    /**
     * Searches for "layout" tag among the children
     *
     * @param xml - xml-definition of a container
     * @return - Layout Manager carried out on base of the tag found
     */
    private static LayoutManager findLayout(XmlElement xml) {
        // Only direct children are searched, and the first layout tag found is used.
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement comp = (XmlElement) children.elementAt(i);
            if (comp.getTagName().equals("layout"))
                return createLayout(comp);
        }
        return null;
    }

    /**
     * Searches for "constraints" tag among the children
     *
     * @param xml - xml-definition of a child component
     * @param lm  - parent's LayoutManager
     * @return - constraints carried out on base of the tag found
     */
    private static Object getConstraints(XmlElement xml, LayoutManager lm) {
        // Only direct children are searched; the first constraints tag is turned into constraints
        // for the given parent layout.
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement comp = (XmlElement) children.elementAt(i);
            if (comp.getTagName().equals("constraints"))
                return createConstraints(comp, lm);
        }
        // A GridBagLayout parent always needs a constraints object, so a child without a
        // constraints tag still gets a default one.
        if (lm instanceof GridBagLayout)
            return new GridBagConstraints();
        else
            return null;
    }

    /**
     * Searches for "border" tag among the children
     *
     * @param xml - xml-definition of a container
     * @return - Border built on base of the tag found
     */
    private static Border findBorder(XmlElement xml) {
        // Only direct children are searched, and the first border tag found is used.
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement comp = (XmlElement) children.elementAt(i);
            if (comp.getTagName().equals("border"))
                return createBorder(comp);
        }
        return null;
    }

    /**
     * Stores a "var" tag as a global variable
     */
    private static void putProperty(XmlElement xml) {
        // Stores the raw value attribute under the name attribute in the shared static properties,
        // overwriting any earlier value with that name.
        properties.put(xml.getAttribute("name"), xml.getAttribute("value"));
    }

    /**
     * Creates border
     *
     * @param xml - xml-definition of a border
     * @return <B>null</B>, if it is impossible to understand border type from the xml;<BR>
     * Border built on the xml definition in other way
     */
    private static Border createBorder(XmlElement xml) {
        // Border kinds are matched on the exact upper-case name attribute; anything else returns
        // null.
        String name = xml.getAttribute("name");
        Border border = null;

        if (name.equals("ETCHED")) {
            ButtonBorder eeb = new ButtonBorder();
            // Reads param children named enclose (case-insensitive) and passes their integer
            // value, default 15, to the border's sides setting.
            for (Enumeration e = xml.getChildren(); e.hasMoreElements(); ) {
                XmlElement p = (XmlElement) e.nextElement();
                if (p.getTagName().equalsIgnoreCase("param")) {
                    if ("enclose".equalsIgnoreCase(p.getAttribute("name"))) {
                        eeb.setSides(p.getIntAttribute("value", 15));
                    }
                }
            }

            eeb.setSides(77);
            border = eeb;
        } else if (name.equals("LOWERED"))
            border = BorderFactory.createLoweredBevelBorder();
        else if (name.equals("TITLED")) {
            // The title text comes from the text attribute, empty if absent.
            String title = xml.getAttribute("text", "");
            TitledBorder tb = new TitledBorder(title);
            // Titles are bold by default; any bold value other than 1 swaps in a plain version of
            // the look-and-feel's TitledBorder.font.
            if (!"1".equals(xml.getAttribute("bold", "1"))) {
                tb.setTitleFont(UIManager.getFont("TitledBorder.font").deriveFont(Font.PLAIN));
            }
            border = tb;
        } else if (name.equals("LINE")) {
            // LINE borders read the same enclose parameter as ETCHED, default 15, and pass it to
            // setEnclose.
            EnclosedLineBorder eeb = new EnclosedLineBorder();
            for (Enumeration e = xml.getChildren(); e.hasMoreElements(); ) {
                XmlElement p = (XmlElement) e.nextElement();
                if (p.getTagName().equalsIgnoreCase("param")) {
                    if ("enclose".equalsIgnoreCase(p.getAttribute("name"))) {
                        eeb.setEnclose(p.getIntAttribute("value", 15));
                    }
                }
            }
            border = eeb;
        }
        return border;
    }

    /**
     * Sends a leaf tag to its builder. The tag is interned so that == against string literals,
     * which Java interns, compares content. A null tag and any unknown tag both fall through to
     * createButton.
     */
    public static JComponent createComponent(XmlElement xml, ComponentEventBinder registry) {
        String tag = xml.getTagName();
        tag = tag == null ? null : tag.intern();
        if (tag == "label")
            return createLabel(xml);
        if (tag == "choice")
            return createChoice(xml, registry);
        if (tag == "checkbox")
            return createCheckBox(xml, registry);
        if (tag == "textfield")
            return createTextField(xml);
        if (tag == "datefield")
            return createDateField(xml);
        if (tag == "textarea")
            return createTextArea(xml);
        if (tag == "link")
            return createLink(xml);
        if (tag == "button")
            return createButton(xml, registry);
        if (tag == "toggle")
            return createToggleButton(xml, registry);
        if (tag == "table")
            return createTable(xml, registry);
        if (tag == "indicator")
            return createIndicator(xml, registry);
        if (tag == "frameset")
            return createSplitPane(xml, registry);
        if (tag == "ipane")
            return createInfoPanel(xml);
        if (tag == "separator")
            return createSeparator(xml);
        if (tag == "image-pane")
            return createImagePane(xml);
        if (tag == "list")
            return createList(xml);
        if (tag == "calendar")
            return createCalendar(xml, registry);
        if (tag == "keygen")
            return createKeyGenerator(xml, registry);
        if (tag == "flicker")
            return createFlicker();
        else
            return createButton(xml, registry);
    }

    /**
     * Builds a crypto provider panel from the four S attributes and attaches a listener given the
     * callback attribute as a registry name, so changes on the panel can be applied to the
     * component registered under that name.
     */
    private static CryptoProviderPanel createKeyGenerator(XmlElement el, ComponentEventBinder context) {
        String buttonID = el.getAttribute("callback");
        CryptoProviderPanel crPP = CryptoProviderPanel.createForType(el.getAttribute("S1"), el.getAttribute("S2"), el.getAttribute("S3"), el.getAttribute("S4"));
        crPP.addPropertyChangeListener(new EnableChangeListener(crPP, buttonID, context));
        return crPP;
    }

    /**
     * ROWS sets how many rows are visible; without it the list keeps its default row count.
     */
    private static SelectableList createList(XmlElement xml) {
        SelectableList customList = new SelectableList();
        String rows = xml.getAttribute("ROWS");
        if (rows != null) {
            customList.setVisibleRowCount(Integer.parseInt(rows));
        }
        return customList;
    }

    /**
     * Builds table from xml-definition.
     *
     * @param xml  - xml-definition of the table
     * @param hash - registry of the screen's components
     * @return table, built on the xml-definition passed
     */
    public static BufferedTable createTable(XmlElement xml, ComponentEventBinder hash) {
        // The NAME attribute doubles as the table caption and as the settings key used later to
        // restore managed column state.
        String caption = xml.getAttribute("NAME", "");
        BufferedTable table = new BufferedTable(caption);
        String id = xml.getAttribute("id");
        if (id != null)
            table.setID(id);
        // Only the width of the preferred viewport is changed; its height stays at the table's
        // default.
        if (xml.getAttribute("WIDTH") != null) {
            Dimension dim = table.getPreferredScrollableViewportSize();
            dim.width = xml.getIntAttribute("WIDTH");
            table.setPreferredScrollableViewportSize(dim);
        }

        // Tables are sorted unless sorted is set to a value other than 1.
        table.setSorted(xml.getAttribute("sorted", "1").equals("1"));

        boolean cellSelectionEnabled = xml.getFlagAttribute("cellSelectionEnabled", "1", "0", false);
        if (cellSelectionEnabled) {
            table.setCellSelectionEnabled(cellSelectionEnabled);
        }

        String autoResizeMode = xml.getAttribute("autoResizeMode");
        if (autoResizeMode != null) {
            table.setAutoResizeMode(Integer.parseInt(autoResizeMode));
        }

        // Only multipleMode="1" allows multiple-interval selection; any other value, or none,
        // gives single selection.
        boolean multipleMode = xml.getAttribute("multipleMode", "").equals("1");
        table.getSelectionModel().setSelectionMode(multipleMode ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        /* Признак таблицы, состояние которой восстанавливается между сессиями */
        boolean managed = xml.getFlagAttribute("managed", "1", "0", false);
        StringBuffer defaultHelpColumns = null;
        // defaultHelpColumns exists only for managed tables and collects ids of columns marked
        // default, for example "id;name;", which serve as the fallback column set.
        if (managed) {
            defaultHelpColumns = new StringBuffer();
            table.setManaged(true);
        }
        // Index tags are only collected here and applied after the loop, after all columns have
        // been added and saved column state restored, whatever their position in the XML.
        Vector<XmlElement> indexVector = new Vector();
        for (Enumeration e = xml.getChildren(); e.hasMoreElements(); ) {
            XmlElement part = (XmlElement) e.nextElement();
            if (part.getTagName().equals("column")) {
                String name = part.getAttribute("name");
                if (name == null)
                    throw new RuntimeException("Не найдено название столбца в теге :" + part);
                // The column id falls back to the name attribute; that id keys editability,
                // formats, marks and lookups.
                String columnID = part.getAttribute("id", name);
                // Without WIDTH the width is the length of the column name, for example
                // name="amount" gives 6.
                int width = Integer.parseInt(part.getAttribute("WIDTH", Integer.toString(name.length())));
                // Absent ALIGN defaults to LEFT, which the loop finds at index 0, giving
                // ALIGN_VALUES[0].
                int alignIndex = SwingUtilities.LEFT;
                for (int i = 0; i < COLUMN_ALIGN_NAMES.length; i++)
                    if (COLUMN_ALIGN_NAMES[i].equals(part.getAttribute("ALIGN", "LEFT")))
                        alignIndex = i;
                String columnCaption = part.getAttribute("NAME");
                ImageIcon icon = null;
                String iconPath = part.getAttribute("ICON");
                if (iconPath != null && iconPath.length() > 0)
                    icon = new ImageIcon(loadImage(iconPath));
                boolean autoResize = part.getFlagAttribute("autoResize", "1", "", false);
                String type = part.getAttribute("TYPE", "text").toLowerCase();
                // Edit settings apply only to columns with editable="1": an optional rule making
                // the cell editable only when another field holds a given value, and an optional
                // RULE format built for the column's value type. A format that fails to build is
                // printed and skipped, so the column stays editable without it.
                if (part.getFlagAttribute("editable", "1", "", false)) {
                    table.getItemModel().setEditable(columnID, true);
                    String field = part.getAttribute("EDITABLE_CONDITION_FIELD");
                    String value = part.getAttribute("EDITABLE_CONDITION_VALUE");
                    if (field != null && value != null)
                        table.getItemModel().putEditRule(columnID, field, value);
                    String rule = part.getAttribute("RULE", "");
                    if (rule.length() > 0) {
                        String ruleType = ValueFormatter.typeOf(type);
                        try {
                            table.getItemModel().setFormat(columnID, FormatFactory.createFormatter(ruleType, rule));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Each column is added in document order with its caption, type, icon, width,
                // Swing alignment and auto-resize flag.
                table.addColumn(columnID, columnCaption, type, icon, width, ALIGN_VALUES[alignIndex], autoResize);
                if (managed && part.getFlagAttribute("default", "1", "", false)) {
                    defaultHelpColumns.append(part.getAttribute("id", name));
                    defaultHelpColumns.append(";");
                }
                // REF holds a thesaurus path; when it resolves to a RecordSet the column's values
                // are shown through a LookupFormatter, with SHOW_ORIGINAL_VALUE="true" asking it
                // to keep the original value too.
                String refName = part.getAttribute("REF");
                if (refName != null && refName.trim().length() > 0) {
                    RecordSet thesaurus = lookupCallback(refName);
                    if (thesaurus != null) {
                        boolean show = "true".equalsIgnoreCase(part.getAttribute("SHOW_ORIGINAL_VALUE"));
                        table.addFormater(new LookupFormatter(columnID, thesaurus, show));
                    }
                }

                // A CHECKABLE column is marked in the item model and then also added as an
                // excluded index.
                boolean isCheckable = part.getFlagAttribute("CHECKABLE", "1", "", false);
                if (isCheckable) {
                    table.getItemModel().setMarked(columnID, isCheckable);
                    if (table.getItemModel().hasMarkedColumns()) {
                        table.addExcludedIndex(columnID);
                    }
                }
            } else if (part.getTagName().equals("index")) // сортировка надо было запомнить
                indexVector.add(part);
            else if (part.getTagName().equals("menu")) { // контекстное меню
                JPopupMenu menu = buildPopupMenu(part, hash);
                table.setJPopupMenu(menu);
            }
        }
        // Managed tables first try the saved column order (key caption + "all"), then the saved
        // column set (key caption). If either call returns false the default column list is
        // applied; because of short-circuit evaluation a failed order restore skips the saved
        // column set entirely.
        if (managed) {   //восстанавливаем положение столбцов таблицы
            if (!table.restoreColumnsOrder(AppContext2.getInstance().getSetting(caption + "all")) ||
                    !table.restoreColumns(AppContext2.getInstance().getSetting(caption))) {
                table.restoreColumns(defaultHelpColumns.toString());
            }
        }
        for (int i = 0; i < indexVector.size(); i++) { // сортировка таблицы приводится к виду до сохранения сессии
            XmlElement part = indexVector.get(i);
            String name = part.getAttribute("name");
            if (name == null)
                throw new RuntimeException("Не найдено название столбца в теге :" + part);
            // mode="DESC" (any case) gives descending order; anything else, including no mode, is
            // ascending.
            table.addIndex(name, part.getAttribute("mode", "ASC").equalsIgnoreCase("DESC"));
        }
        table.addPropertyChangeListener(new TableColumnsListener());
        String locale = AppContext2.getInstance().getLocaleCode();
        // The locale code must split into exactly two parts on _, for example en_US; any other
        // form leaves the table locale unchanged.
        if (locale != null) {
            StringTokenizer st = new StringTokenizer(locale, "_");
            if (st.countTokens() == 2) {
                table.setLocale(new Locale(st.nextToken(), st.nextToken()));
            }
        }

        // Saved table state is loaded last, after columns, indexes and locale are set; any
        // exception from loading is swallowed and the table is returned as configured.
        try {
            /* Восстановление состояния блока таблицы */
            AppContext2.getInstance().loadTableState(table);
        } catch (Exception e) {
            // ошибка восстановления игнорируется
        }

        ComponentAlignment.setTopAlign(table);
        return table;
    }

    /**
     * Builds (at least a real pair of JPanels) a JSplitPane from xml-definition.
     *
     * @param xml  - xml-definition of a JSplitPane
     * @param hash - registry of the screen's components
     * @return built JSplitPane
     */
    public static FrameSplitPane createSplitPane(XmlElement xml, ComponentEventBinder hash) {
        // mode "0", or no mode, passes 0 to the split pane; any other value passes 1.
        FrameSplitPane split = new FrameSplitPane(xml.getAttribute("mode", "0").equals("0") ? 0 : 1, true);
        split.setBorder(null);

        // resize="0" disables the pane, so its divider cannot be dragged.
        if (xml.getAttribute("resize", "1").equals("0"))
            split.setEnabled(false);
        if (xml.getAttribute("dividerSize") != null)
            split.setDividerSize(xml.getIntAttribute("dividerSize"));

        // The border child is removed from the XML after it is applied, so that the first two
        // remaining children are the two panes; this changes the passed element for any later
        // user.
        Border bdr = findBorder(xml);
        if (bdr != null) {
            split.setBorder(bdr);
            xml.removeChild(xml.getChild("border"));
        }

        Vector children = xml.getChildList();
        double weight = 0.0;
        // Only the first two children become panes; any further children are ignored.
        for (int i = 0; i < children.size() && i < 2; i++) {
            XmlElement panel = (XmlElement) children.elementAt(i);
            Vector comps = panel.getChildList();
            Component jpanel = null;
            // An empty pane element produces nothing and is not added. A pane whose first child is
            // a frameset nests another split pane; one with exactly one child builds that child
            // through createChildComponent (tree or container); with several children the pane
            // element itself is built as a panel.
            if (comps.size() != 0) {
                XmlElement single = (XmlElement) comps.elementAt(0);
                if (single.getTagName().equals("frameset"))
                    jpanel = createSplitPane(single, hash);
                else if (comps.size() == 1)
                    jpanel = createChildComponent(single, hash);
                else
                    jpanel = buildContainer(panel, hash);
            }
            if (jpanel != null) {
                // A pane's name attribute registers the built component, before any scroll-pane
                // wrapping, under that name with code -1.
                if (panel.getAttribute("name") != null)
                    hash.register(panel.getAttribute("name"), jpanel, -1);
                String con = panel.getAttribute("constraints");
                if (con != null && con.indexOf('%') > -1 && weight == 0.0) {
                    // needs rewrite, not very general
                    weight = Integer.parseInt(con.substring(0, con.indexOf('%'))) / 100.0;
                    if (i == 1)
                        weight = 1.0 - weight;
                }
                // size sets the divider location in pixels, and only when read on the first pane;
                // size on the second pane is ignored.
                String sizeString = panel.getAttribute("size");
                if (sizeString != null) {
                    int size = Integer.parseInt(sizeString);
                    if (0 == i)
                        split.setDividerLocation(size);
                }
                // Trees, tables, text areas and lists placed directly in a pane get a scroll pane
                // here.
                split.add(wrapScrollable(jpanel));
            }
        }
        return split;
    }

    /**
     * A tree element becomes a tree; anything else goes through buildContainer, and a white empty
     * panel stands in if that returns null.
     */
    public static Component createChildComponent(XmlElement xml, ComponentEventBinder hash) {
        if (xml.getTagName().equals("tree"))
            return createTree(xml, hash);
        Component pnd = buildContainer(xml, hash);
        if (pnd == null) {
            pnd = new JPanel();
            pnd.setBackground(Color.white);
        }
        return pnd;
    }

    /**
     * Builds Tree from definition passed.
     *
     * @param xml  - xml-definition of the Tree to be built
     * @param hash - registry of the screen's components
     * @return tree built
     */
    public static JTree createTree(XmlElement xml, ComponentEventBinder hash) {
        // The data model's enable.<module> properties decide which top-level items appear; an item
        // with a module whose flag is missing is skipped with its whole subtree.
        ControlStateManager cm = AppContext2.getInstance().getDataModel();

        Enumeration itemIter = xml.getChildren();

        DefaultMutableTreeNode branchNode = new DefaultMutableTreeNode();
        // Repaint is suppressed while nodes are added and turned back on after the model root is
        // set.
        TreeView tree = new TreeView(branchNode);
        tree.setIgnoreRepaint(true);

        while (itemIter.hasMoreElements()) {
            XmlElement part = (XmlElement) itemIter.nextElement();
            if (part.getAttribute("module") != null) {
                if (cm.getProperty("enable." + part.getAttribute("module")) == null)
                    continue;
            }
            // name_n is used as literal text; otherwise name is treated as a key into the
            // localized strings.
            String name = part.getAttribute("name_n") != null ? part.getAttribute("name_n") : resourceLocator.getString(part.getAttribute("name"));
            ObservableItem item = new ObservableItem(name);
            // Top-level item icons always come from the icon.<name> resource, unlike deeper items,
            // which go through loadImage.
            item.setIcon(resourceLocator.getMessage(LoaderApplet.class, ICON_PREFIX + part.getAttribute("icon")).getImage());

            // The action field falls back to the item name, so an item without an action attribute
            // fires its own name.
            String action = part.getAttribute("action");
            if (action == null) {
                action = part.getAttribute("name");
            }
            if (action != null) {
                item.putField("action", action);
            }
            if (part.getAttribute("name") != null) {
                item.setReference(part.getAttribute("name"));
            }
            if (part.getAttribute("icon") != null) {
                item.putField("icon", part.getAttribute("icon"));
            }

            DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(item);
            branchNode.add(itemNode);
            // Each top-level item's children are added beneath it recursively.
            populateTree(part, tree, itemNode, hash);
        }
        ((DefaultTreeModel) tree.getModel()).setRoot(branchNode);
        // The tree is always registered under the fixed name tree, so a second tree built into the
        // same registry takes that name over.
        hash.register("tree", tree);
        tree.setIgnoreRepaint(false);
        String insets = xml.getAttribute("borderinsets");
        if (insets != null) {
            // borderinsets gives an empty border with those insets; without it the tree gets an
            // empty border of zero size.
            tree.setBorder(new EmptyBorder(parseInsets(insets)));
        } else {
            tree.setBorder(BorderFactory.createEmptyBorder());
        }
        return tree;
    }

    /**
     * The boolean argument is not read; this overload behaves exactly like the two-argument one.
     */
    public static TreeView createNamedTree(String name, ComponentEventBinder context, boolean ignore) {
        return createNamedTree(name, context);
    }

    /**
     * Creates an empty tree named and registered under the given name with code 12, ready for
     * populateTree to fill.
     */
    public static TreeView createNamedTree(String name, ComponentEventBinder context) {
        TreeView result = new TreeView(new DefaultMutableTreeNode());
        result.setName(name);
        context.register(name, result, 12);
        return result;
    }

    /**
     * Adds one node for each child of xml under current, recursing into children that have
     * children of their own. Module filtering, the name and action fallbacks and registry use
     * match createTree, but icons go through loadImage and tooltip and altIcon fields are also
     * stored.
     */
    public static void populateTree(XmlElement xml, JTree tree, DefaultMutableTreeNode current, ComponentEventBinder hash) {
        ControlStateManager cm = AppContext2.getInstance().getDataModel();
        boolean added = false;
        if (xml.getChildren().hasMoreElements()) {
            Enumeration elIter = xml.getChildren();

            while (elIter.hasMoreElements()) {
                XmlElement part = (XmlElement) elIter.nextElement();
                if (part.getAttribute("module") != null) {
                    if (cm.getProperty("enable." + part.getAttribute("module")) == null)
                        continue;
                }
                String name = part.getAttribute("name_n") != null ? part.getAttribute("name_n") : resourceLocator.getString(part.getAttribute("name"));
                ObservableItem item = new ObservableItem(name);
                String icon = part.getAttribute("icon");
                if (icon != null) {
                    item.putField("icon", icon);
                    item.setIcon(loadImage(icon));
                }
                if (part.getAttribute("action") != null) {
                    item.putField("action", part.getAttribute("action"));
                } else if (part.getAttribute("name") != null) {
                    item.putField("action", part.getAttribute("name"));
                }
                if (part.getAttribute("name") != null) {
                    item.setReference(part.getAttribute("name"));
                }
                if (part.getAttribute("tooltip") != null) {
                    item.putField("tooltip", part.getAttribute("tooltip"));
                }
                if (part.getAttribute("altIcon") != null) {
                    item.putField("altIcon", loadImage(part.getAttribute("altIcon")));
                }
                DefaultMutableTreeNode branchNode = new DefaultMutableTreeNode(item);
                // With a null current node each child replaces the model root in turn, so only the
                // last top-level child remains as root, and added stays false.
                if (current != null) {
                    current.add(branchNode);
                    added = true;
                } else {
                    ((DefaultTreeModel) tree.getModel()).setRoot(branchNode);
                }
                if (part.getChildren().hasMoreElements()) {
                    populateTree(part, tree, branchNode, hash);
                }
            }
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        // Once any node has been added under an existing parent, a visible root is hidden so the
        // children appear as the top level.
        if (tree.isRootVisible() && added)
            tree.setRootVisible(false);
    }

    /**
     * Builds LINK component from xml-definition.
     *
     * @param xml - xml-definition of a LINK to be built
     * @return link built on the xml-definition passed
     */
    private static ButtonLabelPanel createLink(XmlElement xml) {
        // Builds a link from the text attribute; borderinsets sets the label padding inside the
        // link.
        String text = xml.getAttribute("text", "");
        ButtonLabelPanel link = new PaddedComponent(text);
        String insets = xml.getAttribute("borderinsets");
        if (insets != null) {
            link.setLabelPadding(parseInsets(insets));
        }
        GuiHelper.applyBoldAttribute(link, xml);
        String align = xml.getAttribute("align");
        if (align != null)
            link.setAlignment(TEXT_POSITION_VALUES[indexOfIgnoreCase(align, ALIGN_NAMES)]);
        ComponentAlignment.setMiddleAlign(link);
        return link;
    }

    /**
     * Every createIconLabel overload converges on the Icon version below.
     */
    public static JLabel createIconLabel(Image image) {
        return createIconLabel(new ImageIcon(image));
    }

    public static JLabel createIconLabel(ImageHolder loader) {
        return createIconLabel(new ImageIcon(loader.getImage()));
    }

    /**
     * The string is loaded as a class resource (resource=false), not through the thesaurus
     * reference lookup.
     */
    public static JLabel createIconLabel(String icon) {
        return createIconLabel(loadIcon(icon, false));
    }

    public static JLabel createIconLabel(Icon icn) {
        // Opaque with a white background, so the label paints white behind transparent parts of
        // the icon.
        JLabel lab = new JLabel(icn);
        lab.setOpaque(true);
        lab.setBackground(Color.white);
        return lab;
    }

    /**
     * resource=true resolves the name as a thesaurus path through findImageLoader; false loads it
     * as a resource next to LoaderApplet. A missing loader or image yields an empty ImageIcon,
     * never null.
     */
    private static ImageIcon loadIcon(String icon, boolean resource) {
        ImageHolder il = resource ? findImageLoader(icon) : new ImageHolder(LoaderApplet.class, icon);
        return il != null && il.getImage() != null ? new ImageIcon(il.getImage()) : new ImageIcon();
    }

    /**
     * The prefix picks the source: resources/ paths go through the thesaurus reference, rc/ paths
     * are class resources, and any other name is looked up under icon.<name>. For example
     * resources/icons/tool/save resolves as thesaurus resources, record icons, key tool/save.
     */
    public static Image loadImage(String iconName) {
        Image image;
        if (iconName.startsWith("resources/"))
            image = findImageLoader(iconName).getImage();
        else if (iconName.startsWith("rc/"))
            image = loadIcon(iconName, false).getImage();
        else
            image = resourceLocator.getMessage(LoaderApplet.class, ICON_PREFIX + iconName).getImage();

        return image;
    }

    /**
     * src is loaded through loadImage. A color attribute sets the background and forces the label
     * opaque; without color, opacity comes from the opaque flag, default false.
     */
    public static JLabel createImagePane(XmlElement xml) {
        String src = xml.getAttribute("src");
        JLabel result = new JLabel(new ImageIcon(loadImage(src)));
        String color = xml.getAttribute("color");
        boolean opaque;

        if (color != null) {
            result.setBackground(ComponentUtils.parseColor(color));
            opaque = true;
        } else {
            opaque = xml.getFlagAttribute("opaque", "1", "0", false);
        }
        result.setOpaque(opaque);
        return result;
    }

    public static FlickerPanel createFlicker() {
        return new FlickerPanel();
    }

    /**
     * Expects a path of the form thesaurus/record/part1/part2. The last two parts are rejoined
     * with "/" to form the value key. A path with fewer parts gives null.
     */
    private static Object resolveReference(String refName) {
        // Splits refName on /. For example a/b/c/d finds thesaurus a, record b and value key c/d;
        // tokens after the fourth are ignored. Any missing thesaurus, record, value or token gives
        // null.
        StringTokenizer st = new StringTokenizer(refName, "/");
        if (!st.hasMoreTokens())
            return null;
        RecordSet dojo = ThesaurusManager.getInstance().find(st.nextToken());
        if (dojo == null || !st.hasMoreTokens())
            return null;
        ParameterMap clp = dojo.getRecord(st.nextToken());
        if (clp == null || st.countTokens() < 2)
            return null;
        Object iconObj = clp.getValue(st.nextToken() + "/" + st.nextToken());
        if (iconObj == null)
            return null;
        return iconObj;
    }

    /**
     * Used for column REF attributes; the resolved value is cast to RecordSet, so the path must
     * lead to a record set.
     */
    private static RecordSet lookupCallback(String refName) {
        Object referred = resolveReference(refName);
        if (referred == null) {
            return null;
        }
        return (RecordSet) referred;
    }

    /**
     * The resolved value is cast to Image and wrapped in an ImageHolder; an unresolved path gives
     * null.
     */
    private static ImageHolder findImageLoader(String refName) {
        Object referred = resolveReference(refName);
        if (referred == null)
            return null;
        return new ImageHolder((Image) referred);
    }


    /**
     * Builds BUTTON component from xml-definition.
     *
     * @param xml - xml-definition of a BUTTON to be built
     * @return built button
     */
    private static JButton createButton(XmlElement xml, ComponentEventBinder hash) {
        // Builds a button around an ActionModel, so its text, tooltip and icon come from the
        // action, which is shared by every button or menu item with the same action name in this
        // registry.
        JButton button;
        String text = null;
        String iconField = xml.getAttribute("icon");
        Image img = null;
        if (iconField != null && iconField.trim().length() != 0) {
            img = loadImage(iconField);
        }
        // Button text is taken only in mode 2; in other modes the caption stays null and
        // getOrCreateAction leaves any existing action name as it is.
        if (xml.getAttribute("mode", "0").equals("2")) { // flat. text only
            text = xml.getAttribute("text");
        }
        if (xml.getAttribute("N_TEXT") != null) {
            text = xml.getAttribute("n_text");
        }
        ImageIcon icon = null;
        if (img != null) {
            icon = new ImageIcon(img);
        }
        // The action name defaults to the id, which itself defaults to an empty string, so a
        // button with neither id nor action shares the action named by the empty string.
        String id = xml.getAttribute("id", "");
        String actionName = id;
        if (xml.getAttribute("action") != null) {
            actionName = xml.getAttribute("action");
        }
        String tooltip = null;
        if (xml.getAttribute("tooltip") != null) {
            tooltip = xml.getAttribute("tooltip");
        }
        ActionModel action = getOrCreateAction(hash, actionName, id, text, tooltip, icon);
        // Each creation adds the action as a property listener to the application context again,
        // even when an existing action was reused.
        AppContext2.getInstance().addPropertyChangeListener(action);
        hash.putAction(actionName, action);
        Object source = null;
        // Mode 3 gives a FlatIconButton, shown with text only when a caption was found, with an
        // empty border from BORDERINSETS or 5 pixels on each side by default.
        if (xml.getAttribute("mode", "0").equals("3")) {
            button = new FlatIconButton(action, text != null);
            String insets = xml.getAttribute("BORDERINSETS");
            if (insets != null) {
                Insets insets_ = parseInsets(insets);
                button.setBorder(BorderFactory.createEmptyBorder(insets_.top, insets_.left, insets_.bottom, insets_.right));
            } else {
                button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            }
        } else {
            button = new JButton(action);
        }
        // Buttons are plain unless bold="1"; only the plain case calls the helper, so bold buttons
        // keep their default font.
        boolean isBold = "1".equals(xml.getAttribute("bold", "0"));
        if (!isBold) {
            GuiHelper.setComponentBold(button, isBold);
        }
        // icon on the right: the text goes to the left of it
        if (xml.getAttribute("iconposition", "LEFT").equals("RIGHT"))
            button.setHorizontalTextPosition(SwingConstants.LEFT);
        // The button is registered under the action name, not the id, so two buttons sharing an
        // action replace one another in the registry.
        hash.register(actionName, button);
        ComponentAlignment.setMiddleAlign(button);
        return button;
    }


    /**
     * Builds LABEL component from xml-definition.
     *
     * @param xml - xml-definition of a LABEL to be built
     * @return label built on the xml-definition passed
     */
    private static JLabel createLabel(XmlElement xml) {
        // The regex matches a backslash followed by a double quote, so the text \"Hi\" becomes
        // "Hi".
        String text = xml.getAttribute("text", "").replaceAll("\\\\\"", "\"");
        boolean isBold = xml.getAttribute("bold", "1").equals("1");
        // multyline="1" converts the text to HTML so it can wrap over several lines; the bold
        // flag, default on, is passed to the conversion.
        if (xml.getAttribute("multyline", "0").equals("1")) {
            text = GuiHelper.toHtml(text, isBold);
        }
        JLabel label = new PaddedLabel(text);
        GuiHelper.applyBoldAttribute(label, xml);
        if ("1".equals(xml.getAttribute("italic", "0"))) {
            label.setFont(label.getFont().deriveFont(Font.ITALIC));
        }

        // border="1" gives an etched border and ignores borderinsets; otherwise borderinsets, or 2
        // pixels top and bottom and 3 left and right by default, gives an empty border.
        if (xml.getAttribute("border", "0").equals("1"))
            label.setBorder(BorderFactory.createEtchedBorder());
        else {
            String insets = xml.getAttribute("borderinsets");
            if (insets != null) {
                Insets bi = parseInsets(insets);
                label.setBorder(BorderFactory.createEmptyBorder(bi.top, bi.left, bi.bottom, bi.right));
            } else
                label.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
        }

        // align is matched against ALIGN_NAMES and mapped to the Swing constants in ALIGN_VALUES,
        // for example right gives SwingUtilities.RIGHT.
        if (xml.getAttribute("align") != null)
            label.setHorizontalAlignment(ALIGN_VALUES[indexOfIgnoreCase(xml.getAttribute("align"), ALIGN_NAMES)]);

        // backgroundimage places an icon on the label and centers the text over it both ways, so
        // the image works as a backdrop.
        String background = xml.getAttribute("backgroundimage");
        if (background != null) {
            label.setIcon(new ImageIcon(loadImage(background)));
            label.setHorizontalTextPosition(SwingConstants.CENTER);
            label.setVerticalTextPosition(SwingConstants.CENTER);
        }
        return label;
    }

    /**
     * Builds ComboBox ("choice") from xml-description.
     *
     * @param xml  - xml-definition of a ComboBox
     * @param hash - registry of the screen's components
     * @return built ComboBox
     */
    private static JComboBox createChoice(XmlElement xml, ComponentEventBinder hash) {
        // autocomplete="1" returns an AutocompleteComboBox at once; lines, editable and the focus
        // listener below do not apply to it.
        if ("1".equals(xml.getAttribute("autocomplete"))) {
            AutocompleteComboBox box = new AutocompleteComboBox();
            int cols = xml.getIntAttribute("cols", 0);
            if (cols != 0) {
                // A prototype of cols X characters fixes the display width; cols="5" gives the
                // prototype XXXXX.
                char[] protoChar = new char[cols];
                for (int i = 0; i < cols; i++)
                    protoChar[i] = 'X';
                box.setPrototypeDisplayValue(new String(protoChar));
            }
            return box;
        }
        JComboBox box = new JComboBox();
        // Shows up to 7 rows in the drop-down unless lines says otherwise.
        box.setMaximumRowCount(xml.getIntAttribute("lines", 7));
        // The box stops listening to its own model directly; FocusTransferListener is added instead.
        box.getModel().removeListDataListener(box);
        box.addActionListener(new FocusTransferListener());
        int cols = xml.getIntAttribute("cols", 0);
        boolean editable = xml.getIntAttribute("editable", 0) == 1;
        // editable="1" installs a borderless text editor of editable_cols columns, and when the
        // box has an id the editor component is also registered as id_TEXT, for example city_TEXT.
        if (editable) {
            FormattedTextField editor = new BorderlessComponent();
            ComponentAlignment.setBottomAlign(editor);
            editor.setColumns(xml.getIntAttribute("editable_cols", 0));
            box.setEditable(editable);
            ComboEditor componentEditor = new ComboEditor(editor);
            box.setEditor(componentEditor);
            String name = xml.getAttribute("id");
            if (name != null) {
                hash.register(name + "_TEXT", box.getEditor().getEditorComponent());
            }
        }
        if (cols != 0) {
            char[] protoChar = new char[cols];
            for (int i = 0; i < cols; i++)
                protoChar[i] = 'X';
            box.setPrototypeDisplayValue(new String(protoChar));
        }
        ComponentAlignment.setBottomAlign(box);
        return box;
    }

    private static JSeparator createSeparator(XmlElement xml) {
        // Only the exact value VERTICAL gives a vertical separator; anything else is horizontal.
        String orient = xml.getAttribute("orientation", "HORIZONTAL");
        JSeparator sep = new JSeparator(orient.equals("VERTICAL") ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);

        return sep;
    }

    /**
     * Builds JCheckBox and RadioButton component from their xml-definition.
     *
     * @param xml  - xml-definition passed
     * @param hash - registry of the screen's components
     * @return built checkbox, if no group is specified;<br> otherway - radio button
     */
    private static JToggleButton createCheckBox(XmlElement xml, ComponentEventBinder hash) {
        // With a group attribute this builds a radio button in a shared group, otherwise a check
        // box.
        JToggleButton button;
        String groupID = xml.getAttribute("group");
        if (groupID != null) {
            // The group key joins the group id and the registry name, for example sex_main, so
            // equal group ids in differently named registries stay separate, while screens whose
            // registries share a name share the group.
            String groupKey = groupID + "_" + hash.getName();
            ButtonGroup bg = (ButtonGroup) buttonGroups.get(groupKey);
            if (bg == null) {
                bg = new ButtonGroup();
                buttonGroups.put(groupKey, bg);
            }
            // The group is registered under its bare id only the first time, so the registry
            // always holds the first group for that id.
            if (hash.getComponent(groupID) == null) {
                hash.register(groupID, bg);
            }
            button = new JRadioButton();
            String pos = xml.getAttribute("texthposition");
            if (pos != null) {
                button.setHorizontalTextPosition(TEXT_POSITION_VALUES[indexOfIgnoreCase(pos, HPOS_NAMES)]);
            }
            // Radio text is always placed at the top vertically; texthposition chooses left,
            // center or right.
            button.setVerticalTextPosition(SwingConstants.TOP);
            bg.add(button);
        } else {
            button = new JCheckBox();
            String pos = xml.getAttribute("textvposition");
            if (pos != null) {
                // textvposition TOP or BOTTOM is mapped through VPOS_NAMES plus 3 to
                // TEXT_POSITION_VALUES, giving SwingUtilities.TOP or BOTTOM.
                button.setVerticalTextPosition(TEXT_POSITION_VALUES[indexOfIgnoreCase(pos, VPOS_NAMES) + 3]);
            }
        }
        if (xml.getAttribute("text") != null)
            button.setText(xml.getAttribute("text"));
        // Text is bold by default; any bold value other than 1 switches to a plain derived font.
        if (!"1".equals(xml.getAttribute("bold", "1"))) {
            button.setFont(button.getFont().deriveFont(Font.PLAIN));
        }

        String background = xml.getAttribute("background");
        if (background != null) {
            GuiHelper.setBackgroundRecursive(button, ComponentUtils.parseColor(background));
        }
        String insets = xml.getAttribute("borderinsets");
        // For check and radio buttons borderinsets sets the margin, not a border.
        if (insets != null)
            button.setMargin(parseInsets(insets));

        ComponentAlignment.setTopAlign(button);
        return button;
    }

    /**
     * Builds a toggle button with optional shared group, normal and pressed icons, text placement
     * and a square preferred size, and stores an action for it in the registry.
     */
    private static JToggleButton createToggleButton(XmlElement xml, ComponentEventBinder hash) {
        JToggleButton button;
        button = new JToggleButton();
        String groupID = xml.getAttribute("group");
        if (groupID != null) {
            // Group keys and first-only registration work as in createCheckBox.
            String groupKey = groupID + "_" + hash.getName();
            ButtonGroup bg = (ButtonGroup) buttonGroups.get(groupKey);
            if (bg == null) {
                bg = new ButtonGroup();
                buttonGroups.put(groupKey, bg);
            }
            if (hash.getComponent(groupID) == null) {
                hash.register(groupID, bg);
            }
            bg.add(button);
        }
        String icon = xml.getAttribute("icon");
        if (icon != null && icon.trim().length() != 0) {
            Image img = loadImage(icon);
            if (img != null) {
                button.setIcon(new ImageIcon(img));
            }
        }
        // iconpressed becomes the icon shown while the button is selected.
        icon = xml.getAttribute("iconpressed");
        if (icon != null && icon.trim().length() != 0) {
            Image img = loadImage(icon);
            if (img != null) {
                button.setSelectedIcon(new ImageIcon(img));
            }
        }
        String background = xml.getAttribute("background");
        if (background != null) {
            GuiHelper.setBackgroundRecursive(button, ComponentUtils.parseColor(background));
        }
        // borderinsets gives an empty border of those insets; by default 5 pixels on each side.
        String insets = xml.getAttribute("borderinsets");
        if (insets != null) {
            Insets btnInsets = parseInsets(insets);
            button.setBorder(BorderFactory.createEmptyBorder(btnInsets.top, btnInsets.left, btnInsets.bottom, btnInsets.right));
        } else {
            button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
        button.setFocusPainted(false);
        String text = xml.getAttribute("text");
        if (text != null) {
            button.setText(text);
            String pos = xml.getAttribute("texthposition");
            if (pos != null) {
                button.setHorizontalTextPosition(TEXT_POSITION_VALUES[indexOfIgnoreCase(pos, HPOS_NAMES)]);
            }
            pos = xml.getAttribute("textvposition");
            if (pos != null) {
                button.setVerticalTextPosition(TEXT_POSITION_VALUES[indexOfIgnoreCase(pos, VPOS_NAMES) + 3]);
            }
            GuiHelper.applyBoldAttribute(button, xml);
        }
        // The preferred size becomes a square of the larger side, for example 40 by 24 becomes 40
        // by 40.
        Dimension dim = button.getPreferredSize();
        int width = (int) Math.max(dim.getWidth(), dim.getHeight());
        button.setPreferredSize(new Dimension(width, width));

        String tooltip = xml.getAttribute("tooltip");
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }

        String id = xml.getAttribute("id", "");
        String action = xml.getAttribute("action");
        String actionName = action == null ? id : action;
        // The action is created or reused without a caption and stored under the action name; it
        // is not set on the toggle button here, which is registered under that same name.
        ActionModel dialogAction = getOrCreateAction(hash, actionName, id, null, tooltip, null);
        AppContext2.getInstance().addPropertyChangeListener(dialogAction);
        hash.putAction(actionName, dialogAction);
        hash.register(actionName, button);

        ComponentAlignment.setMiddleAlign(button);
        return button;
    }

    /**
     * Builds a textarea component.
     *
     * @param xml - intermediate xml representation of the textarea
     * @return built textarea
     */
    private static JTextArea createTextArea(XmlElement xml) {
        // Rows default to 0; the cols attribute is reduced by computeTextColumns before use.
        FlaggedTextArea textArea = new FlaggedTextArea();
        textArea.setRows(xml.getIntAttribute("rows", 0));
        textArea.setColumns(computeTextColumns(xml.getIntAttribute("cols", 0)));
        // A custom font needs fontName; style and size then default to plain and 12.
        String fontName = xml.getAttribute("fontName");
        if (fontName != null) {
            int fontStyle = xml.getIntAttribute("fontStyle", Font.PLAIN);
            int fontSize = xml.getIntAttribute("fontSize", 12);
            Font font = new Font(fontName, fontStyle, fontSize);
            textArea.setFont(font);
        }
        // autoWrap="1" wraps at word boundaries and sets the flag from preventLineBreak, which
        // defaults to true when absent.
        if (xml.getAttribute("autoWrap", "0").equals("1")) {
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setFlagged(xml.getFlagAttribute("preventLineBreak", "1", "0", true));
        }
        textArea.setEditable(xml.getAttribute("editable", "1").equals("1"));
        textArea.setAutoscrolls(true);
        // The mouse adapter hands clicks to the clipboard popup, giving the area a copy/paste
        // context menu.
        ClipboardPopup popupSupport = new ClipboardPopup(textArea);
        textArea.addMouseListener(new MouseClickAdapter(popupSupport));
        textArea.setMargin(new Insets(0, 3, 0, 0));
        ComponentAlignment.setBottomAlign(textArea);
        return textArea;
    }

    private static JTextField createTextField(XmlElement xml) {
        JTextField tFld;
        // An echoChar attribute makes a password field masking with its first character; password
        // fields get no clipboard popup and no saveFocus or color handling.
        if (xml.getAttribute("echoChar") != null) {
            tFld = new JPasswordField();
            ((JPasswordField) tFld).setEchoChar(xml.getAttribute("echoChar").charAt(0));
        } else {
            tFld = new FormattedTextField();
            // saveFocus="1" turns off partial input on the formatted field.
            if ("1".equals(xml.getAttribute("saveFocus"))) {
                ((FormattedTextField) tFld).setAllowPartial(false);
            }
            String color = xml.getAttribute("foregroundColor");
            if (color != null) {
                tFld.setForeground(GuiHelper.parseColor(color));
            }
            ClipboardPopup popupSupport = new ClipboardPopup(tFld);
            tFld.addMouseListener(new MouseClickAdapter(popupSupport));
        }
        // cols defaults to 0, which leaves the width to the layout.
        tFld.setColumns(Integer.parseInt(xml.getAttribute("cols", "0")));
        tFld.setEditable(xml.getAttribute("editable", "1").equals("1"));
        ComponentAlignment.setBottomAlign(tFld);
        return tFld;
    }

    private static DateField createDateField(XmlElement xml) {
        DateField result = new DateField();
        // editable sets the enabled state of the whole date field, not just editability.
        result.setEnabled(xml.getAttribute("editable", "1").equals("1"));
        FormattedTextField tf = result.asTextField();
        ClipboardPopup popupSupport = new ClipboardPopup(tf);
        tf.addMouseListener(new MouseClickAdapter(popupSupport));
        ComponentAlignment.setBottomAlign(result);
        return result;
    }


    /**
     * Takes two thirds of the requested columns, never less than 2: cols 30 gives 20, and 0 or 2
     * gives 2.
     */
    private static int computeTextColumns(int specified) {
        return Math.max(2, 2 * specified / 3);
    }

    private static JComponent createIndicator(XmlElement xml, ComponentEventBinder hash) {
        // Only type engine gives a progress bar; every other type, including none, gives a status
        // label.
        String type = xml.getAttribute("type", "");
        JComponent result = null;
        if (type.equals("engine"))
            result = createProgressBar(xml);
        else
            result = createStatusLabel(xml);
        return result;
    }

    private static JComponent createStatusLabel(XmlElement xml) {
        JLabel status = new JLabel();
        // width fixes the preferred width and sets the height to 13.
        if (xml.getAttribute("width") != null) {
            Dimension dim = status.getPreferredSize();
            dim.width = Integer.parseInt(xml.getAttribute("width"));
            dim.height = 13;
            status.setPreferredSize(dim);
        }
        // rows sets a height of 16 pixels per row with width 30 and aligns text to the top, for
        // example rows="3" gives 30 by 48; it overrides any width set above.
        if (xml.getAttribute("rows") != null) {
            Dimension dim = new Dimension(30, 13);
            dim.height = Integer.parseInt(xml.getAttribute("rows")) * 16;
            status.setPreferredSize(dim);
            status.setVerticalAlignment(JLabel.TOP);
        }
        // engine-status labels follow the transport engine's property changes; time labels are
        // driven by a started ClockUpdater with delay default 60000 and the context's clock format
        // when one is set.
        if (xml.getAttribute("type", "").equals("engine-status")) {
            EngineStateListener listener = new EngineStateListener(status);
            TransportEngine.getInstance().addPropertyChangeListener(listener);
        } else if (xml.getAttribute("type", "").equals("time")) {
            ClockUpdater cu = new ClockUpdater(status, Integer.parseInt(xml.getAttribute("delay", "60000")));
            String format = AppContext2.getInstance().getClockFormat();
            if (format != null && format.trim().length() != 0)
                cu.setFormat(format);
            cu.start();
        }

        status.setFont(status.getFont().deriveFont(Font.PLAIN));
        return status;
    }

    /**
     * min, max and width are optional; a ProgressBarSync with delay default 20 follows the
     * transport engine, and the bar starts at 0.
     */
    private static JComponent createProgressBar(XmlElement xml) {
        JProgressBar bar = new JProgressBar();
        if (xml.getAttribute("min") != null)
            bar.setMinimum(Integer.parseInt(xml.getAttribute("min")));
        if (xml.getAttribute("max") != null)
            bar.setMaximum(Integer.parseInt(xml.getAttribute("max")));
        if (xml.getAttribute("width") != null) {
            Dimension dim = bar.getPreferredSize();
            dim.width = Integer.parseInt(xml.getAttribute("width"));
            bar.setPreferredSize(dim);
        }
        ProgressBarSync cu = new ProgressBarSync(bar, Integer.parseInt(xml.getAttribute("delay", "20")));
        TransportEngine.getInstance().addPropertyChangeListener(cu);
        bar.setValue(0);
        return bar;
    }

    /**
     * Only the layout tag is read; an info panel without one gets a null layout and no children
     * are built.
     */
    private static JPanel createInfoPanel(XmlElement xml) {
        JPanel result = new JPanel();
        result.setLayout(findLayout(xml));
        return result;
    }

    /**
     * Expands views from a table holding the single given view under screenID, with no command
     * suffix.
     */
    public static XmlElement expandViews(XmlElement xml, String screenID, XmlElement viewXml) {
        Hashtable ht = new Hashtable();
        ht.put(screenID, viewXml);
        return expandViews(xml, ht, null);
    }

    /**
     * Returns a rebuilt copy of xml in which each view tag whose name plus postfix is a key of
     * viewTable is replaced by the stored element. With command edit the key for view main is
     * main-edit; with no command it is just main.
     */
    public static XmlElement expandViews(XmlElement xml, Hashtable viewTable, String command) {
        XmlElement result = new XmlElement();

        String postfix = command == null ? "" : "-" + command;
        result.setTagName(xml.getTagName());
        // copyAttributes writes into result and returns it, so this keeps the same element.
        result = copyAttributes(result, xml);
        Enumeration children = xml.getChildren();
        while (children.hasMoreElements()) {
            XmlElement part = (XmlElement) children.nextElement();
            if (part.getTagName().equals("view")) {
                if (viewTable.containsKey(part.getAttribute("name", "") + postfix)) {
                    XmlElement view = (XmlElement) viewTable.get(part.getAttribute("name", "") + postfix);
                    // When the view tag has children its first child is expanded and appended to
                    // the stored view element itself, so that element keeps the extra child for
                    // any later expansion using the same table.
                    if (part.getChildren().hasMoreElements())
                        view.addChild(expandViews(part.getChildList().elementAt(0), viewTable, command));
                    result.addChild(view);
                } else {
                    // Elements with children are rebuilt recursively; leaf elements are added as
                    // they are, so they are shared between source and result.
                    if (part.getChildren().hasMoreElements())
                        result.addChild(expandViews(part, viewTable, command));
                    else
                        result.addChild(part);
                }
            } else {
                if (part.getChildren().hasMoreElements())
                    result.addChild(expandViews(part, viewTable, command));
                else
                    result.addChild(part);
            }
        }
        return result;
    }

    /**
     * Copies every attribute of part onto result, overwriting attributes with the same names.
     */
    private static XmlElement copyAttributes(XmlElement result, XmlElement part) {
        Enumeration attrNames = part.getAttributeNames();
        while (attrNames.hasMoreElements()) {
            String attrName = (String) attrNames.nextElement();
            result.setAttribute(attrName, part.getAttribute(attrName));
        }
        return result;
    }


    /**
     * Collects, for each direct child view tag with a name, its first child element; a later view
     * with the same name replaces an earlier one.
     */
    public static Hashtable collectViews(XmlElement xml) {
        Hashtable result = new Hashtable();
        for (Enumeration children = xml.getChildren(); children.hasMoreElements(); ) {
            XmlElement part = (XmlElement) children.nextElement();
            if (part.getTagName().equals("view") && part.getAttribute("name") != null)
                result.put(part.getAttribute("name"), part.getChildList().elementAt(0));
        }
        return result;
    }


    /**
     * Builds menu bar component from the XML-definition passed.
     *
     * @param xml - xml-definition of the menu bar
     * @return menu bar ready to use
     */
    public static JMenuBar buildMenuBar(XmlElement xml) {
        // Uses a fresh registry named menubar, so actions are not shared with any screen registry.
        return buildMenuBar(xml, new ComponentEventBinder("menubar"));
    }

    public static JMenuBar buildMenuBar(XmlElement xml, ComponentEventBinder registry) {
        if (!xml.getTagName().equals("menubar"))
            throw new IllegalArgumentException("Not a MenuBar desc");
        // Only menu children become menus; other children are skipped.
        JMenuBar result = new MenuBarPanel();
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement menuspec = (XmlElement) children.elementAt(i);
            JMenu menu = null;
            if (menuspec.getTagName().equals("menu"))
                menu = buildMenu(menuspec, registry);
            // A child that is not a menu is skipped.
            if (menu != null)
                result.add(menu);
        }
        return result;
    }

    /**
     * Builds menu component from the XML-definition passed.
     *
     * @param xml - xml-definition of the menu to be built
     * @return menu ready to use
     */
    private static JMenu buildMenu(XmlElement xml, ComponentEventBinder hash) {
        // The shown title is the localized form of name, while the component name stays the raw
        // key, which setMenuEnabled compares against.
        if (!xml.getTagName().equals("menu"))
            throw new IllegalArgumentException("Not a Menu desc");

        JMenuItem theItem = null;
        JMenu result = new JMenu(resourceLocator.getString(xml.getAttribute("name", "")));
        result.setUI(new SelectableMenuUI());
        result.setName(xml.getAttribute("name", ""));
        // A menu with an action is registered under it with code 8.
        if (xml.getAttribute("action") != null)
            hash.register(xml.getAttribute("action"), result, 8);
        // The menu is offered to the application context as a property listener; if the cast fails
        // the exception is swallowed and the menu is still built.
        try {
            AppContext2.getInstance().addPropertyChangeListener((PropertyChangeListener) result);
        } catch (Exception e) {
        }
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement menuspec = (XmlElement) children.elementAt(i);
            theItem = null;
            // Items come from buildMenuItem and may be null when their module is disabled; those
            // are skipped without registration.
            if (menuspec.getTagName().equals("item")) {
                theItem = buildMenuItem(menuspec, hash);
                if (theItem == null)
                    continue; // по каким-то причинам можно не показывать данный пункт меню
                if (menuspec.getAttribute("action") != null)
                    hash.register(menuspec.getAttribute("action"), theItem, 8);
            } else if (menuspec.getTagName().equals("menu"))
                theItem = buildMenu(menuspec, hash);
            else if (menuspec.getTagName().equals("separator")) {
                // type="line" adds a 3-pixel SeparatorPanel painted in the menu's background; any
                // other separator is the standard one.
                if ("line".equals(menuspec.getAttribute("type", ""))) {
                    SeparatorPanel sep = new SeparatorPanel();
                    sep.setPreferredSize(new Dimension(0, 3));
                    sep.setBackground(result.getBackground());
                    result.add(sep);
                } else {
                    result.addSeparator();
                }
            }
            if (theItem != null)
                result.add(theItem);
        }
        return result;
    }

    /**
     * Builds popup menu component from the XML-definition passed.
     *
     * @param xml  - xml-definition of the menu to be built
     * @param hash - registry of the screen's components
     * @return popup menu ready to use
     */
    private static JPopupMenu buildPopupMenu(XmlElement xml, ComponentEventBinder hash) {
        // Same item, submenu and registration rules as buildMenu, but all separators are standard
        // popup separators and no custom menu UI is installed.
        if (!xml.getTagName().equals("menu"))
            throw new IllegalArgumentException("Not a Menu desc");

        JMenuItem theItem = null;
        JPopupMenu result = new JPopupMenu(resourceLocator.getString(xml.getAttribute("name", "")));
        result.setName(xml.getAttribute("name", ""));
        if (xml.getAttribute("action") != null)
            hash.register(xml.getAttribute("action"), result, 8);
        try {
            AppContext2.getInstance().addPropertyChangeListener((PropertyChangeListener) result);
        } catch (Exception e) {
        }
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement menuspec = (XmlElement) children.elementAt(i);
            theItem = null;
            if (menuspec.getTagName().equals("item")) {
                theItem = buildMenuItem(menuspec, hash);
                if (theItem == null)
                    continue; // по каким то причинам можно не показывать данный пункт меню
                if (menuspec.getAttribute("action") != null)
                    hash.register(menuspec.getAttribute("action"), theItem, 8);
            } else if (menuspec.getTagName().equals("menu"))
                theItem = buildMenu(menuspec, hash);
            else if (menuspec.getTagName().equals("separator")) {
                result.addSeparator();
            }
            if (theItem != null)
                result.add(theItem);
        }
        return result;
    }


    /**
     * Builds menu item from the definition passed through a stub "<item>" tag.
     *
     * @param xml - intermediate xml structured description with "<item>" tag inside.
     * @return built menu item, or null if its module is not enabled
     */
    static JMenuItem buildMenuItem(XmlElement xml, ComponentEventBinder context) {
        // Returns null when the item's module flag enable.<module> is missing from the data model,
        // which callers treat as hiding the item.
        if (!xml.getTagName().equals("item"))
            throw new IllegalArgumentException("Not a MenuItem desc");
        ControlStateManager cm = AppContext2.getInstance().getDataModel();
        if (xml.getAttribute("module") != null) {
            if (cm.getProperty("enable." + xml.getAttribute("module")) == null)
                return null;
        }
        String name = resourceLocator.getString(xml.getAttribute("name", ""));
        String actionName = xml.getAttribute("action");

        JMenuItem result;
        // type="check_box" gives a check-box style item; any other type gives a plain item bound
        // to the action.
        if ("check_box".equals(xml.getAttribute("type", ""))) {
            result = createCheckBoxMenuItem(context, name, actionName);
        } else {
            result = createMenuItem(context, name, actionName);
        }

        return result;
    }

    /**
     * The action is fetched or created by name with the localized name as its caption, so every
     * item and button with the same action name in this registry shares one ActionModel.
     */
    public static JMenuItem createMenuItem(ComponentEventBinder context, String name, String actionName) {
        ActionModel action = getOrCreateAction(context, actionName, null, name, null, null);
        AppContext2.getInstance().addPropertyChangeListener(action);
        context.putAction(actionName, action);
        JMenuItem result = new JMenuItem(action);
        context.register(actionName, result);
        return result;
    }

    /**
     * Stores the action like createMenuItem, but the MenuPanel is built from the name alone; the
     * action is not set on it here.
     */
    static JMenuItem createCheckBoxMenuItem(ComponentEventBinder context, String name, String actionName) {
        ActionModel action = getOrCreateAction(context, actionName, null, name, null, null);
        AppContext2.getInstance().addPropertyChangeListener(action);
        context.putAction(actionName, action);
        MenuPanel result = new MenuPanel(name);
        context.register(actionName, result);
        return result;
    }

    /**
     * Builds a sidesplitted panel from xml-definition
     *
     * @param xml  - xml-definition of a panel to be built
     * @param hash - registry of the screen's components
     * @return panel built
     */
    public static JPanel buildRootPanel(XmlElement xml, ComponentEventBinder hash) {
        // Only the first child of xml is used, built as a split pane and placed in the center.
        JPanel result = new JPanel();
        result.setLayout(new BorderLayout());
        FrameSplitPane container;
        Enumeration children = xml.getChildren();
        if (children.hasMoreElements()) {
            try {
                XmlElement head = (XmlElement) children.nextElement();
                container = createSplitPane(head, hash);
                result.add(container, BorderLayout.CENTER);
                if (head.getAttribute("name") != null) {
                    hash.register(head.getAttribute("name"), container, 8);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            throw new IllegalArgumentException("Screen definition is empty");

        // The root panel is always registered under the fixed name $ROOT_PANEL with code -1.
        hash.register("$ROOT_PANEL", result, -1);
        return result;
    }


    /**
     * Builds ToolBar component from xml-definition passed
     *
     * @param xml  - XML-definition consisting everything relative to the component described (name, components, etc.)
     * @param hash - registry of the screen's components
     * @return ToolBar built
     */
    public static ButtonPanel buildToolBar(XmlElement xml, ComponentEventBinder hash) {
        ButtonPanel pnd = null;
        // layout="border" gives a BorderLayout with gaps 3 and 2, and children are placed by their
        // align attribute; otherwise the panel is built from orientation (default NORTH) and align
        // (default LEFT).
        boolean need_border_layout = xml.getAttribute("layout", "").equals("border");
        if (need_border_layout)
            pnd = new ButtonPanel(new BorderLayout(3, 2));
        else
            pnd = new ButtonPanel(
                    xml.getAttribute("orientation", "NORTH"),
                    xml.getAttribute("align", "LEFT"));
        AppContext2.getInstance().addPropertyChangeListener(pnd);
        // border="1" draws only a 1-pixel light grey line along the bottom edge.
        if (xml.getAttribute("border", "0").equals("1")) // if toolBar has a border
            pnd.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(210, 210, 210)));
        // Filling and registering the toolbar
        Vector children = xml.getChildList();
        for (int i = 0; i < children.size(); i++) {
            XmlElement struct = (XmlElement) children.elementAt(i);
            Component element = null;
            String name = struct.getAttribute("name", "");
            String tag = struct.getTagName();
            // Creating a component to insert
            if (tag.equals("panel")) { // Screen with more components description
                // After a nested panel is built, every component in the whole registry, not only
                // those from this panel, is registered with the toolbar under its registry name.
                element = buildContainer(struct, hash);
                Enumeration components = hash.getComponents();
                while (components.hasMoreElements()) {
                    Component comp = (Component) components.nextElement();
                    pnd.registerButton(comp, hash.nameOf(comp));
                }
                pnd.addButton(element, name);
            } else if (tag.equals("border")) // border isn't drawn
                continue;
            else {
                element = createComponent(struct, hash);
                if (need_border_layout)
                    pnd.addButton(element, name, struct.getAttribute("align", ""));
                else {
                    // Separators in a non-border toolbar get a preferred height of 13 pixels.
                    if (element instanceof JSeparator) {
                        Dimension dim = element.getPreferredSize();
                        dim.height = 13;
                        ((JSeparator) element).setPreferredSize(dim);
                    }
                    pnd.addButton(element, name);
                }
            }
        }
        return pnd;
    }

    /**
     * Return some attribute tag from xml or null if not found
     *
     * @param xml - xml-definition of a parent component and its children
     * @param TAG - name of the attribute needed
     * @return needed descendant tag
     */
    private static XmlElement getAttrChildTag(XmlElement xml, String TAG) {
        // Returns the first child with the given tag name, or null when there is none.
        Enumeration e = xml.getChildrenNamed(TAG);
        if (e != null && e.hasMoreElements()) {
            return (XmlElement) e.nextElement();
        }
        return null;
    }


    /**
     * Checks whether an action with the name passed exists, and returns it if so;
     * otherway - creates action with specified name. The non-null arguments are then set on the action.
     */
    public static ActionModel getOrCreateAction(ComponentEventBinder context,
                                                     String name, String id, String caption, String tooltip,
                                                     Icon icon) {
        // Reuses the action already stored under name in this registry, otherwise creates one.
        // Each non-null argument then overwrites the matching property, so a later button with a
        // different tooltip changes it for every component sharing the action.
        ActionModel result = (ActionModel) context.getAction(name);
        if (result == null)
            result = new ActionModel(context, name);
        if (id != null)
            result.setId(id);
        if (caption != null)
            result.setName(caption);
        if (tooltip != null)
            result.setShortDescription(tooltip);
        if (icon != null)
            result.setSmallIcon(icon);
        return result;
    }

    /**
     * Component wrapping (intended for JTree, JTable, JTextArea or JList)
     *
     * @param c - component that may be wrapped (via scrollPane)
     * @return Component wrapped in a JScrollPane (where needed)
     */
    public static Component wrapScrollable(Component c) {
        // Only trees, tables, text areas and lists are wrapped; any other component is returned
        // unchanged.
        if ((c instanceof JTree) || (c instanceof JTable) || (c instanceof JTextArea) || (c instanceof JList)) {
            JScrollPane scroll = new JScrollPane(c);
            if (c instanceof JTextArea) {
                // A text area's scroll pane is never allowed to shrink below the area's preferred
                // size; lists get an etched border on the scroll pane.
                scroll.setMinimumSize(c.getPreferredSize());
            }
            if (c instanceof JList) {
                scroll.setBorder(BorderFactory.createEtchedBorder());
            }
            return scroll;
        } else
            return c;
    }


    public static JComponent createEmptyTree(int rows) {
        // Creates a tree with one empty root node and an etched border.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        TreeView tr = new TreeView(root);
        ((DefaultTreeModel) tr.getModel()).setRoot(root);
        tr.setBorder(BorderFactory.createEtchedBorder());
        return tr;
    }

    public static JComponent createTreeFromNode(TreeNode node, boolean isEditable) {
        return new TreeView(node, isEditable);
    }


    public static Object nullResult(Object data, Object viewData) {
        return null;
    }

    /**
     * Sets enabled/disabled status to the menu or menu item that has the name passed.
     *
     * @param menuBar    - menu bar in which we have to switch status
     * @param actionName - name of the menu or menu item
     * @param enabled    - indicator whether to switch status on/off
     */
    public static void setMenuEnabled(JMenuBar menuBar, String actionName, boolean enabled) {
        if (null == actionName)
            return;

        // Menus are matched by component name, which buildMenu sets to the raw name key. A matched
        // top-level menu is enabled or disabled as a whole and its items are not searched.
        int cnt = menuBar.getMenuCount();
        for (int i = 0; i < cnt; i++) {
            JMenu menu = menuBar.getMenu(i);
            if (actionName.equals(menu.getName())) {
                menu.setEnabled(enabled);
            } else {
                setItemEnabled(menu, actionName, enabled);
            }
        }
    }

    private static void setItemEnabled(JMenu menu, String actionName, boolean enabled) {
        if (null == actionName)
            return;

        // Submenus are searched recursively; getItem returns null for separators, which are
        // skipped.
        int cnt = menu.getItemCount();
        for (int i = 0; i < cnt; i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null) {
                if (actionName.equals(item.getName())) {
                    item.setEnabled(enabled);
                } else if (item instanceof JMenu) {
                    setItemEnabled((JMenu) item, actionName, enabled);
                }
            }
        }
    }

    private static CalendarField createCalendar(XmlElement xml, ComponentEventBinder hash) {
        // Looks up the text field named by the field attribute in the registry, so that field must
        // be registered before this tag is built. Without a field attribute, or when the name is
        // not a registered text field, null is returned and buildContainer adds nothing.
        String name = xml.getAttribute("field", null);
        if (name != null && name.length() > 0) {
            Object comp = hash.getComponent(name);
            if (comp instanceof JTextField)
                return new CalendarField((JTextField) comp);
        }
        return null;
    }


}
