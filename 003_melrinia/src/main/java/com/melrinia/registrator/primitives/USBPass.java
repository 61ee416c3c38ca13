package com.melrinia.registrator.primitives;

import com.melrinia.util.XmlElement;
import com.melrinia.util.CharToken;
import com.melrinia.util.FormatDocumentFilter;
import com.melrinia.util.LanguageIndicator;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.PlainDocument;

/**
 * Скрипт-примитив ввода ПИН-кода USB-носителя
 */
public class USBPass extends FormField {
	private JPanel panel = new JPanel();
	private JPasswordField pinField = new JPasswordField(20);
	private Hashtable labels = new Hashtable();
	
	/**
	 * @see FormField#getValue2()
	 * Метод не имеет смысла для данного примитива
	 */
	@Override
	public Object getValue2() { return null; }
	
	/**
	 * @see FormField#setValue(Object)
	 * Метод не имеет смысла для данного примитива
	 */
	@Override
	public void setValue(Object v) { }

	/**
	 * @see FormField#getComponent()
	 * Возвращает панель с полем ввода ПИН-кода
	 */
	@Override
	public JComponent getComponent() {
		return panel;
	}
	
	/**
	 * Устанавливает максимально допустимую длину значения для текстового поля 
	 * ввода ПИН-кода
	 * @param maxLength максимальное значение длины поля
	 */
	public void setMaxLength(int maxLength) {
		if (maxLength > 0) {
			FormatDocumentFilter filter = new FormatDocumentFilter(new CharToken("", maxLength));
			((PlainDocument)pinField.getDocument()).setDocumentFilter(filter);;
		}
	}

	
	/**
     * Отображает экран авторизации с требованием ввода ПИН-кода.
     * @see FormField#loadValue()
     */
	@Override
	public void loadValue() {	
		Device deviceStorage = KeyStorageHelper.getInstance().getDeviceStorage();
		if(deviceStorage != null){
			// An open session on a different device is closed before the PIN is asked for again.
			if (deviceStorage.getLoginContext().isSessionOpened()) {
				if (!isSameDevice(deviceStorage)){
					deviceStorage.getLoginContext().closeSession();
				}				
			}	
		}
		// Устанавливаем вид отображения
		pinField.setEchoChar('*');
		// Добавляем компоненты в контейнер
		panel.add(new LanguageIndicator(pinField, false));
	}
	
	private boolean isSameDevice(Device deviceStorage) {
		Device device = Scenario.getDevice();
		return (device != null) && device.getSerialNumber().equals(deviceStorage.getSerialNumber()); 
	}
	
	/**
     * Пытается выполнить авторизацию, используя значение ПИН-кода,
     * введеное пользователем. В зависимости от ошибки, делается переход
     * на следующий шаг или вывод ошибки.
     * @see FormField#saveValue()
     */
	@Override
	public void saveValue() {
		validatePin(); // Проверяем введеные данные на валидность
		Scenario scenario = Scenario.getInstance();
		Device deviceStorage = KeyStorageHelper.getInstance().getDeviceStorage();
		try {
			// On success the current process is mapped to the "success" next step taken from the
			// labels.
			deviceStorage.getLoginContext().openSession(new String(pinField.getPassword()));
			// Устанавливаем значение соответствующее успешному пин-коду для
			// соответсвующего процесса
			scenario.getScenarios().put(
					scenario.getNavigator().current(), labels.get("success"));
		} catch (DeviceException e) {
			// A blocked PIN on a device with a PUK moves the process to the "blockPIN" step
			// instead of failing.
			if (e.isBlockedPIN() && deviceStorage.hasPUKCode()) { 
				//PIN заблокирован и ключ содержит puk, 
				new ApplicationException(e).show(this.getComponent());
				scenario.getScenarios().put(scenario.getNavigator().current(), labels.get("blockPIN"));
			} else {
				//PIN введен не верно
				pinField.setText("");
				ApplicationException e_1 = new ApplicationException(e);
				e_1.show(this.getComponent());
				// A blocked PUK on a device with no PUK code resumes the scenario rather than
				// rethrowing; any other error stops the step.
				if(e.isBlockedPUK() && !deviceStorage.hasPUKCode()){
					Scenario.getInstance().resumeFromStep(true);
				}else{
					throw e_1;
				}							
			}				
		}
	}

	/**
	 * Проверяет ПИН-код на допустимость: не менее 6 символов
	 */
	private void validatePin() {
		String v = "";
		// Fewer than 6 characters clears the field, warns, and stops the step.
		if (pinField.getPassword().length < 6)	v = "error_pin_length";
		if (!"".equals(v)) {
			Scenario scenario = Scenario.getInstance();
			pinField.setText("");
			WizardFrame.showWarning(scenario.getLocalizedString("error"),
					scenario.getLocalizedString(v));
			throw new IllegalArgumentException(v);
		}
	}
	
	/**
     * Загружает метки и их содержимое из тега label
     * @param labels содержимое тегов label
     * @see XmlElement
     */
	public void loadLabels(Enumeration labels) {
		// Maps each "process" attribute to its "nextStep"; the keys "success" and "blockPIN" are
		// the ones used in saveValue.
		while (labels.hasMoreElements()) {
			XmlElement el = (XmlElement)labels.nextElement();
			this.labels.put(
					el.getAttribute("process", ""), 
					el.getAttribute("nextStep", ""));
		}
	}

	/**
	 * @return фокус компонент pinField
	 * @see FormField#getFocusTarget()
	 */
	@Override
	protected JComponent getFocusTarget() {
		return pinField;
	}

		
}
