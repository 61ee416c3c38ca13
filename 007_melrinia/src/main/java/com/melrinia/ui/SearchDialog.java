/*
 * Modal dialog that finds a row in a BufferedTable from values typed per column. The constructor
 * loads locale-specific strings, builds one labelled editor per titled column plus a case checkbox
 * and Find/Close buttons, and binds Escape. search reads each non-empty editor and parses its text
 * with the table's formatter into a map keyed by property name. It then asks ItemSearcher for the
 * first matching row, which becomes the table's current row. The editors map filled while building
 * the fields is what search later walks.
 */
package com.melrinia.ui;

import com.melrinia.applet.BufferedTable;

import com.melrinia.awtx.MessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class SearchDialog extends JDialog {

	private BufferedTable table;
	/**
	 * Maps property name to its editor component; it is filled only by buildFieldsPanel.
	 */
	private Hashtable editors;
	private JCheckBox caseSensitiveBox;
	private ResourceManager resources = ResourceManager.getInstance();
	private ItemSearcher finder;
	private Locale locale;

	public SearchDialog(Frame parent, BufferedTable table) {
		super(parent, "Поиск", true);

		Container pane = this.getContentPane();
		// Walks up the parent chain; the result is not used
		Component holder;
		for (holder = table; holder != null; holder = holder.getParent()) {

		}

		Locale locale = table.getLocale();
		this.locale = locale;
		// The bundle is picked by the table's locale, so locale ru_RU loads
		// rc/SearchDialog_ru_RU.properties under the key "sd".
		this.resources.addBundle("sd", BufferedTable.class
				.getResourceAsStream("rc/SearchDialog_" + locale
						+ ".properties"));

		// The localized title replaces the fixed title passed to the superclass.
		this.setTitle(this.resources.getString("search"));
		this.table = table;
		this.finder = new ItemSearcher(table);
		this.addWindowListener(new WindowCloseAdapter(this));

		JPanel content = buildContentPanel();
		pane.add(content, "Center");

		// Escape closes through EscapeAction whenever the dialog window has focus.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke('\u001b', 0, false), "ESCAPE");
		this.getRootPane().getActionMap().put("ESCAPE", new EscapeAction(this));

		this.pack();
		// The packed size becomes the minimum, so the dialog cannot shrink below its laid-out
		// content.
		ComponentUtils.limitMinimumSize(this, this.getSize());
	}

    final void search() {
        Hashtable<String, Object> keyfields = new Hashtable<>();
        Enumeration ee = editors.keys();
        while (ee.hasMoreElements()) {
            String id = (String) ee.nextElement();
            JComponent editor = (JComponent) editors.get(id);
            // The value is cast to String and its length is read, so each editor must yield a
            // non-null String.
            String value = (String) ComponentUtils.getComponentValue(editor, false);
            int index = table.getItemModel().indexOfProperty(id);
            String format = table.getItemModel().getHeaderTitle(index);
            if (value.length() != 0) {
                // Date-time column formats are parsed as plain "date".
                if ("datetime".equals(format) || "datetimems".equals(format) || "datetimezone".equals(format)) {
                    format = "date";
                }

                keyfields.put(id, table.getFormatter().parseValue(value, format));
            }
        }

        String title = this.resources.getString("search_complete");
        String txt = this.resources.getString("records_not_found");
        // With every field empty, no search runs and the same not-found message is shown.
        if (keyfields.size() == 0) {
            MessageDialog.showMessageDialog(this, title, txt, 2, this.locale);
        } else {
            // Unchecking the box passes true, which requests a match that ignores case; -1 means
            // no row matched.
            int itemno = this.finder.findFirstMatch(keyfields, !this.caseSensitiveBox.isSelected());
            if (itemno == -1) {
                MessageDialog.showMessageDialog(this, title, txt, 2, this.locale);
            } else {
                table.setCurrent(itemno);
            }
        }
    }

	/**
	 * Hiding before disposing takes the dialog off screen, and dispose then releases its window
	 * resources.
	 */
	final void close() {
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Adds a label and editor row for each column whose title is not blank; untitled columns get
	 * no editor and so never take part in a search.
	 */
	private JPanel buildFieldsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		this.editors = new Hashtable();

        for(int i = 0; i < this.table.getColumnCount(); ++i) {
            String id = this.table.getItemModel().getPropertyName(i);

            String title = this.table.getItemModel().getColumnName(i);
            if (title != null && title.trim().length() != 0) {
                JLabel label = new JLabel(title + ":");
                ComponentUtils.setBold(label, false);
                GridBagConstraints c = new GridBagConstraints();
                // Anchor 17 is WEST, so the label sits at the left of its cell.
                c.anchor = 17;
                c.gridwidth = 1;
                c.insets = new Insets(2, 8, 2, 0);
                panel.add(label, c);
                c = new GridBagConstraints();
                // gridwidth 0 is REMAINDER, and fill 2 is HORIZONTAL, so the editor ends the row
                // and stretches across it.
                c.gridwidth = 0;
                c.fill = 2;
                c.weightx = 1.0;
                c.insets = new Insets(2, 4, 2, 0);
                String dataType = this.table.getItemModel().getHeaderTitleFor(id);
                FormattedTextField editor;
                JTextField editField;
                Format formater = this.table.getFormater(dataType);
                if (formater != null) {
                    // A CharFormatter format gets a DateField, whose inner text field receives the
                    // listener. Any other format gets a 30-column FormattedTextField using that
                    // format.
                    if (formater instanceof CharFormatter) {
                        DateField df = new DateField();
                        editor = df;
                        editField = df.asTextField();
                    } else {
                        editField = new FormattedTextField();
                        editor = (FormattedTextField) editField;
                        ((FormattedTextField)editField).setFormat(formater);
                        ((FormattedTextField)editField).setColumns(30);
                    }
                } else {
                    editField = new FormattedTextField();
                    ((FormattedTextField)editField).setColumns(30);
                    editor = (FormattedTextField) editField;
                }

                ComponentAlignment.setBottomAlign(editor);
                editField.addActionListener(new SearchFieldListener(this));
                this.editors.put(id, editor);
                // A DateField keeps its natural width (fill 0 is NONE) and stays left-aligned
                // instead of stretching.
                if (editor instanceof DateField) {
                    c.fill = 0;
                    c.anchor = 17;
                }

                panel.add(editor, c);
            }
        }

        return panel;
    }

	private JPanel buildContentPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		JPanel fieldsPanel = this.buildFieldsPanel();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.insets = new Insets(8, 8, 0, 8);
		panel.add(fieldsPanel, c);
		this.caseSensitiveBox = new JCheckBox(this.resources
				.getString("case_sensitive"));
		ComponentAlignment.setTopAlign(this.caseSensitiveBox);
		ComponentUtils.setBold(this.caseSensitiveBox, false);
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(2, 12, 10, 0);
		panel.add(this.caseSensitiveBox, c);
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		LinerBorder decorator = new LinerBorder();
		decorator.setEdges(1);
		bottomPanel.setBorder(decorator);
		// A single row with gaps of 10, so the Find and Close buttons get equal widths.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));
		JButton button = new JButton();
		ComponentAlignment.setMiddleAlign(button);
		button.setText(this.resources.getString("find"));
		button.addActionListener(new ForwardingActionListener(this));
		buttonPanel.add(button);
		button = new JButton();
		ComponentAlignment.setMiddleAlign(button);
		button.setText(this.resources.getString("close"));
		button.addActionListener(new CloseButtonListener(this));
		buttonPanel.add(button);
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(12, 10, 10, 10);
		c.weightx = 1.0;
		bottomPanel.add(buttonPanel, c);
		c = new GridBagConstraints();
		// The button strip sits at the bottom and spans the full width.
		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(bottomPanel, c);
		return panel;
	}
}
