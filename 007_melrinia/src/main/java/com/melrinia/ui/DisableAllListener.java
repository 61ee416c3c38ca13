/*
 * When asked to disable, fetches the button list stored under the owner's document source ID and
 * disables every ButtonLabelPanel in it. onWhat is ignored.
 */
package com.melrinia.ui;

import com.melrinia.sinker.DisableListener;

import java.util.Vector;

/** Блокирует все кнопки текущего источника документов. */
class DisableAllListener implements DisableListener {

	final ShowDocumentAction owner;
	DisableAllListener(ShowDocumentAction owner){
		this.owner = owner;
	}
	public void disableAll(String onWhat) {
		Vector vpButtons2 = (Vector) owner.owner.buttons.get(owner.documentSource.getId());
		for (int inx = 0; inx<vpButtons2.size(); inx++){
			((ButtonLabelPanel) vpButtons2.elementAt(inx)).setEnabled(false); //выключаем все
		}
	}

}
