/*
 * Shows LabeledItem objects in a single-selection Swing tree of DefaultMutableTreeNode nodes,
 * labeling each row with the item's label. Items are added, found, selected, expanded or collapsed
 * by walking the node hierarchy from the model root, matching either by item equality or by the
 * item's value used as a key. View state is a Hashtable from item value to a Boolean expanded
 * flag: getExpandedStateByKey builds it from JTree's internal state, and restoreViewState applies
 * one passed in by the caller or stored hex-encoded in the profile configuration.
 */
package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import com.melrinia.awtx.LabeledItem;

/**
 * Дерево документов
 */
public class DocumentTree extends JTree {

    /**
     * Starts with an empty root node that holds no user object, which the lookups skip.
     */
    public DocumentTree() {
        super(new DefaultMutableTreeNode());
        initTree();
    }

    public DocumentTree(Object[] objects) {
        super(objects);
        initTree();
    }

    public DocumentTree(Hashtable table) {
        super(table);
        initTree();
    }

    public DocumentTree(Vector vector) {
        super(vector);
        initTree();
    }

    public DocumentTree(TreeModel treeModel) {
        super(treeModel);
        initTree();
    }

    public DocumentTree(TreeNode treeNode) {
        super(treeNode);
        initTree();
    }

    public DocumentTree(TreeNode treeNode, boolean b) {
        super(treeNode, b);
        initTree();
    }

    /**
     * Shared setup for every constructor: read-only, single selection, root handles shown, no
     * connecting lines, and rows drawn by ItemTreeCellRenderer.
     */
    private void initTree() {
        setAutoscrolls(true);
        setEditable(false);
        setExpandsSelectedPaths(true);
        putClientProperty("JTree.lineStyle", "None");
        setShowsRootHandles(true);
        setCellRenderer(new ItemTreeCellRenderer());
        getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public LabeledItem findNodeByKey(Object key) {
        if (key == null)
            return null;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        return findNodeRecursive(key, root);
    }

    /**
     * Post-order search: children are searched before the node itself, so a matching descendant is
     * returned ahead of a matching ancestor. Every non-null user object is cast to LabeledItem.
     */
    private LabeledItem findNodeRecursive(Object key, DefaultMutableTreeNode node) {
        for (Enumeration children = node.children(); children.hasMoreElements();) {
            LabeledItem result = findNodeRecursive(key, (DefaultMutableTreeNode) children.nextElement());
            if (result != null)
                return result;
        }
        LabeledItem userObject = (LabeledItem) node.getUserObject();
        if (userObject != null && key.equals(userObject.getValue()))
            return userObject;
        return null;
    }

    /**
     * Labels rows with the LabeledItem's label instead of its toString; any other value is passed
     * to JTree unchanged.
     */
    @Override
    public String convertValueToText(Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Object val = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value)
                .getUserObject() : value;
        if (val instanceof LabeledItem)
            value = ((LabeledItem) val).getLabel();
        return super
                .convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    }

    /**
     * Appends the item as a new child of the root, reloads the whole model so the view shows it,
     * and hides the root once the tree has real items.
     */
    public LabeledItem addRootItem(LabeledItem item) {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(item);

        root.add(child);
        model.reload();

        if (isRootVisible())
            setRootVisible(false);

        return item;
    }

    /**
     * Заменяет дочерние вершины узла (или корня, если узел не задан)
     * вершинами из переданного вектора.
     */
    public void populateNodes(Vector nodeUserObjects, DefaultMutableTreeNode nand) {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode parent;
        if (nand == null)
            parent = (DefaultMutableTreeNode) model.getRoot();
        else
            parent = nand;

        DefaultMutableTreeNode newNode;
        // Existing children are dropped first, so calling again with the same node replaces its
        // children rather than appending to them.
        parent.removeAllChildren();

        for (int i = 0; i < nodeUserObjects.size(); i++) {
            newNode = new DefaultMutableTreeNode(nodeUserObjects.get(i));
            parent.add(newNode);
            // The children attribute decides the node shape: null makes a leaf, a non-empty Vector
            // is filled recursively, and an empty Vector gets one placeholder child so the node
            // shows an expand handle before its children are loaded.
            Vector children = (Vector) ((LabeledItem) nodeUserObjects.get(i)).getAttribute("children");
            if (children == null)
                // вершина является листом
                continue;
            else if (children.size() > 0) {
                // если вершина имеет потомков
                populateNodes(children, newNode);
            } else {
                // делаем вид, что прежде чем раскрыть, надо подождать
                newNode.add(new DefaultMutableTreeNode());
            }
        }
    }

    /**
     * Looks only at the root's direct children, comparing with equals, and adds the child under
     * the first match; a parent deeper in the tree is not found and gives null.
     */
    public LabeledItem addChildItem(LabeledItem parent, LabeledItem child) {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        for (Enumeration en = root.children(); en.hasMoreElements();) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) en
                    .nextElement();
            Object userObject = childNode.getUserObject();
            if (userObject == null)
                continue;
            if (userObject instanceof LabeledItem) {
                if (userObject.equals(parent)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                            child);
                    childNode.add(node);
                    return child;
                }
            }
        }
        return null;
    }

    // collapse == true сворачивает путь к элементу, false разворачивает
    public LabeledItem setItemExpanded(LabeledItem item, boolean collapse) {
        // Builds the root-to-node path by walking up the parents and inserting each one at the
        // front. Example: for root > A > B with the item on B, objs becomes [root, A, B].
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        DefaultMutableTreeNode node = findTreeNode(root, item);
        if (node != null) {
            ArrayList objs = new ArrayList();
            while (node != null) {
                objs.add(0, node);
                node = (DefaultMutableTreeNode) node.getParent();
            }
            TreePath path = new TreePath(objs.toArray());
            if (collapse)
                collapsePath(path);
            else
                expandPath(path);
            return item;
        } else
            return null;
    }

    /**
     * Pre-order search by equals, starting with start itself.
     */
    private DefaultMutableTreeNode findTreeNode(DefaultMutableTreeNode start, LabeledItem item) {
        Object userObject = start.getUserObject();
        if (userObject != null && userObject.equals(item))
            return start;
        for (Enumeration e = start.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = findTreeNode((DefaultMutableTreeNode) e.nextElement(), item);
            if (node != null)
                return node;
        }
        return null;
    }

    /**
     * Returns every non-null user object in pre-order, copied into a LabeledItem array; for the
     * empty initial tree the array is empty.
     */
    public LabeledItem[] getItems() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        Object[] objs = collectItems(root).toArray();
        LabeledItem result[] = new LabeledItem[objs.length];
        System.arraycopy(objs, 0, result, 0, objs.length);
        return result;
    }

    private ArrayList collectItems(DefaultMutableTreeNode node) {
        ArrayList result = new ArrayList();
        Object userObject = node.getUserObject();
        if (userObject != null)
            result.add(userObject);
        for (Enumeration e = node.children(); e.hasMoreElements();) {
            ArrayList childResult = collectItems((DefaultMutableTreeNode) e.nextElement());
            result.addAll(childResult);
        }
        return result;
    }

    public void setAutoWrap(boolean wrap) {
        // A row height of zero makes JTree ask the renderer for each row's height, so rows can
        // differ in height.
        setRowHeight(0);
        putClientProperty("autoWrapEnabled", wrap);
    }

    public void setChangeListener(ComponentEventBinder laser) {
    }

    public LabeledItem getSelectedItem() {
        // Uses the lead selection path; null when nothing is selected.
        TreePath path = getSelectionModel().getLeadSelectionPath();
        if (path == null)
            return null;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
                .getLastPathComponent();
        return (LabeledItem) node.getUserObject();
    }

    public void selectItem(LabeledItem item) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        selectItemIn(item, root);
    }

    /**
     * Selects a node whose item value equals the item's value, searching depth-first from nand;
     * the item must have a non-null value.
     */
    public void selectItemIn(LabeledItem item, DefaultMutableTreeNode nand) {
        LabeledItem userObject = (LabeledItem) nand.getUserObject();
        if (userObject != null && item.getValue().equals(userObject.getValue())) {
            TreePath path = new TreePath(nand.getPath());
            getSelectionModel().setSelectionPath(path);
            return;
        }

        for (Enumeration e = nand.children(); e.hasMoreElements();) {
            DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) e.nextElement();
            selectItemIn(item, subNode);
        }
    }

    public LabeledItem[] getSelectedItems() {
        // getSelectionPaths returns null when nothing is selected, so this returns null rather
        // than an empty array.
        TreePath[] paths = getSelectionModel().getSelectionPaths();
        if (paths == null)
            return null;
        int count = getSelectionModel().getSelectionCount();
        LabeledItem items[] = new LabeledItem[count];
        for (int i = 0; i < count; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i]
                    .getLastPathComponent();
            items[i] = (LabeledItem) node.getUserObject();
        }
        return items;
    }

    public LabeledItem getParentItem(LabeledItem item) {
        if (item == null)
            return null;
        // The item is expected to be in the tree; its parent node's user object is returned, which
        // is null for a root-level item under the empty root.
        DefaultMutableTreeNode node = findTreeNode((DefaultMutableTreeNode) getModel().getRoot(), item);
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();

        return (LabeledItem) parentNode.getUserObject();
    }

    /**
     * Reads JTree's private expandedState table by reflection, the map from TreePath to Boolean
     * that JTree keeps for paths it has expanded or collapsed. Returns null if no such field
     * exists or IllegalAccessException is raised.
     */
    private Hashtable getExpandedStateTable() {
        Field fields[] = JTree.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if ("expandedState".equals(fields[i].getName())) {
                try {
                    fields[i].setAccessible(true);
                    return (Hashtable) fields[i].get(this);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Converts that table into keys that can be stored: the item value on each path's last node,
     * cast to String, mapped to the same Boolean. Paths whose last node has no item are skipped.
     * Example: an expanded path ending at an item with value docs gives docs -> TRUE.
     */
    public Hashtable getExpandedStateByKey() {
        Hashtable stateTable = getExpandedStateTable();
        Iterator i = stateTable.keySet().iterator();
        Hashtable result = new Hashtable();
        for (; i.hasNext();) {
            TreePath path = (TreePath) i.next();
            LabeledItem item = (LabeledItem) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            if (item != null)
                result.put((String) item.getValue(), stateTable.get(path));
        }
        return result;
    }


    /**
     * Stored state is used only if the profile has a save_view_state entry with a TREEVIEWSTATEOBJ
     * value and a filter entry whose SAVE_VIEW_STATE is the string true. In that case a state
     * passed by the caller still takes priority over the stored one, and the item keyed by
     * TREESELECTPOSITION is selected. Otherwise a passed state is applied, and with none the
     * grivens_doc item is expanded.
     */
    public static void restoreViewState(DocumentTree tree, Hashtable expandedState) {
        ConfigSection profile = AppContext.getInstance().lookup("profile");

        ConfigEntry treeViewStateEntry = null;
        ConfigEntry filterEntry = null;
        if (profile != null) {
            treeViewStateEntry = profile.getEntry("save_view_state");
            filterEntry = profile.getEntry("filter");
        }

        String treeViewState =  null;
        if (treeViewStateEntry != null)
            treeViewState = (String) treeViewStateEntry.getValue("TREEVIEWSTATEOBJ");

        if (
                treeViewStateEntry != null
                && filterEntry != null
                && treeViewState != null
                && "true".equals(filterEntry.getValue("SAVE_VIEW_STATE"))) {
            Object expStateByKey = null;

            try {
                // The stored value is decoded from hex and read with Java serialization.
                byte[] byteArray = CodecUtils.fromHexString(treeViewState);
                ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(byteArray)) {
                    @Override
                    protected Class resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Only Hashtable, Boolean and String may be resolved; any other class
                        // named in the stream fails with InvalidClassException instead of being
                        // loaded.
                        String name = desc.getName();
                        if (!Hashtable.class.getName().equals(name)
                                && !Boolean.class.getName().equals(name)
                                && !String.class.getName().equals(name))
                            throw new InvalidClassException(name, "Unexpected class in tree view state");
                        return super.resolveClass(desc);
                    }
                };
                expStateByKey = inputStream.readObject();
            } catch (Exception e) {
                // Any read failure drops the stored entry so it is not read again; profile is
                // non-null here because the state entry came from it.
                profile.remove("save_view_state");
                e.printStackTrace();
            }
            if (expandedState == null)
                expandedState = (Hashtable) expStateByKey;

            if (expandedState != null)
                applyExpandedState(tree, expandedState);

            LabeledItem selectedItem = tree.findNodeByKey(
                    (String)treeViewStateEntry.getValue("TREESELECTPOSITION"));
            if (selectedItem != null)
                tree.selectItem(selectedItem);

        } else if (expandedState != null) {
            applyExpandedState(tree, expandedState);
        } else {
            LabeledItem rootLabeledItem = tree.findNodeByKey("grivens_doc");
            if (rootLabeledItem != null)
                tree.setItemExpanded(rootLabeledItem, false);
        }
    }

    private static void applyExpandedState(DocumentTree tree, Hashtable expandedState) {
        Enumeration keys = expandedState.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            LabeledItem item = tree.findNodeByKey(key);
            // A stored TRUE means expanded, so it is passed as collapse = false; keys with no
            // matching item are ignored.
            if (item != null)
                tree.setItemExpanded(item, !((Boolean) expandedState.get(key)).booleanValue());
        }
    }


    /**
     * Replaces the root with a new empty node; root visibility is left as it is.
     */
    public void clearTree() {
        ((DefaultTreeModel) getModel()).setRoot(new DefaultMutableTreeNode());
    }


    /**
     * Expands or collapses every path that has children, starting at the model root.
     */
    public static void setAllExpanded(JTree tree, boolean expand) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        setExpandedRecursive(tree, new TreePath(root), expand);
    }

    /**
     * Depth-first: descendants are handled before their parent, so collapsing also marks inner
     * paths collapsed instead of leaving them expanded under a collapsed parent. Leaves are
     * skipped because they cannot be expanded.
     */
    private static void setExpandedRecursive(JTree tree, TreePath parent, boolean expand) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();

        if (node.getChildCount() > 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                if (n.getChildCount() > 0)
                    setExpandedRecursive(tree, parent.pathByAddingChild(n), expand);
            }
        }

        if (expand)
            tree.expandPath(parent);
        else
            tree.collapsePath(parent);
    }

}
