/*
 * A Swing panel that builds a scrolling status list from ActionResult events and fills in its
 * values as later events arrive. handleEvent passes each result to handleResult, which on type "I"
 * appends a section to contentPanel, on "U" writes the result detail into labels looked up by key,
 * and on "WARNING" appends a red warning row with a key-generation link. Each add method registers
 * its value labels in answerLabels under a fixed or event-derived key so the matching update
 * method can find them. An update whose key has no registered label changes nothing. docsShown and
 * pendingPssp carry state from one event to the next.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import com.melrinia.sinker.ActionResult;

public class MainWindow extends SwingPanelBase {
	private ImageHolder docsIcon;
	private ImageHolder opersIcon;
	private ImageHolder ratesIcon;
	private ImageHolder refIcon;
	private ImageHolder loginsIcon;
	private ImageHolder monitoringIcon;
	private ImageHolder newKeyIcon;
	/**
	 * Text colour of the thin separator under the document counter header.
	 */
	private static Color accentColor = new Color(0, 51, 204);
	/**
	 * Maps keys such as "REQ_0", "ANS_BIC" or an event key to value components, mostly JLabel but
	 * a ButtonLabelPanel for "ANS_LOGINS"; it is a raw Hashtable, so every lookup casts, and a
	 * repeated key replaces the earlier component.
	 */
	private Hashtable answerLabels;
	private JPanel contentPanel;
	/**
	 * True once a document counter table is on screen; blocks a second table until a "PSSP-1"
	 * update clears it.
	 */
	private boolean docsShown;
	private JPanel listPanel;
	/**
	 * Read once from the current AppConfig when the class loads, so later config changes do not
	 * recolour this panel.
	 */
	private static Color backgroundColor = AppConfig.getCurrent().getWindowBackground();
	/**
	 * Shading for every other counter row, so that the rows alternate with backgroundColor.
	 */
	private static Color rowColor = new Color(241, 241, 241);
	private JScrollPane scrollPane;
	/**
	 * Counter list from the last "PSSP-Answ" update, kept until "PSSP-1" arrives and is added to
	 * it; "" means nothing is pending.
	 */
	private String pendingPssp;
	
	/**
	 * Fields are set before initLayout so the containers it builds, and the handlers that later
	 * fill them, start from an empty state.
	 */
	public MainWindow() {
		this.docsShown = false;
		this.pendingPssp = "";
		this.answerLabels = new Hashtable();
		this.initLayout();
	}
	
	/**
	 * Builds the nesting scrollPane > listBasePanel > listPanel > contentPanel, with all rows
	 * going into contentPanel, and loads the seven row icons once for reuse.
	 */
	private void initLayout() {
		this.setLayout(new BorderLayout());
		this.setBackground(this.backgroundColor);
		this.docsIcon = new ImageHolder(SyncDialog.class, "rc/docs.gif");
		this.opersIcon = new ImageHolder(SyncDialog.class, "rc/opers.gif");
		this.ratesIcon = new ImageHolder(SyncDialog.class, "rc/rates.gif");
		this.refIcon = new ImageHolder(SyncDialog.class, "rc/ref.gif");
		this.loginsIcon = new ImageHolder(SyncDialog.class, "rc/logins.gif");
		this.monitoringIcon = new ImageHolder(SyncDialog.class, "rc/monitoring.gif");
		this.newKeyIcon = new ImageHolder(SyncDialog.class, "rc/new_key_sm.gif");
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		// fill 1 is BOTH and gridwidth 0 is REMAINDER, so each child takes a whole row and
		// stretches across it.
		gridBagConstraints.fill = 1;
		gridBagConstraints.gridwidth = 0;
		final JPanel listBasePanel = new JPanel();
		listBasePanel.setBackground(this.backgroundColor);
		listBasePanel.setLayout(new GridBagLayout());
		(this.listPanel = new JPanel()).setBackground(this.backgroundColor);
		this.listPanel.setLayout(new GridBagLayout());
		this.contentPanel = new JPanel();
		this.contentPanel.setBackground(this.backgroundColor);
		this.contentPanel.setLayout(new GridBagLayout());
		this.listPanel.add(this.contentPanel, gridBagConstraints);
		listBasePanel.add(this.listPanel, gridBagConstraints);
		final JPanel fillerPanel = new JPanel();
		fillerPanel.setBackground(this.backgroundColor);
		// GridBagLayout copies the constraints when a child is added, so this weight reaches only
		// the filler, which absorbs spare height and keeps the rows at the top.
		gridBagConstraints.weighty = 1.0;
		listBasePanel.add(fillerPanel, gridBagConstraints);
		// The scroll pane goes in the BorderLayout centre, so it gets all the space the panel has.
		this.add(this.scrollPane = (JScrollPane)GuiHelper.wrapInScrollPane(listBasePanel), "Center");
	}
	
	/**
	 * Adds the document section: an icon, the header text, then an indented table with a header
	 * row, a separator and four counter rows whose left counts are keyed "REQ_0".."REQ_3" and
	 * right counts "ANS_0".."ANS_3".
	 */
	private void addDocsRow(final String text) {
		this.docsShown = true;
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(7, 15, 0, 3);
		// anchor 11 is NORTH, which keeps the icon at the top of a tall header cell.
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.docsIcon.getImage()));
		label.setSize(this.docsIcon.getImage().getWidth(null), this.docsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel textLabel = new JLabel(text);
		GuiHelper.setComponentBold(textLabel, false);
		gridBagConstraints.insets = new Insets(7, 5, 0, 0);
		gridBagConstraints.weightx = 1.0;
		// anchor 18 is NORTHWEST; gridwidth 0 ends the line, so the text takes the rest of the
		// row.
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(textLabel, gridBagConstraints);
		final JPanel answerPanel = new JPanel();
		answerPanel.setBackground(this.backgroundColor);
		answerPanel.setLayout(new GridBagLayout());
		// One constraint per column: caption left (WEST, 17), count right (EAST, 13), second
		// caption left with weightx 1 to take any slack, second count right and ending the row.
		final GridBagConstraints[] array = new GridBagConstraints[4];
		final GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.insets = new Insets(0, 15, 2, 5);
		gridBagConstraints2.anchor = 17;
		array[0] = gridBagConstraints2;
		final GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.insets = new Insets(0, 5, 2, 5);
		gridBagConstraints3.anchor = 13;
		array[1] = gridBagConstraints3;
		final GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.insets = new Insets(0, 15, 2, 5);
		gridBagConstraints4.anchor = 17;
		gridBagConstraints4.weightx = 1.0;
		array[2] = gridBagConstraints4;
		final GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.insets = new Insets(0, 5, 2, 15);
		gridBagConstraints5.anchor = 13;
		gridBagConstraints5.gridwidth = 0;
		array[3] = gridBagConstraints5;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		// fill 2 is HORIZONTAL, so each row panel stretches to the table width while keeping its
		// own height.
		gridBagConstraints.fill = 2;
		gridBagConstraints.gridwidth = 0;
		// keys is null, so none of the header labels is registered in answerLabels.
		final JPanel headerRow = this.createRow(null, new String[] { Messages.getMessage("OnProcess"), "", Messages.getMessage("Processed"), "" }, array, this.backgroundColor);
		answerPanel.add(headerRow, gridBagConstraints);
		final JSeparator separator = new JSeparator(0);
		separator.setBackground(this.accentColor);
		answerPanel.add(separator, gridBagConstraints);
		// The null keys leave the caption labels out of answerLabels; only the two counts, both
		// starting at "0", can be updated later.
		final JPanel saveRow = this.createRow(new String[] { null, "REQ_0", null, "ANS_0" }, new String[] { Messages.getMessage("OnSave"), "0", Messages.getMessage("Saved"), "0" }, array, this.rowColor);
		answerPanel.add(saveRow, gridBagConstraints);
		final JPanel refreshRow = this.createRow(new String[] { null, "REQ_1", null, "ANS_1" }, new String[] { Messages.getMessage("OnRefresh"), "0", Messages.getMessage("Refreshed"), "0" }, array, this.backgroundColor);
		answerPanel.add(refreshRow, gridBagConstraints);
		final JPanel deleteRow = this.createRow(new String[] { null, "REQ_2", null, "ANS_2" }, new String[] { Messages.getMessage("OnDelete"), "0", Messages.getMessage("Deleted"), "0" }, array, this.rowColor);
		answerPanel.add(deleteRow, gridBagConstraints);
		final JPanel signRow = this.createRow(new String[] { null, "REQ_3", null, "ANS_3" }, new String[] { Messages.getMessage("OnSign"), "0", Messages.getMessage("Signed"), "0" }, array, this.backgroundColor);
		answerPanel.add(signRow, gridBagConstraints);
		gridBagConstraints.anchor = 11;
		// A left inset of 30 indents the whole table under the section header.
		gridBagConstraints.insets = new Insets(0, 30, 0, 0);
		this.contentPanel.add(answerPanel, gridBagConstraints);
	}
	
	/**
	 * Lays out one four-column row and registers each label whose key is non-null and non-empty.
	 * texts must have no more entries than constraints, and a non-null keys must have at least as
	 * many as texts, or the array access throws.
	 */
	private JPanel createRow(final String[] keys, final String[] texts, final GridBagConstraints[] constraints, final Color rowColor) {
		final JPanel rowPanel = new JPanel();
		rowPanel.setLayout(new GridBagLayout());
		rowPanel.setBackground(rowColor);
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// The first grid row holds four empty panels padded to 180, 40, 120 and 40 pixels. Every
		// row built here gets the same minimum column widths, so the columns line up across the
		// separate row panels.
		gridBagConstraints.ipadx = 180;
		final JPanel spacer1 = new JPanel();
		spacer1.setBackground(this.backgroundColor);
		rowPanel.add(spacer1, gridBagConstraints);
		gridBagConstraints.ipadx = 40;
		final JPanel spacer2 = new JPanel();
		spacer2.setBackground(this.backgroundColor);
		rowPanel.add(spacer2, gridBagConstraints);
		gridBagConstraints.ipadx = 120;
		final JPanel spacer3 = new JPanel();
		spacer3.setBackground(this.backgroundColor);
		rowPanel.add(spacer3, gridBagConstraints);
		gridBagConstraints.ipadx = 40;
		// REMAINDER ends the spacer row, so the labels added in the loop start a second grid row.
		gridBagConstraints.gridwidth = 0;
		final JPanel spacer4 = new JPanel();
		spacer4.setBackground(this.backgroundColor);
		rowPanel.add(spacer4, gridBagConstraints);
		for (int i = 0; i < texts.length; ++i) {
			final String text = texts[i];
			final JLabel label = new JLabel(text);
			GuiHelper.setComponentBold(label, false);
			String key = null;
			if (keys != null) {
				key = keys[i];
			}
			// A null or empty key leaves the label unregistered; a key already in use is taken
			// over by this new label.
			if (key != null && key.length() > 0) {
				this.answerLabels.put(key, label);
			}
			rowPanel.add(label, constraints[i]);
		}
		return rowPanel;
	}
	
	/**
	 * Adds the operations section: icon, header text and an indented value label under
	 * "ANS_OPERS", which starts blank until setOpersAnswer fills it.
	 */
	private void addOpersRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.opersIcon.getImage()));
		label.setSize(this.docsIcon.getImage().getWidth(null), this.docsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel textLabel = new JLabel(text);
		GuiHelper.setComponentBold(textLabel, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(textLabel, gridBagConstraints);
		final JLabel answerLabel = new JLabel("");
		GuiHelper.setComponentBold(answerLabel, false);
		// Registered before the label is added; a second call replaces the mapping, and updates
		// then go to the newest label.
		this.answerLabels.put("ANS_OPERS", answerLabel);
		// A left inset of 45 puts the value under the header text, past the icon column.
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(answerLabel, gridBagConstraints);
	}
	
	/**
	 * Same layout as the operations section, but its value label is registered under
	 * "ANS_STATE_CHARGES" for setStateChargesAnswer.
	 */
	private void addStateChargesRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.opersIcon.getImage()));
		label.setSize(this.docsIcon.getImage().getWidth(null), this.docsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel textLabel = new JLabel(text);
		GuiHelper.setComponentBold(textLabel, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(textLabel, gridBagConstraints);
		final JLabel answerLabel = new JLabel("");
		GuiHelper.setComponentBold(answerLabel, false);
		this.answerLabels.put("ANS_STATE_CHARGES", answerLabel);
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(answerLabel, gridBagConstraints);
	}
	
	/**
	 * Adds the reference section: icon, header, then four indented sub-rows (BIC, CBC, SWIFT, XLS
	 * templates), each a caption with a status label. The status labels start with the
	 * "NoRefreshRef" message and are registered as "ANS_BIC", "ANS_CBC", "ANS_SWIFT" and
	 * "ANS_XLS_TEMPLATES" for refreshUpdateLabel.
	 */
	private void addRefRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.refIcon.getImage()));
		label.setSize(this.docsIcon.getImage().getWidth(null), this.docsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel header = new JLabel(text);
		GuiHelper.setComponentBold(header, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(header, gridBagConstraints);
		// These constraints are shared by the four sub-rows: indent 40, full width, NORTHWEST.
		gridBagConstraints.insets = new Insets(0, 40, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		final String key = "BicRef";
		final String answerKey = "ANS_BIC";
		// A plain JPanel lays out with FlowLayout, so the caption and status label sit side by
		// side.
		final JPanel bicPanel = new JPanel();
		bicPanel.setBackground(this.backgroundColor);
		final JLabel bicLabel = new JLabel(Messages.getMessage(key));
		GuiHelper.setComponentBold(bicLabel, false);
		final JLabel bicDateLabel = new JLabel(Messages.getMessage("NoRefreshRef"));
		GuiHelper.setComponentBold(bicDateLabel, false);
		this.answerLabels.put(answerKey, bicDateLabel);
		bicPanel.add(bicLabel);
		bicPanel.add(bicDateLabel);
		this.contentPanel.add(bicPanel, gridBagConstraints);
		final JPanel cbcPanel = new JPanel();
		cbcPanel.setBackground(this.backgroundColor);
		final JLabel cbcLabel = new JLabel(Messages.getMessage("CbcRef"));
		GuiHelper.setComponentBold(cbcLabel, false);
		final JLabel cbcDateLabel = new JLabel(Messages.getMessage("NoRefreshRef"));
		GuiHelper.setComponentBold(cbcDateLabel, false);
		this.answerLabels.put("ANS_CBC", cbcDateLabel);
		cbcPanel.add(cbcLabel);
		cbcPanel.add(cbcDateLabel);
		this.contentPanel.add(cbcPanel, gridBagConstraints);
		final JPanel swiftPanel = new JPanel();
		swiftPanel.setBackground(this.backgroundColor);
		final JLabel swiftLabel = new JLabel(Messages.getMessage("SwiftRef"));
		GuiHelper.setComponentBold(swiftLabel, false);
		final JLabel swiftDateLabel = new JLabel(Messages.getMessage("NoRefreshRef"));
		GuiHelper.setComponentBold(swiftDateLabel, false);
		this.answerLabels.put("ANS_SWIFT", swiftDateLabel);
		swiftPanel.add(swiftLabel);
		swiftPanel.add(swiftDateLabel);
		this.contentPanel.add(swiftPanel, gridBagConstraints);
		final JPanel templatesPanel = new JPanel();
		templatesPanel.setBackground(this.backgroundColor);
		final JLabel templatesLabel = new JLabel(Messages.getMessage("XLSTemplates"));
		GuiHelper.setComponentBold(templatesLabel, false);
		final JLabel templatesDateLabel = new JLabel(Messages.getMessage("NoRefreshRef"));
		GuiHelper.setComponentBold(templatesDateLabel, false);
		this.answerLabels.put("ANS_XLS_TEMPLATES", templatesDateLabel);
		templatesPanel.add(templatesLabel);
		templatesPanel.add(templatesDateLabel);
		this.contentPanel.add(templatesPanel, gridBagConstraints);
	}
	
	/**
	 * Adds one indented caption/value sub-row with no icon. The label is keyed by the full event
	 * key, so a later "U" event with the same "UW..." key reaches it through setLabelText.
	 */
	private void addUwRow(final String key, final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		// Only these later insets and anchor take effect; the values set just above are replaced
		// before any add.
		gridBagConstraints.insets = new Insets(0, 40, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		final JPanel uwPanel = new JPanel();
		uwPanel.setBackground(this.backgroundColor);
		final JLabel uwLabel = new JLabel(text);
		GuiHelper.setComponentBold(uwLabel, false);
		final JLabel uwDateLabel = new JLabel("");
		GuiHelper.setComponentBold(uwDateLabel, false);
		this.answerLabels.put(key, uwDateLabel);
		uwPanel.add(uwLabel);
		uwPanel.add(uwDateLabel);
		this.contentPanel.add(uwPanel, gridBagConstraints);
	}
	
	/**
	 * Adds a rates section whose value label is keyed by the event key itself ("REQURates" or
	 * "REQUBankRates"), so both kinds can be shown at once and setAnswer reaches each by the same
	 * key.
	 */
	private void addRatesRow(final String text, final String answerKey) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.ratesIcon.getImage()));
		label.setSize(this.docsIcon.getImage().getWidth(null), this.docsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel textLabel = new JLabel(GuiHelper.wrapTag(text, "html", null));
		GuiHelper.setComponentBold(textLabel, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(textLabel, gridBagConstraints);
		final JLabel answerLabel = new JLabel("");
		GuiHelper.setComponentBold(answerLabel, false);
		this.answerLabels.put(answerKey, answerLabel);
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(answerLabel, gridBagConstraints);
	}
	
	/**
	 * Adds the login section, whose value is a clickable ButtonLabelPanel that runs
	 * WelcomeScreenAction. It starts with empty text, and setLoginsAnswer later sets the text and
	 * calls setEnabled(true).
	 */
	private void addLoginsRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.loginsIcon.getImage()));
		label.setSize(this.loginsIcon.getImage().getWidth(null), this.loginsIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel headerLabel = new JLabel(GuiHelper.wrapTag(text, "html", null));
		GuiHelper.setComponentBold(headerLabel, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(headerLabel, gridBagConstraints);
		final ButtonLabelPanel linkLabel = new ButtonLabelPanel("");
		ComponentAlignment.setMiddleAlign(linkLabel);
		linkLabel.addClickListener(new WelcomeScreenAction(this));
		GuiHelper.setComponentBold(linkLabel, false);
		this.answerLabels.put("ANS_LOGINS", linkLabel);
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(linkLabel, gridBagConstraints);
	}
	
	/**
	 * Adds the sent-messages section with an empty value label under "ANS_MESSAGES", filled by
	 * setMessagesAnswer.
	 */
	private void addMessagesRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.monitoringIcon.getImage()));
		label.setSize(this.monitoringIcon.getImage().getWidth(null), this.monitoringIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel headerLabel = new JLabel(GuiHelper.wrapTag(text, "html", null));
		GuiHelper.setComponentBold(headerLabel, false);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(headerLabel, gridBagConstraints);
		final JLabel infoLabel = new JLabel();
		GuiHelper.setComponentBold(infoLabel, false);
		this.answerLabels.put("ANS_MESSAGES", infoLabel);
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(infoLabel, gridBagConstraints);
	}
	
	/**
	 * Adds a warning: key icon, the text with a "$color(255, 0, 0)" prefix, and a link running
	 * GenerateKeyAction. Nothing is registered in answerLabels, so no update can change it, and
	 * each call adds another row.
	 */
	private void addWarningRow(final String text) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.anchor = 11;
		final JLabel label = new JLabel();
		label.setIcon(new ImageIcon(this.newKeyIcon.getImage()));
		label.setSize(this.newKeyIcon.getImage().getWidth(null), this.newKeyIcon.getImage().getHeight(null));
		this.contentPanel.add(label, gridBagConstraints);
		final JLabel warningLabel = new JLabel();
		GuiHelper.setLocalizedText(warningLabel, "$color(255, 0, 0)" + text);
		gridBagConstraints.insets = new Insets(3, 5, 0, 3);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(warningLabel, gridBagConstraints);
		final ButtonLabelPanel linkLabel = new ButtonLabelPanel(Messages.getMessage("GenerateKey"));
		ComponentAlignment.setMiddleAlign(linkLabel);
		linkLabel.addClickListener(new GenerateKeyAction(this));
		GuiHelper.setComponentBold(linkLabel, false);
		gridBagConstraints.insets = new Insets(3, 45, 0, 0);
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.gridwidth = 0;
		this.contentPanel.add(linkLabel, gridBagConstraints);
	}
	
	/**
	 * Splits text on "/" and writes token i into the label keyed prefix + "_" + i. For example
	 * "2/0/1/5" with "REQ" sets REQ_0=2, REQ_1=0, REQ_2=1, REQ_3=5. Keys with no label, such as
	 * REQ_4, are skipped. StringTokenizer drops empty tokens, so "5//2" gives only REQ_0=5 and
	 * REQ_1=2.
	 */
	private void updateAnswers(final String prefix, final String text) {
		final StringTokenizer tok = new StringTokenizer(text, "/");
		final int num = tok.countTokens();
		for (int i = 0; i < num; ++i) {
			final String answer = tok.nextToken();
			final String key = prefix + "_" + i;
			final JLabel label = (JLabel)this.answerLabels.get(key);
			if (label != null) {
				label.setText(answer);
			}
		}
	}
	
	private void setOpersAnswer(final String text) {
		final JLabel label = (JLabel)this.answerLabels.get("ANS_OPERS");
		if (label != null) {
			label.setText(text);
		}
	}
	
	private void setStateChargesAnswer(final String text) {
		final JLabel label = (JLabel)this.answerLabels.get("ANS_STATE_CHARGES");
		if (label != null) {
			label.setText(text);
		}
	}
	
	private void setAnswer(final String text, final String key) {
		final JLabel label = (JLabel)this.answerLabels.get(key);
		if (label != null) {
			label.setText(text);
		}
	}
	
	/**
	 * The cast expects the ButtonLabelPanel that addLoginsRow stored; the text is set and the link
	 * enabled together.
	 */
	private void setLoginsAnswer(final String text) {
		final ButtonLabelPanel loginsLabel = (ButtonLabelPanel)this.answerLabels.get("ANS_LOGINS");
		if (loginsLabel != null) {
			loginsLabel.setText(text);
			loginsLabel.setEnabled(true);
		}
	}
	
	private void setMessagesAnswer(final String text) {
		final JLabel label = (JLabel)this.answerLabels.get("ANS_MESSAGES");
		if (label != null) {
			label.setText(text);
		}
	}
	
	/**
	 * Maps a "RESPUpd..." key to one reference status label and sets it to the fixed "RefreshRef"
	 * message; the event detail is not used. "ANS_MFO" is written only if something registered
	 * that key, and any other key matches no branch and changes nothing.
	 */
	private void refreshUpdateLabel(final String key) {
		JLabel label = null;
		if (key.equals("RESPUpdMfo")) {
			label = (JLabel)this.answerLabels.get("ANS_MFO");
		}
		else if (key.equals("RESPUpdBic")) {
			label = (JLabel)this.answerLabels.get("ANS_BIC");
		}
		else if (key.equals("RESPUpdCbc")) {
			label = (JLabel)this.answerLabels.get("ANS_CBC");
		}
		else if (key.equals("RESPUpdSwift")) {
			label = (JLabel)this.answerLabels.get("ANS_SWIFT");
		}
		else if (key.equals("RESPUpdXLSTemplates")) {
			label = (JLabel)this.answerLabels.get("ANS_XLS_TEMPLATES");
		}
		if (label != null) {
			label.setText(Messages.getMessage("RefreshRef"));
		}
	}
	
	/**
	 * Writes text into the keyed label; a null text leaves it unchanged, and a key with no label
	 * is ignored.
	 */
	private void setLabelText(final String key, final String text) {
		Object o = null;
		final JLabel label = (JLabel)this.answerLabels.get(key);
		if (label != null) {
			if (text != null) {
				label.setText(text);
			}
		}
	}
	
	/**
	 * Rows may have been added to a live container, so validate re-runs the layout to show them
	 * and repaint redraws any changed text.
	 */
	@Override
	public void handleEvent(final ActionResult result) {
		this.handleResult(result);
		this.validate();
		this.repaint();
	}
	
	/**
	 * Reads the next token as an int. An exhausted tokenizer throws NoSuchElementException, which
	 * is caught and counts as 0, so the shorter list in sumTokens pads with zeros. A non-numeric
	 * token throws NumberFormatException, which is not caught.
	 */
	private int parseIntToken(final StringTokenizer tok) {
		int value = 0;
		String token;
		try {
			token = tok.nextToken();
		}
		catch (NoSuchElementException ex) {
			token = null;
		}
		if (token != null && token.length() > 0) {
			value = Integer.valueOf(token);
		}
		return value;
	}
	
	// Adds two "/"-separated counter lists element by element; missing entries count as 0.
	private String sumTokens(final String text1, final String text2) {
		String result = "";
		final StringTokenizer tok1 = new StringTokenizer(text1, "/");
		final StringTokenizer tok2 = new StringTokenizer(text2, "/");
		final int tok1Count = tok1.countTokens();
		final int tok2Count = tok2.countTokens();
		// The longer list sets the count. For "3/5" and "1/2/4", num is 3 and the sums are 3+1,
		// 5+2 and 0+4, giving "4/7/4/".
		for (int num = Math.max(tok1Count, tok2Count), i = 0; i < num; ++i) {
			final int sum = this.parseIntToken(tok1) + this.parseIntToken(tok2);
			// The result always ends with "/", which updateAnswers ignores as an empty token; two
			// empty inputs give "".
			result = result + sum + "/";
		}
		return result;
	}
	
	/**
	 * Dispatches on type and message key; both must be non-null, since equals is called on them.
	 * Types other than "I", "U" and "WARNING" are ignored.
	 */
	private void handleResult(final ActionResult result) {
		final String resultKey = result.getMessage();
		final String resultType = result.getType();
		if (resultType.equals("I")) {
			// While a document table is shown, a further "REQUDocs" or "PSSP-Answ" info event
			// matches none of the branches below and is dropped.
			if (!this.docsShown && (resultKey.equals("REQUDocs") || resultKey.equals("PSSP-Answ"))) {
				this.addDocsRow(result.getReason());
			}
			else if (resultKey.equals("REQUOpers")) {
				this.addOpersRow(result.getReason());
			}
			else if (resultKey.equals("REQUStateCharges")) {
				this.addStateChargesRow(result.getReason());
			}
			else if (resultKey.equals("REQURates") || resultKey.equals("REQUBankRates")) {
				this.addRatesRow(result.getReason(), resultKey);
			}
			else if (resultKey.equals("REF")) {
				this.addRefRow(result.getReason());
			}
			else if (resultKey.equals("REQULoginInfo")) {
				this.addLoginsRow(result.getReason());
			}
			else if (resultKey.equals("REQUSentMessageInfo")) {
				this.addMessagesRow(result.getReason());
			}
			else if (resultKey.startsWith("UW")) {
				this.addUwRow(resultKey, result.getReason());
			}
		}
		else if (resultType.equals("U")) {
			if (resultKey.equals("REQUDocs")) {
				// "REQ" fills the left-hand counts of the document table.
				this.updateAnswers("REQ", result.getDetail());
			}
			else if (resultKey.equals("REQUOpers")) {
				this.setOpersAnswer(result.getDetail());
			}
			else if (resultKey.equals("REQUStateCharges")) {
				this.setStateChargesAnswer(result.getDetail());
			}
			else if (resultKey.equals("REQURates") || resultKey.equals("REQUBankRates")) {
				this.setAnswer(result.getDetail(), resultKey);
			}
			else if (resultKey.equals("PSSP-Answ")) {
				// Only stored here; the right-hand counts change when "PSSP-1" arrives. If
				// "PSSP-1" comes first, pendingPssp is "" and its own values are shown alone.
				this.pendingPssp = result.getDetail();
			}
			else if (resultKey.equals("PSSP-1")) {
				// Sums both counter lists and writes them into ANS_0..ANS_3. For a pending
				// "1/0/0/2" and a detail "3/1/0/0", that gives 4, 1, 0, 2.
				final String summaryStr = this.sumTokens(this.pendingPssp, result.getDetail());
				this.updateAnswers("ANS", summaryStr);
				this.pendingPssp = "";
				// Clearing the flag lets the next docs info event add a new table, whose labels
				// then take over the "REQ_n" and "ANS_n" keys.
				this.docsShown = false;
			}
			else if (resultKey.equals("REQULoginInfo")) {
				this.setLoginsAnswer(result.getDetail());
			}
			else if (resultKey.equals("REQUSentMessageInfo")) {
				this.setMessagesAnswer(result.getDetail());
			}
			else if (resultKey.startsWith("RESPUpd")) {
				this.refreshUpdateLabel(resultKey);
			}
			else if (resultKey.startsWith("UW")) {
				this.setLabelText(resultKey, result.getDetail());
			}
		}
		else if (resultType.equals("WARNING")) {
			// The warning text comes from getExtra, not getReason; a null extra adds no row.
			final String extraValue = result.getExtra();
			if (extraValue != null) {
				this.addWarningRow(extraValue);
			}
		}
	}
}
