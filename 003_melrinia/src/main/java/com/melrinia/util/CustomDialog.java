/*
 * Builds a dialog from an XML definition and a list of button specs, and uses interpreter
 * functions to fill it in, react to its actions and clean up after it. The showDialog overloads
 * fill in defaults and end in one that constructs an instance, calls createDialog and then
 * showModal, and returns the result field. newDialog returns an unshown instance, so its caller
 * must call createDialog before showModal, because showModal uses the dialog field. Button and
 * table events reach execute: CANCEL closes, other ids go to the handler function, OK closes, and
 * a handler that returns INVALID_DATA keeps the dialog open. closeDialog runs the dispose
 * function, unregisters hotkeys, disposes the window, clears the form and releases any modal
 * group.
 */
package com.melrinia.util;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.DocumentEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public final class CustomDialog extends AbstractTask
{
  /**
   * Post-incremented by nextId on each construction, so instances get ids "0", "1", "2" and so on.
   */
  private static int idCounter = 0;
  /**
   * Supplies the localized "select" and "close" labels read by buildButtons.
   */
  private static com.melrinia.util.ResourceManager messages = com.melrinia.util.ResourceManager.getInstance();

  /**
   * Binder created in buildPanel; it maps ids to components and also holds this instance under
   * "CUSTOM_DIALOG".
   */
  protected ComponentEventBinder form;
  protected String initFunction;
  protected Object initArgument;
  protected String handlerFunction;
  /**
   * When set, closeDialog calls it with ("CUSTOM_DIALOG", form) before the window is disposed.
   */
  private String disposeFunction;
  protected JDialog dialog;

  protected JPanel contentPanel;
  /**
   * Value handed back by showDialog, set by execute from the handler's return or by finishDialog.
   */
  protected Object result;
  /**
   * When true, an action whose id names a DocumentTable in the form closes the dialog.
   */
  protected boolean closeOnTableSelect;
  protected boolean modal;
  /**
   * When non-null, the JDialog is created non-modal and joins this group in AppContext2, which
   * handles the blocking instead.
   */
  protected String modalGroup;
  /**
   * Takes precedence over the definition's focus_owner_id attribute in applyFocus.
   */
  private String focusOwnerId;

  private XmlElement attributes;

  private CustomDialog
  (
    XmlElement attributes,
    String initFunction,
    Object initArgument,
    String handlerFunction,
    Vector buttons,
    boolean modal,
    boolean closeOnTableSelect
  ) throws InterpreterException
  {
    // Delegates with a null modal group, so the modal flag alone decides modality.
    this(attributes, initFunction, initArgument, handlerFunction, buttons, modal, null, closeOnTableSelect);
  }

  private CustomDialog
  (
    XmlElement attributes,
    String initFunction,
    Object initArgument,
    String handlerFunction,
    Vector buttons,
    boolean modal,
    String modalGroup,
    boolean closeOnTableSelect
  ) throws InterpreterException
  {
    String id = nextId();
    // The same id is used for the task name, the event name and the binder built in buildPanel.
    // For example, id "0" gives name "CDEH0", binder id "A0" and event "any@A0".
    name = "CDEH" + id;
    eventsMask = 8;
    eventNames = new String[]{"any@A" + id};

    String localeName = AppContext2.getInstance().getLocaleCode();
    // Loads the locale's resource file, for example "rc/CustomDialog_de.properties" for locale
    // code "de".
    com.melrinia.util.ResourceManager.getInstance().loadResource( CustomDialog.class, "cd", "rc/CustomDialog_" + localeName + ".properties" );
    // Registers this task for hotkeys; closeDialog removes it again.
    HotkeyManager.getInstance().addAction(this);

    this.initFunction = initFunction;
    this.modal = modal;
    this.closeOnTableSelect = closeOnTableSelect;
    this.modalGroup = modalGroup;
    this.initArgument = initArgument;
    this.handlerFunction = handlerFunction;
    this.attributes = attributes;

    try
    {
      // Runs before the init function because it creates the form that the init function receives.
      contentPanel = buildPanel(attributes, id, buttons);

      if(initFunction != null)
        callFunction(initFunction, new Object[]{form, initArgument});
    }
    catch(InterpreterException ex)
    {
      ex.printStackTrace();
      throw ex;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // Runs after the init function, so any result set while initializing is discarded.
    result = null;
  }

  /**
   * If the parent is a DocumentEditor that is not active, the application's active window becomes
   * the owner. The owning window is then resolved from the component.
   */
  public JDialog createDialog(Component relWindow, String title, int width, int height, boolean isResizable)
  {
    if(
         relWindow instanceof DocumentEditor
      && !((DocumentEditor)relWindow).isActive()
      )
      relWindow = AppContext2.getInstance().getActiveWindow();

    Window wnd = relWindow == null? null : ComponentUtils.getWindowOf(relWindow);

    return createWindowDialog(wnd, title, width, height, isResizable);
  }
  private JDialog createWindowDialog(Window wnd, String title, int width, int height, boolean isResizable)
  {
    // With no owner, or one that is not active, the dialog is attached to the document frame.
    if(wnd == null || !wnd.isActive())
      wnd = AppContext2.getInstance().getDocumentFrame();

    boolean isModal = modalGroup == null? modal : false;

    // Any owner that is not a Frame is cast to Dialog.
    dialog = wnd instanceof Frame
           ? new JDialog((Frame)wnd, title, isModal)
           : new JDialog((Dialog)wnd, title, isModal);

    dialog.addWindowListener( new WindowCloseListener(this) );
    dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
    // Packs first so that -1 can keep the preferred size. For example, width -1 and height 300
    // keep the packed width and force the height to 300.
    dialog.pack();
    dialog.setResizable(isResizable);
    Dimension size = new Dimension(width == -1? dialog.getWidth() : width,
                                   height == -1? dialog.getHeight() : height);
    dialog.setSize(size);

    if(modalGroup != null)
    {
      AppContext2.getInstance().addWindowToGroup(modalGroup, dialog);
    }

    dialog.setFocusTraversalPolicy( new EditableFocusTraversalPolicy() );

    return dialog;
  }

  /**
   * Lays out a GridBag panel with the UI component built from the definition stretched across the
   * full row. When there are buttons, a right-aligned row of them goes underneath. Each call
   * replaces the form field with a new binder.
   */
  public JPanel buildPanel(XmlElement attributes, String id, Vector buttons)
  {
    JPanel resultPanel = new JPanel();
    com.melrinia.util.ResourceManager i = ResourceManager.getInstance();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    resultPanel.setLayout(layout);

    form = new ComponentEventBinder("A" + id);
    // Lets finishDialog recover this instance from nothing more than the form.
    form.register("CUSTOM_DIALOG", this, ComponentEventBinder.WINDOW_CLOSING_EVENT);

    JComponent tableObject = UiBuilder.buildComponent(attributes, form);

    constraints.fill = constraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridwidth = constraints.REMAINDER;
    layout.setConstraints(tableObject, constraints);

    resultPanel.add(tableObject);

    // The buttons vector must not be null; an empty one leaves out the button row.
    if(!buttons.isEmpty())
    {
      JPanel buttonsPanel = new JPanel( new FlowLayout(FlowLayout.RIGHT) );

      for(int j = 0; j < buttons.size(); j++)
      {
        // Each element must be a Properties instance, as buildButtons produces.
        JButton button = createButton( (Properties)buttons.elementAt(j), i );


        buttonsPanel.add(button);
      }

      // Has no fill and no vertical weight, so the button row keeps its preferred height and sits
      // at the east edge.
      GridBagConstraints buttonConst = new GridBagConstraints();
      buttonConst.weightx = 1.0;
      buttonConst.anchor = GridBagConstraints.EAST;

      buttonConst.gridwidth = constraints.REMAINDER;
      layout.setConstraints(buttonsPanel, buttonConst);

      resultPanel.add(buttonsPanel);
    }

    return resultPanel;
  }

  public Component findComponent(String id)
  {
    return (Component)form.getComponent( id );
  }

  /**
   * Buttons whose spec has an "action" property get a BrowserActionListener. The others are
   * registered in the form under their id with flag 8, so their events travel through the binder.
   * The "icon" and "type" properties are not read here.
   */
  public JButton createButton(Properties attr, ResourceManager i)
  {
    JButton button = new JButton();

    button.setText( attr.getProperty("text") );
    button.setName( attr.getProperty("id") );
    button.setFont( button.getFont().deriveFont( Font.PLAIN ) );

    if( attr.getProperty("action") != null )
      button.addActionListener( new BrowserActionListener(this, attr) );
    else
      form.register( attr.getProperty("id"), button, 8 );

    return button;
  }

  /**
   * Splits a "module.function" name at the first dot. For example, "documentBrowser.handleError"
   * resolves module "documentBrowser" and calls "handleError"; a name without a dot uses a null
   * module. A null parms gives an empty argument vector.
   */
  final Object callFunction(String fname, Object[] parms) throws InterpreterException
  {
    AttributeStore2 module = null;
    LispInterpreter interp = LispInterpreter.getInstance();

    if(fname.indexOf(".") != -1)
    {
      module = interp.getModule( fname.substring(0, fname.indexOf(".")) );
      fname = fname.substring(fname.indexOf(".")+1);
    }

    Vector prms = new Vector();
    if(parms != null)
    {
      for(int i = 0; i < parms.length; i++)
        prms.addElement(parms[i]);
    }

    return LispInterpreter.getInstance().callFunction(fname, prms, module);
  }

  public void setFocusOwnerId(String id)
  {
    this.focusOwnerId = id;
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName)
    throws InterpreterException
  {
    // By default the size comes from packing (-1 by -1) and the dialog is not resizable. The chain
    // further down adds closeOnSelect, modal and closeOnTableSelect, all true.
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, -1, -1, false);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName, boolean isResizable)
    throws InterpreterException
  {
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, -1, -1, isResizable);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName, int width, int height, boolean isResizable)
    throws InterpreterException
  {
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, width, height, isResizable, true);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName, int width, int height, boolean isResizable, boolean closeOnSelect)
    throws InterpreterException
  {
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, width, height, isResizable, closeOnSelect, true);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName, int width, int height, boolean isResizable, boolean closeOnSelect, boolean isModal)
    throws InterpreterException
  {
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, width, height, isResizable, closeOnSelect, isModal, true);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef,
                       String initFName, Object parameter, String onCommandFName, int width, int height, boolean isResizable, boolean closeOnSelect, boolean isModal, boolean closeOnTableSelect)
    throws InterpreterException
  {
    String localeName = AppContext2.getInstance().getLocaleCode();
    // Loads the resources before buildButtons, because buildButtons reads its labels through
    // messages.
    com.melrinia.util.ResourceManager.getInstance().loadResource( CustomDialog.class, "cd", "rc/CustomDialog_" + localeName + ".properties" );

    Vector buttons = buildButtons(closeOnSelect);

    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, width, height, isResizable, buttons, isModal, closeOnTableSelect);
  }

  /**
   * Returns two specs, OK ("select") then CANCEL ("close"), when closeOnSelect is true, and only
   * CANCEL otherwise. Both carry an "action", so createButton wires them to BrowserActionListener.
   */
  public static Vector buildButtons(boolean closeOnSelect)
  {
    Vector buttons = new Vector();

    if (closeOnSelect)
    {
      Properties attr = new Properties();
      attr.put( "id", "OK" );
      attr.put( "text", messages.getString("select") );
      attr.put( "icon", "icon." + "ok" );
      attr.put( "action", "OK" );
      attr.put( "type", "DEFAULT" );
      buttons.addElement( attr );
    }
    Properties attr = new Properties();
    attr.put( "id", "CANCEL" );
    attr.put( "text", messages.getString("close") );
    attr.put( "icon", "icon." + "exit" );
    attr.put( "action", "CANCEL" );
    buttons.addElement( attr );

    return buttons;
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef, String initFName,
           Object parameter, String onCommandFName, int width, int height, boolean isResizable, Vector buttons)
    throws InterpreterException
  {
    return showDialog(parent, title, dialogDef, initFName, parameter, onCommandFName, width, height, isResizable, buttons, true, true);
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef, String initFName,
           Object parameter, String onCommandFName, int width, int height, boolean isResizable, Vector buttons, boolean isModal, boolean closeOnTableSelect)
    throws InterpreterException
  {
    // For a modal dialog show blocks until the window is hidden, so result holds the final value.
    // Without modality it returns at once and result is usually still null.
    CustomDialog dlg = new CustomDialog(dialogDef, initFName, parameter, onCommandFName, buttons, isModal, closeOnTableSelect);

    dlg.createDialog(parent, title, width, height, isResizable);
    dlg.showModal();

    return dlg.result;
  }

  public static Object showDialog(Component parent, String title, XmlElement dialogDef, String initFName,
           Object parameter, String onCommandFName, int width, int height, boolean isResizable, Vector buttons, boolean isModal, boolean closeOnTableSelect, String tableId)
    throws InterpreterException
  {
    CustomDialog dlg = new CustomDialog(dialogDef, initFName, parameter, onCommandFName, buttons, isModal, closeOnTableSelect);

    dlg.createDialog(parent, title, width, height, isResizable);

    // tableId must name a DocumentTable in the form. The listener is attached before showModal
    // because a modal show blocks.
    com.melrinia.swing.table.DocumentTable table = (com.melrinia.swing.table.DocumentTable)dlg.form.getComponent(tableId);

    table.addMouseListener(new ColumnClickListener(dlg, tableId));


    dlg.showModal();

    return dlg.result;
  }


  public static Object showDialog(Component parent, XmlElement dialogDef, Vector buttons,
                       String initFName, Object parameter, String onCommandFName, String dispFName)
    throws InterpreterException
  {
    // Every setting comes from attributes of the definition. isModal and isResizable default to
    // true, isTableDialog defaults to false and becomes closeOnTableSelect, the title defaults to
    // "", and size to -1 by -1 (packed).
    boolean isModal = dialogDef.getBooleanAttribute("isModal", "true", "false", true);
    String modalGroup = dialogDef.getAttribute("modalGroup", null);
    boolean isResizable = dialogDef.getBooleanAttribute("isResizable", "true", "false", true);
    boolean isTable = dialogDef.getBooleanAttribute("isTableDialog", "true", "false", false);

    String title = dialogDef.getAttribute("title", "");

    int width = dialogDef.getIntAttribute("width", -1);
    int height = dialogDef.getIntAttribute("height", -1);

    CustomDialog dlg = new CustomDialog(dialogDef, initFName, parameter, onCommandFName, buttons, isModal, modalGroup, isTable);

    dlg.createDialog(parent, title, width, height, isResizable);
    dlg.setDisposeFunction(dispFName);

    dlg.showModal();

    return dlg.result;
  }

  /**
   * Returns the dialog without creating or showing its window.
   */
  public static CustomDialog newDialog(
      XmlElement dialogDef, String initFName, Object parameter, String onCommandFName, Vector buttons, boolean isModal, String modalGroup, boolean closeOnSelect
      ) throws InterpreterException
  {
    return new CustomDialog(dialogDef, initFName, parameter, onCommandFName, buttons, isModal, modalGroup, closeOnSelect);
  }

  public static CustomDialog newDialog(
      XmlElement dialogDef, String initFName, Object parameter, String onCommandFName, Vector buttons, boolean isModal, boolean closeOnSelect
      ) throws InterpreterException
  {
    return newDialog(dialogDef, initFName, parameter, onCommandFName, buttons, isModal, null, closeOnSelect);
  }

  public static CustomDialog newDialog(XmlElement dialogDef, String initFName, Object parameter, String onCommandFName, boolean includeOkBtn, boolean isModal, boolean closeOnSelect)
    throws InterpreterException
  {
    return newDialog(dialogDef, initFName, parameter, onCommandFName, buildButtons(includeOkBtn), isModal, null, closeOnSelect);
  }

  /**
   * Sets the background and position and applies focus before show. A modal dialog in a modal
   * group also has its group's windows enabled.
   */
  public Object showModal()
  {
    dialog.setBackground( AppConfig.getCurrent().getControl() );
    ComponentUtils.placeWindow(dialog);

    if(modalGroup != null && modal)
    {
      AppContext2.getInstance().enableGroupWindows(modalGroup);
    }

    applyFocus(attributes);
    dialog.show();

    return result;
  }

  public void setDisposeFunction(String fname)
  {
    disposeFunction = fname;
  }

  /**
   * Errors from the dispose function are printed and ignored, so closing still goes ahead. Hotkeys
   * are removed even when no window was ever created.
   */
  final void closeDialog()
  {
    if(disposeFunction != null)
    {
      try
      {
        callFunction(disposeFunction, new Object[]{"CUSTOM_DIALOG", form} );
      }
      catch(Throwable ie)
      {
        ie.printStackTrace();
      }
    }

    HotkeyManager.getInstance().removeAction(this);
    if (dialog == null) return;
    dialog.setVisible(false);
    dialog.dispose();
    form.clear();

    // Re-enables every window and drops the dialog from its group.
    if(modalGroup != null)
    {
      AppContext2.getInstance().enableAllWindows();
      AppContext2.getInstance().removeWindowFromGroup(modalGroup, dialog);
    }
  }

  /**
   * The form must come from buildPanel, since the instance is looked up under "CUSTOM_DIALOG".
   */
  public static void finishDialog(ComponentEventBinder form, Object returnVal)
  {
    CustomDialog thiz = (CustomDialog)form.getComponent("CUSTOM_DIALOG");
    thiz.result = returnVal;

    thiz.closeDialog();
  }

  @Override
  public synchronized void execute(String actionID, ComponentEventBinder form)
  {
    if("CANCEL".equals(actionID))
    {
      closeDialog();
      return;
    }

    try
    {
      // Without a handler, result keeps its previous value.
      if(handlerFunction != null)
        result = callFunction(handlerFunction, new Object[]{actionID, form} );

      // the handler keeps the dialog open by returning INVALID_DATA
      if(result instanceof ExprValue  &&  "INVALID_DATA".equals( ((ExprValue)result).resolveValue(null, null) ))
      {
        result = null;
        return;
      }
    }
    catch(Throwable ie)
    {
      // After a failure result is cleared and the error goes to documentBrowser.handleError. The
      // close checks below still run, so an OK action closes even after an error.
      result = null;

      try
      {
        callFunction("documentBrowser.handleError",new Object[]{ie});
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
      ie.printStackTrace();
    }

    // Applies to any action id naming a DocumentTable, for example a selection made in the table.
    if(closeOnTableSelect
       && (form.getComponent(actionID) instanceof com.melrinia.swing.table.DocumentTable) )
    {
      closeDialog();
    }

    if( "OK".equals(actionID) )
      closeDialog();
  }

  private static String nextId()
  {
    return Integer.toString(idCounter++);
  }

  public Dialog getDialog()
  {
    return dialog;
  }

  public void repack()
  {
    if (dialog != null)
    {
      dialog.pack();
    }
  }

  /**
   * An explicit focusOwnerId wins over the "focus_owner_id" attribute. A missing id, an unknown
   * component or a component that is not a JComponent leaves focus unchanged.
   */
  private void applyFocus(XmlElement atts)
  {
    String id = null;

    if (focusOwnerId == null)
    {
      if (atts == null)
      {
        return;
      }

      id = atts.getAttribute("focus_owner_id");
    }
    else
    {
      id = focusOwnerId;
    }

    if (id == null)
    {
      return;
    }

    Object cmp = form.getComponent( id );

    if (cmp == null)
    {
      return;
    }

    if (cmp instanceof JComponent)
    {
      ((JComponent)cmp).requestFocus();
    }
  }
}
