package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enter in one of SearchDialog's fields runs the search.
 */
class SearchFieldListener implements ActionListener {
    final SearchDialog owner;

    SearchFieldListener(SearchDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.search();
    }
}
