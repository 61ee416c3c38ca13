/*
 * Manages one operations window for the selected account: show records bank, account and currency,
 * loads the statement and opens an OperationsFrame, while reload refreshes an open window in
 * place. Each load merges the response with the index cached for that account, so cleared
 * new-marks survive, and replaces the header getHeader returns.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class OperationsDialogController {

  /**
   * Last loaded index per account key, kept for the controller's lifetime.
   */
  private Map<String, ItemIndex> entries = new HashMap<String, ItemIndex>();
  private AccountBalances header;
  private String bankCode = null;
  private String accountNumber = null;
  private String currency = null;
  private OperationsFrame dialog = null;
  private ResourceBundle resources = BundleLoader.loadBundle(getClass(), "rc/OpersDialog");
  
  public void reload() {

    // Does nothing unless a window is showing and show has set all three identifiers.
    if (isDialogShowing() && bankCode != null && accountNumber != null && currency != null) {
      ItemIndex index = loadOperations(bankCode, accountNumber, currency);
      if (index != null) {
        dialog.refresh(index.getModel(), index.getItems());
      }
    }
  }
  
  public void show(String bankCode, String accountNumber, String bankName, String currency) {
    // On the first call the stored fields are null, so equals fails and this branch records the
    // new account and closes any showing window.
    if (!bankCode.equals(this.bankCode)
          || !accountNumber.equals(this.accountNumber)
          || !currency.equals(this.currency)) {
      this.bankCode = bankCode;
      this.accountNumber = accountNumber;
      this.currency = currency;
      if (isDialogShowing()) {
        dialog.dispose();
      }
    } else if (isDialogShowing()) {
      reload();
      hideOrRestore();
      return;
    }
    ItemIndex index = loadOperations(bankCode, accountNumber, currency);
    if (index == null) {
      return;
    }
    AccountBalances header = index.getModel();
    header.setValue("BANK_NAME", bankName);
    header.setValue("CUR", currency);
    dialog = new OperationsFrame(header, index.getItems());
    dialog.setVisible(true);
  }

  public void minimize() {
    if (dialog == null) {
      return;
    }
    dialog.setExtendedState(JFrame.ICONIFIED);
    
  }

  private ItemIndex loadOperations(String bankCode, String accountNumber, String currency) {
    
    StatementLoader sl = new StatementLoader();
    XmlElement response = null;
    try {
      response = sl.loadStatement(bankCode, accountNumber, currency);
    } catch (ServiceException se) {
      JOptionPane.showMessageDialog(null, se.getMessage(), resources.getString("errorTitle"),
         JOptionPane.ERROR_MESSAGE);
      
    } catch (ServiceTickerException ste) {
      JOptionPane.showMessageDialog(null, ste.getMessage(), resources.getString("errorTitle"),
          JOptionPane.ERROR_MESSAGE);
    }
    // Either exception leaves response null, so callers get null and open or refresh nothing.
    if (response == null) {
      return null;
    }

    header = null;

    Enumeration headers = response.getChildren("header");
    if (headers.hasMoreElements()) {
      header = new AccountBalances((XmlElement)headers.nextElement());
    }
    // Bank code followed by account number, e.g. "044" and "123" give "044123".
    String key = bankCode + accountNumber;
    ItemIndex index = entries.get(key);
      
    // operations not known before come first, followed by the already known ones;
    // an already known operation whose new mark was cleared stays cleared
    final Map<Object, FormRecord> seen = new LinkedHashMap<Object, FormRecord>();
    final Map<Object, FormRecord> unseen = new LinkedHashMap<Object, FormRecord>();

    for (Enumeration ops = response.getChildren("oper"); ops.hasMoreElements();) {
      final FormRecord item = new FormRecord((XmlElement)ops.nextElement());
      final Object key2 = item.getValue();
    
      if (index == null) {
        unseen.put(key2, item);
        continue;
      }
      FormRecord oldItem = index.getItem(key2);
      // Example: cached A (cleared) and B; a response B, C, A yields order C, B, A, with A still
      // cleared.
      if (oldItem != null) {
        if (oldItem.isNewCleared()) {
          item.clearNew();
        }
        seen.put(key2, item);
      } else {
        unseen.put(key2, item);
      }
    }
    unseen.putAll(seen);
    index = new ItemIndex(this, header, unseen);
    entries.put(key, index);
    return index;
  }
  
  private boolean isDialogShowing() {
    return dialog == null ? false : dialog.isShowing();
  }

  public void hideOrRestore() {

    if (dialog == null) {
      return;
    }
    if (dialog.getExtendedState() == JFrame.ICONIFIED) {
      dialog.setExtendedState(JFrame.NORMAL);
    } else {
      // Not iconified: the window is hidden only if it lacks focus, so an active window stays as
      // it is.
      if (!dialog.isActive()) {
        dialog.setVisible(false);
      }
    }
  }
  
  public AccountBalances getHeader() {
    return header;
  }
}
