/*
 * Prints the registry form once the administrator key storage is unlocked. It uses the document
 * fields from FormFieldsBuilder and the "print-registry.print-registry" function through
 * FunctionPrinter. Cancelling the print dialog prints nothing and shows no warning.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.FormFieldsBuilder;
import com.melrinia.registrator.FunctionPrinter;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.util.Hashtable;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

public class PrintStorageButton extends AdminKey {

    public String[] getControlNames() {
        return new String[] { "FirstStorageTable", "SecondStorageTable"};
    }

    public void actionPerformed(ActionEvent ev) {
//      проверка ключа администратора
        if (unlockKeyStorage() == null) return;

        Hashtable fieldsTable = FormFieldsBuilder.getDocumentFields();

        int nForms = FormFieldsBuilder.countPrintForms();
        try {
            PrinterJob pj = PrinterJob.getPrinterJob();
            if ( pj.printDialog()) {
                // The printer gets one less than the form count: a count of 3 is passed as 2. The
                // decrement happens only if the dialog is confirmed.
                pj.setPrintable( new FunctionPrinter(fieldsTable, "print-registry.print-registry", --nForms));
                PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                // The printable area is the whole 210 by 297 mm sheet, starting at its corner.
                pras.add(new MediaPrintableArea( 0, 0, 210, 297, MediaPrintableArea.MM));
                pj.print(pras);
            }
        } catch (Exception intEx) {
            // The message key is built from the current user type, so type X looks up
            // "X_error_on_loading_print_form".
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString(
                            AppConfig.getCurrentUserType() + "_error_on_loading_print_form") );
            intEx.printStackTrace();
        }
    }
}
