package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.text.Format;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Панель ввода информации.
 * <p/>
 * Имеет расширение для интеграции с XML-описанием формы и для получения сведений из текстовых протоколов.
 *
 */
public class BindingPanel extends JPanel
{
	private Container container;
	private ComponentEventBinder registry;

	private DocumentContent valueStore;

	private String recordId;
	private String clientName;
	private String statusExt;

	private String signature;

	private String hash;
	private String version;
	private String message;
	private String comment;

	private String contractCode;

	private String ownerId;

	private Vector attributes;
	private String viewMode = String.valueOf(1);

	private String sessionCode;
	private String responseStatus;

	private boolean dataConfirmed;

	private boolean historyBlocked;

	private Vector addresses;

	private String recipient;

	public BindingPanel(Container container, ComponentEventBinder componentRegistry, XmlElement xmlDocument)
	{
		setLayout(new BorderLayout());
		add(container, BorderLayout.CENTER);

		this.registry = componentRegistry;
		this.container = container;
		// Values not bound to a registry component are kept here; the store is created with the
		// "Cp1251" encoding name.
		valueStore = new DocumentContent(xmlDocument, "Cp1251");

		// Runs after the registry is stored, so formatters attach to components already registered
		// under the XML field IDs.
		bindFormatters(componentRegistry, xmlDocument);
	}

	/**
	 * Обработать XML-описание и связать компоненты с форматтерами.
	 *
	 * @param componentRegistry Реестр компонентов.
	 * @param xmlDocument XML-описание формы.
	 */
	public void bindFormatters(ComponentEventBinder componentRegistry, XmlElement xmlDocument)
	{
		Enumeration fieldElements = xmlDocument.getChildren();
		while (fieldElements.hasMoreElements())
		{
			XmlElement fieldElement = (XmlElement) fieldElements.nextElement();
			// Only direct "field" children are processed; other elements and nested levels are
			// ignored.
			if (fieldElement.getName()
					.equals("field"))
			{
				applyFormatter(fieldElement.getAttribute("ID"), fieldElement.getAttribute("FORMATER"), fieldElement
						.getAttribute("FORMATER-RULE"), componentRegistry);
			}
		}
	}

	/**
	 * Применить форматтер к полю.
	 *
	 * @param id Идентификатор поля.
	 * @param formatterName Наименование форматтера.
	 * @param formatRule Правило форматирования.
	 * @param componentRegistry Реестр компонентов.
	 */
	private void applyFormatter(String id, String formatterName, String formatRule, ComponentEventBinder componentRegistry)
	{
		// A field without a FORMATER attribute keeps its existing format.
		if (formatterName == null)
		{
			return;
		}

		Format formatter;
		try
		{
			formatter = FormatFactory.createFormatter(formatterName, formatRule);
		}
		catch (Exception e)
		{
			// A formatter that cannot be built is skipped silently, so the rest of the form still
			// gets its formatters.
			return;
		}

		Object component = componentRegistry.getComponent(id);
		if (component != null)
		{
			// Text components and only editable combo boxes take a format; other component types
			// and non-editable combos are left as they are.
			if ((component instanceof JTextComponent) || (component instanceof JComboBox && ((JComboBox) component).isEditable()))
			{
				GuiHelper.updateFormat((JComponent) component, formatter);
			}
		}
	}

	/**
	 * Вернуть содержимое хранилища значений.
	 *
	 * @return "сохраненные значения"
	 */
	public String getStoredValue()
	{
		return valueStore.toString();
	}

	/**
	 * Возвращает подпись.
	 *
	 * @return Подпись.
	 */
	public String getSignature()
	{
		return signature;
	}

	/**
	 * Устанавливает подпись, возвращаемую методом <code>getSignature</code>.
	 *
	 * @param signature Подпись.
	 * @return Подпись.
	 */
	public String setSignature(String signature)
	{
		this.signature = signature;
		return signature;
	}

	/**
	 * Возвращает идентификатор записи.
	 *
	 * @return Идентификатор записи.
	 */
	public String getRecordId()
	{
		return recordId;
	}

	/**
	 * Устанавливает идентификатор записи.
	 *
	 * @param id Идентификатор записи.
	 */
	public void setRecordId(String id)
	{
		this.recordId = id;
	}

	/**
	 * Возвращает статус.
	 *
	 * @return Статус.
	 */
	public String getStatusExt()
	{
		return statusExt;
	}

	/**
	 * Сохраняет версию
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Возвращает версию.
	 *
	 * @return версия.
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Сохраняет комментарий
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * Возвращает комментарий.
	 *
	 * @return комментарий
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * Сохраняет хэш
	 */
	public void setHash(String hash)
	{
		this.hash = hash;
	}

	/**
	 * Возвращает хэш.
	 *
	 * @return хэш
	 */
	public String getHash()
	{
		return hash;
	}

	/**
	 * Сохраняет сообщение.
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Возвращает сообщение.
	 *
	 * @return сообщение
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Возвращает имя клиента
	 *
	 * @return Имя клиента.
	 */
	public String getClientName()
	{
		return clientName;
	}

	/**
	 * Возвращает <code>Vector</code> всех дополнительных ресурсов.
	 * <em>Внимание! Возвращается "живая" коллекция. Константность возвращаемого значения
	 * (но не его содержимого) на совести вызывающего кода.</em>
	 *
	 * @return Все дополнительные ресурсы.
	 */
	public Vector getAttributes()
	{
		return attributes;
	}

	/**
	 * Устанавливает имя клиента.
	 *
	 * @param clientName Имя клиента.
	 */
	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}

	/**
	 * Устанавливает статус.
	 *
	 * @param statusExt Статус
	 */
	public void setStatusExt(String statusExt)
	{
		this.statusExt = statusExt;
	}

	/**
	 * Устанавливает <code>Vector</code> всех дополнительных ресурсов.
	 * <em>Внимание! К коллекции сохранится (но не скопируется) ссылка и при последующем
	 * ее изменении изменится содержимое и <code>BindingPanel</code>.</em>
	 *
	 * @param attributes Вектор дополнительных ресурсов.
	 */
	public void setAttributes(Vector attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * Устанавливает ИД владельца.
	 *
	 * @param ownerId Идентификатор владельца.
	 */
	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}

	/**
	 * Возвращает идентификатор владельца.
	 *
	 * @return Идентификатор владельца.
	 */
	public String getOwnerId()
	{
		return ownerId;
	}

	/**
	 * Возвращает код контракта.
	 *
	 * @return Код контракта.
	 */
	public String getContractCode()
	{
		return contractCode;
	}

	/**
	 * Задает код контракта <code>contractCode</code>.
	 *
	 * @param contractCode Код контракта.
	 */
	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}

	public ComponentEventBinder getRegistry()
	{
		return registry;
	}


	public Container getContainer()
	{
		return container;
	}

	/**
	 * Возвращает код сессии.
	 *
	 * @return Код сессии.
	 */
	public String getSessionCode()
	{
		return sessionCode;
	}

	/**
	 * Возвращает статус обработки сообщения.
	 *
	 * @return Статус обработки сообщения.
	 */
	public String getResponseStatus()
	{
		return responseStatus;
	}

	/**
	 * Возвращает признак подтверждения данных.
	 *
	 * @return Признак подтверждения данных.
	 */
	public boolean isDataConfirmed()
	{
		return dataConfirmed;
	}

	/**
	 * Возвращает признак блокировки истории документа.
	 *
	 * @return Признак блокировки истории документа.
	 */
	public boolean isHistoryBlocked()
	{
		return historyBlocked;
	}

	//*************************************** Работа с полями *****************************************************

	/**
	 * Сбросить содержимое поля.
	 *
	 * @param fieldName Имя поля.
	 */
	public void clearField(String fieldName)
	{
		GuiHelper.clearComponent(findComponent(fieldName));
	}

	/**
	 * Установить режим доступности на поле.
	 *
	 * @param fieldName Имя поля.
	 * @param isEnabled Доступно.
	 */
	public void setFieldEnabled(String fieldName, boolean isEnabled)
	{
		// An unknown field name is ignored rather than raising an error.
		Component component = findComponent(fieldName);
		if (component != null)
		{
			component.setEnabled(isEnabled);
		}
	}

	/**
	 * Установить режим редактирования для текстового поля.
	 *
	 * @param fieldName Имя поля.
	 * @param editable  Редактируемое.
	 */
	public void setFieldEditable(String fieldName, boolean editable)
	{
		Component component = findComponent(fieldName);
		// Components that are neither text nor DateField are left unchanged, and a null lookup
		// falls through both checks.
		if (component instanceof JTextComponent)
		{
			((JTextComponent) component).setEditable(editable);
		}
		else if (component instanceof DateField)
		{
			((DateField) component).setEditable(editable);
		}
	}

	/**
	 * Установить значение поля.
	 * @param fieldName Имя поля.
	 * @param value Значение поля.
	 */
	public void setFieldValue(String fieldName, Object value) throws Exception
	{
		setFieldValue(fieldName, value, false);
	}
	
	/**
	 * Установить значение поля.
	 *
	 * @param fieldName Имя поля.
	 * @param value  Значение поля.
	 * @param forceUponRaw Флаг режима установки значения.
	 */
	public void setFieldValue(String fieldName, Object value, boolean forceUponRaw)    {
		GuiHelper.setComponentValue(findComponent(fieldName), value, forceUponRaw);
	}

	/**
	 * Возвращает значение поля.
	 *
	 * @param fieldName Имя поля.
	 * @return Значение поля.
	 */
	public Object getFieldValue(String fieldName)
	{
		return getFieldValue(fieldName, false);
	}

	/**
	 * Возвращает значение поля.
	 *
	 * @param fieldName Имя поля.
	 * @param forceUponRaw Флаг режима получения значения.
	 * @return Значение поля.
	 */
	public Object getFieldValue(String fieldName, boolean forceUponRaw)
	{
		return GuiHelper.getComponentFlag(findComponent(fieldName), forceUponRaw);
	}

	/**
	 * Вернуть компонент формы по имени поля (или по референции на поле)
	 * Возвращает <code>null</code> если компонент не найден.
	 *
	 * @param fieldNameRef Имя поля или референция на поле
	 * @return Компонент формы.
	 */
	private Component findComponent(String fieldNameRef)
	{
		// Looks up the name directly first; only on a miss is it treated as a reference and
		// resolved through the value store.
		Object component = registry.getComponent(fieldNameRef);

		if (component == null)
		{
			component = registry.getComponent(valueStore.getFieldNameByIdx(fieldNameRef));
		}

		// Registry entries that are not AWT Components yield null, which callers must tolerate.
		return (component instanceof Component ? (Component) component : null);
	}

	//***************************************** Сообщения *****************************************************

	/**
	 * Загружает параметры документа из входящего сообщения.
	 *
	 * @param textBuffer Буфер данных с документом.
	 */
	public void loadFromMessage(KeyValueContent textBuffer)
	{
		// Holding the AWT tree lock keeps layout and painting from seeing the form half-filled
		// while all fields are set.
		synchronized (getTreeLock())
		{
			try
			{
				setSignature(textBuffer.getString("SGS"));
				setRecordId(textBuffer.getString("ID"));
				setStatusExt(textBuffer.getString("ST_EXT"));
				setVersion(textBuffer.getString("V"));
				setMessage(textBuffer.getString("M"));
				setHash(textBuffer.getString("H"));
				setComment(textBuffer.getString("C"));
				setContractCode(textBuffer.getString("CC"));
				// ATTS must hold a Vector or be absent; any other type makes the cast throw, and
				// the catch below ends loading at this point.
				setAttributes((Vector) textBuffer.getFieldValue("ATTS"));
				setOwnerId(textBuffer.getString("OWNER_ID"));
				// An odd number of lines in OA makes the second nextToken throw, so the fields
				// after this call are not read.
				parseAddresses(textBuffer.getString("OA"));
				sessionCode = textBuffer.getString("SC");
				responseStatus = textBuffer.getString("RS");
				// Only the text "true", in any letter case, gives true; a missing key or any other
				// text gives false.
				dataConfirmed = Boolean.valueOf(textBuffer.getString("DC")).booleanValue();
				historyBlocked = Boolean.valueOf(textBuffer.getString("HBS")).booleanValue();
				setRecipient(textBuffer.getString("RECIPIENT"));

				String key;
				Object value;

				// Every String entry, header keys included, is offered to the form as a field
				// value.
				for (int i = 0; i < textBuffer.size(); i++)
				{
					key = textBuffer.getKey(i);
					value = textBuffer.getFieldValue(i);

					if (value instanceof String)
					{
						setFieldValue(key, (String) value);
						// Values with no component of exactly this key are kept in the value
						// store, so collectValues and getStoredValue still carry them.
						if (registry.getComponent(key) == null)
						{
							valueStore.setValueByName(key, (String) value);
						}
					}
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * "Замораживает" поля формы. Поля остаются видимы, но недоступны для
	 * пользователя.
	 */
	public void lockFields()
	{
		synchronized (getTreeLock())
		{
			Enumeration components = registry.getComponents();
			Object component;
			while (components.hasMoreElements())
			{
				component = components.nextElement();
				if (component instanceof JTextComponent)
				{
					((JTextComponent) component).setEditable(false);
				}
				else if (component instanceof Component && !(component instanceof ButtonLabelPanel))
				{
					((Component) component).setEnabled(false);
				}
			}
		}
	}

	/**
	 * Замораживает форму.
	 *
	 * @see #lockFields()
	 */
	public void lockForm()
	{
		lockFields();
	}

	/**
	 * Возвращает значения полей формы.
	 *
	 * @return Значения полей формы.
	 */
	public DocumentContent collectValues()
	{
		// The store is cleared first, so only values collected from the current form remain in it.
		valueStore.clear();

		String[] fieldNames;
		String fieldName;
		Object field;

		fieldNames = (String[]) valueStore.keySet().toArray(new String[0]);

		for (int i = 0; i < fieldNames.length; i++)
		{
			fieldName = fieldNames[i];
			field = registry.getComponent(fieldName);

			if (field instanceof Component)
			{
				Component component = (Component) field;
				// A registered field starts as empty text, so a hidden field or one with a null
				// value is sent as "".
				valueStore.setValueByName(fieldName, "");

				if (component.isVisible())
				{
					Object value = GuiHelper.getComponentFlag(component, false);
					if (value != null)
					{
						valueStore.setValueByName(fieldName, value.toString());
					}
				}
			}
		}

		// This is the same store instance every time, not a copy; later calls overwrite its
		// contents.
		return valueStore;
	}

	/**
	 * Вернуть режим просмотра документа
	 * @return режим просмотра
	 */
	public String getViewMode()
	{
		return viewMode;
	}

	/**
	 * Изменить режим просмотра документа
	 * @param viewMode режим просмотра документа
	 */
	public void setViewMode(String viewMode)
	{
		this.viewMode = viewMode;
	}

	/**
	 * Задать значение <code>addresses</code> - адреса доставки.
	 *
	 * @param addresses адреса доставки
	 */
	public void setAddresses(Vector addresses)
	{
		this.addresses = addresses;
	}

	/**
	 * Преобразует строку адресов в коллекцию и сохраняет её.
	 *
	 * @param addresses адреса доставки.
	 */
	private void parseAddresses(String addresses)
	{
		if (addresses!=null && addresses.length()>0)
		{
			// Lines are read in pairs: "ADDRESS_TYPE" plus one separator character and a value,
			// then "ADDRESS" plus one separator character and a value.
			StringTokenizer stringTokenizer = new StringTokenizer(addresses, "\n");
			Vector addressesVector = new Vector();
			EncodedText textBuffer;
			String line;
			String valueString;
			String value;

			while (stringTokenizer.hasMoreElements())
			{
				textBuffer = new EncodedText();

				line = stringTokenizer.nextToken();
				valueString = "ADDRESS_TYPE";
				// The key names only set the offset; the prefix text is not checked.
				// "ADDRESS_TYPE=post" gives "post".
				value = line.substring(valueString.length() + 1);
				textBuffer.setField(valueString, value);

				line = stringTokenizer.nextToken();
				valueString = "ADDRESS";
				value = line.substring(valueString.length() + 1);
				textBuffer.setField(valueString, value);
				addressesVector.add(textBuffer);
			}
			setAddresses(addressesVector);
		}
		else
		{
			// A null or empty string clears any addresses loaded before.
			setAddresses((Vector) null);
		}
	}

	/**
	 * Возвращает адреса доставки.
	 *
	 * @return адреса доставки.
	 */
	public Vector getAddresses()
	{
		return addresses;
	}

	/**
	 * Устанавливает имя получателя.
	 * 
	 * @param recipient имя получателя.
	 */
	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}
	
	/**
	 * Возвращает имя получателя.
	 * 
	 * @return имя получателя.
	 */
	public String getRecipient()
	{
		return recipient;
	}
}
