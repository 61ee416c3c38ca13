/*
 * Brings up a connection for the registration wizard on a separate thread while a progress dialog
 * logs each step. It loads the profile through the transport engine and reads its transport
 * settings. It then either reports the link as ready or dials up, using one named dial entry or
 * cycling through numbered entries with retries. propertyChange is the cancel path and may run
 * while run is still working; both lock on this object, so cancelled and connected are decided in
 * a fixed order and a finished dial-up is hung up on cancel. isConnected is meaningful only after
 * run returns.
 */
package com.melrinia.registrator;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.InterpreterException;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

public class ConnectionChecker implements PropertyChangeListener, Runnable {

    ConnectionDialog progressDialog;
    /**
     * Set once near the end of run, and true only when no step failed and no cancel had arrived;
     * propertyChange reads it to decide whether to hang up.
     */
    boolean connected = false;
    boolean useDialup = false;
    /**
     * Volatile because the dialog's thread sets it while run's retry loop reads it between rounds.
     */
    volatile boolean cancelled = false;

    public ConnectionChecker(ConnectionDialog progressDialog) {
        this.progressDialog = progressDialog;
        // propertyChange ignores the event's contents, so any event this dialog fires is treated
        // as a cancel.
        progressDialog.addDialogListener(this);
    }

    public boolean isConnected() {
        return connected;
    }
    
    @Override
    public void run() {
        XmlElement profileNode = null;
        XmlElement transportNode = null;
        try {            
            progressDialog.logActionEnd(Scenario.getInstance()
                    .getLocalizedString("connection_get_profile"));
            Properties params = new Properties();
            params.put("PID", "$PROFILE");
            // Any exception from the request or the cast lands in the catch below.
            profileNode = (XmlElement) TransportEngine.getInstance()
                    .send(new ServiceRequest(null, "LOAD_PROFILE", params, null)).data;
            progressDialog.logLastResult("$color(0,200,0)OK", "OK");
        } catch (Exception e) {
            progressDialog.logLastResult("$color(200,0,0)" + Scenario.getInstance()
                    .getLocalizedString("connection_error"),
                    Scenario.getInstance().getLocalizedString("connection_wrong_profile"));
            e.printStackTrace();
            // Returning here leaves connected false and the dialog open.
            return;
        }
        transportNode = profileNode.getChild("transport");

        // Dialing is enabled only by the text "true" in any case; a missing attribute means no
        // dialing.
        useDialup = transportNode.getAttribute("USE_DIALUP", "false")
                .equalsIgnoreCase("true");

        if (useDialup) {
            progressDialog.logActionStart("CALL", Scenario.getInstance()
                    .getLocalizedString("connection_try_call"));
            try {
                // A DIAL_ENTRY attribute selects a single dial with no retries; without it, the
                // numbered D_ entries are tried by dialWithRetries.
                if (transportNode.getAttribute("DIAL_ENTRY") != null) {
                    saveDialupProfile(transportNode);
                    try {
                        // Runs only after the dial succeeded; if the script fails, the error is
                        // printed and the call is still logged as OK.
                        AppContext2.invokeScript("profile.convert-dial-props", (Object[])null);
                    } catch (InterpreterException e) {
                        e.printStackTrace();
                    }
                } else {
                    dialWithRetries(transportNode);
                }
                progressDialog.logResult("CALL", "$color(0,200,0)OK", "OK");
            } catch (Exception e) {
                progressDialog.logResult("CALL", "$color(200,0,0)" + Scenario.getInstance()
                                .getLocalizedString("connection_error"),
                                Scenario.getInstance().getLocalizedString("connection_failed") + e.getMessage());
                e.printStackTrace();
                return;
            }
            
        } else {
            progressDialog.logActionEnd(Scenario.getInstance().getLocalizedString
                                    ("connection_established"));
        }

        // Decided under the same lock that propertyChange uses to set cancelled. If the cancel
        // came first, connected becomes false and the branch below hangs up. If it came later,
        // propertyChange sees connected true and hangs up itself.
        synchronized (this) {
            connected = !cancelled;
        }
        if (connected) {
            // Only success disposes the dialog here; on cancel, propertyChange disposes it.
            progressDialog.dispose();
        } else if (useDialup) {
            try {
                AppConfig.hangUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dials the one entry named by DIAL_ENTRY. Login and password are added only when USE_MY_PROPS
     * is "true" in any case; a failure propagates to run's catch.
     */
    private void saveDialupProfile(XmlElement transportNode) {
        boolean useMyProps = transportNode.getAttribute("USE_MY_PROPS", "false").equalsIgnoreCase("true");
        Properties params = new Properties();
        params.put("DIAL_ENTRY", transportNode.getAttribute("DIAL_ENTRY"));
        if (useMyProps) {
            params.put("DIAL_LOGIN", transportNode.getAttribute("DIAL_LOGIN"));
            params.put("DIAL_PASS", transportNode.getAttribute("DIAL_PASS"));
        }
        AppConfig.connectDialup(params);    
    }
    

    /**
     * Tries every enabled entry, starting at the default, for up to DIAL_ATT_NUMBER rounds (3 if
     * absent). After each failed round it waits DIAL_ATT_PERIOD seconds (30 if absent).
     * Cancellation is checked only between rounds, so a round already started runs through its
     * entries. It stops at the first success and throws otherwise.
     */
    private void dialWithRetries(XmlElement transportNode) throws Exception {
        Vector dialEntriesVector = new Vector();
        int defaultEntry = collectDialEntries(transportNode, dialEntriesVector);
        int attemptsCount = Integer.parseInt(transportNode.getAttribute("DIAL_ATT_NUMBER", "3"));
        int delayTime = Integer.parseInt(transportNode.getAttribute("DIAL_ATT_PERIOD", "30"));
        boolean success = false;
        String exceptionMessage = null;
        for (int i=0; i <attemptsCount && !success && !cancelled; i++) {
            int currentEntry = defaultEntry;
            // The cursor wraps in the finally block. With 3 entries and default 1, a round tries
            // 1, 2, then 0: after entry 2 the cursor reaches 3 and is reset to 0.
            for (int j=0; j <dialEntriesVector.size() && !success; j++) {
                Properties connectionProps = 
                    (Properties) dialEntriesVector.elementAt(currentEntry++);
                try {
                    String actionName = MessageFormat.format(Scenario.getInstance()
                            .getLocalizedString("connection_try"), new Object[]{new Integer(i+1),
                            connectionProps.get("DIAL_ENTRY")});
                    progressDialog.logActionEnd(actionName);
                    AppConfig.connectDialup(connectionProps);
                    progressDialog.logLastResult("$color(0,200,0)OK", "OK");
                    success = true;
                    
                    Vector params = new Vector();
                    // DIAL_REALNUM is the entry's number in the profile's D_ attributes, not its
                    // position in the vector.
                    params.add(connectionProps.get("DIAL_REALNUM"));
                    try {
                        AppContext2.invokeScriptVector("dial.set-default-dial", params);
                    } catch (InterpreterException e) {
                        e.printStackTrace();
                    }
                    
                } catch(Exception e) {
                    exceptionMessage = e.getMessage();
                    progressDialog.logLastResult("$color(200,0,0)" + Scenario.getInstance()
                                    .getLocalizedString("connection_error"), e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (currentEntry == dialEntriesVector.size())
                        currentEntry = 0;
                }

            } //dialEntriesVector.size

            if (!success && !dialEntriesVector.isEmpty()) {
                Thread.sleep(delayTime*1000);
            }
        } //attemptsCount

        // With no enabled entries nothing is tried and exceptionMessage stays null, so the
        // call still fails.
        if (!success)
            throw new Exception(exceptionMessage != null ? exceptionMessage : "");
    }

    /**
     * Reads DIAL_COUNT numbered entries and keeps those whose D_USE is "Y" in any case. It returns
     * the vector position of the last one flagged D_DEFAULT, or 0 if none is. Example: with count
     * 4, D_USE0=N and 1 to 3 enabled, and D_DEFAULT2=Y, the vector holds entries 1, 2 and 3, and
     * the method returns 1.
     */
    private int collectDialEntries(XmlElement transportNode, Vector dialEntriesVector) {
        int dialCount = Integer.parseInt(transportNode.getAttribute("DIAL_COUNT", "0"));
        int defaultIndex = 0;
        for (int i=0; i<dialCount; i++) {
            if ("Y".equalsIgnoreCase(transportNode.getAttribute("D_USE"+i))) {
                Properties dialProps = new Properties();
                dialProps.put("DIAL_ENTRY", transportNode.getAttribute("D_NAME"+i));
                dialProps.put("USE_MY_PROPS", transportNode.getAttribute("D_OWN"+i, "N"));
                dialProps.put("DIAL_LOGIN", transportNode.getAttribute("D_ULOG"+i, ""));
                dialProps.put("DIAL_PASS", transportNode.getAttribute("D_UPASS"+i, ""));
                dialProps.put("DIAL_REALNUM", ""+i);
                dialEntriesVector.addElement(dialProps);
                if ("Y".equalsIgnoreCase(transportNode.getAttribute("D_DEFAULT"+i))) {
                    defaultIndex = dialEntriesVector.size()-1;
                }
            }
        }
        return defaultIndex;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        synchronized (this) {
            cancelled = true;
        }
        // useDialup and connected are read after the lock is released; by then run has either set
        // connected or will see cancelled.
        if (useDialup && connected) {
            try {
                AppConfig.hangUp();
            } catch (Exception e) {
                e.printStackTrace();
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString(
                        "error"), e.getMessage());
            } 
        }
        progressDialog.dispose();
    }
}
