/*
 * Handles mouse clicks on the account tree: a left double click refreshes updates on an incoming
 * node or opens operations for a currency entry, a single left click in the icon strip toggles
 * whether that entry is tracked, and a right click shows an on/off menu. An entry is identified by
 * bank code, the currency from getName2 and the date string from getUnit, and its tracking state
 * lives in the shared BankAccountTracker. The menu items carry TreeNodeAction listeners whose
 * target node is set only in showPopup, just before the menu appears.
 */
package com.melrinia.ui;

import com.melrinia.ticker.client.ClientTicker;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Handler for mouse events on the tree component
 * Provide functionality for
 *  - handling clicks on node icons to toggle tracking of the account
 *  - handling double click to refresh or to show operations on selected account
 *  - handling right click on children to invoke popup menu with
 *    off/on account operations
 */
class TreeContextMenuHandler extends MouseAdapter {

	/**
	 * Ticker and tracker are fetched once per handler; the application instance must be a
	 * ClientTicker or this cast fails.
	 */
	private ClientTicker ticker = (ClientTicker) TickerApplication.getInstance();
	private BankAccountTracker settings = ticker.getAccountManager();
	private JPopupMenu popupMenu;
	final AccountTree owner;

	public TreeContextMenuHandler(final AccountTree owner) {
		this.owner = owner;
		popupMenu = new JPopupMenu();

		JMenuItem on = new JMenuItem(owner.bundle.getString("onString"));
		JMenuItem off = new JMenuItem(owner.bundle.getString("offString"));
		on.setFont((owner.getFont()).deriveFont(11.0F));
		off.setFont((owner.getFont()).deriveFont(11.0F));
		// Item order matters: showPopup treats index 0 as "on" and index 1 as "off".
		popupMenu.add(on);

		popupMenu.add(off);

		// Listeners start with no node; showPopup fills it in before each display.
		on.addActionListener(new TreeNodeAction(owner, null, true));
		off.addActionListener(new TreeNodeAction(owner, null, false));
		
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		// Any click, whatever the button, stops the tray icon blinking.
		TickerApplication.getInstance().getTrayIcon().stopBlink();
		JTree tree = (JTree) event.getSource();
		int x = event.getX();
		int y = event.getY();
		TreePath path = tree.getPathForLocation(x, y);

		if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
			// Double clicks left of x=32 or off any row are ignored; a double click at x=20
			// therefore only toggles once, through its first single click.
			if ((x < 32) || (path == null))
				return;// If clicked on ico
			handleDoubleClick(path);
		} else if (SwingUtilities.isLeftMouseButton(event)) {
			// Single clicks count only for x from 15 to 32 inclusive, and never while TreeNode2
			// reports its filter hidden.
			if ((x < 15) || (x > 32))
				return;// If not clicked on ico
			if (TreeNode2.getFilterHidden() || (path == null))
				return;
			toggleSelection(path);
		} else if (SwingUtilities.isRightMouseButton(event)) {
			if ((path == null) || TreeNode2.getFilterHidden())
				return;
			tree.setSelectionPath(path);
			showPopup(tree, path, x, y);
		}
	}

	private void handleDoubleClick(TreePath path) {
		Object[] nodes = path.getPath();
		TreeNode2 last = (TreeNode2) nodes[(nodes.length - 1)];

		if ((last instanceof IncomingNode)) {
			ticker.getUpdateTracker().refresh();
		} else if ((last instanceof ValueItem)) {
			ValueItem node = (ValueItem) last;
			BankNode parent = (BankNode) node.getParent();
			String bankCode = parent.getBankCode();
			String accountNumber = parent.getAccountNumber();
			String currency = node.getName2();
			String dateString = node.getUnit();

			OperationsDialogController controller = ticker.getTickerState();
			controller.show(bankCode, currency, accountNumber, dateString);
			// Without a header after show there is no output balance to copy into the tree, so
			// nothing more is done.
			AccountBalances header = controller.getHeader();
			if (header == null)
				return;
			// Put the output balance of the shown operations into the tree model
			BigDecimal outputBalance = (BigDecimal) header.getValue(AccountBalances.OB_KEY);
			AccountTreeModel model = (AccountTreeModel) owner.getModel();
			// The model key is the currency followed by the date string, so currency C with date D
			// updates key "CD".
			String nodeKey = currency + dateString;
			model.updateRemainder(nodeKey, outputBalance);
		}
	}

	private void toggleSelection(TreePath path) {
		Object[] nodes = path.getPath();
		TreeNode2 last = (TreeNode2) nodes[(nodes.length - 1)];
		if (!(last instanceof ValueItem))
			return;
		// Only ValueItem leaves are toggled, and the node one level up must be a BankNode.
		BankNode parent = (BankNode) nodes[(nodes.length - 2)];
		ValueItem node = (ValueItem) last;
		String currency = node.getName2();
		String dateString = node.getUnit();

		String bankCode = parent.getBankCode();
		// The stored state is flipped, written back to the tracker and mirrored on the node's
		// enabled flag.
		boolean tracked = !settings.isTracked(bankCode, currency, dateString);
		settings.setTracked(bankCode, currency, dateString, tracked);
		node.setEnabled(tracked);
		owner.repaint();
	}

	private void showPopup(JTree tree, TreePath path, int x, int y) {
		Object[] nodes = path.getPath();
		TreeNode2 last = (TreeNode2) nodes[(nodes.length - 1)];
		if (!(last instanceof ValueItem))
			return;
		final BankNode parent = (BankNode) nodes[(nodes.length - 2)];
		String currency = ((ValueItem) last).getName2();
		String dateString = ((ValueItem) last).getUnit();
		String bankCode = parent.getBankCode();
		boolean tracked = settings.isTracked(bankCode, currency, dateString);
		for(int i=0; i<popupMenu.getComponentCount(); i++) {
			JMenuItem item = (JMenuItem) popupMenu.getComponent(i);
			// "On" is enabled only for an untracked entry and "off" only for a tracked one, so one
			// of the two items is active.
			item.setEnabled(i==0 ? !tracked : tracked);
			ActionListener[] listeners = item.getActionListeners();
			// Every listener on these items is assumed to be a TreeNodeAction; each gets the
			// clicked leaf as its target.
			for(int l=0; l<listeners.length; l++)
				((TreeNodeAction)listeners[l]).setNode(last);
		}
		popupMenu.show(tree, x, y);
	}
}
