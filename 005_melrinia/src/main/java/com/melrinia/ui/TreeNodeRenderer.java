package com.melrinia.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeNodeRenderer extends DefaultTreeCellRenderer {

  private ObservableItem item;
  private Icon cachedIcon;

  public TreeNodeRenderer() {
    super();
    setIconTextGap(2);
  }
  
  /** Returns the icon used to represent non-leaf nodes that are collapsed.
     * Uses the item's image when it has one.
  */
  @Override
  public Icon getClosedIcon() {
    if (item == null || item.getIcon() == null) {
      return super.getClosedIcon();
    }
    return getItemIcon();
  }
  
  private Icon getItemIcon() {
  	// One icon is built per render call and dropped by reset, so each node gets an icon from its
  	// own item.
  	if ( cachedIcon == null ) cachedIcon = new ImageIcon(item.getIcon());
  	return cachedIcon;
  }
  
  /** Returns the icon used to represent leaf nodes: the item's "itemIcon"
     * attribute if it is an image, otherwise the item's image.
   */
  @Override
  public Icon getLeafIcon() {
    if (item != null) {
      Object itemIcon = item.getField("itemIcon");
      // An "itemIcon" attribute that is not an Image is ignored.
      if (itemIcon instanceof Image) {
        return new ImageIcon((Image)itemIcon);
      }
      
      if (item.getIcon() != null) {
        return getItemIcon();
      }
    }
    return super.getLeafIcon();
  }
  
  /** Returns the icon used to represent non-leaf nodes that are expanded:
     * the item's "altIcon" attribute if it is an image.
   */
  @Override
  public Icon getOpenIcon() {
    if (item != null && item.getField("altIcon" ) != null) {
      Object altIcon = item.getField("altIcon" );
      // A non-Image "altIcon" falls back to the default open icon.
      if (altIcon instanceof Image) {
        return new ImageIcon((Image)altIcon);
      }
    }
    return super.getOpenIcon();
  }

  @Override
  public Component getTreeCellRendererComponent(
			  JTree tree,
			  Object value,
			  boolean sel,
			  boolean expanded,
			  boolean leaf,
			  int row,
			  boolean hasFocus) {

    // Clears state left from the previous node before the superclass asks for icons.
    reset();
    
    if (value instanceof DefaultMutableTreeNode) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      if (node.getUserObject() instanceof ObservableItem) {
        this.item = (ObservableItem)node.getUserObject();
      }
    }
                                    
    // The superclass calls the icon getters here, while item is still set for this node.
    JLabel label = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    // A new LabelPainterUI is installed on each render so it carries this row's selection state.
    label.setUI( new LabelPainterUI(this, sel));
    
    Font font = getFont();
    if (item != null && item.getField("fontStyle") != null) {
      // "fontStyle" must hold an integer string such as "1" for bold; anything else throws
      // NumberFormatException.
      int iStyle = Integer.parseInt((String)item.getField("fontStyle"));
      label.setFont(font.deriveFont(iStyle));  
    } else if (font.getStyle() != 0) {
      label.setFont(font.deriveFont(0));
    }
      
    if (item != null && item.getField("tooltip") != null) {
      label.setToolTipText((String)item.getField("tooltip"));
    } else {
      label.setToolTipText(null);
    }
    
    // Clears the item again so later icon calls outside rendering use the defaults.
    reset();
	return label;
  }
  
  private void reset(){
    this.item  = null;
    this.cachedIcon = null;
  }

}
