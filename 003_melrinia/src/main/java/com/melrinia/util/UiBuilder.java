/*
 * Turns an XmlElement description of a screen into live Swing components, and records each named
 * control and action in a ComponentEventBinder so other code can find them by name. buildComponent
 * is the main entry point: it picks a layout, walks the child elements, sends container tags back
 * into itself and leaf tags through createWidget, then wraps scrollable widgets and adds them with
 * their constraints. Frame sets, trees, tables, menus and toolbars have their own builders, which
 * recurse into the same routines. All state here is static: "var" values stored in one Properties
 * table feed later "$name" parameter lookups, and radio and toggle groups are kept by name across
 * every build, so definitions processed earlier affect later ones.
 */
package com.melrinia.util;

import com.melrinia.ui.SelectableMenuUI;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.ControlStateManager;
import com.melrinia.ui.EngineStateListener;
import com.melrinia.ui.IconButton;
import com.melrinia.ui.TransportEngine;
import com.melrinia.awtx.ImageLoader;
import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.WindowUtils;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.swing.table.ItemCollator;
import com.melrinia.swing.table.ItemTableModel;
import com.melrinia.swing.table.TablesViewState;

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
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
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
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 *
 * <p>Title: Утилитный класс для формирования объектов на основе описания из XmlElement</p>
 * <p>Description: Основная задача данного класса - разбор описания пользовательского
 * интерфейса, полученного из XML-файла, и формирование объектов и компонентов пользовательского
 * интерфейса.</p>
 */

public class UiBuilder {
  /**
   * Name tables are searched with indexOfIgnoreCase, and the index is used either directly as a
   * layout code or as an index into a parallel value table; ALIGN_NAMES pairs with ALIGN_VALUES,
   * so "RIGHT" at index 2 yields SwingConstants.RIGHT.
   */
  protected static final String[] ALIGN_NAMES = {"LEFT", "CENTER", "RIGHT", "TOP"};
  /**
   * Ordered so that the index equals the GridBagConstraints fill code: NONE 0, BOTH 1, HORIZONTAL
   * 2, VERTICAL 3.
   */
  protected static final String[] FILL_NAMES = {"NONE", "BOTH", "HORIZONTAL", "VERTICAL"};
  /**
   * Ordered so that the index plus 10 equals the GridBagConstraints anchor code, from CENTER (10)
   * through NORTHWEST (18).
   */
  protected static final String[] ANCHOR_NAMES = {"CENTER", "NORTH", "NORTHEAST", "EAST", "SOUTHEAST", "SOUTH", "SOUTHWEST", "WEST", "NORTHWEST"};
  /**
   * Horizontal-only names whose index picks from H_ALIGN_VALUES; createTable keeps its default
   * index when a column's ALIGN value is not in this list.
   */
  static final String[] H_ALIGN_NAMES = {"LEFT", "CENTER", "RIGHT"};
  protected static final int[] ALIGN_VALUES = {SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.TOP};
  static final int[] H_ALIGN_VALUES = {SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT};
  /**
   * Text position names for toggles; the matched index is looked up in H_ALIGN_VALUES, so "LEFT"
   * gives SwingConstants.LEFT.
   */
  static final String[] TEXT_POSITION_NAMES = {"LEFT", "CENTER", "RIGHT"};
  /**
   * Vertical position names whose index 0 or 1 selects TOP or BOTTOM in createToggle.
   */
  static final String[] V_POSITION_NAMES = {"TOP", "BOTTOM"};
  /**
   * Values declared by "var" elements, keyed by name. The table is static, so a var stored while
   * building one description stays visible to "$name" references in every later build until a var
   * with the same name overwrites it.
   */
  private static Properties properties = new Properties();
  /**
   * Source of localized strings and named images for menus, trees, buttons and icons.
   */
  private static ResourceManager resources = ResourceManager.getInstance();

  private static final String ICON_PREFIX = "icon.";

  private static final int DEFAULT_SIZE = 50;

  /**
   * One shared listener instance, attached to every non-editable combo box built here.
   */
  private static ActionListener focusNextListener = new FocusNextFieldListener();

  /**
   * ButtonGroups keyed by the "group" attribute. Because the map is static, checkboxes or toggles
   * that use the same group name in different descriptions or in different builds end up in one
   * mutually exclusive group.
   */
  private static Hashtable buttonGroups = new Hashtable();

  /**
   * Создает компонент по описанию страницы в XmlElement.
   *
   * @param swdata XmlElement - дерево компонентов, описывающее пользовательский
   * интерфейс.
   * @param binds ComponentEventBinder - привязчик событий и обработчиков.
   * @return JComponent - созданный из описания компонент.
   */
  public static JComponent buildComponent(XmlElement swdata, final ComponentEventBinder binds) {
    // The try block only prints any RuntimeException raised during the build, then rethrows it
    // unchanged to the caller.
    try {
      boolean searchQuery = false;

      // A "form" description is replaced by its first "panel" or "tabpanel" child; if it has
      // neither, building continues with the form element itself.
      if (swdata.getTagName().equals("form")) {
        //скорее всего это описание экрана, а не панели, поэтому ищем панель
        Enumeration children = swdata.getChildren();
        while (children.hasMoreElements()) {
          XmlElement desc = (XmlElement) children.nextElement();
          String name = desc.getTagName();
          if (name.equals("panel") || name.equals("tabpanel")) {
            searchQuery = true;
            swdata = desc;
            break;
          }
        }
      }

      // Without a supplied binder a new one named "$" is created. Nested calls receive this same
      // binder, so every id in one build lands in one registry.
      ComponentEventBinder binder = binds;
      if (binder == null) {
        binder = new ComponentEventBinder("$");
      }

      if (swdata.getTagName().equals("tabpanel")) {
        Vector tabs = swdata.getChildList();
        JTabbedPane newTabbed = new JTabbedPane();
        JComponent panel;
        // TABPOS is passed straight to setTabPlacement, so it must be one of the SwingConstants
        // tab placement codes; TOP is the default.
        newTabbed.setTabPlacement(swdata.getIntAttribute("TABPOS", SwingConstants.TOP));

        String color = swdata.getAttribute("COLOR");
        // The cast assumes that the installed UI is the TabbedPaneUI visible to this package; only
        // the value "white", in any case, switches rounded tabs off.
        if (color != null && color.equalsIgnoreCase("white")) {
          TabbedPaneUI pui = (TabbedPaneUI) newTabbed.getUI();
          pui.setRoundedTabs(false);
        }

        String listener = swdata.getAttribute("listener");
        // A "listener" attribute replaces the tab selection model with a StopAwareSelectionModel
        // built from that value.
        if( listener != null)
          newTabbed.setModel( new StopAwareSelectionModel(listener));
        String background = swdata.getAttribute("background");
        if(background != null)
          newTabbed.setBackground(new ColorUIResource(WindowUtils.parseColor(background)));
        String foreground = swdata.getAttribute("foreground");
        if(foreground != null)
          newTabbed.setForeground(new ColorUIResource(WindowUtils.parseColor(foreground)));

        // Only "panel" children become tabs; other children are ignored. The fallback tab title
        // uses the child's position among all children, so an unnamed panel that is the third
        // child is titled "tab2".
        for (int i = 0; i < tabs.size(); i++) {
          XmlElement currentTab = (XmlElement) tabs.elementAt(i);
          if ("panel".equals(currentTab.getTagName())) {
            String tabName = currentTab.getAttribute("name", "tab" + i);
            panel = buildComponent(currentTab, binder);
            String imageDesc = currentTab.getAttribute("icon", null);

            if (imageDesc != null) {
              // An icon path beginning with "rc/" goes through the class-relative ImageLoader
              // branch of loadIcon; any other value is looked up in the resource manager.
              newTabbed.addTab(tabName, loadIcon(imageDesc, !imageDesc.startsWith("rc/")), panel);
            } else {
              newTabbed.addTab(tabName, panel);
            }
          }
        }

        if (swdata.getAttribute("id") != null) {
          binder.register(swdata.getAttribute("id"), newTabbed, 8);
        }
        return newTabbed;
      }

      // Every non-tab description becomes a JPanel. The layout stays null, which means absolute
      // positioning, when there is no "layout" child or when createLayout does not recognize its
      // name.
      JComponent newPanel = new JPanel();

      XmlElement layoutDesc = findFirstChild(swdata, "layout");
      LayoutManager newLayout = null;
      if (layoutDesc != null) {
        newLayout = createLayout(layoutDesc);
      }

      newPanel.setLayout(newLayout);

      // The panel is both registered and named with its id, so findComponentByName can also locate
      // it later.
      if (swdata.getAttribute("id") != null) {
        binder.register(swdata.getAttribute("id"), newPanel, 0);
        newPanel.setName(swdata.getAttribute("id"));
      }
      {
        Border border = findBorder(swdata);
        if (border != null) {
          newPanel.setBorder(border);
        }
      }

      // Each child's constraints are computed before its tag is checked, from the child's own
      // "constraints" element and the layout chosen above. With a GridBagLayout, every child gets
      // its own constraints object even when it has no constraints element.
      Vector subs = swdata.getChildList();
      for (int i = 0; i < subs.size(); i++) {
        Component widget = null;
        XmlElement switem = (XmlElement) subs.elementAt(i);
        Object cons = getConstraints(switem, newLayout);
        String type = switem.getTagName();
        if (type.equals("var")) {
          // A "var" takes effect at once in the shared properties. It therefore changes "$name"
          // lookups only for siblings and nested panels that follow it, not for this panel's
          // layout, which was already parsed.
          storeProperty(switem);
          continue;
        }

        else if (type.equals("panel") || type.equals("frame") ||
                 type.equals("tabpanel")) {
          widget = buildComponent(switem, binder);
          // A tab panel inside a GridBagLayout is forced to fill both directions and take all
          // spare space, overriding the fill and weights from its constraints element.
          if (type.equals("tabpanel")) {
            if (cons instanceof GridBagConstraints && cons instanceof GridBagConstraints) {
                GridBagConstraints tabcon = (GridBagConstraints) cons;
                tabcon.fill = GridBagConstraints.BOTH;
                tabcon.weightx = 1.0;
                tabcon.weighty = 1.0;
            }
          }
        }

        else if (type.equals("border") || type.equals("layout") ||
                 type.equals("constraints")) {
          // These tags describe the parent panel itself and were already consumed through
          // findFirstChild, getConstraints and findBorder.
          continue;
        }

        else {
          JComponent created = createWidget(switem, binder);

          String name = switem.getAttribute("id");
          // A widget that registered itself, such as a button registered under its action, is not
          // registered a second time under its id.
          if( name != null && binder.getComponent( name) == null) {
            binder.register(name, created);
          }

          // Trees, tables, text areas, HTML editor panes and lists come back inside a JScrollPane;
          // the scroll pane, not the widget, is what gets added to the panel.
          widget = wrapIfScrollable(created);
          if (type.equals("ekit-editor")){
            // The preferred size goes on whatever wrapIfScrollable returned, and defaults to 100
            // by 50 when width or height is absent.
            int initWidth = switem.getIntAttribute("width", 100);
            int initHeight = switem.getIntAttribute("height", 50);

            widget.setPreferredSize(new Dimension(initWidth, initHeight));
          }
        }

        // A null widget is left out of the panel without notice; one source is a calendar element
        // whose target field is not registered yet.
        if (widget != null) {
          newPanel.add(widget, cons);
        }
      }

      String colorValue = swdata.getAttribute("background");
      if (colorValue != null) {
        // The background is applied recursively after all children are added, so it reaches every
        // child built above.
        ComponentUtils.setBackgroundRecursive(newPanel,
            WindowUtils.parseColor(colorValue));
      }

      // Panels are opaque unless the "opaque" attribute says "false".
      newPanel.setOpaque(swdata.getBooleanAttribute("opaque",  "true", "false", true));

      // A type of "2" wraps the panel in a default scroll pane. addNotify makes the pane
      // displayable at once, and ScrollBarUnitAdapter listens for its size changes. This check
      // runs before SCROLLBARS, so SCROLLBARS is ignored for type "2".
      if (swdata.getAttribute("type", "0").equals("2")) {
        JScrollPane jsp = new JScrollPane(newPanel);
        jsp.addNotify();
        jsp.addComponentListener(new ScrollBarUnitAdapter( jsp));
        return jsp;
      }

      // SCROLLBARS holds two codes, vertical first and horizontal second; without it the bare
      // panel is returned.
      String viewType = (String) swdata.getObjectAttribute("SCROLLBARS");
      if (viewType == null) {
        return newPanel;
      }
      else {
        return createScrollPane(newPanel, viewType);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Parses "V H", where each code is 0 for never, 1 for as needed and any other integer for
   * always; "1 2" gives a vertical bar as needed and a horizontal bar always. The string must hold
   * two integers separated by a single space.
   */
  private static JScrollPane createScrollPane(JComponent newPanel, String viewType) {
    int vert = 0;
    int hor = 0;
    String parts[] = viewType.trim().split(" ");

    switch (Integer.valueOf(parts[0]).intValue()) {
      case 0:
        vert = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
        break;
      case 1:
        vert = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
        break;
      default:
        vert = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
    }

    switch (Integer.valueOf(parts[1]).intValue()) {
      case 0:
        hor = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
        break;
      case 1:
        hor = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
        break;
      default:
        hor = JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
    }
    return new JScrollPane(newPanel, vert, hor);
  }


  /**
   * Получает компонент по его имени присоединенного Container-а.
   *
   * @param root Container - присоединенный контейнер.
   * @param compName String - имя компонента.
   * @return JComponent - найденный компонент или <code>null</code>, если
   * компонент не найден
   */
  public static JComponent findComponentByName( Container root, String compName) {
    // Depth-first search: each child is checked by name before its own subtree is searched, and
    // the first match in child order wins. Returns null when nothing matches.
    Component[] list = root.getComponents();
    for( Component comp : list) {
      if( comp.getName() != null && comp.getName().equals( compName)) {
        return (JComponent)comp;
      }
      // Every child is cast to Container for the recursive search; every Swing component extends
      // Container.
      JComponent comp2 = findComponentByName( (Container)comp, compName);
      if( comp2 != null)
        return comp2;
    }

    return null;
  }

  /**
   * Формирует менеджер размещения компонентов для панели пользовательского
   * интерфейса по дереву из XmlElement.
   *
   * @param swdata XmlElement - дерево компонентов, описывающее пользовательский
   * интерфейс.
   * @return LayoutManager - объект, расположения компонентов на панели.
   */
  protected static LayoutManager createLayout(XmlElement swdata) {
    // Dispatches on the "name" attribute, which must be "flow", "border", "grid" or "gridbag"; the
    // comparison is case-sensitive.
    if (swdata.getAttribute("name").equals("flow")) {
      return createFlowLayout(swdata);
    }
    else if (swdata.getAttribute("name").equals("border")) {
      return createBorderLayout(swdata);
    }
    else if (swdata.getAttribute("name").equals("grid")) {
      return createGridLayout(swdata);
    }
    else if (swdata.getAttribute("name").equals("gridbag")) {
      return createGridBagLayout(swdata);
    }
    else {
      return null; // Anyway, sometime we'll just set null to the pane
    }
  }

  /**
   * The type of the constraint object follows the parent layout: a position string for
   * BorderLayout, GridBagConstraints for GridBagLayout, and null for flow, grid or absolute
   * layouts, which take no constraints.
   */
  private static Object createConstraints(XmlElement swdata,
                                          LayoutManager layout) {
    if (layout instanceof BorderLayout) {
      return getBorderPosition(swdata);
    }
    else if (layout instanceof GridBagLayout) {
      return createGridBagConstraints(swdata);
    }
    return null;
  }

  /**
   * Each child is a parameter element, and every child is tested against every parameter name, so
   * a later parameter with the same name overrides an earlier one.
   */
  private static LayoutManager createFlowLayout(XmlElement swdata) {
    FlowLayout lm = new FlowLayout();
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (getParamValue(switem, "align") != null) {
        // The ALIGN_NAMES index is used as the FlowLayout alignment code: "LEFT" is 0, "CENTER" 1,
        // "RIGHT" 2.
        lm.setAlignment(indexOfIgnoreCase(getParamValue(switem, "align"), ALIGN_NAMES));
      }
      if (getParamValue(switem, "hgap") != null) {
        lm.setHgap(Integer.parseInt(getParamValue(switem, "hgap")));
      }
      if (getParamValue(switem, "vgap") != null) {
        lm.setVgap(Integer.parseInt(getParamValue(switem, "vgap")));
      }
    }
    return lm;
  }

  /**
   * Uses the same parameter scheme as the flow layout; rows and columns are applied in the order
   * their parameters appear.
   */
  private static LayoutManager createGridLayout(XmlElement swdata) {
    GridLayout lm = new GridLayout();
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (getParamValue(switem, "hgap") != null) {
        lm.setHgap(Integer.parseInt(getParamValue(switem, "hgap")));
      }
      if (getParamValue(switem, "vgap") != null) {
        lm.setVgap(Integer.parseInt(getParamValue(switem, "vgap")));
      }
      if (getParamValue(switem, "cols") != null) {
        lm.setColumns(Integer.parseInt(getParamValue(switem, "cols")));
      }
      if (getParamValue(switem, "rows") != null) {
        lm.setRows(Integer.parseInt(getParamValue(switem, "rows")));
      }
    }
    return lm;
  }

  /**
   * Grid bag layouts take no parameters here; each child's placement comes from its own
   * constraints element.
   */
  private static LayoutManager createGridBagLayout(XmlElement swdata) {
    return new GridBagLayout();
  }

  /**
   * Формирует из XmlElement описание GridBagConstraints.
   *
   * @param swdata XmlElement - объект, хранящий описание.
   * @return Object - объект-описатель ограничений на размещение компонентов
   * в ячейках таблицы.
   */
  public static Object createGridBagConstraints(XmlElement swdata) {
    // Starts from GridBagConstraints defaults, so any field without a parameter keeps its default
    // value.
    GridBagConstraints con = new GridBagConstraints();
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (getParamValue(switem, "ipadx") != null) {
        con.ipadx = Integer.parseInt(getParamValue(switem, "ipadx"));
      }
      if (getParamValue(switem, "ipady") != null) {
        con.ipady = Integer.parseInt(getParamValue(switem, "ipady"));
      }
      if (getParamValue(switem, "gridwidth") != null) {
        con.gridwidth = Integer.parseInt(getParamValue(switem, "gridwidth"));
      }
      if (getParamValue(switem, "gridheight") != null) {
        con.gridheight = Integer.parseInt(getParamValue(switem, "gridheight"));
      }
      if (getParamValue(switem, "weightx") != null) {
        con.weightx = parseDouble(getParamValue(switem, "weightx"));
      }
      if (getParamValue(switem, "weighty") != null) {
        con.weighty = parseDouble(getParamValue(switem, "weighty"));
      }
      if (getParamValue(switem, "fill") != null) {
        // This works because FILL_NAMES is ordered like the fill codes; an unknown name gives -1.
        con.fill = indexOfIgnoreCase(getParamValue(switem, "fill"), FILL_NAMES);
      }
      if (getParamValue(switem, "anchor") != null) {
        // Example: "west" is index 7 in ANCHOR_NAMES, and 7 + 10 = 17, which is
        // GridBagConstraints.WEST.
        con.anchor = indexOfIgnoreCase(getParamValue(switem, "anchor"), ANCHOR_NAMES) + 10;
      }
      if (getParamValue(switem, "gridx") != null) {
        con.gridx = Integer.parseInt(getParamValue(switem, "gridx"));
      }
      if (getParamValue(switem, "gridy") != null) {
        con.gridy = Integer.parseInt(getParamValue(switem, "gridy"));
      }
      if (getParamValue(switem, "insets") != null) {
        // Insets are four space-separated integers in top, left, bottom, right order, for example
        // "2 4 2 4".
        con.insets = parseInsets(getParamValue(switem, "insets"));
      }
    }
    return con;
  }

  private static LayoutManager createBorderLayout(XmlElement swdata) {
    BorderLayout lm = new BorderLayout();
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (getParamValue(switem, "hgap") != null) {
        lm.setHgap(Integer.parseInt(getParamValue(switem, "hgap")));
      }
      if (getParamValue(switem, "vgap") != null) {
        lm.setVgap(Integer.parseInt(getParamValue(switem, "vgap")));
      }
    }
    return lm;
  }

  /**
   * Returns the resolved "value" only when this element's "name" equals param; otherwise it
   * returns null, which callers treat as "not present". A single token starting with "$" is
   * replaced by the stored var of that name, or by an empty string when no such var was stored.
   */
  protected static String getParamValue(XmlElement swdata, String param) {
    if (swdata.getAttribute("name").equals(param) &&
        swdata.getAttribute("value") != null) {
      String rv = swdata.getAttribute("value");

      if (rv.indexOf(" ") == -1) {
        if (rv.startsWith("$")) {
          return properties.getProperty(rv.substring(1), "");
        }
        return rv;
      }
      else {
        // Multi-token values are resolved token by token and joined with a trailing space. With a
        // var pad = 2, "$pad 4 $pad 4" becomes "2 4 2 4 ", which parseInsets still reads because
        // it splits on spaces.
        StringTokenizer st = new StringTokenizer(rv, " ");
        String resolved = "";
        while (st.hasMoreTokens()) {
          String pv = st.nextToken();
          if (pv.startsWith("$")) {
            pv = properties.getProperty(pv.substring(1), "");
          }
          resolved += (pv + " ");
        }
        return resolved;
      }
    }
    return null;
  }

  /**
   * Defaults to BorderLayout.CENTER. The last "pos" parameter wins, and its text is used as given,
   * so it must match a BorderLayout constant such as "North".
   */
  private static Object getBorderPosition(XmlElement swdata) {
    String rv = BorderLayout.CENTER;
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (getParamValue(switem, "pos") != null) {
        rv = getParamValue(switem, "pos");
      }
    }
    return rv;
  }

  /**
   * Case-insensitive linear search that returns the first matching index, or -1 when val matches
   * no name; val must not be null.
   */
  protected static int indexOfIgnoreCase(String val, String[] names) {
    int rv = -1;
    for (int i = 0; i < names.length; i++) {
      if (val.equalsIgnoreCase(names[i])) {
        return i;
      }
    }
    return rv;
  }

  private static double parseDouble(String val) {
    return (new Double(val)).doubleValue();
  }

  /**
   * Expects at least four space-separated integers; any tokens after the fourth are ignored.
   */
  private static Insets parseInsets(String val) {
    StringTokenizer st = new StringTokenizer(val, " ");
    return new Insets(Integer.parseInt(st.nextToken()),
                      Integer.parseInt(st.nextToken()),
                      Integer.parseInt(st.nextToken()),
                      Integer.parseInt(st.nextToken()));
  }

  /**
   * Performs the same lookup as findFirstChild by scanning getChildList, and returns null when
   * there is no "layout" child.
   */
  protected static LayoutManager createLayoutOf(XmlElement swdata) {
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (switem.getTagName().equals("layout")) {
        return createLayout(switem);
      }
    }
    return null;
  }

  protected static Object getConstraints(XmlElement swdata, LayoutManager lm) {
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      // Only the first "constraints" child is used.
      if (switem.getTagName().equals("constraints")) {
        return createConstraints(switem, lm);
      }
    }
    // Each child gets a fresh object, so changes to one child's constraints, such as the tab panel
    // override, do not leak to its siblings.
    if (lm instanceof GridBagLayout) {
      return new GridBagConstraints();
    }
    else {
      return null;
    }
  }

  /**
   * Only the first "border" child counts; a null result means the caller keeps the default border.
   */
  protected static Border findBorder(XmlElement swdata) {
    Vector subs = swdata.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement switem = (XmlElement) subs.elementAt(i);
      if (switem.getTagName().equals("border")) {
        return createBorder(switem);
      }
    }
    return null;
  }

  private static void storeProperty(XmlElement swdata) {
    properties.put(swdata.getAttribute("name"), swdata.getAttribute("value"));
  }

  /**
   * The border type comes from the "name" attribute and must be ETCHED, LOWERED or TITLED, matched
   * case-sensitively; any other name returns null.
   */
  private static Border createBorder(XmlElement swdata) {
    String type = swdata.getAttribute("name");
    Border rv = null;
    if (type.equals("ETCHED")) {
      rv = new ButtonBorder();
      Enumeration subs = swdata.getChildren();
      while (subs.hasMoreElements()) {
        XmlElement sub = (XmlElement) subs.nextElement();
        // The "enclose" parameter sets which sides ButtonBorder draws; 15 is used when the
        // parameter has no value.
        if (sub.getTagName().equalsIgnoreCase("param") &&
            "enclose".equalsIgnoreCase(sub.getAttribute("name"))) {
          ((ButtonBorder) rv).setSides(sub.getIntAttribute("value", 15));
        }
      }
    }
    else if (type.equals("LOWERED")) {
      rv = BorderFactory.createLoweredBevelBorder();
    } else if( type.equals("TITLED")) {
      // The TITLED title text is the "VALUE" attribute. The title is drawn in a plain version of
      // the title font, over an etched line.
      TitledBorder tb = BorderFactory.createTitledBorder( swdata.getAttribute( "VALUE", ""));
      Font titleFont = tb.getTitleFont();
      if(titleFont == null){ //may be not initialized if not explicitly changed
    	  titleFont = UIManager.getDefaults().getFont("TitledBorder.font");
      }
      tb.setTitleFont(titleFont.deriveFont(Font.PLAIN));
      tb.setBorder( BorderFactory.createEtchedBorder());
      return tb;
    }
    return rv;
  }

  /**
   * Создает компонент пользовательского интерфейса на основе имени тега и заданных атрибутов.
   *
   * @param swdata XmlElement - описатель, по которому необходимо построить компонент.
   * @param binder {@link ComponentEventBinder} - привязчик событий, который используется
   * при построении компонента.
   * @return JComponent - построенный компонент.
   */
  public static JComponent createWidget(XmlElement swdata, ComponentEventBinder binder) {
    // Dispatches on the tag name; any unrecognized tag, including a misspelled one, is built as a
    // button.
    String type = swdata.getTagName().intern();
    if ("label".equals(type)) {
      return createLabel(swdata, binder);
    }
    else if ("choice".equals(type)) {
      return createChoice(swdata);
    }
    else if ("checkbox".equals(type)) {
      return createCheckbox(swdata);
    }
    else if ("textfield".equals(type)) {
      return createTextField(swdata, binder);
    }
    else if ("datefield".equals(type)) {
      return createDateField(swdata);
    }
    else if ("textarea".equals(type)) {
      return createTextArea(swdata);
    }

    else if ("toggle".equals(type)) {
      return createToggle(swdata, binder);
    }
    else if ("link".equals(type)) {
      return createLink(swdata, binder);
    }
    else if ("button".equals(type)) {
      return createButton(swdata, binder);
    }
    else if ("table".equals(type)) {
      return createTable(swdata, binder);
    }
    else if ("indicator".equals(type)) {
      return createIndicator(swdata, binder);
    }
    else if ("frameset".equals(type)) {
      return createFrameSet(swdata, binder, null);
    }
    else if ("ipane".equals(type)) {
      return createIpane(swdata);
    }
    else if ("separator".equals(type)) {
        return createSeparator(swdata);
    }
    else if ("image-pane".equals(type)) {
        return createImagePane(swdata);
    }
    else if ("list".equals(type)) {
        return createList(swdata);
      }
    else if ("toolbar".equals(type)) {
        return createToolBar(swdata, binder);
    }
    else if ("calendar".equals(type)) {
      return createCalendarField(swdata, binder);
    }
    else if ("tree".equals(type)) {
      return createTree(swdata, binder);
    }
    else if("text-pane".equals(type)){
    	return createTextPane(swdata);
    }
    else if("ekit-toolbar".equals( type)) {
      return createEkitToolbar( swdata, binder);
    }
    else if("ekit-editor".equals( type)) {
      return createEkitEditor( swdata, binder);
    }
    else {
      return createButton(swdata, binder);
    }
  }

  private static CalendarField createCalendarField(XmlElement swdata,
                                                   ComponentEventBinder binder) {
      // Attaches a calendar to a text field found in the binder through the "field" attribute, so
      // that field must be built and registered earlier with the same binder. Otherwise null is
      // returned and buildComponent adds nothing.
      String fieldName = swdata.getAttribute("field", null);
      if (fieldName != null && fieldName.length() > 0) {
          Object obj = binder.getComponent(fieldName);
          if (obj instanceof JTextField) {
            return new CalendarField((JTextField) obj);
          }
      }
      return null;
  }
  private static DatePickerField createDateField(XmlElement swdata) {
      DatePickerField fld;
      // A Type of "2" chooses DateFieldCalendar. An "editable" value other than "1" disables the
      // whole field.
      if ("2".equals(swdata.getObjectAttribute("Type"))) {
          fld = new DateFieldCalendar();
      } else {
          fld = new DatePickerField();
      }
      fld.setEnabled(swdata.getAttribute("editable", "1").equals("1"));
      AliasTextField tf = fld.getEditor();
      // The left margin is taken from the editor's current width.
      fld.setMargin(new Insets(0, tf.getWidth(), 0, 0));
      if (swdata.getAttribute("id") != null) {
          fld.setName(swdata.getAttribute("id"));
      }

      // The editor gets a ClipboardPopup, which a MouseClickAdapter on the editor opens.
      ClipboardPopup popup = new ClipboardPopup( tf);
      tf.addMouseListener( new MouseClickAdapter( popup));
      return fld;
  }

    private static SelectableList createList(XmlElement swdata) {
        SelectableList list = new SelectableList();
    	String val = swdata.getAttribute("ROWS");
        if(val != null) {
          // ROWS sets how many rows the list shows without scrolling.
          list.setVisibleRowCount(Integer.parseInt(val));
        }
        return list;
    }

  /**
   * Создает таблицу для отображения списка записей на основе XmlElement.
   *
   * @param swdata XmlElement - описание таблицы. Название таблицы, параметры
   * "sorted" и "multipleMode" описываются в тэге "table". Для каждой колонки в таблице
   * присутствует отдельный подэлемент "column", который содержит заголовок колонки ("name"),
   * идентификатор ("id"), ширину столбца ("width"), тип ("type") и выравнивание ("align").
   * @param binder ComponentEventBinder - привязчик событий.
   * @return DocumentTable - созданная таблица.
   */
  public static DocumentTable createTable(XmlElement swdata,
                                       ComponentEventBinder binder) {
    // tableName serves both as the table's name and as the key for its saved view state.
    String tableName = swdata.getAttribute("NAME", "");
    DocumentTable table = new DocumentTable(tableName);
    String tag = swdata.getAttribute("id");
    if (tag != null) {
      table.setTag( tag );
    }
    // "sorted" defaults to "1", which enables the header handler; ReorderingAllowed also defaults
    // to allowing columns to be dragged.
    table.enableHeaderHandler(swdata.getAttribute("sorted", "1").equals("1"));
    table.getTableHeader().setReorderingAllowed(swdata.
        getAttribute("ReorderingAllowed", "1").equals("1"));
    // Selection is single unless multipleMode is "1".
    boolean multipleMode = swdata.getAttribute("multipleMode", "").equals("1");
    table.getSelectionModel().setSelectionMode(multipleMode ?
        ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
        ListSelectionModel.SINGLE_SELECTION);
    Enumeration columns = swdata.getChildren();

    // Saved widths, column order and sorting apply only when a "profile" section exists, SAVESTATE
    // is "true" in any case, and the state store already holds this table name.
    ConfigSection profile = AppContext.getInstance().lookup("profile");
    TablesViewState state  =null;
    boolean useSaved = false;
    String saveState = swdata.getAttribute("SAVESTATE", "true");
    if(profile != null && "true".equalsIgnoreCase(saveState)) {
        state = TablesViewState.getInstance();
        // setClearOnExit(false) is called whenever saving is enabled, even for a table that has no
        // stored state yet.
        state.setClearOnExit(false);
        useSaved = state.contains(tableName);
    }

     Hashtable unsortedColumns = new Hashtable();

     while (columns.hasMoreElements()) {
          XmlElement column = (XmlElement) columns.nextElement();
          if (column.getTagName().equals("column")) {
              String columnName = column.getAttribute("name");
              if (columnName == null) {
                  throw new RuntimeException(
                         "Не найдено название столбца в теге :" + column);
              }
              // Without WIDTH, the width defaults to the length of the header text; a column named
              // "Amount" gets width 6.
              int width = Integer.parseInt(column.getAttribute("WIDTH",
                Integer.toString(columnName.length())));

              if (useSaved) {
                  int pref = state.getColumnWidth(tableName,
                         column.getAttribute("id"));
                  // A saved width replaces the described one unless the store reports -1 for this
                  // column id.
                  if (pref != -1) {
                      width = pref;
                  }
              }

              String stretch = column.getAttribute("AUTOFILL");
              if (stretch != null && "true".equals(stretch)) {
                // The id of a column marked AUTOFILL "true" is stored as a client property on the
                // table; when several columns set it, the last one wins.
                table.putClientProperty("Table.strechingColumn",
                                        column.getAttribute("id"));
              }
              int align = 2; // default align - Right
              // An absent ALIGN matches "LEFT" at index 0. An unknown value such as "JUSTIFY"
              // matches nothing and keeps index 2, which maps to SwingConstants.RIGHT.
              for (int i = 0; i < H_ALIGN_NAMES.length; i++) {
                if (H_ALIGN_NAMES[i].equals(column.getAttribute("ALIGN",
                    "LEFT"))) {
                  align = i;
                  break;
                }
              }

              // With saved state, columns are not added yet but held by id (or by name when there
              // is no id), so the block below can add them in the saved order. A duplicate id
              // replaces the earlier entry.
              if( useSaved) {
                  unsortedColumns.put( column.getAttribute( "id", columnName),
                                       new ServerEntry( column.getAttribute( "id", columnName),
                                                        columnName, column.getAttribute( "TYPE", "text"), width, ALIGN_VALUES[ align]));

              } else {
                  table.addColumn(column.getAttribute("id", columnName),
                              columnName,
                              column.getAttribute("TYPE", "text"),
                              width, ALIGN_VALUES[align]);
              }

          }
          else if (column.getTagName().equals("index")) {
              String id = column.getAttribute("name");
              if (id == null) {
                  throw new RuntimeException(
                         "Не найдено название столбца в теге :" + column);
              }
              
              // Sort order from "index" elements applies only without saved state, because the
              // saved sort is restored after the loop.
              if (!useSaved) {
                  table.sortByColumn(id, column.getAttribute("mode", "ASC").equalsIgnoreCase("DESC"));
              }
          }
          else if (column.getTagName().equals("menu")) {
              // A "menu" child becomes the table's popup menu, registered with the same binder.
              table.setPopupMenu(createPopupMenu(column, binder));
          }
        }
        if (useSaved) {
            // The clone keeps every described column id, for filtering the saved sort after
            // entries have been removed from unsortedColumns.
            Hashtable check = (Hashtable)unsortedColumns.clone();

            String[] savedOrder = state.getColumnsOrder(tableName);
            // Columns are added in the saved order; saved ids that no longer appear in the
            // description are skipped.
            for( int i = 0; i < savedOrder.length; i++) {
                String id = savedOrder[i];
                ServerEntry entry = (ServerEntry)unsortedColumns.get( id);

                if( entry != null) {
                    table.addColumn( entry.getName(), entry.getValue(), entry.getLabel(),
                                 entry.getIndex(), entry.getCount());
                    unsortedColumns.remove( id);
                }
            }

            // Columns missing from the saved order, such as newly described ones, are appended
            // afterwards in Hashtable enumeration order, which need not match the description
            // order.
            if( unsortedColumns.size() > 0) {
                for( Enumeration en = unsortedColumns.elements(); en.hasMoreElements();) {
                    ServerEntry entry = (ServerEntry)en.nextElement();
                    table.addColumn( entry.getName(), entry.getValue(), entry.getLabel(),
                                 entry.getIndex(), entry.getCount());
                }
            }

            ItemCollator collator = state.getCollator( tableName);
            String[] colNames = collator.getIndices();
            boolean[] direction = collator.getIndicesDescending();
            List sorted = new ArrayList();
            List directions = new ArrayList();

            // Saved sort keys are kept only for columns still in the description, each with its
            // direction. Saved keys [a desc, x asc, b asc] with x gone give [a, b] and [true,
            // false].
            for( int i = 0; i < colNames.length; i++) {
               if( check.containsKey( colNames[i])) {
                  sorted.add( colNames[i]);
                  directions.add( direction[i]);
               }
            }
            boolean dir[] = new boolean[ directions.size()];
            String cn[] = new String[ sorted.size()];

            for( int i = 0; i < dir.length; i++) {
                // Unboxes each stored Boolean back into the primitive array.
                dir[i] = (Boolean)directions.get( i);
                cn[i] = (String)sorted.get( i);
            }

            ((ItemTableModel)table.getModel()).
                    getSortCollator().setIndices( cn, dir);
        }

      // Each column whose editor is a DefaultCellEditor has the editor's component registered
      // under that column's field name, so edits can be bound like ordinary fields.
      for (int i = 0; i < table.getColumnCount(); i++) {
          DefaultCellEditor editor = (DefaultCellEditor)(table.getColumnModel().
              getColumn(i).getCellEditor());
          if (editor != null) {
              binder.register(table.getRecordModel().getFieldName(i), editor.getComponent());
          }
      }
      // Any exception from registering with the application context is ignored, and the table is
      // still returned.
      try {
        AppContext2.getInstance().registerHandler(table);
      }
      catch (Exception e) {}
      return table;
    }

    public static FrameSplitPane createFrameSet(XmlElement swdata, ComponentEventBinder binder, String percent) {
        // A mode of "0", the default, stacks the frames top and bottom; any other mode places them
        // side by side.
        FrameSplitPane splitPane = new FrameSplitPane(
            swdata.getAttribute("mode", "0").equals("0") ?
                JSplitPane.VERTICAL_SPLIT: JSplitPane.HORIZONTAL_SPLIT, true);

        splitPane.setBorder(null);

        Vector frames = swdata.getChildList();

        double loc = 0.0D;
        // A frame's content is decided by its first child: a nested frameset recurses, a single
        // child goes to createNestedComponent, and several children build the frame element itself
        // as a panel.
        for (int i = 0; i < frames.size() && i < 2; i++) {
            // Ограничиваемся двумя компонентами для JSplitPane
            XmlElement frame = (XmlElement) frames.elementAt(i);

            Component widget = null;

            Vector content = frame.getChildList();
            // A frame with no content is skipped, which leaves the split pane with fewer
            // components.
            if (content.size() == 0) {
                continue;
            } else {
                XmlElement newComponent = (XmlElement) content.elementAt(0);
                if (newComponent.getTagName().equals("frameset")) {
                    widget = createFrameSet(newComponent, binder, null);
                }
                else if( content.size() == 1) {
                    widget = createNestedComponent( newComponent, binder);
                } else {
                    widget = buildComponent(frame, binder);
                }
            }




            if (widget != null) {
                // A named frame registers the widget under that name before any scroll wrapping.
                String framepropname = frame.getAttribute("name");
                if( framepropname != null)
                    binder.register(
                        framepropname,
                        widget, -1);

                //ведем учет опорных процентов для распределения места
                String percentStr = frame.getAttribute("constraints");
                // Only the first frame that carries a percent constraint sets the split; "30%"
                // gives 0.3. A non-null percent argument replaces that value, for example "0.45".
                // Nested framesets are built with null, so the override applies only at the outer
                // level.
                if( percentStr != null && percentStr.indexOf( '%') > -1 && loc == 0.0d)
                   if(percent == null)
                       loc = Integer.parseInt(percentStr.substring(0,
                            percentStr.indexOf('%')))/100.0d;
                   else
                    loc = Double.parseDouble(percent);

                widget = wrapIfScrollable(widget);

                splitPane.add(widget);
            }
        }

        // The same fraction sets both the divider and the resize weight, so with 0.3 the first
        // component also gets 30 percent of any extra space on resize. Without a percent, both
        // stay 0.
        splitPane.setDividerLocation(loc);
        splitPane.setResizeWeight(loc);
        return splitPane;
    }

    public static Component createNestedComponent( XmlElement inner, ComponentEventBinder binder) {
        // Trees are built directly; anything else goes through buildComponent, and a null result
        // is replaced by an empty white panel so the split pane always gets a component.
        if( inner.getTagName().equals("tree")) {
            return createTree( inner, binder);
        } else {
            Component widget = buildComponent( inner, binder);
            if (widget == null) {
                widget = new JPanel();
                widget.setBackground( Color.white);
            }

            return widget;
        }
    }

  public static JTree createTree(XmlElement swdata, ComponentEventBinder binder) {

    // The data model decides which modules are visible: an item with a "module" attribute is
    // dropped unless the property "enable." plus that module name is set.
    ControlStateManager manager = AppContext2.getInstance().getDataModel();
    Enumeration children= swdata.getChildren();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    DocumentTree tree = new DocumentTree( root);
    // Repainting is suspended while nodes are added and switched back on once the model root is
    // set.
    tree.setIgnoreRepaint( true);
    tree.setName( swdata.getAttribute( "id", "tree"));
    BasicTreeUI treeUI = (BasicTreeUI)tree.getUI();
    ItemTreeCellRenderer renderer = (ItemTreeCellRenderer)tree.getCellRenderer();

    // "closed" and "open" images replace the tree's expand and collapse handles, and the matching
    // folder icons in the cell renderer are removed.
    if(swdata.getAttribute("closed") != null) {
        treeUI.setCollapsedIcon(
            new ImageIcon(resources.getIcon(swdata.getAttribute("closed"))));
        renderer.setClosedIcon(null);
    }
    if(swdata.getAttribute("open") != null) {
        treeUI.setExpandedIcon(
            new ImageIcon(resources.getIcon(swdata.getAttribute("open"))));
        renderer.setOpenIcon(null);
    }
    // A row_height of 0, or no attribute, keeps the tree's default row height.
    if (swdata.getIntAttribute("row_height") != 0) {
      tree.setRowHeight(swdata.getIntAttribute("row_height"));
    }
    while(children.hasMoreElements()) {
      XmlElement child = (XmlElement) children.nextElement();
      String module = child.getAttribute("module");
      if (module != null && manager.getProperty("enable." + module) == null) continue;
      // name_n is shown as literal text; otherwise "name" is used as a key into the resource
      // strings.
      String name = child.getAttribute("name_n") != null ?
          child.getAttribute("name_n") :
          resources.getString(child.getAttribute("name"));
      LabeledItem item = new LabeledItem(name);
      item.setIcon(resources.getIcon(child.getAttribute("icon")));
      String action = child.getAttribute("action");
      // When there is no action, the item's name serves as its action.
      if (action == null) {
        action = child.getAttribute("name");
      }
      if (action != null) {
        item.setAttribute("action", action);
      }
      if (child.getAttribute("name") != null) {
          item.setValue(child.getAttribute("name"));
      }
      if (child.getAttribute("icon") != null) {
    		item.setAttribute("icon", child.getAttribute("icon"));
    	}
      // Each top-level item is added to root, and then its children are added under the item's
      // own node.
      DefaultMutableTreeNode itemNode = new DefaultMutableTreeNode(item);
      root.add(itemNode);
      populateTree(child, tree, itemNode, binder);
    }
    ( (DefaultTreeModel) tree.getModel()).setRoot(root);

    // The tree is always registered under the fixed key "tree", whatever its id, so a second tree
    // built with the same binder is registered under that same key.
    binder.register( "tree", tree);

    tree.setIgnoreRepaint( false);
    tree.setBorder( BorderFactory.createEtchedBorder());
    return tree;
  }

  /**
   * The selection flag has no effect; the call just delegates to the two-argument version.
   */
  public static DocumentTree createNamedTree( String tagName, ComponentEventBinder binder, boolean selection) {
        return createNamedTree( tagName, binder);
  }

  public static DocumentTree createNamedTree( String name, ComponentEventBinder binder) {
    DocumentTree tree = new DocumentTree( new DefaultMutableTreeNode());

    tree.setName( name);
    // The tree starts empty and is registered under its name for both selection and action events.
    binder.register( name, tree, ComponentEventBinder.SELECT_EVENT | ComponentEventBinder.ACTION_EVENT);
  return tree;
  }

  /**
   * Recursively adds a node under curation for every enabled child of desc, following the same
   * module, name and action rules as createTree; tooltip and altIcon attributes are also copied
   * onto each item.
   */
  public static void populateTree(XmlElement desc, JTree tree, DefaultMutableTreeNode curation,
                                  ComponentEventBinder binder){
      ControlStateManager manager = AppContext2.getInstance().getDataModel();
       boolean children_present = false;

       if (desc.getChildren().hasMoreElements() == true) {
          Enumeration next_kids = desc.getChildren();
          while(next_kids.hasMoreElements()) {
            XmlElement next = (XmlElement) next_kids.nextElement();
            String module = next.getAttribute("module");
            if (module != null && manager.getProperty("enable." + module) == null) continue;
            String name = next.getAttribute("name_n") != null ?
                next.getAttribute("name_n") :
                resources.getString(next.getAttribute("name"));
            LabeledItem element = new LabeledItem(name);
            // The icon attribute may already hold an Image, which is used directly; any other
            // value is stored on the item as given and also resolved by name through the resource
            // manager.
            Object o = next.getObjectAttribute("icon");

            if( o != null) {
              if( o instanceof Image) {
                element.setIcon((Image)o);
              } else {
                String icon = next.getAttribute("icon");
                element.setAttribute("icon", o);
                element.setIcon(resources.getIcon(icon));
              }
            }

            if( next.getAttribute("action") != null) {
                element.setAttribute("action", next.getAttribute("action"));
            } else if (next.getAttribute("name") != null) {
              element.setAttribute("action", next.getAttribute("name"));
            }
            if( next.getAttribute("name") != null) {
                element.setValue(next.getAttribute("name"));
            }
            // tooltip customization
            if (next.getAttribute("tooltip") != null) {
              element.setAttribute("tooltip", next.getAttribute("tooltip"));
            }
            // free icon customization
            if (next.getAttribute("altIcon") != null) {
                // altIcon is stored as the resolved image, not as its name.
                element.setAttribute("altIcon", resources.getIcon(next.getAttribute("altIcon")));
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
            // With a null parent, each new node becomes the model root and replaces the previous
            // one, so only the last top-level child remains as root.
            if (curation != null) {
              curation.add(node);
              children_present = true;
            }
            else {
              ( (DefaultTreeModel) tree.getModel()).setRoot(node);
            }
            if (next.getChildren().hasMoreElements() == true) {
              populateTree(next, tree, node, binder);
            }
          }
       }
       ( (DefaultTreeModel) tree.getModel()).reload();
      // Once children are attached, the placeholder root is hidden and the items become the
      // visible top level.
      if(tree.isRootVisible() == true && children_present == true)
        tree.setRootVisible(false);
    }

  private static LinkButton createLink(XmlElement swdata, ComponentEventBinder binder) {

        String text = swdata.getAttribute("text", "");
        LinkButton link = new LinkButton( text);

        ComponentUtils.setComponentBoldFromElement( link, swdata);

        String align = swdata.getAttribute("align");
        // The align value is matched against ALIGN_NAMES and the index is taken from
        // H_ALIGN_VALUES, so "RIGHT" gives SwingConstants.RIGHT.
        if (align != null) {
          link.setHorizontalAlignment( H_ALIGN_VALUES[ indexOfIgnoreCase(align, ALIGN_NAMES)]);
        }
        link.setName( swdata.getAttribute("id", ""));
    return link;
  }

  public static JLabel createIconLabel( Image image) {
    // A null image is rejected before any label is built.
    if( image == null)
        throw new IllegalArgumentException( "Image mustn't be null.");

    return createIconLabel( new ImageIcon( image));
  }

  /**
   * Takes the loader's current image; every overload ends in the Icon version.
   */
  public static JLabel createIconLabel( ImageLoader imLo) {
     return createIconLabel( new ImageIcon( imLo.getImage()));
  }

  public static JLabel createIconLabel( String iconName) {
      // The name goes through the class-relative ImageLoader path, not the resource manager.
      return createIconLabel( loadIcon( iconName, false));
  }

  public static JLabel createIconLabel(Icon icon) {
    JLabel lbl = new JLabel( icon);

    // Icon labels are opaque with a white background, so the icon sits on white whatever the
    // parent's color.
    lbl.setOpaque( true);
    lbl.setBackground( Color.white);
    return lbl;
  }

  /**
   * With fromRc true, the name is resolved through the resource manager. With false, the image is
   * loaded through ImageLoader relative to LoaderApplet's class, and a RuntimeException is thrown
   * when no image is found.
   */
  private static ImageIcon loadIcon( String imgDesc, boolean fromRc) {

      if( fromRc)
          return new ImageIcon( resources.getIcon( imgDesc));

      ImageLoader loader = new ImageLoader(
                    com.melrinia.harver.LoaderApplet.class, imgDesc);
      if( loader.getImage() == null) {
          throw new RuntimeException( "Resource " + imgDesc + " isn't available");
      }

      return loader == null ? new ImageIcon() : new ImageIcon( loader.getImage());
  }

  public static JLabel createImagePane(XmlElement swdata) {
      String imgDesc = swdata.getAttribute("src");

      // A src beginning with "rc/" is loaded through ImageLoader; any other value is treated as a
      // resource name. The background is the "color" attribute or a light grey of 231, 231, 231,
      // and the label is made opaque so that color gets painted.
      JLabel imageLabel = new JLabel( loadIcon( imgDesc, !imgDesc.startsWith( "rc/")));
      String color = swdata.getAttribute("color");
      imageLabel.setBackground( color != null ? WindowUtils.parseColor(color) :
                                                new ColorUIResource( 231, 231, 231));
      imageLabel.setOpaque( true);

      return imageLabel;
    }
  /**
   * Button text is passed only in mode "2", from "text", or when N_TEXT is present, from "n_text".
   * The icon comes from the resource manager when "icon" is non-blank.
   */
  private static JButton createButton(XmlElement swdata, ComponentEventBinder binder) {
   String name = null;

    String imagedesc = swdata.getAttribute("icon");

    Image icon = null;
    if (imagedesc != null && imagedesc.trim().length() != 0) {
      icon = resources.getIcon(imagedesc);
    }

    if (swdata.getAttribute("mode", "0").equals("2")) {
      name = swdata.getAttribute("text");
    }

    if (swdata.getAttribute("N_TEXT") != null) {
      name = swdata.getAttribute("n_text");
    }
    Icon icn = null;
    if( icon != null)
        icn = new ImageIcon( icon);
    String id = swdata.getAttribute( "id", "");
    // The action name defaults to the id and is replaced by an explicit "action" attribute.
    String action = id;
    if( swdata.getAttribute("action") != null) {
    	action = swdata.getAttribute("action");
    }
    String tooltip = null;
    if( swdata.getAttribute("tooltip") != null) {
        tooltip = swdata.getAttribute( "tooltip");
    }

    // createAction reuses an action already stored under this name, so several buttons with one
    // action share a single model with its text, tooltip and icon. The model also listens to
    // property changes in the application context.
    ActionModel model = createAction( binder, action, id, name, tooltip, icn);
    AppContext2.getInstance().addPropertyChangeListener(model);
    binder.putAction( action, model);
    JButton btn;
    // Mode "3" builds an IconButton, tells it whether text is present, and gives it an empty
    // border taken from BORDERINSETS (top, left, bottom, right) or 5 pixels on every side.
    if (swdata.getAttribute("mode", "0").equals("3")) {
        btn = new IconButton( model, name != null);
        String insets = swdata.getAttribute("BORDERINSETS");
        if (insets != null) {
          Insets ins = parseInsets(insets);
          btn.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left,
              ins.bottom, ins.right));
        } else {
          btn.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }
    }
    else {
        btn = new JButton( model);
    }

    boolean bold = "1".equals(swdata.getAttribute("bold", "0"));
    // Only the non-bold case calls setComponentBold, passing false.
    if (!bold) {
      ComponentUtils.setComponentBold( btn, bold);
    }

    // An iconposition of "RIGHT" moves the text to the left of the icon, which leaves the icon on
    // the right.
    if (swdata.getAttribute("iconposition", "LEFT").equals("RIGHT")) {
      btn.setHorizontalTextPosition(SwingConstants.LEFT);
    }

    // сообщим контроллеру о новой кнопке
    binder.register( action, btn);
    // The component name prefers the id and falls back to "name".
    if (swdata.getAttribute("id") != null) {
      btn.setName( swdata.getAttribute("id"));
    } else if (swdata.getAttribute("name") != null) {
      btn.setName( swdata.getAttribute("name"));
    }

    return btn;
  }

  private static JLabel createLabel(XmlElement swdata, ComponentEventBinder binder) {
    String text = swdata.getAttribute("text", "");
    boolean bold = swdata.getAttribute("bold", "0").equals("1");
    boolean multiLine = swdata.getAttribute("multyline", "0").equals("1");

    // When multyline is "1", the text is converted by ComponentUtils.toHtml together with the bold
    // flag.
    if( multiLine) {
       text = ComponentUtils.toHtml( text, bold);
    }

    JLabel label = new JLabel( text);
    ComponentUtils.setComponentBoldFromElement( label, swdata);

    // A border value of "1" gives an etched frame; otherwise the label gets an empty padding of 2,
    // 3, 2, 3 pixels.
    if (swdata.getAttribute("border", "0").equals("1")) {
      label.setBorder(BorderFactory.createEtchedBorder());
    }
    else {
      label.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    }

    if (swdata.getAttribute("align") != null) {
      int alignment = ALIGN_VALUES[indexOfIgnoreCase(swdata.getAttribute("align"), ALIGN_NAMES)];
      // Only the exact value "TOP" sets vertical alignment; the other names set horizontal
      // alignment.
      if (swdata.getAttribute("align").equals("TOP")) {
        label.setVerticalAlignment(alignment);
      }
      else {
        label.setHorizontalAlignment(alignment);
      }
    }

    Enumeration options = swdata.getChildren();
    while (options.hasMoreElements()) {
      XmlElement option = (XmlElement) options.nextElement();
      // Each "menu" child becomes the label's popup menu; with several, the last one is kept.
      if ("menu".equals(option.getTagName())) {
        label.setComponentPopupMenu(createPopupMenu(option, binder));
      }
    }

    label.setName( swdata.getAttribute("id", ""));

    return label;
  }

  private static JComboBox createChoice(XmlElement swdata) {
      Vector choices = collectChoiceItems(swdata);
      JComboBox choice;
      // An autocomplete value of "1" selects ListComboBox. Items come from the content blocks, and
      // an empty box is built when there are none.
      if (choices.size() > 0) {
          choice = "1".equals(swdata.getAttribute("autocomplete", "0")) ?
                  new ListComboBox(choices) : new JComboBox(choices);
      }
      else {
          choice = "1".equals(swdata.getAttribute("autocomplete", "0")) ?
                  new ListComboBox() : new JComboBox();
      }   
      // "lines" sets the number of visible dropdown rows and defaults to 7.
      choice.setMaximumRowCount(swdata.getIntAttribute("lines", 7));
      // Removes the combo box itself from its model's list data listeners, so the box no longer
      // hears model changes through that listener.
      choice.getModel().removeListDataListener( choice);
    choice.setEditable("1".equals(swdata.getAttribute("editable", "0")));
    // Non-editable boxes get the shared focusNextListener, which is called on each of the box's
    // action events.
    if( !choice.isEditable()) choice.addActionListener( focusNextListener);
      choice.setName(swdata.getAttribute("id", ""));
      return choice;
  }

  /**
   * Собирает выборки для списка из <code>swdata</code>.
   * @param swdata XmlElement
   * @return Vector
   */
  private static Vector collectChoiceItems(XmlElement swdata) {
    // Collects, in document order, only the TEXT values that are Strings in the items of "content"
    // children; other elements and attributes are skipped.
    Vector choices = new Vector();
    Vector subElements = swdata.getChildList();

    for (int i = 0; subElements != null && i < subElements.size(); i++) {
      if (!(subElements.get(i) instanceof XmlElement)) {
        continue;
      }
      XmlElement subElement = (XmlElement) subElements.get(i);

      if ("content".equals(subElement.getTagName())) {
        Vector items = subElement.getChildList();
        // This inner loop has its own counter, so every "content" block is read.
        for (int j = 0; items != null && j < items.size(); j++) {
          if (!(items.get(j) instanceof XmlElement)) {
            continue;
          }
          XmlElement item = (XmlElement) items.get(j);
          Object txt = item.getObjectAttribute("TEXT");
          if (txt != null && txt instanceof String) {
            String choice = (String) txt;
            choices.add(choice);
          }
        }
      }
    }
    return choices;
  }

  private static JSeparator createSeparator(XmlElement swdata) {
      // Only the exact value "VERTICAL" gives a vertical separator.
      return new JSeparator(swdata.getAttribute("orientation", "HORIZONTAL").equals("VERTICAL") ? JSeparator.VERTICAL : JSeparator.HORIZONTAL);
  }

  private static JToggleButton createCheckbox(XmlElement swdata) {
      JToggleButton  checkbox;
      String groupName = swdata.getAttribute("group");
      // A group attribute turns the box into a radio button that joins the shared group of that
      // name, created on first use.
      if(groupName != null) {
          checkbox = new JRadioButton();
          ButtonGroup group = (ButtonGroup) buttonGroups.get(groupName);
          if (group == null) {
              group = new ButtonGroup();
          }

          group.add(checkbox);
          buttonGroups.put(groupName, group);
      } else {
          checkbox = new JCheckBox();
      }

      if (swdata.getAttribute("text") != null) {
        checkbox.setText(swdata.getAttribute("text"));
      }

      boolean bold = "1".equals(swdata.getAttribute("bold", "0"));
      // Checkboxes that are not bold get a plain version of their font.
      if (!bold) {
        checkbox.setFont(checkbox.getFont().deriveFont(Font.PLAIN));
      }

      checkbox.setName(swdata.getAttribute("id", ""));
      return checkbox;
    }


    private static JToggleButton createToggle(XmlElement swdata, ComponentEventBinder binder) {

      JToggleButton btn = new JToggleButton();
      String groupName = swdata.getAttribute( "group");

      // Toggles join a shared named group in the same way as radio checkboxes.
      if(groupName != null) {
            ButtonGroup group = (ButtonGroup) buttonGroups.get(groupName);
            if (group == null) {
              group = new ButtonGroup();
              buttonGroups.put(groupName, group);
            }
            group.add( btn);
      }

      String imageDesc = swdata.getAttribute("icon");
      if( imageDesc != null && imageDesc.trim().length() != 0) {
          // Icons go through loadImage, which throws when an image cannot be loaded; iconpressed
          // supplies the icon for the selected state.
          Image icon = loadImage( imageDesc);

          if( icon != null)
              btn.setIcon( new ImageIcon( icon));
      }

      imageDesc = swdata.getAttribute("iconpressed");
      if( imageDesc != null && imageDesc.trim().length() != 0) {
          Image icon = loadImage( imageDesc);
          if( icon != null)
              btn.setSelectedIcon( new ImageIcon( icon));
      }
      String colorCode = swdata.getAttribute("background");
      if( colorCode != null) {
        ComponentUtils.setBackgroundRecursive( btn,
            WindowUtils.parseColor( colorCode));
      }
      String insets = swdata.getAttribute("borderinsets");
      // borderinsets are in top, left, bottom, right order; the default is 5 on each side.
      if (insets != null) {
        Insets ins = parseInsets(insets);
        btn.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left,
                                                      ins.bottom, ins.right));
      } else {
        btn.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      }

      btn.setFocusPainted( false);

      String text = swdata.getAttribute("text");
      if (text != null) {
          btn.setText(text);

          String hAlign;
          if ((hAlign = swdata.getAttribute("texthposition"))   != null) {
                // The texthposition names LEFT, CENTER and RIGHT map to SwingConstants values
                // through H_ALIGN_VALUES.
                btn.setHorizontalTextPosition(H_ALIGN_VALUES[indexOfIgnoreCase(hAlign, TEXT_POSITION_NAMES)]);
          }
          if ((hAlign = swdata.getAttribute("textvposition"))   != null) {
                // TOP and BOTTOM map to index 0 or 1, which selects the matching SwingConstants value.
                btn.setVerticalTextPosition( new int[] {SwingConstants.TOP, SwingConstants.BOTTOM}[indexOfIgnoreCase(hAlign, V_POSITION_NAMES)]);
          }

          ComponentUtils.setComponentBoldFromElement( btn, swdata);
      }

      // Makes the button square on its larger side, so a preferred 40 by 24 becomes 40 by 40. It
      // runs after the text and icons are set, so both count.
      Dimension sz = btn.getPreferredSize();
      int preferred = (int) Math.max(sz.getWidth(), sz.getHeight());

      btn.setPreferredSize(new Dimension(preferred, preferred));

      String tooltip = null;
      if( swdata.getAttribute("tooltip") != null) {
             tooltip = swdata.getAttribute( "tooltip");
             btn.setToolTipText(tooltip);
      }

      String name = swdata.getAttribute( "id", "");
      String action = swdata.getAttribute( "action");
      if( action == null)
        action = name;

      // Shares the action model by name like createButton, but passes no text or icon, so an
      // existing model keeps those; the toggle is registered under the action.
      ActionModel model = createAction(binder, action, name, null, tooltip, null);
      AppContext2.getInstance().addPropertyChangeListener(model);
      binder.putAction( action, model);
      binder.register( action, btn);

      return btn;
    }

    /**
     * Always uses the class-relative ImageLoader path.
     */
    public static Image loadImage(String imgDesc) {
        //по старинке для imgDesc - не относительных путей
            return loadIcon( imgDesc, false).getImage();
    }

    private static JTextArea createTextArea(XmlElement swdata) {
        JTextArea textArea = new JTextArea();

        // Columns are reduced by scaleColumns before use; rows and columns default to 0.
        int rows = swdata.getIntAttribute("rows", 0);
        int cols = swdata.getIntAttribute("cols", 0);

        cols = scaleColumns(cols);

        textArea.setRows(rows);
        textArea.setColumns(cols);

        textArea.setLineWrap(swdata.getAttribute("autoWrap", "0").equals("1"));

        // Word wrapping takes effect only when autoWrap has turned line wrapping on.
        textArea.setWrapStyleWord(true);
        textArea.setEditable(swdata.getAttribute("editable", "1").equals("1"));
        textArea.setAutoscrolls(true);
        textArea.setName( swdata.getAttribute("id", ""));
        return textArea;
    }

    /**
     * Создает элемент редактирования текста
     * @param swdata XmlElement
     * @return JPanel
     */
    private static JPanel createTextPane(XmlElement swdata){
    	// Both editable and showButtons default to "1".
    	RichTextPanel textArea=new RichTextPanel("1".equalsIgnoreCase(swdata.getAttribute("editable", "1")),
    											"1".equalsIgnoreCase(swdata.getAttribute("showButtons", "1")));
    	textArea.setName(swdata.getAttribute("id", ""));
    	return textArea;
    }

  private static EkitToolbar createEkitToolbar( XmlElement desc, ComponentEventBinder binder) {
    // The action list, or the default list, is passed to EkitToolbar as given. bindActions
    // connects its actions to the binder, and "for" names the target editor.
    String actions = (String)desc.getObjectAttribute( "actions", "BL,IT,UD,TI,RI,CI,RD,CD");
    EkitToolbar tb = new EkitToolbar( actions);
    tb.bindActions( binder);
    String target = (String)desc.getObjectAttribute( "for");

    if( target != null) {
        tb.setTargetName(target);
    }

    return tb;
  }

  private static HtmlEditorPane createEkitEditor( XmlElement desc, ComponentEventBinder binder) {
    HtmlEditorPane ep = new HtmlEditorPane();
    // editable defaults to "1"; the editor is registered under its id.
    ep.setEditable( desc.getObjectAttribute( "editable", "1").equals("1"));
    String name = desc.getAttribute( "id", "");
    ep.setName( name);
    ep.setAutoscrolls( true);
    binder.register( name, ep, -1);
    return ep;
  }

  private static JComponent createTextField( XmlElement swdata, ComponentEventBinder binder) {
        JTextField tf;

        // A non-null echoChar makes a password field masked with the first character of the
        // attribute; other fields are AliasTextField.
        if(swdata.getAttribute("echoChar") != null){
            tf = new JPasswordField();
            ((JPasswordField)tf).setEchoChar(swdata.getAttribute("echoChar").charAt(0));
        } else {
            tf = new AliasTextField();
        }

        String name = swdata.getAttribute("id", "");
        // cols defaults to 0; the tooltip and text are copied even when they are absent.
        tf.setColumns(Integer.parseInt(swdata.getAttribute("cols", "0")));
        tf.setEditable(swdata.getAttribute("editable", "1").equals("1"));
        tf.setName(name);
        tf.setToolTipText( swdata.getAttribute("tooltip"));
        tf.setText(swdata.getAttribute("text"));

        String passwordHelper;
        // passwordHelper wraps the field in a LanguageIndicator that takes the id as its name,
        // while the field itself is registered as the id plus "_field". The cast requires echoChar
        // to be set as well, and "linear" in any case sets the indicator's flag.
        if ((passwordHelper = swdata.getAttribute("passwordHelper")) != null){
            LanguageIndicator ind =
                new LanguageIndicator((JPasswordField)tf, "linear".equalsIgnoreCase(passwordHelper));
            binder.register(name + "_field", tf);
            ind.setName(name);
            return ind;
        }
        else
            tf.enableInputMethods(true);

        return tf;
    }

  /**
   * Two thirds of the requested columns with integer division, but at least 2: 9 gives 6, 2 gives
   * 2, 0 gives 2.
   */
  private static int scaleColumns( int count) {
      return Math.max(2, 2 * count / 3);
  }



  private static JComponent createIndicator(XmlElement swdata, ComponentEventBinder binder) {
      // A type of "engine" gives a progress bar; every other value, including "engine-status" and
      // "time", gives a status label.
      if( swdata.getAttribute("type", "").equals("engine")) {
          return createProgressBar(swdata);
      }
      else {
          return createStatusLabel(swdata);
      }
  }

  private static JComponent createStatusLabel(XmlElement swdata) {
    JLabel label = new JLabel();
    // The settings apply in order, and each later one replaces the preferred size: width keeps the
    // label's preferred height, height gives a box 30 pixels wide, and rows sets 16 pixels per
    // row, so rows 3 gives 30 by 48.
    if (swdata.getAttribute("width") != null) {
      Dimension dim = label.getPreferredSize();
      dim.width = Integer.parseInt(swdata.getAttribute("width"));
      label.setPreferredSize(dim);
    }
    if (swdata.getAttribute("height") != null) {
      label.setPreferredSize(new Dimension(30, Integer.parseInt(swdata.getAttribute("height"))));
      label.setVerticalAlignment(SwingConstants.TOP);
    }
    if (swdata.getAttribute("rows") != null) {
      Dimension dim = new Dimension(30, 16);
      dim.height = Integer.parseInt(swdata.getAttribute("rows")) * 16;
      label.setPreferredSize(dim);
      label.setVerticalAlignment(SwingConstants.TOP);
    }

    // "engine-status" labels follow property changes of the transport engine; "time" labels get a
    // started ClockLabelUpdater.
    if (swdata.getAttribute("type", "").equals("engine-status")) {
      EngineStateListener updater = new EngineStateListener(label);
      TransportEngine.getInstance().addPropertyChangeListener(updater);
    } else  if( swdata.getAttribute("type", "").equals("time")) {
        new ClockLabelUpdater(label).start();
    }

    label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

    label.setFont(label.getFont().deriveFont(Font.PLAIN));

    return label;
  }

  private static JComponent createProgressBar(XmlElement swdata) {
    JProgressBar bar = new JProgressBar();

    if (swdata.getAttribute("min") != null) {
      bar.setMinimum(Integer.parseInt(swdata.getAttribute("min")));
    }
    if (swdata.getAttribute("max") != null) {
      bar.setMaximum(Integer.parseInt(swdata.getAttribute("max")));
    }
    if (swdata.getAttribute("width") != null) {
      Dimension dim = bar.getPreferredSize();
      dim.width = Integer.parseInt(swdata.getAttribute("width"));
      bar.setPreferredSize(dim);
    }
    // delay defaults to 20. The sync object listens to the transport engine, and the bar starts at
    // 0.
    ProgressBarSync sync = new ProgressBarSync(bar,
        Integer.parseInt(swdata.getAttribute("delay", "20")));

    TransportEngine.getInstance().addPropertyChangeListener(sync);

    bar.setValue(0);
    return bar;
  }

  /**
   * Returns an empty panel using the layout of its "layout" child, or a null layout without one;
   * no children are built.
   */
  protected static JPanel createIpane(XmlElement swdata) {
    JPanel rv = new JPanel();
    rv.setLayout(createLayoutOf(swdata));
    return rv;
  }

  /**
   * Wraps a single view in a map and expands without an index suffix.
   */
  public static XmlElement expandViews(XmlElement swdef, String view, XmlElement vdesc) {
    Hashtable views = new Hashtable();
    views.put(view, vdesc);
    return expandViews(swdef, views, null);
  }

  /**
   * Копирует дерево описания, подставляя вместо элементов "view" описания из <code>views</code>.
   *
   * @param swdef XmlElement
   * @param views Hashtable
   * @param index String
   * @return XmlElement
   */
  public static XmlElement expandViews(XmlElement swdef, Hashtable views, String index) {

    // Copies the tag and attributes into a new element, then walks the children. With an index,
    // views are looked up as name plus "-" plus index, for example "details-2".
    XmlElement rv = new XmlElement();
    String suf = index != null ? ("-" + index) : "";
    rv.setTagName(swdef.getTagName());

    // Copy attributes
    rv = copyAttributes(rv, swdef);

    // Copy childs
    Enumeration subnodes = swdef.getChildren();

    while (subnodes.hasMoreElements()) {
      XmlElement subnode = (XmlElement) subnodes.nextElement();
      if (subnode.getTagName().equals("view")) {
        // A matching view is replaced by the element from the map itself, not by a copy. If the
        // placeholder has children, its first child is expanded and appended to that element, so
        // the element in views changes on each call.
        if (views.containsKey(subnode.getAttribute("name", "") + suf)) {
          XmlElement vdesc = (XmlElement) views.get(subnode.getAttribute("name",
              "") + suf);

          if (subnode.getChildren().hasMoreElements()) {
            XmlElement vsdesc = subnode.getChildList().elementAt(0);
            vdesc.addChild(expandViews(vsdesc, views, index));
          }
          rv.addChild(vdesc);
        }
        else {
          // Unmatched views and other elements with children are copied recursively; leaves are
          // added as the same objects, so the result shares them with swdef.
          if (subnode.getChildren().hasMoreElements()) {
            rv.addChild(expandViews(subnode, views, index));
          }
          else {
            rv.addChild(subnode);
          }
        }
      }
      else {
        if (subnode.getChildren().hasMoreElements()) {
          rv.addChild(expandViews(subnode, views, index));
        }
        else {
          rv.addChild(subnode);
        }
      }
    }

    return rv;
  }

  /**
   * Copies every attribute from src onto dest and returns dest itself.
   */
  private static XmlElement copyAttributes(XmlElement dest, XmlElement src) {

    Enumeration attr = src.getAttributeNames();
    while (attr.hasMoreElements()) {
      String pname = (String) attr.nextElement();
      dest.setAttribute(pname, src.getAttribute(pname));
    }

    return dest;
  }

  /**
   * Scans direct children only. Each named "view" maps its name to its first child element, and a
   * later view with the same name replaces an earlier one.
   */
  public static Hashtable collectViews(XmlElement swdef) {
    Hashtable rv = new Hashtable();
    Enumeration subs = swdef.getChildren();
    while (subs.hasMoreElements()) {
      XmlElement sub = (XmlElement) subs.nextElement();
      if (sub.getTagName().equals("view") && sub.getAttribute("name") != null) {
        rv.put(sub.getAttribute("name"), sub.getChildList().elementAt(0));
      }
    }
    return rv;
  }

  /**
   * Создает строку меню по описанию.
   * @param desc XmlElement - описатель.
   * @return JMenuBar - созданное меню.
   */
  public static JMenuBar createMenuBar(XmlElement desc) {
    // Each menu bar gets its own binder named "menubar". The tag must be "menubar", or an
    // IllegalArgumentException is thrown.
    ComponentEventBinder binder = new ComponentEventBinder("menubar");
    if (!desc.getTagName().equals("menubar")) {
      throw new IllegalArgumentException("Not a MenuBar desc");
    }
    JMenuBar bar = new MenuBarPanel();
    Vector subs = desc.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement subdata = (XmlElement) subs.elementAt(i);
      JMenu cm = null;
      if (subdata.getTagName().equals("menu")) {
        cm = createMenu(subdata, binder);
      }
      // Children that are not menus are skipped.
      if (cm != null) {
        bar.add(cm);
      }
    }
    return bar;
  }

  private static JMenu createMenu(XmlElement desc, ComponentEventBinder binder) {
    if (!desc.getTagName().equals("menu")) {
      throw new IllegalArgumentException("Not a Menu desc");
    }
    // The title is the resource string for "name", while the component name keeps the raw key,
    // which is what setMenuEnabled matches.
    JMenu menu = new JMenu(resources.getString(desc.getAttribute("name", "")));
    menu.setUI(new SelectableMenuUI());
    menu.setName(desc.getAttribute("name", ""));
    if (desc.getAttribute("action") != null) {
      binder.register(desc.getAttribute("action"), menu, 8);
    }
    // Registering the menu as a property change listener is optional; any exception it throws is
    // ignored.
    try {
      AppContext2.getInstance().addPropertyChangeListener((PropertyChangeListener) menu);
    }
    catch (Exception e) {}
    Vector subs = desc.getChildList();
    for (int i = 0; i < subs.size(); i++) {
      XmlElement subdata = (XmlElement) subs.elementAt(i);
      JMenuItem cm = null;
      if (subdata.getTagName().equals("item")) {
        cm = createMenuItem(subdata, binder);
        // Items whose module is disabled come back as null and are skipped entirely.
        if (cm == null) {
          continue;
        }
        if (subdata.getAttribute("action") != null) {
          binder.register(subdata.getAttribute("action"), cm, 8);
        }
      }
      else if (subdata.getTagName().equals("menu")) {
        cm = (JMenuItem) createMenu(subdata, binder);
      }
      else if (subdata.getTagName().equals("separator")) {
        // A separator of type "line" adds a SeparatorPanel 3 pixels high in the menu's background;
        // other separators use the standard menu separator.
        if( "line".equals( subdata.getAttribute( "type", ""))) {
            SeparatorPanel sep = new SeparatorPanel();

            sep.setPreferredSize( new Dimension(0,3));
            sep.setBackground( menu.getBackground());

            menu.add( sep);
        } else
            menu.addSeparator();
      }
      if (cm != null) {
        menu.add(cm);
      }
    }

    return menu;
  }

  /**
   * Follows the structure of createMenu but returns a popup menu, and always uses the standard
   * separator.
   */
  private static JPopupMenu createPopupMenu(XmlElement desc, ComponentEventBinder binder) {
      if (!desc.getTagName().equals("menu")) {
        throw new IllegalArgumentException("Not a Menu desc");
      }
      JPopupMenu menu = new JPopupMenu(resources.getString(desc.getAttribute("name", "")));
      menu.setName(desc.getAttribute("name", ""));
      if (desc.getAttribute("action") != null) {
        binder.register(desc.getAttribute("action"), menu, 8);
      }
      try {
        AppContext2.getInstance().addPropertyChangeListener((PropertyChangeListener) menu);
      }
      catch (Exception e) {}
      Vector subs = desc.getChildList();
      for (int i = 0; i < subs.size(); i++) {
        XmlElement subdata = (XmlElement) subs.elementAt(i);
        JMenuItem cm = null;
        if (subdata.getTagName().equals("item")) {
          cm = createMenuItem(subdata, binder);
          if (cm == null) {
            continue;
          }
          if (subdata.getAttribute("action") != null) {
            binder.register(subdata.getAttribute("action"), cm, 8);
          }
        }
        else if (subdata.getTagName().equals("menu")) {
          cm = (JMenuItem) createMenu(subdata, binder);
        }
        else if (subdata.getTagName().equals("separator")) {
          menu.addSeparator();
        }
        if (cm != null) {
          menu.add(cm);
        }
      }

      return menu;
    }

  private static JMenuItem createMenuItem(XmlElement desc,
                                          ComponentEventBinder binder) {
    if (!desc.getTagName().equals("item")) {
      throw new IllegalArgumentException("Not a MenuItem desc");
    }
    // The item is dropped (null is returned) when its module is not enabled in the data model.
    // Otherwise the label is the resource string for "name", and "name" itself becomes the
    // component name.
    ControlStateManager manager = AppContext2.getInstance().getDataModel();
    String module = desc.getAttribute("module");
    if (module != null && manager.getProperty("enable." + module) == null) return null;

    return createMenuItem( binder, resources.getString(desc.getAttribute("name", "")), desc.getAttribute("action"),
                                  desc.getAttribute("name"));
  }

  /**
   * Shares or creates the action model named by action, so menu items and buttons with the same
   * action use one model; ref becomes the item's name for setMenuEnabled lookups.
   */
  public static JMenuItem createMenuItem( ComponentEventBinder binder, String name, String action,
                                          String  ref) {
     ActionModel model = createAction( binder, action, null, name, null, null);

    AppContext2.getInstance().addPropertyChangeListener( model);
    binder.putAction( action, model);
    JMenuItem item = new JMenuItem( model);
    if( ref != null) {
      item.setName( ref);
    }

    binder.register( action, item);
    return item;
  }

  public static JPanel createScreenPanel( XmlElement swdef, ComponentEventBinder binder,
                                          String percent) {
    // Only the first child of swdef is read, and it is treated as a frameset; an empty definition
    // throws IllegalArgumentException.
    JPanel mainpane = new JPanel();
    mainpane.setLayout(new BorderLayout());
    Enumeration defs = swdef.getChildren();
    if (!defs.hasMoreElements()) {
      throw new IllegalArgumentException("Screen definition is empty");
    }
    try {
      XmlElement swdata = (XmlElement) defs.nextElement();
      FrameSplitPane splitPane = createFrameSet(swdata, binder, percent);

      mainpane.add( splitPane, BorderLayout.CENTER);

      if( swdata.getAttribute("name") != null) {
        binder.register( swdata.getAttribute( "name"), splitPane, 8);
      }
    }
    catch (Exception e) {
      // Build errors are printed and then swallowed, so the panel is still returned and
      // registered, possibly without content.
      e.printStackTrace();
    }

    // The outer panel is always registered under "$ROOT_PANEL".
    binder.register( "$ROOT_PANEL", mainpane, -1);

    return mainpane;
  }

  public static OverflowToolBar createToolBar( XmlElement swdata, ComponentEventBinder binder) {
	    // orientation is passed directly to OverflowToolBar; the bar is floatable only when the
	    // attribute is 1.
	    int orientation = swdata.getIntAttribute("orientation", 0);
	    boolean floatable = swdata.getIntAttribute("floatable", 0) == 1;
	    OverflowToolBar bar = new OverflowToolBar(orientation, floatable);

            // A resizelistener of 1 sets up overflow handling with the optional menuicon image.
            if (swdata.getIntAttribute("resizelistener", 0) == 1) {
              Image initImage = resources.getIcon(swdata.getAttribute("menuicon"));
              Icon menuicon = null;
              if (initImage != null) {
                menuicon = new ImageIcon(initImage);
              }
              bar.initOverflow(menuicon, binder);
            }

            AppContext2.getInstance().addPropertyChangeListener(bar);

	    // A border is set only on bars that are not floatable: etched by default, empty when
	    // border is not "1".
	    if (!floatable) {
	        bar.setBorder(swdata.getAttribute("border", "1").equals("1") ?
	            BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder());
	    }

	    String align;
	    if ((align = swdata.getAttribute("align")) != null) {
	        // The ALIGN_NAMES index is used as the FlowLayout alignment code.
	        bar.setLayout(new FlowLayout(indexOfIgnoreCase(align, ALIGN_NAMES)));
	    }

	    Vector items = swdata.getChildList();
	    for (int j = 0; j < items.size(); j++) {
	        XmlElement itemdata = (XmlElement) items.elementAt(j);
	        String name = itemdata.getAttribute("name", "");
	        if (itemdata.getTagName().equals("panel")) {
	            JComponent widget = buildComponent( itemdata,binder);
        // After a panel is built, every JComponent held by the binder is registered with the
        // toolbar under its binder name, including components registered before this panel.
        Enumeration comps = binder.getComponents();

        while (comps.hasMoreElements()) {
          Object o = comps.nextElement();
          if (o instanceof JComponent) {
            bar.registerItem((JComponent)o, binder.nameOf(o));
          }
        }
	            bar.addItem( widget, name);
	        }
	        else if (!itemdata.getTagName().equals("constraints")) {
	            JComponent widget = createWidget(itemdata, binder);
	            bar.addItem(widget, name);
	        }
	    }
	    return bar;
	}

  /**
   * Ищет первый подэлемент с указанным именем в представленном дереве.
   *
   * @param swdata XmlElement - дерево, в котором необходимо досматривать.
   * @param childName String - имя элемента.
   * @return XmlElement - найденный элемент или <code>null</code>, если элемент
   * не найден.
   */

  protected static XmlElement findFirstChild( XmlElement swdata, String childName) {
      // getChildrenNamed may return null or an empty enumeration, and both give a null result.
      Enumeration children = swdata.getChildrenNamed( childName);
      if( children != null && children.hasMoreElements()) {
         return (XmlElement)children.nextElement();
      }
      return null;
  }

  /**
   * Находит или создает новое <em>Action</em> для компонента с запрошенным именем.
   *
   * @param binder ComponentEventBinder - привязчик событий.
   * @param action String - имя действия
   * @param id String - уникальный идентификатор
   * @param text String - текст
   * @param tip String - всплывающая подсказка
   * @param icon Icon - иконка
   * @return ActionModel - найденный или созданный объект межкомпонентного взаимодействия.
   */
  public static ActionModel createAction(ComponentEventBinder binder, String action,
                                         String id, String text, String tip,
                                         Icon icon) {
        // Existing actions are looked up by name, and only non-null arguments overwrite stored
        // values. A later call passing null therefore keeps what an earlier call set; a toggle
        // that reuses a button's action keeps the button's text and icon.
        ActionModel model = (ActionModel) binder.getAction(action);
        if( model == null) {
            model = new ActionModel( binder, action);
        }
        if( id != null) model.setId(id);
        if( text != null) model.setName(text);
        if( tip != null) model.setShortDescription(tip);
        if( icon != null) model.setSmallIcon(icon);
        return model;
  }

  /**
   * Wraps trees, tables, text areas, HTML editor panes and lists in a scroll pane; other widgets
   * are returned unchanged, and null passes through as null.
   */
  private static Component wrapIfScrollable(Component widget) {
    if (widget instanceof JTree ||
        widget instanceof JTable ||
        widget instanceof JTextArea ||
        widget instanceof HtmlEditorPane ||
        widget instanceof JList) {

      JScrollPane scrollPane = new JScrollPane(widget);
      if(widget instanceof DocumentTable){
      	// ComponentAdapter listeners on a DocumentTable are also added to the scroll pane, so they
      	// receive the pane's resize events as well.
      	EventListener[] listeners = widget.getListeners(ComponentListener.class);
      	for(int i = 0; i < listeners.length; i++){
      		if(listeners[i] instanceof ComponentAdapter){
      			//copy from table
      			scrollPane.addComponentListener((ComponentListener)listeners[i]);
      		}
      	}
      }
      if(widget instanceof JTextArea || widget instanceof HtmlEditorPane){
	        // Text widgets give their preferred size to the scroll pane as its minimum, so layouts
	        // do not shrink them below it.
	        scrollPane.setMinimumSize(widget.getPreferredSize());
      }
      // A plain panel fills the lower right corner where the two scroll bars meet.
      scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new JPanel());

      if( widget instanceof JList) {
                scrollPane.setBorder(BorderFactory.createEtchedBorder());
      }

      return scrollPane;
    }

    return widget;
  }

  /**
   * Builds a tree with an empty root and an etched border, without registering it.
   */
  public static JComponent createEmptyTree( int height) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    DocumentTree tree = new DocumentTree( root);

    ( (DefaultTreeModel) tree.getModel()).setRoot(root);

    tree.setBorder( BorderFactory.createEtchedBorder());
    return tree;
  }

  /**
   * Устанавливает доступность заданного меню в строке меню.
   * @param bar JMenuBar - строка меню.
   * @param key String - ключ меню.
   * @param visible boolean - признак доступности.
   */
  public static void setMenuEnabled( JMenuBar bar, String key, boolean visible) {
      // A null key does nothing. A top-level menu whose name equals the key is enabled or disabled
      // itself, and its items are not searched; any other menu is searched through its items.
      if( key == null)
          return;
      int count = bar.getMenuCount();
      for( int i = 0; i < count; i++) {
          JMenu menu = bar.getMenu( i);
          if( key.equals( menu.getName())) {
              menu.setEnabled( visible);
          } else {
            setItemsEnabled(menu, key, visible);
          }
      }
  }

  /**
   * Устанавливает доступоность заданного меню в подменю.
   * @param menu JMenu - меню.
   * @param key String - ключ меню.
   * @param visible boolean - признак доступности.
   */
  private static void setItemsEnabled( JMenu menu, String key, boolean visible) {
    if( key == null)
          return;
    int count = menu.getItemCount();
    for( int i = 0; i < count; i++) {
      JMenuItem item = menu.getItem( i);
      // getItem returns null for separators and other entries that are not menu items, and these
      // are skipped; nested menus that do not match are searched recursively.
      if(item == null) continue;
      if( key.equals( item.getName())) {
        item.setEnabled( visible);
      } else if(item instanceof JMenu){
    	  setItemsEnabled((JMenu) item, key, visible);
      }
    }
  }

}
