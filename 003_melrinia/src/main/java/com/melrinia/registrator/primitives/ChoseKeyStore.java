/*
 * Combo box for choosing where the key is kept. loadValue always adds a file entry first,
 * registers this object with DeviceScanner and starts a scan, and USB tokens are then added or
 * removed as device events arrive. saveValue stops the scan and routes the wizard by mapping the
 * navigator's current step to a next step taken from nextSteps, chosen by the selected device's
 * PIN and PUK state. nextSteps is filled by loadSteps, and a type that was never loaded yields
 * null as the next step.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.ObjectContent;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DeviceScanner;
import com.melrinia.security.token.DeviceStatusListener;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ChoseKeyStore extends ComboBox implements DeviceStatusListener {
    /**
     * Maps a step's type attribute to its nextStep attribute; the types read are "fileKey",
     * "newToken", "blockedPINToken" and "initToken", and a repeated type overwrites the earlier
     * one.
     */
    private HashMap nextSteps = new HashMap();

    /**
     * Left empty because the items come from loadValue and from scanner events instead.
     */
    @Override
    public void fillItems() {

    }

    @Override
    public void loadValue() {
        ((JComboBox)getComponent()).removeAllItems();
        getComponent().requestFocus();

        Scenario scenario = Scenario.getInstance();
        // The file item carries no value, which saveValue reads as the choice of a file keystore.
        LabeledItem item = new LabeledItem(scenario.getLocalizedString("keystore_media_type_file"));

        DefaultComboBoxModel model = (DefaultComboBoxModel)((JComboBox)getComponent()).getModel();
        model.addElement(item);

        ((JComboBox)getComponent()).setSelectedItem(item);

        // deviceStatusChangedEvent below is the callback this listener receives; saveValue stops
        // the scan.
        DeviceScanner.getInstance().setListener(this);
        DeviceScanner.getInstance().startScan(1000L);
    }

    @Override
    public void deviceStatusChangedEvent(Device device, boolean connected) {
        if (connected) {
            addTokenItem(device);
        }
        else {
            removeTokenItem(device);
        }
    }

    /**
     * Each connected device becomes an item holding the device and is selected at once, so
     * attaching a token replaces the user's current choice. A null name falls back to the
     * localized no-name text, and a DeviceException is shown as an application error with no item
     * added.
     */
    private void addTokenItem(Device device) {
        try {
            String name = device.getName();
            Scenario scenario = Scenario.getInstance();
            if (name == null) {
                name = scenario.getLocalizedString("keystore_media_usbtoken_noname");
            }
            LabeledItem item = new LabeledItem(scenario.getLocalizedString("keystore_media_type_usbtoken") + " \"" +  name + "\"");
            item.setValue(device);
            DefaultComboBoxModel model = (DefaultComboBoxModel)((JComboBox)getComponent()).getModel();
            model.addElement(item);
            ((JComboBox)getComponent()).setSelectedItem(item);
        }
        catch (DeviceException e) {
            new ApplicationException(e).show(getComponent());
        }
    }

    private void removeTokenItem(Device device) {
        // The selected value is captured before removal, since removing the selected item changes
        // what the combo box reports as selected.
        Object selected = ((LabeledItem)((JComboBox)getComponent()).getSelectedItem()).getValue();
        // Only the first item whose value equals the device is removed; an unknown device leaves
        // the list unchanged.
        for (int i = 0; i < ((JComboBox)getComponent()).getModel().getSize(); i++) {
            if (device.equals(((LabeledItem)((JComboBox)getComponent()).getItemAt(i)).getValue())) {
                ((JComboBox)getComponent()).removeItemAt(i);
                break;
            }
        }
        // the file item carries no device, so compare from the device side
        if (device.equals(selected)) {
            ((JComboBox)getComponent()).setSelectedIndex(((JComboBox)getComponent()).getItemCount() - 1);
        }
    }

    @Override
    public void saveValue() {
        // Scanning stops first so that no device event changes the list while the choice is being
        // acted on.
        DeviceScanner.getInstance().stopScan();

        LabeledItem item = (LabeledItem)((JComboBox)getComponent()).getSelectedItem();
        // A null value means the file item is selected; the route then goes to "fileKey", and the
        // method returns before any pending step is set.
        Device device = (Device)item.getValue();

        Scenario scenario = Scenario.getInstance();
        if( device == null ) {
            scenario.getScenarios().put(scenario.getNavigator().current(), nextSteps.get("fileKey"));
            return;
        }

        // The device is handed to KeyStorageHelper before its PIN state is read.
        KeyStorageHelper.getInstance().init(device);

        // Order matters: a blocked PIN with an unblocked PUK takes the unblock route, then a
        // factory PIN takes the new-token route, then a blocked PUK, or a blocked PIN with no PUK,
        // is refused, and anything else goes to "initToken". For example, a device with a blocked
        // PIN, no PUK code and no factory PIN reaches the warning.
        if( device.hasBlockedPIN() && device.hasPUKCode() && !device.hasBlockedPUK() ) {
            onBlockedPinToken();
        } else if( device.hasFactoryPIN() ) {
            onNewToken();
        } else if ( device.hasBlockedPUK() || (device.hasBlockedPIN() && !device.hasPUKCode()) ) {
            WizardFrame.showWarning(
                scenario.getLocalizedString("error"),
                scenario.getLocalizedString("usbtoken_blocked")
            );
            // The exception stops the save after the warning is shown, and no route or pending
            // step is written.
            throw new IllegalArgumentException("usbtoken_blocked");
        } else {
            scenario.getScenarios().put(scenario.getNavigator().current(), nextSteps.get("initToken"));
        }
        // The pending step is recorded only for the token routes.
        scenario.setPendingStep(scenario.getNavigator().getNextStep());
    }

    /**
     * Protected hooks that subclasses can override to pick a different route for blocked-PIN and
     * new tokens.
     */
    protected void onBlockedPinToken() {
        Scenario scenario = Scenario.getInstance();
        scenario.getScenarios().put(scenario.getNavigator().current(), nextSteps.get("blockedPINToken"));
    }

    protected void onNewToken() {
        Scenario scenario = Scenario.getInstance();
        scenario.getScenarios().put(scenario.getNavigator().current(), nextSteps.get("newToken"));
    }

        /**
     * Сохранение параметра в записи секции, запись создаётся при отсутствии
     * @param s - секция
     * @param entry - название записи
     * @param vendor - имя параметра
     * @param driver - значение параметра
     * @param library - тип значения
     */
    protected void putKeyStoreParam(ConfigSection s, String entry, String vendor, Object driver, String library){
        ConfigEntry cert = s.getEntry(entry);
        // A missing entry is created with a new ObjectContent and added to the section before the
        // value is set, so the value always ends up in an entry of s.
        if (cert==null) {
            cert =new ConfigEntry(entry, new ObjectContent());
            s.addEntry(cert);
        }
        cert.setValue( vendor, driver, library);
    }

    /**
     * Every element's type and nextStep attributes are read, each defaulting to "".
     */
    public void loadSteps(Enumeration steps) {
        while (steps.hasMoreElements()) {
            XmlElement step = (XmlElement)steps.nextElement();
            nextSteps.put(step.getAttribute("type", ""), step.getAttribute("nextStep", ""));
        }
    }

}
