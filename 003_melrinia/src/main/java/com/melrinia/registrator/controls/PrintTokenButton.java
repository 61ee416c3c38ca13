/*
 * Prints the registry form for one key chosen in the "StorageTokenTable" control, after logging in
 * with that key. The selected row supplies the private key and its id. The key's storage, cast to
 * Device, supplies the token serial number, and the public key is added as plain hex. These three
 * values go into the document fields before the same printer flow that the other print controls
 * use.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.FormFieldsBuilder;
import com.melrinia.registrator.FunctionPrinter;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.StorageTokenTable;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.token.Device;
import com.melrinia.util.CodecUtils;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.AbstractButton;
import javax.swing.JButton;

public class PrintTokenButton extends AdminTokenKey
{
	/**
	 * Own button instance, returned by the getButton override.
	 */
	private JButton button2;

	public PrintTokenButton()
	{
		super();
		button2 = new JButton();
		
	}
	public AbstractButton getButton() {
		return button2;
	}

	public String[] getControlNames() 
	{
		return new String[] {"StorageTokenTable"};
	}
	public void register() 
	{
		super.register();

		// With no selected token table, the enabled state stays as super.register left it.
		// Otherwise the button is enabled only if the table has rows.
		StorageTokenTable certificatesField = getSelectedTokenTable();

		if (certificatesField == null) {
			return;
		} else {
			setButtonEnabled(certificatesField.hasRows());
		}
	}
	
	public void actionPerformed(ActionEvent ev) 
	{
		StorageTokenTable  table = (StorageTokenTable)getOwner().getControl(getControlNames()[0]);
		LabeledItem[] rows = table.getSelectedRows();

		if (rows.length== 0) {
			WizardFrame.showWarning(
				Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
				Scenario.getInstance().getLocalizedString("key_manager_error_choose_key"));
			return;
		}
		
		// Only the first selected row is used when several are selected.
		PrivateKey privKey = (PrivateKey)rows[0].getAttribute("privateKey");

		// A failed login ends the action here with nothing printed. The id attribute and the
		// serial number must not be null, since Hashtable rejects null values.
		if (!loginWithKey(privKey)) {
			return;
		}
		
//      данные для формирования печатной формы
        Hashtable fieldsTable = FormFieldsBuilder.getDocumentFields();

//		значение тега "key_id"
		fieldsTable.put("key_id", (String)rows[0].getAttribute("id"));

//      значение тега "token_id"
		fieldsTable.put("token_id", ((Device)privKey.getKeyStorage()).getSerialNumber());
		
//      значение тега "public_key"
		fieldsTable.put("public_key", CodecUtils.bytesToHex(privKey.getPublicKeyBytes()));

        // From here the flow matches the storage print button. The form count minus one goes to
        // FunctionPrinter, and the page is a 210 by 297 mm area. Any exception becomes a warning
        // keyed by user type.
        int nForms = FormFieldsBuilder.countPrintForms();
        try {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if ( pj.printDialog()) {
                pj.setPrintable( new FunctionPrinter(fieldsTable, "print-registry.print-registry", --nForms));
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                pras.add(new MediaPrintableArea( 0, 0, 210, 297, MediaPrintableArea.MM));
                pj.print(pras);
            }
        } catch (Exception intEx) {
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString(
                            AppConfig.getCurrentUserType() + "_error_on_loading_print_form") );
            intEx.printStackTrace();
        }
	}
}
