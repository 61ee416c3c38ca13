/*
 * Dialog that shows a sync process and sends pushed responses to its three tab panels and to
 * itself. push() unwraps each Response into an ActionResult and passes it to the task, result and
 * report panels. handleEvent() then maps the result's type, status and message onto a state.
 * showState() turns that state into a label text, an icon, a selected tab and close-button
 * visibility. The dialog and any document editors it finds join one window group, which show()
 * enables, and exitWith() hides and disposes the dialog, starting the callback on a separate
 * thread when one is set.
 */
package com.melrinia.ui;

import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;

import com.melrinia.awtx.MessageDialog;

import com.melrinia.service.Response;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.SinkerServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class SyncDialog extends JDialog implements ResponseSink
{
  public static final int WIDTH  = 480; 
  public static final int HEIGHT = 360;
  
  /**
   * These codes also serve as indexes into stateIcons and stateTexts.
   */
  public static final int STATE_RUN            = 0;
  public static final int STATE_CRITICAL_ERROR = 1;  
  public static final int STATE_ERROR          = 2;
  public static final int STATE_OK             = 3;
  
  /**
   * Key of the AppContext2 window group that holds this dialog and the editors it finds.
   */
  private final static String DIALOG_KEY = "XSYNCHDIALOG";
  
  private ImageHolder[] stateIcons;
  private String[]      stateTexts;
  
  private JLabel     messageLabel;
  
  private String        syncName; 
  private JButton       closeButton; 
  private String        currentMessage;
  /**
   * When non-null, exitWith() starts a MethodInvokeTask with this dialog and the exit value.
   */
  String callbackUrl;
  
  private JTabbedPane tabs;
  
  private SwingPanelBase taskPanel; 
  private SwingPanelBase resultPanel; 
  private SwingPanelBase reportPanel; 
  
  /**
   * Last recorded error or OK state, which refresh() shows again.
   */
  private int state;
  /**
   * Starts true and is cleared by showState() for the error and OK states. canClose() is true once
   * it is false or an EXIT event has arrived.
   */
  private boolean finished;
  private boolean exitRequested = false;
  private boolean noConfirmOpts;
  
  private boolean silentMode = false;

  
  public SyncDialog(Frame parent, String process_name)
  {
    super(parent, Messages.getMessage("SyncDialog"));
    // A Throwable from any step is printed and not rethrown, so the remaining steps are skipped
    // and the constructor still returns.
    try
    {
    syncName = process_name; 
    taskPanel = new ToolbarPanel();
    resultPanel = new MainWindow();
    reportPanel = new ReportPanel(); 
    reportPanel.setEnabled(false);
    
    // Because state starts at OK, a COMPLETE event with no earlier error shows the OK state.
    state = STATE_OK;
    finished = true;
    
    noConfirmOpts = false;
    
    // initLayout() must run first because it fills stateTexts and stateIcons, which
    // initComponents() reads through showState().
    initLayout();
    initComponents();
    
    AppContext2 context = AppContext2
        .getInstance();
    context.addWindowToGroup( DIALOG_KEY, this );
    
    DocumentEditor editor = DocumentEditor.getDefaultInstance();
    if( editor != null )
     context.addWindowToGroup( DIALOG_KEY, editor );
    
    editor = DocumentEditor.findInstance("letter-editor");
    if( editor != null )
      context.addWindowToGroup( DIALOG_KEY, editor );
    
    editor = DocumentEditor.findInstance("channel-editor");
    if( editor != null )
      context.addWindowToGroup( DIALOG_KEY, editor );
    
    // Closing from the window frame does nothing here, so the CloseListener registered in
    // initLayout() handles it.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    } catch(Throwable th) { th.printStackTrace(); } 
  }

  
  private void initLayout()
  {
    getContentPane().setLayout(new BorderLayout());
    setSize(WIDTH, HEIGHT);
    
    Dimension d = getSize();
    Dimension s = getToolkit().getScreenSize();
    // Centres the dialog, so a 480x360 dialog on a 1024x768 screen goes to (272, 204).
    setLocation( (s.width-d.width)/2, (s.height-d.height)/2 );
    
    Class c = SyncDialog.class;
    stateIcons = new ImageHolder[5];
    stateIcons[STATE_RUN] = new ImageHolder(c, "rc/synch_run.gif");
    stateIcons[STATE_ERROR]  = new ImageHolder(c, "rc/synch_err.gif");
    stateIcons[STATE_OK]   = new ImageHolder(c, "rc/synch_ok.gif");
    stateIcons[STATE_CRITICAL_ERROR] = new ImageHolder(c, "rc/synch_critical_err.gif");
    
    stateTexts = new String[5];
    stateTexts[STATE_RUN  ] = Messages.getMessage("SyncStateRun");
    stateTexts[STATE_ERROR] = Messages.getMessage("SyncStateError");
    stateTexts[STATE_OK]     = Messages.getMessage("SyncStateOK");
    stateTexts[STATE_CRITICAL_ERROR] = Messages.getMessage("SyncStateCriticalError");
    
    addWindowListener(new CloseListener(this));
  }
  
  private void initComponents()
  {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout(new GridBagLayout());
    
    
    GridBagConstraints cst = new GridBagConstraints();
    
    messageLabel = new JLabel("");
    GuiHelper.applyStyle( messageLabel, false );
    
    closeButton = new JButton("");
    ComponentAlignment.align( closeButton );
    closeButton.addActionListener(new DisableButtonListener( this ) );
    
    cst.weightx = 1.0;
    cst.insets = new Insets(10, 15, 10, 3);
    cst.anchor = GridBagConstraints.WEST;
    headerPanel.add( messageLabel, cst );
      
    GuiHelper.applyStyle( closeButton, false );
    closeButton.setHorizontalAlignment( JButton.CENTER );
    cst.weightx = 0.0;
    headerPanel.add( closeButton, cst );
    
    cst.weightx = 1.0;
    cst.fill = GridBagConstraints.HORIZONTAL;
    // REMAINDER ends the row, so the tabs added next sit on their own row below the header.
    cst.gridwidth = GridBagConstraints.REMAINDER;
    cst.insets = new Insets(0, 0, 0, 0);
    mainPanel.add( headerPanel , cst);
         
    tabs = new JTabbedPane();
    
    cst.weightx = 1.0;
    // The header was added with weighty 0, so the tabs take all of the extra vertical space.
    cst.weighty = 1.0;
    cst.fill = GridBagConstraints.BOTH;
    cst.insets = new Insets(0, 0, 0, 0);
    mainPanel.add( tabs, cst);
    
    String taskTitle = Messages.getMessage("TaskPanel");
    // Adding the tabs in this order fixes the indexes that showState() selects: 0 for task, 1 for
    // result and 2 for report.
    tabs.add(taskTitle, taskPanel );
    
    String resultTitle = Messages.getMessage("ResultPanel");
    tabs.add(resultTitle, resultPanel );
    
    String reportTitle = Messages.getMessage("ReportPanel");
    tabs.add(reportTitle, reportPanel );
    
    getContentPane().add( mainPanel );
    
    // The dialog starts in the running state, with the process name in the message.
    showState(STATE_RUN, syncName );
  }
  
  public void show() 
  {   
    AppContext2.getInstance().enableGroupWindows(DIALOG_KEY);
    super.show();
  }  
  
  private void handleEvent( ActionResult event )
  { 
    String type = event.getType();
     
    String message = event.getMessage();
    
    // Only the status ERR counts as an error, and null or any other status does not.
    boolean error = isError( event.getStatus() ); 
    
    // The branches are tested in order, so an erroneous U event never reaches the later U
    // branches. A U error with an unlisted message changes nothing.
    if( type.equals("U") && error )
    {
      if(   message.equals("synchronize")
          ||message.equals("CHECKFORUPDATE")
          ||message.equals("TRY2DIAL") 
          ||message.startsWith("UW")) { 
        // A critical error is shown at once. STATE_ERROR is only recorded and appears on the next
        // refresh, for example when a COMPLETE event arrives.
        state = STATE_CRITICAL_ERROR;
        refresh();    
       }
       else if( message.startsWith("REQ") ) {
         state = STATE_ERROR;
       } 
    }
    else if( type.equals("U") && !error && message.equals("updatetitle") )
    {
      showMessage( STATE_RUN, event.getDetail() );
    }  
    else
    if( type.equals("U") && message.startsWith("UW") )
    {
      showState(STATE_RUN, event.getExtra() );
    } 
    else
    if( type.equals("COMPLETE") )
    {
      refresh();
    }
    else
    if( type.equals("EXIT") )
    {
      // Setting exitRequested lets canClose() return true even while finished is still set.
      exitRequested = true;
      MessageDialog.showMessageDialog( this, Messages.getMessage("MessageDialog"), event.getExtra(), 1 );
      exitWith( "EXIT" );  
    }
    else if( type.equals("I") ) 
    {
      if( message.equals("TRY2DIAL") ) {
        showState(STATE_RUN, syncName );
      }  else if( message.startsWith("UW") ) {
        String reason = event.getReason(); 
        showState(STATE_RUN, reason );
      }   
    }
    else
    if( type.equals("WARNING") )
    {
      String warning = event.getExtra();
      if( warning != null )
        MessageDialog.showMessageDialog
        (this, Messages.getMessage("MessageDialog"), warning, 1);
    }
    else if( type.equals("NO_CONFIRM_OPTS") ) {
      noConfirmOpts = true;
    }  
  }
    
  private boolean isError( String status ) {
    return "ERR".equals(status);
  }  
  
  public void selectTab(int index) 
  {
    tabs.setSelectedIndex(index);
  }  
  public void setCallbackUrl(String url)
  {
    callbackUrl = url;
  } 

  public String getCallbackUrl()
  {
    return callbackUrl;
  }  
  
  
  // The name may carry a "prefix." part that is passed separately
  public static Object invokeFunction
  ( String name, Object[] args ) throws InterpreterException 
  {
    // For abc.fn, the module abc is looked up and fn is called in it. Only the first dot splits
    // the name, and a name without a dot uses a null prefix.
    String prefix = null;
    if( name.indexOf(".")!=-1 )
    {
      prefix = name.substring(0,name.indexOf(".")); 
      name = name.substring(name.indexOf(".")+1);
    }  
    
    Vector values = new Vector();
    if( args != null )
    {
      for(int i=0; i<args.length; i++)
        values.addElement(args[i]);
    }    
    return LispInterpreter.getInstance().callFunction(name, values, LispInterpreter.getInstance().getModule(prefix)); 
  }  
  
  public void exit()
  {
    String status = null;
    // The exit value is ERR when the client database is not mounted and null otherwise.
    if( !SinkerServer.isClientDbMounted() )
      status = "ERR";
    exitWith( status );
   
    AppContext2 context = AppContext2.getInstance();
    // Runs after exitWith(), so all windows are enabled only once the dialog has been disposed.
    context.enableAllWindows();
      
    DocumentRemover.clearListeners();
    
  }  
  public void exitWith(Object value)
  {
    if( callbackUrl != null )
    {
      try 
      {
        // The callback runs on its own thread, so hiding and disposing do not wait for it, and a
        // failure to start is only printed.
        Thread t = new Thread(new MethodInvokeTask(SyncDialog.this, value));
        t.start();
      } catch(Throwable e) { e.printStackTrace(); } 
    }
    setVisible(false);    
    dispose(); 
  }
  private void refresh()
  {
    showState( state, null );
  }  
  
  private void showState( int stateIndex, String additional_info )
  {  
    // MessageFormat puts the extra info into the first placeholder of the state text, and null
    // becomes an empty string.
    currentMessage = MessageFormat.format
    (stateTexts[stateIndex], new String[]{ additional_info!=null ? additional_info:"" });   
    messageLabel.setText( currentMessage );
    messageLabel.setIcon(new ImageIcon( stateIcons[stateIndex].getImage() ));    
    // The error and OK states show the close button and clear finished. Error states select the
    // report tab, and OK selects the result tab unless NO_CONFIRM_OPTS was received. Any other
    // index hides the button and selects the task tab.
    switch( stateIndex ) {
      case STATE_CRITICAL_ERROR: { 
    	  selectTab(2);
    	  closeButton.setText(Messages.getMessage("CloseButton"));
        closeButton.setVisible(true);
        finished = false;
        break;
      }  
      case STATE_ERROR: {
    	selectTab(2);
        closeButton.setText(Messages.getMessage("CloseButton"));
        closeButton.setVisible(true);
        finished = false;
        break;
      }    
      case STATE_OK: {
        selectTab( noConfirmOpts ? 2 : 1 );
        closeButton.setText(Messages.getMessage("CloseButton"));
        closeButton.setVisible(true);
        finished = false;
        break;
      } 
      default: {
        selectTab( 0 );
        closeButton.setText(Messages.getMessage("CloseButton"));
        closeButton.setVisible(false);
        break;
      } 
    }   
    validate();
    repaint();  
  }  
  
  private void showMessage( int status, String text ) 
  { 
    // Unlike showState(), a null text is passed on unchanged, and the tab, the close button and
    // finished are left as they are.
    currentMessage = MessageFormat.format(stateTexts[status], new String[]{ text }); 
    messageLabel.setText( currentMessage );
    messageLabel.setIcon(new ImageIcon( stateIcons[status].getImage() ));
    validate();
    repaint();    
  }
  /**
   * Ignores anything that is not a Response. In silent mode the attachment is dropped before
   * any panel sees the event.
   */
  public void push( Object pushed )
  {
    if (pushed instanceof Response) 
    {
      // The cast relies on taskPanel being the ToolbarPanel created in the constructor. The active
      // task's title becomes the report panel's error prefix.
      ToolbarPanel toolbarPanel = (ToolbarPanel)taskPanel;
      TaskStatusPanel activeTask = toolbarPanel.getActiveButton();
      if (activeTask != null)
      {
        String title = activeTask.getTitle();
        ((ReportPanel)reportPanel).setErrorPrefix(title);
      }     
      // The Response data must be an ActionResult, or this cast throws.
      ActionResult result = (ActionResult) ((Response) pushed).data;
      
      if( silentMode ) 
        result.setAttachment(null);
      
      // The panels receive the event before handleEvent() updates the dialog's own state.
      taskPanel.handleEvent(result);
      resultPanel.handleEvent(result);
      reportPanel.handleEvent(result);
      handleEvent(result);
    }  
  } 
  
  public boolean isFinished() {
    return this.finished;
  }
  
  public boolean canClose() {
    return !finished || exitRequested;
  }  
  
  public void setSilentMode(boolean flag) 
  {
    silentMode = flag;  
  }  
   
  SwingPanelBase getReportPanel() {
    return reportPanel;
  }  
  
}
