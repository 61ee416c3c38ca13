package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Основной обработчик ввода данных в диалоговое окно логина. 
 * 
 */

class LoginSubmitListener implements ActionListener {

	final LoginDialog owner;
	
	/**
	 * Создаёт обработчик ввода данных для указанного диалогового окна. 
	 * 
	 * @param owner диалоговое окно-владелец.  
	 */
	
	LoginSubmitListener(LoginDialog owner) {
		this.owner = owner;
	}

	/**
	 * @brief Обработка нажатий. 
	 * 
	 * Нажатие кнопки "Соединиться" или клавиши Enter в любом из полей запомнит введённые пользователем данные
	 * и закроет диалоговое окно.
	 * 
	 * @param evt данные о событии. 
	 * @see LoginDialog#getCredentials 
	 */
	
	public void actionPerformed(ActionEvent evt) {
		// The key is built from current field values on every submit; the checkbox state becomes
		// the saved-password flag.
		owner.credentials = new NamedKey(owner.loginField.getText(), 
				owner.passwordField.getText().toCharArray(), owner.savePasswordBox.isSelected());
		// Closing releases the modal wait in the caller, which then reads getCredentials.
		owner.close();
	}
}
