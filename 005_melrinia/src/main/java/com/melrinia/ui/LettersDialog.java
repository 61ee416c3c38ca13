/*
 * Builds a window that lists letters in a table whose columns come from an XML description, above
 * a read-only plain-text body pane and an attachment area. A selection handler bound to this frame
 * reacts to table selection, and setLetters replaces the rows and re-sorts them. Disposing the
 * window also calls TableFactory.release.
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

public class LettersDialog extends JFrame {
  
  private ResourceBundle bundle = BundleLoader.loadBundle(getClass(), "rc/LettersDialog");
  private static String tableName = "Letters";

  OperationsTable table;
  JEditorPane bodyPane;
  JTextArea attachmentArea;
  
  public LettersDialog(List<ListItem> letters) {
    buildLayout(letters);
  }

  public void setLetters(List<ListItem> letters) {
    RecordTableModel model = (RecordTableModel) table.getModel();
    model.setRows(letters);
    // Called after setRows here, while the constructor path sets the rows without calling resort.
    model.resort();
  }

  private void buildLayout(List<ListItem> letters) {
    setTitle(bundle.getString("dialogTitle"));
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setSize(600, 450);
    setIconImage(BundleLoader.loadImage(TrayIconWrapper.class, "rc/fullTicker.gif"));
    BundleLoader.centerWindow(this);

    JPanel content = new JPanel();
    setContentPane(content);
    content.setLayout(new GridBagLayout());
    // tableName selects which definition inside the XML resource builds this table.
    XmlElement tableNode = TableFactory.loadTable("rc/letters_table.xml", tableName, getClass());
    table = new OperationsTable(tableNode);
    ((RecordTableModel)table.getModel()).setRows(letters);
    table.getSelectionModel().addListSelectionListener(new SelectionHandler(this));

    JScrollPane pane = TableFactory.createScrollPane(table);
    GridBagConstraints tabGC = new GridBagConstraints();
    tabGC.fill = GridBagConstraints.BOTH;
    tabGC.anchor = GridBagConstraints.NORTHWEST;
    tabGC.insets = new Insets(0, 4, 4, 4);
    // REMAINDER ends the row, so the table and the body each take a full row and the label and
    // area share the last one; weighty 1.0 against the body's 0.5 gives the table two thirds of
    // the spare height.
    tabGC.gridwidth = GridBagConstraints.REMAINDER;
    tabGC.weighty = 1.0;
    content.add(pane, tabGC);

    GridBagConstraints bodyGC = new GridBagConstraints();
    bodyPane = new JEditorPane();
    // With the plain text content type the body shows letter text literally, with no markup
    // rendering.
    bodyPane.setContentType("text/plain");
    bodyPane.setEditable(false);
    bodyPane.addHyperlinkListener(new HyperlinkHandler());
    bodyGC.insets = new Insets(0, 4, 4, 4);
    bodyGC.gridwidth = GridBagConstraints.REMAINDER;
    bodyGC.weightx = 1.0;
    bodyGC.weighty = 0.5;
    bodyGC.fill = GridBagConstraints.BOTH;
    JScrollPane scroll = new JScrollPane(bodyPane);
    content.add(scroll, bodyGC);

    GridBagConstraints attLabelGC = new GridBagConstraints();
    attLabelGC.insets = new Insets(0, 4, 4, 4);
    JLabel attLabel = new JLabel(bundle.getString("attachments") + ":");
    content.add(attLabel, attLabelGC);

    GridBagConstraints attValueGC = new GridBagConstraints();
    // 210 columns is only a preferred width; the area wraps, sits in a scroll pane stretched by
    // weightx, and is disabled so it just displays text.
    attachmentArea = new JTextArea(1, 210);
    attachmentArea.setEditable(false);
    attachmentArea.setLineWrap(true);
    attachmentArea.setEnabled(false);
    attValueGC.insets = new Insets(0, 4, 4, 4);
    attValueGC.gridwidth = GridBagConstraints.REMAINDER;
    attValueGC.weightx = 1.0;
    attValueGC.fill = GridBagConstraints.HORIZONTAL;
    JScrollPane attScroll = new JScrollPane(attachmentArea);
    content.add(attScroll, attValueGC);
  }

  public void dispose() {
    TableFactory.release();
    super.dispose();
  }

}
