/*
 * Builds a scrollable white form from an XML element. Each child element is turned, by its tag,
 * into a title with a rule, a table, a block of text lines, a separator or a link-switch row, all
 * stacked in one GridBagLayout. A weighted empty label at the end keeps the content at the top.
 * Tables are picked by a numeric style attribute and collected in a list, and the pane tracks
 * which table shows a selected cell, so selecting in another table clears the previous one. Action
 * listeners registered here receive every event passed to fireActionPerformed, and the last
 * command is kept.
 */
package com.melrinia.swing.table;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.awtx.RichTextLabel;
import com.melrinia.util.AppConfig;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.XmlElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;

// ---------------------------------------------------------- 
/** {@code FormScrollPane} implements a scroll pane
 * with a form layout built from an XML definition.
 * Tables of the form are created plain, striped or extended.
 */
public class FormScrollPane extends JScrollPane {

    /**
     * Every table created by addTable, in document order; it is filled while the constructor
     * builds the panel.
     */
    private Vector components;
    /**
     * Table that last received a cell selection through showTable; null until the first call.
     */
    private TablePanel table;
    /**
     * Stays null when the one-argument constructor is used.
     */
    protected Vector items     = null;
    /**
     * Guarded by this pane's monitor in the add and remove methods and in the copy step of
     * fireActionPerformed.
     */
    Vector actionListeners     = new Vector();
    /**
     * Command of the most recent fired event; null until fireActionPerformed first runs.
     */
    private String actionCommand = null;


    /**
     * Values of a table element's style attribute, mapped to table classes in createTable.
     */
    public static final int STYLE_PLAIN  = 0;
    public static final int STYLE_STRIPED  = 1;
    public static final int STYLE_EXTENDED  = 2;

    private static final int DEFAULT_TOP_INSET = 8;
    /**
     * Same value as GridBagConstraints.HORIZONTAL.
     */
    private final static int FILL_HORIZONTAL = 2;

    // -------------------------------------------------------- 
    /** Constructs a {@code FormScrollPane} with given
     * XML definition
     */
    public FormScrollPane(XmlElement data) {
        super();
        // The list must exist before buildPanel runs, because addTable appends to it during
        // building.
        components = new Vector();
        setViewportView(buildPanel(data));
        // Blit mode copies already painted pixels when scrolling instead of repainting the whole
        // view.
        getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }

    // -------------------------------------------------------- 
    /** Constructor
     */
    public FormScrollPane(XmlElement data, Vector items) {
        super();
        // Items are assigned before buildPanel runs, so getItems already returns them while the
        // panel is being built.
        this.items = items;
        components = new Vector();
        setViewportView(buildPanel(data));
        getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }

    // -------------------------------------------------------- 
    /** Access method
     */
    public Vector getItems() { return items; }

    // -------------------------------------------------------- 
    /** Returns the marked record of currently selected table cell
     *
     */
    public LabeledItem getSelectedRecord() {
        // No table has been shown yet, so there is no selected record.
        if (table == null) return null;
        return table.selectedCell;
    }


    // -------------------------------------------------------- 
    /** Selects a cell of the given table, clearing the selection
     * of the previously shown table
     */
    public void showTable(TablePanel table, int row, int field) {

        // When a different table is shown, the previous table loses its selection before the new
        // one takes over. Selecting again in the same table keeps that table and just moves the
        // cell. A null table argument throws NullPointerException here.
        if (!table.equals(this.table)) {

            if (this.table != null)
                this.table.clearSelection();

            this.table = table;
        }

        this.table.selectCell(row, field);

        // Repaints the whole pane so that both the cleared table and the newly selected one are
        // redrawn.
        repaint();
    }

    // -------------------------------------------------------- 
    /** Builds the content panel
     */
    private JPanel buildPanel(XmlElement e) {

        JPanel contentPanel = new JPanel();
        contentPanel.setBackground(Color.white);
        GridBagLayout layout = new GridBagLayout();
        contentPanel.setLayout(layout);

        // Children are laid out in document order; addBlock ignores tags it does not know.
        Vector lines = e.getChildren();
        for (int i = 0; i < lines.size(); i++)
            addBlock(contentPanel, layout, (XmlElement)lines.elementAt(i));

        // The empty label takes all extra vertical weight, so when the pane is taller than the
        // content the blocks stay packed at the top; its bottom inset leaves 20 pixels after the
        // last block.
        JLabel spaceLabel = new JLabel();
        GridBagConstraints constr = new GridBagConstraints();
        constr.insets = new Insets(0, 0, 20, 0);
        constr.weighty = 1;
        constr.anchor = constr.NORTH;
        constr.gridwidth = constr.REMAINDER;

        layout.setConstraints(spaceLabel, constr);
        contentPanel.add(spaceLabel);

        return contentPanel;
    }

    // -------------------------------------------------------- 
    /** Builds a block
     */
    private void addBlock(JPanel panel, GridBagLayout layout, XmlElement data) {
	
        // Tag names are compared exactly, so case matters; an element with any other tag adds
        // nothing.
        if (data.getTagName().equals("title"))
            addTitle(panel, layout, data);
        else if (data.getTagName().equals("table"))
            addTable(panel, layout, data);
        else if (data.getTagName().equals("text_area"))
            addTextArea(panel, layout, data);
        else if (data.getTagName().equals("separator"))
            addSeparator(panel, layout, data);
        else if (data.getTagName().equals("link_switch"))
            addLinkSwitch(panel, layout, data);
    }

    // -------------------------------------------------------- 
    /** Builds a block label
     */
    private void addTitle(JPanel panel,
                          GridBagLayout layout,
                          XmlElement data)
    {
        // The text is wrapped in html so that '#' marks become paragraph breaks; for example,
        // "A#B" is shown as two paragraphs.
        JLabel label = new JLabel(toHtml(data.getText()));
        Font f = label.getFont();
        // Keeps the default font family but fixes plain style at 14 points.
        label.setFont(new Font(f.getName(), Font.PLAIN, 14));
        label.setForeground(new Color(0, 0, 128));

        GridBagConstraints constraint = new GridBagConstraints();
        constraint.anchor = GridBagConstraints.WEST;
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.fill = FILL_HORIZONTAL;
        constraint.weightx = 1.0;
        constraint.insets = new Insets(15, 20, 0, 20);

        layout.setConstraints(label, constraint);
        panel.add(label);

        // Each title is followed by a full-width rule with 10 pixels above and below.
        JSeparator sep = new JSeparator();
	sep.setForeground(new Color(154, 150, 141));

        GridBagConstraints constr = new GridBagConstraints();
        constr.gridwidth = GridBagConstraints.REMAINDER;
        constr.weightx = 1.0;
        constr.fill = FILL_HORIZONTAL;
        constr.insets = new Insets(10, 20, 10, 20);

        layout.setConstraints(sep, constr);
        panel.add(sep);
    }

    // -------------------------------------------------------- 
    /** Adds a table
     */
    private void addTable(JPanel panel,
                          GridBagLayout layout,
                          XmlElement data)
    {
        // The style attribute picks the table class; an unknown style throws before anything is
        // added to the panel.
        TablePanel tbl = createTable(data);
        components.addElement(tbl);

        // A caption label is placed only when the table provides one, and it sits on its own row
        // above the table.
        if (tbl.caption != null) {

            JLabel label = new JLabel(tbl.caption);
            Font f = label.getFont();
            label.setFont(new Font(f.getName(),
                                   Font.PLAIN, 12));
            label.setForeground(new Color(0, 0, 128));
	    if (tbl.image != null) {
	    	label.setIcon(new ImageIcon(
				    ResourceManager.getInstance().getIcon(tbl.image)));
	    }
            // Only an align value of CENTER, in any case, changes the text position relative to
            // the icon.
            if (tbl.align != null && tbl.align.equalsIgnoreCase("CENTER"))
                label.setHorizontalTextPosition(label.CENTER);
            GridBagConstraints constraint = new GridBagConstraints();
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.fill = FILL_HORIZONTAL;
            constraint.weightx = 1.0;
            constraint.anchor = GridBagConstraints.WEST;
            constraint.insets = new Insets(15, 20, 0, 20);

            layout.setConstraints(label, constraint);
            panel.add(label);
        }

        // Insets come from attributes with defaults 8, 20, 0 and 20; a non-numeric value throws
        // NumberFormatException.
        int top = Integer.parseInt(data.getAttribute("top", "8"));
        int left = Integer.parseInt(data.getAttribute("left", "20"));
        int bottom = Integer.parseInt(data.getAttribute("bottom", "0"));
        int right = Integer.parseInt(data.getAttribute("right", "20"));

        // Unlike titles and separators, no fill is set, so the table keeps its preferred width,
        // anchored to the left.
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.weightx = 1.0;
        constraint.anchor = GridBagConstraints.WEST;
        constraint.insets = new Insets(top, left, bottom, right);

        layout.setConstraints(tbl, constraint);
        panel.add(tbl);
    }


    // -------------------------------------------------------- 
    /** Adds a text area
     */
    private void addTextArea(JPanel panel,
                             GridBagLayout layout,
                             XmlElement data)
    {
        // Each child is expected to be a caption or a text line; children with other tags are
        // skipped.
        Vector v = data.getChildren();

        for (int i = 0; i < v.size(); i++) {

            XmlElement line = (XmlElement)v.elementAt(i);

            JComponent c = null;

            // Caption lines always use these 10-pixel gaps; text lines may override them.
            int extraTop = 10;
            int extraBottom = 10;

            if (line.getTagName().equals("caption"))
                c = new JLabel(toHtml(line.getText()));
            else if (line.getTagName().equals("text")) {

                c = new RichTextLabel(this, toHtmlParagraphs(line.getText()));
                // Only a bold value of exactly 1 gives bold type; the font size defaults to 12 and
                // the family comes from the current application configuration.
                int bold = line.getIntAttribute("bold", 0);
                int size = line.getIntAttribute("font_size", 12);
		
                c.setFont(new Font(AppConfig.getCurrent().getFontName(),
                      (bold == 1?Font.BOLD:Font.PLAIN), size));
                // The color is parsed with Color.decode, so "#336699" works and an invalid value
                // throws NumberFormatException.
                c.setForeground(Color.decode(line.getAttribute("color",
                                                               "#000000")));

                extraTop = line.getIntAttribute("top", 10);
                // The bottom gap is read from the "buttom" attribute, with a default of 10.
                extraBottom = line.getIntAttribute("buttom", 10);
            } else
                continue;

            // The tab attribute adds to the base 20-pixel left inset; for example, tab=15 gives a
            // 35-pixel indent.
            int left = line.getIntAttribute("tab", 0);
            boolean eol = line.getAttribute("end_line", "1").equals("1");

            GridBagConstraints constraint = new GridBagConstraints();
            constraint.insets = new Insets(extraTop, 20+left, extraBottom, 20);
            constraint.weightx = 1.0;
            constraint.fill = FILL_HORIZONTAL;

            // A line whose end_line is not "1" shares its row with the next child, unless it is
            // the last child, which always closes the row so later blocks start fresh. For
            // example, two captions with end_line 0 and 1 sit side by side.
            if (!eol && i+1 != v.size())
                constraint.gridwidth = 1;
            else
                constraint.gridwidth = GridBagConstraints.REMAINDER;

            layout.setConstraints(c, constraint);
            panel.add(c);
        }
    }

    // -------------------------------------------------------- 
    /** Adds a separator
     */
    private void addSeparator(JPanel panel,
                              GridBagLayout layout,
                              XmlElement data)
    {
        // Defaults are black, with insets of 10, 20, 10 and 20.
        JSeparator separator = new JSeparator();
        separator.setForeground(Color.decode(data.getAttribute("color",
                                                               "#000000")));

        int top = Integer.parseInt(data.getAttribute("top", "10"));
        int left = Integer.parseInt(data.getAttribute("left", "20"));
        int bottom = Integer.parseInt(data.getAttribute("bottom", "10"));
        int right = Integer.parseInt(data.getAttribute("right", "20"));

        GridBagConstraints constraint = new GridBagConstraints();
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.weightx = 1.0;
        constraint.fill = FILL_HORIZONTAL;
        constraint.insets = new Insets(top, left, bottom, right);

        layout.setConstraints(separator, constraint);
        panel.add(separator);
    }
	
	/**
	 * adds a link switch
	 */
	private void addLinkSwitch(	JPanel panel,
								GridBagLayout layout,
								XmlElement data) 
	{
		HeaderRowPanel c = new HeaderRowPanel( this, this, data);
		
		// Placed like a caption row, on its own row, but stretched to the full width.
		GridBagConstraints constraint = new GridBagConstraints();
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.weightx = 1.0;
        constraint.anchor = GridBagConstraints.WEST;
        constraint.insets = new Insets(8, 20, 0, 20);
        constraint.fill = FILL_HORIZONTAL;

        layout.setConstraints(c, constraint);
        panel.add(c);
	}

    // -------------------------------------------------------- 
    /** Creates a table according to set style
     */
    private TablePanel createTable(XmlElement data) {

        // A missing style attribute means plain.
        int style = data.getIntAttribute("style", STYLE_PLAIN);

        switch (style) {
        case STYLE_PLAIN:
            return new TablePanel(this, this, data);
        case STYLE_STRIPED:
            return new TypedTablePanel(this, this, data);
        case STYLE_EXTENDED:
            return new SpannedGridTable(this, this, data);
        }

        // Reached only for a style value outside 0 to 2, since every listed case returns.
        throw new RuntimeException("Unsupported table style: "+style);
    }

    // ------------------------------------------------------------------- 
    /** Remove the action listener.
     * @param listener a listener to be removed
     */
    public synchronized void removeActionListener(ActionListener listener) {
        // Removes the first matching registration only, so a listener added twice stays registered
        // once.
        actionListeners.removeElement(listener);
    }

    // ------------------------------------------------------------------- 
    /** Add an action listener.
     * @param listener a listener
     */
    public synchronized void addActionListener(ActionListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice per event.
        actionListeners.addElement(listener);
    }

    // ------------------------------------------------------------------- 
    /** Fire the action
     */
    public void fireActionPerformed(ActionEvent event) {

        // The command is stored before any listener runs, so listeners can read it back through
        // getActionCommand.
        actionCommand = event.getActionCommand();

        ActionListener[] list = null;

        synchronized(this) {
            // create a copy, so that any event listener for this API can
            // decide to remove itself from list without causing an
            // exception.
            list = new ActionListener[actionListeners.size()];
            actionListeners.copyInto(list);
        }

        // Listeners are called outside the lock, in registration order, on the caller's thread.
        for (int i = 0; i < list.length; i++)
            list[i].actionPerformed(event);
    }

    // -------------------------------------------------------- 
    /** Returns the event name
     */
    public String getActionCommand() { return actionCommand; }

    // ---------------------------------------------------------- 
    /*  Substitutes # with <p>
     */
    static String toHtmlParagraphs(String text) {

        int index;
        // Replaces each '#' with " <p> " and searches again from the start; the replacement holds
        // no '#', so the loop ends. For example, "a#b" becomes "a <p> b". A null text throws
        // NullPointerException.
        while ((index = text.indexOf("#")) != -1) {
            text = text.substring(0, index)+
                " <p> "+text.substring(index+1);
        }

        return text;
    }

    // ---------------------------------------------------------- 
    /*  Adds html envelope
     */
    static String toHtml(String text) {
        // Swing labels render text that starts with <html> as HTML, which is why titles and
        // captions pass through here.
        return "<html>"+toHtmlParagraphs(text)+"</html>";
    }

}
