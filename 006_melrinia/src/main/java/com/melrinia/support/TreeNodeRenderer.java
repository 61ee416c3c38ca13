/*
 * Tree cell renderer for nodes whose DefaultMutableTreeNode user object is a LabeledItem, giving
 * them per-item icons, font style and tooltip. getTreeCellRendererComponent stores the item in
 * nodeData and lets the superclass configure the label. During that configuration the overridden
 * icon getters consult nodeData. The method then applies the font style and tooltip, and clears
 * nodeData and the cached icon. As a result, item-specific icons appear only while a render call
 * is in progress.
 */
package com.melrinia.support;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.melrinia.awtx.LabeledItem;

public class TreeNodeRenderer extends DefaultTreeCellRenderer {

  private LabeledItem nodeData;
  private Icon cachedIcon;

  public TreeNodeRenderer() {
    this.setIconTextGap(2);
    // With no leaf icon set, super.getLeafIcon() yields null, so leaves without item icons are
    // drawn without one.
    super.setLeafIcon(null);
  }

  @Override
  public synchronized Icon getClosedIcon(){
    if (nodeData != null) {
      if (nodeData.getIcon() != null) {
        return getNodeIcon();
      }
    }
    return super.getClosedIcon();
  }

  private Icon getNodeIcon(){
    // Built at most once per render call, because clearNodeData resets cachedIcon after each node.
    if ((nodeData != null) && (cachedIcon == null) ){
      Image icon = nodeData.getIcon();
      if (icon != null) {
        if (icon instanceof Image) {
          cachedIcon = new ImageIcon(icon);
        }
      }
    }
    return cachedIcon;
  }


  @Override
  public synchronized Icon getLeafIcon(){
    if (nodeData != null){
      // For leaves, an Image in the itemIcon attribute takes precedence over the item's own icon,
      // and it is wrapped in a new ImageIcon on each call.
      Object icon = nodeData.getAttribute("itemIcon");
      if (icon instanceof Image){
          return new ImageIcon((Image)icon);
      } else {
        if ((nodeData).getIcon() != null) {
          return getNodeIcon();
        }
      }
    }
    return super.getLeafIcon();
  }

  @Override
  public synchronized Icon getOpenIcon(){
    if (nodeData != null) {
      // Expanded nodes use only the altIcon attribute; otherwise they fall back to the default
      // open icon, never to the item's own icon.
      if (nodeData.getAttribute("altIcon") != null) {
        Object icon = nodeData.getAttribute("altIcon");
        if (icon != null) {
          if (icon instanceof Image) {
            return new ImageIcon((Image) icon);
          }
        }
      }
    }

    return super.getOpenIcon();
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean selected, boolean expanded, boolean leaf, int row,
      boolean hasFocus) {

    // Clear first so that a value that is not a LabeledItem does not pick up data from the previous
    // node.
    clearNodeData();

    if ( value instanceof DefaultMutableTreeNode ) {
      Object obj = ((DefaultMutableTreeNode)value).getUserObject();
      if (obj instanceof LabeledItem) {
        nodeData = (LabeledItem)obj;
      }
    }

    Component c = super
        .getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, hasFocus);

    Font fnt = getFont();

    try {
      //style
      String style = null;
      if ((nodeData) != null && nodeData.getAttribute("fontStyle") != null) {
        style = (String) nodeData.getAttribute("fontStyle");
      }
      if (style != null) {
        // The attribute holds an integer style, such as "1" for Font.BOLD. A non-numeric value or
        // a non-String attribute throws, and the catch below falls back to a plain font.
        c.setFont(fnt.deriveFont(Integer.parseInt(style)));
      } else {
        // Resets a style left over from an earlier row, since the same renderer component is
        // reused for every row.
        if (fnt.getStyle() != 0) {
          c.setFont(fnt.deriveFont(Font.PLAIN));
        }
      }
    } catch (RuntimeException e) {
      c.setFont(fnt.deriveFont(Font.PLAIN));
      e.printStackTrace();
    }

    try {
      //tooltip
      if ((nodeData) != null) {
        String tooltip = null;
        if ((nodeData).getAttribute("tooltip") != null){
          tooltip = (String)((nodeData).getAttribute("tooltip"));
        }
        ((JComponent)c).setToolTipText(tooltip);
      } else {
        ((JComponent)c).setToolTipText(null);
      }
    } catch (RuntimeException e) {
      ((JComponent)c).setToolTipText("");
      e.printStackTrace();
    }
    // Cleared again so that icon getters called outside rendering return the defaults.
    clearNodeData();
    return c;
  }


  synchronized private void clearNodeData() {
    nodeData = null;
    cachedIcon = null;
  }


}
