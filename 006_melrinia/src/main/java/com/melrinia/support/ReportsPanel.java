/*
 * Toolbar panel with three report tabs, errors, rejected and letters, stacked in a column beside a
 * content area that shows one ReportContent at a time. handleMessage routes each message: ERR
 * kinds go to errors, and queues starting with REJECT or INBOX go to rejected or letters. One
 * message can update both errors and a queue tab. Each tab starts disabled and is enabled by its
 * first message, which also asks to switch to it. An automatic switch never moves from a
 * lower-ordered tab to a higher one, so errors keeps priority.
 */
package com.melrinia.support;

import com.melrinia.awtx.Theme;
import com.melrinia.sinker.SinkerMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ReportsPanel extends BaseToolbarPanel
{
	private static final Color BACKGROUND_COLOR = Theme.getInstance().getBackgroundColor();
	private String selectedSection = null;
	private JPanel contentPanel;
	private MouseListener tabListener;
	private Hashtable contentByName;
	private Hashtable tabsByName = new Hashtable();
	/**
	 * Tab name to rank: errors 0, rejected 1, letters 2; activateTab compares these ranks.
	 */
	private Hashtable tabOrder;
	private String pendingErrors;
	/**
	 * Anchor markup from the latest message containing a complete link; the ERR branch of
	 * handleMessage turns it into a label and clears it.
	 */
	public String errorLink;

	public ReportsPanel()
	{
		this.contentByName = new Hashtable();
		this.tabOrder = new Hashtable();
		this.tabListener = new LabelMouseListener(this);

		buildLayout();
	}

	private void buildLayout() {
		setLayout(new GridBagLayout());
		setBackground(BACKGROUND_COLOR);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0D;
		gbc.fill = 3;

		gbc.insets = new Insets(0, 0, 0, 0);
		JPanel tabsPanel = new JPanel();
		tabsPanel.setLayout(new GridLayout(3, 1));
		add(tabsPanel, gbc);

		this.contentPanel = new JPanel();
		this.contentPanel.setLayout(new BorderLayout());
		this.contentPanel.setOpaque(false);

		gbc.weightx = 1.0D;
		gbc.weighty = 0.0D;
		gbc.fill = 1;
		gbc.gridwidth = 0;
		gbc.weightx = 1.0D;
		add(this.contentPanel, gbc);

		tabsPanel.add(createTab("errors", new String[] { IconFactory.getLabel("ErrorsReport") }, 0));

		tabsPanel.add(createTab("rejected", new String[] { IconFactory.getLabel("RejectedReport"), IconFactory.getLabel("DocsReport") }, 1));

		tabsPanel.add(createTab("letters", new String[] { IconFactory.getLabel("InboxReport"), IconFactory.getLabel("LettersReport") }, 2));
	}

	private ReportTab createTab(String name, String[] texts, int order)
	{
		ReportTab tab = new ReportTab(name, texts);
		this.tabsByName.put(name, tab);
		this.contentByName.put(name, new ReportContent(name));
		tab.addMouseListener(this.tabListener);
		tab.setEnabled(false);
		this.tabOrder.put(name, new Integer(order));
		return tab;
	}

	public void activateTab(String s)
	{
		if (s.equals(this.selectedSection)) return;
		// With errors (0) selected, a letters (2) message does not switch tabs; with letters
		// selected, an errors message does.
		if ((this.selectedSection != null) && (((Integer)this.tabOrder.get(this.selectedSection)).intValue() < ((Integer)this.tabOrder.get(s)).intValue())) return;

		((ReportTab)this.tabsByName.get(s)).setSelected(true);
		showPanel(s);
	}

	void showPanel(String name)
	{
		if (this.selectedSection != null) {
			((ReportTab)this.tabsByName.get(this.selectedSection)).setSelected(false);
		}
		this.selectedSection = name;

		((ReportTab)this.tabsByName.get(this.selectedSection)).setSelected(true);

		ReportContent reportContent = (ReportContent)this.contentByName.get(name);
		if (reportContent == null) return;
		// The content area holds one report at a time; removeAll also drops any error-link label
		// previously added to its South.
		this.contentPanel.removeAll();

		this.contentPanel.add(reportContent);

		repaint();
	}

	private void appendMessage(String tabName, String message)
	{
		ReportTab tab = (ReportTab)this.tabsByName.get(tabName);
		if (!tab.isEnabled()) {
			tab.setEnabled(true);
		}
		ReportContent reportContent = (ReportContent)this.contentByName.get(tabName);
		// A message containing "<a" sets the error link only when "</a>" follows it.
		if (message.contains("<a")) {
			// For 'see <a href="x">here</a> now' the stored link is '<a href="x">here</a>'; the +4
			// keeps the closing tag.
			int linkStart = message.indexOf("<a");
			int linkEnd = message.indexOf("</a>", linkStart);
			if (linkEnd >= 0) {
				this.errorLink = message.substring(linkStart, linkEnd + 4);
			}
		}
		reportContent.appendMessage(message);
		// Every appended message asks to show its tab, subject to the ranking rule in activateTab.
		activateTab(tabName);
	}

	@Override
	public void handleMessage(SinkerMessage msg)
	{
		String kind = msg.getKind();
		String queue = msg.getQueue();
		String text = msg.getText();

		if ("ERR".equals(kind)) {
			// A message id becomes the pending value; it is passed once to the errors content with
			// false and then cleared. Without an id, a value stored earlier by setPendingErrors is
			// used instead.
			if (msg.getId() != null) {
				this.pendingErrors = msg.getId();
			}
			if (this.pendingErrors != null) {
				((ReportContent)this.contentByName.get("errors")).setPending(this.pendingErrors, false);
				this.pendingErrors = null;
			}
			appendMessage("errors", text);
			// The label is added after appendMessage because appendMessage can switch panels, and
			// showPanel's removeAll would drop a label added earlier.
			if (this.errorLink != null) {
				JLabel label = createErrorLink(this.errorLink);
				if (label != null) {
					this.contentPanel.add(label, "South");
				}
				this.errorLink = null;
			}
		}

		// Queue routing does not depend on kind, so an ERR message on a REJECT queue updates both
		// errors and rejected.
		if (queue != null) {
			if (queue.startsWith("REJECT")) {
				appendMessage("rejected", text);
			} else if (queue.startsWith("INBOX")) {
				appendMessage("letters", text);
			}
		}

		this.contentPanel.validate();
	}

	private JLabel createErrorLink(String s)
	{
		// The lazy match takes the first quoted href: in '<a href="a" title="b">' the url is "a".
		// Without an href, no label is made and the link is dropped.
		Pattern pattern = Pattern.compile("href=\"(.*?)\"");
		Matcher matcher = pattern.matcher(s);
		if (!matcher.find()) return null;
		String url = matcher.group(1);
		JLabel label = new JLabel();
		label.setText("<html>" + s + "</html>");
		label.setFont(new Font("SansSerif", 1, 22));
		label.setCursor(new Cursor(12));
		label.addMouseListener(new LinkClickListener(this, url));
		return label;
	}

	public void setPendingErrors(String s) {
		this.pendingErrors = s;
	}
}
