/*
 * Form step that collects a PUK and a new PIN typed twice, unblocks the device through the login
 * context and opens a session with the new PIN. loadStrings must run before loadValue, because the
 * labels read the texts it fills. loadValue builds the three-row panel and closes any open session
 * on a different device. saveValue validates the input, unblocks the device and handles failures,
 * and a blocked PUK resumes the scenario instead of failing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;
import com.melrinia.util.CharToken;
import com.melrinia.util.LanguageIndicator;
import com.melrinia.util.FormatDocumentFilter;
import com.melrinia.util.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.PlainDocument;

/**
 * Prim for unlock USB-key
 */


public class USBUnblock extends FormField
{
    private JPanel gridBagPanel = new JPanel();
    /**
     * Fetched once, when the field is created; loadValue and saveValue both work on this same
     * context.
     */
    LoginContext loginContext = AppConfig.getLoginContext2();
    /**
     * Label texts keyed by each tag's Primitive attribute; loadValue reads the keys PUK1, PIN1 and
     * PIN2.
     */
    private Hashtable texts = new Hashtable();

    private JPasswordField pinField = new JPasswordField(20);
    private JPasswordField pin2Field = new JPasswordField(20);
    private JPasswordField pukField = new JPasswordField(20);

    /**
     * This step exposes no value of its own; the typed PIN and PUK are used only inside saveValue.
     */
    @Override
    public Object getValue2() {
        return null;
    }

    @Override
    public void setValue(Object obj) {
    }

    @Override
    public JComponent getComponent() {
        return gridBagPanel;
    }

    /**
     * A length of zero or less leaves the fields unrestricted; otherwise one filter instance is
     * shared by all three documents.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength > 0) {
            FormatDocumentFilter filter = new FormatDocumentFilter(new CharToken("",maxLength));
            ((PlainDocument) pinField.getDocument()).setDocumentFilter(filter);
            ((PlainDocument) pin2Field.getDocument()).setDocumentFilter(filter);
            ((PlainDocument) pukField.getDocument()).setDocumentFilter(filter);
        }
    }

    @Override
    public void loadValue() {

        // A session left open for a device other than the scenario's current one is closed;
        // isSameDevice treats a missing current device as different.
        if(loginContext != null && loginContext.isSessionOpened()) {
            if (! isSameDevice(loginContext)) {
                loginContext.closeSession();
            }
        }
        pinField.setEchoChar('*');
        pinField.enableInputMethods(true);
        pin2Field.setEchoChar('*');
        pin2Field.enableInputMethods(true);
        pukField.setEchoChar('*');
        pukField.enableInputMethods(true);

        gridBagPanel.setLayout(new GridBagLayout());

        // Column 0 holds labels anchored top-right in rows 0 to 2 (PUK, PIN, repeat); column 1
        // holds the inputs anchored top-left in the same rows.
        GridBagConstraints  gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        gridBagPanel.add(new JLabel((String)texts.get("PUK1")), gbc);
        gbc.gridy = 1;
        gridBagPanel.add(new JLabel((String)texts.get("PIN1")), gbc);
        gbc.gridy = 2;
        gridBagPanel.add(new JLabel((String)texts.get("PIN2")), gbc);

        gbc.gridx = 1; gbc.gridy = 0;  gbc.anchor = GridBagConstraints.NORTHWEST;
        gridBagPanel.add(pukField,gbc);

        focusWhenShown();

        gbc.gridy = 1;
        gridBagPanel.add(pinField,gbc);

        gbc.gridy = 2;
        // The repeat field is added wrapped in a LanguageIndicator rather than on its own.
        LanguageIndicator indicator = new LanguageIndicator(pin2Field,true);
        gridBagPanel.add(indicator,gbc);
    }


    private boolean isSameDevice(LoginContext loginContext) {
        Device currentDevice = Scenario.getDevice();
        if(currentDevice == null) {
            return false;
        }
        return currentDevice.getSerialNumber().equals(loginContext.getDevice().getSerialNumber());
    }
    @Override
    public void saveValue() {
        // validateInput throws IllegalArgumentException on bad input, so the device is not
        // contacted in that case.
        validateInput();
        try {
            loginContext.getAccountManager().unblock(new String(pukField.getPassword()), new String(pinField.getPassword()));
            loginContext.openSession(new String(pinField.getPassword()));
        }catch (DeviceException de) {
            clearPasswords();
            ApplicationException ae = new ApplicationException(de);
            ae.show(getComponent());
            // Only a blocked PUK is absorbed, by resuming the scenario; any other device error is
            // rethrown after the fields are cleared and the message shown.
            if(de.isBlockedPUK()) {
               Scenario.getInstance().resumeFromStep(true);
           } else {
                throw ae;
            }

        }

    }

    /**
     * Checks run in order and only the first failure is reported. For example, PIN "123456" with
     * repeat "123457" gives error_pin_repeat even if the PUK is short, while matching
     * six-character PINs with a seven-character PUK give error_puk_length.
     */
    private void validateInput() {
        String error = "";
        if (! new String(pinField.getPassword()).equals(new String(pin2Field.getPassword())) ) {
            error = "error_pin_repeat";
        } else if ( pukField.getPassword().length < 8) {
            error = "error_puk_length";
        } else if (pinField.getPassword().length < 6) {
            error = "error_pin_length";
        }

        // The fields are cleared and the localized warning shown before the exception aborts
        // saveValue.
        if(!"".equals(error)) {
            Scenario scenario = Scenario.getInstance();
            clearPasswords();
            WizardFrame.showWarning(scenario.getLocalizedString("error"), scenario.getLocalizedString(error));
            throw new IllegalArgumentException(error);
        }
    }

    private void clearPasswords() {
        pinField.setText("");
        pin2Field.setText("");
        pukField.setText("");
    }

    /**
     * A later tag with the same Primitive attribute replaces an earlier one, and missing
     * attributes are stored as empty strings.
     */
    public void loadStrings(Enumeration hashTags) {
        while (hashTags.hasMoreElements()) {  //while exists nodes
            XmlElement tag = (XmlElement) hashTags.nextElement();
            texts.put(tag.getAttribute("Primitive", ""), tag.getAttribute("Text", ""));
        }
    }

    @Override
    protected JComponent getFocusTarget() {
        return pukField;
    }
}
