package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Toolbar of the form builder's HTML editor (UiBuilder's ekit toolbar): one tool per code given
 * ("BL,IT,UD,TI,RI,CI,RD,CD", see ToolbarTool). The text tools are buttons, the table tools sit in
 * a drop-down menu; they act on the editor registered under the target name in the form's binder.
 */
public class EkitToolbar extends JToolBar implements ActionListener {
    private ComponentEventBinder binder;
    private String targetName;

    public EkitToolbar(String codes) {
        setFloatable(false);
        JPopupMenu tableMenu = null;
        StringTokenizer st = new StringTokenizer(codes, ",");
        while (st.hasMoreTokens()) {
            ToolbarTool tool = ToolbarTool.fromCode(st.nextToken().trim());
            if (tool == null) continue;
            AbstractButton item;
            if (tool.requiresTable) {
                if (tableMenu == null) {
                    tableMenu = new JPopupMenu();
                    JButton opener = new JButton("table");
                    tableMenu.setInvoker(opener);
                    opener.addActionListener(new PopupMenuOpener(this, tableMenu));
                    add(opener);
                }
                item = tableMenu.add(new JMenuItem(tool.action));
            } else {
                // The text tools show the icons RichTextPanel's buttons use (rc/bold.png...).
                ImageIcon icon = SwingPainter.loadIcon("rc/" + tool.action + ".png");
                item = icon != null ? new JButton(icon) : new JButton(tool.action);
                item.setToolTipText(tool.action);
                item.setFocusable(false);
                add(item);
            }
            item.setActionCommand(tool.action);
            item.addActionListener(this);
        }
    }

    public void bindActions(ComponentEventBinder binder) {
        this.binder = binder;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void actionPerformed(ActionEvent e) {
        Object target = binder != null && targetName != null ? binder.getComponent(targetName) : null;
        if (!(target instanceof JEditorPane)) return;
        JEditorPane editor = (JEditorPane) target;
        String cmd = e.getActionCommand();
        ActionEvent onEditor = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, cmd);
        if ("bold".equals(cmd)) {
            new StyledEditorKit.BoldAction().actionPerformed(onEditor);
        } else if ("italic".equals(cmd)) {
            new StyledEditorKit.ItalicAction().actionPerformed(onEditor);
        } else if ("underline".equals(cmd)) {
            new StyledEditorKit.UnderlineAction().actionPerformed(onEditor);
        } else if (editor.getDocument() instanceof HTMLDocument) {
            try {
                editTable(editor, (HTMLDocument) editor.getDocument(), cmd);
            } catch (BadLocationException | IOException ex) {
                ex.printStackTrace();
            }
        }
        editor.requestFocusInWindow();
    }

    /**
     * Runs a table tool at the caret: a new 2x2 table after the caret's paragraph, or a row or column added after the caret's
     * cell or removed with it. New cells hold a space: the HTML reader drops a row's last empty
     * cell.
     */
    private void editTable(JEditorPane editor, HTMLDocument doc, String cmd) throws BadLocationException, IOException {
        int pos = editor.getCaretPosition();
        if ("create_table".equals(cmd)) {
            doc.insertAfterEnd(doc.getParagraphElement(pos),
                    "<table border=\"1\"><tr><td>&nbsp;</td><td>&nbsp;</td></tr><tr><td>&nbsp;</td><td>&nbsp;</td></tr></table>");
            return;
        }
        Element cell = enclosing(doc.getCharacterElement(pos), HTML.Tag.TD);
        if (cell == null) return;
        Element row = cell.getParentElement();
        Element table = row.getParentElement();
        int column = row.getElementIndex(cell.getStartOffset());
        if ("insert_row".equals(cmd)) {
            StringBuffer html = new StringBuffer("<tr>");
            for (int i = 0; i < row.getElementCount(); i++) html.append("<td>&nbsp;</td>");
            doc.insertAfterEnd(row, html.append("</tr>").toString());
        } else if ("delete_row".equals(cmd)) {
            doc.removeElement(row);
        } else {
            // Walked from the last row up, so the offsets of the rows still to visit stay valid.
            for (int r = table.getElementCount() - 1; r >= 0; r--) {
                Element tr = table.getElement(r);
                if (column >= tr.getElementCount()) continue;
                if ("insert_column".equals(cmd)) {
                    doc.insertAfterEnd(tr.getElement(column), "<td>&nbsp;</td>");
                } else if ("delete_column".equals(cmd)) {
                    doc.removeElement(tr.getElement(column));
                }
            }
        }
    }

    private static Element enclosing(Element e, HTML.Tag tag) {
        while (e != null && e.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) != tag) {
            e = e.getParentElement();
        }
        return e;
    }
}
