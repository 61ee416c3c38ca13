/*
 * Listens for caret movements and asks the DateField it was built with to re-check its validity on
 * each movement.
 */
package com.melrinia.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class CaretForwarder implements CaretListener {

	final DateField target;

	CaretForwarder(DateField target) {
		super();
		this.target = target;
	}

	/**
	 * @inheritDoc
	 */
	public void caretUpdate(CaretEvent e) {
	    target.updateValidity();

	}

}
