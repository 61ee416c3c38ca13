package com.melrinia.registrator.primitives;

import com.melrinia.util.XmlElement;
import com.melrinia.util.CharToken;
import com.melrinia.util.FormatDocumentFilter;
import com.melrinia.util.LanguageIndicator;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

/**
 * Скрипт-примитив для выполнении полной инициализации USB-ключа. 
 */
public class USBInit extends FormField {
	/**
	 * Built empty; loadValue fills it with labels and fields, and getComponent returns this same
	 * panel.
	 */
	private JPanel panel = new JPanel();
	/**
	 * Read once when the primitive is created, so a later change of login context is not seen
	 * here.
	 */
	LoginContext loginContext = AppConfig.getLoginContext2();;
	/**
	 * Keys are the "primitive" attributes from loadLabels (NAME, PIN1, PIN2, PUK1, PUK2); a
	 * missing key gives a label with null text.
	 */
	private Hashtable labels = new Hashtable();
	private JTextField aliasField = new JTextField(20);
	private JPasswordField pinField = new JPasswordField(20);
	private JPasswordField pinRepeatField = new JPasswordField(20);
	private JPasswordField pukField = new JPasswordField(20);
	private JPasswordField pukRepeatField = new JPasswordField(20);
	
	/**
	 * @see FormField#getValue2()
	 * Метод не имеет смысла для данного примитива
	 */
	@Override
	public Object getValue2() {	return null; }
	
	/**
	 * @see FormField#setValue(Object)
	 * Метод не имеет смысла для данного примитива
	 */
	@Override
	public void setValue(Object v) {}	

	/**
	 * @see FormField#getComponent()
	 * Метод представляет сложный компонент в видне панели с полями ввода
	 * алиаса,ПИН и ПУК ключа, а также меток к ним
	 */
	@Override
	public JComponent getComponent() {
		return panel;
	}
		
	
	/**
	 * Назначает максимальную длину значения в полях pin и puk
	 * @param maxLength максимальная длина значения 
	 */
	public void setMaxLength(int maxLength) {
		// Zero or negative leaves the fields unlimited. One filter instance is shared by all four
		// PIN and PUK fields.
		if (maxLength > 0) {
			FormatDocumentFilter filter = new FormatDocumentFilter(new CharToken("", maxLength));
			((PlainDocument)pinField.getDocument()).setDocumentFilter(filter);;
			((PlainDocument)pinRepeatField.getDocument()).setDocumentFilter(filter);
			((PlainDocument)pukField.getDocument()).setDocumentFilter(filter);
			((PlainDocument)pukRepeatField.getDocument()).setDocumentFilter(filter);
		}
	}
	
	/**
	 * Отображает содержимое примитива USBInit
	 * @see FormField#loadValue()
	 */
	@Override
	public void loadValue() {
		// ---- Работа с несколькими ключами ------
		if (loginContext != null) {
			// закрываем сессию, если перешли к другому ключу
			if (loginContext.isSessionOpened() && !isSameDevice(loginContext)) {
				// An open session on a different device is closed so the PIN entered here is not
				// applied to a session of the previous key.
				loginContext.closeSession();
			}
		}
		// Устанавливаем вид отображения поля для пароля
		pinField.setEchoChar('*');
		// Input methods stay enabled so the LanguageIndicator wrappers can follow the keyboard
		// layout while typing.
		pinField.enableInputMethods(true);
		pinRepeatField.setEchoChar('*');
		pinRepeatField.enableInputMethods(true);
		pukField.setEchoChar('*');
		pukField.enableInputMethods(true);
		pukRepeatField.setEchoChar('*');
		pukRepeatField.enableInputMethods(true);
		// Устанавливаем контейнер для текстовых полей в виде таблицы
		panel.setLayout(new GridBagLayout());
		// Labels go in column 0 anchored right and fields in column 1 anchored left, so each label
		// sits beside its field on the same row.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		// --- Устанавливаем надписи ----
		// В случае если USB-ключ, может содержать множество ключей, то в качестве
		// надписи используется слово Псевдоним, иначе надпись не устанавливается.
		if (loginContext.getDevice().canContainManyKeys()) {
			// The alias row exists only for devices that hold many keys; every later row shifts
			// down by one.
			panel.add(new JLabel((String) labels.get("NAME")), gbc);
			gbc.gridy++;
		}
		panel.add(new JLabel((String) labels.get("PIN1")), gbc);
		gbc.gridy++;
		panel.add(new JLabel((String) labels.get("PIN2")), gbc);
		// PUK rows are added only if the device has a PUK code, matching the field rows added
		// below.
		if (loginContext != null && loginContext.getDevice().hasPUKCode()) {
			gbc.gridy++;
			panel.add(new JLabel((String) labels.get("PUK1")), gbc);
			gbc.gridy++;
			panel.add(new JLabel((String) labels.get("PUK2")), gbc);
		}
		// ---- устанавливаем поля ввода ------
		gbc.gridx = 1;
		// Rows restart at 0 so the fields line up with the labels just added.
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		if (loginContext.getDevice().canContainManyKeys()) {
			panel.add(aliasField, gbc);
			gbc.gridy++;
		}
		panel.add(pinField, gbc);		
		// Focus is set after the PIN field is on the panel; getFocusTarget picks the alias field
		// on many-key devices.
		focusWhenShown();
		gbc.gridy++;
		if (loginContext != null && loginContext.getDevice().hasPUKCode()) {
			panel.add(pinRepeatField, gbc);
			gbc.gridy++;
			panel.add(pukField,gbc);
			gbc.gridy++;
			// With a PUK, the last row holds the repeated PUK field wrapped with its language
			// indicator.
			panel.add(new LanguageIndicator(pukRepeatField, true), gbc);
		} else {						
			// Without a PUK, only the repeated PIN gets the indicator and the PUK fields are never
			// shown, so both stay empty and compare equal in saveValue.
			panel.add(new LanguageIndicator(pinRepeatField, true), gbc);			
		}
		
	}
	
	/**
	 * Devices are compared by serial number against the one selected in the scenario; with no
	 * selected device the answer is false.
	 */
	private boolean isSameDevice(LoginContext loginContext) {
		Device device = Scenario.getDevice();
		return (device != null) && device.getSerialNumber().equals(loginContext.getDevice().getSerialNumber()); 
	}
	
	/**
	 * Сохраняет введеное значение, т.е. инициализирует ключ.
	 * @throws IllegalArgumentException если данные, введеные пользователем
	 * не прошли формальную проверку (например, не совпадает текст в полях
	 * с ПИН-кодом)
	 * @see FormField#saveValue()
	 */
	@Override
	public void saveValue() {
		Scenario scenario = Scenario.getInstance();
		// The PIN repeat is checked before anything is sent to the device; a mismatch clears every
		// field and stops the step.
		if (!new String(pinField.getPassword()).equals(
				new String(pinRepeatField.getPassword()))) {
			clearFields();
			WizardFrame.showWarning(scenario.getLocalizedString("error"),
					scenario.getLocalizedString("error_pin_repeat"));
			throw new IllegalArgumentException("error_pin_repeat");
		}
		
		
		// The PUK repeat is checked the same way; without PUK rows both fields are empty and the
		// check passes.
		if (!new String(pukField.getPassword()).equals(
				new String(pukRepeatField.getPassword()))) {
			clearFields();				
			WizardFrame.showWarning(scenario.getLocalizedString("error"),
					scenario.getLocalizedString("error_puk_repeat"));
			throw new IllegalArgumentException("error_puk_repeat");
		}
		
		try {
			if(loginContext.getDevice().canContainManyKeys()){
				// Many-key devices take the trimmed alias; other devices get null in its place.
				loginContext.getAccountManager().initAccessCodes(aliasField.getText().trim(),  new String(pinField.getPassword()), new String(pukField.getPassword()));
			}else{
				loginContext.getAccountManager().initAccessCodes(null, new String(pinField.getPassword()), new String(pukField.getPassword()));
			}
			// The session is opened with the new PIN right after initialisation, so later steps
			// find the device logged in.
			loginContext.openSession(new String(pinField.getPassword()));
		} catch (DeviceException e) {
			// On a device error the fields are cleared, the error is shown on this panel, and it
			// is rethrown to stop the wizard step.
			clearFields();
			ApplicationException e_1 = new ApplicationException(e);
			e_1.show(this.getComponent());
			throw e_1;
		}
	}

	private void clearFields() {
		aliasField.setText("");
		pinField.setText("");
		pinRepeatField.setText("");
		pukField.setText("");
		pukRepeatField.setText("");				
	}

	/**
	 * Загружает из документа объект, содержащий метки для полей и надписи
	 * на кнопках
	 * @param labels документ c метками и кнопками
	 */
	public void loadLabels(Enumeration labels) {
		// Each element must be an XmlElement; a missing attribute is stored as an empty string,
		// and a repeated name replaces the earlier text.
		while (labels.hasMoreElements()) {
			XmlElement el = (XmlElement)labels.nextElement();
			this.labels.put(
					el.getAttribute("primitive", ""), 
					el.getAttribute("text", ""));
		}
	}
	
	/**
	 * Этот метод используется для установки фокуса при загрузке формы
	 * @see FormField#getFocusTarget()
	 */
	@Override
	protected JComponent getFocusTarget() {
		// Must match the row layout in loadValue: the alias field is first only on many-key
		// devices.
		if (loginContext.getDevice().canContainManyKeys()) {
			return aliasField;
		}else{
			return pinField;
		}
	}

	
}
