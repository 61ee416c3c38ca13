/*
 * Radio button paired with the "ToRTF" control: a click sets the partner to the opposite of its
 * own state, so only one of the two stays selected. On confirmation it prints the registry form
 * through the printer dialog and FunctionPrinter. It does this only when it is enabled and
 * selected and the owner has a "PrintCert" control. It starts selected after registration.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.FormFieldsBuilder;
import com.melrinia.registrator.FunctionPrinter;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

public class PrinterRadioButton extends BaseControl implements ActionListener
{
	private JRadioButton radioButton = new JRadioButton();

	public String[]	getControlNames()
	{
		return new String[] {"ToRTF"};
	}
	
	public AbstractButton getButton()
	{
		return radioButton;
	}

    public void setRadioButtonSelected(boolean selected) {
        radioButton.setSelected(selected);
    }

    public void actionPerformed(ActionEvent e) {
        RTFRadioButton refRBtn = (RTFRadioButton)getOwner().getControl("ToRTF");
        // The partner is cast to RTFRadioButton, so "ToRTF" must hold that type.
        refRBtn.setRadioButtonSelected(!radioButton.isSelected());
    }

    public void register() {
        super.register();
        // setSelected fires no action event, so the partner is left as it is here.
        setRadioButtonSelected(true);
    }

    public void onConfirm()
    {
        PrintCheckBox printCBox = (PrintCheckBox)getOwner().getControl("PrintCert");
        // A missing "PrintCert" control turns printing off. Only its presence is checked, not
        // whether it is ticked.
        if (printCBox != null)
            if (radioButton.isEnabled() && radioButton.isSelected()) {
                try {
                    printRegistry();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
    }

    private void printRegistry ()
    {
//      данные для формирования печатной формы
        Hashtable fieldsTable = FormFieldsBuilder.getDocumentFields();
        // Same flow as the other print controls: the count minus one is passed to FunctionPrinter,
        // and nothing prints if the dialog is cancelled. Failures show a warning keyed by user
        // type.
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
