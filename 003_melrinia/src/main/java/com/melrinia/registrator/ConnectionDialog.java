/*
 * Modal log window for server operations, shown over the wizard frame. Callers add and amend rows
 * through the log methods, each of which sends the table one tab-separated line keyed 1.<index>
 * that carries ACTION, RESULT or INFO fields. Listeners registered with addDialogListener receive
 * CANCEL from the button and CLOSE from the window close box. The dialog does not hide itself, so
 * those listeners decide what happens next. Activating a row shows its INFO text as a warning
 * unless that text is empty or OK.
 */
package com.melrinia.registrator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import com.melrinia.swing.table.DocumentTable;

/**
 * <p>Диалоговое окно с логом выполнения операций на сервере.</p>
 * Содержит таблицу с логами. Если операция завершилась с ошибкой, текст ошибки можно
 * открыть для просмотра.
 */
public class ConnectionDialog extends JDialog implements ActionListener, WindowListener {
    private DocumentTable table;
    private JButton cancelButton;
    private PropertyChangeSupport changeSupport;

    public ConnectionDialog() {
        super(WizardFrame.getFrame());

        this.setTitle(Scenario.getInstance().getLocalizedString("connection_dialog_title"));
        this.setModal(true);
        setSize(500, 300);
        setResizable(false);
        // Closing the window does not hide the dialog; windowClosing only fires CLOSE, so the
        // listeners must dispose of it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        GridBagLayout layout = new GridBagLayout();
        this.getContentPane().setLayout(layout);

        table = new DocumentTable();
        //Описываем колонки таблицы
        table.addColumn("ACTION", Scenario.getInstance().getLocalizedString("connection_dialog_action"), "color-text", 350, SwingConstants.LEFT);
        table.addColumn("RESULT", Scenario.getInstance().getLocalizedString("connection_dialog_result"), "color-text", 100, SwingConstants.LEFT);
        // The dialog listens to its own table, so activating a row reaches actionPerformed below.
        table.addActionListener(this);

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        // With REMAINDER each component gets its own row; the table row takes all spare space, and
        // the same constraints, changed below, keep the cancel button unstretched.
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0f;
        gc.weighty = 1.0f;
        getContentPane().add(new JScrollPane(table), gc);

        cancelButton = new JButton(Scenario.getInstance().getLocalizedString("connection_dialog_cancel"));
        cancelButton.addActionListener(this);

        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0f;
        gc.weighty = 0.0f;
        // The button keeps its preferred size and sits at the right edge under the table.
        gc.anchor = GridBagConstraints.EAST;
        getContentPane().add(cancelButton, gc);

        changeSupport = new PropertyChangeSupport(this);


        addWindowListener(this);
    }

    /**
     * Добавляет в таблицу запись об очередном действии на сервере.
     *
     * @param index  номер записи.
     * @param action текст записи о действии.
     */
    public void logActionStart(String index, String action) {
        // The index becomes the row key 1.<index>; logResult must be given the same index to
        // address this row.
        table.onResult("I\t1." + index + "\tACTION=" + action);
    }

    public void logActionEnd(String action) {
        // The index is the current record count, so with 3 records the new line carries key 1.3.
        table.onResult("I\t1." + table.getRecordCount() + "\tACTION=" + action);
    }

    /**
     * Добавляет в таблицу запись о результатах действия на сервере.
     *
     * @param index  номер записи.
     * @param result результат выполнения.
     * @param info   текст ошибки в случае, если операция завершена неудачно.
     */
    public void logResult(String index, String result, String info) {
        // Uses the same 1.<index> key as logActionStart, so both lines refer to one record; result
        // and info travel together in one field string.
        table.onResult("U\t1." + index + "\tRESULT=" + result + ";INFO=" + info);
    }

    public void logLastResult(String result, String info) {
        // Targets the key of the record count minus one, so with 4 records it addresses 1.3, the
        // key logActionEnd used when it was called at 3 records.
        table.onResult("U\t1." + (table.getRecordCount() - 1) + "\tRESULT=" + result + ";INFO=" + info);
    }

    public void addDialogListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source.equals(cancelButton)) {
            // Null old and new values still fire, because PropertyChangeSupport skips an event
            // only when both values are equal and non-null.
            changeSupport.firePropertyChange("CANCEL", null, null);
        } else if (source.equals(table)) {
            // Requires a selected record whenever the table fires its action.
            String info = (String) table.getSelectedRecord().getAttribute("INFO");
            // A missing, empty or OK info string means success, so no warning is shown.
            if (info != null && !info.equals("") && !info.equals("OK")) {
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("connection_dialog_error"), info);
            }
        }
    }

    public void windowActivated(WindowEvent e) {

    }

    public void windowClosed(WindowEvent e) {

    }

    public void windowClosing(WindowEvent e) {
        // Because the close operation is DO_NOTHING_ON_CLOSE, this event is the only effect of the
        // window close box.
        changeSupport.firePropertyChange("CLOSE", null, null);
    }

    public void windowDeactivated(WindowEvent e) {

    }

    public void windowDeiconified(WindowEvent e) {

    }

    public void windowIconified(WindowEvent e) {

    }

    public void windowOpened(WindowEvent e) {

    }
}
