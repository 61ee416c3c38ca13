package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener2 implements ActionListener {
	final TrayNotifier owner;

	ButtonActionListener2(TrayNotifier owner1) {
		owner = owner1;
	}

	public void actionPerformed(ActionEvent ae) {
		owner.toggleImage();
	}
}
