/*
 * Shows letters in a window: a sortable, column-configurable table on top, a read-only body pane
 * below it, and a labelled attachments area at the bottom. The column setup is loaded through
 * ColumnPrefs from rc/letters_table.xml under the key held in tableName, and saved back through
 * ColumnPrefs when the window is disposed. Row selection goes to a MessageSelectionListener that
 * receives this frame and so can reach the package-visible table, bodyPane and attachmentsArea.
 * setLetters later replaces the table's rows and re-sorts them.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * окно со списком писем
 */
public class LettersFrame extends JFrame {
    private ResourceBundle bundle = BundleLoader.loadBundle(getClass(), "rc/LettersDialog");

    /**
     * Static and passed as the key for every instance, so every letters window uses the same
     * column settings.
     */
    private static String tableName = "Letters"; // это имя используется как ключ
    ResizableTable table;
    JEditorPane bodyPane; // та часть окна где выводится само сообщение
    JTextArea attachmentsArea; // список приаттаченных файлов, если таковые имеются

    /**
     * @param documents начальный список документов, может потом и обновляться
     */
    public LettersFrame(List<AbstractAttributes> documents) {
        buildUi(documents);
    }

    /**
     * позволяет обновить данные в таблице
     * @param input новые данные
     */
    public void setLetters(List<AbstractAttributes> input) {
        // Relies on the table's model being a LettersTableModel, as buildUi also does; resort
        // reapplies the current sort columns to the new rows.
        LettersTableModel tableModel = (LettersTableModel)table.getModel();
        tableModel.setRows(input);
        tableModel.resort();
    }

    private void buildUi(List<AbstractAttributes> documents) {
        setTitle(bundle.getString("dialogTitle"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(600, 450);
        setIconImage(BundleLoader.loadImage(TrayNotifier.class, "rc/fullTicker.gif"));

        BundleLoader.centerWindow(this);

        JPanel content = new JPanel();
        setContentPane(content);
        content.setLayout(new GridBagLayout());

        // таблица
        XmlElement columns = ColumnPrefs.loadXml("rc/letters_table.xml", tableName, getClass());

        table = new ResizableTable(columns);
        LettersTableModel model = (LettersTableModel)table.getModel();
        // The initial rows appear in the given order, because only setLetters re-sorts.
        model.setRows(documents);
        table.getSelectionModel().addListSelectionListener(new MessageSelectionListener(this));

        JScrollPane scroller = ColumnPrefs.wrapInScrollPane(table);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The table gets weighty 1 and the body pane 0.5, so extra height is split two to one
        // between them, and the attachments row gets none.
        gridBagConstraints.weighty = 1.0;
        content.add(scroller, gridBagConstraints);

        // тело сообщения
        gridBagConstraints = new GridBagConstraints();

        bodyPane = new JEditorPane();
        bodyPane.setContentType("text/plain");
        bodyPane.setEditable(false);
        bodyPane.addHyperlinkListener(new LinkOpener()); // делаем ссылки кликабельными

        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        content.add(new JScrollPane(bodyPane), gridBagConstraints);

        // лейбл для списка вложений
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        // Without REMAINDER, the label shares its row with the attachments area that follows.
        content.add(new JLabel(bundle.getString("attachments") + ":"), gridBagConstraints);

        // список вложений
        gridBagConstraints = new GridBagConstraints();

        // One row high and 210 columns wide; line wrap lets a long attachment list break onto more
        // lines, and being disabled it takes neither focus nor edits.
        attachmentsArea = new JTextArea(1, 210);
        attachmentsArea.setEditable(false);
        attachmentsArea.setLineWrap(true);
        attachmentsArea.setEnabled(false);

        gridBagConstraints.insets = new Insets(0, 4, 4, 4);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        content.add(new JScrollPane(attachmentsArea), gridBagConstraints);
    }

    /**
     * перед закрытием окна сохраняем настройки колонок
     */
    public void dispose() {
        ColumnPrefs.save();
        super.dispose();
    }
}
