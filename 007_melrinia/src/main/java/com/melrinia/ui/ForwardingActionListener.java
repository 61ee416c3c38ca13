/*
 * Bridges action events to a SearchDialog: every event received calls search() on the dialog given
 * at construction.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener {

	final SearchDialog target;

	ForwardingActionListener(SearchDialog target) {
		this.target = target;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		target.search();
	}

}
