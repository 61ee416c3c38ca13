/*
 * Calls search on the held SearchDialog for each action event, whatever its source or command
 * string.
 */
package com.melrinia.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener {

    final SearchDialog target;

    ForwardingActionListener(SearchDialog target) {
        super();

        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        target.search();
    }

}
