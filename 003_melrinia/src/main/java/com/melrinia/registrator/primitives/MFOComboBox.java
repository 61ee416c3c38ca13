/*
 * Fills the combo box with bank branches loaded by RegistrationHelper, one item per branch ID
 * labeled with its BIK. It preselects the item whose BIK equals the "haron.default_bic" init
 * property. Nothing is saved; the selected item itself is returned as the value.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.awtx.LabeledItem;

import java.util.Enumeration;

import javax.swing.JComboBox;

public class MFOComboBox extends ComboBox {

    @Override
    public void fillItems() {
        JComboBox cb = (JComboBox) getComponent();
        AppContext ctx = AppContext.getInstance();

        String bic;
        RegistrationHelper.loadBankBranches();
        ConfigSection cs = ctx.lookup("bank_branches");
        Enumeration branches = cs.getKeys("BRANCH_ID", "BRANCH_ID");
        String branch;
        while (branches.hasMoreElements()) {
            branch = (String) branches.nextElement();
            bic = (String) cs.getEntry(branch).getValue("BIK");
            LabeledItem item = new LabeledItem(bic, (Object) branch);
            cb.addItem(item);
            // Each match moves the selection, so if several branches share the default BIK, the
            // last one added stays selected.
            if (bic.equals(RegistrationHelper.getInitProperty("haron.default_bic"))){
                cb.setSelectedItem(item);
               }
        }
    }

    @Override
    public void saveValue() {}
    @Override
    public Object getValue2() {
        return ((JComboBox) getComponent()).getSelectedItem();
    }
}
