/*
 * Holds the client's bank balances as a tree. load turns each Bank element into a bank node with
 * one value item per account, and adds a letters folder with a counter when a State element is
 * present. Accounts are indexed by number plus currency; updateRemainder and applyChanges use that
 * index to set amounts and mark rises or falls, while refresh sets the letter counter. Each change
 * is published as a treeStructureChanged event.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.ticker.client.ClientTicker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Модель дерева с балансами данного клиента
 */
public class AccountTreeModel implements TreeModel {
  protected EventListenerList listeners = new EventListenerList();

  /**
   * Stays null when the loaded message had no State element, and refresh then does nothing.
   */
  private IncomingNode incomingNode;
  private TreeNode2 root = new TreeNode2();
  /**
   * The key is the account number followed by the currency, so number 123 in RUB gives "123RUB".
   * The list holds the value item at index 0 and its bank node at index 1, and a later account
   * with the same key replaces the earlier entry.
   */
  private Map<String, List<TreeNode2>> accountsByKey =
      new HashMap<>();

  public void load(XmlElement msg) {
    Enumeration banks = msg.getNamedChildren("Bank");
    while (banks.hasMoreElements()) {
      XmlElement bank = (XmlElement) banks.nextElement();
      BankNode node = (BankNode) buildBankNode(bank);
      root.addChild(node);
    }

    XmlElement state = msg.getNamedChild("State");
    if (state == null) {
      //сообщения просто не будут отображены в дереве
      return;
    }
    TreeNode2 folder = new TreeNode2(
        "Письма");
    incomingNode = new IncomingNode(
        "Входящие ");
    // COUNT must be a decimal integer, otherwise the Integer constructor throws
    // NumberFormatException.
    incomingNode.setCount(new Integer(state.getAttribute("COUNT")));
    folder.addChild(incomingNode);
    root.addChild(folder);
  }

  private TreeNode2 buildBankNode(XmlElement bank) {
    String shortName = bank.getAttribute("NAME");
    String bic = bank.getAttribute("BIC");
    // Keeps only the text before the first comma, so "Bank, branch 2" becomes "Bank".
    int dotIndex = shortName.indexOf(",");
    if (dotIndex != -1) {
      shortName = shortName.substring(0, dotIndex);
    }

    BankNode node = new BankNode(shortName);
    node.setBic(bic);

    Enumeration accounts = bank.getChildren();
    while (accounts.hasMoreElements()) {
      XmlElement acct = (XmlElement) accounts.nextElement();
      String payAcc = acct.getAttribute("NUMBER");
      String ccy = acct.getAttribute("CURRENCY");
      String remainder = acct.getAttribute("REMAINDER");
      // Accounts without a balance get no tree node and no index entry.
      if (remainder == null) {
        continue;
      }

      ValueItem value = new ValueItem(payAcc);
      value.setUnit(ccy);
      value.setAmount(new BigDecimal(remainder));
      // The item is enabled only if the account manager tracks this bank, account and currency;
      // disabled items ignore later balance updates.
      value.setEnabled(
          ((ClientTicker) TickerApplication.getInstance())
          .getAccountManager().isTracked(bic, payAcc, ccy));
      node.addChild(value);

      List<TreeNode2> path = new ArrayList<>();
      path.add(value);
      path.add(node);
      accountsByKey.put(payAcc + ccy, path);
    }

    return node;
  }

  /**
   * Обновляет счетчик документов.
   */
  public void refresh(ServerResponse response) {
    if (incomingNode == null) {
      //сообщения не отображаются в дереве
      return;
    }
    if (!response.isError()) {
      CountIdsKey countIds = response.getState("doc/letter");
      incomingNode.setCount(countIds.getCount());
    } else {
      incomingNode.setCount(0);
    }
    fireTreeChanged(new Object[]{root, incomingNode.getParent()});
  }

  /**
   * Each key must already be in the index, because an unknown key ends in a NullPointerException.
   * Untracked keys are removed through the key-set iterator, which also removes them from the
   * caller's map. The returned object is that same map, holding only the applied updates. Each
   * entry needs a BigDecimal under "rem" and a Boolean under "isRaised".
   */
  public Map<String, Map<String, Object>> applyChanges(
      Map<String, Map<String, Object>> updateInfo) {
    String key;

    for (Iterator iter = updateInfo.keySet().iterator(); iter.hasNext(); ) {
      key = (String) iter.next();
      ValueItem value = (ValueItem) accountsByKey.get(key).get(0);

      if (value.isEnabled()) {
        Map<String, Object> branch = updateInfo.get(key);
        BigDecimal newValue = (BigDecimal) branch.get("rem");
        boolean isRaised = ((Boolean) branch.get("isRaised")).booleanValue();

        value.setAmount(newValue);
        if (isRaised) {
          value.markIncluded();
        } else {
          value.markExcluded();
        }
        fireTreeChanged(new Object[]{root, value.getParent()});
      } else {
        iter.remove();
      }
    }

    return updateInfo;
  }

  /**
   * Обновляет баланс в дереве, но с вызовом события об изменении
   * меняется только если есть обновления.
   */
  public void updateRemainder(String key, BigDecimal newBalance) {
    ValueItem value = (ValueItem) accountsByKey.get(key).get(0);
    if (!value.isEnabled()) {
      return;
    }

    BigDecimal oldBalance = value.getAmount();
    // BigDecimal.equals also compares scale, so 10.0 against 10.00 gets past this check. compareTo
    // then returns 0, isRaised is false and the item is marked excluded. By contrast, 100 to 150
    // gives -1 and marks it included.
    if (newBalance.equals(oldBalance)) {
      //новое значение совпадает со старым
      return;
    }
    Boolean isRaised = new Boolean(oldBalance.compareTo(newBalance) == -1);
    value.setAmount(newBalance);
    if (isRaised.booleanValue()) {
      value.markIncluded();
    } else {
      value.markExcluded();
    }
    fireTreeChanged(new Object[]{root, value.getParent()});
  }

  /*********************************************************************
   * Implementation of TreeModel interface
   ********************************************************************/

  public Object getRoot() {
    return root;
  }

  public int getChildCount(Object parent) {
    return ((TreeNode2) parent).getVisibleChildCount();
  }

  public Object getChild(Object parent, int index) {
    return ((TreeNode2) parent).getChild(index);
  }

  public int getIndexOfChild(Object parent, Object child) {
    return ((TreeNode2) parent).indexOf(child);
  }

  public boolean isLeaf(Object node) {
    return (node instanceof ValueItem || node instanceof IncomingNode);
  }

  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(TreeModelListener.class, l);
  }

  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(TreeModelListener.class, l);
  }

  /**
   * treeStructureChanged makes listeners rebuild everything below the last element of path: a bank
   * node, the letters folder or the root.
   */
  public void fireTreeChanged(Object path[]) {
    TreeModelListener[] tmListeners = listeners.getListeners(TreeModelListener.class);
    TreeModelEvent evt = new TreeModelEvent(this, path);
    for (int i = 0; i < tmListeners.length; i++) {
      tmListeners[i].treeStructureChanged(evt);
    }
  }

  public void fireRootChanged() {
    fireTreeChanged(new Object[]{root});
  }
}
