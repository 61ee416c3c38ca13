package com.melrinia.util;

import java.awt.event.MouseEvent;

import javax.swing.JTree;

/**
 * Tree that takes its tool tips from its owner.
 *
 */
class ToolTipTree extends JTree {

    final DirectoryChooserUI owner;

    // Constructor
    // -----------------------------------------------------------------------------------------------
    ToolTipTree(DirectoryChooserUI owner) {
        super();
        this.owner = owner;
    }

    // JTree protocol
    // -----------------------------------------------------------------------------------------------
    public String getToolTipText(MouseEvent event) {
        return owner.getToolTip(event);
    }
}
