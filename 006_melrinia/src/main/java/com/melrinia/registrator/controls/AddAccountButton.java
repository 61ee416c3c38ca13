/*
 * Adds a bank account row to the form's accounts table on click, pairing the entered account with
 * its bank code, a branch id and the chosen currency. The map from bank code to id is built from
 * the bank_branches table only when the account-check init property is on, and it is then kept in
 * a field for later clicks.
 */
package com.melrinia.registrator.controls;

import com.melrinia.support.DataManager;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.AccountField;
import com.melrinia.registrator.primitives.AccountsTable;
import com.melrinia.registrator.primitives.ComboBox;
import com.melrinia.awtx.ListItem;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;

public class AddAccountButton extends FormControl {

    private javax.swing.JButton button = new javax.swing.JButton();
    /**
     * Stays null until account checking is first enabled, so every lookup below has to allow for a
     * null map.
     */
    private Map bikToId;

    @Override
    public String[] getRequiredNames() {
        return new String[]{"Accounts", "Account"};
    }

    @Override
    public void resetButton() {
        super.resetButton();
        setButtonEnabled(false);
    }

    private static Map buildBikMap() {
        RegistrationHelper.loadBankBranches();
        Enumeration entriesEnum = DataManager.
                getInstance().getTable("bank_branches").
                getRecordsBy("BIK");
        // When two records share a bank code, the later one in the enumeration overwrites the
        // earlier id.
        Map map = new HashMap();
        while (entriesEnum.hasMoreElements()) {
            DefaultContent rec = (DefaultContent) entriesEnum.nextElement();
            map.put(rec.getValue("BIK"), rec.getValue("ID"));
        }
        return map;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        AccountsTable tbl = (AccountsTable) getForm().
                            getPrimitive("Accounts");
        AccountField fld = (AccountField) getForm().
                           getPrimitive("Account");
        ComboBox bxCurrency = (ComboBox)getForm().getPrimitive(
                                "Currency");
        Object isCheckAccount = RegistrationHelper.getInitProperty(
                                    "haron.check_account");
        // The property must be exactly the string "true"; with any other value the map is not
        // loaded, and each row gets a null id unless the map was built on an earlier click.
        if ("true".equals(isCheckAccount)) {
            if (bikToId == null)
                bikToId = buildBikMap();

            fld.setKnownBiks(bikToId.keySet());
        }
        String bik = fld.getBik();
        // без проверки счетов справочник БИК не загружается
        String id = bikToId == null ? null : (String)bikToId.get(bik);
        ListItem selectedBank = new ListItem(bik, (Object) id);
        Object currency = bxCurrency.getValue();
        tbl.addRow(new Object[]{
              selectedBank, fld.getValue(), currency});
        // Only the account field is cleared, so the chosen currency stays for the next entry; the
        // remove button is enabled because the table now holds at least one row.
        fld.setValue("");
        getForm().refresh();
        
        ((RemoveAccountsButton) getForm().
         getPrimitive("RemoveAccount")).
         setButtonEnabled(true);
    }

    @Override
    public AbstractButton getButton() {
        return button;
    }
}
