/*
 * Gives Swing and AWT components string names and turns their events into HotkeyManager.fireAction
 * calls that carry an event bit, a name and this binder. register stores the name in two
 * Hashtables, attaches this object as the listener that the bit mask asks for, and also keys the
 * name by a text component's document or a table, tree or list selection model. That extra key
 * lets nameOf resolve events whose source is a model rather than the component. Most callbacks
 * look up that name and forward it. Tree nodes and some key and mouse gestures queue tasks on the
 * event dispatch thread instead. clear detaches the binder and empties its maps.
 */
package com.melrinia.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.swing.table.FormScrollPane;

/**
 * Класс привязки к объекту пользовательского интерфейса
 * строкового имени, которое будет передано обработчику
 * в момент наступления определенного события на данном компоненте.
 * Пример:
 * <pre>
 * ComponentEventBinder linker = new ComponentEventBinder( "Main form" );
 * linker.register( "Нажать на кнопку", fbOk, ComponentEventBinder.ACTION_EVENT );
 * linker.register( "Нажать на ESC", this, ComponentEventBinder.HOT_KEY_EVENT );
 * </pre>
 * При наступлении события его маска и имя компонента передаются
 * в HotkeyManager вместе с самим линкером.
 */
public class ComponentEventBinder
  implements ActionListener, FocusListener, ItemListener, KeyListener,
    MouseListener, MouseMotionListener, TextListener, WindowListener,
    ChangeListener, DocumentListener, ListSelectionListener,
    TreeExpansionListener, TreeSelectionListener {
  /** Маска событий, вызываемых изменением текста в компонентах.
   *  @see #register(String,Object,int) */
  public static final int TEXT_EVENT = 0x000002;
  /** Маска селекции в компоненте (кнопки, списки, деревья, таблицы).
   *  @see #register(String,Object,int)  */
  public static final int SELECT_EVENT = 0x000004;
  /** Маска любого действия (нажатие кнопки, завершение ввода в текстовое поле  и проч)
   *  @see #register(String,Object,int) */
  public static final int ACTION_EVENT = 0x000008;
  /**  Получение фокуса.
   *  @see #register(String,Object,int)  */
  public static final int FOCUS_GAINED_EVENT = 0x000010;
  /**
   * Each mask is a single bit, doubling from TEXT_EVENT, so masks combine with | and the bit 2<<i
   * belongs to EVENT_NAMES[i]; TREE_ACTION_EVENT has no case in addListeners, so it attaches no
   * listener.
   */
  public static final int FOCUS_LOST_EVENT = 0x000020;
  public static final int KEY_EVENT = 0x000040;
  public static final int MOUSE_EVENT = 0x000080;
  public static final int WINDOW_CLOSING_EVENT = 0x000100;
  public static final int HOT_KEY_EVENT = 0x000200;
  public static final int WINDOW_DEACTIVATED_EVENT = 0x000400;
  public static final int WINDOW_OPENED_EVENT = 0x000800;
  public static final int TREE_EXPANDED_EVENT = 0x001000;
  public static final int TREE_ACTION_EVENT = 0x002000;
  public static final int DESELECT_EVENT = 0x004000;
  /**
   * Order matters: entry i is registered in EVENT_MASKS under TEXT_EVENT<<i, so "event-key" at
   * index 5 maps to 2<<5 = 64, equal to KEY_EVENT; a new name must sit at the position of its bit.
   */
  public static final String EVENT_NAMES[] = {
    "event-text",
    "event-select",
    "event-action",
    "event-focus-gained",
    "event-focus-lost",
    "event-key",
    "event-mouse",
    "event-window-closing",
    "hot-key",
    "event-window-deactivated",
    "event-window-opened",
    "event-tree-expanded",
    "event-tree-action",
    "event-deselect" };

  /**
   * Zero mask: passed to register it sets no bit, so the component is only named and gets no
   * listener; getEventMask("any") returns it.
   */
  public static final int ANY_EVENT = 0x000000;
  public static final String ANY_NAME = "any";
  /**
   * Maps each registered name to its component; a later register under the same name replaces the
   * entry. Hashtable rejects null, so name and component must be non-null.
   */
  private Hashtable componentsByName;
  /**
   * Reverse map from object to name; besides components it holds a text component's document and a
   * table, tree or list selection model, since those objects are the source of document and
   * selection events.
   */
  private Hashtable namesByComponent;
  private String name;
  /**
   * Action per action command, filled by putAction, read by getAction and replaced with an empty
   * map by clear.
   */
  private HashMap actions = new HashMap();

  /**
   * Lookup from lower-case event name to its mask, shared by all binders and filled once in the
   * static block below.
   */
  private static final HashMap EVENT_MASKS = new HashMap();

  static {
    // Names get consecutive bits starting at TEXT_EVENT, then two aliases and the zero-mask "any"
    // are added.
    for ( int i = 0; i < EVENT_NAMES.length; i++ )
      EVENT_MASKS.put( EVENT_NAMES[i], new Integer(TEXT_EVENT<<i));
    EVENT_MASKS.put( "action-event", new Integer(ACTION_EVENT) );
    EVENT_MASKS.put( "event-select-item", new Integer(SELECT_EVENT) );
    EVENT_MASKS.put( ANY_NAME, new Integer(ANY_EVENT) );
  }

  /**
   * Конструктор.
   * @param name   имя линкера.
   */
  public ComponentEventBinder( String name ) {
    componentsByName = new Hashtable();
    namesByComponent = new Hashtable();
    this.name = name;
  }
  /**
   * Прописывает объекту компонент, привязывая к нему
   * строковое имя и соответствующие события.
   * @param name  имя, которое будет передано
   *              методу-обработчику в качестве имени компонента, для которого
   *              прошло событие.
   * @param component компонент, события в котором
   *                  обслуживаются.
   * @param mask  сумма констант взаимодействия.
   */
  public void register( String name, Object component, int mask ) {
    // The name is first stored under the component itself; for text, table, tree and list
    // components a second key, the document or selection model, maps to the same name.
    componentsByName.put( name, component );
    namesByComponent.put( component, name );
    if ( component instanceof JTextComponent )
      namesByComponent.put( ((JTextComponent) component).getDocument(), name );
    else if ( component instanceof JTable )
      namesByComponent.put( ((JTable) component).getSelectionModel(), name );
    else if ( component instanceof JTree )
      namesByComponent.put( ((JTree) component).getSelectionModel(), name );
    else if ( component instanceof JList )
      namesByComponent.put( ((JList) component).getSelectionModel(), name );
    // Listeners are attached only to AWT components; a non-Component object, or mask -1 (what
    // getEventMask returns for an unknown name), is only entered in the maps.
    if ( component instanceof Component && mask != -1 )
      addListeners( (Component) component, mask );
  }
  /**
   * Привязывает объекту компонент, устанавливая соответствие
   * строкового имени и некоторых имен соответствующих ему событий по умолчанию.
   * @param name  имя, которое будет передано
   *              методу-обработчику в качестве имени компонента, для которого
   *              прошло событие.
   * @param component компонент, события в котором
   *                  обслуживаются.
   */
  public void register( String name, Object component ) {
    // Default for any type not matched below, e.g. a button gets only ACTION_EVENT.
    int mask = ACTION_EVENT;
    // JTextComponent is tested first, so text fields and areas get action, text and focus-lost
    // bits, which bind a key listener, a focus listener and, for a JTextField, an action listener.
    if ( component instanceof JTextComponent )
      mask =  ACTION_EVENT | TEXT_EVENT | FOCUS_LOST_EVENT;
    else if ( component instanceof JComboBox ||
      component instanceof JCheckBox ||
      component instanceof JRadioButton )
      mask = ACTION_EVENT | SELECT_EVENT;
    else if ( component instanceof JTable ) {
      // DESELECT_EVENT is added only for tables allowing multiple intervals: a single-selection
      // table gets 8|4|128 = 140, a multi-interval one 140|16384 = 16524.
      if ( ((JTable)component).getSelectionModel().getSelectionMode() !=
        ListSelectionModel.MULTIPLE_INTERVAL_SELECTION )
        mask = ACTION_EVENT | SELECT_EVENT | MOUSE_EVENT;
      else
        mask = ACTION_EVENT | SELECT_EVENT | MOUSE_EVENT | DESELECT_EVENT;
    }
    else if ( component instanceof JList ) {
      mask = SELECT_EVENT;
    }
    else if ( component instanceof JTree )
      mask = SELECT_EVENT | KEY_EVENT | MOUSE_EVENT | TREE_EXPANDED_EVENT;
    register( name, component, mask );
  }
  /**
   * Walks the 14 bits in EVENT_NAMES order; mask & (TEXT_EVENT<<i) is either zero, which matches
   * no case, or the bit itself, so each set bit selects one binding. For mask 8|2 a key listener
   * is bound at i=0 and an action listener at i=2.
   */
  private void addListeners( Component component, int mask ) {
    for ( int i = 0; i < EVENT_NAMES.length; i++ ) {
      switch ( mask & TEXT_EVENT<<i ) {
        case TEXT_EVENT:
          bindKeyListener(component);
          break;
        case SELECT_EVENT:
          bindSelectionListener( component );
          break;
        case DESELECT_EVENT:
          bindTableItemListener(component);
          break;
        case ACTION_EVENT:
          bindActionListener( component );
          break;
        case FOCUS_GAINED_EVENT:
        // Both focus bits share one listener; focusGained and focusLost decide which event fires,
        // and bindFocusListener skips a second add.
        case FOCUS_LOST_EVENT:
          bindFocusListener( component );
          break;
        // Key events on a tree are handled by keyPressed (Enter or Space on the selected node);
        // the focus listener only reaches text components.
        case KEY_EVENT:
          bindFocusListener( component );
          if ( component instanceof JTree )
            component.addKeyListener(this);
          break;
        // Only tables and trees get the mouse listener; bindFocusListener adds focus handling only
        // to text components.
        case MOUSE_EVENT:
          if ( component instanceof JTable )
            component.addMouseListener(this);
          else if ( component instanceof JTree )
            component.addMouseListener(this);
          bindFocusListener( component );
          break;
        // Hot keys share the key listener with TEXT_EVENT; the duplicate check in bindKeyListener
        // keeps a mask with both bits from adding it twice.
        case HOT_KEY_EVENT:
          bindKeyListener(component );
          break;
        case TREE_EXPANDED_EVENT:
          if ( component instanceof JTree ) {
            ((JTree)component).addTreeExpansionListener( this );
          }
          break;
        // Window bits need a Window: the cast throws ClassCastException for any other component.
        // As the last case it needs no break.
        case WINDOW_CLOSING_EVENT:
        case WINDOW_OPENED_EVENT:
        case WINDOW_DEACTIVATED_EVENT:
          ((Window)component).addWindowListener( this );
      }
    }
  }
  /**
   * Compares by identity with this binder, so another listener of the same type does not count.
   */
  private boolean hasListener( Component component, Class listenerType ) {
    EventListener[] listeners = component.getListeners( listenerType );
    for ( int i = 0; i < listeners.length; i++ )
      if ( listeners[i] == this )
        return true;
    return false;
  }
  /**
   * Only text components receive the key listener, and at most once.
   */
  private void bindKeyListener( Component component ) {
    if ( ! (component instanceof JTextComponent) ) return;
    if ( hasListener( component, KeyListener.class) ) return;
      ( (JTextComponent) component).addKeyListener( this );
  }
  /**
   * The type checks run in order and the first match wins; a tabbed pane gets a change listener,
   * which stateChanged turns into ACTION_EVENT.
   */
  private void bindActionListener( Component component ) {
    if ( hasListener( component, ActionListener.class) ) return;
    if ( component instanceof AbstractButton )
      ((AbstractButton)component).addActionListener( this );
    else if ( component instanceof ActionSource )
      ((ActionSource)component).addActionListener( this );
    else if ( component instanceof JTextField )
      ((JTextField)component).addActionListener( this );
    else if ( component instanceof JMenuItem ) {
      JMenuItem menuItem = (JMenuItem)component;
      if ( getAction( menuItem.getActionCommand() ) == null )
        menuItem.addActionListener( this );
    }
    else if ( component instanceof FormScrollPane )
      ( (FormScrollPane)component).addActionListener( this );
    else if ( component instanceof JTabbedPane )
      ( (JTabbedPane)component).addChangeListener( this );
  }
  /**
   * DESELECT_EVENT needs a component that is both a JTable and ItemSelectable; other components
   * get nothing here.
   */
  private void bindTableItemListener( Component component )  {
    if ( component instanceof JTable && component instanceof ItemSelectable ) {
      ((ItemSelectable)component).addItemListener( this );
    }
  }
  /**
   * Item-selectable components such as combo boxes, check boxes and radio buttons get an item
   * listener; trees and lists are listened to through their selection models, which is why
   * register maps those models to the name.
   */
  private void bindSelectionListener( Component component ) {
    if ( component instanceof ItemSelectable ) {
      ((ItemSelectable)component).addItemListener( this );
    }
    else if ( component instanceof JTree )
      ( (JTree)component).getSelectionModel().addTreeSelectionListener(this);
    else if ( component instanceof JList )
      ( (JList)component).getSelectionModel().addListSelectionListener(this);
  }
  /**
   * Focus listening applies only to text components, at most once each.
   */
  private void bindFocusListener( Component component ) {
    if ( ! (component instanceof JTextComponent) ) return;
    if ( hasListener( component, FocusListener.class) ) return;
    ( (JTextComponent) component).addFocusListener( this );
  }
  /**
   * Отдает объект компонента, привязанный к данному имени.
   * @param name  имя компонента
   * @return объект привязанного компонента.
   * @see #register(String,Object,int)
   */
  public Object getComponent(String name ) {
    return componentsByName.get( name );
  }
  /**
   * Отдает список всех компонентов, привязанных к этому линкеру.
   * @return перечисление привязанных компонентов.
   * @see #register(String,Object,int)
   */
  public Enumeration getComponents() {
    return componentsByName.elements();
  }
  /**
   * Отдает имя, привязанное к данному компоненту.
   * @param component привязанный компонент (или его документ/модель выделения).
   * @return имя привязанного компонента.
   * @see #register(String,Object,int)
   */
  public String nameOf( Object component ) {
    // Returns null for an object never registered, or for any object after clear; several
    // callbacks use that null to drop events.
    return (String) namesByComponent.get( component );
  }
  /**
   * Отдает имя линкера, заданное в конструкторе.
   * @return имя линкера.
   */
  public String getName() {
    return name;
  }
  /**
   * Возвращает действие по его имени.
   * @param actionCommand имя действия.
   * @return действие, для этого event'а
   */
  public Action getAction( String actionCommand ) {
    // Null when no action was stored for the command.
    return ( Action ) actions.get(actionCommand);
  }
  /**
   * Устанавливает соответствие между именем действия и самим действием.
   * @param actionCommand имя действия.
   * @param action        само действие.
   */
  public void putAction( String actionCommand, Action action ) {
    // A null command is ignored; a repeated command replaces the earlier action.
    if ( actionCommand != null ) actions.put( actionCommand, action );
  }
  // ItemListener
  public void itemStateChanged(ItemEvent e) {
    ItemSelectable selector = e.getItemSelectable();

    String name = nameOf(selector);
    if ( name == null ) return;
    if ( ( !(selector instanceof JComboBox) && !(selector instanceof JRadioButton) &&
            !(selector instanceof JTable) ) ||
      e.getStateChange() == ItemEvent.SELECTED ||
      e.getStateChange() == ItemEvent.DESELECTED )
    {
      // A deselect is forwarded only for tables: unchecking a check box returns here, while
      // checking it goes on.
      if ( ! ( selector instanceof JTable ) &&
        e.getStateChange() == ItemEvent.DESELECTED ) return;
      // Apart from combo boxes, item events raised off the event dispatch thread are dropped.
      if ( ( !(selector instanceof JComboBox ) &&
            !EventQueue.isDispatchThread() ) ) return;
      // SELECTED fires SELECT_EVENT; the only state left here, a table's DESELECTED, fires
      // DESELECT_EVENT.
      if ( e.getStateChange() == ItemEvent.SELECTED ) {
        HotkeyManager.getInstance().fireAction( SELECT_EVENT, name, this);
      }
      else {
        HotkeyManager.getInstance().fireAction( DESELECT_EVENT, name, this);
      }
      return;
    }
  }
  // ActionListener
  public void actionPerformed(ActionEvent e) {
    // Sources with no registered name are ignored.
    if ( nameOf(e.getSource() ) == null ) return;
    HotkeyManager.getInstance().fireAction( ACTION_EVENT, nameOf(e.getSource() ), this);
  }
  // FocusListener
  public void focusGained(FocusEvent e) {
    if ( nameOf(e.getSource() ) == null ) return;
    HotkeyManager.getInstance().fireAction( FOCUS_GAINED_EVENT, nameOf(e.getSource() ), this);
  }
  public void focusLost(FocusEvent e) {
    if ( nameOf(e.getSource() ) == null ) return;
    HotkeyManager.getInstance().fireAction( FOCUS_LOST_EVENT, nameOf(e.getSource() ), this);
  }
  // KeyListener
  public void keyTyped(KeyEvent e) {
    Object source = e.getSource();
    if ( e.getSource() instanceof JTextComponent ) {
      // The cut and paste characters are control characters, so they are tested before the rule
      // that ignores action keys, other control characters up to 31 and DEL (127); every other
      // typed character also queues a TextChangeNotifier.
      char key = e.getKeyChar();
      // Ctrl+X
      if ( key == 24 ) {
        // invokeLater runs the notifier after this key event has been fully dispatched, by which
        // time the component has applied the edit to its text.
        SwingUtilities.invokeLater(
          new TextChangeNotifier( this, (JTextComponent) source ) );
      }
      // Ctrl+V
      else if ( key ==  22 ) {
        SwingUtilities.invokeLater(
          new TextChangeNotifier( this, (JTextComponent) source ) );
      }
      else if ( e.isActionKey() ||
        key <= 31 || key == 127 )
        return;
      else
        SwingUtilities.invokeLater(
          new TextChangeNotifier( this, (JTextComponent) source ) );
    }
  }
  public void keyPressed(KeyEvent e) {
    Component component = (Component)e.getSource();
    if ( component instanceof JTextComponent ) {
      JTextComponent textComponent = (JTextComponent)component;
      switch ( e.getKeyCode() ) {
        // Deletions produce no printable typed character, so they are caught here by key code.
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_DELETE:
        case KeyEvent.VK_CLEAR:
          SwingUtilities.invokeLater(
            new TextChangeNotifier( this, textComponent ) );
      }
    }
    else if ( component instanceof JTree ) {
      // Enter or Space on a tree runs the selected node like a double-click does; nodes must be
      // DefaultMutableTreeNode objects holding a LabeledItem, or the casts throw
      // ClassCastException.
      if ( e.getKeyCode() == KeyEvent.VK_ENTER ||
        e.getKeyCode() == KeyEvent.VK_SPACE ) {
        JTree tree = ((JTree)component);
        Object selectedNode = tree.getLastSelectedPathComponent();
        // Nothing happens when no node is selected.
        if ( selectedNode != null )
          dispatchNodeAction( (LabeledItem)((DefaultMutableTreeNode)
            selectedNode).getUserObject() );
      }
    }
  }
  public void keyReleased(KeyEvent e) {
  }

  // MouseListener
  public void mouseClicked(MouseEvent e)  {
    // A click count of 2 or more fires ACTION_EVENT; with mousePressed, the first press of a
    // double-click fires MOUSE_EVENT, while the second press and the first click fire nothing.
    if ( e.getClickCount() > 1 ) dispatchMouseEvent( ACTION_EVENT, e );
  }
  public void mousePressed(MouseEvent e)   {
    if ( e.getClickCount() < 2 ) dispatchMouseEvent(MOUSE_EVENT, e );
  }
  private void dispatchMouseEvent( int eventMask, MouseEvent e ) {
    Component component = (Component)e.getSource();
    if ( component instanceof JTable ) {
      JTable table = (JTable)component;
      Point point = e.getPoint();
      int column = table.columnAtPoint( point );
      String columnId = null;
      // A point right of the last column gives -1 and fires nothing. Otherwise the name sent is
      // the column identifier, '#', and the table's name, e.g. identifier "price" on table
      // "orders" gives "price#orders".
      if ( column != -1 ) {
        TableColumn tableColumn = table.getColumnModel().getColumn( column );
        columnId = tableColumn.getIdentifier().toString();
        HotkeyManager.getInstance().fireAction(
          eventMask, columnId + '#' + nameOf(component), this);
      }
    }
    else if ( e.isPopupTrigger() && component instanceof JLabel ) {
        // A popup trigger on a label shows the label's own popup menu, if it has one, at the mouse
        // position.
        JPopupMenu contextMenu = ((JLabel)component).getComponentPopupMenu();
        if ( contextMenu != null )
            contextMenu.show(
                e.getComponent(), e.getX(), e.getY() );
    }
    else if ( component instanceof JTree && eventMask == ACTION_EVENT ) {
      JTree tree = ((JTree)component);
      // A click below the last row has no row (-1) and is ignored, so getPathForLocation is only
      // called where a path exists.
      if ( tree.getRowForLocation( e.getX(), e.getY() ) == -1 ) return;
      dispatchNodeAction( (LabeledItem)((DefaultMutableTreeNode)
        tree.getPathForLocation( e.getX(), e.getY() ).
        getLastPathComponent()).getUserObject() );
    }
  }

  /**
   * Popup triggers are also checked on release, since on some platforms isPopupTrigger is true
   * only for the release event.
   */
  public void mouseReleased(MouseEvent e) {
    Object source = e.getSource() ;
    if ( e.isPopupTrigger()) {
      if ( source instanceof JLabel ) {
        JPopupMenu contextMenu = ((JLabel)source).getComponentPopupMenu();
        if ( contextMenu != null )
          contextMenu.show(
            e.getComponent(), e.getX(), e.getY() );
      }
    }
  }
  public void mouseEntered(MouseEvent e)  {
  }
  public void mouseExited(MouseEvent e)   {
  }
  // MouseMotionListener
  public void mouseDragged(MouseEvent e)  {
  }
  public void mouseMoved(MouseEvent e)    {
  }
  // TextListener
  public void textValueChanged( TextEvent e ) {
    HotkeyManager.getInstance().fireAction( TEXT_EVENT, nameOf(e.getSource() ), this);
  }
  // WindowListener
  public void windowOpened(WindowEvent e)  {
    // Of the window callbacks only opened, closing and deactivated fire events, each under the
    // name the window was registered with.
    HotkeyManager.getInstance().fireAction( WINDOW_OPENED_EVENT, nameOf(e.getSource() ), this);
  }
  public void windowClosing(WindowEvent e) {
    HotkeyManager.getInstance().fireAction( WINDOW_CLOSING_EVENT, nameOf(e.getSource() ), this);
  }
  public void windowClosed(WindowEvent e) {
  }
  public void windowIconified(WindowEvent e)  {
  }
  public void windowDeiconified(WindowEvent e) {
  }
  public void windowActivated(WindowEvent e) {
  }
  public void windowDeactivated(WindowEvent e)  {
    HotkeyManager.getInstance().fireAction(
      WINDOW_DEACTIVATED_EVENT, nameOf(e.getSource() ), this);
  }
  // DocumentListener
  public void changedUpdate(DocumentEvent e)  {
  }
  public void insertUpdate(DocumentEvent e)  {
    // Document events come from the document, so the name is found through the extra key register
    // stored for a text component's document; insertion and removal both fire TEXT_EVENT, while
    // changedUpdate fires nothing.
    HotkeyManager.getInstance().fireAction( TEXT_EVENT, nameOf(e.getDocument() ), this);
  }
  public void removeUpdate(DocumentEvent e)  {
    HotkeyManager.getInstance().fireAction( TEXT_EVENT, nameOf(e.getDocument() ), this);
  }
  // TreeSelectionListener
  public void valueChanged(TreeSelectionEvent e) {
    // The source is the tree's selection model, which register maps to the tree's name; events
    // whose first path was removed rather than added are ignored.
    if ( nameOf(e.getSource() ) == null || ! e.isAddedPath() ) return;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
      e.getPath().getLastPathComponent();
    // The node's LabeledItem value must be a String; it is queued on the event dispatch thread as
    // an ExecTask with this binder.
    LabeledItem item = (LabeledItem)node.getUserObject();
    String query = (String)item.getValue();
    SwingUtilities.invokeLater(new ExecTask(this, query, this));
  }
  // ListSelectionListener
  public void valueChanged(ListSelectionEvent e) {
    // List selection is handled only on the event dispatch thread, and only once the user has
    // finished adjusting.
    if ( ! EventQueue.isDispatchThread() ) return;
    String name = nameOf(e.getSource());
    if ( name == null || e.getValueIsAdjusting() ) return;
    // The name leads back to the component registered under it, which must be a JList.
    JList list = (JList)getComponent( name );
    // если ничего не выбрано
    if ( list.getSelectedIndex() == -1 ) return;
    int startIdx = e.getFirstIndex();
    int endIdx = e.getLastIndex();
    // SELECT_EVENT fires once for each selected index in the changed range: first 2, last 5 with
    // rows 3 and 4 selected fires it twice with the same name.
    for ( int i = startIdx; i <= endIdx; i++ ) {
      if ( list.isSelectedIndex(i) )
        HotkeyManager.getInstance().fireAction( SELECT_EVENT, name, this);
    }
  }

  /**
   * Наступление события на табулированной панели.
   * @param e событие смены состояния.
   */
  public void stateChanged(ChangeEvent e) {
    // Tab changes on a registered JTabbedPane are reported as ACTION_EVENT.
    if ( nameOf(e.getSource() ) == null ) return;
    HotkeyManager.getInstance().fireAction( ACTION_EVENT, nameOf(e.getSource() ), this);
  }

  // TreeExpansionListener
  public void treeExpanded(TreeExpansionEvent e) {
    if ( nameOf(e.getSource() ) == null )
        return;
    // The name sent is the row of the expanded node, not the tree's name: expanding the node shown
    // at row 3 fires TREE_EXPANDED_EVENT with "3".
    int nodeId = ((JTree)e.getSource()).getRowForPath( e.getPath() );
    HotkeyManager.getInstance().fireAction(
      TREE_EXPANDED_EVENT, String.valueOf(nodeId), this);
  }
  public void treeCollapsed(TreeExpansionEvent e) {
  }

  public void clear() {
    // Walks every key of namesByComponent, documents and selection models included, removing this
    // binder from each listener type the key's class supports; removing a listener that was never
    // added does nothing.
    for ( Enumeration el = namesByComponent.keys(); el.hasMoreElements(); ) {
      Object component = el.nextElement();
      if ( component instanceof JTextArea )
        ((JTextArea)component).getDocument().removeDocumentListener(this);
      // A combo box is handled before the general ItemSelectable case; tree selection models
      // stored by register lose the tree selection listener.
      if ( component instanceof JComboBox )
        ((JComboBox)component).removeItemListener( this );
      else if ( component instanceof ItemSelectable )
        ((ItemSelectable)component).removeItemListener( this );
      else if ( component instanceof TreeSelectionModel )
        ((TreeSelectionModel)component).removeTreeSelectionListener(this);
      if ( component instanceof AbstractButton )
        ((AbstractButton)component).removeActionListener( this );
      if ( component instanceof JTree || component instanceof JTable )
        ((JComponent)component).removeMouseListener(this);
      if ( component instanceof ActionSource )
        ((ActionSource)component).removeActionListener( this );
      if ( component instanceof JTextField )
        ((JTextField)component).removeActionListener( this );
      if ( component instanceof JMenuItem )
        ((JMenuItem)component).removeActionListener( this );
      if ( component instanceof FormScrollPane )
        ( (FormScrollPane)component).removeActionListener( this );
      if ( component instanceof JTabbedPane )
        ( (JTabbedPane)component).removeChangeListener( this );
      if ( component instanceof Window )
        ((Window)component).removeWindowListener( this );
      // Focus and key listeners are removed from every AWT component, whatever mask it was
      // registered with.
      if ( component instanceof Component ){
        ((Component)component).removeFocusListener( this );
        ((Component)component).removeKeyListener( this );
      }
    }
    // Fresh maps leave the binder empty but keep its name, so components can be registered again.
    actions = new HashMap();
    namesByComponent = new Hashtable();
    componentsByName = new Hashtable();
  }

  /**
   * Возвращает битовую маску события по строковому имени.
   * Например, getEventMask("event-action") вернет 8
   * @param eventName событие для маски.
   * @return возвращает -1, если не найдено
   */
  public static int getEventMask( String eventName ) {
    // Lower-casing makes lookup case-insensitive, e.g. "Event-Action" gives 8, so eventName must
    // be non-null; the aliases "action-event" and "event-select-item" give 8 and 4, and "any"
    // gives 0.
    eventName = eventName.toLowerCase();
    Integer retVal = ( Integer ) EVENT_MASKS.get( eventName );
    // Unknown names give -1, which register(name, component, -1) takes as attaching no listeners.
    if ( retVal == null )
      return -1;
    return retVal.intValue();
  }

  private void dispatchNodeAction( LabeledItem item ) {
    // The item's value must be a String; it is queued as an ExecuteTask on the event dispatch
    // thread, so the calling key or mouse handler returns before it runs.
    String query = (String)item.getValue();
    SwingUtilities.invokeLater(
      new ExecuteTask( this, query, this ));
  }

}
