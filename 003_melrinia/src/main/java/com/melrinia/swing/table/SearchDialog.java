/*
 * Modal search form for a DocumentTable. It builds one text field per named table column and
 * collects the non-empty entries into a field-to-value criteria table. A RowFinder then looks for
 * a matching row, which is selected or reported as not found. The constructor must load the
 * localized resources before building the panels. createMainPanel must run before search, because
 * createFieldsPanel creates the fields map that search reads. Each field's format and the parsing
 * of its typed text both use the column's title.
 */
package com.melrinia.swing.table;

import com.melrinia.util.AliasTextField;
import com.melrinia.util.ComponentUtils;
import com.melrinia.util.ResourceManager;
import com.melrinia.awtx.MessageDialog;
import com.melrinia.ui.AppContext2;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Диалог поиска для таблиц.
 * Позволяет задавать значения полей для поиска.
 * <br>
 * Для полей поиска устанавливается формат соответствующей колонки таблицы.
 * @see #search
 */
public class SearchDialog extends javax.swing.JDialog
{
		private DocumentTable table;
		private Hashtable fields;
		private javax.swing.JCheckBox caseSensitiveBox;
		private ResourceManager resources = ResourceManager.getInstance();
		private RowFinder searcher;
		/**
		 * When true, columns hidden by a zero width also get search fields.
		 */
		private boolean includeHidden;

		/*
		 * Конструктор диалога.
		 * Создает основную панель
		 * В качестве layout-менеджера задействован BorderLayout;
		 */
		public SearchDialog(java.awt.Frame owner, DocumentTable table, boolean includeHidden)
		{
        super(owner, "Поиск", true);

        // подгрузка ресурсов с учетом локализации
  			String fullLocaleName = AppContext2.getInstance().getLocaleCode();
        // Resources are loaded for the application's locale code before any resource string is
        // read, including the title set next and the labels built by createMainPanel.
        resources.loadResource(DocumentTable.class, "sd", "rc/SearchDialog_"+fullLocaleName+".properties");

        this.setTitle(resources.getString("search"));

        this.table = table;
        this.searcher = new RowFinder(table);
        this.includeHidden = includeHidden;
        addWindowListener(new WindowCloseListener(this));
        // Building the panel also creates the fields map and the case-sensitivity box that search
        // depends on; pack then sizes the dialog to them.
        JPanel mainPanel = this.createMainPanel();
				this.getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        this.pack();
		}

		/**
		 * Основная функция поиска.
		 * Из непустых полей формируется таблица критериев (ключ - имя поля,
		 * значение - разобранное по заголовку колонки значение), по ней ищется запись.
		 * Найденная запись выделяется в таблице, иначе выводится сообщение.
		 * @see RowFinder#findRow(Hashtable, boolean)
		 * @see DocumentTable#selectRow(int)
		 */
		public void search()
		{
				Hashtable tableCriteria = new Hashtable();
				// Each key is a field name, and its value is the text component made for that
				// column.
				Enumeration enumFields = this.fields.keys();
    		while(enumFields.hasMoreElements())
        {
        		String keyField = (String)enumFields.nextElement();
						// ключ - поле
						Object cVal = ComponentUtils.getComponentValue(
        								(JComponent)this.fields.get(keyField),
        								false
        							 );
						// The component value is treated as a String; an empty one means the field
						// was left blank, and it adds no criterion.
						String stringWithoutSpaces = ((String)cVal);
        		int columnIndex = table.getRecordModel().indexOfField(keyField);
						String title = table.getRecordModel().getTitle(columnIndex);
        		// проверка на пустоту
        		if(stringWithoutSpaces.length()!=0)
        		{
        				// The text is parsed using the column title, the same key used to pick the
        				// field's format when the panel was built.
        				tableCriteria.put(keyField, ValueFormatter.parseValue(stringWithoutSpaces,title));
        		}
				}
				String titleSearch_null = resources.getString("search_complete");
				String textSearch_null = resources.getString("records_not_found");

				String fullLocaleName = AppContext2.getInstance().getLocaleCode();
				// The locale code is split into a language from its first two characters and a
				// country from the fourth on, e.g. "ru_RU" gives "ru" and "RU"; a code shorter
				// than three characters makes substring throw.
				Locale locale = new Locale(fullLocaleName.substring(0,2),fullLocaleName.substring(3));
				// With no criteria no search runs, and the user sees the same not-found message.
				if(tableCriteria.size()==0)
				{
					 MessageDialog.showMessageDialog
				        (this, titleSearch_null, textSearch_null, 2,locale);
					  return;
				}

				// The second argument is the ignore-case flag, so it is the inverse of the check
				// box.
				int rowNumber =	searcher.findRow(
														 tableCriteria,
														 !caseSensitiveBox.isSelected()
														);
				// RowFinder reports no match as -1; any other value is a row index passed to
				// selectRow.
				if(rowNumber==-1)
				{
					 MessageDialog.showMessageDialog
				        (this, titleSearch_null, textSearch_null, 2, locale);
				}
				else
				{
						table.selectRow(rowNumber);
				}
		}

		public void closeDialog()
		{
				// Hides the dialog and then releases its window resources.
				setVisible(false);
        dispose();
		}

public JPanel createFieldsPanel()
    {
    		JPanel fieldsPanel = new JPanel();
        GridBagLayout fLayout = new GridBagLayout();
        GridBagConstraints fConstraints = new GridBagConstraints();
            fieldsPanel.setLayout(fLayout);
        // The fields map is created here, so each call to this method replaces the previous set of
        // fields.
        this.fields = new Hashtable();

				// Перебор всех колонок
    		for(int columnIndex=0; columnIndex < table.getColumnCount(); columnIndex++)
        {
        	String fieldName = table.getRecordModel().getFieldName(columnIndex);
					String columnName = table.getRecordModel().getColumnName(columnIndex);
	    		// A column gets a field only when it has a non-empty display name and is either
	    		// visible (nonzero width) or hidden columns were requested. The width is looked up
	    		// with the field name as the column identifier.
	    		if(columnName!=null && !columnName.equals("") && (table.getColumn(fieldName).getWidth()!=0 || this.includeHidden) )

	            {
		    		JLabel fieldNameLabel = new javax.swing.JLabel(columnName);
		    // Plain font
		    fieldNameLabel.setFont(fieldNameLabel.getFont().deriveFont(java.awt.Font.PLAIN));

		    // Label and field share one constraints object; GridBagLayout stores a copy on
		    // setConstraints, so later changes do not affect components already added. The label
		    // takes one cell and the field the rest of the row (REMAINDER), giving one label-field
		    // pair per row.
		    fConstraints.anchor = GridBagConstraints.WEST;
	            fConstraints.gridwidth = 1;
	            fConstraints.insets = new Insets(2, 4, 2, 0);
	            	fLayout.setConstraints(fieldNameLabel, fConstraints);
	    	        	fieldsPanel.add(fieldNameLabel);

	    		fConstraints.anchor = GridBagConstraints.EAST;
	            fConstraints.gridwidth = GridBagConstraints.REMAINDER;
	            fConstraints.fill = GridBagConstraints.HORIZONTAL;
	            fConstraints.insets = new Insets(2, 0, 2, 4);
				AliasTextField fieldsValue = new AliasTextField();
				fieldsValue.setColumns(25);
				// The field's name and its key in the fields map are the column's field name,
				// which search maps back to a column index with indexOfField.
				fieldsValue.setName(fieldName);

				// определяем формат поля по заголовку колонки
				String nameForFormat = table.getRecordModel().getTitle(fieldName);
				// The format is looked up by the column title, not by the field name; with no
				// format the field stays plain text.
				Format fieldFormat = table.getFormat(nameForFormat);
				if(fieldFormat!=null) fieldsValue.setFormat(fieldFormat);

				fieldsValue.addActionListener(new ForwardingActionListener(this));
				fields.put(fieldName, fieldsValue);
	            	fLayout.setConstraints(fieldsValue, fConstraints);
 							fieldsPanel.add(fieldsValue);
	            }
		}
        return fieldsPanel;
    }

	    public JPanel createMainPanel()
	    {
    	String fullLocaleName = AppContext2.getInstance().getLocaleCode();

    	JPanel mainPanel = new JPanel();
        GridBagLayout mLayout = new GridBagLayout();
        GridBagConstraints mConstraints = new GridBagConstraints();
                mainPanel.setLayout(mLayout);
        // The fields panel is built first and spans the full width, with the check box and buttons
        // placed in rows below it.
        JPanel fieldsPanel = createFieldsPanel();

        mConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        mConstraints.anchor = java.awt.GridBagConstraints.WEST;
        mConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        		mLayout.setConstraints(fieldsPanel, mConstraints);
        			mainPanel.add(fieldsPanel);

    GridBagConstraints cBoxConstraints = new java.awt.GridBagConstraints();
    this.caseSensitiveBox =
    			new JCheckBox(this.resources.getString("case_sensitive"));

    // Plain font
    this.caseSensitiveBox.setFont(caseSensitiveBox.getFont().deriveFont(java.awt.Font.PLAIN));
    caseSensitiveBox.setName("case_sensitive");
    // A weighty of 1.0 gives the check box row all spare vertical space.
    cBoxConstraints.weighty = 1.0;
    cBoxConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    cBoxConstraints.anchor = java.awt.GridBagConstraints.WEST;
    cBoxConstraints.insets = new java.awt.Insets(0, 4, 0, 0);
        mLayout.setConstraints(this.caseSensitiveBox, cBoxConstraints);
    			mainPanel.add(this.caseSensitiveBox);

		JPanel pButtons = new JPanel(new FlowLayout());
		// button ...
		JButton button = new javax.swing.JButton();
    // Plain font
    button.setFont(button.getFont().deriveFont(java.awt.Font.PLAIN));
    String buttonText = this.resources.getString("find");
    button.setText(buttonText);
    // Each button's component name is the resource key used for its label.
    button.setName("find");
		 button.addActionListener(new DelegatingActionListener(this));
    pButtons.add(button); // Добавление в панель

		// button ...
		button = new javax.swing.JButton();
    // Plain font
    button.setFont(button.getFont().deriveFont(java.awt.Font.PLAIN));
    buttonText = this.resources.getString("close");
    button.setText(buttonText);
    button.setName("close");
		 button.addActionListener(new ActionForwarder(this));
    pButtons.add(button); // Добавление в панель
    GridBagConstraints bConstraints = new GridBagConstraints();
        // A weightx of 1.0 with an EAST anchor keeps the button panel at the right edge when the
        // dialog widens.
        bConstraints.weightx = 1.0;
        bConstraints.anchor = GridBagConstraints.EAST;
        bConstraints.gridwidth = GridBagConstraints.REMAINDER;
        mLayout.setConstraints(pButtons, bConstraints);
        	mainPanel.add(pButtons);

	        return mainPanel;
	    }
}
