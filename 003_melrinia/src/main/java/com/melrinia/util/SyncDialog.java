/*
 * A Swing dialog that reports synchronization progress, with a state icon and text at the top,
 * three tabs for task, result and report panels, a progress bar, and a footer holding an
 * auto-close checkbox and a close button. Records come in through onContent or onResult, which
 * give each record to all three panels and then to handleMessage. handleMessage moves the state
 * field between run, error, critical error and OK, and redraws the header through updateStatus.
 * The content panel is built in the constructor but is only attached to the content pane in
 * show(). finish runs an optional interpreter callback and then hides and disposes the dialog, and
 * onProgress drives the progress bar through a start, next, end sequence.
 */
package com.melrinia.util;

import com.melrinia.awtx.AnimatedThread;
import com.melrinia.awtx.ImageLoader;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.document.DefaultContent;
import com.melrinia.ui.AppContext2;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.sync.UpdateWorker;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

/**
 * Window with header and footer which contains main synchronization window and provides access to reports.
 */
public class SyncDialog extends JDialog implements SyncListener
{

    /**
     * Runs before any instance is built, so every Messages lookup in the constructor uses this
     * language, which falls back to "ru_RU" when no locale code is set.
     */
    static
    {
        String locale = AppContext2.getInstance().getLocaleCode();
        if (locale == null)
        {
            locale = "ru_RU";
        }
        Messages.setForcedLanguage(locale);
    }

    public static final int WIDTH = 500;
    public static final int HEIGHT = 375;
    /**
     * These constants also serve as indices into the four-element icons and stateTexts arrays.
     */
    public static final int STATE_RUN = 0,
        STATE_CRITICAL_ERROR = 1, STATE_ERROR = 2, STATE_OK = 3;

    /**
     * total is set by the "start" progress event, and current counts the "next" events shown
     * against it.
     */
    private int total, current;

    private AnimatedThread progressHelper;

    private ImageLoader[] icons;
    private String[] stateTexts;
    private JLabel statusIcon;
    private JLabel statusLabel;
    private JProgressBar progressBar;

    private String message;

    private JButton closeButton;
    private String statusText;
    private String callbackMethod;
    private JTabbedPane tabs;

    private BasePanel taskPanel, resultPanel, reportPanel;

    private int state;
    /**
     * Set to true at construction, and set to false by updateStatus when the display switches to
     * an error or OK state.
     */
    private boolean closable;
    private JPanel contentPanel;
    /**
     * null means no explicit choice has been made for this dialog, so completion falls back to the
     * saved AutoCloseSettings value.
     */
    private volatile Boolean closeOnComplete;

    /**
     * Constructor for the window with specified owner and status message.
     *
     * @param owner window owner
     * @param msg message displayed at the top of the window
     */
    public SyncDialog(Frame owner, String msg)
    {
        super(owner, Messages.getMessage("SyncDialog"));

        // Any failure during setup is printed and not rethrown.
        try
        {
            // Must run before buildContent, because buildContent calls updateStatus, which reads
            // the icons and stateTexts arrays.
            initComponents();

            // The message and the three panels have to exist before buildContent, which adds the
            // panels as tabs and shows the message in the run state.
            message = msg;
            taskPanel = new ToolPanel();
            resultPanel = new RequestStatusPanel();
            reportPanel = new ReportsPanel();
            // The field starts as OK, even though buildContent displays the run state, because
            // updateStatus(int, String) does not assign this field.
            state = STATE_OK;
            closable = true;

            buildContent(AutoCloseSettings.isAutoCloseEnabled());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Initializes dialog properties.
     */
    private void initComponents()
    {
        getContentPane().setLayout(new BorderLayout());

        // Setting the size first lets setLocationRelativeTo(null) center a window whose size is
        // already known on the screen.
        setSize(WIDTH, HEIGHT);
        setResizable(false);
        setLocationRelativeTo(null);

        Class caller = SyncDialog.class;
        icons = new ImageLoader[4];
        icons[STATE_RUN] = new ImageLoader(caller, "rc/synch_run.gif");
        icons[STATE_ERROR] = new ImageLoader(caller, "rc/synch_err.gif");
        icons[STATE_OK] = new ImageLoader(caller, "rc/synch_ok.gif");
        icons[STATE_CRITICAL_ERROR] = new ImageLoader(caller, "rc/synch_critical_err.gif");

        stateTexts = new String[4];
        stateTexts[STATE_RUN] = Messages.getMessage("SyncStateRun");
        stateTexts[STATE_ERROR] = Messages.getMessage("SyncStateError");
        stateTexts[STATE_OK] = Messages.getMessage("SyncStateOK");
        stateTexts[STATE_CRITICAL_ERROR] = Messages.getMessage("SyncStateCriticalError");

        addWindowListener(new WindowCloseListener2(this));
    }

    /**
     * Builds main dialog layout.
     */
    private void buildContent(boolean closeFlag)
    {
        // Clears any earlier explicit choice, so that completion uses the saved setting until
        // setCloseOnComplete is called.
        closeOnComplete = null;

        contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());

        JPanel header = new JPanel();
        header.setLayout(new GridBagLayout());
        GridBagConstraints hGBC = new GridBagConstraints();
        statusIcon = new JLabel();
        statusIcon.setOpaque(true);
        statusLabel = new JLabel("");
        statusLabel.setName("StatusTitle");

        hGBC.insets = new Insets(10, 15, 10, 0);
        header.add(statusIcon, hGBC);

        Font bigFont = statusLabel.getFont();
        // The XOR flips the bold bit, so a plain font becomes bold and a bold font becomes plain.
        statusLabel.setFont(bigFont.deriveFont(bigFont.getStyle() ^ Font.BOLD));

        hGBC.weightx = 1;
        hGBC.insets = new Insets(10, 15, 10, 3);
        hGBC.anchor = GridBagConstraints.WEST;
        header.add(statusLabel, hGBC);

        // the header constraints are reused for the content panel
        GridBagConstraints cGBC = hGBC;
        // The WEST anchor and other values left on the shared object carry over. GridBagLayout
        // copies the constraints on each add, so changing them later leaves components already
        // added unchanged.
        cGBC.weightx = 1;
        cGBC.fill = GridBagConstraints.HORIZONTAL;
        cGBC.gridwidth = GridBagConstraints.REMAINDER;
        cGBC.insets = new Insets(0, 0, 0, 0);

        contentPanel.add(header, cGBC);

        tabs = new JTabbedPane();
        // Only the tabs get a vertical weight, so they absorb all the extra height of the dialog.
        cGBC.weightx = 1; cGBC.weighty = 1;
        cGBC.fill = GridBagConstraints.BOTH;
        cGBC.insets = new Insets(0, 0, 0, 0);

        // The order of the tabs fixes the indices that updateStatus selects: 0 is the task panel,
        // 1 the result panel and 2 the report panel.
        contentPanel.add(tabs, cGBC);
        String name = Messages.getMessage("TaskPanel");
        tabs.add(name, taskPanel);
        name = Messages.getMessage("ResultPanel");
        tabs.add(name, resultPanel);
        name = Messages.getMessage("ReportPanel");
        tabs.add(name, reportPanel);

        GridBagConstraints gBC = new GridBagConstraints();

        // REMAINDER places the progress bar on its own row below the tabs.
        gBC.gridwidth = GridBagConstraints.REMAINDER;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.insets = new Insets(4, 4, 0, 4);
        
        progressBar = new JProgressBar();
        progressBar.setString("");
        progressBar.setStringPainted(true);
        contentPanel.add(progressBar, gBC);
        // This helper is started and stopped by the "start" and "end" events in onProgress.
        progressHelper = new ProgressBarSync(progressBar, 50);

        GridBagConstraints fGBC = new GridBagConstraints();
        JPanel bottom = new JPanel();
        bottom.setLayout(new GridBagLayout());

        JCheckBox autoClose = new JCheckBox();
        autoClose.setSelected(closeFlag);
        autoClose.addActionListener(new ButtonActionListener(this));

        fGBC.insets = new Insets(10, 15, 10, 0);
        bottom.add(autoClose, fGBC);

        JLabel label = new JLabel();
        label.setFont(bigFont.deriveFont(bigFont.getStyle() ^ Font.BOLD));
        label.setText(Messages.getMessage("CloseFlag"));

        // The horizontal weight lets the label take the spare width, which pushes the close
        // button, added with the same constraints, to the right.
        fGBC.weightx = 1; fGBC.insets = new Insets(10, 5, 10, 0);
        fGBC.anchor = GridBagConstraints.WEST;
        bottom.add(label, fGBC);

        closeButton = new JButton("");
        closeButton.addActionListener(new ButtonActionListener(this));

        closeButton.setName("OK");
        closeButton.setFont(bigFont.deriveFont(bigFont.getStyle() ^ Font.BOLD));
        bottom.add(closeButton, fGBC);

        // Changed only after the label and button were added, so these values affect just the
        // placement of the footer in the content panel.
        fGBC.fill = GridBagConstraints.HORIZONTAL;
        fGBC.insets = new Insets(0, 0, 0, 0);

        contentPanel.add(bottom, fGBC);

        // Shows the run state on screen while the state field keeps its value of OK.
        updateStatus(STATE_RUN, message);

        UpdateWorker.setDialog(this);
    }

    @Override
    public void show()
    {
        // The content is attached only after the dialog is shown, so nothing built in the
        // constructor is visible before this call.
        super.show();

        getContentPane().add(contentPanel);
        validate();
        repaint();
    }

    /**
     * Handles an incoming action record.
     */
    private void handleMessage(ActionRecord req)
    {
        String action = req.getAction(), id = req.getId();
        boolean err = isError(req.getCode());

        // An error code on a "U" record sets critical error for the synchronize, CHECKFORUPDATE
        // and TRY2DIAL ids, and plain error for ids that start with "REQ". A "U" record without an
        // error code matches none of the branches below it.
        if ("U".equals(action) && err)
        {
            if (id.equals("synchronize") || id.equals("CHECKFORUPDATE"))
            {
                state = STATE_CRITICAL_ERROR;
                updateStatus();
            }
            else if (id.startsWith("REQ"))
            {
                // The header is not refreshed here, so this error becomes visible at the next
                // updateStatus call, for example on COMPLETE.
                state = STATE_ERROR;
            }
            else if (id.equals("TRY2DIAL"))
            {
                state = STATE_CRITICAL_ERROR;
                updateStatus(state, message);
            }
        }
        else if ("COMPLETE".equals(action))
        {
            updateStatus();

            // The dialog closes on its own only when the state is still OK, the long description
            // is neither "ERROR" nor "UPDATE", and the explicit or saved close flag is set. For
            // example, after a REQ error the state is STATE_ERROR, so the dialog stays open on the
            // report tab.
            if (state == STATE_OK && !req.getLongDesc().equals("ERROR") 
              && !req.getLongDesc().equals("UPDATE") &&
                    (closeOnComplete == null ? AutoCloseSettings.isAutoCloseEnabled() : closeOnComplete.booleanValue()))
            {
                finish();
            }
        }
        else if ("EXIT".equals(action))
        {
            MessageDialog.showMessageDialog(this,
                Messages.getMessage("MessageDialog"), req.getLongDesc(),
                1);
            // The "EXIT" string is passed to the callback instead of the usual "ERR" or null.
            finish("EXIT");
        }
        else if ("DOWNLOADUPDATE".equals(action))
        {
            AppContext.getInstance().lookup("resources").getEntry("documentBrowser")
                .setValue("UPDATE-INFO", req.getLongDesc(), "String");
        }
        else if ("I".equals(action))
        {
            if (id.startsWith("SUBSYNC"))
            {
                // The code is whatever follows the prefix, so the id "SUBSYNC42" gives "42". The
                // record name must be at least as long as the localized SyncSubClient prefix, or
                // substring throws StringIndexOutOfBoundsException.
                String code = id.substring("SUBSYNC".length());
                String ditemName = req.getName();
                String ditem = ditemName.substring(Messages.getMessage("SyncSubClient").length());
                ((ReportsPanel)reportPanel).setPendingErrorKey(ditem);
                String text = statusText + " <p> " + ditemName + " " + code;
                statusLabel.setText(text);

                validate();
                repaint();
            }
            else if (id.equals("TRY2DIAL"))
            {
                // Only the display returns to the run state here; the state field keeps whatever
                // value it had before.
                updateStatus(STATE_RUN, message);
            }
        }
        else if ("WARNING".equals(action))
        {
            String longDesc = req.getLongDesc();
            if (longDesc != null)
            {
                MessageDialog.showMessageDialog(this,
                    Messages.getMessage("MessageDialog"), longDesc,
                    1);
            }
        }
    }

    /**
     * Tests whether message code is error or not.
     *
     * @return <code>true</code> if message code is error and <code>false</code> otherwise
     */
    private boolean isError(String code)
    {
        // Uses an exact, case-sensitive match, and a null code gives false.
        return "ERR".equals(code);
    }

    public void setCallbackMethod(String callbackMethod)
    {
        this.callbackMethod = callbackMethod;
    }

    public String getCallbackMethod()
    {
        return callbackMethod;
    }

    public Object invokeCallback(String code, Object[] arg)
        throws InterpreterException
    {
        AttributeStore2 sBase = null;
        LispInterpreter lisp = LispInterpreter.getInstance();
        // Splits at the first dot into a module and a function, so "sync.done" calls "done" in
        // module "sync", and "a.b.c" calls "b.c" in module "a". Without a dot, sBase stays null.
        if (code.indexOf(".") != -1)
        {
            sBase = lisp.getModule(code.substring(0, code.indexOf(".")));
            code = code.substring(code.indexOf(".") + 1);
        }

        Vector args = new Vector();

        // A null argument array produces an empty argument vector.
        if (arg != null)
        {
            for (int i = 0; i < arg.length; i++)
            {
                args.addElement(arg[i]);
            }
        }

        return LispInterpreter.getInstance().callFunction(code, args, sBase);
    }

    public void finish()
    {
        // Passes "ERR" to the callback after a critical error and null in every other state.
        finish(state == STATE_CRITICAL_ERROR ? "ERR": null);
    }

    public void finish(Object paramName)
    {
        Object arg = paramName;
        if (callbackMethod != null)
        {
            // A failing callback is printed and ignored, so the dialog is still hidden and
            // disposed.
            try
            {
                invokeCallback(callbackMethod, new Object[] {arg});
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        setVisible(false);
        dispose();
    }

    private void updateStatus()
    {
        updateStatus(state, null);
    }

    private void updateStatus(int state, String msg)
    {
        // The state parameter hides the field, so this method changes only the display. msg fills
        // the {0} placeholder of the text for that state.
        statusText = MessageFormat.format(stateTexts[state], new Object[] {msg});

        statusLabel.setText(statusText);
        statusIcon.setIcon(new ImageIcon(icons[state].getImage()));

        // The running state selects the task tab and hides the close button. The error states
        // select the report tab and the OK state selects the result tab, and both show the close
        // button.
        switch (state)
        {
            case STATE_RUN:
                tabs.setSelectedIndex(0);
                closeButton.setText(Messages.getMessage("CloseButton"));
                closeButton.setVisible(false);
                break;

            case STATE_ERROR:
            case STATE_CRITICAL_ERROR:
                tabs.setSelectedIndex(2);
                closeButton.setText(Messages.getMessage("CloseButton"));
                closeButton.setVisible(true);
                closable = false;
                break;

            case STATE_OK:
                tabs.setSelectedIndex(1);
                closeButton.setText(Messages.getMessage("CloseButton"));
                closeButton.setVisible(true);
                closable = false;
                break;
        }

        // Layout is redone only while the dialog is visible, since before show() the content panel
        // is not attached yet.
        if (isVisible())
        {
            validate();
            repaint();
        }
    }

    @Override
    public void onResult(Object message)
    {
        // Messages that are not a ServiceResponse are ignored, and the response data is cast to
        // ActionRecord.
        if (message instanceof ServiceResponse)
        {
            ServiceResponse response = (ServiceResponse)message;
            Object o = response.data;
            ActionRecord req = (ActionRecord)o;

            // The panels receive the record before handleMessage runs, because handleMessage may
            // finish and dispose the dialog.
            taskPanel.accept(req);
            resultPanel.accept(req);
            reportPanel.accept(req);
            handleMessage(req);
        }
    }

    public boolean isClosable()
    {
        return closable;
    }

    @Override
    public void onBegin()
    {
    }

    @Override
    public void onEnd()
    {
    }

    @Override
    public void onContent(DefaultContent msg, String content)
    {
        // Wraps the content in a ServiceResponse with an ActionRecord built from msg, so both
        // entry points share the same handling in onResult.
        ServiceResponse response = new ServiceResponse(content,
            new ActionRecord(msg), msg.getType());
        onResult(response);
    }

    public void setCloseOnComplete(boolean value)
    {
        // The value is autoboxed, and it overrides the saved setting for this dialog only, until
        // saveCloseFlag stores it.
        closeOnComplete = value;
    }

    public void saveCloseFlag()
    {
        // The setting is stored only when an explicit choice was made for this dialog.
        if (closeOnComplete != null)
        {
            AutoCloseSettings.setAutoCloseEnabled(closeOnComplete.booleanValue());
        }
    }

    public void onProgress(String message, Object value)
    {
        // After "start" with a total of 3, the next events "A" and "B" show "A ( 1 / 3 )" and "B (
        // 2 / 3 )". Any other message is ignored.
        if (message.equals("start"))
        {
            total = ((Integer)value).intValue();
            current = 1;
            progressHelper.start();
        }
        else if (message.equals("next"))
        {
            progressBar.setString(value + " ( " +
                String.valueOf(current++) + " / " +  String.valueOf(total) + " )");
        }
        else if (message.equals("end"))
        {
            progressBar.setString("");
            progressHelper.stop();
        }
    }
}
