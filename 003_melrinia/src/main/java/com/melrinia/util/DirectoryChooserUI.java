package com.melrinia.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The look and feel's directory chooser: a JFileChooser shown as a tree of the file system's
 * folders, listed as they are opened, with New folder, Rescan, Approve and Cancel.
 */
public class DirectoryChooserUI extends BasicFileChooserUI {

    JFileChooser chooser;
    JFileChooser fileChooser;
    JTree tree;
    JTree list;
    boolean refreshOnExpand = true;
    String newFolderDialogTitle;

    private BackgroundTreeLoader loader;
    private Action newFolderAction;
    private JButton approveButton;
    private JButton cancelButton;
    private JButton newFolderButton;
    private JPanel buttons;

    public DirectoryChooserUI(JFileChooser fc) {
        super(fc);
    }

    public static ComponentUI createUI(JComponent c) {
        return new DirectoryChooserUI((JFileChooser) c);
    }

    @Override
    protected void installStrings(JFileChooser fc) {
        super.installStrings(fc);
        newFolderDialogTitle = UIManager.getString("FileChooser.newFolderToolTipText", fc.getLocale());
    }

    @Override
    public void installComponents(JFileChooser fc) {
        chooser = fc;
        fileChooser = fc;
        fc.setLayout(new BorderLayout(5, 5));

        tree = new ToolTipTree(this);
        tree.setModel(new FileTreeModel(this, fc.getFileSystemView()));
        list = tree;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new FileTreeCellRenderer(this));
        tree.addTreeSelectionListener(new FileTreeSelectionListener(this));
        tree.addTreeExpansionListener(new TreeExpansionHandler(this));
        ToolTipManager.sharedInstance().registerComponent(tree);
        fc.add(new JScrollPane(tree), BorderLayout.CENTER);

        approveButton = new JButton(getApproveSelectionAction());
        cancelButton = new JButton(getCancelSelectionAction());
        newFolderButton = new JButton(getNewFolderAction());
        newFolderButton.setText(newFolderDialogTitle);
        JButton rescan = new JButton(new RescanAction(this));
        rescan.setText(UIManager.getString("FileChooser.updateButtonText", fc.getLocale()));
        buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(newFolderButton);
        buttons.add(rescan);
        buttons.add(approveButton);
        buttons.add(cancelButton);
        fc.add(buttons, BorderLayout.SOUTH);
        updateButtons(fc);
        updateDirectory(fc.getCurrentDirectory(), true, false);
    }

    @Override
    public void uninstallComponents(JFileChooser fc) {
        fc.removeAll();
    }

    @Override
    public PropertyChangeListener createPropertyChangeListener(JFileChooser fc) {
        return new FileChooserPropertyListener(this);
    }

    @Override
    public Action getNewFolderAction() {
        if (newFolderAction == null) {
            newFolderAction = new com.melrinia.util.NewFolderAction(this);
        }
        return newFolderAction;
    }

    /** The chosen folder is what Approve approves. */
    @Override
    public String getFileName() {
        File dir = chooser == null ? null : chooser.getCurrentDirectory();
        return dir == null ? null : dir.getPath();
    }

    /** The full path of the folder under the mouse. */
    String getToolTip(MouseEvent event) {
        TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (path != null && path.getLastPathComponent() instanceof FileEntry) {
            return ((FileEntry) path.getLastPathComponent()).getFile().getPath();
        }
        return null;
    }

    /** Button texts and visibility after a change of the chooser's type or options. */
    void updateButtons(JFileChooser fc) {
        approveButton.setText(getApproveButtonText(fc));
        approveButton.setToolTipText(getApproveButtonToolTipText(fc));
        cancelButton.setText(cancelButtonText);
        newFolderButton.setVisible(fc.getDialogType() != JFileChooser.OPEN_DIALOG);
        buttons.setVisible(fc.getControlButtonsAreShown());
        fc.revalidate();
    }

    /** The buttons follow their actions. */
    void updateActions() {
        approveButton.setEnabled(getApproveSelectionAction().isEnabled());
        newFolderButton.setEnabled(getNewFolderAction().isEnabled());
    }

    /**
     * Opens the tree down to the given folder and (if select) selects it; expand also opens the
     * folder itself.
     */
    void updateDirectory(File directory, boolean select, boolean expand) {
        if (directory == null) {
            return;
        }
        List<File> chain = new ArrayList<File>();
        for (File f = directory; f != null; f = chooser.getFileSystemView().getParentDirectory(f)) {
            chain.add(0, f);
        }
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (File f : chain) {
            TreeNode next = null;
            node.getChildCount();
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                Object child = e.nextElement();
                if (child instanceof FileEntry && f.equals(((FileEntry) child).getFile())) {
                    next = (TreeNode) child;
                    break;
                }
            }
            if (next == null) {
                continue;
            }
            node = next;
            path = path.pathByAddingChild(node);
        }
        if (expand) {
            tree.expandPath(path);
        }
        if (select && path.getPathCount() > 1 && !path.equals(tree.getSelectionPath())) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    /** Lists the folder again in the background and shows the result when done. */
    void refreshNode(FileEntry node) {
        node.reset();
        if (loader == null || !loader.isAlive()) {
            loader = new BackgroundTreeLoader();
            loader.start();
        }
        loader.enqueue(node, tree);
    }

    @Override
    public void rescanCurrentDirectory(JFileChooser fc) {
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof FileEntry) {
            refreshNode((FileEntry) path.getLastPathComponent());
        }
    }
}
