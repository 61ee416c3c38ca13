/*
 * Radio button paired with the "ToPrinter" control that, on confirmation, exports the registry
 * form to an RTF file instead of printing it. exportRtf puts the current private key's public key
 * into the document fields as grouped hex. It then asks for a target file, adds its path as
 * "rtf_path" and hands the fields to the Lisp function "rtf-print-registry". Export runs only when
 * this button is enabled and selected and the owner has a "PrintCert" control.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.FormFieldsBuilder;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.CryptoHelper;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LispInterpreter;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

public class RTFRadioButton extends BaseControl implements ActionListener
{
	private JRadioButton radioButton = new JRadioButton();

	public String[]	getControlNames()
	{
		return new String[] {"ToPrinter"};
	}
	
	public AbstractButton getButton()
	{
		return radioButton;
	}

    public void setRadioButtonSelected(boolean selected) {
        radioButton.setSelected(selected);
    }

    public void actionPerformed(ActionEvent e) {
        PrinterRadioButton refRBtn = (PrinterRadioButton)getOwner().getControl("ToPrinter");
        // Sets the printer partner to the opposite state, so the pair stays mutually exclusive.
        refRBtn.setRadioButtonSelected(!radioButton.isSelected());
    }

    public void onConfirm()
    {
        PrintCheckBox printCBox = (PrintCheckBox)getOwner().getControl("PrintCert");
        if (printCBox != null)
            if (radioButton.isEnabled() && radioButton.isSelected()) {
                try {
                    exportRtf();
                } catch (Exception ex) {
                    // Also catches the exception thrown when askYesNo answers anything but 0 for
                    // an existing file, so that case ends with only a stack trace.
                    ex.printStackTrace();
                }
            }
    }

    private void exportRtf () throws Exception
    {
//      данные для формирования печатной формы
        Hashtable fieldsTable = FormFieldsBuilder.getDocumentFields();
//      переформатируем наш ключ и помещаем его в данные
        String publicKeyStr = CodecUtils.bytesToHex(CryptoHelper.getPrivateKey().getPublicKeyBytes());
        StringBuffer sb = new StringBuffer(publicKeyStr.length());
        // Hex characters are taken in pairs, each followed by a space. Every 16th pair, where i +
        // 2 is a multiple of 32, is followed by "^" instead; i = 30 closes the first group. The
        // length must be even, or the last substring throws.
        for (int i = 0; i < publicKeyStr.length(); i += 2) 
		{
            sb.append(publicKeyStr.substring(i, i + 2));
            if ((i + 2) % 32 == 0)
                sb.append("^");
            else
                sb.append(" "); 
        }
        fieldsTable.put("public_key", sb.toString());

//      Генерация RTF файла
        {
            FileDialog fc = new FileDialog(WizardFrame.getFrame(),
                    Scenario.getInstance().getLocalizedString("choose_file"),
                    FileDialog.SAVE);
            fc.show();
            String fileNameStr;
            // A cancelled dialog gives a null file name and ends the export with a warning.
            if (fc.getFile() == null) {
                WizardFrame.showWarning(
                        Scenario.getInstance().getLocalizedString("error"),
                        Scenario.getInstance().getLocalizedString("file_not_choosed"));
                return;
            } else
                fileNameStr = fc.getDirectory() + fc.getFile();

            // Если расширение не то
            if (!fileNameStr.toLowerCase().endsWith(".rtf")) {
                fileNameStr = fileNameStr +  ".rtf"; // фиксируем его

                // проверим, существует ли файл с добавленным расширением
                File f = new File(fileNameStr);
                // Existence is checked only when the name was changed by adding the extension.
                if (f.exists()) {
                    int input;
                    if ( (input = WizardFrame.askYesNo(
                            Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                            Scenario.getInstance().getLocalizedString("file_already_exists"))) != 0)
                        throw new Exception(
                            Scenario.getInstance().getLocalizedString("file_already_exists"));
                }
            }
			try {
                FormFieldsBuilder.countPrintForms();
                    // пропишем путь к форме
                fieldsTable.put("rtf_path", fileNameStr);
				Vector arg = new Vector();
				arg.add(fieldsTable);
				// The fields table is the single element of the argument vector and is evaluated
				// with the "rtf-print-registry" module's store.
				AttributeStore2 store = LispInterpreter.getInstance().getModule("rtf-print-registry");
				LispInterpreter.getInstance().callFunction("rtf-print-registry", arg, store);
			}
			catch (InterpreterException ie)
			{
				// Messages starting with "certificate_privileges.company.print" are ignored
				// silently. Any other interpreter error is logged and shown with the file path
				// filled into the message. Other exception types go on to onConfirm.
				if (!ie.getMessage().startsWith("certificate_privileges.company.print"))
				{
					ie.printStackTrace();
					WizardFrame.showWarning(
						Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
						MessageFormat.format(
							Scenario.getInstance().getLocalizedString("error_on_loading_print_form"),
							fileNameStr));
				}
			}
        }
    }
}
