/*
 * Builds and runs script-driven Swing dialogs: the static show/create entry points construct a
 * CustomDialog, which builds its component tree from an XmlElement, runs an optional init
 * function, and wraps the panel in a JDialog. Button clicks, the Escape event and the window X
 * button all funnel into closeDialog, and handler results decide whether the dialog closes and
 * what the caller gets back. Script functions are named "module.function" and go through
 * invokeFunction. The order of calls matters: construct, then createDialog, then show(). For a
 * modal dialog, show() blocks until closeDialog disposes the window, and the caller then reads
 * result.
 */
package com.melrinia.harver.comps;

import com.melrinia.ui.ComponentAlignment;
import com.melrinia.util.ComponentEventBinder;
import com.melrinia.ui.ComponentUtils;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.DialogContext;
import com.melrinia.ui.DialogRegistry;
import com.melrinia.ui.DocumentEditor;
import com.melrinia.ui.EventRegistration;
import com.melrinia.ui.FunctionException;
import com.melrinia.ui.GuiHelper;
import com.melrinia.applet.BufferedTable;
import com.melrinia.ui.ResourceManager;
import com.melrinia.ui.ScreenBuilder;
import com.melrinia.ui.ScriptModules;
import com.melrinia.util.AppConfig;
import com.melrinia.util.XmlElement;
import com.melrinia.ui.FunctionInvoker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

public class CustomDialog
  extends EventRegistration
{
  /**
   * Binder holding every named component of this dialog, created in createPane with prefix "A"
   * plus the instance id; the dialog itself is registered in it under "CUSTOM_DIALOG".
   */
  ComponentEventBinder components;
  String actionHandler;
  private String closingHandler;
  private JDialog dialog;
  private JPanel contentPanel;
  /**
   * Value handed back by show(); set by the action handler or close(ctx, result), and cleared to
   * null on handler failure, "INVALID_DATA", or closing with the X button.
   */
  Object result;
  private boolean closeOnButton;
  private boolean modal;
  private String modalGroup;
  private XmlElement config;
  private boolean closeOnEscape = true;
  boolean closeOnXButton = true;
  /**
   * Shared by all dialogs: saved when any dialog closes and applied to the next dialog built, so
   * the keyboard input method carries over between dialogs.
   */
  private static Locale savedInputLocale;
  /**
   * Incremented without synchronization; ids run "0", "1", … and tie together the handler name,
   * event name and binder prefix of one instance.
   */
  private static int instanceCounter = 0;
  
  private CustomDialog(XmlElement config, String initFunction, Object initData, String actionHandler, Vector buttons, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    this(config, initFunction, initData, actionHandler, buttons, modal, null, closeOnButton);
  }
  
  /**
   * Example: with instance id "3", the handler is named "CDEH3", listens for "any@A3" and
   * "Escape", and its binder prefix is "A3".
   */
  private CustomDialog(XmlElement config, String initFunction, Object initData, String actionHandler, Vector buttons, boolean modal, String modalGroup, boolean closeOnButton)
    throws FunctionException
  {
    setLocked(true);
    

    String instanceId = nextInstanceId();
    this.name = ("CDEH" + instanceId);
    this.eventsMask = 8;
    this.eventNames = new String[] {
      "any@A" + instanceId, 
      "Escape" };
    
    String locCode = AppContext2.getInstance().getLocaleCode();
    // Loads the "cd" resource bundle for the current locale code; createDefaultButtons reads its
    // "select" and "close" labels.
    ResourceManager.getInstance().addBundle("cd", CustomDialog.class.getResourceAsStream("rc/CustomDialog_" + locCode + ".properties"));
    



    DialogRegistry.getInstance().register(this);
    this.modal = modal;
    this.closeOnButton = closeOnButton;
    this.modalGroup = modalGroup;
    this.actionHandler = actionHandler;
    this.config = config;
    
    try
    {
      // The pane is built before the init function runs, so the init function receives a populated
      // binder and can fill its components along with initData.
      this.contentPanel = createPane(config, instanceId, buttons);
      if (initFunction != null) {
        invokeFunction(initFunction, new Object[] { this.components, initData });
      }
    } catch (FunctionException e) {
      e.printStackTrace();
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.result = null;
  }
  
  /**
   * If the owner is a DocumentEditor that is not active, the application's active window is used
   * instead, and the dialog is parented to that component's window ancestor.
   */
  public JDialog createDialog(Component owner, String title, int dialogWidth, int dialogHeight, boolean isResizable)
  {
    if ((owner instanceof DocumentEditor) && (!((DocumentEditor)owner).isActive())) {
      owner = AppContext2.getInstance().getActiveWindow();
    }
    return buildDialog(owner == null ? null : GuiHelper.getWindowAncestor(owner), 
      title, dialogWidth, dialogHeight, isResizable, false);
  }
  
  public JDialog createDialog(Component owner, String title, int dialogWidth, int dialogHeight, boolean isResizable, boolean isScrollable)
  {
    if ((owner instanceof DocumentEditor) && (!((DocumentEditor)owner).isActive())) {
      owner = AppContext2.getInstance().getActiveWindow();
    }
    return buildDialog(owner == null ? null : GuiHelper.getWindowAncestor(owner), 
      title, dialogWidth, dialogHeight, isResizable, isScrollable);
  }
  
  /**
   * Creates the JDialog around contentPanel, sizes it, and hooks up closing, registry, input
   * locale, modal group and focus policy; it must run before show() or addAdBanner, both of which
   * use this.dialog.
   */
  private JDialog buildDialog(Window owner, String title, int dialogWidth, int dialogHeight, boolean isResizable, boolean isScrollable)
  {
    // A missing or inactive owner falls back to the document frame.
    if ((owner == null) || (!owner.isActive())) {
      owner = AppContext2.getInstance().getDocumentFrame();
    }
    // dialogs in a modal group are shown non-modal; the group handles blocking
    boolean _modal = (this.modalGroup == null) && (this.modal);
    this.dialog = ((owner instanceof java.awt.Frame) ? new JDialog((java.awt.Frame)owner, title, _modal) : new JDialog((Dialog)owner, title, _modal));
    
    // 0 is DO_NOTHING_ON_CLOSE, so the X button only closes through WindowHandler, which checks
    // closeOnXButton.
    this.dialog.setDefaultCloseOperation(0);
    this.dialog.addWindowListener(new WindowHandler(this));
    if (isScrollable)
    {
      JScrollPane scrollPane = new JScrollPane(this.contentPanel);
      this.dialog.setContentPane(scrollPane);
    }
    else
    {
      this.dialog.setContentPane(this.contentPanel);
    }
    this.dialog.pack();
    DialogRegistry.getInstance().attachDialog(this.dialog, this);
    
    // Runs after pack so the input context of the displayable dialog exists.
    restoreInputLocale();
    
    // -1 in either dimension keeps the packed size.
    if ((dialogWidth != -1) && (dialogHeight != -1))
    {
      // keep the packed size when the requested size is only slightly smaller
      if ((this.dialog.getWidth() > dialogWidth) && (this.dialog.getWidth() - dialogWidth < 100)) {
        dialogWidth = this.dialog.getWidth();
      }
      if ((this.dialog.getHeight() > dialogHeight) && (this.dialog.getHeight() - dialogHeight < 100)) {
        dialogHeight = this.dialog.getHeight();
      }
      this.dialog.setSize(dialogWidth, dialogHeight);
    }
    
    // A non-resizable request is honoured only for small dialogs (width under 600 or height under
    // 150), and the repack returns it to its preferred size. Otherwise the dialog stays resizable
    // but cannot shrink below its current size.
    if ((!isResizable) && ((this.dialog.getWidth() < 600) || (this.dialog.getHeight() < 150)))
    {
      this.dialog.setResizable(false);
      this.dialog.pack();
    }
    else ComponentUtils.limitMinimumSize(this.dialog, this.dialog.getSize());
    // Group membership is what enableGroupWindows and removeWindowFromGroup act on later in show()
    // and closeDialog.
    if (this.modalGroup != null) {
      AppContext2.getInstance().addWindowToGroup(this.modalGroup, this.dialog);
    }
    // Installs the policy below, so Tab skips read-only text fields.
    this.dialog.setFocusTraversalPolicy(new CustomDialogFocusTraversalPolicy());
    return this.dialog;
  }
  
  /**
   * The top container takes row 0 with fill BOTH, full weight and REMAINDER width. An optional
   * button row goes in row 1, anchored EAST with 12/10/10/10 insets.
   */
  public JPanel createPane(XmlElement config, String id, Vector buttons) {
    this.components = new ComponentEventBinder("A" + id);
    this.components.register("CUSTOM_DIALOG", this, 256);
    
    JPanel customPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    Container topPanel = ScreenBuilder.buildContainer(config, this.components);
    constraints.fill = 1;
    constraints.weightx = 1.0D;
    constraints.weighty = 1.0D;
    constraints.gridwidth = 0;
    // Without a button row, the content still gets a 5-pixel bottom margin.
    if (buttons.size() == 0) {
      constraints.insets = new Insets(0, 0, 5, 0);
    }
    customPanel.add(topPanel, constraints);
    if (buttons.size() > 0) {
      // One row, any number of columns, 10 pixels between buttons, so all buttons share equal
      // width.
      JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));
      for (int i = 0; i < buttons.size(); i++) {
        buttonPanel.add(generateButton((Properties)buttons.elementAt(i), null));
      }
      GridBagConstraints buttonConstraints = new GridBagConstraints();
      buttonConstraints.anchor = 13;
      buttonConstraints.insets = new Insets(12, 10, 10, 10);
      buttonConstraints.weightx = 1.0D;
      buttonConstraints.gridy = 1;
      customPanel.add(buttonPanel, buttonConstraints);
    }
    return customPanel;
  }
  
  /**
   * Reads only "text", "action" and "id" from the properties.
   */
  public JButton generateButton(Properties buttonProps, ResourceManager rm) {
    JButton button = new JButton(buttonProps.getProperty("text"));
    ComponentAlignment.setMiddleAlign(button);
    // A button with an action closes the dialog through ButtonHandler. A button without one is
    // only registered under its id.
    if (buttonProps.getProperty("action") != null) {
      button.addActionListener(new ButtonHandler(this, buttonProps));
    } else {
      this.components.register(buttonProps.getProperty("id"), button, 8);
    }
    return button;
  }
  
  /**
   * Splits target at the first dot, so "forms.check.all" calls function "check.all" in module
   * "forms". A registered script module gets the array as is; otherwise the params are copied into
   * a Vector (empty for null) for FunctionInvoker.
   */
  final Object invokeFunction(String target, Object[] params)
    throws Exception
  {
    if (target.indexOf(46) == -1) {
      throw new IllegalArgumentException("Function name must contain a dot-separated module name: " + target);
    }
    String moduleName = target.substring(0, target.indexOf("."));
    String functionName = target.substring(target.indexOf(".") + 1);
    
    Object result;
    if (ScriptModules.hasModule(moduleName))
    {
      result = ScriptModules.callModuleFunction(moduleName, functionName, params);
    }
    else {
      Vector convertedParams = new Vector();
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          convertedParams.addElement(params[i]);
        }
      }
      result = FunctionInvoker.getInstance().invoke(moduleName, functionName, convertedParams);
    }
    return result;
  }
  
  /**
   * The shorter show overloads fill in defaults down the chain: size -1/-1 (packed), an OK button,
   * modal, and closing on button.
   */
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, -1, -1, false);
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, boolean isResizable)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, -1, -1, isResizable);
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, width, height, isResizable, true);
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, boolean okButton)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, width, height, isResizable, okButton, true);
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, boolean okButton, boolean modal)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, width, height, isResizable, okButton, modal, true);
  }
  
  /**
   * Always modal and resizable, with no initData and closeOnButton false. The escape and X flags
   * are set after createDialog but before show(), so they already apply while the dialog is
   * visible.
   */
  public static Object show(Component parent, String title, XmlElement config, String initFunction, String actionHandler, String closingHandler, int width, int height, Vector buttons, boolean closeOnEscape, boolean closeOnXButton)
    throws FunctionException
  {
    CustomDialog dialogHandler = new CustomDialog(config, initFunction, null, actionHandler, buttons, true, false);
    dialogHandler.createDialog(parent, title, width, height, true);
    dialogHandler.closeOnEscape = closeOnEscape;
    dialogHandler.closeOnXButton = closeOnXButton;
    dialogHandler.setClosingHandler(closingHandler);
    dialogHandler.show();
    return dialogHandler.result;
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, boolean okButton, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    Vector buttons = createDefaultButtons(okButton);
    return show(parent, title, config, initFunction, initData, actionHandler, width, height, isResizable, buttons, modal, closeOnButton);
  }
  
  /**
   * Returns an OK entry (only if okButton is true) followed by a CANCEL entry. Both carry an
   * action, so each closes the dialog through ButtonHandler.
   */
  public static Vector createDefaultButtons(boolean okButton) {
    String locCode = AppContext2.getInstance().getLocaleCode();
    ResourceManager rm = ResourceManager.getInstance();
    rm.addBundle("cd", CustomDialog.class.getResourceAsStream("rc/CustomDialog_" + locCode + ".properties"));
    

    Vector buttons = new Vector();
    Properties okProps;
    if (okButton) {
      okProps = new Properties();
      okProps.put("id", "OK");
      okProps.put("text", rm.getString("select"));
      okProps.put("icon", "icon.ok");
      okProps.put("action", "OK");
      buttons.addElement(okProps);
    }
    Properties closeProps = new Properties();
    closeProps.put("id", "CANCEL");
    closeProps.put("text", rm.getString("close"));
    closeProps.put("icon", "icon.exit");
    closeProps.put("action", "CANCEL");
    buttons.addElement(closeProps);
    return buttons;
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, Vector buttons)
    throws FunctionException
  {
    return show(parent, title, config, initFunction, initData, actionHandler, width, height, isResizable, buttons, true, true);
  }
  
  /**
   * Returns null right away for a non-modal dialog, because show() does not block and the
   * constructor clears result.
   */
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, Vector buttons, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    CustomDialog dialogHandler = new CustomDialog(config, initFunction, initData, actionHandler, buttons, modal, closeOnButton);
    dialogHandler.createDialog(parent, title, width, height, isResizable);
    dialogHandler.show();
    return dialogHandler.result;
  }
  
  public static Object show(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, int width, int height, boolean isResizable, Vector buttons, boolean modal, boolean closeOnButton, boolean scrollable)
    throws FunctionException
  {
    CustomDialog dialogHandler = new CustomDialog(config, initFunction, initData, actionHandler, buttons, modal, closeOnButton);
    dialogHandler.createDialog(parent, title, width, height, isResizable, scrollable);
    dialogHandler.show();
    return dialogHandler.result;
  }
  
  /**
   * The banner is added after createDialog because addAdBanner resizes the existing JDialog.
   */
  public static Object showWithAd(Component parent, String title, XmlElement config, String initFunction, Object initData, String actionHandler, Image adImage, String adActionUrl, int width, int height, boolean isResizable, boolean okButton, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    Vector buttons = createDefaultButtons(okButton);
    CustomDialog dialogHandler = new CustomDialog(config, initFunction, initData, actionHandler, buttons, modal, closeOnButton);
    
    dialogHandler.createDialog(parent, title, width, height, isResizable);
    dialogHandler.addAdBanner(adImage, adActionUrl);
    dialogHandler.show();
    return dialogHandler.result;
  }
  
  /**
   * Takes its settings from config attributes. isModal and isResizable default to true, size
   * defaults to -1 (packed), title to empty, and the isTableDialog attribute becomes
   * closeOnButton.
   */
  public static Object show(Component parent, XmlElement config, Vector buttons, String initFunction, Object initData, String actionHandler, String closingHandler)
    throws FunctionException
  {
    boolean modal = config.getBooleanAttribute("isModal", "true", "false", true);
    String modalGroup = config.getAttribute("modalGroup", null);
    boolean isResizable = config.getBooleanAttribute("isResizable", "true", "false", true);
    boolean isTableDialog = config.getBooleanAttribute("isTableDialog", "true", "false", false);
    String title = config.getAttribute("title", "");
    int dialogWidth = config.getIntAttribute("width", -1);
    int dialogHeight = config.getIntAttribute("height", -1);
    CustomDialog dialogHandler = new CustomDialog(config, initFunction, initData, actionHandler, buttons, modal, modalGroup, isTableDialog);
    dialogHandler.createDialog(parent, title, dialogWidth, dialogHeight, isResizable);
    dialogHandler.setClosingHandler(closingHandler);
    dialogHandler.show();
    return dialogHandler.result;
  }
  
  /**
   * Returns a dialog that has no window yet; createDialog must be called before show().
   */
  public static CustomDialog create(XmlElement config, String initFunction, Object initData, String actionHandler, Vector buttons, boolean modal, String modalGroup, boolean closeOnButton)
    throws FunctionException
  {
    return new CustomDialog(config, initFunction, initData, actionHandler, buttons, modal, modalGroup, closeOnButton);
  }
  
  public static CustomDialog create(XmlElement config, String initFunction, Object initData, String actionHandler, Vector buttons, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    return create(config, initFunction, initData, actionHandler, buttons, modal, null, closeOnButton);
  }
  
  public static CustomDialog create(XmlElement config, String initFunction, Object initData, String actionHandler, boolean okButton, boolean modal, boolean closeOnButton)
    throws FunctionException
  {
    return create(config, initFunction, initData, actionHandler, createDefaultButtons(okButton), modal, null, closeOnButton);
  }
  
  /**
   * For a modal dialog without a group, dialog.show() blocks until closeDialog hides it, so the
   * returned result is final. In a modal group the dialog is non-modal and the group's windows are
   * enabled instead.
   */
  public Object show()
  {
    this.dialog.setBackground(AppConfig.getCurrent().getControl());
    GuiHelper.prepareWindow(this.dialog);
    if ((this.modalGroup != null) && (this.modal)) {
      AppContext2.getInstance().enableGroupWindows(this.modalGroup);
    }
    requestInitialFocus(this.config);
    this.dialog.show();
    return this.result;
  }
  
  public void setClosingHandler(String f)
  {
    this.closingHandler = f;
  }
  
  /**
   * Lets script code reach the dialog through the "CUSTOM_DIALOG" entry that createPane registers
   * in the binder.
   */
  public static void setCloseOnEscape(DialogContext ctx, boolean close) {
    CustomDialog customDialog = (CustomDialog)ctx.getObject("CUSTOM_DIALOG");
    customDialog.closeOnEscape = close;
  }
  
  public static void setCloseOnXButton(DialogContext ctx, boolean close) {
    CustomDialog customDialog = (CustomDialog)ctx.getObject("CUSTOM_DIALOG");
    customDialog.closeOnXButton = close;
  }
  
  public static void removeButton(DialogContext ctx, String id) {
    throw new UnsupportedOperationException("CustomDialog: Method \"removeButton\" is unsupported");
  }
  
  /**
   * Shared close path for buttons, events, the X button and close(ctx, result). The locale is
   * saved first, while the dialog's input context is still available. The closing handler gets
   * "CUSTOM_DIALOG" and the binder, and its failures are printed without stopping the close.
   */
  final void closeDialog() {
    saveInputLocale();
    if (this.closingHandler != null) {
      try {
        invokeFunction(this.closingHandler, new Object[] { "CUSTOM_DIALOG", this.components });
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
    DialogRegistry.getInstance().unregister(this);
    // A dialog created without createDialog is only unregistered here.
    if (this.dialog == null) return;
    this.dialog.setVisible(false);
    this.dialog.dispose();
    this.components.release();
    // Modal-group dialogs re-enable all windows on close and leave their group.
    if (this.modalGroup != null) {
      AppContext2.getInstance().enableAllWindows();
      AppContext2.getInstance().removeWindowFromGroup(this.modalGroup, this.dialog);
    }
  }
  
  /**
   * Sets the result before closing, so a blocked show() returns this value.
   */
  public static void close(DialogContext ctx, Object result)
  {
    CustomDialog customDialog = (CustomDialog)ctx.getObject("CUSTOM_DIALOG");
    customDialog.result = result;
    customDialog.closeDialog();
  }
  
  /**
   * CANCEL, and Escape while closeOnEscape holds, close without calling the action handler and
   * leave result unchanged. Other actions go to the action handler with the action name and
   * context.
   */
  @Override
  public synchronized void handleEvent(String action, DialogContext ctx) {
    if (("CANCEL".equals(action)) || (("Escape".equals(action)) && (this.closeOnEscape)))
    {
      closeDialog();
      return;
    }
    if (this.actionHandler != null) {
      try {
        this.result = invokeFunction(this.actionHandler, new Object[] { action, ctx });
        // the handler rejects the input and keeps the dialog open
        if ((this.result != null) && ("INVALID_DATA".equals(this.result))) {
          this.result = null;
          return;
        }
      } catch (Throwable e) {
        this.result = null;
        e.printStackTrace();
      }
    }
    // The dialog closes only for OK, or when closeOnButton is set and the action names an
    // BufferedTable in the context.
    if ((!"OK".equals(action)) && ((!this.closeOnButton) || (!(ctx.getObject(action) instanceof BufferedTable)))) return;
    closeDialog();
  }
  
  private static String nextInstanceId() {
    return Integer.toString(instanceCounter++);
  }
  
  public Dialog getDialog() {
    return this.dialog;
  }
  

  /**
   * Focuses the component whose id is in the config's focus_owner_id attribute, if the binder
   * holds it as a JComponent; otherwise it does nothing.
   */
  private void requestInitialFocus(XmlElement config)
  {
    if (config == null) return;
    String focusOwnerId = config.getAttribute("focus_owner_id");
    if (focusOwnerId == null) { return;
    }
    Object focusOwner = this.components.getObject(focusOwnerId);
    if ((focusOwner == null) || (!(focusOwner instanceof javax.swing.JComponent)))
    {
      return;
    }
    ((JComponent)focusOwner).requestFocus();
  }
  





  /**
   * Failures are printed and ignored, so a platform without input method support still shows the
   * dialog.
   */
  private void restoreInputLocale()
  {
    try
    {
      if (savedInputLocale != null) {
        this.dialog.getInputContext().selectInputMethod(savedInputLocale);
      }
      
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  




  private void saveInputLocale()
  {
    try
    {
      savedInputLocale = this.dialog.getInputContext().getLocale();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  







  public static Object showDialog(Object params)
  {
    throw new UnsupportedOperationException("CustomDialog: Method \"showDialog\" with 1 argument is unsupported");
  }
  
  /**
   * Puts the banner in row 2 below the buttons, makes the dialog at least as wide as the image,
   * repacks it, and fixes its size.
   */
  private void addAdBanner(Image adImage, String adActionUrl)
  {
    Component adLabel = createAdLabel(adImage, adActionUrl);
    GridBagConstraints adConstraints = new GridBagConstraints();
    adConstraints.fill = 2;
    adConstraints.weightx = 1.0D;
    adConstraints.gridy = 2;
    this.contentPanel.add(adLabel, adConstraints);
    this.dialog.setMinimumSize(new java.awt.Dimension(adLabel.getWidth(), this.dialog.getMinimumSize().height));
    this.dialog.setPreferredSize(new java.awt.Dimension(adLabel.getWidth(), this.dialog.getMinimumSize().height));
    this.dialog.pack();
    this.dialog.setResizable(false);
  }
  
  /**
   * The label is sized to the icon explicitly, because addAdBanner reads getWidth() before any
   * layout has happened. Cursor 12 is HAND_CURSOR.
   */
  private Component createAdLabel(Image adImage, final String adActionUrl)
  {
    Icon adIcon = new ImageIcon(adImage);
    JLabel label = new JLabel(adIcon);
    label.addMouseListener(new AdClickHandler(this, adActionUrl));
    label.setCursor(new Cursor(12));
    label.setSize(adIcon.getIconWidth(), adIcon.getIconHeight());
    return label;
  }

  /**
   * Handles the window's own events. The X button is ignored unless closeOnXButton is set;
   * activating a dialog whose parent is a DocumentEditor makes that editor the active window.
   */
  static class WindowHandler
    extends WindowAdapter
  {
    final CustomDialog owner;
  
    WindowHandler(CustomDialog dialog) { this.owner = dialog; }
  
    @Override
    public void windowClosing(WindowEvent e)
    {
      // Closing by X counts as cancel, so result is cleared before closeDialog.
      if (this.owner.closeOnXButton) {
        this.owner.result = null;
        this.owner.closeDialog();
      }
    }
  
    @Override
    public void windowActivated(WindowEvent e) {
      Container parent = e.getWindow().getParent();
      if ((parent instanceof DocumentEditor)) {
        AppContext2.getInstance().setActiveWindow((DocumentEditor)parent);
      }
    }
  }

  /**
   * Action listener for buttons that carry an "action" property; it calls the action handler with
   * the binder rather than an event context.
   */
  static class ButtonHandler
    implements ActionListener
  {
    final Properties buttonProps;
    final CustomDialog owner;
  
    ButtonHandler(CustomDialog dialog, Properties properties)
    {
      this.owner = dialog;buttonProps = properties; }
  
    /**
     * Runs for buttons that have an action. It closes in finally, also when the handler fails,
     * but stays open when the handler returns "INVALID_DATA".
     */
    public void actionPerformed(ActionEvent ae) { String action = this.buttonProps.getProperty("action");
      boolean keepOpen = false;
      try
      {
        // CANCEL returns from the try block, so finally still closes the dialog, without calling
        // the handler and with result unchanged.
        if ("CANCEL".equals(action)) {
          return;
        }
        if (this.owner.actionHandler != null) {
          this.owner.result = this.owner.invokeFunction(this.owner.actionHandler, new Object[] { action, this.owner.components });
          // the handler rejects the input and keeps the dialog open
          if ("INVALID_DATA".equals(this.owner.result)) {
            this.owner.result = null;
            keepOpen = true;
          }
        }
      } catch (Throwable e) {
        this.owner.result = null;
        e.printStackTrace();
      } finally {
        if (!keepOpen) {
          this.owner.closeDialog();
        }
      }
    }
  }

  static class AdClickHandler
    extends MouseAdapter
  {
    final String adUrl;
    final CustomDialog owner;
  
    AdClickHandler(CustomDialog dialog, String url)
    {
      this.owner = dialog;adUrl = url; }
  
    @Override
    public void mouseClicked(MouseEvent me) { try { AppContext2.getInstance().openUrl(adUrl, "ad");
      } catch (Exception ex) {
        // A failure to open the URL is rethrown unchecked with the URL in the message, so it
        // reaches the event dispatch thread's handler.
        throw new RuntimeException("Ошибка при попытке открыть страницу '" + adUrl + "' в браузере", ex);
      }
    }
  }

  /**
   * Keeps the layout-based Tab order of LayoutFocusTraversalPolicy but also rejects text
   * components that are not editable.
   */
  static class CustomDialogFocusTraversalPolicy
    extends LayoutFocusTraversalPolicy
  {
    // read-only text components are skipped during focus traversal
    @Override
    protected boolean accept(Component aComponent)
    {
      boolean result = super.accept(aComponent);
      if ((result) && ((aComponent instanceof JTextComponent))) {
        result = ((JTextComponent)aComponent).isEditable();
      }
      return result;
    }
  }
}
