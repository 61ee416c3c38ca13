package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.awt.GridLayout;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Запрос одноразового пароля для подтверждения документов (OtpConfirmer): окно со списком
 * ожидающих документов, в котором пользователь отмечает подтверждаемые и вводит пароль.
 */
public class OtpGateway {
	/** Типы пароля (параметр VALID запроса подтверждения): из СМС и с OTP-токена */
	private static final String TYPE_SMS = "S";
	private static final String TYPE_TOKEN = "T";

	private static Vector documents = new Vector();
	private static String title;
	private static String tokens = "";

	private OtpGateway() {
	}

	/**
	 * Запоминает документы, ожидающие подтверждения, и заголовок окна.
	 *
	 * @param docs строки документов (DefaultContent с полем ID)
	 * @param clientKeys ключи клиентов через ";" (многоклиентский режим)
	 * @param mcid значение параметра MCID запроса
	 */
	public static synchronized void sendConfirmation(Vector docs, String dialogTitle, String clientKeys, String mcid) {
		documents = docs;
		title = dialogTitle;
		tokens = "";
	}

	/** Запрос пароля; message - текст сервера при повторном запросе. Null - отказ пользователя. */
	public static OtpResponse responseFor(String message) {
		return prompt(message, null);
	}

	/** Запрос пароля с токена, выбранного из привязанных к клиенту (через ";"). */
	public static OtpResponse responseForTokens(String bindTokens) {
		Vector serials = new Vector();
		for (StringTokenizer st = new StringTokenizer(bindTokens, ";"); st.hasMoreTokens();) {
			serials.add(st.nextToken().trim());
		}
		return prompt(null, serials);
	}

	/** Идентификаторы документов, отмеченных в последнем окне, через ";". */
	public static synchronized String readTokens() {
		return tokens;
	}

	private static synchronized OtpResponse prompt(String message, Vector serials) {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		if (message != null) {
			panel.add(new JLabel(message));
		}
		Vector boxes = new Vector();
		for (int i = 0; i < documents.size(); i++) {
			DefaultContent doc = (DefaultContent) documents.elementAt(i);
			JCheckBox box = new JCheckBox(describe(doc), true);
			box.setName(doc.getValue("ID"));
			boxes.add(box);
			panel.add(box);
		}
		JComboBox tokenBox = null;
		if (serials != null) {
			tokenBox = new JComboBox(serials);
			panel.add(tokenBox);
		}
		JPasswordField password = new JPasswordField(12);
		panel.add(password);

		tokens = "";
		if (JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		StringBuilder selected = new StringBuilder();
		for (int i = 0; i < boxes.size(); i++) {
			JCheckBox box = (JCheckBox) boxes.elementAt(i);
			if (box.isSelected()) {
				selected.append(box.getName()).append(';');
			}
		}
		tokens = selected.toString();
		return tokenBox == null
			? new OtpResponse(password.getPassword(), TYPE_SMS, "", null)
			: new OtpResponse(password.getPassword(), TYPE_TOKEN, (String) tokenBox.getSelectedItem(), null);
	}

	/** Номер и дата документа (поля 1 и 2 строк списка документов), иначе его идентификатор. */
	private static String describe(DefaultContent doc) {
		String number = doc.getValue("1");
		return number == null ? doc.getValue("ID") : number + " " + doc.getValue("2");
	}
}
