package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder4 implements ActionListener{

    /**
     * Forwards every action event to the handler, ignoring the event itself.
     */
    final ActionHandler target;
	/**
	 * Build an action forwarder with the target object in parameter
	 * @param target the target object
	 */
	ActionForwarder4(ActionHandler target) {
		super();
		this.target = target;
	}

	/**
	 * Method bound to the action event for this object, 
	 * the forward call is made here
	 */
	public void actionPerformed(ActionEvent e) {
		target.closeDialog();
	}

}
