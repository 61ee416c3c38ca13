package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The ticker look and feel's directory chooser: a JFileChooser shown as a tree of the file
 * system's folders, loaded as they are opened, with Choose, Cancel, New folder and Refresh.
 */
public class FileChooserDialog extends BasicFileChooserUI {

    JFileChooser chooser;
    JFileChooser fileChooser;
    JTree tree;
    JTree fileList;
    File currentDirectory;
    boolean lazyLoading = true;

    private TreeNodeLoader loader;
    private JButton approveButton;
    private JButton cancelButton;
    private JButton newFolderButton;
    private JPanel buttons;

    public FileChooserDialog(JFileChooser fc) {
        super(fc);
    }

    public static ComponentUI createUI(JComponent c) {
        return new FileChooserDialog((JFileChooser) c);
    }

    @Override
    public void installComponents(JFileChooser fc) {
        chooser = fc;
        fileChooser = fc;
        currentDirectory = fc.getCurrentDirectory();
        fc.setLayout(new BorderLayout(5, 5));

        tree = new JTree(new FileTreeModel(this, fc.getFileSystemView()));
        fileList = tree;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new FileTreeCellRenderer(this));
        tree.addTreeSelectionListener(new FileChooserSelectionListener(this));
        tree.addTreeExpansionListener(new TreeExpansionHandler(this));
        fc.add(new JScrollPane(tree), BorderLayout.CENTER);

        approveButton = new JButton(getApproveSelectionAction());
        cancelButton = new JButton(getCancelSelectionAction());
        newFolderButton = new JButton(getNewFolderAction());
        JButton rescan = new JButton(new RescanFilesAction(this));
        rescan.setText("\u21BB");
        buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(newFolderButton);
        buttons.add(rescan);
        buttons.add(approveButton);
        buttons.add(cancelButton);
        fc.add(buttons, BorderLayout.SOUTH);
        refreshChooser(fc);
        loadDirectory(currentDirectory, true, false);
    }

    @Override
    public void uninstallComponents(JFileChooser fc) {
        fc.removeAll();
    }

    @Override
    public PropertyChangeListener createPropertyChangeListener(JFileChooser fc) {
        return new FileChooserPropertyListener(this);
    }

    /** The chosen folder is what Choose approves. */
    @Override
    public String getFileName() {
        return currentDirectory == null ? null : currentDirectory.getPath();
    }

    /** Names and icons of the folders, as the chooser's file view gives them. */
    FileView getFileView(File directory) {
        return getFileView(chooser);
    }

    /** Button texts and visibility after a change of the chooser's type or options. */
    void refreshChooser(JFileChooser fc) {
        approveButton.setText(getApproveButtonText(fc));
        approveButton.setToolTipText(getApproveButtonToolTipText(fc));
        cancelButton.setText(cancelButtonText);
        newFolderButton.setText(newFolderButton.getText() == null || newFolderButton.getText().length() == 0
                ? "+" : newFolderButton.getText());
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
    void loadDirectory(File directory, boolean select, boolean expand) {
        if (directory == null) {
            return;
        }
        currentDirectory = directory;
        List<File> chain = new ArrayList<File>();
        for (File f = directory; f != null; f = chooser.getFileSystemView().getParentDirectory(f)) {
            chain.add(0, f);
        }
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (File f : chain) {
            node.getChildCount();
            TreeNode next = null;
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                Object child = e.nextElement();
                if (child instanceof DirectoryNode && f.equals(((DirectoryNode) child).getFile())) {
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
        if (select && path.getPathCount() > 1) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    /** Lists the folder's subfolders in the background and shows them when done. */
    void loadNode(DirectoryNode node) {
        if (loader == null || !loader.isAlive()) {
            loader = new TreeNodeLoader();
            loader.start();
        }
        loader.enqueue(node, tree);
    }

    @Override
    public void rescanCurrentDirectory(JFileChooser fc) {
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof DirectoryNode) {
            ((DirectoryNode) path.getLastPathComponent()).reset();
        }
    }
}
