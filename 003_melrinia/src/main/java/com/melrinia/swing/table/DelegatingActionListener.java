/*
 * Runs the held SearchDialog's search on every action event it receives and ignores the event's
 * source and command.
 */
package com.melrinia.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {

    final SearchDialog target;

    DelegatingActionListener(SearchDialog target) {
        super();

        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        target.search();
    }

}
