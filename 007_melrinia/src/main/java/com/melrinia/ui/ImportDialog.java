/*
 * Builds and drives a Swing dialog that reports import progress. It has a header with an icon, a
 * status label and one button; an import tab and an error tab, each a CheckTable over its own
 * GroupedTableModel; and a hidden panel of processed, OK and error counts. Callers add sections
 * and documents and get back integer positions. They then change state, message and detail through
 * those positions, with the state codes stored via setDepth. refreshSection derives a section's
 * state from its documents' states, and hasErrors scans every section. Text updates are queued on
 * the Swing event thread by the *Later methods, while node setters and refreshSectionTable act at
 * once on the calling thread.
 */
package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ImportDialog extends JDialog {

    /**
     * Base spacing unit; the count panel multiplies it by 5 to get its internal padding.
     */
    private static final int DEFAULT_GAP = 1;
    JButton importButton;
    JLabel headerLabel;
    JLabel detailLabel;
    JLabel fileNameLabel;
    JLabel formatLabel;
    JLabel statusLabel;
    private JLabel processedCountLabel;
    private JLabel okCountLabel;
    private JLabel errorCountLabel;
    JTabbedPane tabbedPane;

    CheckTable importTable;
    CheckTable errorTable;
    JPanel countPanel;
    Component spareComponent;
    /**
     * Read and written only through the synchronized setBusy/isBusy, so a value set on one thread
     * is seen by others.
     */
    private boolean busy;
    /**
     * Source for nextIndex; it starts at 0 and grows by one per call for the dialog's lifetime.
     */
    private int counter = 0;
    /**
     * Model behind the import tab, built with three column names: file/document, format and state.
     */
    final GroupedTableModel importSections;
    /**
     * Model behind the error tab, built with a single file/document column.
     */
    final GroupedTableModel errorSections;

    /**
     * State codes stored in a node's depth field; -1 also matches the value every TreeNode2 starts
     * with.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_READY = 0;
    public static final int STATE_BUSY = 1;
    public static final int STATE_OK_WITH_ERRORS = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Loaded once per class through loadIcon, which falls back to an empty ImageIcon, so none of
     * these icon fields is null.
     */
    private static final Icon IMPORT_ICON = loadIcon("rc/import.png");

    static final Icon EXPAND_ICON = loadIcon("rc/tree_toggle_expand.gif");

    static final Icon COLLAPSE_ICON = loadIcon("rc/tree_toggle_collapse.gif");

    private static final Icon OK_ICON = loadIcon("rc/import_ok.png");

    private static final Icon ERROR_ICON = loadIcon("rc/import_error.png");

    private static final Icon BUSY_ICON = loadIcon("rc/import_busy.gif");

    private static final Icon OK_ERRORS_ICON = loadIcon("rc/import_ok_errors.png");

    static final Icon RED_MARK_ICON = loadIcon("rc/import_red_mark.png");

    static final Color BACKGROUND_COLOR = new Color(240, 250, 255);
    
    
    public ImportDialog(Frame owner) {
        super(owner);
        // The bundle must be registered before the first message() call below, or the column names
        // and tab titles could not be resolved.
        ResourceManager.getInstance().addBundle(ImportDialog.class, "rc.ImportDialog");

        importSections = new GroupedTableModel(this,
                false,
                new String[] {
                    message("fileDocColumnName"),
                    message("formatColumnName"),
                    message("stateColumnName")
                });
        errorSections = new GroupedTableModel(this,
                true,
                new String[] {
                    message("fileDocColumnName")
                });

        // 500x400 is both the preferred size and, through WindowUtils, the minimum the dialog may
        // be resized to.
        Dimension size = new Dimension(500, 400);
        setPreferredSize(size);
        WindowUtils.limitMinimumSize(this, size);
        setLocationRelativeTo(null);
        // The window's own close control is ignored, so the dialog can only be closed by code, for
        // example through the header button's action.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // createMainPanel creates every label; the count setters below use those labels directly,
        // so they must run after this line.
        contentPane.add(createMainPanel(), BorderLayout.CENTER);

        // These two go through invokeLater, so the header text changes only after the constructor
        // returns and the event thread runs the queued tasks.
        setStatusLater(null);
        setFormatInfoLater(message("defaultFormatInfoText"));
        setProcessedCount(0);
        setOkCount(0);
        setErrorCount(0);
    }

    private JPanel createMainPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        tabbedPane = new JTabbedPane();
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.addTab(message("importTabText"), createImportTab());
        tabbedPane.addTab(message("errorTabText"), createErrorPanel());
        // Index 1 is the error tab only because it is added second; changing the order of addTab
        // calls would disable the wrong tab.
        tabbedPane.setEnabledAt(1, false); // выключаем вкладку "Ошибки"
        return mainPanel; 
    }

    private JComponent createErrorPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        panel.add(createFileInfoPanel(), BorderLayout.NORTH);
        panel.add(createErrorTable(), BorderLayout.CENTER);
        return panel;
    }

    private JComponent createErrorTable() {
        errorTable = new CheckTable(this, errorSections);
        errorTable.getTableHeader().setReorderingAllowed(false);
        errorTable.setDefaultRenderer(Object.class, new ItemCellRenderer(this));
        errorTable.addMouseListener(new CheckboxToggleListener(this, errorTable));
        return new JScrollPane(errorTable);
    }

    private JPanel createFileInfoPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        fileNameLabel = new JLabel();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        panel.add(fileNameLabel, c);
        formatLabel = new JLabel();
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = 0;
        panel.add(formatLabel, c);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.setOpaque(false);
        return panel;
    }

    private JComponent createImportTab() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        panel.add(createImportInfoPanel(), BorderLayout.NORTH);
        panel.add(createImportTable(), BorderLayout.CENTER);
        panel.add(createCountPanel(), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Returns the current counter and then increments it, so successive calls yield 0, 1, 2 and so
     * on.
     */
    final int nextIndex() {
        return counter++;
    }

    /**
     * Maps a state code to its icon; STATE_UNKNOWN or any unlisted value yields null, so the
     * caller gets no icon for it.
     */
    final Icon getStatusIcon(int type) {
        if(type==STATE_BUSY)
            return BUSY_ICON;
        if(type==STATE_ERROR)
            return ERROR_ICON;
        if(type==STATE_OK_WITH_ERRORS)
            return OK_ERRORS_ICON;
        if(type==STATE_READY)
            return OK_ICON;
        return null;
    }

    private JComponent createImportTable() {
        importTable = new CheckTable(this, importSections);
        importTable.getTableHeader().setReorderingAllowed(false);
        // Columns 1 and 2 are the format and state columns from importSections' three names,
        // capped at 100 px so the first column takes the rest of the width.
        importTable.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(100);
        importTable.getTableHeader().getColumnModel().getColumn(2).setMaxWidth(100);
        importTable.setDefaultRenderer(Object.class, new ItemCellRenderer(this));
        importTable.addMouseListener(new CheckboxToggleListener(this, importTable));
        // The import table gets an extra double-click listener that the error table lacks.
        importTable.addMouseListener(new DoubleClickHandler(this));
        return new JScrollPane(importTable);
    }

    private JPanel createCountPanel() {
        countPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.ipadx = DEFAULT_GAP * 5;
        c.ipady = DEFAULT_GAP * 5;
        processedCountLabel = new JLabel();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        countPanel.add(processedCountLabel, c);

        okCountLabel = new JLabel();
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        // All three count labels share column 0 and stack in rows 0, 1 and 2.
        c.gridx = 0;
        c.gridy = 1;
        countPanel.add(okCountLabel, c);

        errorCountLabel = new JLabel();
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 2;
        countPanel.add(errorCountLabel, c);

        countPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        // The counts start hidden; something else must make countPanel visible before they are
        // seen.
        countPanel.setVisible(false);
        countPanel.setOpaque(false);
        return countPanel;
    }

    final void setProcessedCount(int processed)  {
        // The "<html>" prefix makes the JLabel render HTML, so a count of 3 shows the localized
        // caption followed by ": 3" in bold.
        processedCountLabel.setText("<html><b>" + message("processedDocCountText")  + ": " + processed + "</b>");
    }

    final void setOkCount(int docCount) {
        okCountLabel.setText("<html><b>" + message("okDocCountText") + ": " + docCount + "</b>");
    }

    final void setErrorCount(int errCount)  {
        errorCountLabel.setText("<html><b>" + message("errDocCountText") + ": " + errCount + "</b>");
    }

    private JPanel createImportInfoPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        headerLabel = new JLabel();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        panel.add(headerLabel, c);
        detailLabel = new JLabel();
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = 0;
        panel.add(detailLabel, c);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.setOpaque(false);
        return panel;
    }

    private static ImageIcon loadIcon(String resource) {
        // If the resource yields no image, an empty ImageIcon is returned instead of null, so the
        // label showing it simply has no picture.
        Image image = new ImageHolder(ImportDialog.class, resource).getImage();
        if (image != null) {
            return new ImageIcon(image);
        } else {
            return new ImageIcon();
        }
    }

    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(IMPORT_ICON), BorderLayout.WEST);
        statusLabel = new JLabel();
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(statusLabel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        // The button starts with a CloseDialogAction; bindImportAction later swaps in a
        // CancelAction on the same button.
        importButton = new JButton(new CloseDialogAction(this));
        ComponentAlignment.setMiddleAlign(importButton);
        buttonPanel.add(importButton);
        panel.add(buttonPanel, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return panel;
    }

    static String message(String key) {
        // Keys are namespaced by prefix, so "importTabText" is looked up as
        // "ImportDialog.importTabText".
        return ResourceManager.getInstance().getString("ImportDialog." + key);
    }

    /**
     * The returned position is the id that every section method below passes to
     * importSections.findRowById.
     */
    public int addSection(String title, String message) {
        DocumentSection section = new DocumentSection(this, title, message);
        importSections.addRow(section);
        return section.getPosition();
    }

    /**
     * The returned position identifies the document for the setDocument* methods, which look it up
     * with findSubRowById rather than findRowById.
     */
    public int addDocumentToSection(int position, String message) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            // An unknown position fails fast here instead of silently creating or ignoring a
            // document.
            throw new IllegalStateException("section == null");
        }
        ReportNode doc= new ReportNode(this, message);
        section.addChild(doc);
        return doc.getPosition();
    }

    public void setSectionState(int position, int type) {
        // Passes a null message, which the three-argument form hands straight to setPayload.
        setSectionState(position, type, null);
    }

    public void setSectionMessage(int position, String message) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            throw new IllegalStateException("section == null");
        }
        // Only the message changes; the state and detail of the section stay as they were.
        section.setPayload(message);
    }

    public void setSectionDetail(int position, String detail) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            throw new IllegalStateException("section == null");
        }
        section.setLabel(detail);
    }

    /**
     * Unlike setDocumentState, this always calls setPayload, so a null message replaces any
     * earlier section message.
     */
    public void setSectionState(int position, int state, String message) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            throw new IllegalStateException("section == null");
        }
        section.setDepth(state);
        section.setPayload(message);
    }

    public void setDocumentState(int position, int state) {
        // Passing null here leaves the document's current message unchanged, because the
        // three-argument form skips a null message.
        setDocumentState(position, state, null);
    }

    public void setDocumentMessage(int position, String message) {
        ReportNode doc = importSections.findSubRowById(position);
        if (doc == null) {
            throw new IllegalStateException("doc == null");
        }
        doc.setPayload(message);
    }

    public void setDocumentDetail(int position, String detail) {
        ReportNode doc = importSections.findSubRowById(position);
        if (doc == null) {
            throw new IllegalStateException("doc == null");
        }
        doc.setLabel(detail);
    }

    public void setDocumentState(int position, int state, String message) {
        ReportNode doc = importSections.findSubRowById(position);
        if (doc == null) {
            throw new IllegalStateException("doc == null");
        }
        doc.setDepth(state);
        // A null message is skipped, so a state change alone keeps the earlier message.
        if (message != null) {
            doc.setPayload(message);
        }
    }

    public void setSectionExpanded(int position, boolean expanded) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null)
            throw new IllegalStateException("section == null");
        // The expanded flag is stored through the node's selected field.
        section.setSelected(expanded);
    }

    public DocumentSection getSection(int position){
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            throw new IllegalStateException("section == null");
        }
        return section;
    }

    public void bindImportAction() {
        // Replaces the button's whole action, which also replaces the text and icon it took from
        // the previous action.
        importButton.setAction(new CancelAction(this));
    }

    // true, если хотя бы одна секция или документ в состоянии ошибки
    public boolean hasErrors() {
        // Stops at the first section or document found in STATE_ERROR. A section in
        // STATE_OK_WITH_ERRORS is not counted by itself; only a child in STATE_ERROR makes it
        // count.
        List rows = importSections.getRows();
        for (Iterator rowIt = rows.iterator(); rowIt.hasNext();) {
            DocumentSection section = (DocumentSection) rowIt.next();
            if (section.getDepth() == ImportDialog.STATE_ERROR) {
                return true;
            }
            else {
                for (int i = 0; i < section.getChildCount(); i++) {
                    ReportNode doc = section.getChild(i);
                    if (doc.getDepth() == ImportDialog.STATE_ERROR) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

     /**
      * Пересчитывает статус секции в зависимости от статуса документов.
      * @param position идентификатор секции.
      */
    public void refreshSection(int position) {
        DocumentSection section = importSections.findRowById(position);
        if (section == null) {
            throw new IllegalStateException("section == null");
        }
        refreshSection(section);
    }

    public List getSections() {
        return importSections.getRows();
    }

    /**
     * Counts child states in one pass and promotes each UNKNOWN or BUSY child to READY. For
     * example, 2 error children and 1 busy child give okCount 1 and errorCount 2, so the busy
     * child becomes READY and the section becomes STATE_OK_WITH_ERRORS.
     */
    private void refreshSection(DocumentSection section) {
        int errorCount = 0;
        int okCount = 0;
        for (int i = 0; i < section.getChildCount(); i++) {
            ReportNode doc = section.getChild(i);
            if (doc.getDepth() == STATE_ERROR) {
                errorCount++;
            } else {
                if (doc.getDepth() == STATE_UNKNOWN || doc.getDepth() == STATE_BUSY) {
                    doc.setDepth(STATE_READY);
                }
                okCount++;
            }
        }

        if (errorCount > 0) {
            // When every child is in error, the section becomes STATE_ERROR; any mix of error and
            // non-error children gives STATE_OK_WITH_ERRORS.
            if (okCount == 0) {
                section.setDepth(STATE_ERROR);
            } else {
                section.setDepth(STATE_OK_WITH_ERRORS);
            }
        } else {
            // With no error children, which includes an empty section, only UNKNOWN or BUSY
            // sections move to READY. A section already in ERROR or OK_WITH_ERRORS keeps that
            // state.
            if (section.getDepth() == STATE_UNKNOWN || section.getDepth() == STATE_BUSY) {
                section.setDepth(STATE_READY);
            }
        }
    }

    /**
     * These *Later methods can be called from a worker thread: the Runnable is queued and runs
     * later on the Swing event dispatch thread.
     */
    public void refreshLater() {
        SwingUtilities.invokeLater(new ResultLoader(this));
    }

    public void setStatusLater(String status) {
        SwingUtilities.invokeLater(new TypeDocTextUpdater(this, status));
    }

    public void setFormatInfoLater(String formatInfo) {
        SwingUtilities.invokeLater(new HeaderTextUpdater(this, formatInfo));
    }

    public void setTitleLater(String label) {
        SwingUtilities.invokeLater(new LabelTextUpdater(this, label));
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public void showDialog() {
        setVisible(true);
    }

    /**
     * Node setters change fields without any notification; this asks the model to report a full
     * data change so the table can redraw.
     */
    public void refreshSectionTable() {
        importSections.fireTableDataChanged();
    }

    public void showImageLater(Image crosspoint, String url) {
        SwingUtilities.invokeLater(new ImagePanelUpdater(this, crosspoint, url));
    }

    public Component createImageLabel(Image image, String url) {
        Icon icon = new ImageIcon(image);
        JLabel label = new JLabel(icon);
        // Clicks on the label go to a BrowserOpenListener built with the given url.
        label.addMouseListener(new BrowserOpenListener(this, url));
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));

        // The size is set explicitly to the icon's width and height instead of waiting for a
        // layout pass to size the label.
        label.setSize(icon.getIconWidth(), icon.getIconHeight());
        return label;
    }
        
/**
 * Tree node holding a fixed position, a state code kept in depth (starting at -1), a display
 * label, an optional NodePayload tied to the owning dialog, and a selected flag.
 */
static class TreeNode2 {
	private final int position;

	private NodePayload payload;

	private int depth;

	private String label;

	private boolean selected;

	final ImportDialog owner;

	public TreeNode2(ImportDialog dlg, int position, String label) {
		this.owner = dlg;
		this.setDepth(-1);
		this.position = position;
		setLabel(label);
	}

	public NodePayload getPayload() {
		return payload;
	}

	/**
	 * A String payload is wrapped in a new NodePayload tied to owner, while null clears the
	 * payload.
	 */
	public void setPayload(String payload) {
		if (payload == null)
			this.payload = null;
		else
			this.payload = new NodePayload(owner, payload);
	}

	public void setPayload(NodePayload payload) {
		this.payload = payload;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPosition() {
		return position;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
}
